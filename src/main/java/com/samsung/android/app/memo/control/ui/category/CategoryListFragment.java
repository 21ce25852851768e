/*
 * Shows memo categories in a list topped by header rows for all memos, favorite memos and memos
 * without a category, each with a memo count, and reports the tapped row to the host activity. Two
 * loaders feed it: COUNT_LOADER counts non-deleted memos for the All header, and when it finishes
 * it restarts MAIN_LOADER, whose category cursor, carrying a per-category memo count, goes into
 * the adapter. After each category load, the selection stored in shared preferences decides the
 * highlighted row through setSelectedPosition. That method recolours the headers and makes the
 * adapter rebind so the category rows recolour too. List positions are mapped to cursor rows by
 * subtracting the header rows.
 */
package com.samsung.android.app.memo.control.ui.category;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.list.MemoListFragment;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;

public class CategoryListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener {

    /**
     * Column indexes into mProjection and into cursors built from it; CID_V_COUNT is the column
     * produced by PROJECTION_COUNT.
     */
    private static final int CID_ID = 0;

    private static final int CID_UUID = 1;

    private static final int CID_DISPLAY_NAME = 2;

    private static final int CID_V_COUNT = 3;

    /**
     * List positions of header rows as onListItemClick reads them: position 0 is the All header
     * when three headers are present, otherwise it is the None header.
     */
    private static final int POSITION_ALL_NONE = 0;

    private static final int POSITION_FAVORITE = 1;

    /**
     * Loader ids that onCreateLoader and onLoadFinished use to tell the category query from the
     * memo count query.
     */
    private static final int MAIN_LOADER = 0;

    private static final int COUNT_LOADER = 1;

    /**
     * Keeps only non-deleted rows; shared by the category query and every memo count query in this
     * class.
     */
    private static final String SELECTION = "isDeleted IS 0";

    private static final String ORDERBY = "orderBy ASC";

    /**
     * Correlated subquery that gives each category row the number of non-deleted memos whose
     * categoryUUID equals that category's UUID; it is read back at CID_V_COUNT.
     */
    private static final String PROJECTION_COUNT = "(SELECT COUNT(*) FROM memo WHERE memo.isDeleted IS 0 "
            + "AND memo.categoryUUID IS category.UUID) AS V_COUNT";

    private static final String[] PROJECTION_COUNTALL = { "COUNT(*)" };

    /**
     * Negative selection codes for setSelectedPosition and mSelectedPosition; category rows use
     * their zero-based cursor index instead, which onListItemClick only ever computes as 0 or
     * more, so the two never clash.
     */
    public static final int SELECT_OTHER_CATEGORY = -1;

    public static final int SELECT_NONE_CATEGORY = -2;

    public static final int SELECT_ALL_CATEGORY = -3;

    public static final int SELECT_FAVORITE_CATEGORY = -4;

    /**
     * Compared by isHeaderCountMax against the list's header count, and used as the offset in
     * front of the first category row.
     */
    private static final int MAX_HEADER_COUNT = 3;

    private static final int MAX_HEADER_COUNT_OTHER = 2;

    private static final String TAG = "CategoryListFragment";

    private static final int POSITION_OTHER = 2;

    private FragmentActionInterface mFragmentAction;

    /**
     * Adapter for the category rows; set in onActivityCreated and cleared in onDestroyView, and
     * onLoadFinished skips the cursor swap while it is null.
     */
    public CursorAdapter mCategoryListCursorAdpater = null;

    private String[] mProjection = { "_id", "UUID", "_display_name",
            PROJECTION_COUNT, };

    /**
     * Selection for COUNT_LOADER, counting every non-deleted memo for the All header.
     */
    private String mCountSelection = SELECTION;

    /**
     * Static, so the value is shared by every instance of this fragment.
     */
    private static int mNumberOfAllCategory = 0;

    private static int mNumberOfNoneCategory = 0;

    private View mAllHeader;

    private View mFavoriteHeader;

    private View mNoneHeader;

    private TextView mCategoryAllText;

    private TextView mCategoryAllCount;

    private TextView mCategoryNoneText;

    private TextView mCategoryNoneCount;

    private TextView mCategoryFavoriteText;

