/*
 * Keeps a newline between text and image spans (ClickableSpanType, shown as U+FFFC) as the user
 * types or deletes, and keeps the editor's undo state up to date. beforeTextChanged records the
 * cursor, its line and that line's bounds, whether the line holds a span, and whether the edit is
 * a one-character deletion. onTextChanged stores where the change starts and the new text.
 * afterTextChanged reads all of that to insert "\n" or move the cursor, so the three callbacks
 * must run in TextWatcher order. Each change made to the Editable here fires these callbacks
 * again.
 */
package com.samsung.android.app.memo.view.editor;

import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.editor.MemoContentFragment;

import java.lang.ref.WeakReference;

class AddNewLineFilter implements TextWatcher{

    /**
     * proxy and mEditor are the same object; the constructor casts it, so the EditText passed in
     * must be a RichEditor or construction throws ClassCastException.
     */
    private EditText proxy;
    private RichEditor mEditor;
    /**
     * Cursor line from the last beforeTextChanged; it keeps its old value when there was no
     * layout.
     */
    private int line;
    private boolean isBeforeLine;
    /**
     * True when the cursor's line held at least one ClickableSpanType before the edit.
     */
    private boolean isIMgSpan;
    private int spanStart;
    private int spanEnd;
    /**
     * replacedText is the inserted text from onTextChanged and beforeText the replaced text from
     * beforeTextChanged; comparing their lengths tells insertion from deletion.
     */
    private CharSequence replacedText;
    private CharSequence beforeText;
    private boolean mIsBackspace;
    /**
     * Start offset of the latest change, written by onTextChanged.
     */
    private int repStart;
    private int curSelection;
    private boolean isLastLine = false;
    /**
     * True when spans sit both just after the cursor line and just before its line break.
     */
    private boolean isMiddle = false;
    /**
     * mFirstBackspace and mFirstAddition flip between deleting and typing, so undo data is
     * captured once at each switch.
     */
    private boolean mFirstBackspace = true;
    private boolean mFirstAddition = false;
    /**
     * new Handler() binds to the constructing thread's Looper, so the filter must be built on a
     * thread that has one.
     */
    private Handler mHandler = new Handler();



    public AddNewLineFilter(EditText et){
        proxy = et;
        mEditor = (RichEditor)proxy;
    }

    /**
     * Returns -1 when there is no layout yet or no selection, otherwise the layout line holding
     * the selection start.
     */
    public int getCurrentCursorLine() {
        int selectionStart = Selection.getSelectionStart(proxy.getText());
        Layout layout = proxy.getLayout();

        if (layout==null||selectionStart==-1) {
            return -1;
        }

        return layout.getLineForOffset(selectionStart);
    }

