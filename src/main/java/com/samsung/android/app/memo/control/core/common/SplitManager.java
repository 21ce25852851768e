/*
 * Lays out a left pane, a right pane and a draggable split bar inside a LinearLayout by setting
 * the left view's width and start margin and the bar's margin from a percentage of a reference
 * width. The percentage mXPer and pixel position mSplitX are static, so every instance shares them
 * and they outlive a single manager. Drag offsets go through UpdateSplitPosition, which clamps the
 * percentage and calls refreshLayouts. setSplitMode switches mode either at once or through one
 * delayed Runnable. refreshLayouts also reports an editor image scale to the registered listener,
 * and saveSplitPosition stores mSplitX in the default shared preferences.
 */
package com.samsung.android.app.memo.control.core.common;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.R;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;

/**
 * Class for getting the position of the handler & it is also
 * used for animating the views based on the user touch.
 */
public class SplitManager {

    // Fields
    private View mLeftView = null;

    private View mRightView = null;

    private View mSplitBar = null;

    /**
     * Lower bound of the split percentage: below it isCollapsed is true, and UpdateSplitPosition
     * snaps further shrinking down to 2%.
     */
    public int mMinXPer = 8;

    /**
     * Upper bound, in percent, that UpdateSplitPosition clamps the left pane to.
     */
    private int mMaxXPer = 66;

    /**
     * Static and non-final, so shared by every instance; SplitPositionInit applies it only when
     * called with true.
     */
    private static float SPLITBAR_DEFAULT_POSITION_PERCENT_LANDSCAPE = 45;

    public static final int SPLIT_MODE_LEFT_ONLY = 0;

    public static final int SPLIT_MODE_NONE = -1;

    public static final int SPLIT_MODE_RIGHT_ONLY = 1;

    public static final int SPLIT_MODE_SPLITED = 2;

    /**
     * For SPLIT_MODE_NONE, refreshLayouts changes nothing and returns false until setSplitMode
     * sets a real mode.
     */
    private int mSplitMode = SPLIT_MODE_NONE;

    private static int mSplitX;

    /**
     * Starts at 0, so the first constructor finds the split collapsed and resets it to the default
     * percentage.
     */
    private static float mXPer;

    /**
     * Percentage from the previous drag step, compared with the new one to tell whether a drag
     * below mMinXPer is shrinking the pane.
     */
    private static float mXPerPrev;

    private int mWidth;

    private int mX;

    private boolean mUseSplitMode = true;

    /**
     * True while an animated mode change is pending, so a second animated request only records the
     * new mode.
     */
    private boolean mOnAnimate = false;

    private boolean mIsAnimationEnable = true;

    private static final int SPLIT_BAR_MIN_X = 10; // dp

    private static final int SPLIT_BAR_MARGIN = 11; // dp

    private static final int ANIMATION_DELAY = 10;

    private int mMinX;

    private final String TAG = "SplitManager";

    private float mDensity = 1;

    private int mSplitBarMargin;

    /**
     * Start margin that the posted animation step applies; it is set only for
     * SPLIT_MODE_RIGHT_ONLY and otherwise keeps its last value.
     */
    private int mEndX;

    private int marginLR;

    Main mMainActivity;

    private OnImageScaleListener onEditorWidthChanged;

    /**
     * Without an activity the density stays 1, so the dp constants are used as pixels; at density
     * 2, mMinX is 20 px and mSplitBarMargin is 22 px.
     */
    public SplitManager(final View left_view, final View right_view, final View dragView, Main mainActivity) {
        mLeftView = left_view;
        mRightView = right_view;
        mSplitBar = dragView;
        mMainActivity = mainActivity;
        if (mMainActivity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            mDensity = dm.density;
        }
        mMinX = Math.round(SPLIT_BAR_MIN_X * mDensity);
        mWidth = Math.round(Utils.getScreenWidth());
        mSplitBarMargin = Math.round(SPLIT_BAR_MARGIN * mDensity);
        marginLR = (int) Math.ceil(Utils.getDimension(R.dimen.edit_margin_left))
                + (int) Math.ceil(Utils.getDimension(R.dimen.edit_padding_left))
                + (int) Math.ceil(Utils.getDimension(R.dimen.edit_margin_right));

        if (isCollapsed()) {
            SplitPositionInit(true);
        }
    }

    public void setOnEditorWidthChanged(OnImageScaleListener onEditorWidthChanged1) {
        onEditorWidthChanged = onEditorWidthChanged1;
    }

