/*
 * Holds one clipboard item for the proxy: a format code, the main content and an optional
 * plain-text form. The format starts at -1 and both texts start null until set.
 */
package com.samsung.android.app.memo.control.core.clipboardproxy;

public class ClipProxyData {
    private int format = -1;
    private CharSequence data = null;
    private CharSequence plainText = null;

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public CharSequence getData() {
        return data;
    }

    public CharSequence getPlainText() {
        return plainText;
    }

    public void setData(CharSequence data) {
        this.data = data;
    }

    public void setPlainText(CharSequence plainText) {
        this.plainText = plainText;
    }
}
