/*
 * Extends EditText so memo content can be edited as styled text with inline image spans and
 * detected links. setHtml parses stored HTML into spans and getHtml serializes them back; images
 * are inserted or pasted as HtmlImageSpan objects on placeholder characters and scaled or faded
 * according to the checkbox state. Context-menu cut, copy, paste, share, undo and redo are
 * intercepted and routed to one of two ClipboardService implementations, chosen in
 * registerClipboard. HTML pastes are parsed off the UI thread by SpannableStringBuilderTask before
 * insertion. Copying or dragging grants read access on image URIs to installed packages, and a
 * delayed handler revokes it. Selection bounds (min, max), the edit-mode flag and several static
 * paste flags are shared by these paths.
 */
package com.samsung.android.app.memo.view.editor;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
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
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.clipboardproxy.ClipProxyData;
import com.samsung.android.app.memo.control.core.clipboardproxy.ClipboardEXProxy;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.share.MemoShare;
import com.samsung.android.app.memo.control.core.sync.HtmlUtil;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.editor.MemoContentActivity;
import com.samsung.android.app.memo.control.ui.editor.MemoContentFragment;
import com.samsung.android.app.memo.view.common.HtmlImageSpan;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * EditText for memo content that holds image spans and links, and handles
 * clipboard, drag and undo/redo operations.
 */