    public void SplitPositionInit(boolean portrait) {
        if (portrait)
            mXPer = SPLITBAR_DEFAULT_POSITION_PERCENT_LANDSCAPE;
    }

    public void setWidth(int width) {
        // A zero width would make the percentage division in UpdateSplitPosition non-finite, so it
        // is replaced by 1.
        if (width == 0) {
            width = 1;
            android.util.Log.d(TAG, "width is Zero. So width set to 1");
        }
        this.mWidth = width;
        android.util.Log.d(TAG, "setWidth width=" + width + "mMinXPer=" + mMinXPer);
    }

    public void setAnimationEnable(boolean enable) {
        this.mIsAnimationEnable = enable;
    }

    public void setUseSplitMode(boolean b) {
        mUseSplitMode = b;
        if (mUseSplitMode) {
            // In split mode the right view fills the remaining space; otherwise it gets the full
            // reference width, and UpdateSplitPosition(0) then reapplies the stored percentage.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            mRightView.setLayoutParams(lp);
        } else {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            mRightView.setLayoutParams(lp);
        }
        UpdateSplitPosition(0);
        android.util.Log.d(TAG, "setUseSplitMode usesplitMode=" + mUseSplitMode + " mWidth=" + mWidth);
    }

    public int getSplitMode() {
        return mSplitMode;
    }

    public static float getSplitPosition() {
        return mXPer;
    }

    public static int getSplitX() {
        return mSplitX;
    }

    public boolean getAnimationEnable() {
        return mIsAnimationEnable;
    }

    public int getXpositon() {
        return mSplitX;
    }

    /**
     * Adds a pixel drag offset to the stored split, recomputes the percentage and relayouts,
     * returning whether refreshLayouts ran; e.g. mWidth 1000, mXPer 45 and width 30 give mSplitX
     * 480 and mXPer 48.
     */
    public boolean UpdateSplitPosition(int width) {
        boolean ret = false;
        mSplitX = (int) (mWidth * mXPer / 100f) + width;
        // Very small positions relayout without changing the percentage; positions past mWidth, or
        // any mode other than SPLIT_MODE_SPLITED, change nothing and return false.
        if (mSplitX < mMinX) {
            ret = refreshLayouts();
        } else if (mSplitX <= mWidth && mSplitMode == SPLIT_MODE_SPLITED) {
            mXPer = (float) ((float) mSplitX * 100.0 / (float) mWidth);

            if (mXPer > mMaxXPer) {
                mXPer = mMaxXPer;
            }

            // Below the minimum, a drag that is not shrinking is remembered and ignored, while a
            // shrinking one snaps to 2%; e.g. a previous 7 and a new 6 become 2.
            if (mXPer < mMinXPer) {
                if (!(mXPer < mXPerPrev)) {
                    mXPerPrev = mXPer;
                    return ret;
                } else {
                    mXPer = 2.0f;
                }
            }
            mXPerPrev = mXPer;
            ret = refreshLayouts();
        }
        return ret;
    }

    public void saveSplitPosition() {
        if (mMainActivity != null) {
            SharedPreferences.Editor editPrefs = PreferenceManager.getDefaultSharedPreferences(mMainActivity).edit();
            editPrefs.putInt("pref_key_splitbar_position", mSplitX);
            editPrefs.commit();
        }
    }

    public boolean setSplitMode(int mode, boolean animate) {
        boolean ret = false;
        android.util.Log.d(TAG, "setSplitMode pre mode=" + mSplitMode + " new mode=" + mode + " withAnimation=" + animate);
        // The mode is stored before the animation check, so a request that arrives while an
        // animation is pending still takes effect when the posted step calls refreshLayouts.
        if (mode != mSplitMode) {
            mSplitMode = mode;
            if (animate == true && mIsAnimationEnable == true) {
                if (!mOnAnimate) {
                    mOnAnimate = true;
                    mSplitBar.setVisibility(View.GONE);
                    if (mSplitMode == SPLIT_MODE_RIGHT_ONLY) {
                        // The target margin moves the left pane fully off-screen: 1000 px at 45%
                        // gives -450, or -1000 without split mode.
                        mEndX = mUseSplitMode ? -(int) (mWidth * mXPer / 100f) : -mWidth;
                    }
                    ret = animationLayout();
                }
            } else {
                mOnAnimate = false;
                ret = refreshLayouts();
            }
        }
        return ret;
    }

