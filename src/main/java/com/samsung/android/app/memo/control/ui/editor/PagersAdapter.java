/*
 * Supplies the three attachment pages (camera, gallery picker and a third "others" page) to a view
 * pager, creating each page's fragment on first request and caching it in a sparse array keyed by
 * logical tab index. When right-to-left mode is on, pager positions are mirrored, and getItem,
 * instantiateItem, destroyItem and getPageTitle all translate through the same mirror, so the tab
 * order on screen is reversed. Fragment creation reads the container view and the min/max heights,
 * so setExpandValue must be called before the first page is built. The other public methods reach
 * cached fragments to toggle expansion, adjust the shutter margin and start or stop the camera
 * preview.
 */
package com.samsung.android.app.memo.control.ui.editor;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.support.v13.app.FragmentPagerAdapter;
import android.util.Log;
import android.util.Size;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.view.editor.OthersFragment;
import com.samsung.android.sdk.rcl.RclExpansionFragment;
import com.samsung.android.sdk.rclcamera.RclCameraFragment;
import com.sec.android.gallery3d.rcl.provider.view.GalleryPickerFragment;

import java.util.List;

public class PagersAdapter extends FragmentPagerAdapter {

    private boolean mIsFullMode;
    /**
     * Read by every position translation; changed through checkRTLMode.
     */
    private boolean isRTL = false;
    private static final String TAG = PagersAdapter.class.getSimpleName();
    /**
     * Keyed by logical tab (0 camera, 1 images, 2 others), never by raw pager position, so
     * getRegisteredFragment callers can pass the tab constants directly.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
    private View mContainer;
    public int mContainerId;
    /**
     * Expansion bounds handed to each expansion fragment by applyExpandValue; they stay 0 until
     * setExpandValue(int, int) is called.
     */
    public int mMinHeight;
    public int mMaxHeight;
    /**
     * Tab given at construction; read only in getItem to pick the minimum height for a newly
     * created fragment.
     */
    private int mCurrentTab;
    public static final int ATTACHVIEWPAGER_TAB_CAMERA = 0;
    /**
     * The RTL constants are the mirrored positions, (3 - 1) - tab: camera moves from 0 to 2,
     * others from 2 to 0, and images stays at 1.
     */
    public static final int ATTACHVIEWPAGER_TAB_CAMERA_RTL = 2;
    public static final int ATTACHVIEWPAGER_TAB_IMAGES = 1;
    public static final int ATTACHVIEWPAGER_TAB_OTHERS = 2;
    public static final int ATTACHVIEWPAGER_TAB_OTHERS_RTL = 0;
    /**
     * Drives both getCount and the mirror formula, so adding a page changes the RTL mapping as
     * well.
     */
    public static final int NUMBER_OF_PAGE = 3;

    /**
     * Stores only the context and the starting tab; the container starts null and the heights
     * start at 0.
     */
    public PagersAdapter(final FragmentManager fm, final Context context, final Fragment frag,
            int currentTab) {
        super(fm);
        mContext = context;
        mContainer = null;
        mContainerId = 0;
        mMinHeight = 0;
        mMaxHeight = 0;
        mCurrentTab = currentTab;
    }

    public void checkRTLMode(boolean isrtl) {
        Log.d(TAG, "check rtl mode==" + isrtl);
        isRTL = isrtl;
    }

    public boolean isRTLMode() {
        return isRTL;
    }

    public void setExpandValue(View view) {
        // The id of this view becomes the expansion target of every fragment created afterwards,
        // and createFragment and applyExpandValue call getId on it.
        mContainer = view;
    }

    public void setExpandValue(int minHeight, int maxHeight) {
        mMinHeight = minHeight;
        mMaxHeight = maxHeight;
    }

    public void setMode(boolean mode) {
        // When true, showTabSpace applies the shutter margin in landscape as well.
        mIsFullMode = mode;
    }

    /**
     * The superclass may reattach a fragment already held by the FragmentManager without calling
     * getItem, so the result is registered here as well to keep the cache filled after recreation;
     * the key is translated to the logical tab.
     */
    public Object instantiateItem(final ViewGroup container, int position) {
        Log.d(TAG, "instantiateItem() position=" + position);
        Object obj = null;
        try {
            obj = super.instantiateItem(container, position);
            if (obj instanceof Fragment)
                registeredFragments.put(updateForLayoutDirection(position), (Fragment) obj);
        } catch (Exception e) {
            Log.e(TAG, "Error occured");
            e.printStackTrace();
        }
        // On an exception this returns null after logging.
        return obj;
    }

    private Context mContext;

