package com.samsung.android.app.memo.control.ui.list;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.ContentFragmentData;
import com.samsung.android.app.memo.ExternalPicker;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.common.OnEventListener;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.editor.MemoKeyEventCallback;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;
import com.sec.android.touchwiz.widget.TwListView;
import java.util.ArrayList;

/**
 * Shows the memo list and the category spinner data, each fed by its own cursor loader, and drives
 * the split-view editor selection.
 */
public class MemoListFragment extends Fragment implements View.OnClickListener, SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, LoaderManager.LoaderCallbacks<Cursor>, MemoKeyEventCallback {

    /**
     * SQLite counts SUBSTR positions from 1, so start 0 with length 250 yields at most 249
     * characters of the stripped content.
     */
    private static final String[] PROJECTION = { "_id", "UUID", "lastModifiedAt", "categoryUUID", "title",
            "SUBSTR(strippedContent, 0, 250)", "display_Content", "vrfileUUID", "_data", "isDirty",
            "isFavorite" };

    /**
     * V_COUNT counts the non-deleted memos whose categoryUUID matches each category row. The dummy
     * rows built in onLoadFinished must supply the same four columns in this order.
     */
    private static final String[] CATEGORY_PROJECTION = { "_id", "UUID", "_display_name",
            "(SELECT COUNT(*) FROM memo WHERE memo.isDeleted IS 0 AND memo.categoryUUID IS " + "category.UUID) AS "
                    + "V_COUNT" };

    /**
     * Static, so the value is shared by every instance and survives fragment recreation. 0 means
     * the Memos view, where no category filter is applied.
     */
    public static int mCategoryType;

    public static int tempCategoryType;
    protected boolean mIsSearchRequested;

    protected Activity mActivity;
    boolean mIsNoMemoInflated;

    private MenuItem mMenuSearch;
    private MenuItem mMenuSelect;

    private TwListView mAbsListView;
    private ListCursorAdapter mAdapter;
    private CustomSpinnerAdapter mCategoryListAdapter;

    private String mStrCurFilter;
    private String mStrSelection;
    private String mStrCategoryUUID;
    private String mStrCategoryTitle;

    private boolean mIsActionMode;
    private ActionModeStyle mMenuType;
    private OnEventListener mComposerCloseListener;
    private boolean mIsLandscape;

    private View mFabButton;

    private int mSelectedPosition;

    // Multiwindow
    private SMultiWindowActivity multiWindowActivity;

    // Fragment Access
    private FragmentActionInterface mFragmentAction;

    //Split View
    private long currentSelectedmemoID;
    private long lastselectedMemoid;
    private boolean isAnimationStarted;
    private ArrayList<Integer> mDeletedIds;
    private boolean isMemosDeleted;
    private Cursor mAddCursor;
    private int madapter_count;
    private boolean memoCountChange;

    /**
     * True only on multiwindow devices when the window is both multi and scaled.
     */
    private boolean isPenWindowMode() {
        return (Utils.IS_MULTIWINDOW_DEVICE && multiWindowActivity != null && multiWindowActivity
                .isMultiWindow() && multiWindowActivity.isScaleWindow());
    }

