/*
 * Shows the memo categories as a list under two header rows, one for all memos and one for memos
 * without a category, and reports each choice to the host activity through
 * FragmentActionInterface. Two loaders cooperate: when COUNT_LOADER finishes it fills the
 * all-memos count and restarts MAIN_LOADER, whose category cursor feeds the adapter. When
 * MAIN_LOADER finishes, the selection is restored from shared preferences, the uncategorized count
 * is rebuilt, and the headers are re-added or removed. Clicks turn list positions into header
 * choices or cursor rows, and setPickOneFilter narrows both count queries and reloads.
 */
package com.samsung.android.app.memo.uifragment;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.samsung.android.app.memo.CategoryManagementActivity;
import com.samsung.android.app.memo.MemoDataHandler;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;
import com.samsung.android.provider.memo.MemoContract;

import java.util.ArrayList;

/*
 * Class for the fragment showing the category list
 */
public class CategoryListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private static final String TAG = "CategoryListFragment";
    /**
     * Header count when both the all and none headers are attached; isHeaderCountMax compares
     * against it to decide what list position 0 means.
     */
    private static final int MAX_HEADER_COUNT = 2;
    private static final int MAIN_LOADER = 0;
    private static final int COUNT_LOADER = 1;

    /**
     * Negative selection codes kept in mSelectedPosition so they never clash with cursor row
     * indices, which start at 0.
     */
    public static final int SELECT_OTHER_CATEGORY = -1;
    public static final int SELECT_NONE_CATEGORY = -2;
    public static final int SELECT_ALL_CATEGORY = -3;

    private static final String[] PROJECTION_COUNTALL = new String[] {
        "COUNT(*)"
    };

    /**
     * Correlated subquery that counts the non-deleted memos of each category row; it is the fourth
     * projection column, read through CID_V_COUNT.
     */
    private final static String PROJECTION_COUNT = new String("(SELECT COUNT(*) " +
            "FROM memo WHERE memo.isDeleted IS 0 AND memo.categoryUUID IS category.UUID) AS V_COUNT");

    /**
     * Static, so these counts are shared by every instance of the fragment.
     */
    private static int mNumberOfAllCategory = 0;
    private static int mNumberOfNoneCategory = 0;
    private static int mNumberOfCategory = 0;

    /**
     * Holds either a SELECT_ code or a category row index, meaning the list position minus the
     * number of headers.
     */
    public static int mSelectedPosition = -1;

    private TextView mCategoryAllText;
    private TextView mCategoryAllCount;
    private TextView mCategoryNoneText;
    private TextView mCategoryNoneCount;
    /**
     * Set to true by onClick on non-tablet devices instead of opening the management screen.
     */
    public static boolean isNeededCategoryFragment = false;

    public CursorAdapter mCategoryListCursorAdpater;
    /**
     * UUID of the selected category, or empty when a header is selected; bindView highlights the
     * row with this UUID.
     */
    private String mSelectedCategoryUUID = "";
    /**
     * Type restored from preferences: 1 selects the all header and 0 selects the none header.
     */
    private int mSelectedCategoryType = 0;

    // DB
    private static final String SELECTION = "isDeleted IS 0";
    private static final String ORDERBY = "orderBy ASC";
    /**
     * Column indices that match the order of mProjection.
     */
    private static final int CID_ID = 0;
    private static final int CID_UUID = 1;
    private static final int CID_DISPLAY_NAME = 2;
    private static final int CID_V_COUNT = 3;

    /**
     * Not final, because setPickOneFilter replaces the count column so that the main loader and
     * the click query both use the filter.
     */
    private String[] mProjection = new String[] {
        "_id",
        "UUID",
        "_display_name",
        PROJECTION_COUNT
    };

    /**
     * Starts as SELECTION and gains the pick filter; COUNT_LOADER and updateEmptyCategoryCount
     * both use it.
     */
    private String mCountSelection = new String(SELECTION);

    private FragmentActionInterface mFragmentAction;
    private View mAllHeader;
    private View mNoneHeader;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.d(TAG, "onAttach()");

        try {
            // A host that lacks the interface fails here, at attach time, rather than at the first
            // callback.
            mFragmentAction = (FragmentActionInterface) activity;
        } catch (ClassCastException e) {
            Logger.e(TAG, "onAttach", e);
            throw new IllegalArgumentException(activity.toString() + " must implement MemoListActionListener", e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Logger.d(TAG, "onCreateView()");

        View v = inflater.inflate(R.layout.category_fragment, container, false);
        TextView editCategory = (TextView) v.findViewById(R.id.category_edit);
        editCategory.setText(getResources().getString(R.string.manage_categories).toUpperCase());
        editCategory.setOnClickListener(this);

        Intent i = getActivity().getIntent();
        // When the activity was started to pick or get content, the manage-categories entry is
        // hidden and its background removed.
        if (i != null && i.getAction() != null
                && (i.getAction().equals(Intent.ACTION_PICK)
                        || i.getAction().equals(Intent.ACTION_GET_CONTENT))) {
            editCategory.setVisibility(View.GONE);
            View editCategoryLayout = (View) v.findViewById(R.id.category_edit_layout);
            if (editCategoryLayout != null) {
                editCategoryLayout.setBackground(null);
            }
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // no need to use CursorAdpater any longer in View lifecycle. release
        // it.
        Logger.d(TAG, "onDestroyView");
        // Later loader callbacks check this field for null, so they skip the adapter once the view
        // is gone.
        mCategoryListCursorAdpater = null;
        setListAdapter(null);

        super.onDestroyView();

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An unknown id returns null.
        Loader<Cursor> cursorloader = null;
        switch (id) {
            case MAIN_LOADER:
                cursorloader = new CursorLoader(getActivity(),
                        MemoContract.BASE_URI_CATEGORY, mProjection, SELECTION, null,
                        ORDERBY);
                break;
            case COUNT_LOADER:
                // Yields a single COUNT(*) row over the memos that match mCountSelection.
                cursorloader = new CursorLoader(getActivity(),
                        MemoContract.BASE_URI_MEMO, PROJECTION_COUNTALL, mCountSelection,
                        null, null);
                break;
            default:
                break;
        }
        return cursorloader;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d(TAG, "onActivityCreated()");

        mAllHeader = LayoutInflater.from(getActivity()).inflate(
                Utils.isFonbletHD() ? R.layout.header_all_category_fonblet_hd
                        : Utils.isTBasedFonblet() ? R.layout.header_all_category_fonblet_tbased
                        : R.layout.header_all_category, null, false);
        // Adding all first and none second puts the all header at position 0 and the none header
        // at position 1.
        getListView().addHeaderView(mAllHeader);

        mNoneHeader = LayoutInflater.from(getActivity()).inflate(
                Utils.isFonbletHD() ? R.layout.header_none_category_fonblet_hd
                        : Utils.isTBasedFonblet() ? R.layout.header_none_category_fonblet_tbased
                        : R.layout.header_none_category, null, false);
        getListView().addHeaderView(mNoneHeader);

        // The adapter starts with no cursor; MAIN_LOADER supplies one through swapCursor.
        mCategoryListCursorAdpater = getCursorAdapter();
        setListAdapter(mCategoryListCursorAdpater);

        mCategoryAllText = (TextView) mAllHeader.findViewById(R.id.category_all);
        mCategoryAllCount = (TextView) mAllHeader.findViewById(R.id.category_all_count);

        mCategoryNoneText = (TextView) mNoneHeader.findViewById(R.id.category_none);
        mCategoryNoneCount = (TextView) mNoneHeader.findViewById(R.id.category_none_count);

        // Init loader
        getLoaderManager().initLoader(MAIN_LOADER, null, this);
        // Both loaders start here; COUNT_LOADER's result also restarts MAIN_LOADER.
        getLoaderManager().initLoader(COUNT_LOADER, null, this);
    }

    /**
     * Makes the list focusable, rebinds the rows, and scrolls to the first header.
     */
    public void focusHeader() {
        getListView().setFocusable(true);
        mCategoryListCursorAdpater.notifyDataSetChanged();
        getListView().setSelection(0);
    }

    protected CursorAdapter getCursorAdapter()
    {
        // Only the display-name column is bound automatically; flag 0 registers no content
        // observer, because reloads come from the loaders.
        return new SimpleCursorAdapter(getActivity(),
                Utils.isFonbletHD() ? R.layout.category_list_item_fonblet_hd : Utils.isTBasedFonblet() ? R.layout.category_list_item_fonblet_tbased
                        : R.layout.category_list_item, null, new String[] {
                    mProjection[CID_DISPLAY_NAME]
                }, new int[] {
                        R.id.category_item
                }, 0) {
            @SuppressWarnings("deprecation")
            @Override
            public void bindView(View v, Context ctx, Cursor c) {
                super.bindView(v, ctx, c);

                TextView countView = (TextView) v.findViewById(R.id.category_item_count);
                // The count column is shown in brackets, for example 5 becomes " (5)".
                countView.setText(" (" + String.format("%d", c.getInt(CID_V_COUNT)) + ")");

                TextView nameView = (TextView) v.findViewById(R.id.category_item);
                // Every row is recolored on each bind, because recycled views would otherwise keep
                // a previous highlight.
                if (mSelectedCategoryUUID != "" && mSelectedCategoryUUID.equals(c.getString(CID_UUID))) {
                    nameView.setTextColor(getResources().getColor(
                            R.color.category_list_selected_text_color));
                    countView.setTextColor(getResources().getColor(
                            R.color.category_list_selected_text_color));
                } else {
                    nameView.setTextColor(getResources().getColor(
                            R.color.category_list_text_color));
                    countView.setTextColor(getResources().getColor(
                            R.color.category_list_text_color));
                }
            }
        };
    }

    /**
     * Resets both headers to the normal color, highlights one only for the ALL or NONE code, and
     * then notifies the adapter so bindView recolors the category rows by UUID.
     */
    private void setSelectedPosition(int newPosition) {

        mCategoryAllText.setTextColor(getResources().getColor(R.color.category_list_text_color));
        mCategoryAllCount.setTextColor(getResources().getColor(R.color.category_list_text_color));

        mCategoryNoneText.setTextColor(getResources().getColor(R.color.category_list_text_color));
        mCategoryNoneCount.setTextColor(getResources().getColor(R.color.category_list_text_color));

        if(newPosition == SELECT_ALL_CATEGORY) {
            mCategoryAllText.setTextColor(
                getResources().getColor(R.color.category_list_selected_text_color));
            mCategoryAllCount.setTextColor(
                getResources().getColor(R.color.category_list_selected_text_color));
        }
        else if(newPosition == SELECT_NONE_CATEGORY) {
            mCategoryNoneText.setTextColor(
                getResources().getColor(R.color.category_list_selected_text_color));
            mCategoryNoneCount.setTextColor(
                getResources().getColor(R.color.category_list_selected_text_color));
        }
        mSelectedPosition = newPosition;
        mCategoryListCursorAdpater.notifyDataSetChanged();
    }

    /**
     * Returns the pressed drawable when the positions match, for example (3, 3), and the selector
     * otherwise.
     */
    private int getBackgroundResId(int currentPosition, int selectedPosition) {
        return (currentPosition == selectedPosition) ? R.drawable.memo_list_pressed
                : R.drawable.category_fragment_list_selector;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Logger.d(TAG, "onListItemClick pos=" + position + ", id=" + id);

        // Any open action mode ends before the category changes.
        mFragmentAction.finishActionMode();

        // Position 0 is the all header only when both headers are attached; with one header left,
        // it is the none header.
        if (position == 0) {
            mSelectedCategoryUUID = "";
            if (isHeaderCountMax()) {
                setSelectedPosition(SELECT_ALL_CATEGORY);
                mFragmentAction.onCategroyChanged("", getString(R.string.category_all), false);
            } else {
                setSelectedPosition(SELECT_NONE_CATEGORY);
                mFragmentAction.onCategroyChanged("", getString(R.string.none), false);
            }
        } else if (position == 1 && isHeaderCountMax()) {
            mSelectedCategoryUUID = "";
            setSelectedPosition(SELECT_NONE_CATEGORY);
            mFragmentAction.onCategroyChanged("", getString(R.string.none), false);
        } else {
            // Queries again with the same projection, selection and order as MAIN_LOADER, so the
            // row order matches the list.
            Cursor cursor = getActivity().getContentResolver().query(
                    MemoContract.BASE_URI_CATEGORY, mProjection, SELECTION, null, ORDERBY);

            if (cursor != null) {
                int count = cursor.getCount();
                // With two headers and 3 categories, positions 2 to 4 pass the check because 4 <=
                // 3 + 1; with one header, positions 1 to 3 pass.
                if (position <= count + (isHeaderCountMax() ? 1 : 0)) {

                    if (isHeaderCountMax()) {
                        // Subtracts the header count, so position 3 with two headers becomes row
                        // 1.
                        setSelectedPosition(position - 2);
                        cursor.moveToPosition(position - 2);
                    } else {
                        setSelectedPosition(position - 1);
                        cursor.moveToPosition(position - 1);
                    }

                    mSelectedCategoryUUID = cursor.getString(CID_UUID);
                    mFragmentAction.onCategroyChanged(cursor.getString(CID_UUID),
                            cursor.getString(CID_DISPLAY_NAME), false);
                    // The cursor is closed on both the matched path and the fall-through path.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    return;
                }

            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == COUNT_LOADER) {
            // Restarting MAIN_LOADER here makes the per-category counts use the current
            // mProjection, including any pick filter.
            getLoaderManager().restartLoader(MAIN_LOADER, null, this);
            data.moveToFirst();
            mNumberOfAllCategory = data.getInt(0);
            // The single COUNT(*) value fills the all header, for example 12 becomes " (12)".
            mCategoryAllCount.setText(" (" + String.format("%d", mNumberOfAllCategory) + ")");
        } else {
            if (mCategoryListCursorAdpater != null) {
                // swapCursor keeps the old cursor open, since the loader owns it.
                mCategoryListCursorAdpater.swapCursor(data);

                // restore the selected category from shared preference
                final SharedPreferences pref = getActivity().getSharedPreferences(
                        "MemoListFragment_category_pref", 0);
                mSelectedCategoryUUID = pref.getString("MemoListFragment_category_uuid", "");
                mSelectedCategoryType = pref.getInt("MemoListFragment_category_type", 0);
                // Kept so the host is told about the all category only when the stored type was
                // not already 1.
                final int prevSelectedCategoryType = mSelectedCategoryType;

                Cursor cursorCategory = getActivity().getContentResolver().query(
                        MemoContract.BASE_URI_CATEGORY, null, SELECTION, null, null);

                // A null result returns early and skips the selection restore, the none count and
                // the header adjustment.
                if(cursorCategory == null) {
                    return;
                }
                mNumberOfCategory = cursorCategory.getCount();
                if(cursorCategory != null) {
                    cursorCategory.close();
                }

                // An empty UUID means a header was selected; with no categories, none is selected
                // first, then all wins if it was current or the stored type is 1.
                if (TextUtils.isEmpty(mSelectedCategoryUUID)) {
                    if(mNumberOfCategory == 0) {
                        setSelectedPosition(SELECT_NONE_CATEGORY);
                    }

                    if (mSelectedPosition == SELECT_ALL_CATEGORY || mSelectedCategoryType == 1) {
                        setSelectedPosition(SELECT_ALL_CATEGORY);
                        if(prevSelectedCategoryType != 1)
                            mFragmentAction.onCategroyChanged("", getString(R.string.category_all), false);
                    } else if (mSelectedPosition == SELECT_NONE_CATEGORY || mSelectedCategoryType == 0) {
                        setSelectedPosition(SELECT_NONE_CATEGORY);
                    }
                } else {
                    // A real category is selected, so neither header is highlighted and bindView
                    // marks the row by UUID.
                    setSelectedPosition(SELECT_OTHER_CATEGORY);
                }
                updateEmptyCategoryCount();
            }
        }

        // With no categories, only the none header remains; otherwise a missing all header is
        // restored by re-adding both headers in the order all, none.
        if(mNumberOfCategory == 0) {
            getListView().removeHeaderView(mAllHeader);
        }
        else if (!isHeaderCountMax()) {
            getListView().removeHeaderView(mNoneHeader);
            getListView().addHeaderView(mAllHeader);
            getListView().addHeaderView(mNoneHeader);
        }
    }

    /**
     * Counts the matching memos whose categoryUUID is empty or absent from the existing
     * categories, shows the total on the none header, then resets the static counter; memos with
     * "", "a" and "x" against existing {a} show " (2)".
     */
    private void updateEmptyCategoryCount() {
        ArrayList<String>  existingCategories =  MemoDataHandler.getExistingCategory(getActivity());
        int categoriesListSize = existingCategories.size();

        Cursor cursor = null;
        try{
            cursor = getActivity().getContentResolver().query(
                    MemoContract.BASE_URI_MEMO, new String[]{"categoryUUID"}, mCountSelection, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                do {
                    String categoryUUID = cursor.getString(cursor.getColumnIndex("categoryUUID"));
                    if(categoryUUID.isEmpty()){
                        mNumberOfNoneCategory++;
                    }else if (existingCategories != null && !existingCategories.contains(categoryUUID)) {
                        mNumberOfNoneCategory++;
                    } else if (existingCategories == null && categoriesListSize > 0) {
                        existingCategories = MemoDataHandler.getExistingCategory(getActivity());
                        if (existingCategories != null) {
                            categoriesListSize = existingCategories.size();
                            if (!existingCategories.contains(categoryUUID)) {
                                mNumberOfNoneCategory++;
                            }
                        }
                    }
                } while(cursor.moveToNext());
            }
        }catch(SQLException e){
            // Exception to prevent crash.
            Logger.e(TAG, "SQLException occurred in updateEmptyCategoryCount(). ", e);
            // On failure the count resets and the header text is left unchanged; the finally block
            // still closes the cursor and clears the list.
            mNumberOfNoneCategory = 0;
            return;
        }finally{
            if(cursor != null){
                cursor.close();
            }
            // Runs on every path, including the early return after an SQLException.
            MemoDataHandler.clearExistingCategoryList();
        }

        if(mCategoryNoneCount != null) {
            mCategoryNoneCount.setText(" (" + String.format("%d", mNumberOfNoneCategory) + ")");
        }
        // Reset because the static counter is only ever incremented.
        mNumberOfNoneCategory = 0;
    }

    private boolean isHeaderCountMax() {
        return getListView().getHeaderViewsCount() == MAX_HEADER_COUNT ? true : false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the main loader's cursor is held by the adapter, so only that cursor is released.
        if (loader.getId() == MAIN_LOADER && mCategoryListCursorAdpater != null) {
            mCategoryListCursorAdpater.swapCursor(null);
        }
    }

    @Override
    public void onClick(View arg0) {
        // While the drawer is already closing, a click only hides the list, so repeated taps start
        // nothing twice.
        if(!mFragmentAction.isDrawerClosing()) {
            mFragmentAction.startDrawerClosing();
            mFragmentAction.finishActionMode();
            mFragmentAction.hideCategoryList();
            if (Utils.isTablet()) {
                // After the 200 ms delay the runnable checks isAdded, so nothing launches if the
                // fragment was detached in the meantime.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (!isAdded() || getActivity() == null) {
                            return;
                        }
                        Intent intent = new Intent().setClass(getActivity(),
                                CategoryManagementActivity.class);
                        startActivity(intent);
                    }
                }, 200);
            } else {
                isNeededCategoryFragment = true;
            }
        } else {
            mFragmentAction.hideCategoryList();
        }
    }

    /**
     * filterString is appended verbatim, so it must bring its own leading space and conjunction: "
     * AND X" gives "isDeleted IS 0 AND X".
     */
    public void setPickOneFilter(String filterString) {
        mProjection[CID_V_COUNT] = "(SELECT COUNT(*) FROM memo WHERE memo.isDeleted IS 0" +
                " AND memo.categoryUUID IS category.UUID" +
                filterString + ") AS V_COUNT";
        mCountSelection = SELECTION + filterString;

        // Restarting COUNT_LOADER also reloads MAIN_LOADER through onLoadFinished; when the
        // fragment is not added, the new strings take effect when the loaders start in
        // onActivityCreated.
        if (isAdded()) {
            getLoaderManager().restartLoader(COUNT_LOADER, null, this);
        }
    }
}