    @Override
    public void afterTextChanged(Editable s) {
        View undoButton = RichEditor.mToolbarView;

            if (s != null) {
                // A nonzero length difference marks the edit undoable: typing "a" over nothing
                // gives 1 - 0 and sets it, while replacing "a" with "b" gives 0 and does not.
                if(replacedText.length() - beforeText.length() != 0) {
                    mEditor.setUndoable(true);
                }

                if(proxy != null) {
                    // Deletion branch; mIsBackspace was set in beforeTextChanged for this same
                    // edit.
                    if(mIsBackspace){
                        if (isIMgSpan) {
                            curSelection = proxy.getSelectionStart();
                            try{
                                if (proxy.getLayout() != null) {
                                    int start = proxy.getLayout().getLineStart(line);
                                    int end = proxy.getLayout().getLineEnd(line);

                                    ClickableSpanType[] spans = proxy.getEditableText().getSpans(start, end, ClickableSpanType.class);

                                    // The first span on the recorded line gives spanStart; with
                                    // none, the cursor stands in.
                                    if (spans.length > 0) {
                                        spanStart = proxy.getEditableText().getSpanStart(spans[0]);
                                    } else {
                                        spanStart = curSelection;
                                        // With no span left and a '\n' at the cursor, a newline is
                                        // put back and a DEL key press is sent, then handling
                                        // stops here.
                                        if(s.length() > curSelection && s.charAt(curSelection) == '\n'){
                                            s.insert(curSelection, "\n");
                                            proxy.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
                                            proxy.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0));
                                            return;
                                        }
                                    }
                                }
                            } catch (IndexOutOfBoundsException e) {
                                Logger.e("AddNewLineFilter", "afterTextChanged ", e);
                            }
                            try {
                                if(curSelection <= spanStart) {
                                    // Example: cursor 5, spanStart 5 and an image at 5: "\n" goes
                                    // in at 5 and the cursor moves to 4, leaving the text above
                                    // the image.
                                    if(s.length() > curSelection && s.charAt(curSelection) == '\uFFFC' && spanStart != 0 && curSelection != 0) {
                                        s.insert(curSelection, "\n");
                                        proxy.setSelection(curSelection -1);
                                        return;
                                    } else {
                                        proxy.setSelection(curSelection);
                    }
                            } else {
                                // Cursor past the span: a newline goes back in at the change
                                // start, and the cursor lands after it on forward delete or on it
                                // otherwise.
                                s.insert(repStart, "\n");
                                    if (MemoContentFragment.isForwardDel) {
                                        proxy.setSelection(repStart + 1);
                                    } else if (repStart > -1 && proxy.length() >= repStart) {
                                        proxy.setSelection(repStart);
                                    }
                                }
                            } catch (IndexOutOfBoundsException e) {
                                Logger.e("AddNewLineFilter", "afterTextChanged.. ", e);
                            }
                        } else {
                            int lineTemp = getCurrentCursorLine();
                            if(isBeforeLine && line == lineTemp) {
                                lineTemp--;
                            }
                            if(lineTemp == -1 || proxy.getLayout() == null) {
                                return;
                            }
                            int start = proxy.getLayout().getLineStart(lineTemp);
                            int end = proxy.getLayout().getLineEnd(lineTemp);

                            ClickableSpanType[] spans = proxy.getEditableText().getSpans(start, end, ClickableSpanType.class);
                            if (spans.length > 0) {
                                curSelection = proxy.getSelectionStart();
                                if ((isLastLine || (curSelection != s.length() && s.charAt(curSelection) == '\n')) && !isMiddle) {
                                } else {
                                    isLastLine = false;
                                    isMiddle = false;
                                }

                                    // Cursor inside text, not at 0 and not before '\n': a newline
                                    // is inserted to part the text from the span, unless forward
                                    // delete already left a '\n' before the cursor.
                                    if(curSelection < s.length() && curSelection != 0 && s.charAt(curSelection) != '\n') {
                                        if(MemoContentFragment.isForwardDel && curSelection > 0 && s.charAt(curSelection-1) == '\n') {
                                        proxy.setSelection(curSelection);
                                        return ;
                                        }
                                        s.insert(curSelection, "\n");
                                        spanStart = proxy.getEditableText().getSpanStart(spans[0]);
                                        // Example: cursor 7 and the span now starts at 8, so the
                                        // cursor goes to 8, just past the new newline.
                                        if(curSelection + 1 == spanStart) {
                                        proxy.setSelection(curSelection + 1);
                                            return;
                                        } else if (curSelection > 0 && !MemoContentFragment.isForwardDel ) {
                                            proxy.setSelection(curSelection - 1);
                                return;
                            }
                                }
                                proxy.setSelection(curSelection);
                            }
                        }
                        // Any deletion that got this far re-enables the image and draw buttons 50
                        // ms later.
                        mHandler.postDelayed(new EditorButtonRunnable(mEditor), 50);
                    } else {
                        // A net removal that was not counted as a backspace, such as replacing a
                        // longer selection, only re-enables the buttons.
                        if (replacedText.length() < beforeText.length()) {
                            mHandler.postDelayed(new EditorButtonRunnable(mEditor), 50);
                        }
                        else {

                            // chg is the part of the new text beyond the replaced length; pressing
                            // Enter with no selection gives beforeText "" and chg "\n".
                            CharSequence chg = replacedText.subSequence(beforeText.length(), replacedText.length());
                            if (chg.length() > 0 && chg.charAt(0) == '\n') {
                                curSelection = proxy.getSelectionStart();

                                // Only when the change began at offset 0: if the cursor now sits
                                // before an image that does not follow a '\n', a newline is put
                                // before it.
                                if (curSelection > 0 && s.length() > curSelection && s.charAt(curSelection) == '\uFFFC' && s.charAt(curSelection - 1) != '\n' && repStart == 0) {
                                    s.insert(curSelection, "\n");
                                }
                            } else if (isIMgSpan) {
                                if (line != -1 && proxy.getLayout() != null) {
                                    curSelection = proxy.getSelectionStart();

                                    try {
                                        if (proxy.getLayout() != null) {
                                            int start = proxy.getLayout().getLineStart(line);
                                            int end = proxy.getLayout().getLineEnd(line);

                                            ClickableSpanType[] spans = proxy.getEditableText().getSpans(start, end, ClickableSpanType.class);

                                            if (spans.length > 0) {
                                                spanStart = proxy.getEditableText().getSpanStart(spans[0]);
                                                spanEnd = proxy.getEditableText().getSpanEnd(spans[0]);
                                            } else
                                                spanStart = curSelection;
                                        }
                                    } catch (IndexOutOfBoundsException e) {
                                        Logger.e("AddNewLineFilter", "afterTextChanged ", e);
                                    }

                                    // Typing right at the span start pushes a newline in front of
                                    // the image and steps the cursor back onto the typed text.
                                    if (curSelection == spanStart && curSelection > 0) {
                                            s.insert(curSelection, "\n");
                                        proxy.setSelection(curSelection - 1);
                                    } else if (curSelection > spanStart) {
                                        // The span's text range is removed when the cursor is
                                        // exactly at its end and the editor is not at mMaxCharSize
                                        // characters.
                                        if (curSelection == spanEnd && mEditor != null && mEditor.getText().length() != RichEditor.mMaxCharSize) {
                                            s.replace(spanStart, spanEnd, "");
                                        }
                                        // A change start of 0 or past the text end gets no
                                        // newline.
                                        if (s.length() >= repStart && repStart != 0)
                                                s.insert(repStart, "\n");

                                        // Example: cursor 9, text[9] 'x', text[10] U+FFFC: "\n"
                                        // goes in at 10 so the image starts a line.
                                        if (s.length() > curSelection + 1 && s.charAt(curSelection + 1) == '\uFFFC' && s.charAt(curSelection) != '\n')
                                            s.insert(curSelection + 1, "\n");

                                    }
                                }


                            } else{
                                // Any other insertion collapses the selection to its larger end.
                                proxy.setSelection( proxy.getSelectionStart() >= proxy.getSelectionEnd() ?
                                        proxy.getSelectionStart():proxy.getSelectionEnd());
                            }

                        }
                    }
                }
            }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        // Saved before curSelection and repStart are overwritten, so they describe the previous
        // edit.
        int initialSel = repStart;
        int finalSel = curSelection;
        beforeText = s.subSequence(start, start+count);

        // A net loss of one character, or empty text, counts as a backspace unless the editor
        // flagged an image delete. The flag is cleared right after, so it covers one edit only.
        // Example: count 1 and after 0 counts; replacing two characters with one also counts.
        if (count - after == 1 || s.length() == 0) {
            if(!RichEditor.isFromImageDelete)
                mIsBackspace = true;
            else
                mIsBackspace = false;
        } else {
            mIsBackspace = false;
        }
        RichEditor.isFromImageDelete = false;

        int lineStart=0, lineEnd=0;

        Layout layout = proxy.getLayout();
        // Without a layout both bounds stay 0, so the span checks below look at the start of the
        // text.
        if(layout != null) {
            line = getCurrentCursorLine();
            lineStart=layout.getLineStart(line);
            lineEnd=layout.getLineEnd(line);
        }

        curSelection = proxy.getSelectionStart();

        // Undo data is captured at the first deletion after typing, at the first typing after
        // deletion, whenever the editor is not undoable, or when the cursor is before the last
        // change start.
        if(mIsBackspace && s.length() > 0 && (mFirstBackspace || !mEditor.getUndoable())) {
            mFirstBackspace = false;
            mFirstAddition = true;
            mEditor.updateUndoData(0, curSelection);
        } else if(!mIsBackspace && (mFirstAddition || !mEditor.getUndoable() || repStart > curSelection)) {
            mFirstBackspace = true;
            mFirstAddition = false;
            mEditor.updateUndoData(0, curSelection);
        } else if (s.length() == 0 && initialSel == 0 && finalSel == 1) {
            mFirstBackspace = true;
            mFirstAddition = false;
            mEditor.updateUndoData(-1, 0);
        }

        ClickableSpanType[] spans = proxy.getEditableText().getSpans(lineStart, lineEnd, ClickableSpanType.class);
        // spansNext looks at the character after the line; spansPrev at the one two before the
        // line start, just before the previous line's break.
        ClickableSpanType[] spansNext = proxy.getEditableText().getSpans(lineEnd, lineEnd+1, ClickableSpanType.class);
        ClickableSpanType[] spansPrev = proxy.getEditableText().getSpans(lineStart-2, lineStart-1, ClickableSpanType.class);

        if(spans.length > 0) {
            isIMgSpan = true;
        } else {
            isIMgSpan = false;
        }

        if(curSelection == lineStart) {
            isBeforeLine = true;
        } else {
            isBeforeLine = false;
        }

        // Example: text "ab\n" (length 3) with cursor 2 gives true.
        if((curSelection+1) == s.length() && s.charAt(curSelection) == '\n') {
            isLastLine = true;
        } else {
            isLastLine = false;
        }

        if(spansNext.length > 0 && spansPrev.length > 0) {
            isMiddle = true;
        } else {
            isMiddle = false;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
            // repStart and replacedText are read by afterTextChanged; for start 4 and count 2,
            // replacedText holds characters 4 and 5.
            repStart = start ;
            if (s != null)  {
                replacedText = s.subSequence(start, start + count);
            }
    }

    /**
     * Holds the editor weakly, so a pending post does not keep it reachable; if it is gone, run
     * does nothing.
     */
    private static final class EditorButtonRunnable implements Runnable {
        private final WeakReference<RichEditor> mRichEditor;

        protected EditorButtonRunnable(RichEditor richEditor) {
            mRichEditor = new WeakReference<>(richEditor);
        }

        @Override
        public void run() {

            final RichEditor editor = mRichEditor.get();

            // The buttons come back only while the editor holds fewer than 10 images.
            if (editor != null &&  (editor.mContentLimitListner.getImageCount() < 10)) {
                editor.mContentLimitListner.setEnableImageButton(true);
                editor.mContentLimitListner.setEnableDrawButton(true);
            }
        }
    }
}
