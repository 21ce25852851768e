/*
 * Manages memo categories in a list screen. It loads non-deleted category rows through a
 * CursorLoader into a static list that an array adapter and a drag-and-drop list view render, and
 * it offers a footer row for adding a category and a multi-choice action mode for renaming or
 * deleting selected rows. A drag move calls doReorderItems, which shifts in-memory order values;
 * checkOrderValidity then writes those values back to the category provider or renumbers
 * duplicates. Entering selection mode removes the add footer and animates row checkboxes in, and
 * leaving it animates them out and restores the footer. The calls must come in order: onCreate
 * allocates the static lists and starts the loader, onCreateView builds the list,
 * onActivityCreated wires the action-mode and long-press listeners, and onDestroy clears and nulls
 * the lists.
 */
package com.samsung.android.app.memo.control.ui.category;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.interpolator.SineInOut33;
import android.view.animation.interpolator.SineInOut70;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.model.category.CategoryListItem;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;
import com.samsung.android.app.memo.view.category.DndListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A ListFragment that also receives its own cursor loader callbacks; the activity it attaches to
 * must implement FragmentActionInterface, or attaching fails.
 */
public class CategoryManagementFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Column indexes into PROJECTION, so they must stay in step with the order of names in that
     * array. CID_ID, which is 0, is also used as the id of a row added locally before the next
     * reload.
     */
    private static final int CID_ID = 0;
    private static final int CID_UUID = 1;
    private static final int CID_DISPLAY_NAME = 2;
    private static final int CID_ORDER_BY = 3;

    /**
     * Columns read for each category row; the loader keeps only rows whose isDeleted is 0 and
     * sorts them by orderBy ascending.
     */
    private static final String[] PROJECTION = new String[] { "_id",
            "UUID", "_display_name", "orderBy",
    };

    /**
     * Duration in milliseconds of the checkbox slides and list fades. The confirmed delete runs
     * this plus 150 ms, that is 450 ms, after the tap, while the action mode is finished at once.
     */
    protected static final long mDuration = 300;

    /**
     * Static, so every instance shares one list. onCreate replaces it, the adapter is built over
     * it, onLoadFinished refills it, and clearObjects clears and nulls it on destroy. Code that
     * can run after onDestroy has to handle null, as the add-dialog callback and the loader
     * callbacks do.
     */
    private static ArrayList<CategoryListItem> mListViewItems;
    /**
     * Copy of mListViewItems taken on the first drag move; doReorderItems rewrites orders only
     * while this holds at least one item.
     */
    private static ArrayList<CategoryListItem> mTempListViewItems;
    /**
     * Options menu kept so showNoCategory can show or hide the edit item after each load.
     */
    protected static Menu mMenuActionBar;
    /**
     * Menu of the current action mode. It is set in onCreateActionMode and read by
     * initMultiSelectActionBar, which therefore must run after it.
     */
    private Menu mMenuSelectionMode;

    /**
     * True until the first drag move copies the list into mTempListViewItems.
     */
    private boolean mIsFirstTime = true;
    /**
     * Time of the last home or action-item tap. A new tap acts only when more than
     * TOUCH_TIME_MENU_ITEM (500 ms) has passed since then.
     */
    private long mLastcategoryOpenClickTime = 0;
    private final int TOUCH_TIME_MENU_ITEM = 500;

    /**
     * Set when the delete confirm is tapped. onDestroyActionMode reads it to keep the selection
     * for the pending delete and to leave the footer alone, then resets it.
     */
    private boolean mIsDelete = false;
    /**
     * Type codes passed to doReorderItems to pick its branch.
     */
    public final int TYPE_DELETED = 0;
    public final int TYPE_REORDERED = 1;
    /**
     * Set after a category is added locally, so that the next load scrolls to the last row; the
     * load clears it.
     */
    boolean mIsCreatedNewCategory = false;
    /**
     * Raised while a select-all message is handled; onListItemClick skips its own menu update
     * while it is true.
     */
    private boolean mIsSelectAll = false;
    /**
     * When true, hideCheckBox unchecks the boxes without the slide-out animations and then clears
     * it, so it lasts for one pass.
     */
    private boolean mIsDeleteStartedNoAnimation = false;

    /**
     * Delete confirmation dialog, kept so that onDestroy can dismiss it.
     */
    AlertDialog mDelCategoryDialog = null;

    private static final String TAG = "CategoryManagementFragment";
    private static final String ADD_CATEGORY_TAG = "ADD_CATEGORY";
    /**
     * Cap on categories. The add footer stays only while the count is at most this, and the add
     * dialog shows this number in its toast when the data handler reports the limit.
     */
    public static final int MAXIMUM_CATEGORIES = 100;

    /**
     * Loader filter and sort: non-deleted rows in orderBy ascending.
     */
    private static final String SELECTION = "isDeleted IS 0";
    private static Interpolator SINE_IN_OUT_33 = new SineInOut33();
    private static Interpolator SINE_IN_OUT_70 = new SineInOut70();
    private static final String ORDERBY = "orderBy ASC";
    public CheckBox checkbox_list;
    /**
     * Static flag set true in onAttach and onPause and false in onDestroyView and onDestroy; it is
     * public so other code can read it.
     */
    public static boolean mIsAlive = false;
    /**
     * Set by showCheckBox only when the list has visible rows; cleared by hideCheckBox and by
     * onActivityCreated.
     */
    static boolean mIsCheckboxShowing = false;
    DndListView mListView;

    private CategoryManagementArrayAdapter mCategoryManagementArrayAdapter;
    /**
     * Static handle to the open action mode, set in onCreateActionMode; mIsActionmode tells
     * whether it is open.
     */
    public static ActionMode mActionMode;
    static boolean mIsActionmode = false;

    /**
     * Add-category footer row, tagged ADD_CATEGORY_TAG so that click handlers can tell it from
     * category rows. It is removed in selection mode and when there are more than
     * MAXIMUM_CATEGORIES rows.
     */
    private View footerAdd;

    private AbsListView.MultiChoiceModeListener mActionModeCallback;
    private RelativeLayout mCategoryManagementLayout;
    private FragmentActionInterface mFragmentAction;
    private CursorLoader mCursorLoader;
    private View mContainerView;
    private CategoryNamingDialog mCategoryNamingDialog;

    private View mMultiSelectActionBarView;

    protected ViewGroup mSelectAllLayout;
    public CheckBox mSelectAllCheckBox;
    private TextView mSelectAllTitleText;
    /**
     * Wraps the select-all layout, text and checkbox; a new one is built every time
     * initMultiSelectActionBar runs.
     */
    public SelectAllActionBar mSelectionMenu;
    /**
     * Delays in milliseconds: the back pop and the action-mode teardown wait 100, list focus waits
     * 30, the select-all bar slides in over 385 and out over 210.
     */
    private final int DELAY_TIME_SELECT_BACK_KEY = 100;
    private final int DELAY_TIME_LIST_FOCUS = 30;
    private final long ANIMATION_TIMER_SHOW = 385;
    private final long ANIMATION_TIMER_HIDE = 210;
    private final int DELAY_TIME_ADD_CATEGORY = 100;

    private MenuItem mMenuRename;
    private MenuItem mMenuDelete;

    /**
     * Sets the alive flag before calling super, then casts the activity. An activity that does not
     * implement FragmentActionInterface makes this throw IllegalArgumentException, which wraps the
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        mIsAlive = true;
        super.onAttach(activity);
        Logger.d(TAG,"onAttach()");
        try {
            mFragmentAction = (FragmentActionInterface) activity;
        } catch (final ClassCastException e) {
            Logger.e(TAG, "onAttach", e);
            throw new IllegalArgumentException(activity.toString()
                    + " must implement MemoListActionListener", e);
        }

    }

    /**
     * Saves only the base state, so the lists and mode flags are not restored from a bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Allocates fresh static lists before starting loader 0, so onLoadFinished has a list to fill.
     * Lists left by an earlier instance are replaced, not reused.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG,"onCreate()");
        mListViewItems = new ArrayList<>();
        mTempListViewItems = new ArrayList<>();
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Swaps the background drawable to match the new orientation; other orientation values leave
     * it unchanged.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mCategoryManagementLayout
                    .setBackgroundResource(R.drawable.category_management_bg);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mCategoryManagementLayout
                    .setBackgroundResource(R.drawable.category_management_bg_land);
        }

        // Side margins are applied only on tablets outside split mode.
        if (Features.isTablet() && !Utils.getEnableSplitMode()) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                showSideMargin(false);
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                showSideMargin(true);
            }
        }


        // With selection mode open, the custom select-all bar is inflated again, which needs
        // mMenuSelectionMode from onCreateActionMode. The invalidate then calls
        // onPrepareActionMode, which refreshes the counts on the new bar.
        if (mIsActionmode && mActionMode != null) {
            initMultiSelectActionBar();
            mActionMode.invalidate();

        }

        // Reapplies the tablet start padding, because the bar may have just been inflated again
        // above.
        if (Features.isTablet() && mMultiSelectActionBarView != null) {
            mMultiSelectActionBarView.setPaddingRelative(this.getResources()
                    .getInteger(
                            R.integer.category_management_selectall_padding),
                    0, 0, 0);
        }
    }

    /**
     * Fragment has no onKeyDown callback, so this runs only when the host forwards keys to it.
     * Delete and forward-delete are always reported as handled. When a list child has focus, it
     * asks the adapter to delete the selected position, which is INVALID_POSITION (-1) if no row
     * is selected.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rtnValue = false;

        if (KeyEvent.KEYCODE_DEL == event.getKeyCode()
                || KeyEvent.KEYCODE_FORWARD_DEL == event.getKeyCode()) {
            if ((mListView.findFocus() != null)
                    && mCategoryManagementArrayAdapter != null) {
                mCategoryManagementArrayAdapter.delete(mListView
                        .getSelectedItemPosition());
            }
            rtnValue = true;
        }

        return rtnValue;
    }

    /**
     * Inflates the layout and lets InitView wire the list before returning the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Logger.d(TAG,"onCreateView()");
        mContainerView = inflater.inflate(R.layout.category_management,
                container, false);
        InitView();
        return mContainerView;
    }

    /**
     * The order check runs on the UI thread before the list is populated, using the shared
     * static list.
     */
    private void InitView() {
        // Checks the orders in the static list. After onCreate that list is still empty, so
        // neither branch writes anything.
        checkOrderValidity(0, 0, getActivity().getContentResolver());
        mCategoryManagementLayout = (RelativeLayout) mContainerView
                .findViewById(R.id.category_management_layout);
        // An existing adapter is kept across view rebuilds and given the new list view further
        // down.
        if (mCategoryManagementArrayAdapter == null) {
            mCategoryManagementArrayAdapter = new CategoryManagementArrayAdapter(
                    getActivity(), R.layout.category_management_list_item,
                    mListViewItems);
        }

        // The footer is inflated every time the view is built, but it is added to a list only
        // while mListView is null; the footer's own divider is hidden.
        footerAdd = getActivity().getLayoutInflater().inflate(
                R.layout.category_chooser_addcategory, null, false);

        footerAdd.findViewById(R.id.category_chooser_add_category_name)
                .setContentDescription(
                        getString(R.string.add_category) + ", "
                                + getString(R.string.button_tts));
        footerAdd.findViewById(R.id.category_chooser_add_category_divider)
                .setVisibility(View.GONE);
        // A rebuilt view always starts outside selection mode.
        mIsActionmode = false;
        if (mListView == null) {
            mListView = (DndListView) mContainerView
                    .findViewById(android.R.id.list);
            mListView.setFooterDividersEnabled(true);
            // With at most 100 categories the add row is shown; with 101 or more it is left off.
            if (mCategoryManagementArrayAdapter.getCount() <= MAXIMUM_CATEGORIES) {
                mListView.addFooterView(footerAdd);
            } else {
                mListView.removeFooterView(footerAdd);
            }
            mListView.setAdapter(mCategoryManagementArrayAdapter);
            // RTL layouts get a mirrored divider drawable at the standard divider height.
            if (Utils.isRTLlanguage()) {
                mListView.setDivider(getResources().getDrawable(
                        R.drawable.category_management_divider_rtl));
                mListView.setDividerHeight((int) getActivity().getResources()
                        .getDimension(R.dimen.category_list_divider_height));
            }
            // The adapter's dragging flag also makes onLoadFinished ignore results, so a load that
            // arrives mid-drag does not replace rows under the gesture.
            mListView.setDragListener(new DndListView.OnDndDragListener() {
                @Override
                public void startDrag() {
                    // Flag the adapter while an item is being dragged
                    mCategoryManagementArrayAdapter.setIsDraggingEnabled(true);
                }

                @Override
                public void endDrag() {
                    // Clear the flag once the drag has completed
                    mCategoryManagementArrayAdapter.setIsDraggingEnabled(false);
                }
            });

            // Called by DndListView after a drop, with the old and new adapter positions.
            mListView.setOnMoveCompletedListener(new DndListView.OnMoveCompletedListener() {
                @Override
                public void onOrderChanged(int source, int destination) {
                    int listSize = mListViewItems.size();

                    // The copy is made once per fragment; doReorderItems goes ahead only when it
                    // is non-empty.
                    if(mIsFirstTime){
                        for (int i = 0; i < listSize; i++) {
                            mTempListViewItems.add(mListViewItems.get(i));
                        }
                        mIsFirstTime = false;
                    }
                    // Drops outside the category rows, for example onto the footer at index
                    // listSize, are logged and ignored.
                    if (source < listSize && destination < listSize
                            && source >= 0 && destination >= 0) {
                        if (source != destination) {
                            // Orders are recomputed while the items still sit at their old
                            // indices, because doReorderItems reads the destination's order before
                            // the move. Example: moving index 1 to 3 with orders 0,1,2,3 gives the
                            // mover 3 and turns indices 3 and 2 into 2 and 1. After the move
                            // below, the list reads 0,1,2,3 again.
                            doReorderItems(source, destination, TYPE_REORDERED,getActivity().getContentResolver());
                            CategoryListItem srcListViewItem = mListViewItems.get(source);
                            // The item is then moved in the list to match the orders just set.
                            mListViewItems.remove(source);
                            mListViewItems.add(destination, srcListViewItem);
                            mCategoryManagementArrayAdapter.notifyDataSetChanged();
                            Logger.d(TAG,"source::" + source + "destination::" + destination);
                            Logger.d(TAG,"Orderchanged : " + mListViewItems.get(destination).getCategoryName());
                        }
                    } else {
                        Logger.e(TAG, "source: " + source
                                + ", destination: " + destination
                                + ", but listSize: " + listSize);
                    }
                }
            });
        }
        // The tag is set on every pass because the footer was just inflated again.
        footerAdd.setTag(ADD_CATEGORY_TAG);
        // Gives the adapter the current list view every time the view is built.
        mCategoryManagementArrayAdapter.setListView(mListView);

        // Give the list focus shortly after it has been set up
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mListView != null) {
                    mListView.requestFocus();
                }
            }

        }, DELAY_TIME_LIST_FOCUS);

    }

    /**
     * Stores the options menu in the static field that showNoCategory uses.
     */
    private void setEditCategoryMenu(Menu menu) {
        mMenuActionBar = menu;
    }

    /**
     * Replaces any existing items with the edit menu and hides the edit item until showNoCategory
     * sets its visibility after a load.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.clear();
        inflater.inflate(R.menu.category_edit_menu, menu);
        setEditCategoryMenu(menu);
        if (mMenuActionBar != null) {
            if (mMenuActionBar.findItem(R.id.menu_category_edit) != null) {
                mMenuActionBar.findItem(R.id.menu_category_edit)
                        .setVisible(false);
            }
        }
        // On tablets in split mode, the title is set straight on the action bar in near-white at
        // alpha 179 of 255, with an up arrow. Otherwise the host activity sets the title and
        // style.
        if(Features.isTablet() && Utils.getEnableSplitMode()) {
            ActionBar actionBar = getActivity().getActionBar();
            String str = getActivity().getString(R.string.manage_categories);
            Spannable text = new SpannableString(str);
            text.setSpan(new ForegroundColorSpan(Color.argb(179, 250, 250, 250)), 0,
                    text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            actionBar.setTitle(text);
            actionBar.setHomeAsUpIndicator(R.drawable.category_management_back);
            actionBar.setHomeActionContentDescription(R.string.tb_navigate_up);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            mFragmentAction.setActionBarTitle(R.string.manage_categories);
            mFragmentAction
                    .setActionBarStyle(FragmentActionInterface.ActionBarStyle.CATEGORY_VIEW);
        }

    }

    /**
     * Timestamp shared by the tap checks in onOptionsItemSelected and onActionItemClicked.
     */
    private long currentTouchTime;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The last-tap time is updated even for ignored taps. Example: taps at 0, 400 and 800 ms
        // act only on the first, because each later tap comes 400 ms after the one before.
        case android.R.id.home:
            currentTouchTime = System.currentTimeMillis();
            if (currentTouchTime - mLastcategoryOpenClickTime > TOUCH_TIME_MENU_ITEM) {
                // In split mode the whole activity finishes. Otherwise the fragment pops itself
                // after 100 ms, unless selection mode has opened in the meantime.
                if (Utils.getEnableSplitMode()) {
                    getActivity().finish();
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsActionmode == false) {
                                getFragmentManager()
                                        .popBackStackImmediate();
                            }
                        }
                    }, DELAY_TIME_SELECT_BACK_KEY);
                }

            }

            mLastcategoryOpenClickTime = System.currentTimeMillis();

            break;
        // Edit starts selection mode with no row selected.
        case R.id.menu_category_edit:
            if (mIsActionmode == false) {
                startActionMode(true);
            }
            break;

        default:
            break;

        }
        // Returns false for every item, including the ones handled here.
        return false;
    }

    /**
     * Shows a toast with MAXIMUM_CATEGORIES when the data handler reports the limit. Otherwise it
     * opens a naming dialog, unless one is already showing.
     */
    private void showAddCategoryDialog() {
        if (MemoDataHandler.checkMaxCategoryCount(getActivity())) {
            Toast.makeText(
                    getActivity(),
                    getString(
                            R.string.SS_MAXIMUM_NUMBER_OF_CATEGORIES_REACHED,
                            MAXIMUM_CATEGORIES), Toast.LENGTH_SHORT).show();
        } else {
            // Skips opening the dialog while a naming dialog is already showing.
            if (mCategoryNamingDialog == null
                    || !mCategoryNamingDialog.isShowing()) {
                mCategoryNamingDialog = (CategoryNamingDialog) CategoryNamingDialog.newInstance(null,
                        null);
                mCategoryNamingDialog
                        .setOnDialogResultListener(new CategoryNamingDialog.OnDialogResultListener() {
                            @Override
                            public void onPositiveBtnClick(
                                    final String categoryUuid,
                                    final String categoryName) {
                                // The list is null after onDestroy, so a late confirm does
                                // nothing. Otherwise the new row is appended locally with id
                                // CID_ID (0), and the flag makes the next load scroll to it.
                                if (mListViewItems != null) {
                                    mListViewItems.add(new CategoryListItem(
                                            CID_ID, categoryUuid, categoryName));
                                    mCategoryManagementArrayAdapter
                                            .notifyDataSetChanged();
                                    mIsCreatedNewCategory = true;
                                }
                            }
                        });
                mCategoryNamingDialog.show(getFragmentManager(), "dialog");
                Utils.insertLog("M005", "In Manage Category", 0L);
            }
        }
    }

    /**
     * When the adapter's count no longer matches the shared list, a new adapter is built over the
     * list and set on the view.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mListViewItems != null) {
			if (mCategoryManagementArrayAdapter.getCount() != mListViewItems
					.size()) {
				mCategoryManagementArrayAdapter = new CategoryManagementArrayAdapter(
						getActivity(), R.layout.category_management_list_item,
						mListViewItems);
				mListView.setAdapter(mCategoryManagementArrayAdapter);
			}
		}
        // The adapter is notified on every resume, and the window stops resizing for the soft
        // keyboard while this screen is shown.
        mCategoryManagementArrayAdapter.notifyDataSetChanged();
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

    }



    /**
     * Restores keyboard resize mode for whatever screen comes next; getActivity may already be
     * null here, hence the check.
     */
    @Override
    public void onPause() {
        mIsAlive = true;
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        super.onPause();
    }

    /**
     * Runs after InitView, so mListView exists. On tablets in landscape outside split mode it
     * applies side margins; it also enables the options menu, resets the checkbox flag and
     * installs the multi-choice and long-press listeners.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d(TAG, "onActivityCreated()");
        if (Features.isTablet() && !Utils.getEnableSplitMode()) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                showSideMargin(true);
            }
        }
        setHasOptionsMenu(true);
        mIsCheckboxShowing = false;
        mActionModeCallback = new ActionModeCallback();

        this.mListView.setMultiChoiceModeListener(mActionModeCallback);
        mListView
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                            View view, int position, long id) {
                        // A long press on a category row outside selection mode selects that row
                        // first and then starts selection mode, so the bar opens with a count of
                        // 1. Presses on the footer or during selection mode return false.
                        boolean flag = true;
                        LinearLayout item_view = (LinearLayout) view;
                        if (mIsActionmode == false
                                && !ADD_CATEGORY_TAG.equals(item_view.getTag())) {
                            mCategoryManagementArrayAdapter
                                    .toggleSelection(position);
                            startActionMode(true);
                            updateSelectionMenu();
                        } else {
                            flag = false;
                        }
                        return flag;
                    }
                });

    }

    /**
     * Entering removes the add footer and starts the action mode on the list, whose callback sets
     * mIsActionmode. After 40 ms it shows or hides the row checkboxes to match the parameter.
     */
    protected void startActionMode(boolean isInSelectionMode) {

        if (isInSelectionMode) {
            mListView.removeFooterView(footerAdd);
            mListView.startActionMode(mActionModeCallback);
        }
        if (Features.isTablet() && mMultiSelectActionBarView != null) {
            mMultiSelectActionBarView.setPaddingRelative(this.getResources()
                    .getInteger(
                            R.integer.category_management_selectall_padding),
                    0, 0, 0);
        }
        new Handler().postDelayed(new Runnable() {

            public void run() {
                if (isInSelectionMode) {
                    showCheckBox();

                } else {
                    hideCheckBox();
                }
            }
        }, 40);
    }

    /**
     * Adds a one-shot pre-draw listener and then invalidates the list to trigger it. On that
     * frame, each visible row's checkbox and content slide in from the start edge while the
     * reorder handle fades out.
     */
    private void showCheckBox() {
        if (mListView != null) {
            Animation animFadeOut = AnimationUtils.loadAnimation(
                    getActivity(), R.anim.listview_fade_out);
            animFadeOut.setInterpolator(SINE_IN_OUT_33);
            animFadeOut.setDuration(mDuration);
            mListView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            mListView.getViewTreeObserver()
                                    .removeOnPreDrawListener(this);
                            final int vCount = mListView.getChildCount();
                            // Returning false cancels this draw. With no children, the listener
                            // has already removed itself, so nothing animates.
                            if (vCount == 0) {
                                return false;
                            }
                            // Slide distance in pixels: checkbox width plus the row's left
                            // padding.
                            int chboxWidth = getResources()
                                    .getDimensionPixelSize(
                                            R.dimen.main_selectall_checkbox_width)
                                    + getResources()
                                            .getDimensionPixelSize(
                                                    R.dimen.memo_list_item_rl_padding_left);
                            for (int i = 0; i < vCount; i++) {
                                int id = R.id.list_item_cb;
                                View chb;
                                int id_order = R.id.category_management_reorder_button;
                                View imageoder = mListView.getChildAt(i)
                                        .findViewById(id_order);
                                chb = mListView.getChildAt(i).findViewById(id);
                                if (null != chb) {
                                    final int to = 0;
                                    int from;

                                    // In RTL the start edge is on the right, so rows start shifted
                                    // right by the positive width; otherwise they start shifted
                                    // left.
                                    if (Utils.isRTLlanguage()) {
                                        from = chboxWidth;
                                    } else {
                                        from = -chboxWidth;
                                    }

                                    chb.setTranslationX(from);
                                    chb.animate().translationX(to).alpha(1)
                                            .setDuration(mDuration)
                                            .setInterpolator(SINE_IN_OUT_70)
                                            .setListener(null).start();
                                    final View container = mListView
                                            .getChildAt(i).findViewById(
                                                    R.id.category_management_item);
                                    if (container != null) {
                                        container.setTranslationX(from);
                                        container
                                                .animate()
                                                .translationX(to)
                                                .setInterpolator(SINE_IN_OUT_70)
                                                .setDuration(mDuration)
                                                .setListener(
                                                        new AnimatorListenerAdapter() {

                                                            @Override
                                                            public void onAnimationEnd(
                                                                    Animator animation) {
                                                            }

                                                            // The checkbox is made visible at alpha 0 when the
                                                            // container slide starts.
                                                            @Override
                                                            public void onAnimationStart(
                                                                    Animator animation) {
                                                                chb.setVisibility(View.VISIBLE);
                                                                chb.setAlpha(0);
                                                            }

                                                        }).start();

                                        // The reorder handle fades out only in rows that have both
                                        // a checkbox and a content container.
                                        imageoder.startAnimation(animFadeOut);

                                    }
                                }
                            }
                            // Returning false cancels this draw; the started animations draw from
                            // the next frame.
                            return false;
                        }
                    });

            // With no visible rows, the flag stays unset and the adapter is not notified.
            int vCount = mListView.getChildCount();
            if (vCount == 0) {
                return;
            }

            mIsCheckboxShowing = true;

            if (mListView != null) {

                mListView.invalidate();

                mCategoryManagementArrayAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Does the reverse of showCheckBox on the next frame. Each row's checkbox and content slide
     * toward the start edge, by the checkbox width plus the delete-button padding, while the
     * checkbox fades to 0. When the checkbox animation ends, the checkbox goes back to
     * untranslated and opaque and is hidden along with the reorder handle. mIsCheckboxShowing is
     * cleared at once, not after the animation.
     */
    private void hideCheckBox() {
        if (mListView != null) {
            Animation animFadeIn = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.listview_fade_in);
            animFadeIn.setDuration(mDuration);
            animFadeIn.setInterpolator(SINE_IN_OUT_33);
            mListView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            mListView.getViewTreeObserver()
                                    .removeOnPreDrawListener(this);
                            final int vCount = mListView.getChildCount();
                            if (vCount == 0) {
                                return false;
                            }
                            int viewId = 0;
                            // getResources throws IllegalStateException when the fragment is not
                            // attached. In that case the frame draws as normal and nothing
                            // animates or is unchecked.
                            try {
                                viewId = getResources()
                                        .getDimensionPixelSize(
                                                R.dimen.main_selectall_checkbox_width)
                                        + getResources()
                                                .getDimensionPixelSize(
                                                        R.dimen.category_management_list_delete_btn_padding_left);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                                return true;
                            }
                            int id = R.id.list_item_cb;
                            int id_order = R.id.category_management_reorder_button;
                            int to;
                            int from;
                            if (Utils.isRTLlanguage()) {
                                to = 0;
                                from = viewId;

                            } else {
                                to = 0;
                                from = -viewId;
                            }
                            for (int i = 0; i < vCount; i++) {
                                View imageoder = mListView.getChildAt(i)
                                        .findViewById(id_order);
                                View chb = mListView.getChildAt(i).findViewById(id);
                                if (null != chb) {
									// With the skip flag set, checkboxes keep their place and only
									// the uncheck and handle fade below run.
									if (!mIsDeleteStartedNoAnimation) {
										chb.animate()
												.translationX(from)
												.alpha(0)
												.setDuration(mDuration)
												.setInterpolator(SINE_IN_OUT_70)
												.setListener(
														new AnimatorListenerAdapter() {
															@Override
															public void onAnimationEnd(
																	Animator animation) {
																chb.setTranslationX(0);
																chb.setAlpha(1);
																chb.setVisibility(View.GONE);
																imageoder.setVisibility(View.GONE);
															}
														}).start();
										final View container = mListView
												.getChildAt(i).findViewById(
														R.id.category_management_item);
										// The container ends its animation back at translation 0.
										if (container != null) {
											container.setTranslationX(to);
											container
													.animate()
													.translationX(from)
													.setInterpolator(SINE_IN_OUT_70)
													.setDuration(mDuration)
													.setListener(
															new AnimatorListenerAdapter() {

																@Override
																public void onAnimationEnd(
																		Animator animation) {
																	container
																			.setTranslationX(to);
																}
															}).start();
										}
									}
									// Every visible checkbox is unchecked, whether or not it was
									// animated.
									if (chb instanceof CheckBox) {
										((CheckBox) chb).setChecked(false);
									}
                                    imageoder
                                            .startAnimation(animFadeIn);
                                }
                            }
                            // The skip flag lasts for a single hide pass.
                            if (mIsDeleteStartedNoAnimation) {
                                mIsDeleteStartedNoAnimation = false;
                            }
                            return false;
                        }
                    });
            mListView.invalidate();
            mIsCheckboxShowing = false;
        }
    }

    /**
     * Clears the alive flag, sets the shared memo-loading flag when not in multi-window, dismisses
     * the delete dialog and drops references. clearObjects nulls the static lists, so a later
     * instance gets new lists from its own onCreate.
     */
    @Override
    public void onDestroy() {
        mIsAlive = false;
        if (!Utils.isMultiWindowState(getActivity())) {
            Utils.isLoadingCurrentMemoEnabled = true;
        }
        dismissDeleteDialog();
        clearObjects();
        super.onDestroy();

    }

    /**
     * Does nothing when no delete dialog was ever shown.
     */
    public void dismissDeleteDialog() {
        if (mDelCategoryDialog != null) {
            mDelCategoryDialog.dismiss();
        }
    }

    /**
     * Removes the naming dialog's listener before dropping the dialog, then clears and nulls both
     * static lists and the view references.
     */
    private void clearObjects() {
        Logger.d(TAG, " clearObjects()");
        mCursorLoader = null;
        if (mCategoryNamingDialog != null) {
            mCategoryNamingDialog.setOnDialogResultListener(null);
        }

        mCategoryNamingDialog = null;
        mContainerView = null;
        mListView = null;
        footerAdd = null;

        if (mTempListViewItems != null) {
            mTempListViewItems.clear();
            mTempListViewItems = null;
        }
        if (mListViewItems != null) {
            mListViewItems.clear();
            mListViewItems = null;
        }
    }

    /**
     * Turns off the up affordance that the split-mode tablet title set up; the activity must still
     * be attached at this point.
     */
    @Override
    public void onDestroyView() {
        mIsAlive = false;
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
        getActivity().getActionBar().setHomeButtonEnabled(false);
        super.onDestroyView();
    }

    /**
     * Returns at once for a null list, a negative source or a destination past the end. Example
     * for TYPE_DELETED: source 1 and destination 3 write 0 to row 0, 1 to row 2 and 2 to row 3.
     * Nothing is written when source is the last row.
     */
    public void doReorderItems(int source, int destination, int type,ContentResolver cr) {
        if (mListViewItems == null || source < 0
                || destination >= mListViewItems.size())
            return;

        ContentValues values;
        switch (type) {
        case TYPE_DELETED:
            if (source < (mListViewItems.size() - 1)) {
                int order = 0;
                for (int i = 0; i <= destination; i++) {
                    if (i != source) {
                        values = new ContentValues();
                        values.put("orderBy", order);
                        cr.update(MemoContract.BASE_URI_CATEGORY,
                                values, getSelectionByUUID(i), null);
                        order++;
                    }
                }
            }
            break;
        // The mover takes the destination's order, and the rows in between shift one step toward
        // the source's old place. Example: source 3 to destination 1 with orders 0,1,2,3 gives the
        // mover 1 and rows 1 and 2 become 2 and 3. The caller's move then restores 0,1,2,3.
        case TYPE_REORDERED:
            if(mTempListViewItems.size() != 0){
                int destOrder = mListViewItems.get(destination).getOrder();
                mListViewItems.get(source).setOrder(destOrder);

                if (source < destination) {
                    for (int i = destination; i > source; i--) {
                        mListViewItems.get(i).setOrder(mListViewItems.get(i).getOrder() - 1);
                    }
                } else if (source > destination) {
                    for (int i = destination; i < source; i++) {
                        mListViewItems.get(i).setOrder(mListViewItems.get(i).getOrder() + 1);
                    }
                }
                // Persists the rows from min to max of source and destination when orders are
                // distinct, or renumbers duplicates.
                checkOrderValidity(source, destination, getActivity().getContentResolver());
            }
            break;
        default:
            break;
        }
    }

    /**
     * Builds a where clause that matches the UUID of the list item at position; position must be
     * inside the list.
     */
    public String getSelectionByUUID(int position) {
        return "UUID IS '"
                + mListViewItems.get(position).getCategoryUUID() + "'";
    }

    /**
     * The same clause, for a UUID already in hand.
     */
    public String getSelectionByUUID(String uuID) {
        return "UUID IS '" + uuID + "'";
    }

    /**
     * Lets the host ask whether selection mode is open, for example before passing key events.
     */
    public boolean getIsActionMode() {
        return mIsActionmode;
    }

    /**
     * Reads orderBy from the provider for the list item at i. It returns -1 when the cursor is
     * null or no row matches, and it closes the cursor in finally.
     */
    private int getOrderByUUID(int i,ContentResolver cr) {
        String uuid = mListViewItems.get(i).getCategoryUUID();
        int orderByVal = -1;
        String selection = "UUID = '" + uuid + "'";
        Cursor categoryCursor = null;
        try {
            categoryCursor = cr.query(MemoContract.BASE_URI_CATEGORY,
                    new String[]{"orderBy"}, selection, null, null);

            if (categoryCursor != null && categoryCursor.moveToFirst()) {
                orderByVal = categoryCursor.getInt(categoryCursor.getColumnIndex("orderBy"));
            }
        } finally {
            if (categoryCursor != null) {
                categoryCursor.close();
            }
        }
        return orderByVal;
    }

    /**
     * Maps each UUID in the list to its in-memory order. When all orders are distinct, it writes
     * the orders of rows min..max to the provider. Otherwise each UUID gets the lowest free order
     * not below its own, taken in map iteration order, and only changed rows are written. Example:
     * with A=0, B=1 and C=1, whichever of B and C comes second moves to 2.
     */
    private void checkOrderValidity(int source, int destination, ContentResolver cr){

        Map<String, Integer> currentCategoryMap = new HashMap<String, Integer>();
        Map<String, Integer> updatedCategoryMap = new HashMap<String, Integer>();
        String uuid;
        int order;

        for (int i = 0; i < mListViewItems.size(); i++) {
            currentCategoryMap.put(mListViewItems.get(i).getCategoryUUID(), mListViewItems.get(i).getOrder());
        }

        // The set holds each distinct order once; if its size equals the number of UUIDs, no two
        // UUIDs share an order.
        HashSet<Integer> s = new HashSet<Integer>(currentCategoryMap.values());

        if (s.size() == currentCategoryMap.size()) {
            ContentValues values = new ContentValues();

            // Bounds of the moved span; a drag changes orders only between source and destination.
            int max = source > destination ? source : destination;
            int min = source < destination ? source : destination;

            // When called with source == destination == 0, as InitView does, this writes
            // at most row 0. The size check stops an index into an empty list, which is what the
            // list holds until the loader has filled it.
            for (int i = min; i <= max; i++) {
                if (mListViewItems.size() > 0) {
                values.put("orderBy", mListViewItems.get(i).getOrder());
                cr.update(MemoContract.BASE_URI_CATEGORY, values, getSelectionByUUID(mListViewItems.get(i).getCategoryUUID()), null);
                }
            }
            return;
        } else if (!currentCategoryMap.isEmpty()) {
            for (Map.Entry<String, Integer> entry : currentCategoryMap
                    .entrySet()) {
                uuid = entry.getKey();
                order = entry.getValue();
                // The updated map grows as the loop runs, so entries visited earlier claim their
                // order first.
                updatedCategoryMap.put(uuid, getValidOrder(updatedCategoryMap, order));
            }

            ContentValues values;
            for (Map.Entry<String, Integer> entry : updatedCategoryMap
                    .entrySet()) {
                uuid = entry.getKey();
                int updOrder = entry.getValue();
                // Writes only the rows whose assigned order differs from the one in the list.
                int currOrder = currentCategoryMap.get(uuid);
                if (updOrder != currOrder) {
                    values = new ContentValues();
                    values.put("orderBy", updOrder);
                    cr.update(MemoContract.BASE_URI_CATEGORY, values, getSelectionByUUID(uuid), null);
                }
            }
        }
    }

    /**
     * Returns the first value at or above order that no entry in map holds, recursing one step at
     * a time. Example: with 1 and 2 taken, an order of 1 gives 3. The depth is the length of the
     * run of taken values, at most the size of map.
     */
    private int getValidOrder(Map<String, Integer> map, int order) {
        if (map.containsValue(order)) {
            return getValidOrder(map, ++order);
        }
        return order;
    }

    /**
     * Returns the shared list itself, so callers see and change the same items; it is null after
     * onDestroy.
     */
    public ArrayList<CategoryListItem> getCategoryManagementListViewItems() {
        return mListViewItems;
    }

    /**
     * A tap on the footer opens the add dialog. In selection mode, a tap on a category row toggles
     * it and refreshes the bar unless a select-all is in progress. Outside selection mode, taps on
     * category rows do nothing here.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        LinearLayout item_view = (LinearLayout) v;
        if (ADD_CATEGORY_TAG.equals(item_view.getTag())) {
            showAddCategoryDialog();
        } else if (mIsActionmode) {
            int pos = position;
            if (pos < mListViewItems.size()) {
                mCategoryManagementArrayAdapter.toggleSelection(position);
                if (!mIsSelectAll) {
                    updateSelectionMenu();
                }
            }
        }
    }

    /**
     * Hides the edit item when there are no categories; it does nothing before the options menu
     * exists.
     */
    public void showNoCategory(boolean isEmpty) {
        if (mMenuActionBar != null) {
            if (mMenuActionBar.findItem(R.id.menu_category_edit) != null) {
                mMenuActionBar.findItem(R.id.menu_category_edit).setVisible(
                        !isEmpty);
            }
        }
    }

    /**
     * Queries non-deleted categories sorted by orderBy; the id and args are not used.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        mCursorLoader = new CursorLoader(getActivity(), MemoContract.BASE_URI_CATEGORY,
                PROJECTION, SELECTION, null, ORDERBY);
        return mCursorLoader;
    }

    /**
     * Ignores a result until the view exists, and while the list animates or a drag is under way;
     * this method does not retry an ignored result.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mListView != null) {
            if ((mListView == null || !mListView.getProcessingAnimation())
                    && mCategoryManagementArrayAdapter != null
                    && (mCategoryManagementArrayAdapter != null && !mCategoryManagementArrayAdapter
                            .isDraggingEnabled())) {
                if (mListViewItems != null) {
                    if (cursor != null) {
                        // A non-null cursor fully replaces the list, reading columns by the CID_
                        // indexes. A null cursor leaves both the list and the view unchanged.
                        mListViewItems.clear();
                        if (cursor.getCount() > 0) {
                            cursor.moveToPosition(-1);
                            while (cursor.moveToNext()) {
                                mListViewItems.add(new CategoryListItem(cursor
                                        .getInt(CID_ID), cursor
                                        .getString(CID_UUID), cursor
                                        .getString(CID_DISPLAY_NAME),
                                        cursor.getInt(CID_ORDER_BY)));
                            }
                        }
                    } else {
                        return;
                    }

                    // When the adapter's count differs from the new list size, a new adapter is
                    // built and set on the view.
                    if (mCategoryManagementArrayAdapter.getCount() != mListViewItems
                            .size()) {
                        mCategoryManagementArrayAdapter = new CategoryManagementArrayAdapter(
                                getActivity(),
                                R.layout.category_management_list_item,
                                mListViewItems);
                        mListView.setAdapter(mCategoryManagementArrayAdapter);
                    }
                    // Same footer rule as InitView, but the footer is never added in selection
                    // mode: 100 rows keep it and 101 remove it.
                    if (cursor.getCount() <= MAXIMUM_CATEGORIES
                            && mListView.getFooterViewsCount() < 1
                            && !mIsActionmode) {
                        mListView.addFooterView(footerAdd);
                    } else if (cursor.getCount() > MAXIMUM_CATEGORIES
                            && mListView.getFooterViewsCount() > 0) {
                        mListView.removeFooterView(footerAdd);
                    }

                    // The edit item is shown or hidden 100 ms later, based on the cursor's row
                    // count.
                    final Cursor mCursor = cursor;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            showNoCategory(mCursor.getCount() == 0);
                        }
                    }, 100);
                    mCategoryManagementArrayAdapter.notifyDataSetChanged();

                    // After an add, scrolls to the last row after 200 ms when
                    // Utils.isMobileKeyboard is true and 150 ms otherwise. The flag is cleared at
                    // once, so later loads do not scroll.
                    if (mCategoryManagementArrayAdapter.getCount() > 0
                            && mIsCreatedNewCategory) {
                        mListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView
                                        .setSelection(mCategoryManagementArrayAdapter
                                                .getCount() - 1);
                            }
                        }, Utils.isMobileKeyboard(getActivity()) ? 200 : 150);
                        mIsCreatedNewCategory = false;
                    }
                }
            }
        }
    }

    /**
     * Empties the shared list when the loader's cursor goes away; the adapter is not notified
     * here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mListViewItems != null) {
            mListViewItems.clear();
        }
    }

    /**
     * Inflates the custom select-all bar, using a separate layout on tablets, and finds the rename
     * and delete items in the action-mode menu. It then tints the checkbox by state, builds
     * SelectAllActionBar and sets the bar as the action mode's custom view. mMenuSelectionMode and
     * mActionMode must already be set, which onCreateActionMode does before calling this.
     */
    private void initMultiSelectActionBar() {
        Logger.d("silver","initMultiSelectActionBar");
        mMultiSelectActionBarView = LayoutInflater.from(getActivity()).inflate(Features.isTablet()?
                            R.layout.contextual_actionbar_category_spinner_view :
                               R.layout.contextual_actionbar_spinner_view, null);
        mMenuRename = mMenuSelectionMode.findItem(R.id.mitem_rename_action_mode);
        mMenuDelete = mMenuSelectionMode.findItem(R.id.mitem_delete_action_mode);
        mSelectAllLayout = (ViewGroup) mMultiSelectActionBarView.findViewById(R.id.select_all_layout);
        mSelectAllCheckBox = (CheckBox) mMultiSelectActionBarView.findViewById(R.id.select_all_checkbox);
        mSelectAllTitleText = (TextView) mMultiSelectActionBarView.findViewById(R.id.select_all_title_text);

        // Which background the select-all layout gets depends on Utils.isUPSM.
        if (Utils.isUPSM()) {
            mSelectAllLayout.setBackgroundResource(R.drawable.action_bar_spinner_focus_bg_upsm);
        } else {
            mSelectAllLayout.setBackgroundResource(R.drawable.ripple_oval);
        }
        mSelectAllCheckBox.setButtonTintList(getResources()
                .getColorStateList(R.color.select_all_check_box_color_off));
        mSelectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The tint update is skipped once the fragment is no longer added, when
                // getResources would throw.
                if (isAdded()) {
                    mSelectAllCheckBox
                            .setButtonTintList(getResources().getColorStateList(
                                    isChecked ? R.color.select_all_check_box_color_on
                                            : R.color.select_all_check_box_color_off));
                }
            }
        });
        mSelectionMenu = new SelectAllActionBar(mSelectAllLayout,
                    (TextView) mMultiSelectActionBarView.findViewById(R.id.select_all_text), mSelectAllCheckBox);
        mActionMode.setCustomView(mMultiSelectActionBarView);
    }

    /**
     * Rebuilds the bar from the adapter's selected count: rename shows only for exactly one row,
     * and delete for one or more. It must run after initMultiSelectActionBar, because it uses
     * mSelectAllCheckBox, mSelectionMenu and mSelectAllLayout without null checks.
     */
    private void updateSelectionMenu() {
        if (getActivity() != null && getActivity().isFinishing()) {
            return;
        }

        final int selected = mCategoryManagementArrayAdapter.getSelectedCount();
        String format = "";
        if (mMenuRename != null) {
            if (selected != 1) {
                mMenuRename.setVisible(false);
            } else {
                mMenuRename.setEnabled(true);
                mMenuRename.setVisible(true);
            }
        }
        if (mMenuDelete != null) {
            if (selected < 1) {
                mMenuDelete.setVisible(false);
            } else {
                mMenuDelete.setEnabled(true);
                mMenuDelete.setVisible(true);
            }
        }
        // The count as shown text; for the tablet plural title it is parsed back to an int.
        format = "" + Utils.toDigitString(selected);

        // With no rows, the select-all control is disabled and the title asks the user to select
        // categories.
        if (mCategoryManagementArrayAdapter.getCount() == 0) {
            mSelectAllCheckBox.setEnabled(false);
            mSelectionMenu.setLayoutEnable(false);
            mSelectionMenu
                    .setTitle(getString(R.string.select_categories));
        } else {
            mSelectionMenu.setLayoutEnable(true);
            mSelectAllCheckBox.setEnabled(true);
            if (mSelectAllTitleText != null) {
                mSelectAllTitleText.setTextColor(getResources().getColor(
                        R.color.selectall_text_color));
            }
            // Example: 3 of 3 selected checks the box and 2 of 3 unchecks it. Setting the box in
            // code fires the tint listener but not the click listener, so no select-all message is
            // sent.
            mSelectAllCheckBox.setChecked(selected == mCategoryManagementArrayAdapter
                            .getCount());
            // The title reads select categories for 0. On tablets it is a singular string for 1 or
            // a formatted plural string; elsewhere it is just the digits.
            mSelectionMenu.setTitle(selected == 0 ? getString(R.string.select_categories)
                : Features.isTablet() ? selected == 1 ? getString(R.string.memo_selected) :
                        String.format(getString(R.string.memos_selected), Integer.parseInt(format))
                    : format);
        }
        // The spoken description is the count or nothing selected, then the hint and box state,
        // both chosen by whether the box is checked.
        mSelectAllLayout.setContentDescription(
                (selected == 0 ? getString(R.string.nothing_selected) : Integer.toString(selected) + " "
                                + getResources().getString(R.string.selected)) + " "
                                + (mSelectAllCheckBox.isChecked() ? getString(R.string.double_tap_to_deselect_all)
                                        : getString(R.string.double_tap_to_select))
                                + " " + getString(R.string.tick_box) + " "
                                + (mSelectAllCheckBox.isChecked() ? getString(R.string.task_selected)
                                        : getString(R.string.task_not_selected)));
        // Notified last so that rows redraw with the current selection state.
        mCategoryManagementArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Runs selection mode. On create it sets the shared action-mode fields, swaps the divider,
     * inflates the selection menu, sets a theme and builds and slides in the select-all bar. On
     * destroy it undoes these and handles the footer and selection.
     */
    private class ActionModeCallback implements
            AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Set before anything else, so code that checks mIsActionmode sees selection mode as
            // soon as the mode exists.
            mIsActionmode = true;
            mActionMode = mode;
            mMenuSelectionMode = menu;
            boolean isLandscape;
            mListView.setDivider(getResources().getDrawable(
                    R.drawable.category_management_footer_divider));
            mListView.setDividerHeight((int) getActivity().getResources()
                    .getDimension(R.dimen.category_list_divider_height));
            MenuInflater mMenuInflater = mode.getMenuInflater();
            mMenuInflater.inflate(R.menu.category_management_selection_mode,
                    menu);
            // Orientation picks the action-mode theme, unless Features.isTablet8InchDelta chooses
            // its own.
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                isLandscape = true;
            } else {
                isLandscape = false;
            }
            if (Features.isTablet8InchDelta()) {
                getActivity().setTheme(R.style.theme_action_mode_8delta);
            } else {
                getActivity().setTheme(
                        isLandscape ? R.style.theme_action_mode_land
                                : R.style.theme_action_mode_default);
            }
            // The bar must exist before its slide animation starts and before updateSelectionMenu
            // reads its views.
            initMultiSelectActionBar();
            initActionCheckboxAni(getActivity(), true, mSelectAllLayout);
            updateSelectionMenu();
            return true;
        }

        /**
         * Runs on each invalidate, such as after rotation, to refresh counts and item visibility.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            updateSelectionMenu();
            return true;
        }

        /**
         * Acts only when more than 500 ms have passed since the last tap, and moves the timestamp
         * either way. It returns true for rename and delete, including when rename finds no single
         * selection.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean menuFlag = false;
            currentTouchTime = System.currentTimeMillis();
            if (currentTouchTime - mLastcategoryOpenClickTime > TOUCH_TIME_MENU_ITEM) {
                mLastcategoryOpenClickTime = System.currentTimeMillis();
                switch (item.getItemId()) {
                // Rename opens the naming dialog with the selected row's name and UUID filled in.
                case R.id.mitem_rename_action_mode:
                    if(mCategoryManagementArrayAdapter != null) {
                        CategoryListItem selectedItem = mCategoryManagementArrayAdapter
                                .getSelectedItemForRename();
                        // Null when the adapter cannot give one item to rename; the tap is then
                        // consumed without opening a dialog.
                        if (selectedItem == null) {
                            menuFlag = true;
                            break;
                        }
                        mCategoryNamingDialog = (CategoryNamingDialog) CategoryNamingDialog
                                .newInstance(selectedItem.getCategoryName(),
                                        selectedItem.getCategoryUUID());
                        mCategoryNamingDialog
                                .setOnDialogResultListener(new CategoryNamingDialog.OnDialogResultListener() {
                                    @Override
                                    public void onPositiveBtnClick(
                                            String categoryId,
                                            final String rename) {
                                        // On confirm it finishes the action mode and refreshes. If
                                        // the renamed UUID matches the one saved in the memo list
                                        // preferences, it stores the new title and category type
                                        // and clears the change flag.
                                        if (categoryId != null) {
                                            if(mCategoryManagementArrayAdapter != null) {
                                                finishActionMode();
                                                updateSelectionMenu();
                                                mCategoryManagementArrayAdapter
                                                        .notifyDataSetChanged();

                                                if (getActivity() != null) {
                                                    SharedPreferences pref = getActivity()
                                                            .getSharedPreferences(
                                                                    "MemoListFragment_category_pref",
                                                                    Context.MODE_PRIVATE);
                                                    String selecteUUID = pref
                                                            .getString(
                                                                    "MemoListFragment_category_uuid",
                                                                    "");

                                                    if (categoryId
                                                            .equals(selecteUUID)) {
                                                        SharedPreferences.Editor editor = pref
                                                                .edit();
                                                        editor.putString(
                                                                "MemoListFragment_category_uuid",
                                                                categoryId);
                                                        editor.putString(
                                                                "MemoListFragment_category_title",
                                                                rename);
                                                        editor.putBoolean(
                                                                "MemoListFragment_is_category_change",
                                                                false);
                                                        editor.putInt(
                                                                "MemoListFragment_category_type",
                                                                Utils.getCategoryType(
                                                                        getActivity(),
                                                                        categoryId,
                                                                        rename));
                                                        editor.apply();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });
                        mCategoryNamingDialog.show(getFragmentManager(),
                                "dialog");
                    }
                    menuFlag = true;
                    break;
                // Stops when the activity is destroyed or finishing. The message uses the plural
                // format with the count when more than one row is selected, and the
                // single-category text otherwise.
                case R.id.mitem_delete_action_mode:
                    if (getActivity() != null) {
                        if (getActivity().isDestroyed()
                                || getActivity().isFinishing()) {
                            break;
                        }
                    }
                    AlertDialog.Builder delCategory = new AlertDialog.Builder(
                            getContext());
                    if(mCategoryManagementArrayAdapter != null
                            && getResources() != null) {
                        delCategory
                                .setMessage(
                                        mCategoryManagementArrayAdapter.getSelectedCount() > 1 ? String
                                                .format(getResources().getString(
                                                                R.string.delete_plural_categories),
                                                        mCategoryManagementArrayAdapter.getSelectedCount())
                                                : getResources().getString(
                                                        R.string.delete_one_category))
                                .setPositiveButton(R.string.delete,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                // Must be set before finishActionMode, because
                                                // onDestroyActionMode, which the finish leads to,
                                                // reads it to keep the selection that the delayed
                                                // adapter delete needs.
                                                mIsDelete = true;
                                                new Handler().postDelayed(
                                                        new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                // Runs 450 ms after the confirm tap, after the
                                                                // action mode has begun closing.
                                                                mCategoryManagementArrayAdapter
                                                                        .delete();
                                                                mCategoryManagementArrayAdapter.notifyDataSetChanged();
                                                            }

                                                        }, mDuration + 150);
                                                finishActionMode();

                                            }
                                        })
                                .setNegativeButton(
                                        R.string.cancel_full,
                                        new DialogInterface.OnClickListener() {
                                            // Cancel only closes the dialog; selection mode stays
                                            // open.
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {

                                            }
                                        });
                        mDelCategoryDialog = delCategory.create();
                        mDelCategoryDialog.show();
                    }
                    menuFlag = true;
                    break;
                default:
                    break;
                }
            } else {
                mLastcategoryOpenClickTime = System.currentTimeMillis();
            }

            return menuFlag;
        }

        /**
         * Finishes only an open action mode, so calling it when none is open does nothing.
         */
        public void finishActionMode() {
            if (mIsActionmode && mActionMode != null) {
                mActionMode.finish();
            }
        }

        /**
         * Posts the checkbox hide for 100 ms later, clears the flag, slides the select-all bar out
         * and restores the normal divider. After a delete, the selection is kept for the pending
         * delete and the footer is left for the next load, which adds it outside selection mode.
         * Otherwise the selection is cleared and the footer comes back when at most 100 rows
         * remain.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActionMode(false);
                }
            }, DELAY_TIME_SELECT_BACK_KEY);
            mIsActionmode = false;
            initActionCheckboxAni(getActivity(), false, mSelectAllLayout);
            if (mListView != null) {
                mListView.setDivider(getResources().getDrawable(
                        R.drawable.category_management_divider));
                mListView.setDividerHeight((int) getActivity().getResources()
                        .getDimension(R.dimen.category_list_divider_height));
                if (!mIsDelete) {
                    mCategoryManagementArrayAdapter.removeSelection();
                }
                if (mIsDelete) {
                    mCategoryManagementArrayAdapter.notifyDataSetChanged();
                }
                if (!mIsDelete) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mCategoryManagementArrayAdapter.getCount() <= MAXIMUM_CATEGORIES
                                    && mListView.getFooterViewsCount() < 1) {
                                mListView.addFooterView(footerAdd);
                            } else if (mCategoryManagementArrayAdapter.getCount() > MAXIMUM_CATEGORIES
                                    && mListView.getFooterViewsCount() > 0) {
                                mListView.removeFooterView(footerAdd);
                            }
                        }
                    }, mIsDelete ? DELAY_TIME_ADD_CATEGORY : 0);
                }
                // Reset here so the next time selection mode closes, it starts without a pending
                // delete.
                mIsDelete = false;
            }
        }

        /**
         * Selection lives in the adapter through toggleSelection, so this callback does nothing.
         */
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                long id, boolean checked) {

        }

        /**
         * Slides the select-all view between one checkbox width off the start side and 0. Opening
         * jumps it to minus the width and animates to 0 over 385 ms; closing animates from 0 to
         * minus the width over 210 ms. Nothing happens when the context is null.
         */
        public void initActionCheckboxAni(Context context, boolean isOpen,
                View selectAllCustomView) {
            if (context != null) {
                int chboxAniWidth = context.getResources()
                        .getDimensionPixelSize(
                        		R.dimen.main_selectall_checkbox_width);

                selectAllCustomView.setTranslationX(isOpen ? -chboxAniWidth : 0);
                ViewPropertyAnimator chboxAnimator = selectAllCustomView
                        .animate();
                chboxAnimator
                        .translationX(isOpen ? 0 : -chboxAniWidth)
                        .setInterpolator(new SineInOut70())
                        .setDuration(isOpen ? ANIMATION_TIMER_SHOW : ANIMATION_TIMER_HIDE);

            }
        }
    }

    private void showSideMargin(boolean isLandscape) {
    }

    /**
     * Turns taps on the select-all control into SELECT_ALL or UNSELECT_ALL messages. If the
     * checkbox is clickable it listens on the box and sends the state the box has already toggled
     * to. Otherwise it listens on the whole layout, sends the opposite of the box's state and
     * flips the box itself; example: unchecked box, layout tapped, SELECT_ALL is sent and the box
     * becomes checked.
     */
    public class SelectAllActionBar implements View.OnClickListener {
        private final ViewGroup mLayout;
        private final TextView mTextView;
        private final CheckBox mCheckBox;
        /**
         * Decided once in the constructor from the checkbox's clickable flag.
         */
        private boolean useCheckbox;

        public SelectAllActionBar(ViewGroup layout, TextView textview,
                CheckBox checkBox) {
            mLayout = layout;
            mTextView = textview;
            mCheckBox = checkBox;
            useCheckbox = mCheckBox.isClickable();
            if (useCheckbox) {
                mCheckBox.setOnClickListener(this);
            } else {
                mLayout.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            if (useCheckbox) {
                mMessageHandler
                        .sendEmptyMessage(mCheckBox.isChecked() ? SELECT_ALL
                                : UNSELECT_ALL);
            } else {
                // when mLayout is clicked, mCheckBox is not changed
                mMessageHandler
                        .sendEmptyMessage(!mCheckBox.isChecked() ? SELECT_ALL
                                : UNSELECT_ALL);
                mCheckBox.setChecked(!mCheckBox.isChecked());
            }
        }

        public void setTitle(CharSequence title) {
            mTextView.setText(title);
        }

        /**
         * Enables or disables taps on the layout; updateSelectionMenu sets the checkbox's enabled
         * state separately.
         */
        public void setLayoutEnable(Boolean bools) {
            mLayout.setEnabled(bools);
        }

    }

    /**
     * Message codes for mMessageHandler; any other code is ignored.
     */
    private final int SELECT_ALL = 100;
    private final int UNSELECT_ALL = 200;

    /**
     * Handles messages in dispatchMessage on the thread that built the fragment, and ignores them
     * while the activity is finishing. mIsSelectAll is raised around the adapter call and lowered
     * before updateSelectionMenu runs. If the adapter is null, the flag stays raised and
     * onListItemClick keeps skipping its menu update.
     */
    public final Handler mMessageHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (getActivity() != null && getActivity().isFinishing()) {
                return;
            }

            switch (msg.what) {
            case SELECT_ALL:
                mIsSelectAll = true;
                if (mCategoryManagementArrayAdapter != null) {
                    mCategoryManagementArrayAdapter.selectAll();
                    mIsSelectAll = false;
                    updateSelectionMenu();
                }
                break;
            case UNSELECT_ALL:
                mIsSelectAll = true;
                if (mCategoryManagementArrayAdapter != null) {
                    mCategoryManagementArrayAdapter.removeSelection();
                    mIsSelectAll = false;
                    updateSelectionMenu();
                }
                break;
            default:
                break;
            }
        }
    };
}
