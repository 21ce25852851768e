/*
 * Callbacks a RichEditor uses to report copy and paste to a clipboard handler, which onInit first
 * binds to a context and editor.
 */
package com.samsung.android.app.memo.uiwidget;

import android.content.Context;

import com.samsung.android.app.memo.clipboardproxy.ClipProxyData;

/**
 * <code>ClipboardService</code> designed to interact with <code>RichEditor</code>.
 */

public interface ClipboardService {

    void onInit(Context context, RichEditor editor);

    void onTextCopy(CharSequence text);

    void onTextPaste(CharSequence pastedTest, int start, int end);

    void onTextPaste(ClipProxyData data, CharSequence pastedTest, int start, int end);
}
