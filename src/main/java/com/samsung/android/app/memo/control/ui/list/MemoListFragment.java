package com.samsung.android.app.memo.control.ui.list;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Interpolator;
import android.view.animation.interpolator.SineInOut33;
import android.view.animation.interpolator.SineInOut70;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ListPopupWindow;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.OnEventListener;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.sync.ImageLoader;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.editor.MemoKeyEventCallback;
import com.samsung.android.quickconnect.QuickConnectManager;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;
import com.sec.android.touchwiz.animator.TwAddDeleteListAnimator;
import com.sec.android.touchwiz.widget.TwAbsListView;
import com.sec.android.touchwiz.widget.TwListView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment that shows the list of memos.
 */
public class MemoListFragment extends Fragment implements View.OnClickListener, SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, LoaderManager.LoaderCallbacks<Cursor>, MemoKeyEventCallback {
    private static final String TAG = "MemoListFragment";
    private static final String MEMO_PICK_TITLE = "memo_pick_title";
    private static final String MEMO_PICK_CONTENTS = "memo_pick_contents";
    private static final String MEMO_PICK_CONTENTS_WITH_TAG = "memo_pick_contents_with_tag";
    private static final String MEMO_PICK_ID = "memo_pick_id";
    private static final String MEMO_PICK_VOICE_URI = "memo_pick_voice_uri";
    private static final String MEMO_PICK_DATE_TIME = "memo_pick_date_time";
    private static final String MORE_ACTIONS_PACKAGE_NAME = "more_actions_package_name";
    public static final String KEY_IS_CATEGORY_CHANGE = "MemoListFragment_is_category_change";
    public static final String KEY_CATEGORY_TYPE = "MemoListFragment_category_type";
    public static final String KEY_CATEGORY_IDX = "MemoListFragment_category_idx";
    public static final String KEY_CATEGORY_TITLE = "MemoListFragment_category_title";
    public static final String KEY_CATEGORY_CHOOSER_TYPE = "MemoListFragment_category_chooser_type";
    public static final String KEY_CATEGORY_UUID = "MemoListFragment_category_uuid";
    public static final String PREF_CATEGORY = "MemoListFragment_category_pref";
    /**
     * All three list-element values are in milliseconds.
     */
    protected static final long mDuration = 300;
    private static final String INTENT_FONT_SIZE_CHANGED = "com.samsung.settings.FONT_SIZE_CHANGED";
    private static final String INTENT_DELETE_TO_CALL = "com.android.server.telecom.action.DELETETOCALL";
    private static final String ACTION_SEND_CALL_MEMO_LIST_UUID = "memo_list_uuid";
    private static final String MEMO_PKG_NAME = "com.samsung.android.app.memo";
    private static Interpolator SINE_IN_OUT_70 = new SineInOut70();
    private static Interpolator SINE_IN_OUT_33 = new SineInOut33();
    private ListCursorAdapter mAdapter;
    private CustomSpinnerAdapter mCategoryListAdapter;
    // CATEGORY_TYPE: ---------------------------------------------------------
    public static final int CATEGORY_ALL = 0;
    public static final int CATEGORY_FAVORITE = 1;
    public static final int CATEGORY_NONE = 2;
    public static final int CATEGORY_OTHER = 3;
    public static final int CATEGORY_CHOOSER_MOVE = 4;
    public static final int CATEGORY_CHOOSER_SELECT = 5;
    public static int mCategoryType;
    public static int tempCategoryType;
    // ------------------------------------------------------------------------
    // CATEGORY_IDX: ----------------------------------------------------------
    public static final int ID_CATEGORY_ALL = -1;
    public static final int ID_CATEGORY_FAVORITE_WITH_DIVIDER = -2;
    public static final int ID_CATEGORY_FAVORITE_WITHOUT_DIVIDER = -3;
    public static final int ID_CATEGORY_NONE = -4;
    // ------------------------------------------------------------------------
    public static Session sessions;

    private QuickConnectManager mQuickConnectManager = null;
    private QuickConnectManager.QuickConnectListener mListener = null;
    ProgressDialog mProgress = null;

    public static final String EXTRA_KEY_FROM_MEMO_TASK = "from_memo_task";
    public static final String EXTRA_KEY_FROM_MEMO = "from_memo";
    private static final String SELECTION = "isDeleted IS 0";
    private static final String CATEGORY_SELECTION = SELECTION;
    public static final String CHECKED_PATTERN = "<CHECK state=true>";
    public static final String UNCHECKED_PATTERN = "<CHECK state=false>";
    public static final String CHECKED_PATTERN_END = "</CHECK>";
    public static final String UNCHECKED_PATTERN_END = "</CHECK>";

