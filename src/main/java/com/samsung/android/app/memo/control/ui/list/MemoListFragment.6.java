package com.samsung.android.app.memo.control.ui.list;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.ContentFragmentData;
import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.sync.ImageLoader;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.editor.MemoContentFragment;
import com.samsung.android.app.memo.control.ui.editor.MemoKeyEventCallback;
import com.samsung.android.quickconnect.QuickConnectManager;
import com.sec.android.touchwiz.animator.TwAddDeleteListAnimator;
import com.sec.android.touchwiz.widget.TwAbsListView;
import com.sec.android.touchwiz.widget.TwListView;
import java.util.ArrayList;

/**
 * Memo list screen: handles search, the multi-select action mode and hardware key shortcuts, and
 * keeps the chosen category in shared preferences across pauses.
 */
public class MemoListFragment extends Fragment implements View.OnClickListener, SearchView.OnQueryTextListener,
SearchView.OnCloseListener, LoaderManager.LoaderCallbacks<Cursor>, MemoKeyEventCallback {

    public static int mCategoryType;
    private static BroadcastReceiver mPrintReceiver;
    public static int tempCategoryType;
    /**
     * Static, so every instance shares it; -1 means no memo is selected, and the spinner popup
     * checks it in split mode.
     */
    public static long mSelectedID = -1L;
    /**
     * Static and shared across instances; onResume uses it to run the insert animation, and
     * onDestroy clears it.
     */
    public static boolean RUN_NEW_ITEM_ADD_ANIMATION = false;
    private InputMethodManager Imm;
    private View listIetmView;
    private TwListView mAbsListView;
    public ActionMode mActionMode;
    private TwAbsListView.MultiChoiceModeListener mActionModeCallback;
    public Toolbar mActionModeToolbar;
    protected Activity mActivity;
    private ListCursorAdapter mAdapter;
    private Cursor mAddCursor;
    TwAddDeleteListAnimator mAddDeleteListAnimator;
    private ArrayList<String> mArrayMemoUUID;
    private CustomSpinnerAdapter mCategoryListAdapter;
    ArrayList<Integer> mCategoryMoveIDs;
    private ArrayList<Integer> mCheckBoxIds;
    private FragmentActionInterface mFragmentAction;
    private ArrayList<Integer> mIDsBeingDeleted;
    public ImageLoader mImageLoader;
    private boolean mIsLandscape;
    private MenuItem mMenuSearch;
    private ArrayList<Integer> mPositionsBeingDeleted;
    protected MySearchView mSearchView;
    private ListPopupWindow mSpinnerPopupMenu;
    private String mStrCategoryTitle;
    private String mStrCategoryUUID;
    private String mStrQuery;
    private ArrayList<Integer> mTempPrintIds;
    private ShareOnSConnectTask shareOnSConnect;
    private SparseArray<String> mAllThumbHash;
    private boolean mIsActionMode;
    boolean mIsCategoryChanged;
    private boolean mIsPause;
    private long mLastClickSearchTime;
    private QuickConnectManager mQuickConnectManager;
    private QuickConnectManager.QuickConnectListener mListener;
    protected boolean mIsSearchRequested;
    private boolean mIsMemoSearched;
    private boolean isAnimationStarted;
    private boolean isAnimationRunning;
    private boolean isSearchFocusNeed;
    public InputFilter.LengthFilter lengthFilter;
    public InputFilter inputFilter;

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("MemoListFragment", "onResume()");

        if (getToolbar() != null && getToolbar().isOverflowMenuShowing()) {
            getToolbar().hideOverflowMenu();
        }
        if (mActionModeToolbar != null && mActionModeToolbar.isOverflowMenuShowing()) {
            mActionModeToolbar.hideOverflowMenu();
        }

        // Rebuild the options menu unless the search view is open, so an open search keeps its
        // action view.
        if (mSearchView == null
                || (mSearchView != null && mSearchView.isIconified())) {
            getActivity().invalidateOptionsMenu();
        }

        if (mIsActionMode) {
            if (Utils.HAVE_SCONNECT_API) {
                if (mQuickConnectManager != null) {
                    mQuickConnectManager.registerListener(mListener, getActivity());
                }
            }
            updateSelectionMenu();
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // mIsPause is set only in onPause, so the category reload runs on returning to the screen,
        // not on the first resume.
        if (mIsPause) {
            loadPreferences();
            reloadedCursor(mStrCategoryUUID, mStrCategoryTitle, mCategoryType);
            mIsPause = false;
        }

        if (mIsCategoryChanged) {
            mFragmentAction.onCategroyChanged("", mStrCategoryTitle, false);
        }

        if (mSearchView != null && !mSearchView.isIconified() && mSearchView.getQuery() != null) {
            mStrQuery = mSearchView.getQuery().toString();

            if (mMenuSearch != null && mMenuSearch.isActionViewExpanded() &&
                    !(Utils.getEnableSplitMode() && mIsLandscape) &&
                    isSearchFocusNeed) {
                if (!Features.isTablet()) {
                    mSearchView.setFocusable(true);
                }
                mSearchView.requestFocus();
            }

            // The keyboard is shown only if no delete dialog from the content screen is up; the
            // 200 ms post lets focus settle first.
            if (mSearchView.hasFocus() && !MemoContentFragment.mIsDeleteDialogShowing) {
                if (Imm == null) {
                    Imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Imm.showSoftInput(
                                mSearchView.mQueryTextView, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 200L);
            }
        }
        else {
            mStrQuery = null;
            if (mAbsListView != null) {
                mAbsListView.requestFocus();

                // After a search, jump back to the top of the full list once.
                if (mIsMemoSearched) {
                    mAbsListView.setSelection(0);
                    mIsMemoSearched = false;
                }
            }
        }

        // The insert animation runs only where the TouchWiz animator API exists.
        if (Utils.HAVE_TWADDDELETELISTANIMATOR_API && RUN_NEW_ITEM_ADD_ANIMATION) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Checked again because the flag can be cleared, for example by onDestroy,
                    // during the 500 ms wait.
                    if (RUN_NEW_ITEM_ADD_ANIMATION) {
                        // Delayed so the new item is already shown in the list
                        isAnimationStarted = true;
                        ArrayList<Integer> arr = new ArrayList<Integer>();
                        // Position 0 is animated, so the new memo is expected at the top of the
                        // list.
                        arr.add(0);
                        mAddDeleteListAnimator.setInsert(arr);
                    }
                }
            }, 500);
        }

        // Registered on every resume; onDestroy and onDetach unregister it.
        registerPrintReceiver(true);
        Logger.i("VerificationLog", "Executed");
    }

    @Override
    public void onPause() {
    	if (Utils.HAVE_SCONNECT_API){
            if (mQuickConnectManager != null) {
                mQuickConnectManager.unregisterListener(mListener);
            }
        }
        // If paused mid-animation, scale the item back to 1 so it is not left shrunk when the user
        // returns.
        if(isAnimationRunning){
             if(listIetmView!=null){
               ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(listIetmView, "scaleX", 1f);
               ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(listIetmView, "scaleY", 1f);
               AnimatorSet scaleUp = new AnimatorSet();
               scaleUp.play(scaleUpX).with(scaleUpY);
               scaleUp.start();

               isAnimationRunning=false;
             }

        }

        // While a search is requested, the category is not written, so the stored values stay
        // those from before the search.
        if (!mIsSearchRequested) {
            savePreferences();
        }

        mIsPause = true;

        if (shareOnSConnect != null) {
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            // The share task is cancelled only when the screen is on; a pause caused by the screen
            // turning off leaves it running.
            if (pm != null && pm.isScreenOn()) {
                shareOnSConnect.cancel(true);
            }
        }

        Utils.isMemoChangedOrSaved = false;

        super.onPause();
    }

    @Override
    public void onDestroy() {

        // A pending add animation at destroy time triggers saveMemo, and clearing the flag stops
        // the delayed insert from running.
        if (RUN_NEW_ITEM_ADD_ANIMATION){
            RUN_NEW_ITEM_ADD_ANIMATION = false;
            saveMemo();
        }

        Utils.isMemoChangedOrSaved = false;
        registerPrintReceiver(false);
        registerFontChangeReceiver(false);
        clearObjects();
        super.onDestroy();
    }

    /**
     * Frees the image cache, cursor and id lists when the fragment is destroyed; every field is
     * null afterwards.
     */
    private void clearObjects(){

        Logger.d("MemoListFragment"," clearObjects() ");

        if(mImageLoader!=null){
            mImageLoader.clearCache();
            mImageLoader.closeCache();
            mImageLoader.unRegisteredReciever();
            mImageLoader=null;
        }

        mSearchView = null;

        if(mAllThumbHash != null){
            mAllThumbHash.clear();
            mAllThumbHash = null;
        }

        if(mListener != null)
            mListener = null;

        if (Utils.HAVE_SCONNECT_API){
            if(mQuickConnectManager != null) {
                mQuickConnectManager = null;
            }
        }

        if (mAddCursor != null) {
            mAddCursor.close();
            mAddCursor = null;
        }

        if(mCheckBoxIds != null){
            mCheckBoxIds.clear();
            mCheckBoxIds=null;
        }

        if(mTempPrintIds != null){
            mTempPrintIds.clear();
            mTempPrintIds=null;
        }

        if(mIDsBeingDeleted != null){
            mIDsBeingDeleted.clear();
            mIDsBeingDeleted = null;
        }

        if (mArrayMemoUUID != null) {
            mArrayMemoUUID.clear();
            mArrayMemoUUID = null;
        }

        if(mPositionsBeingDeleted != null){
            mPositionsBeingDeleted.clear();
            mPositionsBeingDeleted = null;
        }

        if(mCategoryMoveIDs != null){
            mCategoryMoveIDs.clear();
            mCategoryMoveIDs = null;
        }
        if(mCheckBoxIds!=null){
            mCheckBoxIds.clear();
            mCheckBoxIds=null;

        }
        mAbsListView = null;
    }
    /**
     * Called when the fragment is no longer attached to its activity.
     */
    @Override
    public void onDetach() {

    	if (Utils.HAVE_SCONNECT_API){
            if (mQuickConnectManager != null) {
                mQuickConnectManager.unregisterListener(mListener);
                mQuickConnectManager = null;
            }
        }

        // mPrintReceiver is static, so it is cleared only after a successful unregister; an
        // IllegalArgumentException means it was not registered.
        if (mPrintReceiver != null && getActivity() != null) {
            try {
                getActivity().unregisterReceiver(mPrintReceiver);
                mPrintReceiver = null;
            } catch (IllegalArgumentException e) {

            }
        }

        if (mIsSearchRequested) {
            // Loader 1000 is destroyed only when a search was requested.
            getLoaderManager().destroyLoader(1000);
        }
        super.onDetach();
        // The action mode is finished after super.onDetach.
        if(mActionMode!=null) {
        	mActionMode.finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mIsLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);

        if (Features.isTablet() && !Utils.getEnableSplitMode()) {
            if (!mIsLandscape) {
                showSideMargin(false);
            }
            else {
                // On a landscape tablet without split mode, side margins show only when the list
                // has items.
                if(mAdapter!= null)
                showSideMargin(mAdapter.getCount() == 0 ? false : true);
            }
        }

        // On a portrait tablet the list does not take focus; otherwise setListFocus restores it.
        if (!mIsLandscape && Features.isTablet()) {
            mAbsListView.setFocusable(false);
        }
        else {
            setListFocus();
            }

        if (mSpinnerPopupMenu != null) {
            mSpinnerPopupMenu.setHeight((int) getActivity().getResources().getDimension(
                    R.dimen.category_spinner_list_popup_height));

            if(Utils.isShowBtnBg()){
            mSpinnerPopupMenu.setVerticalOffset((int) getActivity().getResources().getDimension(
                    R.dimen.main_actionbar_spinner_vertical_offset)
                    + (int) getActivity().getResources().getDimension(
                    R.dimen.memo_spinner_show_button_inset_top));
            }else {
            mSpinnerPopupMenu.setVerticalOffset((int) getActivity().getResources().getDimension(
                            R.dimen.main_actionbar_spinner_vertical_offset));
            }

            // A showing popup is dismissed and shown again 100 ms later to pick up the new width,
            // height and offset. It is not re-shown in split mode while a memo is selected.
            if (mSpinnerPopupMenu.isShowing()) {
                mSpinnerPopupMenu.dismiss();
                mSpinnerPopupMenu.setWidth(measureContentWidth(mCategoryListAdapter));
                if (!(Utils.getEnableSplitMode() && mSelectedID != -1)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSpinnerPopupMenu.show();
                        }
                    }, 100L);
                }
            }
        }

        if (mIsActionMode && mActionMode != null) {
            // The theme follows the new orientation before the action mode is invalidated.
            getActivity().setTheme(mIsLandscape ? R.style.theme_action_mode_land : R.style.theme_action_mode_default);
            if (!Utils.getEnableSplitMode())
                initMultiSelectActionBar();
            mActionMode.invalidate();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.mitem_search:

                Utils.insertLog("M014", "", 0L);

                // Picker mode keeps its choice mode; otherwise selection is turned off while
                // searching.
                if (!Main.mIsUiPickerMode) {
                    mAbsListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                }
                // The platform search field is found by its framework id name; each click replaces
                // its filters with inputFilter and lengthFilter.
                View searchTextView = mActivity.findViewById(mActivity.getResources().getIdentifier("search_src_text", "id", "android"));
                EditText searchEditText = (EditText) searchTextView;

                searchEditText.setFilters(new InputFilter[] {inputFilter,lengthFilter});

                    searchTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(final View arg0, final boolean arg1) {
                            if (mActivity != null) {
                                final InputMethodManager imm = (InputMethodManager) mActivity
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    if (!arg1) {
                                        imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
                                    } else {
                                        new Handler().postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                // The keyboard appears only if a search is still
                                                // requested when the delay ends.
                                                if (mIsSearchRequested) {
                                                    imm.showSoftInput(arg0, InputMethodManager.SHOW_IMPLICIT);
                                                }
                                            }
                                        }, MemoContentFragment.isWebFragmentClosed ? 600L : 200L);
                                    }
                                }
                            }
                        }
                    });

                mLastClickSearchTime = System.currentTimeMillis();

                break;
            default:
                Logger.d("MemoListFragment", "onClick() unknown: " + v);
                Toast.makeText(getActivity(), "not implemeted yet", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_N:
                // Ctrl+N opens a new memo in the current category only while search is collapsed;
                // low memory shows a toast instead.
                if (event.isCtrlPressed() && mMenuSearch != null && !mMenuSearch.isActionViewExpanded()) {
                    if (Utils.checkLowMemory()) {
                        Utils.showToast(mActivity,
                                R.string.ss_unable_to_create_memo_not_enough_memory);
                    } else {
                        // -1L is passed as the id, the value mSelectedID holds when nothing is
                        // selected.
                        mFragmentAction.openContent(-1L, new ContentFragmentData(
                                mStrCategoryUUID, true));
                    }
                } else {
                    ret = false;
                }
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean ret = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_NUMPAD_ENTER:

                if (mMenuSearch == null || mSearchView == null
                        || !mMenuSearch.isActionViewExpanded() || mSearchView.isIconified()) {
                    ret = false;
                    break;
                }

                // Numpad Enter swaps the last character of the query for a space without
                // submitting, e.g. "memo" becomes "mem " and an empty query becomes " ".
                String queryString = mSearchView.getQuery().toString();
                if (queryString != null && queryString.length() > 0) {
                    StringBuilder sb = new StringBuilder(queryString);
                    sb.setLength(sb.length() - 1);
                    sb.append(" ");
                    queryString = sb.toString();
                } else {
                    queryString = " ";
                }
                mSearchView.setQuery(queryString, false);
                mSearchView.requestFocus();

                break;
            case KeyEvent.KEYCODE_MENU:
                if (mIsActionMode && mActionModeToolbar != null) {
                    mActionModeToolbar.showOverflowMenu();
                } else if (getToolbar() != null) {
                    getToolbar().showOverflowMenu();
                } else {
                    ret = false;
                }
                break;
            case KeyEvent.KEYCODE_F:
                // The search view is created even without Ctrl, before the modifier is checked.
                if (mSearchView == null) {
                    initSearchView();
                }
                if (!event.isCtrlPressed() || mMenuSearch == null || mSearchView == null) {
                    ret = false;
                    break;
                }
                if (!mMenuSearch.isActionViewExpanded()) {
                    mMenuSearch.expandActionView();
                }
                mSearchView.requestFocus();
                break;
            case KeyEvent.KEYCODE_SEARCH:
                if (mSearchView == null) {
                    initSearchView();
                }
                if (mMenuSearch == null || mSearchView == null) {
                    ret = false;
                    break;
                }
                if (!mMenuSearch.isActionViewExpanded()) {
                    mMenuSearch.expandActionView();
                }
                mSearchView.requestFocus();
                break;
            case KeyEvent.KEYCODE_DEL:
                // Delete acts in two cases: on a Features.isphilipe() device with the list focused
                // and search collapsed, or in action mode with the list focused. Otherwise it
                // falls through to default and returns false.
                if(Features.isphilipe()&& (mAbsListView.hasFocus() && mMenuSearch != null && !mMenuSearch.isActionViewExpanded()) || mIsActionMode && mAbsListView.hasFocus()){
                    final long currentDelItemId = mAbsListView.getSelectedItemId();

                    // Long.MIN_VALUE is the value ListView returns when no row is selected.
                    if(currentDelItemId == Long.MIN_VALUE ){
                          return false;
                    }

                    // The id goes through a string into an Integer, so it must fit in an int or
                    // parsing throws.
                    showDeletePopup(Integer.valueOf("" + currentDelItemId));
                    break;
                }

            default:
                ret = false;
                break;
        }
        return ret;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean handleBackKey() {
        boolean ret = true;

        // Back ends the action mode by calling the callback's destroy directly, else collapses
        // search; false lets the caller handle the key.
        if (mIsActionMode && mActionModeCallback != null) {
            mActionModeCallback.onDestroyActionMode(mActionMode);
        }
        else if (mMenuSearch != null && mMenuSearch.isActionViewExpanded()) {
            mMenuSearch.collapseActionView();
        }
        else {
            ret = false;
        }

        return ret;
    }

    private void savePreferences() {
        Logger.d("MemoListFragment", "savePreferences");

        if (getActivity() == null) {
            return;
        }

        // The file name and keys must match loadPreferences; the category-change flag is always
        // stored as false.
        SharedPreferences pref = getActivity().getSharedPreferences("MemoListFragment_category_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("MemoListFragment_category_uuid", mStrCategoryUUID);
        editor.putString("MemoListFragment_category_title", mStrCategoryTitle);
        editor.putBoolean("MemoListFragment_is_category_change", false);
        editor.putInt("MemoListFragment_category_type", mCategoryType);
        editor.apply();
    }

    private void deleteMemos() {
        try {
            if (mActivity != null) {
                MemoDataHandler.deleteMemos(mActivity, mIDsBeingDeleted);
            }
        } catch (MemoDataHandler.MemoDataHandlerException se) {
            Logger.d("MemoListFragment", "deleteMemos", se);
        }
    }

    private void loadPreferences() {
        SharedPreferences pref = getActivity().getSharedPreferences("MemoListFragment_category_pref", Context.MODE_PRIVATE);
        // With nothing stored, the UUID is "" and the type is 0; the title is kept unless a
        // non-empty one is stored.
        mStrCategoryUUID = pref.getString("MemoListFragment_category_uuid", "");
        mIsCategoryChanged = pref.getBoolean("MemoListFragment_is_category_change", false);

        String categoryTitle = pref.getString("MemoListFragment_category_title", "");
        if (!TextUtils.isEmpty(categoryTitle)) {
            mStrCategoryTitle = categoryTitle;
        }

        mCategoryType = pref.getInt("MemoListFragment_category_type", 0);

        // While a search is requested, the loaded type is also copied to tempCategoryType.
        if (mIsSearchRequested) {
            tempCategoryType = mCategoryType;
        }

        Logger.d("MemoListFragment", "UUID : : " + mStrCategoryUUID + "    Title: : "
                + mStrCategoryTitle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 20004:
                if (resultCode == Activity.RESULT_OK) {
                    String categoryUUID = data
                            .getStringExtra("MemoContentFragment_categoryUUID");
                    performCategoryMove(categoryUUID);
                }
                // The move ids are released whatever the result code, so a cancelled picker also
                // drops them.
                if (mCategoryMoveIDs != null) {
                    mCategoryMoveIDs.clear();
                    mCategoryMoveIDs = null;
                }
                break;
            default:
                break;
        }
    }

}
