package com.samsung.android.app.memo.control.ui.list;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Handler;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.ContentFragmentData;
import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.MemoApp;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.editor.MemoKeyEventCallback;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;
import com.sec.android.touchwiz.animator.TwAddDeleteListAnimator;
import com.sec.android.touchwiz.widget.TwAbsListView;
import com.sec.android.touchwiz.widget.TwListView;
import java.util.ArrayList;

public class MemoListFragment extends Fragment implements View.OnClickListener, SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, LoaderManager.LoaderCallbacks<Cursor>, MemoKeyEventCallback {

    protected Activity mActivity;

    /**
     * Static, so it is shared by every instance. It is cleared in onAdd after the add animation.
     */
    public static boolean RUN_NEW_ITEM_ADD_ANIMATION = false;

    private TwListView mAbsListView;

    protected MySearchView mSearchView;

    protected ViewStub mListSelectAllStub;

    boolean mIsNoMemoInflated;

    /**
     * Static and shared. It is set to null when an add or delete animation ends.
     */
    public static Session sessions;

    /**
     * IDs of the memos to be deleted
     */
    private ArrayList<Integer> mIDsBeingDeleted;

    /**
     * List positions of the memos to be deleted
     */
    private ArrayList<Integer> mPositionsBeingDeleted;

    TwAddDeleteListAnimator mAddDeleteListAnimator;

    private MenuItem mMenuSearch;

    private View mFabButton;

    private long mLastMemoOpenClickTime;

    private String mStrCategoryTitle;

    private String mStrCategoryUUID;

    private ListCursorAdapter mAdapter;

    private FragmentActionInterface mFragmentAction;

    public Toolbar mToolbar;

    private ActionModeStyle mMenuType;

    private boolean mIsActionMode;

    protected boolean mIsSearchRequested;

    private SMultiWindowActivity multiWindowActivity;

    private Handler mHandler;

    private boolean isAnimationStarted;

    /**
     * Touch-down position in list-local coordinates, used to measure later movement.
     */
    private int downX, downY;

    private View listIetmView;

    private int moveDownX, moveDownY;

    private boolean isAnimationRunning;

    private boolean mListScrollStarted;

    public enum ActionModeStyle {
        NORMAL, PICK_ONE, PICK_MULTIPLE
    }

    private Runnable mMinimiseRunnable;

    OperationCompleteCallback mCallback;