    private TextView mCategoryFavoriteCount;

    /**
     * UUID of the highlighted category; while it is empty bindView highlights no category row.
     */
    private String mSelectedCategoryUUID = "";

    /**
     * Overwritten from shared preferences on each category load.
     */
    private int mSelectedCategoryType = 2;

    /**
     * Static selection code shared by all instances: a negative SELECT_* value for a header or a
     * category's cursor index.
     */
    public static int mSelectedPosition = -1;

    /**
     * Set by onClick on non-tablet devices; nothing in this class clears it.
     */
    public static boolean isNeededCategoryFragment = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.d(TAG,"onAttach()");
        try {
            // The host must implement FragmentActionInterface, because every click handler here
            // calls through mFragmentAction.
            mFragmentAction = (FragmentActionInterface) activity;
        } catch (ClassCastException e) {
            Logger.e(TAG,"onAttach", e);
            throw new IllegalArgumentException(activity.toString()
                    + " must implement MemoListActionListener", e);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG,"onCreateView()");
        View v = inflater.inflate(R.layout.category_fragment, container, false);
        TextView editCategory = (TextView) v.findViewById(R.id.category_edit);
        editCategory.setText(getResources().getString(R.string.manage_categories).toUpperCase());
        editCategory.setOnClickListener(this);

        Intent i = getActivity().getIntent();
        if (i != null) {
            if (i.getAction() != null) {
                // Category management is hidden when the activity was started to pick content.
                if ((i.getAction().equals(Intent.ACTION_PICK) || i.getAction().equals(Intent.ACTION_GET_CONTENT))) {
                    // No category management while picking
                    editCategory.setVisibility(View.GONE);
                    View editCategoryLayout = v.findViewById(R.id.category_edit_layout);
                    if (editCategoryLayout != null) {
                        editCategoryLayout.setBackground(null);
                    }

                }
            }
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG,"onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        Logger.d(TAG,"onDestroyView");
        // Dropping the adapter makes a later onLoadFinished for MAIN_LOADER skip the swap instead
        // of feeding a cursor to a destroyed list.
        mCategoryListCursorAdpater = null;
        setListAdapter(null);
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorloader = null;
        // Any other id falls through and returns null.
        switch (id) {
            case MAIN_LOADER:
                cursorloader = new CursorLoader(getActivity(), MemoContract.BASE_URI_CATEGORY, mProjection, SELECTION,
                        null, ORDERBY);
                break;
            case COUNT_LOADER:
                cursorloader = new CursorLoader(getActivity(), MemoContract.BASE_URI_MEMO, PROJECTION_COUNTALL,
                        mCountSelection, null, null);
                break;
        }
        return cursorloader;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d(TAG,"onActivityCreated()");
        // Headers are added before setListAdapter and in this order, so positions 0, 1 and 2 are
        // All, Favorite and None, matching the POSITION_* constants and MAX_HEADER_COUNT.
        mAllHeader = LayoutInflater.from(getActivity()).inflate(R.layout.header_all_category, null, false);
        getListView().addHeaderView(mAllHeader);
        
        mFavoriteHeader = LayoutInflater.from(getActivity()).inflate(R.layout.header_favorite_category, null, false);
        getListView().addHeaderView(mFavoriteHeader);
        mNoneHeader = LayoutInflater.from(getActivity()).inflate(R.layout.header_none_category, null, false);
        getListView().addHeaderView(mNoneHeader);
        mCategoryListCursorAdpater = getCursorAdapter();
        setListAdapter(mCategoryListCursorAdpater);

        mCategoryAllText = (TextView) mAllHeader.findViewById(R.id.category_all);
        mCategoryAllCount = (TextView) mAllHeader.findViewById(R.id.category_all_count);
        mCategoryFavoriteText = (TextView) mFavoriteHeader.findViewById(R.id.category_favorite);
        mCategoryFavoriteCount = (TextView) mFavoriteHeader.findViewById(R.id.category_favorite_count);
        mCategoryNoneText = (TextView) mNoneHeader.findViewById(R.id.category_none);
        mCategoryNoneCount = (TextView) mNoneHeader.findViewById(R.id.category_none_count);

        // Both loaders start here; since COUNT_LOADER's callback restarts MAIN_LOADER, the
        // category list reloads after every memo count.
        getLoaderManager().initLoader(MAIN_LOADER, null, this);
        getLoaderManager().initLoader(COUNT_LOADER, null, this);

    }

