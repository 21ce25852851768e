/*
 * Callbacks for switching a checked mode, and a text mode with an underline flag.
 */
package com.samsung.android.app.memo.view.editor;

interface StateChangeListner {
    void setCheckedMode(boolean isChecked);

    void setTextMode(boolean isUnderlineOn);
}