    private void initView(View v) {
        Context mContext = getActivity();

        // The delete lists are recreated on each initView, so IDs and positions from an earlier
        // view are dropped.
        mIDsBeingDeleted = new ArrayList<Integer>();
        mPositionsBeingDeleted = new ArrayList<Integer>();

        mAbsListView = (TwListView) v.findViewById(R.id.memo_list);

        // Runs on every layout pass, so the no-memo text follows changes in the visible frame,
        // such as the keypad opening.
        mAbsListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                adjustNoMemoTextPosition();
            }
        });

        if (Features.isMassDeviceForSync()) {
            mAbsListView.setHapticFeedbackEnabled(false);
        }

        mAbsListView.setRecyclerListener(new TwAbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {
                if (view != null) {
                    ListItemTag t = (ListItemTag) view.getTag();
                    // Every row's tag is expected to be a ListItemTag. Clearing the thumbnail when
                    // a row goes to the scrap heap stops a reused row from briefly showing the
                    // previous memo's image.
                    t.thumbView.setImageDrawable(null);
                }
            }
        });

        mAbsListView.twSetSmoothScrollEnable(false);
        mAbsListView.setFocusableInTouchMode(false);

        mAbsListView.setEnableOnclickInMultiSelectMode(false);
        if (Utils.getEnableSplitMode()) {
            if (mToolbar == null) {
                mToolbar = (Toolbar) this.getActivity().findViewById(R.id.toolbar_actionbar);
            }
            mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onOptionsItemSelected(item);
                    // The item is forwarded to onOptionsItemSelected, and false is returned
                    // regardless of its result.
                    return false;
                }
            });
        }
        if (Utils.HAVE_TWADDDELETELISTANIMATOR_API) {
            mAddDeleteListAnimator = new TwAddDeleteListAnimator(mContext, mAbsListView);
            mAddDeleteListAnimator.setOnAddDeleteListener(new TwAddDeleteListAnimator.OnAddDeleteListener() {
                boolean isDeleted = false;

                @Override
                public void onAdd() {
                    // The flag is cleared first so the add animation runs once per request. The
                    // memo is saved before requerying so the new cursor contains it.
                    RUN_NEW_ITEM_ADD_ANIMATION = false;
                    saveMemo();
                    mAdapter.swapCursor(query());
                    mAdapter.notifyDataSetChanged();
                    if (!isMultiwindow() || isPenWindowMode()) {
                        Utils.isLoadingCurrentMemoEnabled = true;
                    }
                }

                @Override
                public void onDelete() {
                    try {
                        // Deletes the IDs collected in mIDsBeingDeleted. A failure is only logged
                        // and the action mode still ends in onAnimationEnd.
                        MemoDataHandler.deleteMemos(mActivity, mIDsBeingDeleted, mCallback);
                        isDeleted = true;
                    } catch (MemoDataHandler.MemoDataHandlerException se) {
                        Logger.d("MemoListFragment", "deleteMemos", se);
                    }
                }

                @Override
                public void onAnimationStart(boolean animationToggleExit) {
                }

                @Override
                public void onAnimationEnd(boolean animationToggleExit) {
                    // When the fragment is being removed, the session, animation flag and action
                    // mode are left as they are.
                    if (MemoListFragment.this.isRemoving()) {
                        return;
                    }
                    sessions = null;
                    isAnimationStarted = false;
                    finishActionMode();
                    // The flag is reassigned from the split-mode setting here, so the delayed
                    // scroll restore depends on split mode and landscape, not on whether onDelete
                    // ran.
                    isDeleted = Utils.getEnableSplitMode();
                    if (isDeleted) {
                        // The 40 ms delay means the fragment may be detached by the time this
                        // runs, so the activity is checked again inside the runnable.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if ((!isMultiwindow() || isPenWindowMode()) && getActivity() != null
                                        && Utils.getEnableSplitMode() && mActivity != null && !mActivity.isFinishing()) {
                                    if (isDeleted && Utils.isLandscapeMode(mActivity)) {
                                        restoreLastScrollPosition();
                                        isDeleted = false;
                                    }
                                }
                            }
                        }, 40);
                    }
                }
            });
        }
        mIsActionMode = false;

        mFabButton = v.findViewById(R.id.fab_btn);
        mFabButton.setContentDescription(getString(R.string.create_memo));
        mFabButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (Utils.checkLowMemory()) {
                    // Low memory blocks creation even when the debounce would allow it.
                    Utils.showToast(mActivity, R.string.ss_unable_to_create_memo_not_enough_memory);
                } else if ((getActivity() == null || !Features.isTablet()
                        || ((Main) MemoListFragment.this.getActivity()).getSplitMode() != 1
                        || Utils.isAccessoryKeyboardState(InputMethodManager.peekInstance()) != 2)
                        && mMenuType != ActionModeStyle.PICK_MULTIPLE) {
                    long currentTouchTime = System.currentTimeMillis();
                    // Ignore repeated taps within 500 ms
                    if (currentTouchTime - mLastMemoOpenClickTime > 500) {
                        MemoApp.setIsCreateMemo(true);
                        ContentFragmentData contentFragmentData = new ContentFragmentData(mStrCategoryUUID, true);
                        getActivity().getWindow()
                                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                        contentFragmentData.setNeedAddAnim(true);
                        mFragmentAction.openContent(-1, contentFragmentData);
                    }
                    mLastMemoOpenClickTime = System.currentTimeMillis();
                }
            }

        });
        String packageName = Settings.System.getString(mContext.getContentResolver(), "current_sec_active_themepackage");
        // Any non-null active theme package drops the floating button's elevation to zero.
        if (packageName != null) {
            mFabButton.setElevation(0f);
        }

        mListSelectAllStub = (ViewStub) v.findViewById(R.id.select_all_stub);

        mAbsListView.requestFocus();

        mAbsListView.setOnScrollListener(new TwAbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(TwAbsListView twAbsListView, int scrollState) {
                // Track whether the list is scrolling so that touches can be ignored meanwhile.
                if (twAbsListView.getCount() == 0) {
                    return;
                }
                switch (scrollState) {
                    case 0: // idle
                        mListScrollStarted = false;
                        break;
                    case 1: // touch scroll
                    case 2: // fling
                        mListScrollStarted = true;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(TwAbsListView twAbsListView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });

        mAbsListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mIsSearchRequested) {
                        InputMethodManager imm;
                        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            if (Features.IsUSAModel() && imm.isActive()) {
                                // The pending minimise is removed before it is reposted, so rapid
                                // taps queue at most one run, 100 ms after the last tap.
                                mHandler.removeCallbacks(mMinimiseRunnable);
                                mHandler.postDelayed(mMinimiseRunnable, 100);
                            } else {
                                mSearchView.clearFocus();
                            }
                            // Focus is cleared whenever the input method is not shown, whichever
                            // branch ran above.
                            if (!imm.isInputMethodShown()) {
                                mSearchView.clearFocus();
                            }
                        }
                    }

                    // While a scroll or fling is in progress, a touch does not start the press
                    // animation. Returning false still lets the list handle the touch.
                    if (mListScrollStarted) {
                        return false;
                    }
                    Rect rect = new Rect();
                    int childCount = mAbsListView.getChildCount();
                    int[] listViewCoords = new int[2];
                    mAbsListView.getLocationOnScreen(listViewCoords);
                    // Raw screen coordinates minus the list's screen position give list-local
                    // coordinates, which match the children's hit rects. A raw (300, 900) on a
                    // list at (0, 200) becomes (300, 700).
                    downX = (int) event.getRawX() - listViewCoords[0];
                    downY = (int) event.getRawY() - listViewCoords[1];
                    // Shrink the touched item slightly while it is pressed.
                    for (int i = 0; i < childCount; i++) {
                        // This field keeps the last child examined even when no child contains the
                        // touch. Only isAnimationRunning shows that it is the pressed row.
                        listIetmView = mAbsListView.getChildAt(i);
                        listIetmView.getHitRect(rect);
                        if (rect.contains(downX, downY)) {
                            isAnimationRunning = true;
                            ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(listIetmView, "scaleX", 0.94f);
                            ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(listIetmView, "scaleY", 0.94f);
                            scaleDownX.setDuration(150);
                            scaleDownY.setDuration(150);

                            AnimatorSet scaleDown = new AnimatorSet();
                            scaleDown.play(scaleDownX).with(scaleDownY);

                            scaleDown.start();
                            break;
                        }
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP && isAnimationRunning) {
                    ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(listIetmView, "scaleX", 1f);
                    ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(listIetmView, "scaleY", 1f);
                    scaleUpX.setDuration(150);
                    scaleUpY.setDuration(150);

                    AnimatorSet scaleUp = new AnimatorSet();
                    scaleUp.play(scaleUpX).with(scaleUpY);

                    scaleUp.start();
                    isAnimationRunning = false;
                }

                if (event.getAction() == MotionEvent.ACTION_MOVE && isAnimationRunning) {

                    int[] listViewCoords = new int[2];
                    mAbsListView.getLocationOnScreen(listViewCoords);
                    moveDownX = (int) event.getRawX() - listViewCoords[0];
                    moveDownY = (int) event.getRawY() - listViewCoords[1];
                    float dx = moveDownX - downX, dy = moveDownY - downY;
                    // The shrunk row is restored only past 150 px of travel. dx 90, dy 120 gives
                    // exactly 150 and keeps it shrunk; dx 120, dy 160 gives 200 and restores it.
                    double moveDistance = Math.sqrt(dx * dx + dy * dy);
                    // Restore the item size once the finger has moved far enough away.
                    if (moveDistance > 150 && listIetmView != null && isAnimationRunning) {
                        ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(listIetmView, "scaleX", 1f);
                        ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(listIetmView, "scaleY", 1f);
                        scaleUpX.setDuration(150);
                        scaleUpY.setDuration(150);

                        AnimatorSet scaleUp = new AnimatorSet();
                        scaleUp.play(scaleUpX).with(scaleUpY);

                        scaleUp.start();
                        isAnimationRunning = false;
                    }
                }
                // Always returns false, so the list still gets the event for clicks, selection and
                // scrolling.
                return false;
            }
        });

        if (mStrCategoryTitle == null) {
            mStrCategoryTitle = getString(R.string.category_memos);
        }
        multiWindowActivity = new SMultiWindowActivity((this.getActivity()));

        if (Features.isTablet() && !Utils.getEnableSplitMode()) {
            multiWindowActivity.setStateChangeListener(new SMultiWindowActivity.StateChangeListener() {

                @Override
                public void onModeChanged(boolean isMultiWindow) {
                    // Side margins are shown only in full-window landscape. Any multi-window state
                    // hides them.
                    if (!isMultiWindow) {
                        if (Utils.isLandscapeMode(mActivity)) {
                            showSideMargin(true);
                        } else {
                            showSideMargin(false);
                        }
                    } else {
                        showSideMargin(false);
                    }

                }

                @Override
                public void onZoneChanged(int zone) {
                }

                @Override
                public void onSizeChanged(Rect windowRect) {
                    // A size change can only turn margins on. Leaving landscape here does not
                    // remove them.
                    if (Utils.isLandscapeMode(mActivity)) {
                        showSideMargin(true);
                    }
                }
            });
        }
        if (Utils.isSupportSpen(getActivity())) {
            // Drag-block selection is enabled only where the S Pen is supported.
            mAbsListView.setEnableDragBlock(true);
            mAbsListView.setTwMultiSelectedListener(new DragMultiSelectListener());
        }
    }

    private void adjustNoMemoTextPosition() {
        // Does nothing until the fragment has a view and the no-memo view has been inflated.
        if (getView() == null || !mIsNoMemoInflated) {
            return;
        }
        Rect r = new Rect();
        TextView t = (TextView) mActivity.findViewById(R.id.text_no_memos);
        if (mMenuSearch != null && mMenuSearch.isActionViewExpanded()) {
            getView().getWindowVisibleDisplayFrame(r);
            int screenHeight = getView().getRootView().getHeight();

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            final int height = r.bottom - r.top;
            // The keypad height is taken as the root height minus the visible frame. A 1920 px
            // root with a frame from 0 to 1100 gives 820, which is at least 217, so the keypad
            // counts as shown.
            int keypadHeight = screenHeight - height;

            if (keypadHeight < 217) {
                // keypad is hidden
                t.setPadding(0, 0, 0, 0);
            } else if ((Utils.isMultiWindowState(getActivity()) && !Utils.isLandscapeMode(mActivity))
                    || Utils.isMobileKeyboard(getActivity())) {
                // Set the no memo text position center horizontal and vertial in MW mode.
                t.setPadding(0, 0, 0, 0);
            } else if (Utils.isPenWindowState(getActivity())) {
                // Set the no memo text position center horizontal and vertial in PenWindow mode.
                t.setPadding(0, 0, 0, 0);
            } else {
                // Bottom padding is applied only when search is expanded, the keypad is shown, and
                // the window is not multi-window portrait, mobile keyboard or pen window.
                t.setPadding(0, 0, 0, getActivity().getResources()
                        .getDimensionPixelSize(R.dimen.memo_list_no_memos_text_padding_bottom));
            }
        } else {
            t.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Holds a row's child views, looked up once, so binding and recycling avoid repeated
     * findViewById calls.
     */
    private static class ListItemTag {
        public TextView title;

        public TextView snippet;

        public ImageView favoriteIcon;

        public ImageView voiceIcon;

        public ImageView thumbView;

        public CheckBox checkbox_list;

        public ViewGroup container;

        public RelativeLayout root;

        /**
         * The recycler listener casts each row's tag to this type, so rows must be tagged through
         * this method.
         */
        static void setTag(View v) {
            ListItemTag tag = new ListItemTag(v);
            v.setTag(tag);
        }

        ListItemTag(View v) {
            this.title = (TextView) v.findViewById(R.id.memo_list_title);
            this.snippet = (TextView) v.findViewById(R.id.memo_list_contents);
            this.thumbView = (ImageView) v.findViewById(R.id.memo_list_image);
            this.checkbox_list = (CheckBox) v.findViewById(R.id.list_item_cb);
            this.container = (ViewGroup) v.findViewById(R.id.memo_item_container);
            this.root = (RelativeLayout) v.findViewById(R.id.memo_item_container_parent);
        }
    }

}