    public static final String ACTION_UPDATE_SELECTED = "com.samsung.android.widget.memo.UPDATE_SELECTED_WIDGET";
    private final int MEMO_MOVE_COUNT = 1;
    private boolean mIsWidgetPick = false;
    protected Activity mActivity;
    private static final int sDummyItemPosition = -1;
    private View mMultiSelectActionBarView;
    private View mSpinnerActionBarView;
    // UIs
    private TwListView mAbsListView;
    private int mSelectedPosition;
    private String mStrCurFilter;
    public SelectAllActionBar mSelectionMenu = null;
    public ActionMode mActionMode;
    public Toolbar mActionModeToolbar;
    public Toolbar mToolbar;
    protected ViewGroup mSelectAllLayout;
    protected ViewStub mListSelectAllStub;
    private View mFabButton;
    protected MySearchView mSearchView;
    // For multi select action bar.
    public CheckBox mSelectAllCheckBox;
    private TextView mSelectAllTitleText;
    private static final int LOADER_MEMO_LIST = 1000;
    private static final int LOADER_MEMO_CATEGORY = 2000;
    private String mStrSelection = SELECTION;
    private boolean mIsMemoPick = false;
    private boolean mIsTaskPick = false;
    private boolean mIsFromSearch = false;
    private MenuItem mMenuSelect;
    private MenuItem mMenuDonePick;
    private MenuItem mMenuSearch;
    private MenuItem mMenuShareVia;
    private static final String CATEGORY_ORDERBY = "orderBy ASC";
    private static final String ORDERBY = "lastModifiedAt DESC";
    private boolean memoCountChange = false;
    private int madapter_count = 0;
    private View listIetmView;
    private String mStrBeforeQuery;
    private String mStrQuery;
    private TextView mSpinnerText;
    private ListPopupWindow mSpinnerPopupMenu;
    private Menu mMenuSelectionMode;
    private FragmentActionInterface mFragmentAction;
    private Menu mMenu;
    private BroadcastReceiver mFontChangeReceiver;

    public interface OperationCompleteCallback{
        public void ondeleteComplete();
    }

    public enum ActionModeStyle {
        NORMAL, PICK_ONE, PICK_MULTIPLE
    }

    private enum MIME_TYPE {
        IMAGE_ALL, TEXT_PLAIN, AUDIO_ALL, AUDIO_MP4, TEXT_IMAGE_AUDIO, APPLICATION_MEMO, INVALID
    }

    private ArrayList<String> mArrayMemoUUID;
    private boolean isMemosDeleted = false;

    /**
     * Each CID_* index below is a position in this array. Adding, removing or reordering a column
     * means renumbering them. For example, CID_STRIPPED_CONTENT (5) reads the SUBSTR expression,
     * not the raw column.
     */
    private static final String[] PROJECTION = { "_id", "UUID", "lastModifiedAt", "categoryUUID",
            "title", "SUBSTR(strippedContent, 0, 250)", "display_Content", "vrfileUUID", "_data",
            "isDirty", "isFavorite" };

    private static final int CID_ID = 0;
    private static final int CID_UUID = 1;
    private static final int CID_LAST_MODIFIED_AT = 2;
    private static final int CID_CATEGORY_UUID = 3;
    private static final int CID_TITLE = 4;
    private static final int CID_STRIPPED_CONTENT = 5;
    private static final int CID_DISPLAY_CONTENT = 6;
    private static final int CID_VR_FILE_UUID = 7;
    private static final int CID_DATA = 8;
    private static final int CID_DIRTY = 9;
    private static final int CID_FAVORITE = 10;

    /**
     * This indexes CATEGORY_PROJECTION, not PROJECTION, so it reads _display_name and not
     * lastModifiedAt.
     */
    private static final int CID_DISPLAY_NAME = 2;

    /**
     * This is a correlated subquery on category.UUID, so it only works in a query on the category
     * table. It counts only memos that are not deleted.
     */
    private static final String PROJECTION_COUNT = "(SELECT COUNT(*) FROM memo WHERE memo.isDeleted IS 0 AND memo.categoryUUID IS category.UUID) AS V_COUNT";

    private static final String[] CATEGORY_PROJECTION = {
            "_id","UUID","_display_name", PROJECTION_COUNT
    };
    private static final int HUGE_FONT_FIRST = 7;
    private static final int HUGE_FONT_SECOND = 8;
    private static final int HUGE_FONT_THIRD = 9;
    private static final int HUGE_FONT_FOURTH = 10;

    /**
     * for checking widget pick mode.
     */
    private long mWidgetID = -1;

