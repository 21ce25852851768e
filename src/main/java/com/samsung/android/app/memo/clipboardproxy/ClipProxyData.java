/*
 * Holds a clipboard payload and a numeric format code; ClipboardEXProxy writes format 4 as HTML
 * and any other format as plain text.
 */
package com.samsung.android.app.memo.clipboardproxy;

/** Represents the clipboard abstract data */
public class ClipProxyData {
	/**
	 * Stays -1 until a format is set.
	 */
	private int format = -1;
	private CharSequence data = null;

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public CharSequence getData() {
		return data;
	}

	public void setData(CharSequence data) {
		this.data = data;
	}
}
