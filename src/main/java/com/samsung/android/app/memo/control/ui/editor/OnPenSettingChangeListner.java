/*
 * Callbacks for pen size, color, eraser size and clear-all changes.
 */
package com.samsung.android.app.memo.control.ui.editor;

interface OnPenSettingChangeListner {
    void onPenSizeChange(float size);

    void onColorChange(String string);

    void clearAll();

    void setEraserSize(float size);
}