    protected CursorAdapter getCursorAdapter() {
        // Maps only the display name column to a view; bindView adds the memo count and the
        // highlight colours.
        return new SimpleCursorAdapter(getActivity(), R.layout.category_list_item, null, new String[] {
                mProjection[CID_DISPLAY_NAME], }, new int[] { R.id.category_item, }, 0) {

            @Override
            public void bindView(View v, Context ctx, Cursor c) {
                super.bindView(v, ctx, c);
                TextView countView = ((TextView) v.findViewById(R.id.category_item_count));
                // The count comes from the V_COUNT subquery column, so it tracks non-deleted memos
                // in this category.
                countView.setText(String.format("%d", c.getInt(CID_V_COUNT)));

                int categoryTextColor = getResources().getColor(R.color.category_list_text_color);
                int categorySelectedColor = getResources().getColor(R.color.category_list_selected_text_color);

                TextView nameView = (TextView) v.findViewById(R.id.category_item);
                // The result of "".endsWith(x) is true only when x is empty, so this highlights a
                // row only when a non-empty selected UUID equals the row's UUID.
                if (!"".endsWith(mSelectedCategoryUUID) && mSelectedCategoryUUID.equals(c.getString(CID_UUID))) {
                    nameView.setTextColor(categorySelectedColor);
                    countView.setTextColor(categorySelectedColor);
                    if(Features.isTablet()){
                    v.findViewById(R.id.category_item_layout).setBackgroundResource(R.drawable.memo_list_pressed);
                    }
                } else {
                    nameView.setTextColor(categoryTextColor);
                    countView.setTextColor(categoryTextColor);
                    if(Features.isTablet()){
                        v.findViewById(R.id.category_item_layout).setBackgroundResource(
                                R.drawable.category_fragment_list_selector);
                    }
                }
                
                // While Favorite is selected, no category row keeps the highlight even if the
                // stored UUID matches.
                if(mSelectedPosition == SELECT_FAVORITE_CATEGORY){
                    nameView.setTextColor(categoryTextColor);
                    countView.setTextColor(categoryTextColor);
                    if(Features.isTablet()){
                        v.findViewById(R.id.category_item_layout).setBackgroundResource(
                            R.drawable.category_fragment_list_selector);
                    }                    
                }
            }
        };
    }