    private boolean mIsSelectAll = false;
    private ActionModeStyle mMenuType = ActionModeStyle.NORMAL;
    private boolean mIsActionMode = false;
    boolean mIsCategoryChanged = false;
    private Handler mHandler = new Handler();
    private SparseArray<String> mAllThumbHash = new SparseArray<String>();
    public static long mSelectedID = -1;
    private long lastselectedMemoid;
    boolean mIsNoMemoInflated = false;
    private boolean mIsPause = false;
    private boolean mIsCheckboxShowing = false;
    private long mLastMemoOpenClickTime = 0;
    private boolean mListScrollStarted = false;
    private static final String INTENT_MOBILE_PRINT = "android.intent.action.MOBILE_PRINT_VIA_EASY_SHARE";
    private static BroadcastReceiver mPrintReceiver = null;

    // Search functionality on main list start ------------------------------------
    protected boolean mIsSearchRequested = false;
    private boolean mIsMemoSearched = false;
    private long mLastClickTimeOnContent = 0;
    private long mLastClickSearchTime = 0;
    private long currentSelectedmemoID = -1;
    private final int SEARCHVIEW_ANIMATION_TIME = 360;
    private boolean fromWidget = false;
    private boolean isAnimationStarted = false;
    private boolean mIsDeleteStartedNoAnimation = false;
    /**
     * Starts at SELECT_LIMIT (100). A static final constant may be used here even though it is
     * declared further down.
     */
    private int mSelectLimit = SELECT_LIMIT;
    private boolean mIsEditMode = false;
    private String uuid = "";
    private String title = "";
    private boolean misSharvia = false;
    private ArrayList<Integer> mIDsBeingDeleted;
    private HashMap<Integer, Long> mDragSelectedItems;
    private ArrayList<Integer> mPositionsBeingDeleted;
    /**
     * These are Message.what codes for mMessageHandler. They share the value 100 with SELECT_LIMIT
     * only by chance; the two are not related.
     */
    private final int SELECT_ALL = 100;
    private final int UNSELECT_ALL = 200;
    private final int MAX_CHAR_SIZE = 500;
    private final int HOVER_POPUP_MAX_LENGTH = 100;
    private final int DELAY_TIME_MODE_FINISH = 300;
    private final int DELAY_TIME_MENU_SEARCH = 250;
    private final int DELAY_TIME_SELECT_ALL = 100;
    private final int DELAY_TIME_SET_FOCUS = 300;
    private final int DELAY_TIME_DROPDWON_SHOW = 100;
    public static final int SELECT_LIMIT = 100;
    private final int TOUCH_TIME_MENU_ITEM = 500;
    /**
     * This is fixed when the fragment is created: 300 ms in split mode and 700 ms otherwise. A
     * later change of split mode does not change it.
     */
    private final int TOUCH_TIME_OPEN_CONTENT = Utils.getEnableSplitMode() ? 300 : 700;
    private final int SEARCH_COUNT_BODY_LOOP = 300;
    private final int SEARCH_COUNT_TITLE_LOOP = 100;
    // Search functionality on main list end ------------------------------------
    private String mStrCategoryUUID;
    private String mStrCategoryTitle;
    private int mTaskId = -1;

    private boolean mIsLandscape = false;
    private int downX = 0;
    private int downY = 0;
    private boolean isAnimationRunning = true;

    private InputMethodManager Imm;
    private List<Integer> lastSelectedIds;
    private TwAbsListView.MultiChoiceModeListener mActionModeCallback;
    private Cursor mAddCursor;
    TwAddDeleteListAnimator mAddDeleteListAnimator;
    ArrayList<Integer> mCategoryMoveIDs;
    private ArrayList<Integer> mCheckBoxIds;
    private AlertDialog mDeleteDialog;
    public ImageLoader mImageLoader;
    private SparseBooleanArray mSelectedItemsIds;
    private ArrayList<Integer> mTempPrintIds;
    private MIME_TYPE mimeType;
    private int moveDownX;
    private int moveDownY;
    private SMultiWindowActivity multiWindowActivity;
    private ShareOnSConnectTask shareOnSConnect;
    private final long ANIMATION_TIMER_SHOW = 385L;
    private final long ANIMATION_TIMER_HIDE = Utils.getInteger(R.integer.selectall_animation_hide_duration);
    private OnEventListener mComposerCloseListener = null;
    private boolean isSearchFocusNeed = true;

    // Minimizes the soft keyboard of the search view on USA models.
    private Runnable mMinimiseRunnable = new Runnable() {
        @Override
        public void run() {
            // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService("input_method");
            // The keyboard is minimized only on USA models and only while an input method is
            // active.
            if (imm != null && Features.IsUSAModel() && imm.isActive()) {
                imm.minimizeSoftInput(mSearchView.getWindowToken(), 22);
            }
        }
    };

