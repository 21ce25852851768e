/*
 * Extends arrow-key cursor movement with link taps for a RichEditor. In view mode, a down or move
 * event finds the first clickable span at the touched offset and measures its pixel rectangle on
 * that line. If the touch is inside, it highlights a URL or time span and remembers its value. On
 * release, web links open in the host fragment's web view and other values go to the links context
 * menu. A release that is not on a link switches the editor into edit mode at the touched
 * position. In edit mode, quick taps click ClickableSpanType spans through a main-thread Handler.
 * Down and up share state through mSelectedUrl, mSelectedText, isOtherSpanTap, spanStart/spanEnd
 * and mLastDownMillis.
 */
package com.samsung.android.app.memo.view.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.editor.MemoContentActivity;
import com.samsung.android.app.memo.view.common.HtmlImageSpan;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SelectItem is the chooser fragment's callback and acts on the span range from the last hit test.
 */
class MyLinkMovementMethod extends ArrowKeyMovementMethod implements LinkActionChooserFragment.selectListener {
    /**
     * A release counts as a tap when it comes less than 400 ms after the down; e.g. down at 1000
     * and up at 1300 gives 300, which is a tap.
     */
    private static final long SHORT_PRESS_TIMEOUT = 400;
    private final int FOCUS_ON_EDITOR = 30;
    private Context mContext;
    private Point touchPoint;
    /**
     * A single highlight span object is reused: it is added on a down over a link and removed on
     * later events.
     */
    private BackgroundColorSpan mSelectedUrlSpanFC = new BackgroundColorSpan(Color
            .parseColor("#29000000"));
    private boolean isOtherSpanTap;
    private String mSelectedUrl;
    private String mSelectedText;
    private long mLastDownMillis;
    private RichEditor mEditor;
    private Spannable text;
    private Handler mHandler;
    /**
     * True while the memo is only being viewed; it starts as the opposite of isEditMode and is
     * cleared when a tap switches to editing.
     */
    private boolean ViewMode = true;
    private static final String TAG = "MyLinkMovementMethod";
    /**
     * Bounds of the first clickable span under the last down or move; they stay 0 until a span is
     * found.
     */
    int spanStart;
    int spanEnd;
    boolean isAllDay  = false;

    public MyLinkMovementMethod(Context context, boolean isEditMode) {
        Logger.d(TAG, "MyLinkMovementMethod()");
        mContext = context;
        touchPoint = new Point();
        ViewMode = !isEditMode;
        // Bound to the main looper so posted span clicks run on the UI thread after this touch
        // event returns.
        mHandler = new Handler(context.getMainLooper());
    }

    public void setViewMode(boolean ViewMode) {
        this.ViewMode = ViewMode;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) mContext.
                getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Every widget given to this method must be a RichEditor, or the cast fails.
        mEditor = (RichEditor) widget;

        // The clipboard is registered lazily on the first touch while the editor has focus.
        if (!RichEditor.mIsClipboardRegistered && mEditor.hasFocus()) {
            mEditor.registerClipboard();
        }

