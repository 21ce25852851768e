/*
 * Runs the memo list screen: a fragment that loads memos and categories through two cursor
 * loaders, shows them in a list with press animations and a category drop-down in the toolbar, and
 * lets the user search, multi-select, delete, move, share or pick memos. Loader results go to
 * ListCursorAdapter for memos and to CustomSpinnerAdapter for categories. The chosen category is
 * written to shared preferences, so savePreferences and loadPreferences keep it across pauses and
 * across other screens. The selection is a SparseBooleanArray of row positions held through the
 * adapter, and ActionModeCallback, the select-all handler and the delete, share, print and move
 * paths all read it. Pick modes, set from the host intent or through setActionModeStyle, replace
 * the tap handler and narrow the loader selection. Many UI steps are posted on handlers with short
 * delays so they run after layout, animation or mode changes.
 */
package com.samsung.android.app.memo.control.ui.list;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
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
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.interpolator.SineInOut33;
import android.view.animation.interpolator.SineInOut70;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.ContentFragmentData;
import com.samsung.android.app.memo.ExternalPicker;
import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.MemoApp;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.common.OnEventListener;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.common.SplitManager;
import com.samsung.android.app.memo.control.core.print.AsyncPrintTask;
import com.samsung.android.app.memo.control.core.share.MemoShare;
import com.samsung.android.app.memo.control.core.share.beam.XMLUtills;
import com.samsung.android.app.memo.control.core.sync.FileHelper;
import com.samsung.android.app.memo.control.core.sync.HtmlUtil;
import com.samsung.android.app.memo.control.core.sync.ImageCache;
import com.samsung.android.app.memo.control.core.sync.ImageLoader;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.category.CategoryChooserActivity;
import com.samsung.android.app.memo.control.ui.category.CategoryListFragment;
import com.samsung.android.app.memo.control.ui.category.CategoryManagementActivity;
import com.samsung.android.app.memo.control.ui.editor.MemoContentActivity;
import com.samsung.android.app.memo.control.ui.editor.MemoContentFragment;
import com.samsung.android.app.memo.control.ui.editor.MemoKeyEventCallback;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;
import com.samsung.android.app.memo.view.common.HtmlImageSpan;
import com.samsung.android.app.memo.view.list.CheckBoxSpan;
import com.samsung.android.quickconnect.QuickConnectManager;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;
import com.sec.android.touchwiz.animator.TwAddDeleteListAnimator;
import com.sec.android.touchwiz.widget.TwAbsListView;
import com.sec.android.touchwiz.widget.TwAdapterView;
import com.sec.android.touchwiz.widget.TwListView;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment that shows the list of memos.
 */
// MemoListFragment class will show memo fragments when main screen is loaded.
/**
 * This is the Main Fragment for the LIST and the other view.
 *
 */
public class MemoListFragment extends Fragment implements View.OnClickListener, SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, LoaderManager.LoaderCallbacks<Cursor>, MemoKeyEventCallback {
    private static final String TAG = "MemoListFragment";
    /**
     * Extra keys for a memo pick result; the pick tap handler in handlePickOne writes the same
     * strings as literals, so both places must stay identical.
     */
    private static final String MEMO_PICK_TITLE = "memo_pick_title";
    private static final String MEMO_PICK_CONTENTS = "memo_pick_contents";
    private static final String MEMO_PICK_CONTENTS_WITH_TAG = "memo_pick_contents_with_tag";
    private static final String MEMO_PICK_ID = "memo_pick_id";
    private static final String MEMO_PICK_VOICE_URI = "memo_pick_voice_uri";
    private static final String MEMO_PICK_DATE_TIME = "memo_pick_date_time";
    private static final String MORE_ACTIONS_PACKAGE_NAME = "more_actions_package_name";
    /**
     * Keys inside the preferences file named PREF_CATEGORY; savePreferences, loadPreferences and
     * onLoadFinished spell the same strings out as literals, so these values and those literals
     * must match.
     */
    public static final String KEY_IS_CATEGORY_CHANGE = "MemoListFragment_is_category_change";
    public static final String KEY_CATEGORY_TYPE = "MemoListFragment_category_type";
    public static final String KEY_CATEGORY_IDX = "MemoListFragment_category_idx";
    public static final String KEY_CATEGORY_TITLE = "MemoListFragment_category_title";
    public static final String KEY_CATEGORY_CHOOSER_TYPE = "MemoListFragment_category_chooser_type";
    public static final String KEY_CATEGORY_UUID = "MemoListFragment_category_uuid";
    public static final String PREF_CATEGORY = "MemoListFragment_category_pref";
    protected static final long mDuration = 300;
    /**
     * Broadcast that registerFontChangeReceiver listens for; on receipt the adapter recomputes its
     * title size and the visible rows are redrawn.
     */
    private static final String INTENT_FONT_SIZE_CHANGED = "com.samsung.settings.FONT_SIZE_CHANGED";
    /**
     * Both delete dialogs send this action after a confirmed delete, carrying the deleted memos'
     * UUID list under the key held in ACTION_SEND_CALL_MEMO_LIST_UUID.
     */
    private static final String INTENT_DELETE_TO_CALL = "com.android.server.telecom.action.DELETETOCALL";
    private static final String ACTION_SEND_CALL_MEMO_LIST_UUID = "memo_list_uuid";
    private static final String MEMO_PKG_NAME = "com.samsung.android.app.memo";
    /**
     * Shared easing curves; SINE_IN_OUT_33 drives both list fades of the category drop-down, and
     * the static block further down assigns it a second time.
     */
    private static Interpolator SINE_IN_OUT_70 = new SineInOut70();
    private static Interpolator SINE_IN_OUT_33 = new SineInOut33();
    /**
     * the adapter of listview.
     */
    private ListCursorAdapter mAdapter;
    /**
     * Adapter of the category drop-down popup. onLoadFinished swaps in a MergeCursor made of
     * synthetic Memos and Favorite rows, the loaded categories and, when categories exist, a
     * trailing None row.
     */
    private CustomSpinnerAdapter mCategoryListAdapter;
    // CATEGORY_TYPE: ---------------------------------------------------------
    public static final int CATEGORY_ALL = 0;
    public static final int CATEGORY_FAVORITE = 1;
    public static final int CATEGORY_NONE = 2;
    public static final int CATEGORY_OTHER = 3;
    /**
     * Chooser types passed to CategoryChooserActivity as an extra; both move paths in this class
     * send CATEGORY_CHOOSER_MOVE.
     */
    public static final int CATEGORY_CHOOSER_MOVE = 4;
    public static final int CATEGORY_CHOOSER_SELECT = 5;
    /**
     * Static, so every instance shares one current category type and other classes can read it.
     * While search is open it is forced to CATEGORY_ALL, and the real value waits in
     * tempCategoryType until the search view collapses.
     */
    public static int mCategoryType;
    public static int tempCategoryType;
    // ------------------------------------------------------------------------
    // CATEGORY_IDX: ----------------------------------------------------------
    public static final int ID_CATEGORY_ALL = -1;
    /**
     * Negative _id values of the synthetic drop-down rows built in onLoadFinished. Favorite gets
     * -2 when loaded categories follow it and -3 when there are none; CustomSpinnerAdapter.getView
     * uses -2 to choose the layout with a divider title.
     */
    public static final int ID_CATEGORY_FAVORITE_WITH_DIVIDER = -2;
    public static final int ID_CATEGORY_FAVORITE_WITHOUT_DIVIDER = -3;
    public static final int ID_CATEGORY_NONE = -4;
    // ------------------------------------------------------------------------
    public static Session sessions;

    /**
     * Created in initSConnect each time selection mode starts, registered while the action mode
     * lives, and released when it ends, on pause or on detach.
     */
    private QuickConnectManager mQuickConnectManager = null;
    private QuickConnectManager.QuickConnectListener mListener = null;
    /**
     * Progress dialog shared by ShareOnSConnectTask and AsyncDeleteTask; the field refers to
     * whichever task showed a dialog last.
     */
    ProgressDialog mProgress = null;

    public static final String EXTRA_KEY_FROM_MEMO_TASK = "from_memo_task";
    public static final String EXTRA_KEY_FROM_MEMO = "from_memo";
    /**
     * Base filter that keeps soft-deleted memos out of the list; handlePickOne builds longer
     * filters from the same clause and stores them in mStrSelection.
     */
    private static final String SELECTION = "isDeleted IS 0";
    private static final String CATEGORY_SELECTION = SELECTION;
    /**
     * Task markup stored in memo display content. hasTask looks for the two opening forms, while
     * the span builders in ListCursorAdapter look for the shared prefix and the closing tag.
     */
    public static final String CHECKED_PATTERN = "<CHECK state=true>";
    public static final String UNCHECKED_PATTERN = "<CHECK state=false>";
    public static final String CHECKED_PATTERN_END = "</CHECK>";
    public static final String UNCHECKED_PATTERN_END = "</CHECK>";

    /**
     * Sent once per deleted memo UUID, 800 ms after an animated delete, with the UUID under
     * memo_uuid.
     */
    public static final String ACTION_UPDATE_SELECTED = "com.samsung.android.widget.memo.UPDATE_SELECTED_WIDGET";
    private final int MEMO_MOVE_COUNT = 1;
    /**
     * Set by handlePickOne from the from_widget extra; a pick then also broadcasts the chosen
     * memo's UUID together with the widget id.
     */
    private boolean mIsWidgetPick = false;
    // #################### Private variables ####################
    // Main Activity
    protected Activity mActivity;
    private static final int sDummyItemPosition = -1;
    private View mMultiSelectActionBarView;
    private View mSpinnerActionBarView;
    // UIs
    // ListView
    /**
     * The listview of this class.
     */
    private TwListView mAbsListView;
    /**
     * Row position of the memo last opened from the list. After deletes in split view it decides
     * which memo reopens, clamped to the last row; choosing a different category resets it to 0.
     */
    private int mSelectedPosition;
    /**
     * the current filter of search view.
     */
    private String mStrCurFilter;
    /**
     * Created by initMultiSelectActionBar each time the selection bar is built;
     * updateSelectionMenu sets its title and enabled state.
     */
    public SelectAllActionBar mSelectionMenu = null;
    // ActionBar
    public ActionMode mActionMode;
    public Toolbar mActionModeToolbar;
    public Toolbar mToolbar;
    // Layout used to show multi/pick
    // menu
    protected ViewGroup mSelectAllLayout;
    protected ViewStub mListSelectAllStub;
    private View mFabButton;
    protected MySearchView mSearchView;
    // For multi select action bar.
    public CheckBox mSelectAllCheckBox;
    private TextView mSelectAllTitleText;
    /**
     * Loader ids; onCreateLoader, onLoadFinished and onLoaderReset branch on them to tell the memo
     * list from the category list.
     */
    private static final int LOADER_MEMO_LIST = 1000;
    private static final int LOADER_MEMO_CATEGORY = 2000;
    /**
     * WHERE clause of the memo loader and of query(). It starts as SELECTION, handlePickOne may
     * narrow it by content type, and the category clause is appended at query time rather than
     * stored here.
     */
    private String mStrSelection = SELECTION;
    private boolean mIsMemoPick = false;
    private boolean mIsTaskPick = false;
    private boolean mIsFromSearch = false;
    // Menu
    private MenuItem mMenuSelect;
    private MenuItem mMenuDonePick;
    private MenuItem mMenuSearch;
    private MenuItem mMenuShareVia;
    private static final String CATEGORY_ORDERBY = "orderBy ASC";
    private static final String ORDERBY = "lastModifiedAt DESC";
    /**
     * madapter_count holds the adapter size sampled 400 ms after a memo load; the next load
     * compares its own count against it to tell whether rows were added or removed during
     * selection.
     */
    private boolean memoCountChange = false;
    private int madapter_count = 0;
    /**
     * Row shrunk by the touch listener on ACTION_DOWN; ACTION_UP, a long finger move and onPause
     * scale this same view back to full size.
     */
    private View listIetmView;
    /**
     * mStrBeforeQuery is the last accepted query of at most 500 characters, used to put the text
     * back when a new one exceeds the limit; mStrQuery is the live text that bindView highlights.
     */
    private String mStrBeforeQuery;
    private String mStrQuery;
    /**
     * Query waiting for the options menu: setSearchQuery stores it when the search view is closed,
     * and onPrepareOptionsMenu hands it back to setSearchQuery once the menu exists.
     */
    private StringBuilder mPendingSearchQuery;
    private TextView mSpinnerText;
    private ListPopupWindow mSpinnerPopupMenu;
    private Menu mMenuSelectionMode;
    // Fragment Access
    // Interface created to communicate between this fragment and activity
    private FragmentActionInterface mFragmentAction;
    private Menu mMenu;
    private BroadcastReceiver mFontChangeReceiver;

    /**
     * Callback handed to MemoDataHandler.deleteMemos on the animated delete path; mCallback below
     * implements it.
     */
    public interface OperationCompleteCallback{
        public void ondeleteComplete();
    }

    /**
     * NORMAL is ordinary multi-select, PICK_ONE returns one tapped memo to the caller through the
     * handler in handlePickOne, and PICK_MULTIPLE selects memos and returns them as files through
     * ShareOnSConnectTask.
     */
    public enum ActionModeStyle {
        NORMAL, PICK_ONE, PICK_MULTIPLE
    }

    /**
     * MIME_TYPE types.
     */
    private enum MIME_TYPE {
        /**
         * getMimeType returns an ordinal of this enum and handlePickOne turns it back with
         * values(), so both sides always agree on the constant.
         */
        IMAGE_ALL, TEXT_PLAIN, AUDIO_ALL, AUDIO_MP4, TEXT_IMAGE_AUDIO, APPLICATION_MEMO, INVALID
    }

    /**
     * UUIDs of the memos in the open delete dialog, sent with INTENT_DELETE_TO_CALL on confirm and
     * emptied on every dismissal.
     */
    private ArrayList<String> mArrayMemoUUID;
    /**
     * Set by mCallback after an animated delete; restoreLastScrollPosition then prefers the memo
     * still highlighted in the adapter if it was not among the deleted ids, and clears this flag.
     */
    private boolean isMemosDeleted = false;

    /**
     * Column order here fixes the CID_* indexes below. Column 5 is a SQL substring of
     * strippedContent, so rows carry only a prefix of the text, which is what snippets and the
     * hover length checks in bindView see.
     */
    private static final String[] PROJECTION = { "_id", "UUID", "lastModifiedAt", "categoryUUID",
            "title", "SUBSTR(strippedContent, 0, 250)", "display_Content", "vrfileUUID", "_data",
            "isDirty", "isFavorite" };

    /**
     * Indexes into PROJECTION; bindView reads columns by these numbers, so adding or reordering a
     * projection column needs the same change here.
     */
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
     * Index of _display_name in CATEGORY_PROJECTION, used for category cursors only; in PROJECTION
     * index 2 is lastModifiedAt.
     */
    private static final int CID_DISPLAY_NAME = 2;

    /**
     * Correlated subquery that counts, for each category row, the undeleted memos whose
     * categoryUUID equals that category's UUID, exposed as V_COUNT at index 3.
     * CustomSpinnerAdapter.bindView reads it, but for the synthetic rows it substitutes counts
     * from updateCategoryCounts.
     */
    private static final String PROJECTION_COUNT = "(SELECT COUNT(*) FROM memo WHERE memo.isDeleted IS 0 AND memo.categoryUUID IS category.UUID) AS V_COUNT";

    /**
     * Also the column set of the MatrixCursor rows added in onLoadFinished, so synthetic and
     * loaded rows merge under identical columns.
     */
    private static final String[] CATEGORY_PROJECTION = {
            "_id","UUID","_display_name", PROJECTION_COUNT
    };
    /**
     * Values of the global font_size setting that updateTitleFontSize maps to larger title
     * dimensions; any other value leaves the title size as it was.
     */
    private static final int HUGE_FONT_FIRST = 7;
    private static final int HUGE_FONT_SECOND = 8;
    private static final int HUGE_FONT_THIRD = 9;
    private static final int HUGE_FONT_FOURTH = 10;

    /**
     * for checking widget pick mode.
     */
    private long mWidgetID = -1;

    /**
     * Raised while mMessageHandler walks every row, so onItemCheckedStateChanged skips its per-row
     * updateSelectionMenu call; one refresh follows the loop.
     */
    private boolean mIsSelectAll = false;
    // This is the current getActionModeStyle
    // Menu style
    private ActionModeStyle mMenuType = ActionModeStyle.NORMAL;
    /**
     * True from onCreateActionMode until onDestroyActionMode; item taps toggle selection instead
     * of opening memos while it is set.
     */
    private boolean mIsActionMode = false;
    /**
     * Read from preferences in loadPreferences; when set, onActivityCreated restarts only the memo
     * loader, and onResume tells the host about the category.
     */
    boolean mIsCategoryChanged = false;
    /**
     * Handler bound to the thread that built the fragment; used for the delayed keyboard hide and
     * for the delayed open after a search on USA models.
     */
    private Handler mHandler = new Handler();
    /**
     * Maps memo _id to its image path as rows are bound; cleared and dropped in clearObjects.
     */
    private SparseArray<String> mAllThumbHash = new SparseArray<String>();
    /**
     * Static id of the memo last opened from the list; mCallback compares it with deleted ids, and
     * onConfigurationChanged checks it before reshowing the popup.
     */
    public static long mSelectedID = -1;
    /**
     * updateSplitViewSelectedMemo opens the top memo only when its id differs from this; setting
     * it to -1 forces the reopen after a search change.
     */
    private long lastselectedMemoid;
    boolean mIsNoMemoInflated = false;
    /**
     * Set in onPause; onResume then reloads preferences, restarts the memo loader for the saved
     * category and clears it.
     */
    private boolean mIsPause = false;
    /**
     * bindView shows row checkboxes while this is true; showCheckBox sets it and hideCheckBox
     * clears it.
     */
    private boolean mIsCheckboxShowing = false;
    /**
     * Time stamp shared by the add button, list taps and the move action to drop taps that come
     * too close together.
     */
    private long mLastMemoOpenClickTime = 0;
    /**
     * True while the list is touch-scrolling or flinging, so a touch-down does not shrink a row.
     */
    private boolean mListScrollStarted = false;
    private static final String INTENT_MOBILE_PRINT = "android.intent.action.MOBILE_PRINT_VIA_EASY_SHARE";
    /**
     * Static, so one print receiver serves all instances; registerPrintReceiver creates it only
     * when it is null.
     */
    private static BroadcastReceiver mPrintReceiver = null;

    // Search functionality on main list start ------------------------------------
    protected boolean mIsSearchRequested = false;
    /**
     * Set when search collapses; the next onResume with search closed scrolls the list to the top
     * once and clears it.
     */
    private boolean mIsMemoSearched = false;
    /**
     * mLastClickTimeOnContent is stamped by disableTouch and mLastClickSearchTime by the search
     * click; a list tap within 200 ms of either is ignored.
     */
    private long mLastClickTimeOnContent = 0;
    private long mLastClickSearchTime = 0;
    //Split View
    private long currentSelectedmemoID = -1;
    private final int SEARCHVIEW_ANIMATION_TIME = 360;
    private boolean fromWidget = false;
    /**
     * True while an add or delete row animation runs; onCreateLoader returns no memo loader
     * meanwhile unless search is active, and the animator's end callback clears it.
     */
    private boolean isAnimationStarted = false;
    /**
     * Set when a delete runs without the row animator; hideCheckBox then skips its slide for one
     * pass and clears it.
     */
    private boolean mIsDeleteStartedNoAnimation = false;
    /**
     * Largest number of memos a quick-connect share or multi-pick accepts; a multi-pick caller can
     * change it with the limit extra.
     */
    private int mSelectLimit = SELECT_LIMIT;
    /**
     * True while selection was started from the select menu item; updateSelectionMenu hides share
     * during it.
     */
    private boolean mIsEditMode = false;
    /**
     * Category picked in the drop-down, held until the fade ends and reloadedCursor(uuid, title)
     * applies it. Memos uses an empty uuid and Favorite uses its own display string.
     */
    private String uuid = "";
    private String title = "";
    private boolean misSharvia = false;
    /**
     * IDs of the memos to be deleted
     */
    private ArrayList<Integer> mIDsBeingDeleted;
    /**
     * Position-to-memo-id map of rows crossed during a drag selection, applied when the drag
     * stops.
     */
    private HashMap<Integer, Long> mDragSelectedItems;
    /**
     * List positions of the memos to be deleted
     */
    private ArrayList<Integer> mPositionsBeingDeleted;
    /**
     * Message codes for mMessageHandler, posted by SelectAllActionBar 100 ms after a tap.
     */
    private final int SELECT_ALL = 100;
    private final int UNSELECT_ALL = 200;
    /**
     * Longest search query in characters; enforced by lengthFilter on the field and again in
     * onQueryTextChange.
     */
    private final int MAX_CHAR_SIZE = 500;
    private final int HOVER_POPUP_MAX_LENGTH = 100;
    /**
     * Delay in milliseconds before finishActionModeWithdelay ends the mode, so a chooser activity
     * started right after the call opens first.
     */
    private final int DELAY_TIME_MODE_FINISH = 300;
    private final int DELAY_TIME_MENU_SEARCH = 250;
    private final int DELAY_TIME_SELECT_ALL = 100;
    private final int DELAY_TIME_SET_FOCUS = 300;
    private final int DELAY_TIME_DROPDWON_SHOW = 100;
    public static final int SELECT_LIMIT = 100;
    /**
     * Minimum gap in milliseconds between two move actions in selection mode.
     */
    private final int TOUCH_TIME_MENU_ITEM = 500;
    /**
     * Minimum gap between two memo opens from the list: 300 ms in split mode, 700 ms otherwise.
     */
    private final int TOUCH_TIME_OPEN_CONTENT = Utils.getEnableSplitMode() ? 300 : 700;
    /**
     * Caps applied to the snippet and title lengths in highlightSearchResult, which only checks
     * the capped values for zero.
     */
    private final int SEARCH_COUNT_BODY_LOOP = 300;
    private final int SEARCH_COUNT_TITLE_LOOP = 100;
    // Search functionality on main list end ------------------------------------
    private String mStrCategoryUUID;
    private String mStrCategoryTitle;
    private int mTaskId = -1;

