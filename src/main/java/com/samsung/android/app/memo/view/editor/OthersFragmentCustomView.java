/*
 * Root layout of the app chooser sheet, and it decides who handles the touches that reach it. In
 * full-screen mode, or while no RclExpansionHelper is set, events get the normal LinearLayout
 * handling. Otherwise each event goes to the helper, and the helper's return value becomes the
 * result. The setters only store state for these later calls.
 */
package com.samsung.android.app.memo.view.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.sdk.rcl.RclExpansionHelper;

public class OthersFragmentCustomView extends LinearLayout{
    private static final String TAG = OthersFragmentCustomView.class.getSimpleName();

    private boolean mIsFullScreenMode = false;
    private RclExpansionHelper mExpansionHelper;
    private boolean mIsEnableResizeHelper;
    private float actionDownX = 0;
    private float actionDownY = 0;

    private int mFirstVisibleItem = 0;
    private int mVisibleItemCount = 0;

    public OthersFragmentCustomView(final Context context) {
        super(context);
    }

    public OthersFragmentCustomView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public OthersFragmentCustomView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OthersFragmentCustomView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * While full-screen mode is on, onTouchEvent bypasses the expansion helper.
     */
    public void setFullScreenMode(final boolean isFullScreenMode) {
        this.mIsFullScreenMode = isFullScreenMode;
    }

    public void setVisibleItem(final int firstVisibleItem, final int visibleItemCount) {
        this.mFirstVisibleItem = firstVisibleItem;
        this.mVisibleItemCount = visibleItemCount;
    }

    /**
     * The helper stays null until it is set here, and onTouchEvent falls back to default handling
     * meanwhile.
     */
    public void setExpansionHelper(final RclExpansionHelper helper) {
        this.mExpansionHelper = helper;
    }

    public void enableResizeHelper(final boolean isEnable) {
        this.mIsEnableResizeHelper = isEnable;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        Logger.d(TAG, "onTouchEvent(), action : " + event.getAction());
        // Full-screen mode is checked first and helper presence second. For example, with a helper
        // set and full-screen mode off, a move event goes to the helper.
        return mIsFullScreenMode? super.onTouchEvent(event) : (mExpansionHelper != null)? mExpansionHelper.onTouchEvent(event) : super.onTouchEvent(event);
    }
}
