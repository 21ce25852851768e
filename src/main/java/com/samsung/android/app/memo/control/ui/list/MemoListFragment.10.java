package com.samsung.android.app.memo.control.ui.list;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.ExternalPicker;
import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.category.CategoryChooserActivity;
import com.samsung.android.app.memo.control.ui.editor.MemoKeyEventCallback;
import com.samsung.android.quickconnect.QuickConnectManager;
import com.sec.android.touchwiz.widget.TwAbsListView;
import com.sec.android.touchwiz.widget.TwListView;
import java.util.ArrayList;

/**
 * List of memos with search, multi-select action mode, sharing and moving to categories; loader
 * callbacks supply the cursor behind the list.
 */
public class MemoListFragment extends Fragment implements View.OnClickListener, SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, LoaderManager.LoaderCallbacks<Cursor>, MemoKeyEventCallback {

    /**
     * The listview of this class.
     */
    private TwListView mAbsListView;
    /**
     * the adapter of listview.
     */
    private ListCursorAdapter mAdapter;
    /**
     * Static, so it is shared by every instance; holds mCategoryType while a search is open and
     * gives it back when the search collapses.
     */
    public static int tempCategoryType;
    public static int mCategoryType;
    /**
     * the current filter of search view.
     */
    private String mStrCurFilter;
    private String mStrCategoryUUID;

    protected Activity mActivity;
    private MenuItem mMenuSelect;
    private MenuItem mMenuShareVia;
    private Menu mMenuSelectionMode;
    public ActionMode mActionMode;
    private boolean mIsActionMode;
    private boolean mIsSelectAll;

    private MenuItem mMenuSearch;
    private boolean mIsMemoSearched;
    private boolean mIsEditMode;

    private FragmentActionInterface mFragmentAction;
    private ActionModeStyle mMenuType;
    private QuickConnectManager.QuickConnectListener mListener;
    private QuickConnectManager mQuickConnectManager;
    private int mSelectLimit;

    private View mFabButton;
    private boolean mIsLandscape;
    protected boolean mIsSearchRequested;

    private View mMultiSelectActionBarView;
    private AlertDialog mDeleteDialog;

    public Toolbar mToolbar;
    public Toolbar mActionModeToolbar;
    public final Handler mMessageHandler;

    /**
     * View holder, built once per row view and stored as its tag so binding skips repeated
     * findViewById calls.
     */
    private static class ListItemTag {
        public TextView title;
        public TextView snippet;
        public ImageView thumbView;
        public CheckBox checkbox_list;
        public ImageView favoriteIcon;
        public ImageView voiceIcon;

        public ViewGroup container;
        public RelativeLayout root;

        static void setTag(View view) {
            ListItemTag tag = new ListItemTag(view);
            view.setTag(tag);
        }

        ListItemTag(View view) {
            this.title = (TextView) view.findViewById(R.id.memo_list_title);
            this.snippet = (TextView) view.findViewById(R.id.memo_list_contents);
            this.thumbView = (ImageView) view.findViewById(R.id.memo_list_image);
            this.checkbox_list = (CheckBox) view.findViewById(R.id.list_item_cb);
            this.container = (ViewGroup) view.findViewById(R.id.memo_item_container);
            this.root = (RelativeLayout) view.findViewById(R.id.memo_item_container_parent);
        }
    }