    /**
     * Orientation cached in onCreate and onConfigurationChanged; bindView, item taps and popup
     * handling read it.
     */
    private boolean mIsLandscape = false;
    /**
     * Touch-down point in list coordinates, used to find the row to shrink and to measure how far
     * the finger has moved.
     */
    private int downX = 0;
    private int downY = 0;
    /**
     * Starts true; the touch listener and onPause use it to know a shrunk row still needs
     * restoring.
     */
    private boolean isAnimationRunning = true;

    /**
     * Input method manager fetched lazily by hideIme and onResume.
     */
    private InputMethodManager Imm;
    /**
     * Selection kept by shareMemos so shareMemosAfterGrantedPermission can share the same memo
     * after a permission prompt.
     */
    private List<Integer> lastSelectedIds;
    // This is the callback listener for the action mode
    private TwAbsListView.MultiChoiceModeListener mActionModeCallback;
    /**
     * Last cursor returned by query(); swapped into the adapter after add or delete animations and
     * closed in clearObjects.
     */
    private Cursor mAddCursor;
    TwAddDeleteListAnimator mAddDeleteListAnimator;
    /**
     * Ids copied from the selection before a move, kept until onActivityResult handles the
     * chooser's answer.
     */
    ArrayList<Integer> mCategoryMoveIDs;
    /**
     * Memo ids checked in selection mode, recomputed by updateSelectionMenu; bindView sets each
     * row's checkbox from it.
     */
    private ArrayList<Integer> mCheckBoxIds;
    /**
     * One dialog reused by both delete paths; each call replaces its message and buttons.
     */
    private AlertDialog mDeleteDialog;
    public ImageLoader mImageLoader;
    /**
     * Selected list positions, changed through the adapter's selectView and removeSelection; only
     * true entries are stored.
     */
    private SparseBooleanArray mSelectedItemsIds;
    /**
     * Copy of the last selected ids, refreshed by getSelectedMemoIds, that the print receiver
     * prints from.
     */
    private ArrayList<Integer> mTempPrintIds;
    private MIME_TYPE mimeType;
    private int moveDownX;
    private int moveDownY;
    // Multiwindow
    private SMultiWindowActivity multiWindowActivity;
    /**
     * Running quick-connect share task, if any; startQuickConnectTask refuses to start a second
     * one while it runs.
     */
    private ShareOnSConnectTask shareOnSConnect;
    /**
     * Slide-in and slide-out durations of the select-all view in initActionCheckboxAni.
     */
    private final long ANIMATION_TIMER_SHOW = 385L;
    private final long ANIMATION_TIMER_HIDE = Utils.getInteger(R.integer.selectall_animation_hide_duration);
    /**
     * Listener told when the list wants the split-view composer closed: on a category change in
     * split mode and when the list turns empty.
     */
    private OnEventListener mComposerCloseListener = null;
    /**
     * Cleared by the host through isSearchFocusNeeded to stop onResume from focusing the search
     * view.
     */
    private boolean isSearchFocusNeed = true;

    // Hides the soft keyboard of the search view on USA models.
    private Runnable mMinimiseRunnable = new Runnable() {
        @Override
        public void run() {
            // Fetched on each run rather than kept; the list touch listener posts this runnable
            // 100 ms after a touch while search is open.
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService("input_method");
            // The keyboard is hidden only on USA models and only while an input method is
            // active.
            if (imm != null && Features.IsUSAModel() && imm.isActive()) {
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            }
        }
    };

