package com.samsung.android.app.memo.control.ui.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toolbar;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.share.MemoShare;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.category.CategoryChooserActivity;
import com.samsung.android.app.memo.control.ui.category.CategoryManagementActivity;
import com.samsung.android.app.memo.control.ui.editor.MemoKeyEventCallback;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;
import com.samsung.android.app.memo.view.common.HtmlImageSpan;
import com.sec.android.touchwiz.animator.TwAddDeleteListAnimator;
import com.sec.android.touchwiz.widget.TwAbsListView;
import com.sec.android.touchwiz.widget.TwListView;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the Main Fragment for the LIST and the other view.
 *
 */
public class MemoListFragment extends Fragment implements View.OnClickListener, SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, LoaderManager.LoaderCallbacks<Cursor>, MemoKeyEventCallback{
    /**
     * Static, so the value is shared by every instance of this fragment.
     */
    public static int mCategoryType;

    public enum ActionModeStyle {
        NORMAL, PICK_ONE, PICK_MULTIPLE
    };
    protected Activity mActivity;
    private FragmentActionInterface mFragmentAction;
    protected MySearchView mSearchView;
    public  Toolbar mToolbar;

    // Menu
    private MenuItem mMenuSelect;
    private MenuItem mMenuSearch;
    private boolean mIsEditMode;
    protected boolean mIsSearchRequested;
    private boolean mIsDeleteStartedNoAnimation;
    // ListView
    private TwListView mAbsListView;
    private ListCursorAdapter mAdapter;
    private ArrayList<Integer> mCheckBoxIds;
    ArrayList<Integer> mCategoryMoveIDs;
    // ActionBar
    public  ActionMode mActionMode;
    TwAddDeleteListAnimator mAddDeleteListAnimator;
    private ArrayList<Integer> mPositionsBeingDeleted;
    private ArrayList<Integer> mIDsBeingDeleted;
    private ArrayList<Integer> mTempPrintIds;
    private AlertDialog mDeleteDialog;
    private ArrayList<String> mArrayMemoUUID;

    private String mStrCategoryUUID;
    private CustomSpinnerAdapter mCategoryListAdapter;
    private ListPopupWindow mSpinnerPopupMenu;
    private View mSpinnerActionBarView;

    private List<Integer> lastSelectedIds;

    // This is the current getActionModeStyle
    private ActionModeStyle mMenuType;

    // This is the callback listener for the action mode
    private TwAbsListView.MultiChoiceModeListener mActionModeCallback;

    /**
     * Set true once a delete animation is pending, and reset when the search item is chosen.
     */
    private boolean isAnimationStarted;