    /**
     * The delete animation calls this when it finishes. It records the removed ids, refreshes the
     * list and, if needed, moves the split-view selection.
     */
    OperationCompleteCallback mCallback = new OperationCompleteCallback(){

        @Override
        public void ondeleteComplete() {
            // Copy the ids out before anything else: mIDsBeingDeleted is cleared at the end of
            // this method, and mDeletedIds keeps the set that was just removed.
            mDeletedIds = new ArrayList<Integer>();
            mDeletedIds.addAll(mIDsBeingDeleted);
            isMemosDeleted = true;
            Utils.isLoadingDeletedMemoEnabled = true;
            // The animator is told the delete finished before the adapter gets a new cursor. The
            // swap is posted 5 ms later, so it runs after this callback has returned.
            mAddDeleteListAnimator.deleteFromAdapterCompleted();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.swapCursor(query());
                    mAdapter.notifyDataSetChanged();
                }
            }, 5);

            mPositionsBeingDeleted.clear();
            // The deleted ids are unboxed for the comparison with the long mSelectedID. The loop
            // stops at the first match because only one memo can be the selected one, so the split
            // view is updated at most once.
            for (Integer selectedID : mIDsBeingDeleted) {
                // Check if the deleted memo was selected and update it.
                if (mSelectedID == selectedID) {
                    updateSplitViewSelectedMemo();
                    break;
                }
            }
            mIDsBeingDeleted.clear();
        }
    };
    private ArrayList<Integer> mDeletedIds;
    public static boolean RUN_NEW_ITEM_ADD_ANIMATION = false;

    // Shows a toast when the input exceeds the maximum length.
    public InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(MAX_CHAR_SIZE) {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // LengthFilter returns null when the edit fits within MAX_CHAR_SIZE (500) characters.
            // A non-null result means the input was cut, so the toast shows only when something
            // was dropped.
            CharSequence rst = super.filter(source, start, end, dest, dstart, dend);
            if (rst != null) {
                Utils.showToast(getActivity(), R.string.ss_maximum_number_of_characters_exceeded);
            }
            return rst;
        }
    };

    public InputFilter inputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Returning null from an InputFilter keeps the typed text unchanged, so this filter
            // lets everything through.
            return null;
        }
    };

    // Selects or unselects every item of the list.
    public final Handler mMessageHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // Messages can arrive after the fragment is detached, so nothing is touched unless it
            // is still added.
            if (isAdded()) {
                int itemCount;
                switch (msg.what) {
                    case SELECT_ALL:
                        // mIsSelectAll is true only while the loop runs. The selection menu is
                        // updated once, after the flag is cleared again, not once per item.
                        mIsSelectAll = true;
                        itemCount = getListCount();
                        for (int i = 0; i < itemCount; i++) {
                            mAdapter.selectView(i, true);
                        }
                        mIsSelectAll = false;
                        mMenuSelectionMode.setGroupVisible(0, true);
                        updateSelectionMenu();
                        break;
                    case UNSELECT_ALL:
                        mIsSelectAll = true;
                        itemCount = mAbsListView.getCount();
                        for (int i = 0; i < itemCount; i++) {
                            mAdapter.selectView(i, false);
                        }
                        mIsSelectAll = false;
                        updateSelectionMenu();
                        mMenuSelectionMode.setGroupVisible(0, false);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Sets the supplied close listener to the MemoList.
     * 
     * @param onComposerClose
     *            - listener instance
     */
    public void setOnCloseListener(OnEventListener onComposerClose) {
        mComposerCloseListener = onComposerClose;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onAttach(android.app.Activity)
     * Attaching the host activity to this fragment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;

        try {
            // The host activity must implement FragmentActionInterface. If it does not, attaching
            // fails with IllegalArgumentException instead of a ClassCastException later on.
            mFragmentAction = (FragmentActionInterface) activity;
        } catch (ClassCastException e) {
            Logger.e(TAG, "onAttach", e);
            throw new IllegalArgumentException(activity.toString()
                    + " must implement MemoListActionListener", e);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     * Retains the instance and stores the current orientation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields across configuration changes, and onCreate is not
        // called again for it. The orientation stored here is therefore the one at first creation.
        setRetainInstance(true);
        mIsLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     * android.os.Bundle)
     * Creating the View Part:
     *     Creating the View .
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preferences are loaded before the layout is inflated and initView runs.
        loadPreferences();

        int resid;

        // The novel layout is used only when that feature is in production. Otherwise the standard
        // memo_list layout is used.
        if (Features.isNovelInProduction()) {
            resid = R.layout.memo_list_novel;
        } else {
            resid = R.layout.memo_list;
        }

        View v = inflater.inflate(resid, container, false);

        initView(v);

        return v;
    }
}
