package com.samsung.android.app.memo.control.ui.editor;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toolbar;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.OnEventListener;
import com.samsung.android.app.memo.control.core.common.OnImageScaleListener;
import com.samsung.android.app.memo.control.core.voice.VoiceInfo;
import com.samsung.android.app.memo.control.core.voice.VoiceRecorderBase;
import com.samsung.android.app.memo.control.ui.category.CategoryNamingDialog;
import com.samsung.android.app.memo.view.common.PermissionDialogWrapper;
import com.samsung.android.app.memo.view.editor.AttachSheetFragment;
import com.samsung.android.app.memo.view.editor.ClickableSpanType;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.app.memo.view.editor.VoiceViewLayout;
import com.samsung.android.quickconnect.QuickConnectManager;
import com.samsung.android.sdk.cover.Scover;
import com.samsung.android.sdk.cover.ScoverManager;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;
import com.samsung.android.webview.WebFragment;
import com.samsung.android.webview.WebFragmentClient;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Final, so no subclass can override the listener callbacks this fragment implements.
 */
public final class MemoContentFragment extends Fragment implements
        View.OnClickListener,
        ClickableSpanType.OnClickListener, RichEditor.EditViewModeListener,
        View.OnKeyListener, MemoKeyEventCallback, RichEditor.MemoContentLimitListner,
        AttachSheetFragment.OnAttachInterfaceListener {

    /**
     * Static nested class, so it holds no reference to the enclosing fragment; one instance holds
     * one to-do row's id, text, checked state and type.
     */
    private static class ToDoData {
        public String mContent;
        public int    nToDoID;
        public boolean  isChecked;
        public int mType;

        public ToDoData(int ID, String content, boolean checked, int type) {
            nToDoID = ID;
            mContent = content;
            isChecked = checked;
            mType = type;

        }
    }

    private static final String TAG = "MemoContentFragment";

    public static final String EXTRA_KEY_FROM_REMINDER_ID = "from_reminder";
    /**
     * Keys are prefixed with TAG so they cannot collide with other keys in the same Bundle or
     * Intent, e.g. this one is "MemoContentFragment_isEditMode".
     */
    public static final String KEY_EDITMODE = TAG + "_isEditMode";
    public static final String KEY_DURINGCALL = TAG + "_duringcall";
    public static final String KEY_CATEGORY_UUID = TAG + "_categoryUUID";
    public static final String KEY_VOICEMODE = TAG + "_isVoiceMode";
    public static final String KEY_PHONENUMBER = TAG + "_phoneNum";
    /**
     * Request codes 20001 to 20006 are distinct so each activity result can be told apart; a new
     * code must not reuse one of them.
     */
    private static final int ACTIVITY_REQUEST_PICK_IMAGE    = 20001;
    private static final int     ACTIVITY_REQUEST_VIEW_IMAGE     = 20002;
    private static final int     ACTIVITY_REQUEST_TAKE_PHOTO     = 20003;
    /**
     * Public, unlike its neighbours, so code outside this class can use the same request code.
     */
    public static final int     ACTIVITY_REQUEST_CHOOSE_CATEGORY= 20004;
    private static final int     ACTIVITY_REQUEST_MEMO_DRAW      = 20005;
    private static final int     ACTIVITY_REQUEST_MEMO_DRAW_EDIT      = 20006;

    private static final int HUGE_FONT_FIRST = 7;
    private static final int HUGE_FONT_SECOND = 8;
    private static final int HUGE_FONT_THIRD = 9;
    private static final int HUGE_FONT_FOURTH = 10;
    protected Activity mActivity;
    private FragmentActionInterface mFragmentAction;
    private FrameLayout mMainLayout;

    public static final String KEY_VNTFILE = TAG + "_isFromVNT";
    public static final String KEY_TITLEPREFIX = TAG + "_titleprefix";
    public static final String KEY_BODYSTRINGEXTRA = TAG + "_stringSendExtra";
    public static final String KEY_TITLESTRINGEXTRA = TAG + "_titleSendExtra";
    public static final String KEY_TEMPURI = TAG + "_tempUri";
    public static final String KEY_ATTACH_VIEW_SHOWING = TAG + "_isAttachViewShowing";
    public static final String KEY_NEED_ADD_ANIM = TAG + "_isFromAddMemo";
    public static final String KEY_SHOW_MAX_CHAR_TOAST = TAG + "_showMaxCharToast";
    public static final String KEY_SHARED_MEMO = TAG + "_isFromSharedMemo";
    public static final String KEY_SEARCH_STRING = TAG + "_searchstring";
    /**
     * No underscore after TAG here, so the key is "MemoContentFragmentisFromDragListener"; whoever
     * puts or reads it must use this exact string.
     */
    public static final String IS_FROM_DRAG_LISTENER = TAG + "isFromDragListener";
    public static final String KEY_HTML_STRING = TAG + "htmlString";
    /**
     * Unlike the keys around it, this one carries no TAG prefix.
     */
    private static final String MORE_ACTIONS_PACKAGE_NAME = "more_actions_package_name";
    public static final String KEY_IS_FIRST_CATEGORY = TAG + "isFirstCategory";

    public static final String KEY_ACTION_SEND_IMAGE_URI = TAG
            + "_actionSendImageUri";

    public static final String KEY_ACTION_SEND_AUDIO_URI = TAG
            + "_actionSendAudioUri";

    public static final String DOCUMENTS_UI_POLICY = "DocumentsUIPolicy";
    public static final int DOCUMENTS_UI_POLICY_SEC = 1;
    public static final String MEMO_WIDGET_ACTION = "MEMO_WIDGET_ACTION";
    public static final String EXTRA_KEY_WIDGET_PICK_MEMO =  "widget_action_pick";

    public static final int SAMSUNG_TW_STYLE_CIRCLE = 1000;

    /**
     * Public static mutable flags like this one hold process-wide state: they are shared across
     * instances and are not reset when a fragment is destroyed.
     */
    public static boolean FAILED_TO_INSERT_IMAGE = false;

    private AddVoiceTask mAddVoiceTask;
    private AddImagesTask mAddImagesTask;
    private Intent mIntent;

    /**
     * Time gap in milliseconds to compare click timestamps against, e.g. clicks at 1000 and 1400
     * are 400 apart, below this 500.
     */
    private static final long minCategoryClickDiff = 500L;

    /**
     * These click timestamps are static, so one value is shared by every instance of this fragment
     * and outlives any single instance until the process ends.
     */
    private static long lastCategoryClick = 0;

    private static long lastInsertClick = 0;

    private static long lastDrawClick = 0;

    private static long lastClick = 0;

    /**
     * Static and starts at -1, a value no character offset can take.
     */
    private static int mLastSpanClickPosition = -1;

    /**
     * Intent actions compare by exact string, so these must match the action the sender uses
     * character for character.
     */
    private static final String ACTION_EDGE_ADD_MEMO = "com.samsung.android.app.memo.INTENT_ADD_MEMO";
    private static final String ACTION_EDGE_ADD_VOICE = "com.samsung.android.app.memo.INTENT_ADD_VOICE";
    private static final String ACTION_EDGE_ADD_TASK = "com.samsung.android.app.memo.INTENT_ADD_TASK";
    private static final String ACTION_EDGE_ADD_DRAW = "com.samsung.android.app.memo.INTENT_ADD_DRAW";
    public static final String FILE_TYPE_IMAGE = "image";

    private static final String MIMETYPE_IMAGE_ALL = "image/*";
    /**
     * Read once when the class is initialized, so a later change to the system long-press timeout
     * is not picked up by this value.
     */
    public static final int LONG_CLICK_TIME = ViewConfiguration.getLongPressTimeout();

    public static final String ACTION_SEND_CALL_MEMO_UUID = "memo_uuid";
    public static final String ACTION_SEND_CALL_MEMO_PHONE_NUM = "memo_number";
    /**
     * Telecom action strings; matching is exact, as with the actions above.
     */
    public static final String INTENT_CREATE_TO_CALL = "com.android.server.telecom.action.CREATETOCALL";
    public static final String INTENT_DELETE_TO_CALL = "com.android.server.telecom.action.DELETETOCALL";

    private StringBuilder mHtmlContent;

    private StringBuilder mDisplayContent;

    public static boolean isForwardDel = false;

    public static boolean mIsDeleteDialogShowing = false;
    /**
     * Not final, so any class can change these heights at runtime and the change affects every
     * instance.
     */
    public static int DEFAULT_MIN_HEIGHT = 302;
    public static int DEFAULT_MAX_HEIGHT = 2560;
    public static boolean mIsInitViewEnd = false;
    public static int mInitialFontLevel;
    public static String mDisplayCountry;
    public static boolean isWebFragmentClosed = false;

    private Menu mMenu;
    private LinearLayout mContainerView;
    private ScrollView mScrollView;
    private Button mInsertButton;
    private Button mDrawButton;
    private Button mVoiceButton;
    private Button mCategoryButton;

    private Button mTodoButton;

    private LinearLayout mVoiceDeleteLayout;
    private ViewStub mVoiceMainLayoutStub;

    private VoiceViewLayout mVoiceView;

    private VoiceRecorderBase mVoiceRecorderProxy;
    private VoiceInfo mCurrentVoiceInfo;

    public static String mDisplayLanguage;
    /**
     * Atomic so updates from different threads are not lost; starts at 0.
     */
    public static AtomicInteger mContentCacheCounter = new AtomicInteger();
    private float mFontSize;

    private EditText mTitle;
    private LinearLayout mLinearLayout;
    private View mSeperator;
    private LinearLayout mTodoListLayout;
    private TextView mModifiedTime;
    private View mSavebutton;
    private String mXmlContent;
    /**
     * SQL selection that matches only rows whose isDeleted column is 0.
     */
    private static final String SELECTION = "isDeleted IS 0";
    private ArrayList<ToDoData> mTodoIDs;

    /**
     * Public element names for to-do XML; writer and reader of that XML must use the same names,
     * so renaming one breaks the other side.
     */
    public static final String XML_TAG_TODOLISTS = "todolist";
    public static final String XML_TAG_TODOLISTSITEM = "todolist_item";
    public static final String XML_TAG_TODO_ITEM_CONTENT = "todo_item_content";
    public static final String XML_TAG_TODO_ITEM_STATE = "todo_item_state";
    public static final String XML_TAG_TODO_ITEM_TYPE = "todo_item_type";

    private boolean mIsSaveButtonPressed;
    private Uri mTempImageUri;
    private Uri mDrawingTempUri;
    private boolean mIsDiscardBackPressed;
    public Handler mMessageHandler;
    public ProgressDialog mProgress;
    private boolean isDrawingImage;
    private BroadcastReceiver mReceiver;
    private BroadcastReceiver mPrintReceiver;

    private boolean isFromShareVia;
    private long mMemoId;
    private long mLastMemoTodoClickTime;
    /**
     * Being final with no initializer, this and the other blank final fields below must be
     * assigned exactly once in every constructor, or the class does not compile.
     */
    private final int TOUCH_TIME_TODO_ITEM;

    private long mWidgetID;
    private NotificationManager mNotificationManager;

    private boolean mIsMemohasVoicedata;
    private boolean mIsVoiceButtonEnable;

    private boolean mIsrequiredTosaveInviewMode;
    private boolean mIsFromVnt;

    private boolean mIsNeedEditorScroll;

    private FrameLayout mWebFragmentContainer;
    private WebFragment mWebFragment;
    private WebFragmentClient mWebFragmentClient;
    private AlertDialog mAlertDialog;
    private boolean mIsFromSharedMemo;

    private boolean mIsShowImageViewer;
    /**
     * Same string as Intent.ACTION_LOCALE_CHANGED.
     */
    private static final String INTENT_LOCALE_CHANGED = "android.intent.action.LOCALE_CHANGED";

    private static final String INTENT_MOBILE_PRINT = "android.intent.action.MOBILE_PRINT_VIA_EASY_SHARE";

    private PermissionDialogWrapper mPermissionDialogWrapper;

    private boolean mIsSavingThenClose;

    private boolean fontscaleflag;

    private static final String INTENT_FONT_SIZE_CHANGED = "com.samsung.settings.FONT_SIZE_CHANGED";

    private boolean btnBgFlag;

    private long mLastRequestClose;

    private boolean duringCall;
    private String phoneNumber;

    private QuickConnectManager mQuickConnectManager;
    private QuickConnectManager.QuickConnectListener mListener;

    BroadcastReceiver mScreenOnOffReceiver;

    /**
     * Boxed Boolean, so it can be null as well as true or false; unboxing it while null throws
     * NullPointerException.
     */
    private Boolean mIsFavorite;

    /**
     * Boxed like mIsFavorite, so a null check is needed before unboxing.
     */
    private Boolean mIsEnableImageBtn;

    private View v;

    private int mTitleTouchPos;

    private final int HIDE_KEYBOARD;
    private final int SHOW_KEYBOARD;
    private final int DELAY_SHOW_KEYBOARD;
    private final int EXTRA_DELAY_SHOW_KEYBOARD;
    private final int DELAY_FRAGMENT_DESTROY;
    private final int DELAY_FRAGMENT_DESTROY_MOBILE_KEYBOARD;
    private final int DELAY_COMMON;
    private final int DELAY_EXTRA_COMMON;
    private final int DELAY_HIDE_KEYBOARD_SAVE;
    private final int ANIMATION_DURATION;
    private final int ANIMATION_MODE_CHANGE_DURATION;
    private final int DELAY_DIALOG_KEYBOARD;
    private final int DELAY_UPDATE_INSERT_BUTTON;
    private final int TITLE_MAX_LIMIT;
    private final String IMAGE_PICKER_THEME;
    private final int LIGHT_THEME;
    private final String PREF_NAME;
    private final String PREF_ATTACH_VIEW_CURRENT_TAB;
    private int mTodoItemID;

    private int position;
    private float mLongPressYPos;
    private ServiceConnection mConnection;
    private final long MEMO_THRESHOLD_TIME;
    Handler mAddRowHandler;
    int limit;
    private int index_for_remove;

    private long mLastMemoOpenClickTime;
    private final int TOUCH_TIME_MENU_ITEM;

    private boolean mIsDrawingSupported;

    private OnEventListener mOnStateChangeListener;
    private OnEventListener mComposerCloseListener;
    private OnEventListener updateCurrentMemoListner;
    private OnEventListener onComposerModeChange;

    private boolean isFromPermissionRequest;

    public boolean isfrommultiwindow;

    private SharedPreferences mEditorSharedPref;

    public static final String KEY_VNTTEXT = TAG + "_vntText";

    private static final String SAMSUNG_THEME_CHANGE_BROADCAST_ACTION = "com.samsung.android.theme.themecenter.THEME_APPLY_START";

    private boolean saveExistingMemoonCall;

    private boolean mIsSkipSaveToast;
    private boolean mIsBTSavePressed;
    private boolean mRemovingWebFragment;

    public boolean   mIsAttachViewVisible;

    public boolean   mIsAttachViewClosing;

    public static final String EXTRA_KEY_CHANGED_CATEGORY  = TAG + "_changedCategory";
    public static final String EXTRA_KEY_ISCATEGORYCHANGED = TAG + "_isChangedCategory";
    private boolean mIsMemoCategoryChanged;

    private boolean isBackViwer;
    private String mChangedCategoryId;
    private static final String MEMO_PKG_NAME = "com.samsung.android.app.memo";
    private boolean mDeviceSupportCoverSDK;

    private float mAttachPanelHeight;
    private AttachSheetFragment mAttachSheetFragment;
    private ViewGroup mDecorView;
    private ViewGroup mAttachView;
    private int mAttachSheetCurrentTab;
    CategoryNamingDialog mCategoryNamingDialog;
    private ScoverManager mCoverManager;
    private Scover mScover;
    private ScoverManager.StateListener mStateListener;
    public AlertDialog mDeleteDialog;
    private int mFirstVisableCharacterOffset;
    WindowInsets mInsets;
    private Toolbar mToolbar;
    private ViewGroup mWebDecoView;
    private SMultiWindowActivity multiWindowActivity;
    private TextView tv;
    private TextView tvTakeCamera;

    private boolean mIsFromWidget = false;
    private boolean mIsPickMemo = false;
    private boolean mIsDialogConfigChange;
    private boolean mIskeyPadShown;
    private boolean mPreventKeypadShow;
    public boolean mInitialBgButton;
    private boolean mIsCheckedInserted;
    private boolean mIsCheckedSavedState;
    private RichEditor mCurrentEditText;
    private boolean mWasTitleFocused;
    private boolean mIsAccessibilityDisabled;
    private BroadcastReceiver mThemeChangeReceiver;
    private BroadcastReceiver mUPSMChangeReceiver;
    private boolean isthemechange;
    private boolean mNeedTaskChangeSave;
    public boolean mIsNeedAddAnim;
    public boolean mIsAutoSave;
    private boolean isDiscardingMemo;
    private boolean isActivityPaused;
    private boolean requiredToResoreLastmemo;
    private boolean mIsEditMode;
    private boolean mIsEasyMode;
    private boolean mIsMobileKeyboard;
    private boolean mToBeHighlighted;
    private String mSearchString;
    private boolean isNeedThumbnailCreation;
    private boolean isNeedWidgetUpdate;
    private boolean mIsFirstModeChange;
    private boolean mIsModeChangeFromScrollView;
    private boolean mTitleTouched;
    private boolean mIsModeChanged;
    private boolean mIsDeleted;
    private boolean mStubInflate;
    private boolean mIsVoiceLayoutVisible;

    private OnImageScaleListener onEditorWidthChanged;
    private CountDownTimer thresholdImageAdd;
    /**
     * Final, so it is bound once in the constructor and the same listener object can later be
     * removed from the ViewTreeObserver it was added to.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mOnGLobalLayoutListener;
    View.OnFocusChangeListener editTextFocusListener;
    View.OnTouchListener editTextTouchListener;
    Handler mShowImageNotFoundHandler;
    private Handler mLongClickHandler;
    private Runnable mLongPressed;
    private SMultiWindowActivity.ExitListener mExitListener;
    private View.OnTouchListener onTouchViewListnerForScrollView;
    public InputFilter.LengthFilter lengthFilter;
    public InputFilter inputFilter;
    Handler keypadHandler;

    private View.OnClickListener addCheckBoxClickListener;

}