public class RichEditor extends EditText implements ClickableSpanType.OnClickListener,
        ClipboardEXProxy.IClipboardEXProxyPateListener, View.OnLongClickListener {

    /**
     * Notified with true when actionPerformed switches the editor into edit mode; actionPerformed
     * calls it without a null check, so it must be set before that path runs.
     */
    protected EditViewModeListener mEditViewModeListener;
    public static final String MIME_TYPE_IMAGE_ALL = "image/*";
    public static final String MIME_TYPE_TEXT_PLAIN = "text/plain";
    /**
     * Label put on every ClipData this editor builds for drag and drop, in both the multi-window
     * and single-window cases.
     */
    public static final String MULTIWINDOW_CLIPDATA_LABEL = "MultiWindow_DragDrop_Memo";

    /**
     * True when the image insertion point is not at the start of a line, so a leading newline must
     * be added; insertImage sets it and its animation callbacks read it later.
     */
    boolean isLineChange;
    /**
     * Three-character placeholder (newline, space, newline) for an image that needs its own line;
     * the space carries the image span. Its length, 3, is also what the limit checks add for one
     * image.
     */
    public static final String IMAGESPAN_TEXT = "\n \n";
    /**
     * Two-character placeholder used when the caret already starts a line, so only a trailing
     * newline is added after the image's space.
     */
    public static final String IMAGESPAN_TEXT_NOT_LINE_CHANGE = " \n";
    /**
     * Content length ceiling used by every limit check; it also serves as the fallback selection
     * index when setting the selection fails in the paste task.
     */
    public static final int SPAN_INDEX_LIMIT = 4096;
    /**
     * Maximum number of images per memo; reaching it disables the image and draw buttons through
     * the content listener.
     */
    public static final int MAX_IMAGE_LIMIT = 10;
    private static final String TAG = "RichEditor";
    /**
     * Static flag that is true while URI read grants are being issued; revokePermission and the
     * revoke handler do nothing while it is set, so a revoke cannot run during a grant loop.
     */
    private static boolean isAddPermissionRunning = false;
    private AddPermissionTask mAddPermissionTask;
    /**
     * URIs granted during the most recent drag; onLongClick replaces the list each time, and the
     * revoke handler clears it after revoking.
     */
    private static ArrayList<Uri> revokeList = null;
    /**
     * Delay before granted read permissions are revoked: 100 × 1000 ms, which is 100 seconds.
     */
    private static final int REVOKE_DELAY = 100 * 1000;

    private static final int MESSAGE_REVOKE_PERMISSION = 121;

    /**
     * Compared with the incoming menu item id in onTextContextMenuItem for the clipboard entry;
     * unlike the ids below, it is a fixed literal rather than a name lookup.
     */
    private final int ID_CLIP_BOARD = 16909322;
    /**
     * Framework menu item ids are resolved by name from system resources once per instance;
     * getIdentifier returns 0 when a name does not exist, so an unresolved entry would never match
     * a real menu id.
     */
    private final int ID_CUT = Resources.getSystem().getIdentifier("cut", "id",
            "android");
    private final int ID_COPY = Resources.getSystem().getIdentifier("copy",
            "id", "android");
    private final int ID_PASTE = Resources.getSystem().getIdentifier("paste",
            "id", "android");
    private final int ID_SELECTALL = Resources.getSystem().getIdentifier(
            "selectAll", "id", "android");
    private final int ID_SHARE = Resources.getSystem().getIdentifier(
            "shareText", "id", "android");

    private final int ID_DICTIONARY = Resources.getSystem().getIdentifier(
            "dictionary", "id", "android");

    private final int ID_REDO = Resources.getSystem().getIdentifier("redo",
            "id", "android");

    private final int ID_UNDO = Resources.getSystem().getIdentifier("undo",
            "id", "android");
    /**
     * Name of a hidden TextView method, called by reflection in deleteTextInternalInvoke.
     */
    private static final String METHOD_DELETETEXTINTERNAL = "deleteText_internal";
    /**
     * Text of the last selection, captured by the context menu, paste callback and long click
     * before acting on it.
     */
    private CharSequence mStrSelection;
    private Context mContext;
    /**
     * Selection bounds shared by the context menu, copy, share, paste and long-click paths; each
     * path recomputes them before reading them, so their values from a previous call are never
     * relied on.
     */
    private int max;
    private int min;
    private static final String METHOD_STOPTEXTACTIONMODE = "stopTextActionMode";
    private static final String METHOD_STOPSELECTIONACTIONMODE = "stopSelectionActionMode";

    /**
     * Created in registerClipboard; stays null until then, and the paths that use it either check
     * for null or are reached only after registration.
     */
    private ClipboardEXProxy mClipboardEXProxy;
    /**
     * Active clipboard strategy, either mClipboardExServiceImpl or mClipboardServiceImpl; it is
     * assigned only in registerClipboard, so context-menu clipboard actions need that call first.
     */
    private ClipboardService mClipboardservice;
    /**
     * Set while a paste is being applied; the extended onTextPaste returns at once while it is
     * true, so overlapping paste callbacks are dropped.
     */
    private boolean mIsTextPasteOperationGoing = false;
    public static View mToolbarView;
    private Session mSession;
    /**
     * Character ceiling read by the input filter and the paste task; it starts equal to
     * SPAN_INDEX_LIMIT.
     */
    public static int mMaxCharSize = SPAN_INDEX_LIMIT;
    public static boolean mIsClipboardRegistered = false;
    /**
     * Set by deleteImage once a matching image has been removed; nothing in this class clears it.
     */
    public static boolean isFromImageDelete = false;
    /**
     * Reset at the start of each paste and set when an image cannot be copied into the session;
     * while set, the proxy's pasted-from-clipboard flag is left alone.
     */
    public static boolean mImagePasteFailed = false;
    /**
     * True from the first image-bearing HTML parse until a paste task finishes; while it is true,
     * currentImageCount is not reloaded, so queued tasks keep counting images cumulatively.
     */
    public static boolean ongoingAsynctask = false;

    /**
     * Makes getHtml use HtmlUtil.toHtmlForUndo instead of toHtml; it is true only during
     * updateUndoData.
     */
    private boolean mIsFromUndo;
    /**
     * Single-level undo and redo snapshots, each stored as HTML plus a caret offset; undo and redo
     * swap between them.
     */
    private String undoData;
    private int undoSelection;
    private String redoData;
    private int redoSelection;
    /**
     * Gates for undo and redo; a successful undo enables redo and disables undo, and redo does the
     * reverse.
     */
    private boolean Undoable;
    private boolean Redoable;
    /**
     * Set when a paste reaches the image limit; it suppresses the reset of the proxy's paste flag.
     */
    private boolean isMaxImageReached;
    /**
     * Running image count while pasted HTML is parsed, compared against MAX_IMAGE_LIMIT for each
     * image found.
     */
    private int currentImageCount;

    /**
     * Prefix of image tags that point at this app's own content provider; pasted HTML containing
     * it is inserted without asking for the storage permission.
     */
    private static final String MEMO_IMAGE_TAG_START = "<img src=\"content://com.samsung.android.memo/file/";

    /**
     * Range recorded by actionPerformed and selected when keyboardShownHandler receives message 1.
     */
    private int spanStart;
    private int spanEnd;
    /**
     * mHasCheckBox scales images by 0.9 of the normal size; mIsChecked forces scale and alpha to
     * 0.3 so checked memos look faded.
     */
    private boolean mHasCheckBox;
    private boolean mIsChecked;

    /**
     * Shared between insertImage and its animation callbacks; a second insertImage before the
     * first animation ends replaces them.
     */
    HtmlImageSpan imgSpan;
    int selectS;
    Editable editable;

    /**
     * @see ClickableSpanType.OnClickListener
     */
    private ClickableSpanType.OnClickListener mSpanOnClickListener = null;

    public interface EditViewModeListener {
        public void onModeChanged(boolean isEditMode);
    }

    /**
     * Typical constructor
     *
     * @param context
     * @param attrs
     */
    public RichEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        undoData = "";
        redoData = "";
        Undoable = true;

        initialize();
    }

    public RichEditor(Context context) {
        super(context);
        undoData = "";
        redoData = "";
        Undoable = true;
        initialize();
    }

    private MyLinkMovementMethod linkMovementMethod;
    /**
     * Common initialization works
     */
    private void initialize() {
        Logger.d(TAG, "initialize()");
        this.setLinksClickable(true);

        // Text watcher that handles newline insertion around content edits; it receives this
        // editor so it can act on it.
        final AddNewLineFilter ANLF = new AddNewLineFilter(this);
        addTextChangedListener(ANLF);
        linkMovementMethod = new MyLinkMovementMethod(getContext(),
                mIsEditMode);
        this.setMovementMethod(linkMovementMethod);
        // setFilters replaces the whole filter array, so any filter from XML attributes such as a
        // maxLength is dropped in favor of the content-limit filter.
        this.setFilters(new InputFilter[] { filter });
        this.setHapticFeedbackEnabled(false);
        setOnLongClickListener(this);
        // mContext stays null until here; the limit checks return false while it is null.
        mContext = getContext();
    }

    /**
     * Creates the clipboard proxy and picks the strategy: when the extended clipboard service is
     * available, this editor registers for its paste callbacks and the extended implementation is
     * used; otherwise the ClipboardManager-based one is used. The static registered flag is set in
     * both cases.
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
     * Only unregisters when registerClipboard created a proxy; otherwise the static registered
     * flag is left unchanged.
     */
    public void unregisterClipboard() {
        if (mClipboardEXProxy != null) {
            mClipboardEXProxy.unregisterClipboardPasteService();
            mIsClipboardRegistered = false;
        }
    }

    // Link related preparation

    public void setLinks() {
        this.setCursorVisible(false);
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
        mIsEditMode = false;

        if (Features.IsChineseModel()) {
            CustLinkify.addLinks(this, 7);
        } else {
            CustLinkify.addLinks(this, 15);
        }
        String s = this.getText().toString();
        if ((s != null)
                && ((s.contains(".")) || (s.contains("/")) || (s.contains(":")))) {
            MemoLinkify.addLinks(getText(), 16,
                    getContext(), System.currentTimeMillis());
        }
    }

    /**
     * Removes the link spans and switches to edit mode.
     *
     * @param mTitleTouched
     *            : if true, the editor is made focusable and the keyboard is
     *            shown
     */
    public void removeLinks(boolean mTitleTouched) {
        if (mTitleTouched) {
            // Message 2 makes keyboardShownHandler enter edit mode and show the soft keyboard
            // after 200 ms; unlike message 1, it changes neither the selection nor the long-click
            // state.
            keyboardShownHandler.sendEmptyMessageDelayed(2, 200);
            this.setCursorVisible(true);
            this.setEnabled(true);
            this.setFocusable(true);
            this.setFocusableInTouchMode(true);
        }
        mIsEditMode = true;
        Editable text = getText();
        android.text.style.ClickableSpan[] links;
        links = text.getSpans(0, length(), android.text.style.ClickableSpan.class);

        for (android.text.style.ClickableSpan span : links) {
            text.removeSpan(span);
        }

        android.text.style.URLSpan[] urlSpans = text.getSpans(0, length(),
                android.text.style.URLSpan.class);

        for (android.text.style.URLSpan span : urlSpans) {
            text.removeSpan(span);
        }
        android.text.style.ForegroundColorSpan[] colorSpans = text.getSpans(0,
                length(), android.text.style.ForegroundColorSpan.class);

        for (android.text.style.ForegroundColorSpan span : colorSpans) {
            text.removeSpan(span);
        }
    }

    /**
     * Spans created by setHtml and newHtmlImageSpan get this listener; when it is unset they get
     * the editor itself, whose onClick forwards only if a listener is set later.
     */
    public void setSpanOnClickListener(ClickableSpanType.OnClickListener clickListener) {
        mSpanOnClickListener = clickListener;
    }

    public void setEditViewModeChangeListener(EditViewModeListener listner) {
        mEditViewModeListener = listner;
    }

    public EditViewModeListener getEditViewModeChangeListener() {
        return mEditViewModeListener;
    }

    /**
     * Host-side view of content limits. getContentLength is called with true by the paste and
     * limit checks and with false by the input filter and the image loop. Many methods call it
     * without a null check, so it must be set before typing or pasting.
     */
    public interface MemoContentLimitListner {
        public void setEnableImageButton(boolean flag);

        public void setEnableDrawButton(boolean flag);

        public int getContentLength(boolean isImageLengthRequired);

        public int getImageCount();
        public void hideAttachView();
    }

    public void setMemoContentListner(MemoContentLimitListner listner) {
        mContentLimitListner = listner;
    }

    public MemoContentLimitListner mContentLimitListner = null;

    @Override
    public void onClick(ClickableSpanType span) {
        if (mSpanOnClickListener != null) {
            mSpanOnClickListener.onClick(span);
        }
    }



    /**
     * Parses HTML into spans, with baseId passed to HtmlUtil and span clicks routed to the span
     * listener or this editor. A non-empty result has its non-breaking spaces turned into spaces
     * before being set; an empty or null result is set as is. A null htmlContent leaves the text
     * unchanged, but scaleImage still reapplies the scale to every image span.
     */
    public void setHtml(long baseId, CharSequence htmlContent) {

        if (htmlContent != null) {

            Spanned t = HtmlUtil
                    .fromHtml(
                            htmlContent.toString(),
                            getContext(),
                            mSpanOnClickListener == null ? this
                                    : mSpanOnClickListener, baseId);

            if (t != null && t.length() > 0) {
                setText("");

                Spanned a = t;
                t = getModifiedSpan(a);

                this.setText(t);

            } else {
                this.setText(t);
            }
        }
        scaleImage(mHasCheckBox);
    }

    // Modify nbsp to normal spaces in spanned
    Spanned getModifiedSpan(Spanned a) {
        SpannableStringBuilder s = new SpannableStringBuilder(a);
        try {
            char nbspChar = (char) 0x00A0;
            char spaceChar = ' ';

            for (int i = 0; i < a.length(); i++) {
                if (a.charAt(i) == nbspChar) {
                    s = (SpannableStringBuilder) s.subSequence(0, i);
                    s = s.append(spaceChar);
                    int endStart = Math.min(i + 1, a.length());
                    int endSize = Math.min(a.length(), a.length());
                    s = s.append(a.subSequence(endStart, endSize));
                }
            }
            a = s;
        } catch (IndexOutOfBoundsException ie) {
        }
        return a;

    }

    /**
     * While updateUndoData runs, the undo-specific serializer is used; all other callers get the
     * regular HTML.
     */
    public CharSequence getHtml() {
        return mIsFromUndo ? HtmlUtil.toHtmlForUndo(getText()) : HtmlUtil.toHtml(getText());
    }

    /**
     * HTML of the text from the caret to the end; the cast holds because an Editable's subSequence
     * yields a spannable builder.
     */
    public CharSequence getHtmlAfterPos() {
        Spannable text = (Spannable) getText().subSequence(getSelectionStart(),
                length());
        return HtmlUtil.toHtml(text);

    }

    /**
     * Gets an HTML String from the position after the first occurring newline
     * the given text.
     *
     * @return
     */
    public CharSequence getHtmlAfterFirstNewline() {
        Editable edit = getText();
        int index = edit.toString().indexOf('\n', getSelectionStart());
        String s;
        // If the newline is the last character, only a newline follows.
        if (index != -1 && this.length() - index == 1) {
            s = "\n";
        } else {
            int mTemp = 0;
            if (index >= 0 && index < length()) {
                mTemp = index + 1;
            } else {
                mTemp = length();
            }

            Spannable text = (Spannable) getText().subSequence(mTemp,
                    length());
            s = HtmlUtil.toHtml(text);
        }
        return s;

    }

    /**
     * HTML from the caret up to, but not including, the next newline, or to the end of the text;
     * for "ab\ncd" with the caret at 1, this is "b".
     */
    public CharSequence getHtmlAfterPosTillNewline() {
        Editable edit = getText();
        int index = edit.toString().indexOf('\n', getSelectionStart());
        int mTemp = length();
        if (index >= 0 && index < length()) {
            mTemp = index;
        }
        Spannable text = (Spannable) edit.subSequence(getSelectionStart(),
                mTemp);
        return HtmlUtil.toHtml(text);
    }

    /**
     * Takes the text up to the caret when focused, or the whole text when not. If that piece ends
     * in a newline, it is cut one character shorter. For focused "ab\ncd" with the caret at 3, the
     * piece "ab\n" becomes "ab". The unfocused case cuts to length−1 instead.
     */
    public CharSequence getHtmlBeforePos() {

        Editable edit = getText();
        int mTemp = 0;
        int mTemp1 = 0;
        mTemp1 = 0;

        if (getSelectionStart() > 0) {
            mTemp = getSelectionStart();
            mTemp1 = mTemp;
        } else {
            mTemp = 0;
            mTemp1 = mTemp;
        }
        Spannable text = (Spannable) edit.subSequence(0,
                isFocused() ? mTemp : length());

        if ((text != null) && (text.length() > 0)) {

            if (text.charAt(text.length() - 1) == '\n') {

                if (getSelectionStart() - 1 > 0) {

                    mTemp = getSelectionStart() - 1;
                    mTemp1 = mTemp;
                } else {
                    mTemp = 0;
                    mTemp1 = mTemp;
                }
                if (length() - 1 > 0) {
                    mTemp = length() - 1;
                } else {
                    mTemp = 0;
                }
                text = (Spannable) edit.subSequence(0, isFocused() ? mTemp1 : mTemp);
            }
        }

        return HtmlUtil.toHtml(text);

    }

    /**
     * Offset just after the last newline before the caret (or in the whole text when unfocused),
     * or 0 when there is none; for "ab\ncd" with the caret at 5, this gives 3.
     */
    public int getBeforeNLPos() {

        Editable edit = getText();
        Spannable text = (Spannable) edit.subSequence(0, isFocused() ? getSelectionStart() : length());

        int lastNewLineIndex = 0;

        if (!TextUtils.isEmpty(text)) {
            lastNewLineIndex = text.toString().lastIndexOf('\n') + 1;

        }
        return lastNewLineIndex;
    }

    /**
     * True only when the character immediately before the caret is a newline; an empty prefix
     * gives false.
     */
    public boolean endWithNL() {
        Editable edit = getText();
        Spannable text = (Spannable) edit.subSequence(0, getSelectionStart());

        if (text.length() > 0) {
            if (text.charAt(text.length() - 1) == '\n') {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike getHtmlBeforePos, always cuts at the caret and keeps a trailing newline, whatever the
     * focus state.
     */
    public CharSequence getHtmlBeforePoswithNL() {

        Editable edit = getText();
        Spannable text = (Spannable) edit.subSequence(0, getSelectionStart());
        return HtmlUtil.toHtml(text);

    }

    /**
     * It will return the text in the content string without image tags
     * content://com.samsung.android.memo/file
     *
     * @return
     */
    public CharSequence getPlainText() {
        String str = getText().toString();
        if (str.indexOf("\n\uFFFC\n") == 0) {
            str = str.replaceFirst("(\\n\\uFFFC\\n)+", "");
        }
        if (str.indexOf("\uFFFC\n") == 0) {
            str = str.replaceFirst("(\\uFFFC\\n)+", "");
        }
        str = str.replaceAll("(\\n\\uFFFC\\n)+", "\n");
        str = str.replaceAll("(\\uFFFC\\n)+", "\n");
        str = str.replaceAll("(\\uFFFC)+", "\n");
        str = str.replace((char) 0x00A0, ' ');
        return str;
    }

    /**
     * Same cleanup as getPlainText(), applied to a given selection; used when sharing.
     */
    private String getPlainText(CharSequence mStrSelection) {
        String str = mStrSelection.toString();
        if (str.indexOf("\n\uFFFC\n") == 0) {
            str = str.replaceFirst("(\\n\\uFFFC\\n)+", "");
        }
        if (str.indexOf("\uFFFC\n") == 0) {
            str = str.replaceFirst("(\\uFFFC\\n)+", "");
        }
        str = str.replaceAll("(\\n\\uFFFC\\n)+", "\n");
        str = str.replaceAll("(\\uFFFC\\n)+", "\n");
        str = str.replaceAll("(\\uFFFC)+", "\n");
        str = str.replace((char) 0x00A0, ' ');
        return str;
    }

    public boolean hasCheckBox() {
        return mHasCheckBox;
    }

    /**
     * Records the checkbox state and clears the checked state when there is no checkbox. Under
     * Main, the split manager's scale is used through scaleImage(float). Otherwise images with a
     * checkbox get SCALE_CHECKBOX (0.3 when checked) and images without get 1.0; alpha is 0.3 when
     * checked, else 1. The copied builder holds the same span objects, so the changes reach the
     * editor's spans.
     */
    public void scaleImage(boolean check) {
        mHasCheckBox = check;
        if (!check) {
            mIsChecked = false;
        }
        SpannableStringBuilder span = new SpannableStringBuilder(getText());
        final HtmlImageSpan[] htSpans = span.getSpans(0, span.length(),
                HtmlImageSpan.class);

        Logger.d(TAG, "scaleImage(" + check + ") SCALE_CHECKBOX=" + HtmlImageSpan.SCALE_CHECKBOX + "  mIsChecked=" + mIsChecked);

        float scale = HtmlImageSpan.SCALE_CHECKBOX;
        if (mIsChecked) {
            scale = 0.3f;
        }
        if (getContext() instanceof Main) {
            scale = ((Main) getContext()).getSplitManger().getcurrentScale();
            scaleImage(scale);
            return;
        }
        for (final HtmlImageSpan htmlspan : htSpans) {
            htmlspan.setAnimationValues(check ? scale : 1.0f, mIsChecked ? 0.3f : 1.0f);
        }
    }

    /**
     * Checked forces 0.3; a checkbox that is not checked multiplies the scale by 0.9, so 1.0
     * becomes 0.9. Alpha follows the same checked rule.
     */
    public void scaleImage(float scale) {
        if (mIsChecked) {
            scale = 0.3f;
        }
        if (mHasCheckBox && !mIsChecked) {
            scale = scale * 0.9f;
        }
        SpannableStringBuilder span = new SpannableStringBuilder(getText());
        HtmlImageSpan[] htSpans = span.getSpans(0, span.length(),
                HtmlImageSpan.class);

        for (final HtmlImageSpan htmlspan : htSpans) {
            htmlspan.setAnimationValues(scale, mIsChecked ? 0.3f : 1f);
        }
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    /**
     * Only records the flag; scaling happens on the next scaleImage or startCheckAnimation call.
     */
    public void setChecked(boolean isChecked) {
        this.mIsChecked = isChecked;
    }

    /**
     * Animates image scale toward 0.3 when checked and back to the checkbox scale when unchecked,
     * over 300 ms if there are images, otherwise instantly. Each frame updates every span's scale,
     * with alpha following the scale only when checked, and re-sets the spans. It then clears the
     * text and reinserts the snapshot taken at the start so the layout is redone, and restores the
     * selection.
     */
    public void startCheckAnimation() {
        int selectionEnd = getSelectionEnd();
        CharSequence textSeq = getText();
        SpannableStringBuilder mNewspan = new SpannableStringBuilder(textSeq);
        final Editable editable = getText();
        SpannableStringBuilder span = new SpannableStringBuilder(editable);
        final HtmlImageSpan[] htSpans = span.getSpans(0, span.length(),
                HtmlImageSpan.class);
        float scale = HtmlImageSpan.SCALE_CHECKBOX;
        int duration = 0;
        if (htSpans != null && htSpans.length > 0) {
            duration = 300;
        }
        // Under Main, the target scale is the split manager's current scale reduced by the
        // checkbox factor 0.9.
        if (getContext() instanceof Main) {
            scale = ((Main) getContext()).getSplitManger().getcurrentScale() *
                    0.9f;
        }

        ValueAnimator animator;
        if (mIsChecked) {
            animator = ValueAnimator.ofFloat(scale, 0.3f);
        } else {
            animator = ValueAnimator.ofFloat(0.3f, scale);
        }

        final RichEditor editor = this;

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float scaleValue = (Float) valueAnimator.getAnimatedValue();
                float alphaValue = mIsChecked ? scaleValue : 1.0f;
                try {
                    for (HtmlImageSpan htmlspan : htSpans) {
                        htmlspan.setAnimationValues(scaleValue, alphaValue);
                        editable.setSpan(htmlspan, htmlspan.getSpanStart(), htmlspan
                                .getSpanEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }// end for
                    editable.clear();
                    editable.insert(0, mNewspan);
                    editor.setSelection(selectionEnd);
                } catch (IndexOutOfBoundsException ie) {
                    Logger.e(TAG, "startCheckAnimation" ,ie);
                }
            }
        });

        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Returns false when the host already has MAX_IMAGE_LIMIT images, or when an index is out of
     * range. Otherwise the selection is normalized and replaced with " \n" or "\n \n", and an
     * animation fades the new span in on the space. It returns true as soon as the animation
     * starts. Example: in "ab" with the caret at 2, the previous character is not a newline, so
     * "\n \n" is inserted, the image sits at 3, and the caret later moves to 5.
     */
    public boolean insertImage(Uri uri, int orientation, String alt,
                               boolean animate) {
        boolean isImage = false;
        if (mContentLimitListner.getImageCount() == MAX_IMAGE_LIMIT) {
            Utils.showToast(mContext, R.string.SS_MAXIMUM_NUMBER_OF_IMAGES_REACHED);
            isMaxImageReached = true;
            mContentLimitListner.setEnableImageButton(false);
            mContentLimitListner.setEnableDrawButton(false);
            isImage = false;
        } else {
            imgSpan = newHtmlImageSpan(uri, orientation, Uri.encode(alt));

            selectS = this.getSelectionStart();
            if (selectS < 0) {
                selectS = 0;
            }
            int selectE = this.getSelectionEnd();
            if (selectE < 0) {
                selectE = 0;
            }
            if (selectS > selectE) {
                int tmp = selectS;
                selectS = selectE;
                selectE = tmp;
            }

            // To check whether there is already a new line or not
            isLineChange = true;
            if (selectS == 0) {
                isLineChange = false;
            } else {
                CharSequence subSeq = this.getText().subSequence(selectS - 1,
                        selectS);
                if (subSeq.toString().equalsIgnoreCase("\n")) {
                    isLineChange = false;
                }
            }
            try {
                if (!isLineChange) {
                    editable = this.getText().replace(selectS, selectE,
                            IMAGESPAN_TEXT_NOT_LINE_CHANGE);
                } else {
                    editable = this.getText().replace(selectS, selectE, "\n \n");
                }
                // Default end value is the checkbox alpha or 1.0. Under Main it becomes the split
                // scale (×0.9 for an unchecked checkbox), and checked memos animate 0.1→0.3. Each
                // value is passed to setImageAlpha.
                ValueAnimator anim = ValueAnimator.ofFloat(0.0f,
                        mHasCheckBox ? HtmlImageSpan.ALPHA_CHECKBOX : 1.0f);

                if (getContext() instanceof Main) {
                    float scale = ((Main) getContext()).getSplitManger()
                            .getcurrentScale();
                    if (mHasCheckBox && !mIsChecked) {
                        scale = scale * 0.9f;
                    }
                    anim = ValueAnimator.ofFloat(0.0f, scale);
                }
                if (mIsChecked) {
                    anim = ValueAnimator.ofFloat(0.1f, 0.3f);
                }

                // Center the image line and move the cursor after the animation ends
                anim.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            if (!isLineChange) {
                                AlignmentSpan.Standard as = new AlignmentSpan.Standard(
                                        Layout.Alignment.ALIGN_CENTER);
                                editable.setSpan(as, selectS,
                                        selectS + 1,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            } else {
                                AlignmentSpan.Standard as = new AlignmentSpan.Standard(
                                        Layout.Alignment.ALIGN_CENTER);
                                editable.setSpan(as, selectS + 1,
                                        selectS + 2,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        } catch (IndexOutOfBoundsException ie) {
                            Logger.e(TAG, "onAnimationEnd " ,ie);
                        }
                        setHtml(-1, getHtml());

                        int temp;
                        if (!isLineChange) {
                            temp = selectS
                                    + IMAGESPAN_TEXT_NOT_LINE_CHANGE.length();

                        } else {
                            temp = selectS + IMAGESPAN_TEXT.length();
                        }

                        if (temp <= getText().length()) {
                            setSelection(temp);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                });

                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    // Each frame re-sets the span on the same character so the changed alpha is
                    // drawn; the index depends on whether a leading newline was added.
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float alphaValue = (Float) valueAnimator.getAnimatedValue();
                        imgSpan.setImageAlpha(alphaValue);

                        try {
                            if (!isLineChange) {
                                editable.setSpan(imgSpan, selectS,
                                        selectS + 1,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                editable.setSpan(imgSpan, selectS + 1,
                                        selectS + 2,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        } catch (IndexOutOfBoundsException ie) {
                            Logger.e(TAG, "onAnimationUpdate " ,ie);
                        }

                    }

                });

                // A 750 ms fade when animate is true; 0 applies the final value at once.
                if (animate) {
                    anim.setDuration(750);
                } else {
                    anim.setDuration(0);
                }
                anim.start();

                isImage = true;
            } catch (IndexOutOfBoundsException e) {
                isImage = false;
            }
        }
        return isImage;
    }

    /**
     * Checks the length first and the image count second. For example, a reported length of 4094
     * plus 3 is 4097, which exceeds 4096, so the character toast is shown. Only the image-count
     * case disables the buttons. Returns false whenever mContext is still null.
     */
    public boolean isImageMaximum() {
        if (mContext != null) {
            if (mContentLimitListner.getContentLength(true) + IMAGESPAN_TEXT.length() > SPAN_INDEX_LIMIT) {
                Utils.showToast(mContext, R.string.ss_maximum_number_of_characters_exceeded);
                return true;
            } else if (mContentLimitListner.getImageCount() == MAX_IMAGE_LIMIT) {
                Utils.showToast(mContext, R.string.SS_MAXIMUM_NUMBER_OF_IMAGES_REACHED);
                mContentLimitListner.setEnableImageButton(false);
                mContentLimitListner.setEnableDrawButton(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Same length check with a caller-chosen number of extra characters; no image-count check.
     */
    public boolean isMaximumContentReached(int minCharNeeded) {
        if (mContext != null) {
            if (mContentLimitListner.getContentLength(true) + minCharNeeded > SPAN_INDEX_LIMIT) {
                Utils.showToast(mContext, R.string.ss_maximum_number_of_characters_exceeded);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the first image span whose content URI equals mContentUri ignoring case. It drops
     * the newline right after the image character, that range's alignment span, the image span,
     * and then the image character itself. For "a\n \nb" with the image at 2, index 3's newline
     * goes, then index 2 goes, giving "a\nb". The rebuilt text is set with the caret at the end,
     * and the buttons are re-enabled when under the limit.
     */
    public void deleteImage(Uri mContentUri) {
        CharSequence textSeq = getText();
        SpannableStringBuilder span = new SpannableStringBuilder(textSeq);
        Object[] objArrIMg = span.getSpans(0, span.length(),
                HtmlImageSpan.class);
        if (objArrIMg != null) {
            for (Object obj : objArrIMg) {
                if (obj instanceof HtmlImageSpan) {
                    if (((HtmlImageSpan) obj).getContentUri().toString()
                            .equalsIgnoreCase(mContentUri.toString())) {

                        int start = span.getSpanStart(obj);
                        int end = span.getSpanStart(obj);
                        CharSequence subSeq;
                        if (end + 1 + "\n".length() <= span.length()) {
                            subSeq = textSeq.subSequence(end + 1, end + 1
                                    + "\n".length());
                            if (subSeq.toString().equalsIgnoreCase("\n")) {
                                span.delete(end + 1, end + 1 + "\n".length());
                            }
                        }
                        Object[] objArrAlign = span.getSpans(start, end,
                                AlignmentSpan.Standard.class);
                        if (objArrAlign != null && objArrAlign.length > 0) {

                            AlignmentSpan.Standard as = (AlignmentSpan.Standard) objArrAlign[0];
                            if (as != null) {
                                span.removeSpan(as);
                            }
                        }

                        span.removeSpan(obj);
                        isFromImageDelete = true;

                        span.replace(start, (end + 1), "");
                        break;
                    }
                }
            }
        }

        setText(span, android.widget.TextView.BufferType.SPANNABLE);
        try {
            // The fallback uses the editor's current length in case the rebuilt length does not
            // fit the laid-out text.
            setSelection(span.length());
        } catch (IndexOutOfBoundsException e) {
            if (getText() != null)
                setSelection(getText().length());
        }
        if (mContentLimitListner.getImageCount() < MAX_IMAGE_LIMIT) {
            mContentLimitListner.setEnableImageButton(true);
            mContentLimitListner.setEnableDrawButton(true);
        }

    }

    /**
     * Under Main, scale is the split scale, 0.3 when checked, or ×0.9 with an unchecked checkbox.
     * Otherwise it is SCALE_CHECKBOX or 0.3 with a checkbox, and 1.0 without. Clicks go to the
     * span listener or to this editor.
     */
    private HtmlImageSpan newHtmlImageSpan(Uri uri, int orientation,
                                           String alt) {
        Logger.d(TAG,"newHtmlImageSpan SCALE_CHECKBOX="+HtmlImageSpan.SCALE_CHECKBOX+"  mIsChecked="+mIsChecked+"  mHasCheckBox="+mHasCheckBox);
        float scale = HtmlImageSpan.SCALE_CHECKBOX;

        if (mIsChecked) {
            scale = 0.3f;
        }

        HtmlImageSpan span;
        if (getContext() instanceof Main) {
            scale = ((Main) getContext()).getSplitManger().getcurrentScale();
            if (mIsChecked) {
                scale = 0.3f;
            }
            if (mHasCheckBox && !mIsChecked) {
                scale = scale * 0.9f;
            }

            span = new HtmlImageSpan(getContext(), uri, orientation, alt, scale);
        } else {
            span = new HtmlImageSpan(getContext(), uri, orientation, alt, mHasCheckBox ? scale : 1.0f);
        }
        span.setOnClickListener(mSpanOnClickListener != null ? mSpanOnClickListener
                : this);
        return span;
    }

    /**
     * Normal (left) alignment given to pasted image lines in getCustomSpannableString.
     */
    private android.text.style.AlignmentSpan.Standard addAlignment() {
        return new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
    }

    /**
     * Records the range, leaves view mode through removeLinks(true) and tells the mode listener.
     * Message 1 after 200 ms selects the range and triggers a long click, so together with
     * removeLinks two keyboard messages are queued.
     */
    public void actionPerformed(int spanSt, int spanEd) {
        spanStart = spanSt;
        spanEnd = spanEd;

        removeLinks(true);
        mEditViewModeListener.onModeChanged(true);
        keyboardShownHandler.sendEmptyMessageDelayed(1, 200);

    }

    /**
     * Hides the attach view if it is open. Outside edit mode the long click
     * is consumed without further handling.
     */
    @Override
    public boolean performLongClick() {
        if(mContext != null && mContext instanceof MemoContentActivity && ((MemoContentActivity) mContext).getMemoContentFragment() != null) {
            boolean isImageAttachOpen = ((MemoContentActivity)mContext).getMemoContentFragment().mIsAttachViewVisible;
            if (isImageAttachOpen) {
                ((MemoContentActivity)mContext).getMemoContentFragment().hideAttachedFragment(true, false);
            }
        }
        if (mIsEditMode) {
            return super.performLongClick();
        }
        return true;
    }

    /**
     * Starts false (view mode). It gates the framework long click, the filter's toast, undo and
     * redo, and undo snapshots.
     */
    private boolean mIsEditMode = false;

    /**
     * Session used by addFile when pasted or dropped images are copied into the memo.
     */
    public void setCurrentMemoId(Session s) {
        mSession = s;
    }

    public boolean isPasteOperationGoing() {
        return this.mIsTextPasteOperationGoing;
    }

    public void setPasteOperationState(boolean isGoing) {
        this.mIsTextPasteOperationGoing = isGoing;
    }

    /**
     * Every selection change passes through updateUndoData, so selecting text is what stores an
     * undo snapshot.
     */
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        updateUndoData(selStart, selEnd);
    }

    private void updateImageButtonState() {
        if (mContentLimitListner != null && mContentLimitListner.getImageCount() < MAX_IMAGE_LIMIT) {
            mContentLimitListner.setEnableImageButton(true);
            mContentLimitListner.setEnableDrawButton(true);
        }
    }

    /**
     * Returns false when the host is neither MemoContentActivity nor Main. The attach view is
     * hidden first. min and max default to the whole text and become the ordered selection only
     * when focused; a 7..3 selection gives min 3 and max 7. Select-all always goes to the
     * framework; when the clipboard is restricted, everything does.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        MemoContentFragment fragment = null;
        if (mContext instanceof MemoContentActivity) {
            fragment = ((MemoContentActivity) mContext).getMemoContentFragment();
        } else if (mContext instanceof Main) {
            fragment = ((Main) mContext).getMemoContentFragment();
        }
        if (fragment == null)
            return false;
        if (fragment.mIsAttachViewVisible) {
            fragment.hideAttachedFragment(true, false);
        }
        min = 0;
        max = getText().length();
        if (isFocused()) {
            final int selStart = getSelectionStart();
            final int selEnd = getSelectionEnd();
            min = Math.max(0, Math.min(selStart, selEnd));
            max = Math.max(0, Math.max(selStart, selEnd));
        }
        if (id == ID_SELECTALL) {

            return super.onTextContextMenuItem(id);
        }
        if (!Utils.isClipboardRestricted(mContext)) {
            if ((id == ID_DICTIONARY)) {
                return super.onTextContextMenuItem(id);
            } else if (mClipboardEXProxy != null && mClipboardEXProxy.isClipBoardExServiceEnabled()
                    && (id == ID_CUT || id == ID_COPY || id == ID_SHARE
                    || id == ID_PASTE || id == ID_CLIP_BOARD)) {
                mStrSelection = getText().subSequence(min, max);
                // Cut copies first, stores the pre-cut HTML and caret as the undo state, deletes
                // through the hidden framework method, closes selection mode, and stores the
                // result as the redo state.
                if (id == ID_CUT) {
                    mClipboardservice.onTextCopy(mStrSelection);
                    undoData = getHtml().toString();
                    Undoable = true;
                    undoSelection = getSelectionStart();
                    deleteTextInternalInvoke(min, max);
                    stopSelectionActionModeInvoke();
                    redoData = getHtml().toString();
                    redoSelection = getSelectionStart();
                    updateImageButtonState();
                } else if (id == ID_PASTE) {
                    undoData = getHtml().toString();
                    Undoable = true;
                    undoSelection = getSelectionStart();
                    mClipboardservice.onTextPaste(mStrSelection,
                            min, max);
                    updateImageButtonState();
                } else if (id == ID_COPY) {
                    mClipboardservice.onTextCopy(mStrSelection);
                    stopTextActionModeInvoke();
                } else if (id == ID_CLIP_BOARD) {
                    // Registers again for paste callbacks so a clip picked from the clipboard
                    // panel arrives through onClipboardPaste.
                    mClipboardEXProxy.registerClipboardPasteService(this);
                    stopSelectionActionModeInvoke();
                } else if (id == ID_SHARE) {
                    shareSelectedText(mStrSelection);
                }
                return true;
            } else {
                mStrSelection = getText().subSequence(min, max);
                if (id == ID_CUT) {
                    mClipboardservice.onTextCopy(mStrSelection);
                    undoData = getHtml().toString();
                    Undoable = true;
                    undoSelection = getSelectionStart();

                    // If Selection end has image, then apply alignment span to
                    // text after Image span.
                    if (getText().length() > max) {
                        AlignmentSpan.Standard as = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
                        getText().setSpan(as, max, max + 1,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    deleteTextInternalInvoke(min, max);
                    stopSelectionActionModeInvoke();
                    redoData = getHtml().toString();
                    redoSelection = getSelectionStart();
                    updateImageButtonState();
                    return true;
                } else if (id == ID_COPY) {
                    mClipboardservice.onTextCopy(mStrSelection);
                    stopTextActionModeInvoke();
                    return true;
                } else if (id == ID_PASTE) {
                    mClipboardservice.onTextPaste(mStrSelection,
                            min, max);
                    updateImageButtonState();
                    return true;

                } else if (id == ID_UNDO) {
                    undo();
                    return true;
                } else if (id == ID_REDO) {
                    redo();
                    return true;
                } else if (id == ID_SHARE) {
                    shareSelectedText(mStrSelection);
                    return true;
                }
            }
        }
        return super.onTextContextMenuItem(id);
    }

    /**
     * Builds HTML for the selection and replaces each <img tag, in turn, with the span's copy
     * form, resuming the search after the last replaced tag; a missing tag aborts the share.
     * Paragraphs are flattened and the trailing <br> dropped. Empty text with exactly one image is
     * shared as a single image; otherwise HTML and plain text are shared, flagged as carrying
     * images when any were found.
     */
    private void shareSelectedText(CharSequence mStrSelection2) {
        SpannableStringBuilder span = new SpannableStringBuilder(mStrSelection2);

        min = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
        max = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
        StringBuilder spHtml = new StringBuilder(
                HtmlUtil.toHtml((Spanned) getText().subSequence(min, max)));

        ArrayList<Uri> copyList = new ArrayList<Uri>();
        Object[] objArr = span.getSpans(0, span.length(), HtmlImageSpan.class);
        int start = 0;
        if (objArr != null) {
            for (Object obj : objArr) {
                if (obj instanceof HtmlImageSpan) {
                    copyList.add(((HtmlImageSpan) obj).getContentUri());
                    String htmlImgTag = ((HtmlImageSpan) obj).toHtmlForCopy();

                    int startTag = spHtml.substring(start).indexOf("<img")
                            + start;
                    int endTag = spHtml.indexOf("/>", startTag) + "/>".length();

                    start = endTag + 1;

                    if ((startTag < 0) || (endTag < 0)) {
                        Logger.d(TAG, "Copy Failure : IndexOutofBounds start:" + startTag + " end:" + endTag);
                        return;
                    }

                    if (endTag > startTag) {
                        spHtml.replace(startTag, endTag, htmlImgTag);
                    }
                }
            }
        }

        // Example: "<p>a</p><p>b</p>" becomes "a<br>b<br>" and, cut at the last <br>, "a<br>b".
        String htmlString = spHtml.toString().replaceAll("<p>", "");
        htmlString = htmlString.replaceAll("</p>", "<br>");
        int ind = htmlString.lastIndexOf("<br>");
        if (ind == -1)
            ind = htmlString.length();
        htmlString = htmlString.substring(0, ind);
        String plainText = getPlainText(mStrSelection2);

        MemoShare shareObj = new MemoShare();
        shareObj.setImageAttachmentList(copyList);
        shareObj.setPrintInvisible(true);

        // Share only images if there is no text selected and only one image has been selected.

        if (TextUtils.isEmpty(plainText.trim()) && copyList.size() == 1) {
            shareObj.isSingleImageShare = true;
            shareObj.setPrintInvisible(true);
            shareObj.setTitle(mContext.getText(R.string.share_via).toString());
            shareObj.setIsFromImageViewer(true);
        } else {
            shareObj.setHtmlText(htmlString);
            shareObj.setText(plainText);
            if (copyList.size() != 0) {
                // The selection contains images, share them as attachments too.
                shareObj.setIsFromImageViewer(true);
            }
            shareObj.setFromSelectMode(true);
        }
        shareObj.share(mContext);
    }

    /**
     * Looks two levels up from the runtime class (EditText, then TextView, for a plain RichEditor)
     * for the hidden method; a subclass of RichEditor would move that lookup one level. Failures
     * are logged and the action mode stays open.
     */
    private void stopTextActionModeInvoke() {

        Class<?> c = getClass();
        Class<?> dup = c.getSuperclass();
        Class<?> dup1 = dup.getSuperclass();
        try {
            Method method = dup1.getDeclaredMethod(METHOD_STOPTEXTACTIONMODE, (Class[]) null);
            method.invoke(this, (Object[]) null);
        } catch (NoSuchMethodException e) {
            Logger.e(TAG, "deleteTextInternalInvoke " ,e);
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "deleteTextInternalInvoke " ,e);
        } catch (IllegalAccessException e) {
            Logger.e(TAG, "deleteTextInternalInvoke " ,e);
        } catch (InvocationTargetException e) {
            Logger.e(TAG, "deleteTextInternalInvoke " ,e);
        }

    }

    /**
     * Plain deletion used when the hidden framework delete cannot be found or accessed.
     */
    protected void deleteText_internal_internal(int min, int max) {
        getText().delete(min, max);
    }

    /**
     * Calls the hidden framework delete on the grandparent class. It falls back to a plain
     * Editable delete only for NoSuchMethod and IllegalAccess; invocation and argument errors are
     * just logged and the text is left unchanged.
     */
    protected void deleteTextInternalInvoke(int min, int max) {

        Class<?> c = getClass();
        Class<?> dup = c.getSuperclass();

        Class<?> dup1 = dup.getSuperclass();

        try {
            Method method = dup1.getDeclaredMethod(METHOD_DELETETEXTINTERNAL,
                    new Class[]{int.class, int.class});
            method.invoke(this, new Object[]{min, max});
        } catch (NoSuchMethodException e) {
            Logger.e(TAG, "deleteTextInternalInvoke " ,e);
            deleteText_internal_internal(min, max);
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "deleteTextInternalInvoke " ,e);
        } catch (IllegalAccessException e) {
            Logger.e(TAG, "deleteTextInternalInvoke " ,e);
            deleteText_internal_internal(min, max);
        } catch (InvocationTargetException e) {
            Logger.e(TAG, "deleteTextInternalInvoke " ,e);
        }
    }

    /**
     * Used by the ClipboardManager-based copy to publish the HTML clip.
     */
    private void setPrimaryClip(ClipData clip) {
        ClipboardManager clipboard = (ClipboardManager) getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);

        clipboard.setPrimaryClip(clip);
    }

    /**
     * Stops the selection action mode of the framework editor by reflection.
     */

    protected void stopSelectionActionModeInvoke() {

        Class<?> c = getClass();
        Class<?> dup = c.getSuperclass();
        Class<?> dup1 = dup.getSuperclass();
        try {
            Method method = dup1.getDeclaredMethod(
                    METHOD_STOPSELECTIONACTIONMODE, (Class[]) null);
            method.invoke(this, (Object[]) null);
        } catch (NoSuchMethodException e) {
            Logger.e(TAG, "deleteTextInternalInvoke " ,e);

        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "deleteTextInternalInvoke " ,e);
        } catch (IllegalAccessException e) {
            Logger.e(TAG, "deleteTextInternalInvoke " ,e);
        } catch (InvocationTargetException e) {
            Logger.e(TAG, "deleteTextInternalInvoke " ,e);
        }

    }

    /**
     * Posted so the paste runs on the UI thread with the selection current at that moment. With
     * the extended service active, this reaches mClipboardExServiceImpl; the other
     * implementation's matching overload only resets the failure flag.
     */
    @Override
    public void onClipboardPaste(final ClipProxyData proxyData) {
        post(new Runnable() {
            @Override
            public void run() {
                min = 0;
                max = getText().length();
                mImagePasteFailed = false;
                final int selStart = getSelectionStart();
                final int selEnd = getSelectionEnd();
                min = Math.max(0, Math.min(selStart, selEnd));
                max = Math.max(0, Math.max(selStart, selEnd));
                mStrSelection = getText().subSequence(min, max);
                mClipboardservice.onTextPaste(proxyData, mStrSelection, min, max);
                updateImageButtonState();
            }
        });
    }

    ClipboardService mClipboardExServiceImpl = new ClipboardService() {
        private Context mActivity;
        private RichEditor mRichEditor;

        @Override
        public void onTextPaste(final ClipProxyData clipdataTemp, CharSequence str, int start, int end) {
            boolean isImageFulled = true;
            mImagePasteFailed = false;

            // Nothing happens without clip data or while another paste is in progress, and the
            // paste-state flag is not touched on these returns.
            if (clipdataTemp == null || mRichEditor.isPasteOperationGoing()) {
                return;
            }



            CharSequence seq = clipdataTemp.getData();
            CharSequence seqTextUri = clipdataTemp.getPlainText();
            if ((seq == null) || (TextUtils.isEmpty(seq))) {
                return;
            }
            mRichEditor.setPasteOperationState(true);
            // When the caret sits at the end of a line containing a clickable span, a newline is
            // inserted first and start and end move by one, so pasted text does not join the link;
            // for example, a caret at offset 12 after a link pastes at 13.
            @SuppressWarnings("deprecation")
            int line = mRichEditor.getLayout().getLineForOffset(start);
            @SuppressWarnings("deprecation")
            int lineStart = mRichEditor.getLayout().getLineStart(line);
            @SuppressWarnings("deprecation")
            int lineEnd = mRichEditor.getLayout().getLineEnd(line);
            ClickableSpanType[] span = ((Spanned) mRichEditor
                    .getEditableText()).getSpans(lineStart, lineEnd,
                    ClickableSpanType.class);
            if (span.length > 0) {
                if (lineEnd == start) {
                    mRichEditor.getText().insert(start, "\n");
                    start++;
                    end++;

                }
            }
            // At a caret, a space is added when the previous character is not a space, so "abc"
            // plus "xyz" becomes "abc xyz". Over a selection, the first clickable span is removed
            // and, if the character before start is a newline, start steps back to include it.
            if (clipdataTemp.getFormat() == 2) {
                if (start == end) {
                    if ((start > 0) && (mRichEditor.getText().length() >= start)
                            && (mRichEditor.getText().charAt(start - 1) != ' ')) {
                        mRichEditor.getText().replace(start, end,
                                " " + seq);
                    } else if (mRichEditor.getText().length() >= start) {
                        mRichEditor.getText().replace(start, end, seq);
                    }
                } else {
                    ClickableSpanType[] spans = ((Spanned) mRichEditor
                            .getEditableText()).getSpans(start, end,
                            ClickableSpanType.class);

                    if (spans.length > 0) {
                        Editable text = mRichEditor.getText();
                        mRichEditor.getText().removeSpan(spans[0]);
                        if ((start > 0) && (text.charAt(start - 1) == '\n'))
                            start--;
                    }

                    mRichEditor.getText().replace(start, end, seq);
                }
                mRichEditor.setPasteOperationState(false);
            } else if (clipdataTemp.getFormat() == 3) {
                Uri imagePath = Uri.parse("file://"
                        + clipdataTemp.getData().toString());
                SpannableStringBuilder spn = new SpannableStringBuilder(mRichEditor.getText());
                StringBuilder HtmlStr = new StringBuilder();
                HtmlStr.append("<img src=\"");
                HtmlStr.append(imagePath.toString()).append("\">");
                addHtmlText(HtmlStr.toString(), spn, start, end, true);
            } else if (clipdataTemp.getFormat() == 4) {
                // The HTML, plain-text URI and range are stored in fields so pasteHtmlUri can run
                // immediately or after a permission request. The condition reads as (no "<img" and
                // no "<IMG") or (contains this app's own image tag).
                textForHtmlPaste = seq.toString();

                textUriForHtmlPaste = seqTextUri.toString();
                startForHtmlPaste = start;
                endForHtmlPaste = end;
                MemoContentFragment fragment = null;
                if (!textForHtmlPaste.contains("<img") && !textForHtmlPaste.contains("<IMG") || textForHtmlPaste.contains(MEMO_IMAGE_TAG_START)) {
                    pasteHtmlUri();
                } else {
                    if (mContext != null && (mContext instanceof MemoContentActivity)) {
                        fragment = ((MemoContentActivity) mContext)
                                .getMemoContentFragment();
                    } else if (mContext instanceof Main) {
                        fragment = ((Main) mContext).getMemoContentFragment();
                    }

                    if (fragment != null) {
                        if (fragment.getContext().checkSelfPermission(Utils.EDIT_HTML_PASTE_PERMISSION[0]) == PackageManager.PERMISSION_GRANTED)
                            pasteHtmlUri();
                        else
                            fragment.requestPermissions(Utils.EDIT_HTML_PASTE_PERMISSION, Utils.REQUEST_HTML_PASTE);

                    }
                }

            } else if (clipdataTemp.getFormat() == 5) {
                Uri imagePath = Uri.parse(seq.toString());
                if (imagePath == null) {
                    return;
                } else {
                    if (imagePath.toString().endsWith(".txt")) {
                        seq = imagePath.toString();
                        if ((start == end) && (start > 0) && (mRichEditor.getText().charAt(start - 1) != ' ')) {
                            mRichEditor.getText().replace(start, end,
                                    " " + seq);
                        } else {
                            ClickableSpanType[] spans = ((Spanned) mRichEditor
                                    .getEditableText()).getSpans(start, end,
                                    ClickableSpanType.class);

                            if (spans.length > 0) {
                                Editable text = mRichEditor.getText();
                                mRichEditor.getText().removeSpan(spans[0]);
                                if ((start > 0) && (text.charAt(start - 1) == '\n'))
                                    start--;
                            }
                            mRichEditor.getText().replace(start, end, seq);
                        }

                        mRichEditor.setPasteOperationState(false);
                    } else {
                        if (mContentLimitListner.getContentLength(true)
                                + IMAGESPAN_TEXT.length() > SPAN_INDEX_LIMIT) {
                            Utils.showToast(mContext, R.string.ss_maximum_number_of_characters_exceeded);
                            mRichEditor.setPasteOperationState(false);
                            return;
                        }
                        int orientation = 0;
                        try {
                            orientation = getRotatedDegree(imagePath);
                            imagePath = mSession.addFile(imagePath,
                                    "", "image/jpeg", orientation, false);
                        } catch (Session.SessionException se) {
                            Logger.e(TAG, "insertImage()", se);
                            mImagePasteFailed = true;
                            Utils.showToast(mContext, R.string.failed_to_insert_image);
                            mRichEditor.setPasteOperationState(false);
                            return;
                        }

                        isImageFulled = insertImage(imagePath, orientation,
                                null, true);
                        mRichEditor.setPasteOperationState(false);

                    }
                }
            }
            // Only format 5 and unknown formats reset the proxy's pasted-from-clipboard flag here;
            // formats 3 and 4 reset it in the task's onPostExecute, and format 2 leaves it as is.
            if (((clipdataTemp.getFormat() != 4)
                    && (clipdataTemp.getFormat() != 3)
                    && (clipdataTemp.getFormat() != 2))
                    && (isImageFulled) && (!mImagePasteFailed)) {
                if (mClipboardEXProxy.isCalledPasteFromClipboard()) {
                    mClipboardEXProxy.resetIsPastedFromTheClipboard();
                }
            }
        }

        // Menu paste with the extended service. It fetches the clip from a new proxy and applies
        // the same format rules as the callback overload. Format 5 is always treated as an image,
        // and a session copy error is only logged before insertImage runs.
        @Override
        public void onTextPaste(CharSequence str, int start, int end) {
            mImagePasteFailed = false;
            isMaxImageReached = false;
            mRichEditor.setPasteOperationState(true);
            ClipboardEXProxy mClipboardEXProxy = ClipboardEXProxy
                    .newInstance(mActivity);
            final ClipProxyData clipdataTemp = mClipboardEXProxy.getData(
                    mActivity, 4);

            if (clipdataTemp == null) {
                mRichEditor.setPasteOperationState(false);
                return;
            } else {
                CharSequence seq = clipdataTemp.getData();
                if ((seq == null) || (TextUtils.isEmpty(seq))) {
                    mRichEditor.setPasteOperationState(false);
                    return;
                }

                @SuppressWarnings("deprecation")
                int line = mRichEditor.getLayout().getLineForOffset(start);
                @SuppressWarnings("deprecation")
                int lineStart = mRichEditor.getLayout().getLineStart(line);
                @SuppressWarnings("deprecation")
                int lineEnd = mRichEditor.getLayout().getLineEnd(line);
                ClickableSpanType[] span = ((Spanned) mRichEditor
                        .getEditableText()).getSpans(lineStart, lineEnd,
                        ClickableSpanType.class);
                if (span.length > 0) {
                    if (lineEnd == start) {
                        mRichEditor.getText().insert(start, "\n");
                        start++;
                        end++;

                    }
                }
                if (clipdataTemp.getFormat() == 2) {
                    if (start == end) {
                        if ((start > 0)
                                && (mRichEditor.getText().charAt(start - 1) != ' ')) {
                            mRichEditor.getText().replace(start, end,
                                    " " + seq.toString());
                        } else {
                            mRichEditor.getText().replace(start, end,
                                    seq.toString());
                        }
                    } else {
                        ClickableSpanType[] spans = ((Spanned) mRichEditor
                                .getEditableText()).getSpans(start, end,
                                ClickableSpanType.class);

                        if (spans.length > 0) {
                            Editable text = mRichEditor.getText();
                            mRichEditor.getText().removeSpan(spans[0]);
                            if ((start > 0) && (text.charAt(start - 1) == '\n'))
                                start--;
                        }

                        mRichEditor.getText().replace(start, end,
                                seq.toString());
                    }
                    mRichEditor.setPasteOperationState(false);
                } else if (clipdataTemp.getFormat() == 3) {
                    Uri imagePath = Uri.parse("file://" + seq);
                    SpannableStringBuilder spn = new SpannableStringBuilder(mRichEditor.getText());
                    StringBuilder HtmlStr = new StringBuilder();
                    HtmlStr.append("<img src=\"");
                    HtmlStr.append(imagePath.toString()).append("\">");
                    addHtmlText(HtmlStr.toString(), spn, start, end, true);
                } else if (clipdataTemp.getFormat() == 4) {
                    textForHtmlPaste = seq.toString();
                    startForHtmlPaste = start;
                    endForHtmlPaste = end;
                    MemoContentFragment fragment = null;
                    // Here the permission path looks only at MemoContentActivity; the stored
                    // fields let pasteHtml finish the paste later.
                    if (!textForHtmlPaste.contains("<img") && !textForHtmlPaste.contains("<IMG") || textForHtmlPaste.contains(MEMO_IMAGE_TAG_START)) {
                        pasteHtml();
                    } else {
                        if (mContext != null && (mContext instanceof MemoContentActivity)) {
                            fragment = ((MemoContentActivity) mContext)
                                    .getMemoContentFragment();
                        }

                        if (fragment != null) {
                            if (fragment.getContext().checkSelfPermission(Utils.EDIT_HTML_PASTE_PERMISSION[0]) == PackageManager.PERMISSION_GRANTED)
                                pasteHtml();
                            else
                                fragment.requestPermissions(Utils.EDIT_HTML_PASTE_PERMISSION, Utils.REQUEST_HTML_PASTE);

                        }
                    }

                } else if (clipdataTemp.getFormat() == 5) {
                    String paste = seq.toString();
                    Uri imagePath = Uri.parse(paste);
                    if (imagePath == null) {
                        return;
                    } else {
                        if (mContentLimitListner.getContentLength(true)
                                + IMAGESPAN_TEXT.length() > SPAN_INDEX_LIMIT) {
                            Utils.showToast(mContext, R.string.ss_maximum_number_of_characters_exceeded);
                            mRichEditor.setPasteOperationState(false);
                            return;
                        }
                        int orientation = 0;
                        try {
                            orientation = getRotatedDegree(imagePath);
                            imagePath = mSession.addFile(imagePath,
                                    "", "image/jpeg", orientation, false);
                        } catch (Session.SessionException se) {
                            Logger.e(TAG, "insertImage()", se);
                        }

                        insertImage(imagePath, orientation, null,
                                true);
                        mRichEditor.setPasteOperationState(false);
                    }
                }
                // The flag is reset after every format unless an image failed or the image limit
                // was reached.
                if ((!mImagePasteFailed) && (!isMaxImageReached) && mClipboardEXProxy.isCalledPasteFromClipboard()) {
                    mClipboardEXProxy.resetIsPastedFromTheClipboard();
                }

            }
        }

        // Same image-tag rewrite and paragraph flattening as sharing. When the extended service is
        // enabled, the HTML goes to it as format 4 and a background task grants read access on the
        // image URIs; otherwise nothing is copied.
        @Override
        public void onTextCopy(CharSequence str) {

            SpannableStringBuilder span = new SpannableStringBuilder(str);

            min = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
            max = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
            StringBuilder spHtml = new StringBuilder(
                    HtmlUtil.toHtml((Spanned) getText().subSequence(min, max)));

            ArrayList<Uri> copyList = new ArrayList<Uri>();
            Object[] objArr = span.getSpans(0, span.length(),
                    HtmlImageSpan.class);
            int start = 0;
            if (objArr != null) {
                for (Object obj : objArr) {
                    if (obj instanceof HtmlImageSpan) {
                        copyList.add(((HtmlImageSpan) obj).getContentUri());
                        String htmlImgTag = ((HtmlImageSpan) obj).toHtmlForCopy();

                        int startTag = spHtml.substring(start)
                                .indexOf("<img") + start;
                        int endTag = spHtml.indexOf("/>", startTag)
                                + "/>".length();

                        start = endTag + 1;

                        if ((startTag < 0) || (endTag < 0)) {
                            Logger.d(TAG, "Copy Failure : IndexOutofBounds start:" + startTag
                                    + " end:" + endTag);
                            return;
                        }

                        if (endTag > startTag) {
                            spHtml.replace(startTag, endTag, htmlImgTag);
                        }
                    }
                }
            }

            String st = spHtml.toString().replaceAll("<p>", "");
            st = st.replaceAll("</p>", "<br>");
            int ind = st.lastIndexOf("<br>");
            if (ind == -1)
                ind = st.length();
            st = st.substring(0, ind);

            ClipboardEXProxy mClipboardEXProxy = ClipboardEXProxy
                    .newInstance(mActivity);
            if (mClipboardEXProxy.isClipBoardExServiceEnabled()) {
                ClipProxyData proxyData = new ClipProxyData();
                proxyData.setFormat(4);
                proxyData.setData(st);
                mAddPermissionTask = new AddPermissionTask(mContext, copyList);
                mAddPermissionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                mClipboardEXProxy.setData(mContext, proxyData);
            }

        }

        // Binds the context used for new proxies and the editor whose paste state is toggled.
        @Override
        public void onInit(Context mActivity, RichEditor view) {
            this.mActivity = mActivity;
            mRichEditor = view;

        }
    };

    /**
     * Created with the looper of the constructing thread. Every message enters edit mode and
     * requests the soft keyboard; message 1 also selects spanStart..spanEnd and performs a long
     * click, which in edit mode starts the framework selection.
     */
    Handler keyboardShownHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            mIsEditMode = true;
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(RichEditor.this, InputMethodManager.SHOW_IMPLICIT);

            if (message.what == 1) {
                setSelection(spanStart, spanEnd);
                performLongClick();
            }

            return true;
        }

    });

    /**
     * Only file-scheme URIs are read for EXIF orientation; any other scheme, a null URI or a read
     * error gives 0.
     */
    private int getRotatedDegree(Uri uri) {

        int degree = 0;
        try {
            if ((uri != null) && (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))) {
                ExifInterface exif = new ExifInterface(uri.getPath());
                degree = (int) exifOrientationToDegrees(exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL));
            }
        } catch (Exception exp) {
            Logger.e(TAG, " getRotatedDegree Exception :" +exp);
        }

        return degree;
    }

    /**
     * Maps the EXIF rotation tags to degrees, for example ORIENTATION_ROTATE_90 to 90; mirrored,
     * transposed and normal orientations all give 0.
     */
    public static float exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        } else {
            return 0;
        }
    }

    /**
     * Synchronous form of AddPermissionTask: grants read access on each URI to every installed
     * package that reports a version name, holding the static running flag meanwhile.
     */
    private void addPermission(ArrayList<Uri> copyList) {
        isAddPermissionRunning = true;
        if (mContext !=null && copyList != null) {
            List<PackageInfo> packs = null;
            PackageManager pm = mContext.getPackageManager();
            if (pm != null) {
                packs = pm
                        .getInstalledPackages(0);
            }
            if(packs!=null) {
                for (int i = 0; i < packs.size(); i++) {
                    PackageInfo p = packs.get(i);
                    if (p != null && p.versionName != null && p.packageName != null) {
                        String packageName = p.packageName;
                        for (Uri uri : copyList) {
                            mContext.grantUriPermission(packageName, uri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                }
            }

            isAddPermissionRunning = false;
        }else{
            isAddPermissionRunning = false;
        }
    }

    /**
     * Pending HTML paste, set by the format-4 branches and consumed by pasteHtml or pasteHtmlUri.
     */
    String textForHtmlPaste;
    String textUriForHtmlPaste;
    int startForHtmlPaste, endForHtmlPaste;

    /**
     * Starts the background parse of the pending HTML over the stored range.
     */
    public void pasteHtml() {
        SpannableStringBuilder spn = new SpannableStringBuilder(getText());
        addHtmlText(textForHtmlPaste, spn, startForHtmlPaste, endForHtmlPaste, true);
    }

    /**
     * Also passes the stored plain-text URI, which getCustomSpannableString appends when the HTML
     * is only a single image.
     */
    public void pasteHtmlUri() {
        SpannableStringBuilder spn = new SpannableStringBuilder(getText());
        addHtmlTextUri(textForHtmlPaste, textUriForHtmlPaste, spn, startForHtmlPaste, endForHtmlPaste, true);
    }

    /**
     * Revokes one URI at a time and stops as soon as a grant loop starts, leaving the rest
     * granted.
     */
    private void revokePermission(ArrayList<Uri> revokingList) {
        if (this.mContext !=null && (revokingList != null) && !isAddPermissionRunning) {
            for (Uri uri : revokingList) {
                if (!isAddPermissionRunning) {
                    mContext.revokeUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Parses pasted HTML in the background and inserts the result on the UI thread. With start −1
     * (first constructor) it replaces [min,max) as a paste. With a start offset (second
     * constructor) it first deletes result-length characters ending at start, then inserts at the
     * target.
     */
    public class SpannableStringBuilderTask extends
            AsyncTask<Void, Integer, SpannableStringBuilder> {

        private String mHtmlStr, mHtmlPlainTextUri;
        private Context mActivity;
        private int start;
        private int mMin;
        private int mMax;
        private RichEditor mRichEditor;
        private ProgressDialog mProgress;
        private boolean fromClipboard;

        public SpannableStringBuilderTask(String htmlStr, String htmlPlainTextUri,
                                          Context mActivity, int min, int max,
                                          RichEditor richEditor, boolean fromClip) {
            this.mHtmlStr = htmlStr;
            this.mHtmlPlainTextUri = htmlPlainTextUri;
            this.mActivity = mActivity;
            this.mMin = min;
            this.mMax = max;
            // −1 marks paste mode; onPostExecute branches on it.
            this.start = -1;
            this.mRichEditor = richEditor;
            this.fromClipboard = fromClip;
        }

        public SpannableStringBuilderTask(String htmlStr, Context mActivity,
                                          SpannableStringBuilder spn, int min,
                                          RichEditor richEditor, int start) {
            this.mHtmlStr = htmlStr;
            this.mActivity = mActivity;
            this.mMin = min;
            this.mMax = min;
            this.start = start;
            this.mRichEditor = richEditor;
            this.fromClipboard = false;

        }

        /**
         * A non-cancelable progress dialog covers the parse; it is created only when a context was
         * supplied.
         */
        @Override
        protected void onPreExecute() {
            if (mActivity != null) {
                String pleaseWaitText = mActivity.getResources().getString(
                        R.string.please_wait);

                mProgress = ProgressDialog.show(mActivity, null, pleaseWaitText);
                mProgress.setCancelable(false);
                mProgress.isIndeterminate();
                mProgress.show();
            }
            super.onPreExecute();
        }

        @Override
        protected SpannableStringBuilder doInBackground(Void... params) {
            // Runs off the UI thread and uses the outer editor's context and session, not the
            // task's copies.
            return getCustomSpannableString(mHtmlStr, mHtmlPlainTextUri, mContext, mSession, mMin, mMax);
        }

        @Override
        protected void onPostExecute(SpannableStringBuilder result) {
            // availLength is the room left under mMaxCharSize. In paste mode an oversized result
            // is cut to fit, shown with a toast. Example: 4096 max, 4090 used, a 10-character
            // result becomes 6 characters. No cut is made when availLength is negative.
            int availLength = mMaxCharSize
                    - mContentLimitListner.getContentLength(true);
            int origLength = result.length();
            if (availLength < origLength && start == -1) {
                Utils.showToast(mContext,
                        R.string.ss_maximum_number_of_characters_exceeded);
                if (availLength > -1) {
                    result.replace(availLength, origLength, "");
                }
            }
            // An empty result with no room left only shows the toast.
            if (origLength == 0 && availLength == 0) {
                Utils.showToast(mContext,
                        R.string.ss_maximum_number_of_characters_exceeded);
            } else if (start != -1) {
                // Move mode: the result's length is removed ending at start, or from 0 if that
                // would go negative. A target inside the removed range ends the task without
                // reinserting. A target before start inserts at mMin unchanged; a later target
                // shifts back by the removed length, so with start 20, length 5 and target 30, it
                // inserts at 25.
                if (start - result.length() >= 0) {
                    mRichEditor.getText().replace(
                            start - result.length(),
                            start, "");

                } else {
                    mRichEditor.getText().replace(0,
                            result.length(), "");
                }

                if (start > mMin && (start - result.length()) < mMin) {
                    if (mProgress.isShowing()) {
                        mProgress.dismiss();
                    }
                    super.onPostExecute(result);
                    return;
                }
                if (mMin < start || ((mMin - result.length()) < 0)) {
                    if (mMin <= result.length())
                        mRichEditor.getText().replace(mMin,
                                mMax, result);
                    else
                        mRichEditor.getText().replace(result.length(),
                                result.length(), result);

                } else {
                    mRichEditor.getText().replace(mMin - result.length(),
                            mMax - result.length(), result);
                }

            } else {
                // At a caret touching a clickable span, insertion moves to one before the span's
                // start when the caret is at that start, or to its end otherwise. A space is
                // prefixed unless the previous character is a space, image or newline, the result
                // was truncated, or the result is empty. A newline is prefixed when the result
                // exactly fills the room after an image.
                if (mMin == mMax) {
                    ClickableSpanType[] spans = ((Spanned) mRichEditor
                            .getEditableText()).getSpans(mMin, mMax,
                            ClickableSpanType.class);

                    if (spans.length > 0) {
                        mMin = (mMin == (mRichEditor
                                .getEditableText().getSpanStart(spans[0])))
                                ? mRichEditor
                                .getEditableText().getSpanStart(spans[0]) - 1
                                : mRichEditor.getEditableText().getSpanEnd(spans[0]);
                        if ((mMin > 0)) {
                            char lastChar = mRichEditor.getText().charAt(mMin - 1);
                            if ((lastChar == ' ') || (lastChar == '\uFFFC') || (availLength < origLength) || (lastChar == '\n')
                                    || (TextUtils.isEmpty(result.toString()))) {

                            } else {
                                result.insert(0, " ");
                            }
                            if ((availLength == result.length()) && (lastChar == '\uFFFC')) {
                                result.insert(0, "\n");
                            }
                        }
                        if (mMin == -1)
                            mMin = 0;
                        // Without a span, a space is prefixed after any character other than a
                        // space or newline when nothing was cut, so "abc" plus "x" becomes "abc
                        // x".
                        mMax = mMin;
                    } else if ((mMin > 0) && (mRichEditor.getText().length() > (mMin - 1))
                            && (mRichEditor.getText().charAt(mMin - 1) != ' ') && (availLength >= origLength)
                            && (mRichEditor.getText().charAt(mMin - 1) != '\n')
                            && (!TextUtils.isEmpty(result.toString()))) {
                        result.insert(0, " ");
                    }
                } else {
                    // Replacing a selection that holds a clickable span removes that span and
                    // extends the start back over a preceding newline, unless the character before
                    // it is an image or the image count is 9 or more.
                    ClickableSpanType[] spans = ((Spanned) mRichEditor
                            .getEditableText()).getSpans(mMin, mMax,
                            ClickableSpanType.class);

                    if (spans.length > 0) {
                        Editable text = mRichEditor.getText();
                        mRichEditor.getText().removeSpan(spans[0]);
                        if ((mMin >= 2) && (text.length() > (mMin - 2))) {
                            if(text.charAt(mMin - 1) == '\n') {
                                if((!((text.charAt(mMin - 2) == '\uFFFC')) && (mContentLimitListner.getImageCount() < 9)))
                                mMin = mMin - 1;
                            }
                        }
                    }
                }
                try {
                    if (mMin >= 0)
                        mRichEditor.getText().replace(mMin, mMax, result);
                } catch (IndexOutOfBoundsException e) {
                    Logger.e("SpannableStringBuilderTask", "onPostExecute ", e);
                }
            }
            try {
                // Only move mode places the caret, at the insertion point.
                if (start != -1)
                    mRichEditor.setSelection(mMin);
            } catch (IndexOutOfBoundsException e) {
                mRichEditor.setSelection(SPAN_INDEX_LIMIT);
            }
            try {
                if (mProgress.isShowing()) {
                    mProgress.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "onPostExecute" ,e);
            }
            // The clipboard flag is reset only when there was room beyond the result and no image
            // failed or hit the limit.
            if ((availLength > origLength) && (fromClipboard) && (!mImagePasteFailed) && (!isMaxImageReached) && (mClipboardEXProxy.isCalledPasteFromClipboard())) {
                mClipboardEXProxy.resetIsPastedFromTheClipboard();
            }
            // Clearing ongoingAsynctask lets the next task reload the image count from the host;
            // the buttons are re-enabled when under the limit.
            ongoingAsynctask = false;
            mRichEditor.setPasteOperationState(false);
            if ((mContext != null) && (mContentLimitListner.getImageCount() < MAX_IMAGE_LIMIT)) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mContentLimitListner != null) {
                            mContentLimitListner.setEnableImageButton(true);
                            mContentLimitListner.setEnableDrawButton(true);
                        }
                    }
                });
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Runs off the UI thread. Headings become <p>, and opening b, a, blockquote, span, font and ul
     * tags that carry attributes become an unknown <text tag, which Html.fromHtml ignores while
     * keeping the content; "<a href=x>" becomes "<text href=x>", but a bare "<b>" is unchanged.
     * Each ImageSpan that fromHtml creates is then replaced by a session-backed HtmlImageSpan on
     * its own line.
     */
    public SpannableStringBuilder getCustomSpannableString(String HtmlStr, String HtmlPlainTextUri, final Context mActivity,
                                                           Session mSession, int mMin, int mMax) {
        SpannableStringBuilder builder = null;
        HtmlStr = HtmlUtil.removeUnsupportedStyleTags(HtmlStr);
        HtmlStr = HtmlStr.replaceAll("<h[1-9] ", "<p ");

        HtmlStr = HtmlStr.replaceAll("<[ba] ", "<text ");
        HtmlStr = HtmlStr.replaceAll("<blockquote ", "<text ");
        HtmlStr = HtmlStr.replaceAll("<span ", "<text ");
        HtmlStr = HtmlStr.replaceAll("<font ", "<text ");

        HtmlStr = HtmlStr.replaceAll("<ul ", "<text ");

        Spanned st = Html.fromHtml(HtmlStr);
        boolean mImageUriNull;

        builder = new SpannableStringBuilder(st);
        int mImageSkipCount = 0;

        // Find all ImageSpans

        ImageSpan[] imgSpn = builder.getSpans(0, st.length(),
                ImageSpan.class);
        // When the HTML parses to a single image character, the supplied plain text is appended
        // after it.
        if ((builder.length() == 1) && (builder.charAt(0) == '\uFFFC') && (HtmlPlainTextUri != null)
                && (HtmlPlainTextUri.length() > 0)) {
            builder.append(HtmlPlainTextUri);
        }
        // Only the first of a run of queued tasks reads the host's image count; later ones
        // continue from the running total.
        if (!ongoingAsynctask)
            currentImageCount = mContentLimitListner.getImageCount();
        ongoingAsynctask = true;
        boolean htmlStartWithImage = false;
        if (imgSpn != null) {
            for (final ImageSpan span : imgSpn) {
                mImageUriNull = false;

                android.text.style.AlignmentSpan.Standard as = addAlignment();
                // Offsets are read from the builder on each pass, so newlines inserted for earlier
                // images are already accounted for.
                int imgSt = builder.getSpanStart(span);
                int imgEd = builder.getSpanEnd(span);
                if (imgSt == 0) {
                    htmlStartWithImage = true;
                }
                if ((currentImageCount != MAX_IMAGE_LIMIT)
                        && ((mContentLimitListner.getContentLength(false)
                        + IMAGESPAN_TEXT.length()) <= SPAN_INDEX_LIMIT)) {
                    Uri imageUri = getImageUri(span);
                    if (imageUri != null) {
                        Bundle bundle =  ImageUtil.lookupImageInfo(imageUri);
                        HtmlImageSpan is = getHtmlImageSpan(bundle, imageUri);

                        if (is != null) {
                            if (mIsChecked) {
                                is.setImageAlpha(0.3f);
                            }
                            builder.setSpan(is, imgSt, imgEd,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            // Ensures a newline after the image, appending one when the image is
                            // the last character, and one before it unless a newline already
                            // precedes it.
                            if (imgEd < builder.length()) {
                                char chr = builder.toString().charAt(imgEd);
                                if (('\n' != chr)) {
                                    builder.insert(imgEd, "\n");
                                }
                            } else {
                                builder.insert(imgEd, "\n");
                            }

                            if (imgSt - 1 >= 0) {
                                char prevChar = builder.toString()
                                        .charAt(imgSt - 1);
                                if ('\n' != prevChar) {
                                    builder.insert(imgSt, "\n");
                                }
                            }


                            // The alignment covers the image character and the following
                            // character, or only the image when nothing follows it.
                            if (builder.length() <= imgEd + 1) {
                                builder.setSpan(as, imgSt, imgEd,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            } else {
                                builder.setSpan(as, imgSt, imgEd + 1,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            }
                            currentImageCount += 1;
                        } else {
                            // The lookup or session copy failed: the failure flag is set, a toast
                            // is sent to the UI thread through the handler, and the placeholder
                            // character is deleted.
                            mImageUriNull = true;
                            mImagePasteFailed = true;
                            mShowImageNotFoundHandler.sendEmptyMessage(0);
                        }

                        builder.removeSpan(span);
                        if (mImageUriNull) {
                            builder.replace(imgSt, imgEd, "");
                        }
                    }

                    // Reaching the limit disables the image and draw buttons on the UI thread.
                    if (currentImageCount == MAX_IMAGE_LIMIT) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            public void run() {
                                isMaxImageReached = true;
                                mContentLimitListner.setEnableImageButton(false);
                                mContentLimitListner.setEnableDrawButton(false);
                                Utils.showToast(mContext, R.string.SS_MAXIMUM_NUMBER_OF_IMAGES_REACHED);
                            }
                        });
                    }
                } else {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            isMaxImageReached = true;
                            Utils.showToast(mContext, (currentImageCount == MAX_IMAGE_LIMIT) ? R.string.SS_MAXIMUM_NUMBER_OF_IMAGES_REACHED : R.string.ss_maximum_number_of_characters_exceeded);
                        }
                    });
                    builder.removeSpan(span);
                    if ((imgEd + 1) <= builder.length() && imgSt > 0) {
                        builder.replace(imgSt - 1, imgEd, "");
                    } else
                        builder.replace(imgSt, imgEd, "");

                    mImageSkipCount++;
                }
            }
        }
        // A leading newline is added when the HTML started with an image, no image failed, and the
        // host is still below the limit.
        if (((mContentLimitListner.getImageCount() + 1) <= MAX_IMAGE_LIMIT) && !mImagePasteFailed) {
            if (htmlStartWithImage) {
                builder.insert(0, "\n");
            }
        }

        // If images were skipped and only newlines remain, an empty builder is returned, so
        // pasting only images over the limit inserts nothing.
        if (builder != null && mImageSkipCount > 0) {
            String str = builder.toString();
            if (str != null && str.replace("\n", "").length() == 0) {
                builder = new SpannableStringBuilder("");
            }
        }
        return builder;

    }

    private Uri getImageUri(ImageSpan imgspan) {

        Uri imageUri = null;

        String imgSource = imgspan.getSource();
        if (imgSource != null) {
            if (imgSource.startsWith("content://")
                    || imgSource.startsWith("http://")
                    || imgSource.startsWith("https://")
                    || imgSource.startsWith("data:image/")) {

                imageUri = Uri.parse(imgSource);
            } else if (imgSource.startsWith("/storage") && isImageFile(imgSource)) {
                File f;
                f = new File(imgSource);
                imageUri = Uri.fromFile(f);

            } else if (imgSource.startsWith("file://")) {
                String imgPath;
                if ("file://".length() < imgspan.getSource().length()) {
                    imgPath = imgspan.getSource().substring(
                            "file://".length());
                    File f = new File(imgPath);
                    if ((imgPath != null && imgPath.contains("%"))
                            && (f != null && !f.exists())) {
                        imgPath = Uri.decode(imgPath);
                        f = new File(imgPath);
                    }
                    imageUri = Uri.fromFile(f);

                }
            }
        }
        return imageUri;

    }


    /**
     * Returns null when no image info was found or the session copy fails. The bundle supplies
     * orientation, display name (defaulting to the path) and MIME type (defaulting to image/jpeg).
     */
    private HtmlImageSpan getHtmlImageSpan(Bundle bundle, Uri imageUri) {
        Uri newUri;
        HtmlImageSpan is = null;

        if (bundle == null) {
            is = null;

        } else {
            int orientation = bundle.getInt("ImageUtil_orientation", 0);
            String altText = bundle.getString("ImageUtil_displayname",
                    imageUri.getPath());
            String mime_type = bundle.getString("ImageUtil_mimetype",
                    "image/jpeg");

            try {
                newUri = mSession.addFile(imageUri, altText,
                        mime_type, orientation, false);
            } catch (Session.SessionException se) {
                Logger.e(TAG, "insertImage()", se);
                newUri = null;

            }

            if (newUri != null) {
                is = newHtmlImageSpan(newUri, orientation, altText);
                is.isLoaded();
            }
        }
        return is;
    }

    /**
     * Extensions match only when written all in lower case or all in upper case, so "x.jpg" and
     * "x.JPG" pass but "x.Jpg" does not.
     */
    private boolean isImageFile(String fileName) {
        boolean returnVlaue = false;
        String re = ".*\\.(png|jpg|bmp|gif|jpeg|wbmp|PNG|JPG|GIF|BMP|JPEG|WBMP)";
        if ((fileName != null)&& fileName.matches(re)) {
            returnVlaue = true;
        }
        return returnVlaue;
    }

    /**
     * SERIAL_EXECUTOR runs parses one at a time in submission order, which the shared
     * currentImageCount and ongoingAsynctask rely on.
     */
    private void addHtmlText(String htmlStr, SpannableStringBuilder spn,
                             int min, int max, boolean fromClipboard) {

        SpannableStringBuilderTask AddHtmlTextTask = new SpannableStringBuilderTask(
                htmlStr, null, mContext, min, max, this, fromClipboard);
        AddHtmlTextTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

    }

    private void addHtmlTextUri(String htmlStr, String htmlPlainTextUri,
                                SpannableStringBuilder spn, int min, int max, boolean fromClipboard) {

        SpannableStringBuilderTask AddHtmlTextTask = new SpannableStringBuilderTask(
                htmlStr, htmlPlainTextUri, mContext, min, max, this, fromClipboard);
        AddHtmlTextTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

    }

    public static void getInsertButtonView(View v) {
        mToolbarView = v;
    }

    /**
     * ClipboardManager-based strategy, used when the extended clipboard service is not available.
     */
    ClipboardService mClipboardServiceImpl = new ClipboardService() {
        private Context mActivity;
        private RichEditor mRichEditor;

        // This path receives no proxy callbacks, so this overload only resets the failure flag.
        @Override
        public void onTextPaste(final ClipProxyData dtat, CharSequence str, final int start, final int end) {
            mImagePasteFailed = false;
        }

        // Refuses with a toast when content is exactly at mMaxCharSize. The first clip item's HTML
        // is preferred over its text, and an empty result stops. Up to three trailing newlines are
        // trimmed, so "abc\n\n" becomes "abc", while a lone "\n" stays. Plain text over a
        // selection without images is replaced immediately; anything else is parsed in the
        // background.
        @Override
        public void onTextPaste(CharSequence str, final int start, final int end) {
            String HtmlStr = "";
            mImagePasteFailed = false;
            mRichEditor.setPasteOperationState(true);
            boolean isLimitReached;
            if (mContentLimitListner.getContentLength(true) == mMaxCharSize) {
                isLimitReached = true;
            } else {
                isLimitReached = false;
            }
            ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData mclip = clipboard.getPrimaryClip();
            SpannableStringBuilder spn = new SpannableStringBuilder(mRichEditor.getText());
            ClipData.Item item = null;
            if (mclip != null) {
                item = mclip.getItemAt(0);
            }
            if (item != null) {
                if (!TextUtils.isEmpty(item.getHtmlText())) {
                    HtmlStr = item.getHtmlText();
                } else if (!TextUtils.isEmpty(item.getText())) {
                    HtmlStr = item.getText().toString();

                }
            }
            if (HtmlStr.isEmpty()) {
                mRichEditor.setPasteOperationState(false);
                return;
            }
            int count = 0;
            while (HtmlStr.endsWith("\n") && count <= 2) {
                int endLineIndex = HtmlStr.lastIndexOf("\n");
                if (endLineIndex > 0) {
                    HtmlStr = HtmlStr.substring(0, endLineIndex);
                }
                count++;
            }

            if (!isLimitReached) {
                if (TextUtils.isEmpty(item.getHtmlText())) {
                    SpannableStringBuilder span = new SpannableStringBuilder(
                            mRichEditor.getText());
                    Object[] objArr = span.getSpans(start, end,
                            HtmlImageSpan.class);
                    boolean isImage = false;
                    if (objArr != null) {
                        for (Object obj : objArr) {
                            if (obj instanceof HtmlImageSpan) {
                                isImage = true;
                            }
                        }
                    }
                    if (isImage) {
                        addHtmlText(HtmlStr, spn, start, end, true);
                    } else {
                        mRichEditor.getText().replace(start, end, HtmlStr);
                    }

                } else {
                    addHtmlText(HtmlStr, spn, start, end, true);
                }
            } else {
                Utils.showToast(mContext, R.string.ss_maximum_number_of_characters_exceeded);
            }
            mRichEditor.setPasteOperationState(false);
        }

        // Puts the flattened HTML on the system clipboard as both text and HTML; no URI grants are
        // issued on this path.
        @Override
        public void onTextCopy(CharSequence str) {

            SpannableStringBuilder span = new SpannableStringBuilder(str);
            min = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
            max = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
            StringBuilder spHtml = new StringBuilder(HtmlUtil.toHtml((Spanned) getText().subSequence(min, max)));
            ArrayList<Uri> copyList = new ArrayList<Uri>();
            Object[] objArr = span.getSpans(0, span.length(), HtmlImageSpan.class);
            int start = 0;
            if (objArr != null) {
                for (Object obj : objArr) {
                    if (obj instanceof HtmlImageSpan) {

                        copyList.add(((HtmlImageSpan) obj).getContentUri());
                        String htmlImgTag = ((HtmlImageSpan) obj).toHtmlForCopy();

                        int startTag = spHtml.substring(start).indexOf("<img") + start;
                        int endTag = spHtml.indexOf("/>", startTag) + "/>".length();
                        start = endTag + 1;

                        if ((startTag < 0) || (endTag < 0)) {
                            Logger.d(TAG, "Copy Failure : IndexOutofBounds start:" + startTag + " end:" + endTag);
                            return;
                        }

                        if (endTag > startTag) {
                            spHtml.replace(startTag, endTag, htmlImgTag);
                        }
                    }
                }
            }

            String st = spHtml.toString().replaceAll("<p>", "");
            st = st.replaceAll("</p>", "<br>");
            int ind = st.lastIndexOf("<br>");
            if (ind == -1) {
                ind = st.length();
            }

            st = st.substring(0, ind);
            setPrimaryClip(ClipData.newHtmlText(null, st, st));
        }

        @Override
        public void onInit(Context mActivity, RichEditor view) {
            this.mActivity = mActivity;
            mRichEditor = view;

        }
    };

    /**
     * Grants read access on each URI to every installed package that reports a version name, on a
     * pool thread, holding the static running flag so revocation waits.
     */
    public static class AddPermissionTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        ArrayList<Uri> copyListUri;

        public AddPermissionTask(Context context, ArrayList<Uri> Uri) {
            mContext = context;
            copyListUri = Uri;
        }

        @Override
        protected Void doInBackground(Void... params) {
            isAddPermissionRunning = true;
            if ((mContext != null) && (copyListUri != null)) {
                List<PackageInfo> packs = null;
                PackageManager pm = mContext.getPackageManager();
                if (pm != null) {
                    packs = pm.getInstalledPackages(0);
                }
                if (packs != null) {
                    for (int i = 0; i < packs.size(); i++) {
                        PackageInfo p = packs.get(i);
                        if ((p != null) && (p.versionName != null) && (p.packageName != null)) {
                            String packageName = p.packageName;
                            for (Uri uri : copyListUri) {
                                mContext.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        }
                    }
                }
                isAddPermissionRunning = false;
            } else {
                isAddPermissionRunning = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    public static void releaseToolBarView() {
        mToolbarView = null;
    }

    /**
     * keep = mMaxCharSize − (reported length + buffer length − replaced length). With 4096, a
     * reported 4000, a 50-character buffer and 10 replaced, keep is 56. Input that fits passes
     * through unchanged, keep ≤ 0 rejects it, and otherwise it is cut to keep characters and
     * passed through Utils.removeBrokenEmojiChar. The toast appears only in edit mode.
     */
    InputFilter filter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            int keep = mMaxCharSize
                    - (mContentLimitListner.getContentLength(false)
                    + dest.length() - (dend - dstart));
            if ((keep < (end - start)) && mIsEditMode) {
                Utils.showToast(mContext,
                        R.string.ss_maximum_number_of_characters_exceeded);
                mContentLimitListner.hideAttachView();
            }
            // Check for ignored emojis while selection of text.
            if (keep <= 0) {
                return "";
            } else if (keep >= end - start) {
                return null; // keep original
            } else {
                try {
                    CharSequence seq = source.subSequence(start, start+ keep);
                    return Utils.removeBrokenEmojiChar(seq.toString());
                } catch (IndexOutOfBoundsException ie) {

                }
                return "";
            }
        }
    };

    /**
     * Acts only on a non-empty selection; otherwise it returns false so default handling
     * continues. Images in the selection are granted read access, and a revoke is scheduled. In a
     * non-normal multi-window, the drag carries HTML plus each image URI. Elsewhere, a selection
     * of only images or blanks starts an empty drag with an invisible shadow, and text drags as
     * plain text with U+FFFC removed.
     */
    @Override
    public boolean onLongClick(View v) {
        int selectionEnd = getSelectionEnd();
        int selectionStart = getSelectionStart();
        if (selectionEnd != selectionStart) {
            min = 0;
            max = getText().length();
            if (isFocused()) {
                final int selStart = getSelectionStart();
                final int selEnd = getSelectionEnd();
                // When not focused, the whole text is used even though a selection exists.
                if (selStart != selEnd) {
                    min = Math.max(0, Math.min(selStart, selEnd));
                    max = Math.max(0, Math.max(selStart, selEnd));
                }
            }
            mStrSelection = getText().subSequence(min, max);
            SpannableStringBuilder span = new SpannableStringBuilder(mStrSelection);
            String htmlStr = HtmlUtil.toHtml((Spanned) getText().subSequence(min, max));
            StringBuilder spHtml = new StringBuilder(htmlStr);
            ArrayList<Uri> copyList = new ArrayList<Uri>();
            Object[] objArr = span.getSpans(0, span.length(), HtmlImageSpan.class);
            int start = 0;
            if (objArr != null) {
                for (Object obj : objArr) {
                    if (obj instanceof HtmlImageSpan) {

                        copyList.add(((HtmlImageSpan) obj).getContentUri());
                        String htmlImgTag = ((HtmlImageSpan) obj).toHtmlForCopy();

                        int startTag = spHtml.substring(start).indexOf("<img") + start;
                        int endTag = spHtml.indexOf("/>", startTag) + "/>".length();

                        start = endTag + 1;

                        if (((startTag < 0) || (endTag < 0))) {
                            Logger.d(TAG, "onLongClick Copy Failure : IndexOutofBounds start:" + startTag + " end:" + endTag);
                            return true;
                        }

                        if (endTag > startTag) {
                            spHtml.replace(startTag, endTag, htmlImgTag);
                        }
                    }
                }
            }

            // Cancelling the pending revoke keeps the previous timer from revoking URIs that are
            // being granted again now.
            mRevokeHandler.removeMessages(MESSAGE_REVOKE_PERMISSION);
            mAddPermissionTask = new AddPermissionTask(mContext, copyList);
            mAddPermissionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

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
            boolean dragTextOnly = false;
            SMultiWindowActivity multiwindow = null;
            if(Utils.IS_MULTIWINDOW_DEVICE)
                multiwindow = new SMultiWindowActivity((Activity) mContext);

            ClipData dragData = null;
            if (multiwindow != null && multiwindow.isMultiWindow() && !multiwindow.isNormalWindow()) {
                dragData = ClipData.newHtmlText(MULTIWINDOW_CLIPDATA_LABEL, plainText, spHtml.toString());
                for (Uri uri : copyList) {
                    dragData.addItem(new ClipData.Item(uri));
                }
                stopSelectionActionModeInvoke();
            } else {

                if (mStrSelection.toString() == null || (mStrSelection.toString().replaceAll("\uFFFC", "").trim().isEmpty())) {
                    LinearLayout linearLayout = new LinearLayout(mContext);

                    DragShadowBuilder dragShadow_ICON = new DragShadowBuilder(linearLayout) {

                        @Override
                        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
                        }

                        @Override
                        public void onDrawShadow(Canvas canvas) {

                        }


                    };
                    v.startDrag(ClipData.newHtmlText(MULTIWINDOW_CLIPDATA_LABEL, HtmlUtil.stripHtml(""), ""), dragShadow_ICON, null, 0);
                    return true;

                } else {
                    dragTextOnly = true;
                    htmlString = mStrSelection.toString().replaceAll("\uFFFC", "");
                    dragData = ClipData.newPlainText(MULTIWINDOW_CLIPDATA_LABEL, htmlString);
                    stopSelectionActionModeInvoke();
                }
            }


            if (dragData != null) {
                // The drag shadow is rendered from an offscreen editor; it needs the limit
                // listener because its input filter calls the listener during setText.
                RichEditor test = new RichEditor(mContext);
                test.setMemoContentListner(mContentLimitListner);

                if(dragTextOnly)
                    test.setText(htmlString);
                 else
                    test.setHtml(0, htmlString);
                LinearLayout linearLayout = new LinearLayout(mContext);

                linearLayout.addView(test);
                ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                linearLayout.setLayoutParams(params);

                mDragBitmap = getScreenViewBitmap(linearLayout);

                DragShadowBuilder dragShadow_ICON = new View.DragShadowBuilder(linearLayout) {
                    @Override
                    public void onProvideShadowMetrics(Point shadowSize,
                                                       Point shadowTouchPoint) {
                        int width, height;
                        width = getView().getWidth();
                        height = getView().getHeight();
                        // The shadow height is reduced by a resource-defined correction, and the
                        // touch point is centered.
                        height -= Utils.getInteger(R.integer.correction_factor_shadow_image);
                        shadowSize.set(width, height);
                        shadowTouchPoint.set(width / 2, height / 2);
                    }

                    @Override
                    public void onDrawShadow(Canvas canvas) {
                        super.onDrawShadow(canvas);
                        canvas.drawBitmap(mDragBitmap, 0, 0, new Paint());
                    }
                };
                v.startDrag(dragData, dragShadow_ICON, null, 0);
            }
            return true;
        }
        return false;
    }

    /**
     * Measures the view unconstrained, caps it at 1000×1000 pixels, lays it out, and copies its
     * drawing cache into a new bitmap before the cache is disabled.
     */
    public static Bitmap getScreenViewBitmap(View v) {
        int height = 0, width = 0;
        v.setDrawingCacheEnabled(true);
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        height = Math.min(1000, v.getMeasuredHeight());
        width = Math.min(1000, v.getMeasuredWidth());
        v.layout(0, 0, width, height);
        v.buildDrawingCache(true);
        Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return b;
    }

    /**
     * Drag shadow bitmap, released by recycleDragImange.
     */
    private Bitmap mDragBitmap;

    /**
     * While a grant loop runs, the revoke message is consumed without revoking, so the list stays
     * until the next long click replaces it.
     */
    private Handler mRevokeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isAddPermissionRunning) {
                switch (msg.what) {
                    case MESSAGE_REVOKE_PERMISSION:
                        if (revokeList != null) {
                            revokePermission(revokeList);
                            revokeList.clear();
                            revokeList = null;
                        }
                        break;
                }
            }
        }

    };

    /**
     * Lets the background parse show the image-failure toast on the handler's thread.
     */
    Handler mShowImageNotFoundHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Utils.showToast(mContext, R.string.failed_to_insert_image);
        }
    };

    /**
     * Trims trailing newlines like the plain paste and parses in the background; fromClipboard is
     * false, so the proxy's paste flag is untouched.
     */
    public void insertHtmlText(CharSequence seq, int min, int max) {
        SpannableStringBuilder spn = new SpannableStringBuilder(getText());
        if (seq != null) {
            String htmlStr = seq.toString();
            int count = 0;
            while (htmlStr.endsWith("\n") && count <= 2) {
                int endLineIndex = htmlStr.lastIndexOf("\n");

                if (endLineIndex > 0) {
                    htmlStr = htmlStr.substring(0, endLineIndex);
                }
                count++;
            }
            addHtmlText(htmlStr, spn, min, max, false);
        }
    }

    public boolean isEditMode() {
        return mIsEditMode;
    }

    /**
     * Keeps the link movement method in step: view mode is the inverse of edit mode.
     */
    public void setEditMode(boolean isEditMode) {
        mIsEditMode = isEditMode;
        linkMovementMethod.setViewMode(!isEditMode);
    }

    public void recycleDragImange() {
        if ((mDragBitmap != null) && (!mDragBitmap.isRecycled())) {
            mDragBitmap.recycle();
        }
    }


    //UNDO-REDO
    public void undo() {
        if (mIsEditMode && Undoable) {
            int saveUndoSelection = undoSelection;
            redoData = (String) getHtml();
            redoSelection = getSelectionStart();
            setHtml(-1, undoData);
            setSelection(saveUndoSelection);
            Undoable = false;
            Redoable = true;
        }
    }

    public void setUndoable(boolean dummyUndoable) {
        Undoable = dummyUndoable;
    }

    public boolean getUndoable() {
        return Undoable;
    }

    /**
     * Mirror of undo: the current HTML becomes the undo state, and the redo snapshot and its caret
     * are restored.
     */
    public void redo() {
        if (mIsEditMode && Redoable) {
            undoData = (String) getHtml();
            undoSelection = getSelectionStart();
            setHtml(-1, redoData);
            setSelection(redoSelection);
            Undoable = true;
            Redoable = false;
        }
    }

    /**
     * In edit mode, a non-empty selection stores the content through the undo serializer, with the
     * caret at the larger end (selecting 3..8 stores 8). A bare caret move leaves the snapshot
     * unchanged, but any selection change disables redo.
     */
    public void updateUndoData(int start, int end) {
        if (mIsEditMode) {
            mIsFromUndo = true;
            if (end != start) {
                undoData = getHtml().toString();
                if(start > end){
                    undoSelection = start;
                }else{
                    undoSelection = end;
                }
            }
            Redoable = false;
            mIsFromUndo = false;
        }
    }
}
