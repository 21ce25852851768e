/*
 * Drives a draggable divider between a left pane and the rest of the screen by keeping the divider
 * position as a percentage of the window width. The constructor reads the stored or
 * orientation-default percentage and hooks both split bars to one touch listener. setSplitWidth
 * must then supply the window width, since mWidth stays 0 until it runs. Drags feed pixel deltas
 * into UpdateSplitPosition, which clamps the percentage and calls refreshLayouts to resize the
 * left view, and lifting the finger saves the percentage to default shared preferences. The
 * percentage, activity and pixel position are static, so all instances share them.
 */
package com.samsung.android.app.memo.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.android.app.memo.R;

public class SplitManager {
    // Split
    public static final int SPLIT_MODE_NONE = -1;
    public static final int SPLIT_MODE_LEFT_ONLY = 0;
    public static final int SPLIT_MODE_RIGHT_ONLY = 1;
    public static final int SPLIT_MODE_SPLITED = 2;
    public static final int SPLIT_XPER_NOT_STORED = -1;
    private int mWidth;
    private static int mSplitX;
    private View mLeftView;
    private static float mXPer;
    private static float mXPerPrev;
    private int mMinX;
    public static final String SPLIT_BAR_POSITION = "pref_key_splitbar_position";
    private static final int SPLIT_MIN_X = 92;
    public int mMinXPer;
    private int mMaxXPer = 66;
    private int mSplitMode = SPLIT_MODE_SPLITED;
    private float mDensity = 1;
    private View mleftSplitBar;
    private View mRightSplitBar;
    private View mNormalBar;
    private View mFocusedBar;
    private static Activity mActivity;
    private static final float SPLIT_BAR_MIN_X = 10;
    private static final int SPLIT_LAND_VALUE = Utils.getInteger(R.integer.split_view_ratio_landscape);
    private static final int SPLIT_PORT_VALUE = Utils.getInteger(R.integer.split_view_ratio_portrait);
    private static final String TAG = "Memo/SplitManager";

    public SplitManager(View leftView, View leftSplitBar, View rightSplitBar, View normalBar, View focusBar,
            Activity activity) {
        mLeftView = leftView;

        mleftSplitBar = leftSplitBar;
        mRightSplitBar = rightSplitBar;
        mNormalBar = normalBar;
        mFocusedBar = focusBar;

        mActivity = activity;
        if (mActivity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            mDensity = metrics.density;
        }
        // Minimum divider position in pixels, scaled from 10 dp; at density 3 this is 30 px.
        mMinX = Math.round(SPLIT_BAR_MIN_X * mDensity);

        SplitPositionInit();
        mleftSplitBar.setOnTouchListener(mSplitBarOnTouchListener);
        mRightSplitBar.setOnTouchListener(mSplitBarOnTouchListener);

    }

    public void setSplitWidth() {
        int corrected = 1; // width 초기값이 실제값보다 없을 경우.
        int width = getScreenWidth();
        // A zero width, as before the decor view is laid out, becomes 1 so the percentage division
        // below cannot divide by zero.
        if (width == 0) {
            corrected = 1;
            width = corrected;
            Logger.d(TAG, "width is Zero. So width set to " + corrected);
        }
        mWidth = width;
        // Smallest allowed percentage for 92 raw pixels, rounded down then plus one: a 1080 px
        // width gives 9200 / 1080 = 8, so 9.
        mMinXPer = SPLIT_MIN_X * 100 / mWidth + 1;
    }

    public static int getScreenWidth() {
        return mActivity.getWindow().getDecorView().getWidth();
    }

    /* Update */
    public boolean UpdateSplitPosition(int deltaX) {
        boolean ret = false;
        // Current divider pixel plus the drag delta: width 1000, 40 percent and delta 25 give 425,
        // which is stored back below as 42.5 percent.
        int newX = (int) (mWidth * mXPer / 100) + deltaX;
        // Past the left limit while moving left, the percentage is left as is and only the layout
        // is refreshed; past the right edge nothing changes and false is returned.
        if (newX < mMinX && deltaX <= 0) {
            ret = refreshLayouts();
        } else if (newX > mWidth) {
        } else if (mSplitMode == SPLIT_MODE_SPLITED) {
            mXPer = (float) (newX * 100.0 / mWidth);
            if (mXPer > mMaxXPer) {
                mXPer = mMaxXPer;
            }
            // Below the minimum, a drag still moving left collapses the pane to 1 percent, while
            // any other move settles on the minimum.
            if (mXPer < mMinXPer) {
                if (mXPer < mXPerPrev) {
                    mXPer = 1;
                } else {
                    mXPer = mMinXPer;
                }
            }
            mXPerPrev = mXPer;
            ret = refreshLayouts();
        }

        return ret;
    }

