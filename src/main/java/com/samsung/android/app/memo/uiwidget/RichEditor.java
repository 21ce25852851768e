/*
 * Holds a memo's rich content: text plus image spans that are saved and restored as HTML, in a
 * view mode with clickable links and an edit mode with a cursor. An InputFilter caps the character
 * count and the image count is capped separately. Cut, copy, paste and share go through one of two
 * ClipboardService implementations chosen in registerClipboard, so that call must come before any
 * context-menu action or paste. Pasted HTML is parsed off the UI thread by
 * SpannableStringBuilderTask, which imports each image into the Session set by setCurrentMemoId
 * and then splices the result into the text. Copying or dragging images grants read access on
 * their URIs to installed packages, and a delayed handler message takes that access back; a
 * single-step undo/redo keeps HTML snapshots.
 */
package com.samsung.android.app.memo.uiwidget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.sec.enterprise.RestrictionPolicy;
import android.sec.multiwindow.MultiWindow;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.SuggestionSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.Session;
import com.samsung.android.app.memo.clipboardproxy.ClipProxyData;
import com.samsung.android.app.memo.clipboardproxy.ClipboardEXProxy;
import com.samsung.android.app.memo.share.MemoShare;
import com.samsung.android.app.memo.util.HtmlUtil;
import com.samsung.android.app.memo.util.ImageUtil;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for clickable spans when no outside listener is set, as the paste
 * listener for the clipboard proxy, and as its own long-click listener, which starts a drag of the
 * selection.
 */