    @Override
    public Fragment getItem(int position) {
        Log.d(TAG, "PagerAdapter getItem() - position(" + position + ")");
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        }
        // Turns the pager position into a logical tab, e.g. in RTL pager position 0 becomes 2 and
        // yields the others page.
        if (isRTL)
            position = updateForLayoutDirection(position);
        // Reusing the cached fragment keeps one fragment per tab.
        Fragment fragment = registeredFragments.get(position);

        if (fragment == null) {
            fragment = createFragment(position);
            // Expansion bounds are applied once at creation with the constructor's tab; later tab
            // changes go through updateExpandValueOfFragments.
            applyExpandValue(fragment, mCurrentTab);
            registeredFragments.put(position, fragment);
        }
        return fragment;
    }

    /**
     * Returns null for any position outside 0 to 2.
     */
    private Fragment createFragment(int position) {
        Fragment fragment = null;
        switch (position) {
            case ATTACHVIEWPAGER_TAB_CAMERA:
                // Each camera fragment picks the rear camera (facing 0) when it is available and
                // otherwise the front camera.
                RclCameraFragment rclCameraFragment = new RclCameraFragment(mContext);

                // facing 0 is the rear camera, 1 the front camera
                if (rclCameraFragment.getSupportedFacing().contains(0)) {
                    rclCameraFragment.initialize(0, 202);
                } else {
                    rclCameraFragment.initialize(1, 194);
                }

                rclCameraFragment.enableExpansion(mContainer.getId());
                rclCameraFragment.setExpansionMode(1);

                // Keeps the shutter controls clear of the attach view at the bottom.
                int bottomMargin = mContext.getResources().getDimensionPixelSize(
                        R.dimen.attach_view_height);
                rclCameraFragment.setShutterBoxExtraMargin(bottomMargin);

                Display display = ((Activity) mContext).getWindowManager()
                        .getDefaultDisplay();
                Point screenSize = new Point();
                display.getRealSize(screenSize);

                int displayWidth, displayHeight;
                Configuration config = mContext.getResources().getConfiguration();
                // Both values describe the screen held upright: a 2560x1440 landscape screen gives
                // width 1440 and height 2560.
                if (Configuration.ORIENTATION_PORTRAIT == config.orientation) {
                    displayWidth = screenSize.x;
                    displayHeight = screenSize.y;
                } else {
                    displayWidth = screenSize.y;
                    displayHeight = screenSize.x;
                }

                if (rclCameraFragment.getSupportedFacing().contains(1)) {
                    List<Size> cameraSizeList = rclCameraFragment.getSupportedPictureSizes(1);
                    for (Size cameraSize : cameraSizeList) {
                        // Cross-multiplying tests for an exact ratio match without floating point;
                        // with width 1440 and height 2560, size 1920x1080 gives 1080*2560 =
                        // 1920*1440 = 2764800, so it is chosen. The first match wins, and if none
                        // match no picture size is set.
                        if (cameraSize.getHeight() * displayHeight == cameraSize.getWidth()
                                * displayWidth) {
                            rclCameraFragment.setPictureSize(1,
                                    cameraSize.getWidth(), cameraSize.getHeight());
                            break;
                        }
                    }
                }

                // Same exact-ratio search for the rear camera.
                if (rclCameraFragment.getSupportedFacing().contains(0)) {
                    List<Size> cameraSizeList = rclCameraFragment.getSupportedPictureSizes(0);
                    for (Size cameraSize : cameraSizeList) {
                        if (cameraSize.getHeight() * displayHeight == cameraSize.getWidth()
                                * displayWidth) {
                            rclCameraFragment.setPictureSize(0, cameraSize.getWidth(),
                                    cameraSize.getHeight());
                            break;
                        }
                    }
                }
                // Caps the camera container at the upright screen size.
                rclCameraFragment.setMaxContainerSize(new Size(displayWidth, displayHeight));
                fragment = rclCameraFragment;
                break;

            case ATTACHVIEWPAGER_TAB_IMAGES:
                GalleryPickerFragment mPickerFragment = new GalleryPickerFragment();

                mPickerFragment.initialize(1, 1);
                mPickerFragment.enableExpansion(mContainer.getId());
                mPickerFragment.setExpansionMode(1);

                fragment = mPickerFragment;
                break;

            case ATTACHVIEWPAGER_TAB_OTHERS:
                OthersFragment othersFragment = new OthersFragment();
                othersFragment.enableExpansion(mContainer.getId());
                fragment = othersFragment;
                break;
        }
        return fragment;
    }

    /**
     * Mirrors a position in RTL and returns it unchanged otherwise; the mirror is its own inverse
     * (0↔2, 1→1), so the same call maps pager positions to tabs and tabs back to positions.
     */
    public int updateForLayoutDirection(int pos) {
        int cPos = pos;
        if (isRTL) {
            cPos = (NUMBER_OF_PAGE - 1) - pos;
        }
        return cPos;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = null;
        // Without a context no title can be loaded.
        if (mContext == null) {
            return null;
        }
        // Same mirror as updateForLayoutDirection, written inline.
        if (isRTL) {
            position = (NUMBER_OF_PAGE - 1) - position;
        }
        switch (position) {

            case ATTACHVIEWPAGER_TAB_CAMERA:
                title = mContext.getResources().getString(R.string.attach_view_tab_button_camera);
                break;
            case ATTACHVIEWPAGER_TAB_IMAGES:
                title = mContext.getResources().getString(R.string.attach_view_tab_button_images);
                break;
            case ATTACHVIEWPAGER_TAB_OTHERS:
                title = mContext.getResources().getString(R.string.attach_view_tab_button_others);
                break;
            default:
                // Shown for any position outside the three tabs.
                title = "undefined";
                break;
        }
        return title;
    }

    @Override
    public int getCount() {
        return NUMBER_OF_PAGE;
    }

    public void destroyItem(final ViewGroup container, int position, final Object view) {

        Log.d(TAG, "++++++++++ destroyItem(" + position + ")");
        // Dropping the cache entry under its logical key makes the next getItem build a new
        // fragment rather than return the one being destroyed.
        registeredFragments.remove(updateForLayoutDirection(position));
        super.destroyItem(container, position, view);
    }

    /**
     * A null or non-expansion fragment fails the instanceof check and is ignored, so callers may
     * pass tabs that are not cached. In portrait on the camera tab the minimum is mMinHeight plus
     * the bottom tab bar height; on other tabs, or in landscape on a non-tablet, it is just
     * mMinHeight.
     */
    public void applyExpandValue(Fragment fragment, int currentTab) {
        if (fragment instanceof RclExpansionFragment) {
            RclExpansionFragment rclFragment = (RclExpansionFragment) fragment;
            rclFragment
                    .enableExpansion(
                            mContainer.getId(),
                            /*
                             * On the camera tab the bottom tab bar height is added to the
                             * minimum, except in landscape on non-tablets
                             */
                            currentTab == ATTACHVIEWPAGER_TAB_CAMERA
                                    && ((mContext.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) || Features
                                            .isTablet()) ? mMinHeight
                                    + mContext.getResources().getDimensionPixelSize(
                                            R.dimen.attach_view_bottom_tab_height) : mMinHeight,
                            mMaxHeight);
        }
    }

    /**
     * Reapplies the bounds to all three cached tabs when the current tab changes, so the camera's
     * extra minimum height follows the selection.
     */
    public void updateExpandValueOfFragments(int currentTab) {
        Fragment fragment = getRegisteredFragment(ATTACHVIEWPAGER_TAB_IMAGES);
        applyExpandValue(fragment, currentTab);

        fragment = getRegisteredFragment(ATTACHVIEWPAGER_TAB_CAMERA);
        applyExpandValue(fragment, currentTab);

        fragment = getRegisteredFragment(ATTACHVIEWPAGER_TAB_OTHERS);
        applyExpandValue(fragment, currentTab);
    }

    /**
     * Each cached fragment is cast directly to RclExpansionFragment, and tabs with no cached
     * fragment are skipped.
     */
    public void setExpansionFragments(boolean exapnd) {

        Fragment fragment = getRegisteredFragment(ATTACHVIEWPAGER_TAB_IMAGES);
        RclExpansionFragment rclFragment = (RclExpansionFragment) fragment;
        if (rclFragment != null) {
            rclFragment.setExpansion(exapnd);
        }

        fragment = getRegisteredFragment(ATTACHVIEWPAGER_TAB_CAMERA);
        rclFragment = (RclExpansionFragment) fragment;
        if (rclFragment != null) {
            rclFragment.setExpansion(exapnd);
        }

        fragment = getRegisteredFragment(ATTACHVIEWPAGER_TAB_OTHERS);
        rclFragment = (RclExpansionFragment) fragment;
        if (rclFragment != null) {
            rclFragment.setExpansion(exapnd);
        }
    }

    public Fragment getRegisteredFragment(int position) {
        // Returns null when the tab's fragment has not been created or was destroyed.
        return registeredFragments.get(position);
    }

    /*
     * Leaves room for the bottom tab bar below the camera shutter box
     */
    public void showTabSpace(boolean show) {
        Log.d(TAG, "Show tab space===" + show);
        // The margin is the tab bar height when show is true and 0 otherwise; it is only applied
        // in portrait or in full mode.
        boolean mIsPortrait = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int marginSize = show ? mContext.getResources().getDimensionPixelSize(
                R.dimen.attach_view_bottom_tab_height) : 0;
        Fragment fragment = getRegisteredFragment(ATTACHVIEWPAGER_TAB_CAMERA);
        if (fragment instanceof RclCameraFragment) {
            RclCameraFragment rclCameraFragment = (RclCameraFragment) fragment;
            if (rclCameraFragment != null && (mIsPortrait || mIsFullMode))
                rclCameraFragment.setShutterBoxExtraMargin(marginSize);
        }
    }

    /*
     * Picks for each camera the picture size whose ratio is closest to the screen ratio
     */
    private void setPictureSize(RclCameraFragment rclCameraFragment) {

        if (rclCameraFragment != null) {
            // Runs only when both front and rear cameras are supported.
            if (rclCameraFragment.getSupportedFacing().contains(1)
                    && rclCameraFragment.getSupportedFacing().contains(0)) {

                List<Size> mFrontSizeList = rclCameraFragment.getSupportedPictureSizes(1);
                List<Size> mRearSizeList = rclCameraFragment.getSupportedPictureSizes(0);

                Point size = new Point();
                Window window = ((Activity) mContext).getWindow();
                WindowManager windowManager = window.getWindowManager();
                Display display = windowManager.getDefaultDisplay();
                display.getSize(size);

                // Long side over short side, so rotation does not matter: 2560x1440 gives about
                // 1.778.
                double screenRatio = (double) Math.max(size.x, size.y) / Math.min(size.x, size.y);
                double gap = Double.MAX_VALUE;
                // Seeded with the first entry, so the size list must not be empty. Strict
                // less-than keeps the earliest of equal candidates; with 1.778, 1920x1080 (gap 0)
                // beats 1600x1200 (gap 0.444).
                Size frontSize = mFrontSizeList.get(0);

                for (Size pictureSize : mFrontSizeList) {
                    double pictureRatio = (double) pictureSize.getWidth() / pictureSize.getHeight();
                    if (Math.abs(screenRatio - pictureRatio) < gap) {
                        gap = Math.abs(screenRatio - pictureRatio);
                        frontSize = pictureSize;
                    }
                }
                Log.d(TAG, "CAMERA_FRONT " + frontSize.getWidth() + " " + frontSize.getHeight()
                        + " Ratio : " + screenRatio + " Gap : " + gap);
                rclCameraFragment.setPictureSize(1,
                        frontSize.getWidth(), frontSize.getHeight());

                // The gap is reset so the rear search does not start from the front camera's best
                // gap.
                Size rearSize = mRearSizeList.get(0);
                gap = Double.MAX_VALUE;
                for (Size pictureSize : mRearSizeList) {
                    double pictureRatio = (double) pictureSize.getWidth() / pictureSize.getHeight();
                    if (Math.abs(screenRatio - pictureRatio) < gap) {
                        gap = Math.abs(screenRatio - pictureRatio);
                        rearSize = pictureSize;
                    }
                }
                Log.d(TAG, "CAMERA_REAR " + rearSize.getWidth() + " " + rearSize.getHeight()
                        + " Ratio : " + screenRatio + " Gap : " + gap);
                rclCameraFragment.setPictureSize(0,
                        rearSize.getWidth(), rearSize.getHeight());
            }
        }
    }

    public void notifyMultiWindowStateChangedToRclCamera(boolean isInMultiWindow) {
        Fragment fragment = getRegisteredFragment(ATTACHVIEWPAGER_TAB_CAMERA);
        // Cast without a type check; an uncached camera tab gives null and is skipped.
        RclCameraFragment rclCameraFragment = (RclCameraFragment) fragment;
        if (rclCameraFragment != null)
            rclCameraFragment.notifyMultiWindowStateChanged(isInMultiWindow);
    }

    public void resumeCameraPreview() {
        Fragment fragment = getRegisteredFragment(ATTACHVIEWPAGER_TAB_CAMERA);
        if (fragment instanceof RclCameraFragment) {
            RclCameraFragment rclCameraFragment = (RclCameraFragment) fragment;
            // Only a fragment that is attached to an activity is asked to start its preview, so a
            // cached fragment that is not added is left alone.
            if (rclCameraFragment != null && rclCameraFragment.isAdded()) {
                Log.d(TAG, "requestStartPreview");
                rclCameraFragment.requestStartPreview();
            }
        }
    }

    public void stopCameraPreview() {
        Fragment fragment = getRegisteredFragment(ATTACHVIEWPAGER_TAB_CAMERA);
        if (fragment instanceof RclCameraFragment) {
            RclCameraFragment rclCameraFragment = (RclCameraFragment) fragment;
            // Same attached check as resumeCameraPreview before stopping the preview.
            if (rclCameraFragment != null && rclCameraFragment.isAdded()) {
                Log.d(TAG, "stopCameraPreview");
                rclCameraFragment.requestStopPreview();
            }
        }
    }
}
