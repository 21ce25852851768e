/*
 * A ViewPager whose swiping can be turned off with setPagingDisabled. While disabled, both touch
 * hooks return false without passing the event to ViewPager. An IllegalArgumentException thrown by
 * ViewPager's own touch handling is caught, its stack trace printed, and the event reported as not
 * handled.
 */
package com.samsung.android.app.memo.view.editor;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class AttachViewPager extends ViewPager {
    private static final String TAG = "AttachViewPager";

    /**
     * Read on every touch; false by default, so paging works until it is set.
     */
    private boolean mPagingDisabled = false;

    public AttachViewPager(Context context) {
        super(context);
    }

    public AttachViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        try {
            if (!mPagingDisabled)
                result = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        try {
            if (!mPagingDisabled) {
                result = super.onTouchEvent(ev);
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public void setPagingDisabled(boolean disabled) {
        mPagingDisabled = disabled;
    }


}