public class RichEditor extends EditText implements ClickableSpanType.OnClickListener,
ClipboardEXProxy.IClipboardEXProxyPateListener, View.OnLongClickListener {
    /**
     * Placeholder text for an image inserted in the middle of a line. The image span covers the
     * middle space, so the leading newline ends the current line and the image gets a line of its
     * own.
     */
    public static final String IMAGESPAN_TEXT = "\n \n";
    /**
     * Placeholder text for an image inserted at the start of a line. The image span covers the
     * leading space and no extra line break is needed before it.
     */
    public static final String IMAGESPAN_TEXT_NOT_LINE_CHANGE = " \n";

    /**
     * 100 * 1000 ms is 100 seconds. The URI read grants made for a drag stay in force this long
     * before mRevokeHandler withdraws them.
     */
    private final static int REVOKE_DELAY = 100 * 1000; // millisecond
    /**
     * Message code used only with mRevokeHandler. onLongClick removes any pending message with
     * this code before it schedules a new one.
     */
    private final static int MESSAGE_REVOKE_PERMISSION = 0x79;

    public static final String MIME_TYPE_IMAGE_ALL = "image/*";
    public static final String MIME_TYPE_TEXT_PLAIN = "text/plain";

    /**
     * Label put on every ClipData that onLongClick builds for a drag, in both the multi-window
     * branch and the plain-text branch.
     */
    public static final String MULTIWINDOW_CLIPDATA_LABEL = "MultiWindow_DragDrop_Memo";

    private static final String TAG = RichEditor.class.getSimpleName();

    /**
     * Static fields are shared by every RichEditor in the process. mToolbarView is stored by
     * getInsertButtonView, and mMaxCharSize is changed by setContentSizeLimit and read by the
     * InputFilter and by the paste paths.
     */
    public static View mToolbarView;
    public static int mMaxCharSize = 4096;
    public static boolean mIsClipboardRegistered = false;
    /**
     * True while addPermission is granting access. mRevokeHandler and revokePermission check it so
     * that a revoke does not run in the middle of a grant loop.
     */
    private static boolean isAddPermissionRunning = false;
    /**
     * URIs granted by the latest drag, waiting for the delayed revoke message. Each new drag
     * replaces the list.
     */
    private static ArrayList<Uri> revokeList = null;
    /**
     * Set by deleteImage so that other code can tell a change came from deleting an image. Nothing
     * in this class resets it.
     */
    public static boolean isFromImageDelete = false;
    /**
     * Set whenever an image in a paste cannot be imported. It blocks the success toast and the
     * newline padding in getCustomSpannableString.
     */
    public static boolean mImagePasteFailed = false;
    /**
     * While true, getCustomSpannableString keeps using the running currentImageCount instead of
     * recounting images, so queued tasks share one count. It is set at the start of parsing and
     * cleared in onPostExecute.
     */
    public static boolean ongoingAsynctask = false;

    /**
     * Set when a paste starts. The proxy-driven onTextPaste returns at once while it is set, so
     * two pastes cannot overlap. The async task clears it for HTML pastes.
     */
    private boolean mIsTextPasteOperationGoing = false;

    /**
     * Bitmap of the drag shadow, kept until recycleDragImange frees it.
     */
    private Bitmap mDragBitmap;
    private Context mContext;
    public interface OnSelectionChangedListener {
        void onSelectionChanged();
    }
    private OnSelectionChangedListener mOnSelectionChangedListener;

    /**
     * Parses HTML into spans in the background and splices the result into mRichEditor. In insert
     * mode (start == -1) the result replaces mMin..mMax. In swap mode (start != -1), the
     * result.length() characters that end at start are removed and the result is put back at mMin.
     * A non-cancelable progress dialog stays up while the task runs.
     */
    public class SpannableStringBuilderTask extends AsyncTask<Void, Integer, SpannableStringBuilder> {
        private String mHtmlStr;
        private Context mActivity;
        private ProgressDialog mProgress;
        /**
         * mMin and mMax are the target range, captured when the task is created. start is -1 for
         * insert mode, or the end of the block that is moved in swap mode.
         */
        private int mMin, mMax, start;
        private boolean fromClipboard;
        private RichEditor mRichEditor;
        @Override
        protected void onPreExecute() {
            // The dialog is only created when a context was given. It cannot be cancelled, so the
            // user cannot edit while the positions captured in mMin and mMax are pending.
            if (mActivity != null) {
                mProgress = ProgressDialog.show(mActivity, null,
                        mActivity.getResources().getString(R.string.please_wait));
                mProgress.setCancelable(false);
                mProgress.isIndeterminate();
                mProgress.show();
            }
            super.onPreExecute();
        }

        @Override
        protected SpannableStringBuilder doInBackground(Void... arg0) {
            // Runs on a worker thread. It casts the outer mContext to Activity and uses mSession
            // to import the images found in the HTML.
            return getCustomSpannableString(mHtmlStr, (Activity)mContext, mSession);
        }

        @Override
        protected void onPostExecute(SpannableStringBuilder result) {
            // Free room once the target range is replaced. For example, with a cap of 4096, 4000
            // characters in the text and a 10-character selection, availLength is 4096 - 4000 + 10
            // = 106, so a 150-character result is cut to 106 in insert mode.
            int availLength = mMaxCharSize - getText().length() + (mMax - mMin);
            int origLength = result.length();
            if (availLength < origLength) {
                // Only insert mode truncates and shows the toast. Swap mode removes as much text
                // as it adds back, so the length does not grow.
                if(start == -1) {
                    Utils.showToast(mContext, R.string.ss_maximum_number_of_characters_exceeded);
                    result.replace(availLength, origLength, "");
                }
            }

            // Swap mode first removes the moved block. For example, with start 50 and a result of
            // length 20, it deletes 30..50. If start is shorter than the result, it deletes from 0
            // instead.
            if (start != -1) {

                if (start - result.length() >= 0) {
                    mRichEditor.getText().replace(start - result.length(), start, "");
                } else {
                    mRichEditor.getText().replace(0, result.length(), "");
                }
                // If the removed block spanned mMin (start past mMin but start - length before
                // it), the task returns here after dismissing the dialog. It skips the reinsertion
                // and the state resets further down.
                if(start > mMin) {
                    if (start - result.length() < mMin) {
                        if (mProgress.isShowing()) {
                            mProgress.dismiss();
                        }
                        super.onPostExecute(result);
                        return;
                    }
                }

                // The removal shifted every later position left by result.length(), so a target at
                // or after start is moved back by that amount. For example, with start 50, length
                // 20 and mMin 70, the result goes in at 50. Otherwise the result is inserted at
                // result.length() when mMin exceeds it, or at mMin.
                if (mMin >= start && mMin - result.length() >= 0) {
                    mRichEditor.getText().replace(mMin - result.length(), mMax - result.length(), result);
                } else if (mMin > result.length()) {
                    mRichEditor.getText().replace(result.length(), result.length(), result);
                } else {
                    mRichEditor.getText().replace(mMin, mMax, result);
                }
            }else {

                // Insert at a collapsed cursor: a space is put in front of the result when the
                // character before the cursor is neither a space nor a newline and the whole
                // result fits.
                if (mMin == mMax) {

                    if (mMin > 0 && mRichEditor.getText().length() > mMin - 1
                            && mRichEditor.getText().charAt(mMin - 1) != ' '
                            && availLength >= origLength
                            && mRichEditor.getText().charAt(mMin - 1) != '\n') {

                        result.insert(0, " ");
                    }
                    // If the cursor touches a ClickableSpanType, the insertion point moves outside
                    // that span. It goes one before the span start when the cursor sits at the
                    // start, otherwise to the span end. A start of 0 would give -1, which is
                    // clamped to 0.
                    ClickableSpanType[] spans = mRichEditor.getEditableText().getSpans(mMin, mMax,
                            ClickableSpanType.class);
                    if (spans.length > 0) {
                        mMin = mMin == mRichEditor.getEditableText().getSpanStart(spans[0])
                                ? mRichEditor.getEditableText().getSpanStart(spans[0]) - 1
                                        : mRichEditor.getEditableText().getSpanEnd(spans[0]);
                        if (mMin == -1) {
                            mMin = 0;
                        }
                        mMax = mMin;
                    }
                } else {
                    // Replacing a range that touches a ClickableSpanType: the first such span is
                    // removed. mMin is also pulled back over a preceding newline while the image
                    // count is below MAX_IMAGE_LIMIT - 1.
                    ClickableSpanType[] spans = mRichEditor.getEditableText().getSpans(mMin, mMax,
                            ClickableSpanType.class);
                    if (spans.length > 0) {
                        Editable text = mRichEditor.getText();
                        mRichEditor.getText().removeSpan(spans[0]);

                        if ( mMin != 0 && text.length() > mMin -1 ) {
                            if (text.charAt(mMin - 1) == '\n'
                                    && totalImageCount() < MAX_IMAGE_LIMIT - 1) {
                                mMin -= 1;
                            }
                        }

                    }
                }
                // mMin and mMax were captured when the task was created and the text may have
                // changed since, so an out-of-range replace is only logged.
                try {
                    mRichEditor.getText().replace(mMin, mMax, result);
                } catch (IndexOutOfBoundsException e) {
                    Logger.e("SpannableStringBuilderTask", "onPostExecute ", e);
                }
            }
            try {
                // Only swap mode moves the cursor. If mMin is out of range, the fallback is
                // SPAN_INDEX_LIMIT.
                if(start != -1) {
                    mRichEditor.setSelection(mMin);
                }
            } catch (IndexOutOfBoundsException e) {
                mRichEditor.setSelection(SPAN_INDEX_LIMIT);
            }

            // Dismissing a dialog whose window is already gone throws IllegalArgumentException, so
            // that case is only logged.
            try {
                if (mProgress.isShowing()) {
                    mProgress.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "onPostExecute", e);
            }

            // The "pasted from clipboard" toast needs all of these: the result fitted with room to
            // spare, it came from a clipboard paste, no image failed or hit the cap, and the proxy
            // reports that the paste came from its panel. The proxy flag is then reset so the
            // toast shows once.
            if (availLength > origLength) {
                if (fromClipboard) {
                    if (!mImagePasteFailed && !RichEditor.this.isMaxImageReached) {
                        if (mClipboardEXProxy.isCalledPasteFromClipboard()) {
                            Utils.showToast(mContext, R.string.pasted_from_clipboard);
                            mClipboardEXProxy.resetIsPastedFromTheClipboard();
                        }
                    }
                }
            }
            // The toolbar's insert button is disabled when Utils.isNoOutgoingCall() is false or
            // Utils.isUPSM() returns 1. It is never re-enabled here.
            View v = mToolbarView;
            if (v != null) {
                if (v.findViewById(R.id.btn_insert) != null) {
                    if (!Utils.isNoOutgoingCall()) {
                        v.findViewById(R.id.btn_insert).setEnabled(false);
                    } else {
                        if (Utils.isUPSM() == 1) {
                            v.findViewById(R.id.btn_insert).setEnabled(false);
                        }
                    }
                }
            }
            // Clearing these lets the next parse recount images from the text, and lets the
            // proxy-driven paste accept new data.
            ongoingAsynctask = false;
            mRichEditor.setPasteOperationState(false);
            super.onPostExecute(result);
        }

        /**
         * Insert-mode constructor, used by addHtmlText. fromClip decides whether the pasted toast
         * may be shown.
         */
        public SpannableStringBuilderTask(String htmlStr, Context activity, SpannableStringBuilder span,
                int min, int max, RichEditor editor, boolean fromClip) {
            mHtmlStr = htmlStr;
            mActivity = activity;
            mMin = min;
            mMax = max;
            start = -1;
            mRichEditor = editor;
            fromClipboard = fromClip;
        }

        /**
         * Swap-mode constructor, used by swapHtmlText. The target is the single position min and
         * mstart marks the end of the moved block.
         */
        public SpannableStringBuilderTask(String htmlStr, Context activity, SpannableStringBuilder span,
                int min, RichEditor editor, int mstart) {
            mHtmlStr = htmlStr;
            mActivity = activity;
            mMin = min;
            mMax = min;
            start = mstart;
            mRichEditor = editor;
            fromClipboard = false;
        }
    }

    /**
     * ID_CLIP_BOARD is a fixed id compared against menu item ids. The other ids are looked up by
     * name in the framework resources, and getIdentifier returns 0 when a name does not exist.
     */
    private final int ID_CLIP_BOARD = 16909322;
    private final int ID_CUT = Resources.getSystem().getIdentifier("cut", "id", "android");
    private final int ID_COPY = Resources.getSystem().getIdentifier("copy", "id", "android");
    private final int ID_PASTE = Resources.getSystem().getIdentifier("paste", "id", "android");
    private final int ID_SELECTALL = Resources.getSystem().getIdentifier("selectAll", "id",
            "android");
    private final int ID_SHARE = Resources.getSystem().getIdentifier("shareText", "id", "android");
    private final int ID_DICTIONARY = Resources.getSystem().getIdentifier("dictionary", "id",
            "android");
    private final int ID_REDO = Resources.getSystem().getIdentifier("redo", "id", "android");
    private final int ID_UNDO = Resources.getSystem().getIdentifier("undo", "id", "android");
    /**
     * Upper bound checked before an image placeholder is added, and the fallback cursor position
     * after a failed setSelection.
     */
    private final int SPAN_INDEX_LIMIT = 4096;
    /**
     * Text of the current selection, refreshed before each copy, cut, paste or share.
     */
    private CharSequence mStrSelection;
    private ClipboardService mClipboardservice;
    /**
     * Selection bounds shared by the long-click, context-menu, paste and copy paths. Each path
     * recomputes them before use. getCustomSpannableString reads them to check room for an image.
     */
    private int min, max;
    private ClipboardEXProxy mClipboardEXProxy;

    /**
     * Outside listener for span clicks. When it is null, spans are wired to this editor's onClick,
     * which then does nothing.
     */
    private ClickableSpanType.OnClickListener mSpanOnClickListener = null;
    private EditViewModeListener mEditViewModeListener = null;

    /**
     * Session into which pasted or dragged images are imported. It must be set through
     * setCurrentMemoId before any image paste.
     */
    private Session mSession;
    private boolean mIsEditMode = false;

    /**
     * At most 10 images per memo. totalImageCount, insertImage, isImageMaximum and the paste
     * parser all check against it.
     */
    private int MAX_IMAGE_LIMIT = 10;

    private MyLinkMovementMethod linkMovementMethod;

    private GestureDoubleTap mGestureDoubleTap = null;
    private GestureDetector gestureDetector = null;
    /**
     * Set by a double tap or a long press and cleared on each ACTION_DOWN. While it is set,
     * selection changes do not overwrite the undo snapshot.
     */
    private boolean isLongClick = false;

    public interface EditViewModeListener {
        public void onModeChanged(boolean editMode);
    }

    public RichEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public RichEditor(Context context) {
        super(context);
        initialize();
    }

    /**
     * Runs after the field initializers, so filter and the handlers already exist. mContext must
     * be assigned before setDoubleTapListener, which does nothing when it is null.
     */
    private void initialize() {
        Logger.d(TAG, "initialize()");
        setLinksClickable(true);
        addTextChangedListener(new AddNewLineFilter(this));
        // Built with mIsEditMode still false, so the editor starts in view mode. setEditMode
        // switches the movement method later.
        linkMovementMethod = new MyLinkMovementMethod(getContext(), mIsEditMode);
        setMovementMethod(linkMovementMethod);
        // Replaces any filters from XML with the length-cap filter alone.
        setFilters(new InputFilter[] { filter });
        setHapticFeedbackEnabled(false);
        setOnLongClickListener(this);
        mContext = getContext();
        setDoubleTapListener();
    }

    /**
     * The touch listener consumes an event only when the detector reports it handled.
     * GestureDoubleTap returns false, so the normal EditText touch handling still runs after a
     * double tap is flagged.
     */
    private void setDoubleTapListener() {
        if (mContext != null) {
            if (mGestureDoubleTap == null) {
                mGestureDoubleTap = new GestureDoubleTap();
            }
            gestureDetector = null;
            gestureDetector = new GestureDetector(mContext, mGestureDoubleTap);
            setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        isLongClick = false;
                    }
                    return gestureDetector != null && gestureDetector.onTouchEvent(motionEvent);
                }
            });
        }
    }

    /**
     * After this the touch listener stays attached but always returns false, so double taps are no
     * longer flagged.
     */
    public void removeDoubleTapListener() {
        mGestureDoubleTap = null;
        gestureDetector = null;
    }

    /**
     * Marks a double tap as a long click, so the selection it makes does not replace the undo
     * snapshot in onSelectionChanged.
     */
    private class GestureDoubleTap extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent evt) {
            isLongClick = true;
            return false;
        }
    }

    /**
     * Chooses the extended clipboard service when the proxy reports it enabled, otherwise the
     * system-clipboard service. Either one is bound to this editor through onInit. The static flag
     * is set even before the choice is made.
     */
    public void registerClipboard() {

        mClipboardEXProxy = ClipboardEXProxy.newInstance(getContext());
        mIsClipboardRegistered = true;

        if (mClipboardEXProxy.isClipBoardExServiceEnabled()) {
            mClipboardEXProxy.registerClipboardPasteService(this);
            mClipboardservice = mClipboardExServiceImpl;
            mClipboardservice.onInit(getContext(), this);

        } else {
            mClipboardservice = mClipboardServiceImpl;
            mClipboardservice.onInit(getContext(), this);
        }

    }

    /**
     * Like showClipboard and isClipboardShowing, this does nothing or returns false until
     * registerClipboard has created the proxy.
     */
    public void hideClipboard() {

        if (mClipboardEXProxy != null) {
            if (mClipboardEXProxy.isShowing()) {
                mClipboardEXProxy.dismissUIDataDialog();
            }
        }
    }

    public void showClipboard() {

        if (mClipboardEXProxy != null) {
            if (!mClipboardEXProxy.isShowing()) {
                mClipboardEXProxy.showUIDataDialog();
            }
        }
    }

    public boolean isClipboardShowing() {

        if (mClipboardEXProxy != null) {
            return mClipboardEXProxy.isShowing();
        }
        return false;
    }

    /**
     * Unregisters the proxy paste callback. The chosen ClipboardService stays assigned.
     */
    public void unregisterClipboard() {
        if (mClipboardEXProxy != null) {
            mClipboardEXProxy.unregisterClipboardPasteService();
            mIsClipboardRegistered = false;
        }
    }

    /**
     * make span clickable
     **/
    public void setLinks() {
        // Switches to view mode: no cursor, no focus. CustLinkify is called with mask 7 when
        // Utils.IsChineseModel() is true and with 15 otherwise. MemoLinkify then adds its own
        // links using mask 16 and the current time.
        setCursorVisible(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
        mIsEditMode = false;
        if (Utils.IsChineseModel())
            CustLinkify.addLinks(this, 7);
        else
            CustLinkify.addLinks(this, 15);

        MemoLinkify.addLinks(getText(), 16, getContext(),
                System.currentTimeMillis());
    }

    /**
     * remove all link and make editable
     */
    public void removeLinks() {
        // Message 2 arrives 200 ms later. The handler sets edit mode and shows the soft keyboard,
        // but only message 1 restores a selection. mEditViewModeListener must be set before this
        // call because it is used without a null check.
        keyboardShownHandler.sendEmptyMessageDelayed(2, 200);
        setCursorVisible(true);
        setEnabled(true);
        setFocusable(true);
        setFocusableInTouchMode(true);

        requestFocus();
        mIsEditMode = true;
        Editable text = getText();
        // Removes every ClickableSpan and URLSpan over the whole text, so links added by setLinks
        // stop responding in edit mode.
        ClickableSpan[] links = text.getSpans(0, length(), ClickableSpan.class);
        for (ClickableSpan i : links) {
            text.removeSpan(i);
        }
        URLSpan[] links2 = text.getSpans(0, length(), URLSpan.class);
        for (URLSpan i : links2) {
            text.removeSpan(i);
        }

        mEditViewModeListener.onModeChanged(true);
    }

    /**
     * Runs on the thread that built the view. Every message turns on edit mode and asks for the
     * soft keyboard unless isAccessoryKeyboardState() is non-zero. Message 1 first selects
     * spanStart..spanEnd and starts a long click.
     */
    Handler keyboardShownHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            mIsEditMode = true;
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (msg.what == 1) {
                setSelection(spanStart, spanEnd);
                performLongClick();
            }

            if (imm.isAccessoryKeyboardState() == 0) {
                imm.showSoftInput(RichEditor.this, InputMethodManager.SHOW_IMPLICIT);
            }

            return true;
        }
    });

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        mOnSelectionChangedListener = listener;
    }

    public void setSpanOnClickListener(ClickableSpanType.OnClickListener clickListener) {
        mSpanOnClickListener = clickListener;
    }

    public void setEditViewModeChangeListener(EditViewModeListener editViewModeListener) {
        mEditViewModeListener = editViewModeListener;
    }

    @Override
    public void onClick(ClickableSpanType clickedSpan) {
        if (mSpanOnClickListener != null) {
            mSpanOnClickListener.onClick(clickedSpan);
        }
    }

    /**
     * Parses stored HTML into spans whose clicks go to the outside listener, or to this editor
     * when none is set. Internal re-renders pass memoId -1.
     */
    public void setHtml(long memoId, CharSequence htmlContent) {
        if (htmlContent != null) {
            setText(HtmlUtil.fromHtml(htmlContent.toString(), getContext(), mSpanOnClickListener == null? this : mSpanOnClickListener, memoId));
        }
    }

    public CharSequence getHtml() {
        return HtmlUtil.toHtml(getText());
    }

    public CharSequence getPlainText() {
        String text = getText().toString();
        if (text.indexOf("\n\uFFFC\n") == 0) {
            text = text.replaceFirst("(\\n\\uFFFC\\n)+", "");
        }
        if (text.indexOf("\uFFFC\n") == 0) {
            text = text.replaceFirst("(\\uFFFC\\n)+", "");
        }
        return text.replaceAll("(\\n\\uFFFC\\n)+", "\n").replaceAll("(\\uFFFC\\n)+", "\n").replaceAll("(\\uFFFC)+", "\n").replace((char) 160, (char) 32);
    }

    /**
     * Same rules as the public getPlainText, applied to a given sequence. shareSelectedText uses
     * it for the share's text form.
     */
    private String getPlainText(CharSequence strSelection) {
        String text = strSelection.toString();
        if (text.indexOf("\n\uFFFC\n") == 0) {
            text = text.replaceFirst("(\\n\\uFFFC\\n)+", "");
        }
        if (text.indexOf("\uFFFC\n") == 0) {
            text = text.replaceFirst("(\\uFFFC\\n)+", "");
        }
        return text.replaceAll("(\\n\\uFFFC\\n)+", "\n").replaceAll("(\\uFFFC\\n)+", "\n").replaceAll("(\\uFFFC)+", "\n").replace((char) 160, (char) 32);
    }

    /**
     * Changes the static cap, which affects every RichEditor and the InputFilter at once.
     */
    public void setContentSizeLimit(int limit) {
        mMaxCharSize = limit;
    }

    /**
     * Returns false when the image cap is hit (setting isMaxImageReached) or when the replace
     * throws. On success the text is re-rendered through getHtml and setHtml, so the span is
     * rebuilt by HtmlUtil.
     */
    public boolean insertImage(Uri contentUri, int orientation, String altText) {
        boolean inserted = false;
        if (totalImageCount() >= MAX_IMAGE_LIMIT) {
            Utils.showToast(mContext, R.string.SS_MAXIMUM_NUMBER_OF_IMAGES_REACHED);
            isMaxImageReached = true;
            inserted = false;
        } else {
            HtmlImageSpan imgSpan = newHtmlImageSpan(contentUri, orientation, Uri.encode(altText));
            int selectS = getSelectionStart();
            // A negative selection (no cursor) counts as position 0, and reversed bounds are
            // swapped so that selectS <= selectE.
            if (selectS < 0) {
                selectS = 0;
            }
            int selectE = getSelectionEnd();
            if (selectE < 0) {
                selectE = 0;
            }

            if (selectS > selectE) {
                int tmp = selectS;
                selectS = selectE;
                selectE = tmp;
            }
            CharSequence subSeq;
            boolean isLineChange = true;
            // A new line is only needed when the character before the cursor is not a newline. For
            // example, for "ab" with the cursor at 2, "\n \n" is inserted, the image span covers
            // 3..4 and the cursor ends at 5.
            if (selectS == 0) {
                isLineChange = false;
            } else {
                subSeq = getText().subSequence(selectS - 1, selectS);
                if (subSeq.toString().equalsIgnoreCase("\n")) {
                    isLineChange = false;
                }
            }

            try {
                if (!isLineChange) {
                    Editable editable = getText().replace(selectS, selectE,
                            IMAGESPAN_TEXT_NOT_LINE_CHANGE);
                    editable.setSpan(imgSpan, selectS, selectS + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    AlignmentSpan.Standard dummySpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
                    editable.setSpan(dummySpan, selectS, selectS + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    Editable editable = getText().replace(selectS, selectE, IMAGESPAN_TEXT);
                    editable.setSpan(imgSpan, selectS + 1, selectS + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    AlignmentSpan.Standard dummySpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
                    editable.setSpan(dummySpan, selectS + 1, selectS + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            } catch (IndexOutOfBoundsException e) {
                return inserted;
            }
            // The round trip through HTML rebuilds the image span the way stored memos are loaded,
            // so the length may change. That is why the cursor is only set when it still fits.
            setHtml(-1, getHtml());

            int cursorPos;
            if (isLineChange)
                cursorPos = selectS + IMAGESPAN_TEXT.length();
            else
                cursorPos = selectS + IMAGESPAN_TEXT_NOT_LINE_CHANGE.length();
            if (cursorPos <= getText().length()) {
                setSelection(cursorPos);
            }
            inserted = true;
        }
        return inserted;
    }

    /**
     * Checked in this order: text length + 3 > 4096 gives the "not enough space" toast, then an
     * image count of MAX_IMAGE_LIMIT or more gives the image-cap toast. Both checks are skipped
     * when mContext is null.
     */
    public boolean isImageMaximum() {
        boolean maximum = false;
        if (mContext != null) {
            if (getText().length() + IMAGESPAN_TEXT.length() > SPAN_INDEX_LIMIT) {
                Utils.showToast(mContext, R.string.ss_not_enough_space_to_add_more_content);
                maximum = true;
            } else if (totalImageCount() >= MAX_IMAGE_LIMIT) {
                Utils.showToast(mContext, R.string.SS_MAXIMUM_NUMBER_OF_IMAGES_REACHED);
                maximum = true;
            }
        }
        return maximum;
    }

    /**
     * Counts the images in the whole text minus those overlapping the selection, since a paste
     * over the selection replaces them. For example, with 10 images and 2 selected, it returns 8
     * and another image may be added.
     */
    private int totalImageCount() {
        Object[] objArrIMg;
        int imageCount = 0;
        int selimageCount = 0;
        CharSequence textSeq = getText();

        SpannableStringBuilder span = new SpannableStringBuilder(textSeq);
        objArrIMg = span.getSpans(0, span.length(), HtmlImageSpan.class);

        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();

        if (objArrIMg != null) {
            for (Object obj : objArrIMg) {
                if (obj instanceof HtmlImageSpan) {
                    imageCount++;
                }
            }
        }

        if (selectionStart != selectionEnd ) {
            Object[] selectArrImg = span.getSpans(selectionStart, selectionEnd, HtmlImageSpan.class);

            if (selectArrImg != null) {
                for (Object obj : selectArrImg) {
                    if (obj instanceof HtmlImageSpan) {
                        selimageCount++;
                    }
                }
            }
        }
        return imageCount - selimageCount;

    }

    /**
     * Works on a copy of the text and stops at the first image whose URI matches, comparing the
     * strings without case. start and end both hold the span start. A newline right after the
     * image character is deleted, then the alignment span, the image span and that one character.
     */
    public void deleteImage(Uri mContentUri) {
        Object[] objArrIMg;
        int start, end;
        CharSequence textSeq = getText();

        SpannableStringBuilder span = new SpannableStringBuilder(textSeq);
        objArrIMg = span.getSpans(0, span.length(), HtmlImageSpan.class);
        if (objArrIMg != null) {
            for (Object obj : objArrIMg) {
                if (obj instanceof HtmlImageSpan) {
                    Uri contentUri = ((HtmlImageSpan) obj).getContentUri();
                    if (contentUri.toString().equalsIgnoreCase(mContentUri.toString())) {
                        start = span.getSpanStart(obj);
                        end = span.getSpanStart(obj);
                        if ((end + 1 + "\n".length()) <= span.length()) {
                            CharSequence subSeq = textSeq.subSequence(end + 1,
                                    end + 1 + "\n".length());
                            if (subSeq.toString().equalsIgnoreCase("\n")) {
                                span.delete(end + 1, end + 1 + "\n".length());
                            }
                        }
                        Object[] objArrAlign = span.getSpans(start, end, AlignmentSpan.Standard.class);
                        if (objArrAlign != null && objArrAlign.length > 0) {
                            AlignmentSpan.Standard as = (AlignmentSpan.Standard) objArrAlign[0];
                            if (as != null) {
                                span.removeSpan(as);
                            }
                        }
                        span.removeSpan(obj);
                        isFromImageDelete = true;
                        span.replace(start, end + 1, "");
                        break;
                    }
                }
            }
        }
        // The whole copy replaces the text even when no image matched, and the cursor goes to the
        // end, with SPAN_INDEX_LIMIT as the fallback.
        setText(span, BufferType.SPANNABLE);

        try {
            setSelection(span.length());
        } catch (IndexOutOfBoundsException e) {
            setSelection(SPAN_INDEX_LIMIT);
        }
    }

    /**
     * Every new image span gets the outside click listener, or this editor when none is set.
     */
    private HtmlImageSpan newHtmlImageSpan(Uri uri, int orientation, String altText) {
        HtmlImageSpan imgSpan = new HtmlImageSpan(getContext(), uri, orientation, altText);

        imgSpan.setOnClickListener(mSpanOnClickListener != null ? mSpanOnClickListener : this);
        return imgSpan;
    }

    /**
     * Pasted images are left-aligned on phones and centred on tablets. insertImage always centres
     * its own images.
     */
    private AlignmentSpan.Standard addAlignment() {
        return !Utils.isTablet()? new AlignmentSpan.Standard(Layout.Alignment.ALIGN_LEFT) : new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
    }

    /**
     * Selection restored by message 1 of keyboardShownHandler.
     */
    private int spanStart, spanEnd;

    /**
     * With no selection it returns false, so the default long-click handling runs. Otherwise it
     * starts a drag of the selection and always returns true.
     */
    @Override
    public boolean onLongClick(View view) {
        if (getSelectionEnd() == getSelectionStart()) {
            return false;
        }
        min = 0;
        max = getText().length();
        if (isFocused()) {
            int selStart = getSelectionStart();
            int selEnd = getSelectionEnd();

            if (selStart != selEnd) {
                min = Math.max(0, Math.min(selStart, selEnd));
                max = Math.max(0, Math.max(selStart, selEnd));
            }
        }

        // The drag covers the whole text unless the view is focused with a non-empty selection.
        mStrSelection = getText().subSequence(min, max);
        SpannableStringBuilder span = new SpannableStringBuilder(mStrSelection);

        String htmlStr = HtmlUtil.toHtml((Spanned) getText().subSequence(min, max));
        StringBuilder spHtml = new StringBuilder(htmlStr);
        int start, end;
        int lastEndPos = 0;
        ArrayList<Uri> copyList = new ArrayList<>();
        Object[] objArr = span.getSpans(0, span.length(), HtmlImageSpan.class);
        if (objArr != null) {
            for (Object obj : objArr) {
                if (obj instanceof HtmlImageSpan) {
                    copyList.add(((HtmlImageSpan) obj).getContentUri());
                    String htmlImgTag = ((HtmlImageSpan) obj).toHtmlForCopy();
                    // Each image span is paired with the next "<img" tag after the previous one.
                    // The tag up to "/>" is swapped for the span's toHtmlForCopy() output, which
                    // pairs spans with tags in order. For example, in "a<img .../>b<img .../>" the
                    // second search starts just past the first "/>".
                    start = spHtml.substring(lastEndPos).indexOf("<img") + lastEndPos;
                    end = spHtml.indexOf("/>", start) + 2;

                    lastEndPos = end + 1;
                    if (start < 0 || end < 0) {
                        Logger.d(TAG, "onLongClick Copy Failure : IndexOutofBounds start:"
                                + start + " end:" + end);
                        return true;
                    }
                    if (end > start) {
                        spHtml.replace(start, end, htmlImgTag);
                    }
                }

            }

        }
        // dragged images stay readable for other apps only until the revoke message fires
        mRevokeHandler.removeMessages(MESSAGE_REVOKE_PERMISSION);
        // Grants read access on every image URI in the selection to each installed package that
        // has a version name.
        addPermission(copyList);
        // The new URI list replaces the pending one, and one revoke message fires REVOKE_DELAY
        // (100 s) later.
        if (copyList != null) {
            if (revokeList != null) {
                revokeList.clear();
                revokeList = null;
            }
            revokeList = new ArrayList<>();
            revokeList.addAll(copyList);
            mRevokeHandler.sendEmptyMessageDelayed(MESSAGE_REVOKE_PERMISSION, REVOKE_DELAY);
        }

        String plainText = HtmlUtil.stripHtml(mStrSelection).toString();
        String htmlString = spHtml.toString();
        MultiWindow multiWindow = null;
        // A MultiWindow instance exists only on devices flagged with Utils.IS_MULTIWINDOW_DEVICE.
        // mContext must be an Activity for the cast.
        if (Utils.IS_MULTIWINDOW_DEVICE) {
            multiWindow = MultiWindow.createInstance((Activity) mContext);
        }

        ClipData dragData;
        // When the app is in a multi-window state other than the normal window, the drag carries
        // HTML plus one item per image URI, so the receiving app can read the images granted
        // above.
        if ((multiWindow != null) && (multiWindow.isMultiWindow()) && (!multiWindow.isNormalWindow())) {
            dragData = ClipData.newHtmlText(MULTIWINDOW_CLIPDATA_LABEL,
                    plainText, spHtml.toString());
            for (Uri uri : copyList) {
                dragData.addItem(new ClipData.Item(uri));
            }
        } else {
            // Image placeholders strip down to whitespace, so a selection holding only images also
            // counts as blank here and is dragged as an empty clip.
            if (HtmlUtil.stripHtml(mStrSelection).toString().trim().isEmpty()) {
                // blank selection: drag with an empty shadow
                LinearLayout linearLayout = new LinearLayout(mContext);
                View.DragShadowBuilder dragShadow = new View.DragShadowBuilder(linearLayout) {
                    @Override
                    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
                    }

                    @Override
                    public void onDrawShadow (Canvas canvas) {
                    }
                };
                view.startDrag(ClipData.newHtmlText(MULTIWINDOW_CLIPDATA_LABEL,
                                HtmlUtil.stripHtml("").toString(), ""), dragShadow, null, 0);
                return true;
            }
            // In a normal window only plain text is dragged, so the shadow also shows just the
            // plain text.
            dragData = ClipData.newPlainText(MULTIWINDOW_CLIPDATA_LABEL, plainText);
            htmlString = plainText;
        }
        if (dragData != null) {
            // The shadow is drawn from a throwaway RichEditor holding the dragged content, wrapped
            // in a LinearLayout and rendered to mDragBitmap.
            RichEditor test = new RichEditor(mContext);
            test.setHtml(0L, htmlString);
            LinearLayout linearLayout = new LinearLayout(mContext);
            linearLayout.addView(test);
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(params);

            mDragBitmap = getScreenViewBitmap(linearLayout);

            View.DragShadowBuilder dragShadow = new View.DragShadowBuilder(linearLayout) {
                @Override
                public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {

                    int width = getView().getWidth();
                    int height = getView().getHeight();

                    // The shadow is shortened by the correction_factor_shadow_image resource
                    // value, and the touch point is its centre. For example, a 400x120 view with a
                    // value of 20 gives a 400x100 shadow touched at (200, 50).
                    height -= Utils.getInteger(R.integer.correction_factor_shadow_image);

                    outShadowSize.set(width, height);
                    outShadowTouchPoint.set(width / 2, height / 2);
                }

                @Override
                public void onDrawShadow(Canvas canvas) {
                    super.onDrawShadow(canvas);
                    // Draws the prepared bitmap over the default shadow. It must not run after
                    // recycleDragImange has recycled that bitmap.
                    canvas.drawBitmap(mDragBitmap, 0f, 0f, new Paint());
                }
            };
            view.startDrag(dragData, dragShadow, null, 0);
        }
        return true;
    }

    /**
     * Measures the view without limits, clamps each side to 1000 pixels, lays it out and copies
     * its drawing cache. For example, a measured size of 1200x300 becomes 1000x300.
     */
    public static Bitmap getScreenViewBitmap(View v) {
        v.setDrawingCacheEnabled(true);

        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = Math.min(1000, v.getMeasuredHeight());
        int width = Math.min(1000, v.getMeasuredWidth());
        v.layout(0, 0, width, height);

        v.buildDrawingCache(true);
        Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);

        return b;
    }

    /**
     * In view mode the long click is consumed and returns true, so no selection menu appears. The
     * flag keeps any resulting selection from changing the undo snapshot.
     */
    @Override
    public boolean performLongClick() {
        isLongClick = true;
        if (mIsEditMode)
            return super.performLongClick();

        return true;
    }

    /**
     * Session used by the image paste paths and by getCustomSpannableString to import files.
     */
    public void setCurrentMemoId(Session s) {
        mSession = s;
    }

    /**
     * keep is the number of characters still allowed once dstart..dend is replaced. For example,
     * with a cap of 4096, 4090 characters in the text, 2 of them replaced and 10 typed, keep is 8.
     * The insert is cut to 8 characters and passed through Utils.removeBrokenEmojiChar.
     */
    InputFilter filter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {

            int keep = mMaxCharSize - (dest.length() - (dend - dstart));
            // The toast appears only in edit mode, so text set in view mode is truncated without a
            // message.
            if (keep < (end - start) && mIsEditMode) {
                Utils.showToast(mContext, R.string.ss_maximum_number_of_characters_exceeded);
            }
            // Returning "" rejects the input. Returning null accepts it unchanged, as the
            // InputFilter contract defines.
            if (keep <= 0) {
                return "";
            } else if (keep >= end - start) {
                return null; // keep original
            } else {
                try {
                    return Utils.removeBrokenEmojiChar(source.subSequence(start, start + keep)
                            .toString());
                } catch (IndexOutOfBoundsException e) {
                    return "";
                }
            }
        }
    };

    public boolean isPasteOperationGoing() {
        return mIsTextPasteOperationGoing;
    }

    /**
     * Set by the paste paths and cleared by them or by onPostExecute. isPasteOperationGoing reads
     * it.
     */
    public void setPasteOperationState(boolean pasteOpInProgress) {
        mIsTextPasteOperationGoing = pasteOpInProgress;
    }

    /**
     * The undo snapshot is taken from the selection unless the selection came from a long click or
     * double tap. The outside listener is told of every change.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (!isLongClick) {
            updateUndoData(selStart, selEnd);
        }
        if (mOnSelectionChangedListener != null) {
            mOnSelectionChangedListener.onSelectionChanged();
        }
    }

    /**
     * Without focus the action covers the whole text. Select-all and dictionary, and every action
     * when the restriction policy forbids the clipboard, go to the default handling.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
        min = 0;
        max = getText().length();

        if (isFocused()) {
            int selStart = getSelectionStart();
            int selEnd = getSelectionEnd();

            min = Math.max(0, Math.min(selStart, selEnd));
            max = Math.max(0, Math.max(selStart, selEnd));

        }

        if (id != ID_SELECTALL && id != ID_DICTIONARY && restrictionPolicy.isClipboardAllowed(true)) {
            // With the extended clipboard, cut, copy, share, paste and the clipboard panel are
            // handled here and return true. Other ids, such as undo and redo, fall through to the
            // block below.
            if (mClipboardEXProxy.isClipBoardExServiceEnabled()) {
                if (id == ID_CUT || id == ID_COPY || id == ID_SHARE || id == ID_PASTE || id == ID_CLIP_BOARD) {
                    mStrSelection = getText().subSequence(min, max);
                    // Cut copies first, saves the HTML and cursor as the undo snapshot, deletes
                    // the range, and then saves the result as the redo snapshot.
                    if (id == ID_CUT) {
                        mClipboardservice.onTextCopy(mStrSelection);
                        undoData = getHtml().toString();
                        Undoable = true;
                        undoSelection = getSelectionStart();
                        deleteText_internal(min, max);
                        stopTextActionMode();

                        redoData = getHtml().toString();
                        redoSelection = getSelectionStart();
                    } else if (id == ID_PASTE) {
                        // The undo snapshot is saved before the paste starts, because the paste
                        // may finish later in an async task.
                        undoData = getHtml().toString();
                        Undoable = true;
                        undoSelection = getSelectionStart();
                        mClipboardservice.onTextPaste(mStrSelection, min, max);
                    } else if (id == ID_COPY) {
                        mClipboardservice.onTextCopy(mStrSelection);
                        stopTextActionMode();
                    } else if (id == ID_CLIP_BOARD) {
                        // The clipboard panel item only re-registers this editor as the proxy's
                        // paste listener.
                        mClipboardEXProxy.registerClipboardPasteService(this);
                    } else if (id == ID_SHARE) {
                        shareSelectedText(mStrSelection);
                    }
                    return true;
                }
            }

            mStrSelection = getText().subSequence(min, max);
            if (id == ID_CUT) {
                mClipboardservice.onTextCopy(mStrSelection);
                undoData = getHtml().toString();
                Undoable = true;
                undoSelection = getSelectionStart();
                // The left AlignmentSpan is set over the single character after the cut range,
                // only when that character exists, so setSpan stays in bounds.
                if ( getText().length() > max ) {
                    AlignmentSpan.Standard as = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_LEFT);
                    getText().setSpan(as, max, max+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                deleteText_internal(min, max);
                stopTextActionMode();
                redoData = getHtml().toString();
                redoSelection = getSelectionStart();
                return true;
            } else if (id == ID_COPY) {
                mClipboardservice.onTextCopy(mStrSelection);
                stopTextActionMode();
                return true;

            } else if (id == ID_PASTE) {
                // Here the paste goes straight to the system-clipboard service without saving an
                // undo snapshot first.
                mClipboardservice.onTextPaste(mStrSelection, min, max);
                return true;
            } else if (id == ID_UNDO) {
                undo();
                return true;
            } else if (id == ID_REDO) {
                redo();
                return true;
            }

        }
        return super.onTextContextMenuItem(id);
    }

    /**
     * Builds HTML for the selection with image tags rewritten as in onLongClick, and shares it
     * along with the plain text and the image URIs. It stops quietly if a tag cannot be located.
     */
    private void shareSelectedText(CharSequence strSelection) {

        SpannableStringBuilder span = new SpannableStringBuilder(strSelection);
        min = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
        max = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
        String htmlStr = HtmlUtil.toHtml((Spanned) getText().subSequence(min, max));
        StringBuilder spHtml = new StringBuilder(htmlStr);
        int start, end;
        int lastEndPos = 0;
        ArrayList<Uri> copyList = new ArrayList<>();
        Object[] objArr = span.getSpans(0, span.length(), HtmlImageSpan.class);
        if (objArr != null) {
            for (Object obj : objArr) {
                if (obj instanceof HtmlImageSpan) {
                    copyList.add(((HtmlImageSpan) obj).getContentUri());
                    String htmlImgTag = ((HtmlImageSpan) obj).toHtmlForCopy();
                    start = spHtml.substring(lastEndPos).indexOf("<img") + lastEndPos;
                    end = spHtml.indexOf("/>", start) + 2;
                    lastEndPos = end + 1;
                    if ((start < 0) || (end < 0)) {
                        Logger.d(TAG, "Copy Failure : IndexOutofBounds start:" + start + " end:" + end);
                        return;
                    }
                    if (end > start) {
                        spHtml.replace(start, end, htmlImgTag);
                    }
                }
            }
        }

        // Paragraphs become <br> breaks and everything from the last <br> on is cut. For example,
        // "<p>a</p><p>b</p>" becomes "a<br>b<br>" and then "a<br>b". When there is no <br>, the
        // string is kept whole.
        String htmlString = spHtml.toString().replaceAll("<p>", "").replaceAll("</p>", "<br>");
        int ind = htmlString.lastIndexOf("<br>");
        if (ind == -1)
            ind = htmlString.length();
        htmlString = htmlString.substring(0, ind);
        String plainText = getPlainText(strSelection);

        MemoShare shareObj = new MemoShare();
        shareObj.setHtmlText(htmlString);
        shareObj.setText(plainText);
        // Marks the share as coming from the image viewer whenever at least one image URI was
        // found.
        if (copyList.size() != 0) {
            shareObj.setIsFromImageViewer(true);
        }
        shareObj.setImageAttachmentList(copyList);
        shareObj.setPrintInvisible(true);
        shareObj.setFromSelectMode(true);
        shareObj.share(mContext);
    }

    /**
     * Deletes min..max directly from the Editable.
     */
    protected void deleteText_internal_internal(int min, int max) {
        getText().delete(min, max);
    }

    private void setPrimaryClip(ClipData clip) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(
                Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Returns a plain String of the range, without suggestion, image or alignment spans.
     */
    CharSequence getTransformedText(int start, int end) {
        return removeSpans(getText().subSequence(start, end));
    }

    /**
     * Looks up stopSelectionActionMode by name at run time; getMethod only finds public methods.
     * Each failure is logged and the call is otherwise skipped.
     */
    protected void stopSelectionActionModeInvoke() {
        Method m;
        try {
            m = getClass().getMethod("stopSelectionActionMode", null);
            m.setAccessible(true);
            m.invoke(this, null);
        } catch (NoSuchMethodException e) {
            Logger.e(TAG, "stopSelectionActionModeInvoke ", e);

        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "stopSelectionActionModeInvoke ", e);

        } catch (IllegalAccessException e) {
            Logger.e(TAG, "stopSelectionActionModeInvoke ", e);

        } catch (InvocationTargetException e) {
            Logger.e(TAG, "stopSelectionActionModeInvoke ", e);
        }
    }

    /**
     * When the argument is already Spannable its spans are removed in place; otherwise a
     * SpannableString copy is made. The result is always a String.
     */
    CharSequence removeSpans(CharSequence text) {
        boolean isImageExist = false;
        int i;
        if (text instanceof Spanned) {
            Spannable spannabletext = null;
            if (text instanceof Spannable) {
                spannabletext = (Spannable) text;
            } else {
                spannabletext = new SpannableString(text);
                text = spannabletext;
            }
            SuggestionSpan[] spans = spannabletext.getSpans(0, text.length(), SuggestionSpan.class);
            for (i = 0; i < spans.length; i++) {

                spannabletext.removeSpan(spans[i]);
            }
            ImageSpan[] spanI = spannabletext.getSpans(0, text.length(), ImageSpan.class);
            for (i = 0; i < spanI.length; i++) {
                spannabletext.removeSpan(spanI[i]);
                isImageExist = true;
            }
            AlignmentSpan.Standard[] spanAS = spannabletext.getSpans(0, text.length(), AlignmentSpan.Standard.class);
            for (i = 0; i < spanAS.length; i++) {
                spannabletext.removeSpan(spanAS[i]);
            }

        }
        String str = text.toString();
        // Only when image spans were present are trailing newlines stripped, stopping at index 0,
        // and the result trimmed. For example, "abc\n \n" becomes "abc\n " and then "abc".
        if (isImageExist) {
            while (str.endsWith("\n")) {
                int newLineIndex = str.lastIndexOf("\n");
                if (newLineIndex > 0 && newLineIndex < str.length()) {
                    str = str.substring(0, newLineIndex);
                } else {
                    break;
                }

            }
            str = str.trim();

        }
        return str;
    }

    /**
     * The proxy may call this from any thread, so the work is posted to the UI thread. There the
     * current selection is read and the data goes to the four-argument onTextPaste.
     */
    @Override
    public void onClipboardPaste(ClipProxyData dataTemp) {
        post(new Runnable() {
            @Override
            public void run () {
                min = 0;
                max = getText().length();
                mImagePasteFailed = false;
                int selStart = getSelectionStart();
                int selEnd = getSelectionEnd();

                min = Math.max(0, Math.min(selStart, selEnd));
                max = Math.max(0, Math.max(selStart, selEnd));
                mStrSelection = getText().subSequence(min, max);
                mClipboardservice.onTextPaste(dataTemp, mStrSelection, min, max);
            }
        });
    }

    /**
     * Extended-clipboard service. Copy stores HTML as format 4. On paste, format 2 is taken as
     * text, format 3 as a file path for an image, format 4 as HTML, and format 5 as a URI, which
     * is pasted as text when it ends in ".txt" and as an image otherwise.
     */
    ClipboardService mClipboardExServiceImpl = new ClipboardService() {

        // Set by onInit. registerClipboard passes this editor, so mRichEditor is the outer
        // RichEditor.
        private Context mActivity;
        private RichEditor mRichEditor;

        @Override
        public void onTextCopy(CharSequence seq) {
            SpannableStringBuilder span = new SpannableStringBuilder(seq);
            // The HTML is rebuilt from the current selection rather than from seq. Image tags are
            // paired with spans as in onLongClick.
            min = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
            max = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
            StringBuilder spHtml = new StringBuilder(HtmlUtil.toHtml((Spanned) getText().subSequence(min, max)));
            ArrayList<Uri> copyList = new ArrayList<>();
            int start, end;
            int lastEndPos = 0;
            Object[] objArr = span.getSpans(0, span.length(), HtmlImageSpan.class);
            if (objArr != null) {
                for (Object obj : objArr) {
                    if (obj instanceof HtmlImageSpan) {
                        Uri imageUri = ((HtmlImageSpan) obj).getContentUri();
                        if (imageUri != null) {
                            copyList.add(imageUri);
                            String htmlImgTag = ((HtmlImageSpan) obj).toHtmlForCopy();
                            start = spHtml.substring(lastEndPos).indexOf("<img") + lastEndPos;
                            end = spHtml.indexOf("/>", start) + 2;
                            lastEndPos = end + 1;
                            if (start < 0 || end < 0) {
                                Logger.d(TAG, "Copy Failure : IndexOutofBounds start:" + start + " end:" + end);
                                return;
                            }
                            if (end > start) {
                                spHtml.replace(start, end, htmlImgTag);
                            }
                        }
                    }
                }
            }
            // Same paragraph-to-break and trailing-cut rules as shareSelectedText.
            String st = spHtml.toString().replaceAll("<p>", "");
            st = st.replaceAll("</p>", "<br>");
            int ind = st.lastIndexOf("<br>");
            if (ind == -1)
                ind = st.length();
            st = st.substring(0, ind);
            ClipboardEXProxy clipboardEXProxy = ClipboardEXProxy.newInstance(mActivity);
            if (clipboardEXProxy.isClipBoardExServiceEnabled()) {
                ClipProxyData proxyData = new ClipProxyData();
                // Written as format 4, the format the paste path parses as HTML. Image URIs get
                // read grants, but this path schedules no revoke.
                proxyData.setFormat(4);
                proxyData.setData(st);
                addPermission(copyList);
                clipboardEXProxy.setData(mContext, proxyData);
            }
        }

        @Override
        public void onInit(Context activity, RichEditor editor) {
            this.mActivity = activity;
            mRichEditor = editor;

        }

        @Override
        public void onTextPaste(CharSequence seq, int start, int end) {
            // True only when the text outside the replaced range is exactly at the cap. For
            // example, 4096 characters with no selection gives true, while a 10-character
            // selection gives 4086, which is false.
            boolean isLimitReached = mRichEditor.getText().length() - (end - start) == mMaxCharSize;
            mImagePasteFailed = false;
            isMaxImageReached = false;
            mRichEditor.setPasteOperationState(true);
            ClipboardEXProxy clipboardEXProxy = ClipboardEXProxy.newInstance(mActivity);
            if (clipboardEXProxy != null) {
                // Asks the proxy for format 4. The branch below follows the format the returned
                // data actually has.
                ClipProxyData clipdataTemp = clipboardEXProxy.getData(mActivity, 4);
                if (clipdataTemp != null) {
                    if (clipdataTemp.getFormat() == 2) {
                        seq = clipdataTemp.getData();
                        if (seq == null || TextUtils.isEmpty(seq)) {
                            mRichEditor.setPasteOperationState(false);
                            return;
                        }
                        if (!isLimitReached) {
                            // Text paste: at a collapsed cursor after a non-space, a space is put
                            // in front. Otherwise a clickable span touching the range is removed
                            // and start steps back over a preceding newline. The editor's
                            // InputFilter still truncates the insert.
                            if (start == end && start > 0
                                    && mRichEditor.getText().charAt(start - 1) != ' ') {
                                mRichEditor.getText().replace(start, end, " " + seq);
                            } else {
                                ClickableSpanType[] spans = mRichEditor.getEditableText().getSpans(start,
                                        end, ClickableSpanType.class);

                                if (spans.length > 0) {
                                    Editable text = mRichEditor.getText();
                                    mRichEditor.getText().removeSpan(spans[0]);

                                    if (start > 0) {
                                        if (text.charAt(start - 1) == '\n') {
                                            start--;
                                        }
                                    }
                                }
                                mRichEditor.getText().replace(start, end, seq);
                            }
                        } else {
                            Utils.showToast(mContext, R.string.ss_maximum_number_of_characters_exceeded);
                        }
                    } else if (clipdataTemp.getFormat() == 3) {
                        // Format 3 data is a file path. It is wrapped in an <img> tag and parsed
                        // by the async task like any pasted HTML.
                        Uri i_uri = Uri.parse("file://" + clipdataTemp.getData().toString());

                        SpannableStringBuilder spn = new SpannableStringBuilder(mRichEditor.getText());

                        StringBuilder HtmlStr = new StringBuilder();
                        HtmlStr.append("<img src=\"");
                        HtmlStr.append(new StringBuilder("" + i_uri.toString()).append(
                                "\">").toString());

                        if (!isLimitReached) {
                            addHtmlText(HtmlStr.toString(), spn, start, end, true);
                        } else {
                            Utils.showToast(mContext, R.string.ss_maximum_number_of_characters_exceeded);
                        }
                    } else if (clipdataTemp.getFormat() == 4) {
                        SpannableStringBuilder spn = new SpannableStringBuilder(mRichEditor.getText());
                        seq = clipdataTemp.getData();
                        if (seq == null || TextUtils.isEmpty(seq)) {
                            mRichEditor.setPasteOperationState(false);
                            return;
                        }

                        String HtmlStr = seq.toString();
                        int count = 0;
                        // Removes up to three trailing newlines. count always rises, so the loop
                        // ends even when the only newline left is at index 0. For example,
                        // "abc\n\n" becomes "abc".
                        while (HtmlStr.endsWith("\n") && count <= 2) {
                            int endLineIndex = HtmlStr.lastIndexOf("\n");
                            if (endLineIndex > 0) {
                                HtmlStr = HtmlStr.substring(0, endLineIndex);
                            }
                            count++;
                        }
                        if (!isLimitReached) {
                            addHtmlText(HtmlStr, spn, start, end, true);
                        } else {
                            Utils.showToast(mContext, R.string.ss_maximum_number_of_characters_exceeded);
                        }
                    } else if (clipdataTemp.getFormat() == 5) {
                        // Format 5: reads the EXIF rotation, imports the file into the session as
                        // image/jpeg, and inserts it through insertImage. A failed import shows a
                        // toast and ends the paste.
                        int orientation = 0;
                        String stringseq = (String) clipdataTemp.getData();
                        Uri i_uri = Uri.parse(stringseq);
                        if (i_uri == null) {
                            return;
                        }
                        // Refused when the placeholder would push the text past SPAN_INDEX_LIMIT.
                        if ((mRichEditor.getText().length() + IMAGESPAN_TEXT.length()) > SPAN_INDEX_LIMIT) {
                            Utils.showToast(mContext, R.string.ss_maximum_number_of_characters_exceeded);
                            mRichEditor.setPasteOperationState(false);
                            return;
                        }

                        try {
                            orientation = getRotatedDegree(i_uri, getContext());
                            i_uri = mSession.addFile(i_uri, "", "image/jpeg", orientation);
                        } catch (Session.SessionException se) {
                            Logger.e(TAG, "insertImage()", se);
                            mImagePasteFailed = true;
                            Utils.showToast(mContext, R.string.failed_to_insert_image);
                            mRichEditor.setPasteOperationState(false);
                            return;
                        }

                        insertImage(i_uri, orientation, null);
                    }
                }
            }
            // Cleared here even for formats 3 and 4, whose async task is still running;
            // onPostExecute clears it again when it finishes.
            mRichEditor.setPasteOperationState(false);
            if (!isLimitReached && !mImagePasteFailed && !isMaxImageReached
                    && clipboardEXProxy.isCalledPasteFromClipboard()) {
                Utils.showToast(mContext, R.string.pasted_from_clipboard);
                clipboardEXProxy.resetIsPastedFromTheClipboard();
            }
            // 200 ms later the text is re-set from a fresh copy. The cursor end is read before
            // setText, since setText resets the selection.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    int selEnd = mRichEditor.getSelectionEnd();
                    CharSequence seq = getText();
                    SpannableStringBuilder mNewspan = new SpannableStringBuilder(seq);
                    mRichEditor.setText(mNewspan, BufferType.SPANNABLE);
                    mRichEditor.setSelection(selEnd);
                }
            }, 200);
        }

        // Data comes from the proxy callback. It returns at once for null data or while another
        // paste is running, and in that case leaves the state flag as it is.
        @Override
        public void onTextPaste(ClipProxyData clipdataTemp, CharSequence seq, int start,
                int end) {

            boolean isLimitReached = mRichEditor.getText().length() - (end - start) == mMaxCharSize;
            boolean isAllImagesCopied = true;
            mImagePasteFailed = false;
            isMaxImageReached = false;
            if (clipdataTemp == null) {
                return;
            }
            if (mRichEditor.isPasteOperationGoing()) {
                return;
            }

            // From here each branch clears the flag when it ends. For formats 3 and 4 the flag
            // stays set until the task's onPostExecute.
            mRichEditor.setPasteOperationState(true);

            if (clipdataTemp.getFormat() == 2) {
                seq = clipdataTemp.getData();
                if (seq == null || TextUtils.isEmpty(seq)) {
                    mRichEditor.setPasteOperationState(false);
                    return;
                }

                if (!isLimitReached) {

                    // Same text insertion rules as the other onTextPaste: a leading space after a
                    // non-space at a collapsed cursor, or removal of a touching clickable span
                    // with a step back over a newline.
                    if (start == end && start > 0
                            && mRichEditor.getText().charAt(start - 1) != ' ') {

                        mRichEditor.getText().replace(start, end, " " + seq);
                    } else {
                        ClickableSpanType[] spans = mRichEditor.getEditableText().getSpans(start,
                                end, ClickableSpanType.class);

                        if (spans.length > 0) {
                            Editable text = mRichEditor.getText();
                            mRichEditor.getText().removeSpan(spans[0]);

                            if (start > 0) {
                                if (text.charAt(start - 1) == '\n') {
                                    start--;
                                }
                            }
                        }
                        mRichEditor.getText().replace(start, end, seq);
                    }
                    mRichEditor.setPasteOperationState(false);

                } else {
                    Utils.showToast(mContext,R.string.ss_maximum_number_of_characters_exceeded);
                    mRichEditor.setPasteOperationState(false);

                }

            } else if (clipdataTemp.getFormat() == 3) {
                CharSequence stringseq = clipdataTemp.getData();
                Uri i_uri = Uri.parse("file://" + stringseq.toString());

                SpannableStringBuilder spn = new SpannableStringBuilder(mRichEditor.getText());

                StringBuilder HtmlStr = new StringBuilder();
                HtmlStr.append("<img src=\"");
                HtmlStr.append(new StringBuilder("" + i_uri.toString()).append(
                        "\">").toString());

                if (!isLimitReached) {
                    addHtmlText(HtmlStr.toString(), spn, start, end, true);
                } else {
                    Utils.showToast(mContext, R.string.ss_maximum_number_of_characters_exceeded);
                    mRichEditor.setPasteOperationState(false);

                }

            } else if (clipdataTemp.getFormat() == 4) {
                SpannableStringBuilder spn = new SpannableStringBuilder(mRichEditor.getText());
                seq = clipdataTemp.getData();
                if (seq == null || TextUtils.isEmpty(seq)) {

                    mRichEditor.setPasteOperationState(false);

                    return;
                }

                String HtmlStr = seq.toString();
                int count = 0;
                // Removes up to three trailing newlines, as in the other paste path.
                while (HtmlStr.endsWith("\n") && count <= 2) {
                    int endLineIndex = HtmlStr.lastIndexOf("\n");
                    if (endLineIndex > 0) {
                        HtmlStr = HtmlStr.substring(0, endLineIndex);
                    }
                    count++;
                }
                if (!isLimitReached) {
                    addHtmlText(HtmlStr, spn, start, end, true);

                } else {
                    Utils.showToast(mContext, R.string.ss_maximum_number_of_characters_exceeded);
                    mRichEditor.setPasteOperationState(false);
                }

            } else if (clipdataTemp.getFormat() == 5) {
                Uri i_uri = null;
                int orientation = 0;
                String stringseq = (String) clipdataTemp.getData();
                i_uri = Uri.parse(stringseq);
                if (i_uri == null) {
                    return;
                } else if ((i_uri != null) && (i_uri.toString().endsWith(".txt"))) {
                    seq = i_uri.toString();
                    if (seq == null || TextUtils.isEmpty(seq)) {
                        mRichEditor.setPasteOperationState(false);
                        return;
                    }
                    if (!isLimitReached) {
                        if (start == end && start > 0
                                && mRichEditor.getText().charAt(start - 1) != ' ') {
                            mRichEditor.getText().replace(start, end, " " + seq);
                        } else {
                            ClickableSpanType[] spans = mRichEditor.getEditableText().getSpans(
                                    start, end, ClickableSpanType.class);

                            if (spans.length > 0) {
                                Editable text = mRichEditor.getText();
                                mRichEditor.getText().removeSpan(spans[0]);

                                if (start > 0) {
                                    if (text.charAt(start - 1) == '\n') {
                                        start--;
                                    }
                                }
                            }
                            mRichEditor.getText().replace(start, end, seq);
                        }
                        mRichEditor.setPasteOperationState(false);
                    } else {
                        Utils.showToast(mContext, R.string.ss_maximum_number_of_characters_exceeded);
                        mRichEditor.setPasteOperationState(false);

                    }
                } else {
                    // Any other URI is imported as an image after the same room check as in the
                    // other paste path. isAllImagesCopied takes insertImage's result, so a refused
                    // insert stops the success toast.
                    if ((mRichEditor.getText().length() + IMAGESPAN_TEXT.length()) > SPAN_INDEX_LIMIT) {
                        Utils.showToast(mContext, R.string.ss_maximum_number_of_characters_exceeded);
                        mRichEditor.setPasteOperationState(false);
                        return;
                    }

                    try {
                        orientation = getRotatedDegree(i_uri, getContext());
                        i_uri = mSession.addFile(i_uri, "", "image/jpeg", orientation);
                    } catch (Session.SessionException se) {
                        Logger.e(TAG, "insertImage()", se);
                        mImagePasteFailed = true;
                        Utils.showToast(mContext, R.string.failed_to_insert_image);
                        mRichEditor.setPasteOperationState(false);
                        return;
                    }

                    isAllImagesCopied = insertImage(i_uri, orientation, null);
                    mRichEditor.setPasteOperationState(false);
                }

            }
            // Formats 3 and 4 are left out because their toast comes from onPostExecute. The
            // others show the text-pasted toast when the paste succeeded and the proxy reports it
            // came from its panel.
            if (clipdataTemp.getFormat() != 4
                    && clipdataTemp.getFormat() != 3) {
                if (!(clipdataTemp.getFormat() == 2 && isLimitReached)
                        && isAllImagesCopied && !mImagePasteFailed) {
                    if (mClipboardEXProxy.isCalledPasteFromClipboard()) {
                        Utils.showToast(mContext, R.string.text_pasted_from_clipboard);
                        mClipboardEXProxy.resetIsPastedFromTheClipboard();
                    }
                }
            }
            // Same delayed re-set of the text and cursor as in the other onTextPaste.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    int selEnd = mRichEditor.getSelectionEnd();
                    CharSequence seq = getText();
                    SpannableStringBuilder mNewspan = new SpannableStringBuilder(seq);
                    mRichEditor.setText(mNewspan, BufferType.SPANNABLE);
                    mRichEditor.setSelection(selEnd);
                }
            }, 200);

        }
    };

    /**
     * System-clipboard service, used when the extended service is off. Copy writes a plain-text
     * clip or an HTML clip. Paste reads only the first item of the primary clip and sends it
     * through addHtmlText.
     */
    ClipboardService mClipboardServiceImpl = new ClipboardService() {

        private Context mActivity;
        private RichEditor mRichEditor;

        @Override
        public void onTextCopy(CharSequence seq) {
            boolean isTextOnly = true;
            SpannableStringBuilder span = new SpannableStringBuilder(seq);
            min = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
            max = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
            StringBuilder spHtml = new StringBuilder(HtmlUtil.toHtml((Spanned) getText().subSequence(min, max)));
            ArrayList<Uri> copyList = new ArrayList<>();
            int start, end;
            int lastEndPos = 0;
            Object[] objArr = span.getSpans(0, span.length(), HtmlImageSpan.class);
            if (objArr != null) {
                for (Object obj : objArr) {
                    if (obj instanceof HtmlImageSpan) {
                        Uri imageUri = ((HtmlImageSpan) obj).getContentUri();
                        if (imageUri != null) {
                            isTextOnly = false;
                            copyList.add(imageUri);
                            String htmlImgTag = ((HtmlImageSpan) obj).toHtmlForCopy();
                            start = spHtml.substring(lastEndPos).indexOf("<img") + lastEndPos;
                            end = spHtml.indexOf("/>", start) + 2;
                            lastEndPos = end + 1;
                            if (start < 0 || end < 0) {
                                Logger.d(TAG, "Copy Failure : IndexOutofBounds start:" + start + " end:" + end);
                                return;
                            }
                            if (end > start) {
                                spHtml.replace(start, end, htmlImgTag);
                            }
                        }
                    }
                }
            }
            // Same trimming as the extended copy. The clip is plain text only when no image was
            // found and no <br> is left. Otherwise the same string is used as both the text and
            // the HTML of the clip.
            String st = spHtml.toString().replaceAll("<p>", "").replaceAll("</p>", "<br>");
            int ind = st.lastIndexOf("<br>");
            if (ind == -1)
                ind = st.length();
            st = st.substring(0, ind);
            if (isTextOnly && !st.contains("<br>")) {
                setPrimaryClip(ClipData.newPlainText(null, st));
            } else {
                setPrimaryClip(ClipData.newHtmlText(null, st, st));
            }
        }

        @Override
        public void onInit(Context activity, RichEditor editor) {
            this.mActivity = activity;
            mRichEditor = editor;

        }

        @Override
        public void onTextPaste(CharSequence seq, int start, int end) {

            String HtmlStr = "";
            mImagePasteFailed = false;
            // Here the whole text length is compared with the cap, ignoring the selection. For
            // example, 4096 characters with 10 of them selected still counts as the limit being
            // reached.
            boolean isLimitReached = mRichEditor.getText().length() == mMaxCharSize;
            ClipboardManager clipboard = (ClipboardManager) mActivity
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData mclip = clipboard.getPrimaryClip();

            ClipData.Item item = null;
            SpannableStringBuilder spn = new SpannableStringBuilder(mRichEditor.getText());
            if (mclip != null) {
                item = mclip.getItemAt(0);
            }
            if (item != null) {
                // The HTML form wins over the text form. Plain text is also sent through the HTML
                // parser.
                if (!TextUtils.isEmpty(item.getHtmlText())) {
                    HtmlStr = item.getHtmlText();
                } else if (!TextUtils.isEmpty(item.getText())) {
                    HtmlStr = item.getText().toString();
                }
            }
            if (!HtmlStr.isEmpty()) {
                int count = 0;
                // Removes up to three trailing newlines before the async insert.
                while (HtmlStr.endsWith("\n") && count <= 2) {
                    int endLineIndex = HtmlStr.lastIndexOf("\n");
                    if (endLineIndex > 0) {
                        HtmlStr = HtmlStr.substring(0, endLineIndex);
                    }
                    count++;
                }
                if (!isLimitReached) {
                    addHtmlText(HtmlStr, spn, start, end, true);
                } else {
                    Utils.showToast(mContext, R.string.ss_maximum_number_of_characters_exceeded);
                }

            }

        }

        // The proxy paste callback only resets the image-failure flag in this service.
        @Override
        public void onTextPaste(ClipProxyData clipdataTemp, CharSequence seq, int start, int end) {
            mImagePasteFailed = false;
        }
    };

    /**
     * SERIAL_EXECUTOR runs queued tasks one at a time in submission order. Their splices therefore
     * apply in order, and currentImageCount carries over from one task to the next.
     */
    private void addHtmlText(String htmlStr, SpannableStringBuilder span, int min, int max, boolean fromClipboard) {

        SpannableStringBuilderTask AddHtmlTextTask = new SpannableStringBuilderTask(htmlStr, mContext, span, min, max, this, fromClipboard);
        AddHtmlTextTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Queues a swap-mode task that moves the block ending at start to min.
     */
    private void swapHtmlText(String htmlStr, SpannableStringBuilder span, int min, int start) {

        SpannableStringBuilderTask SwapHtmlTextTask = new SpannableStringBuilderTask(htmlStr, mContext, span, min, this, start);
        SwapHtmlTextTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Stores the toolbar view whose insert button onPostExecute may disable. It is static, so it
     * is shared by every editor.
     */
    public static void getInsertButtonView(View view) {
        mToolbarView = view;
    }

    /**
     * Single-step undo: undoData and redoData each hold one HTML snapshot with a cursor position.
     * Undo starts as allowed with an empty snapshot; redo starts as not allowed.
     */
    private boolean Undoable = true;
    private boolean Redoable = false;

    private int undoSelection;
    private int redoSelection;

    private String undoData = "";
    private String redoData = "";

    /**
     * Only in edit mode. The current HTML and cursor become the redo snapshot, then the undo
     * snapshot is loaded. A second undo does nothing until redo runs or setUndoable re-enables it.
     */
    public void undo() {
        if (mIsEditMode) {
            if (Undoable) {
                int saveUndoSelection = undoSelection;

                redoData = (String) getHtml();
                redoSelection = getSelectionStart();

                setHtml(-1, undoData);
                setSelection(saveUndoSelection);
                // The flags are set after setHtml and setSelection because both fire
                // onSelectionChanged. That call reaches updateUndoData, which clears Redoable and
                // would undo an earlier assignment.
                Undoable = false;
                Redoable = true;
            }
        }
    }

    /**
     * Lets outside code allow or block undo, for example after it records its own snapshot.
     */
    public void setUndoable(boolean dummyUndoable) {
        Undoable = dummyUndoable;
    }

    public boolean getUndoable() {
        return Undoable;
    }

    /**
     * Mirror of undo: saves the current state as the undo snapshot, loads the redo snapshot and
     * turns undo back on.
     */
    public void redo() {
        if (mIsEditMode) {
            if (Redoable) {
                undoData = (String) getHtml();
                undoSelection = getSelectionStart();

                setHtml(-1, redoData);
                setSelection(redoSelection);
                Undoable = true;
                Redoable = false;
            }
        }
    }

    /**
     * A non-empty selection saves the HTML and the larger selection bound as the undo snapshot.
     * Any selection change in edit mode disables redo, so redo is only possible right after an
     * undo.
     */
    public void updateUndoData(int selStler, int selEnd) {
        if (mIsEditMode) {
            if (selEnd != selStler) {
                undoData = getHtml().toString();
                if (selStler > selEnd) {
                    undoSelection = selStler;
                } else {
                    undoSelection = selEnd;
                }
            }
            Redoable = false;
        }
    }

    /**
     * Only the three plain rotations map to degrees. Flipped and transposed values, like normal,
     * give 0.
     */
    public static float exifOrientationToDegrees(int exifOrientation) {

        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Only file: URIs are read for EXIF data, so content: URIs and any read error give 0 degrees.
     */
    private int getRotatedDegree(Uri uri, Context context) {
        int rotatedDegree = 0;
        if (uri != null) {
            String uriScheme = uri.getScheme();
            try {
                if ("file".equals(uriScheme)) {
                    ExifInterface exif = new ExifInterface(uri.getPath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                    rotatedDegree = (int) exifOrientationToDegrees(orientation);
                }
            } catch (Exception e) {
                Logger.e(TAG, " getRotatedDegree Exception :" + e);
            }
        }
        return rotatedDegree;
    }

    /**
     * Grants read access on each URI to every installed package that has a package name and a
     * version name, which is packages × URIs calls. The flag is cleared on both paths so a later
     * revoke can run.
     */
    private void addPermission(ArrayList<Uri> copyList) {
        isAddPermissionRunning = true;
        List<PackageInfo> packs = null;
        if (mContext != null && copyList != null) {
            PackageManager pm = mContext.getPackageManager();
            if (pm != null) {
                packs = pm.getInstalledPackages(0);
            }
            if (packs != null) {

                for (int i = 0; i < packs.size(); i++) {
                    PackageInfo p = packs.get(i);
                    if (p == null || p.versionName == null || p.packageName == null) {
                        continue;
                    }
                    String packageName = p.packageName;
                    for (Uri uri : copyList) {
                        if (uri != null) {
                            mContext.grantUriPermission(packageName, uri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                }
            }
            isAddPermissionRunning = false;
        } else {
            isAddPermissionRunning = false;
        }
    }

    /**
     * The revoke runs only if no grant is in progress when the message arrives. Otherwise the
     * message is ignored and revokeList is kept.
     */
    private Handler mRevokeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isAddPermissionRunning) {
                if (msg.what == MESSAGE_REVOKE_PERMISSION) {
                    if (revokeList != null) {
                        revokePermission(revokeList);
                        revokeList.clear();
                        revokeList = null;
                    }
                }
            }
        }
    };

    /**
     * revokeUriPermission without a package withdraws the read grant from every package. The loop
     * stops if a new grant starts partway through.
     */
    private void revokePermission(ArrayList<Uri> revokingList) {
        if (mContext != null && revokingList != null && !isAddPermissionRunning) {
            for (Uri uri : revokingList) {
                if (!isAddPermissionRunning) {
                    mContext.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * isMaxImageReached is set when an insert or paste hits the image cap and blocks the success
     * toasts. currentImageCount is the running count used while parsing pasted HTML.
     */
    private boolean isMaxImageReached = false;
    private int currentImageCount = 0;

    /**
     * Runs on the task's worker thread. It normalizes the HTML, parses it with Html.fromHtml, and
     * replaces each parsed image with an HtmlImageSpan after importing its source into the
     * session. Images that fail or exceed the caps are dropped.
     */
    public SpannableStringBuilder getCustomSpannableString(String HtmlStr, Context activity, Session session) {

        // Opening tags with attributes (h1-h9, b, a, blockquote, span, font, ul) are rewritten.
        // Headings become <p> and the rest become an unknown "text" tag, which Html.fromHtml
        // ignores while keeping the content. Bare tags such as "<b>" are not matched.
        HtmlStr = HtmlUtil.removeUnsupportedStyleTags(HtmlStr).toString();
        HtmlStr = HtmlStr.replaceAll("<h[1-9] ", "<p ");
        HtmlStr = HtmlStr.replaceAll("<[ba] ", "<text ");
        HtmlStr = HtmlStr.replaceAll("<blockquote ", "<text ");
        HtmlStr = HtmlStr.replaceAll("<span ", "<text ");
        HtmlStr = HtmlStr.replaceAll("<font ", "<text ");
        HtmlStr = HtmlStr.replaceAll("<ul ", "<text ");

        Spanned st = Html.fromHtml(HtmlStr);

        SpannableStringBuilder stb = new SpannableStringBuilder(st);

        ImageSpan imgSpn[] = stb.getSpans(0, st.length(), ImageSpan.class);

        // A recount happens only when no parse is in progress. Otherwise the count from the
        // previous queued task carries on, so several pastes together stay under MAX_IMAGE_LIMIT.
        if (!ongoingAsynctask) {
            currentImageCount = totalImageCount();
        }
        boolean htmlStartWithImage = false;
        boolean isHtmlEndwithImage = false;

        int count = 0;
        if (imgSpn != null) {
            // When no images were parsed, up to three trailing newlines are removed from the
            // result.
            if (imgSpn != null && imgSpn.length == 0) {
                while (stb.toString().endsWith("\n") && count <= 2) {
                    int endLineIndex = stb.toString().lastIndexOf("\n");
                    if (endLineIndex > 0 && endLineIndex < stb.length()) {
                        stb.replace(endLineIndex, stb.length(), "");
                    }
                    count++;
                }
            }
        }
        ongoingAsynctask = true;
        if (imgSpn != null) {
            for (ImageSpan span : imgSpn) {
                boolean mImageUriNull = false;
                AlignmentSpan.Standard as = addAlignment();
                if (span != null) {
                    // Image positions are read from the current builder, since earlier iterations
                    // may have inserted newlines. An image at 0 or at the original end is recorded
                    // for the padding step at the end.
                    int imgSt = stb.getSpanStart(span);
                    int imgEd = stb.getSpanEnd(span);
                    if (imgSt == 0) {
                        htmlStartWithImage = true;
                    }
                    if (imgEd == st.length()) {
                        isHtmlEndwithImage = true;
                    }
                    // An image is accepted while the running count is under the cap and the editor
                    // text, less the selection min..max, plus the placeholder still fits. For
                    // example, 4000 + 3 <= 4096 passes.
                    if (currentImageCount < MAX_IMAGE_LIMIT
                            && getText().length() - (max - min)
                            + IMAGESPAN_TEXT.length() <= SPAN_INDEX_LIMIT) {

                        currentImageCount++;
                        Uri imageUri = null;
                        String altText;
                        String mime_type;
                        int orientation;
                        Bundle bundle;
                        String source = span.getSource();
                        // Web and data: sources are imported as image/jpeg with no rotation.
                        if (source != null
                                && (source.startsWith("http://")
                                || source.startsWith("https://") || source.startsWith("data:image/"))) {
                            String imgPath = source;
                            try {
                                imageUri = session.addFile(Uri.parse(imgPath), "", "image/jpeg", 0);
                            } catch (Session.SessionException se) {
                                Logger.e(TAG, "getCustomSpannableString()", se);
                            }
                            // Failed import: the image is marked for removal and the count is
                            // given back. The toast is sent through a handler because this code
                            // runs off the UI thread.
                            if (imageUri == null) {
                                mImageUriNull = true;
                                mImagePasteFailed = true;
                                mShowImageNotFoundHandler.sendEmptyMessage(0);
                                currentImageCount--;
                            } else {
                                HtmlImageSpan is = newHtmlImageSpan(imageUri, 0, "");
                                stb.setSpan(is, imgSt, imgEd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                // Newlines are added after and before the image when missing, so
                                // the image sits on a line of its own.
                                if (imgEd < stb.length()) {
                                    if ('\n' != stb.toString().charAt(imgEd)) {
                                        stb.insert(imgEd, "\n");
                                    }
                                }
                                if ((imgSt - 1) >= 0) {
                                    if ('\n' != stb.toString().charAt(imgSt - 1)) {
                                        stb.insert(imgSt, "\n");
                                    }
                                }
                                // The alignment covers the image and the character after it, or
                                // only the image when nothing follows.
                                if (stb.length() <= imgEd + 1) {
                                    stb.setSpan(as, imgSt, imgEd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else {
                                    stb.setSpan(as, imgSt, imgEd + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                        } else if (source != null && (source.startsWith("file://") || source.startsWith("content://"))) {
                            if (source.startsWith("content://")) {
                                imageUri = Uri.parse(span.getSource());
                            } else {
                                String imgPath;
                                if ("file://".length() < span.getSource().length()) {
                                    imgPath = span.getSource().substring("file://".length());
                                    imageUri = Uri.fromFile(new File(imgPath));
                                }
                            }
                            if (imageUri != null) {
                                // Orientation, display name and MIME type come from ImageUtil,
                                // with the URI path and image/jpeg as defaults.
                                bundle = ImageUtil.lookupImageInfo(imageUri);
                                orientation = bundle.getInt(ImageUtil.KEY_ORIENTATION, 0);
                                altText = bundle.getString(ImageUtil.KEY_DISPLAYNAME, imageUri.getPath());
                                mime_type = bundle.getString(ImageUtil.KEY_MIMETYPE, "image/jpeg");
                                Uri newUri = null;
                                try {
                                    newUri = session.addFile(imageUri, altText, mime_type, orientation);
                                } catch (Session.SessionException se) {
                                    Logger.e(TAG, "insertImage()", se);
                                }

                                if (newUri != null) {
                                    HtmlImageSpan is = newHtmlImageSpan(newUri, orientation, altText);
                                    is.isLoaded();
                                    stb.setSpan(is, imgSt, imgEd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    if (imgEd < stb.length()) {
                                        if ('\n' != stb.toString().charAt(imgEd)) {
                                            stb.insert(imgEd, "\n");
                                        }
                                    }
                                    if ((imgSt - 1) >= 0) {
                                        if ('\n' != stb.toString().charAt(imgSt - 1)) {
                                            stb.insert(imgSt, "\n");
                                        }
                                    }
                                    if (stb.length() <= imgEd + 1) {
                                        stb.setSpan(as, imgSt, imgEd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    } else {
                                        stb.setSpan(as, imgSt,imgEd + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                } else {
                                    mImageUriNull = true;
                                    mImagePasteFailed = true;
                                    mShowImageNotFoundHandler.sendEmptyMessage(0);
                                    currentImageCount--;
                                }
                            }
                        }
                        // The parsed ImageSpan is always removed. Its placeholder text is removed
                        // only when the import failed.
                        stb.removeSpan(span);
                        if (mImageUriNull) {
                            stb.replace(imgSt, imgEd, "");
                        }
                    } else {

                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.showToast(mContext, R.string.SS_MAXIMUM_NUMBER_OF_IMAGES_REACHED);
                                    isMaxImageReached = true;

                                }
                            });
                        // An image over the cap or the size limit loses both its span and its
                        // placeholder. The toast and flag were posted to the UI thread just above,
                        // and mContext must be an Activity for that cast.
                        stb.removeSpan(span);
                        stb.replace(imgSt, imgEd, "");
                    }
                }

            }
        }

        // If no image survived, up to three trailing newlines are removed again.
        HtmlImageSpan[] htSpn = stb.getSpans(0, st.length(), HtmlImageSpan.class);

        if (htSpn != null) {
            if (htSpn != null && htSpn.length == 0) {
                count = 0;
                while (stb.toString().endsWith("\n") && count <= 2) {
                    int endLineIndex = stb.toString().lastIndexOf("\n");
                    if (endLineIndex > 0 && endLineIndex < stb.length()) {
                        stb.replace(endLineIndex, stb.length(), "");
                    }
                    count++;
                }
            }
        }

        // When the HTML started or ended with an image, a newline is added on that side so the
        // image does not join the surrounding text. This is skipped if the editor is already at
        // the image cap or an import failed.
        if (totalImageCount() + 1 <= MAX_IMAGE_LIMIT && !mImagePasteFailed) {
            if (htmlStartWithImage)
                stb.insert(0, "\n");
            if (isHtmlEndwithImage)
                stb.append("\n");
        }
        return stb;

    }

    /**
     * Created with the view on the UI thread, so background parsing can send it messages to show
     * the failure toast.
     */
    Handler mShowImageNotFoundHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Utils.showToast(mContext, R.string.failed_to_insert_image);
        }
    };

    /**
     * Public insert entry: removes up to three trailing newlines and queues an insert-mode task
     * with fromClipboard false, so no pasted toast appears.
     */
    public void insertHtmlText(CharSequence seq, int min, int max) {
        CharSequence charsequence = seq;
        SpannableStringBuilder spn = new SpannableStringBuilder(getText());
        if (charsequence != null) {

            String HtmlStr = charsequence.toString();
            int count = 0;
            while (HtmlStr.endsWith("\n") && count <= 2) {
                int endLineIndex = HtmlStr.lastIndexOf("\n");
                if (endLineIndex > 0) {
                    HtmlStr = HtmlStr.substring(0, endLineIndex);
                }
                count++;
            }
            addHtmlText(HtmlStr, spn, min, max, false);
        }
    }

    /**
     * Public swap entry: the same newline trimming, then a swap-mode task that moves the block
     * ending at start to min.
     */
    public void replaceHtmlText(CharSequence seq, int min, int start) {
        CharSequence charsequence = seq;
        SpannableStringBuilder spn = new SpannableStringBuilder(getText());
        if (charsequence != null) {
            String HtmlStr = charsequence.toString();
            int count = 0;
            while (HtmlStr.endsWith("\n") && count <= 2) {
                int endLineIndex = HtmlStr.lastIndexOf("\n");
                if (endLineIndex > 0) {
                    HtmlStr = HtmlStr.substring(0, endLineIndex);
                }
                count++;
            }
            swapHtmlText(HtmlStr, spn, min, start);
        }
    }

    public boolean isEditMode() {
        return mIsEditMode;
    }

    /**
     * The movement method gets the opposite flag, so links respond only in view mode.
     */
    public void setEditMode(boolean isEditMode) {
        mIsEditMode = isEditMode;
        linkMovementMethod.setViewMode(!isEditMode);
    }

    /**
     * Frees the drag-shadow bitmap once the drag is over. It skips a bitmap that is already
     * recycled.
     */
    public void recycleDragImange(){
        if (mDragBitmap != null) {
            if (mDragBitmap.isRecycled() == false) {
                mDragBitmap.recycle();
            }
        }
    }
}
