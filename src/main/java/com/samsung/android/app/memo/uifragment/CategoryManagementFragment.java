/*
 * Lists, adds, renames, deletes and drag-reorders memo categories. A CursorLoader reads
 * non-deleted categories from the memo provider, sorted by their stored orderBy value, and refills
 * the static list mListViewItems. That list backs the adapter of a drag-and-drop list view. Drag
 * moves rewrite orderBy rows through the ContentResolver before the in-memory list is rearranged.
 * The add and rename actions both open a CategoryNamingDialog, and their results are applied to
 * the same shared list. The host activity must implement FragmentActionInterface. onCreate creates
 * the shared lists and starts the loader, and onDestroy clears and nulls them.
 */
package com.samsung.android.app.memo.uifragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.uiwidget.DndListView;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;
import com.samsung.android.provider.memo.MemoContract;

import java.util.ArrayList;

public class CategoryManagementFragment extends ListFragment implements AdapterView.OnItemLongClickListener,
        LoaderManager.LoaderCallbacks<Cursor>
{
    private static final String TAG = CategoryManagementFragment.class.getSimpleName();

    /**
     * Host callbacks, bound in onAttach; used to lock the drawer, set the title and show the
     * category list again on destroy.
     */
    private FragmentActionInterface mFragmentAction;

    /**
     * Column order here must match CID_ID, CID_UUID and CID_DISPLAY_NAME (0, 1, 2), which
     * onLoadFinished uses to read each row.
     */
    private static final String[] PROJECTION =
    {
            "_id",
            "UUID",
            "_display_name"
    };

    /**
     * Rows with isDeleted 0 are loaded in ascending orderBy, so a list position follows the stored
     * order that doReorderItems rewrites.
     */
    private static final String SELECTION = "isDeleted IS 0";
    private static final String ORDERBY = "orderBy ASC";

    private static final int CID_ID = 0;
    private static final int CID_UUID = 1;
    private static final int CID_DISPLAY_NAME = 2;

    /**
     * Public static flag: set true in onAttach and onPause, false in onDestroyView and onDestroy.
     */
    public static boolean mIsAlive = false;
    /**
     * Static, so every instance shares these lists; onCreate replaces them and clearObjects nulls
     * them, which is why callbacks check mListViewItems for null. mListViewItems is the adapter's
     * backing list, so each change is followed by notifyDataSetChanged; mTempListViewItems gets a
     * one-time copy on the first drag move.
     */
    private static ArrayList<CategoryListItem> mListViewItems = null;
    private static ArrayList<CategoryListItem> mTempListViewItems = null;

    /**
     * Once the adapter holds this many rows, the add item is hidden and a toast reports the limit.
     */
    protected static final int MAXIMUM_CATEGORIES = 100;

    private CursorLoader mCursorLoader;

    private CategoryManagementArrayAdapter mCategoryManagementArrayAdapter;

    DndListView mListView;
    private static TextView mNoCategoryView;
    private static TextView mNoCategoryPopupView;
    private static ImageView mlightNoItemCategory;

    private View mContainerView;

    /**
     * Static menu stored by onCreateOptionsMenu and read later by setDoneMenu, the add-dialog
     * callback and the loader callback; it is null until the options menu is first built.
     */
    protected static Menu mMenuActionBar;
    private CategoryNamingDialog mCategoryNamingDialog;

    /**
     * True until the first drag move copies mListViewItems into mTempListViewItems.
     */
    private boolean mIsFirstTime = true;
    /**
     * Passed as the Type argument of doReorderItems to pick its branch.
     */
    public final int TYPE_DELETED = 0;
    public final int TYPE_REORDERED = 1;

    /**
     * Last time the add item was tapped, in milliseconds; TOUCH_TIME_ADD_CATEGORY is the minimum
     * gap in milliseconds before another tap can open the dialog.
     */
    private long mLastAddCategoryDialogOpenTime = 0;
    private final int TOUCH_TIME_ADD_CATEGORY = 700;
    /**
     * Set after a category is added and cleared by onLoadFinished once it has scrolled to the last
     * row.
     */
    boolean mIsCreatedNewCategory = false;

    public CategoryManagementFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity)
    {
        mIsAlive = true;
        super.onAttach(activity);

        Logger.d(TAG, "onAttach()");
        try
        {
            // An activity that does not implement FragmentActionInterface makes attach fail with
            // an IllegalArgumentException that wraps the ClassCastException.
            mFragmentAction = (FragmentActionInterface) activity;
        }
        catch (ClassCastException e)
        {
            Logger.e(TAG, "onAttach", e);
            throw new IllegalArgumentException(activity.toString() +
                    " must implement MemoListActionListener", e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Activity activity = getActivity();
        // Do nothing for phone
        if (Utils.isTablet())
        {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            ViewGroup viewGroup = (ViewGroup) getView();
            viewGroup.removeAllViewsInLayout();
            mListView = null;
            mContainerView = inflater.inflate(R.layout.category_management, viewGroup);
            InitView();
            // The empty message is shown only when an adapter exists and has no rows.
            showNoCategory(mCategoryManagementArrayAdapter != null
                    && mCategoryManagementArrayAdapter.getCount() == 0);

        }
        // On any device, when the category drawer fragment is present, its width is reset from the
        // category_list_width dimension for the new configuration.
        if (getFragmentManager().findFragmentById(R.id.category_drawer) != null)
        {
            CategoryListFragment mCategoryListFragment = (CategoryListFragment) getFragmentManager()
                    .findFragmentById(R.id.category_drawer);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mCategoryListFragment
                    .getView().getLayoutParams();
            lp.width = (int) activity.getResources().getDimension(R.dimen.category_list_width);
            mCategoryListFragment.getView().setLayoutParams(lp);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate()");
        // The instance is retained across configuration changes, so the adapter, list view
        // reference and flags survive.
        setRetainInstance(true);
        // Fresh lists replace any static lists left by an earlier instance; they must exist before
        // the loader delivers rows.
        mListViewItems = new ArrayList<CategoryListItem>();
        mTempListViewItems = new ArrayList<CategoryListItem>();
        // Loader id 0 uses this fragment as its callbacks, which leads to onCreateLoader and then
        // onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    public boolean onKeyDown(int keycode, KeyEvent event)
    {
        boolean handled = true;
        // Forward-delete removes the selected row through the adapter, and only while focus is
        // inside the list; the search key is consumed; any other key returns false so the caller
        // can handle it.
        if (KeyEvent.KEYCODE_FORWARD_DEL == event.getKeyCode())
        {
            if (mListView.findFocus() != null)
            {
                mCategoryManagementArrayAdapter.delete(mListView.getSelectedItemPosition());
            }
        }
        else if (KeyEvent.KEYCODE_SEARCH != event.getKeyCode())
        {
            handled = false;
        }
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.d(TAG, "onCreateView()");
        mContainerView = inflater.inflate(R.layout.category_management, container, false);
        Utils.setNoMemosPopupText(mContainerView, Utils.NO_CATEGORY_POPUP);
        InitView();
        return mContainerView;
    }

    private void InitView()
    {

        // The adapter is created once and kept across re-inflation, always over the static
        // mListViewItems.
        if (mCategoryManagementArrayAdapter == null)
        {
            mCategoryManagementArrayAdapter = new CategoryManagementArrayAdapter(this.getActivity(),
                    R.layout.category_management_list_item, mListViewItems);
        }
        mNoCategoryView = (TextView) mContainerView.findViewById(R.id.text_no_categories);
        mNoCategoryPopupView = (TextView) mContainerView.findViewById(R.id.no_category_popup);

        // Listeners are attached only when the list view has just been looked up, so a kept list
        // view is not wired twice.
        if (mListView == null)
        {
            mListView = (DndListView) mContainerView.findViewById(android.R.id.list);
            mListView.setAdapter(mCategoryManagementArrayAdapter);
            mListView.setOnItemLongClickListener(this);
            mListView.setDragListener(new DndListView.OnDndDragListener()
            {

                @Override
                public void startDrag()
                {
                    // The adapter's isDraggingEnabled flag follows the drag state reported by
                    // DndListView.
                    mCategoryManagementArrayAdapter.isDraggingEnabled = true;
                }

                @Override
                public void endDrag()
                {
                    mCategoryManagementArrayAdapter.isDraggingEnabled = false;
                }
            });
            mListView.setOnMoveCompletedListener(new DndListView.OnMoveCompletedListener()
            {

                @Override
                public void onOrderChanged(int source, int destination)
                {
                    int listSize = mListViewItems.size();

                    // The first move snapshots the current order into mTempListViewItems, and
                    // later moves skip the copy.
                    if (mIsFirstTime == true)
                    {
                        for (int i = 0; i < listSize; i++)
                        {
                            mTempListViewItems.add(mListViewItems.get(i));
                        }
                        mIsFirstTime = false;
                    }
                    // Positions outside 0 to listSize-1 are logged and the move is ignored.
                    if (source >= listSize || destination >= listSize || source < 0
                            || destination < 0)
                    {

                        Logger.e(TAG, "source: " + source + ", destination: " + destination
                                + ", but listSize: " + listSize);
                        return;
                    }

                    if (source != destination)
                    {
                        // The provider is updated first because doReorderItems looks up UUIDs by
                        // position in mListViewItems, which must still be in the pre-move order.
                        // For example, with source 1 and destination 3, row 1 takes row 3's
                        // orderBy, and rows 2 and 3 each drop by one.
                        doReorderItems(source, destination, TYPE_REORDERED,
                                getActivity().getContentResolver());

                        // The in-memory list then follows the same move: remove at source and
                        // insert at destination.
                        CategoryListItem srcListViewItem = mListViewItems.get(source);
                        mListViewItems.remove(source);
                        mListViewItems.add(destination, srcListViewItem);
                        mCategoryManagementArrayAdapter.notifyDataSetChanged();
                        Logger.d(TAG, "source::" + source + "destination::" + destination);
                        Logger.d(TAG, "Orderchanged : "
                                + mListViewItems.get(destination).getCategoryName());

                    }
                }
            });
        }
        // The adapter is given the current list view on every call, including after tablet
        // re-inflation.
        mCategoryManagementArrayAdapter.setListView(mListView);

    }

    private void setEditCategoryMenu(Menu menu)
    {
        mMenuActionBar = menu;
    }

    /**
     * Enables or disables the done item on the stored menu; nothing happens before a menu has been
     * stored.
     */
    void setDoneMenu(boolean set)
    {
        if (mMenuActionBar != null)
        {
            MenuItem item = mMenuActionBar.findItem(R.id.menu_category_done);
            item.setEnabled(set);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clears whatever the activity added, so this screen's menu replaces it while the fragment
        // is shown.
        menu.clear();
        inflater.inflate(R.menu.category_edit_menu, menu);
        // The navigation drawer stays locked while categories are managed; the up action on phones
        // unlocks it.
        mFragmentAction.setDrawerLock(true);
        mFragmentAction.setActionBarTitle(R.string.manage_categories);

        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.tw_ic_ab_back_holo_light);
        actionBar.setHomeActionContentDescription(R.string.tb_navigate_up);
        actionBar.setDisplayShowTitleEnabled(true);

        // Looks up the platform's action bar title view id, which is 0 when the resource is not
        // found.
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id",
                "android");

        if (actionBarTitleId > 0)
        {
            TextView titleView = (TextView) getActivity().findViewById(actionBarTitleId);
            if (titleView != null)
            {
                titleView.setText(R.string.manage_categories);

                // For the or_IN locale, the title view's width is set to the measured title text
                // width plus 10 pixels.
                if (getActivity().getResources().getConfiguration().locale.toString().trim()
                        .equals("or_IN"))
                {
                    final Paint textPaint = titleView.getPaint();
                    final int w = (int) textPaint.measureText(getResources().getString(
                            R.string.manage_categories));
                    titleView.setWidth(w + 10);
                }
            }
        }

        // Stores the menu, then drops done and cancel and hides add; onLoadFinished makes add
        // visible again when the count is under MAXIMUM_CATEGORIES.
        setEditCategoryMenu(menu);
        menu.removeItem(R.id.menu_category_done);
        menu.removeItem(R.id.menu_category_cancel);
        menu.findItem(R.id.menu_category_add).setVisible(false);

        // The up arrow is shown on phones only; on tablets it is turned off.
        if (Utils.isTablet())
        {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        else
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // On tablets up finishes the activity. On phones it unlocks the drawer and pops
                // the back stack after 400 ms, skipping the pop when the fragment manager is null
                // by then.
                if (Utils.isTablet() == true)
                {
                    getActivity().finish();
                }
                else
                {
                    mFragmentAction.setDrawerLock(false);
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            FragmentManager mFragmentManager = getFragmentManager();

                            if (mFragmentManager != null)
                            {
                                mFragmentManager.popBackStackImmediate();
                            }
                        }
                    }, 400);
                }

                break;
            case R.id.menu_category_add:

                // Single Click
                long currentTouchTime = System.currentTimeMillis();

                if (currentTouchTime - mLastAddCategoryDialogOpenTime > TOUCH_TIME_ADD_CATEGORY)
                {
                    mCategoryNamingDialog = (CategoryNamingDialog) CategoryNamingDialog
                            .newInstance(null, null);
                    mCategoryNamingDialog
                            .setOnDialogResultListener(new CategoryNamingDialog.OnDialogResultListener()
                            {

                                @Override
                                public void onPositiveBtnClick(String stringUUID, String text)
                                {
                                    // The new category is appended with id 0 and the UUID and name
                                    // returned by the dialog.
                                    if (mListViewItems != null)
                                    {
                                        mListViewItems
                                                .add(new CategoryListItem(0, stringUUID, text));
                                    }
                                    mCategoryManagementArrayAdapter.notifyDataSetChanged();
                                    mIsCreatedNewCategory = true;
                                    // Reaching the limit shows a toast and hides the add item, so
                                    // no further dialogs can be opened.
                                    if (mCategoryManagementArrayAdapter.getCount() >= MAXIMUM_CATEGORIES)
                                    {
                                        Toast.makeText(
                                                getActivity(),
                                                getString(
                                                        R.string.SS_MAXIMUM_NUMBER_OF_CATEGORIES_REACHED,
                                                        MAXIMUM_CATEGORIES), Toast.LENGTH_SHORT)
                                                .show();
                                        mMenuActionBar.findItem(R.id.menu_category_add).setVisible(
                                                false);
                                    }

                                }

                            });
                    mCategoryNamingDialog.show(getFragmentManager(), "dialog");

                }

                mLastAddCategoryDialogOpenTime = System.currentTimeMillis();
                break;

            default:
                break;
        }
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // When the adapter's count disagrees with the shared list's size, a new adapter over
        // mListViewItems replaces the old one on the list view.
        if (mListViewItems != null
                && mCategoryManagementArrayAdapter.getCount() != mListViewItems.size())
        {
            mCategoryManagementArrayAdapter = new CategoryManagementArrayAdapter(getActivity(),
                    R.layout.category_management_list_item, mListViewItems);
            mListView.setAdapter(mCategoryManagementArrayAdapter);

        }
        mCategoryManagementArrayAdapter.notifyDataSetChanged();
        // Soft input does not resize the window while this screen is shown; onPause restores
        // adjust-resize.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

    }

    @Override
    public void onPause()
    {
        mIsAlive = true;
        if (getActivity() != null)
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Logger.d(TAG, "onActivityCreated()");
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy()
    {
        mIsAlive = false;
        // The adapter's delete dialog is dismissed and the host shows the category list before the
        // shared lists are released.
        mCategoryManagementArrayAdapter.dismissDeleteDialog();
        mFragmentAction.showCategoryList();
        super.onDestroy();

        // Runs after super.onDestroy; from here on mListViewItems is null for any late callback.
        clearObjects();
    }

    private void clearObjects()
    {
        Logger.d(TAG, " clearObjects()");
        if (mTempListViewItems != null)
        {
            mTempListViewItems.clear();
            mTempListViewItems = null;
        }
        if (mListViewItems != null)
        {
            mListViewItems.clear();
            mListViewItems = null;
        }

    }

    @Override
    public void onDestroyView()
    {
        mIsAlive = false;
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
        getActivity().getActionBar().setHomeButtonEnabled(false);
        super.onDestroyView();
    }

    /* Rearrange OrderBy in reordered or deleted operation */
    public void doReorderItems(int start, int end, int Type, ContentResolver resolver)
    {
        // orderID counts up from 0 in the deleted branch, and offsetForOrder is the one-step shift
        // used in the reordered branch.
        int orderID = 0;
        final int offsetForOrder = 1;

        switch (Type)
        {
            case TYPE_DELETED:

                // start must be a valid index other than the last one, and end must be below the
                // size. Rows 0 to end, except start, get consecutive orderBy values. For example,
                // with size 4, start 1 and end 3, rows 0, 2 and 3 get 0, 1 and 2.
                if ((start < mListViewItems.size() - 1) && (start >= 0)
                        && (end < mListViewItems.size()))
                {
                    for (int i = 0; i <= end; i++)
                    {
                        if (i != start)
                        {
                            ContentValues values = new ContentValues();
                            values.put("orderBy", orderID);
                            resolver.update(MemoContract.BASE_URI_CATEGORY, values, getSelectionByUUID(i), null);
                            orderID++;
                        }

                    }
                }

                break;
            case TYPE_REORDERED:

                // The moved row at start first takes the current orderBy of the row at end, read
                // back from the provider.
                if ((start >= 0) && (end < mListViewItems.size()))
                {
                    ContentValues values = new ContentValues();
                    values.put("orderBy", getOrderByUUID(end, resolver));
                    resolver.update(MemoContract.BASE_URI_CATEGORY, values, getSelectionByUUID(start), null);

                    // Moving down shifts each row from start+1 to end up by one (orderBy minus 1);
                    // moving up shifts each row from end to start-1 down by one (orderBy plus 1).
                    // For example, with start 3 and end 1, row 3 takes row 1's value, then rows 2
                    // and 1 each gain one.
                    if (start < end)
                    {
                        for (int i = start + 1; i <= end; i++)
                        {
                            values.put("orderBy", getOrderByUUID(i, resolver) - offsetForOrder);
                            resolver.update(MemoContract.BASE_URI_CATEGORY, values, getSelectionByUUID(i), null);

                        }
                    }
                    else if (start > end)
                    {
                        for (int i = start - 1; i >= end; i--)
                        {
                            values.put("orderBy", getOrderByUUID(i, resolver) + offsetForOrder);
                            resolver.update(MemoContract.BASE_URI_CATEGORY, values, getSelectionByUUID(i), null);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a selection string that matches the UUID of the row at pos; pos must be a valid index
     * into mListViewItems.
     */
    public String getSelectionByUUID(int pos)
    {
        return "UUID IS '"
                + mListViewItems.get(pos).getCategoryUUID() + "'";
    }

    /**
     * Reads the provider's orderBy for the UUID of the row at pos, taking the first matching row.
     * It returns -1 for a null cursor, no match or an SQLException, and always closes the cursor.
     */
    private int getOrderByUUID(int pos, ContentResolver resolver)
    {
        Cursor c = null;
        int order = -1;

        try
        {
            c = resolver.query(MemoContract.BASE_URI_CATEGORY, new String[]
            {
                "orderBy"
            }, "UUID = '"
                    + mListViewItems.get(pos).getCategoryUUID() + "'", null, null);
            if ((c != null) && c.moveToFirst())
            {
                int indexOfOder = c.getColumnIndex("orderBy");
                order = c.getInt(indexOfOder);
            }
        }
        catch (SQLException e)
        {
            Logger.e(TAG, "SQLException in getOrderByUUID(): ", e);
        }
        finally
        {

            if (c != null)
            {
                c.close();
            }
        }
        return order;
    }

    /**
     * Returns the live shared list rather than a copy; it is null after onDestroy.
     */
    public ArrayList<CategoryListItem> getCategoryManagementListViewItems()
    {
        return mListViewItems;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long arg3)
    {
        boolean handled = false;
        final int pos = position;

        // Long-clicks outside the list's range are not handled; otherwise the rename dialog opens
        // prefilled with the row's name and UUID.
        if (mListViewItems != null && pos < mListViewItems.size())
        {

            mCategoryNamingDialog = (CategoryNamingDialog) CategoryNamingDialog.newInstance(
                    mListViewItems.get(position).getCategoryName(), mListViewItems.get(position)
                            .getCategoryUUID());
            mCategoryNamingDialog
                    .setOnDialogResultListener(new CategoryNamingDialog.OnDialogResultListener()
                    {

                        @Override
                        public void onPositiveBtnClick(String stringUUID, String text)
                        {
                            // A result with a null UUID is ignored.
                            if (stringUUID != null)
                            {
                                // The position is checked again because the list may have been
                                // reloaded or released while the dialog was open.
                                if (mListViewItems != null && mListViewItems.size() > 0
                                        && pos < mListViewItems.size())
                                {
                                    mListViewItems.get(pos).setCategoryName(text);
                                }
                                mCategoryManagementArrayAdapter.notifyDataSetChanged();

                                if (getActivity() != null)
                                {
                                    // If the renamed category is the one saved as selected in the
                                    // memo list preferences, its stored title and type are
                                    // refreshed and the change flag is cleared.
                                    SharedPreferences pref = getActivity().getSharedPreferences(
                                            "MemoListFragment_category_pref",
                                            Context.MODE_PRIVATE);
                                    String selecteUUID = pref
                                            .getString(
                                                    "MemoListFragment_category_uuid",
                                                    "");
                                    if (stringUUID.equals(selecteUUID))
                                    {
                                        SharedPreferences.Editor editor = pref.edit();
                                        editor.putString(
                                                "MemoListFragment_category_uuid",
                                                stringUUID);
                                        editor.putString(
                                                "MemoListFragment_category_title",
                                                text);
                                        editor.putBoolean(
                                                "MemoListFragment_is_category_change", false);
                                        editor.putInt(
                                                "MemoListFragment_category_type",
                                                Utils.getCategoryType(getActivity(), stringUUID,
                                                        text));
                                        // commit writes the preferences synchronously before the
                                        // callback returns.
                                        editor.commit();
                                    }
                                }
                            }
                        }

                    });
            mCategoryNamingDialog.show(getFragmentManager(), "dialog");
            handled = true;
        }
        return handled;
    }

    public void showNoCategory(boolean isShow)
    {
        // The plain empty message follows isShow on all devices. On phones the popup follows it
        // only on popup models, and the image follows it only when non-null.
        mNoCategoryView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        if (!Utils.isTablet())
        {
            if (Utils.IsNoMemosPopupModel())
            {
                mNoCategoryPopupView.setVisibility(isShow ? View.VISIBLE : View.GONE);
            }
        }

        if (!Utils.isTablet())
        {
            if (mlightNoItemCategory != null)
            {
                mlightNoItemCategory.setVisibility(isShow ? View.VISIBLE : View.GONE);
            }

        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The loader query is built from PROJECTION, SELECTION and ORDERBY, so rows arrive in
        // stored order.
        mCursorLoader = new CursorLoader(getActivity(), MemoContract.BASE_URI_CATEGORY, PROJECTION, SELECTION,
                null, ORDERBY);
        return mCursorLoader;

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        // Results are ignored when the shared list has been released or the cursor is null.
        if (mListViewItems != null && cursor != null)
        {
            mListViewItems.clear();
            if (cursor.getCount() > 0)
            {
                // Rewinds before the loop so rows are read from the first one, whatever position
                // the cursor was left at.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext())
                {
                    mListViewItems.add(new CategoryListItem(cursor.getInt(CID_ID), cursor
                            .getString(CID_UUID), cursor.getString(CID_DISPLAY_NAME)));
                }
            }

            // Swaps in a new adapter when the row count no longer matches, the same check onResume
            // makes.
            if (mCategoryManagementArrayAdapter.getCount() != mListViewItems.size())
            {
                mCategoryManagementArrayAdapter = new CategoryManagementArrayAdapter(getActivity(),
                        R.layout.category_management_list_item, mListViewItems);
                mListView.setAdapter(mCategoryManagementArrayAdapter);
            }
            showNoCategory(cursor.getCount() == 0);
            mCategoryManagementArrayAdapter.notifyDataSetChanged();
            // After an add, the list scrolls to the last row after 50 ms, and the flag is cleared
            // so later loads do not scroll.
            if (mCategoryManagementArrayAdapter.getCount() > 0 && mIsCreatedNewCategory)
            {
                mListView.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        mListView.setSelection(mCategoryManagementArrayAdapter.getCount() - 1);
                    }
                }, 50);
                mIsCreatedNewCategory = false;
            }
            // Posted after 30 ms, and skipped when no menu has been stored. The add item is hidden
            // at 100 or more rows and shown otherwise; for example, 99 rows keep it visible.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mMenuActionBar != null)
                    {
                        MenuItem item = mMenuActionBar.findItem(R.id.menu_category_add);
                        if (item != null)
                        {
                            if (mCategoryManagementArrayAdapter.getCount() >= MAXIMUM_CATEGORIES)
                            {
                                item.setVisible(false);
                            }
                            else
                            {
                                item.setVisible(true);

                            }
                        }
                    }
                }
            }, 30);

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // The list is emptied when the loader resets, unless it has already been released.
        if (mListViewItems != null)
            mListViewItems.clear();
    }

}
