package com.samsung.android.sdk.multiwindow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

/**
 * Stand-in for the activity helper of Samsung's multi-window SDK, which tells an activity how it
 * is shown: full screen, in a split zone, or as a scaled pop-up. It answers from stock Android's
 * own multi-window state: a split window counts as multi-window, stock Android has no scaled
 * pop-ups and no zones, and the window's bounds come from the window manager. Mode and size
 * changes reach the state listener from the layout of the activity's window.
 */
public class SMultiWindowActivity {

    /** Told when the window enters or leaves multi-window, changes zone or changes size. */
    public interface StateChangeListener {
        void onModeChanged(boolean isMultiWindow);

        void onZoneChanged(int zone);

        void onSizeChanged(Rect rect);
    }

    /** Asked when the user closes the window with the multi-window controls; true if handled. */
    public interface ExitListener {
        boolean onWindowExit();
    }

    private final Activity mActivity;
    private StateChangeListener mStateChangeListener;
    private boolean mLastMultiWindow;
    private final Rect mLastRect = new Rect();

    private final View.OnLayoutChangeListener mLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                int oldTop, int oldRight, int oldBottom) {
            StateChangeListener listener = mStateChangeListener;
            if (listener == null) {
                return;
            }
            boolean multiWindow = isMultiWindow();
            if (multiWindow != mLastMultiWindow) {
                mLastMultiWindow = multiWindow;
                listener.onModeChanged(multiWindow);
            }
            Rect rect = getRectInfo();
            if (!rect.equals(mLastRect)) {
                mLastRect.set(rect);
                listener.onSizeChanged(rect);
            }
        }
    };

    public SMultiWindowActivity(Activity activity) {
        mActivity = activity;
    }

    public boolean isMultiWindow() {
        return mActivity.isInMultiWindowMode();
    }

    /** True when the window is neither split nor a pop-up. */
    public boolean isNormalWindow() {
        return !isMultiWindow() && !isScaleWindow();
    }

    /** Whether the window is a scaled pop-up: stock Android has none. */
    public boolean isScaleWindow() {
        return false;
    }

    /** The window's bounds on the screen. */
    public Rect getRectInfo() {
        return mActivity.getWindowManager().getCurrentWindowMetrics().getBounds();
    }

    public void setStateChangeListener(StateChangeListener listener) {
        View decor = mActivity.getWindow().getDecorView();
        decor.removeOnLayoutChangeListener(mLayoutListener);
        mStateChangeListener = listener;
        if (listener != null) {
            mLastMultiWindow = isMultiWindow();
            mLastRect.set(getRectInfo());
            decor.addOnLayoutChangeListener(mLayoutListener);
        }
    }

    /** Stock Android's windows have no multi-window close control, so the listener is not asked. */
    public void setExitListener(ExitListener listener) {
    }

    /**
     * Marks an intent to start in the given multi-window style and bounds. Stock Android starts
     * activities in the launcher's window mode, so the intent stays as it is.
     */
    public static void makeMultiWindowIntent(Intent intent, int style, Rect bounds) {
    }
}