        final int action = event.getAction();
        final float touchPointX = event.getX();
        if (action == MotionEvent.ACTION_DOWN ||
                action == MotionEvent.ACTION_MOVE) {
            isOtherSpanTap = false;
            TextView mWidget = widget;
            CharSequence mText = mWidget.getText();
            if (mText instanceof Spannable) {
                this.text = (Spannable) mText;
                int x = (int) event.getX();
                int y = (int) event.getY();
                touchPoint.set(x, y);
                if (mWidget.getLayout() != null) {
                    // Converts view coordinates to layout coordinates: scroll is added and padding
                    // subtracted; touch x 120 with scroll 0 and padding 16 gives 104.
                    x += mWidget.getScrollX() - mWidget.getTotalPaddingLeft();
                    y += mWidget.getScrollY() - mWidget.getTotalPaddingTop();

                    Layout layout = mWidget.getLayout();
                    int line = layout.getLineForVertical(y);

                    Rect r2 = new Rect();
                    layout.getLineBounds(line, r2);

                    int off = layout.getOffsetForHorizontal(line, x);
                    if (ViewMode) {
                        // Spans covering the touched offset; only the first one is hit-tested.
                        ClickableSpan[] links = this.text.getSpans(off, off,
                                ClickableSpan.class);
                        if (links != null && links.length > 0) {
                            TextPaint tp = mWidget.getPaint();
                            int lineStart = layout.getLineStart(line);
                            int lineEnd = layout.getLineEnd(line);
                            spanStart = this.text.getSpanStart(links[0]);
                            spanEnd = this.text.getSpanEnd(links[0]);

                            CharSequence linksTxt = this.text.subSequence(lineStart, lineEnd);
                            CharSequence linkTxt = this.text.subSequence(spanStart, spanEnd);
                            Rect linkRect = new Rect();
                            layout.getLineBounds(line, linkRect);
                            // If the span starts on this line, the rectangle is moved right by the
                            // width of the text before it. Otherwise the span began on an earlier
                            // line, so the rectangle starts at the line's left edge.
                            if (spanStart >= lineStart) {
                                linkRect.left += (int) tp.measureText(linksTxt.subSequence(0,
                                        spanStart - lineStart).toString());
                                linkRect.right = linkRect.left +
                                        (int) tp.measureText(linkTxt.toString());
                            } else {
                                linkRect.right = linkRect.left + (int) tp.measureText(linkTxt
                                        .subSequence(lineStart - spanStart,
                                                spanEnd - spanStart)
                                        .toString());
                            }
                            boolean isMatch = false;
                            // Tests whether the line contains any Latin letter; in an RTL locale a
                            // line with none is laid out from the right.
                            String strPattern = ".*[a-zA-Z]+.*";

                            Pattern p = Pattern.compile(strPattern);
                            if (p != null && linksTxt != null) {
                                Matcher m = p.matcher(linksTxt.toString());
                                if (m != null)
                                    isMatch = m.find();
                            }
                            if (Utils.isRTLlanguage() && linksTxt!= null && p != null && !isMatch) {
                                int left = linkRect.left;
                                int right = linkRect.right;
                                // Mirrors the rectangle across the screen width; with width 1080,
                                // right padding 0 and a rectangle of 100..300, it becomes
                                // 780..980.
                                linkRect.left = Utils.getScreenWidth() - mWidget.getTotalPaddingRight() - right;
                                linkRect.right = Utils.getScreenWidth() - left ;
                            }
                            // Touches past the end of the link's text on the same line fall
                            // through to normal handling.
                            if (linkRect.contains(x, y)) {
                                // URL spans are checked before the internal time spans, so a URL
                                // wins when both are present.
                                URLSpan[] urlSpans = ((Spanned) linkTxt).getSpans(0, linkTxt.length(), URLSpan.class);
                                if (urlSpans != null && urlSpans.length > 0) {
                                    isOtherSpanTap = true;
                                    if (action == MotionEvent.ACTION_DOWN) {
                                        mSelectedText = linkTxt.toString();
                                        mSelectedUrl = urlSpans[0].getURL();
                                        // A highlight is applied only to a non-empty range with a
                                        // valid start.
                                        final boolean validIdx = (spanStart >= 0) & (spanEnd > spanStart);
                                        if (validIdx) {
                                            text.setSpan(mSelectedUrlSpanFC, spanStart, spanEnd,
                                                    0);
                                        }
                                        mWidget.performClick();
                                    }
                                    // Consuming down and move over a link stops the superclass
                                    // from moving the cursor; the highlight stays until a later
                                    // event reaches the removal below.
                                    return true;
                                } else {
                                    MemoLinkify.InternalURLSpan[] timeSpans = ((Spanned) linkTxt).getSpans(0, linkTxt.length(),
                                            MemoLinkify.InternalURLSpan.class);
                                    if (timeSpans != null && timeSpans.length > 0) {
                                        isOtherSpanTap = true;
                                        if (action == MotionEvent.ACTION_DOWN) {
                                            mSelectedText = linkTxt.toString();
                                            // For time spans the remembered value is the span's
                                            // time, so on release it goes to the context-menu
                                            // branch unless it starts with a web scheme.
                                            mSelectedUrl = timeSpans[0].getTime();
                                            isAllDay = timeSpans[0].getAllDay();
                                            final boolean validIdx = (spanStart >= 0) & (spanEnd > spanStart);
                                            if (validIdx) {
                                                text.setSpan(mSelectedUrlSpanFC, spanStart, spanEnd,
                                                        0);
                                            }
                                            mWidget.performClick();
                                        }
                                        return true;
                                    } else {
                                        isOtherSpanTap = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The down time is saved for the short-press test on release.
            if (action == MotionEvent.ACTION_DOWN)
                mLastDownMillis = System.currentTimeMillis();
        }
        // Any event that gets this far, such as a move off the link or the release, clears the
        // highlight.
        if (!TextUtils.isEmpty(mSelectedUrl))
            text.removeSpan(mSelectedUrlSpanFC);

        if (action == MotionEvent.ACTION_UP) {
            if (this.text != null) {
                text.removeSpan(mSelectedUrlSpanFC);
                // Acts only if the last down or move hit a link; a remembered value alone is not
                // enough.
                if (!TextUtils.isEmpty(mSelectedUrl) && isOtherSpanTap) {
                    isOtherSpanTap = true;
                    if (mEditor != null) {
                        mEditor.playSoundEffect(SoundEffectConstants.CLICK);
                    }
                    if (mSelectedUrl.startsWith("http://") ||
                            mSelectedUrl.startsWith("https://") ||
                            mSelectedUrl.startsWith("rtsp://")) {
                        PackageManager pm = mContext.getPackageManager();
                        if (pm != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(mSelectedUrl));
                            // The link is opened only if some activity can handle it; otherwise
                            // the user gets a toast.
                            List list = pm.queryIntentActivities(intent, 0);
                            if (list.size() > 0) {
                                // Map links go to the links context menu instead of the web view.
                                if (mSelectedUrl.contains("maps.google.com/maps?")) {
                                    Utils.performLinksContextMenuAction((Activity) mContext,
                                            mSelectedUrl, mSelectedText, false);
                                } else {
                                    // The web view is reached through whichever known activity
                                    // hosts the editor; any other context does nothing.
                                    if (mContext instanceof Main) {
                                        ((Main) mContext).getMemoContentFragment()
                                                .openWebView(mSelectedUrl);
                                    } else if (mContext instanceof MemoContentActivity) {
                                        ((MemoContentActivity) mContext).getMemoContentFragment()
                                                .openWebView(mSelectedUrl);
                                    }
                                }
                                mSelectedUrl = "";
                            } else {
                                Utils.showToast(mContext, R.string.unable_to_perform_this_action);
                            }
                        }
                    } else {
                        Utils.performLinksContextMenuAction((Activity) mContext, mSelectedUrl,
                                mSelectedText, false);
                        mSelectedUrl = null;
                    }
                    mSelectedText = "";
                    // Both values are cleared so a later release does not act on this link again.
                    mSelectedUrl = "";
                } else if (widget instanceof RichEditor && ViewMode) {
                    ((RichEditor) widget).removeLinks(true);
                    // Offset under the raw touch point; TextView returns -1 when there is no
                    // layout, which skips the focus and cursor placement below.
                    int mStart = ((RichEditor) widget).getOffsetForPosition(event.getX(), event.getY());
                    if (mEditor != null && mEditor.getEditViewModeChangeListener() != null)
                        mEditor.getEditViewModeChangeListener().onModeChanged(true);
                    if (mStart >= 0) {
                        mEditor.setFocusable(true);
                        mEditor.requestFocus();
                        mEditor.setSelection(mStart);
                    }
                    // Later touches take the edit-mode path.
                    ViewMode = false;
                    return true;
                } else {
                    // Short tap in edit mode: the touch is resolved to a text offset the same way
                    // as in the down handling.
                    if (((int) SHORT_PRESS_TIMEOUT) >
                            (System.currentTimeMillis() - mLastDownMillis)) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();

                        x -= widget.getTotalPaddingLeft();
                        y -= widget.getTotalPaddingTop();

                        x += widget.getScrollX();
                        y += widget.getScrollY();

                        Layout layout = widget.getLayout();
                        int line = layout.getLineForVertical(y);
                        int off = layout.getOffsetForHorizontal(line, x);

                        // Spans of ClickableSpanType at the offset; the click is posted and the
                        // event consumed only when at least one exists.
                        ClickableSpanType[] link = buffer.getSpans(off, off,
                                ClickableSpanType.class);
                        if (link.length != 0) {
                            final ClickableSpanType[] spans = link;
                            mHandler.post(new Runnable() {
                                public void run() {
                                    for (ClickableSpanType span : spans) {
                                        // Perform the click only if the touch point lies within the image bounds.
                                        if (!(span instanceof HtmlImageSpan) || !ViewMode) {
                                            HtmlImageSpan span2 = span instanceof HtmlImageSpan
                                                    ? (HtmlImageSpan) span : null;
                                            // An image span is clicked only if the touch X lies
                                            // within its left bound plus the maximum image width;
                                            // with left 40 and width 600, x 50 clicks and x 700
                                            // does not.
                                            if (span2 == null
                                                    || (!(touchPointX < span2.getLeftBound()) &&
                                                    !(touchPointX > span2.getLeftBound()
                                                            + HtmlImageSpan.getMaxWidth()))) {
                                                span.onClick(span);
                                            }
                                        }
                                    }
                                }
                            });
                            return true;
                        }
                    }
                }
            } else {
                // Runs on release when no text was captured from an earlier down or move.
                boolean isImageAttachOpen = false;
                if (mContext instanceof MemoContentActivity &&
                        ((MemoContentActivity) mContext).getMemoContentFragment() != null) {
                    isImageAttachOpen = ((MemoContentActivity) mContext).getMemoContentFragment()
                            .mIsAttachViewVisible;
                }
                // The keyboard is requested only in edit mode, when the attachment view is closed
                // and the input-method window has no height.
                if (!isImageAttachOpen &&!ViewMode && mEditor != null && imm != null &&
                        imm.getInputMethodWindowVisibleHeight() == 0 ) {
                    imm.showSoftInput(mEditor, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    @Override
    public void SelectItem() {
        // Uses the range from the last hit test, so a down or move must have found a span first;
        // otherwise both values are 0.
        mEditor.actionPerformed(spanStart, spanEnd);
    }
}