    /*
     * Initialize Cursor Loaders
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Logger.d("MemoListFragment", "onCreateLoader(" + id + "," + args + ")");

        CursorLoader loader = null;

        // do not query memos when animation is running
        if (isAnimationStarted && !mIsSearchRequested) {
            return loader;
        }

        // Loader 1000 loads the memo list and loader 2000 loads the category list.
        if (id == 1000) {
            Uri baseUri;
            if (mStrCurFilter != null) {
                Uri contentUri = MemoContract.BASE_URI_SEARCH;
                // Encoding keeps filter text containing '/' or spaces inside a single path
                // segment.
                baseUri = Uri.withAppendedPath(contentUri, Uri.encode(mStrCurFilter));
            } else {
                baseUri = MemoContract.BASE_URI_MEMO;
            }

            if (isFavoriteMemo()) {
                // Appended with a leading AND, so mStrSelection must already hold a base
                // condition.
                String query = " AND isFavorite IS 1";
                loader = new CursorLoader(getActivity(), baseUri, PROJECTION, (mStrSelection + query), null,
                        "lastModifiedAt DESC");
            } else {
                String categoryquery = " AND categoryUUID IS '" + mStrCategoryUUID + "'";
                // The category filter is dropped for type 0, and also when picking multiple memos
                // for the one calling package named here.
                loader = new CursorLoader(getActivity(), baseUri, PROJECTION,
                        ((mCategoryType == 0)
                                || (mMenuType == ActionModeStyle.PICK_MULTIPLE
                                && getActivity() != null
                                && "com.samsung.android.qconnect"
                                .equals(getActivity().getCallingPackage()))
                                ? mStrSelection
                                : mStrSelection + categoryquery), null, "lastModifiedAt DESC");
            }
        } else if (id == 2000) {
            loader = new CursorLoader(getActivity(), MemoContract.BASE_URI_CATEGORY, CATEGORY_PROJECTION,
                    "isDeleted IS 0", null, "orderBy ASC");
        }
        return loader;
    }

    /**
     * Query the memo list directly through the content resolver
     */
    Cursor query() {
        Uri baseUri;
        if (mStrCurFilter != null) {
            Uri contentUri = MemoContract.BASE_URI_SEARCH;
            baseUri = Uri.withAppendedPath(contentUri, Uri.encode(mStrCurFilter));
        } else {
            baseUri = MemoContract.BASE_URI_MEMO;
        }
        // getActivity() is dereferenced here, so this must only be called while attached.
        if (getActivity().getContentResolver() != null) {

            if (isFavoriteMemo()) {
                String query = "isFavorite IS 1";
                mAddCursor = getActivity()
                        .getContentResolver()
                        .query(baseUri, PROJECTION, (query),
                                null,
                                "lastModifiedAt DESC");
            } else {
                String categoryquery = " AND categoryUUID IS '" + mStrCategoryUUID + "'";
                mAddCursor = getActivity()
                        .getContentResolver()
                        .query(baseUri, PROJECTION,
                                ((mCategoryType == 0)
                                        || (mMenuType == ActionModeStyle.PICK_MULTIPLE
                                        && getActivity() != null
                                        && "com.samsung.android.qconnect".equals(getActivity().getCallingPackage()))
                                        ? mStrSelection
                                        : mStrSelection + categoryquery),
                                null,
                                "lastModifiedAt DESC");
            }
        }
        // The returned cursor is also kept in mAddCursor and is closed when the next memo load
        // finishes, so callers must not keep using it past that point.
        return mAddCursor;

    }

    /*
     * Reloading the memo list for the given category, falling back to Memos when it no longer exists
     */
    public void reloadedCursor(String strCategoryUUID, String strCategoryTitle, int categoryType) {

        mStrCategoryUUID = strCategoryUUID;
        if (MemoDataHandler.isCategoryExists(mActivity, strCategoryTitle)) {
            mStrCategoryTitle = strCategoryTitle;
            mCategoryType = categoryType;
        } else {
            // When the category no longer exists, only types other than 1 and 2 fall back to
            // Memos. Types 1 and 2 keep their title and type, but the UUID above is still
            // replaced.
            if (mCategoryType != 2
                    && mCategoryType != 1) {
                mStrCategoryTitle = getString(R.string.category_memos);
                mCategoryType = 0;
            }
        }

        // Saved before the search override below, so the saved state keeps the real category type
        // and not the forced 0.
        savePreferences();

        // A search spans all memos, so the real type is parked in tempCategoryType while
        // mCategoryType is forced to 0.
        if (mIsSearchRequested) {
            tempCategoryType = mCategoryType;
            mCategoryType = 0;
        }
        if (isAdded()) {
            getLoaderManager().restartLoader(1000, null, this);
        }

    }

    /*
     * Reloading the memo list for the given category and scrolling to the top
     */
    public void reloadedCursor(String strCategoryUUID, String strCategoryTitle) {

        mStrCategoryUUID = strCategoryUUID;

        mStrCategoryTitle = strCategoryTitle;

        mCategoryType = Utils.getCategoryType(mActivity, strCategoryUUID,
                strCategoryTitle);

        savePreferences();

        if (isAdded()) {
            getLoaderManager().restartLoader(1000, null, this);
        }

        if (mAbsListView != null) {
            mAbsListView.setSelection(0);
        }

    }

