package com.samsung.android.webview.reflection;

import android.view.inputmethod.InputMethodManager;

/**
 * InputMethodManager members that only some platforms have.
 */
public class SplInputMethodManager {
    private static final String CLASS_NAME = "android.view.inputmethod.InputMethodManager";

    /**
     * Whether the soft input panel is on screen.
     */
    public static boolean IsInputMethodShown(InputMethodManager imm) throws FallbackException {
        return (Boolean) SplFeature.invoke(CLASS_NAME, imm, "isInputMethodShown", new Class<?>[0]);
    }
}
