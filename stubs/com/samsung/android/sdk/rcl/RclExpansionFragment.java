package com.samsung.android.sdk.rcl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the expansion fragment of Samsung's RCL library: a fragment shown in a container
 * that it can grow (expand) and shrink (collapse), as the attach sheet's pages and the web page
 * panel do.
 * <p>
 * enableExpansion names the container and its collapsed and expanded heights (-1: the container's
 * own height when collapsed; when expanded, its parent's height, or the window content's in
 * expansion mode 2). setExpansion animates the container's height, calling onExpansionStart,
 * onExpansionProgress (0 collapsed .. 100 expanded) and onExpansionFinish, and telling the same
 * to the OnExpansionStatusListener: the parent fragment if it is one, else the activity if it is
 * one. An expansion asked for before the view exists runs once it does. The expansion helper
 * lets a view drag the height with a finger; letting go settles it, and a flick down while
 * collapsed closes (onExpansionClose, onClose) when flick-to-close is on.
 * Subclasses give their view in onCreateView2.
 */
public class RclExpansionFragment extends Fragment {

    /** Told of the expansions of the fragment, which is passed as the first argument. */
    public interface OnExpansionStatusListener {
        void onStart(Object fragment, boolean expanded);

        void onProgress(Object fragment, int progress);

        void onFinish(Object fragment, boolean expanded);

        /** The user asked, by dragging, to expand (true) or collapse (false). */
        void onRequest(Object fragment, boolean expand);

        void onClose(Object fragment);
    }

    private static final long DURATION = 300;

    private int mContainerId = View.NO_ID;
    private int mMinHeight = -1;
    private int mMaxHeight = -1;
    private int mExpansionMode = 1;
    private boolean mExpanded;
    private boolean mShownExpanded;
    private int mCollapsedHeight = -1;
    private boolean mFlickToClose = true;
    private ValueAnimator mAnimator;
    private final RclExpansionHelper mHelper = new RclExpansionHelper(this);

    public void enableExpansion(int containerId) {
        enableExpansion(containerId, -1, -1);
    }

    public void enableExpansion(int containerId, int minHeight, int maxHeight) {
        mContainerId = containerId;
        mMinHeight = minHeight;
        mMaxHeight = maxHeight;
    }

    /** 1: the expanded container fills its parent; 2: it fills the window's content. */
    public void setExpansionMode(int mode) {
        mExpansionMode = mode;
    }

    public void setExpansion(boolean expand) {
        if (getView() == null) {
            mExpanded = expand;
        } else if (expand != mExpanded || expand != mShownExpanded) {
            animateTo(expand);
        }
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void enableFlickToClose(boolean enable) {
        mFlickToClose = enable;
    }

    public RclExpansionHelper getExpansionHelper() {
        return mHelper;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = onCreateView2(inflater, container, savedInstanceState);
        if (view != null && mExpanded != mShownExpanded) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null && mExpanded != mShownExpanded) {
                        animateTo(mExpanded);
                    }
                }
            });
        }
        return view;
    }

    /** The fragment's view. */
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    protected void onExpansionStart(boolean expanded) {
    }

    protected void onExpansionProgress(int progress) {
    }

    protected void onExpansionFinish(boolean expanded) {
    }

    protected void onExpansionClose() {
    }

    private OnExpansionStatusListener findListener() {
        Fragment parent = getParentFragment();
        if (parent instanceof OnExpansionStatusListener) {
            return (OnExpansionStatusListener) parent;
        }
        Activity activity = getActivity();
        return activity instanceof OnExpansionStatusListener ? (OnExpansionStatusListener) activity : null;
    }

    View findContainer() {
        Activity activity = getActivity();
        return activity == null || mContainerId == View.NO_ID ? null : activity.findViewById(mContainerId);
    }

    int heightFor(View container, boolean expanded) {
        if (expanded) {
            if (mMaxHeight >= 0) {
                return mMaxHeight;
            }
            View area = mExpansionMode == 2 ? getActivity().findViewById(android.R.id.content)
                    : (View) container.getParent();
            return area != null ? area.getHeight() : container.getHeight();
        }
        if (mMinHeight >= 0) {
            return mMinHeight;
        }
        if (mCollapsedHeight < 0) {
            mCollapsedHeight = container.getHeight();
        }
        return mCollapsedHeight;
    }

    private static void setHeight(View container, int height) {
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        lp.height = height;
        container.setLayoutParams(lp);
    }

    private void reportProgress(int progress) {
        onExpansionProgress(progress);
        OnExpansionStatusListener listener = findListener();
        if (listener != null) {
            listener.onProgress(this, progress);
        }
    }

    /** Animates the container to the expanded or collapsed height. */
    void animateTo(final boolean expand) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mExpanded = expand;
        onExpansionStart(expand);
        OnExpansionStatusListener listener = findListener();
        if (listener != null) {
            listener.onStart(this, expand);
        }
        final View container = findContainer();
        if (container == null) {
            finish(expand);
            return;
        }
        if (!mShownExpanded) {
            heightFor(container, false);
        }
        final int from = container.getHeight();
        final int to = heightFor(container, expand);
        mAnimator = ValueAnimator.ofInt(0, 100);
        mAnimator.setDuration(DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int step = (Integer) animation.getAnimatedValue();
                setHeight(container, from + (to - from) * step / 100);
                reportProgress(expand ? step : 100 - step);
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled) {
                    mAnimator = null;
                    finish(expand);
                }
            }
        });
        mAnimator.start();
    }

    private void finish(boolean expand) {
        mShownExpanded = expand;
        onExpansionFinish(expand);
        OnExpansionStatusListener listener = findListener();
        if (listener != null) {
            listener.onFinish(this, expand);
        }
    }

    /** Sets the container's height from a drag, within its collapsed and expanded heights. */
    void dragTo(View container, int height) {
        if (mAnimator != null) {
            return;
        }
        int min = heightFor(container, false);
        int max = heightFor(container, true);
        int h = Math.max(min, Math.min(max, height));
        setHeight(container, h);
        reportProgress(max > min ? (h - min) * 100 / (max - min) : (mExpanded ? 100 : 0));
    }

    /** Ends a drag: the user asked to expand or collapse. */
    void settle(boolean expand) {
        OnExpansionStatusListener listener = findListener();
        if (listener != null) {
            listener.onRequest(this, expand);
        }
        animateTo(expand);
    }

    /** A flick down while collapsed: closes when flick-to-close is on, else settles collapsed. */
    void flickDown() {
        if (!mFlickToClose || mExpanded) {
            settle(false);
            return;
        }
        onExpansionClose();
        OnExpansionStatusListener listener = findListener();
        if (listener != null) {
            listener.onClose(this);
        }
    }
}
