/*
 * Watches edits in a RichEditor and inserts newlines so that image spans of ClickableSpanType
 * (stored as the object replacement character 0xfffc) keep a line of their own. TextWatcher calls
 * beforeTextChanged, onTextChanged and afterTextChanged in that order for each edit. The first
 * call records the cursor line, the selection, whether the edit is a one-character deletion, and
 * whether that line or its neighbours hold a span. The second records the change start and the
 * inserted text. The third uses this shared state. The newlines it inserts start nested edits, and
 * these overwrite the same fields. It also records undo points on the editor and may disable the
 * toolbar insert button.
 */
package com.samsung.android.app.memo.uiwidget;

import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;

class AddNewLineFilter implements TextWatcher {

    private EditText proxy;
    private boolean isLastLine = false;
    private boolean isMiddle = false;

    private int curSelection;
    private int spanStart;
    private int spanEnd;
    private int line;
    private int repStart;
    private boolean isIMgSpan;
    private boolean isBeforeLine;
    private boolean mIsBackspace;
    private RichEditor mEditor;
    private boolean mFirstBackspace = true;
    private boolean mFirstAddition = false;
    private CharSequence replacedText;
    private CharSequence beforeText;

    public AddNewLineFilter(EditText editText) {
        proxy = editText;
        // The cast requires the watched EditText to be a RichEditor, or construction throws
        // ClassCastException.
        mEditor = (RichEditor) editText;
    }

    /**
     * Returns the layout line of the current selection start.
     *
     * @return the line of the current selection start, or -1 if unknown
     */
    public int getCurrentCursorLine() {
        int selectionStartPos = Selection.getSelectionStart(proxy.getText());
        Layout layout = proxy.getLayout();
        // The layout is null until the view has been laid out, and the selection is -1 when there
        // is no cursor; either case gives -1.
        int result = (layout != null && selectionStartPos != -1) ? layout.getLineForOffset(selectionStartPos) : -1;
        return result;
    }