    /**
     * Drives the multi-select action mode. In split mode the same callbacks also serve the
     * full-screen toolbar that stands in for the system action bar.
     */
    private final class ActionModeCallback implements TwAbsListView.MultiChoiceModeListener {

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            // True only for the items handled below; stays false when sharing is refused for going
            // over the limit.
            boolean isReturnSuperClass = false;
            switch (item.getItemId()) {
                case R.id.mitem_delete_action_mode:
                    showDeletePopup();
                    if (mAbsListView != null) {
                        mAbsListView.requestFocus();
                    }
                    isReturnSuperClass = true;
                    break;
                case R.id.mitem_done_action_mode:
                    // Over the limit, a toast shows the limit and the action mode stays open so
                    // the user can deselect.
                    if (getSelectedMemoIds().size() > mSelectLimit) {
                        Toast.makeText(
                                mActivity,
                                String.format(
                                        getResources()
                                                .getString(
                                                        R.string.ss_the_maximum_number_of_files_that_can_be_shared_msg),
                                        mSelectLimit), Toast.LENGTH_SHORT).show();
                    } else {
                        shareOnSConnect = new ShareOnSConnectTask(getActivity());
                        shareOnSConnect.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        isReturnSuperClass = true;
                    }
                    break;
                case R.id.mitem_share_action_mode:
                    shareMemos(getSelectedMemoIds());
                    finishActionModeWithdelay(mode);
                    Utils.insertLog("M003", "Select", 0L);
                    isReturnSuperClass = true;
                    break;
                case R.id.mitem_move_action_mode:
                    long currentTouchTime = System.currentTimeMillis();
                    // Taps closer than 500 ms apart are ignored. The time is stored even for an
                    // ignored tap, so a burst of quick taps opens the chooser at most once.
                    if (currentTouchTime - mLastMemoOpenClickTime > 500) {
                        Intent intent = new Intent()
                                .setClass(getActivity(), CategoryChooserActivity.class);
                        intent.putExtra("MemoListFragment_category_chooser_type", 4);
                        intent.putExtra("MemoListFragment_category_type",
                                mCategoryType);
                        intent.putExtra(
                                "MemoContentFragment_categoryUUID",
                                1 == mCategoryType ? "" : mStrCategoryUUID);
                        // The ids are copied before the action mode is finished, because
                        // onDestroyActionMode clears the adapter's selection.
                        mCategoryMoveIDs = new ArrayList<Integer>();
                        mCategoryMoveIDs.addAll(getSelectedMemoIds());
                        finishActionModeWithdelay(mode);
                        // The result comes back to this fragment under request code 20004.
                        startActivityForResult(intent, 20004);
                        Utils.insertLog("M004", "", 0L);
                    }
                    mLastMemoOpenClickTime = System.currentTimeMillis();
                    isReturnSuperClass = true;
                    break;
            }
            return isReturnSuperClass;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Logger.d("MemoListFragment", "onCreateActionMode ");
            initSConnect(getActivity());
            if (Utils.HAVE_SCONNECT_API) {
                if (mQuickConnectManager != null) {
                    mQuickConnectManager.registerListener(mListener, getActivity());
                }
            }
            if (Features.isTablet8InchDelta()) {
                getActivity().setTheme(R.style.theme_action_mode_8delta);
            } else {
                getActivity().setTheme(mIsLandscape ? R.style.theme_action_mode_land :
                        R.style.theme_action_mode_default);
            }
            mActionMode = mode;
            mIsActionMode = true;
            if (Features.isNovelInProduction()) {
                setFabEnableInNovel(false);
            } else {
                mFabButton.setVisibility(View.INVISIBLE);
            }
            initMultiSelectActionBar();
            if (Utils.getEnableSplitMode()) {
                mToolbar.setVisibility(View.GONE);
                getActivity().findViewById(R.id.composer_toolbar).setVisibility(View.GONE);
                getActivity().findViewById(R.id.composer_transparent_view).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.toolbar_full_screen).setVisibility(View.VISIBLE);
                mActionModeToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar_actionmode);
                getActivity().findViewById(R.id.splitbar_actionbar_divider).setVisibility(View.GONE);
                // In split mode the toolbar menu forwards its clicks to the action mode callback
                mActionModeToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (mActionModeCallback != null && mActionMode != null) {
                            mActionModeCallback.onActionItemClicked(mActionMode, item);
                        }
                        return false;
                    }
                });
                // The right-hand pane is disabled for the whole action mode and enabled again in
                // the delayed step of onDestroyActionMode.
                MemoListFragment.enableDisableViewGroup((ViewGroup) getActivity().findViewById(R.id.memo_view_right_screen), false);
                ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.WRAP_CONTENT,
                        ActionBar.LayoutParams.MATCH_PARENT);
                mActionModeToolbar.addView(mMultiSelectActionBarView, lp);
                if (mMenuType == ActionModeStyle.PICK_MULTIPLE) {
                    mActionModeToolbar.inflateMenu(R.menu.memo_list_select_done_mode);
                    mMenuDonePick = menu.findItem(R.id.mitem_done_action_mode);
                } else {
                    // Clearing first keeps items left from an earlier action mode from being
                    // duplicated by the next inflate.
                    mActionModeToolbar.getMenu().clear();
                    mActionModeToolbar.inflateMenu(R.menu.memo_list_selection_mode);
                }
                // From here on the toolbar's menu counts as the selection menu, so mMenuShareVia
                // and updateSelectionMenu act on the items the user sees.
                menu = mActionModeToolbar.getMenu();
            } else {
                if (mMenuType == ActionModeStyle.PICK_MULTIPLE) {
                    mode.getMenuInflater().inflate(R.menu.memo_list_select_done_mode, menu);
                    mMenuDonePick = menu.findItem(R.id.mitem_done_action_mode);
                } else {
                    mode.getMenuInflater().inflate(R.menu.memo_list_selection_mode, menu);
                }
            }
            mMenuSelectionMode = menu;
            mMenuShareVia = mMenuSelectionMode.findItem(R.id.mitem_share_action_mode);

            initActionCheckboxAni(getActivity(), true, mMultiSelectActionBarView);
            // The menu is refreshed after a 150 ms delay, not inline, while the mode is still
            // being created.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateSelectionMenu();
                }
            }, 150);
            // Under the ActionMode.Callback contract, returning false in split mode aborts the
            // system action mode; the toolbar set up above is shown instead.
            return !Utils.getEnableSplitMode();
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Logger.d("MemoListFragment", "onDestroyActionMode ");
            // Closing the delete dialog here keeps it from outliving the selection it would act
            // on.
            if (mDeleteDialog != null)
                mDeleteDialog.dismiss();
            if (Features.isNovelInProduction()) {
                setFabEnableInNovel(true);
            } else {
                // The FAB stays hidden while favourites are listed.
                mFabButton.setVisibility(isFavoriteMemo() ? View.INVISIBLE : View.VISIBLE);
            }
            initActionCheckboxAni(getActivity(), false, mMultiSelectActionBarView);
            // Multi-pick is the activity's only job, so ending the mode ends the activity. The
            // check must come before mMenuType is reset to NORMAL below.
            if (mMenuType == ActionModeStyle.PICK_MULTIPLE) {
                getActivity().finish();
            }
            if (Utils.HAVE_SCONNECT_API) {
                if (mQuickConnectManager != null) {
                    mQuickConnectManager.unregisterListener(mListener);
                    // Cleared so the next onCreateActionMode builds a new manager through
                    // initSConnect.
                    mQuickConnectManager = null;
                }
            }
            startActionMode(false);
            mIsActionMode = false;
            if (!Features.isTablet()) {
                getActivity().setTheme(R.style.theme_default);
            }
            mAdapter.removeSelection();
            mMenuType = ActionModeStyle.NORMAL;
            if (mMenuSearch != null && mMenuSearch.isActionViewExpanded()) {
                mMenuSearch.collapseActionView();
            }
            mIsEditMode = false;
            // Views are restored after 450 ms. Each step checks that the activity still exists and
            // is not finishing, because it may have closed in the meantime, for example after
            // multi-pick.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Utils.getEnableSplitMode()) {
                        if (mActionModeToolbar != null && mActivity != null && !mActivity.isFinishing()) {
                            mActionModeToolbar.removeView(mMultiSelectActionBarView);
                            mActivity.findViewById(R.id.toolbar_full_screen).setVisibility(View.GONE);
                            mActivity.findViewById(R.id.composer_transparent_view).setVisibility(View.GONE);
                            mToolbar.setVisibility(View.VISIBLE);
                            mActivity.findViewById(R.id.composer_toolbar).setVisibility(View.VISIBLE);
                            getActivity().findViewById(R.id.splitbar_actionbar_divider).setVisibility(View.VISIBLE);

                            // Split mode does not go through invalidateOptionsMenu, so the toolbar
                            // menu is prepared here directly.
                            onPrepareListOptionsMenu(mToolbar.getMenu());

                            MemoListFragment.enableDisableViewGroup((ViewGroup) getActivity().findViewById(R.id.memo_view_right_screen), true);

                        }
                    } else {
                        if (mActivity != null && !mActivity.isFinishing()) {
                            mActivity.invalidateOptionsMenu();
                        }
                    }
                }
            }, 450);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            Logger.d("MemoListFragment", "onPrepareActionMode ");
            if (mAdapter != null) {
                updateSelectionMenu();
            }
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                boolean checked) {
            Logger.d("MemoListFragment", "onItemCheckedStateChanged ");
            // Each checked-state change toggles that row in the adapter. During select all the
            // menu refresh is skipped so it does not run once for every row.
            mAdapter.toggleSelection(position);
            if (!mIsSelectAll)
                updateSelectionMenu();
        }
    }
    private ShareOnSConnectTask shareOnSConnect;
    ArrayList<Integer> mCategoryMoveIDs;
    private TwAbsListView.MultiChoiceModeListener mActionModeCallback;
    private String title;

    private long mLastMemoOpenClickTime;

    public enum ActionModeStyle { NORMAL, PICK_ONE, PICK_MULTIPLE }

    /**
     * Search view whose expand and collapse also switch the list in and out of search state.
     */
    private class MySearchView extends SearchView {

        public MySearchView(Context context) {
            super(context);

            SearchManager searchManager = (SearchManager) context
                    .getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                setSearchableInfo(searchManager.getSearchableInfo(getActivity()
                        .getComponentName()));
                // With no suggestions adapter, no suggestion dropdown is shown.
                setSuggestionsAdapter(null);
            }
        }

        private void setSearchViewPadding() {
            int left = (int) getActivity()
                    .getResources()
                    .getDimension(R.dimen.memo_list_search_margin_left);
            int top = (int) getActivity()
                    .getResources()
                    .getDimension(R.dimen.memo_list_search_margin_top);
            int right = (int) getActivity()
                    .getResources()
                    .getDimension(R.dimen.memo_list_search_margin_right);
            int bot = (int) getActivity()
                    .getResources()
                    .getDimension(R.dimen.memo_list_search_margin_bottom);
            setPadding(left, top, right, bot);
        }

        @Override
        public boolean performLongClick() {
            // A long press anywhere on the view is passed to the query text field; without one it
            // is not handled.
            return mQueryTextView != null ? mQueryTextView.performLongClick() : false;
        }

        @Override
        public void onActionViewExpanded() {
            // While searching the category type is 0. The previous value goes to tempCategoryType
            // and is restored on collapse.
            tempCategoryType = mCategoryType;
            mCategoryType = 0;
            mIsSearchRequested = true;
            if (Features.isNovelInProduction()) {
                setFabEnableInNovel(false);
            } else {
                mFabButton.setVisibility(View.INVISIBLE);
            }
            // Fades the view in over 360 ms.
            setAlpha(0.0F);
            animate()
                    .alpha(1.0F)
                    .setDuration(360L)
                    .start();

            reloadedCursor();
            if (Utils.getEnableSplitMode()) {
                mToolbar.getMenu().setGroupVisible(0, false);
            } else {
                getActivity().invalidateOptionsMenu();
            }
            setSearchViewPadding();
            reloadedCursor();
            super.onActionViewExpanded();
        }

        @Override
        public void onActionViewCollapsed() {
            mCategoryType = tempCategoryType;
            if (Features.IsUSAModel()) {
                hideIme();
            }
            if (mAbsListView != null) {
                // External pickers and single-pick mode get choice mode 1; every other case gets
                // 2.
                if (getActivity() instanceof ExternalPicker ||
                        mMenuType == ActionModeStyle.PICK_ONE) {
                    mAbsListView.setChoiceMode(1);
                } else {
                    mAbsListView.setChoiceMode(2);
                }
            }
            if (Features.isNovelInProduction()) {
                setFabEnableInNovel(true);
            }
            mIsSearchRequested = false;
            if (Features.isTablet()) {
                mFragmentAction.updateSearchString("");
            }

            // Replaces the query without submitting it, and mStrCurFilter is cleared so the next
            // load is unfiltered.
            setQuery(" ", false);
            mStrCurFilter = null;
            if (Utils.getEnableSplitMode()) {
                final Menu menuItems = mToolbar.getMenu();
                menuItems.setGroupVisible(0, true);
                MenuItem item = menuItems.findItem(R.id.mitem_manage_categories);
                if (mMenuType == ActionModeStyle.PICK_ONE) {
                    if (item != null) {
                        item.setVisible(false);
                    }
                    if (mMenuSelect != null) {
                        mMenuSelect.setVisible(false);
                    }

                }
            } else {
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }
            // Reloads 250 ms after collapse. Outside multi-window, or in pen window mode, the
            // remembered selection is reset to -1 and the current memo may load again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isMultiwindow() || isPenWindowMode()) {
                        Utils.isLoadingCurrentMemoEnabled = true;
                        lastselectedMemoid = -1;
                    }
                    reloadedCursor();
                }
            }, 250L);
            mIsMemoSearched = true;
            super.onActionViewCollapsed();
            if (Utils.getEnableSplitMode()) {
                if (mActivity != null && !mActivity.isFinishing()) {
                    ((Main) mActivity).removeListDisableView();
                }
            }
        }
    }

    private MenuItem mMenuDonePick;
    private long lastselectedMemoid;

    /**
     * Select-all header of the action bar. It posts message 100 to select all and 200 to deselect
     * all, each after 100 ms.
     */
    public class SelectAllActionBar implements View.OnClickListener {

        private final ViewGroup mLayout;
        private final TextView mTextView;
        private final CheckBox mCheckBox;
        private boolean useCheckbox;

        public SelectAllActionBar(ViewGroup layout, TextView textview, CheckBox checkBox) {
            mLayout = layout;
            mTextView = textview;
            mCheckBox = checkBox;
            // A clickable checkbox takes the clicks itself; otherwise the whole layout takes them
            // and the checkbox is only a display.
            useCheckbox = mCheckBox.isClickable();
            if (useCheckbox) {
                mCheckBox.setOnClickListener(this);
            } else {
                mLayout.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // 100 selects all, 200 deselects all
            if (useCheckbox) {
                // The checkbox has already toggled by the time this click arrives, so its new
                // state decides the message.
                mMessageHandler.sendEmptyMessageDelayed(
                        mCheckBox.isChecked() ? 100 : 200, 100);
            } else {
                // Here the checkbox has not toggled yet, so the message follows the state it is
                // about to take, and the box is flipped just after.
                mMessageHandler.sendEmptyMessageDelayed(
                        !mCheckBox.isChecked() ? 100 : 200, 100);
                mCheckBox.setChecked(!mCheckBox.isChecked());

            }

        }

        public void setTitle(CharSequence title) {
            mTextView.setText(title);
        }

        public void setLayoutEnable(Boolean state) {
            mLayout.setEnabled(state);
        }

        public void setSelectTextEnable(boolean state) {
            if (state) {
                mTextView.setTextColor(getResources().getColor(R.color.selectall_checkbox_text_color));
            } else {
                mTextView.setTextColor(getResources().getColor(R.color.selectall_checkbox_text_color_disable));
            }
        }

    }

    private class ListCursorAdapter extends CursorAdapter {

        /**
         * Opening and closing text of a check-state marker inside memo content.
         */
        private static final String checkTag = "<CHECK state=";
        private static final String checkTagClose = ">";

        ListItemTag t;
        private boolean isTablet = Features.isTablet();

    }

}