    /**
     * Resets every header to the plain colour and, on tablets, the plain background, then
     * highlights only the header named by newPosition; a category index matches no header, so all
     * headers stay plain and bindView marks the category row instead.
     */
    private void setSelectedPosition(int newPosition) {

        int categoryTextColor = getResources().getColor(R.color.category_list_text_color);
        int categorySelectedColor = getResources().getColor(R.color.category_list_selected_text_color);

        mCategoryFavoriteText.setTextColor(categoryTextColor);
        mCategoryFavoriteCount.setTextColor(categoryTextColor);
        mCategoryAllText.setTextColor(categoryTextColor);
        mCategoryAllCount.setTextColor(categoryTextColor);
        mCategoryNoneText.setTextColor(getResources().getColor(R.color.category_list_text_color));
        mCategoryNoneCount.setTextColor(getResources().getColor(R.color.category_list_text_color));

        if(Features.isTablet()){
            mAllHeader.findViewById(R.id.category_all_layout).setBackgroundResource(
                R.drawable.category_fragment_list_selector);
            mNoneHeader.findViewById(R.id.category_none_layout).setBackgroundResource(
                R.drawable.category_fragment_list_selector);
            mFavoriteHeader.findViewById(R.id.category_favorite_layout).setBackgroundResource(
                R.drawable.category_fragment_list_selector);
        }
        if (newPosition == SELECT_FAVORITE_CATEGORY) {
            mCategoryFavoriteText.setTextColor(categorySelectedColor);
            mCategoryFavoriteCount.setTextColor(categorySelectedColor);
            if(Features.isTablet()){
                mFavoriteHeader.findViewById(R.id.category_favorite_layout).setBackgroundResource(
                    R.drawable.memo_list_pressed);
            }
        } else if (newPosition == SELECT_ALL_CATEGORY) {
            mCategoryAllText.setTextColor(categorySelectedColor);
            mCategoryAllCount.setTextColor(categorySelectedColor);
            if(Features.isTablet()){
                mAllHeader.findViewById(R.id.category_all_layout).setBackgroundResource(R.drawable.memo_list_pressed);  
            }         
        } else if (newPosition == SELECT_NONE_CATEGORY) {
            mCategoryNoneText.setTextColor(getResources().getColor(R.color.category_list_selected_text_color));
            mCategoryNoneCount.setTextColor(getResources().getColor(R.color.category_list_selected_text_color));
            if(Features.isTablet()){
                mNoneHeader.findViewById(R.id.category_none_layout).setBackgroundResource(R.drawable.memo_list_pressed);
            }
        }
        // Stored before notifyDataSetChanged so the rebind in bindView reads the new value.
        mSelectedPosition = newPosition;
        mCategoryListCursorAdpater.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Logger.d(TAG,"onListItemClick pos=" + position + ", id=" + id);
        // Any running action mode ends before the category changes.
        mFragmentAction.finishActionMode();
        if (position == POSITION_FAVORITE) {
            setSelectedPosition(SELECT_FAVORITE_CATEGORY);
            mFragmentAction.onCategroyChanged(getString(R.string.category_favorite),
                    getString(R.string.category_favorite), false);
        } else if (position == POSITION_ALL_NONE) {
            mSelectedCategoryUUID = "";
            // With three headers position 0 is All; otherwise position 0 is the None header.
            if (isHeaderCountMax()) {
                setSelectedPosition(SELECT_ALL_CATEGORY);
                mFragmentAction.onCategroyChanged("", getString(R.string.category_all), false);
            } else {
                setSelectedPosition(SELECT_NONE_CATEGORY);
                mFragmentAction.onCategroyChanged("", getString(R.string.none), false);
            }
        } else if (position == POSITION_OTHER && isHeaderCountMax()) {
            mSelectedCategoryUUID = "";
            setSelectedPosition(SELECT_NONE_CATEGORY);
            mFragmentAction.onCategroyChanged("", getString(R.string.none), false);
        } else {
            // Re-queries the categories synchronously with the same selection and order as
            // MAIN_LOADER so the cursor index lines up with the list rows.
            Cursor cursor = getActivity().getContentResolver().query(MemoContract.BASE_URI_CATEGORY, mProjection,
                    SELECTION, null, ORDERBY);
            if (cursor != null) {
                int count = cursor.getCount();
                // Example: with three headers headerlen is 2, so position 3 gives newPosition 3 -
                // 3 = 0, the first category; with fewer headers position 2 maps to index 0 through
                // position - 2.
                final int headerlen = isHeaderCountMax() ? MAX_HEADER_COUNT_OTHER : POSITION_ALL_NONE;
                // Positions past the last category are ignored, and the cursor is closed before
                // returning.
                if (position > count + headerlen) {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    return;
                }
                final int newPosition = position - (headerlen + 1);
                if (isHeaderCountMax()) {
                    setSelectedPosition(newPosition);
                    cursor.moveToPosition(newPosition);
                } else {
                    setSelectedPosition(position - 2);
                    cursor.moveToPosition(position - 2);
                }
                // Remembered so bindView's UUID check highlights this row.
                mSelectedCategoryUUID = cursor.getString(CID_UUID);
                mFragmentAction.onCategroyChanged(cursor.getString(CID_UUID), cursor.getString(CID_DISPLAY_NAME),
                        false);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The count cursor holds a single COUNT(*) row, so column 0 after moveToFirst is the All
        // count.
        if (loader.getId() == COUNT_LOADER) {
            // Reloads the categories so their per-category counts match the new total.
            getLoaderManager().restartLoader(MAIN_LOADER, null, this);
            data.moveToFirst();
            mNumberOfAllCategory = data.getInt(0);
            mCategoryAllCount.setText(String.format("%d", mNumberOfAllCategory));
        } else if (mCategoryListCursorAdpater != null) {
            mCategoryListCursorAdpater.swapCursor(data);

            // The selection is restored from these shared preference keys; an empty UUID means a
            // header row was selected.
            SharedPreferences pref = getActivity().getSharedPreferences("MemoListFragment_category_pref",
                    Context.MODE_PRIVATE);
            mSelectedCategoryUUID = pref.getString("MemoListFragment_category_uuid", "");
            mSelectedCategoryType = pref.getInt("MemoListFragment_category_type", MemoListFragment.CATEGORY_ALL);
            if (TextUtils.isEmpty(mSelectedCategoryUUID)) {
                setSelectedPosition(SELECT_ALL_CATEGORY);
                if (data.getCount() == POSITION_ALL_NONE) {
                    setSelectedPosition(SELECT_ALL_CATEGORY);
                }
                // Because mSelectedPosition was just set to SELECT_ALL_CATEGORY, this ends on None
                // only when the stored type is CATEGORY_NONE and on All otherwise.
                if (mSelectedPosition == SELECT_NONE_CATEGORY || mSelectedCategoryType == MemoListFragment.CATEGORY_NONE) {
                    setSelectedPosition(SELECT_NONE_CATEGORY);
                } else if (mSelectedPosition == SELECT_ALL_CATEGORY || mSelectedCategoryType == MemoListFragment.CATEGORY_ALL) {
                    setSelectedPosition(SELECT_ALL_CATEGORY);
                }
            } else {
                // With a stored UUID, Favorite wins if it is selected or stored as the type;
                // otherwise SELECT_OTHER_CATEGORY leaves all headers plain and bindView highlights
                // the row whose UUID matches.
                if (mSelectedPosition == SELECT_FAVORITE_CATEGORY || mSelectedCategoryType == MemoListFragment.CATEGORY_FAVORITE) {
                    setSelectedPosition(SELECT_FAVORITE_CATEGORY);
                } else {
                    setSelectedPosition(SELECT_OTHER_CATEGORY);
                }
            }
        }

        // When the header count is not three, None is removed and All and None are added again, so
        // All comes before None.
        if (!isHeaderCountMax()) {
            getListView().removeHeaderView(mNoneHeader);
            getListView().addHeaderView(mAllHeader);
            getListView().addHeaderView(mNoneHeader);
        }

        // Runs after either loader, so the Favorite and None counts refresh with every load.
        displayFavoriteCount();

        // Counts non-deleted memos whose categoryUUID is empty for the None header, using a
        // synchronous query on each load callback.
        String categorySelection = " AND categoryUUID IS ''";
        String selection = SELECTION + categorySelection;
        Cursor cursor = getActivity().getContentResolver().query(MemoContract.BASE_URI_MEMO, null, selection, null,
                null);
        if (cursor != null) {
            // The number of returned rows is the count; the static field is set back to 0 once the
            // text is shown.
            mNumberOfNoneCategory = cursor.getCount();
            if (cursor != null) {
                cursor.close();
            }
            mCategoryNoneCount.setText(String.format("%d", mNumberOfNoneCategory));
            mNumberOfNoneCategory = 0;
        }

    }

    void displayFavoriteCount() {
        final int count = MemoDataHandler.getFavoriteCount(getActivity());
        mCategoryFavoriteCount.setText(String.format("%d", count));
    }

    /**
     * True while all three headers are in the list; the position mapping in onListItemClick
     * depends on this result.
     */
    private boolean isHeaderCountMax() {
        return getListView().getHeaderViewsCount() == MAX_HEADER_COUNT;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the category cursor is held by the adapter, so only MAIN_LOADER's reset detaches a
        // cursor.
        if (loader.getId() == MAIN_LOADER) {
            if (mCategoryListCursorAdpater != null)
                mCategoryListCursorAdpater.swapCursor(null);
        }
    }

    @Override
    public void onClick(View view) {
        mFragmentAction.finishActionMode();
        // Tablets open the management screen as an activity; other devices only set the static
        // flag.
        if (Features.isTablet()) {
            Intent intent = new Intent().setClass(getActivity(), CategoryManagementActivity.class);
            startActivity(intent);
        } else {
            isNeededCategoryFragment = true;
        }
    }
}