    @Override
    public void afterTextChanged(Editable s) {

        // The toolbar is a static view on RichEditor, so every editor instance toggles the same
        // button.
        View toolbarView = RichEditor.mToolbarView;
        if (s != null) {
            if(toolbarView!=null){
                if (toolbarView.findViewById(R.id.btn_insert) != null){

                    // Insert is disabled when isNoOutgoingCall() is false or isUPSM() returns 1;
                    // otherwise its enabled state is left as it was.
                    if(!Utils.isNoOutgoingCall()){
                        toolbarView.findViewById(R.id.btn_insert).setEnabled(false);
                    }else if(Utils.isUPSM() == 1){
                        toolbarView.findViewById(R.id.btn_insert).setEnabled(false);
                    }
                }
            }
            // beforeText and replacedText come from the two earlier callbacks of this edit. Any
            // length difference between the removed and inserted text marks the editor as
            // undoable.
            if(replacedText.length() - beforeText.length() != 0){
                mEditor.setUndoable(true);
            }
            if (!mIsBackspace) { // key is added
                if(replacedText.length() >= beforeText.length()){
                    // chg is the part of the inserted text that goes beyond the removed length;
                    // for example, replacing "a" with "ab" gives "b".
                    CharSequence chg = replacedText.subSequence(beforeText
                            .length(), replacedText.length());
                    // A change that starts with a newline (char 10) already separates the text, so
                    // no extra line is added.
                    if (chg.length() > 0 && chg.charAt(0) == 10) {
                        return;
                    }
                    // Before the edit, the cursor line held an image span.
                    if (isIMgSpan) {
                        if (line != -1 && proxy.getLayout() != null) {
                            curSelection = proxy.getSelectionStart();
                            try {
                                int lineStart = proxy.getLayout()
                                    .getLineStart(line);
                                int lineEnd = proxy.getLayout().getLineEnd(
                                        line);
                                ClickableSpanType[] spans = proxy
                                    .getEditableText().getSpans(lineStart,
                                            lineEnd, ClickableSpanType.class);
                                // The first span on the line gives the image bounds. If there is
                                // none, spanStart falls back to the cursor, which sends control
                                // into the before-image branch below.
                                if (spans.length > 0) {
                                    spanStart = proxy.getEditableText()
                                        .getSpanStart(spans[0]);
                                    spanEnd = proxy.getEditableText()
                                        .getSpanEnd(spans[0]);
                                } else {
                                    spanStart = curSelection;
                                }
                            } catch (IndexOutOfBoundsException e) {
                                Logger.e("AddNewLineFilter", "afterTextChanged ",e);
                            }
                            // The typed text landed in front of the image. For example, with the
                            // cursor at 5 and the image at 5, a newline goes in at 5 and the
                            // cursor is set back to 5, so the image moves down and the cursor
                            // stays after the typed text.
                            if (curSelection <= spanStart) {
                                s.insert(curSelection, "\n");
                                proxy.setSelection(curSelection);
                            } else if (curSelection > spanStart) {
                                // Removes the span's range only when the cursor sits exactly at
                                // its end and the editor is not at RichEditor.mMaxCharSize.
                                if (curSelection == spanEnd && mEditor != null
                                        && mEditor.getText().length() != RichEditor.mMaxCharSize) {
                                    s.replace(spanStart, spanEnd, "");
                                }
                                // A newline goes in at the change start so that the typed text is
                                // split from the image before it; a start of 0 is skipped because
                                // nothing precedes it.
                                if (s.length() >= repStart && repStart != 0) {
                                    s.insert(repStart, "\n");
                                }

                                // An image right after the next character, with no newline at the
                                // cursor, gets a newline in front of it.
                                if (s.length() > curSelection+1 &&
                                        s.charAt(curSelection+1) == 0xfffc
                                        && s.charAt(curSelection)!='\n') {
                                    s.insert(curSelection+1, "\n");
                                }
                            }
                        }
                    } else {
                        // With no image nearby, the selection collapses to its larger end.
                        int selStart = proxy.getSelectionStart();
                        int selEnd = proxy.getSelectionEnd();
                        proxy.setSelection((selStart >= selEnd) ? proxy
                                .getSelectionStart() : proxy.getSelectionEnd());
                    }
                }
            }else { // key is deleted

                if (isIMgSpan) {

                    // Deletion on an image line: the span bounds are found the same way as in the
                    // insert branch.
                    curSelection = proxy.getSelectionStart();
                    try {
                    int lineStart = proxy.getLayout().getLineStart(line);
                    int lineEnd = proxy.getLayout().getLineEnd(line);
                    ClickableSpanType[] spans = proxy.getEditableText().getSpans(lineStart,lineEnd, ClickableSpanType.class);
                    if(spans.length > 0){
                        spanStart = proxy.getEditableText().getSpanStart(spans[0]);
                        spanEnd = proxy.getEditableText().getSpanEnd(spans[0]);
                    }else{
                        spanStart = curSelection;
                        // No span on this line and a newline at the cursor: another newline is
                        // inserted and a DEL key press and release are dispatched. These re-enter
                        // this watcher as new edits, so the method returns at once.
                        if(s.length() > curSelection && s.charAt(curSelection) == '\n'){
                            s.insert(curSelection, "\n");
                            proxy.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
                            proxy.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0));
                            return;
                        }
                    }
                    } catch (IndexOutOfBoundsException e) {
                        Logger.e("AddNewLineFilter", "afterTextChanged ",e);
                    }
                    // When the deletion left an image directly at the cursor, and neither the
                    // cursor nor the span is at offset 0, a newline is restored so the image stays
                    // off the joined line.
                    if (curSelection <= spanStart) {
                        if (s.length() > curSelection
                                && s.charAt(curSelection) == 0xfffc
                                && spanStart != 0 && curSelection != 0) {
                            s.insert(curSelection, "\n");
                        }
                        proxy.setSelection(curSelection);

                    }else{
                        s.insert(repStart, "\n");
                    }
                }else{
                    // If the deleted character was at the start of the line and the layout still
                    // reports that same line, the check moves to the previous line, where the text
                    // may have joined an image.
                    int lineTemp = getCurrentCursorLine();
                    if(isBeforeLine && line == lineTemp){
                        lineTemp--;
                    }
                    if (lineTemp != -1 && proxy.getLayout() != null) {
                        int lineStart = proxy.getLayout().getLineStart(lineTemp);
                        int lineEnd = proxy.getLayout().getLineEnd(lineTemp);
                        ClickableSpanType[] spans = proxy.getEditableText()
                                .getSpans(lineStart, lineEnd,
                                        ClickableSpanType.class);
                        if (spans.length > 0) {
                            spanEnd = proxy.getEditableText().getSpanEnd(spans[0]);
                            curSelection = proxy.getSelectionStart();
                            if(!isLastLine &&
                                    ((curSelection == s.length()) || s.charAt(curSelection) != '\n')
                                    || isMiddle){
                                isLastLine = false;
                                isMiddle = false;
                            }
                            // After a deletion that pulls text up against the end of an image, a
                            // newline is inserted at the cursor. It is skipped at offset 0, at the
                            // end of the text, or when a newline is already there. Resetting the
                            // selection keeps the cursor before that newline.
                            if ((curSelection >= spanEnd) && curSelection < s.length() &&
                                    curSelection != 0 && s.charAt(curSelection) != '\n') {
                                s.insert(curSelection, "\n");
                            }
                            proxy.setSelection(curSelection);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        // Snapshots the change start and cursor of the previous edit before this call overwrites
        // them.
        int initialSel = repStart;
        int finalSel = curSelection;
        beforeText = s.subSequence(start, start + count);
        // An edit counts as a backspace when the text shrinks by exactly one character (for
        // example count 1, after 0) or the text is empty. Edits flagged by
        // RichEditor.isFromImageDelete do not count, and the flag is consumed here.
        if (((count - after) == 1 || s.length() == 0) && !RichEditor.isFromImageDelete) {
            mIsBackspace = true;
        } else {
            mIsBackspace = false;
        }
        RichEditor.isFromImageDelete = false;
        line = getCurrentCursorLine();
        if (line != -1) {
            curSelection = proxy.getSelectionStart();
            int lineStart = proxy.getLayout().getLineStart(line);
            int lineEnd = proxy.getLayout().getLineEnd(line);

            // An undo point is recorded at the first backspace after typing, at the first addition
            // after deleting, whenever the editor is not undoable, or when typing starts before
            // the earlier change start. Switching between typing and deleting therefore opens a
            // new undo step.
            if (mIsBackspace && s.length() > 0 && (mFirstBackspace ||  !mEditor.getUndoable())) {
                mFirstBackspace = false;
                mFirstAddition = true;
                mEditor.updateUndoData(0, curSelection);
            }else if (!mIsBackspace && (mFirstAddition || !mEditor.getUndoable() || repStart > curSelection)) {
                mFirstBackspace = true;
                mFirstAddition = false;
                mEditor.updateUndoData(0, curSelection);
            }else if (s.length() == 0 && initialSel == 0 && finalSel == 1){
                mFirstBackspace = true;
                mFirstAddition = false;
                mEditor.updateUndoData(-1, 0);
            }

            // Looks for spans on the cursor line, just past its end, and on the range two to one
            // characters before its start. Spans both after and before the line mark it as between
            // two images.
            ClickableSpanType[] spans = proxy.getEditableText().getSpans(
                    lineStart, lineEnd, ClickableSpanType.class);
            ClickableSpanType[] spansNext = proxy.getEditableText().getSpans(
                    lineEnd, lineEnd + 1, ClickableSpanType.class);
            ClickableSpanType[] spansPrev = proxy.getEditableText().getSpans(
                    lineStart - 2, lineStart - 1, ClickableSpanType.class);
            if (spans.length > 0){
                isIMgSpan = true;
            }else {
                isIMgSpan =false;
            }
            if(curSelection == lineStart){
                isBeforeLine = true;
            }else{
                isBeforeLine = false;
            }
            // The index is inside the text because curSelection + 1 equals the length; this marks
            // the cursor as sitting on the final newline.
            if(curSelection+1 == s.length() && s.charAt(curSelection) == '\n'){
                isLastLine = true;
            }else{
                isLastLine = false;
            }
            if (spansNext.length > 0 && spansPrev.length > 0){
                isMiddle = true;
            }else{
                isMiddle = false;
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Stores the change start and the inserted text for afterTextChanged; beforeText holds the
        // text that was removed.
        repStart = start;
        replacedText = s.subSequence(start, start + count);
    }
}
