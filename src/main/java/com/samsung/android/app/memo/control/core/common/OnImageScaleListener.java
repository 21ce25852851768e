/*
 * Declares onScale, a callback that receives an image scale factor as a float.
 */
package com.samsung.android.app.memo.control.core.common;

public interface OnImageScaleListener {
    public void onScale(float factor);
}