    /**
     * Runs after MemoDataHandler.deleteMemos finishes on the animated path: it keeps the deleted
     * ids for restoreLastScrollPosition, tells the animator the adapter change is done, requeries,
     * and picks another memo if the one shown in split view was deleted.
     */
    OperationCompleteCallback mCallback = new OperationCompleteCallback(){

        @Override
        public void ondeleteComplete() {
            // A separate list is kept because mIDsBeingDeleted is cleared at the end of this
            // method.
            mDeletedIds = new ArrayList<Integer>();
            mDeletedIds.addAll(mIDsBeingDeleted);
            isMemosDeleted = true;
            Utils.isLoadingDeletedMemoEnabled = true;
            mAddDeleteListAnimator.deleteFromAdapterCompleted();
            // The requery is posted 5 ms later, so it runs after deleteFromAdapterCompleted has
            // returned.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.swapCursor(query());
                    mAdapter.notifyDataSetChanged();
                }
            }, 5);

            mPositionsBeingDeleted.clear();
            // mSelectedID is a long and selectedID an Integer, so the comparison unboxes and
            // compares values rather than references.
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
    /**
     * When true at onResume, row 0 is animated in after 500 ms; onAdd or onDestroy saves the
     * session and clears it.
     */
    public static boolean RUN_NEW_ITEM_ADD_ANIMATION = false;

    // Shows a toast when the input exceeds the maximum length.
    public InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(MAX_CHAR_SIZE) {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The superclass returns null when the edit fits within MAX_CHAR_SIZE and otherwise
            // the part that still fits, so a non-null result means the input was cut.
            CharSequence rst = super.filter(source, start, end, dest, dstart, dend);
            if (rst != null) {
                Utils.showToast(getActivity(), R.string.ss_maximum_number_of_characters_exceeded);
            }
            return rst;
        }
    };

    /**
     * Returns null, which keeps every edit as typed; it sits before lengthFilter in the field's
     * filter array.
     */
    public InputFilter inputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return null;
        }
    };

    // Selects or unselects every item of the list.
    public final Handler mMessageHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // Messages arrive 100 ms after a tap, so the fragment may have been detached in
            // between.
            if (isAdded()) {
                int itemCount;
                switch (msg.what) {
                    case SELECT_ALL:
                        mIsSelectAll = true;
                        // Select-all counts rows without footers through getListCount;
                        // unselect-all below uses the raw view count, and deleting a key that is
                        // absent changes nothing.
                        itemCount = getListCount();
                        for (int i = 0; i < itemCount; i++) {
                            mAdapter.selectView(i, true);
                        }
                        mIsSelectAll = false;
                        // Group 0 holds the selection actions, visible only while something is
                        // selected.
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
            // The cast fails at once for a host that does not implement FragmentActionInterface,
            // turning the ClassCastException into an IllegalArgumentException with the cause
            // attached.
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
        // Instance retained, so fields outlive activity recreation while views are rebuilt through
        // onCreateView and onActivityCreated.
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
        // The saved category is read before views exist, so the loaders started in
        // onActivityCreated already filter by it.
        loadPreferences();

        int resid;

        if (Features.isNovelInProduction()) {
            resid = R.layout.memo_list_novel;
        } else {
            resid = R.layout.memo_list;
        }

        View v = inflater.inflate(resid, container, false);

        // initView reads the host's toolbar in split mode, so the activity layout must already
        // contain it when the view is created.
        initView(v);

        return v;
    }

    /**
     * Wires the inflated list view, add/delete animator, floating add button, touch feedback and
     * multi-window listener; onActivityCreated depends on mAbsListView set here.
     */
    private void initView(View v) {
        Context mContext = getActivity();

        // New lists on each view build; the delete dialogs, the animator callbacks and mCallback
        // fill and clear them.
        mIDsBeingDeleted = new ArrayList<Integer>();
        mPositionsBeingDeleted = new ArrayList<Integer>();

        mAbsListView = (TwListView) v.findViewById(R.id.memo_list);

        // Called after every layout pass, so the empty-list text is repositioned whenever the
        // keyboard or window size changes.
        mAbsListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                adjustNoMemoTextPosition();
            }
        });

        if (Features.isMassDeviceForSync()) {
            mAbsListView.setHapticFeedbackEnabled(false);
        }

        // Clears a row's thumbnail when it leaves the screen, so a recycled row does not show the
        // previous memo's image before ImageLoader fills it.
        mAbsListView.setRecyclerListener(new TwAbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {
                if (view != null) {
                    ListItemTag t = (ListItemTag) view.getTag();
                    t.thumbView.setImageDrawable(null);
                }
            }
        });

        mAbsListView.twSetSmoothScrollEnable(false);
        mAbsListView.setFocusableInTouchMode(false);

        // Item taps in selection mode are not turned into checks by the list itself; the
        // fragment's own item listener forwards them to the action mode callback.
        mAbsListView.setEnableOnclickInMultiSelectMode(false);
        // In split mode the toolbar belongs to the activity layout, so its menu clicks are routed
        // to onOptionsItemSelected here.
        if (Utils.getEnableSplitMode()) {
            if (mToolbar == null) {
                mToolbar = (Toolbar) this.getActivity().findViewById(R.id.toolbar_actionbar);
            }
            mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onOptionsItemSelected(item);
                    return false;
                }
            });
        }
        // The row animator exists only where that API is present; without it showDeletePopup
        // deletes through AsyncDeleteTask.
        if (Utils.HAVE_TWADDDELETELISTANIMATOR_API) {
            mAddDeleteListAnimator = new TwAddDeleteListAnimator(mContext, mAbsListView);
            mAddDeleteListAnimator.setOnAddDeleteListener(new TwAddDeleteListAnimator.OnAddDeleteListener() {
                // Shared by onDelete and onAnimationEnd of this listener; onAnimationEnd resets it
                // from the split-mode flag, so the delayed restore runs only in split mode.
                boolean isDeleted = false;

                @Override
                public void onAdd() {
                    // Cleared first so onResume and onDestroy do not run the insert or the save a
                    // second time.
                    RUN_NEW_ITEM_ADD_ANIMATION = false;
                    saveMemo();
                    mAdapter.swapCursor(query());
                    mAdapter.notifyDataSetChanged();
                    // Outside a full multi-window split, the next split-view refresh opens the
                    // newest memo.
                    if (!isMultiwindow() || isPenWindowMode()) {
                        Utils.isLoadingCurrentMemoEnabled = true;
                    }
                }

                @Override
                public void onDelete() {
                    try {
                        // The delete starts only once the row-removal animation reaches this
                        // point; mCallback finishes the bookkeeping afterwards.
                        MemoDataHandler.deleteMemos(mActivity, mIDsBeingDeleted, mCallback);
                        isDeleted = true;
                    } catch (MemoDataHandler.MemoDataHandlerException se) {
                        Logger.d("MemoListFragment", "deleteMemos", se);
                    }
                }

                @Override
                public void onAnimationStart(boolean animationToggleExit) {
                }

                @Override
                public void onAnimationEnd(boolean animationToggleExit) {
                    // Nothing is changed while the fragment is being removed, since its views and
                    // action mode may already be gone.
                    if (MemoListFragment.this.isRemoving()) {
                        return;
                    }
                    // The shared session and the animation flag are cleared, which lets memo loads
                    // run again.
                    sessions = null;
                    isAnimationStarted = false;
                    finishActionMode();
                    isDeleted = Utils.getEnableSplitMode();
                    if (isDeleted) {
                        // Restores the split-view selection 40 ms after the action mode ends, only
                        // in landscape and while the activity is still alive.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if ((!isMultiwindow() || isPenWindowMode()) && getActivity() != null
                                        && Utils.getEnableSplitMode() && mActivity != null && !mActivity.isFinishing()) {
                                    if (isDeleted && Utils.isLandscapeMode(mActivity)) {
                                        restoreLastScrollPosition();
                                        isDeleted = false;
                                    }
                                }
                            }
                        }, 40);
                    }
                }
            });
        }
        mIsActionMode = false;

        mFabButton = v.findViewById(R.id.fab_btn);
        mFabButton.setContentDescription(getString(R.string.create_memo));
        mFabButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // With low memory a toast is shown and no memo is created.
                if (Utils.checkLowMemory()) {
                    Utils.showToast(mActivity, R.string.ss_unable_to_create_memo_not_enough_memory);
                } else if ((getActivity() == null || !Features.isTablet()
                        || ((Main) MemoListFragment.this.getActivity()).getSplitMode() != SplitManager.SPLIT_MODE_RIGHT_ONLY
                        || Utils.isAccessoryKeyboardState(InputMethodManager.peekInstance()) != 2)
                        && mMenuType != ActionModeStyle.PICK_MULTIPLE) {
                    // Reached only when the condition above passes: not a tablet showing only the
                    // right pane with accessory keyboard state 2, and not in multi-pick.
                    long currentTouchTime = System.currentTimeMillis();
                    // Ignore repeated taps within 500 ms
                    if (currentTouchTime - mLastMemoOpenClickTime > 500) {
                        MemoApp.setIsCreateMemo(true);
                        // The id -1 together with the current category UUID is passed to the
                        // host's openContent, with setNeedAddAnim(true) set on the data first.
                        ContentFragmentData contentFragmentData = new ContentFragmentData(mStrCategoryUUID, true);
                        getActivity().getWindow()
                                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                        contentFragmentData.setNeedAddAnim(true);
                        mFragmentAction.openContent(-1, contentFragmentData);
                    }
                    // Stamped on every tap, ignored ones included, so rapid taps keep extending
                    // the 500 ms window.
                    mLastMemoOpenClickTime = System.currentTimeMillis();
                }
            }

        });
        // When the theme setting holds any package name, the button's shadow elevation is removed.
        String packageName = Settings.System.getString(mContext.getContentResolver(), "current_sec_active_themepackage");
        if (packageName != null) {
            mFabButton.setElevation(0f);
        }

        mListSelectAllStub = (ViewStub) v.findViewById(R.id.select_all_stub);

        mAbsListView.requestFocus();

        mAbsListView.setOnScrollListener(new TwAbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(TwAbsListView twAbsListView, int scrollState) {
                // Track whether the list is scrolling so that touches can be ignored meanwhile.
                if (twAbsListView.getCount() == 0) {
                    return;
                }
                switch (scrollState) {
                    case 0: // idle
                        mListScrollStarted = false;
                        break;
                    case 1: // touch scroll
                    case 2: // fling
                        mListScrollStarted = true;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(TwAbsListView twAbsListView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });

        // Press feedback: ACTION_DOWN scales the touched row to 94% over 150 ms, and ACTION_UP or
        // a move of more than 150 px scales it back. Returning false every time lets the list
        // still handle clicks and scrolls.
        mAbsListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // While search is open, a touch on the list first hides the keyboard or takes
                    // focus off the search field.
                    if (mIsSearchRequested) {
                        InputMethodManager imm;
                        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            if (Features.IsUSAModel() && imm.isActive()) {
                                mHandler.removeCallbacks(mMinimiseRunnable);
                                mHandler.postDelayed(mMinimiseRunnable, 100);
                            } else {
                                mSearchView.clearFocus();
                            }
                            // With no keyboard window visible the focus is cleared as well, even
                            // after the delayed hide was posted.
                            if (imm.getInputMethodWindowVisibleHeight() == 0) {
                                mSearchView.clearFocus();
                            }
                        }
                    }

                    // No row shrinks while the list is scrolling; isAnimationRunning keeps its
                    // previous value.
                    if (mListScrollStarted) {
                        return false;
                    }
                    Rect rect = new Rect();
                    int childCount = mAbsListView.getChildCount();
                    int[] listViewCoords = new int[2];
                    mAbsListView.getLocationOnScreen(listViewCoords);
                    // Raw screen coordinates minus the list's screen origin give list-local
                    // coordinates that match the children's hit rectangles; a raw y of 900 with
                    // the list at y 200 gives 700.
                    downX = (int) event.getRawX() - listViewCoords[0];
                    downY = (int) event.getRawY() - listViewCoords[1];
                    // Shrink the touched item slightly while it is pressed.
                    for (int i = 0; i < childCount; i++) {
                        listIetmView = mAbsListView.getChildAt(i);
                        listIetmView.getHitRect(rect);
                        if (rect.contains(downX, downY)) {
                            isAnimationRunning = true;
                            ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(listIetmView, "scaleX", 0.94f);
                            ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(listIetmView, "scaleY", 0.94f);
                            scaleDownX.setDuration(150);
                            scaleDownY.setDuration(150);

                            AnimatorSet scaleDown = new AnimatorSet();
                            scaleDown.play(scaleDownX).with(scaleDownY);

                            scaleDown.start();
                            break;
                        }
                    }
                }
                // The row is restored only if one was shrunk and not yet restored.
                if (event.getAction() == MotionEvent.ACTION_UP && isAnimationRunning) {
                    ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(listIetmView, "scaleX", 1f);
                    ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(listIetmView, "scaleY", 1f);
                    scaleUpX.setDuration(150);
                    scaleUpY.setDuration(150);

                    AnimatorSet scaleUp = new AnimatorSet();
                    scaleUp.play(scaleUpX).with(scaleUpY);

                    scaleUp.start();
                    isAnimationRunning = false;
                }

                if (event.getAction() == MotionEvent.ACTION_MOVE && isAnimationRunning) {

                    int[] listViewCoords = new int[2];
                    mAbsListView.getLocationOnScreen(listViewCoords);
                    moveDownX = (int) event.getRawX() - listViewCoords[0];
                    moveDownY = (int) event.getRawY() - listViewCoords[1];
                    // Straight-line distance from the down point; a move of 90 px across and 120
                    // px down is exactly 150, which is not above the threshold, so the row stays
                    // shrunk.
                    float dx = moveDownX - downX, dy = moveDownY - downY;
                    double moveDistance = Math.sqrt(dx * dx + dy * dy);
                    // Restore the item size once the finger has moved far enough away.
                    if (moveDistance > 150 && listIetmView != null && isAnimationRunning) {
                        ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(listIetmView, "scaleX", 1f);
                        ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(listIetmView, "scaleY", 1f);
                        scaleUpX.setDuration(150);
                        scaleUpY.setDuration(150);

                        AnimatorSet scaleUp = new AnimatorSet();
                        scaleUp.play(scaleUpX).with(scaleUpY);

                        scaleUp.start();
                        isAnimationRunning = false;
                    }
                }
                return false;
            }
        });

        // Default title until preferences or a category change supply one.
        if (mStrCategoryTitle == null) {
            mStrCategoryTitle = getString(R.string.category_memos);
        }
        multiWindowActivity = new SMultiWindowActivity((this.getActivity()));

        // Only tablets outside split mode follow multi-window changes, since only they draw the
        // side margins.
        if (Features.isTablet() && !Utils.getEnableSplitMode()) {
            multiWindowActivity.setStateChangeListener(new SMultiWindowActivity.StateChangeListener() {

                @Override
                public void onModeChanged(boolean isMultiWindow) {
                    if (!isMultiWindow) {
                        if (Utils.isLandscapeMode(mActivity)) {
                            showSideMargin(true);
                        } else {
                            showSideMargin(false);
                        }
                    } else {
                        showSideMargin(false);
                    }

                }

                @Override
                public void onZoneChanged(int zone) {
                }

                @Override
                public void onSizeChanged(Rect windowRect) {
                    if (Utils.isLandscapeMode(mActivity)) {
                        showSideMargin(true);
                    }
                }
            });
        }
        // Drag selection is enabled only where the device supports a pen; DragMultiSelectListener
        // collects the rows.
        if (Utils.isSupportSpen(getActivity())) {
            mAbsListView.setEnableDragBlock(true);
            mAbsListView.setTwMultiSelectedListener(new DragMultiSelectListener());
        }
    }

    /**
     * Pads the empty-list text up from the bottom only while search is expanded and a keypad seems
     * to be showing, and not in multi-window portrait, with a mobile keyboard or in a pen window;
     * every other case removes the padding.
     */
    private void adjustNoMemoTextPosition() {
        if (getView() == null || !mIsNoMemoInflated) {
            return;
        }
        Rect r = new Rect();
        TextView t = (TextView) mActivity.findViewById(R.id.text_no_memos);
        if (mMenuSearch != null && mMenuSearch.isActionViewExpanded()) {
            getView().getWindowVisibleDisplayFrame(r);
            int screenHeight = getView().getRootView().getHeight();

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            final int height = r.bottom - r.top;
            // Keypad height is the root view height minus the visible frame height; a root of 2000
            // and a visible frame of 1200 gives 800, which counts as shown, while anything below
            // 217 counts as hidden.
            int keypadHeight = screenHeight - height;

            if (keypadHeight < 217) {
                // keypad is hidden
                t.setPadding(0, 0, 0, 0);
            } else if ((Utils.isMultiWindowState(getActivity()) && !Utils.isLandscapeMode(mActivity))
                    || Utils.isMobileKeyboard(getActivity())) {
                // Set the no memo text position center horizontal and vertial in MW mode.
                t.setPadding(0, 0, 0, 0);
            } else if (Utils.isPenWindowState(getActivity())) {
                // Set the no memo text position center horizontal and vertial in PenWindow mode.
                t.setPadding(0, 0, 0, 0);
            } else {
                t.setPadding(0, 0, 0, getActivity().getResources()
                        .getDimensionPixelSize(R.dimen.memo_list_no_memos_text_padding_bottom));
            }
        } else {
            t.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * View holder built once per row in newView and stored as the row's tag; voiceIcon and
     * favoriteIcon stay null until bindView inflates their stub.
     */
    private static class ListItemTag {
        public TextView title;

        public TextView snippet;

        public ImageView favoriteIcon;

        public ImageView voiceIcon;

        public ImageView thumbView;

        public CheckBox checkbox_list;

        public ViewGroup container;

        public RelativeLayout root;

        static void setTag(View v) {
            ListItemTag tag = new ListItemTag(v);
            v.setTag(tag);
        }

        ListItemTag(View v) {
            this.title = (TextView) v.findViewById(R.id.memo_list_title);
            this.snippet = (TextView) v.findViewById(R.id.memo_list_contents);
            this.thumbView = (ImageView) v.findViewById(R.id.memo_list_image);
            this.checkbox_list = (CheckBox) v.findViewById(R.id.list_item_cb);
            this.container = (ViewGroup) v.findViewById(R.id.memo_item_container);
            this.root = (RelativeLayout) v.findViewById(R.id.memo_item_container_parent);
        }
    }
	
	static{
		SINE_IN_OUT_33 = new SineInOut33();
	}
	/**
	 * Builds the category drop-down: a custom toolbar view showing the current category and a
	 * ListPopupWindow over mCategoryListAdapter. Choosing a row records uuid and title and plays a
	 * fade on the list; when it ends the list reloads for the choice and fades back.
	 * onActivityCreated calls this after creating mCategoryListAdapter, which the popup needs.
	 */
	public void displaySpinnerActionBar() {

        // Played second: the list turns invisible when it starts and returns to full alpha when it
        // ends.
        final Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.listview_fade_out);
        animFadeOut.setInterpolator(SINE_IN_OUT_33);
        animFadeOut.setAnimationListener (new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation arg0) {
                    mAbsListView.setAlpha(1);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {}

                @Override
                public void onAnimationStart(Animation arg0) {
                    mAbsListView.setAlpha(0); // set to invisible before animation actually starts
                }
            });
        
        // Played first on a choice; when it ends the list is hidden, reloaded for the chosen
        // category, and animFadeOut starts.
        final Animation animFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.listview_fade_in);
        animFadeIn.setInterpolator(SINE_IN_OUT_33);
        animFadeIn.setAnimationListener (new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mAbsListView.setAlpha(0);
                reloadedCursor(uuid, title);
                mAbsListView.startAnimation(animFadeOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });



		mSpinnerPopupMenu = new ListPopupWindow(getActivity());
		
		mFragmentAction.setActionBarStyle(FragmentActionInterface.ActionBarStyle.LIST_VIEW);
		mSpinnerActionBarView = LayoutInflater.from(getActivity())
				.inflate(R.layout.custom_spinner, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
		// In split mode the view is added to the fragment's toolbar; otherwise the host places it
		// in its action bar.
		if (Utils.getEnableSplitMode()) {
            mToolbar.addView(mSpinnerActionBarView, lp);
        } else {
            mFragmentAction.setActionBarCustomView(mSpinnerActionBarView, lp);      
        }
		mSpinnerText = (TextView) mSpinnerActionBarView
				.findViewById(R.id.main_spinner);
		if(Utils.isShowBtnBg()){
			if(Utils.isRTLlanguage()){
				mSpinnerActionBarView.setBackground(getResources().getDrawable(R.drawable.spinner_show_button_background_rtl));	
			}else{
				mSpinnerActionBarView.setBackground(getResources().getDrawable(R.drawable.spinner_show_button_background));	
			}	
		}		
		
		if (Features.isTablet8InchDelta()) {
			mSpinnerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.theme_action_bar_text_style_size_8delta));
			Utils.setLargeTextSize(getActivity(), mSpinnerText, getResources().getDimension(R.dimen.theme_action_bar_text_style_size_8delta));
		} else {
			Utils.setLargeTextSize(getActivity(), mSpinnerText, getResources().getDimension(R.dimen.theme_action_bar_text_style_size));
		}
		mSpinnerActionBarView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Phones in multi-window wait 150 ms before the popup shows.
				int popupDisplayDelay = 0;
			       // A tablet showing only the right pane while the hardware keyboard is hidden
			       // ignores the tap.
			       if (getActivity() != null && Features.isTablet()
							&& ((Main)getActivity()).getSplitMode() == SplitManager.SPLIT_MODE_RIGHT_ONLY
							&& Utils.isAccessoryKeyboardState(InputMethodManager.peekInstance()) == Configuration.HARDKEYBOARDHIDDEN_YES) {
						return;
					}
				if (isMultiwindow() && !Features.isTablet()) {
					popupDisplayDelay = 150;	
				}
				new Handler().postDelayed(new Runnable() {				
					@Override
					public void run() {
						// The category loader is restarted and counts are queried before
						// measuring, so the popup shows current numbers; the restarted loader's
						// rows arrive later through onLoadFinished.
						reloadedCategoryCursor();
						mCategoryListAdapter.updateCategoryCounts();	
						if (mSpinnerPopupMenu != null) {
							// The popup width comes from measuring every row in
							// measureContentWidth.
							mSpinnerPopupMenu.setWidth(measureContentWidth(mCategoryListAdapter));		
							mSpinnerPopupMenu.show();	
							if (mSpinnerPopupMenu.getListView() != null) {
								mSpinnerPopupMenu.getListView().setDividerHeight(0);
							}					
						}		
					}
				}, popupDisplayDelay);
								
			}
		});
		mSpinnerPopupMenu.setHeight((int) getActivity().getResources().getDimension(R.dimen.category_spinner_list_popup_height));
		mSpinnerPopupMenu.setAnchorView(mSpinnerText);
		mSpinnerPopupMenu.setAdapter(mCategoryListAdapter);
		mSpinnerPopupMenu.setHorizontalOffset((int) getActivity().getResources().getDimension(R.dimen.main_actionbar_spinner_horizontal_offset));
		mSpinnerPopupMenu.setVerticalOffset((int) getActivity().getResources().getDimension(R.dimen.main_actionbar_spinner_vertical_offset));
		// The offset set just above is replaced here; with button backgrounds shown, the button's
		// top inset is added to it.
		if (Utils.isShowBtnBg()) {
			mSpinnerPopupMenu.setVerticalOffset((int)getActivity().getResources().getDimension(R.dimen.main_actionbar_spinner_vertical_offset) + (int)getActivity().getResources().getDimension(R.dimen.memo_spinner_show_button_inset_top));
		} else {
			mSpinnerPopupMenu.setVerticalOffset((int)getActivity().getResources().getDimension(R.dimen.main_actionbar_spinner_vertical_offset));
		}
		mSpinnerPopupMenu.setModal(true);
		mSpinnerPopupMenu.setAnimationStyle(R.style.AnimationForSpinnerPopupWindow);
		// Row 0 is always the synthetic Memos row and row 1 Favorite, because onLoadFinished puts
		// dummyCursor first in the merge; any other row reads its UUID and name from the merged
		// cursor.
		mSpinnerPopupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Cursor cursor;
                switch (position) {
                    case 0: // All memos
                    	// The remembered position resets to 0 only when switching away from
                    	// another category.
                    	if (CategoryListFragment.mSelectedPosition != CategoryListFragment.SELECT_ALL_CATEGORY) {
                    		mSelectedPosition = 0;
                    	}
                        CategoryListFragment.mSelectedPosition = CategoryListFragment.SELECT_ALL_CATEGORY;
                        
						mSpinnerText.setText(getString(R.string.category_memos));
						uuid = "";
						title = getString(R.string.category_memos);
                        break;
                    case 1: // Favorites
                    	if (CategoryListFragment.mSelectedPosition != CategoryListFragment.SELECT_FAVORITE_CATEGORY) {
                    		mSelectedPosition = 0;
                    	}
                        CategoryListFragment.mSelectedPosition = CategoryListFragment.SELECT_FAVORITE_CATEGORY;
						String data = getString(R.string.category_favorite);
						
						mSpinnerText.setText(data);						
						title = data;
						// The favorite display string doubles as its uuid, matching the UUID
						// column of the synthetic favorite row.
						uuid = getString(R.string.category_favorite);
                        break;
                    default:
                        CategoryListFragment.mSelectedPosition = CategoryListFragment.SELECT_OTHER_CATEGORY;
                        if (mCategoryListAdapter != null
                                && mCategoryListAdapter.getItem(position) != null) {
							// getItem returns the adapter's cursor moved to that position.
							cursor = (MergeCursor) mCategoryListAdapter.getItem(position);
                            if (cursor != null) {
								uuid = cursor.getString(1);
								title = cursor.getString(CID_DISPLAY_NAME);
								// A different title means a different category, which resets the
								// remembered position.
								if (!((String)mSpinnerText.getText()).equalsIgnoreCase(title)) {
	                        		mSelectedPosition = 0;
	                        	}
								mSpinnerText.setText(title);
                            }
                        }
                        break;
                }
                // In split mode a category change closes the composer, and outside multi-window
                // the next split-view refresh opens the row at the remembered position.
                if (mComposerCloseListener != null && Utils.getEnableSplitMode()) {
					mComposerCloseListener.onEvent();
					if (!isMultiwindow()) {
						Utils.isLoadingDeletedMemoEnabled = true;
					}
				}
                
                // Posted so the popup's click handling ends before the fade starts and the popup
                // closes.
                new Handler().post(new Runnable() {
					
					@Override
					public void run() {
						mAbsListView.startAnimation(animFadeIn);
						mSpinnerPopupMenu.dismiss();						
					}
				});
			}
		});
		if (mSpinnerPopupMenu.getListView() != null) {
			mSpinnerPopupMenu.getListView().setDividerHeight(0);
		}
	}
	
	/**
	 * Measures every row unconstrained and returns the popup width: the widest row (scaled by a
	 * resource ratio on tablets), capped by an integer resource, raised to a minimum dimension,
	 * and in a non-scaled multi-window limited to the window width. Rows of 300 and 420 px on a
	 * phone with minimum 280 and cap 600 return 420.
	 */
	private int measureContentWidth(SimpleCursorAdapter listAdapter) {
		View itemView = null;
		int maxWidth = 0;
		int itemType = 0;
		int minWidth = (int) getActivity().getResources().getDimension(R.dimen.category_spinner_list_popup_width);
		int MAX_WIDTH = getResources().getInteger(R.integer.category_spinner_list_popup_max_width);
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int count = listAdapter.getCount();
		int width;
		int item_tab_width;

		TypedValue wrattio_float = new TypedValue();
		getResources().getValue(R.dimen.category_spinner_list_popup_max_width_ratio, wrattio_float, true);
		float width_ratio = wrattio_float.getFloat();
		for (int i = 0; i < count; i++) {
			int positionType = listAdapter.getItemViewType(i);
			// A row of another view type cannot be reused, so the convert view is dropped.
			if (positionType != itemType) {
				itemType = positionType;
				itemView = null;
			}
			itemView = listAdapter.getView(i,itemView,mSpinnerPopupMenu.getListView());
			
			itemView.measure(widthMeasureSpec, heightMeasureSpec);
			width = itemView.getMeasuredWidth();
			item_tab_width = (int)(width * width_ratio);

			if (Features.isTablet()) {
				if (item_tab_width > maxWidth) maxWidth = item_tab_width;
			} else {
				if (width > maxWidth) maxWidth = width;
			}
			// Once any row exceeds the cap, the cap is returned without measuring the rest.
			if (maxWidth > MAX_WIDTH) {
				return MAX_WIDTH; 
			}
		}
		// MAX_WIDTH becomes the result here: the minimum if every row was narrower, otherwise the
		// widest row.
		if (minWidth > maxWidth) {
			MAX_WIDTH = minWidth;
		} else {
			if (multiWindowActivity != null && multiWindowActivity.isMultiWindow() && !multiWindowActivity.isScaleWindow()) {
				Rect rect = multiWindowActivity.getRectInfo();
				int windownWidth = rect.width();
				if (windownWidth < maxWidth) {
					maxWidth = windownWidth;
				}
			}
			MAX_WIDTH = maxWidth;
		}
		return MAX_WIDTH;		
		
	}
	
	/**
	 * Creates the image loader and memo adapter, decides the pick mode, builds the drop-down,
	 * installs tap and long-press handling and starts the loaders; it needs mAbsListView from
	 * initView.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);
		mIsCheckboxShowing = false;
		mIsNoMemoInflated = false;
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams();
		// The thumbnail memory cache may use a quarter of the memory the cache class measures
		// against.
		cacheParams.setMemCacheSizePercent(0.25f);
 		mImageLoader = new ImageLoader(getActivity());
 		mImageLoader.addImageCache(cacheParams);
		// The adapter starts without a cursor; the memo loader supplies one in onLoadFinished.
		mAdapter = new ListCursorAdapter(getActivity(), null , 0, mImageLoader);
				
		mAbsListView.setAdapter(mAdapter);
		setListFocus();
		
		if (getActivity() != null && getActivity().getIntent() != null) {
            fromWidget = getActivity().getIntent().getBooleanExtra("from_widget", false);
			// A tablet launched from a widget switches to single pick.
			if (fromWidget  && Features.isTablet()) {
				mMenuType = ActionModeStyle.PICK_ONE;
			}
		}
		
		mCategoryListAdapter = getCursorAdapter();
		displaySpinnerActionBar();
			
        if (mMenuType == ActionModeStyle.PICK_ONE) {

			// A caller with the package name compared here becomes a multi-pick with the limit
			// from its intent, and the list is reset to all memos.
			if (getActivity().getCallingPackage() != null && getActivity().getCallingPackage().equals("com.samsung.android.qconnect")) {
				mMenuType = ActionModeStyle.PICK_MULTIPLE;
				mSelectLimit = getActivity().getIntent().getIntExtra("limit", SELECT_LIMIT);
				CategoryListFragment.mSelectedPosition = CategoryListFragment.SELECT_ALL_CATEGORY;
				reloadedCursor("", getString(R.string.category_memos));
			}
			// Runs for both pick styles; handlePickOne branches on mMenuType itself.
			handlePickOne();
        } else {
            // Normal mode: multiple choice driven by ActionModeCallback, with taps opening memos.
            mAbsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mActionModeCallback = new ActionModeCallback();
            mAbsListView.setMultiChoiceModeListener(mActionModeCallback);

            mAbsListView.setOnItemClickListener(new TwAdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(TwAdapterView<?> arg0, final View arg1, final int position, final long id) {
                	final boolean mIsEnableSplitMode = Utils.getEnableSplitMode();
                	final boolean mIsFeatureTablet = Features.isTablet();
                	
		            // In split mode one tap within 200 ms of disableTouch is swallowed; any tap
		            // within 200 ms of opening search is ignored.
		            if (mIsEnableSplitMode && (System.currentTimeMillis() - mLastClickTimeOnContent < 200)) {
						mLastClickTimeOnContent = 0;
						return;
					} else if (System.currentTimeMillis() - mLastClickSearchTime < 200) {
                        return;
                    }
                    
                    if (mIsFeatureTablet && mIsEnableSplitMode
                    		&& (getActivity() != null && ((Main) getActivity()).getSplitMode() == SplitManager.SPLIT_MODE_RIGHT_ONLY)){
                    	
                    	if (Utils
								.isAccessoryKeyboardState(InputMethodManager
										.peekInstance()) ==  Configuration.HARDKEYBOARDHIDDEN_YES) {
										return;
                    	}
                    }
                    
                // During selection a tap toggles the row instead of opening it; the callback
                // ignores the checked flag.
                if (mIsActionMode && mActionMode != null) {
                    mActionModeCallback.onItemCheckedStateChanged(mActionMode, position, id, false);
                } else {
                    long currentTouchTime = System.currentTimeMillis();
                    // Debounce window of TOUCH_TIME_OPEN_CONTENT; with 700 ms, a second tap 500 ms
                    // after the first opens nothing but still moves the stamp.
                    if (currentTouchTime - mLastMemoOpenClickTime > TOUCH_TIME_OPEN_CONTENT){     
                        ContentFragmentData data = new ContentFragmentData(null, false);
                        // The current search text travels with the open request so the opened memo
                        // receives it.
                        if (mSearchView != null && mMenuSearch != null
                                && mMenuSearch.isActionViewExpanded()) {
                            data.setSearchString(mSearchView.getQuery().toString());

                            mSearchView.clearFocus();
                            mSearchView.setFocusable(false);
                        }
                        
                        // Recorded before opening so restore and split-view code know which row is
                        // showing.
                        mSelectedID = id;
                        currentSelectedmemoID = id;
                        mSelectedPosition = position;
                       

                        // On USA models in split-mode portrait with search open, the keyboard is
                        // hidden first and the open is flagged as coming from search.
                        if (Features.IsUSAModel() && mIsEnableSplitMode && mSearchView != null && !mSearchView.isIconified()
                        		 && mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
                            hideIme();
                            if (mMenuSearch != null
                                    && mMenuSearch.isActionViewExpanded()){
                                mIsFromSearch = true;
                            }
                        }
                        
						if (getActivity() != null
								&& Features.isTablet()
								&& !mIsLandscape) {
						    mAbsListView.setFocusable(false);
						}
                        
                        // Opening waits 200 ms after hiding the keyboard from search, 150 ms in
                        // split mode, and happens at once otherwise.
                        if (Features.IsUSAModel() && mIsEnableSplitMode && mIsFromSearch) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mFragmentAction.openContent(id, data);
                                    mIsFromSearch = false;
                                }
                            }, 200);
                        } else {
                        	if (mIsEnableSplitMode ) {
								new Handler().postDelayed(new Runnable() {
									
									@Override
									public void run() {
										mFragmentAction.openContent(id, data);
									}
								}, 150);
                        	} else {
                        		mFragmentAction.openContent(id, data);
                        	}
                        }
                    }
                    mLastMemoOpenClickTime = System.currentTimeMillis();
                }
                }
            });
        }

        
		// A long press starts selection with the pressed row checked, except during selection,
		// while the search view is open, or when no callback exists, as in single pick.
		mAbsListView.setOnItemLongClickListener(new TwAdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(TwAdapterView<?> parent, final View view, final int position, final long id) {
				
                if ((mIsActionMode || (mSearchView != null && !mSearchView.isIconified())) ||
                        mActionModeCallback == null) {
                    return false;
                }
				// Leftover selection is cleared before the new mode starts.
				mAdapter.removeSelection();
				mAbsListView.startActionMode(mActionModeCallback);

				startActionMode(true);
				// The row is toggled 40 ms later, after the action mode exists.
				checkLonckClickitem(position, id);
				return true;
			}
		});

		// After a category change only LOADER_MEMO_LIST is restarted with no arguments; otherwise both
		// loaders are created, and LOADER_MEMO_LIST receives the fragment arguments.
		if (mIsCategoryChanged) {
			getLoaderManager().restartLoader(LOADER_MEMO_LIST, null, this);
			mIsCategoryChanged = false;
		} else {
			getLoaderManager().initLoader(LOADER_MEMO_LIST, getArguments(), this);
			getLoaderManager().initLoader(LOADER_MEMO_CATEGORY, null,  this);
		}
		// Pan the window instead of resizing it when the keyboard shows
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		//To show white margin for Tablet landscape mode
		if (Features.isTablet() && Utils.isLandscapeMode(mActivity) && !multiWindowActivity.isMultiWindow()) {
			showSideMargin(true);
		}
		// Registered here and unregistered in onDestroy.
		registerFontChangeReceiver(true);
	} 
	/**
	 * Posts the toggle 40 ms later, the same delay startActionMode uses for the checkboxes, so
	 * mActionMode is set by then.
	 */
	public void checkLonckClickitem(final int position, final long id) {

		new Handler().postDelayed(new Runnable() {				
			@Override
			public void run() {
				mActionModeCallback.onItemCheckedStateChanged(mActionMode, position,id, false);
			}
		}, 40);
	}
	/**
	 * True only on a multi-window device whose activity is currently in multi-window; pen windows
	 * count too.
	 */
	private boolean isMultiwindow() {
			return (Utils.IS_MULTIWINDOW_DEVICE
				&& multiWindowActivity != null && multiWindowActivity
					.isMultiWindow() ? true : false);
	}

    /**
     * Multi-window that is also a scaled window.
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

        // LOADER_MEMO_LIST loads the memo list and LOADER_MEMO_CATEGORY loads the category list.
        if (id == LOADER_MEMO_LIST) {
            Uri baseUri;
            // A non-null filter selects the search URI with the text as an encoded path segment;
            // the text a b becomes a%20b.
            if (mStrCurFilter != null) {
                Uri contentUri = MemoContract.BASE_URI_SEARCH;
                baseUri = Uri.withAppendedPath(contentUri, Uri.encode(mStrCurFilter));
            } else {
                baseUri = MemoContract.BASE_URI_MEMO;
            }

            // Favorites add their flag clause to the current selection.
            if (isFavoriteMemo()) {
                String query = " AND isFavorite IS 1";
                loader = new CursorLoader(getActivity(), baseUri, PROJECTION, (mStrSelection + query), null,
                        "lastModifiedAt DESC");
            } else {
                // Otherwise the category UUID is appended to the SQL, except for CATEGORY_ALL and
                // the multi-pick caller, which see every memo the selection allows.
                String categoryquery = " AND categoryUUID IS '" + mStrCategoryUUID + "'";
                loader = new CursorLoader(getActivity(), baseUri, PROJECTION,
                        ((mCategoryType == CATEGORY_ALL)
                                || (mMenuType == ActionModeStyle.PICK_MULTIPLE
                                && getActivity() != null
                                && "com.samsung.android.qconnect"
                                .equals(getActivity().getCallingPackage()))
                                ? mStrSelection
                                : mStrSelection + categoryquery), null, "lastModifiedAt DESC");
            }
        } else if (id == LOADER_MEMO_CATEGORY) {
            // Categories come sorted by their orderBy column, deleted ones excluded.
            loader = new CursorLoader(getActivity(), MemoContract.BASE_URI_CATEGORY, CATEGORY_PROJECTION,
                    "isDeleted IS 0", null, "orderBy ASC");
        }
        return loader;
    }

    /**
     * Query the memo list directly through the content resolver
     */
    Cursor query() {
        // Same URI choice as onCreateLoader but synchronous, with the cursor kept in mAddCursor;
        // after add or delete animations callers swap it straight into the adapter.
        Uri baseUri;
        if (mStrCurFilter != null) {
            Uri contentUri = MemoContract.BASE_URI_SEARCH;
            baseUri = Uri.withAppendedPath(contentUri, Uri.encode(mStrCurFilter));
        } else {
            baseUri = MemoContract.BASE_URI_MEMO;
        }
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
                                ((mCategoryType == CATEGORY_ALL)
                                        || (mMenuType == ActionModeStyle.PICK_MULTIPLE
                                        && getActivity() != null
                                        && "com.samsung.android.qconnect".equals(getActivity().getCallingPackage()))
                                        ? mStrSelection
                                        : mStrSelection + categoryquery),
                                null,
                                "lastModifiedAt DESC");
            }
        }
        return mAddCursor;

    }

    /*
     * Reloading the memo list for the given category, falling back to Memos when it no longer exists
     */
    public void reloadedCursor(String strCategoryUUID, String strCategoryTitle, int categoryType) {

        // Used on resume and when saved preferences name another category. The UUID is always
        // taken; if the title names an existing category the title and type are taken too,
        // otherwise a user category falls back to Memos while None and Favorite keep their type.
        mStrCategoryUUID = strCategoryUUID;
        if (MemoDataHandler.isCategoryExists(mActivity, strCategoryTitle)) {
            mStrCategoryTitle = strCategoryTitle;
            mCategoryType = categoryType;
        } else {
            if (mCategoryType != CATEGORY_NONE
                    && mCategoryType != CATEGORY_FAVORITE) {
                mStrCategoryTitle = getString(R.string.category_memos);
                mCategoryType = CATEGORY_ALL;
            }
        }

        // Saved before the search override below, so preferences keep the real type.
        savePreferences();

        // With search open the list must span all categories, so the type is parked in
        // tempCategoryType.
        if (mIsSearchRequested) {
            tempCategoryType = mCategoryType;
            mCategoryType = CATEGORY_ALL;
        }
        if (isAdded()) {
            getLoaderManager().restartLoader(LOADER_MEMO_LIST, null, this);
        }

    }

    /*
     * Reloading the memo list for the given category and scrolling to the top
     */
    public void reloadedCursor(String strCategoryUUID, String strCategoryTitle) {

        // Used by the drop-down: the type is derived from the UUID and title, preferences are
        // saved, and the list restarts at the top.
        mStrCategoryUUID = strCategoryUUID;

        mStrCategoryTitle = strCategoryTitle;

        mCategoryType = Utils.getCategoryType(mActivity, strCategoryUUID,
                strCategoryTitle);

        savePreferences();

        if (isAdded()) {
            getLoaderManager().restartLoader(LOADER_MEMO_LIST, null, this);
        }

        if (mAbsListView != null) {
            mAbsListView.setSelection(0);
        }

    }

    /*
     * Restart the memo loader after a short delay
     */
    public void reloadedCursor() {
        // Restarts the memo loader 200 ms later; the second isAdded check covers a detach during
        // the wait.
        if (isAdded()) {
            Handler restartHandler = new Handler();
            restartHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (isAdded()) {
                        getLoaderManager().restartLoader(LOADER_MEMO_LIST, null, MemoListFragment.this);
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
            getLoaderManager().restartLoader(LOADER_MEMO_CATEGORY, null, this);
        }

    }


    /*
     * Function when the Cursor Loader completes Loading
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Both adapters are created in onActivityCreated, so an earlier result is dropped. A memo
        // load updates empty state, margins, focus, menus and the add button, reconciles the saved
        // category, swaps the cursor and schedules split-view selection; a category load wraps the
        // categories with synthetic Memos, Favorite and None rows for the drop-down.
        if (mAdapter == null || mCategoryListAdapter == null) {
            Logger.e("MemoListFragment", "onLoadFinished, but a Adapter is null");
            return;
        }

        Logger.d("MemoListFragment", "onLoadFinished " + data.getColumnCount());

        if (loader.getId() == LOADER_MEMO_LIST) {

            boolean isChanged = false;

            int count = data.getCount();
            // An empty result shows the empty-state stub.
            showNoMemo(count == 0);

            // Tablets draw side margins only in landscape with rows to show.
            if (Features.isTablet()) {
                if (Utils.isLandscapeMode(mActivity)) {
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
                int mTempCategoryType = preferences.getInt("MemoListFragment_category_type", CATEGORY_NONE);
                if (!TextUtils.isEmpty(preferences.getString("MemoListFragment_category_title", ""))) {
                    mTempCategoryTitle = preferences.getString("MemoListFragment_category_title", "");
                }

                // If another screen changed the saved category, the list reloads for it, which
                // restarts this loader and calls back here again.
                if (!mTempCategoryUUID.equals(mStrCategoryUUID)) {
                    reloadedCursor(mTempCategoryUUID, mTempCategoryTitle, mTempCategoryType);
                }
            }

            // Sampled 400 ms later, so the comparison below uses the count stored after an earlier
            // load.
            Handler restartHandler = new Handler();
            restartHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    madapter_count = mAdapter.getCount();
                }
            }, 400);

            // Ten rows when selection began and nine now set isChanged, which ends the action mode
            // after the swap.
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
                // The scroll to the top waits 600 ms so the new rows are laid out first.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (mAbsListView != null) {
                            mAbsListView.setSelection(0);
                        }
                    }
                }, 600);
            }

            // Both flags are consumed by this load.
            Utils.isIsMemoChangedViewMode = false;
            Utils.isMemoChangedOrSaved = false;
            // Close a cursor opened by query() that was not swapped in
            if (mAddCursor != null && !mAddCursor.isClosed()) {
                mAddCursor.close();
            }

            mAdapter.swapCursor(data);
            mAdapter.notifyDataSetChanged();

            if (mIsActionMode) {
                if (isChanged) {
                    // finish the actionmode if any memo is deleted/added
                    // while it is in action mode
                    finishActionMode();
                }
            }

            // The add button is hidden in favorites, in search and during selection.
            if (!Features.isNovelInProduction()) {
                if (mFabButton != null) {
                    mFabButton
                            .setVisibility(
                                    isFavoriteMemo() || mIsSearchRequested || mIsActionMode ? View.INVISIBLE : View.VISIBLE);
                }
            } else {
                setFabEnableInNovel((isFavoriteMemo() || mIsSearchRequested || mIsActionMode) ? false : true);
            }

            updateFocus();

            // Title and menus are left alone while searching, since search shows all categories.
            if (!mIsSearchRequested) {
                updateSpinnerTitle();
            }

            if (!mIsSearchRequested) {
                getActivity().invalidateOptionsMenu();
            }

            Handler splitHandler = new Handler();
            // Split-view selection runs 100 ms later, once the adapter holds the new rows.
            splitHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    updateSplitViewSelectedMemo();
                }
            }, 100);

        } else if (loader.getId() == LOADER_MEMO_CATEGORY) {

            // In-memory rows with the category columns: dummyCursor heads the merged list,
            // dummylastCursor closes it.
            MatrixCursor dummyCursor = new MatrixCursor(CATEGORY_PROJECTION);
            MatrixCursor dummylastCursor = new MatrixCursor(CATEGORY_PROJECTION);

            try {
                // ID == -1 indicates that the category is Memos
                dummyCursor.addRow(new String[]{Integer.toString(ID_CATEGORY_ALL), "",
                        mActivity.getResources().getString(R.string.category_memos), Integer.toString(0)});
            } catch (Resources.NotFoundException e) {
                // A missing string resource closes the cursor, which skips the merge below.
                dummyCursor.close();
            }

            try {

                // ID == -2 indicates that the category is Favorite (-3 when there are no categories)
                dummyCursor
                        .addRow(new String[]{
                                (data.getCount() != 0 ? Integer.toString(ID_CATEGORY_FAVORITE_WITH_DIVIDER)
                                        : Integer.toString(ID_CATEGORY_FAVORITE_WITHOUT_DIVIDER)),
                                getString(R.string.category_favorite),
                                mActivity.getResources().getString(R.string.category_favorite), Integer.toString(0)});
            } catch (Resources.NotFoundException e) {
                dummyCursor.close();
            }

            try {
                // ID == -4 indicates that the category is None
                dummylastCursor.addRow(new String[]{Integer.toString(ID_CATEGORY_NONE), "",
                        mActivity.getResources().getString(R.string.none), Integer.toString(0)});
            } catch (Resources.NotFoundException e) {
                dummylastCursor.close();
            }

            // With no user categories the merge is Memos and Favorite plus the empty result, and a
            // user category type falls back to Memos; otherwise Memos and Favorite come first, the
            // categories next and None last.
            if (!dummyCursor.isClosed()) {
                if (data.getCount() == 0) {
                    if (mCategoryType != CATEGORY_FAVORITE) {
                        mCategoryType = CATEGORY_ALL;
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
            if (!dummylastCursor.isClosed()) {
                dummylastCursor.close();
            }
        }
    }

    /**
     * Set up focus in the list
     */
    private void updateFocus() {
        // An empty list sends focus to the add button and links the list's down and right focus to
        // it; a filled list takes focus unless search is open.
        if (mActivity == null || mActivity.isFinishing() || mAbsListView == null) {
            return;
        }

        // set up focus
        int listItemCount = getListCount();
        if (listItemCount == 0) {
            mActivity.findViewById(R.id.fab_btn).requestFocus();
            mActivity.findViewById(R.id.memo_list).setNextFocusDownId(R.id.fab_btn);
            mActivity.findViewById(R.id.memo_list).setNextFocusRightId(R.id.fab_btn);
        } else {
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
        // After a delete in split view, reopens the memo highlighted in the adapter if it
        // survived, else the row at the old position clamped to the last row. Five rows left with
        // mSelectedPosition 7 open row 4 and set the position to 4.
        if (mAdapter.getCount() != 0) {
            long memoid;
            int last = mAdapter.getCount() - 1;
            if (isMemosDeleted && mDeletedIds != null
                    && !mDeletedIds.contains((int) mAdapter.getListItemSelected())) {
                memoid = mAdapter.getListItemSelected();
                mDeletedIds.clear();
                isMemosDeleted = false;
            } else {
                if (mSelectedPosition < last) {
                    memoid = mAbsListView.getItemIdAtPosition(mSelectedPosition);
                } else {
                    memoid = mAbsListView.getItemIdAtPosition(last);
                    mSelectedPosition = last;
                }
            }
            currentSelectedmemoID = memoid;
            ContentFragmentData contentdata = new ContentFragmentData(null, false);
            // -1 means no row id was found, so nothing opens.
            if (memoid != -1) {
                mFragmentAction.openContent(memoid, contentdata);
            }
            Utils.isLoadingDeletedMemoEnabled = false;
        }
    }

    // it opens first memo in list
    public void updateSplitViewSelectedMemo() {
        // Split mode in landscape only. With isLoadingCurrentMemoEnabled the top row opens unless
        // it is already lastselectedMemoid; with isLoadingDeletedMemoEnabled the row at
        // mSelectedPosition, clamped to the last, opens. Each flag is cleared once used.
        if (Utils.getEnableSplitMode() && mAbsListView != null) {
            boolean mIsLandscape = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

            // Pickers show the list alone, so the flag is consumed without opening anything.
            if (getActivity() instanceof ExternalPicker || mMenuType == ActionModeStyle.PICK_ONE) {
                // No need to open memo editor
                Utils.isLoadingCurrentMemoEnabled = false;
            } else {
                if (mAdapter.getCount() == 0) {
                    return;
                }
                if (mIsLandscape && Utils.isLoadingCurrentMemoEnabled && mAdapter.getCount() > 0) {
                    Long memoId = mAbsListView.getItemIdAtPosition(0);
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
        // Inflates the empty-state stub on first need, switches its text between no results
        // (search open) and no memos, and sets the select and search menu items. The stub is
        // inflated at most once, tracked by mIsNoMemoInflated.
        if (mActivity != null) {
            View f = mActivity.findViewById(R.id.fragment_container);
            if (f != null) {
                if (visible) {
                    // Gives accessibility services the empty-state text on the container.
                    f.setContentDescription(mActivity.getResources().getString(R.string.no_memos));
                } else {
                    f.setContentDescription("");
                }
            }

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

                if (mMenuType == ActionModeStyle.PICK_ONE && mMenuSelect != null) {
                    mMenuSelect.setVisible(false);
                }
                // Show search only when a memo is present
                if (mMenuSearch != null) {
                    // Search visibility follows the total memo count in the database, not the
                    // filtered rows, so it stays visible during an empty search.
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

        // On tablets in landscape outside split mode and pickers, fills the space beside the list
        // with two background views. Width is a fixed dimension, or in a non-scaled multi-window
        // half the space left beside the list; a 1600 px window and a 1000 px list give 300 px
        // each side, and a narrower window gives 0.
        if (show && !(getActivity() instanceof ExternalPicker) && !Utils.getEnableSplitMode()) {

            // Each stub inflates only on first use; later calls find null and reuse the inflated
            // views.
            ViewStub stub2 = (ViewStub) mActivity.findViewById(R.id.list_right_bg_stub);
            if (stub2 != null) {
                stub2.inflate();
            }

            ViewStub stub1 = (ViewStub) mActivity.findViewById(R.id.list_left_bg_stub);
            if (stub1 != null) {
                stub1.inflate();
            }

            int side_margin = (int) getResources().getDimension(R.dimen.memo_list_margin_width);

            if (multiWindowActivity != null && multiWindowActivity.isMultiWindow()
                    && !multiWindowActivity.isScaleWindow()) {

                Rect rect = multiWindowActivity.getRectInfo();
                int windowWidth = rect.width();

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

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Logger.d("MemoListFragment", "onLoaderReset");
        // LOADER_MEMO_LIST feeds the memo list and LOADER_MEMO_CATEGORY the category spinner. Each adapter drops
        // its cursor here so it no longer reads data the loader is about to release.
        if (loader.getId() == LOADER_MEMO_LIST) {
            if (mAdapter != null) {
                mAdapter.swapCursor(null);
            }
        } else if (loader.getId() == LOADER_MEMO_CATEGORY) {
            if (mCategoryListAdapter != null) {
                mCategoryListAdapter.swapCursor(null);
            }
        }
    } 

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Outside split mode the options menu is inflated here; in split mode the toolbar menu is
        // built by onPrepareListOptionsMenu.
        Logger.d("MemoListFragment", "onCreateOptionsMenu()");
        mMenu = menu; 

        menu.clear();

        if (!Utils.getEnableSplitMode()) { 
            inflater.inflate(R.menu.memo_list, menu);
            mMenuSelect = menu.findItem(R.id.mitem_select);
            mMenuSearch = menu.findItem(R.id.mitem_search); 
            // An existing search view is reattached, so an open search survives the menu rebuild.
            if (mSearchView != null) {
                mMenuSearch.setActionView(mSearchView);
            }
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Closes an open category popup, then sets menus by mode: the split-mode toolbar, group 0
        // hidden during search, or else search shown when memos exist and not launched from a
        // widget, select shown for a non-empty list, and both select and category management
        // hidden in single pick.
        Logger.d("MemoListFragment", "onPrepareOptionsMenu()");

        if (mSpinnerPopupMenu != null && mSpinnerPopupMenu.isShowing()) {
            mSpinnerPopupMenu.dismiss();
        }
        if (!mIsSearchRequested && (mToolbar != null) && Utils.getEnableSplitMode()) {
            onPrepareListOptionsMenu(mToolbar.getMenu());
        } else if (mIsSearchRequested) {
            menu.setGroupVisible(0, false);
        } else if (menu != null) {
 
            MenuItem searchItem = menu.findItem(R.id.mitem_search);
            if (searchItem != null)
                searchItem.setVisible(MemoDataHandler.getMemoCount(getActivity()) != 0 && fromWidget == false);
 
            if (mAbsListView != null) {
                boolean visible = getListCount() == 0 ? false : true;
                if (mMenuSelect != null) {
                    mMenuSelect.setVisible(visible);
                }
            }
            // For Pick Layout
            MenuItem manageCategoryItem = menu.findItem(R.id.mitem_manage_categories);
            if (mMenuType == ActionModeStyle.PICK_ONE) {
                if (manageCategoryItem != null) {
                    manageCategoryItem.setVisible(false);
                }
                if (mMenuSelect != null) {
                    mMenuSelect.setVisible(false);
                }
            } 
        }
        // A query saved by setSearchQuery is applied once the menu exists.
        if (mPendingSearchQuery != null) {
            setSearchQuery(mPendingSearchQuery);
        }

    }

    /**
     * Rebuilds the split-mode toolbar menu outside selection, creating or reusing the search view.
     * A launch with ACTION_VIEW hides search, select and category management.
     */
    public void onPrepareListOptionsMenu(Menu menu) {
        // Cleared first so inflateMenu does not add the items a second time.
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

    /**
     * Select starts selection, search creates its view lazily, category management opens an
     * activity on split tablets or a fragment otherwise, and share and move act on the current
     * selection. Cases that break collapse an expanded search before returning true.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        if(mMenu != null) mMenu.close(); 

        switch (item.getItemId()) {
            case R.id.mitem_select: {
                if (mMenuSearch != null) {
                    mMenuSearch.setVisible(false);
                }


                // Select from the menu is plain selection, marked as edit mode so share stays
                // hidden.
                mMenuType = ActionModeStyle.NORMAL;
                mIsEditMode = true;
                startActionMode(); 
                break;
            }

            case R.id.mitem_search: {
                if (mSearchView == null) {

                    initSearchView();
                }
                // Clears the animation flag so the search loader is not blocked.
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
                    // The chooser gets the current type and the source category; favorites pass an
                    // empty UUID.
                    intent.putExtra("MemoListFragment_category_chooser_type", CATEGORY_CHOOSER_MOVE);
                    intent.putExtra("MemoListFragment_category_type", mCategoryType);
                    intent.putExtra("MemoContentFragment_categoryUUID",
                            CATEGORY_FAVORITE == mCategoryType ?
                                    "" : mStrCategoryUUID); 
                    // Ids are copied before the mode ends, since ending clears the adapter
                    // selection.
                    mCategoryMoveIDs = new ArrayList<Integer>();
                    mCategoryMoveIDs.addAll(getSelectedMemoIds());

                    // The finish is delayed while the chooser activity for ACTIVITY_REQUEST_CHOOSE_CATEGORY starts at
                    // once.
                    finishActionModeWithdelay(mActionMode); 
                    startActivityForResult(intent, MemoContentFragment.ACTIVITY_REQUEST_CHOOSE_CATEGORY);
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

    /**
     * Creates a MySearchView with this fragment as query, close and click listener, and attaches
     * it to the search item if one exists; phones stretch it to full width.
     */
    private void initSearchView() {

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

        if (!Features.isTablet()) {
            mSearchView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        } else {
            mSearchView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }

    }

    /**
     * Outside split mode the framework mode is finished, which calls onDestroyActionMode; in split
     * mode the toolbar replaces the framework mode, so the callback's teardown is called directly.
     */
    private void finishActionModeWithdelay(final ActionMode mode) {
        new Handler().postDelayed(new Runnable() { 
            @Override
            public void run() { 
                if (!Utils.getEnableSplitMode()) {
                    mode.finish();
                } else {
                    mActionModeCallback.onDestroyActionMode(mode); 
                }
            } 
        }, DELAY_TIME_MODE_FINISH);
    }
    
    /**
     * Confirms deleting the selected rows. With the row animator, confirming evicts cached bitmaps
     * of the memos' files, posts widget updates and starts the removal animation, whose onDelete
     * performs the delete; without it AsyncDeleteTask deletes in the background. Both paths
     * broadcast the deleted UUIDs.
     */
    private void showDeletePopup() {
        if (mDeleteDialog == null) {
            AlertDialog.Builder ab = new AlertDialog.Builder(mActivity);
            mDeleteDialog = ab.create();
        }
        if (mPositionsBeingDeleted != null) {
            mPositionsBeingDeleted.clear();
            mPositionsBeingDeleted.addAll(getSelectedPositions());
        }

        int deleteCount = 0;
        if (mIDsBeingDeleted != null) {
            mIDsBeingDeleted.clear();
            mIDsBeingDeleted.addAll(getSelectedMemoIds());
            // UUIDs are read now, while the memos still exist.
            mArrayMemoUUID = getUUIDs(mIDsBeingDeleted);

            deleteCount = mIDsBeingDeleted.size();
        }
        // The plural form follows the count; three memos use the other form with 3 filled in.
        String text = String.format(getResources().getQuantityString(R.plurals.memo_deleted, deleteCount), deleteCount);

        mDeleteDialog.setMessage(text);
        mDeleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.delete),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Utils.HAVE_TWADDDELETELISTANIMATOR_API) {
                            if (mAddDeleteListAnimator != null && mPositionsBeingDeleted != null) {
                                // The selection is read again at confirm time, since the list may
                                // have changed while the dialog was up.
                                ArrayList<Integer> ids = getSelectedMemoIds();
                                final List<String> uuidsList = getUUIDs(ids);
                                if (uuidsList == null || uuidsList.isEmpty()) {
                                    return;
                                }

                                // 1. remove cached bitmaps of the memos' files
                                StringBuffer selection = new StringBuffer("memoUUID");
                                MemoDataHandler.toSQLInStateStringList(selection, uuidsList);

                                Cursor mCursor = getContext().getContentResolver().query(
                                        MemoContract.BASE_URI_FILE,
                                        new String[] {
                                                "UUID"
                                        },
                                        selection.toString(), null,
                                        null);

                                // Each attached file's cached bitmap is evicted by its file URI.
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
                                // Blocks memo loads in onCreateLoader until the animator's end
                                // callback clears it.
                                isAnimationStarted = true;
                            }
                        } else {
                            // Tells hideCheckBox to skip its slide once, since the rows are about
                            // to change without the animator.
                            mIsDeleteStartedNoAnimation = true;
                            AsyncDeleteTask deleteTask = new AsyncDeleteTask(getActivity(), getSelectedMemoIds());
                            if (deleteTask != null) {
                                deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                        if(mArrayMemoUUID != null) {
                            Intent callMemoIntent = new Intent( "com.android.server.telecom.action.DELETETOCALL" );
                            callMemoIntent.putExtra("memo_list_uuid", mArrayMemoUUID);
                            getActivity().sendBroadcast(callMemoIntent);
                            Logger.e("MemoListFragment", "sendBroadcast delete for call app");
                        }
                        // Deleted ids are dropped from the checked ids that bindView uses.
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
        // Every dismissal empties the pending id and UUID lists.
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
     * Keyboard delete of the focused row: its id is added to mIDsBeingDeleted, and confirming
     * deletes through AsyncDeleteTask without the row animation.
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
     * Walks the selection from the highest key down, keeping true entries and skipping key -1, so
     * positions come in descending order; a selection of 1 and 4 yields [4, 1].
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
     * Ends selection first, then shares only when exactly one memo was chosen; the ids are kept
     * for a retry after a permission grant.
     */
    private void shareMemos(List<Integer> selectedIds) {
        if(!Utils.getEnableSplitMode()){ 
            mActionMode.finish();
        }else{ 
            mActionModeCallback.onDestroyActionMode(mActionMode);
        } 

        if (selectedIds != null && selectedIds.size() == 1) 
        {
            lastSelectedIds = selectedIds;
        
            long id = selectedIds.get(0);
            if ( Utils.checkLowMemory() ) 
              { Utils.showToast( mActivity, R.string.ss_unable_to_create_memo_not_enough_memory );} 
            else{
              MemoShare mMemoshare = new MemoShare(getActivity()); 
              MemoShare.MemoShareTask shareTask = mMemoshare.new MemoShareTask(getActivity(), id);
              shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } 
            // Marks that a print chosen from the share sheet should print mTempPrintIds; the print
            // receiver checks and resets it.
            Utils.PRINT_CLICK_FROM = 1;
              
        }
    }

    /**
     * Repeats the single-memo share from the ids shareMemos kept.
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
     * Turns selected positions into memo ids through the adapter, highest position first, and
     * copies them into mTempPrintIds for the print receiver. Positions only hold for the current
     * cursor, so ids must be read before the list changes.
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
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getToolbar() != null) {
                    if(getToolbar().isOverflowMenuShowing()) getToolbar().hideOverflowMenu();
                }
            }
        }, 450);
    }

    /**
     * Closes leftover overflow menus, refreshes menus and selection, reloads the category after a
     * pause, restores search focus and keyboard, runs a pending insert animation and registers the
     * print receiver.
     */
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

        // Menus are rebuilt only while search is closed, so an open search keeps its view.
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

        // Another screen may have changed the saved category during the pause.
        if (mIsPause) {
            loadPreferences();
            reloadedCursor(mStrCategoryUUID, mStrCategoryTitle, mCategoryType);
            mIsPause = false;
        }

        if (mIsCategoryChanged) {
            mFragmentAction.onCategroyChanged("", mStrCategoryTitle, false);
        }

        // With search open the query is kept for highlighting, and the field regains focus unless
        // in split-mode landscape or the host turned it off.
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

            // The keyboard shows 200 ms later, and not while the editor's delete dialog is up.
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

                // Returning from a closed search starts the list at the top once.
                if (mIsMemoSearched) {
                    mAbsListView.setSelection(0);
                    mIsMemoSearched = false;
                }
            }
        }

        // Row 0 is animated in after 500 ms; the flag is checked again because onAdd may have
        // cleared it meanwhile.
        if (Utils.HAVE_TWADDDELETELISTANIMATOR_API && RUN_NEW_ITEM_ADD_ANIMATION) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (RUN_NEW_ITEM_ADD_ANIMATION) {
                        // Delayed so the new item is already shown in the list
                        isAnimationStarted = true;
                        ArrayList<Integer> arr = new ArrayList<Integer>();
                        arr.add(0);
                        mAddDeleteListAnimator.setInsert(arr);
                    }
                }
            }, 500);
        }

        registerPrintReceiver(true);
        Logger.i("VerificationLog", "Executed");
    }

    /**
     * Restores a shrunk row, saves the category unless searching, marks the pause for onResume,
     * and cancels a running quick-connect share only while the screen is on.
     */
    @Override
    public void onPause() {
    	if (Utils.HAVE_SCONNECT_API){
            if (mQuickConnectManager != null) {
                mQuickConnectManager.unregisterListener(mListener);
            }
        }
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

        // During search mCategoryType is forced to CATEGORY_ALL, so saving then would store the
        // wrong type.
        if (!mIsSearchRequested) {
            savePreferences();
        }

        mIsPause = true;

        if (shareOnSConnect != null) {
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            if (pm != null && pm.isScreenOn()) {
                shareOnSConnect.cancel(true);
            }
        }

        Utils.isMemoChangedOrSaved = false;

        super.onPause();
    }

    @Override
    public void onDestroy() {

        // A pending insert animation will not run any more, so its session is saved here.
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
     * Releases caches, cursors and id lists; after this mAbsListView is null and the list can no
     * longer be used.
     */
    private void clearObjects(){

        Logger.d("MemoListFragment"," clearObjects() ");

        if(mImageLoader!=null){
            // Clears and closes the thumbnail cache and drops its receiver before the loader is
            // released.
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

        // An already unregistered receiver throws IllegalArgumentException, which is ignored.
        if (mPrintReceiver != null && getActivity() != null) {
            try {
                getActivity().unregisterReceiver(mPrintReceiver);
                mPrintReceiver = null;
            } catch (IllegalArgumentException e) {

            }
        }

        if (mIsSearchRequested) {
            // LOADER_MEMO_LIST is destroyed only when a search was requested.
            getLoaderManager().destroyLoader(LOADER_MEMO_LIST);
        }
        super.onDetach();
        // An action mode left open is finished after detaching.
        if(mActionMode!=null) {
        	mActionMode.finish();
        }
    }

    /**
     * Updates everything tied to orientation: side margins, list focus, popup geometry, and the
     * selection bar's theme and layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mIsLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);

        if (Features.isTablet() && !Utils.getEnableSplitMode()) {
            if (!mIsLandscape) {
                showSideMargin(false);
            }
            else {
                if(mAdapter!= null)
                showSideMargin(mAdapter.getCount() == 0 ? false : true);
            }
        }

        // Tablets in portrait make the list non-focusable; every other case restores focus.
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

            // An open popup is dismissed and, unless split mode has a memo open, reshown 100 ms
            // later at a newly measured width.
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

        // An active selection gets the theme for the new orientation and, outside split mode, a
        // rebuilt bar.
        if (mIsActionMode && mActionMode != null) {
            getActivity().setTheme(mIsLandscape ? R.style.theme_action_mode_land : R.style.theme_action_mode_default);
            if (!Utils.getEnableSplitMode())
                initMultiSelectActionBar();
            mActionMode.invalidate();
        }
    }

    /**
     * Handles the search view's open click: list choice mode is turned off outside picker mode,
     * the query field gets inputFilter and lengthFilter, and the keyboard follows the field's
     * focus.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.mitem_search:

                Utils.insertLog("M014", "", 0L);

                if (!Main.mIsUiPickerMode) {
                    mAbsListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                }
                // The platform SearchView's inner text field, found by its framework id name.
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
                                        // The keyboard shows 600 ms after focus when the editor's
                                        // web fragment was just closed, else 200 ms, and only if
                                        // search is still requested then.
                                        new Handler().postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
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

                // Stamped so a list tap in the next 200 ms is ignored.
                mLastClickSearchTime = System.currentTimeMillis();

                break;
            default:
                Logger.d("MemoListFragment", "onClick() unknown: " + v);
                Toast.makeText(getActivity(), "not implemeted yet", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Ctrl+N creates a memo unless search is expanded; other keys return false so the host handles
     * them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_N:
                if (event.isCtrlPressed() && mMenuSearch != null && !mMenuSearch.isActionViewExpanded()) {
                    if (Utils.checkLowMemory()) {
                        Utils.showToast(mActivity,
                                R.string.ss_unable_to_create_memo_not_enough_memory);
                    } else {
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
            // Numpad Enter in an open search replaces the last character of the query with a
            // space, or sets a single space for an empty query, without submitting; abc becomes ab
            // followed by a space.
            case KeyEvent.KEYCODE_NUMPAD_ENTER:

                if (mMenuSearch == null || mSearchView == null
                        || !mMenuSearch.isActionViewExpanded() || mSearchView.isIconified()) {
                    ret = false;
                    break;
                }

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
            // Menu opens the selection toolbar's overflow during selection, else the main
            // toolbar's.
            case KeyEvent.KEYCODE_MENU:
                if (mIsActionMode && mActionModeToolbar != null) {
                    mActionModeToolbar.showOverflowMenu();
                } else if (getToolbar() != null) {
                    getToolbar().showOverflowMenu();
                } else {
                    ret = false;
                }
                break;
            // Ctrl+F opens and focuses search, creating the view first if needed.
            case KeyEvent.KEYCODE_F:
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
                // Delete asks to remove the focused row when the list has focus outside search on
                // the matching device, or during selection; Long.MIN_VALUE means no row is
                // selected. Otherwise execution falls through to default and returns false.
                if(Features.isphilipe()&& (mAbsListView.hasFocus() && mMenuSearch != null && !mMenuSearch.isActionViewExpanded()) || mIsActionMode && mAbsListView.hasFocus()){
                    final long currentDelItemId = mAbsListView.getSelectedItemId();

                    if(currentDelItemId == Long.MIN_VALUE ){
                          return false;
                    }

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

    /**
     * Back ends selection first, then collapses search; false means the host should handle it.
     */
    public boolean handleBackKey() {
        boolean ret = true;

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

    /**
     * Writes the category UUID, title and type and clears the category-change flag; apply() saves
     * asynchronously.
     */
    private void savePreferences() {
        Logger.d("MemoListFragment", "savePreferences");

        if (getActivity() == null) {
            return;
        }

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

    /**
     * Restores the category from preferences; an empty title keeps the current one and a missing
     * type means CATEGORY_ALL. Called before views exist and on resume after a pause.
     */
    private void loadPreferences() {
        SharedPreferences pref = getActivity().getSharedPreferences("MemoListFragment_category_pref", Context.MODE_PRIVATE);
        mStrCategoryUUID = pref.getString("MemoListFragment_category_uuid", "");
        mIsCategoryChanged = pref.getBoolean("MemoListFragment_is_category_change", false);

        String categoryTitle = pref.getString("MemoListFragment_category_title", "");
        if (!TextUtils.isEmpty(categoryTitle)) {
            mStrCategoryTitle = categoryTitle;
        }

        mCategoryType = pref.getInt("MemoListFragment_category_type", CATEGORY_ALL);

        if (mIsSearchRequested) {
            tempCategoryType = mCategoryType;
        }

        Logger.d("MemoListFragment", "UUID : : " + mStrCategoryUUID + "    Title: : "
                + mStrCategoryTitle);
    }

    /**
     * Only the category chooser's result is handled; the moved ids are released whether or not a
     * category was chosen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MemoContentFragment.ACTIVITY_REQUEST_CHOOSE_CATEGORY:
                if (resultCode == Activity.RESULT_OK) {
                    String categoryUUID = data
                            .getStringExtra("MemoContentFragment_categoryUUID");
                    performCategoryMove(categoryUUID);
                }
                if (mCategoryMoveIDs != null) {
                    mCategoryMoveIDs.clear();
                    mCategoryMoveIDs = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Inflates the select-all bar with its checkbox tint, wraps it in SelectAllActionBar and,
     * outside split mode, sets it as the action mode's custom view.
     */
    private void initMultiSelectActionBar() {
        mMultiSelectActionBarView = LayoutInflater.from(getActivity()).inflate(
                R.layout.contextual_actionbar_spinner_view, null);
        mSelectAllLayout = (ViewGroup) mMultiSelectActionBarView.findViewById(R.id.select_all_layout);
        if (Utils.isUPSM()) {
            mSelectAllLayout.setBackgroundResource(
                    R.drawable.action_bar_spinner_focus_bg_upsm);
        } else {
            mSelectAllLayout.setBackgroundResource(
                    R.drawable.action_bar_spinner_focus_bg);
        }
        mSelectAllCheckBox = (CheckBox) mMultiSelectActionBarView
                .findViewById(R.id.select_all_checkbox);
        mSelectAllTitleText = (TextView) mMultiSelectActionBarView
                .findViewById(R.id.select_all_title_text);
        mSelectAllCheckBox.setButtonTintList(getResources().getColorStateList(R.color.select_all_check_box_color_off));
        mSelectAllCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {

                        // The tint follows the checked state.
                        mSelectAllCheckBox.setButtonTintList(getResources().getColorStateList(isChecked ?
                                R.color.select_all_check_box_color_on :
                                R.color.select_all_check_box_color_off));
                    }
                });
        mSelectionMenu = new SelectAllActionBar(
                mSelectAllLayout,
                (TextView) mMultiSelectActionBarView
                        .findViewById(R.id.select_all_text),
                mSelectAllCheckBox);
        if (!Utils.getEnableSplitMode()) {
            mActionMode.setCustomView(mMultiSelectActionBarView);
        }
    }

    /**
     * Recomputes everything tied to the selection count: action items, share (one memo outside
     * edit mode), the select-all checkbox and title, the done item in pick mode, and the spoken
     * description. Three of five rows on a phone show the localized digits for 3 and leave
     * select-all unchecked.
     */
    private void updateSelectionMenu() {
        // Also feeds bindView, which checks boxes by these ids.
        mCheckBoxIds = getSelectedMemoIds();
        int count = mCheckBoxIds.size();

        if (mMenuSelectionMode != null) {
            mMenuSelectionMode.setGroupVisible(0, count > 0);
        }

        if (mMenuShareVia != null) {
            if (!mIsEditMode && count == 1) {
                mMenuShareVia.setEnabled(true);
                mMenuShareVia.setVisible(true);
            } else {
                mMenuShareVia.setVisible(false);
            }
        }

        Logger.d("MemoListFragment", "count" + count);
        String selectedMemos = "" + Utils.toDigitString(count);

        if (mAdapter.getCount() == 0) {
            mSelectAllCheckBox.setEnabled(false);
            mSelectionMenu.setLayoutEnable(false);
            mSelectionMenu.setTitle(getString(R.string.select_items));
            if (mSelectAllTitleText != null) {
                mSelectAllTitleText.setTextColor(getResources().getColor(
                        R.color.selectall_text_color_disable));
            }
            mSelectionMenu.setSelectTextEnable(false);
        } else if (!misSharvia) {
            mSelectionMenu.setLayoutEnable(true);
            mSelectAllCheckBox.setEnabled(true);
            mSelectionMenu.setSelectTextEnable(true);
            if (mSelectAllTitleText != null) {
                mSelectAllTitleText.setTextColor(getResources().getColor(
                        R.color.selectall_text_color));
            }
            // Select-all is checked only when every row is selected.
            mSelectAllCheckBox.setChecked(count == mAdapter.getCount());
            // Tablets show a sentence, phones only the number.
            mSelectionMenu.setTitle(count == 0 ? getString(R.string.select_items)
                    : Features.isTablet()
                    ? count == 1 ? getString(R.string.memo_selected) : String.format(
                    getString(R.string.memos_selected),
                    Integer.parseInt(selectedMemos))
                    : selectedMemos);

        }

        if (mMenuDonePick != null) {
            if (mAdapter.getCount() == 0 || mAdapter.getSelectedIds().size() == 0) {
                mMenuDonePick.setVisible(false);
            } else {
                mMenuDonePick.setEnabled(true);
                mMenuDonePick.setVisible(true);
            }
        }
        mSelectAllLayout
                .setContentDescription((count == 0 ? getString(R.string.nothing_selected)
                        : Integer.toString(count) + " " + getResources().getString(R.string.selected))
                        + " "
                        + (mSelectAllCheckBox.isChecked() ? getString(R.string.double_tap_to_deselect_all)
                        : getString(R.string.double_tap_to_select))
                        + " "
                        + getString(R.string.tick_box)
                        + " "
                        + (mSelectAllCheckBox.isChecked() ? getString(R.string.task_selected)
                        : getString(R.string.task_not_selected)));

        mAdapter.notifyDataSetChanged();
    }

    private void setFabEnableInNovel(boolean isEnable) {
        if (mFabButton != null) {
            mFabButton.setFocusable(isEnable);
            mFabButton.setClickable(isEnable);
            mFabButton.setAlpha(isEnable ? 1.0f : 0.5f);
        }
    }

    public boolean isInActionmode() {
        return mIsActionMode;
    }

    private void startActionMode() {
        if (null != mActionModeCallback) {
            mAbsListView.startActionMode(mActionModeCallback);
            startActionMode(true);
        }
    }

    /**
     * Checkboxes are shown or hidden 40 ms later, after the action mode has changed the layout.
     */
    protected void startActionMode(final boolean isInSelectionMode) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (isInSelectionMode) {
                    showCheckBox();
                } else {
                    hideCheckBox();
                }
            }
        }, 40);
    }

    /**
     * Slides the select-all view in from its own width to the left, or back out. On tablets hiding
     * also sets it GONE when done, and showing removes that listener.
     */
    public void initActionCheckboxAni(Context context, final boolean show,
                                      final View selectAllCustomView) {

        if (selectAllCustomView != null) {
            int chboxAniWidth = context.getResources().getDimensionPixelSize(
                    R.dimen.main_selectall_checkbox_width);
            // Start position set directly: minus the width when showing, 0 when hiding.
            selectAllCustomView.setTranslationX(show ? -chboxAniWidth : 0);

            ViewPropertyAnimator chboxAnimator = selectAllCustomView.animate();
            if (Features.isTablet()) {
                if (!show) {
                    // Hide the custom view once the slide-out has finished
                    chboxAnimator.setListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            selectAllCustomView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                    });
                } else {
                    chboxAnimator.setListener(null);
                }
            }

            // ViewPropertyAnimator starts on its own at the next frame. Showing slides in from
            // -width to 0 over ANIMATION_TIMER_SHOW; hiding slides back out over ANIMATION_TIMER_HIDE.
            chboxAnimator
                    .translationX(show ? 0 : -chboxAniWidth)
                    .setInterpolator(new SineInOut70())
                    .setDuration(
                            show ? ANIMATION_TIMER_SHOW
                                    : ANIMATION_TIMER_HIDE);
        }
    }

    /**
     * On the next draw, animates each visible row from an offset the size of checkbox and paddings
     * to 0 while widening it, so the checkbox appears at the start; RTL widens without shifting.
     * Rows bound later show the checkbox through mIsCheckboxShowing in bindView.
     */
    private void showCheckBox() {
        if (null == mAbsListView) {
            return;
        }

        mAbsListView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // Removed on the first call so the animation starts once.
                        mAbsListView.getViewTreeObserver()
                                .removeOnPreDrawListener(this);
                        final int childCount = mAbsListView.getChildCount();
                        if (childCount != 0) {
                            // Checkbox width plus left padding plus twice the container start
                            // margin; 40 + 16 + 2 × 8 gives 72 px.
                            int checkboxWidth = getResources()
                                    .getDimensionPixelSize(
                                            R.dimen.main_selectall_checkbox_width)
                                    + getResources()
                                    .getDimensionPixelSize(
                                            R.dimen.memo_list_item_rl_padding_left)
                                    + getResources()
                                    .getDimensionPixelSize(
                                            R.dimen.memo_list_item_container_margin_start)
                                    * 2;
                            final int parentWidth = mAbsListView.getChildAt(0)
                                    .getMeasuredWidth();

                            final boolean isRTLMode = Utils
                                    .isRTLlanguage();
                            final int initialStartX = isRTLMode ? checkboxWidth
                                    : -checkboxWidth;
                            for (int i = 0; i < childCount; i++) {
                                final View parentView = mAbsListView
                                        .getChildAt(i);
                                final View chb = parentView
                                        .findViewById(R.id.list_item_cb);

                                if (chb != null) {
                                    ValueAnimator mValueAnim = ValueAnimator
                                            .ofInt(initialStartX, 0);

                                    final TwAbsListView.LayoutParams parentParams = (TwAbsListView.LayoutParams) parentView
                                            .getLayoutParams();

                                    mValueAnim.setDuration(300);
                                    mValueAnim
                                            .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                                public void onAnimationUpdate(
                                                        ValueAnimator animation) {

                                                    final int value = (int) animation
                                                            .getAnimatedValue();
                                                    // First frame: a 1000 px row with start -72 becomes
                                                    // 1072 px wide and shifted -72, then its checkbox
                                                    // shows.
                                                    if (value == initialStartX) {
                                                        if (isRTLMode) {
                                                            parentParams.width = parentWidth
                                                                    + initialStartX;
                                                        } else {
                                                            parentView
                                                                    .setTranslationX(initialStartX);
                                                            parentParams.width = parentWidth
                                                                    - initialStartX;
                                                        }

                                                        chb.setVisibility(View.VISIBLE);
                                                    } else if (0 == value) {

                                                        // Last frame: the shift is removed and the width
                                                        // returns to MATCH_PARENT.
                                                        if (!isRTLMode) {
                                                            parentView.setTranslationX(0);
                                                        }
                                                        parentParams.width = TwAbsListView.LayoutParams.MATCH_PARENT;

                                                    } else {
                                                        if (isRTLMode) {
                                                            parentParams.width = parentWidth
                                                                    + value;
                                                        } else {
                                                            parentParams.width = parentWidth
                                                                    - value;
                                                            parentView
                                                                    .setTranslationX(value);
                                                        }
                                                    }
                                                    parentView
                                                            .setLayoutParams(parentParams);
                                                }
                                            });
                                    mValueAnim.start();

                                }
                            }
                        }
                        return false;

                    }

                });

        // If the first row's checkbox has zero width it is not laid out yet, so the redraw that
        // fires the pre-draw waits 10 ms.
        final int childCount = mAbsListView.getChildCount();
        if (childCount != 0) {
            View chbox = mAbsListView.getChildAt(0).findViewById(R.id.list_item_cb);
            // Checkbox not laid out yet: delay the redraw slightly
            if (chbox != null && chbox.getWidth() == 0) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (null != mAbsListView) {
                            mAbsListView.invalidate();
                        }
                    }
                }, 10);

            } else {
                mAbsListView.invalidate();
            }
            mIsCheckboxShowing = true;
        }
    }

    /**
     * Reverse of showCheckBox: each row animates from container width plus margins to the full row
     * width, shifted to cover the checkbox, then hides the checkbox and returns to MATCH_PARENT.
     * Boxes are unchecked at once.
     */
    private void hideCheckBox() {
        if (null == mAbsListView) {
            return;
        }

        mAbsListView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        mAbsListView.getViewTreeObserver()
                                .removeOnPreDrawListener(this);

                        final int childCount = mAbsListView.getChildCount();
                        if (childCount == 0) {
                            return false;
                        }
                        final int checkboxWidth;
                        // getResources throws once the fragment is detached; returning true lets
                        // the draw go on without the animation.
                        try {
                            checkboxWidth = getResources()
                                    .getDimensionPixelSize(
                                            R.dimen.main_selectall_checkbox_width)
                                    + getResources()
                                    .getDimensionPixelSize(
                                            R.dimen.main_selectall_checkbox_margin_left);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            return true;
                        }

                        final int initialStartX = -checkboxWidth;

                        final boolean isRTLMode = Utils
                                .isRTLlanguage();

                        final int parentWidth;
                        View tempView = mAbsListView.getChildAt(0);
                        View itemView = tempView.findViewById(R.id.memo_item_container_parent);
                        if (itemView == null) {
                            return false;
                        } else {
                            parentWidth = itemView.getMeasuredWidth();
                        }
                        final int containerWidth = tempView
                                .findViewById(R.id.memo_item_container)
                                .getMeasuredWidth();

                        final int margin = (int) getActivity()
                                .getResources()
                                .getDimension(
                                        R.dimen.memo_list_item_container_margin_start) * 2;

                        for (int i = 0; i < childCount; i++) {
                            tempView = mAbsListView.getChildAt(i);
                            final View chb = tempView
                                    .findViewById(R.id.list_item_cb);
                            if (chb != null) {

                                final View parentView = tempView;
                                final TwAbsListView.LayoutParams parentParams = (TwAbsListView.LayoutParams) parentView
                                        .getLayoutParams();

                                ValueAnimator mValueAnim = ValueAnimator
                                        .ofInt(containerWidth + margin, parentWidth);

                                mValueAnim.setDuration(300);
                                mValueAnim
                                        .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                            public void onAnimationUpdate(
                                                    ValueAnimator animation) {

                                                final int value = (int) animation
                                                        .getAnimatedValue();

                                                if (value == parentWidth) {
                                                    chb.setVisibility(View.GONE);

                                                    parentParams.width = TwAbsListView.LayoutParams.MATCH_PARENT;
                                                    if (!isRTLMode) {
                                                        parentView
                                                                .setTranslationX(0);
                                                    }

                                                } else if (isRTLMode) {
                                                    if (Features.isTablet()) {
                                                        parentParams.width = checkboxWidth
                                                                + value;
                                                    } else {
                                                        parentParams.width = checkboxWidth
                                                                + value
                                                                + margin / 2;
                                                    }

                                                } else {
                                                    if (Features.isTablet()) {
                                                        parentParams.width = value
                                                                - initialStartX;
                                                    } else {
                                                        parentParams.width = value
                                                                - initialStartX
                                                                + margin / 2;
                                                    }

                                                    // With container 900, margin 16 and row 1000, the
                                                    // shift runs from 0 toward -84 and the final frame
                                                    // resets it to 0.
                                                    parentView
                                                            .setTranslationX(containerWidth
                                                                    + margin
                                                                    - value);
                                                }
                                                parentView
                                                        .setLayoutParams(parentParams);

                                            }
                                        });
                                // After a delete without the animator only the checkboxes are
                                // reset, with no slide.
                                if (!mIsDeleteStartedNoAnimation) {
                                    mValueAnim.start();
                                }
                                ((CheckBox) chb).setChecked(false);

                            }
                        }

                        if (mIsDeleteStartedNoAnimation) {
                            mIsDeleteStartedNoAnimation = false;
                        }

                        return false;

                    }

                });
        mAbsListView.invalidate();
        mIsCheckboxShowing = false;
    }

    /**
     * Ends selection the same way finishActionModeWithdelay does, without the wait.
     */
    public void finishActionMode() {
        if (mIsActionMode && null != mActionMode) {
            if (Utils.getEnableSplitMode()) {
                mActionModeCallback.onDestroyActionMode(mActionMode);
            } else {
                mActionMode.finish();
            }
        }
    }

    public void setActionModeStyle(ActionModeStyle actionModeStyle) {
        mMenuType = actionModeStyle;
    }

    public void setSearchQuery(StringBuilder sb) {
        // Opens the search view as the search key does and sets the query without submitting.
        // Opening rebuilds the menu, which empties the view: a closed view gets the query again
        // when the menu is next prepared (onPrepareOptionsMenu).
        mPendingSearchQuery = mSearchView == null || mSearchView.isIconified() ? sb : null;
        if (mSearchView == null) {
            initSearchView();
        }
        onSearchRequested();
        if (mSearchView != null && !mSearchView.isIconified() && sb != null) {
            mSearchView.setQuery(sb.toString(), false);
        }
    }

    /**
     * Ignores text that gives the same filter; otherwise limits it to 500 characters with a toast,
     * stores the filter and, during search, restarts the memo loader 250 ms later, asking split
     * view to reopen the top memo.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        mStrQuery = newText;
        // An empty query becomes a null filter, which sends the loader to the plain memo URI.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
        if (!((mStrCurFilter == null && newFilter == null) || (mStrCurFilter != null && mStrCurFilter
                .equals(newFilter)))) {

            // Queries are limited to 500 characters
            if (mStrBeforeQuery != null
                    && MAX_CHAR_SIZE == mStrBeforeQuery.length()
                    && newText.length() > MAX_CHAR_SIZE) {
                // One more character after an already full 500-character query puts the previous
                // text back.
                Utils.showToast(mActivity,
                        R.string.ss_maximum_number_of_characters_exceeded);
                String res = Utils.removeBrokenEmojiChar(mStrBeforeQuery
                        .substring(0, MAX_CHAR_SIZE));
                mSearchView.setQuery(res, false);
                return true;
            }

            // Longer text, such as a paste, is cut to 500 characters with broken emoji halves
            // removed; setQuery calls this method again with the shorter text.
            if (newText != null && newText.length() > MAX_CHAR_SIZE) {
                Utils.showToast(mActivity,
                        R.string.ss_maximum_number_of_characters_exceeded);

                String res = Utils.removeBrokenEmojiChar(newText
                        .substring(0, MAX_CHAR_SIZE));
                mSearchView.setQuery(res, false);
                mStrBeforeQuery = newText.substring(0, MAX_CHAR_SIZE);
            }

            // Text within the limit becomes the filter and the reference for the next change.
            if (newText != null && newText.length() <= MAX_CHAR_SIZE) {
                mStrCurFilter = newFilter;
                mStrBeforeQuery = newText;
            }

            Handler handler = new Handler();
            if (mIsSearchRequested) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (!isMultiwindow()) {
                            Utils.isLoadingCurrentMemoEnabled = true;
                            lastselectedMemoid = -1;
                        }
                        reloadedCursor();
                    }
                }, 250);
            }
        }
        return true;
    }

    public void setListFocus() {
        if (mAbsListView != null) {
            mAbsListView.setFocusable(true);
        }
    }

    /**
     * Only an expanded search view is affected; true focuses it, false removes its focus.
     */
    public void setSearchFocus(boolean isfocus) {
        if (mSearchView != null && mMenuSearch != null
                && mMenuSearch.isActionViewExpanded()) {
            if (!isfocus)
                mSearchView.clearFocus();
            mSearchView.setFocusable(isfocus);
            if (mSearchView.isFocusable()) {
                mSearchView.requestFocus();
            }
        }
    }

    /**
     * Submitting only hides the keyboard, since results follow every text change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        mSearchView.clearFocus();
        hideIme();
        return true;
    }

    /**
     * Hides the keyboard only when an input method is active and its window has height.
     */
    private void hideIme() {
        if (getActivity() == null || mSearchView == null) {
            return;
        }
        if (Imm == null) {
            Imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
        }
        boolean isKeyboardUp = Imm != null && Imm.isActive()
                && Imm.getInputMethodWindowVisibleHeight() > 0;
        if (isKeyboardUp) {
            Imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
    }

    /**
     * Clearing with submit true empties the query; returning true stops SearchView's own close
     * handling.
     */
    @Override
    public boolean onClose() {
        if (!TextUtils.isEmpty(mSearchView.getQuery())) {
            mSearchView.setQuery(null, true);
        }
        return true;
    }

    /**
     * Expands search if collapsed and focuses the view; expanding runs
     * MySearchView.onActionViewExpanded.
     */
    public void onSearchRequested() {
        if (mMenuSearch != null && !mMenuSearch.isActionViewExpanded()) {
            mMenuSearch.expandActionView();
        }
        if (mSearchView != null) {
            mSearchView.requestFocus();
        }
    }

    /**
     * Fades the search view out over 360 ms and collapses its item after the same delay.
     */
    public void closeSearch() {
        if (mSearchView != null) {
            mSearchView.setAlpha(1f);
            mSearchView.animate().alpha(0f)
                    .setDuration(SEARCHVIEW_ANIMATION_TIME).start();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mMenuSearch != null) {
                        mMenuSearch.collapseActionView();
                    }
                }
            }, SEARCHVIEW_ANIMATION_TIME);
        }
    }

    /**
     * Gets the quick-connect service and builds a listener that asks for storage permission first,
     * or shares at once when it is already granted.
     */
    private void initSConnect(Activity activity) {
        if (Utils.HAVE_SCONNECT_API) {
            mQuickConnectManager = (QuickConnectManager) getActivity().getSystemService(
                    "quickconnect");
            if (mQuickConnectManager != null) {
                mListener = new QuickConnectManager.QuickConnectListener() {
                    @Override
                    public void onItemSelected() {
                        if (getActivity().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                                == PackageManager.PERMISSION_DENIED) {
                            getActivity().requestPermissions(
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Utils.REQUEST_STORAGE_FOR_QUICKCONNECT_2);
                        } else {
                            startQuickConnectTask();
                        }
                    }
                };
            }
        }
    }

    // Shares the selected memos unless a share task is already running or too many are selected
    public void startQuickConnectTask() {
        // A running task blocks a second; more selected rows than mSelectLimit show a toast
        // instead.
        if (shareOnSConnect == null || shareOnSConnect.getStatus() != AsyncTask.Status.RUNNING) {
            if (mAdapter.getSelectedIds().size() > mSelectLimit) {
                Toast.makeText(mActivity,
                        String.format(getResources()
                                .getString(R.string.ss_the_maximum_number_of_files_that_can_be_shared_msg),
                                mSelectLimit), Toast.LENGTH_SHORT).show();
            } else {
                // A multi-pick share turns into a normal share from here on.
                if (mMenuType == ActionModeStyle.PICK_MULTIPLE) {
                    mMenuType = ActionModeStyle.NORMAL;
                }
                shareOnSConnect = new ShareOnSConnectTask(getActivity());
                shareOnSConnect.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
    }

    private int getMimeType(String mimeType, boolean allText) {
        int type;

        if (mimeType == null) {
            type = MIME_TYPE.INVALID.ordinal();

        } else if (mimeType.equals("text/plain")) {
            if (allText) {
                type = MIME_TYPE.TEXT_IMAGE_AUDIO.ordinal();
            } else {
                type = MIME_TYPE.TEXT_PLAIN.ordinal();
            }
        } else if (mimeType.equals("image/*")) {
            type = MIME_TYPE.IMAGE_ALL.ordinal();
        } else if (mimeType.equals("audio/*")) {
            type = MIME_TYPE.AUDIO_ALL.ordinal();
        } else if (mimeType.equals("audio/mp4")) {
            type = MIME_TYPE.AUDIO_MP4.ordinal();
        } else if (mimeType.equals("application/vnd.samsung.memo")) {
            type = MIME_TYPE.APPLICATION_MEMO.ordinal();
        } else {
            type = MIME_TYPE.INVALID.ordinal();
        }

        return type;
    }

    /**
     * Reads the pick request from the host intent, narrows the memo query to memos with the
     * requested kind of content, and installs the tap handler: multi-pick starts selection, while
     * single pick returns the tapped memo in a form set by that kind.
     */
    private void handlePickOne() {
        Intent intent = getActivity().getIntent();

        // The ordinal round trip through values() recovers the enum constant.
        mimeType = MIME_TYPE.values()[getMimeType(intent.getType(), intent.getBooleanExtra("PICKALL", false))];

        mIsMemoPick = intent.getBooleanExtra("from_memo", false);
        if ("com.samsung.android.app.memo.EDGE_VIEW_MEMO".equals(intent.getAction())) {
            mIsTaskPick = true;
        }
        mTaskId = intent.getIntExtra("taskId", -1);
        mIsWidgetPick = intent.getBooleanExtra("from_widget", false);
        if (mIsWidgetPick) {
            mWidgetID = intent.getLongExtra("appWidgetId", -1);
        }

        // selection : Filter for CursorLoader
        switch (mimeType) {
            case TEXT_IMAGE_AUDIO:
                StringBuilder sbTextImage = new StringBuilder();

                // A mixed pick accepts a memo with non-blank stripped content, display content or
                // title, or with an image or voice file.
                sbTextImage
                        .append(" AND (")
                        .append("LTRIM(RTRIM(")
                        .append("memo")
                        .append('.')
                        .append("strippedContent")
                        .append("))")
                        .append(" <>''").append("OR LTRIM(RTRIM(").append("memo").append('.')
                        .append("display_Content").append("))").append(" <>''").append("OR LTRIM(RTRIM(")
                        .append("memo").append('.').append("title").append("))").append(" <>''")
                        .append(" OR ").append("_data").append(" <>''").append(" OR ")
                        .append("memo").append('.').append("vrfileUUID").append(" <>'')");
                mStrSelection = "isDeleted" + " IS 0" + sbTextImage.toString();
                break;

            case TEXT_PLAIN:
                StringBuilder sbText = new StringBuilder();
                sbText.append(" AND ")
                        .append("LTRIM(RTRIM(")
                        .append("memo")
                        .append('.')
                        .append("strippedContent")
                        .append("))")
                        .append(" <>''");
                mStrSelection = "isDeleted" + " IS 0" + sbText.toString();
                break;

            case IMAGE_ALL:
                StringBuilder sbImage = new StringBuilder();

                sbImage.append(" AND ").append("memo").append('.').append("_data").append(" <>''");
                mStrSelection = "isDeleted" + " IS 0" + sbImage.toString();
                break;

            case AUDIO_ALL:
            case AUDIO_MP4:
                StringBuilder sbAudio = new StringBuilder();

                sbAudio.append(" AND ").append("memo").append('.').append("vrfileUUID")
                        .append(" <>''");
                mStrSelection = "isDeleted" + " IS 0" + sbAudio.toString();
                break;

            default:
                break;
        }

        // Any open selection ends before the list is refiltered.
        if (mActionMode != null) {
            mActionMode.finish();
            mIsActionMode = false;
        }
        // this makes a list refresh with the new selection
        getLoaderManager().restartLoader(LOADER_MEMO_LIST, null, this);

        // Multi-pick keeps taps inside selection; the mode itself starts 300 ms later.
        if (mMenuType == ActionModeStyle.PICK_MULTIPLE) {
            mAbsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mActionModeCallback = new ActionModeCallback();
            mAbsListView.setMultiChoiceModeListener(mActionModeCallback);
            mAbsListView.setOnItemClickListener(new TwAdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(TwAdapterView<?> arg0, View arg1, int position, long id) {
                    if (mIsActionMode && mActionMode != null)
                        mActionModeCallback.onItemCheckedStateChanged(mActionMode, position, id, false);
                }
            });

            Handler h = new Handler();

            // The action mode, focus and storage permission request (REQUEST_STORAGE_FOR_QUICKCONNECT_1) are deferred by 300
            // ms on a handler tied to the current thread.
            h.postDelayed(new Runnable() {

                public void run() {
                    startActionMode();
                    if (mSelectAllLayout != null)
                        mSelectAllLayout.requestFocus();
                    Utils.checkPermission(getActivity(), Utils.mWRITE_EXTERNAL_STORAGE_PERMISSION, Utils.REQUEST_STORAGE_FOR_QUICKCONNECT_1);
                }
            }, 300);
        } else {
            mAbsListView.setOnItemClickListener(new TwAdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(TwAdapterView<?> arg0, View arg1, final int arg2, long id) {
                    Activity activity = getActivity();
                    String pkgName = activity.getCallingPackage();
                    Intent requestIntent = new Intent();

                    if (mMenuSearch != null && mMenuSearch.isActionViewExpanded()) {
                        mMenuSearch.collapseActionView();
                    }

                    // For widget check UUID
                    if (mIsWidgetPick) {
                        // The widget receives the memo's UUID and its own id by broadcast.
                        Intent result_intent = new Intent("com.sec.android.widgetapp.MEMO_SAVE");
                        ArrayList<Integer> ids = new ArrayList<Integer>();
                        ids.add((int) id);
                        ArrayList<String> UUIDList;
                        UUIDList = getUUIDs(ids);
                        if (UUIDList != null) {
                            result_intent.putExtra("memo_uuid", UUIDList.get(0));
                            result_intent.putExtra("appWidgetId", mWidgetID);
                            getActivity().sendBroadcast(result_intent);
                        }
                    }

                    // A memo pick returns id, title, plain text, tagged text, date and voice URI.
                    if (mIsMemoPick) {
                        // for Pick memo
                        Intent resultintent = new Intent();

                        resultintent.putExtra("memo_pick_id", (int) id);
                        resultintent.putExtra("memo_pick_title", getTitle(id));
                        resultintent.putExtra("memo_pick_contents", getText(id));
                        resultintent.putExtra("memo_pick_contents_with_tag", getTextWithTag(id));
                        resultintent.putExtra("memo_pick_date_time", getDateTime(id));

                        Uri voiceUri = getVoiceUri(id);
                        if (voiceUri != null) {
                            resultintent.putExtra("memo_pick_voice_uri", voiceUri.toString());
                        }

                        activity.setResult(Activity.RESULT_OK, resultintent);
                        mIsMemoPick = false;

                    } else if (mIsTaskPick) {
                        // For EdgeViewTask

                        Uri uri = ContentUris.withAppendedId(MemoContract.BASE_URI_MEMO, id);

                        Intent intent = new Intent().setClass(activity.getApplicationContext(), MemoContentActivity.class);
                        intent.putExtra("from_task", true);
                        // URI
                        intent.setData(uri);
                        intent.putExtra("MemoContentFragmentisFromDragListener", false);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        // Icons are drawn into bitmaps at the drawable's intrinsic size so the
                        // caller receives pixels.
                        Drawable d = getResources().getDrawable(R.drawable.memo_edge_view_memo_icon_new, null);
                        Bitmap iconBitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(),
                                Bitmap.Config.ARGB_8888);
                        Canvas c = new Canvas(iconBitmap);
                        d.setBounds(0, 0, c.getWidth(), c.getHeight());
                        d.draw(c);

                        d = getResources().getDrawable(R.mipmap.ic_launcher, null);
                        Bitmap iconBitmapSmall = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(),
                                Bitmap.Config.ARGB_8888);
                        c = new Canvas(iconBitmapSmall);
                        d.setBounds(0, 0, c.getWidth(), c.getHeight());
                        d.draw(c);

                        requestIntent.putExtra("com.samsung.android.execute.extra.ICON", iconBitmap);
                        requestIntent.putExtra("com.samsung.android.execute.extra.SMALLICON", iconBitmapSmall);
                        requestIntent.putExtra("com.samsung.android.execute.extra.INTENT", intent);

                        String displayName = getTitle(id);
                        // A memo without a title is named after its text.
                        if (displayName == null || displayName.isEmpty()) {
                            displayName = getText(id);
                        }

                        requestIntent.putExtra("com.samsung.android.execute.extra.NAME", displayName);
                        activity.setResult(Activity.RESULT_OK, requestIntent);

                    } else { // Pick One
                        switch (mimeType) {
                            case TEXT_PLAIN:
                                requestIntent.setType("text/plain");

                                String subject = getTitle(id);
                                String text = getText(id);

                                // Tabs are removed and an empty body falls back to the title;
                                // result carries subject and text joined.
                                if (!TextUtils.isEmpty(text)) {
                                    text = text.replace("\t", "");
                                }

                                if (text.isEmpty()) {
                                    text = subject;
                                }

                                requestIntent.putExtra(Intent.EXTRA_TEXT, text);
                                requestIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                                requestIntent.putExtra("result", subject + text);
                                break;

                            case TEXT_IMAGE_AUDIO:
                                requestIntent.setType("text/plain");

                                subject = getTitle(id);
                                text = getText(id);

                                if (!TextUtils.isEmpty(text)) {
                                    text = text.replace("\t", "");
                                }

                                requestIntent.putExtra(Intent.EXTRA_TEXT, text);
                                requestIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                                ArrayList<Uri> imageUriList = getImageUriList(id);
                                if (imageUriList != null) {
                                    if (imageUriList.size() > 0) {
                                        requestIntent.setType("image/*");
                                    }
                                    Uri uriPlay = getVoiceUri(id);
                                    if (uriPlay != null && !uriPlay.equals(Uri.EMPTY)) {
                                        Uri voiceUri = Uri.withAppendedPath(MemoContract.BASE_URI_FILE,
                                                uriPlay.toString());
                                        imageUriList.add(voiceUri);
                                        if (imageUriList.size() == 1) {
                                            requestIntent.setType("audio/mp4");
                                        }
                                    }
                                    if (imageUriList.size() > 0) {
                                        requestIntent.setDataAndType(imageUriList.get(0), requestIntent.getType());
                                        for (Uri uri : imageUriList) {
                                            if (pkgName != null) {
                                                activity.grantUriPermission(pkgName, uri,
                                                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            }
                                        }
                                        requestIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUriList);
                                    }
                                }
                                break;

                            case IMAGE_ALL:
                                requestIntent.setType("image/*");

                                imageUriList = getImageUriList(id);
                                if (imageUriList != null) {
                                    // The first image becomes the data URI.
                                    requestIntent.setData(imageUriList.get(0));
                                    for (Uri uri : imageUriList) {
                                        if (pkgName != null) {
                                            activity.grantUriPermission(pkgName, uri,
                                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        }
                                    }
                                }
                                requestIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUriList);
                                break;

                            case AUDIO_ALL:
                            case AUDIO_MP4:
                                requestIntent.setType("audio/mp4");

                                Uri uriPlay = getVoiceUri(id);
                                if (uriPlay != null) {
                                    if (pkgName != null) {
                                        activity.grantUriPermission(pkgName, uriPlay,
                                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    }
                                    requestIntent.setData(uriPlay);
                                }
                                break;

                            default:
                                break;
                        }

                        // A memo-type pick sets no result and leaves the fragment in place.
                        if (mimeType != MIME_TYPE.APPLICATION_MEMO) {
                            activity.setResult(Activity.RESULT_OK, requestIntent);
                        }
                    }

                    if (mimeType != MIME_TYPE.APPLICATION_MEMO) {
                        mFragmentAction.onFragmentSuicide(getTag());
                    }
                }
            });
        }

        Main.mIsUiPickerMode = false;
    }

    /**
     * Returns null when the lookup throws.
     */
    private ArrayList<String> getUUIDs(ArrayList<Integer> ids) {
        ArrayList<String> UUIDList;
        try {
            UUIDList = MemoDataHandler.getMemoUUIDs(getActivity(), ids);
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.d("MemoListFragment", "getUUIDs", e);
            UUIDList = null;
        }

        return UUIDList;
    }

    /**
     * This helper and the ones below log a MemoDataHandlerException and return their default:
     * empty text, or null for URIs.
     */
    private String getTitle(long id) {
        String title = "";

        try {
            title = MemoDataHandler.getMemoTitle(getActivity(), (int) id);
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.d("MemoListFragment", "getText", e);
        }

        return title;
    }

    private String getText(long id) {
        String content = "";

        try {
            content = MemoDataHandler.getContent(getActivity(), (int) id);
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.d("MemoListFragment", "getText", e);
        }

        // The stored HTML is reduced to plain text for the caller.
        return HtmlUtil.getPlainTextFromHTML(content, getActivity(), null, -1L);
    }

    private String getTextWithTag(long id) {
        String content = "";

        try {
            content = MemoDataHandler.getContent(getActivity(), (int) id);
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.d("MemoListFragment", "getText", e);
        }

        return content;
    }

    private String getDateTime(long id) {
        String title = "";

        try {
            title = MemoDataHandler.getDateTime(getActivity(), (int) id);
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.d("MemoListFragment", "getDateTime", e);
        }

        return title;
    }

    private Uri getVoiceUri(long id) {
        Uri voiceUri = null;

        try {
            voiceUri = MemoDataHandler.getVoiceUri(getActivity(), (int) id);
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.d("MemoListFragment", "getVoiceUri", e);
        }

        return voiceUri;
    }

    private ArrayList<Uri> getImageUriList(long id) {
        ArrayList<Uri> imageUriList;

        try {
            imageUriList = ImageUtil.getImageUriList(MemoDataHandler.getContent(getActivity(), (int) id));
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.d("MemoListFragment", "getImageUris", e);
            imageUriList = null;
        }

        return imageUriList;
    }

    private boolean isFavoriteMemo() {
        return mCategoryType == CATEGORY_FAVORITE;
    }

    protected CustomSpinnerAdapter getCursorAdapter() {
        return new CustomSpinnerAdapter(getActivity(), R.layout.simple_spinner_item, null,
                new String[] { CATEGORY_PROJECTION[2] }, new int[] { R.id.simple_spinner_text }, 0);
    }

    /**
     * Cases 0, 1 and 2 are CATEGORY_ALL, CATEGORY_FAVORITE and CATEGORY_NONE; Memos also clears
     * the UUID, and other types show the stored title.
     */
    private void updateSpinnerTitle() {
        if (mSpinnerText != null) {
            switch (mCategoryType) {
            case 0:
                mStrCategoryUUID = "";
                mSpinnerText.setText(mActivity.getResources().getString(R.string.category_memos));
                mSpinnerActionBarView.setContentDescription(getString(R.string.view) + " " + getString(R.string.filters)
                        + ", " + getString(R.string.dropdown_list) + ", " + getString(R.string.category_memos));
                break;
            case 1:
                mSpinnerText.setText(mActivity.getResources().getString(R.string.category_favorite));
                mSpinnerActionBarView
                        .setContentDescription(getString(R.string.category_favorite) + ", "
                                + getString(R.string.dropdown_list));
                break;
            case 2:
                mSpinnerText.setText(mActivity.getResources().getString(R.string.none));
                mSpinnerActionBarView.setContentDescription(getString(R.string.none) + ", "
                        + getString(R.string.dropdown_list));
                break;
            default:
                if (mStrCategoryTitle != null) {
                    mSpinnerText.setText(mStrCategoryTitle);
                    mSpinnerActionBarView.setContentDescription(mStrCategoryTitle + ", "
                            + getString(R.string.dropdown_list));
                }
                break;
            }
        }
    }
	
	/**
	 * Registers a single static receiver for the print broadcast. When it names this app's package
	 * after a share, the last selected ids are printed on a background executor and the flag is
	 * reset. Unregistering ignores a receiver already removed.
	 */
	public void registerPrintReceiver(boolean isRegister) {
        if (isRegister) {
            if (mPrintReceiver == null) {
                mPrintReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {

                        if (intent.hasExtra("more_actions_package_name")) {
                            if (Utils.PRINT_CLICK_FROM == 1) {
                                String launchPkgName = intent.getStringExtra("more_actions_package_name");
                                if (launchPkgName != null && launchPkgName.contains("com.samsung.android.app.memo")) {
                                    if (mTempPrintIds == null) {
                                        return;
                                    }
                                    // The ids are copied into an array for the task's varargs.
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
	 * Creates the font receiver once and registers it on each call with true; unregistering
	 * ignores a receiver already removed.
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
	 * Moves the chosen ids to the target, shows a count toast except when moving from None into
	 * the same UUID, ends selection and empties the list.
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

            if (mCategoryType != CATEGORY_NONE || !mStrCategoryUUID.equals(cateUUID)) {
                toast.show();
            }

            mActionMode.finish();
            mCategoryMoveIDs.clear();
        }
	}
	/**
	 * Saves the pending session; -1 when there is none or saving fails.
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
     * Highlights a memo as shown in the viewer. In a tablet landscape left/right-only multi-window
     * layout outside selection the highlight is cleared instead; ids of 0 or below are ignored.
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
				if (((Main) mActivity).getSplitMode() == SplitManager.SPLIT_MODE_SPLITED) {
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
    
    /**
     * Rows minus footer views; 0 before the list exists.
     */
    public int getListCount() {
		return (mAbsListView != null) ? (mAbsListView.getCount() - mAbsListView.getFooterViewsCount()) : 0;
	}
	
	/**
	 * Enables or disables every descendant depth-first; the group itself keeps its state.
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
	
	/**
	 * Stamps the time so one list tap in the next 200 ms is ignored in split mode.
	 */
	public void disableTouch(){
		mLastClickTimeOnContent = System.currentTimeMillis();
	}
	
	public void isSearchFocusNeeded(boolean val){
		isSearchFocusNeed=val;
	}
	/**
	 * Collects rows toggled during a drag selection, removing a row crossed twice, and on release
	 * starts selection if needed and toggles each collected row.
	 */
	public class DragMultiSelectListener implements
			TwAdapterView.OnTwMultiSelectedListener {

		@Override
		public void onTwMultiSelected(TwAdapterView<?> parent, View view,
				int position, long id, boolean selected, boolean usePartialArea,
				boolean triggerForAllItems) {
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

			// The map is created only when search is closed and none exists yet; without it the
			// drag records nothing.
			if ((mSearchView == null || mSearchView.isIconified()) && mDragSelectedItems == null) {
				mDragSelectedItems = new HashMap<Integer, Long>();
			}
		}

		@Override
		public void OnTwMultiSelectStop(int x, int y) {
			if (mActionModeCallback != null) {
				// A new selection waits 40 ms for the mode, the same delay as the checkboxes.
				Long mDelayMillis = 0L;
				if (!mIsActionMode) {
					mDelayMillis = (long) 40;
					mAbsListView.startActionMode(mActionModeCallback);
					startActionMode(true);
				}

				// Wait for the action mode to start before applying the drag selection
				Handler handler = new Handler();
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
						mDragSelectedItems.clear();
					}
				}, mDelayMillis);

				mAbsListView.setSoundEffectsEnabled(true);
			}
		}

	}
	/**
	 * Drop-down adapter over the merged category cursor; each row shows a name and count, with
	 * counts for the synthetic rows from updateCategoryCounts.
	 */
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

            // The row id is the _id column, negative for synthetic rows, which chooses the layout;
            // a new view is inflated each time and convertView is ignored.
            int category = (int) this.getItemId(position);

            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = null;
            if (category == ID_CATEGORY_FAVORITE_WITH_DIVIDER) {
                view = layoutInflater.inflate(R.layout.simple_spinner_title_item, parent, false);
            } else if (Features.isTablet8InchDelta()) {
                view = layoutInflater.inflate(R.layout.simple_spinner_normal_item_8delta, parent, false);
            } else {
                view = layoutInflater.inflate(R.layout.simple_spinner_normal_item, parent, false);
            }

            if (view != null) {
                TextView countTextView = (TextView) view.findViewById(R.id.categoryCount);
                if (countTextView != null) {
                    switch (category) {
                        case ID_CATEGORY_ALL:
                            countTextView.setText(String.format("%d", mNumberOfAllCategory));
                            countTextView.setContentDescription(String.format(getString((mNumberOfAllCategory <= 0) ? R.string.select_item_tts : R.string.select_items_tts), mNumberOfAllCategory)
                                    + " " +
                                    ((mStrCategoryTitle.equals(getString(R.string.category_memos))) ? getString(R.string.selected) : getString(R.string.not_selected)));
                            break;
                        case ID_CATEGORY_FAVORITE_WITH_DIVIDER:
                            countTextView.setText(String.format("%d", mNumberOfFavorite));
                            countTextView.setContentDescription(String.format(getString((mNumberOfFavorite <= 0) ? R.string.select_item_tts : R.string.select_items_tts), mNumberOfFavorite)
                                    + " " +
                                    ((mStrCategoryTitle.equals(getString(R.string.category_favorite))) ? getString(R.string.selected) : getString(R.string.not_selected)));
                            break;
                        case ID_CATEGORY_FAVORITE_WITHOUT_DIVIDER:
                            countTextView.setText(String.format("%d", mNumberOfFavorite));
                            countTextView.setContentDescription(String.format(getString((mNumberOfFavorite <= 0) ? R.string.select_item_tts : R.string.select_items_tts), mNumberOfFavorite)
                                    + " " +
                                    ((mStrCategoryTitle.equals(getString(R.string.category_favorite))) ? getString(R.string.selected) : getString(R.string.not_selected)));
                            break;
                        case ID_CATEGORY_NONE:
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

            // super.getView binds the inflated view through bindView, which sets the count text
            // again.
            return super.getView(position, view, parent);

        }

        /**
         * Binds name, count, spoken description and color; the UUID is stored as the view tag for
         * the favorite check.
         */
        @Override
        public void bindView(View view, Context mContext, Cursor c) {
            super.bindView(view, mContext, c);
            String categoryID = c.getString(0);
            String categoryUUID = c.getString(1);
            String categoryTitle = c.getString(CID_DISPLAY_NAME);
            int countsOfCategory = c.getInt(3);

            if (view != null) {
                view.setTag(categoryUUID);

                TextView countView = (TextView) view.findViewById(R.id.categoryCount);
                TextView categoryView = (TextView) view.findViewById(R.id.text_normal);

                if (categoryView != null && countView != null) {
                    categoryView.setText(categoryTitle);

                    if (categoryID.equals(Integer.toString(ID_CATEGORY_ALL))) {
                        countsOfCategory = mNumberOfAllCategory;

                    } else if (categoryID.equals(Integer.toString(ID_CATEGORY_FAVORITE_WITH_DIVIDER))
                            || categoryID.equals(Integer.toString(ID_CATEGORY_FAVORITE_WITHOUT_DIVIDER))) {
                        countsOfCategory = mNumberOfFavorite;

                    } else if (categoryID.equals(Integer.toString(ID_CATEGORY_NONE))) {
                        countsOfCategory = mNumberOfNoneCategory;

                    }

                    countView.setText(String.format("%d", countsOfCategory));
                    int countRes = R.string.select_item_tts;
                    if (countsOfCategory > 0) {
                        countRes = R.string.select_items_tts;
                    }
                    // A row reads as selected only when both its name and UUID match the current
                    // category.
                    boolean selected = categoryTitle.equals(mStrCategoryTitle) && categoryUUID.equals(mStrCategoryUUID);
                    countView.setContentDescription(String.format(getString(countRes), countsOfCategory) + " "
                            +  (selected ? getString(R.string.selected) : getString(R.string.not_selected)));

                    // colorSelected holds the normal text color, itemColor the highlighted one
                    int colorSelected = getResources().getColor(R.color.category_spinner_normal_text_color);
                    int itemColor = getResources().getColor(R.color.category_spinner_selected_text_color);

                    // The current category is highlighted: a user category by UUID, Memos and None
                    // by name since both have an empty UUID, and Favorite by its tag string.
                    if (categoryUUID.equals(mStrCategoryUUID) && mCategoryType != CATEGORY_FAVORITE) {

                        if (mCategoryType != CATEGORY_ALL && mCategoryType != CATEGORY_NONE) {

                            categoryView.setTextColor(itemColor);
                            countView.setTextColor(itemColor);

                        } else {
                            if (mCategoryType == CATEGORY_ALL) {

                                categoryView.setTextColor(categoryTitle.equals(getResources().getString(
                                        R.string.category_memos)) ? itemColor : colorSelected);
                                countView.setTextColor(categoryTitle.equals(getResources().getString(
                                        R.string.category_memos)) ? itemColor : colorSelected);

                            } else {
                                if (mCategoryType == CATEGORY_NONE) {
                                    categoryView.setTextColor(categoryTitle.equals(getResources().getString(
                                            R.string.none))
                                            ? itemColor : colorSelected);
                                    countView.setTextColor(categoryTitle.equals(getResources().getString(R.string.none))
                                            ? itemColor : colorSelected);
                                }
                            }
                        }

                    } else if ((mCategoryType == CATEGORY_FAVORITE)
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
         * Queries the counts synchronously on the calling thread, just before the popup shows.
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
    /**
     * Writes each selected memo to an XML file off the main thread, then returns the file URIs to
     * the multi-pick caller or starts the quick-connect activity with them.
     */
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
                // Non-cancelable, so the user waits until onPostExecute or onCancelled dismisses
                // it; it is shown only when an activity was given.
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
            SparseBooleanArray selectedList = mAdapter.getSelectedIds();
            start = 0;
            end = selectedList.size() - 1;
            // Highest position first, skipping key -1 and unselected entries.
            for (int i = end; i >= start; i--) {
                if (selectedList.valueAt(i)) {
                    if (selectedList.keyAt(i) == -1) {
                        continue;
                    }
                    id = (int) mAdapter.getItemId(selectedList.keyAt(i));
                    // Rows whose file could not be written are left out.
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
            // Multi-pick returns the files and removes this fragment.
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

        @Override
        protected void onCancelled() {
            mProgress.dismiss();
        }
    }

    /**
     * Selection callback. Outside split mode it backs a framework action mode; in split mode
     * onCreateActionMode returns false, so the framework mode does not stay, and the fragment
     * drives the callback through its own toolbar.
     */
    private final class ActionModeCallback implements TwAbsListView.MultiChoiceModeListener {

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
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
                    // Done refuses more than mSelectLimit memos.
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
                    // Move is debounced by 500 ms.
                    long currentTouchTime = System.currentTimeMillis();
                    if (currentTouchTime - mLastMemoOpenClickTime > TOUCH_TIME_MENU_ITEM) {
                        Intent intent = new Intent()
                                .setClass(getActivity(), CategoryChooserActivity.class);
                        intent.putExtra("MemoListFragment_category_chooser_type", CATEGORY_CHOOSER_MOVE);
                        intent.putExtra("MemoListFragment_category_type",
                                mCategoryType);
                        intent.putExtra(
                                "MemoContentFragment_categoryUUID",
                                CATEGORY_FAVORITE == mCategoryType ? "" : mStrCategoryUUID);
                        mCategoryMoveIDs = new ArrayList<Integer>();
                        mCategoryMoveIDs.addAll(getSelectedMemoIds());
                        finishActionModeWithdelay(mode);
                        // The result comes back to this fragment under ACTIVITY_REQUEST_CHOOSE_CATEGORY.
                        startActivityForResult(intent, MemoContentFragment.ACTIVITY_REQUEST_CHOOSE_CATEGORY);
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
            // The quick-connect manager and listener are created fresh for each selection.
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
            // Split mode swaps the list toolbar for the selection toolbar, blocks the right pane,
            // and forwards the toolbar's menu clicks to this callback.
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
                MemoListFragment.enableDisableViewGroup((ViewGroup) getActivity().findViewById(R.id.memo_view_right_screen), false);
                ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.WRAP_CONTENT,
                        ActionBar.LayoutParams.MATCH_PARENT);
                mActionModeToolbar.addView(mMultiSelectActionBarView, lp);
                if (mMenuType == ActionModeStyle.PICK_MULTIPLE) {
                    mActionModeToolbar.inflateMenu(R.menu.memo_list_select_done_mode);
                    mMenuDonePick = menu.findItem(R.id.mitem_done_action_mode);
                } else {
                    mActionModeToolbar.getMenu().clear();
                    mActionModeToolbar.inflateMenu(R.menu.memo_list_selection_mode);
                }
                // From here the selection toolbar's menu is the one updateSelectionMenu manages.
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
            // The first menu refresh runs 150 ms later, after the first row is checked.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateSelectionMenu();
                }
            }, 150);
            return !Utils.getEnableSplitMode();
        }

        /**
         * Undoes onCreateActionMode: restores the add button, slides the select-all bar out,
         * finishes the activity in multi-pick, hides checkboxes, clears selection and mode flags,
         * and 450 ms later restores the split toolbar or the options menu.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Logger.d("MemoListFragment", "onDestroyActionMode ");
            if (mDeleteDialog != null)
                mDeleteDialog.dismiss();
            if (Features.isNovelInProduction()) {
                setFabEnableInNovel(true);
            } else {
                mFabButton.setVisibility(isFavoriteMemo() ? View.INVISIBLE : View.VISIBLE);
            }
            initActionCheckboxAni(getActivity(), false, mMultiSelectActionBarView);
            // In multi-pick, ending selection closes the host activity.
            if (mMenuType == ActionModeStyle.PICK_MULTIPLE) {
                getActivity().finish();
            }
            if (Utils.HAVE_SCONNECT_API) {
                if (mQuickConnectManager != null) {
                    mQuickConnectManager.unregisterListener(mListener);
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

        /**
         * Toggles the stored selection; the checked argument is not used, so taps and drag results
         * share this path.
         */
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                boolean checked) {
            Logger.d("MemoListFragment", "onItemCheckedStateChanged ");
            mAdapter.toggleSelection(position);
            if (!mIsSelectAll)
                updateSelectionMenu();
        }
    }

    /**
     * SearchView tied to this activity's searchable info; expanding switches the list to search
     * across all categories, collapsing restores the category and choice mode.
     */
    private class MySearchView extends SearchView {
        /**
         * Resolved at construction through the framework id; performLongClick and onResume's
         * keyboard request use it.
         */
        private final View mQueryTextView = findViewById(
                getResources().getIdentifier("search_src_text", "id", "android"));

        public MySearchView(Context context) {
            super(context);

            SearchManager searchManager = (SearchManager) context
                    .getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                setSearchableInfo(searchManager.getSearchableInfo(getActivity()
                        .getComponentName()));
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
            return mQueryTextView != null ? mQueryTextView.performLongClick() : false;
        }

        /**
         * Parks the category type, forces CATEGORY_ALL, fades the view in over 360 ms and reloads;
         * each reloadedCursor call posts its own restart 200 ms later.
         */
        @Override
        public void onActionViewExpanded() {
            tempCategoryType = mCategoryType;
            mCategoryType = CATEGORY_ALL;
            mIsSearchRequested = true;
            if (Features.isNovelInProduction()) {
                setFabEnableInNovel(false);
            } else {
                mFabButton.setVisibility(View.INVISIBLE);
            }
            setAlpha(0.0F);
            animate()
                    .alpha(1.0F)
                    .setDuration(SEARCHVIEW_ANIMATION_TIME)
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
                // External pickers and single-pick mode get CHOICE_MODE_SINGLE; every other case gets
                // CHOICE_MODE_MULTIPLE.
                if (getActivity() instanceof ExternalPicker ||
                        mMenuType == ActionModeStyle.PICK_ONE) {
                    mAbsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                } else {
                    mAbsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                }
            }
            if (Features.isNovelInProduction()) {
                setFabEnableInNovel(true);
            }
            mIsSearchRequested = false;
            if (Features.isTablet()) {
                mFragmentAction.updateSearchString("");
            }

            // setQuery fires onQueryTextChange with a single space, which becomes the filter; the
            // next line clears it before the reload 250 ms later.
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
            // Outside a full multi-window split the top memo reopens after the reload.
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

    /**
     * Binds the select-all checkbox, label and layout. A clickable checkbox gets the taps and its
     * new state is posted; otherwise the layout gets them, the opposite of the current state is
     * posted, and the box is flipped by hand.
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
            useCheckbox = mCheckBox.isClickable();
            if (useCheckbox) {
                mCheckBox.setOnClickListener(this);
            } else {
                mLayout.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            if (useCheckbox) {
                // The checkbox has already flipped when onClick runs, so checked means select all.
                mMessageHandler.sendEmptyMessageDelayed(
                        mCheckBox.isChecked() ? SELECT_ALL : UNSELECT_ALL, DELAY_TIME_SELECT_ALL);
            } else {
                mMessageHandler.sendEmptyMessageDelayed(
                        !mCheckBox.isChecked() ? SELECT_ALL : UNSELECT_ALL, DELAY_TIME_SELECT_ALL);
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

    /**
     * Binds memo rows: title, a snippet with task checkboxes drawn as spans, favorite and voice
     * icons, thumbnail, selection checkbox and highlight, and search highlighting. The selection
     * it keeps is row positions in the fragment's mSelectedItemsIds.
     */
    private class ListCursorAdapter extends CursorAdapter {

        private static final String checkTag = "<CHECK state=";
        private static final String checkTagClose = ">";

        ListItemTag t;
        private boolean isTablet = Features.isTablet();
        int contentMaxLineCount;
        private Context mContext;
        private int mTitleTextSize;
        private int mContentEndMargin;
        private int mContentEndMarginWithImage;
        private int mContentEndMarginWithVoice;
        private int mItemHeight;
        private long mSelectedMemoId = -1;
        private String noText;
        private boolean cornerRound;
        private ImageLoader imageLoader;
        private int taskPadding;
        String talkBackUnCheck;
        String talkBackCheck;

        /**
         * Values 7 to 10 of the global font_size pick the larger title dimensions; other values
         * leave mTitleTextSize unchanged.
         */
        public void updateTitleFontSize() {
            int mLargerFontLevel = Settings.Global.getInt(this.mContext.getContentResolver(), "font_size", 0);
            switch (mLargerFontLevel) {
                case HUGE_FONT_FIRST:
                    this.mTitleTextSize = R.dimen.memo_list_item_title_text_size_larger_font_level_first;
                    break;
                case HUGE_FONT_SECOND:
                    this.mTitleTextSize = R.dimen.memo_list_item_title_text_size_larger_font_level_second;
                    break;
                case HUGE_FONT_THIRD:
                    this.mTitleTextSize = R.dimen.memo_list_item_title_text_size_larger_font_level_third;
                    break;
                case HUGE_FONT_FOURTH:
                    this.mTitleTextSize = R.dimen.memo_list_item_title_text_size_larger_font_level_fourth;
                    break;
                default:
                    break;
            }
        }

        // Turns the <CHECK state=...> task tags into check box spans, one task per line.
        public Spannable convertDisplayToSpan(String str) {
            // a<CHECK state=true>x</CHECK>b gives a, then x with checked spans, then a newline and
            // b; a task without a closing tag runs to the next opening tag or the end.
            SpannableStringBuilder out = new SpannableStringBuilder();
            if (!TextUtils.isEmpty(str)) {
                int strlen = "<CHECK state=".length();
                int startpos = 0;
                int tagpos = 0;
                tagpos = str.indexOf("<CHECK state=", tagpos);
                if (tagpos < 0) {
                    out.append(str);
                } else {
                    int taskpos = 0;
                    if (tagpos != 0) {
                        out.append(str.subSequence(0, tagpos));
                    }
                    while (tagpos >= 0) {
                        startpos = str.indexOf(">", tagpos + 1);
                        boolean isChecked = Boolean.parseBoolean((String) str.subSequence(tagpos + strlen, startpos));
                        startpos++;
                        tagpos = str.indexOf("</CHECK>", startpos);
                        if (tagpos < 0) {
                            if (str.indexOf("<CHECK state=", startpos) < 0) {
                                tagpos = str.length();
                            } else {
                                tagpos = str.indexOf("<CHECK state=", startpos);
                            }
                        }
                        int outStart = out.length();
                        if (isChecked) {
                            String strtask = str.substring(startpos, tagpos);
                            if (TextUtils.isEmpty(strtask.trim())) {
                                out.append(this.noText);
                            } else {
                                out.append(strtask);
                            }
                            // With SPAN_EXCLUSIVE_EXCLUSIVE, text added later does not
                            // pick up these spans. Ticked tasks get the box, a strikethrough and
                            // the grey color.
                            out.setSpan(new CheckBoxSpan(getResources().getDrawable(R.drawable.memo_list_checked_with_tint), this.taskPadding), outStart, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            out.setSpan(new StrikethroughSpan(), outStart, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            out.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.memo_list_checked_font_color_m)), outStart, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            taskpos = tagpos;
                        } else {
                            String strtask = str.substring(startpos, tagpos);
                            if (TextUtils.isEmpty(strtask.trim())) {
                                out.append(this.noText);
                                out.setSpan(new CheckBoxSpan(getResources().getDrawable(R.drawable.memo_list_unchecked_with_tint), this.taskPadding), outStart, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                out.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.memo_list_checked_font_color_m)), outStart, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                taskpos = tagpos;
                            } else {
                                out.append(strtask);
                                out.setSpan(new CheckBoxSpan(getResources().getDrawable(R.drawable.memo_list_unchecked_with_tint), this.taskPadding), outStart, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                taskpos = tagpos;
                            }
                        }
                        // Skips the closing tag; text between tasks is kept only when not blank,
                        // and each later task starts on a new line.
                        int tempStart = taskpos + "</CHECK>".length();
                        tagpos = str.indexOf("<CHECK state=", taskpos);
                        if (tagpos != -1) {
                            out.append("\n");
                        }
                        if (tempStart != tagpos && tagpos > tempStart) {
                            String tempString = str.substring(tempStart, tagpos);
                            if (!(tempString == null || tempString.trim().equals(""))) {
                                out.append(tempString);
                            }
                            tempStart = tagpos;
                        }
                        taskpos = tempStart;
                    }
                    // Text after the last task goes on its own line.
                    if (taskpos < str.length()) {
                        out.append("\n");
                        out.append(str.substring(taskpos));
                    }
                }
            }
            return out;
        }

        public Spannable getDisplaytext(Context context, CharSequence charSequence) {
            return convertDisplayToSpan(charSequence.toString().trim());
        }

        /**
         * Same parse without spans: each task's text is followed by the spoken ticked or
         * not-ticked string, and blank tasks read as the no-text string.
         */
        public StringBuilder getDisplaytextForTalkback(Context context, String charSequence) {
            StringBuilder out = new StringBuilder();
            if (!TextUtils.isEmpty(charSequence)) {
                int strlen = "<CHECK state=".length();
                int startpos = 0;
                int tagpos;
                int tempStart = 0;
                int taskpos;
                tagpos = 0;
                tagpos = charSequence.indexOf("<CHECK state=", tagpos);
                if (tagpos < 0) {
                    out.append(charSequence);
                } else {
                    if (tagpos != 0) {
                        out.append(charSequence.subSequence(0, tagpos));
                    }
                    while (tagpos >= 0) {
                        startpos = charSequence.indexOf(">", tagpos + 1);
                        boolean isChecked = Boolean.parseBoolean((String) charSequence.subSequence(tagpos + strlen, startpos));
                        startpos++;
                        tagpos = charSequence.indexOf("</CHECK>", startpos);
                        if (tagpos < 0) {
                            if (charSequence.indexOf("<CHECK state=", startpos) < 0) {
                                tagpos = charSequence.length();
                            } else {
                                tagpos = charSequence.indexOf("<CHECK state=", startpos);
                            }
                        }
                        if (isChecked) {
                            String strtask = charSequence.substring(startpos, tagpos);
                            if (TextUtils.isEmpty(strtask.trim())) {
                                out.append(this.noText);
                            } else {
                                out.append(strtask);
                            }
                            out.append(this.talkBackCheck);
                            taskpos = tagpos;
                        } else {
                            String strtask = charSequence.substring(startpos, tagpos);
                            if (TextUtils.isEmpty(strtask.trim())) {
                                out.append(this.noText);
                            } else {
                                out.append(strtask);
                            }
                            out.append(this.talkBackUnCheck);
                            taskpos = tagpos;
                        }
                        tempStart = taskpos + "</CHECK>".length();
                        tagpos = charSequence.indexOf("<CHECK state=", taskpos);
                        if (tempStart != tagpos && tagpos > tempStart) {
                            out.append(charSequence.substring(tempStart, tagpos));
                            tempStart = tagpos;
                        }
                    }
                    if (tempStart < charSequence.length()) {
                        out.append(charSequence.substring(tempStart));
                    }
                }
            }
            return out;
        }

        /**
         * Fills one row from the cursor; the holder comes from the tag set in newView, and every
         * field is set each time because rows are recycled.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            this.t = (ListItemTag) view.getTag();
            String title = cursor.getString(CID_TITLE).trim();
            String content = cursor.getString(CID_STRIPPED_CONTENT);
            String displayContent = cursor.getString(CID_DISPLAY_CONTENT);
            String voiceData = cursor.getString(CID_VR_FILE_UUID);
            String imageData = Utils.getAbsolutePath(context, cursor.getString(CID_DATA));
            String filePath = FileHelper.getPrivateFilePath(cursor.getString(CID_UUID));
            // Spaces removed, so content made only of spaces counts as empty below.
            String noTextContent = content.replaceAll(" ", "");
            Utils.toCurrentTimeOrDate(cursor.getLong(CID_LAST_MODIFIED_AT));
            boolean isFavorite = cursor.getInt(CID_FAVORITE) == 1;
            boolean isVoice = !TextUtils.isEmpty(voiceData);
            boolean isImage = !TextUtils.isEmpty(imageData);
            this.t.snippet.setVisibility(View.VISIBLE);
            this.t.title.setVisibility(View.VISIBLE);
            long id = cursor.getLong(CID_ID);
            if (id > -1 && imageData != null) {
                MemoListFragment.this.mAllThumbHash.put((int) id, imageData);
            }
            this.t.container.getLayoutParams().height = this.mItemHeight;
            // getDimension returns pixels, so TypedValue.COMPLEX_UNIT_PX keeps it from
            // being scaled again.
            this.t.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(this.mTitleTextSize));
            if (this.t.checkbox_list != null) {
                if (MemoListFragment.this.mIsCheckboxShowing) {
                    this.t.checkbox_list.setVisibility(View.VISIBLE);
                    // Checked state comes from memo ids in mCheckBoxIds, not positions, so a
                    // recycled row shows its own memo's state.
                    if (MemoListFragment.this.mCheckBoxIds == null || !MemoListFragment.this.mCheckBoxIds.contains(cursor.getInt(CID_ID))) {
                        this.t.checkbox_list.setChecked(false);
                    } else {
                        this.t.checkbox_list.setChecked(true);
                    }
                } else {
                    this.t.checkbox_list.setVisibility(View.GONE);
                    this.t.checkbox_list.setChecked(false);
                }
            }
            RelativeLayout.LayoutParams titleLayout = (RelativeLayout.LayoutParams) this.t.title.getLayoutParams();
            RelativeLayout.LayoutParams contentLayout = (RelativeLayout.LayoutParams) this.t.snippet.getLayoutParams();
            contentLayout.topMargin = 0;
            // No non-space text, no title and no tasks: the no-text label fills the title slot and
            // the snippet hides.
            if (TextUtils.isEmpty(noTextContent.trim()) && TextUtils.isEmpty(title) && !hasTask(displayContent)) {
                this.t.title.setTypeface(Typeface.create("sec-roboto-light", Typeface.BOLD));
                this.t.title.setText(R.string.no_text);
                this.t.title.setTextColor(getResources().getColor(R.color.memo_list_checked_font_color_m));
                this.t.snippet.setVisibility(View.GONE);
            } else {
                // Without a title the snippet moves up and gains one line.
                if (TextUtils.isEmpty(title)) {
                    this.t.title.setVisibility(View.GONE);
                    contentLayout.topMargin = (int) view.getResources().getDimension(R.dimen.memo_list_item_contents_margin_top);
                    this.t.snippet.setMaxLines(this.contentMaxLineCount + 1);
                } else {
                    this.t.title.setText(title);
                    this.t.snippet.setMaxLines(this.contentMaxLineCount);
                    this.t.title.setTypeface(Typeface.create("sec-roboto-light", Typeface.BOLD));
                    this.t.title.setTextColor(getResources().getColor(R.color.memo_list_item_title_text_color_m));
                }
                if (TextUtils.isEmpty(content) && !hasTask(displayContent)) {
                    this.t.snippet.setVisibility(View.GONE);
                } else {
                    // The snippet is built from CID_DISPLAY_CONTENT with its task markup, not from the plain
                    // content column.
                    this.t.snippet.setText(getDisplaytext(MemoListFragment.this.mActivity, displayContent));
                    // Phones also set a spoken description, including the selection state during
                    // selection.
                    if (!this.isTablet) {
                        String checkedMsg;
                        if (MemoListFragment.this.mIsActionMode) {
                            if (this.t.checkbox_list.isChecked()) {
                                checkedMsg = MemoListFragment.this.getResources().getString(R.string.task_selected);
                            } else {
                                checkedMsg = MemoListFragment.this.getResources().getString(R.string.task_not_selected);
                            }
                            this.t.root.setContentDescription(new StringBuilder().append(getDisplaytextForTalkback(MemoListFragment.this.mActivity, displayContent)).append(checkedMsg).toString());
                        } else {
                            this.t.snippet.setContentDescription(getDisplaytextForTalkback(MemoListFragment.this.mActivity, displayContent));
                        }
                    }
                }
            }
            // The icon stub inflates once per row view; afterwards the same id finds the inflated
            // view, no longer a ViewStub.
            if (isVoice || isFavorite) {
                View imageStub = view.findViewById(R.id.list_voice_favorite_stub);
                if (imageStub instanceof ViewStub) {
                    ((ViewStub) imageStub).inflate();
                }
                this.t.voiceIcon = (ImageView) view.findViewById(R.id.memo_list_voice_icon);
                this.t.favoriteIcon = (ImageView) view.findViewById(R.id.memo_list_favorite_icon);
            }
            if (this.t.favoriteIcon != null) {
                int visibility;
                if (isFavorite) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                this.t.favoriteIcon.setVisibility(visibility);
                if (Utils.isRTLlanguage()) {
                    this.t.favoriteIcon.setScaleX(-1.0f);
                }
            }
            if (this.t.voiceIcon != null) {
                int visibility;
                if (isVoice) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                this.t.voiceIcon.setVisibility(visibility);
                // The voice icon gets a backing drawable when it sits over a thumbnail.
                if (isImage) {
                    this.t.voiceIcon.setBackground(view.getResources().getDrawable(R.drawable.list_voice_background));
                } else {
                    this.t.voiceIcon.setBackground(null);
                }
            }
            // The end margin leaves room for the thumbnail, the voice icon or neither.
            if (isImage) {
                titleLayout.setMarginEnd(this.mContentEndMarginWithImage);
                contentLayout.setMarginEnd(this.mContentEndMarginWithImage);
                this.t.thumbView.setVisibility(View.VISIBLE);
                this.imageLoader.loadImage(imageData, this.t.thumbView);
            } else {
                if (isVoice) {
                    titleLayout.setMarginEnd(this.mContentEndMarginWithVoice);
                    contentLayout.setMarginEnd(this.mContentEndMarginWithVoice);
                } else {
                    titleLayout.setMarginEnd(this.mContentEndMargin);
                    contentLayout.setMarginEnd(this.mContentEndMargin);
                }
                this.t.thumbView.setVisibility(View.GONE);
                this.t.thumbView.setImageBitmap(null);
            }
            // The opened memo is highlighted only on tablets in landscape outside pickers.
            if (id == this.mSelectedMemoId && this.isTablet && MemoListFragment.this.mIsLandscape && !(MemoListFragment.this.getActivity() instanceof ExternalPicker)) {
                this.t.container.setBackground(MemoListFragment.this.getResources().getDrawable(R.drawable.card_selected_background));
            } else {
                this.t.container.setBackground(MemoListFragment.this.getResources().getDrawable(R.drawable.card_background));
            }
            if (MemoListFragment.this.mStrQuery != null && MemoListFragment.this.mStrQuery.length() > 0) {
                if (Features.isTablet()) {
                    MemoListFragment.this.mFragmentAction.updateSearchString(MemoListFragment.this.mStrQuery);
                }
                highlightSearchResult();
            }
            // Hover applies only to longer content: under 100 characters removes the listener, and
            // exactly 100 gets it with empty popup text.
            if (Utils.isHoveringUI(MemoListFragment.this.getActivity())) {
                if (content.trim().length() < 100) {
                    view.setOnHoverListener(null);
                    view.setHovered(false);
                } else {
                    view.setOnHoverListener(this.mOnHoverListener);
                }
                if (content.trim().length() > 100) {
                    setHoverPopupContents(this.t.snippet, content.trim(), noTextContent);
                } else {
                    setHoverPopupContents(this.t.snippet, "", noTextContent);
                }
                setHoverPopupThumb(this.t.thumbView, filePath);
            }
        }

        /**
         * Reads sizes and strings once and decides thumbnail corner rounding; it also resets the
         * fragment's selection array.
         */
        public ListCursorAdapter(Context context, Cursor c, int flags, ImageLoader imageLoader) {
            super(context, c, flags);
            this.isTablet = Features.isTablet();
            this.talkBackUnCheck = MemoListFragment.this.getString(R.string.checkbox_not_ticked);
            this.talkBackCheck = MemoListFragment.this.getString(R.string.checkbox_ticked);
            this.contentMaxLineCount = 2;
            this.mSelectedMemoId = -1;
            this.mItemHeight = 0;
            this.mTitleTextSize = R.dimen.memo_list_item_title_text_size;
            this.cornerRound = true;
            this.mContentEndMargin = 0;
            this.mContentEndMarginWithVoice = 0;
            this.mContentEndMarginWithImage = 0;
            this.mContext = context;
            this.imageLoader = imageLoader;
            if (MemoListFragment.this.mSelectedItemsIds != null) {
                MemoListFragment.this.mSelectedItemsIds.clear();
            } else {
                MemoListFragment.this.mSelectedItemsIds = new SparseBooleanArray();
            }
            this.noText = MemoListFragment.this.getString(R.string.no_text);
            Resources res = context.getResources();
            if (res != null) {
                this.taskPadding = (int) res.getDimension(R.dimen.memo_list_task_padding_right);
                this.contentMaxLineCount = res.getInteger(R.integer.memo_list_item_max_lines);
                this.mContentEndMargin = (int) res.getDimension(R.dimen.memo_list_item_contents_margin_right);
                this.mContentEndMarginWithVoice = (int) res.getDimension(R.dimen.memo_list_item_contents_margin_end_with_voice);
                this.mContentEndMarginWithImage = (int) res.getDimension(R.dimen.memo_list_item_contents_margin_end_with_image);
                // Item height is the larger of the scaled and minimum heights, and corners stay
                // rounded only when the result equals the minimum; scaled 120 with minimum 100
                // gives 120 and square corners.
                int scaledHeight = res.getDimensionPixelSize(R.dimen.memo_list_item_container_height);
                int fixedHeight = res.getDimensionPixelSize(R.dimen.memo_list_item_container_min_height);
                if (fixedHeight > scaledHeight) {
                    scaledHeight = fixedHeight;
                }
                this.mItemHeight = scaledHeight;
                if (this.mItemHeight > fixedHeight) {
                    this.cornerRound = false;
                }
                this.imageLoader.setCornerRadiusState(this.cornerRound);
            }
            updateTitleFontSize();
        }

        /**
         * Highlights the query in the title and snippet already set; the capped lengths only
         * decide whether each is searched.
         */
        private void highlightSearchResult() {
            if (this.t != null && MemoListFragment.this.mStrQuery != null && MemoListFragment.this.mStrQuery.trim().length() != 0 && this.t.title != null && this.t.snippet != null) {
                String queryQString = MemoListFragment.this.mStrQuery;
                String contents = this.t.snippet.getText().toString();
                String title = this.t.title.getText().toString();
                int contentCount = this.t.snippet.getText().length() > SEARCH_COUNT_BODY_LOOP ? SEARCH_COUNT_BODY_LOOP : contents.length();
                int titleCount = this.t.title.getText().length() > SEARCH_COUNT_TITLE_LOOP ? SEARCH_COUNT_TITLE_LOOP : title.length();
                if (contentCount > 0) {
                    Utils.highlightTextForList(queryQString, this.t.snippet);
                }
                if (titleCount > 0) {
                    Utils.highlightTextForList(queryQString, this.t.title);
                }
            }
        }

        /**
         * True when either opening task tag appears.
         */
        private boolean hasTask(String content) {
            return content.contains("<CHECK state=true>") || content.contains("<CHECK state=false>");
        }

        /**
         * When there is non-space content, the hover listener is replaced with one that passes
         * every event on.
         */
        private void setHoverPopupContents(View v, String text, String noTextContent) {
            if (Utils.isHoveringUI(MemoListFragment.this.getActivity())) {
                if (!TextUtils.isEmpty(noTextContent)) {
                    v.setOnHoverListener(new View.OnHoverListener() {
                        public boolean onHover(View v, MotionEvent event) {
                            return false;
                        }
                    });
                }
            }
        }

        private View.OnHoverListener mOnHoverListener = new View.OnHoverListener() {
            // For a mouse the event is consumed and the hover state is left alone. A finger
            // hovers only when the finger_air_view setting is non-zero, and a stylus never sets
            // it. Any other action clears it.
            public boolean onHover(View v, MotionEvent event) {
                int toolType = event.getToolType(0);
                boolean fingerHoverEnable;
                if (Settings.System.getInt(MemoListFragment.this.mActivity.getContentResolver(), "finger_air_view", 0) != 0) {
                    fingerHoverEnable = true;
                } else {
                    fingerHoverEnable = false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_HOVER_MOVE:
                    case MotionEvent.ACTION_HOVER_ENTER:
                        if (toolType != MotionEvent.TOOL_TYPE_MOUSE) {
                            if (fingerHoverEnable) {
                                v.setHovered(true);
                            } else {
                                v.setHovered(false);
                            }
                            if (toolType == MotionEvent.TOOL_TYPE_STYLUS) {
                                v.setHovered(false);
                            }
                            break;
                        }
                        return true;
                    default:
                        v.setHovered(false);
                        break;
                }
                return false;
            }
        };

        /**
         * Each new row gets its ListItemTag holder at once.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View v = LayoutInflater.from(context).inflate(R.layout.memo_list_item, parent, false);
            ListItemTag.setTag(v);

            return v;
        }

        /**
         * Loads the file's image into a freshly inflated popup view that is not attached anywhere
         * here.
         */
        private void setHoverPopupThumb(View view, final String imageFilePath){
            if (Utils.isHoveringUI(getActivity())){
                final View hoverView = View.inflate(view.getContext() , R.layout.memo_list_hover_popup, null);
                ImageView iv = (ImageView) hoverView.findViewById(R.id.memo_list_hover_image);
                // With a null or empty path no image is loaded.
                if (!TextUtils.isEmpty(imageFilePath))
                    imageLoader.loadImage(imageFilePath, iv);
            }
        }

        /**
         * Toggles the selection state of the given position.
         *
         * @param position
         */

        public void toggleSelection(int position) {
            // Absent keys read as false, so the first toggle selects.
            Logger.d("MemoListFragment", "onLoaderReset");

            selectView(position, !mSelectedItemsIds.get(position));
        }

        // Clear all selections
        public void removeSelection() {
            // Also redraws, so checkboxes clear at once.
            mSelectedItemsIds.clear();
            notifyDataSetChanged();
        }

        // Put or delete selected position into SparseBooleanArray
        public void selectView(int position, boolean value) {
            // Unselected positions are deleted rather than stored false, so size() counts selected
            // rows.
            if (value) {
                mSelectedItemsIds.put(position, value);
            } else {
                mSelectedItemsIds.delete(position);
            }
        }

        // Get the selected positions
        public SparseBooleanArray getSelectedIds() {
            return mSelectedItemsIds;
        }

        public void setListItemSelected(long memoid) {
            mSelectedMemoId = memoid;
        }

        public long getListItemSelected() {
            return mSelectedMemoId;
        }

    }

    /**
     * Deletes memos off the main thread through mIDsBeingDeleted, shows a non-cancelable progress
     * dialog for more than 100 memos, and ends selection before it starts.
     */
    public class AsyncDeleteTask extends AsyncTask<Void, Integer, Void> {

        public final static int PROGRESS_ITEM_COUNT = 100;
        int mDeletedCount = 0;
        Activity mActivity;
        ArrayList<Integer> mSelectedMemoIds = new ArrayList<Integer>();

        public AsyncDeleteTask(Activity activity, ArrayList<Integer> SelectedMemoIds) {
            mActivity = activity;
            mSelectedMemoIds = SelectedMemoIds;

        }

        @Override
        protected void onPreExecute() {
            mDeletedCount = mIDsBeingDeleted.size();
            // 150 pending ids show the dialog; 100 do not.
            if (mDeletedCount > PROGRESS_ITEM_COUNT) {
                mProgress = ProgressDialog.show(mActivity, "",
                        mActivity.getResources().getString(R.string.deleting));
                mProgress.setCancelable(false);
                mProgress.isIndeterminate();
                mProgress.show();
            }
            finishActionMode();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The ids are copied into the shared list that deleteMemos reads, then cleared.
            mIDsBeingDeleted.addAll(mSelectedMemoIds);
            deleteMemos();
            mIDsBeingDeleted.clear();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }
            super.onPostExecute(result);
        }
    }}
