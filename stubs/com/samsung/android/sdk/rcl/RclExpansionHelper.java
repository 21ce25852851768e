package com.samsung.android.sdk.rcl;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Stand-in for the expansion helper of Samsung's RCL library: a view of an expansion fragment
 * hands it its touches, and a vertical drag then resizes the fragment's container. Letting go
 * expands or collapses, by the flick's direction or else by whether the drag passed half way; a
 * flick down while collapsed closes the fragment (see RclExpansionFragment). While locked, the
 * helper takes no touches.
 */
public class RclExpansionHelper {

    private final RclExpansionFragment mFragment;
    private boolean mLocked;
    private VelocityTracker mVelocityTracker;
    private float mDownY;
    private int mStartHeight;
    private boolean mDragging;

    RclExpansionHelper(RclExpansionFragment fragment) {
        mFragment = fragment;
    }

    public void lock() {
        mLocked = true;
    }

    public void unlock() {
        mLocked = false;
    }

    /** Takes a touch of the fragment's view; true when the helper uses the gesture. */
    public boolean onTouchEvent(MotionEvent event) {
        View container = mFragment.findContainer();
        if (mLocked || container == null) {
            return false;
        }
        ViewConfiguration config = ViewConfiguration.get(container.getContext());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getRawY();
                mStartHeight = container.getHeight();
                mDragging = false;
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                }
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mVelocityTracker == null) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                float dy = mDownY - event.getRawY();
                if (!mDragging && Math.abs(dy) > config.getScaledTouchSlop()) {
                    mDragging = true;
                }
                if (mDragging) {
                    mFragment.dragTo(container, mStartHeight + (int) dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mVelocityTracker == null) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getYVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                if (!mDragging) {
                    return false;
                }
                mDragging = false;
                int minFling = config.getScaledMinimumFlingVelocity();
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    mFragment.settle(mFragment.isExpanded());
                } else if (velocity > minFling && container.getHeight() <= mStartHeight) {
                    mFragment.flickDown();
                } else if (Math.abs(velocity) > minFling) {
                    mFragment.settle(velocity < 0);
                } else {
                    int min = mFragment.heightFor(container, false);
                    int max = mFragment.heightFor(container, true);
                    mFragment.settle(container.getHeight() > (min + max) / 2);
                }
                return true;
            default:
                return false;
        }
    }
}
