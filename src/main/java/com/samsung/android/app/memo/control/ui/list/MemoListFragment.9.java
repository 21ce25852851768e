package com.samsung.android.app.memo.control.ui.list;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.print.AsyncPrintTask;
import com.samsung.android.app.memo.control.core.share.beam.XMLUtills;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.editor.MemoKeyEventCallback;
import com.sec.android.touchwiz.widget.TwAbsListView;
import com.sec.android.touchwiz.widget.TwAdapterView;
import com.sec.android.touchwiz.widget.TwListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MemoListFragment extends Fragment implements View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, LoaderManager.LoaderCallbacks<Cursor>, MemoKeyEventCallback {

    public static enum ActionModeStyle {
        NORMAL,
        PICK_ONE,
        PICK_MULTIPLE,
    }

    /**
     * bindView compares it against 0, 1 and 2 to choose the highlighted row; static, so shared by
     * all instances.
     */
    public static int mCategoryType;

    public static Session sessions;

    protected boolean mIsSearchRequested;
	ArrayList<Integer> mCategoryMoveIDs;


	private TwListView mAbsListView;
	private boolean mIsLandscape;

	private ActionModeStyle mMenuType;
	
	protected Activity mActivity;
	
	/**
	 * Drag selection, from list position to row id.
	 */
	private HashMap<Integer, Long> mDragSelectedItems;

	public ActionMode mActionMode;

	private boolean mIsActionMode;
	private TwAbsListView.MultiChoiceModeListener mActionModeCallback;
	private String mStrCategoryTitle;
	private String mStrCategoryUUID;

	protected MySearchView mSearchView;
	private ListCursorAdapter mAdapter;
	/**
	 * Static, so it is shared by every instance; the receiver created by whichever instance
	 * registers first captures that instance's fields, and it serves all of them until it is
	 * unregistered.
	 */
	private static BroadcastReceiver mPrintReceiver;
	private BroadcastReceiver mFontChangeReceiver;
	private FragmentActionInterface mFragmentAction;
	ProgressDialog mProgress;

	/**
	 * Memo ids printed when the print broadcast arrives; null means none pending.
	 */
	private ArrayList<Integer> mTempPrintIds;
	public Toolbar mToolbar;
	private long mLastClickTimeOnContent;
	private boolean isSearchFocusNeed;
	
	/**
	 * Registers only while the static field is null and unregisters only when an activity is
	 * attached. If unregistering throws IllegalArgumentException, the field is left set.
	 */
	public void registerPrintReceiver(boolean isRegister) {
        if (isRegister) {
            if (mPrintReceiver == null) {
                mPrintReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {

                        // Acts only when the extra is present, the click flag equals 1 and the
                        // launching package name contains the memo package. The flag is reset to 0
                        // once printing starts, so a repeated broadcast does not print twice.
                        if (intent.hasExtra("more_actions_package_name")) {
                            if (Utils.PRINT_CLICK_FROM == 1) {
                                String launchPkgName = intent.getStringExtra("more_actions_package_name");
                                if (launchPkgName != null && launchPkgName.contains("com.samsung.android.app.memo")) {
                                    // No pending print ids means the broadcast is ignored.
                                    if (mTempPrintIds == null) {
                                        return;
                                    }
                                    Integer[] printIds = mTempPrintIds.toArray(new Integer[0]);
                                    AsyncPrintTask printTask = new AsyncPrintTask(getActivity(), mTempPrintIds.size(),
                                            null);

                                    if (printTask != null) {
                                        printTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, printIds);
                                        Utils.PRINT_CLICK_FROM = 0;
                                    }
                                }
                            }
                        }
                    }
                };

                
                IntentFilter printFilter = new IntentFilter();
                printFilter.addAction("android.intent.action.MOBILE_PRINT_VIA_EASY_SHARE");
                try {
                    // Catches the NullPointerException from getActivity() returning null while
                    // detached; the receiver object stays set but is not registered.
                    getActivity().registerReceiver(mPrintReceiver, printFilter);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (mPrintReceiver != null && getActivity() != null) {
                try {
                    getActivity().unregisterReceiver(mPrintReceiver);
                    mPrintReceiver = null;
                } catch (IllegalArgumentException e) {
                }
            }
        }
    }
	/**
	 * The receiver object is created once and reused; registration runs on every call with true.
	 */
	public void registerFontChangeReceiver(boolean isRegister) {
        if (isRegister) {
            if (mFontChangeReceiver == null) {
                mFontChangeReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if ("com.samsung.settings.FONT_SIZE_CHANGED".equals(action)) {// Font
                                                                                      // size
                                                                                      // changed,
                                                                                      // refresh
                                                                                      // adaptor
                            mAdapter.updateTitleFontSize();
                            // Rebinds the visible rows so the new title size set on the adapter
                            // takes effect.
                            mAbsListView.invalidateViews();
                        }
                    }
                };
            }
            IntentFilter theFilter = new IntentFilter();
            theFilter.addAction("com.samsung.settings.FONT_SIZE_CHANGED");
            try {
                getActivity().registerReceiver(mFontChangeReceiver, theFilter);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            if (mFontChangeReceiver != null && getActivity() != null) {
                try {
                    getActivity().unregisterReceiver(mFontChangeReceiver);
                    mFontChangeReceiver = null;
                } catch (IllegalArgumentException e) {
                }
            }
        }
    }
	public boolean isSearchMode() {

        return mIsSearchRequested;
    }
	/**
	 * A null list means no move is pending. After the move, action mode is finished and the list
	 * is cleared. Three ids give the items_moved text formatted with 3; one id gives
	 * one_memo_moved.
	 */
	private void performCategoryMove(String cateUUID) {
	    if (mCategoryMoveIDs != null) {
            Context context = getActivity();

            MemoDataHandler.moveCategory(getActivity(), mCategoryMoveIDs, cateUUID);
            Toast toast;

            if (mCategoryMoveIDs.size() > 1) {
                toast = Toast.makeText(context,
                        String.format(getResources().getString(R.string.items_moved), mCategoryMoveIDs.size()),
                        Toast.LENGTH_LONG);
            } else {
                toast = Toast.makeText(context,
                        R.string.one_memo_moved,
                        Toast.LENGTH_LONG);
            }

            // The current UUID is read only when the type is 2, so it must be non-null then. The
            // toast is skipped when the memos move into the category already shown.
            if (mCategoryType != 2 || !mStrCategoryUUID.equals(cateUUID)) {
                toast.show();
            }

            mActionMode.finish();
            mCategoryMoveIDs.clear();
        }
	}
	/**
	 * Returns -1 when no session exists or saving throws; the SessionException is logged, not
	 * rethrown.
	 */
	private long saveMemo() {
        long memoID = -1;

        try {
            if (MemoListFragment.sessions != null) {

                memoID = MemoListFragment.sessions.saveMemo();
            }
        } catch (Session.SessionException se) {
            Logger.e("MemoListFragment", "saveMemo()", se);
        }
        return memoID;
    }
	
    /**
     * On a tablet in left-right split, landscape and multiwindow, outside action mode, the
     * highlight is cleared with -1. Otherwise only ids above 0 change the selection, and the list
     * is redrawn only in split mode 2. mActivity must be a Main.
     */
    public void setSelectedItemForViewer(long item) {
    	boolean isSingleSplitmodeLand = false;
		if (Features.isTablet() && (mActivity != null) && ((Main)mActivity).isLeftRightSplitOnly()
				&& !mIsActionMode&& mIsLandscape && isMultiwindow()) {
			isSingleSplitmodeLand = true;
		}else{
			isSingleSplitmodeLand = false;
		}
		
		if (isSingleSplitmodeLand && mAbsListView != null) {
			mAdapter.setListItemSelected(-1);
			mAbsListView.invalidateViews();
		} else if (mAdapter != null) {
			if (item > 0){
				mAdapter.setListItemSelected(item);
				if (((Main) mActivity).getSplitMode() == 2) {
					mAbsListView.invalidateViews();
	            }
			}
        }
    }
    
    public void drawMessageTouchPointer() {
    	if(mAbsListView!=null){
    		mAbsListView.invalidateViews();
    	}
    }
    
    public int getListCount() {
		// Footer rows are excluded: 12 rows with one footer give 11; no list gives 0.
		return (mAbsListView != null) ? (mAbsListView.getCount() - mAbsListView.getFooterViewsCount()) : 0;
	}
	
	/**
	 * Recurses into nested groups; the root group's own enabled state is not changed.
	 */
	public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
		int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = viewGroup.getChildAt(i);
			view.setEnabled(enabled);
			if (view instanceof ViewGroup) {
				enableDisableViewGroup((ViewGroup) view, enabled);
			}
		}
	}
	
	public Toolbar getToolbar(){
		return mToolbar;
	}
	
	public void disableTouch(){
		// Only stamps the current time into the last-click field.
		mLastClickTimeOnContent = System.currentTimeMillis();
	}
	
	public void isSearchFocusNeeded(boolean val){
		isSearchFocusNeed=val;
	}
	public class DragMultiSelectListener implements
			TwAdapterView.OnTwMultiSelectedListener {

		@Override
		public void onTwMultiSelected(TwAdapterView<?> parent, View view,
				int position, long id, boolean selected, boolean usePartialArea,
				boolean triggerForAllItems) {
			// Toggles by position: a position dragged over twice is removed again. The value is
			// the row id. If the map was never created at drag start, the drag collects nothing.
			if (mDragSelectedItems != null) {
				if (mDragSelectedItems.containsKey(position))
					mDragSelectedItems.remove(new Integer(position));
				else {
					mDragSelectedItems.put(position, id);
				}
			}
		}

		@Override
		public void OnTwMultiSelectStart(int x, int y) {
			// Don't play multiselect sound at multiselectstart
			mAbsListView.setSoundEffectsEnabled(false);

			// The map is created only while the search view is absent or iconified, so drags
			// during an open search leave it null.
			if ((mSearchView == null || mSearchView.isIconified()) && mDragSelectedItems == null) {
				mDragSelectedItems = new HashMap<Integer, Long>();
			}
		}

		@Override
		public void OnTwMultiSelectStop(int x, int y) {
			if (mActionModeCallback != null) {
				Long mDelayMillis = 0L;
				if (!mIsActionMode) {
					mDelayMillis = (long) 40;
					mAbsListView.startActionMode(mActionModeCallback);
					startActionMode(true);
				}

				// Wait for the action mode to start before applying the drag selection
				Handler handler = new Handler();
				// With no Looper argument the Handler binds to the calling thread's looper, which
				// is the thread that delivered the drag stop. When action mode was just started,
				// the 40 ms delay lets it come up before the check states are replayed; otherwise
				// the delay is 0 but the replay is still posted.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						for (HashMap.Entry<Integer, Long> entry : mDragSelectedItems
								.entrySet()) {
							mActionModeCallback.onItemCheckedStateChanged(
									mActionMode, entry.getKey(), entry
											.getValue(),
									false /* selected */);
						}
						mAdapter.notifyDataSetChanged();
						// Emptied after replay so the next drag starts from an empty map; the map
						// itself is kept and reused.
						mDragSelectedItems.clear();
					}
				}, mDelayMillis);

				// Runs right after posting, so sound is back on before the delayed replay runs.
				mAbsListView.setSoundEffectsEnabled(true);
			}
		}

	}
	class CustomSpinnerAdapter extends SimpleCursorAdapter {

        private int mNumberOfAllCategory = 0;
        private Context context;

        private int mNumberOfNoneCategory = 0;
        private int mNumberOfFavorite = 0;

        public CustomSpinnerAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
                int flags) {
            super(context, layout, c, from, to, flags);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The layout is picked by item id; -2 gets the title layout. A new view is inflated on
            // every call, so convertView is never reused.
            int category = (int) this.getItemId(position);

            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = null;
            if (category == -2) {
                view = layoutInflater.inflate(R.layout.simple_spinner_title_item, parent, false);
            } else if (Features.isTablet8InchDelta()) {
                view = layoutInflater.inflate(R.layout.simple_spinner_normal_item_8delta, parent, false);
            } else {
                view = layoutInflater.inflate(R.layout.simple_spinner_normal_item, parent, false);
            }

            if (view != null) {
                TextView countTextView = (TextView) view.findViewById(R.id.categoryCount);
                if (countTextView != null) {
                    // -2 and -3 both show the favorite count. Other ids show 0 with no content
                    // description.
                    switch (category) {
                        case -1:
                            countTextView.setText(String.format("%d", mNumberOfAllCategory));
                            countTextView.setContentDescription(String.format(getString((mNumberOfAllCategory <= 0) ? R.string.select_item_tts : R.string.select_items_tts), mNumberOfAllCategory)
                                    + " " +
                                    ((mStrCategoryTitle.equals(getString(R.string.category_memos))) ? getString(R.string.selected) : getString(R.string.not_selected)));
                            break;
                        case -2:
                            countTextView.setText(String.format("%d", mNumberOfFavorite));
                            countTextView.setContentDescription(String.format(getString((mNumberOfFavorite <= 0) ? R.string.select_item_tts : R.string.select_items_tts), mNumberOfFavorite)
                                    + " " +
                                    ((mStrCategoryTitle.equals(getString(R.string.category_favorite))) ? getString(R.string.selected) : getString(R.string.not_selected)));
                            break;
                        case -3:
                            countTextView.setText(String.format("%d", mNumberOfFavorite));
                            countTextView.setContentDescription(String.format(getString((mNumberOfFavorite <= 0) ? R.string.select_item_tts : R.string.select_items_tts), mNumberOfFavorite)
                                    + " " +
                                    ((mStrCategoryTitle.equals(getString(R.string.category_favorite))) ? getString(R.string.selected) : getString(R.string.not_selected)));
                            break;
                        case -4:
                            countTextView.setText(String.format("%d", mNumberOfNoneCategory));
                            countTextView.setContentDescription(String.format(getString((mNumberOfNoneCategory <= 0) ? R.string.select_item_tts : R.string.select_items_tts), mNumberOfNoneCategory)
                                    + " " +
                                    ((mStrCategoryTitle.equals(getString(R.string.none))) ? getString(R.string.selected) : getString(R.string.not_selected)));
                            break;
                        default:
                            countTextView.setText(String.format("%d", 0));
                            break;
                    }
                }
            }

            // Passed as convertView, so the cursor adapter reuses this view and bindView sets the
            // count text again.
            return super.getView(position, view, parent);

        }

        @Override
        public void bindView(View view, Context mContext, Cursor c) {
            super.bindView(view, mContext, c);
            // Cursor columns must be in the order id, UUID, title, count. Rows with id -1, -2/-3
            // and -4 show the cached counts from updateCategoryCounts instead of column 3.
            String categoryID = c.getString(0);
            String categoryUUID = c.getString(1);
            String categoryTitle = c.getString(2);
            int countsOfCategory = c.getInt(3);

            if (view != null) {
                // The tag is the UUID; the favorite branch below compares it to the
                // category_favorite string, so that row is highlighted only when its UUID equals
                // that string.
                view.setTag(categoryUUID);

                TextView countView = (TextView) view.findViewById(R.id.categoryCount);
                TextView categoryView = (TextView) view.findViewById(R.id.text_normal);

                if (categoryView != null && countView != null) {
                    categoryView.setText(categoryTitle);

                    if (categoryID.equals(Integer.toString(-1))) {
                        countsOfCategory = mNumberOfAllCategory;

                    } else if (categoryID.equals(Integer.toString(-2))
                            || categoryID.equals(Integer.toString(-3))) {
                        countsOfCategory = mNumberOfFavorite;

                    } else if (categoryID.equals(Integer.toString(-4))) {
                        countsOfCategory = mNumberOfNoneCategory;

                    }

                    countView.setText(String.format("%d", countsOfCategory));
                    // A count of 0 or less uses the singular string and above 0 the plural: 0
                    // gives select_item_tts, 3 gives select_items_tts.
                    int countRes = R.string.select_item_tts;
                    if (countsOfCategory > 0) {
                        countRes = R.string.select_items_tts;
                    }
                    // Announced as selected only when both title and UUID match the current
                    // category.
                    boolean selected = categoryTitle.equals(mStrCategoryTitle) && categoryUUID.equals(mStrCategoryUUID);
                    countView.setContentDescription(String.format(getString(countRes), countsOfCategory) + " "
                            +  (selected ? getString(R.string.selected) : getString(R.string.not_selected)));

                    // colorSelected holds the normal text color, itemColor the highlighted one
                    int colorSelected = getResources().getColor(R.color.category_spinner_normal_text_color);
                    int itemColor = getResources().getColor(R.color.category_spinner_selected_text_color);

                    // When the UUID matches and the type is not 1: types other than 0 and 2
                    // highlight the row, type 0 only the category_memos row, and type 2 only the
                    // none row. Type 1 highlights only the favorite-tagged row.
                    if (categoryUUID.equals(mStrCategoryUUID) && mCategoryType != 1) {

                        if (mCategoryType != 0 && mCategoryType != 2) {

                            categoryView.setTextColor(itemColor);
                            countView.setTextColor(itemColor);

                        } else {
                            if (mCategoryType == 0) {

                                categoryView.setTextColor(categoryTitle.equals(getResources().getString(
                                        R.string.category_memos)) ? itemColor : colorSelected);
                                countView.setTextColor(categoryTitle.equals(getResources().getString(
                                        R.string.category_memos)) ? itemColor : colorSelected);

                            } else {
                                if (mCategoryType == 2) {
                                    categoryView.setTextColor(categoryTitle.equals(getResources().getString(
                                            R.string.none))
                                            ? itemColor : colorSelected);
                                    countView.setTextColor(categoryTitle.equals(getResources().getString(R.string.none))
                                            ? itemColor : colorSelected);
                                }
                            }
                        }

                    } else if ((mCategoryType == 1)
                            && getResources().getString(R.string.category_favorite).equals(view.getTag())) {

                        categoryView.setTextColor(categoryTitle.equals(getResources().getString(
                                R.string.category_favorite)) ? itemColor : colorSelected);
                        countView.setTextColor(categoryTitle.equals(getResources().getString(
                                R.string.category_favorite)) ? itemColor : colorSelected);

                    } else {
                        // All other cases is normal category name color
                        categoryView.setTextColor(colorSelected);
                        countView.setTextColor(colorSelected);
                    }

                    if (Features.isTablet8InchDelta()) {
                        categoryView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimension(R.dimen.category_spinner_normal_text_size_8delta));
                        countView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimension(R.dimen.category_spinner_normal_text_size_8delta));
                    }
                }
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Needs an attached activity for the counts; getView and bindView only read the cached
         * values.
         */
        public void updateCategoryCounts() {

            mNumberOfAllCategory = MemoDataHandler.getMemoCount(getActivity());
            Utils.insertLog("M026", "Memo count", mNumberOfAllCategory);
            Utils.insertLog("M025", "categorized", mNumberOfAllCategory);

            mNumberOfNoneCategory = MemoDataHandler.getUncategorizedMemoCount(getActivity());
            Utils.insertLog("M025", "favorite", mNumberOfFavorite);

            mNumberOfFavorite = MemoDataHandler.getFavoriteCount(getActivity());
            Utils.insertLog("M025", "None", mNumberOfNoneCategory);
        }
    }
    public class ShareOnSConnectTask extends AsyncTask<Void, Integer, Void> {
        Activity mActivity;
        Intent intent;
        XMLUtills xmlUtils;

        public ShareOnSConnectTask(Activity activity) {
            super();
            mActivity = activity;
            intent = new Intent();
            xmlUtils = new XMLUtills(mActivity);
        }

        @Override
        protected void onPreExecute() {
            if (mActivity != null) {
                // Non-cancelable, so the user waits until onPostExecute dismisses it; it is shown
                // only when an activity was given.
                mProgress = ProgressDialog.show(mActivity,
                        "", mActivity.getResources().getString(
                                R.string.please_wait));
                mProgress.setCancelable(false);
                mProgress.isIndeterminate();
                mProgress.show();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            int start, end;
            int id;
            String path;
            ArrayList<Uri> fileUriList = new ArrayList<Uri>();
            // Keys are adapter positions in ascending order; walking from the end fills the list
            // from the highest position. Positions 0, 2 and 5 give files for 5, 2 and 0. Key -1
            // and unchecked entries are skipped, and a null path adds no Uri.
            SparseBooleanArray selectedList = mAdapter.getSelectedIds();
            start = 0;
            end = selectedList.size() - 1;
            for (int i = end; i >= start; i--) {
                if (selectedList.valueAt(i)) {
                    if (selectedList.keyAt(i) == -1) {
                        continue;
                    }
                    id = (int) mAdapter.getItemId(selectedList.keyAt(i));
                    path = xmlUtils.createXMLFile(id);

                    if (path != null) {
                        fileUriList.add(Uri.fromFile(new File(path)));
                    }
                }
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUriList);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mProgress.dismiss();
            // In multiple pick mode the stream list goes back as the activity result and the
            // fragment removes itself; otherwise it is sent to the share action in a new task,
            // with a toast if no activity handles it.
            if (mMenuType == ActionModeStyle.PICK_MULTIPLE) {
                getActivity().setResult(Activity.RESULT_OK, intent);
                mFragmentAction.onFragmentSuicide(MemoListFragment.this.getTag());
            } else {
                intent.setAction("com.samsung.android.sconnect.START");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    mActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.e("MemoListFragment", "shareOnSConnect", e);
                    Utils.showToast(mActivity,
                            R.string.failed_to_enable_quickconnect);
                }
                super.onPostExecute(result);
            }
        }
    }

}