    public View.OnTouchListener mSplitBarOnTouchListener = new View.OnTouchListener() {
        // Raw X of the previous event, so each move passes only the distance since the last event.
        int mDownX;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean changeSplitPosition = false;
            switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = (int) motionEvent.getRawX();
                mNormalBar.setVisibility(View.GONE);
                mFocusedBar.setVisibility(View.VISIBLE);
                changeSplitPosition = true;
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) motionEvent.getRawX();
                UpdateSplitPosition(x - mDownX);
                mDownX = x;
                changeSplitPosition = true;
                break;
            case MotionEvent.ACTION_UP:
                //$FALL-THROUGH$
            case MotionEvent.ACTION_CANCEL:
                saveSplitPosition();
                mNormalBar.setVisibility(View.VISIBLE);
                mFocusedBar.setVisibility(View.GONE);
                changeSplitPosition = true;
                break;
            }

            // Returning true for down, move, up and cancel consumes the gesture; other actions
            // return false.
            return changeSplitPosition;
        }
    };

    /* Use the orientation's default ratio when no position is stored */
    public void SplitPositionInit() {
        if (mActivity != null) {
            boolean isLandscape =
                    (Configuration.ORIENTATION_LANDSCAPE == mActivity.getResources().getConfiguration().orientation) ? true
                            : false;

            readSplitPosition();
            // The preference default of -1 marks that nothing was saved yet, in which case the
            // orientation's integer resource ratio is used.
            if (mXPer == SPLIT_XPER_NOT_STORED) {
                if (isLandscape) {
                    mXPer = SPLIT_LAND_VALUE;
                } else {
                    mXPer = SPLIT_PORT_VALUE;
                }
            }
        }
    }

    /* Update lastX and store */
    public void saveSplitPosition() {
        if (mActivity != null) {
            final SharedPreferences.Editor editPrefs = PreferenceManager
                    .getDefaultSharedPreferences(mActivity).edit();
            editPrefs.putFloat(SPLIT_BAR_POSITION, mXPer);
            // apply writes asynchronously, so saving on every finger lift does not block the
            // thread handling touches.
            editPrefs.apply();
        }
    }

    public void readSplitPosition() {
        if (mActivity != null) {
            mXPer = PreferenceManager.getDefaultSharedPreferences(mActivity)
                    .getFloat(SPLIT_BAR_POSITION, SPLIT_XPER_NOT_STORED);
        }
    }

    /**
     * move the splitBar
     */
    public boolean refreshLayouts() {
        Logger.d(TAG, "refreshLayouts()");
        boolean ret = false;
        switch (mSplitMode) {
        // Only the split mode resizes anything; other modes return false without touching the
        // layout.
        case SPLIT_MODE_SPLITED:
            //Re-check whether current position is default one or not
            checkfordefaultvalue();
            // Truncated pixel width of the left pane, e.g. 1000 px at 42.5 percent gives 425.
            mSplitX = (int) (mWidth * mXPer / 100);

            ViewGroup.LayoutParams lp;
            lp = mLeftView.getLayoutParams();
            lp.width = mSplitX;
            mLeftView.setLayoutParams(lp);

            ret = true;
            break;
        }
        return ret;
    }

    /**
     * A percentage equal to one orientation's default is swapped for the other orientation's
     * default, so an untouched divider follows rotation while a dragged position is kept.
     */
    private void checkfordefaultvalue() {
        boolean isLandscape =
                (Configuration.ORIENTATION_LANDSCAPE == mActivity.getResources().getConfiguration().orientation) ? true
                        : false;
        if (isLandscape && mXPer == SPLIT_PORT_VALUE) {
            mXPer = SPLIT_LAND_VALUE;
        } else if (!isLandscape && mXPer == SPLIT_LAND_VALUE) {
            mXPer = SPLIT_PORT_VALUE;
        }
    }

    public void onConfigurationChanged() {
        // Width must be refreshed first because refreshLayouts multiplies by it.
        setSplitWidth();
        refreshLayouts();
    }
}
