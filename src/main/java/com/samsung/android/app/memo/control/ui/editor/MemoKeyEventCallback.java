package com.samsung.android.app.memo.control.ui.editor;

import android.view.KeyEvent;

/**
 * Key events that an activity hands on to the memo fragment it hosts (the list or the editor).
 * Each method returns true when the fragment has consumed the event.
 */
public interface MemoKeyEventCallback {
    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyUp(int keyCode, KeyEvent event);

    boolean onKeyLongPress(int keyCode, KeyEvent event);
}
