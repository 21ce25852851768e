/*
 * Clipboard contract for the rich editor: set up with a context and editor, it pastes plain text
 * or clip data over a selection range and copies text.
 */
package com.samsung.android.app.memo.view.editor;

import android.content.Context;

import com.samsung.android.app.memo.control.core.clipboardproxy.ClipProxyData;

public interface ClipboardService {

    public void onInit(Context context, RichEditor editor);

    public void onTextPaste(CharSequence srcText, int selectionStart, int selectionEnd);

    public void onTextPaste(ClipProxyData srcData, CharSequence inputString, int st, int en);

    public void onTextCopy(CharSequence task);
}