    public boolean refreshLayouts() {
        android.util.Log.i(TAG, "refreshLayouts(), mSplitMode=" + mSplitMode);
        switch (mSplitMode) {
            case SPLIT_MODE_SPLITED:
                // reference width of window
                int startPos = 0;
                // Needs a non-null activity; in multi-window mode the window's left edge is added,
                // so mSplitX is in screen coordinates while the view widths stay window-relative.
                SMultiWindowActivity mMw = mMainActivity.getMultiWindowActivity();
                if (mMw != null) {
                    Rect rect = mMw.getRectInfo();
                    startPos = rect.left;
                }

                mSplitX = (int) (mWidth * mXPer / 100f) + startPos;
                int temp_width = mWidth;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (mWidth * mXPer / 100f), LinearLayout.LayoutParams.MATCH_PARENT);
                lp.setMarginStart(0);
                mLeftView.setLayoutParams(lp);
                mSplitBar.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams lpmargin = (LinearLayout.LayoutParams) mSplitBar.getLayoutParams();
                // The negative margin pulls the bar back over the start of the right pane: 1000 px
                // at 45% with a 22 px margin gives -(550 + 22) = -572.
                lpmargin.setMarginStart(-(temp_width - (int) (mWidth * mXPer / 100f) + mSplitBarMargin));
                mSplitBar.setLayoutParams(lpmargin);

                if (onEditorWidthChanged != null) {
                    // Usable right-pane width divided by the maximum image width, not capped here;
                    // e.g. (1000 - 450 - 22 - 48) / 400 = 1.2.
                    onEditorWidthChanged.onScale((float) ((temp_width - mWidth * mXPer / 100f - mSplitBarMargin - marginLR) / Math.floor(Utils
                            .getDimension(R.dimen.editor_max_image_width))));
                }
                return true;
            case SPLIT_MODE_RIGHT_ONLY:
                int width = mUseSplitMode ? (int) (mWidth * mXPer / 100f) : mWidth;
                // The left view keeps its width but is shifted left by all of it, which leaves
                // only the right view visible.
                int marginLeft = -width;
                lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.setMarginStart(marginLeft);
                mLeftView.setLayoutParams(lp);
                mSplitBar.setVisibility(View.GONE);
                if (onEditorWidthChanged != null) {
                    onEditorWidthChanged.onScale(1.0f);
                }
                return true;
            case SPLIT_MODE_LEFT_ONLY:
                lp = new LinearLayout.LayoutParams(mWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.setMarginStart(0);
                mLeftView.setLayoutParams(lp);
                mLeftView.setBackground(null);
                mSplitBar.setVisibility(View.GONE);
                return true;
        }

        return false;
    }

    /**
     * Posts one step 10 ms later on a Handler bound to the calling thread's Looper, so it must be
     * called on a thread that has one.
     */
    private boolean animationLayout() {
        boolean ret = false;
        if (mOnAnimate) {
            ret = true;
            final Runnable runExpand = new Runnable() {
                @Override
                public void run() {
                    mOnAnimate = false;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mUseSplitMode ? (int) (mWidth * mXPer / 100f) : mWidth,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    // The following refreshLayouts overrides this margin for the split and
                    // left-only modes, which set their own start margin of 0.
                    lp.setMarginStart(mEndX);
                    mLeftView.setLayoutParams(lp);
                    refreshLayouts();
                }
            };
            new Handler().postDelayed(runExpand, ANIMATION_DELAY);
        }
        return ret;
    }

    public boolean isCollapsed() {
        return mXPer < mMinXPer;
    }
    
    /**
     * Same formula as the scale refreshLayouts reports, but capped at 1; right-only and left-only
     * return 1, and any other mode returns 0.
     */
    public float getcurrentScale(){
        float currentScale = 0;
        switch (mSplitMode) {
            case SPLIT_MODE_SPLITED:
                int temp_width = mWidth;
                currentScale = (float) ((temp_width - mWidth * mXPer / 100f - mSplitBarMargin - marginLR) / Math.floor(Utils
                        .getDimension(R.dimen.editor_max_image_width)));
                if (currentScale >= 1.0f) {
                    currentScale = 1f;
                }
                return currentScale;
            case SPLIT_MODE_RIGHT_ONLY:
                return 1.0f;
            case SPLIT_MODE_LEFT_ONLY:
                return 1.0f;
        }
        return 0f;
    }
}