    private String uuid;
    private boolean fromWidget;

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Logger.d("MemoListFragment", "onLoaderReset");
        // Loader 1000 feeds the memo list and loader 2000 the category spinner. Each adapter drops
        // its cursor here so it no longer reads data the loader is about to release.
        if (loader.getId() == 1000) {
            if (mAdapter != null) {
                mAdapter.swapCursor(null);
            }
        } else if (loader.getId() == 2000) {
            if (mCategoryListAdapter != null) {
                mCategoryListAdapter.swapCursor(null);
            }
        }
    }

    private Menu mMenu; 

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.d("MemoListFragment", "onCreateOptionsMenu()");
        mMenu = menu; 

        // Clearing before inflating keeps repeated calls from adding duplicate items.
        menu.clear();

        if (!Utils.getEnableSplitMode()) { 
            inflater.inflate(R.menu.memo_list, menu);
            mMenuSelect = menu.findItem(R.id.mitem_select);
            mMenuSearch = menu.findItem(R.id.mitem_search); 
            if (mSearchView != null) {
                mMenuSearch.setActionView(mSearchView);
            }
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Logger.d("MemoListFragment", "onPrepareOptionsMenu()");

        if (mSpinnerPopupMenu != null && mSpinnerPopupMenu.isShowing()) {
            mSpinnerPopupMenu.dismiss();
        }
        // In split mode the toolbar's own menu is rebuilt instead of the one passed in. While a
        // search is requested, group 0 is hidden.
        if (!mIsSearchRequested && (mToolbar != null) && Utils.getEnableSplitMode()) {
            onPrepareListOptionsMenu(mToolbar.getMenu());
        } else if (mIsSearchRequested) {
            menu.setGroupVisible(0, false);
        } else if (menu != null) {
 
            MenuItem searchItem = menu.findItem(R.id.mitem_search);
            if (searchItem != null)
                searchItem.setVisible(MemoDataHandler.getMemoCount(getActivity()) != 0 && fromWidget == false);
 
            if (mAbsListView != null) {
                // Select is offered only when the list has at least one item.
                boolean visible = getListCount() == 0 ? false : true;
                if (mMenuSelect != null) {
                    mMenuSelect.setVisible(visible);
                }
            }
            // For Pick Layout
            MenuItem manageCategoryItem = menu.findItem(R.id.mitem_manage_categories);
            // PICK_ONE overrides the visibility set above and hides both manage-categories and
            // select.
            if (mMenuType == ActionModeStyle.PICK_ONE) {
                if (manageCategoryItem != null) {
                    manageCategoryItem.setVisible(false);
                }
                if (mMenuSelect != null) {
                    mMenuSelect.setVisible(false);
                }
            } 
        }

    }

    public void onPrepareListOptionsMenu(Menu menu) {
        // The toolbar menu is cleared on every call. It is re-inflated only outside action mode,
        // so during action mode it stays empty.
        menu.clear();
        if (!isInActionmode()) {
            mToolbar.inflateMenu(R.menu.memo_list);
            Menu toolbarMenu = mToolbar.getMenu();
            mMenuSelect = toolbarMenu.findItem(R.id.mitem_select); 

            if (mSearchView == null) {
                mSearchView = new MySearchView(getActivity());
            }

            mSearchView.setOnQueryTextListener(this);
            mSearchView.setOnCloseListener(this);
            mSearchView.setIconifiedByDefault(true);
            mSearchView.setOnSearchClickListener(this);
            mSearchView.setQueryHint(getResources().getString(R.string.search_hint));
            mMenuSearch = toolbarMenu.findItem(R.id.mitem_search).setActionView(mSearchView);
            
            final Intent intent = getActivity().getIntent();
            // A view intent (ACTION_VIEW) hides search, select and manage-categories. A null
            // intent counts as not being in view mode.
            final boolean isInViewMode = (intent == null) ? false : Intent.ACTION_VIEW.equals(intent.getAction());

            if (mMenuSearch != null) {
                boolean visible = MemoDataHandler.getMemoCount(getActivity()) != 0 && fromWidget == false && isInViewMode == false;
                mMenuSearch.setVisible(visible);
            }

            if (mAbsListView != null) {
                boolean visible = getListCount() == 0 ? false : true;
                if (isInViewMode) {
                    visible = false;
                }

                if (mMenuSelect != null) {
                    mMenuSelect.setVisible(visible);
                }
            }
            MenuItem manageCategoryItem = toolbarMenu.findItem(R.id.mitem_manage_categories);
            if (mMenuType == ActionModeStyle.PICK_ONE || isInViewMode) {
                if (manageCategoryItem != null) {
                    manageCategoryItem.setVisible(false);
                }
                if (mMenuSelect != null) {
                    mMenuSelect.setVisible(false);
                }
            }
            mSearchView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    public void removeOptionMenu() {
        if (mToolbar != null) {
            mToolbar.removeView(mSpinnerActionBarView);
            mToolbar.getMenu().clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        // The open menu is closed before any item is handled.
        if(mMenu != null) mMenu.close(); 

        // Select and manage-categories break out of the switch so the expanded search view is
        // collapsed below. Search, share and move return early and leave the search view as it is.
        switch (item.getItemId()) {
            case R.id.mitem_select: {
                if (mMenuSearch != null) {
                    mMenuSearch.setVisible(false);
                }


                mMenuType = ActionModeStyle.NORMAL;
                mIsEditMode = true;
                startActionMode(); 
                break;
            }

            case R.id.mitem_search: {
                if (mSearchView == null) {

                    initSearchView();
                }
                isAnimationStarted = false;
                return true;
            }
            case R.id.mitem_manage_categories: {
                if(Features.isTablet() && Utils.getEnableSplitMode()){ 
                    Intent intentMngcnt = new Intent().setClass(getActivity(),
                            CategoryManagementActivity.class);
                    intentMngcnt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentMngcnt);

                }else{ 
                    mFragmentAction.startCategoryManagementFragment(); 
                    Utils.insertLog("M001", "", 0);
                } 
                break;
            }
            case R.id.mitem_share_action_mode:
                shareMemos(getSelectedMemoIds());
                Utils.insertLog("M003", "Select", 0);
                return true;

            case R.id.mitem_move_action_mode: {
                 Intent intent = new Intent().setClass(getActivity(),
                            CategoryChooserActivity.class);
                    // When mCategoryType is 1 the chooser receives an empty category UUID.
                    // Otherwise it receives the current one.
                    intent.putExtra("MemoListFragment_category_chooser_type", 4);
                    intent.putExtra("MemoListFragment_category_type", mCategoryType);
                    intent.putExtra("MemoContentFragment_categoryUUID",
                            1 == mCategoryType ?
                                    "" : mStrCategoryUUID); 
                    // The selected ids are copied now, before the action mode is finished 300 ms
                    // later.
                    mCategoryMoveIDs = new ArrayList<Integer>();
                    mCategoryMoveIDs.addAll(getSelectedMemoIds());

                    // The finish is delayed while the chooser activity for request 20004 starts at
                    // once.
                    finishActionModeWithdelay(mActionMode); 
                    startActivityForResult(intent, 20004);
                    Utils.insertLog("M004", "", 0);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        if (mMenuSearch != null && mMenuSearch.isActionViewExpanded()) {
            mMenuSearch.collapseActionView();
        }
        return true;
    }

    private void initSearchView() {

        // Returns without creating a view when the fragment has no activity.
        if (getActivity() == null)
            return;
        mSearchView = new MySearchView(getActivity());

        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(this);
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setOnSearchClickListener(this);
        mSearchView.setQueryHint(getResources().getString(R.string.search_hint));
        if (mMenuSearch != null)
            mMenuSearch.setActionView(mSearchView);

        // Phones get a full-width search view, tablets one sized to its content.
        if (!Features.isTablet()) {
            mSearchView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        } else {
            mSearchView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }

    }

    private void finishActionModeWithdelay(final ActionMode mode) {
        // Runs 300 ms later on the calling thread's looper. In split mode the callback's
        // onDestroyActionMode is called directly instead of mode.finish().
        new Handler().postDelayed(new Runnable() { 
            @Override
            public void run() { 
                if (!Utils.getEnableSplitMode()) {
                    mode.finish();
                } else {
                    mActionModeCallback.onDestroyActionMode(mode); 
                }
            } 
        }, 300);
    }
    
    private void showDeletePopup() {
        // The dialog is created once and reused. Its message, buttons and dismiss listener are set
        // again on every call.
        if (mDeleteDialog == null) {
            AlertDialog.Builder ab = new AlertDialog.Builder(mActivity);
            mDeleteDialog = ab.create();
        }
        // The position and id lists are filled only if they were already allocated. If
        // mIDsBeingDeleted is null, deleteCount stays 0 and the message uses the plural form for
        // zero.
        if (mPositionsBeingDeleted != null) {
            mPositionsBeingDeleted.clear();
            mPositionsBeingDeleted.addAll(getSelectedPositions());
        }

        int deleteCount = 0;
        if (mIDsBeingDeleted != null) {
            mIDsBeingDeleted.clear();
            mIDsBeingDeleted.addAll(getSelectedMemoIds());
            mArrayMemoUUID = getUUIDs(mIDsBeingDeleted);

            deleteCount = mIDsBeingDeleted.size();
        }
        // The count both picks the plural form and fills it in. For 3 selected memos, the quantity
        // string for 3 is formatted with 3.
        String text = String.format(getResources().getQuantityString(R.plurals.memo_deleted, deleteCount), deleteCount);

        mDeleteDialog.setMessage(text);
        mDeleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.delete),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With the animator API, the rows are marked pending-delete and animated.
                        // Without it, the memos are deleted at once on a background executor.
                        if (Utils.HAVE_TWADDDELETELISTANIMATOR_API) {
                            if (mAddDeleteListAnimator != null && mPositionsBeingDeleted != null) {
                                ArrayList<Integer> ids = getSelectedMemoIds();
                                final List<String> uuidsList = getUUIDs(ids);
                                // With no UUIDs this returns from onClick. Nothing is deleted,
                                // neither broadcast is sent, and mCheckBoxIds keeps its entries.
                                if (uuidsList == null || uuidsList.isEmpty()) {
                                    return;
                                }

                                // 1. remove cached bitmaps of the memos' files
                                StringBuffer selection = new StringBuffer("memoUUID");
                                // Builds an IN clause on memoUUID over the selected memos' UUIDs.
                                // Cached bitmaps of their attached files are evicted before the
                                // rows go away.
                                MemoDataHandler.toSQLInStateStringList(selection, uuidsList);

                                Cursor mCursor = getContext().getContentResolver().query(
                                        MemoContract.BASE_URI_FILE,
                                        new String[] {
                                                "UUID"
                                        },
                                        selection.toString(), null,
                                        null);

                                // The loop runs getCount() times after moveToFirst, so it visits
                                // each file row exactly once.
                                if (mCursor != null && mCursor.moveToFirst()) {
                                    for (int j = 0; j < mCursor.getCount(); j++) {
                                        String mFileUUID = mCursor.getString(0);
                                        Uri fileUri = Uri.withAppendedPath(MemoContract.BASE_URI_FILE, mFileUUID);
                                        HtmlImageSpan.removeBitmapFromCache(fileUri);
                                        mCursor.moveToNext();
                                    }
                                }

                                if (mCursor != null) {
                                    mCursor.close();
                                }
                                // 2. notify widgets of the deleted memos after a delay
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (String uuid : uuidsList) {
                                            Intent deleteMemoIntent = new Intent(
                                                    "com.samsung.android.widget.memo.UPDATE_SELECTED_WIDGET");
                                            deleteMemoIntent.putExtra("memo_uuid", uuid);
                                            mActivity.sendBroadcast(deleteMemoIntent);
                                        }
                                    }
                                }, 800);

                                // 3. delete view with animation
                                mAddDeleteListAnimator.setDeletePending(mPositionsBeingDeleted);
                                isAnimationStarted = true;
                            }
                        } else {
                            // Set on every delete path that does not use the list animator.
                            mIsDeleteStartedNoAnimation = true;
                            AsyncDeleteTask deleteTask = new AsyncDeleteTask(getActivity(), getSelectedMemoIds());
                            if (deleteTask != null) {
                                deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                        // The call-app broadcast is sent on both the animated and the non-animated
                        // path, whenever UUIDs were collected.
                        if(mArrayMemoUUID != null) {
                            Intent callMemoIntent = new Intent( "com.android.server.telecom.action.DELETETOCALL" );
                            callMemoIntent.putExtra("memo_list_uuid", mArrayMemoUUID);
                            getActivity().sendBroadcast(callMemoIntent);
                            Logger.e("MemoListFragment", "sendBroadcast delete for call app");
                        }
                        // Deleted ids leave the checkbox state so they are not treated as selected
                        // afterwards.
                        mCheckBoxIds.removeAll(mIDsBeingDeleted);

                    }
                });
        mDeleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources()
                .getString(R.string.cancel_full), new DialogInterface.OnClickListener() { 

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        mDeleteDialog.show();
        // The dismiss listener runs after either button, including after a confirmed delete. It
        // empties the id and UUID lists so the next dialog starts from nothing.
        mDeleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() { 

            @Override
            public void onDismiss(DialogInterface arg0) {
                if (mIDsBeingDeleted != null) {
                    mIDsBeingDeleted.clear();
                }
                if (mArrayMemoUUID != null) {
                    mArrayMemoUUID.clear();
                }
            }
        });
    }

    /**
     * Single-memo variant. It appends the id to mIDsBeingDeleted without clearing it first, so it
     * depends on the dismiss listener having emptied the list after the previous dialog. This path
     * always deletes through AsyncDeleteTask and never uses the list animator.
     */
    private void showDeletePopup( final Integer id ) {
        if ( mDeleteDialog == null ) {
            AlertDialog.Builder ab = new AlertDialog.Builder( mActivity );        
            mDeleteDialog = ab.create();           
        }
        mIDsBeingDeleted.add( id );
        mArrayMemoUUID = getUUIDs(mIDsBeingDeleted);
        
        int deleteCount = 0;
        deleteCount = mIDsBeingDeleted.size();
        String text = String.format( getResources().getQuantityString( R.plurals.memo_deleted, deleteCount ),
                deleteCount );
        
        mDeleteDialog.setMessage( text );        
        mDeleteDialog.setButton( DialogInterface.BUTTON_POSITIVE, getResources().getString( R.string.delete), new DialogInterface.OnClickListener() {
                   
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                
                mIsDeleteStartedNoAnimation = true; 

                AsyncDeleteTask deleteTask = new AsyncDeleteTask(getActivity(), mIDsBeingDeleted);
                if (deleteTask != null) {
                    deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if(mArrayMemoUUID != null) {
                    Intent callMemoIntent = new Intent( "com.android.server.telecom.action.DELETETOCALL" );
                    callMemoIntent.putExtra("memo_list_uuid", mArrayMemoUUID);
                    getActivity().sendBroadcast(callMemoIntent);
                    Logger.e("MemoListFragment", "sendBroadcast delete for call app");
                }

            }
        } );
        
        mDeleteDialog.setButton( DialogInterface.BUTTON_NEGATIVE, getResources().getString( R.string.cancel_full ), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick( DialogInterface dialog, int which ) {                
                dialog.cancel();
            }
        } );

        mDeleteDialog.show();  
        
        mDeleteDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss( DialogInterface arg0 ) {
                mIDsBeingDeleted.clear(); 
                 if(mArrayMemoUUID != null) mArrayMemoUUID.clear(); 
            }
        } );                
    }

    /**
     * Walks the selection from the highest key down, so positions come back in descending order.
     * Unchecked entries and the key -1 are skipped.
     */
    public ArrayList<Integer> getSelectedPositions() {
        SparseBooleanArray selected = mAdapter.getSelectedIds();
        ArrayList<Integer> selectedMemoIds = new ArrayList<Integer>();
        for (int i = selected.size() - 1; i >= 0; i--) {
            if (selected.valueAt(i) && selected.keyAt(i) != -1) {
                selectedMemoIds.add(selected.keyAt(i));
            }
        }
        return selectedMemoIds;
    }

    /**
     * The action mode ends first in every case. Sharing happens only when exactly one memo is
     * selected; with zero or several ids nothing is shared.
     */
    private void shareMemos(List<Integer> selectedIds) {
        if(!Utils.getEnableSplitMode()){ 
            mActionMode.finish();
        }else{ 
            mActionModeCallback.onDestroyActionMode(mActionMode);
        } 

        if (selectedIds != null && selectedIds.size() == 1) 
        {
            // This is kept so shareMemosAfterGrantedPermission can share the same memo later.
            lastSelectedIds = selectedIds;
        
            long id = selectedIds.get(0);
            // When memory is low, a toast replaces the share task. PRINT_CLICK_FROM is set to 1
            // either way.
            if ( Utils.checkLowMemory() ) 
              { Utils.showToast( mActivity, R.string.ss_unable_to_create_memo_not_enough_memory );} 
            else{
              MemoShare mMemoshare = new MemoShare(getActivity()); 
              MemoShare.MemoShareTask shareTask = mMemoshare.new MemoShareTask(getActivity(), id);
              shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } 
            Utils.PRINT_CLICK_FROM = 1;
              
        }
    }

    /**
     * Does nothing until shareMemos has stored a single-id selection. Only the first id is used.
     */
    public void shareMemosAfterGrantedPermission() {
        //call it only if we have lastIds instance
        if (lastSelectedIds != null){ 
            long id = lastSelectedIds.get(0);
            if ( Utils.checkLowMemory() ) {{ Utils.showToast( mActivity, R.string.ss_unable_to_create_memo_not_enough_memory );}} 
            else{
              MemoShare mMemoshare = new MemoShare(getActivity()); 
              MemoShare.MemoShareTask shareTask = mMemoshare.new MemoShareTask(getActivity(), id);
              shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } 
            Utils.PRINT_CLICK_FROM = 1;
        }
    }

    /**
     * Same walk as getSelectedPositions, but each position is mapped to its row id through the
     * adapter and narrowed to int. The result is also copied into the reused mTempPrintIds list.
     */
    public ArrayList<Integer> getSelectedMemoIds() {
        SparseBooleanArray selected = mAdapter.getSelectedIds();
        ArrayList<Integer> selectedMemoIds = new ArrayList<Integer>();
        for (int i = (selected.size() - 1); i >= 0; --i) {
            // skip entries whose key is -1
            if (selected.valueAt(i) && selected.keyAt(i) != -1) {
                selectedMemoIds.add((int) mAdapter.getItemId(selected.keyAt(i)));
            }
        }
        if (mTempPrintIds != null) {
            mTempPrintIds.clear();
        } else {
            mTempPrintIds = new ArrayList<Integer>();
        }
        mTempPrintIds.addAll(selectedMemoIds);

        return selectedMemoIds;
    }
 
    

    // Hides the toolbar's overflow menu after a short delay
    public void hideToolBar() { 
        // Runs 450 ms later and hides the overflow menu only if it is still showing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getToolbar() != null) {
                    if(getToolbar().isOverflowMenuShowing()) getToolbar().hideOverflowMenu();
                }
            }
        }, 450);
    }
 
}
