/*
 * Declares onEvent, a single callback with no arguments and no return value.
 */
package com.samsung.android.app.memo.control.core.common;

public interface OnEventListener {
	void onEvent();	
}