    /*
     * Restart the memo loader after a short delay
     */
    public void reloadedCursor() {
        if (isAdded()) {
            // Handler() binds to the calling thread's Looper, so this must run on a thread that
            // has one, normally the main thread.
            Handler restartHandler = new Handler();
            restartHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Checked again because the fragment may be detached during the 200 ms delay.
                    if (isAdded()) {
                        getLoaderManager().restartLoader(1000, null, MemoListFragment.this);
                    }

                }
            }, 200);

        }

    }

    /**
     * Restart the category loader
     */
    public void reloadedCategoryCursor() {
        if (isAdded()) {
            getLoaderManager().restartLoader(2000, null, this);
        }

    }


    /*
     * Function when the Cursor Loader completes Loading
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Returns without swapping in the data, so the list keeps its previous cursor.
        if (mAdapter == null || mCategoryListAdapter == null) {
            Logger.e("MemoListFragment", "onLoadFinished, but a Adapter is null");
            return;
        }

        Logger.d("MemoListFragment", "onLoadFinished " + data.getColumnCount());

        if (loader.getId() == 1000) {

            boolean isChanged = false;

            int count = data.getCount();
            showNoMemo(count == 0);

            if (Features.isTablet()) {
                if (Utils.isLandscapeMode(mActivity)) {
                    // Side margins appear only on tablets in landscape, and only when there are
                    // memos.
                    showSideMargin(count != 0);
                } else {
                    showSideMargin(false);
                }
            }

            Activity activity = getActivity();

            if (activity != null) {
                SharedPreferences preferences = activity.getSharedPreferences("MemoListFragment_category_pref",
                        Context.MODE_PRIVATE);

                String mTempCategoryUUID = preferences.getString("MemoListFragment_category_uuid", "");
                String mTempCategoryTitle = "";
                int mTempCategoryType = preferences.getInt("MemoListFragment_category_type", 2);
                if (!TextUtils.isEmpty(preferences.getString("MemoListFragment_category_title", ""))) {
                    mTempCategoryTitle = preferences.getString("MemoListFragment_category_title", "");
                }

                // Restarts only when the stored UUID differs from the current one. reloadedCursor
                // sets mStrCategoryUUID to that stored value, so the next load finds them equal
                // and does not restart again. The stored defaults are an empty UUID and type 2.
                if (!mTempCategoryUUID.equals(mStrCategoryUUID)) {
                    reloadedCursor(mTempCategoryUUID, mTempCategoryTitle, mTempCategoryType);
                }
            }

            // This runs 400 ms later, after swapCursor below, so when the check further down runs,
            // madapter_count still holds the count from an earlier load. For example, if the
            // previous load gave 5 memos and a deletion now gives 4, then 4 != 5 and action mode
            // is finished.
            Handler restartHandler = new Handler();
            restartHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    madapter_count = mAdapter.getCount();
                }
            }, 400);

            if (mIsActionMode) {
                if (madapter_count != count) {
                    isChanged = true;
                } else {
                    isChanged = false;
                }
            }

            /*
             * After a memo was changed or saved outside view mode, the list position must be at top
             */
            if (count > 0 && !mIsActionMode && Utils.isMemoChangedOrSaved && mAbsListView != null && !Utils.isIsMemoChangedViewMode) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (mAbsListView != null) {
                            mAbsListView.setSelection(0);
                        }
                    }
                }, 600);
            }

            // Cleared on every load, even an empty one, so a change or save affects only the next
            // load.
            Utils.isIsMemoChangedViewMode = false;
            Utils.isMemoChangedOrSaved = false;
            // Close a cursor opened by query() that was not swapped in
            if (mAddCursor != null && !mAddCursor.isClosed()) {
                mAddCursor.close();
            }

            // swapCursor does not close the old cursor. Loader-delivered cursors stay owned by the
            // loader.
            mAdapter.swapCursor(data);
            mAdapter.notifyDataSetChanged();

            if (mIsActionMode) {
                if (isChanged) {
                    // finish the actionmode if any memo is deleted/added
                    // while it is in action mode
                    finishActionMode();
                }
            }

            if (!Features.isNovelInProduction()) {
                if (mFabButton != null) {
                    mFabButton
                            .setVisibility(
                                    isFavoriteMemo() || mIsSearchRequested || mIsActionMode ? View.INVISIBLE : View.VISIBLE);
                }
            } else {
                // On Novel the FAB is enabled or disabled instead of being hidden.
                setFabEnableInNovel((isFavoriteMemo() || mIsSearchRequested || mIsActionMode) ? false : true);
            }

            updateFocus();

            if (!mIsSearchRequested) {
                updateSpinnerTitle();
            }

            // Refreshes the menu so the select and search items reflect the new list. This is
            // skipped during search.
            if (!mIsSearchRequested) {
                getActivity().invalidateOptionsMenu();
            }

            // Waits 100 ms so the list has laid out the new cursor before item ids are read by
            // position.
            Handler splitHandler = new Handler();
            splitHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    updateSplitViewSelectedMemo();
                }
            }, 100);

        } else if (loader.getId() == 2000) {

            // Rows are given as strings for the four projection columns, with 0 as the count.
            MatrixCursor dummyCursor = new MatrixCursor(CATEGORY_PROJECTION);
            MatrixCursor dummylastCursor = new MatrixCursor(CATEGORY_PROJECTION);

            try {
                // ID == -1 indicates that the category is Memos
                dummyCursor.addRow(new String[]{Integer.toString(-1), "",
                        mActivity.getResources().getString(R.string.category_memos), Integer.toString(0)});
            } catch (Resources.NotFoundException e) {
                // A closed dummyCursor skips the whole swap below, leaving the old category list
                // in place.
                dummyCursor.close();
            }

            try {

                // ID == -2 indicates that the category is Favorite (-3 when there are no categories)
                dummyCursor
                        .addRow(new String[]{
                                (data.getCount() != 0 ? Integer.toString(-2)
                                        : Integer.toString(-3)),
                                getString(R.string.category_favorite),
                                mActivity.getResources().getString(R.string.category_favorite), Integer.toString(0)});
            } catch (Resources.NotFoundException e) {
                dummyCursor.close();
            }

            try {
                // ID == -4 indicates that the category is None
                dummylastCursor.addRow(new String[]{Integer.toString(-4), "",
                        mActivity.getResources().getString(R.string.none), Integer.toString(0)});
            } catch (Resources.NotFoundException e) {
                dummylastCursor.close();
            }

            if (!dummyCursor.isClosed()) {
                // With no categories the spinner shows Memos and Favorite (id -3) and no None row,
                // and only type 1 is kept.
                if (data.getCount() == 0) {
                    if (mCategoryType != 1) {
                        mCategoryType = 0;
                    }
                    updateSpinnerTitle();
                    Cursor[] allCursors = new Cursor[2];
                    allCursors[0] = dummyCursor;
                    allCursors[1] = data;
                    Cursor memoCursor = new MergeCursor(allCursors);
                    mCategoryListAdapter.swapCursor(memoCursor);
                } else if (!dummylastCursor.isClosed()) {
                    Cursor[] allCursors = new Cursor[3];
                    allCursors[0] = dummyCursor;
                    allCursors[1] = data;
                    allCursors[2] = dummylastCursor;
                    Cursor memoCursor = new MergeCursor(allCursors);
                    mCategoryListAdapter.swapCursor(memoCursor);
                    dummylastCursor.close();
                }
                dummyCursor.close();
            }
            // Closes the None row on the paths where it was not merged.
            if (!dummylastCursor.isClosed()) {
                dummylastCursor.close();
            }
        }
    }

    /**
     * Set up focus in the list
     */
    private void updateFocus() {
        if (mActivity == null || mActivity.isFinishing() || mAbsListView == null) {
            return;
        }

        // set up focus
        int listItemCount = getListCount();
        // On an empty list focus goes to the FAB, and moving down or right from the list also
        // leads there.
        if (listItemCount == 0) {
            mActivity.findViewById(R.id.fab_btn).requestFocus();
            mActivity.findViewById(R.id.memo_list).setNextFocusDownId(R.id.fab_btn);
            mActivity.findViewById(R.id.memo_list).setNextFocusRightId(R.id.fab_btn);
        } else {
            // During search, focus is not moved, so the search field keeps it.
            if (listItemCount > 0 && !mIsSearchRequested) {
                mActivity.findViewById(R.id.memo_list).requestFocus();
                mActivity.findViewById(R.id.memo_list).setNextFocusRightId(R.id.fab_btn);
            }
        }

        // make the list focusable only when it has items
        if (Features.isNovelInProduction() || Features.isphilipe()) {
            mActivity.findViewById(R.id.memo_list).setFocusable(listItemCount > 0 ? true : false);
        }
    }

    /**
     * Restore the last scrolled position
     */
    @SuppressWarnings("unused")
    private void restoreLastScrollPosition() {
        if (mAdapter.getCount() != 0) {
            long memoid;
            int last = mAdapter.getCount() - 1;
            if (isMemosDeleted && mDeletedIds != null
                    && !mDeletedIds.contains((int) mAdapter.getListItemSelected())) {
                memoid = mAdapter.getListItemSelected();
                mDeletedIds.clear();
                isMemosDeleted = false;
            } else {
                // Clamps to the last item. For example, with 5 items (last = 4) and a saved
                // position of 7, item 4 is used and the position becomes 4.
                if (mSelectedPosition < last) {
                    memoid = mAbsListView.getItemIdAtPosition(mSelectedPosition);
                } else {
                    memoid = mAbsListView.getItemIdAtPosition(last);
                    mSelectedPosition = last;
                }
            }
            currentSelectedmemoID = memoid;
            ContentFragmentData contentdata = new ContentFragmentData(null, false);
            // getItemIdAtPosition yields -1 for a position with no item, and no memo is opened
            // then.
            if (memoid != -1) {
                mFragmentAction.openContent(memoid, contentdata);
            }
            Utils.isLoadingDeletedMemoEnabled = false;
        }
    }

    // it opens first memo in list
    public void updateSplitViewSelectedMemo() {
        if (Utils.getEnableSplitMode() && mAbsListView != null) {
            // This local shadows the field of the same name, and only the current orientation is
            // used here.
            boolean mIsLandscape = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

            // Pickers never open the editor, so the pending flag is simply cleared.
            if (getActivity() instanceof ExternalPicker || mMenuType == ActionModeStyle.PICK_ONE) {
                // No need to open memo editor
                Utils.isLoadingCurrentMemoEnabled = false;
            } else {
                if (mAdapter.getCount() == 0) {
                    return;
                }
                if (mIsLandscape && Utils.isLoadingCurrentMemoEnabled && mAdapter.getCount() > 0) {
                    Long memoId = mAbsListView.getItemIdAtPosition(0);
                    // The first memo is opened only if it differs from the last selected one.
                    // Otherwise isLoadingCurrentMemoEnabled stays set.
                    if (lastselectedMemoid != memoId) {
                        currentSelectedmemoID = memoId;
                        mSelectedPosition = 0;
                        mAdapter.setListItemSelected(memoId);
                        ContentFragmentData contentdata = new ContentFragmentData(null, false);
                        mFragmentAction.openContent(memoId, contentdata);
                        Utils.isLoadingCurrentMemoEnabled = false;
                    }
                } else if (mIsLandscape && Utils.isLoadingDeletedMemoEnabled && mAdapter.getCount() > 0) {
                    long tempMemoID;
                    int last = mAdapter.getCount() - 1;
                    if (mSelectedPosition < last) {
                        tempMemoID = mAbsListView.getItemIdAtPosition(mSelectedPosition);
                    } else {
                        tempMemoID = mAbsListView.getItemIdAtPosition(last);
                        mSelectedPosition = last;
                    }
                    currentSelectedmemoID = tempMemoID;
                    ContentFragmentData contentdata = new ContentFragmentData(null, false);
                    mFragmentAction.openContent(tempMemoID, contentdata);
                    Utils.isLoadingDeletedMemoEnabled = false;
                }
            }
        }
    }

    public long getcurrentMemoID() {
        return currentSelectedmemoID;
    }

    /*
     * Function to inflate and show No Memos text
     */
    private void showNoMemo(boolean visible) {
        if (mActivity != null) {
            // Gives the container an accessible description only while the list is empty.
            View f = mActivity.findViewById(R.id.fragment_container);
            if (f != null) {
                if (visible) {
                    f.setContentDescription(mActivity.getResources().getString(R.string.no_memos));
                } else {
                    f.setContentDescription("");
                }
            }

            // A ViewStub can be inflated only once and is removed from the layout afterwards, so
            // mIsNoMemoInflated records that it happened.
            if (!mIsNoMemoInflated && visible) {
                ViewStub stub = (ViewStub) mActivity.findViewById(R.id.no_memo_stub);

                if (stub != null) {
                    stub.inflate();
                    mIsNoMemoInflated = true;

                }
            }

            // In split mode an empty list also closes the composer.
            if (Utils.getEnableSplitMode() && visible && mComposerCloseListener != null) {
                mComposerCloseListener.onEvent();
            }

            if (mIsNoMemoInflated) {
                TextView t = (TextView) mActivity.findViewById(R.id.text_no_memos);

                if (mMenuSearch != null && mMenuSearch.isActionViewExpanded()) {

                    t.setText(R.string.string_no_search_result);
                    t.setTextColor(getResources().getColor(R.color.search_no_result_text_color));
                    t.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                } else {
                    t.setText(R.string.no_memos);
                    t.setTextColor(getResources().getColor(R.color.memo_list_no_memos_text_color));
                }
                // Pans the window instead of resizing it while the keyboard is up over an empty
                // search result.
                if (visible && mMenuSearch != null && mMenuSearch.isActionViewExpanded() && !mActivity.isFinishing()) {
                    mActivity
                            .getWindow()
                            .setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }

                adjustNoMemoTextPosition();
                if (Features.isTablet8InchDelta()) {
                    t.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.memo_list_no_memos_text_size_8delta));
                }

                mActivity.findViewById(R.id.text_no_memos).setVisibility(visible ? View.VISIBLE : View.GONE);
                // Show select menu except in Search mode and for external pickers
                if (mMenuSelect != null
                        && !mIsSearchRequested
                        && !(getActivity() instanceof ExternalPicker)) {
                    mMenuSelect.setVisible(!visible);
                }

                // Runs after the check above, so PICK_ONE always hides the select item.
                if (mMenuType == ActionModeStyle.PICK_ONE && mMenuSelect != null) {
                    mMenuSelect.setVisible(false);
                }
                // Show search only when a memo is present
                if (mMenuSearch != null) {
                    // Uses the total memo count, not this filtered list, so a search with no
                    // results keeps the search item visible.
                    boolean show = (MemoDataHandler.getMemoCount(getActivity()) != 0);
                    mMenuSearch.setVisible(show);
                }
            }
        }
    }

    /**
     * Function to inflate and show Side Margins
     *
     * @param show Set visible the Side margins
     */

    private void showSideMargin(boolean show) {

        if (show && !(getActivity() instanceof ExternalPicker) && !Utils.getEnableSplitMode()) {

            ViewStub stub2 = (ViewStub) mActivity.findViewById(R.id.list_right_bg_stub);
            if (stub2 != null) {
                stub2.inflate();
            }

            ViewStub stub1 = (ViewStub) mActivity.findViewById(R.id.list_left_bg_stub);
            if (stub1 != null) {
                stub1.inflate();
            }

            int side_margin = (int) getResources().getDimension(R.dimen.memo_list_margin_width);

            // The margins are recomputed only in a multi window that is not scaled. Otherwise the
            // fixed dimension is used.
            if (multiWindowActivity != null && multiWindowActivity.isMultiWindow()
                    && !multiWindowActivity.isScaleWindow()) {

                Rect rect = multiWindowActivity.getRectInfo();
                int windowWidth = rect.width();

                // Centres the list. For example, a 1600 px window and a 1200 px list give 200 px
                // on each side. A narrower window gets no margin.
                if (windowWidth > (int) getResources().getDimension(R.dimen.memo_list_width)) {
                    side_margin = (windowWidth - (int) getResources().getDimension(R.dimen.memo_list_width)) / 2;
                } else {
                    side_margin = 0;
                }
            }
            RelativeLayout listRightMargin = ((RelativeLayout) mActivity.findViewById(R.id.list_right_bg));
            if (listRightMargin != null) {

                RelativeLayout.LayoutParams right_param = (RelativeLayout.LayoutParams) listRightMargin
                        .getLayoutParams();

                right_param.width = side_margin;
                listRightMargin.setLayoutParams(right_param);
                listRightMargin.setVisibility(View.VISIBLE);

                RelativeLayout listLeftMargin = ((RelativeLayout) mActivity.findViewById(R.id.list_left_bg));

                RelativeLayout.LayoutParams left_param = (RelativeLayout.LayoutParams) listLeftMargin.getLayoutParams();

                left_param.width = side_margin;
                listLeftMargin.setLayoutParams(left_param);
                listLeftMargin.setVisibility(View.VISIBLE);
            }
        } else {
            RelativeLayout listRightMargin = ((RelativeLayout) mActivity.findViewById(R.id.list_right_bg));
            if (listRightMargin != null) {
                listRightMargin.setVisibility(View.GONE);
            }
            RelativeLayout listLeftMargin = ((RelativeLayout) mActivity.findViewById(R.id.list_left_bg));
            if (listLeftMargin != null) {
                listLeftMargin.setVisibility(View.GONE);
            }
        }

    }

    /**
     * PICK_ONE hides the select item and never opens the editor. PICK_MULTIPLE can drop the
     * category filter for one calling package.
     */
    public static enum ActionModeStyle {
        NORMAL,
        PICK_ONE,
        PICK_MULTIPLE
    }
}
