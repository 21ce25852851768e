/*
 * Hosts an attachment sheet with three tabs, labelled camera, images and others, backed by a
 * ViewPager and a TabLayout. It passes picks, shutter clicks, mode changes and close requests on
 * to an OnAttachInterfaceListener. onActivityCreated restores the height, full-mode and page
 * state, then initAttachViewPager builds the pager adapter, the inner tab manager and the page
 * listener, and decideAttachSheetMoveArea sizes the sheet. The shared state is
 * mAttachViewCategory, a page index from 0 to 2 where 0 gets the camera behaviour. Tab taps,
 * swipes and configuration changes all update it and then call selectCameraTab to redo margins,
 * background and the camera-preview timer. Callbacks from the embedded camera, gallery and
 * expansion fragments switch full mode and decide whether the sheet collapses or is hidden.
 */
package com.samsung.android.app.memo.view.editor;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.editor.PagersAdapter;
import com.samsung.android.sdk.rcl.RclExpansionFragment;
import com.samsung.android.sdk.rclcamera.RclCameraFragment;
import com.sec.android.gallery3d.rcl.provider.view.GalleryPickerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AttachSheetFragment extends Fragment implements GalleryPickerFragment.StatusListener, RclCameraFragment.OnCameraListener, RclExpansionFragment.OnExpansionStatusListener {
    public static final String TAG = AttachSheetFragment.class.getSimpleName();
    /**
     * Delay in milliseconds before the camera hint text is hidden once the camera page is showing.
     */
    static final int SWPIE_INFO_DEFAULT_TIME = 2000;
    /**
     * After leaving the camera page, the preview is stopped only if 20 000 ms pass without a
     * return to it.
     */
    static final int STOP_PREVIEW_DELAY = 20000;
    /**
     * Static copy of the listener most recently set through setOnAttachInteractionListener; it is
     * shared by every instance, so the last sheet to set it wins.
     */
    public static OnAttachInterfaceListener sOnAttachInterfaceListener = null;
    /**
     * Bundle keys shared by the arguments and onSaveInstanceState; newInstance writes only the
     * category, so heights use defaults unless state was saved.
     */
    private static final String KEY_MIN_HEIGHT = "min_height";
    private static final String KEY_MAX_HEIGHT = "max_height";
    private static final String KEY_FULL_MODE = "full_mode";
    private static final String KEY_CURRENT_CATEGORY = "current_category";
    /**
     * Static, so the two-second debounce in onGalleryButtonIsClicked is shared across all
     * instances of the sheet.
     */
    private static long lastClickTime = 0;

    public Context mContext;
    public PagersAdapter mPagersAdapter;
    private int mCurrentLayoutDirection;
    /**
     * Current page index; 0 gets the camera handling in selectCameraTab and setHeight. It starts
     * at 1 when nothing else sets it.
     */
    public int mAttachViewCategory = 1;

    public int mCurrentOrientation;
    public AttachViewTabManager mAttachViewTabManager;
    public AttachViewPager mAttachViewPager;
    public OnAttachInterfaceListener mOnAttachInterfaceListener;
    public boolean mInitContainer;
    /**
     * Collapsed sheet height in px handed to the adapter; decideAttachSheetMoveArea sets it to 0
     * on landscape phones.
     */
    public int mAttachSheetHeight;
    /**
     * Upper bound for expansion, also handed to the adapter; recomputed from the activity on every
     * decideAttachSheetMoveArea call.
     */
    public int mAttachSheetMaxHeight;
    public boolean mIsFullMode;
    public TextView mSwipeInfoText;
    FrameLayout mAttachView;
    ViewGroup.LayoutParams mAttachViewLayoutParams;
    View mRoot;
    /**
     * mSwipeRun is created lazily by hideSwipeInfo and reused, so a pending hide can be cancelled
     * by identity.
     */
    Handler mSwipeHandler = new Handler();
    Runnable mSwipeRun = null;
    public boolean isTabShowing;

    /**
     * selectCameraTab cancels and reposts mStopPreviewRunnable on this handler, and onDestroy
     * cancels it before dropping the handler.
     */
    Handler mStopCameraHandler = new Handler();
    Runnable mStopPreviewRunnable = new Runnable() {

        @Override
        public void run() {
            if (mPagersAdapter != null) {
                mPagersAdapter.stopCameraPreview();
            }
        }
    };
    /**
     * Minimum gap in milliseconds between two accepted gallery-app launches.
     */
    private static final long minClickDiff = 2000;

    /**
     * Read once when the class loads, not per instance or per configuration.
     */
    private static final int DEFAULT_MIN_HEIGHT = (int) Utils.getDimension(R.dimen.attach_view_height);
    /**
     * Fallback maximum in px used only until decideAttachSheetMoveArea replaces it with the
     * activity-based height.
     */
    private static final int DEFAULT_MAX_HEIGHT = 2560;

    /**
     * Implemented by the host; every call made from this class first checks that
     * mOnAttachInterfaceListener is non-null.
     */
    public interface OnAttachInterfaceListener {
        void onHideAttachSheet();

        void onChangedLayoutMode(boolean isFullMode);

        void onImageAppSelected();

        void onAttachGalleryImageSelected(Uri imageUri);

        void onAttachCameraImageSelected(Uri imageUri);

        void onAttachCameraShutterButtonClicked();

        void onCameraAppSelected();

        void onOthersItemLongClicked(String tag);

        void onAttachGalleryMultiImageSelected(Iterator<Uri> iterator);

        void onOtherAppSelected(Intent intent);
    }

    /**
     * Creates a sheet that opens on the given page index; only the category is put into the
     * arguments.
     */
    public static AttachSheetFragment newInstance(int currentCategory) {
        AttachSheetFragment e = new AttachSheetFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_CURRENT_CATEGORY, currentCategory);
        e.setArguments(bundle);
        return e;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView()");
        // Inflated without a parent; the container and pager inside it are looked up in
        // onActivityCreated.
        mRoot = inflater.inflate(R.layout.attach_view_container, null);
        mInitContainer = true;

        return mRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.d(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // Saved state wins over arguments, which win over defaults, so a recreated fragment keeps
        // its last height, mode and page rather than the ones it was created with.
        if (savedInstanceState != null) {
            mAttachSheetHeight = savedInstanceState.getInt(KEY_MIN_HEIGHT, DEFAULT_MIN_HEIGHT);
            mAttachSheetMaxHeight = savedInstanceState.getInt(KEY_MAX_HEIGHT, DEFAULT_MAX_HEIGHT);
            mIsFullMode = savedInstanceState.getBoolean(KEY_FULL_MODE, false);
            mAttachViewCategory = savedInstanceState.getInt(KEY_CURRENT_CATEGORY,
                    1);
        } else {
            Bundle params = getArguments();
            if (params != null) {
                mAttachSheetHeight = params.getInt(KEY_MIN_HEIGHT, DEFAULT_MIN_HEIGHT);
                mAttachSheetMaxHeight = params.getInt(KEY_MAX_HEIGHT, DEFAULT_MAX_HEIGHT);
                mIsFullMode = params.getBoolean(KEY_FULL_MODE, false);
                mAttachViewCategory = params.getInt(KEY_CURRENT_CATEGORY, 1);
            } else {
                mAttachSheetHeight = DEFAULT_MIN_HEIGHT;
                mAttachSheetMaxHeight = DEFAULT_MAX_HEIGHT;
                mIsFullMode = false;
                mAttachViewCategory = 1;
            }
        }
        mInitContainer = true;
        // Must be found before initAttachViewPager, which looks up the pager inside this
        // container.
        mAttachView = (FrameLayout) mRoot.findViewById(R.id.attach_view_container);
        mCurrentOrientation = getResources().getConfiguration().orientation;
        // Stored so onConfigurationChanged can detect a switch of layout direction.
        mCurrentLayoutDirection = getResources().getConfiguration().getLayoutDirection();
        initAttachViewPager(mAttachViewCategory);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mCurrentOrientation = newConfig.orientation;
        // A change of layout direction asks the host to hide the sheet instead of re-mirroring the
        // tabs in place.
        if (newConfig.getLayoutDirection() != mCurrentLayoutDirection && mOnAttachInterfaceListener != null) {
            mOnAttachInterfaceListener.onHideAttachSheet();
        }
        // Heights are recomputed for the new orientation and pushed to the adapter's pages before
        // the tab manager reapplies margins.
        if (mPagersAdapter != null) {
            decideAttachSheetMoveArea();
            mPagersAdapter.updateExpandValueOfFragments(mAttachViewCategory);
        }
        if (mAttachViewTabManager != null) {
            // Despite its name, selectCameraTab runs for the current page, resetting margins and
            // either resuming the camera preview or restarting its stop timer.
            mAttachViewTabManager.selectCameraTab();
        }
    }

    private void initAttachViewPager(int category) {
        // The adapter is created only once, so a later call reuses it with its existing RTL flag
        // and expand values.
        if (mPagersAdapter == null) {
            mPagersAdapter = new PagersAdapter(getChildFragmentManager(), getActivity(), this, updateForLayoutDirection(mAttachViewCategory));
            final boolean isRTL = mCurrentLayoutDirection == View.LAYOUT_DIRECTION_RTL;
            mPagersAdapter.checkRTLMode(isRTL);
            mPagersAdapter.setExpandValue(mAttachView.findViewById(R.id.attach_view_viewpager));
        }
        mAttachViewPager = (AttachViewPager) mAttachView.findViewById(R.id.attach_view_viewpager);
        // With three pages, a limit of 3 keeps every page attached, so the camera and gallery
        // fragments are not torn down on a swipe.
        mAttachViewPager.setOffscreenPageLimit(3);
        mAttachViewPager.setAdapter(mPagersAdapter);
        // Built after setAdapter because setupWithViewPager creates the tabs from the adapter and
        // the constructor reads tabs 0 to 2.
        mAttachViewTabManager = new AttachViewTabManager(mRoot, mAttachViewPager, mAttachViewCategory, mPagersAdapter);
        mAttachViewPager.addOnPageChangeListener(mViewPagerListener);
        // In a right-to-left language, category 0 becomes 2 here before changeCategory passes it
        // through the adapter's own mapping.
        mAttachViewTabManager.changeCategory(updateForLayoutDirection(category));
        mAttachViewPager.setCurrentItem(mAttachViewTabManager.getCurrentTab());
        decideAttachSheetMoveArea();
    }

    /**
     * Computes the collapsed and maximum heights for the current orientation and hands them to the
     * adapter. Portrait or tablet keeps DEFAULT_MIN_HEIGHT; a landscape phone gets a minimum of 0
     * and is switched to full mode first, so setHeight below is skipped for it. It returns early
     * with no activity because the maximum comes from it. mPagersAdapter must already exist.
     */
    public void decideAttachSheetMoveArea() {
        if (getActivity() == null) {
            return;
        }
        int minHeight = DEFAULT_MIN_HEIGHT;
        int maxHeight = Utils.getDefaultAttachSheetLayoutHeight(getActivity());
        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT || Features.isTablet()) {
            // keep the default heights
        } else {
            minHeight = 0;
            maxHeight = Utils.getDefaultAttachSheetLayoutHeight(getActivity());
            changeMode(true);
        }
        mAttachSheetHeight = minHeight;
        if (!mIsFullMode) {
            setHeight(mAttachSheetHeight);
        }
        mAttachSheetMaxHeight = maxHeight;
        mPagersAdapter.setExpandValue(mAttachSheetHeight, mAttachSheetMaxHeight);
    }

    /**
     * Stores the mode and always notifies the host and adapter, even when the value is unchanged;
     * expansion callbacks therefore go through checkChangeStatus.
     */
    public void changeMode(boolean isFullMode) {
        mIsFullMode = isFullMode;
        if (mOnAttachInterfaceListener != null) {
            mOnAttachInterfaceListener.onChangedLayoutMode(mIsFullMode);
        }
        if (mPagersAdapter != null) {
            mPagersAdapter.setMode(mIsFullMode);
        }
    }

    /**
     * True only when expanded to full mode in portrait; landscape phones are forced into full mode
     * by decideAttachSheetMoveArea.
     */
    public boolean isPortraitFullMode() {
        return (mIsFullMode && mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT);
    }

    public boolean isFullMode() {
        return mIsFullMode;
    }

    /**
     * Forwards the opened state to the adapter's pages; it does nothing before initAttachViewPager
     * or after onDestroy drops the adapter.
     */
    public void setExpansionFragments(boolean isOpened) {
        if (mPagersAdapter != null) {
            mPagersAdapter.setExpansionFragments(isOpened);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume()");

    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop()");

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.d(TAG, "onSaveInstanceState");
        // All four values are read back in onActivityCreated under the same keys.
        outState.putInt(KEY_MIN_HEIGHT, mAttachSheetHeight);
        outState.putInt(KEY_MAX_HEIGHT, mAttachSheetMaxHeight);
        outState.putBoolean(KEY_FULL_MODE, mIsFullMode);
        outState.putInt(KEY_CURRENT_CATEGORY, mAttachViewCategory);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.d(TAG, "onDestroyView()");
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy()");
        // The pending stop-preview callback is removed before the handler is dropped, so it cannot
        // run against the adapter after destruction.
        if (mAttachViewTabManager != null) {
            mAttachViewTabManager.destroyAttachViewTabManager();
            mAttachViewTabManager = null;
        }
        if (mPagersAdapter != null) {
            mPagersAdapter = null;
        }
        if (mStopCameraHandler != null) {
            mStopCameraHandler.removeCallbacks(mStopPreviewRunnable);
            mStopCameraHandler = null;
        }
        if (mSwipeHandler != null) {
            this.mSwipeHandler = null;
        }
        if (mSwipeRun != null) {
            mSwipeRun = null;
        }
        super.onDestroy();
    }

    /**
     * The listener is also stored in the static field shared by all instances.
     */
    public void setOnAttachInteractionListener(OnAttachInterfaceListener listener) {
        mOnAttachInterfaceListener = listener;
        sOnAttachInterfaceListener = listener;
    }

    public int getHeight() {
        return mAttachSheetHeight;
    }

    /**
     * Sizes the pager. On page 0 the bottom tab height is added, matching selectCameraTab, which
     * gives that page no bottom margin. For example, height 300 with a 48 px tab gives 348 on page
     * 0 and 300 elsewhere. It does nothing before the pager exists.
     */
    public void setHeight(int height) {
        if (mAttachViewPager != null) {
            mAttachViewLayoutParams = mAttachViewPager.getLayoutParams();
            mAttachViewLayoutParams.height = mAttachViewCategory == 0 ? height + getActivity().getResources().getDimensionPixelSize(R.dimen.attach_view_bottom_tab_height) :
                    height;
            mAttachViewPager.setLayoutParams(mAttachViewLayoutParams);
            mAttachViewPager.requestLayout();
            Logger.d(TAG, "Change Height = " + mAttachViewLayoutParams.height);
        }
    }

    public int getCurrentCategory() {
        // Returns 1 before the tab manager is built or after onDestroy clears it.
        return mAttachViewTabManager != null ? updateForLayoutDirection(mAttachViewTabManager.getCurrentTab()) : 1;
    }

    /**
     * Calls changeMode only when the mode actually flips, so listeners are not told twice.
     */
    private void checkChangeStatus(boolean isFullMode) {
        if (isFullMode != mIsFullMode) {
            changeMode(isFullMode);
        }
    }

    // RCL Listeners
    @Override
    public void onStart(Object fragment, boolean isFullMode) {
        // Entering full mode hides the camera hint through a zero-delay post. On tablets in
        // landscape, the adapter's tab space is hidden in full mode and shown otherwise.
        if (isFullMode) {
            hideSwipeInfo(0);
        }
        if (Features.isTablet() && (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
                && mPagersAdapter != null) {
            if (isFullMode) {
                mPagersAdapter.showTabSpace(false);
            } else {
                mPagersAdapter.showTabSpace(true);
            }
        }
    }

    @Override
    public void onProgress(Object fragment, int progress) {
    }

    @Override
    public void onFinish(Object fragment, boolean isFullMode) {
        Logger.d(TAG, "onEnd() isFullMode=" + isFullMode);
        // Brings mIsFullMode in line with the final state of the expansion.
        checkChangeStatus(isFullMode);
    }

    @Override
    public void onRequest(Object fragment, boolean isFloatingOpen) {

    }

    @Override
    public void onClose(Object fragment) {
        // Closing an expansion fragment hides the whole sheet.
        if (mOnAttachInterfaceListener != null) {
            mOnAttachInterfaceListener.onHideAttachSheet();
        }
    }

    /**
     * Hides the hint after time milliseconds. Because the same runnable is reused, removeCallbacks
     * cancels an earlier pending hide, so each call restarts the delay. The runnable nulls
     * mSwipeInfoText, which lets onCameraOpened build a fresh hint later.
     */
    void hideSwipeInfo(int time) {
        if (mSwipeRun == null) {
            mSwipeRun = new Runnable() {

                @Override
                public void run() {
                    if (mSwipeInfoText != null) {
                        mSwipeInfoText.setVisibility(View.INVISIBLE);
                        mSwipeInfoText = null;
                    }
                }
            };
        }
        mSwipeHandler.removeCallbacks(mSwipeRun);
        mSwipeHandler.postDelayed(mSwipeRun, time);
    }

    /**
     * Binds the three TabLayout tabs to the pager, labels them and keeps mAttachViewCategory in
     * step with tab selection. The camera and others tabs swap indices 0 and 2 in right-to-left
     * layouts; images always stays at index 1.
     */
    private class AttachViewTabManager {
        private HashMap<View, Integer> mCategoryTabs = new HashMap<>();
        private HashMap<Integer, View> mCategoryIndex = new HashMap<>();
        private PagersAdapter mAdapter;
        private TabLayout mTabContainer;
        public TabLayout.Tab mCameraTab;
        private TabLayout.Tab mImagesTab;
        private TabLayout.Tab mOthersTab;

        public AttachViewTabManager(View parent, ViewPager viewPager, int selectedPosition, PagersAdapter adapter) {
            mAdapter = adapter;
            mTabContainer = (TabLayout) parent.findViewById(R.id.attach_sheet_tab_container);
            mTabContainer.setupWithViewPager(viewPager);
            // In a right-to-left layout the camera tab is the last one, so the visible order is
            // mirrored.
            if (mCurrentLayoutDirection == View.LAYOUT_DIRECTION_RTL) {
                mCameraTab = mTabContainer.getTabAt(2);
            } else {
                mCameraTab = mTabContainer.getTabAt(0);
            }
            mCameraTab.setText(R.string.attach_view_tab_button_camera);
            // The spoken description is formatted with the tab's mirrored position plus one and a
            // total of 3. In a right-to-left language, the camera tab at position 2 maps to 0 and
            // is announced as 1.
            mCameraTab.setContentDescription(mCameraTab.getText() + ", " + String.format(getResources()
                    .getString(R.string.attach_view_tab_button_tts), updateForLayoutDirection(mCameraTab.getPosition()) + 1,
                    3));
            // Reaches the label by walking TabLayout's child views: child 0 is the tab strip, each
            // tab view is one of its children, and the label is taken as that view's child 1.
            TextView tv = (TextView) ((LinearLayout) ((LinearLayout) mTabContainer.getChildAt(0)).getChildAt(0))
                    .getChildAt(1);
            Utils.setLargeTextSize(getActivity(), tv, getResources().
                    getDimension(R.dimen.attach_view_bottom_tab_text_size));
            setEllipsizeTabLayout(mCameraTab, tv);
            mImagesTab = mTabContainer.getTabAt(1);
            mImagesTab.setText(R.string.attach_view_tab_button_images);
            mImagesTab.setContentDescription(mImagesTab.getText() + ", " + String.format(getResources()
                    .getString(R.string.attach_view_tab_button_tts), updateForLayoutDirection(mImagesTab.getPosition()) + 1,
                    3));
            tv = (TextView) ((LinearLayout) ((LinearLayout) mTabContainer.getChildAt(0)).getChildAt(1))
                    .getChildAt(1);
            Utils.setLargeTextSize(getActivity(), tv, getResources().
                    getDimension(R.dimen.attach_view_bottom_tab_text_size));
            setEllipsizeTabLayout(mImagesTab, tv);
            if (mCurrentLayoutDirection == View.LAYOUT_DIRECTION_RTL) {
                mOthersTab = mTabContainer.getTabAt(0);
            } else {
                mOthersTab = mTabContainer.getTabAt(2);
            }
            mOthersTab.setText(R.string.attach_view_tab_button_others);
            mOthersTab.setContentDescription(mOthersTab.getText() + ", " + String.format(getResources()
                    .getString(R.string.attach_view_tab_button_tts), updateForLayoutDirection(mOthersTab.getPosition()) + 1,
                    3));
            tv = (TextView) ((LinearLayout) ((LinearLayout) mTabContainer.getChildAt(0)).getChildAt(2))
                    .getChildAt(1);
            Utils.setLargeTextSize(getActivity(), tv, getResources().getDimension(R.dimen.attach_view_bottom_tab_text_size));
            setEllipsizeTabLayout(mOthersTab, tv);

            // The initial tab is marked before the selection listener below is attached, so that
            // listener does not see this selection. Values outside 0 to 2 select nothing here.
            switch (selectedPosition) {
                case 0: {
                    mCameraTab.select();
                }
                break;

                case 1: {
                    mImagesTab.select();
                }
                break;

                case 2: {
                    mOthersTab.select();
                }
                break;

                default:
                    break;
            }
            // Applies the margins, background and camera timer for the starting category.
            selectCameraTab();
            isTabShowing = true;
            mTabContainer.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Keeps the pager on the tapped tab and lets only the selected label scroll as
                    // a marquee; onTabUnselected sets the others back to end ellipsis.
                    mAttachViewPager.setCurrentItem(tab.getPosition());
                    TextView tv = (TextView) ((LinearLayout) ((LinearLayout) mTabContainer.getChildAt(0)).getChildAt(tab.getPosition())).getChildAt(1);
                    if (tv != null) {
                        tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    }
                    // The mirrored index is stored before selectCameraTab and the adapter update,
                    // because both read mAttachViewCategory.
                    mAttachViewCategory = updateForLayoutDirection(tab.getPosition());
                    selectCameraTab();
                    if (mPagersAdapter != null)
                        mPagersAdapter.updateExpandValueOfFragments(mAttachViewCategory);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    TextView tv = (TextView) ((LinearLayout)((LinearLayout) mTabContainer.getChildAt(0)).getChildAt(tab.getPosition())).getChildAt(1);
                    if (tv != null) {
                        tv.setEllipsize(TextUtils.TruncateAt.END);
                    }
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }

        /**
         * Labels are single-line and all caps; the selected one scrolls as a marquee and the
         * others are cut with an end ellipsis.
         */
        private void setEllipsizeTabLayout(TabLayout.Tab mTab, TextView mTv) {
            if (mTab != null && mTv != null) {
                mTv.setSingleLine(true);
                mTv.setAllCaps(true);
                if (mTab.isSelected()) {
                    mTv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                } else {
                    mTv.setEllipsize(TextUtils.TruncateAt.END);
                }
                mTv.setHorizontallyScrolling(true);
            }
        }

        public void destroyAttachViewTabManager() {
            if (mCategoryTabs != null) {
                mCategoryTabs.clear();
                mCategoryTabs = null;
            }
            if (mCategoryIndex != null) {
                mCategoryIndex.clear();
                mCategoryIndex = null;
            }
        }

        /**
         * Page 0 gets white at alpha 153 of 255, so it is partly see-through; the other pages get
         * an opaque light grey.
         */
        public void setBackgrounColor() {
            Drawable background;
            if (mAttachViewCategory == 0) {
                background = new ColorDrawable(Color.WHITE);
                background.setAlpha(153);
            } else {
                background = new ColorDrawable(Color.rgb(240, 240, 240));
            }
            mTabContainer.setBackground(background);
        }

        /**
         * Turns the stored category back into a pager position through the adapter's mapping.
         */
        public int getCurrentTab() {
            return mAdapter.updateForLayoutDirection(mAttachViewCategory);
        }

        protected void changeCategory(int pos) {
            mAttachViewCategory = mAdapter.updateForLayoutDirection(pos);
        }

        /**
         * On page 0 it cancels any pending stop and resumes the preview. On other pages it
         * restarts the 20-second countdown, so returning to page 0 in time keeps the preview
         * running. It then resets the container margins, the pager's top padding and the tab
         * background for the page.
         */
        public void selectCameraTab() {
            if (mAttachViewCategory == 0) {
                mStopCameraHandler.removeCallbacks(mStopPreviewRunnable);
                if (mPagersAdapter != null) {
                    mPagersAdapter.resumeCameraPreview();
                }
            } else {
                mStopCameraHandler.removeCallbacks(mStopPreviewRunnable);
                mStopCameraHandler.postDelayed(mStopPreviewRunnable, STOP_PREVIEW_DELAY);
            }

            if (mAttachView != null) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mAttachView.getLayoutParams();
                int left = lp.leftMargin;
                int right = lp.rightMargin;
                int bottom;
                // The divider height becomes the pager's top padding on every page except 0.
                int top = getActivity().getResources().getDimensionPixelSize(R.dimen.attach_view_divider_height);
                // Page 1 gets the tab height as its bottom margin. Page 0 gets none and no top
                // padding. Page 2 matches page 1 but also gets a 1 px top margin.
                if (mAttachViewCategory == 1) {
                    bottom =  getActivity().getResources().getDimensionPixelSize(R.dimen.attach_view_bottom_tab_height);
                    lp.setMargins(left, 0, right, bottom);
                } else if (mAttachViewCategory == 0) {
                    bottom = 0;
                    lp.setMargins(left, 0, right, bottom);
                    Handler mHandler = new Handler();
                    // Posted with no delay so the call runs after the current message handling
                    // finishes rather than inline.
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            if(mPagersAdapter != null) {
                                mPagersAdapter.showTabSpace(true);
                            }
                        }
                    }, 0);
                    top = 0;
                } else {
                    bottom = getActivity().getResources().getDimensionPixelSize(R.dimen.attach_view_bottom_tab_height);
                    lp.setMargins(left, 1, right, bottom);
                }
                mAttachViewPager.setPadding(0, top, 0, 0);
                mAttachView.setLayoutParams(lp);
                mAttachView.requestLayout();
                setBackgrounColor();
            }
        }
    }

    /**
     * Swipes update the category; landing on the camera page schedules the hint to hide after two
     * seconds.
     */
    private ViewPager.OnPageChangeListener mViewPagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (mAttachViewTabManager != null) {
                mAttachViewTabManager.changeCategory(position);
            }
            // getCurrentCategory applies the right-to-left mirroring, so this finds the camera
            // page in either direction.
            if (getCurrentCategory() == 0) {
                hideSwipeInfo(SWPIE_INFO_DEFAULT_TIME);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffest, int positionOffsetPixels) {
            Logger.d(TAG, "onPageScrolled");
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Logger.d(TAG, "onPageScrollStateChanged");
        }
    };

    // RCL Gallery Fragment
    @Override
    public void onItemSelected(GalleryPickerFragment rclGalleryPickerFragment, Uri uri) {
    }

    @Override
    public void onItemDeselected(GalleryPickerFragment rclGalleryPickerFragment, Uri uri) {
    }

    @Override
    public void onSelectedItemCount(GalleryPickerFragment galleryPickerFragment, int i) {
    }

    @Override
    public void onResult(GalleryPickerFragment rclGalleryPickerFragment, int resultCode, List<Uri> uri) {
        // A null or empty result is ignored.
        if (uri == null || uri.isEmpty())
            return;

        if (mOnAttachInterfaceListener != null) {
            // Only the last URI is handed on, so a multi-item result attaches a single image.
            mOnAttachInterfaceListener.onAttachGalleryImageSelected(uri.get(uri.size() - 1));
            // Portrait phones and tablets collapse the picker and leave full mode. Landscape
            // phones hide the sheet instead.
            if (!Utils.isLandscapeMode(getActivity()) || Features.isTablet()) {
                rclGalleryPickerFragment.setExpansion(false);
                changeMode(false);
            } else {
                mOnAttachInterfaceListener.onHideAttachSheet();
            }
        }
    }

    @Override
    public void onGalleryButtonIsClicked(String pkgName) {
        Log.d("jdoe", "check");
        // Shows a toast and returns when any of the Utils package checks rejects pkgName; without
        // an activity these checks are skipped.
        if (getActivity() != null) {
            if ((Utils.isAFWMode() && !Utils.isAFWEnabledPkg(getActivity(), pkgName)) ||
                    (Utils.isKnoxMode() && !Utils.isEnabledPkg(getActivity(), pkgName)) ||
                    !Utils.isAppEnabled(getActivity(), pkgName)) {

                Toast.makeText(getActivity(), getResources().getString(R.string.ss_application_not_found), Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Example: an accepted click at 10 000 ms and another at 11 500 give 1 500, which is
        // ignored and leaves lastClickTime unchanged; a click at 12 000 gives 2 000 and is
        // accepted.
        long currentClickTime = System.currentTimeMillis();
        long elapsedTime = currentClickTime - lastClickTime;
        if (elapsedTime >= minClickDiff) {
            if (mOnAttachInterfaceListener != null) {
                // A GET_CONTENT request for images, aimed at that package, which the host is asked
                // to launch.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setPackage(pkgName);
                intent.setType("image/*");
                mOnAttachInterfaceListener.onOtherAppSelected(intent);
            }
            lastClickTime = currentClickTime;
        }
    }

    @Override
    public void onMultiSelectedItemList(ArrayList<Uri> uris) {
    }

    @Override
    public void onMultiDeselectedItemList(ArrayList<Uri> uris) {
    }

    // RCL Camera Fragment
    @Override
    public boolean onCaptureAvailable() {
        // Tells the camera fragment that still capture is allowed; onRecordAvailable reports video
        // recording as unavailable.
        return true;
    }

    @Override
    public boolean onRecordAvailable() {
        return false;
    }

    @Override
    public void onPictureTaken(RclCameraFragment rclFragment, Uri uri) {
        if (mOnAttachInterfaceListener != null) {
            mOnAttachInterfaceListener.onAttachCameraImageSelected(uri);
            // Waits 1000 ms after handing the URI to the host, then applies the same rule as
            // onResult: collapse on portrait phones and tablets, hide on landscape phones.
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (!Utils.isLandscapeMode(getActivity()) || Features.isTablet()) {
                        rclFragment.setExpansion(false);
                        changeMode(false);
                    } else {
                        mOnAttachInterfaceListener.onHideAttachSheet();
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onVideoTaken(RclCameraFragment fragment, Uri uri) {
    }

    @Override
    public void onError(RclCameraFragment fragment, int errorCode) {
        Logger.d(TAG, "Camera onError error code : " + errorCode);
        // Only error code 7 hides the sheet; any other code is just logged.
        if (errorCode == 7) {
            if (mOnAttachInterfaceListener != null) {
                mOnAttachInterfaceListener.onHideAttachSheet();
            }
        }
    }

    @Override
    public void onRecordingFinished(RclCameraFragment fragment) {
    }

    @Override
    public void onRecordingStarted(RclCameraFragment fragment) {
    }

    @Override
    public void onGalleryButtonClicked(RclCameraFragment rclCameraFragment) {

    }

    @Override
    public void onShutterButtonClicked(RclCameraFragment rclFragment) {
        if (mOnAttachInterfaceListener != null) {
            // Shutter clicks are only reported to the host; the image arrives later through
            // onPictureTaken.
            mOnAttachInterfaceListener.onAttachCameraShutterButtonClicked();
        }
    }

    @Override
    public void onSwitchButtonClicked(RclCameraFragment rclCameraFragment) {

    }

    @Override
    public void onRecordButtonClicked(RclCameraFragment cameraFragment) {

    }

    @Override
    public void onCameraOpened(RclCameraFragment fragment) {
        // Skips when detached, because resources and the activity are used below.
        if (!isAdded()) {
            return;
        }
        View rootView = fragment.getView();
        // A hint is built only when none exists, so it is added once per camera view until
        // hideSwipeInfo clears the field.
        if (mSwipeInfoText == null && rootView != null) {
            mSwipeInfoText = new TextView(rootView.getContext());
            FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutparams.topMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.attach_view_camera_help_text_top_margin);
            mSwipeInfoText.setTextColor(getResources().getColor(R.color.attach_view_camera_help_text_text_color));
            mSwipeInfoText.setLayoutParams(layoutparams);
            Utils.setLargeTextSize(getActivity(), mSwipeInfoText, getResources()
                    .getDimension(R.dimen.attach_view_camera_help_text_text_size));
            mSwipeInfoText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            // In full mode the hint view is still added, but with no text.
            if (!mIsFullMode) {
                mSwipeInfoText.setText(R.string.attach_view_camera_hint_text);
            }
            ((ViewGroup) rootView).addView(mSwipeInfoText);
            // Hidden at once if the camera is expanded; otherwise shown, and on the camera page
            // hidden again after two seconds.
            if (getResources() == null || fragment.isExpanded()) {
                mSwipeInfoText.setVisibility(View.INVISIBLE);
            } else {
                mSwipeInfoText.setVisibility(View.VISIBLE);
                if (getCurrentCategory() == 0) {
                    hideSwipeInfo(SWPIE_INFO_DEFAULT_TIME);
                }
            }
        }
    }

    /**
     * Mirrors a page index for right-to-left languages: 0 and 2 swap and 1 stays, so applying it
     * twice gives back the input, for example 0 to 2 to 0.
     */
    public int updateForLayoutDirection(int pos) {
        if (Utils.isRTLlanguage()) {
            pos = (2 - pos);
        }
        return pos;
    }
}
