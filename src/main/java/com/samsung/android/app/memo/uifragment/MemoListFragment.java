/*
 * Shows the user's memos in a list (phones) or grid (tablets), loaded through a CursorLoader. The
 * rows are filtered by the saved category, the live search text and, in picker mode, the requested
 * content type. loadPreferences restores the category, onCreateLoader turns that state into a
 * provider URI and selection, and onLoadFinished swaps the cursor into ListCursorAdapter and
 * refreshes the title, empty state and focus. Multi-select runs through ActionModeCallback, which
 * keeps selected positions in the adapter. Deletes go through the undo bar: rows are marked at
 * once, removed for good when the bar hides, and restored on undo. In picker mode, handlePickOne
 * and the share tasks build the result intent and ask the host to remove the fragment, while
 * static fields such as mIsActionmode, mCheckBoxIds and mCategoryType are shared with the adapter
 * and other classes.
 */
package com.samsung.android.app.memo.uifragment;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.TypefaceSpan;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.interpolator.SineInOut70;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HoverPopupWindow;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.memo.AboutThisServiceActivity;
import com.samsung.android.app.memo.CategoryManagementActivity;
import com.samsung.android.app.memo.ExternalPicker;
import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.MemoApp;
import com.samsung.android.app.memo.MemoDataHandler;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.print.AsyncPrintTask;
import com.samsung.android.app.memo.share.MemoShare;
import com.samsung.android.app.memo.share.beam.XMLUtills;
import com.samsung.android.app.memo.uiwidget.MemoDragListener;
import com.samsung.android.app.memo.uiwidget.PopupList;
import com.samsung.android.app.memo.uiwidget.UndoBarController;
import com.samsung.android.app.memo.util.AccountHelper;
import com.samsung.android.app.memo.util.FileHelper;
import com.samsung.android.app.memo.util.HtmlUtil;
import com.samsung.android.app.memo.util.ImageCache;
import com.samsung.android.app.memo.util.ImageLoader;
import com.samsung.android.app.memo.util.ImageUtil;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;
import com.samsung.android.app.migration.dialog.SamsungAccountDialog;
import com.samsung.android.app.migration.utils.SharedPref;
import com.samsung.android.provider.memo.MemoContract;
import com.samsung.android.quickconnect.QuickConnectManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MemoListFragment extends Fragment implements View.OnClickListener,
		SearchView.OnQueryTextListener, SearchView.OnCloseListener, UndoBarController.UndoListener,
		LoaderManager.LoaderCallbacks<Cursor>, MemoKeyEventCallback {
	/**
	 * Gets the quick-connect system service and builds its listener, but does not register it;
	 * onCreateActionMode and onResume register it. When an item is chosen and storage write
	 * permission is missing, it requests the permission with code 6 and returns, so no XML files
	 * are written without it. Otherwise it starts the share task.
	 */
	private void initSConnect(Activity activity) {
		if (Utils.HAVE_SLOOKBEZELINTERACTION_API) {
			mBezelManager = (QuickConnectManager) getActivity().getSystemService("quickconnect");
			mListener = new QuickConnectManager.QuickConnectListener() {
			public void onItemSelected() {
				if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
		            getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		            		6);
		            return;
				}
				startQuickConnectTask();
			}

			};
		}
	}

	/**
	 * isTaskRunning makes a second trigger a no-op while a share is still being prepared. A
	 * PICK_MULTIPLE style is switched to NORMAL first, so the task's onPostExecute starts the
	 * external share instead of returning an activity result. The task is only held in a local
	 * variable, so the cancel in onPause reaches only the task started from the action menu.
	 */
	public void startQuickConnectTask() {
		if (!isTaskRunning && getActivity() != null) {
			if (mMenuType == ActionModeStyle.PICK_MULTIPLE) {
				mMenuType = ActionModeStyle.NORMAL;
			}
			shareOnSConnectTask shareOnSConnect = new shareOnSConnectTask(getActivity());
			shareOnSConnect.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}


	/**
	 * Single-memo counterpart of shareOnSConnectTask, started from a PICK_ONE click whose
	 * requested type is the memo MIME type. It writes the memo to an XML file in the background,
	 * puts its file Uri as the intent data, sets that intent as the activity result, and asks the
	 * host to remove this fragment. Because the task sets the result itself, the click handler
	 * skips its own setResult for that type.
	 */
	public class ShareQuickConnectTask extends AsyncTask<Void, Void, Void>{
		Intent intent;
		long id;
		Uri uri;
		XMLUtills xmlUtils ;
		public ShareQuickConnectTask(Intent intent,long idd) {
			this.intent = intent;
			this.id = idd;
			xmlUtils = new XMLUtills(getActivity());

	    }
		@Override
		protected void onPreExecute() {
			// Uses the fragment's mActivity and the shared mProgress field, the same field
			// shareOnSConnectTask uses. Only one of the two dialogs can be tracked at a time.
			mProgress = ProgressDialog.show(mActivity, "", mActivity
			.getResources().getString(R.string.please_wait));
			mProgress.setCancelable(false);
			mProgress.isIndeterminate();
			mProgress.show();

			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void ... arg0) {
			// Runs off the main thread. createXMLFile returns null when no file was written; uri
			// then stays null and the result intent carries no data.
			String path=xmlUtils.createXMLFile(id);
			if(path !=null){
				File f=new File(path);
				uri=Uri.fromFile(f);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
	    	try{
				// dismiss can throw IllegalArgumentException when the dialog's window is already
				// gone, for example after the activity was recreated. The finally block clears
				// mProgress either way, so a stale dialog is not dismissed twice.
				if (mProgress != null && mProgress.isShowing()) {
					mProgress.dismiss();
				}
			}
	    	catch(IllegalArgumentException ie){
	    		Logger.e(TAG, "onPostExecute", ie);
	    	}
			finally{
				mProgress = null;
			}
			intent.setData(uri);
	    	getActivity().setResult(Activity.RESULT_OK, intent);
			// The host removes this fragment, which ends the picker flow after the result has been
			// set.
			mFragmentAction.onFragmentSuicide(getTag());

	    	super.onPostExecute(result);
	    }
	}



	/**
	 * Writes every selected memo to an XML file and puts their Uris in EXTRA_STREAM. In
	 * PICK_MULTIPLE the intent becomes the activity result; otherwise it starts the connect share
	 * action in a new task. isTaskRunning is set before the work and cleared in the share branch
	 * or when the task is cancelled, since the pick branch removes the fragment.
	 */
	public class shareOnSConnectTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * The activity is captured at construction, so the dialog and startActivity use the
		 * activity that was current when the share began, even though this name hides the outer
		 * field.
		 */
		Activity mActivity;
		Intent intent;
		XMLUtills xmlUtils ;

		public shareOnSConnectTask(Activity act) {
			mActivity = act ;
			intent = new Intent();
			xmlUtils = new XMLUtills(mActivity);
	    }

		@Override
		protected void onPreExecute() {
			// The flag is raised even when no dialog could be shown, so startQuickConnectTask
			// still refuses to start a second task.
			if(mActivity != null){
				mProgress = ProgressDialog.show(mActivity, "", mActivity
						.getResources().getString(R.string.please_wait));
				mProgress.setCancelable(false);
				mProgress.isIndeterminate();
				mProgress.show();
			}
			isTaskRunning = true;

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String path =null;
			ArrayList<Uri> uriList = new ArrayList<Uri>();
	        ArrayList<Integer> adapterurilist = new ArrayList<Integer>();
	        // Keys in the selection array are adapter positions, and getItemId turns them into
	        // memo row ids against the current cursor. The first loop collects ids from the
	        // highest key down and the second walks the list backwards, so files are written in
	        // ascending position order. Example: positions {0, 3, 5} give the list [id5, id3,
	        // id0], and the second loop writes id0, id3, id5.
	        SparseBooleanArray selected = mAdapter.getSelectedIds();
	        for (int j = (selected.size() - 1); j >= 0; j--) {
	            adapterurilist.add((int) mAdapter.getItemId(selected.keyAt(j)));
	        }
			for(int i=adapterurilist.size()-1;i>=0;i--){
				// A memo whose XML could not be written is skipped, so EXTRA_STREAM can hold fewer
				// Uris than there are selected memos, or none.
				path=xmlUtils.createXMLFile(adapterurilist.get(i).intValue());
				if(path != null){
					File f=new File(path);
					uriList.add(Uri.fromFile(f));
				}
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog is dismissed even while the fragment is paused.
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
			}

			// In the picker branch the result goes back to the caller and the fragment is removed.
			// isTaskRunning is left set because this instance does not start another share.
			if(mMenuType == ActionModeStyle.PICK_MULTIPLE){
				getActivity().setResult(Activity.RESULT_OK, intent);
				mFragmentAction.onFragmentSuicide(getTag());
			}else{
				// The action string starts the external connect-share screen. If no activity
				// handles it, a toast reports the failure instead of crashing, and the running
				// flag is cleared in both cases.
				intent.setAction("com.samsung.android.sconnect.START");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					mActivity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Logger.e(TAG, "shareOnSConnect", e);
					Utils.showToast(mActivity, R.string.failed_to_enable_quickconnect);
				}
				isTaskRunning = false;
				super.onPostExecute(result);
			}
	    }

		@Override
		protected void onCancelled() {
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
			}
			isTaskRunning = false;
			super.onCancelled();
		}
	}

	private static final String TAG = "MemoListFragment";

	/**
	 * Single loader id. onCreateLoader builds a loader only for this id and returns null for any
	 * other.
	 */
	private static final int LOADER_MEMO_LIST = 1000;
	/**
	 * Keys in the PREF_CATEGORY preference file. savePreferences writes them, loadPreferences
	 * reads them, and onLoadFinished compares the stored UUID to detect a category chosen
	 * elsewhere.
	 */
	public static final String KEY_CATEGORY_UUID = "MemoListFragment_category_uuid";
	public static final String KEY_CATEGORY_TITLE = "MemoListFragment_category_title";
	public static final String KEY_IS_CATEGORY_CHANGE = "MemoListFragment_is_category_change";
	public static final String KEY_CATEGORY_TYPE = "MemoListFragment_category_type";

	/**
	 * Category kinds stored under KEY_CATEGORY_TYPE. CATEGORY_ALL drops the category clause in
	 * onCreateLoader. CATEGORY_NONE makes updateCategorySelection also match memos whose category
	 * no longer exists.
	 */
	public static final int CATEGORY_NONE = 0;
	public static final int CATEGORY_ALL = 1;
	public static final int CATEGORY_OTHER = 2;
	public static final String PREF_CATEGORY = "MemoListFragment_category_pref";

	/**
	 * Newest edits first, so a memo that was just created or edited appears at position 0;
	 * onLoadFinished relies on this when it scrolls to the top.
	 */
	private static final String ORDERBY = "lastModifiedAt DESC";

	private String mStrCategoryUUID;
	private String mStrCategoryTitle;
	/**
	 * Static, so every instance and the adapter see the same value. loadPreferences defaults it to
	 * 0, which is CATEGORY_NONE.
	 */
	public static int mCategoryType;

	/**
	 * Base filter that hides rows flagged as deleted. Memos waiting on the undo bar disappear from
	 * the list as soon as the reload that deletingMemos triggers finishes.
	 */
	private final static String SELECTION = "isDeleted IS 0";
	/**
	 * handlePickOne can replace this with the base filter plus a content-type clause;
	 * onCreateLoader then appends mCategorySelection unless all categories are shown.
	 */
	private String mStrSelection = SELECTION;
	private String mCategorySelection = "";

	/**
	 * Ids waiting on the undo bar. Ids from several delete actions accumulate until the bar hides
	 * or undo is pressed, and both paths clear the list. It is created in initView.
	 */
	private ArrayList<Integer> mIDsBeingDeleted;
	private UndoBarController mUndoBarController;

	/**
	 * Column order must match the CID_ constants below, because bindView reads columns by
	 * position. The snippet column is cut to at most 250 characters in SQL, so long memos do not
	 * load their full text into the cursor.
	 */
	private static final String[] PROJECTION = new String[] {
		"_id",
		"UUID",
		"lastModifiedAt",
		"categoryUUID",
		"title",
		"SUBSTR(strippedContent, 0, 250)",
		"vrfileUUID",
		"_data",
		"isDirty",
	};

	private static final int CID_ID = 0;
	private static final int CID_UUID = 1;
	private static final int CID_LAST_MODIFIED_AT = 2;
	private static final int CID_CATEGORY_UUID = 3;
	private static final int CID_TITLE = 4;
	private static final int CID_STRIPPED_CONTENT = 5;
	private static final int CID_VR_FILE_UUID = 6;
	private static final int CID_DATA = 7;
	private static final int CID_DIRTY = 8;
	/**
	 * Checking this position starts the multi-choice modal action mode without selecting a real
	 * row. getSelectedMemoIds filters it out, and onItemCheckedStateChanged keeps it checked.
	 */
	private static final int sDummyItemPosition = -1;
	/**
	 * memoCountChange and madapter_count let onLoadFinished end checkbox mode when the number of
	 * rows changes while items are selected.
	 */
	private boolean memoCountChange=false;
	private int madapter_count = 0;

	private Activity mActivity;
	private FragmentActionInterface mFragmentAction;
	/**
	 * Snapshot of the selected memo ids, refreshed by updateSelectionMenu. bindView reads it to
	 * set row checkboxes by memo id rather than by position.
	 */
	private static ArrayList<Integer> mCheckBoxIds;

	private MenuItem mMenuSearch;
	private Menu mMenu;
	private MenuItem mMenuSelect;
	private Menu mMenuSelectionMode;
	private MenuItem mMenuDeleteButton;
    private MenuItem mMenuMove;
    private MenuItem mMenuShareVia;
    private MenuItem mMenuPrint;
    public ActionMode mActionMode;
	private MenuItem mMenuDelete;
	/**
	 * Static so isInActionmode can answer without an instance. It is set in onCreateActionMode and
	 * cleared in onDestroyActionMode.
	 */
	static boolean mIsActionmode = false;

	private AbsListView mAbsListView;
	private LinearLayout mSelectAllLayout;
	private ListCursorAdapter mAdapter;

	private MySearchView mSearchView;
	/**
	 * mStrCurFilter is the active search filter, where null means no search and selects the plain
	 * memo URI. mStrQuery is the raw text used for highlighting. mStrBeforeQuery is the last text
	 * accepted under MAX_CHAR_SIZE.
	 */
	private String mStrCurFilter;
	private String mStrQuery;
	private String mStrBeforeQuery;

	private ActionModeCallback mActionModeCallback;

	private ActionModeStyle mMenuType = ActionModeStyle.NORMAL;
	private ImageButton mFabButton;

	private MIME_TYPE mimeType;

	public ImageLoader mImageLoader;

	ProgressDialog mProgress;

	/**
	 * Row count taken just before a new memo is opened, with -1 meaning none pending. When a later
	 * load has more rows, onLoadFinished scrolls to the top where the new memo sits.
	 */
	private int mGirdItemCount = -1;

	/**
	 * Memo id mapped to the absolute thumbnail path, recorded while binding rows.
	 * removeDeletedMemoCache uses it to find which thumbnails to drop.
	 */
	private SparseArray<String> mAllThumbHash = new SparseArray<String>();
	/**
	 * Ids of memos deleted through the action mode, kept so their cached thumbnails can be dropped
	 * when the deletion commits. onDestroy sets it to null.
	 */
	private ArrayList<Integer> mIDsForCacheDelete = new ArrayList<Integer>();

	private boolean mIsWidgetPick = false;
	private boolean mIsSelectAll = false;
	private long mWidgetID = -1;

	boolean mIsCategoryChanged = false;
	private boolean mIsPause = false;
	private boolean mIsCheckBoxMode = false;

	/**
	 * Time of the last open or create tap, shared by the create button, the create menu item, row
	 * clicks, share and print to filter out rapid repeats.
	 */
	private long mLastMemoOpenClickTime = 0;

	private QuickConnectManager mBezelManager = null;
	private QuickConnectManager.QuickConnectListener mListener = null;
	private boolean isSearchFocusNeed = true;
	private boolean mIsSearchRequested = false;
	private boolean mIsMemoSearched = false;
	private boolean isTaskRunning = false;

	private MemoDragListener dragListener;

	private CategoryMoveDialog mCategoryMoveDialog;

	private shareOnSConnectTask shareOnSConnect;

	/**
	 * NORMAL shows the selection menu, DELETE the delete menu, PICK_ONE returns one memo to a
	 * caller, and PICK_MULTIPLE returns or shares several memos for the connect caller.
	 */
	public enum ActionModeStyle { NORMAL, DELETE, PICK_ONE, PICK_MULTIPLE };

	/**
	 * Maximum number of memos in a PICK_MULTIPLE send. onActivityCreated can override it from the
	 * caller's "limit" extra.
	 */
	private int mSelectLimit = SELECT_LIMIT;

	/**
	 * handlePickOne stores getMimeType's ordinal and indexes values() with it, so the declaration
	 * order here must stay in step with getMimeType.
	 */
	private enum MIME_TYPE {IMAGE_ALL, TEXT_PLAIN, AUDIO_ALL, AUDIO_MP4, TEXT_IMAGE_AUDIO, APPLICATION_MEMO, INVALID};
	public static final int SELECT_LIMIT = 100;
	private PermissionDialogWrapper mPermissionDialogWrapper;
	private CategoryNamingDialog mCategoryNamingDialog;
	/**
	 * Message codes for mMessageHandler, sent with a short delay by the select-all popup and the
	 * select-all bar.
	 */
	private final int SELECT_ALL = 100;
	private final int UNSELECT_ALL = 200;

	/**
	 * Longest search query accepted; onQueryTextChange trims longer input back to this length.
	 */
	private  final int  MAX_CHAR_SIZE = 999;
	private  final int  HOVER_POPUP_MAX_LENGTH = 70;
	private  final int  DELAY_TIME_MODE_FINISH = 300;
	private  final int  DELAY_TIME_ROTATE = 300;
	private  final int DELAY_TIME_ACTION_MODE = 300;
	private  final int  DELAY_TIME_MENU_SEARCH = 100;
	private  final int  DELAY_TIME_SELECT_ALL = 100;
	private  final int  DELAY_TIME_SET_FOCUS = 300;
	/**
	 * Debounce windows in milliseconds: 500 for create, share and print, and 700 for opening a
	 * memo from the list.
	 */
	private  final int  TOUCH_TIME_MENU_ITEM = 500;
	private  final int  TOUCH_TIME_OPEN_CONTENT = 700;
	/**
	 * Length caps for the title and body text in highlightSearchResult.
	 */
	private  final int SEARCH_COUNT_BODY_LOOP = 300;
	private  final int SEARCH_COUNT_TITLE_LOOP = 100;
	private String SEARCH_RESULT_BG_COLOR = "#d78901";
	private boolean accountTapFirstTime = false;
	private long mLastClickTime = 0;
	
	long currentTouchTime;
	// implements OnQueryTextListener
	@Override
	public boolean onQueryTextChange(String newText) {
		// Runs on every edit of the search field. An empty text maps to a null filter, and the
		// method returns early when the filter did not change, so "" followed by null causes no
		// reload. Text longer than MAX_CHAR_SIZE is cut back and written into the field again,
		// with a toast. An accepted text becomes mStrCurFilter, and while search mode is active
		// the list reloads 100 ms later.
		mStrQuery = newText;

		mFragmentAction.closeDrawer();

		String newFilter = !TextUtils.isEmpty(newText) ? newText : null;

		if ((mStrCurFilter == null && newFilter == null)
				|| (mStrCurFilter != null && mStrCurFilter.equals(newFilter))) {
			return true;
		}
		// Case where the previous accepted text was already exactly 999 characters and more was
		// typed. The field is reset to that previous text, minus any half emoji at the cut,
		// instead of taking the new text.
		if ((mStrBeforeQuery != null) && (mStrBeforeQuery.length()==MAX_CHAR_SIZE) && newText.length()>MAX_CHAR_SIZE){
			String res = null;
			Utils.showToast(mActivity, R.string.ss_maximum_number_of_characters_exceeded);
			res = Utils.removeBrokenEmojiChar(mStrBeforeQuery.substring(0, MAX_CHAR_SIZE));
			mSearchView.setQuery(res, false);
		}else{
			String res = null;
			// Example: pasting 1,005 characters gives a toast, and the field is set to the first
			// 999 characters with a trailing broken emoji removed. That cut text becomes
			// mStrBeforeQuery, so the next edit sees it.
			if (newText!=null && (newText.length()>MAX_CHAR_SIZE)){
				Utils.showToast(mActivity, R.string.ss_maximum_number_of_characters_exceeded);
					res = Utils.removeBrokenEmojiChar(newText.substring(0, MAX_CHAR_SIZE));
					mSearchView.setQuery(res, false);
					mStrBeforeQuery=res;
			}
			// Only text within the limit becomes the filter; an over-limit text leaves
			// mStrCurFilter unchanged in this call.
			if (newText != null && newText.length() <= MAX_CHAR_SIZE){
				mStrCurFilter = newFilter;
				mStrBeforeQuery=newText;
			}
			// The Handler is tied to the looper of the calling thread, here the main thread, so
			// the reload runs there after the delay.
			Handler handler = new Handler();
			if (mIsSearchRequested) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						reloadedCursor();
					}
				}, DELAY_TIME_MENU_SEARCH);
			}
		}
		return true;

	}

	/**
	 * Filtering already happens on every change, so submit only hides the keyboard and closes the
	 * drawer; returning true stops the SearchView from running its default submit action.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		toggleSearchIme(false);

		mFragmentAction.closeDrawer();

		return true;
	}

	/**
	 * Shows or hides the keyboard for the search field. The framework's inner search text view is
	 * found through its identifier "search_src_text" in the android package, and hiding only runs
	 * while the input method is active.
	 */
	private void toggleSearchIme(boolean show) {
	    if (getActivity() == null) return;
	    if (mSearchView == null) return;

	    Logger.d(TAG, "toggleSearchIme show=" + show);

	    InputMethodManager Imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

	    if (Imm != null) {
	        if (show) {
	                final View searchTextView = mActivity.findViewById(mActivity.getResources().getIdentifier("search_src_text", "id","android"));
	                if (searchTextView != null) Imm.showSoftInput(searchTextView, InputMethodManager.SHOW_IMPLICIT);
	        } else {
	            if (Imm.isActive()) {
	                Imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
	            }
	        }
	    }
	}

	/**
	 * Clears any query with submit set to true so the full list comes back, then unlocks the
	 * drawer. Returning true tells SearchView the close was handled, so it skips its own
	 * clear-and-iconify step.
	 */
	@Override
	public boolean onClose() {
		if (!TextUtils.isEmpty(mSearchView.getQuery())) {
			mSearchView.setQuery(null, true);
		}
		mFragmentAction.setDrawerLock(false);
		return true;
	}


	// implements UndoListener
	@Override
	public void onUndo(Parcelable token) {
		// Restores every memo waiting on the bar, then empties the pending list so a later commit
		// does not delete them.
		Logger.d(TAG, "onUndo");
		cancelDeletingMemos();
		mIDsBeingDeleted.clear();
	}

	public void sendUpdateAllWidgetBroadcastEvent() {
		// Asks memo home-screen widgets to refresh after deletions or a widget pick. No broadcast
		// is sent once the fragment is detached.
		Intent intent = new Intent("com.samsung.android.widget.memo.UPDATE_ALL_WIDGET");
		if(getActivity() != null)
         	getActivity().sendBroadcast(intent);
	}

	@Override
	public void onHideUndoBar() {
		Logger.d(TAG, "onHideUndobar");
		deleteMemos();
		mIDsBeingDeleted.clear();
		sendUpdateAllWidgetBroadcastEvent();

		if(mAdapter != null){
			mAdapter.removeDeletedMemoCache(); // drop cached thumbnails of the deleted memos
		}
	}

	private void showUndoBar() {
		// The message counts the whole pending list, not just the last action. Deleting 3 memos
		// and then 2 more before the bar hides shows 5. The size check on isAdded is there because
		// getResources needs an attached fragment.
		int deleteCount = mIDsBeingDeleted.size();
		if(isAdded()){
			String strDeletingdMemos = String.format(getResources().getString(R.string.deleted), deleteCount);
			mUndoBarController.showUndoBar(
					false,
					strDeletingdMemos,
					null);
		}
	}

	/**
	 * Entry point for a single memo deleted outside the action mode. The id joins the pending
	 * list, and the bar is shown again with the new total.
	 */
	public void showUndoBar(int memoId) {
		mIDsBeingDeleted.add(memoId);
		showUndoBar();
	}

	/**
	 * Commits pending deletions when the user moves on: it is called on list touch, menu
	 * selection, action mode start, pause and destroy. It does nothing when the bar is not
	 * visible.
	 */
	public void hideUndoBar() {
		if ( (mUndoBarController != null) && mUndoBarController.isVisible()) {
			mUndoBarController.hideUndoBar(true);
			onHideUndoBar();
		}
	}

	/**
	 * Adds the new ids and passes the whole pending list to the data handler, so earlier pending
	 * ids are marked again. Without an activity it returns before showing the bar or reloading. A
	 * handler failure is only logged, and the bar and reload still run.
	 */
	private void deletingMemos(List<Integer> listMemoIds) {
		mIDsBeingDeleted.addAll(listMemoIds);
		try {
            if (mActivity != null) {
                MemoDataHandler.deletingMemos(mActivity, mIDsBeingDeleted);
            } else {
                return;
            }
		} catch ( MemoDataHandler.MemoDataHandlerException se) {
			Logger.d(TAG, "deletingMemos", se);
		}
		showUndoBar();
        reloadedCursor();
	}

	/**
	 * Restores the pending rows, then gives focus back to the list. The caller clears the pending
	 * list.
	 */
	private void cancelDeletingMemos() {
		try {
			if (mActivity != null) {
				MemoDataHandler.cancelDeletingMemos(mActivity, mIDsBeingDeleted);
			} else {
				return;
			}
		} catch ( MemoDataHandler.MemoDataHandlerException se) {
			Logger.d(TAG, "cancelDeletingMemos", se);
		}
		if(mAbsListView != null){
			mAbsListView.requestFocus();
		}
 	}

	/**
	 * Deletes the pending rows for good. Without an activity nothing is deleted, yet onHideUndoBar
	 * still clears the list.
	 */
	private void deleteMemos() {
		try {
			if (mActivity != null) {
				MemoDataHandler.deleteMemos(mActivity, mIDsBeingDeleted);
			}
		} catch ( MemoDataHandler.MemoDataHandlerException se) {
			Logger.d(TAG, "deleteMemos", se);
		}
	}

	public static boolean isInActionmode() {
		return mIsActionmode;
	}

	/**
	 * Checking the dummy position in CHOICE_MODE_MULTIPLE_MODAL makes the list start the action
	 * mode, which calls onCreateActionMode with no real row selected.
	 */
	private void startActionMode() {
		mAbsListView.setItemChecked(sDummyItemPosition, true);
	}

	/**
	 * Finishing the mode runs onDestroyActionMode, which resets the selection state and, in
	 * PICK_MULTIPLE, finishes the activity.
	 */
	public void finishActionMode() {
		if( mIsActionmode == true && mActionMode != null) {
			mActionMode.finish();
		}
	}

	public void setActionModeStyle(ActionModeStyle actionModeStyle) {
		mMenuType = actionModeStyle;
	}

	//
	// implements OnClickListener
	//
	@Override
	public void onClick(View v) {
		// Handles the search icon, which is registered through setOnSearchClickListener. Outside
		// the UI picker, list choice mode is turned off so long presses do not start selection
		// while searching. A focus listener on the search field shows the keyboard only while the
		// search item is expanded and hides it when focus leaves.
		switch(v.getId()) {
			case R.id.mitem_search:
				if(!Main.mIsUiPickerMode){
					mAbsListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
				}
				mFragmentAction.closeDrawer();
				View searchTextView = mActivity.findViewById(mActivity.getResources().getIdentifier("search_src_text", "id","android"));
				searchTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View arg0, boolean arg1) {
						if (mActivity != null) {
							InputMethodManager imm;
							imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
							if(imm != null) {
								if (!arg1){
									imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
								} else {
									if(mMenuSearch.isActionViewExpanded()) {
										imm.showSoftInput(arg0, InputMethodManager.SHOW_IMPLICIT);
									}
								}
							}
						}
					}
				});
			break;
			default:
				Logger.d(TAG, "onClick() unknown: " + v);
				Toast.makeText(getActivity(), "not implemeted yet", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mActivity = activity;

		try {
			mFragmentAction = (FragmentActionInterface) activity;
		} catch (ClassCastException e) {
			Logger.e(TAG, "onAttach", e);
			throw new IllegalArgumentException(activity.toString() + " must implement MemoListActionListener", e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);
		SharedPref.setMemoRelaunchedForSyncMemoDialogFlag(mActivity, true);
		SharedPref.setMemoRelaunchedForTMemoImportDialogFlag(mActivity, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		loadPreferences();
		View v = inflater.inflate(R.layout.memo_list, container, false);
		initView(v);
		return v;
	}

	private void initView(View v) {
		// The pending-delete list is created together with the undo controller, so the undo
		// callbacks always find it once the view exists.
		mUndoBarController = new UndoBarController(v.findViewById(R.id.undobar), this);
		mIDsBeingDeleted = new ArrayList<Integer>();

		// Tablets bind the grid layout and other devices the list layout; the rest of the fragment
		// works through the common AbsListView type.
		if (Utils.isTablet()) {
			mAbsListView = (GridView) v.findViewById(R.id.memo_grid);
		} else {
			mAbsListView = (ListView) v.findViewById(R.id.memo_list);
		}

		mFabButton = (ImageButton) v.findViewById(R.id.fab_btn);
		if (Utils.isTBasedFonblet()) {
			mFabButton.setBackgroundResource(R.drawable.fab_btn_bg_fonblet_tbased);
		}
        mFabButton.setOnClickListener(new View.OnClickListener() {

             @Override
             public void onClick(View arg0) {

            	 onClick_fab_btn();

             }

       });
		if(mAbsListView != null){
			// Individual rows stay accessible, while the container itself is kept out of
			// accessibility.
			mAbsListView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		mSelectAllLayout = (LinearLayout) v.findViewById(R.id.select_all_layout);
		if(mSelectAllLayout != null){
			mSelectAllLayout.setFocusable(true);
		}
		// The root view accepts drops through MemoDragListener; its permission results arrive
		// through request code 14 in onRequestPermissionsResult.
		dragListener = new MemoDragListener(getActivity());
		v.setOnDragListener(dragListener);
		if(mAbsListView != null){
			mAbsListView.requestFocus();
		}

		if (Utils.IsNoMemosPopupModel()) {
			Utils.setNoMemosPopupText(v, Utils.NO_MEMO_POPUP);
		}
		// Fallback title when no stored title was loaded.
		if (mStrCategoryTitle == null) {
			mStrCategoryTitle = getString(R.string.none);
		}
	}

	/**
	 * Creates a new memo in the current category unless memory is low. A tap within 500 ms of the
	 * previous one is ignored, and the timestamp is refreshed on every tap. Example: taps at 1,000
	 * ms and 1,300 ms differ by 300, so the second tap opens nothing. The row count is recorded so
	 * that onLoadFinished scrolls to the new memo at the top.
	 */
	private void onClick_fab_btn(){
		if(com.samsung.android.app.memo.util.Utils.checkLowMemory()) {
			Utils.showToast(mActivity, R.string.ss_unable_to_create_memo_not_enough_memory);
		}
		else {
			long currentTouchTime = System.currentTimeMillis();

			if(currentTouchTime - mLastMemoOpenClickTime > TOUCH_TIME_MENU_ITEM) {
				MemoApp.setIsCreateMemo(true);
				mFragmentAction.openContent(-1L, mStrCategoryUUID, true);
			}

			mLastMemoOpenClickTime = System.currentTimeMillis();
			mGirdItemCount = mAdapter.getCount();
		}

	}

	/**
	 * Shares the selected memos and closes the action mode. It is also the share retry after the
	 * storage permission is granted with request code 2.
	 */
	public void startShare(){
		if(mActionModeCallback != null) {
			mActionModeCallback.shareMemos(mActionModeCallback.getSelectedMemoIds());
		}


		if(mActionMode != null){
			mActionMode.finish();
		}

	}
	public void startPrint(){
		if(mActionModeCallback != null) {
			mActionModeCallback.printMemos(mActionModeCallback.getSelectedMemoIds());
		}


		if(mActionMode != null){
			mActionMode.finish();
		}

	}

	/**
	 * Any denied permission ends handling with no retry. Code 1 repeats memo creation. Code 2
	 * repeats share or print, chosen by Utils.isFromshare, which the action menu set before
	 * asking. Code 14 goes to the drag listener. Code 4 opens the account flow unless the request
	 * came from migration, and the migration flag is reset. Codes 5 and 6 are not handled here, so
	 * those grants only take effect on the next attempt.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (!Utils.verifyPermissions(grantResults)) {
			return;
		}
		switch (requestCode) {
		case 1:
			onClick_fab_btn();
			break;
		case 2:
			if (Utils.isFromshare == 1) {
				startShare();
			} else {
			startPrint();
			}
			break;
		case 14:
			if (dragListener != null) {
				dragListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		case 4:
			if (!Utils.misFromMigration) {
				onSelectSCloud();
			}
			Utils.misFromMigration =false ;
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		mIsCheckBoxMode = false;
		// configure the ImageLoader
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity());
		cacheParams.setMemCacheSizePercent(0.25f);
		mImageLoader = new ImageLoader(getActivity());
		mImageLoader.addImageCache(cacheParams);

		mAdapter = new ListCursorAdapter(getActivity(), null, 0 , mImageLoader);
		Utils.resetToastObjLocalChanged();

		mAbsListView.setAdapter(mAdapter);
		// A PICK_ONE request from the connect-share caller is turned into PICK_MULTIPLE, and its
		// "limit" extra caps the selection (default 100). handlePickOne then sets up the filter
		// and click or selection handling for either pick style.
		if (mMenuType == ActionModeStyle.PICK_ONE) {
			if (getActivity().getCallingPackage() != null && getActivity().getCallingPackage().equals("com.samsung.android.sconnect")){
				mMenuType = ActionModeStyle.PICK_MULTIPLE;
				mSelectLimit = getActivity().getIntent().getIntExtra("limit", SELECT_LIMIT) ;
			}
			handlePickOne();
		} else {
			// In normal use a long press starts the modal action mode handled by
			// ActionModeCallback.
			mAbsListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			mActionModeCallback = new ActionModeCallback();
			mAbsListView.setMultiChoiceModeListener(mActionModeCallback);

			mAbsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long id) {

					// Rows opened within 700 ms of the previous open are ignored, which stops a
					// double tap from opening the memo twice.
					long currentTouchTime = System.currentTimeMillis();
					if(currentTouchTime - mLastMemoOpenClickTime > TOUCH_TIME_OPEN_CONTENT) {
						mFragmentAction.openContent(id, null, false);
					}
					mLastMemoOpenClickTime = System.currentTimeMillis();
				}
			});

			mAbsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});

			mAbsListView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Any touch on the list commits pending deletions first.
					hideUndoBar();
					// During search, touching the list hides the keyboard, either by minimizing it
					// through a method looked up by reflection or by clearing focus from the
					// search field. Reflection failures are only printed. Returning false lets the
					// list process the touch normally.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (mIsSearchRequested) {
							InputMethodManager imm;
							imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
							if(imm != null) {
								if (Utils.IsUSAModel() && imm.isActive()) {
									try {
										InputMethodManager.class.getMethod("minimizeSoftInput", IBinder.class, int.class).invoke(imm, v.getWindowToken(), 22);
									} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
										e.printStackTrace();
									}
								} else {
									mSearchView.clearFocus();
								}

								if(!imm.isInputMethodShown()){
									mSearchView.clearFocus();
								}
							}
						}
					}
					return false;
				}
			});
		}

		// loadPreferences sets mIsCategoryChanged when another screen changed the category, so the
		// loader is restarted to drop its old cursor. Otherwise initLoader reuses the loader kept
		// across the retained instance.
		if (mIsCategoryChanged) {
			getLoaderManager().restartLoader(LOADER_MEMO_LIST, null, this);
			mIsCategoryChanged = false;

		} else {
            getLoaderManager().initLoader(LOADER_MEMO_LIST, getArguments(), this);
		}
	}


	//implements LoaderCallbacks
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Builds the only loader. While a filter is set, the query goes to the search URI with the
		// filter URI-encoded as its last segment; for example "a b" becomes "a%20b". The category
		// clause is skipped for CATEGORY_ALL and for the connect caller's multi-pick, so those
		// loads span every category.
		Logger.d(TAG, "onCreateLoader(" + id + "," + args + ")");

		Loader<Cursor> cursorLoader = null;

		if (id == LOADER_MEMO_LIST) {
			Uri baseUri = MemoContract.BASE_URI_MEMO;

			if (mStrCurFilter != null) {
				baseUri = Uri.withAppendedPath(MemoContract.BASE_URI_SEARCH, Uri.encode(mStrCurFilter));
			}

			String selection = null;
			updateCategorySelection();
			selection = ((mCategoryType == CATEGORY_ALL) || (mMenuType == ActionModeStyle.PICK_MULTIPLE && (getActivity()!=null && getActivity().getCallingPackage() !=null && getActivity().getCallingPackage().equals("com.samsung.android.sconnect"))) ? mStrSelection:mStrSelection + mCategorySelection);

			cursorLoader =  new CursorLoader(getActivity(),
						baseUri,
						PROJECTION,
						selection,
						null,
						ORDERBY);
		}

		return cursorLoader;
	}

	private void updateCategorySelection() {
		// The default clause matches the current category UUID. For CATEGORY_NONE it is widened to
		// include memos whose category no longer exists. Example: if the memos' categories include
		// "x" and "y" and neither is in the existing list, the clause becomes " AND categoryUUID
		// IN ('','x','y')". A missing category appears once per memo that uses it, which IN
		// accepts.
		String categorySelection = " AND categoryUUID IS '" + mStrCategoryUUID + "'";

		ArrayList<String> categoryList = MemoDataHandler.getExistingCategory(getActivity());
		int categoryCount =0;
		if(categoryList != null){
		  categoryCount = categoryList.size();
		 }
		if (mCategoryType == CATEGORY_NONE) {
			Cursor cursor = null;

			try {
				List<String> nodelete = new ArrayList<String>();
				cursor = getActivity().getContentResolver().query(
						MemoContract.BASE_URI_MEMO, new String[] { "categoryUUID" },
						"isDeleted = 0", null, null);

				// Scans the category of every non-deleted memo to find those that point to a
				// category not in the existing list.
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							String cId = cursor.getString(cursor.getColumnIndex("categoryUUID"));
							if (!cId.isEmpty() && (categoryList != null &&  !categoryList.contains(cId))) {

								nodelete.add(cId);
							}else if(categoryList == null && categoryCount > 0 && !getActivity().isFinishing()){
								categoryList = MemoDataHandler.getExistingCategory(getActivity());
								if(categoryList != null){
									categoryCount = categoryList.size();
									if (!categoryList.contains(cId)) {
										nodelete.add(cId);
									}
								}
							}
						}while (cursor.moveToNext());
					}
				}

				// When no orphaned categories are found, the plain clause on the current UUID is
				// kept.
				if (!nodelete.isEmpty()) {
					categorySelection = " AND categoryUUID IN ('',";

					for (int i = 0; i < nodelete.size(); i++) {
						categorySelection += "'" + nodelete.get(i) + ((i == nodelete.size() - 1) ? "'" : "',");
					}
					categorySelection += ")";
				}
			} catch (SQLException e) {
				Logger.e(TAG, "SQLException occurred in onCreateLoader(). ", e);
			} finally {
				// The category list is emptied and the cursor closed whether or not the query
				// failed. An SQLException only logs and keeps the clause built so far.
				if(categoryList != null)
				categoryList.clear();

				if (cursor != null) {
					cursor.close();
				}
			}
		}
		mCategorySelection = categorySelection;
	}

	/**
	 * Switches to the given category, stores it so other screens and restarts see it, and reloads.
	 * While detached only the fields and preferences change; the load waits for the next attach.
	 */
	public void reloadedCursor(String categoryUUID,String categoryTitle,int type) {
		mStrCategoryUUID = categoryUUID;
		mStrCategoryTitle = categoryTitle;
		mCategoryType = type;

		savePreferences();
		if(isAdded()) {
			getLoaderManager().restartLoader(LOADER_MEMO_LIST, null, this);
		}
	}

	/**
	 * Same as the three-argument form, except that the category type is derived from the UUID and
	 * title instead of being passed in.
	 */
	public void reloadedCursor(String categoryUUID,String categoryTitle) {
		mStrCategoryUUID = categoryUUID;
		mStrCategoryTitle = categoryTitle;
        mCategoryType = Utils.getCategoryType(mActivity, mStrCategoryUUID, mStrCategoryTitle);

        savePreferences();
		if(isAdded()) {
			getLoaderManager().restartLoader(LOADER_MEMO_LIST, null, this);
		}
	}

	/**
	 * Reload with the current category and filter, used after search changes and deletions.
	 */
	public void reloadedCursor() {
		if(isAdded()) {
			getLoaderManager().restartLoader(LOADER_MEMO_LIST, null, this);
		}
	}

	/**
	 * Main place where query results reach the UI. In order, it updates the empty state, fixes
	 * keyboard focus around the drawer, reloads if the stored category changed elsewhere, and
	 * scrolls to the top when needed. It then swaps the cursor in, sets the title with the count,
	 * ends checkbox mode if the row count changed, and points focus at the create button.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if(mAdapter == null || data == null) {
			Logger.e(TAG, "onLoadFinished, but mAdapter is null");
			return;
		}

		Logger.d(TAG, "onLoadFinished " + data.getColumnCount());

		showNoMemo(data.getCount() == 0);
		Activity act = getActivity();
		if(act != null) {
			// With the drawer closed, focus moving down from it goes to the undo button when the
			// list is empty and the bar is showing, and to the list otherwise.
			DrawerLayout drawer = (DrawerLayout) act.findViewById(R.id.drawer_layout);
			if(drawer != null && !drawer.isDrawerOpen(Gravity.LEFT)) {
				if(data.getCount() == 0 && mUndoBarController != null && mUndoBarController.isVisible()) {
					act.findViewById(R.id.undobar_button).requestFocus();
					drawer.setNextFocusDownId(R.id.undobar_button);
				}
				else {
					drawer.setNextFocusDownId(R.id.memo_list);
				}
				drawer.setFocusable(false);
			}
		}

		if (getActivity() != null) {
			SharedPreferences pref = getActivity().getSharedPreferences(
					PREF_CATEGORY, 0);
			String mTempCategoryUUID = pref.getString(KEY_CATEGORY_UUID, "");
			String mTempCategoryTitle = "";
            int mTempCategoryType = pref.getInt(KEY_CATEGORY_TYPE, 0);
			if (!TextUtils.isEmpty(pref.getString(KEY_CATEGORY_TITLE, ""))) {
				mTempCategoryTitle = pref.getString(KEY_CATEGORY_TITLE, "");
			}
			// A stored UUID that differs from the current one means the category was changed on
			// another screen. This load is still shown, and a restart with the stored category
			// follows.
			if(!mTempCategoryUUID.equals(mStrCategoryUUID)) {
				reloadedCursor(mTempCategoryUUID, mTempCategoryTitle, mTempCategoryType);
			}
		}

		Handler handler = new Handler();
		// The count is read 400 ms later, so the comparison below uses the count saved after the
		// previous load. Example: 10 rows before, a load with 9 rows during selection sets
		// memoCountChange, and the action mode is finished further down.
		handler.postDelayed(new Runnable() {

		@Override
		public void run() {
			madapter_count = mAdapter.getCount();
		}
		}, 400);
		if(mIsCheckBoxMode){
			memoCountChange = (madapter_count != data.getCount());
		}

		// Scroll to the top when the list grew since a create tap, or when rows exist outside
		// checkbox mode while searching or after a reset request. The scroll is posted so it runs
		// after the new cursor is bound.
		if((mGirdItemCount != -1 && mGirdItemCount < data.getCount())
			|| (data.getCount() > 0 && !mIsCheckBoxMode && (mIsSearchRequested || Utils.isResetScrollPosition) && mAbsListView != null)) {

			mGirdItemCount = -1;

			Handler Handler = new Handler();
			Handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mAbsListView.setSelection(0);
					Utils.isResetScrollPosition = false;
				}
			}, 0);
		}

		// The adapter takes the new cursor without closing the old one; the CursorLoader owns and
		// closes its cursors.
		mAdapter.swapCursor(data);
		mAdapter.notifyDataSetChanged();
		DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
		// While the drawer is open or about to open, the bar shows the app name instead of the
		// category.
		if(drawer != null && (drawer.isDrawerOpen(Gravity.LEFT) || mFragmentAction.isNeedDrawerOpen())){
			SetCategoryTitle(getString(R.string.app_name));
		}else{
			
		
		// An empty UUID means no single category is chosen. With no categories and no registered
		// account, it falls back to the NONE view.
		if(mStrCategoryUUID.equals("")){
			if(Utils.getCategoryCount(getActivity()) == 0 && AccountHelper.getRegisteredSamsungAccount(getActivity())==null){
				mStrCategoryTitle = getString(R.string.none);
                mCategoryType = CATEGORY_NONE;
			}
			SetCategoryTitleWithNum( mCategoryType == CATEGORY_NONE ? getString(R.string.none) : getString(R.string.category_all));
		}else{
			// If the saved category no longer exists and no account is registered, the view falls
			// back to NONE when there are no categories at all and to ALL otherwise, and the UUID
			// is cleared.
			if(!Utils.isCategoryExist(getActivity(),mStrCategoryUUID,mStrCategoryTitle) && AccountHelper.getRegisteredSamsungAccount(getActivity())==null){
				if(Utils.getCategoryCount(getActivity()) == 0){
					mStrCategoryTitle = getString(R.string.none);
                    mCategoryType = CATEGORY_NONE;
				}else{
					mStrCategoryTitle = getString(R.string.category_all);
                    mCategoryType = CATEGORY_ALL;
				}
				mStrCategoryUUID = "";
			}
			SetCategoryTitleWithNum(mStrCategoryTitle);
		}
		}

		if ( mIsCheckBoxMode && memoCountChange) {
			finishActionMode();
		}
		// When the list has rows, focus goes to the create button, and moving up or right leads
		// between the list and the button. Moving down from the button reaches the undo button
		// only while the bar is visible.
		if(act != null && !act.isFinishing() && mAbsListView != null) {
			if (mAbsListView.getCount() > 0) {
				act.findViewById(R.id.fab_btn).setNextFocusUpId(R.id.memo_list);
				act.findViewById(R.id.fab_btn).requestFocus();
				if (Utils.isTablet()) {
					act.findViewById(R.id.memo_grid).setNextFocusRightId(R.id.fab_btn);
				}
				else {
					act.findViewById(R.id.memo_list).setNextFocusRightId(R.id.fab_btn);
				}
			} else if (mAbsListView.getCount() == 0) {
				act.findViewById(R.id.fab_btn).requestFocus();
			}
			if(mUndoBarController != null && mUndoBarController.isVisible()){
				act.findViewById(R.id.fab_btn).setNextFocusDownId(R.id.undobar_button);
			} else {
				act.findViewById(R.id.fab_btn).setNextFocusDownId(0);
			}
		}

        Logger.d(TAG, "onLoadFinished() end");
    }

	private void showNoMemo(boolean bShow) {
		// Updates the empty-state text, the content description, the menu items and the focus.
		// During search the empty text reads as "no results" and the hint popup is hidden;
		// otherwise it shows the no-memos text and, on models that have it, the popup.
		mActivity = getActivity();
		if (mActivity != null) {
	        FrameLayout f  = (FrameLayout)mActivity.findViewById(R.id.fragment_container);
	        if (f != null) {
		   	   if (bShow) {
		   		   f.setContentDescription(mActivity.getResources().getString(R.string.no_memos));
		    	} else {
		   		   f.setContentDescription("");
		    	}
	        }
			View menuCreate = mActivity.findViewById(R.id.mitem_create_new);
			TextView t = (TextView)mActivity.findViewById(R.id.text_no_memos);
			if (mMenuSearch != null && mMenuSearch.isActionViewExpanded()) {
				t.setText(R.string.string_no_search_result);
				t.setTextColor(getResources().getColorStateList(R.color.no_search_result_text_color));
				mActivity.findViewById(R.id.no_memos_popup).setVisibility(View.GONE);
				t.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
			} else {
				t.setText(R.string.no_memos);
				if (Utils.isTBasedFonblet()) {
					t.setTextColor(getResources().getColorStateList(R.color.memo_list_no_memos_text_color_fonblet_tbased));
				} else {
					t.setTextColor(getResources().getColorStateList(R.color.memo_list_no_memos_text_color));
				}
				if (Utils.IsNoMemosPopupModel()) {
					mActivity.findViewById(R.id.no_memos_popup).setVisibility(bShow ? View.VISIBLE : View.GONE);
				}
			}
			mActivity.findViewById(R.id.text_no_memos).setVisibility(bShow ? View.VISIBLE : View.GONE);
			// In picker, widget-pick and PICK_ONE screens the hint popup gets a different right
			// margin taken from resources.
			if (mActivity instanceof ExternalPicker || mIsWidgetPick || mMenuType == ActionModeStyle.PICK_ONE) {
				Resources res = getResources();
				RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams)mActivity.findViewById(R.id.no_memos_popup).getLayoutParams();
				buttonLayoutParams.rightMargin = res.getInteger(R.integer.nomemo_pointer_right_margin);
				mActivity.findViewById(R.id.no_memos_popup).setLayoutParams(buttonLayoutParams);
				mActivity.findViewById(R.id.no_memos_popup).invalidate();
			}

			// Select and delete are disabled and search is hidden while the list is empty.
			if(mMenuSelect != null){
				mMenuSelect.setEnabled(!bShow);
			}
			if(mMenuDelete != null){
			mMenuDelete.setEnabled(!bShow);
			}
			if(mMenuSearch != null){
				mMenuSearch.setVisible(!bShow);
			}
			if(bShow && menuCreate != null && mMenuSearch != null && !mMenuSearch.isActionViewExpanded()) {
					menuCreate.requestFocus();
			}

			// If the create item is not in the view hierarchy yet, focus is retried after 300 ms.
			if (bShow && (mActivity.findViewById(R.id.mitem_create_new) == null)){
				Handler Handler = new Handler();
				Handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						View menuCreate = mActivity.findViewById(R.id.mitem_create_new);
						if (menuCreate != null && mMenuSearch != null && !mMenuSearch.isActionViewExpanded()){
							menuCreate.requestFocus();
						}
					}
				}, 300);
			}
		}
	}

	//implements LoaderCallbacks
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		// The loader is about to close its cursor, so the adapter drops its reference to it.
		if(mAdapter == null) {
			Logger.e(TAG, "onLoaderReset, but mAdapter is null, loader=" + loader);
		} else {
			Logger.d(TAG, "onLoaderReset");
			mAdapter.swapCursor(null);
		}
	}

	//override OptionsMenu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Rebuilds the options menu. While the drawer is open it shows an empty menu with the app
		// name as title. Otherwise it inflates the list menu, attaches the search view and sets
		// the category title with its count. The category drawer stub is inflated here if it has
		// not been already.
		Logger.d(TAG, "onCreateOptionsMenu()");
		mMenu = menu;
		 if (!Utils.isNoOutgoingCall()) {
		menu.clear();
		mFragmentAction.setActionBarStyle(FragmentActionInterface.ActionBarStyle.LIST_VIEW);
		// ViewStub.inflate replaces the stub in the layout, so later lookups of the stub id return
		// null and this block only inflates once.
		ViewStub vstub = (ViewStub) getActivity().findViewById(R.id.category_drawer_stub);	
        if (vstub !=null)
        {
			LinearLayout fm = (LinearLayout) vstub.inflate();
			fm.setVisibility(View.VISIBLE);
        }
		if (getFragmentManager().findFragmentById(R.id.category_drawer)!=null)
		{
			CategoryListFragment mCategoryListFragment = (CategoryListFragment) getFragmentManager().findFragmentById(R.id.category_drawer);
			mCategoryListFragment.focusHeader();
			mAbsListView.setFocusable(false);
		}
		 }
		 DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
			if(drawer != null && (drawer.isDrawerOpen(Gravity.LEFT) || mFragmentAction.isNeedDrawerOpen())){
					menu.clear();
					mFragmentAction.setActionBarStyle(FragmentActionInterface.ActionBarStyle.LIST_VIEW);
					ViewStub vstub = (ViewStub) getActivity().findViewById(R.id.category_drawer_stub);	
			        if (vstub !=null)
			        {
						LinearLayout fm = (LinearLayout) vstub.inflate();
						fm.setVisibility(View.VISIBLE);
			        }
					if (getFragmentManager().findFragmentById(R.id.category_drawer)!=null)
					{
						CategoryListFragment mCategoryListFragment = (CategoryListFragment) getFragmentManager().findFragmentById(R.id.category_drawer);
						mCategoryListFragment.focusHeader();
						mAbsListView.setFocusable(false);
					}
					SetCategoryTitle(getString(R.string.app_name));
			}else{
				menu.clear();

		if (Utils.isFonbletHD())
			inflater.inflate(R.menu.memo_list_fonblet, menu);
		else
			inflater.inflate(R.menu.memo_list, menu);

		mMenuSelect = menu.findItem(R.id.mitem_select);
		mMenuDelete= menu.findItem(R.id.mitem_delete);

		mFragmentAction.setActionBarStyle(FragmentActionInterface.ActionBarStyle.LIST_VIEW);
			// The drawer stays locked while an action mode is running.
			if(mIsActionmode) {
				mFragmentAction.setDrawerLock(true);
			}
		if (getFragmentManager().findFragmentById(R.id.category_drawer)!=null)
		{
					mAbsListView.setFocusable(true);
		}


		// The search view is created once and reused across menu rebuilds, so a typed query
		// survives invalidateOptionsMenu. onDestroy sets it to null.
		if (mSearchView == null) {
			mSearchView = new MySearchView(getActivity());
		}
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setOnCloseListener(this);
		mSearchView.setIconifiedByDefault(true);
		mSearchView.setOnSearchClickListener(this);
		mSearchView.setQueryHint(getResources().getString(R.string.search_hint));

		mMenuSearch = menu.findItem(R.id.mitem_search).setActionView(mSearchView);
 		if (!Utils.isTablet()) {
			mSearchView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			if(mStrCategoryUUID == ""){
				SetCategoryTitleWithNum( mCategoryType == CATEGORY_NONE? getString(R.string.none): getString(R.string.category_all));
			}else{
				SetCategoryTitleWithNum(mStrCategoryTitle);
			}
 		} else {		
			mSearchView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		}
		// For a specific category the stored title is reloaded before the title is set.
		if (mStrCategoryUUID.equals("")) {
			SetCategoryTitleWithNum(mCategoryType == CATEGORY_NONE ?  getString(R.string.none)
					: getString(R.string.category_all));
		}else {
			loadPreferences();
			SetCategoryTitleWithNum(mStrCategoryTitle);
		 }
		// The category edit item in the inflated menu is always removed from this screen.
		menu.removeItem(R.id.mitem_category_edit);
	  }

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
        Logger.d(TAG, "onPrepareOptionsMenu()");
        if(mIsSearchRequested) {
            menu.setGroupVisible(0, false);
        }
        else {
            DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
            if (drawer != null && mAdapter.getCount() == 0 && Utils.IsNoMemosPopupModel()) {
                mActivity.findViewById(R.id.no_memos_popup).setVisibility((drawer.isDrawerOpen(Gravity.LEFT) ? View.GONE : View.VISIBLE));
            }
            if (drawer != null && drawer.isDrawerOpen(Gravity.LEFT)){
                if (mFabButton != null) {
                    mFabButton.setFocusable(false);
                }
            }
            else {
                if (mFabButton != null) {
                    mFabButton.setFocusable(true);
                }
                if (drawer != null && mFragmentAction.isNeedDrawerOpen()) {
                    mFragmentAction.onCategroyChanged(mStrCategoryUUID, mStrCategoryTitle, true);
                    mFragmentAction.openDrawer();
                    mFragmentAction.setNeedDrawerOpen(false);
                }
                else if (menu != null) {
                            // Rename appears only when a specific category is chosen, and never in
                            // picker or widget-pick screens.
                            if (menu.findItem(R.id.mitem_rename_categories) != null) {
                                if (getActivity() instanceof ExternalPicker || mIsWidgetPick) {
                                    menu.findItem(R.id.mitem_rename_categories).setVisible(false);
                                } else {
                                	menu.findItem(R.id.mitem_rename_categories).setVisible(mStrCategoryUUID == null ? false : !mStrCategoryUUID.equals("")); 
                                }
                            }
                    if (menu.findItem(R.id.mitem_about) != null) {
                        if (Utils.isSamsungAppsDownloadable()) {
                            menu.findItem(R.id.mitem_about).setVisible(true);
                        } else {
                            menu.findItem(R.id.mitem_about).setVisible(false);
                        }
                    }
                    // Select, delete and search are hidden while the list is empty.
                    if (menu.findItem(R.id.mitem_select) !=null && menu.findItem(R.id.mitem_delete) != null
                         && menu.findItem(R.id.mitem_search) != null && mAbsListView != null) {
                        menu.findItem(R.id.mitem_select).setVisible(mAbsListView.getCount() == 0 ? false : true);
                        menu.findItem(R.id.mitem_delete).setVisible(mAbsListView.getCount() == 0 ? false : true);
                        menu.findItem(R.id.mitem_search).setVisible(mAbsListView.getCount() == 0 ? false : true);
                    }
                    MenuItem addCategoryMenuItem = menu.findItem(R.id.mitem_category_add);
                    if (addCategoryMenuItem != null) {
                        // The add-category item stays as inflated only on tablets outside picker
                        // and widget-pick screens; in every other case it is hidden.
                        if (Utils.isTablet() && !(mMenuType == ActionModeStyle.PICK_ONE || mIsWidgetPick)) {
                        } else {
                            addCategoryMenuItem.setVisible(false);
                        }
                    }
                    // The account item is hidden in restricted modes, when sync is unavailable,
                    // and in power-saving mode.
                    if(Utils.isKnoxMode() || Utils.isGuestMode() || ! Utils.isMemoSyncAvailable() || Utils.isUPSM() == 1) {
                        if (menu.findItem(R.id.mitem_account) != null) {
                            menu.findItem(R.id.mitem_account).setVisible(false);
                        }
                    }
                    if (Utils.isKnoxMode() || Utils.isGuestMode()) {
                        menu.findItem(R.id.mitem_delete).setVisible(mAbsListView.getCount() == 0 ? false : true);
                        menu.findItem(R.id.mitem_delete).setEnabled(mAbsListView.getCount() == 0 ? false : true);
                        menu.findItem(R.id.mitem_select).setVisible(mAbsListView.getCount() == 0 ? false : true);
                        menu.findItem(R.id.mitem_select).setEnabled(mAbsListView.getCount() == 0 ? false : true);
                    }
                    // Picker and widget-pick screens hide everything except choosing a memo.
                    if (mMenuType == ActionModeStyle.PICK_ONE || mIsWidgetPick) {
                        if (menu.findItem(R.id.mitem_about) != null) {
                            menu.findItem(R.id.mitem_about).setVisible(false);
                        }
                        menu.findItem(R.id.mitem_select).setVisible(false);
                        menu.findItem(R.id.mitem_account).setVisible(false);
                        menu.findItem(R.id.mitem_delete).setVisible(false);
                    }
                    if (Utils.isChinaCMCC()) {
                        menu.findItem(R.id.mitem_account).setVisible(false);
                    }
                }
            }
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int mitem = 0;

		if(mMenu != null) {
			mMenu.close();
		}
                hideUndoBar();

		mitem = item.getItemId();
		switch(mitem){
			// Delete and select differ only in mMenuType, which decides in onCreateActionMode
			// whether the delete menu or the selection menu is inflated.
			case R.id.mitem_delete:
				mMenuType = ActionModeStyle.DELETE;
				startActionMode();
				if(mSelectAllLayout != null){
					mSelectAllLayout.requestFocus();
				}
			  break;
			case R.id.mitem_select:
				mMenuType = ActionModeStyle.NORMAL;
				startActionMode();

				if(mSelectAllLayout != null){
					mSelectAllLayout.requestFocus();
				}
			  break;
			case R.id.mitem_rename_categories:
				mCategoryNamingDialog = (CategoryNamingDialog) CategoryNamingDialog.newInstance(
						mStrCategoryTitle, mStrCategoryUUID);
				mCategoryNamingDialog.setOnDialogResultListener(new CategoryNamingDialog.OnDialogResultListener() {

					@Override
					public void onPositiveBtnClick(String categoryUuid,
							String categoryTitle) {
						// A renamed category reloads the list under the new title and stores it.
						reloadedCursor(categoryUuid, categoryTitle);
					}
				});
				mCategoryNamingDialog.show(getFragmentManager(), "dialog");
			  break;
			case R.id.mitem_category_add:
				mCategoryNamingDialog = (CategoryNamingDialog) CategoryNamingDialog.newInstance(
						null, null);
				mCategoryNamingDialog.setOnDialogResultListener(new CategoryNamingDialog.OnDialogResultListener() {
					CategoryManagementArrayAdapter mCategoryManagementArrayAdapter = null;
					List<CategoryListItem> mListViewItems = new ArrayList<CategoryListItem>();

					@Override
					public void onPositiveBtnClick(String categoryUuid,
							String categoryTitle) {
						// The adapter and list belong to this listener instance only; they are
						// filled on each positive click but are not attached to any view here.
						if (mCategoryManagementArrayAdapter == null) {
							mCategoryManagementArrayAdapter = new CategoryManagementArrayAdapter(
									getActivity(), R.layout.category_management_list_item, mListViewItems);
						}
						mListViewItems.add(new CategoryListItem(0, categoryUuid, categoryTitle));
						mCategoryManagementArrayAdapter.notifyDataSetChanged();
					}
				});
				mCategoryNamingDialog.show(getFragmentManager(), "dialog");
				break;
			case R.id.mitem_category_edit:
				Intent intent = new Intent();

				intent.setClass(getActivity(), CategoryManagementActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case R.id.mitem_account:
			    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			    SharedPreferences.Editor editor = pref.edit();
				// The account flow needs both the accounts and the storage permission. The "first
				// time" flags mark that a request was already made. After that, a false rationale
				// means the system will not show its own prompt again, so the user is sent to
				// settings through the go-to-permission dialog. Otherwise the missing permissions
				// are requested with code 4.
				if ((getContext().checkSelfPermission(
						Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED)
						|| (getContext().checkSelfPermission(
								Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)) {
					Utils.misFromMigration = false ;
			 	 if	((getContext().checkSelfPermission(
				 		 Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED)
				 		&& (getContext().checkSelfPermission(
				 				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)) {
				 	// both permissions denied: after a "never ask again" the user has to grant them in the app settings
				 if ((pref.getBoolean("accountContactfirsttime", false)) && (pref.getBoolean("accountStoragefirsttime", true))
						 && (!shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS))
						 && (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
					 Utils.showGoToPermissionDialog(getActivity(),
							 4,
							 new String[]{Manifest.permission.GET_ACCOUNTS,Manifest.permission.WRITE_EXTERNAL_STORAGE});
				}else if  (pref.getBoolean("accountContactfirsttime", false)
							 	 && ((!shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)))) {
							 Utils.showGoToPermissionDialog(getActivity(),
									 4,
									 new String[]{Manifest.permission.GET_ACCOUNTS});
				 }else if (pref.getBoolean("accountStoragefirsttime", false)
							 	 && ((!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)))) {
							 Utils.showGoToPermissionDialog(getActivity(),
									 4,
									 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
				 }else {
					 // request storage and contact permissions
					 String[] permission = { Manifest.permission.GET_ACCOUNTS,
							 Manifest.permission.WRITE_EXTERNAL_STORAGE };
					 requestPermissions(permission,
							 4);
				 }
				 // Both flags are set after any request or dialog, so the next denial can be told
				 // apart from a first request.
				 editor.putBoolean("accountContactfirsttime", true);
				 editor.putBoolean("accountStoragefirsttime", true);
				 editor.commit();
			 	  }else if(getContext().checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED) {
					 if ((pref.getBoolean("accountContactfirsttime", false))
							 && (!shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS))) {
						 Utils.showGoToPermissionDialog(getActivity(),
								 4,
								 new String[]{Manifest.permission.GET_ACCOUNTS});
					 } else {
						 //request account permission.
						 requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS },
								 4);
					 }
					 editor.putBoolean("accountContactfirsttime", true);
					 editor.commit();
				 }else if (getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
					 if ((pref.getBoolean("accountStoragefirsttime", false))
							 && (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
						 Utils.showGoToPermissionDialog(getActivity(),
								 4,
								 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
					 } else {
						 //request storage permission
						 requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },
								 4);
					 }
					 editor.putBoolean("accountStoragefirsttime", true);
					 editor.commit();
				 }
				 }else {
					// With both permissions already granted, the account flow starts right away.
					onSelectSCloud();
				 }
				break;
			case R.id.mitem_create_new:
				// Same as the create button: a low-memory toast, or a debounced open of a new memo
				// in the current category.
				if(com.samsung.android.app.memo.util.Utils.checkLowMemory()) {
					Utils.showToast(mActivity, R.string.ss_unable_to_create_memo_not_enough_memory);
					return false;
				}

				long currentTouchTime = System.currentTimeMillis();

				if(currentTouchTime - mLastMemoOpenClickTime > TOUCH_TIME_MENU_ITEM) {
					MemoApp.setIsCreateMemo(true);
					mFragmentAction.openContent(-1L, mStrCategoryUUID, true);
				}

				mLastMemoOpenClickTime = System.currentTimeMillis();
				mGirdItemCount = mAdapter.getCount();
				break;
			case R.id.mitem_about:
			    // The about screen is opened, then control falls through to the default branch.
			    Intent aboutThisService = new Intent().setClass(
					getActivity(), AboutThisServiceActivity.class);
			    startActivity(aboutThisService);
			default:
				return super.onOptionsItemSelected(item);
		}
		// Any expanded search is collapsed after a handled item.
		if(mMenuSearch != null && mMenuSearch.isActionViewExpanded()) {
			mMenuSearch.collapseActionView();
		}

		return true;
	}
	private void onSelectSCloud() {
		// Shows the account dialog until the user has set its "do not show" flag. After that, no
		// registered account leads to the add-account screen with identification extras, and an
		// existing account opens the system sync settings for it.
		if(SharedPref.isSADoNotShowFlagSet(getActivity()) == false) {
			SamsungAccountDialog.newInstance().show(getActivity());
		} else {
			Account account = AccountHelper.getRegisteredSamsungAccount(getActivity());

			if (account == null) {
			Intent intent = new Intent("com.osp.app.signin.action.ADD_SAMSUNG_ACCOUNT");
		        intent.putExtra("client_id", "YOUR_CLIENT_ID");
		        intent.putExtra("client_secret","YOUR_CLIENT_SECRET");
		        intent.putExtra("mypackage", getActivity().getPackageName());
		        intent.putExtra("OSP_VER", "OSP_02");
		        intent.putExtra("MODE","ADD_ACCOUNT");
		        startActivity(intent);
			}else {
				Intent intent = new Intent(android.provider.Settings.ACTION_ACCOUNT_SYNC_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("account", account);
				startActivity(intent);
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		Logger.d(TAG, "onResume()");

		if (mPermissionDialogWrapper != null) {
			mPermissionDialogWrapper = Utils.showGoToPermissionDialog(
							getActivity(),
							mPermissionDialogWrapper.request,
							mPermissionDialogWrapper.permissions);
		}
		if (Utils.HAVE_SLOOKBEZELINTERACTION_API) {
			if (mIsCheckBoxMode && mBezelManager != null) {
				mBezelManager.registerListener(mListener);
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// The storage prompt is shown here only after a quick-connect storage request was
				// made before and the rationale is now false.
				if (pref.getBoolean("STORAGE_FOR_QUICKCONNECT_1", false)) {
					if(getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
							&& !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
						mPermissionDialogWrapper = Utils.showGoToPermissionDialog(
							getActivity(),
							5,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
					}
				}
			}
		}

		 // The menu is rebuilt unless search is expanded, since a rebuild there would disturb the
		 // open search field.
		 if (mSearchView == null || (mSearchView != null && mSearchView.isIconified())) {
		 	getActivity().invalidateOptionsMenu();
		 }
		if(mAdapter != null){
		 mAdapter.notifyDataSetChanged();
		 }
		 if(mIsPause) {
			loadPreferences();
			DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
			if(drawer != null && !drawer.isDrawerOpen(Gravity.LEFT) && mFragmentAction.isNeedDrawerOpen()) {
				mFragmentAction.onCategroyChanged(mStrCategoryUUID, mStrCategoryTitle, false);
			}
			reloadedCursor(mStrCategoryUUID, mStrCategoryTitle,mCategoryType);
		 	mIsPause = false;
		 }
		 if(mIsCategoryChanged){
			 mFragmentAction.onCategroyChanged("", mStrCategoryTitle, false);
		 }

		 if(mSearchView != null && !mSearchView.isIconified() && mSearchView.getQuery() != null){
                 mStrQuery = mSearchView.getQuery().toString();
			 if(mMenuSearch != null && mMenuSearch.isActionViewExpanded() && isSearchFocusNeed){
				 if (!Utils.isTablet()) {
					 mSearchView.setFocusable(true);
			 	 }
				mSearchView.requestFocus();
			}
		}
		 else{
			mStrQuery = null;
			if (mAbsListView != null) {
				mAbsListView.requestFocus();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// mIsMemoSearched is set when search collapses, so the first resume after
						// that scrolls back to the top once.
						if (mIsMemoSearched) {
							mAbsListView.setSelection(0);
							mIsMemoSearched = false;
						}
					}
				}, DELAY_TIME_MENU_SEARCH);
			}
		}
		 Logger.i("VerificationLog", "Executed");
	}

	@Override
	public void onPause(){

		if (mIsWidgetPick){
			sendUpdateAllWidgetBroadcastEvent();
		}

		if(Utils.HAVE_SLOOKBEZELINTERACTION_API){
			if(mBezelManager != null){
				mBezelManager.unregisterListener(mListener);
			}
		}

		savePreferences();
		hideUndoBar();
		mIsPause = true;

		if(shareOnSConnect != null){
			PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
			boolean isScreenOn = pm.isScreenOn();
			if(isScreenOn == true){
				shareOnSConnect.cancel(true); 
			}
		}
		if (mPermissionDialogWrapper != null
				&& mPermissionDialogWrapper.dialog.isShowing()) {
			mPermissionDialogWrapper.dialog.dismiss();
		}else {
			mPermissionDialogWrapper = null;
		}
		super.onPause();
	}

	@Override
	public void onDestroy(){
		hideUndoBar();

		if (mImageLoader != null) {
			mImageLoader.clearCache();
			mImageLoader.closeCache();
			mImageLoader.unRegisteredReciever();
			mImageLoader = null;
		}
		mSearchView = null;
		Utils.isResetScrollPosition = false;

		if(mIDsForCacheDelete != null) {
			mIDsForCacheDelete.clear();
			mIDsForCacheDelete = null;
		}
		if(mAllThumbHash != null) {
			mAllThumbHash.clear();
			mAllThumbHash =null;
		}
		if (mListener != null) {
			mListener = null;
		}
		if(mBezelManager != null){
			mBezelManager = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		if (Utils.HAVE_SLOOKBEZELINTERACTION_API) {
			if (mBezelManager != null) {
				mBezelManager.unregisterListener(mListener);
			}
			mBezelManager = null;
		}
		super.onDetach();
		if(mActionMode !=null){
			mActionMode.finish();
		}

		}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final Activity activity = getActivity();
		if (!Utils.isTablet()) {

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
					try {
						if (drawer != null && (drawer.isDrawerOpen(Gravity.LEFT) || mFragmentAction.isNeedDrawerOpen())) {
							SetCategoryTitle(getString(R.string.app_name));
						} else {
							if (mStrCategoryUUID.equals("")) {
								SetCategoryTitleWithNum(Utils.getCategoryType(mActivity,mStrCategoryUUID,mStrCategoryTitle) == CATEGORY_NONE ?
										getString(R.string.none) : getString(R.string.category_all));
							} else {
								SetCategoryTitleWithNum(mStrCategoryTitle);
							}
						}
					} catch (NullPointerException e) {
						Logger.d(TAG, "NPE occured!!");
					}
				}
			}
		}, DELAY_TIME_ROTATE);
			ViewStub vstub = (ViewStub) getActivity().findViewById(R.id.category_drawer_stub);	
	        if (vstub !=null)
	        {
			LinearLayout fm = (LinearLayout) vstub.inflate();
			fm.setVisibility(View.VISIBLE);
	        }
		if (getFragmentManager().findFragmentById(R.id.category_drawer)!=null)
		{
			CategoryListFragment mCategoryListFragment = (CategoryListFragment) getFragmentManager().findFragmentById(R.id.category_drawer);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mCategoryListFragment.getView().getLayoutParams();
			lp.width = (int) activity.getResources().getDimension(R.dimen.category_list_width);
			mCategoryListFragment.getView().setLayoutParams(lp);

		}		
	}
		// refresh the select-all bar of the running action mode
		if (mIsActionmode && (mActionModeCallback != null)){
			// The select-all bar's height and text size are reloaded from resources, so they
			// follow the new configuration on every device.
			LinearLayout selectionAll ;
			LinearLayout.LayoutParams lp;
		selectionAll = (LinearLayout) mActionModeCallback.mMultiSelectActionBarView.findViewById(R.id.select_all_layout);
		lp= (LinearLayout.LayoutParams) mActionModeCallback.mMultiSelectActionBarView.findViewById(R.id.select_all_layout).getLayoutParams();
		lp.height = (int) getResources().getDimension(R.dimen.selectall_layout_height);
		selectionAll.setLayoutParams(lp);
		TextView selectionTitle = (TextView) mActionModeCallback.mMultiSelectActionBarView.findViewById(R.id.select_all_text);
		selectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.action_mode_spinner_text_size));
		
	}
	}
	//
	//functions for CategoryTitle
	//
	private void SetCategoryTitle(String title) {
		// Plain title without a count, used while the drawer is open.
		mFragmentAction.setActionBarTitle(title);
	}

	private void SetCategoryTitleWithNum(String title) {
		// Sets "title (count) " and then styles the count part of the text read back from the
		// action bar. This assumes that text equals categorytitle. Example: "Work" with 12 rows
		// gives "Work (12) ", 10 characters, and the span covers indexes 5 to 8, "(12)", leaving
		// the trailing space unstyled.
		int titlen = title.length();

		String categorytitle = title + " (" + String.format("%d", mAbsListView.getCount()) + ") ";
		Logger.d(TAG, "SetCategoryTitleWithNum getListView().getCount()()" + mAbsListView.getCount());

		mFragmentAction.setActionBarTitle(categorytitle);

		int actionbar_id = android.content.res.Resources.getSystem().getIdentifier(
				"action_bar_title", "id", "android");
		if (actionbar_id > 0) {
			TextView actiontitle = (TextView) getActivity().findViewById(actionbar_id);
			if (actiontitle != null) {
				Spannable span = new SpannableString(actiontitle.getText());

				// style the memo count that follows the title
				span.setSpan(new AbsoluteSizeSpan((int) getActivity().
						getResources().getDimension(R.dimen.theme_action_bar_count_style_size)),
						titlen + 1, categorytitle.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Mdpi devices use the regular typeface for the count, other devices the light
				// one.
				if (Utils.isMdpiDevice()) {
					span.setSpan(new TypefaceSpan("sec-roboto-regular"), titlen + 1,
							categorytitle.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				} else {
					span.setSpan(new TypefaceSpan("sec-roboto-light"), titlen + 1,
							categorytitle.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				actiontitle.setText(span);
				if (Utils.isHdpiDevice() && Utils.isMassProduct()) {
					actiontitle.setShadowLayer(0.3f, 0, 1, 0x99000000);
				}

				// For this locale the title is widened to the measured text width plus 10 pixels.
				if (getActivity().getResources().getConfiguration().locale.toString().trim().equals("or_IN")) {
					Paint textPaint;

					textPaint = actiontitle.getPaint();
					int wd = (int) textPaint.measureText(categorytitle);
					actiontitle.setWidth(wd + 10);
				}
			}
		}
	}

	/**
	 * View holder created in newView and read back from the row tag in bindView, which saves
	 * repeated view lookups while scrolling.
	 */
	private static class ListItemTag {
		public TextView title;
		public TextView snippet;
		public TextView lastModAT;
		public ImageView thumbView;
		public CheckBox checkbox_list;
		public View mParentView;
		static void setTag(View v) {
			ListItemTag tag = new ListItemTag(v);
			v.setTag(tag);
		}
		ListItemTag(View v) {
			title = (TextView)v.findViewById(R.id.memo_list_title);
			snippet = (TextView)v.findViewById(R.id.memo_list_contents);
			lastModAT = (TextView)v.findViewById(R.id.memo_list_date_time);
			thumbView = (ImageView) v.findViewById(R.id.memo_list_image);
			checkbox_list = (CheckBox) v.findViewById(R.id.list_item_cb);
			mParentView = v;
	    }
	}

	private boolean showPickerPermissionDialog() {
		// True only for the two connect caller packages, which need storage permission before a
		// PICK_ONE result can be built.
		return (getActivity() != null && getActivity().getCallingPackage() != null && (getActivity().getCallingPackage().equals("com.samsung.android.sconnect")
				|| getActivity().getCallingPackage().equals("com.samsung.android.qconnect")));
	}

	private void handlePickOne() {
		// Sets up a picker launch. It reads the requested type, the PICKALL and widget extras, and
		// restricts the list to memos that can supply that type. It then either starts
		// multi-select (PICK_MULTIPLE) or installs a click handler that builds the result intent
		// (PICK_ONE). If no category drawer fragment is found it returns before the loader restart
		// and click setup below.
		String mimeTypeReceived;

		Intent intentReceived = getActivity().getIntent();
		mimeTypeReceived = intentReceived.getType();
		Boolean getAll = intentReceived.getBooleanExtra("PICKALL", false);
		mIsWidgetPick = intentReceived.getBooleanExtra("from_widget", false);

		if (mIsWidgetPick){
			mWidgetID = intentReceived.getLongExtra("appWidgetId",-1);
		}

		// getMimeType returns an ordinal, which is turned back into the enum here.
		mimeType = MIME_TYPE.values()[getMimeType(mimeTypeReceived, getAll)];

		ViewStub vstub = (ViewStub) getActivity().findViewById(R.id.category_drawer_stub);	
        if (vstub !=null) {
			LinearLayout fm = (LinearLayout) vstub.inflate();
			fm.setVisibility(View.VISIBLE);
        }

		CategoryListFragment mCategoryListFragment;
		if (getFragmentManager().findFragmentById(R.id.category_drawer) != null) {
			mCategoryListFragment = (CategoryListFragment) getFragmentManager().findFragmentById(R.id.category_drawer);
		} else if (getFragmentManager().findFragmentByTag("category_drawer") != null) {
			mCategoryListFragment = (CategoryListFragment) getFragmentManager().findFragmentByTag("category_drawer");
		} else {
			return;
		}

		// restrict the list to memos that hold the requested kind of content
		switch (mimeType) {
			// The same clause goes to the category list and is appended to the base selection.
			// Example for TEXT_PLAIN: "isDeleted IS 0 AND LTRIM(RTRIM(memo.strippedContent))
			// <>''", so blank memos cannot be picked.
			case APPLICATION_MEMO:
				break;
			case TEXT_IMAGE_AUDIO:
				// A memo qualifies when it has non-blank text, a non-blank title, image data or a
				// voice file.
				StringBuilder sb3 = new StringBuilder();
				sb3.append(" AND ");
				sb3.append("(");
				sb3.append("LTRIM(RTRIM(").append("memo").append('.').append("strippedContent").append("))");
				sb3.append(" " + "<>''");
				sb3.append("OR ");
				sb3.append("LTRIM(RTRIM(").append("memo").append('.').append("title").append("))");
				sb3.append(" " + "<>''");
				sb3.append(" OR ");
				sb3.append("_data");
				sb3.append(" " + "<>''");
				sb3.append(" OR ");
				sb3.append("memo").append('.').append("vrfileUUID");
				sb3.append(" " + "<>''");
				sb3.append(")");

				mCategoryListFragment.setPickOneFilter(sb3.toString());
				mStrSelection = SELECTION + sb3.toString();
				break;
			case TEXT_PLAIN:
				StringBuilder sb = new StringBuilder();
				sb.append(" AND ");
				sb.append("LTRIM(RTRIM(").append("memo").append('.').append("strippedContent").append("))");
				sb.append(" " + "<>''");

				mCategoryListFragment.setPickOneFilter(sb.toString());
				mStrSelection = SELECTION + sb.toString();
				break;
			case IMAGE_ALL:
				StringBuilder sb2 = new StringBuilder();
				sb2.append(" AND ");
				sb2.append("memo").append('.').append("_data");
				sb2.append(" " + "<>''");

				mCategoryListFragment.setPickOneFilter(sb2.toString());
				mStrSelection = SELECTION + sb2.toString();
				break;
			case AUDIO_ALL:
			case AUDIO_MP4:
				StringBuilder sb4 = new StringBuilder();
				sb4.append(" AND ");
				sb4.append("memo").append('.').append("vrfileUUID");
				sb4.append(" " + "<>''");

				mCategoryListFragment.setPickOneFilter(sb4.toString());
				mStrSelection = SELECTION + sb4.toString();
				break;
			default:
				break;
		}

		// Restart rather than init, so the new mStrSelection replaces any cursor loaded earlier.
		getLoaderManager().restartLoader(LOADER_MEMO_LIST, null, this);

		// Multi-pick opens straight into selection after 300 ms. Missing storage permission is
		// requested with code 5. After the first such request, a false rationale shows the
		// go-to-settings dialog instead.
		if (mMenuType == ActionModeStyle.PICK_MULTIPLE){
			mAbsListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			mActionModeCallback = new ActionModeCallback();
			mAbsListView.setMultiChoiceModeListener(mActionModeCallback);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActionMode();
					if(mSelectAllLayout != null){
						mSelectAllLayout.requestFocus();
					}
					if ((getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)) {
                        getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                5);
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
					    SharedPreferences.Editor editor = pref.edit();
                        if (pref.getBoolean("STORAGE_FOR_QUICKCONNECT_1", false)) {
                            if(!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                                Utils.showGoToPermissionDialog(getActivity(),
                                        2,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                            }
                    }
                    editor.putBoolean("STORAGE_FOR_QUICKCONNECT_1", true);
                    editor.commit();
				}
				}
			}, DELAY_TIME_ACTION_MODE);
		} else {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = pref.edit();

			// Storage permission is needed only for connect callers outside widget pick; it is
			// requested with code 2, with the same settings-dialog fallback after the first
			// request.
			if ((!mIsWidgetPick) && showPickerPermissionDialog()){
				if (mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
					requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},2);
					if (pref.getBoolean("storageCheckFirstTime", false)) {
						if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							Utils.showGoToPermissionDialog(getActivity(),
									2,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
						}
					}
					editor.putBoolean("storageCheckFirstTime", true);
					editor.commit();
				}
			}

			mAbsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
				int arg2,
				long id) {
					Activity activity = getActivity();
					// The caller's package is used to grant it read access to each returned Uri;
					// with no package known, no grants are made.
					String callingPkg = activity.getCallingPackage();
					Intent returnIntent = new Intent();

					if (mMenuSearch != null && mMenuSearch.isActionViewExpanded()) {
						mMenuSearch.collapseActionView();
					}

					// A widget pick sends the memo and widget ids by broadcast instead of setting
					// an activity result, then removes the fragment.
					if (mIsWidgetPick) {
						Intent intent = new Intent("com.sec.android.widgetapp.MEMO_SAVE");
						intent.putExtra("memo_id", id);
						intent.putExtra("appWidgetId", mWidgetID);
						getActivity().sendBroadcast(intent);
					}else {
						 Uri voiceUri;

						switch (mimeType) {
							// The async task sets the result and removes the fragment itself, so
							// the checks further down skip those steps for this type.
							case APPLICATION_MEMO:
							   returnIntent.setType("application/vnd.samsung.memo");
							   ShareQuickConnectTask quickTask = new ShareQuickConnectTask(returnIntent, id);
							   quickTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							   break;
							case TEXT_IMAGE_AUDIO:

								returnIntent.setType("text/plain");
								String titleForTexTImage = getTitle(id);
								String contents = getText(id);
								returnIntent.putExtra(Intent.EXTRA_TEXT, contents);
								returnIntent.putExtra(Intent.EXTRA_SUBJECT,titleForTexTImage);

								ArrayList<Uri> attachmentList = getImageUriList(id);

								if (attachmentList.size() > 0) {
									returnIntent.setType("image/*");
								}
								voiceUri = getVoiceUri(id);
								if (voiceUri != null && !voiceUri.equals(Uri.EMPTY)) {
									Uri returnUri = Uri.withAppendedPath(MemoContract.BASE_URI_FILE, voiceUri.toString());
									attachmentList.add(returnUri);
									if (attachmentList.size() == 1) {
										returnIntent.setType("audio/mp4");
									}
								}
								if (attachmentList.size() > 0) {
									returnIntent.setDataAndType(attachmentList.get(0), returnIntent.getType());
									for (Uri u: attachmentList) {
										if (callingPkg != null) {
											activity.grantUriPermission(callingPkg, u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
										}
									}
									returnIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentList);
								}
								break;
							case IMAGE_ALL:
								// The first image becomes the intent data; the IMAGE_ALL filter
								// limits the list to memos with an image data path.
								returnIntent.setType("image/*");
								ArrayList<Uri> imageUriList = getImageUriList(id);
								returnIntent.setData(imageUriList.get(0));
								for (Uri u: imageUriList) {
									if (callingPkg != null) {
										activity.grantUriPermission(callingPkg, u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
									}
								}
								returnIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUriList);
								break;
							case TEXT_PLAIN:
								returnIntent.setType("text/plain");
								String titleForTextPlain = getTitle(id);
								String content = getText(id);
								// A memo with empty text returns its title as the text. The
								// "result" extra is the title and text joined with no separator.
								content = content.isEmpty() ? titleForTextPlain : content;
								returnIntent.putExtra(Intent.EXTRA_TEXT, content);
								returnIntent.putExtra(Intent.EXTRA_SUBJECT,titleForTextPlain);
								returnIntent.putExtra("result", titleForTextPlain + content);
								break;
							case AUDIO_ALL:
							case AUDIO_MP4:
								returnIntent.setType("audio/mp4");
								// Only the voice Uri is returned, as data with read access granted
								// to the caller.
								voiceUri = getVoiceUri(id);
								activity.grantUriPermission(callingPkg, voiceUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
								returnIntent.setData(voiceUri);
								 break;

								default:
								 break;
							}
						 if (mimeType != MIME_TYPE.APPLICATION_MEMO) {
							 activity.setResult(Activity.RESULT_OK, returnIntent);
						 }
					}
					if (mimeType != MIME_TYPE.APPLICATION_MEMO) {

						mFragmentAction.onFragmentSuicide(getTag());
					}
				}
			});
		}
		// Cleared after setup, so later search clicks switch off the list's choice mode.
		Main.mIsUiPickerMode = false;
	}

	private int getMimeType(String mimeType, boolean getAll) {

		if (mimeType == null) {
			return MIME_TYPE.INVALID.ordinal();
		}
		if (mimeType.equals("text/plain")) {
			return (getAll == true ? MIME_TYPE.TEXT_IMAGE_AUDIO.ordinal() : MIME_TYPE.TEXT_PLAIN.ordinal());
		} else if (mimeType.equals("image/*")) {
			return MIME_TYPE.IMAGE_ALL.ordinal();
		} else if (mimeType.equals("audio/*")) {
			return MIME_TYPE.AUDIO_ALL.ordinal();
		} else if (mimeType.equals("audio/mp4")) {
			return MIME_TYPE.AUDIO_MP4.ordinal();
		} else if (mimeType.equals("application/vnd.samsung.memo")) {
			return MIME_TYPE.APPLICATION_MEMO.ordinal();
		}

		return MIME_TYPE.INVALID.ordinal();
	}

	private String  getTitle(long memoId) {
		// Returns "" if the data handler fails, so callers can test with isEmpty or equals("")
		// without a null check.
		String str = "";
		try {
			str = MemoDataHandler.getMemoTitle(getActivity(), (int)memoId);
		} catch ( MemoDataHandler.MemoDataHandlerException se) {
			Logger.d(TAG,  "getText", se);
		}
		return str;
	}

	private String  getText(long memoId) {
		// Stored content is HTML; this returns its plain-text form, built from "" when the read
		// fails.
		String str = "";
		try {
			str = MemoDataHandler.getContent(getActivity(), (int)memoId);
		} catch ( MemoDataHandler.MemoDataHandlerException se) {
			Logger.d(TAG,  "getText", se);
		}
		return HtmlUtil.getPlainTextFromHTML(str, getActivity(), null, -1);
	}

	private String  getHtmlContent(long memoId) {
		// Raw HTML content for rich sharing, or "" on failure.
		String str = "";
		try {
			str = MemoDataHandler.getContent(getActivity(), (int)memoId);
		} catch ( MemoDataHandler.MemoDataHandlerException se) {
			Logger.d(TAG,  "getHtmlContent", se);
		}
		return str;
	}

	private Uri getVoiceUri(long memoId) {
		// Null when the lookup fails; callers also check for Uri.EMPTY before using it.
		Uri uri = null;
		try{
			uri = MemoDataHandler.getVoiceUri(getActivity(), (int)memoId);
		} catch ( MemoDataHandler.MemoDataHandlerException se) {
			Logger.d(TAG,  "getVoiceUri", se);
		}

		return uri;
	}
    private ArrayList<Uri> getImageUriList(long memoId) {
	    // Image Uris are parsed out of the memo's HTML content. A failed read passes null to the
	    // parser.
	    String content = null;
		try {
			content = MemoDataHandler.getContent(getActivity(), (int)memoId);
		} catch (MemoDataHandler.MemoDataHandlerException e) {
			Logger.d(TAG,  "getImageUris", e);
		}
		return ImageUtil.getImageUriList(content);
	 }

		/**
		 * Binds memo rows and keeps the multi-select state. Selected items are held by adapter
		 * position, while checkbox rendering follows mCheckBoxIds by memo id. It also loads
		 * thumbnails, sets up hover previews and highlights search matches in each row.
		 */
		private class ListCursorAdapter extends CursorAdapter {
			private int memo_list_item_date_time_compound_padding;
                private Typeface sec_roboto_light;
			private int memo_list_item_contents_margin_left;
			private int memo_list_item_contents_margin_right;
			private int memo_list_item_contents_margin_right_selection_mode;
			private int memo_list_item_title_margin_left_selection_mode;
			private int memo_list_item_contents_height; // Tablet
			private int memo_list_item_contents_margin_top;
			private int memo_list_item_max_lines;

			private boolean isTablet = Utils.isTablet();
			private ImageLoader imageLoader;
			/**
			 * Keys are adapter positions, not memo ids, so they go stale when the cursor changes.
			 * removeSelection clears them when the action mode ends.
			 */
			private final SparseBooleanArray mSelectedItemsIds;

			private void initVars(Context context) {
				// Dimensions are read once per adapter. The tablet-only fields stay 0 on other
				// devices.
				Logger.d(TAG, " initVars");
				if (isTablet) {
					memo_list_item_contents_margin_right_selection_mode = (int)context.getResources().getDimension(R.dimen.memo_list_item_contents_margin_right_selection_mode);
					memo_list_item_contents_margin_right = (int)context.getResources().getDimension(R.dimen.memo_list_item_contents_margin_right);
					memo_list_item_title_margin_left_selection_mode = (int)context.getResources().getDimension(R.dimen.memo_list_item_title_margin_left_selection_mode);
					memo_list_item_contents_margin_left = (int)context.getResources().getDimension(R.dimen.memo_list_item_contents_margin_left);
					memo_list_item_contents_height = (int)context.getResources().getDimension(R.dimen.memo_list_item_contents_height);
				}
				memo_list_item_contents_margin_top = (int)context.getResources().getDimension(R.dimen.memo_list_item_contents_margin_top);
				memo_list_item_max_lines = context.getResources().getInteger(R.integer.memo_list_item_max_lines);
				memo_list_item_date_time_compound_padding = (int)context.getResources().getDimension(R.dimen.memo_list_item_date_time_compound_padding);
                sec_roboto_light = Typeface.create("sec-roboto-light", Typeface.NORMAL);
			}

			public ListCursorAdapter(Context context, Cursor c, int flags, ImageLoader mImageLoader) {
				super(context, c, flags);
				imageLoader = mImageLoader;
				mSelectedItemsIds = new SparseBooleanArray();

				initVars(context);
			}

            /**
             * Holder of the row bound last. highlightSearchResult takes no parameters and works on
             * this row, so it must run inside bindView right after t is set.
             */
            ListItemTag t;
			@Override
			public void bindView(View view, final Context context, Cursor cursor) {
                final ListItemTag t1 = (ListItemTag) view.getTag();
                t = (ListItemTag) view.getTag();

				String displayName;
				String contents;
				String voiceData;
				String thumbData, filePath;
				RelativeLayout.LayoutParams lp;
                RelativeLayout.LayoutParams tp;
                ViewTreeObserver vto;

				displayName =   cursor.getString(CID_TITLE);
				contents =      cursor.getString(CID_STRIPPED_CONTENT);
				voiceData =     cursor.getString(CID_VR_FILE_UUID);
				thumbData =     Utils.getAbsolutePath(context, cursor.getString(CID_DATA));
                filePath = FileHelper.getPrivateFilePath(cursor.getString(CID_UUID));
                // Spaces are removed only to test whether the text is blank; the snippet shows the
                // text with its spaces kept.
                String contents_trimmed = contents.replaceAll(" ", "");
				final String dateTime = Utils.toCurrentTimeOrDate(cursor.getLong(CID_LAST_MODIFIED_AT));
                t.snippet.setVisibility(View.VISIBLE);
                t.title.setVisibility(View.VISIBLE);

				long mId = cursor.getLong(CID_ID);
				if (mId > -1) {
					// Every bound row with a thumbnail records its path, so removeDeletedMemoCache
					// can find it later by memo id.
					if (thumbData != null) {
						mAllThumbHash.put((int)mId, thumbData);
					}

				}

				// A memo with neither text nor title shows a "no text" title and no snippet.
				if ( TextUtils.isEmpty(contents_trimmed.trim()) && TextUtils.isEmpty(displayName)) {
					tp =  (RelativeLayout.LayoutParams)t.title.getLayoutParams();

					if (isTablet) {
						if (mIsCheckBoxMode && TextUtils.isEmpty(thumbData)) {
							tp.rightMargin = memo_list_item_contents_margin_right_selection_mode;
						} else {
							tp.rightMargin = memo_list_item_contents_margin_right;
						}

						if (mIsCheckBoxMode) {
							tp.setMarginStart(memo_list_item_title_margin_left_selection_mode);
						} else {
							tp.setMarginStart(memo_list_item_contents_margin_left);
						}
					}

					t.title.setLayoutParams(tp);
					t.title.setTypeface(sec_roboto_light);
					t.title.setText(R.string.no_text);

					t.snippet.setVisibility(View.GONE);
				} else if (!isTablet) { // Fonblet
					// Phone layout: with no title the snippet takes one extra line and moves up to
					// fill the title's space. A title with empty text hides the snippet.
					lp = (RelativeLayout.LayoutParams)t.snippet.getLayoutParams();
					if (Utils.isFonbletHD()) {
						lp.topMargin = 0;
					} else {
						lp.topMargin = displayName.isEmpty() ? 0 : memo_list_item_contents_margin_top;
					}
					if (displayName.isEmpty()) {
						t.snippet.setMaxLines(memo_list_item_max_lines + 1);
						if (contents_trimmed.trim().isEmpty()) {
							t.title.setText(R.string.no_text);
						} else {
							t.title.setVisibility(View.GONE);
						}
					} else {
						if (contents.isEmpty()) {
							t.snippet.setVisibility(View.GONE);
						} else {
							t.snippet.setMaxLines(memo_list_item_max_lines);
						}
					}

					if (!displayName.isEmpty()) {
						t.title.setText(displayName.trim());
					}
					t.snippet.setLayoutParams(lp);
					t.snippet.setText(contents.trim());
					if (Utils.isTBasedFonblet()) {
						t.snippet.setTextColor(getResources().getColorStateList(R.color.memo_list_item_contents_color_fonblet_tbased));
					}
					t.title.setTypeface(sec_roboto_light);
				} else { // Tablet
					// Tablet layout: with a title the snippet gets 3 lines at the standard height.
					// Without one it gets 4 lines and a third more height; for example, a 90-pixel
					// height becomes 120.
					t.snippet.setText(contents.trim());
					lp = (RelativeLayout.LayoutParams)t.snippet.getLayoutParams();
					tp =  (RelativeLayout.LayoutParams)t.title.getLayoutParams();
					if (!displayName.trim().equals("")) {
						t.title.setText(displayName.trim());
						t.snippet.setMaxLines(3);
						// initialize
						((RelativeLayout.LayoutParams)t.snippet.getLayoutParams()).topMargin = memo_list_item_contents_margin_top;
						t.snippet.getLayoutParams().height = memo_list_item_contents_height;
					} else {
						t.title.setVisibility(View.GONE);
						lp.topMargin = ((RelativeLayout.LayoutParams)t.title.getLayoutParams()).topMargin;
						t.snippet.setMaxLines(4);
						lp.height = memo_list_item_contents_height + memo_list_item_contents_height / 3;
					}
					if(isTablet){
					if (mIsCheckBoxMode && TextUtils.isEmpty(thumbData)) {
						lp.rightMargin = memo_list_item_contents_margin_right_selection_mode;
					} else {
						lp.rightMargin = memo_list_item_contents_margin_right;
					}
					}
                
					// In checkbox mode a row without a title indents the first snippet line by 33
					// pixels to leave room for the checkbox. Rows with a title shift the title
					// instead.
					if (mIsCheckBoxMode) {
						if (displayName.isEmpty() && !Utils.isTvDpiDevice()) {
							// add blank for no title
							SpannableStringBuilder s = new SpannableStringBuilder(contents.trim());
							s.setSpan(new LeadingMarginSpan.Standard(33, 0), 0, 1, 0);
							t.snippet.setText(s);
						} else {
							tp.setMarginStart(memo_list_item_title_margin_left_selection_mode);
						}
					} else {
					if (isTablet) {
						lp.setMarginStart(memo_list_item_contents_margin_left);
						tp.setMarginStart(memo_list_item_contents_margin_left);
					}
					}

					// The title's right margin follows the snippet's, so both stay clear of the
					// thumbnail.
					tp.rightMargin = lp.rightMargin;
					t.title.setLayoutParams(tp);
					t.snippet.setLayoutParams(lp);

					t.title.setTypeface(sec_roboto_light);
					t.title.setTextSize(TypedValue.COMPLEX_UNIT_PX,context.getResources().getDimension(R.dimen.memo_list_item_title_text_size));
				}

				t.lastModAT.setText(dateTime.trim());
				if (Utils.isTBasedFonblet()) {
					t.lastModAT.setTextColor(getResources().getColorStateList(R.color.memo_list_item_date_time_text_color_fonblet_tbased));
				}

				// The voice icon appears after the date only when the memo has a voice file.
				if (Utils.isFonbletHD()) {
					t.lastModAT.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, TextUtils.isEmpty(voiceData) ? null : view.getResources().getDrawable( R.drawable.memo_icon_voice_selector_fonblet_hd), null);
				} else {
					t.lastModAT.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, TextUtils.isEmpty(voiceData) ? null : view.getResources().getDrawable( R.drawable.memo_icon_voice_selector), null);
				}
				t.lastModAT.setCompoundDrawablePadding(memo_list_item_date_time_compound_padding);

				// No thumbnail path hides the image view; otherwise the image loader fills it.
				if (TextUtils.isEmpty(thumbData)) {
					t.thumbView.setVisibility(View.GONE);

				} else {
					t.thumbView.setVisibility(View.VISIBLE);
					imageLoader.loadImage(thumbData, t.thumbView);
				}
				// Checkbox state follows the memo id snapshot in mCheckBoxIds, which is kept in
				// step with the selection by updateSelectionMenu.
				if(mIsCheckBoxMode){
					t.checkbox_list.setVisibility(View.VISIBLE);
					// animate the check box of the first grid item
					if (isTablet && cursor.getPosition() == 0) {
						// Only the first grid item animates its checkbox. NoClassDefFoundError is
						// caught for platforms that lack the interpolator class.
						if (mAbsListView != null && mAbsListView instanceof GridView) {
							try{
								t.checkbox_list.
							    animate().
						        translationX(0). 
						        alpha(1.0f).
						        setDuration(400).
						        setInterpolator(new SineInOut70()).
						        setListener(null).
						        start();
				          }
				         catch(NoClassDefFoundError e){
							    // interpolator not available on this platform
				         }
					  }
					}
					if (mCheckBoxIds != null && mCheckBoxIds.size() > 0) {
						if(mCheckBoxIds.contains(cursor.getInt(CID_ID))) {
							t.checkbox_list.setChecked(true);
						} else {
							t.checkbox_list.setChecked(false);
						}
					} else {
						t.checkbox_list.setChecked(false);
					}

				} else {
					t.checkbox_list.setChecked(false);
					t.checkbox_list.setVisibility(View.GONE);
				}

				// Highlighting runs only while there is a query.
				if(mStrQuery != null && mStrQuery.length() > 0){
					highlightSearchResult();
				}

				// air view api  A : Button Highlight , B : Contents preview , C : Album Image preview
				if (Utils.HAVE_SEC_CUSTOM_HOVER_API) {
					// While the drawer is open, hover events are consumed. Mouse hover is ignored.
					// Finger hover shows the hovered state only when the system finger setting is
					// on, and stylus hover never does.
					view.setOnHoverListener(new View.OnHoverListener() {
						public boolean onHover(View v, MotionEvent event) {
						  DrawerLayout drawer = (DrawerLayout) ((Activity)mContext).findViewById(R.id.drawer_layout);
						  boolean isDrawerOpen = (drawer != null && drawer.isDrawerOpen(Gravity.LEFT));
						  if (isDrawerOpen) {
							  return true;
						  }
						  int tool = event.getToolType(0);
						  switch(event.getAction()) {
							case MotionEvent.ACTION_HOVER_ENTER:
							case MotionEvent.ACTION_HOVER_MOVE:
							  if (tool == MotionEvent.TOOL_TYPE_MOUSE) {
								  return true;
							  }
							  boolean isEnableFingerAirview = Settings.System.getInt(mContext.getContentResolver(),
	                                 "finger_air_view", 0) == 0 ? false : true;
	                          if (isEnableFingerAirview) {
	                              v.setHovered(true);
	                          } else {
	                        	  v.setHovered(false);
	                          }
							  if (tool == MotionEvent.TOOL_TYPE_STYLUS) {
								  v.setHovered(false);
							  }
							 break;
							case MotionEvent.ACTION_HOVER_EXIT:
							default :
								v.setHovered(false);
							 break;
							}
						  return false;
						}
					  });
					// A: display content preview in Highlight
					Layout ly = t1.snippet.getLayout();
					// The text preview is offered only when the snippet's last line is ellipsized,
					// that is, when text is cut off. If the snippet has no layout yet, the check
					// waits for the next global layout and then removes its own listener so it
					// runs once.
					if(ly != null){
						if(ly.getEllipsisCount(ly.getLineCount() - 1) > 0) {
							String tempContent = t1.snippet.getText().toString();
							String noContents = tempContent.replaceAll(" ", "");
							setHoverPopupContents(t1.snippet, t1.snippet.getText().toString().trim(), noContents);
                        }
						else {
							if (t1.mParentView != null) {
								t1.mParentView.setOnHoverListener(null);
								t1.mParentView.setHovered(false);
								t1.snippet.setHovered(false);
								t1.snippet.setHoverPopup(null);
							}
						}
					}
					else{
						vto = t1.snippet.getViewTreeObserver();
						vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							Layout l = t1.snippet.getLayout();
							if(l != null && l.getEllipsisCount(l.getLineCount() - 1) > 0) {
								String tempContent = t1.snippet.getText().toString();
								String noContents = tempContent.replaceAll(" ", "");

								setHoverPopupContents(t1.snippet, tempContent.trim(), noContents);
                            } else {
								if (t1.mParentView != null) {
									t1.mParentView.setOnHoverListener(null);
									t1.mParentView.setHovered(false);
									t1.snippet.setHovered(false);
									t1.snippet.setHoverPopup(null);
								}
							}
							ViewTreeObserver vto = t1.snippet.getViewTreeObserver();
				            vto.removeOnGlobalLayoutListener(this);
						}
					});
                }
                // B: display album thumb view in Hover
					setHoverPopupThumb(t.thumbView, filePath);
				}
			}

			
            /**
             * Highlights the query in the bound row's body and title. The capped lengths only
             * decide whether highlighting runs at all: any non-empty text is checked, and a blank
             * query does nothing.
             */
            private void highlightSearchResult(){
				if(t == null || mStrQuery.trim().length() == 0){
						return;
				}

				String queryString = mStrQuery;
				String body = t.snippet.getText().toString();
				String title = t.title.getText().toString();

				int bodyLoopCount = 0;
				int titleLoopCount = 0;

				if(t.snippet.getText().length() > SEARCH_COUNT_BODY_LOOP){
					bodyLoopCount = SEARCH_COUNT_BODY_LOOP;
				}
				else{
					bodyLoopCount = body.length();
				}
				
				if(t.title != null && t.title.getText().length() > SEARCH_COUNT_TITLE_LOOP){
					titleLoopCount = SEARCH_COUNT_TITLE_LOOP;
				}
				else{
					titleLoopCount = title.length();
				}
			    
				if (bodyLoopCount>0 && queryString!=null){
					highlightText(body, queryString,true);
				}
				if (titleLoopCount>0 &&queryString!=null){
					highlightText(title,queryString,false);
				}
				}
			/**
			 * Colors the first case-insensitive match of the query. Example: "Shopping list" with
			 * the query "LIST" matches at 9, and characters 9 to 12 are colored. Text with Indic
			 * or Khmer characters first drops the zero-width joiners and trims the query. It then
			 * asks the platform for the matching prefix and colors that in the filtered text.
			 */
			private void highlightText(String sourceText, String highlightText ,Boolean isBody){
			String querystring=null;
		    String sourceString=null;
		    SpannableStringBuilder sp;

			if(highlightText == null){
				return;
			}
			sourceString = sourceText.toLowerCase();
			querystring = highlightText.toLowerCase();

				int hightlightColor = Color.parseColor(SEARCH_RESULT_BG_COLOR);

				boolean isIndianCharFound = false;
				char[] sourceChars = sourceText.toCharArray();
				char[] filteredChars = new char[sourceChars.length];
				int filteredCount = 0;
				for (char ch : sourceChars) {
					// skip zero width non-joiners (U+200C)
					if (ch != 8204) {
						filteredChars[filteredCount] = ch;
						if (Utils.isIndianChar(filteredChars[filteredCount]) || Utils.isKhmerChar(filteredChars[filteredCount]))
							isIndianCharFound = true;

						filteredCount++;
					}
				}

              if(isIndianCharFound && highlightText != null){
                highlightText = highlightText.trim();
                querystring = highlightText.toLowerCase();
              }
					
				// The match is found in the lowercased copy, and its index is applied to the
				// original text.
				int spos = sourceString.indexOf(querystring);
			    int tpos = spos + highlightText.length();

				if(spos >= 0) {
					sp = new SpannableStringBuilder(sourceText);
					TextView tView = isBody ? t.snippet : t.title;
					if(isIndianCharFound) {
						String newTopLabel = new String(Arrays.copyOfRange(filteredChars, 0, filteredCount));
						char[] mFilterChar = TextUtils.getPrefixCharForIndian(tView.getPaint(),tView.getText(), highlightText.toCharArray());
						
						// When the platform returns a prefix, the filtered text with that prefix
						// colored replaces the view text, and the method returns.
						if(mFilterChar!=null){
                            SpannableStringBuilder spanString = new SpannableStringBuilder(newTopLabel);
                            String mPrefixString = new String(Arrays.copyOfRange(mFilterChar, 0, mFilterChar.length));
                            int startpoint = newTopLabel.indexOf(mPrefixString);
                            if(mFilterChar.length!=0 && startpoint!=-1){
                                int endpoint = startpoint + mFilterChar.length;
                                spanString.setSpan(new ForegroundColorSpan (hightlightColor), startpoint,endpoint, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            tView.setText(spanString);
                            return;
                        }
						char[] mFilterChar1 = null;
						mFilterChar1 = TextUtils.getPrefixCharForIndian(tView.getPaint(),tView.getText(), highlightText.toCharArray());

						if(mFilterChar1 != null) {
							tpos = spos +mFilterChar1.length;
						}
						sp.setSpan(new ForegroundColorSpan(hightlightColor), spos, tpos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						tView.setText(sp);
					}else {
						sp.setSpan(new ForegroundColorSpan(hightlightColor), spos, tpos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tView.setText(sp);
					}
				}
			}

			private void setHoverPopupContents(final View v, String contents, String noContents) {
				// Sets a text hover popup (type 2) on the view with the full content, but not when
				// the content is only spaces. The hover listener returns true while the drawer is
				// open, which suppresses the preview then.
				if (Utils.HAVE_SEC_CUSTOM_HOVER_API && v.getHoverPopupWindow() != null) {
					if (!TextUtils.isEmpty(noContents)) {
						v.setHoverPopupType(2);
						HoverPopupWindow hpw = v.getHoverPopupWindow();
						hpw.setContent(contents);
						v.setOnHoverListener(new View.OnHoverListener() { 
							public boolean onHover(View view, MotionEvent event) {
								DrawerLayout drawer = (DrawerLayout) ((Activity)mContext).findViewById(R.id.drawer_layout);
								boolean isDrawerOpen = (drawer != null && drawer.isDrawerOpen(Gravity.LEFT));
								return isDrawerOpen;
							}
						});
					}
				}
			}
			
			private void setHoverPopupThumb(View v, String filePath) {
				// Sets an image hover popup (type 3) that shows the memo's thumbnail file,
				// centered. The popup gets no content while the drawer is open.
				if (Utils.HAVE_SEC_CUSTOM_HOVER_API && v.getHoverPopupWindow() != null) {
					final View hoverView = View.inflate(v.getContext(), R.layout.memo_list_hover_popup, null);
					ImageView hoverImage = (ImageView) hoverView.findViewById(R.id.memo_list_hover_image);
					if (!TextUtils.isEmpty(filePath)) {
						imageLoader.loadImage(filePath, hoverImage);
					}
					v.setHoverPopupType(3);
					v.getHoverPopupWindow().setHoverPopupListener(new HoverPopupWindow.HoverPopupListener() {
						public boolean onSetContentView(View view, HoverPopupWindow hpw) {
							hpw.setPopupGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
							DrawerLayout drawer = (DrawerLayout) ((Activity)mContext).findViewById(R.id.drawer_layout);
							hpw.setContent(drawer != null && drawer.isDrawerOpen(Gravity.LEFT) ? null : hoverView);
							return true;
						}
					});
				}
			}

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				final LayoutInflater inflater = LayoutInflater.from(context);
				View v;
			  if(Utils.isFonbletHD())
				 v = inflater.inflate(R.layout.memo_list_item_fonblet_hd, parent, false);
			  else
			     v = inflater.inflate(R.layout.memo_list_item, parent, false);
			    ListItemTag.setTag(v);
			  return v;
			}


			public void toggleSelection(int position) {
				// Flips one position between selected and not selected.
				Logger.d(TAG, "onLoaderReset");
				selectView(position, !mSelectedItemsIds.get(position));
			}

			public void removeSelection() {
				// Clears every selected position and redraws the rows.
				mSelectedItemsIds.clear();
				notifyDataSetChanged();
			}

			public void selectView(int position, boolean value) {
				// Unselecting removes the key instead of storing false, so size() counts only
				// selected positions; onItemCheckedStateChanged relies on this.
				if (value) {
					mSelectedItemsIds.put(position, value);
				} else {
					mSelectedItemsIds.delete(position);
				}

			}

			public SparseBooleanArray getSelectedIds() {
				return mSelectedItemsIds;
			}

			public void removeDeletedMemoCache() {
				// For each deleted memo id, looks up the thumbnail path recorded while binding and
				// asks for that cache entry to be dropped. Ids never bound have no path and are
				// skipped.
				Logger.d(TAG, "doCacheDelete");

				if(getActivity() != null && !getActivity().isFinishing() && mIDsForCacheDelete != null) {
					for(int i=0; i < mIDsForCacheDelete.size(); i++){
						String path = null;

						int id = mIDsForCacheDelete.get(i);

						if (id > -1) {
							path = mAllThumbHash.get(id);
						}

						if(path != null){
							doCacheDelete(path);
						}
					}
				}
			}

			public void doCacheDelete(String data) {
				// The cache update is a broadcast carrying the path. It is skipped when the
				// activity is finishing or the loader has been released.
				Logger.d(TAG, "doCacheDelete");

				if(getActivity() == null || getActivity().isFinishing() || imageLoader == null) {
					return;
				}
				Intent i = new Intent();
				i.setAction("com.samsung.android.app.memo.UPDATE_THUMB_IMAGE");
				i.putExtra("_data", data);
				getActivity().sendBroadcast(i);
			}
		}

	public void isSearchFocusNeeded(boolean val) {
		isSearchFocusNeed = val;
		}

	public boolean isSearchMode() {
		return mIsSearchRequested;
	}

	/**
	 * Runs the multi-select action mode: it builds its menu and select-all bar, toggles selections
	 * and performs move, delete, share, print or the multi-pick send. isActionmodeStarted marks
	 * the first check event after the mode starts, so that event plays no click sound.
	 */
	private final class ActionModeCallback implements AbsListView.MultiChoiceModeListener, PopupList.OnPopupItemClickListener, View.OnClickListener {

		private View mMultiSelectActionBarView;
		public SelectAllActionBar mSelectionMenu;
		public CheckBox mSelectAllCheckBox;
		private boolean isActionmodeStarted = false;
		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			boolean bRet = true;

			isActionmodeStarted = false;
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		    SharedPreferences.Editor editor = pref.edit();

			switch (item.getItemId()) {
				case R.id.mitem_move_action_mode:
					showCategoryMoveDialog();
				break;
				case R.id.mitem_delete_action_mode:
					// In PICK_MULTIPLE the delete item sends the selection instead of deleting it.
					// Example: with a limit of 100 and 101 memos selected, a toast shows the limit
					// and nothing is sent.
					if (mMenuType == ActionModeStyle.PICK_MULTIPLE) {
							if (getSelectedMemoIds().size() > mSelectLimit) {
								Toast.makeText(mActivity,
									String.format(getResources().getString(R.string.ss_the_maximum_number_of_files_that_can_be_shared_msg), mSelectLimit),
									Toast.LENGTH_SHORT).show();
							bRet = false;
						} else {
							shareOnSConnect = new shareOnSConnectTask(getActivity());
							shareOnSConnect.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
                        } else {
                        // The selected ids are kept so their thumbnails can be dropped once the
                        // undo bar commits the deletion.
                        if (mIDsForCacheDelete != null ) {  // remember the deleted ids for thumbnail cache removal
                    	   mIDsForCacheDelete.clear();
                    	   mIDsForCacheDelete = getSelectedMemoIds();
                    	} 
                        deletingMemos(getSelectedMemoIds());
                        
						mode.finish();

						if(mAbsListView != null){
							mAbsListView.requestFocus();
					}
                    }

				break;
				case R.id.mitem_share_action_mode:
					Utils.isFromshare = 1 ;
					// Share needs storage permission first. The request uses code 2 with
					// isFromshare set to 1, so onRequestPermissionsResult repeats the share. After
					// the first request, a false rationale shows the settings dialog instead.
					if (mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
						if (pref.getBoolean("storageCheckFirstTime", false)
								&& !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							Utils.showGoToPermissionDialog(getActivity(),
									2,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
						}else {
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},2);
						}
						editor.putBoolean("storageCheckFirstTime", true);
						editor.commit();
					}else {
						currentTouchTime = System.currentTimeMillis();

						if(currentTouchTime - mLastMemoOpenClickTime > TOUCH_TIME_MENU_ITEM) {
							shareMemos(getSelectedMemoIds());
						}

						mLastMemoOpenClickTime = System.currentTimeMillis();
						// The mode closes 300 ms after the share starts rather than at once.
						Handler finishHandler = new Handler();
						finishHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
							mode.finish();
							}
						}, DELAY_TIME_MODE_FINISH);
					}
				break;
				case R.id.mitem_print_action_mode:
					// Print also uses code 2 but sets isFromshare to 0, so a granted permission
					// repeats print instead of share.
					Utils.isFromshare = 0 ;
					if (mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},2);
						if (pref.getBoolean("storageCheckFirstTime", false)) {
							if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								Utils.showGoToPermissionDialog(getActivity(),
										2,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
							}
						}
						editor.putBoolean("storageCheckFirstTime", true);
						editor.commit();
					}else {

						long currentTouchTime = System.currentTimeMillis();

						if(currentTouchTime - mLastMemoOpenClickTime > TOUCH_TIME_MENU_ITEM) {
							printMemos(getSelectedMemoIds());
						}

						mLastMemoOpenClickTime = System.currentTimeMillis();

						Handler finishHandler1 = new Handler();
							finishHandler1.postDelayed(new Runnable() {

								@Override
								public void run() {
									mode.finish();

								}
							}, DELAY_TIME_MODE_FINISH);
						}

					break;
				default:
					bRet = false;
				break;
			}

			return bRet;
		}

		private void showCategoryMoveDialog() {
			// The dialog gets its own copy of the ids, so changes to the selection while it is
			// open do not affect the move.
			ArrayList<Integer> mIDsForMove = new ArrayList<Integer>();

			mIDsForMove.addAll(getSelectedMemoIds());

			mCategoryMoveDialog = (CategoryMoveDialog) CategoryMoveDialog.newInstance(mIDsForMove, mStrCategoryUUID);
			mCategoryMoveDialog.show(getFragmentManager(), "dialog");
		}

		private void printMemos(List<Integer> listIDs) {

		// The ids are passed to the print task as an Integer array of task parameters.
		Integer[] mSelectedMemoIds = listIDs.toArray(new Integer[0]);
				AsyncPrintTask asyncTask = new AsyncPrintTask(getActivity(), true, listIDs.size(), null);
				if (asyncTask != null) {
					asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mSelectedMemoIds);
				}
		}

		private void shareMemos(List<Integer> listIDs) {
			// Only the first id is shared; updateSelectionMenu shows the share item only when
			// exactly one memo is selected. The share carries plain text, HTML, image attachments,
			// an optional voice attachment and the title as subject, or no subject when the title
			// is empty.
			if (com.samsung.android.app.memo.util.Utils.checkLowMemory()) {
				Utils.showToast(mActivity, R.string.ss_unable_to_create_memo_not_enough_memory);
			} else {


					if (listIDs.size() > 0) {
						MemoShare m;

						long id = listIDs.get(0).intValue();
						String titleForTextPlain = getTitle(id);
						String stripcontent = getText(id);
						String content = stripcontent;
						m = new MemoShare(getActivity());
						m.setText(content);
						m.setHtmlText(getHtmlContent(id));
						m.setImageAttachmentList(getImageUriList(id));
						Uri voiceUri = getVoiceUri(id);
						if (voiceUri != null && !voiceUri.equals(Uri.EMPTY)) {
							Uri voiceUriToSend = Uri.withAppendedPath(MemoContract.BASE_URI_FILE, voiceUri.toString());
							m.setVoiceAttachment(voiceUriToSend);
						}
						m.setTitle(getActivity().getText(R.string.share_via).toString());
						m.setSubject(titleForTextPlain.equals("") ? null : titleForTextPlain);

						MemoShare.MemoShareTask shareTask = m.new MemoShareTask(getActivity(), id);
						shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

			}
		}

		public ArrayList<Integer> getSelectedMemoIds() {
			// Turns selected positions into memo ids, from the highest position down, skipping the
			// dummy position and false entries. Example: keys {-1, 2, 4} give [id4, id2].
			SparseBooleanArray selected = mAdapter.getSelectedIds();
			ArrayList<Integer> selectedMemoIds = new ArrayList<Integer>();
			for (int i = selected.size() - 1; i >= 0; i--) {
				// skip the dummy position used to start the action mode
				if (selected.valueAt(i) && selected.keyAt(i) != sDummyItemPosition) {
					selectedMemoIds.add((int) mAdapter.getItemId(selected.keyAt(i)));
				}
			}
			return selectedMemoIds;
		}


		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			Logger.d(TAG,  "onCreateActionMode ");
			   if (Utils.HAVE_SLOOKBEZELINTERACTION_API) {
				initSConnect(getActivity());
				if (mBezelManager != null) {
					mBezelManager.registerListener(mListener);
				}
			}
			if (!Utils.isTablet()) {
				getActivity().setTheme(R.style.theme_action_mode_default);
			}

			mActionMode = mode;
			mIsActionmode = true;
			mIsCheckBoxMode = true;
			isActionmodeStarted = true;
			mFabButton.setVisibility(View.INVISIBLE);

			hideUndoBar();
			if(Utils.isKnoxMode() || Utils.IS_RUNNING_UNDER_KNOX || Utils.isUPSM() == 1) {
				if(mMenuType == ActionModeStyle.DELETE) {
					mode.getMenuInflater().inflate(R.menu.memo_list_delete_mode, menu);
				}
				else {
					mode.getMenuInflater().inflate(R.menu.memo_list_knox_mode, menu);
				}
			}
			else {
				if(mMenuType == ActionModeStyle.DELETE || mMenuType == ActionModeStyle.PICK_MULTIPLE) {
					mode.getMenuInflater().inflate(R.menu.memo_list_delete_mode, menu);
				}
				else {
					mode.getMenuInflater().inflate(R.menu.memo_list_selection_mode, menu);
				}
			}

			mMenuShareVia = menu.findItem(R.id.mitem_share_action_mode);
			mMenuMove = menu.findItem(R.id.mitem_move_action_mode);
			mMenuDeleteButton = menu.findItem(R.id.mitem_delete_action_mode);
		    mMenuPrint = menu.findItem(R.id.mitem_print_action_mode);

			mFragmentAction.setDrawerLock(true);
			mMenuSelectionMode = menu;

			mMultiSelectActionBarView = LayoutInflater.from(getActivity())
					.inflate(R.layout.contextual_actionbar_spinner_view, null);

			mSelectAllCheckBox = (CheckBox) mMultiSelectActionBarView
					.findViewById(R.id.select_all_checkbox);

			if (mSelectAllCheckBox != null) {
				mSelectAllCheckBox.setButtonTintList(getResources().getColorStateList(R.color.select_all_check_box_color_off));
				// The checkbox tint follows its state, and accessibility users hear the change
				// only while the box has accessibility focus.
				mSelectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if (mSelectAllCheckBox.isAccessibilityFocused()) {
									if (isChecked) {
										mSelectAllCheckBox.announceForAccessibility(getActivity().getResources().getString(R.string.selected_tts));
									} else {
										mSelectAllCheckBox.announceForAccessibility(getActivity().getResources().getString(R.string.not_selected));
									}
								}
								mSelectAllCheckBox.setButtonTintList(getResources().getColorStateList(isChecked ? R.color.select_all_check_box_color_on : R.color.select_all_check_box_color_off));
							}
				});
			}
			mSelectionMenu = new SelectAllActionBar(
					getActivity(),
					(LinearLayout) mMultiSelectActionBarView.findViewById(R.id.select_all_layout),
					(TextView) mMultiSelectActionBarView.findViewById(R.id.select_all_text),
					mSelectAllCheckBox);
			updateSelectionMenu();

			mode.setCustomView(mMultiSelectActionBarView);

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			Logger.d(TAG,  "onDestroyActionMode ");
			if(mMenuType == ActionModeStyle.PICK_MULTIPLE) {
				getActivity().finish();
			}
			if (Utils.HAVE_SLOOKBEZELINTERACTION_API) {
			if (mBezelManager != null) {
				mBezelManager.unregisterListener(mListener);
				mBezelManager = null;
			}
		    }
			if (mCategoryMoveDialog != null && !getActivity().isDestroyed()) {
				try {
					mCategoryMoveDialog.dismiss();
				} catch (IllegalStateException e) {
					Logger.e(TAG, "onDestroyActionMode", e);
				}
			}
			if (mCategoryMoveDialog != null && mCategoryMoveDialog.getCategoryNamingDialog() != null && !getActivity().isDestroyed()) {
				try {
					mCategoryMoveDialog.getCategoryNamingDialog().dismiss();
				} catch (IllegalStateException e) {
					Logger.e(TAG, "onDestroyActionMode", e);
				}
			}

			mIsCheckBoxMode = false;
			mIsActionmode = false;
			isActionmodeStarted = false;
			mFabButton.setVisibility(View.VISIBLE);

			if (!Utils.isTModel() && !Utils.isTablet()) {
				getActivity().setTheme(R.style.theme_default);
			}
			mAdapter.removeSelection();

			mFragmentAction.setDrawerLock(false);
			if(!Utils.isTModel() && !Utils.isTablet()) {
				mSelectAllLayout.setVisibility(View.GONE);
			}

				mMenuType = ActionModeStyle.NORMAL;


			if (mMenuSearch != null && mMenuSearch.isActionViewExpanded()){
				mMenuSearch.collapseActionView();
			}
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			Logger.d(TAG, "onPrepareActionMode ");
			updateSelectionMenu();

			return true;
		}



		/**
		 * Handles the delayed select-all and unselect-all requests. It selects or clears positions
		 * 0 to count-1 directly in the adapter, without going through the list's checked state.
		 * The item group is shown or hidden together with the selection, except in DELETE style.
		 */
		public final Handler mMessageHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
					case SELECT_ALL:
						mIsSelectAll = true;
						int count = mAbsListView.getCount();
						for (int i = 0; i < count; i++) {
							mAdapter.selectView(i, true);
						}
						mIsSelectAll = false;

						if(mMenuType != ActionModeStyle.DELETE){
							mMenuSelectionMode.setGroupVisible(0, true);
						}

						updateSelectionMenu();
					break;
					case UNSELECT_ALL:
						mIsSelectAll = true;
						count = mAbsListView.getCount();
						for (int i = 0; i < count; i++) {
							mAdapter.selectView(i, false);
						}
						mIsSelectAll = false;

						updateSelectionMenu();

						if(mMenuType != ActionModeStyle.DELETE){
							mMenuSelectionMode.setGroupVisible(0, false);
						}
					break;
					default:
					break;
				}
			}
		};



	@Override
	public void onClick(View arg0) {

	}

	@Override
    public void onItemCheckedStateChanged(ActionMode mode, final int position,
            long id, final boolean checked) {
		Logger.d(TAG, "onItemCheckedStateChanged ");

		if (position >= 0 && mIsSelectAll == false && (!isActionmodeStarted)) {
			if (System.currentTimeMillis() - mLastClickTime < 200) { // short double tap
				mAbsListView.setSoundEffectsEnabled(false);
			} else {
				mAbsListView.setSoundEffectsEnabled(true);
				mAbsListView.playSoundEffect(android.view.SoundEffectConstants.CLICK);
			}
			View tmpView = mAbsListView.getChildAt(position);
			if (tmpView != null && tmpView.isAccessibilityFocused()) {
				tmpView.clearAccessibilityFocus();
				tmpView.requestAccessibilityFocus();
			}
		}

		mLastClickTime = System.currentTimeMillis();

		isActionmodeStarted = false;
        // The toggled position also covers the dummy position -1 when startActionMode checks it.
        mAdapter.toggleSelection(position);

        if(mMenuSelectionMode != null) {
			if(mMenuType != ActionModeStyle.DELETE){
				if(Utils.isTablet()) {
					// The adapter's count includes the dummy entry while the list shows it
					// checked, so one is subtracted. Example: dummy plus one real row gives size
					// 2, which is more than 1, so the group shows.
					mMenuSelectionMode.setGroupVisible(0, mAdapter.getSelectedIds().size() > (((GridView)mAbsListView).isItemChecked(sDummyItemPosition) ? 1 : 0));
				}
				else {
						mMenuSelectionMode.setGroupVisible(0, mAdapter.getSelectedIds().size() > (((ListView)mAbsListView).isItemChecked(sDummyItemPosition) ? 1 : 0));
				}
			}
				if (!mIsSelectAll){
					updateSelectionMenu();
		}
				// keep the dummy position checked while the action mode is running
				if (mIsActionmode && !mAbsListView.isItemChecked(sDummyItemPosition)) {
					// The modal list ends the action mode when no positions are checked, so the
					// dummy stays checked to keep the mode open after the last real row is
					// unchecked.
					mAbsListView.setItemChecked(sDummyItemPosition, true);
	        }
        }
    }

	@Override
	public boolean onPopupItemClick(int itemId) {
		// Select-all and unselect-all are both sent with a delay; returning false leaves the
		// popup's own handling as it is.
		if (itemId == R.id.action_select_all) {
			mMessageHandler.sendEmptyMessageDelayed(SELECT_ALL,DELAY_TIME_SELECT_ALL);
			return false;
			} else {
			mMessageHandler.sendEmptyMessageDelayed(UNSELECT_ALL,DELAY_TIME_SELECT_ALL);
			return false;
		}
		}

		private void updateSelectionMenu() {
			// Share shows only when exactly one memo is selected. Print shows when a print app
			// exists and at least one memo is selected, or when exactly one memo is selected,
			// because && binds tighter than ||. Move shows in NORMAL style when something is
			// selected. Delete shows in DELETE style only when something is selected. The
			// select-all box is checked when every row is selected.
			int count = getSelectedMemoIds().size();
			//share,move
			if(mMenuShareVia != null){
				if(count != 1){
					mMenuShareVia.setVisible(false);
				}
				else{
					mMenuShareVia.setEnabled(true);
					mMenuShareVia.setVisible(true);
				}
				//share,print
				if(mMenuPrint != null){
					mMenuPrint.setVisible(Utils.HAVE_MOBILE_PRINT_APP && count > 0 || count == 1);
				}
			}
			if(mMenuMove != null){
				//move menu
 				if(mMenuType == ActionModeStyle.NORMAL && count > 0){
					mMenuMove.setVisible(true);
				}
			}

			if(mMenuType == ActionModeStyle.DELETE){
				//delete menu
				if(mMenuDeleteButton != null){
	    			mMenuDeleteButton.setVisible(count > 0);
	    		}
			}
			Logger.d(TAG, "count" + count);
			String stateitem = String.format(getResources().getString(R.string.selected),count);
			if (mAdapter.getCount() == 0) {
				mSelectAllCheckBox.setEnabled(false);
				mSelectionMenu.setLayoutEnable(false);
				mSelectAllCheckBox.setButtonTintList(getResources().getColorStateList(R.color.select_all_check_box_color_off_disabled));
				mSelectionMenu.setSelectTextEnable(false);
			} else {
				mSelectionMenu.setLayoutEnable(true);
				mSelectAllCheckBox.setEnabled(true);
				mSelectAllCheckBox.setChecked(count ==  mAdapter.getCount() ? true : false);
				mSelectionMenu.setSelectTextEnable(true);
			}

			mSelectionMenu.setTitle(stateitem);
			// The id snapshot drives the checkboxes in bindView, so the rows are redrawn after it
			// changes.
			mCheckBoxIds = getSelectedMemoIds();

			mAdapter.notifyDataSetChanged();
}

	/**
	 * Custom action bar view: the whole layout toggles select-all. Unselect is sent after 10 ms
	 * and select after 100 ms, and the box state is updated at once so the next tap sees it.
	 */
	public class SelectAllActionBar implements View.OnClickListener {
		private final LinearLayout mLayout;
		private final TextView mTextView;
		private final CheckBox mCheckBox;

		public SelectAllActionBar(Context context, LinearLayout layout,TextView textview,CheckBox checkbox) {
			mLayout = layout;
			mTextView = textview;
			mCheckBox = checkbox;
			mLayout.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (mCheckBox.isChecked()) {
				mCheckBox.setChecked(false);
				mMessageHandler.sendEmptyMessageDelayed(UNSELECT_ALL,10);
				
			} else {

				mMessageHandler.sendEmptyMessageDelayed(SELECT_ALL,DELAY_TIME_SELECT_ALL);
				mCheckBox.setChecked(true);
			}
		}

		public void setTitle(CharSequence title) {
			mTextView.setText(title);
		}

		public void setLayoutEnable(Boolean state) {
			mLayout.setEnabled(state);
		}

		public void setSelectTextEnable(boolean value) {
			// The text color follows the enabled state, since disabling the layout alone does not
			// change the text.
			if (value) {
				mTextView.setTextColor(getResources().getColor(R.color.theme_action_bar_text_style_color));
			} else {
				mTextView.setTextColor(getResources().getColor(R.color.select_all_check_box_color_off_disabled));
			}
		}
		}

	}
		/**
		 * Search field placed in the options menu. Expanding it enters search mode: the category
		 * list is hidden, the drawer locked, the create button hidden and the list reloaded.
		 * Collapsing it reverses this and clears the filter.
		 */
		private class MySearchView extends SearchView {
			public MySearchView(Context context) {
				super(context);
			}

			private void setSearchViewPadding(){
				int left = (int)getActivity().getResources().getDimension(R.dimen.memo_list_search_margin_left);
				int top = (int)getActivity().getResources().getDimension(R.dimen.memo_list_search_margin_top);
				int right = (int)getActivity().getResources().getDimension(R.dimen.memo_list_search_margin_right);
				int bottom = (int)getActivity().getResources().getDimension(R.dimen.memo_list_search_margin_bottom);

				setPadding(left, top, right, bottom);
			}

			@Override
			public boolean performLongClick() {
				// Long presses go to the query text field, so its own long-press handling runs;
				// Ctrl+A in onKeyUp uses this.
				return mQueryTextView.performLongClick();
			}

			@Override
			public void onActionViewExpanded() {
				mIsSearchRequested = true;
				mFragmentAction.hideCategoryList();
				mFragmentAction.setDrawerLock(true);

				mFabButton.setVisibility(View.INVISIBLE);

				reloadedCursor();

				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}

				if (!Utils.isTablet()) {
					setSearchViewPadding();
				}

				super.onActionViewExpanded();
			}

			@Override
			public void onActionViewCollapsed() {
				// Picker screens return to single choice and the others to modal multi-choice,
				// after search turned choice mode off.
				if (getActivity() instanceof ExternalPicker || mIsWidgetPick || mMenuType == ActionModeStyle.PICK_ONE) {
					mAbsListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
				} else {
					mAbsListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
				}

				mIsSearchRequested = false;
				// The query is replaced without submitting, and the filter is cleared after that
				// so the reload below shows the full list.
				setQuery(" ", false);

				mFragmentAction.setDrawerLock(false);
				mFragmentAction.showCategoryList();

				mStrCurFilter = null;
				mFabButton.setVisibility(View.VISIBLE);

				Handler expandHandler = new Handler();
				expandHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (getActivity() != null) {
						if (mMenuSearch != null && !mMenuSearch.isActionViewExpanded()) {
							getActivity().invalidateOptionsMenu();
						}
					}
				}   
			}, DELAY_TIME_MENU_SEARCH);




				reloadedCursor();

				// Tells onResume to scroll back to the top the next time it runs.
				mIsMemoSearched = true;

				super.onActionViewCollapsed();
			}
		}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Key-down is not consumed; shortcuts act on key-up.
		return false;
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
	    switch(keyCode) {
        case KeyEvent.KEYCODE_A:
            	if (mMenuType!=null && (mMenuType==ActionModeStyle.PICK_MULTIPLE || mMenuType==ActionModeStyle.DELETE)){
                    return true;
                } else {
                    if(keyEvent.isCtrlPressed()) {
                        mSearchView.performLongClick();
                        return true;
                    }
                }
            break;
		case KeyEvent.KEYCODE_NUMPAD_ENTER:
			// replace the last character of the query with a space
			if (mMenuSearch != null && mMenuSearch.isActionViewExpanded() && mSearchView != null && !mSearchView.isIconified()){
				String queryString= mSearchView.getQuery().toString();
				if (queryString!=null && queryString.length()>0){
					queryString=queryString.substring(0, queryString.length()-1)+" ";
				}else{
					queryString=" ";
				}
				mSearchView.setQuery(queryString, false);
				mSearchView.requestFocus();
				return true;

			}
			break;
		case KeyEvent.KEYCODE_N:
                    	 if(keyEvent.isCtrlPressed()) {
                             if(Utils.checkLowMemory()) {
                                 Utils.showToast(mActivity, R.string.ss_unable_to_create_memo_not_enough_memory);
                                 return true;
                             } else {
                 mFragmentAction.openContent(-1L, mStrCategoryUUID, true);
                                 return true;
                             }

			}
            break;
        case KeyEvent.KEYCODE_F:
            	if (mMenuType!=null && (mMenuType==ActionModeStyle.PICK_MULTIPLE || mMenuType==ActionModeStyle.DELETE)){
           	         return true;
           	       } else {
		if(keyEvent.isCtrlPressed()) {
		    mMenuSearch.expandActionView();
                    mSearchView.requestFocus();
                    return true;
		}
            	 }
            break;

			default:
            break;
        }
	    return false;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent keyEvent) {
	    return false;
	}

	private void savePreferences() {
		// Stores the current category, resets the changed flag and writes asynchronously with
		// apply. Nothing is stored once the fragment is detached.
		if (getActivity() != null) {
			SharedPreferences pref = getActivity().getSharedPreferences(
					PREF_CATEGORY, 0);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(KEY_CATEGORY_UUID, mStrCategoryUUID);
			editor.putString(KEY_CATEGORY_TITLE, mStrCategoryTitle);
			editor.putBoolean(KEY_IS_CATEGORY_CHANGE, false);
            editor.putInt(KEY_CATEGORY_TYPE, mCategoryType);
			editor.apply();
		}
	}

	private void loadPreferences() {
        // Reads back the stored category, the changed flag and the type, with defaults "", false
        // and 0 (CATEGORY_NONE). It needs an attached activity.
        SharedPreferences pref = getActivity().getSharedPreferences(
                PREF_CATEGORY, 0);

		mStrCategoryUUID = pref.getString(KEY_CATEGORY_UUID, "");
		mIsCategoryChanged = pref.getBoolean(KEY_IS_CATEGORY_CHANGE, false);
		// keep the current title when no title is stored
		if (!TextUtils.isEmpty(pref.getString(KEY_CATEGORY_TITLE, ""))) {
			// The stored title replaces the current one only when it is not empty.
			mStrCategoryTitle = pref.getString(KEY_CATEGORY_TITLE, "");
		}
        mCategoryType = pref.getInt(KEY_CATEGORY_TYPE, 0);

        Logger.d(TAG, "UUID : : " + mStrCategoryUUID + "    Title: : " + mStrCategoryTitle);
    }
}
