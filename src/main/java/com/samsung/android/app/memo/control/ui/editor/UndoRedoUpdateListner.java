/*
 * Callback with two setters that turn undo and redo availability on or off.
 */
package com.samsung.android.app.memo.control.ui.editor;

interface UndoRedoUpdateListner {
    void setEnableUndo(boolean enable);

    void setEnableRedo(boolean enable);
}
