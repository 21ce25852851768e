package com.samsung.android.app.memo.control.ui.editor;
import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewCompat;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.text.method.TextKeyListener;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.interpolator.SineInOut33;
import android.view.animation.interpolator.SineInOut80;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;
import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.MemoApp;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.common.OnEventListener;
import com.samsung.android.app.memo.control.core.common.OnImageScaleListener;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.common.SplitManager;
import com.samsung.android.app.memo.control.core.editor.KillVoiceNotificationService;
import com.samsung.android.app.memo.control.core.print.AsyncPrintTask;
import com.samsung.android.app.memo.control.core.share.MemoShare;
import com.samsung.android.app.memo.control.core.sync.HtmlUtil;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.core.voice.ScreenReceiver;
import com.samsung.android.app.memo.control.core.voice.VRUtils;
import com.samsung.android.app.memo.control.core.voice.VoiceInfo;
import com.samsung.android.app.memo.control.core.voice.VoiceRecorderBase;
import com.samsung.android.app.memo.control.core.voice.VoiceRecorderDefaultImpl;
import com.samsung.android.app.memo.control.core.voice.VoiceRecorderSecMediaImpl;
import com.samsung.android.app.memo.control.ui.category.CategoryChooserActivity;
import com.samsung.android.app.memo.control.ui.category.CategoryListFragment;
import com.samsung.android.app.memo.control.ui.category.CategoryNamingDialog;
import com.samsung.android.app.memo.control.ui.list.MemoListFragment;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;
import com.samsung.android.app.memo.model.sync.SyncParseUtils;
import com.samsung.android.app.memo.view.common.HtmlImageSpan;
import com.samsung.android.app.memo.view.common.PermissionDialogWrapper;
import com.samsung.android.app.memo.view.editor.AttachSheetFragment;
import com.samsung.android.app.memo.view.editor.ClickableSpanType;
import com.samsung.android.app.memo.view.editor.MemoDragListener;
import com.samsung.android.app.memo.view.editor.MemoLinkify;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.app.memo.view.editor.TodoListItem;
import com.samsung.android.app.memo.view.editor.VoiceViewLayout;
import com.samsung.android.quickconnect.QuickConnectManager;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.cover.Scover;
import com.samsung.android.sdk.cover.ScoverManager;
import com.samsung.android.sdk.cover.ScoverState;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;
import com.samsung.android.webview.WebFragment;
import com.samsung.android.webview.WebFragmentClient;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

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

    /** member to check if delete dialog is active */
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

    private EditText mTitle = null;
    private LinearLayout mLinearLayout;
    private View mSeperator = null;
    private LinearLayout mTodoListLayout;
    private TextView mModifiedTime = null;
    private View mSavebutton = null;
    private String mXmlContent = null;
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
    private Uri mTempImageUri = null;
    private Uri mDrawingTempUri = null;
    private boolean mIsDiscardBackPressed;
    public Handler mMessageHandler;
    public ProgressDialog mProgress;
    private boolean isDrawingImage   = false;
    private BroadcastReceiver mReceiver;
    private BroadcastReceiver mPrintReceiver;

    private boolean isFromShareVia;
    private long mMemoId							= -1;
    private long mLastMemoTodoClickTime			= 0;
    private final int TOUCH_TIME_TODO_ITEM			= 200;

    private long mWidgetID = -1;
    private NotificationManager mNotificationManager;

    private boolean mIsMemohasVoicedata = false;
    private boolean mIsVoiceButtonEnable = true;

    private boolean mIsrequiredTosaveInviewMode = false;
    private boolean mIsFromVnt				= false;

    private boolean mIsNeedEditorScroll			= false;

    private FrameLayout mWebFragmentContainer = null;
    private WebFragment mWebFragment = null;
    private WebFragmentClient mWebFragmentClient = null;
    private AlertDialog mAlertDialog;
    private boolean mIsFromSharedMemo				= false;

    private boolean mIsShowImageViewer		= false;
    /**
     * Same string as Intent.ACTION_LOCALE_CHANGED.
     */
    private static final String INTENT_LOCALE_CHANGED = "android.intent.action.LOCALE_CHANGED";

    private static final String INTENT_MOBILE_PRINT = "android.intent.action.MOBILE_PRINT_VIA_EASY_SHARE";

    private PermissionDialogWrapper mPermissionDialogWrapper;

    private boolean mIsSavingThenClose		= true;

    private boolean fontscaleflag					= false;

    private static final String INTENT_FONT_SIZE_CHANGED = "com.samsung.settings.FONT_SIZE_CHANGED";

    private boolean btnBgFlag = false;

    private long mLastRequestClose				= 0;

    private boolean duringCall 						= false;
    private String phoneNumber 						= null;

    private QuickConnectManager mQuickConnectManager = null;
    private QuickConnectManager.QuickConnectListener mListener = null;

    BroadcastReceiver mScreenOnOffReceiver 			= null;

    /**
     * Boxed Boolean, so it can be null as well as true or false; unboxing it while null throws
     * NullPointerException.
     */
    private Boolean mIsFavorite				= false;

    /**
     * Boxed like mIsFavorite, so a null check is needed before unboxing.
     */
    private Boolean mIsEnableImageBtn		= true;

    private View v;

    private int mTitleTouchPos		=	-1;

    private final int HIDE_KEYBOARD 				= 0;
    private final int SHOW_KEYBOARD 				= 1;
    private final int DELAY_SHOW_KEYBOARD 		= 80;
    private final int EXTRA_DELAY_SHOW_KEYBOARD 	= 400;
    private final int DELAY_FRAGMENT_DESTROY 	= 400;
    private final int DELAY_FRAGMENT_DESTROY_MOBILE_KEYBOARD = 300;
    private final int DELAY_COMMON 				= 100;
    private final int DELAY_EXTRA_COMMON			= 500;
    private final int DELAY_HIDE_KEYBOARD_SAVE = 300;
    private final int ANIMATION_DURATION 			= 100;
    private final int ANIMATION_MODE_CHANGE_DURATION 	= 300;
    private final int DELAY_DIALOG_KEYBOARD = 150;
    private final int DELAY_UPDATE_INSERT_BUTTON 		= 200;
    private final int TITLE_MAX_LIMIT = 30;
    private final String IMAGE_PICKER_THEME = "theme";
    private final int LIGHT_THEME = 2;
    private final String PREF_NAME = "editorSharedPref";
    private final String PREF_ATTACH_VIEW_CURRENT_TAB = "";
    private int mTodoItemID = 1;

    private int position = -1;
    private float mLongPressYPos = 0;
    private ServiceConnection mConnection;
    private final long MEMO_THRESHOLD_TIME = 30000; //30seconds
    Handler mAddRowHandler = new Handler();
    /**
     * Field initializers run after super() and before the constructor body, so this limit is
     * already set when the constructor builds the length filter from it.
     */
    int limit = Utils.getAppContext().getResources().getInteger(R.integer.edit_title_max_length);
    private int index_for_remove = -1;

    private long mLastMemoOpenClickTime = 0;
    private final int TOUCH_TIME_MENU_ITEM = 500;

    private boolean mIsDrawingSupported = true;

    private OnEventListener mOnStateChangeListener 	= null;
    private OnEventListener mComposerCloseListener 	= null;
    private OnEventListener updateCurrentMemoListner = null;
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

    public boolean mIsAttachViewVisible					= false;

    public boolean mIsAttachViewClosing					= false;

    public static final String EXTRA_KEY_CHANGED_CATEGORY  = TAG + "_changedCategory";
    public static final String EXTRA_KEY_ISCATEGORYCHANGED = TAG + "_isChangedCategory";
    private boolean mIsMemoCategoryChanged			= false;

    private boolean isBackViwer;
    private String mChangedCategoryId				= null;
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
    WindowInsets mInsets = null;
    private Toolbar mToolbar;
    private ViewGroup mWebDecoView = null;
    private SMultiWindowActivity multiWindowActivity;
    private TextView tv;
    private TextView tvTakeCamera;

    private boolean mIsFromWidget = false;
    private boolean mIsPickMemo = false;
    private boolean mIsDialogConfigChange			= false;
    private boolean mIskeyPadShown					= true;
    private boolean mPreventKeypadShow				= false;
    public boolean mInitialBgButton 				= false;
    private boolean mIsCheckedInserted				= false;
    private boolean mIsCheckedSavedState			= false;
    private RichEditor mCurrentEditText			= null;
    private boolean mWasTitleFocused				= false;
    private boolean mIsAccessibilityDisabled		= false;
    private BroadcastReceiver mThemeChangeReceiver 	= null;
    private BroadcastReceiver mUPSMChangeReceiver 	= null;
    private boolean isthemechange 					= false;
    private boolean mNeedTaskChangeSave = false;
    public boolean mIsNeedAddAnim = false;
    public boolean mIsAutoSave = false;
    private boolean isDiscardingMemo				= false;
    private boolean isActivityPaused				= false;
    private boolean requiredToResoreLastmemo		= false;
    private boolean mIsEditMode						= false;
    private boolean mIsEasyMode					= false;
    private boolean mIsMobileKeyboard				= false;
    private boolean mToBeHighlighted				= false;
    private String mSearchString					= "";
    private boolean isNeedThumbnailCreation		= false;
    private boolean isNeedWidgetUpdate				= false;
    private boolean mIsFirstModeChange				= true;
    private boolean mIsModeChangeFromScrollView		= false;
    private boolean mTitleTouched					= true;
    private boolean mIsModeChanged					= false;
    private boolean mIsDeleted						= false;
    private boolean mStubInflate = false;
    private boolean mIsVoiceLayoutVisible					= false;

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
    /**
     * Handler used to hide (HIDE_KEYBOARD) or show (SHOW_KEYBOARD) the keypad.
     */
    Handler keypadHandler;

    private View.OnClickListener addCheckBoxClickListener;

	// Sets the initial state and wires up the listeners, handlers and filters of the editor
	public MemoContentFragment() {
		onComposerModeChange = null;
		isFromPermissionRequest = false;
		isfrommultiwindow = false;
		saveExistingMemoonCall = false;
		mIsSkipSaveToast = false;
		mIsBTSavePressed = false;
		mRemovingWebFragment = false;
		mDecorView = null;
		mAttachView = null;
		mAttachSheetCurrentTab = 1;
		isBackViwer = false;
		mDeviceSupportCoverSDK = true;

		onEditorWidthChanged = new OnImageScaleListener() {
			
			@Override
			public void onScale(float newWidth)
			{
				// The width factor is capped at 1, so images never scale past full width. For
				// example, 1.3 becomes 1 while 0.8 is kept.
				if(newWidth >= 1)
					newWidth = 1;
				int size = mTodoListLayout.getChildCount();
				for (int i = 0; i < size; i++) {
					TodoListItem currentItem = (TodoListItem) mTodoListLayout.getChildAt(i);
					RichEditor currentEditor = currentItem.getEditText();
					if(currentEditor != null){
						currentEditor.scaleImage(newWidth);					
					}
				}
			}
		};

		// Only onFinish does work. If 30000 ms pass before the timer is cancelled, the failure
		// toast is shown, the progress dialog closes and the image task is cancelled with
		// interruption allowed.
		thresholdImageAdd = new CountDownTimer(MEMO_THRESHOLD_TIME,
				1000) {
			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
				Utils.showToast(getActivity(),
						R.string.failed_to_insert_image);
				if (null != mProgress && mProgress.isShowing()) {
					mProgress.dismiss();
				}
				if (null != mAddImagesTask) {
					mAddImagesTask.cancel(true);
				}
			}
		};

		mOnGLobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				restoreScrollViewPosition();
			}
		};

		editTextFocusListener = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// The row type and current editor are refreshed before the drag listener is
					// reinitialised, so it uses the newly focused row.
					getRowType(v);
					getCurrentEditorView();
					initializeDragListener();
				} else {
					if (mTitle.hasFocus()) {
						mTitle.setCursorVisible(true);
					}
					initializeDragListener();
					if (mTitle.hasFocus()) {
						if (mTodoButton != null) {
							mTodoButton.setSelected(false);
						}
					}
					// This cast assumes the listener is set only on RichEditor views. Losing focus
					// drops the clipboard registration that SHOW_KEYBOARD adds.
					RichEditor mEdit = (RichEditor) v;
					mEdit.unregisterClipboard();
				}
			}
		};

		editTextTouchListener = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The attach sheet closes on the lifting finger. Returning false lets the editor
				// still receive the touch.
				if (mIsAttachViewVisible) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						hideAttachedFragment(false, true);
					}
				}
				return false;
			}
		};

		mShowImageNotFoundHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Utils.showToast(getActivity(),R.string.drop_not_supported);

			}
		};

		mLongClickHandler = new Handler();
		mLongPressed = new Runnable() {
			public void run() {
				showTextContextualMenu();
			}
		};

		mExitListener = new SMultiWindowActivity.ExitListener()
		{
			@Override
			public boolean onWindowExit() 
			{	
				// The memo is saved before exit only in the pen window state. Returning true lets
				// the window exit in every case.
				if(Utils.isPenWindowState(getActivity())){
					saveExistingMemoonCall = true;
					cancelOrSave();
				}
				return true;
			}
		};

		onTouchViewListnerForScrollView = new View.OnTouchListener() {
			private static final int MAX_CLICK_DURATION = 400;
			long startClickTime = 0;
			final int MAX_CLICK_DISTANCE = 15;
			final int MAX_VIEW_CLICK_DISTANCE = 50;
			float x1 = 0;
			float y1 = 0;
			 float x2=0;
			 float y2=0;
			 float dx=0;
			 float dy=0;

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (mIsEditMode) {
					// A press below the title schedules the contextual menu after the system
					// long-press timeout. ACTION_UP removes it, so a shorter press never shows the
					// menu.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (event.getY() > mTitle.getY()) {
							mLongPressYPos = event.getY();
							mLongClickHandler.postDelayed(mLongPressed, LONG_CLICK_TIME);
						}
					}

					if (event.getAction() == MotionEvent.ACTION_UP) {
						mLongClickHandler.removeCallbacks(mLongPressed);
						mCurrentEditText.requestFocus();
					}
				}

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startClickTime = Calendar.getInstance().getTimeInMillis();
					x1 = event.getX();
			        y1 = event.getY();
			        break;
			        
				case MotionEvent.ACTION_UP:
					long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
					x2 = event.getX();
			        y2 = event.getY();
			        dx = Math.abs(x2-x1);
			        dy = Math.abs(y2-y1);	
			        Session ss = mFragmentAction.getSession();
					// The contextual menu is hidden only when the content cannot scroll and the
					// tap lands left of the editor width plus the left margin. In edit mode this
					// applies only after the first mode change, or whenever the session is a
					// draft.
					if (((mIsEditMode && !mIsFirstModeChange) || (ss != null && ss.isDraft()))
							&& !canScroll() && (x2 < (mCurrentEditText.getWidth()+ getResources().getDimensionPixelSize(R.dimen.edit_margin_left)))) {	
						hideTextContextualMenu();
					}

					// A tap counts as a click only if it is shorter than 400 ms and moves less
					// than 15 px in edit mode or 50 px in view mode. For example, a 30 px drift
					// switches from view mode but not in edit mode.
					if (clickDuration < MAX_CLICK_DURATION
							&& ((dx < MAX_CLICK_DISTANCE && dy < MAX_CLICK_DISTANCE && mIsEditMode) 
								|| (dx < MAX_VIEW_CLICK_DISTANCE && dy < MAX_VIEW_CLICK_DISTANCE && !mIsEditMode))) {
						position = 1;
						mIsModeChangeFromScrollView = true;
						// Only the first tap in view mode switches to edit mode.
						if (mIsFirstModeChange && !mIsEditMode) {
							onModeChanged(true);
						}
					} 
					break;

				default:
					break;
				}
				// Returning false lets the scroll view still handle the touch.
				return false;
			}
		};

		// LengthFilter returns null when the edit fits within limit. A non-null result means the
		// input was cut, so the toast appears only on truncation. limit is read in a field
		// initializer, which runs before this constructor body, so it is set here.
		lengthFilter = new InputFilter.LengthFilter(limit) {
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				CharSequence rst = super.filter(source, start, end, dest, dstart, dend);
				if (rst != null) {
					Utils.showToast(getActivity(), R.string.ss_maximum_number_of_characters_exceeded);
				}
				return rst;
			}
		};

		// Returning null accepts the typed text unchanged.
		inputFilter = new InputFilter() {
			
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
					int dstart, int dend) {
				return null;
			}
		};

		// Overriding dispatchMessage rather than handleMessage means every message lands in this
		// switch, and a Runnable posted to this handler is never run. Unknown codes are ignored.
		mMessageHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case VoiceViewLayout.VOICE_DELETE:
					// In view mode this only sets the edit flags. In edit mode it asks for the
					// keyboard unless the activity is paused or the keypad is held back. Voice
					// state is cleared and sharing re-enabled in both cases.
					if (!mIsEditMode) {
						mIsVoiceButtonEnable = true;
						mIsEditMode = true;
					} else if (keypadHandler != null
							&& !isActivityPaused
							&& !isPreventKeypadShow()) { // for keyboard
						keypadHandler.sendEmptyMessage(SHOW_KEYBOARD);
					}
					
					enableDisableVoiceButton(true);
					mCurrentVoiceInfo = null;
					mIsMemohasVoicedata = false;
					mIsVoiceLayoutVisible = false;
					if (mMenu != null) {
						mMenu.findItem(R.id.mitem_share_via).setEnabled(true);
					}
					
					break;
				case VoiceViewLayout.VOICE_SAVE:
					mIsMemohasVoicedata = true;
					
					break;
				case VoiceViewLayout.VOICE_CLEAR:
					if (mVoiceView != null) {
						mVoiceView.releaseVoiceViewResources();
					}
					mIsVoiceLayoutVisible = false;
					mIsMemohasVoicedata = false;
					mCurrentVoiceInfo = null;
					break;
				case VoiceViewLayout.ENABLE_VOICE_BUTTON:
					enableDisableVoiceButton(true);
					break;
				case VoiceViewLayout.DISABLE_VOICE_BUTTON:
					enableDisableVoiceButton(false);
					break;
				case VoiceViewLayout.KEYPAD_HIDE:
					// Keyboard requests are forwarded only in edit mode.
					if(mIsEditMode && keypadHandler != null){
						keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
					}
				break;
				case VoiceViewLayout.KEYPAD_SHOW:
					if(mIsEditMode && keypadHandler != null){
						keypadHandler.sendEmptyMessage(SHOW_KEYBOARD);
					}
					break;
				case VoiceViewLayout.VOICE_LAYOUT_INVISIBLE:
					mIsVoiceLayoutVisible = false;
					if(mIsAttachViewVisible){
						hideAttachedFragment(true, true);
					}
					break;
				default:
					break;
				}
			}
		};

		keypadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Activity activity  = getActivity();
				
				// Once the fragment is detached, getActivity() returns null and every keyboard
				// message is dropped.
				if (activity != null) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
					switch (msg.what) {
					case HIDE_KEYBOARD:
						if (imm != null && mCurrentEditText != null) {
							imm.hideSoftInputFromWindow(mCurrentEditText.getWindowToken(), 0);
						}
						break;

					case SHOW_KEYBOARD:
						// The keyboard is not requested again while it is already shown, after
						// discard-on-back, or while paused.
						if (mIsEditMode && mCurrentEditText != null
								&& !mIsDiscardBackPressed && !isActivityPaused
								&& imm.getInputMethodWindowVisibleHeight() == 0) {
							// When the title has focus or the category naming dialog is open, the
							// keyboard targets the title instead of the body.
							if (!mTitle.hasFocus()
									&& (mCategoryNamingDialog == null || !mCategoryNamingDialog.isShowing())) {
								imm.showSoftInput(mCurrentEditText,
										InputMethodManager.SHOW_IMPLICIT);
								mCurrentEditText.registerClipboard();
							} else {
								imm.showSoftInput(mTitle, InputMethodManager.SHOW_IMPLICIT);
							}
						}
						break;

					default:
						break;
					}
				}
			}
		};

		addCheckBoxClickListener = new View.OnClickListener() {
			public void onClick(View paramView) {
				mNeedTaskChangeSave = true;
				ToDoData localToDoData =(ToDoData) paramView.getTag();
				int count = mTodoListLayout.getChildCount();
				mTodoIDs.indexOf(localToDoData);
				for (int i = 0; i < count; i++) {
					View currentRowView = mTodoListLayout.getChildAt(i);
					ToDoData data = (ToDoData)(((TodoListItem)currentRowView).getCheckbox().getTag());
					int position = mTodoIDs.indexOf(data);	
					// A row matches only when both the to-do id and non-null content agree with
					// the clicked item. The loop stops at the first match.
					if (localToDoData.nToDoID == data.nToDoID) 
					{
						if (localToDoData.mContent != null
								&& localToDoData.mContent.equals(data.mContent)) 
						{
							RichEditor currentEditor = ((TodoListItem) currentRowView).getEditText();
							if (((CheckBox) paramView).isChecked()) 
							{
								// Strike-through is added with OR and removed with AND NOT,
								// leaving the other paint flags intact.
								currentEditor.setPaintFlags(currentEditor.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
								currentEditor.setTextColor(getResources().getColor(R.color.edit_checked_font_color));
								data.isChecked = true;
								currentEditor.setChecked(true);
								currentEditor.startCheckAnimation();
							} 
							else
							{
								currentEditor.setPaintFlags((((TodoListItem) currentRowView).getEditText().getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG)));
								currentEditor.setTextColor(getResources().getColor(R.color.edit_font_color));
								data.isChecked = false;
								currentEditor.setChecked(false);
								currentEditor.startCheckAnimation();
							}
							mCurrentEditText = currentEditor;
							currentEditor.setTag(data);
							((TodoListItem) currentRowView).getCheckbox().setTag(data);
							// indexOf returns -1 when the data is not in mTodoIDs, and the list is
							// then left as is.
							if(position > -1 && position < mTodoIDs.size())
							{
								mTodoIDs.set(position, data);
							}
							mTodoListLayout.invalidate();
							
							if (mIsEditMode) {
								mIsrequiredTosaveInviewMode = false;
							} else {
								// A toggle made in view mode records that the memo needs saving
								// outside edit mode.
								mIsrequiredTosaveInviewMode = true;
							}
							break;
						}
					}
				}

			}
		};

		// The static counter is shared by all instances and grows once per constructed fragment.
		mContentCacheCounter.incrementAndGet();
	}

    public MemoContentFragment(Intent intent) {
        super();
        onComposerModeChange = null;
        isFromPermissionRequest = false;
        isfrommultiwindow = false;
        saveExistingMemoonCall = false;
        mIsSkipSaveToast = false;
        mIsBTSavePressed = false;
        mRemovingWebFragment = false;
        mDecorView = null;
        mAttachView = null;
        mAttachSheetCurrentTab = 1;
        isBackViwer = false;
        mDeviceSupportCoverSDK = true;
        onEditorWidthChanged = new OnImageScaleListener() {
            @Override
            public void onScale(float scale) {
                // Images never grow beyond their original size
                if (scale >= 1.0F) {
                    scale = 1.0F;
                }
                int size = MemoContentFragment.this.mTodoListLayout.getChildCount();
                for (int i = 0; i < size; i++) {
                    TodoListItem currentItem = (TodoListItem) MemoContentFragment.this.mTodoListLayout.getChildAt(i);
                    RichEditor currentEditor = currentItem.getEditText();
                    if (currentEditor != null) {
                        currentEditor.scaleImage(scale);
                    }
                }
            }
        };
        // Gives up on inserting images when it takes too long
        thresholdImageAdd = new CountDownTimer(MEMO_THRESHOLD_TIME, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                // Runs once the 30 s run out, since the 1 s ticks do nothing. cancel(true) may
                // interrupt the task's thread if it is still working.
                Utils.showToast(MemoContentFragment.this.getActivity(), R.string.failed_to_insert_image);
                if (MemoContentFragment.this.mProgress != null && MemoContentFragment.this.mProgress.isShowing()) {
                    MemoContentFragment.this.mProgress.dismiss();
                }
                if (MemoContentFragment.this.mAddImagesTask != null) {
                    MemoContentFragment.this.mAddImagesTask.cancel(true);
                }
            }
        };
        // Restores the scroll position on every layout pass of the tree it is attached to.
        mOnGLobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MemoContentFragment.this.restoreScrollViewPosition();
            }
        };
        editTextFocusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    MemoContentFragment.this.getRowType(view);
                    MemoContentFragment.this.getCurrentEditorView();
                    MemoContentFragment.this.initializeDragListener();
                } else {
                    if (MemoContentFragment.this.mTitle.hasFocus()) {
                        MemoContentFragment.this.mTitle.setCursorVisible(true);
                    }
                    MemoContentFragment.this.initializeDragListener();
                    if (MemoContentFragment.this.mTitle.hasFocus() && MemoContentFragment.this.mTodoButton != null) {
                        MemoContentFragment.this.mTodoButton.setSelected(false);
                    }
                    // This listener must only be attached to RichEditor views, since any other
                    // view throws here. The clipboard unregistered on blur is registered again
                    // only when the keyboard is shown for the body editor.
                    RichEditor mEdit = (RichEditor) view;
                    mEdit.unregisterClipboard();
                }
            }
        };
        editTextTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (MemoContentFragment.this.mIsAttachViewVisible && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    MemoContentFragment.this.hideAttachedFragment(false, true);
                }
                // Returning false leaves the touch to the editor, so closing the attach sheet does
                // not swallow the tap.
                return false;
            }
        };
        // Any message shows the toast, and its contents are ignored.
        mShowImageNotFoundHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Utils.showToast(MemoContentFragment.this.getActivity(), R.string.drop_not_supported);
            }
        };
        mLongClickHandler = new Handler();
        mLongPressed = new Runnable() {
            @Override
            public void run() {
                MemoContentFragment.this.showTextContextualMenu();
            }
        };
        mExitListener = new SMultiWindowActivity.ExitListener() {
            @Override
            public boolean onWindowExit() {
                // Saves only in pen window state. The flag is set first so cancelOrSave sees it.
                // Returns true whether or not it saved.
                if (Utils.isPenWindowState(MemoContentFragment.this.getActivity())) {
                    MemoContentFragment.this.saveExistingMemoonCall = true;
                    MemoContentFragment.this.cancelOrSave();
                }
                return true;
            }
        };
        onTouchViewListnerForScrollView = new View.OnTouchListener() {
            private static final int MAX_CLICK_DURATION = 400;
            long startClickTime = 0L;
            final int MAX_CLICK_DISTANCE;
            final int MAX_VIEW_CLICK_DISTANCE;
            float x1;
            float y1;
            float x2;
            float y2;
            float dx;
            float dy;

            {
                MAX_CLICK_DISTANCE = 15;
                MAX_VIEW_CLICK_DISTANCE = 50;
                x1 = 0.0F;
                y1 = 0.0F;
                x2 = 0.0F;
                y2 = 0.0F;
                dx = 0.0F;
                dy = 0.0F;
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (MemoContentFragment.this.mIsEditMode) {
                    // A press below the title starts the long-press timer for the contextual menu
                    if (event.getAction() == MotionEvent.ACTION_DOWN && event.getY() > MemoContentFragment.this.mTitle.getY()) {
                        MemoContentFragment.this.mLongPressYPos = event.getY();
                        MemoContentFragment.this.mLongClickHandler.postDelayed(MemoContentFragment.this.mLongPressed,
                                MemoContentFragment.LONG_CLICK_TIME);
                    }
                    // Lifting the finger cancels a pending long press, so the contextual menu only
                    // shows after a hold of LONG_CLICK_TIME. mCurrentEditText must be set whenever
                    // edit mode is on, or this throws.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        MemoContentFragment.this.mLongClickHandler.removeCallbacks(MemoContentFragment.this.mLongPressed);
                        MemoContentFragment.this.mCurrentEditText.requestFocus();
                    }
                }
                // The down records time and position,
                // and the up measures against them. Down at (100, 200) and up at (110, 212) after
                // 300 ms gives dx 10 and dy 12, which is a click in either mode. With dy 20 it is
                // a click only outside edit mode, where the limit is 50.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        x1 = event.getX();
                        y1 = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        {
                            long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                            x2 = event.getX();
                            y2 = event.getY();
                            dx = Math.abs(x2 - x1);
                            dy = Math.abs(y2 - y1);
                            Session ss = MemoContentFragment.this.mFragmentAction.getSession();
                            // On release, hides the contextual menu in two cases: when editing
                            // after the first mode change, or in a draft session. Either way the
                            // content must not scroll, and the release must fall within the editor
                            // width plus its left margin. mFragmentAction must be set before
                            // touches arrive.
                            if ((MemoContentFragment.this.mIsEditMode && !MemoContentFragment.this.mIsFirstModeChange
                                    || ss != null && ss.isDraft()) && !MemoContentFragment.this.canScroll() && x2
                                    < MemoContentFragment.this.mCurrentEditText.getWidth()
                                    + MemoContentFragment.this.getResources()
                                    .getDimensionPixelSize(R.dimen.edit_margin_left)) {
                                MemoContentFragment.this.hideTextContextualMenu();
                            }
                            // A short tap that barely moved counts as a click
                            if (clickDuration < MAX_CLICK_DURATION && (dx < MAX_CLICK_DISTANCE && dy < MAX_CLICK_DISTANCE
                                    && MemoContentFragment.this.mIsEditMode
                                    || dx < MAX_VIEW_CLICK_DISTANCE && dy < MAX_VIEW_CLICK_DISTANCE && !MemoContentFragment.this.mIsEditMode)) {
                                // position and the scroll-view flag are set before onModeChanged
                                // so that call sees them. Only the first tap in view mode switches
                                // to edit mode.
                                MemoContentFragment.this.position = 1;
                                MemoContentFragment.this.mIsModeChangeFromScrollView = true;
                                if (MemoContentFragment.this.mIsFirstModeChange && !MemoContentFragment.this.mIsEditMode) {
                                    MemoContentFragment.this.onModeChanged(true);
                                }
                            }
                            break;
                        }
                    default:
                        break;
                }
                // Returning false lets the scroll view keep handling the event after this check.
                return false;
            }
        };
        // LengthFilter returns null when the edit fits, and a shorter or empty sequence when it
        // does not, so the toast shows whenever input is cut. With a limit of 10, 8 characters
        // present and 5 pasted, only the first 2 are kept.
        lengthFilter = new InputFilter.LengthFilter(limit) {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                CharSequence rst = super.filter(source, start, end, dest, dstart, dend);
                // A non-null result means the input was cut to fit the limit
                if (rst != null) {
                    Utils.showToast(MemoContentFragment.this.getActivity(),
                            R.string.ss_maximum_number_of_characters_exceeded);
                }
                return rst;
            }
        };
        // Returning null accepts every edit unchanged.
        inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                return null;
            }
        };
        // This handler overrides dispatchMessage without calling the base, so a Runnable posted to
        // it is never run. Only the what codes below have any effect, and other codes are dropped.
        mMessageHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    // If not yet editing, this only switches to edit mode and shows no keyboard;
                    // otherwise it asks keypadHandler to show it. Either way the voice state is
                    // cleared and sharing is enabled again. mMenu is null until the menu exists.
                    case VoiceViewLayout.VOICE_DELETE:
                        {
                            if (!MemoContentFragment.this.mIsEditMode) {
                                MemoContentFragment.this.mIsVoiceButtonEnable = true;
                                MemoContentFragment.this.mIsEditMode = true;
                            } else if (MemoContentFragment.this.keypadHandler != null
                                    && !MemoContentFragment.this.isActivityPaused
                                    && !MemoContentFragment.this.isPreventKeypadShow()) {
                                MemoContentFragment.this.keypadHandler.sendEmptyMessage(SHOW_KEYBOARD);
                            }
                            MemoContentFragment.this.enableDisableVoiceButton(true);
                            MemoContentFragment.this.mCurrentVoiceInfo = null;
                            MemoContentFragment.this.mIsMemohasVoicedata = false;
                            MemoContentFragment.this.mIsVoiceLayoutVisible = false;
                            if (MemoContentFragment.this.mMenu != null) {
                                MemoContentFragment.this.mMenu.findItem(R.id.mitem_share_via).setEnabled(true);
                            }
                            break;
                        }
                    case VoiceViewLayout.VOICE_SAVE:
                        {
                            MemoContentFragment.this.mIsMemohasVoicedata = true;
                            break;
                        }
                    case VoiceViewLayout.VOICE_CLEAR:
                        {
                            if (MemoContentFragment.this.mVoiceView != null) {
                                MemoContentFragment.this.mVoiceView.releaseVoiceViewResources();
                            }
                            MemoContentFragment.this.mIsVoiceLayoutVisible = false;
                            MemoContentFragment.this.mIsMemohasVoicedata = false;
                            MemoContentFragment.this.mCurrentVoiceInfo = null;
                            break;
                        }
                    case VoiceViewLayout.ENABLE_VOICE_BUTTON:
                        MemoContentFragment.this.enableDisableVoiceButton(true);
                        break;
                    case VoiceViewLayout.DISABLE_VOICE_BUTTON:
                        MemoContentFragment.this.enableDisableVoiceButton(false);
                        break;
                    case VoiceViewLayout.KEYPAD_HIDE:
                        // Keyboard hide and show requests from these codes are ignored outside
                        // edit mode.
                        if (MemoContentFragment.this.mIsEditMode && MemoContentFragment.this.keypadHandler != null) {
                            MemoContentFragment.this.keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
                        }
                        break;
                    case VoiceViewLayout.KEYPAD_SHOW:
                        if (MemoContentFragment.this.mIsEditMode && MemoContentFragment.this.keypadHandler != null) {
                            MemoContentFragment.this.keypadHandler.sendEmptyMessage(SHOW_KEYBOARD);
                        }
                        break;
                    case VoiceViewLayout.VOICE_LAYOUT_INVISIBLE:
                        {
                            MemoContentFragment.this.mIsVoiceLayoutVisible = false;
                            if (MemoContentFragment.this.mIsAttachViewVisible) {
                                MemoContentFragment.this.hideAttachedFragment(true, true);
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        };
        // HIDE_KEYBOARD hides the soft keyboard, SHOW_KEYBOARD shows it
        keypadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Activity activity = MemoContentFragment.this.getActivity();
                if (activity != null) {
                    // With no activity attached, the message is dropped.
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");
                    switch (msg.what) {
                        case HIDE_KEYBOARD:
                            if (imm != null && MemoContentFragment.this.mCurrentEditText != null) {
                                imm.hideSoftInputFromWindow(MemoContentFragment.this.mCurrentEditText.getWindowToken(),
                                        0);
                            }
                            break;
                        case SHOW_KEYBOARD:
                            // The keyboard is shown only in edit mode, with an editor present, no
                            // discard in progress, the activity not paused and no input method
                            // already shown.
                            if (MemoContentFragment.this.mIsEditMode
                                    && MemoContentFragment.this.mCurrentEditText != null
                                    && !MemoContentFragment.this.mIsDiscardBackPressed
                                    && !MemoContentFragment.this.isActivityPaused && imm.getInputMethodWindowVisibleHeight() == 0) {
                                // The body editor gets the keyboard unless the title has focus or
                                // the category naming dialog is showing. The break keeps the
                                // keyboard from also being shown for the title.
                                if (!MemoContentFragment.this.mTitle.hasFocus()
                                        && (MemoContentFragment.this.mCategoryNamingDialog == null
                                        || !MemoContentFragment.this.mCategoryNamingDialog.isShowing())) {
                                    imm.showSoftInput(MemoContentFragment.this.mCurrentEditText, InputMethodManager.SHOW_IMPLICIT);
                                    MemoContentFragment.this.mCurrentEditText.registerClipboard();
                                    break;
                                }
                                imm.showSoftInput(MemoContentFragment.this.mTitle, InputMethodManager.SHOW_IMPLICIT);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        addCheckBoxClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MemoContentFragment.this.mNeedTaskChangeSave = true;
                ToDoData data = (ToDoData) view.getTag();
                int size = MemoContentFragment.this.mTodoListLayout.getChildCount();
                MemoContentFragment.this.mTodoIDs.indexOf(data);
                int i = 0;
                while (i < size) {
                    TodoListItem currentItem = (TodoListItem) MemoContentFragment.this.mTodoListLayout.getChildAt(i);
                    ToDoData curData = (ToDoData) currentItem.getCheckbox().getTag();
                    int index = MemoContentFragment.this.mTodoIDs.indexOf(curData);
                    if (data.nToDoID != curData.nToDoID || data.mContent == null
                            || !data.mContent.equals(curData.mContent)) {
                        i++;
                        continue;
                    }
                    RichEditor currentEditor = currentItem.getEditText();
                    // 0x10 is the strike-through paint flag
                    if (((CheckBox) view).isChecked()) {
                        currentEditor.setPaintFlags(currentEditor.getPaintFlags() | 0x10);
                        currentEditor.setTextColor(MemoContentFragment.this.getResources()
                                .getColor(R.color.edit_checked_font_color));
                        curData.isChecked = true;
                        currentEditor.setChecked(true);
                        currentEditor.startCheckAnimation();
                    } else {
                        currentEditor.setPaintFlags(currentItem.getEditText().getPaintFlags() & ~0x10);
                        currentEditor.setTextColor(MemoContentFragment.this.getResources()
                                .getColor(R.color.edit_font_color));
                        curData.isChecked = false;
                        currentEditor.setChecked(false);
                        currentEditor.startCheckAnimation();
                    }
                    MemoContentFragment.this.mCurrentEditText = currentEditor;
                    currentEditor.setTag(curData);
                    currentItem.getCheckbox().setTag(curData);
                    // indexOf gives -1 when the row's data is not in mTodoIDs, and then the list
                    // is left as it is.
                    if (index > -1 && index < MemoContentFragment.this.mTodoIDs.size()) {
                        MemoContentFragment.this.mTodoIDs.set(index, curData);
                    }
                    MemoContentFragment.this.mTodoListLayout.invalidate();
                    // A toggle in view mode is flagged as needing a save in that mode; in edit
                    // mode the flag is cleared.
                    if (MemoContentFragment.this.mIsEditMode) {
                        MemoContentFragment.this.mIsrequiredTosaveInviewMode = false;
                    } else {
                        MemoContentFragment.this.mIsrequiredTosaveInviewMode = true;
                    }
                    break;
                }
            }
        };
        // Each construction increments the shared counter, even when intent is null. setIntent is
        // skipped for a null intent.
        mContentCacheCounter.incrementAndGet();
        if (intent != null) {
            setIntent(intent);
        }
    }

    public void setOnSaveChangeListner(OnEventListener listener) {
        updateCurrentMemoListner = listener;
    }

    public void setOnModeChangeListner(OnEventListener listener) {
        onComposerModeChange = listener;
    }

    public void setOnStateChangedListener(OnEventListener listener) {
        mOnStateChangeListener = listener;
    }

    public void setOnCloseListener(OnEventListener listener) {
        mComposerCloseListener = listener;

    }

    public OnImageScaleListener getonEditorWidthChanged() {
        return onEditorWidthChanged;
    }

    public void initWebFragment() {
        mWebFragmentClient = new WebFragmentClient() {
            @Override
            public void onClose() {
                Log.d("MemoContentFragment", "WebFragmentClient.onClose()");
                finishWebFragment();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("MemoContentFragment", "WebFragmentClient.onPageStarted()");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("MemoContentFragment", "WebFragmentClient.onPageFinished()");
            }

            @Override
            public boolean onButtonClick(int buttonId) {
                Log.d("MemoContentFragment", "WebFragmentClient.onButtonClick(" + buttonId + ")");
                if (buttonId == 2) {
                    isWebFragmentClosed = true;
                }
                return false;
            }

            @Override
            public boolean onTitleBarClick() {
                Log.d("MemoContentFragment", "WebFragmentClient.onTitleBarClick()");
                return false;
            }

            @Override
            public void onCustomViewHidden() {
                Log.w("MemoContentFragment", "Application should show status bar if necessary!");
            }
        };

        // If a "$web" fragment already exists (for example after the activity is recreated), the
        // new client is attached to it and a fresh container is added to the decor view. The tag
        // must match the one used in openWebView.
        mWebDecoView = (ViewGroup) getActivity().getWindow().getDecorView();
        mWebFragment = (WebFragment) getFragmentManager().findFragmentByTag("$web");
        if (mWebFragment != null) {
            mWebFragment.setWebFragmentClient(mWebFragmentClient);
            mWebFragmentContainer = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.webview_fragment_layout, null);
            mWebDecoView.addView(mWebFragmentContainer);
            mWebFragment.enableExpansion(R.id.webview_container);
        }
        // Must come after mWebDecoView is assigned, because the insets listener is installed on
        // it.
        setManualSoftInputOperation();

    }

    /**
     * Removes the web fragment and its container and nulls both fields, so the next openWebView
     * builds them again instead of reusing stale ones.
     */
    private void ending() {
        if (mWebFragment != null) {
            getFragmentManager().beginTransaction()
                    .remove(mWebFragment)
                    .commit();
            mWebFragment = null;
        }
        if (mWebFragmentContainer != null) {
            mWebDecoView.removeView(mWebFragmentContainer);
            mWebFragmentContainer = null;
        }
    }

    public void setManualSoftInputOperation() {
        // Calls mWebDecoView directly, so it must run only after initWebFragment has set it. The
        // latest insets are kept in mInsets so openWebView can pad a container it creates later.
        mWebDecoView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {

                Log.d("MemoContentFragment", "onApplyWindowInsets" +
                        " paddingTop:" + insets.getSystemWindowInsetTop() +
                        " paddingBottom:" + insets.getSystemWindowInsetBottom());

                mInsets = insets;
                if (mWebFragmentContainer != null) {

                    // Only the top and bottom padding follow the system insets, which keeps the
                    // web view below the status bar and above the navigation bar or keyboard. The
                    // left and right padding are kept as they are.
                    mWebFragmentContainer.setPadding(
                            mWebFragmentContainer.getPaddingLeft(),
                            mInsets.getSystemWindowInsetTop(),
                            mWebFragmentContainer.getPaddingRight(),
                            mInsets.getSystemWindowInsetBottom());
                    mWebFragmentContainer.requestLayout();
                    // Hide the minimized web view while the soft keyboard takes the bottom inset.
                    if(insets.getSystemWindowInsetBottom()>0){
                        // This assumes mWebFragment is non-null whenever the container is. Both
                        // are set together in initWebFragment and openWebView, and both are
                        // cleared in ending.
                        mWebFragment.hideMinimizedWebFragment();
                    }else {
                        mWebFragment.showMinimizedWebFragment();

                    }
                }

                // Once a listener is set, the decor view no longer applies insets on its own.
                // Calling its default handler keeps the usual inset behaviour for the rest of the
                // window.
                return mWebDecoView.onApplyWindowInsets(insets);
            }
        });
    }

    /**
     * Does nothing once the activity is gone or finishing. The fragment found under "$web" is
     * reused and only re-expanded. A container and fragment are built only when no fragment with
     * that tag exists.
     */
    public void openWebView(String url) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        mWebFragment = (WebFragment) getFragmentManager().findFragmentByTag("$web");
        if (mWebFragment == null) {
            mWebFragmentContainer = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.webview_fragment_layout, null);
            mWebDecoView.addView(mWebFragmentContainer);

            // If no inset callback has arrived yet, the current root insets are read instead, so
            // the first container still gets the correct padding.
            if (mInsets == null) {
                mInsets = mWebDecoView.getRootWindowInsets();
            }

            mWebFragmentContainer.setPadding(
                    mWebFragmentContainer.getPaddingLeft(),
                    mInsets.getSystemWindowInsetTop(),
                    mWebFragmentContainer.getPaddingRight(),
                    mInsets.getSystemWindowInsetBottom());

            mWebFragment = new WebFragment();
            mWebFragment.setWebFragmentClient(mWebFragmentClient);
            mWebFragment.enableExpansion(R.id.webview_container);
            mWebFragment.setExpansionMode(2);
            mWebFragment.setExpansion(true);
            getFragmentManager().beginTransaction()
                    .add(R.id.webview_container, mWebFragment, "$web")
                    .commit();
        } else {
            if (!mWebFragment.isExpanded()) {
                mWebFragment.setExpansion(true);
            }
        }

        mWebFragment.loadUrl(url);
        if(mWebFragmentContainer!=null){
            mWebFragmentContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {

        Logger.d("MemoContentFragment", "onAttach" + activity);
        super.onAttach(activity);
         mActivity = activity;

        Intent i = activity.getIntent();
        // The save-on-detach flag is reset for every launch, including a null intent, unless the
        // intent carries the "from_TaskEdge" extra.
        if (i == null || !i.hasExtra("from_TaskEdge")) {
            MemoApp.setIsSaveOnDetach(false);
        }

        try {

            // The host activity must implement FragmentActionInterface. Otherwise attaching fails
            // with IllegalArgumentException, which wraps the ClassCastException.
            mFragmentAction = (FragmentActionInterface) activity;
        } catch (ClassCastException e) {

            Logger.e("MemoContentFragment", "onAttach", e);
            throw new IllegalArgumentException(activity.toString()
                    + " must implement MemoListActionListener", e);
        }
    }


    @Override
    public void onDetach() {
        Logger.d("MemoContentFragment", "onDetach");
        // Auto-save runs only while editing and closing with save. The voice recording is saved
        // first, before cancelOrSave runs.
        if (mIsEditMode && mIsSavingThenClose) {
            if (mVoiceView != null && mCurrentVoiceInfo != null && mCurrentVoiceInfo.mUri != null) {
                mVoiceView.save();
                mVoiceView.hideNotification();
            }

            // Memos opened from a widget are never auto-saved here. The global flag is cleared
            // right after saving, so a second detach does not save again.
            if (MemoApp.isSaveOnDetach() && !mIsFromWidget) {
                mIsNeedAddAnim = false;
                saveExistingMemoonCall = true;
                cancelOrSave();
                MemoApp.setIsSaveOnDetach(false);
                if (!mIsSkipSaveToast) {
                    mIsAutoSave = true;
                    Utils.showToast(getActivity(), R.string.memo_saved_automatically);
                }
            }
        }

        else if (mVoiceView != null && VoiceViewLayout.State.STATE_PLAY == mVoiceView.getState()){
            mVoiceView.handleStopPlaying();
            mVoiceView.hideNotification();
        }
        if (mTodoListLayout != null) {
            mTodoListLayout.removeAllViews();
        }
        if (mTodoIDs != null) {
            mTodoIDs.clear();
            // The to-do id counter restarts at 1 together with the cleared list.
            mTodoItemID = 1;
        }
        super.onDetach();

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.d("MemoContentFragment", "onSaveInstanceState");
        // These keys must match the ones read back in onCreate and onCreateView.
        outState.putBoolean("MemoContentFragment_isEditMode", mIsEditMode);
        outState.putBoolean("from_widget", mIsFromWidget);
        outState.putLong("appWidgetId", mWidgetID);
        outState.putBoolean("widget_action_pick", mIsPickMemo);
        // The category entries are written only when the category changed. onCreate reads the flag
        // with a false default, so the id is restored only in that case.
        if (mIsMemoCategoryChanged) {
            outState.putBoolean("MemoContentFragment_isChangedCategory", mIsMemoCategoryChanged);
            outState.putString("MemoContentFragment_changedCategory", mChangedCategoryId);
        }
        mIsCheckedSavedState = true;
        outState.putBoolean("MemoContentFragment_isVoiceMode", mIsVoiceLayoutVisible);
        outState.putBoolean("MemoContentFragment_isAttachViewShowing", mIsAttachViewVisible);

        if (mTempImageUri != null) {
            outState.putParcelable("MemoContentFragment_tempUri", mTempImageUri);
        }

        requestUpdateSession();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(mIsAttachViewVisible){
            // The attach sheet is closed if any of its three permissions was revoked while the
            // fragment was stopped.
            if (getContext().checkSelfPermission(Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION[0]) == PackageManager.PERMISSION_DENIED ||
                    getContext().checkSelfPermission(Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION[1]) == PackageManager.PERMISSION_DENIED ||
                    getContext().checkSelfPermission(Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION[2]) == PackageManager.PERMISSION_DENIED) {
                hideAttachedFragment(false, false);
            }
            // A locale change also closes the sheet. The flag is cleared so this happens only once
            // per change.
            if (Utils.isLocaleChanged) {
                Log.d("MemoContentFragment", "onStart LocaleChanged");
                hideAttachedFragment(false, false);
                Utils.isLocaleChanged = false;
            }
        }
        // The voice layout is hidden only when it is neither recording nor playing and the
        // microphone permission is denied.
        if (mIsVoiceLayoutVisible && mVoiceView != null &&
                mVoiceView.getState() == VoiceViewLayout.State.STATE_STOP &&
                getContext().checkSelfPermission(Utils.EDIT_TOOLBAR_VOICE_BTN_PERMISSION[0]) == PackageManager.PERMISSION_DENIED) {
            setVoiceLayoutInvisible();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("MemoContentFragment_tempUri")) {
                this.mTempImageUri = savedInstanceState.getParcelable("MemoContentFragment_tempUri");
            }
            mIsFromWidget = savedInstanceState.getBoolean("from_widget", false);
            // -1 marks that no widget id was saved.
            mWidgetID = savedInstanceState.getLong("appWidgetId", -1L);
            mIsPickMemo = savedInstanceState.getBoolean("widget_action_pick", false);
            if (savedInstanceState.getBoolean("MemoContentFragment_isChangedCategory", false)) {
                mIsMemoCategoryChanged = true;
                mChangedCategoryId = savedInstanceState.getString("MemoContentFragment_changedCategory", null);
            }
        }



        mDisplayLanguage = Locale.getDefault().getDisplayLanguage();
        mDisplayCountry = Locale.getDefault().getDisplayCountry();
        mInitialFontLevel = Settings.Global.getInt(getContext().getContentResolver(), "font_size", 0);
        mInitialBgButton = Utils.isShowBtnBg();

        super.onCreate(savedInstanceState);
        setOverFlowMenu(true);
        if (Utils.HAVE_SCONNECT_API) {
            mQuickConnectManager = (QuickConnectManager) getActivity().
                    getSystemService("quickconnect");
            if (mQuickConnectManager != null) {
                mListener = new QuickConnectManager.QuickConnectListener() {
                    public void onItemSelected() {
                        // Runs before mHtmlContent is read a few lines below, and that field is
                        // dereferenced without a null check.
                        prepareSaveData();
                        MemoShare share = new MemoShare(getActivity());
                        share.setText(getPlainText());
                        share.setHtmlText(mHtmlContent.toString());
                        share.setImageAttachmentList(getAttachmentList());
                        if (mCurrentVoiceInfo != null) {
                            share.setVoiceAttachment(mCurrentVoiceInfo.mUri);
                        }
                        share.setTitle(getActivity().getText(R.string.share_via).toString());
                        share.setSubject(mTitle.getText().toString());
                        share.shareOnSConnect();
                    }
                };
            }
        }
        if (Utils.IS_MULTIWINDOW_DEVICE) {
            multiWindowActivity = new SMultiWindowActivity(getActivity());
            if (Utils.getEnableSplitMode() == false) {
                multiWindowActivity.setStateChangeListener(
                        new SMultiWindowActivity.StateChangeListener() {
                            @Override
                            public void onModeChanged(boolean isMultiWindow) {
                                // Phones adjust the toolbar width and the picture line limit.
                                // Tablets show side margins only when out of multi-window and in
                                // landscape.
                                if (Features.isTablet() == false) {
                                    updateToolbarWidth(isMultiWindow);
                                    updateTakePictureMaxLine(isMultiWindow);
                                } else {
                                    if (isMultiWindow) {
                                        showSideMargin(false);
                                    } else {
                                        Configuration configuration = getResources().getConfiguration();
                                        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                            showSideMargin(true);
                                        } else {
                                            showSideMargin(false);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onSizeChanged(Rect rect) {

                            }

                            @Override
                            public void onZoneChanged(int zoneType) {

                            }
                        });



                // An exit listener is attached only if one was set before onCreate, and only when
                // split mode is off.
                if (mExitListener != null) {
                    multiWindowActivity.setExitListener(mExitListener);
                }
            }
        }

        mEditorSharedPref = getActivity().getSharedPreferences("editorSharedPref", Activity.MODE_PRIVATE);
        if (mEditorSharedPref != null) {
            // Defaults to tab 1 when nothing has been stored yet.
            mAttachSheetCurrentTab = mEditorSharedPref.getInt("", 1);

        }
        // The state listener fires here only if it was registered before onCreate.
        if (Utils.getEnableSplitMode() && mOnStateChangeListener != null) {
            mOnStateChangeListener.onEvent();
        }
        mIsEasyMode = Utils.isEasyMode();
        mIsMobileKeyboard = Utils.isMobileKeyboard(getActivity());

        mStateListener = new ScoverManager.StateListener() {
            @Override
            public void onCoverStateChanged(ScoverState coverState) {
                // The notification is enabled only while recording or playing. The check on the
                // current setting keeps repeated cover events from showing it again.
                if (mVoiceView != null && (mVoiceView.getState() == VoiceViewLayout.State.STATE_RECORD
                        || mVoiceView.getState() == VoiceViewLayout.State.STATE_PLAY)
                        && !MemoApp.isShowNotificationEnabled()) {
                    MemoApp.setShowNotificationEnabled(true);
                    mVoiceView.showVoiceNotification(true);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.d("MemoContentFragment", "onCreateView");
        // The edit, voice and attach flags are restored here rather than in onCreate, so they are
        // ready before initView builds the layout.
        if(savedInstanceState!=null){
            mIsCheckedSavedState = true;
            mIsEditMode = savedInstanceState.getBoolean("MemoContentFragment_isEditMode", false);
            mIsVoiceLayoutVisible = savedInstanceState.getBoolean("MemoContentFragment_isVoiceMode", false);
            mIsAttachViewVisible = savedInstanceState.getBoolean("MemoContentFragment_isAttachViewShowing", false);

            Logger.d("MemoContentFragment", "mIsEditMode is restored from savedInstanceState. value is "
                    + mIsEditMode);

        }
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

        // Changes to lp take effect only once they are passed back through setAttributes.
        window.setAttributes(lp);
        getActivity().getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        v = inflater.inflate(R.layout.memo_content, container, false);
        mContainerView = (LinearLayout) v.findViewById(R.id.layout_content);
        mScrollView = (ScrollView) v.findViewById(R.id.scroll_content);
        mTodoListLayout = (LinearLayout) v.findViewById(R.id.memo_content_body);
        mLinearLayout = (LinearLayout) v.findViewById(R.id.content_layout);
        mScrollView.setOnTouchListener(onTouchViewListnerForScrollView);
        mDecorView = (ViewGroup) getActivity().getWindow().getDecorView();
        mVoiceMainLayoutStub = (ViewStub) v.findViewById(R.id.voice_layout);

        // The voice recorder is set up early only when the voice layout was showing before
        // recreation and no recorder exists yet.
        if (mIsVoiceLayoutVisible && mVoiceRecorderProxy == null) {
            isCheckedVoiceRecorderBase();
        }
        // Init the content view.
        initView(v);



        return v;
    }

    /**
     * Expects mScrollView, mFragmentAction, multiWindowActivity, inputFilter and lengthFilter to
     * be set before this runs. Each call registers mReceiver again, so it should run once per view
     * creation.
     */
    private void initView(View v) {
        Utils.isFavoriteChanged = false;
        mScrollView.requestFocus();
        mScrollView.setFocusable(true);
        mScrollView.setOnKeyListener(this);

        mTitle = (EditText) v.findViewById(R.id.editor_title);
        // Keeps the title's own KeyListener in its tag, so code that clears the listener to stop
        // editing can put it back from there.
        mTitle.setTag(mTitle.getKeyListener());
        mModifiedTime = (TextView) v.findViewById(R.id.memo_content_date);
        if (Features.isTablet8InchDelta()) {
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getActivity().getResources().getDimension(R.dimen.title_font_size_8delta));
        } else {
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getActivity().getResources().getDimension(R.dimen.title_font_size));
        }
        // Filters run in array order, so inputFilter sees the text before lengthFilter trims it.
        mTitle.setFilters(new InputFilter[] {
                inputFilter, lengthFilter
        });
        mTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (Features.isphilipe()) {
                    return false;
                }
                handleTitleNext();
                return true;
            }
        });
        mTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returns false even after hiding the attach sheet, so the touch still reaches the
                // EditText and places the cursor.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && mIsAttachViewVisible) {
                    hideAttachedFragment(false, true);
                }
                return false;
            }
        });
        mTitle.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Key events sent by the cursor control come with this source and these flags
                    boolean isKeyFromCursorControl = event.getSource() == 258 && event.getFlags() == 6;
                    if (isKeyFromCursorControl) {
                        int endOfFirstLine = mTitle.getLayout().getLineEnd(0);
                        int curStart = mTitle.getSelectionStart();
                        int curEnd = mTitle.getSelectionEnd();
                        // An empty first line swallows the key, so cursor-control DOWN never
                        // leaves an empty title.
                        if (endOfFirstLine <= 0) {
                            return true;
                        }
                        // With the cursor at or past the end of the first line, the key is
                        // consumed and the caret stays put rather than moving focus down. Earlier
                        // positions fall through to default handling.
                        if (curEnd >= endOfFirstLine) {
                            if (curEnd != 0 && curStart == curEnd) {
                                mTitle.setSelection(curEnd, curEnd);
                            }
                            return true;
                        }
                    }
                }
                // Enter never reaches the title text; it switches the editor mode instead, so the
                // title stays one paragraph.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    onModeChanged(true);
                    return true;
                }
                return false;
            }
        });

        // The toolbar belongs to the activity and is looked up only once, then reused.
        if (mToolbar == null) {
            mToolbar = (Toolbar) getActivity().findViewById(R.id.composer_toolbar);
        }
        mSeperator = v.findViewById(R.id.editor_title_separator);
        mIsDiscardBackPressed = false;
        mIsSaveButtonPressed = false;

        Intent intent = getActivity().getIntent();
        if (intent.hasExtra("MEMO_WIDGET_ACTION")
                && intent.getStringExtra("MEMO_WIDGET_ACTION").equals("NEW_MEMO_VOICE_OPEN")) {
            isCheckedVoiceRecorderBase();
            mIsFromWidget = true;
        }
        // Anything other than a fresh draft opened normally gets a recorder proxy. Examples are a
        // saved memo, a share, a URI or a widget launch.
        if (!mFragmentAction.getSession().isDraft()
                || getActivity().getIntent().getBooleanExtra("isFromShareVia", false)
                || getActivity().getIntent().getParcelableExtra("MemoContentActivity_uri") != null
                || intent.getBooleanExtra("from_widget", false)) {
            isCheckedVoiceRecorderBase();
        }
        if (intent.getBooleanExtra("from_widget", true)) {
            mIsFromWidget = true;
        }
        if (!mStubInflate && mIsVoiceLayoutVisible) {
            setRecordingPlay();
        }
        mIsFavorite = mFragmentAction.getSession().isFavorite();

        // Side margins are only for a tablet in landscape that is not in multi-window.
        if (Utils.IS_MULTIWINDOW_DEVICE && Features.isTablet()
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && !multiWindowActivity.isMultiWindow()) {
            showSideMargin(true);
        }

        if (Features.isTablet()) {
            ViewTreeObserver vto = mTitle.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The layout is null until the title is measured, so the check waits for a
                    // global layout pass. The listener then removes itself so it runs only once.
                    Layout layout = mTitle.getLayout();
                    if (layout != null && layout.getParagraphDirection(0) == Layout.DIR_RIGHT_TO_LEFT) {
                        changeFavoriteLocationToRTL();
                    }
                    mTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ("com.samsung.settings.FONT_SIZE_CHANGED".equals(action)) {
                        setEditorFontSize();
                    }
                    if ("android.intent.action.LOCALE_CHANGED".equals(action)) {
                        Utils.isLocaleChanged = true;
                    }
                }
            };
        }
        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("com.samsung.settings.FONT_SIZE_CHANGED");
        theFilter.addAction("android.intent.action.LOCALE_CHANGED");
        // getActivity() is null once detached. The NullPointerException is caught so the rest of
        // the setup still runs.
        try {
            getActivity().registerReceiver(mReceiver, theFilter);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        initWebFragment();
        initAttachedFragment();
    }

    public void setEditorFontSize() {
        Context context = this.getContext();
        // Values 7 to 10 of the global "font_size" setting select the larger dimens. Any other
        // value, including the default 0, keeps the base sizes. For example, level 9 picks the
        // "_third" title and content sizes.
        int mLargerFontLevel = Settings.Global.getInt(context.getContentResolver(), "font_size", 0);

        int mTitleLargerTextSize = R.dimen.title_font_size;
        int mContentLargerTextSize = R.dimen.edit_font_size;

        switch (mLargerFontLevel) {
            case HUGE_FONT_FIRST:
                mTitleLargerTextSize = R.dimen.title_font_size_larger_font_level_first;
                mContentLargerTextSize = R.dimen.edit_font_size_larger_font_level_first;
                break;
            case HUGE_FONT_SECOND:
                mTitleLargerTextSize = R.dimen.title_font_size_larger_font_level_second;
                mContentLargerTextSize = R.dimen.edit_font_size_larger_font_level_second;
                break;
            case HUGE_FONT_THIRD:
                mTitleLargerTextSize = R.dimen.title_font_size_larger_font_level_third;
                mContentLargerTextSize = R.dimen.edit_font_size_larger_font_level_third;
                break;
            case HUGE_FONT_FOURTH:
                mTitleLargerTextSize = R.dimen.title_font_size_larger_font_level_fourth;
                mContentLargerTextSize = R.dimen.edit_font_size_larger_font_level_fourth;
                break;
            default:
                break;
        }

        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(
                mTitleLargerTextSize));
        getCurrentEditorView().setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getActivity().getResources().getDimension(mContentLargerTextSize));

        if (this.mTodoListLayout != null) {
            int viewCount = this.mTodoListLayout.getChildCount();
            for (int i = 0; i < viewCount; i++) {
                TodoListItem rowItem = (TodoListItem) mTodoListLayout.getChildAt(i);
                if (rowItem != null && rowItem.getEditText() != null) {
                    rowItem.getEditText().setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            this.getActivity().getResources().getDimension(mContentLargerTextSize));
                }
            }
        }

    }

    /**
     * Returns nothing; it stores the content size for the current setting in mFontSize, using the
     * same level mapping as setEditorFontSize().
     */
    public void getEditorFontSize() {
        Context context = this.getContext();
        int mLargerFontLevel = Settings.Global.getInt(context.getContentResolver(), "font_size", 0);

        int mContentLargerTextSize = R.dimen.edit_font_size;

        switch (mLargerFontLevel) {
            case HUGE_FONT_FIRST:
                mContentLargerTextSize = R.dimen.edit_font_size_larger_font_level_first;
                break;
            case HUGE_FONT_SECOND:
                mContentLargerTextSize = R.dimen.edit_font_size_larger_font_level_second;
                break;
            case HUGE_FONT_THIRD:
                mContentLargerTextSize = R.dimen.edit_font_size_larger_font_level_third;
                break;
            case HUGE_FONT_FOURTH:
                mContentLargerTextSize = R.dimen.edit_font_size_larger_font_level_fourth;
                break;
            default:
                break;
        }

        mFontSize = this.getActivity().getResources().getDimension(mContentLargerTextSize);

    }

    /**
     * Icon changes are posted to the current thread's Handler, so they apply after the message now
     * running, and the caller needs a Looper. In read mode on a tablet the back icon shows unless
     * getSplitMode() returns SPLIT_MODE_SPLITED. Edit mode always hides it.
     */
    public void updateHomeUpIcon() {
        if (!isEditMode()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (Features.isTablet() && getSplitMode() != SplitManager.SPLIT_MODE_SPLITED) {
                        showHomeUpIcon();
                    } else {
                        hideHomeUpIcon();
                    }
                }
            });
        } else {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    hideHomeUpIcon();
                }
            });
        }
    }

    /**
     * VoiceRecorderBase.isSecMediaLibraryEnabled decides which recorder implementation backs
     * mVoiceRecorderProxy.
     */
    private void isCheckedVoiceRecorderBase() {
        if (VoiceRecorderBase.isSecMediaLibraryEnabled) {
            mVoiceRecorderProxy = VoiceRecorderSecMediaImpl.getInstance(this.getActivity());
        } else {
            mVoiceRecorderProxy = VoiceRecorderDefaultImpl.getInstance(this.getActivity());
        }
    }

    private void showHomeUpIcon() {
        // getResources() needs the fragment to be attached, and a finishing activity gets no new
        // navigation icon.
        if (mToolbar != null && this.isAdded() && !this.getActivity().isFinishing()) {
            mToolbar.setNavigationIcon(R.drawable.tw_ic_ab_back_holo_light);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestClose();
                }
            });
            int padding = getResources().getDimensionPixelSize(R.dimen.content_back_icon_padding);
            // Padding goes on the start side: right for RTL languages, left otherwise.
            if (Utils.isRTLlanguage()) {
                mToolbar.setPadding(0, 0, padding, 0);
            } else {
                mToolbar.setPadding(padding, 0, 0, 0);
            }
            mToolbar.setTitleTextColor(getResources().getColor(R.color.theme_action_menu_text_color));
        }
    }

    private void hideHomeUpIcon() {
        if (mToolbar != null) {
            mToolbar.setNavigationOnClickListener(null);
            mToolbar.setNavigationIcon(null);
            // Clears the toolbar title too, not only the navigation icon.
            mToolbar.setTitle("");
        }
    }

    private void changeFavoriteLocationToRTL() {
        ImageView favIcon = (ImageView) this.v.findViewById(R.id.memo_content_favorite);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) favIcon.getLayoutParams();
        // A subject of 0 removes the rule. This drops end alignment, plus right alignment when
        // mIsCheckedSavedState is set.
        param.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
        if (mIsCheckedSavedState) {
            param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        }
        favIcon.setLayoutParams(param);

    }

    private void startAnimationFavorite(ImageView favIcon) {
        if (favIcon != null) {
            AnimatorSet mAnimSet = getButtonScaleAnimator(favIcon);
            mAnimSet.start();
        }
    }

    /**
     * Returns an unstarted set. Scale up goes from 1 to 1.2 over 100 ms and scale down from 1.2 to
     * 1 over 300 ms.
     */
    private AnimatorSet getButtonScaleAnimator(ImageView imageView) {
        AnimatorSet animSet = new AnimatorSet();

        // Scale up
        PropertyValuesHolder scaleX1 = PropertyValuesHolder.ofFloat("scaleX", 1f, 1.2f);
        PropertyValuesHolder scaleY1 = PropertyValuesHolder.ofFloat("scaleY", 1f, 1.2f);
        ObjectAnimator scaleUp = ObjectAnimator.ofPropertyValuesHolder(imageView, scaleX1, scaleY1);
        scaleUp.setInterpolator(new SineInOut33());
        scaleUp.setDuration(100);

        // Scale down
        PropertyValuesHolder scaleX2 = PropertyValuesHolder.ofFloat("scaleX", 1.2f, 1f);
        PropertyValuesHolder scaleY2 = PropertyValuesHolder.ofFloat("scaleY", 1.2f, 1f);
        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(imageView, scaleX2, scaleY2);
        scaleDown.setInterpolator(new SineInOut80());
        scaleDown.setDuration(300);

        animSet.play(scaleUp);
        animSet.play(scaleDown);

        return animSet;
    }

    private void handleTitleNext() {
        int size = mTodoListLayout.getChildCount();
        if (size > 0) {
            TodoListItem nowlastItem = (TodoListItem) mTodoListLayout.getChildAt(size - 1);
            if (nowlastItem != null) {
                mCurrentEditText = nowlastItem.getEditText();
                mCurrentEditText.requestFocus();
                mCurrentEditText.setSelection(mCurrentEditText.getText().length());
                mCurrentEditText.requestLayout();
            }
        }

    }

    private void updateToolbarWidth(boolean isMultiWindow) {

        final int newWidth;
        if (isMultiWindow) {
            newWidth = getResources().getDimensionPixelSize(
                    R.dimen.edit_toolbar_ic_width_multi_window);
        } else {
            newWidth = getResources().getDimensionPixelSize(R.dimen.edit_toolbar_ic_width);
        }

        if (mCategoryButton != null && mInsertButton != null && mDrawButton != null
                && mVoiceButton != null && mTodoButton != null) {

            // One LayoutParams instance is shared by all five buttons, so a later change to it
            // affects every button.
            ViewGroup.LayoutParams param = mCategoryButton.getLayoutParams();
            param.width = newWidth;
            mCategoryButton.setLayoutParams(param);
            mInsertButton.setLayoutParams(param);
            mVoiceButton.setLayoutParams(param);
            mDrawButton.setLayoutParams(param);
            mTodoButton.setLayoutParams(param);
        }

    }

    private void updateTakePictureMaxLine(boolean isMultiWindow) {

        if (tvTakeCamera != null) {
            if (isMultiWindow) {
                // Multi-window allows one line for the camera label; full screen allows two.
                tvTakeCamera.setMaxLines(1);
            } else {
                tvTakeCamera.setMaxLines(2);
            }
        }
    }

    private void updateMarginLayout() {

    }

    /**
     * Builds the action bar for the current mode. Edit mode binds the toolbar buttons and sets
     * their enabled states. View mode sets the title touch handler that enters edit mode and, on
     * phones, the favourite toggle.
     */
    private void initToolbar() {
        ActionBar ab = getActivity().getActionBar();

        if (mIsEditMode) {
            ab.setDisplayShowTitleEnabled(false);

            ab.setElevation(0);
            mTitle.setTextColor(getContext().getColor(R.color.edit_title_font_color));

            View v;
            if (!Features.isTablet()) {
                v = getActivity().getLayoutInflater().inflate(R.layout.memo_edit_tb, null);
                getActivity().getActionBar().setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT));
            } else {
                v = getActivity().findViewById(R.id.toolbar);
                final View toolbarView = v;
                // On tablets the activity's toolbar is made visible 100 ms later through a Handler
                // on the current thread. toolbarView is the final copy the Runnable needs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toolbarView.setVisibility(View.VISIBLE);
                    }
                }, 100);


                ab.setDisplayShowHomeEnabled(true);
                ab.setDisplayHomeAsUpEnabled(false);
                ab.setHomeButtonEnabled(true);
            }

            int[] btns = {R.id.btn_category, R.id.btn_insert, R.id.btn_voice, R.id.btn_todo, R.id.btn_draw};

            if (mIsModeChanged) {
                if (!Features.isTablet()) {
                    Animation slideintop = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
                    v.startAnimation(slideintop);
                }

                // Collapses any selection to a caret at its end.
                if (mCurrentEditText != null) {
                    int selectionE = mCurrentEditText.getSelectionEnd();
                    mCurrentEditText.getSelectionStart();
                    mCurrentEditText.setSelection(selectionE);
                }

                // Cleared so the slide animation and caret collapse run only once per mode change.
                mIsModeChanged = false;
            }

            // Registers this fragment as the click listener for every toolbar button. If the
            // activity has no toolbar view, v is null and no buttons are bound.
            for (int btn : btns) {
                if (v != null) {
                    View button = v.findViewById(btn);
                    button.setOnClickListener(this);
                }
            }

            if (v != null) {
                RichEditor.getInsertButtonView(v);
                mCategoryButton = (Button) v.findViewById(R.id.btn_category);
                mVoiceButton = (Button) v.findViewById(R.id.btn_voice);
                mTodoButton = (Button) v.findViewById(R.id.btn_todo);
                mInsertButton = (Button) v.findViewById(R.id.btn_insert);
                // for drawing enable
                if (mIsDrawingSupported)
                    mDrawButton = (Button) v.findViewById(R.id.btn_draw);
            }

            // This only ever clears the flag. Below ten images, mIsEnableImageBtn keeps whatever
            // value it already had. It must run before updateInsertButton, which reads it.
            if (getImageCount() == RichEditor.MAX_IMAGE_LIMIT) {
                mIsEnableImageBtn = false;
            }

            if (!Features.isTablet()) {
                updateToolbarWidth(Utils.isMultiWindowState(getActivity()));
            }

            updateInsertButton();
            updateInsertTodoButton();

            updateToolbarBg();

            // for attach button -- start
            if (mIsAttachViewVisible && !mIsAttachViewClosing) {
                mInsertButton.setSelected(true);
            }
            // for attach button -- end

            if (mIsMemohasVoicedata && !mIsVoiceButtonEnable) {
                enableDisableVoiceButton(mIsVoiceButtonEnable);
            }
        } else {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            mTitle.setTextColor(getContext().getColor(R.color.title_font_color));
            mTitle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Records the offset into the title text under the finger, before the mode
                        // switch.
                        mTitleTouchPos = mTitle.getOffsetForPosition(event.getX(), event.getY());
                        mTitleTouched = false;
                        // The listener is installed in view mode but stays on the title after the
                        // switch. Later touches in edit mode take this branch and close an open
                        // attach sheet.
                        if (!mIsEditMode) {
                            onModeChanged(true);
                        } else {
                            // for attach button -- start
                            // hide attach view once view is clicked
                            if (mIsAttachViewVisible) {
                                hideAttachedFragment(false, true);
                            }
                            // for attach button -- end
                        }
                    }
                    // Returning false lets the EditText handle the same touch too, for focus and
                    // cursor placement.
                    return false;
                }
            });

            // isAdded guards the inflater and action bar lookup while the fragment is detached.
            if (!Features.isTablet() && isAdded()) {
                View v = getActivity().getLayoutInflater().inflate(R.layout.memo_view_tb, null);
                getActivity().getActionBar().setCustomView(v);
                final ImageView favIcon = (ImageView) v.findViewById(R.id.memo_content_favorite);
                final LinearLayout favLayout = (LinearLayout) v.findViewById(R.id.favlayout);
                favLayout.setVisibility(View.VISIBLE);
                favIcon.setVisibility(View.VISIBLE);
                updateFavoriteButton(favIcon, favLayout);
                favLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Utils.insertLog("M006", "Favourites icon check", 0L);
                        // Marks the memo for saving even though it is in view mode.
                        mIsrequiredTosaveInviewMode = true;
                        // mIsFavorite is a Boolean that is unboxed here and in
                        // updateFavoriteButton, so it must be set before the view-mode toolbar is
                        // built.
                        mIsFavorite = !mIsFavorite;
                        updateFavoriteButton(favIcon, favLayout);
                        if (mIsFavorite)
                            startAnimationFavorite(favIcon);
                        AccessibilityManager accessibilityManager = (AccessibilityManager) favLayout.getContext().
                                getSystemService(Context.ACCESSIBILITY_SERVICE);
                        // The change is announced as a window-state event. sendAccessibilityEvent
                        // throws IllegalStateException when accessibility is off, so that case is
                        // only logged.
                        if (accessibilityManager.isEnabled()) {
                            try {
                                String s = (mIsFavorite) ? favLayout.getResources().getString(R.string.add_favorite_tts) : favLayout.getResources().getString(R.string.remove_favorite_tts);
                                AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                                event.getText().add(s);
                                AccessibilityManager accessibilityManager1 = (AccessibilityManager) favLayout.getContext().
                                        getSystemService(Context.ACCESSIBILITY_SERVICE);
                                accessibilityManager1.sendAccessibilityEvent(event);
                            } catch (IllegalStateException e) {
                                Logger.d("MemoContentFragment", "sendAccessibilityEvent() : Accessibility off");
                            }
                        }
                        // Flips the shared flag on every tap, so two taps in a row restore it:
                        // false becomes true, then false again.
                        Utils.isFavoriteChanged = Utils.isFavoriteChanged ? false : true;
                        saveFavoriteMemo();
                    }

                });
            }

            // Split mode pushes the title down by a top margin and sets its bottom margin to zero.
            if (Utils.getEnableSplitMode()) {
                // to bring Title ET downward in view mode
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
                params.setMargins(params.getMarginStart(), getActivity().getResources().
                        getDimensionPixelSize(R.dimen.editor_view_mode_margin_top), params.getMarginEnd(), 0);
                mTitle.setLayoutParams(params);
            }
        }
    }

    /**
     * The content description is three resource strings joined by spaces: the favourite label, the
     * button label, then selected or not selected.
     */
    public void updateFavoriteButton(ImageView favIcon, LinearLayout favLayout) {
        if (mIsFavorite) {
            favIcon.setImageResource(R.drawable.attach_ic_list_star_on);
            favLayout.setContentDescription(getResources().getString(R.string.category_favorite) + " " + getResources().getString(R.string.button_tts) + " " + getResources().getString(R.string.task_selected));
        } else {
            favIcon.setImageResource(R.drawable.attach_ic_list_star_off);
            favLayout.setContentDescription(getResources().getString(R.string.category_favorite) + " " + getResources().getString(R.string.button_tts) + " " + getResources().getString(R.string.task_not_selected));
        }
    }

    public void updateToolbarBg() {
        int res = R.drawable.edit_toolbar_btn_bg;
        if (Utils.isShowBtnBg()) {
            res = R.drawable.tw_text_action_btn_material_light;
        }

        // The four edit buttons are restyled only together. The draw button is handled separately
        // because it is assigned only when drawing is supported.
        if ((mCategoryButton != null) && (mInsertButton != null) && (mVoiceButton != null) && (mTodoButton != null)) {
            mCategoryButton.setBackground(null);
            // Each button gets its own getDrawable result, so no Drawable instance or its state is
            // shared between views.
            mCategoryButton.setBackground(getActivity().getResources().getDrawable(res, null));
            mInsertButton.setBackground(getActivity().getResources().getDrawable(res, null));
            mVoiceButton.setBackground(getActivity().getResources().getDrawable(res, null));
            mTodoButton.setBackground(getActivity().getResources().getDrawable(res, null));
        }

        // for drawing enable
        if (mDrawButton != null)
            mDrawButton.setBackground(getActivity().getResources().getDrawable(res, null));
    }

    /**
     * Clears accessibility focus before making each view unimportant and unfocusable. Layouts and
     * text fields use NO_HIDE_DESCENDANTS so their children are hidden as well. The flag set here
     * tells enableAccessibility to restore focus.
     */
    public void disableAccessibility() {
        if (getActivity() != null) {
            mIsAccessibilityDisabled = true;
            if (mCategoryButton != null) {
                mCategoryButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
                ViewCompat.setImportantForAccessibility(mCategoryButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
                mCategoryButton.setFocusable(false);
            }

            if (mInsertButton != null) {
                mInsertButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
                ViewCompat.setImportantForAccessibility(mInsertButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
                mInsertButton.setFocusable(false);
            }

            if (mVoiceButton != null) {
                mVoiceButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
                ViewCompat.setImportantForAccessibility(mVoiceButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
                mVoiceButton.setFocusable(false);
            }

            if (mTodoButton != null) {
                mTodoButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
                ViewCompat.setImportantForAccessibility(mTodoButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
                mTodoButton.setFocusable(false);
            }

            // The save button belongs to the activity, so it is looked up again on every call
            // instead of being kept from initToolbar.
            mSavebutton = getActivity().findViewById(R.id.mitem_done);
            if (mSavebutton != null) {
                mSavebutton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
                ViewCompat.setImportantForAccessibility(mSavebutton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
                mSavebutton.setFocusable(false);
            }

            if (mLinearLayout != null) {
                mLinearLayout.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
                ViewCompat.setImportantForAccessibility(mLinearLayout, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                mLinearLayout.setFocusable(false);
            }

            if (mCurrentEditText != null) {
                mCurrentEditText.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
                ViewCompat.setImportantForAccessibility(mCurrentEditText, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                mCurrentEditText.setFocusable(false);
            }

            if (mTitle != null) {
                mTitle.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
                ViewCompat.setImportantForAccessibility(mTitle, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                mTitle.setFocusable(false);
            }

            if (mDrawButton != null) {
                mDrawButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
                ViewCompat.setImportantForAccessibility(mDrawButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
                mDrawButton.setFocusable(false);
            }

            if (mVoiceView != null) {
                mVoiceView.disableAccessibilityVoiceViewLayout();
            }
        }
    }

    /**
     * Reverses disableAccessibility. Focus goes back to the title or the editor, chosen by
     * mWasTitleFocused, only when a disable preceded this call.
     */
    public void enableAccessibility() {
        if (getActivity() != null) {
            if (mCategoryButton != null) {
                ViewCompat.setImportantForAccessibility(mCategoryButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                mCategoryButton.setFocusable(true);
            }

            if (mInsertButton != null) {
                ViewCompat.setImportantForAccessibility(mInsertButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                mInsertButton.setFocusable(true);
            }

            if (mVoiceButton != null) {
                ViewCompat.setImportantForAccessibility(mVoiceButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                mVoiceButton.setFocusable(true);
            }

            if (mTodoButton != null) {
                ViewCompat.setImportantForAccessibility(mTodoButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                mTodoButton.setFocusable(true);
            }

            mSavebutton = getActivity().findViewById(R.id.mitem_done);
            if (mSavebutton != null) {
                ViewCompat.setImportantForAccessibility(mSavebutton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                mSavebutton.setFocusable(true);
            }

            if (mLinearLayout != null) {
                ViewCompat.setImportantForAccessibility(mLinearLayout, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                mLinearLayout.setFocusable(true);
            }

            if (mCurrentEditText != null) {
                ViewCompat.setImportantForAccessibility(mCurrentEditText, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                mCurrentEditText.setFocusable(true);
                mCurrentEditText.setFocusableInTouchMode(true);
                if (mIsAccessibilityDisabled && !mWasTitleFocused) {
                    mCurrentEditText.requestFocus();
                }
            }

            if (mTitle != null) {
                ViewCompat.setImportantForAccessibility(mTitle, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                mTitle.setFocusable(true);
                mTitle.setFocusableInTouchMode(true);
                if (mIsAccessibilityDisabled && mWasTitleFocused) {
                    mTitle.requestFocus();
                }
            }

            if (mDrawButton != null) {
                ViewCompat.setImportantForAccessibility(mDrawButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                mDrawButton.setFocusable(true);
            }

            if (mVoiceView != null) {
                mVoiceView.enableAccessibilityVoiceViewLayout();
            }

        }
        // Reset even when the activity is gone, so a later enable does not request focus.
        mIsAccessibilityDisabled = false;
    }


    /**
     * Returns early while detached or before the toolbar buttons exist.
     */
    public void updateInsertButton() {
        if (getActivity() == null || mInsertButton == null || mVoiceButton == null)
            return;
        boolean Callstate = callCheck();
        if (Callstate) {
            if (Utils.isUPSM()) {
                mInsertButton.setEnabled(false);
            }
            mVoiceButton.setEnabled(false);
        } else {
            if (Utils.isUPSM()) {
                mInsertButton.setEnabled(false);
                // for drawing enable
                if (mDrawButton != null)
                    mDrawButton.setEnabled(mIsEnableImageBtn);
            } else {
                if (!mIsEnableImageBtn) {
                    // for drawing enable
                    if (mDrawButton != null)
                        mDrawButton.setEnabled(false);
                    mInsertButton.setEnabled(false);
                } else {
                    // for drawing enable
                    if (mDrawButton != null)
                        mDrawButton.setEnabled(true);
                    mInsertButton.setEnabled(true);
                }
                // Once the main layout is gone and no call is running, the voice button is turned
                // on and stays on. Nothing in this method sets mIsVoiceButtonEnable back to false.
                if (mMainLayout != null && (mMainLayout.getVisibility() == View.GONE) && !duringCall) {
                    mIsVoiceButtonEnable = true;
                }
                mVoiceButton.setEnabled(mIsVoiceButtonEnable);
                mTodoButton.setEnabled(true);
            }
        }
    }

    /**
     * Ringing and off-hook both count as a call. Without a context the method also reports a call,
     * which keeps the voice button disabled.
     */
    private boolean callCheck() {
        Context mContext = getContext();
        if (mContext != null) {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

            if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE)
                return false;
            else
                return true;
        } else return true;
    }

    public synchronized void setIntent(Intent intent) {
        Logger.d("MemoContentFragment", "setIntent()");
        mIntent = intent;
    }

    /**
     * Both accessors lock the fragment. When no intent was set, the hosting MemoContentActivity's
     * intent is cached on first read. After that, a newer intent is seen only through setIntent.
     */
    public synchronized Intent getIntent() {
        if (mIntent == null && (getActivity() instanceof MemoContentActivity)) {
            mIntent = getActivity().getIntent();
        }
        return mIntent;
    }

    /**
     * A null or unchanged search does nothing. mSearchString must already be non-null because
     * equals is called on it.
     */
    public void updateSearchString(String search) {
        if ((search != null) && (!mSearchString.equals(search))) {
            mSearchString = "" + search;
            mToBeHighlighted = true;
            if (!mSearchString.isEmpty() && (mTitle != null)) {
                Utils.highlightTextForList(mSearchString, mTitle);
            }

            int viewCount = mTodoListLayout.getChildCount();
            TodoListItem rowItem;
            for (int i = 0; i < viewCount; i++) {
                rowItem = (TodoListItem) mTodoListLayout.getChildAt(i);
                RichEditor editor = rowItem.getEditText();
                Utils.highlightTextForDetail(mSearchString, editor);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d("MemoContentFragment", "onActivityCreated");
        setHasOptionsMenu(true);

        final Intent intent = getIntent();
        mTodoIDs = new ArrayList<>();
        Session s = mFragmentAction.getSession();
        // A fresh draft that does not come from a memo file starts in edit mode with one empty
        // to-do entry. A restored draft falls through and is rebuilt from its XML.
        if (s.isDraft() && MemoContentActivity.isContentFromMemoFile == false
                && savedInstanceState == null) {
            mTodoIDs.add(new ToDoData(mTodoItemID, "", false, 0));
            mIsEditMode = true;
            if (Features.isTablet()) {
                View viewTB = v.findViewById(R.id.toolbar);
                viewTB.setVisibility(View.VISIBLE);
            }
        } else {
            String data = s.getXmlContent();
            // Content that is only whitespace counts as empty.
            if (data != null && !TextUtils.isEmpty(data.trim())) {
                parseData(data);
            } else {
                // With no usable XML, a single entry is created that holds the raw data, which may
                // be null.
                mTodoIDs.add(new ToDoData(mTodoItemID, data, false, 0));
            }
        }

        // resetFragment can switch mIsEditMode on from the arguments, so it must run before
        // inflateView reads the flag.
        resetFragment(getArguments());
        // Search highlighting is only applied when the memo is opened for viewing.
        if (!mIsEditMode && intent != null) {
            if (intent.hasExtra("MemoContentFragment_searchstring")) {
                mToBeHighlighted = true;
                mSearchString = intent.getStringExtra("MemoContentFragment_searchstring");
            }
        }

        if (Features.isTablet()) {
            if (getArguments() != null && getArguments().containsKey("MemoContentActivity_searchString")) {
                mSearchString = "" + getArguments().getString("MemoContentActivity_searchString");
                mToBeHighlighted = true;
            }
        }


        inflateView(mIsEditMode);
        getCurrentEditorView();
        initializeDragListener();
        // Three cases: a restore with an intent, a restore without one, and a fresh launch with an
        // intent.
        if (intent != null && savedInstanceState != null) {
            mIsFromWidget = savedInstanceState.getBoolean("from_widget", false);
            if (mIsFromWidget) {
                mTitle.setText(s.getTitle());
                mModifiedTime.setText(String
                        .format(getResources().getString(R.string.last_modified), Utils
                                .toCurrentTimeOrDate(s.getLastModifiedAt())));
            }
        } else if (intent == null && savedInstanceState != null) {
            // A restore without an intent stops here, before the receivers are registered and
            // before the editor font size is set.
            return;
        } else if (intent != null && savedInstanceState == null) {
            // it is contents sent to MemoContentActivity via ACTION_SEND or
            // ACTION_SEND_DRAG
            isFromShareVia = intent.getBooleanExtra("isFromShareVia", false);
            if (intent.hasExtra("MemoContentFragment_actionSendImageUri")) {
                if (intent.hasExtra("MemoContentFragment_titleSendExtra")) {
                    mTitle.setText(intent.getStringExtra("MemoContentFragment_titleSendExtra"));

                }
                if (intent.hasExtra("MemoContentFragment_stringSendExtra")) {
                    final String mBodyText = intent
                            .getStringExtra("MemoContentFragment_stringSendExtra");
                    Session ss = mFragmentAction.getSession();
                    if (mBodyText != null) {
                        if (!HtmlUtil.isHtml(mBodyText)) {
                            SpannedString body = new SpannedString(mBodyText);
                            mCurrentEditText.setHtml(ss.getId(), HtmlUtil.toHtml(body));
                        } else {
                            mCurrentEditText.setHtml(ss.getId(), mBodyText);
                        }
                        // Puts the caret after the inserted shared text.
                        mCurrentEditText.setSelection(mCurrentEditText.getText().length());

                    }
                }

                mAddImagesTask = new AddImagesTask(getActivity(), intent);
                mAddImagesTask.execute();

            } else if (intent.hasExtra("MemoContentFragment_stringSendExtra")) {
                String mBodyText = intent
                        .getStringExtra("MemoContentFragment_stringSendExtra");
                if (intent.getBooleanExtra("MemoContentFragmentisFromDragListener", false)) {
                    // Text from a drag is inserted at the start of the body, and the title is left
                    // untouched.
                    this.mCurrentEditText.insertHtmlText(mBodyText, 0, 0);
                } else {
                    String title = "";
                    boolean titleOverFlow = false;
                    if (intent.hasExtra("MemoContentFragment_titleSendExtra")) {
                        title = intent.getStringExtra("MemoContentFragment_titleSendExtra");
                        // Titles longer than 30 characters are cut for the title field. The full
                        // title is then put in front of the body with a newline, so no text is
                        // lost. A 45-character title shows its first 30 characters as the title,
                        // and all 45 appear on the first body line.
                        if (title.length() > TITLE_MAX_LIMIT) {
                            titleOverFlow = true;
                            mTitle.setText(title.subSequence(0, TITLE_MAX_LIMIT));
                        } else {
                            mTitle.setText(title);
                        }
                    }
                    Session ss = mFragmentAction.getSession();
                    if (mBodyText != null) {
                        if (!HtmlUtil.isHtml(mBodyText)) {
                            mCurrentEditText
                                    .setHtml(ss.getId(), HtmlUtil
                                            .toHtml(new SpannedString(
                                                    (titleOverFlow) ? (title + "\n" + mBodyText)
                                                            : mBodyText)));
                        } else {
                            mCurrentEditText
                                    .setHtml(ss.getId(), (titleOverFlow) ? (title + "\n" + mBodyText)
                                            : mBodyText);
                        }
                    }
                }

                if (mCurrentEditText != null) {
                    mCurrentEditText.setSelection(mCurrentEditText.getText().length());
                }
            } else if (intent.hasExtra("MemoContentFragment_isFromVNT") || intent.hasExtra("MemoContentFragment_isFromSharedMemo")) {
                String vntContent = null;
                if (!mIsEditMode) {
                    if (mCurrentEditText != null) {
                        mCurrentEditText.setHint("");
                    }
                }
                mIsFromVnt = intent.getBooleanExtra("MemoContentFragment_isFromVNT", false);
                mIsFromSharedMemo = intent.getBooleanExtra("MemoContentFragment_isFromSharedMemo", false);
                if (mIsFromVnt) {
                    if (intent.hasExtra("MemoContentFragment_vntText")) {
                        vntContent = intent.getStringExtra("MemoContentFragment_vntText");
                    }
                }
                checkVoiceRecord();
                mIsVoiceButtonEnable = true;
                if (mIsMemohasVoicedata) {
                    setRecordingPlay();
                    mIsVoiceButtonEnable = false;
                }
                // Only the VNT path fills vntContent, so a shared-memo launch always reaches the
                // error log.
                if (vntContent != null && mCurrentEditText != null) {
                    mCurrentEditText.setText(vntContent);
                } else {
                    Logger.e("MemoContentFragment", "VNT content null !!");
                }
            } else if (intent.hasExtra("MemoContentFragment_actionSendAudioUri")) {
                 ArrayList<Parcelable> mReceiveMultiUris = intent.getParcelableArrayListExtra("MemoContentFragment_actionSendAudioUri");
                // Only a single audio URI is handled. A null list, an empty list or several URIs
                // add nothing and show no message.
                if(mReceiveMultiUris != null && mReceiveMultiUris.size() == 1){
                    long voiceRecordingTime = 0L;
                    if (mVoiceRecorderProxy != null) {
                        voiceRecordingTime = mVoiceRecorderProxy.getVoiceRecordingTime((Uri) mReceiveMultiUris.get(0));
                    }
                    // Integer division makes any time below 1000 count as 0, so 999 is rejected
                    // and 1000 is accepted. If there is no recorder proxy the time stays 0, so the
                    // audio is added only when it came through share-via.
                    if(voiceRecordingTime/1000 < 1 && !isFromShareVia){
                        Utils.showToast(getActivity(), R.string.attachment_failed_to_add);
                    }else{
                        mAddVoiceTask = new AddVoiceTask(getActivity(), (Uri)mReceiveMultiUris.get(0));
                        mAddVoiceTask.execute();
                    }
                }
             } else if (intent.hasExtra("MEMO_WIDGET_ACTION")) {
                String getParam = intent.getStringExtra("MEMO_WIDGET_ACTION");
                Logger.d("widget", "from widget : " + getParam);
                switch (getParam) {
                    case "NEW_MEMO_OPEN":
                        break;
                    case "NEW_MEMO_IMAGE_OPEN": {
                        // This return leaves onActivityCreated itself, so the theme and UPSM
                        // receivers, the during-call handling and setEditorFontSize below are
                        // skipped for this launch.
                        if (mCurrentEditText != null && mCurrentEditText.isImageMaximum()) {
                            return;
                        }
                        keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
                        if (checkPermission(Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION, Utils.REQUEST_STORAGE_CAMERA)) {
                            long currentClickTime = System.currentTimeMillis();
                            // Debounce: an image request within 500 ms of the previous one is
                            // ignored. lastInsertClick is static, so the window is shared by every
                            // instance, and it is updated even when a request is ignored. With
                            // requests at 1000, 1400 and 1800 ms, only the first opens the sheet.
                            if ((currentClickTime - lastInsertClick) > 500L) {
                                keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
                                mAttachSheetCurrentTab = 1;
                                showAttachedFragment(true);
                            }
                            lastInsertClick = currentClickTime;
                        }
                    }
                    break;

                    case "NEW_MEMO_VOICE_OPEN":
                        if (checkPermission(Utils.EDIT_TOOLBAR_VOICE_BTN_PERMISSION, Utils.REQUEST_AUDIO)) {
                            if (mIsVoiceLayoutVisible) {
                                setVoiceLayoutInvisible();
                                keypadHandler.sendEmptyMessageDelayed(SHOW_KEYBOARD, DELAY_SHOW_KEYBOARD);
                            } else {
                                // setRecordingPlay runs 100 ms later through a Handler bound to
                                // this thread's looper.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setRecordingPlay();
                                    }
                                }, 100);
                                Utils.insertLog("M010", "", 0L);
                            }
                        }
                        break;

                    case "NEW_MEMO_TASK_OPEN":
                        if (!mIsCheckedInserted) {
                            Utils.insertLog("M012", "", 0L);
                        }

                        // Like the image case, returning here skips receiver registration and font
                        // sizing for the rest of onActivityCreated.
                        if (mCurrentEditText != null && mCurrentEditText.isMaximumContentReached(3)) {
                            return;
                        }
                        if (mTodoButton == null) {
                            mTodoButton = (Button) v.findViewById(R.id.btn_todo);
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The task button is handled 500 ms later, by which time the
                                // activity may be finishing or gone.
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    handleTodoButton();
                                }

                            }
                        }, 500);
                        break;

                    case "NEW_MEMO_DRAW_OPEN":
                        if (checkPermission(new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                                Utils.REQUEST_STORAGE_DRAW)) {
                            if (mCurrentEditText != null
                                    && mCurrentEditText.isImageMaximum()) {
                                // Returns from onActivityCreated as well, skipping everything
                                // after the switch.
                                return;
                            }
                            long currentClickTime = System.currentTimeMillis();
                            // Same 500 ms debounce as the image request, kept in its own static
                            // timestamp. isAdded() keeps the drawing activity from being launched
                            // once the fragment has left its activity.
                            if ((currentClickTime - lastDrawClick) > 500L) {
                                if (isAdded()) {
                                    launchDrawingActivity();
                                }
                            }
                            lastDrawClick = currentClickTime;
                        }
                        break;
                    // Any unrecognised widget action only logs and shows a toast.
                    default:
                        Logger.d("MemoContentFragment", "onClick() unknown: " + v);
                        Toast.makeText(getActivity(), "not implemeted yet",
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            // These widget flags are read for every fresh launch, whichever branch above ran.
            mIsFromWidget = intent.getBooleanExtra("from_widget", false);
            mIsPickMemo = intent.getBooleanExtra("widget_action_pick", false);
            boolean mIsFromTaskEdge = intent.getBooleanExtra("from_task", false);
            if (mIsFromWidget || mIsFromTaskEdge) {
                mTitle.setText(s.getTitle());
                mModifiedTime.setText(String
                        .format(getResources().getString(R.string.last_modified), Utils
                                .toCurrentTimeOrDate(s.getLastModifiedAt())));
                // -1 is used when the intent has no widget id.
                mWidgetID = intent.getLongExtra("appWidgetId", -1);
                checkVoiceRecord();
                if (mIsMemohasVoicedata) {
                    setRecordingPlay();
                    mIsVoiceButtonEnable = false;
                }
            }
        }
        // In view mode an empty title is hidden, and the list's top margin becomes twice
        // edit_content_margin_top. A 12 px dimension gives a 24 px top margin.
        if (!mIsEditMode) {
            if (mTitle.getText().length() == 0) {
                mTitle.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTodoListLayout.getLayoutParams();
                params.setMargins(params.getMarginStart(), getActivity().getResources().getDimensionPixelSize(R.dimen.edit_content_margin_top) * 2, params.getMarginEnd(), getActivity().getResources().getDimensionPixelSize(R.dimen.view_margin_bottom));
                mTodoListLayout.setLayoutParams(params);
            }
        }
        registerThemeChangeReceiver(true);
        registerUPSMChangeReceiver(true);

        if (duringCall) {
            Utils.findCategoryUUIDofDuringCall(getActivity());
            CategoryListFragment.mSelectedPosition = CategoryListFragment.SELECT_ALL_CATEGORY;
        }
        setEditorFontSize();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // The saved edit-mode flag replaces whatever onActivityCreated decided, and the view
            // is rebuilt to match it.
            mIsEditMode = savedInstanceState.getBoolean("MemoContentFragment_isEditMode", false);
            restoreView(mIsEditMode);

        }
    }

    /**
     * Unlike initializeDragListener, this always gives the scroll view the full body listener,
     * whatever has focus. Both do nothing outside edit mode.
     */
    public void initDragListnerForMultiWindow() {
        if (getActivity() != null && mIsEditMode && mCurrentEditText != null && !getActivity().isFinishing()) {
            if (mScrollView != null) {
                mScrollView.setOnDragListener(new MemoDragListener(getActivity(), mCurrentEditText,
                        mTitle, mFragmentAction.getSession()));
            }
            mCurrentEditText.setOnDragListener(new MemoDragListener(getActivity(), mCurrentEditText,
                    mTitle, mFragmentAction.getSession()));
        }
    }

    public void initializeDragListener() {
        if (getActivity() != null && mIsEditMode && mCurrentEditText != null && !getActivity().isFinishing()) {
            if (mScrollView != null) {
                // While the title has focus, drops on the scroll view go to a listener that only
                // knows the title.
                if (mTitle.hasFocus()) {
                    mScrollView.setOnDragListener(new MemoDragListener(getActivity(),
                            mTitle));
                } else {
                    mScrollView.setOnDragListener(new MemoDragListener(getActivity(),
                            mCurrentEditText, mTitle, mFragmentAction.getSession()));
                }
            }
            mCurrentEditText.setOnDragListener(new MemoDragListener(getActivity(), mCurrentEditText,
                    mTitle, mFragmentAction.getSession()));
        }
    }

    /**
     * Returns null when the image cannot be read.
     */
    private Bitmap getDrawableFromLocalUri(Uri mContentUri) {
        Logger.d("MemoContentFragment", "getDrawableFromLocalUri() uri: " + mContentUri);
        Bitmap bm = null;
        try {
            int orientation;
            orientation = ImageUtil.lookupImageInfo(mContentUri).getInt("ImageUtil_orientation", 0);
            int imageWidth = ImageUtil.getActualImageWidth(getActivity(), mContentUri,
                    orientation);
            int imageHeight = ImageUtil
                    .getActualImageHeight(getActivity(), mContentUri, orientation);

            // Images at least as wide as they are tall use MAX_WIDTH: 800x600 and 600x600 do,
            // while 600x800 uses MAX_WIDTH_WITH_BIGGER_HEIGHT. Drawing images ignore both and use
            // their own dimension.
            int maxWidth = (imageWidth >= imageHeight) ? HtmlImageSpan.MAX_WIDTH : HtmlImageSpan.MAX_WIDTH_WITH_BIGGER_HEIGHT;
            int targetWidth = isDrawingImage(mContentUri) ? (int) Utils
                    .getDimension(R.dimen.editor_max_image_width_drawing_image) : maxWidth;
            bm = ImageUtil.decodeImageScaledIf(getActivity(), mContentUri, imageWidth, orientation, targetWidth);

        } catch (IOException ioe) {
            Logger.e("MemoContentFragment", "Failed to loaded content " + mContentUri, ioe);
        }
        return bm;
    }

    public void resetFragment(Bundle args) {
        Logger.d("MemoContentFragment", "resetFragment()" + args);
        Session ss = mFragmentAction.getSession();
        mMemoId = ss.getId();
        // An id of -1 means no stored memo, so there is no image cache to load.
        if (mMemoId != -1) {
            final ImageCacheLoaderTask imageCacheTask = new ImageCacheLoaderTask((int) mMemoId, getActivity());
            imageCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
        if (args != null) {
            duringCall = args.getBoolean("MemoContentFragment_duringcall", false);
            String titlePrefix = args.getString("MemoContentFragment_titleprefix");
            phoneNumber = args.getString("MemoContentFragment_phoneNum");

            String categoryUUID = args.getString("MemoContentFragment_categoryUUID");
            if (categoryUUID != null) {
                mFragmentAction.getSession().setCategoryUUID(categoryUUID);
            }
            // The session is updated with the category even when there is no view yet. Only the UI
            // work below is skipped.
            if (getView() == null) {
                Logger.d("MemoContentFragment", "this fragment is net yet attached on");
                return;
            }

            Logger.d("MemoContentFragment", "resetFragmentUI()" + mFragmentAction);
            // Arguments can only turn edit mode on. A fragment already in edit mode stays there
            // whatever the bundle says.
            if (!mIsEditMode) {
                mIsEditMode = args
                        .getBoolean("MemoContentFragment_isEditMode");
            }
            if (mIsEditMode && duringCall) {
                long currentTimeMillis = System.currentTimeMillis();
                // A null prefix gives an empty title. Otherwise the title is prefix, "_", and the
                // formatted date with every "/" changed to "_", so a date text of "a/b/c" with
                // prefix "P" becomes "P_a_b_c".
                ss.setTitle(titlePrefix == null ? ""
                        : titlePrefix
                        + "_" + Utils.getDateFormat(currentTimeMillis).replace("/", "_"));

                ss.setPhoneNumer(phoneNumber);
                new Thread() {
                    @Override
                    public void run() {
                        // The category lookup runs only when the session's category UUID is the
                        // empty string.
                        if ("".equals(ss.getCategoryUUID())) {
                            setName("lookup category UUID for during call");
                            ss.setCategoryUUID(Utils.findCategoryUUIDofDuringCall(getActivity()));
                        }
                    }
                }.run();
            }
        }
        mTitle.setText(ss.getTitle());
        mModifiedTime.setText(String.format(getResources().getString(R.string.last_modified), Utils.toCurrentTimeOrDate(ss.getLastModifiedAt())));
        if (!mIsEditMode) {
            checkVoiceRecord();
            if (mIsMemohasVoicedata) {
                setRecordingPlay();
                mIsVoiceButtonEnable = false;
            }
            mTitle.setKeyListener((KeyListener) mTitle.getTag());
        } else {
            if (mIsVoiceLayoutVisible) {
                setRecordingPlay();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGLobalLayoutListener);
        saveScrollViewPosition();
        if (getActivity() != null && mIsEditMode && mTitle != null) {
            if (Features.isTablet8InchDelta()) {
                mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.title_font_size_8delta));
            } else {
                mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.title_font_size));
            }
        }
        // On tablets, side margins are shown only in landscape and never in multi-window.
        if (Features.isTablet() && multiWindowActivity != null) {
            if (multiWindowActivity.isMultiWindow())
                showSideMargin(false);
            else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                showSideMargin(false);
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                showSideMargin(true);
            }
        }
        if (Utils.getEnableSplitMode()) {
            updateHomeUpIcon();
        }
        initToolbar();
        setEditorFontSize();
        if (Features.isTablet()) {
            if (mToolbar != null) {
                getToolbar().hideOverflowMenu();
            }
            updateMarginLayout();
        }
        if (mIsAttachViewVisible) {
            // In full mode the sheet covers the editor, so accessibility is disabled for it.
            if (mAttachSheetFragment != null && mAttachSheetFragment.isFullMode()) {
                adjustEditorForAttachFrag(false);
                disableAccessibility();
            } else {
                adjustEditorForAttachFrag(true);
            }
            // If the keyboard type changed, hide the attach sheet and show the keyboard.
            boolean isMobileKeyboard = Utils.isMobileKeyboard(getActivity());
            // The comparison must use the keyboard type from the previous configuration, so the
            // field is refreshed only after this check.
            if (mIsMobileKeyboard != isMobileKeyboard) {
                hideAttachedFragment(false, true);
            }
        }
        // Refreshed even when the attach sheet is hidden, so the next comparison starts from the
        // current keyboard type.
        mIsMobileKeyboard = Utils.isMobileKeyboard(getActivity());
    }

    /**
     * Registers only while the editor has focus and no category naming dialog is showing.
     * Unregistering has no such condition.
     */
    public void registerClipboard(final boolean isRegister) {
        if (mCurrentEditText != null) {
            if (isRegister && mCurrentEditText.hasFocus()
                    && (mCategoryNamingDialog == null || !mCategoryNamingDialog.isShowing())) {
                mCurrentEditText.registerClipboard();
            } else if (!isRegister) {
                mCurrentEditText.unregisterClipboard();
            }
        }
    }

    /**
     * Returns the cover switch state and defaults to true. A device without the cover SDK, or a
     * null state, is treated as having the cover switch on.
     */
    private boolean getScoverState() {
        boolean coverState = true;
        mScover = new Scover();

        // Any of these three initialization failures clears mDeviceSupportCoverSDK. This method
        // never sets it back.
        try {
            mScover.initialize(getContext());
        } catch (IllegalArgumentException e) {
            mDeviceSupportCoverSDK = false;
            Log.e("MemoContentFragment", "Exception : " + e.toString());
        } catch (SsdkUnsupportedException e) {
            mDeviceSupportCoverSDK = false;
            Log.e("MemoContentFragment", "Exception : " + e.toString());
        } catch (NullPointerException e) {
            mDeviceSupportCoverSDK = false;
            Log.e("MemoContentFragment", "Exception : " + e.toString());
        }

        if (mDeviceSupportCoverSDK) {
            mCoverManager = new ScoverManager(getContext());
            ScoverState scoverState = mCoverManager.getCoverState();
            if (scoverState != null) {
                coverState = scoverState.getSwitchState();
            }
        }
        return coverState;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getToolbar() != null && getToolbar().isOverflowMenuShowing()) {
            getToolbar().hideOverflowMenu();
        }

        if (Features.isTablet()) {
            if (getToolbar() != null && getToolbar().getMenu() != null) {

                // On tablets the pin item shows only in view mode, for a memo that is not shared,
                // outside Knox folder mode and easy mode, and with the Samsung launcher. In ultra
                // power saving view mode it is always hidden.
                if (mIsEditMode || !Utils.isUPSM()) {
                    getToolbar().getMenu().findItem(R.id.mitem_pin).setVisible(!mIsEditMode && !mIsFromSharedMemo
                            && (!Utils.isKnoxMode() || !Utils.isKnoxFolderMode(getContext())) && !mIsEasyMode && Utils.isSamsungLauncher(getContext()));
                } else {
                    getToolbar().getMenu().findItem(R.id.mitem_pin).setVisible(false);
                }
            }
        }


        // In ultra power saving mode the attach sheet is closed on resume.
        if ( mIsAttachViewVisible && Utils.isUPSM()) {
            hideAttachedFragment(false, false);
        }

        // HIDE_KEYBOARD hides the keypad, SHOW_KEYBOARD shows it
        if ((mVoiceView != null && mVoiceView.getIsDeleteDialogShowing()) || mIsAttachViewVisible) {
            // The hide is delayed 500 ms on tablets and 200 ms on phones.
            keypadHandler.sendEmptyMessageDelayed(HIDE_KEYBOARD, Features.isTablet() ? 500 : 200);
        }

        // The keypad is shown again only in edit mode with no attach sheet, voice delete dialog or
        // alert dialog up, and not on return from a permission request. In multi-window the delay
        // is 400 ms instead of 200 ms.
        if (mIsEditMode && !mIsAttachViewVisible
                && (mVoiceView == null || (mVoiceView != null && !mVoiceView.getIsDeleteDialogShowing()))
                && (mAlertDialog == null || (mAlertDialog != null && !mAlertDialog.isShowing()))
                && mCurrentEditText != null && !isFromPermissionRequest && !MemoDragListener.isFromPermissionRequest) {
            if (mPermissionDialogWrapper == null
                    || (mPermissionDialogWrapper != null && mPermissionDialogWrapper.dialog != null
                    && mPermissionDialogWrapper.dialog.isShowing())) {
                keypadHandler.sendEmptyMessageDelayed(SHOW_KEYBOARD, isMultiwindow() ? 400 : 200);
            }
        }
        // The insert button stays selected only while the attach sheet is visible, except in ultra
        // power saving mode, where it is left as it is.
        if (mInsertButton != null && mInsertButton.isSelected() && !mIsAttachViewVisible && !Utils.isUPSM()) {
            mInsertButton.setSelected(false);
        }

        // Brings back a permission dialog that onPause dismissed, with the same request and
        // permissions. Only dialogs that were showing at pause still have a wrapper here.
        if (mPermissionDialogWrapper != null && !mPermissionDialogWrapper.dialog.isShowing()) {
            mPermissionDialogWrapper = Utils.showGoToPermissionDialog(getActivity(),
                    mPermissionDialogWrapper.request, mPermissionDialogWrapper.permissions);
        }
        mIsShowImageViewer = false;
        // These flags are reset only after the keypad checks above have read them. Moving the
        // reset earlier would let the keypad show on return from a permission request.
        isFromPermissionRequest = false;
        MemoDragListener.isFromPermissionRequest = false;
        if (Utils.HAVE_SCONNECT_API) {
            if (null != mQuickConnectManager) {
                mQuickConnectManager.registerListener(mListener);
            }
        }

        if (mCurrentEditText != null
                && mCurrentEditText.hasFocus()
                && (mCategoryNamingDialog == null || !mCategoryNamingDialog
                .isShowing())) {
            mCurrentEditText.registerClipboard();
        }
        if (mWebFragment != null && mWebFragment.isExpanded()) {
            keypadHandler.sendEmptyMessageDelayed(HIDE_KEYBOARD, 250);
        }

        // A running voice notification is stopped and hidden only when the cover reports its
        // switch state as true.
        if (mVoiceView != null && mVoiceView.isNotificationStart()) {
            if (getScoverState()) {
                mVoiceView.UpdateStop();
                mVoiceView.hideNotification();
            }
        }
        // getScoverState creates the manager only when the SDK is supported, so it is created here
        // if still missing. The listener is removed again in onPause and onDestroy.
        if (mCoverManager == null) {
            mCoverManager = new ScoverManager(getContext());
        }
        mCoverManager.registerListener(mStateListener);

        if (Features.isTablet()) {
            updateMarginLayout();
        }
        registerScreenOnOffReceiver(true);
        updateVoiceButtonState();
        Utils.refreshToast(getActivity());

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                registerPrintReceiver(true);
            }
        }, 300);
        isActivityPaused = false;
        mIsFromSharedMemo = getIntent().getBooleanExtra("MemoContentFragment_isFromSharedMemo", false);
    }

    @Override
    public void onPause() {
        // Marked paused first, so the rest of this method and anything it triggers see the paused
        // state.
        isActivityPaused = true;
        getCurrentEditorView();
        if (mCurrentEditText != null) {
            mCurrentEditText.unregisterClipboard();
        }

        // A dialog still showing is dismissed but its wrapper is kept, so onResume shows it again.
        // A wrapper whose dialog was already closed is dropped.
        if (mPermissionDialogWrapper != null && mPermissionDialogWrapper.dialog.isShowing()) {
            mPermissionDialogWrapper.dialog.dismiss();
        } else {
            mPermissionDialogWrapper = null;
        }
        if (Utils.HAVE_SCONNECT_API) {
            if (null != mQuickConnectManager) {
                mQuickConnectManager.unregisterListener(mListener);
            }
        }
        if (mVoiceView != null) {
            // If the activity is finishing or voice is stopped, the notification is removed. In
            // picker or share-via use, but not from a widget, recording or playback is stopped.
            // Otherwise the service is bound and a notification is shown for the paused states.
            if (getActivity().isFinishing() || mVoiceView.getState() == VoiceViewLayout.State.STATE_STOP) {
                if (mVoiceView != null && mVoiceView.isNotificationStart()) {
                    hideNotification();
                }
            } else {
                if ((getUiPickerMode() || isFromShareVia) && !mIsFromWidget) {
                    if (mVoiceView.getState() == VoiceViewLayout.State.STATE_RECORD) {
                        mVoiceView.showToast(R.string.voice_recorded);
                        mVoiceView.handleRecordingStop(false);
                    } else {
                        mVoiceView.handleStopPlaying();
                    }
                } else {
                    // KillVoiceNotificationService is started once the binding connects. onDestroy
                    // unbinds the connection.
                    startService();
                    MemoApp.setShowNotificationEnabled(true);

                    if (mVoiceView.getState() == VoiceViewLayout.State.STATE_PLAY_PAUSE
                            || mVoiceView.getState() == VoiceViewLayout.State.STATE_RECORD_PAUSE) {
                        mVoiceView.showVoiceNotification(true);
                    }

                }
            }
        }

        if (mCoverManager != null && mStateListener != null) {
            mCoverManager.unregisterListener(mStateListener);
        }
        // Hides the keypad at once, with no delay as there is in onResume.
        keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // save shown tab to preferences
        SharedPreferences.Editor editor = mEditorSharedPref.edit();
        editor.putInt("", mAttachSheetCurrentTab);
        editor.commit();

        hideHomeUpIcon();
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
        // The image cache is flushed only for share-via or shared memos, and only when
        // Main.cacheCounter is zero.
        mContentCacheCounter.decrementAndGet();

        if ((isFromShareVia || mIsFromSharedMemo) && Main.cacheCounter.get() == 0) {
            HtmlImageSpan.flushCache();
        }
        if (mVoiceView != null && MemoApp.isShowNotificationEnabled()) {
            hideNotificationOnce();
        }
        // Unbinding a connection that is not bound throws IllegalArgumentException. The field is
        // cleared only when the unbind succeeds.
        if (mConnection != null) {
            try {
                getActivity().unbindService(mConnection);
                mConnection = null;
            } catch (IllegalArgumentException e) {
                Logger.e("MemoContentFragment", "onDestroy", e);
            }
        }
        VRUtils.isRecording = false;

        if (null != mVoiceRecorderProxy) {
            mVoiceRecorderProxy = null;
        }

        if (mVoiceView != null) {
            mVoiceView.releaseMediasession();
            mVoiceView.cleanUp();
        }

        if (mCurrentEditText != null && RichEditor.mIsClipboardRegistered) {
            mCurrentEditText.unregisterClipboard();
        }

        int fontLevel = Settings.Global.getInt(getContext().getContentResolver(),
                "font_size", 0);
        if (mInitialFontLevel != fontLevel) {
            fontscaleflag = true;
        }
        boolean btnBg = Utils.isShowBtnBg();
        if (mInitialBgButton != btnBg) {
            btnBgFlag = true;
        }

        // Everything below is skipped when the font size, button background setting, display
        // language or display country differs from the values recorded earlier. It is also skipped
        // when no language or country was recorded.
        if (!fontscaleflag && !btnBgFlag && mDisplayLanguage != null
                && mDisplayLanguage.equals(Locale.getDefault().getDisplayLanguage())
                && mDisplayCountry != null
                && mDisplayCountry.equals(Locale.getDefault().getDisplayCountry())) {
            // For a new memo being saved and closed, the auto-save toast appears at most once, and
            // only for a dirty session. Setting saveExistingMemoonCall keeps the second save block
            // below from running too.
            if (MemoApp.isCreateMemo()) {
                if (mIsSavingThenClose) {
                    Session ss = mFragmentAction.getSession();
                    if (!mIsSkipSaveToast) {
                        if (ss != null && ss.isDirty()) {
                            mIsAutoSave = true;
                            Utils.showToast(getActivity(), R.string.memo_saved_automatically);
                            mIsSkipSaveToast = true;
                        }
                    }
                    mIsNeedAddAnim = false;
                    saveExistingMemoonCall = true;
                    cancelOrSave();
                }
                MemoApp.setIsCreateMemo(false);
            }

            // Saves on destroy only for a dirty session in edit mode that was not already saved in
            // the new-memo branch above. In view mode it saves only when a task change asked for
            // it and the memo is not shared. The flag is cleared so that save happens once.
            if (!isDiscardingMemo) {
                if (!btnBgFlag
                        && mFragmentAction != null
                        && mFragmentAction.getSession() != null
                        && !saveExistingMemoonCall
                        && mFragmentAction.getSession().isDirty()
                        && mIsEditMode
                        ) {
                    if (!mIsSkipSaveToast) {
                        mIsAutoSave = true;
                        Utils.showToast(getActivity(), R.string.memo_saved_automatically);
                        mIsSkipSaveToast = true;
                    }
                    mIsNeedAddAnim = false;
                    saveExistingMemoonCall = true;
                    cancelOrSave();
                } else if (mNeedTaskChangeSave
                        && !mIsEditMode && mIsrequiredTosaveInviewMode && !mIsFromSharedMemo) {
                    saveExistingMemoonCall = true;
                    mNeedTaskChangeSave = false;
                    cancelOrSave();
                }
            }
        }
        registerScreenOnOffReceiver(false);
        registerPrintReceiver(false);

        if (mCoverManager != null && mStateListener != null) {
            mCoverManager.unregisterListener(mStateListener);
        }
        clearObjects();
        registerThemeChangeReceiver(false);
        registerUPSMChangeReceiver(false);
        if (Utils.IS_MULTIWINDOW_DEVICE && multiWindowActivity != null && !Utils.getEnableSplitMode()) {
            multiWindowActivity.setExitListener(null);
            multiWindowActivity.setStateChangeListener(null);
        }
        MemoDragListener.release();
        RichEditor.releaseToolBarView();
        super.onDestroy();
    }

    /**
     * Drops view, dialog and handler references on destroy. The attach sheet is removed with
     * commitAllowingStateLoss because state may already be saved. Removal errors are logged so the
     * view is still removed and the flags reset.
     */
    private void clearObjects() {
        Logger.d("MemoContentFragment", " clearObjects()");
        MemoLinkify.releaseObject();

        if (mIsAttachViewVisible) {
            if (mDecorView != null && mAttachView != null) {
                try {
                    if (getFragmentManager() != null) {
                        Fragment frag = getFragmentManager().findFragmentByTag("ATTACH_VIEW");
                        if (null != frag) {
                            getFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
                        }
                    }
                } catch (IllegalStateException ise) {
                    Logger.e("MemoContentFragment", "ATTACH_VIEW : " + ise);
                } catch (IllegalArgumentException iae) {
                    Logger.e("MemoContentFragment", "ATTACH_VIEW : " + iae);
                }
                mDecorView.removeView(mAttachView);
                mIsAttachViewVisible = false;
                if (mInsertButton != null) {
                    mInsertButton.setSelected(false);
                }
            }
            mAttachSheetFragment = null;
            mDecorView = null;
            mAttachView = null;
        }
        // Pending keypad messages are removed before the handler is dropped, so a queued show or
        // hide does not run after the views are cleared.
        if (keypadHandler != null) {
            removeKeypadShowCallbacks();
            keypadHandler = null;
        }
        removeMessageHandlerCallBacks();
        mMessageHandler = null;
        mAddRowHandler = null;
        mShowImageNotFoundHandler = null;
        mVoiceButton = null;
        mInsertButton = null;
        mTodoButton = null;

        if (mDeleteDialog != null) {
            mDeleteDialog = null;
        }
        if (mAlertDialog != null) {
            mAlertDialog = null;
        }
        if (mVoiceDeleteLayout != null) {
            mVoiceDeleteLayout = null;
        }
        if (mMainLayout != null) {
            mMainLayout = null;
        }
        // The category dialog is dismissed only while the fragment is resumed. In every case the
        // reference is dropped.
        if (mCategoryNamingDialog != null && mCategoryNamingDialog.isShowing() && isResumed()) {
            mCategoryNamingDialog.dismiss();
        }
        mCategoryNamingDialog = null;
        mProgress = null;
        mAddImagesTask = null;
        mAddVoiceTask = null;
        mScrollView = null;
        mContainerView = null;
        mCurrentEditText = null;
        mVoiceMainLayoutStub = null;
        mLongClickHandler = null;
        mLongPressed = null;
        mAttachSheetFragment = null;
    }

    /**
     * The receiver is created once and reused for both registering and unregistering. Registration
     * is skipped while the activity is finishing or destroyed. Registering first drops an earlier
     * registration, so resumes don't add up. An IllegalArgumentException from unregistering an
     * unregistered receiver is logged and ignored.
     */
    private void registerScreenOnOffReceiver(boolean doRegister) {
        Logger.d("MemoContentFragment", "registerScreenOnOffReceiver() doRegister:" + doRegister);
        if (mScreenOnOffReceiver == null) {
            mScreenOnOffReceiver = new ScreenReceiver();
        }
        if (doRegister) {
            IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            if (!getActivity().isFinishing() && !getActivity().isDestroyed()) {
                try {
                    getActivity().unregisterReceiver(mScreenOnOffReceiver);
                } catch (IllegalArgumentException e) {
                    Logger.d("MemoContentFragment", "registerScreenOnOffReceiver() not yet registered");
                }
                getActivity().registerReceiver(mScreenOnOffReceiver, screenFilter);
            }
        } else if (mScreenOnOffReceiver != null) {
            try {
                getActivity().unregisterReceiver(mScreenOnOffReceiver);
            } catch (IllegalArgumentException e) {
                Logger.e("MemoContentFragment", "registerScreenOnOffReceiver():", e);
            }
        }
    }

    private void saveScrollViewPosition() {
        if (mCurrentEditText != null && mCurrentEditText.getLayout() != null) {
            int currentVisableLineOffset = mCurrentEditText.getLayout().getLineForVertical(
                    mScrollView.getScrollY());
            mFirstVisableCharacterOffset = mCurrentEditText.getLayout().getLineStart(
                    currentVisableLineOffset);
        }
    }

    /**
     * Runs once: it removes the global layout listener first, then scrolls so the line holding the
     * saved character offset is at the top of the view.
     */
    private void restoreScrollViewPosition() {
        if (mScrollView != null) {
            mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGLobalLayoutListener);
            if (mCurrentEditText != null) {
                int visableLineOffset = mCurrentEditText.getLayout().getLineForOffset(
                        mFirstVisableCharacterOffset);
                int pixelOffset = mCurrentEditText.getLayout().getLineTop(visableLineOffset);
                mScrollView.scrollTo(0, pixelOffset);
            }
        }
    }

    /**
     * Defers updateInsertButton by 200 ms through a new Handler on the calling thread's looper.
     */
    public void updateVoiceButtonState() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateInsertButton();
            }
        }, 200);
    }

    /**
     * Each call unbinds the previous connection, then binds a new one.
     */
    private void startService() {
        if (mConnection != null) {
            try {
                getActivity().unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                Logger.e("MemoContentFragment", "startService", e);
            }
        }
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName className) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (getActivity() != null) {
                    ((KillVoiceNotificationService.KillBinder) service).service
                            .startService(new Intent(getActivity(), KillVoiceNotificationService.class));
                }
            }
        };
        // flag 1: bind with auto create
        getActivity().bindService(new Intent(getActivity(), KillVoiceNotificationService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Also clears the app-wide show-notification flag. hideNotificationOnce cancels the same id
     * but leaves that flag unchanged.
     */
    private void hideNotification() {
        MemoApp.setShowNotificationEnabled(false);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(VoiceViewLayout.MEMO_VOICE_NOTIFICATION_ID);
        }
    }

    private void hideNotificationOnce() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(VoiceViewLayout.MEMO_VOICE_NOTIFICATION_ID);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so repeated calls do not add duplicate items.
        menu.clear();
        inflater.inflate(R.menu.memo_content, menu);
        mMenu = menu;
            initToolbar();
        menu.findItem(R.id.mitem_done).setVisible(mIsEditMode);
        if (Features.isTablet()) {
            updateFavoriteIcon(mIsFavorite);
            toggleFavIconVisiblity(!mIsEditMode);
        }
        menu.findItem(R.id.mitem_delete).setVisible(!mIsEditMode);
        menu.findItem(R.id.mitem_share_via).setVisible(!mIsEditMode);
        // The ternary binds last: (edit mode || shared || Knox folder || easy mode) ? false :
        // isSamsungLauncher. So pin shows only when none of the four holds and the launcher check
        // passes.
        menu.findItem(R.id.mitem_pin).setVisible(
                mIsEditMode
                        || mIsFromSharedMemo
                        || (Utils.isKnoxMode() && Utils
                                .isKnoxFolderMode(getContext())) || mIsEasyMode ? false : Utils
                        .isSamsungLauncher(getContext()));
        // The && binds before ||, so this reads (session present && id == -1) || shared memo. A
        // shared memo hides delete even with no session.
        if (mFragmentAction.getSession() != null
                && mFragmentAction.getSession().getId() == -1
                || mIsFromSharedMemo) {
            menu.findItem(R.id.mitem_delete).setVisible(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (Features.isTablet()) {
            if (mToolbar != null) {
                // On tablets the toolbar's own menu is rebuilt, and the menu passed in is left as
                // it is.
                onPrepareViewOptionsMenu(mToolbar.getMenu());
            }
        } else {
            if (menu != null) {
                menu.findItem(R.id.mitem_share_via).setEnabled(true);
                menu.findItem(R.id.mitem_pin).setEnabled(true);
                if (Features.isTablet()) {
                    updateFavoriteIcon(mIsFavorite);
                    toggleFavIconVisiblity(!mIsEditMode);
                }
                if (Utils.isUPSM()) {
                    menu.findItem(R.id.mitem_pin).setVisible(false);
                } else {
                    menu.findItem(R.id.mitem_pin).setVisible(
                            mIsEditMode
                                    || mIsFromSharedMemo
                                    || (Utils.isKnoxMode() && Utils
                                            .isKnoxFolderMode(getContext()))
                                    || mIsEasyMode ? false : Utils
                                    .isSamsungLauncher(getContext()));
                }
                if (mFragmentAction.getSession() != null
                        && mFragmentAction.getSession().getId() == -1
                        || mIsFromSharedMemo) {
                    menu.findItem(R.id.mitem_delete).setVisible(false);
                }
            }
        }
    }

    /**
     * This clears the given menu and inflates into the toolbar menu. It is called with
     * mToolbar.getMenu(), so both are the same menu.
     */
    public void onPrepareViewOptionsMenu(Menu menu) {
        menu.clear();

        mToolbar.inflateMenu(R.menu.memo_content);
        mMenu = menu;
            initToolbar();
        menu.findItem(R.id.mitem_done).setVisible(mIsEditMode);
        if (Features.isTablet()) {
            updateFavoriteIcon(mIsFavorite);
            toggleFavIconVisiblity(!mIsEditMode);
        }
        menu.findItem(R.id.mitem_delete).setVisible(!mIsEditMode);
        menu.findItem(R.id.mitem_share_via).setVisible(!mIsEditMode);
        // In edit mode the ternary below hides pin anyway, so power saving mode only needs
        // handling in view mode.
        if (!mIsEditMode && Utils.isUPSM()) {
            menu.findItem(R.id.mitem_pin).setVisible(false);
        } else {
            menu.findItem(R.id.mitem_pin).setVisible(
                    mIsEditMode
                            || mIsFromSharedMemo
                            || (Utils.isKnoxMode() && Utils
                                    .isKnoxFolderMode(getContext()))
                            || mIsEasyMode ? false : Utils
                            .isSamsungLauncher(getContext()));
        }
        if (mFragmentAction.getSession() != null
                && mFragmentAction.getSession().getId() == -1
                || mIsFromSharedMemo) {
            menu.findItem(R.id.mitem_delete).setVisible(false);
        }
    }

    /**
     * The star lives in the activity layout, not in this fragment's view, so a missing view is
     * skipped. getActivity() must be non-null. The click listener is replaced on every call.
     */
    void updateFavoriteIcon(boolean isFav) {
        if (!getActivity().isFinishing()) {
            ImageView favicon = (ImageView) getActivity().findViewById(
                    R.id.memo_content_favorite);
            if (favicon != null) {
                if (isFav) {
                    favicon.setImageResource(R.drawable.attach_ic_list_star_on);
                    favicon.setContentDescription(getResources().getString(R.string.category_favorite) + " " + getResources().getString(R.string.task_selected));
                } else {
                    favicon.setImageResource(R.drawable.attach_ic_list_star_off);
                    favicon.setContentDescription(getResources().getString(R.string.category_favorite) + " " + getResources().getString(R.string.task_not_selected));
                }
                favicon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        // The global flag is toggled, not set, so two taps on the star return it
                        // to its old value. saveFavoriteMemo only notifies the session while it is
                        // true.
                        Utils.isFavoriteChanged= ! Utils.isFavoriteChanged;
                        setFavoirteMemo(null);
                        Utils.insertLog("M006", "Favourites icon check", 0);
                    }
                });
            }
        }
    }

    void toggleFavIconVisiblity(boolean isVisible) {
        if (!getActivity().isFinishing()) {
            ImageView favicon = (ImageView) getActivity().findViewById(
                    R.id.memo_content_favorite);
            if (favicon != null) {
                if (isVisible) {
                    favicon.setVisibility(View.VISIBLE);
                } else {
                    favicon.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Activity activity = getActivity();
        switch (item.getItemId()) {
        case android.R.id.home:
            try {
                // isBackViwer is set before onBackPressed so back handling can tell the toolbar's
                // home button from the hardware key. An IllegalStateException from the back press
                // is only logged.
                if (getActivity() != null) {
                    this.isBackViwer = true;
                    getActivity().onBackPressed();
                }
            } catch (IllegalStateException e) {
                Logger.e("MemoContentFragment", "IllegalStateException :" + e);
            }
            break;

        case R.id.mitem_done: {
            long l = System.currentTimeMillis();
            // Taps closer than 500 ms to the previous one are ignored. The timestamp below is
            // refreshed on every tap, even an ignored one, so tapping at least every 500 ms keeps
            // each tap from being accepted.
            if (l - this.mLastMemoOpenClickTime > TOUCH_TIME_MENU_ITEM) {
                this.requiredToResoreLastmemo = true;
                if (this.isFromShareVia
                        && Utils.isMemoPinned(getActivity())
                        && getActivity().isTaskRoot()) {
                    Toast.makeText(getActivity(), R.string.app_pinned_message,
                            Toast.LENGTH_SHORT).show();
                    // This break leaves the switch before the timestamp update below, so a blocked
                    // tap does not restart the 500 ms window.
                    break;
                }
                this.mIsSaveButtonPressed = true;
                if (this.mIsAttachViewVisible) {
                    hideAttachedFragment(false, false);
                }
                this.mIsSkipSaveToast = true;
                if ((this.mVoiceView != null) && (this.mCurrentVoiceInfo != null)
                        && (this.mCurrentVoiceInfo.mUri != null)) {
                    this.mVoiceView.save();
                }
                // Posts HIDE_KEYBOARD to the keypad handler, with a 300 ms delay unless the
                // Features check gives 0, then saves without waiting for it.
                if (this.keypadHandler != null) {
                    long ms;
                    if (Features.isNovelInProduction()) {
                        ms = 0L;
                    } else {
                        ms = 300L;
                    }

                    this.keypadHandler.sendEmptyMessageDelayed(HIDE_KEYBOARD, ms);
                }
                saveCurrentContent(false);
                this.mIsSavingThenClose = false;
            }
            this.mLastMemoOpenClickTime = System.currentTimeMillis();
            break;
        }
        case R.id.mitem_delete:
            // The same HIDE_KEYBOARD is posted before the popup, as on the other close paths.
            if (null != keypadHandler) {
                keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
            }
            showDeletePopup();
            break;

        case R.id.mitem_share_via:
            share();
            break;

        case R.id.mitem_pin:
            // doInBackground does nothing. All the preference and broadcast work runs on the UI
            // thread in onPostExecute, with the context taken in onPreExecute.
            AsyncTask<Void, Void, Void> updateWidgetTask = new AsyncTask<Void, Void, Void>() {
                Context mContext;
                SharedPreferences widgetPref;

                @Override
                protected void onPreExecute() {
                    mContext = getActivity();
                    widgetPref = mContext.getSharedPreferences("widgetPref",
                            Context.MODE_PRIVATE);
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... arg0) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    SharedPreferences.Editor editor = widgetPref.edit();
                    // pinIDs is a comma list kept in step with pinCount. The first pin stores the
                    // id alone and later pins append it. For example, pinning ids 5 then 9 gives
                    // pinCount 2 and "5,9".
                    int pinCount = widgetPref.getInt("pinCount", 0);
                    pinCount++;
                    editor.putInt("pinCount", pinCount);
                    if ((mFragmentAction.getSession() != null)
                            && (pinCount == 1)) {
                        editor.putString(
                                "pinIDs",
                                String.valueOf(mFragmentAction.getSession()
                                        .getId()));
                    } else {
                        String pinIDs = widgetPref
                                .getString("pinIDs", "");
                        pinIDs = pinIDs + "," + mFragmentAction.getSession().getId();
                        editor.putString("pinIDs", pinIDs);
                    }
                    editor.commit();

                    AppWidgetManager appWidgetManager = AppWidgetManager
                            .getInstance(mContext);
                    Intent intent = new Intent();
                    // Asks the launcher to place a memo widget for this provider, with the spans
                    // below. The toast is shown whatever the launcher does.
                    intent.setAction("com.sec.android.launcher.action.BIND_WIDGET");
                    intent.putExtra(
                            "componentName",
                            "com.samsung.android.app.memo/com.samsung.android.app.memo.control.ui.widget.MemoWidgetProvider");

                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    WindowManager wm = (WindowManager) mContext
                            .getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getMetrics(displaymetrics);
                    Logger.d("widget", "width pixel : " + displaymetrics.widthPixels);
                    // The widget width is fixed at 5 cells. The display metrics above are only
                    // logged and never change the span.
                    intent.putExtra("spanX", 5);

                    // height calculation
                    int spanY = Features.isTablet() ? 2 : 1;
                    intent.putExtra("spanY", spanY);
                    mContext.sendBroadcast(intent);
                    Toast.makeText(mContext, R.string.pin_toast,
                            Toast.LENGTH_LONG).show();
                    super.onPostExecute(result);
                }
            };
            updateWidgetTask.execute();
            break;

        default:
            break;
        }
        return false;
    }

	public void share() {
        // mActivity is refreshed on each call. Sharing stops if the activity is gone or finishing.
        mActivity = getActivity();
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        // Playback is stopped in view mode before sharing, while the voice item is still playing.
        if (!mIsEditMode && null != this.mVoiceView && VoiceViewLayout.State.STATE_PLAY == this.mVoiceView.getState()) {
            this.mVoiceView.handleStopPlaying();
        } 
        
        if (mIsrequiredTosaveInviewMode && !mIsFromSharedMemo) {
            saveCurrentContent(true);
        }
        prepareSaveData();

        MemoShare memoShare = new MemoShare(mActivity);
        memoShare.setText(HtmlUtil.getPlainTextFromHTML(mHtmlContent
                .toString(), mActivity.getApplicationContext(), null, -1));
        memoShare.setHtmlText(mHtmlContent.toString());
        // Attachments, voice, chooser title and subject are only added when the session id is -1.
        if (mFragmentAction.getSession() != null
                && mFragmentAction.getSession().getId() == -1) {
            memoShare.setImageAttachmentList(getAttachmentList());
            if (mCurrentVoiceInfo != null) {
                memoShare.setVoiceAttachment(mCurrentVoiceInfo.mUri);
            }
            memoShare.setTitle(mActivity.getText(R.string.share_via).toString());
            memoShare.setSubject(mTitle.getText().toString());
        }
        
        // Under low memory only a toast appears and nothing is shared. The log entry below is
        // still written.
        if (Utils.checkLowMemory()) {
            Utils.showToast(mActivity, R.string.ss_unable_to_create_memo_not_enough_memory);
        } else {
            // getSession() is dereferenced without a null check here, so sharing needs a session.
            MemoShare.MemoShareTask memoShareTask = memoShare.new MemoShareTask(mActivity, mFragmentAction.getSession().getId());
            memoShareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
            Utils.PRINT_CLICK_FROM = 2;
        }
        Utils.insertLog("M003", "Detail View", 0);
    }

    private String getText(long id) {
        String content = "";
        try {
            // The id is narrowed to int. On a lookup failure content stays "" and is still passed
            // to the HTML conversion.
            content = (MemoDataHandler.getContent(getActivity(), (int) id));
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.d("MemoContentFragment", "getText", e);
        }
        return HtmlUtil.getPlainTextFromHTML(content, getActivity(), null, -1);
    }

    private void showDeletePopup() {
        if (getActivity() != null) {
            // One dialog instance is reused. Its message, buttons and listeners are set again on
            // every call, so each show uses fresh handlers.
            if (mDeleteDialog == null) {
                AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
                mDeleteDialog = ab.create();
            }

            String text = getResources().getString(R.string.delete_popup_msg);
            mDeleteDialog.setMessage(text);

            mDeleteDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    getResources().getString(R.string.delete),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // When opened from a widget and the app is pinned as the task root,
                            // deleting is refused with a toast.
                            if ((mIsFromWidget)
                                    && (Utils.isMemoPinned(getActivity()))
                                    && (getActivity().isTaskRoot())) {
                                Toast.makeText(getActivity(),
                                        R.string.app_pinned_message,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // mIsDeleted is set before the delete runs, so code reached from
                                // deletingCurrentContent already sees it.
                                mIsDeleted = true;
                                deletingCurrentContent();
                                sendUpdateAllWidgetBroadcastEvent();
                            }

                        }
                    });
            mDeleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    getResources().getString(R.string.cancel_full),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            mDeleteDialog
                    .setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            // Static, so the state is shared by every instance of this fragment
                            // while the dialog is up.
                            mIsDeleteDialogShowing = true;

                        }
                    });
            mDeleteDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mIsDeleteDialogShowing = false;
                        }
                    });
            mDeleteDialog.show();
        }
    }

    /**
     * mIsFavorite is a Boolean and must be non-null here, because negating it unboxes it. In view
     * mode the flag set below makes share() save before sharing.
     */
    void setFavoirteMemo(MenuItem item) {
        if (mIsEditMode) {
            mIsrequiredTosaveInviewMode = false;
        } else {
            mIsrequiredTosaveInviewMode = true;
        }
        mIsFavorite = !mIsFavorite;
        if (Features.isTablet()) {
            updateFavoriteIcon(mIsFavorite);
            toggleFavIconVisiblity(mIsEditMode ? false : true);
        }
        saveFavoriteMemo();
    }

    void saveFavoriteMemo() {
        MemoDataHandler dataHandler = new MemoDataHandler();
        try {
            ArrayList<Integer> mIDsFavoriteMemo = new ArrayList<Integer>();
            mIDsFavoriteMemo.add((int) mFragmentAction.getSession().getId());
            // mIsFavorite was already flipped by the caller, so this passes the value from before
            // the toggle.
            dataHandler.favoriteMemos(getActivity(), mIDsFavoriteMemo,
                    !mIsFavorite);
            if (Utils.isFavoriteChanged) {
                mFragmentAction.getSession().favStateChanged();
            }
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            e.printStackTrace();
        }
    }

    public void showDiscardDialog() {
        // getActivity() and getResources() are used below, so nothing runs once the fragment is
        // detached.
        if (!isAdded()) {
            return;
        }
        if ((this.isFromShareVia) && (Utils.isMemoPinned(getActivity()))
                && (getActivity().isTaskRoot())) {
            Toast
                    .makeText(getActivity(), R.string.app_pinned_message,
                            Toast.LENGTH_SHORT).show();
            return;
        }
        // The session is filled from the editor before isDirty() is asked, so the check reflects
        // the current title, body and drawing state.
        prepareSaveData();
        Session ss = this.mFragmentAction.getSession();
        if (ss == null) {
            return;
        }
        ss.setTitle(this.mTitle.getText().toString());

        ss.setContent(this.mHtmlContent.toString());
        ss.setXmlContent(this.mXmlContent);

        ss.setDrawingEdited(this.isNeedThumbnailCreation);

        // Cleared so a save from this dialog shows its toast. The done button sets it true
        // instead.
        this.mIsSkipSaveToast = false;
        // With nothing changed, the editor closes at once without asking, the same way the discard
        // button does.
        if (!ss.isDirty()) {
            this.mIsEditMode = false;
            dismissAttachSheetOnClose();
            if (this.keypadHandler != null) {
                this.keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
            }
            cancelCurrentContent(false);
            this.mIsSavingThenClose = false;

            if ((this.updateCurrentMemoListner != null)
                    && (!isMultiWindowAndNotScaleWindow())) {
                this.updateCurrentMemoListner.onEvent();
            }
            return;
        }
        if ((this.mAlertDialog == null) && (getActivity() != null)) {
            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
            this.mAlertDialog = ab.create();
        }

        String text = getResources().getString(R.string.memo_will_discard);
        this.mAlertDialog.setMessage(text);

        // Cancel only resets the two flags. The dialog closes and the memo stays open with its
        // edits.
        this.mAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                getResources().getString(R.string.cancel_full),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MemoContentFragment.this.mIsSkipSaveToast = false;
                        MemoContentFragment.this.mIsDiscardBackPressed = false;
                    }
                });

        this.mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getResources().getString(R.string.save),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if ((MemoContentFragment.this.mVoiceView != null)
                                && (MemoContentFragment.this.mCurrentVoiceInfo != null)
                                && (MemoContentFragment.this.mCurrentVoiceInfo.mUri != null)) {
                            MemoContentFragment.this.mVoiceView.save();
                        }
                        MemoContentFragment.this.dismissAttachSheetOnClose();
                        if (MemoContentFragment.this.keypadHandler != null) {
                            MemoContentFragment.this.keypadHandler
                                    .sendEmptyMessage(HIDE_KEYBOARD);
                        }
                        MemoContentFragment.this.saveCurrentContent(false);
                        MemoContentFragment.this.mIsSavingThenClose = false;
                    }
                });
        // Discard marks isDiscardingMemo before cancelling, so later handling can tell a discard
        // from a save.
        this.mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getResources().getString(R.string.discard_close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MemoContentFragment.this.isDiscardingMemo = true;
                        MemoContentFragment.this.dismissAttachSheetOnClose();
                        if (MemoContentFragment.this.keypadHandler != null) {
                            MemoContentFragment.this.keypadHandler
                                    .sendEmptyMessage(HIDE_KEYBOARD);
                        }
                        MemoContentFragment.this.cancelCurrentContent(false);
                        // A discarded memo must not trigger the list's new item animation.
                        MemoListFragment.RUN_NEW_ITEM_ADD_ANIMATION = false;
                        MemoContentFragment.this.mIsSavingThenClose = false;

                        // Refresh the memo list when not in multi window mode.
                        if ((MemoContentFragment.this.updateCurrentMemoListner != null)
                                && (!isMultiwindow())) {
                            MemoContentFragment.this.updateCurrentMemoListner
                                    .onEvent();
                        }
                    }
                });

        this.mAlertDialog
                .setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        // AlertDialog only creates its buttons when shown, so the accessibility
                        // labels can be set here but not before show().
                        if (MemoContentFragment.this.mAlertDialog != null) {
                            Button btnCancel = MemoContentFragment.this.mAlertDialog
                                    .getButton(AlertDialog.BUTTON_NEUTRAL);
                            Button btnSave = MemoContentFragment.this.mAlertDialog
                                    .getButton(AlertDialog.BUTTON_POSITIVE);
                            btnCancel.setContentDescription(MemoContentFragment.this.getResources().getString(R.string.cancel_tts));
                            btnSave.setContentDescription(MemoContentFragment.this.getResources().getString(R.string.save));
                        }
                    }
                });
        this.mAlertDialog.show();
    }

    public void dismissAttachSheetOnClose() {
        // Closes the attach sheet only when the insert button is selected, and the sheet is either
        // on a tablet in non-full mode or in multi window in portrait.
        if ((this.mInsertButton != null) && (this.mInsertButton.isSelected())
                && (this.mAttachSheetFragment != null) &&
                (((Features.isTablet()) && (!this.mAttachSheetFragment
                        .isFullMode())) || ((isMultiwindow()) && (!Utils.isLandscapeMode(getActivity()))))) {
            hideAttachedFragment(false, false);
        }
    }

    public boolean isPreventKeypadShow() {
        return this.mPreventKeypadShow;
    }

    public void setPreventKeypadShow(boolean preventKeypadShow) {
        this.mPreventKeypadShow = preventKeypadShow;
    }

    private void onClick_btn_insert() {
        if (this.mInsertButton != null) {

            if (this.mCurrentEditText != null) {
                // Collapses any selection to its end before the attach sheet takes focus.
                int selectionEnd = this.mCurrentEditText.getSelectionEnd();
                this.mCurrentEditText.setSelection(selectionEnd);
            }

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm.getInputMethodWindowVisibleHeight() > 0) {
                mIskeyPadShown = true;
            } else {
                mIskeyPadShown = false;
            }

            setPreventKeypadShow(true);

            // The sheet opens only if the editor is below its image limit and the sheet is not
            // already visible.
            if ((this.mCurrentEditText == null || !this.mCurrentEditText.isImageMaximum()) && !mIsAttachViewVisible) {
                mIsAttachViewClosing = false;

                // On a mobile keyboard the keypad is not hidden (HIDE_KEYBOARD) and is treated as not
                // shown.
                if ((this.keypadHandler != null) && !mIsMobileKeyboard) {
                    this.keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
                }

                if (mIsMobileKeyboard) {
                    mIskeyPadShown = false;
                }

                this.mInsertButton.setSelected(true);
                // The editor needs scrolling only when no keypad was up to keep the caret in view.
                mIsNeedEditorScroll = (mIskeyPadShown) ? false : true;

                if (checkPermission(Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION, Utils.REQUEST_STORAGE_CAMERA)) {
                    showAttachedFragment(false);
                }
            }
        }
    }

    private void onClick_btn_voice() {
        isCheckedVoiceRecorderBase();

        // Closing the voice panel brings the keypad back (SHOW_KEYBOARD) after DELAY_SHOW_KEYBOARD. Opening it is
        // deferred 100 ms.
        if (this.mIsVoiceLayoutVisible) {
            setVoiceLayoutInvisible();
            this.keypadHandler.sendEmptyMessageDelayed(SHOW_KEYBOARD, DELAY_SHOW_KEYBOARD);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRecordingPlay();
                }
            }, 100);
            Utils.insertLog("M010", "", 0);
        }
    }

    private void onClick_btn_draw() {
        if (this.mCurrentEditText == null || !this.mCurrentEditText.isImageMaximum()) {
            setPreventKeypadShow(true);
            long currentTime = System.currentTimeMillis();
            // ignore clicks that follow too shortly
            if (currentTime - lastDrawClick > 500L) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (MemoContentFragment.this.keypadHandler != null) {
                            MemoContentFragment.this.keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
                        }
                        if (isAdded()) {
                            launchDrawingActivity();
                        }
                    }
                }, 100);
            }
            // The stamp moves even when the click is dropped, as in onClick.
            lastDrawClick = currentTime;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (Utils.verifyPermissions(grantResults)) {
            switch (requestCode) {
            // Request codes match the toolbar handlers: REQUEST_AUDIO is voice, REQUEST_STORAGE_CAMERA
            // is insert and REQUEST_STORAGE_DRAW is draw. A grant replays the click that asked for it.
            case Utils.REQUEST_AUDIO:
                onClick_btn_voice();
                break;
            case Utils.REQUEST_STORAGE_CAMERA:
                isFromPermissionRequest = true;
                onClick_btn_insert();
                break;
            case Utils.REQUEST_STORAGE_DRAW:
                isFromPermissionRequest = true;
                onClick_btn_draw();
                break;
            case Utils.REQUEST_HTML_PASTE:
                if (this.mCurrentEditText != null) {
                    this.mCurrentEditText.pasteHtml();
                }
                break;

            default:
                break;
            }
        } else {
            // On denial, each permission group whose rationale is no longer offered gets a flag in
            // "Permission_state". That flag is what lets checkPermission send the user to settings
            // next time.
            SharedPreferences permission_state = getContext().getSharedPreferences("Permission_state", Context.MODE_PRIVATE);
            SharedPreferences.Editor permission_editor = permission_state.edit();
            switch (requestCode) {
            case Utils.REQUEST_AUDIO:
                if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    permission_editor.putBoolean(Utils.getPermissionGroupName(getActivity(),
                            Utils.EDIT_TOOLBAR_VOICE_BTN_PERMISSION[0]), true);
                    permission_editor.commit();
                }
                break;
            case Utils.REQUEST_STORAGE_CAMERA:
                // If none of the three image permissions offers a rationale, all three groups are
                // flagged. Otherwise only the ones still denied and
                // without rationale are flagged, so one group that can still be asked does not
                // block the others.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                        !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) &&
                        !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE) ) {
                    permission_editor.putBoolean(Utils.getPermissionGroupName(getActivity(),
                            Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION[0]), true);
                    permission_editor.putBoolean(Utils.getPermissionGroupName(getActivity(),
                            Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION[1]), true);
                    permission_editor.putBoolean(Utils.getPermissionGroupName(getActivity(),
                            Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION[2]), true);
                    permission_editor.commit();
                } else {
                    if (getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED &&
                            !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        permission_editor.putBoolean(Utils.getPermissionGroupName(getActivity(),
                                Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION[0]), true);
                        permission_editor.commit();
                    }
                    if (getContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED &&
                            !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        permission_editor.putBoolean(Utils.getPermissionGroupName(getActivity(),
                                Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION[1]), true);
                        permission_editor.commit();
                    }
                    if (getContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED &&
                            !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                        permission_editor.putBoolean(Utils.getPermissionGroupName(getActivity(),
                                Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION[2]), true);
                        permission_editor.commit();
                    }
                }
                break;
            case Utils.REQUEST_STORAGE_DRAW:
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // This writes its flag under the group name of the permission string itself,
                    // not of an entry from a toolbar permission array.
                    permission_editor.putBoolean(Utils.getPermissionGroupName(getActivity(),
                            Manifest.permission.READ_EXTERNAL_STORAGE), true);
                    permission_editor.commit();
                }
                break;
            // Paste runs whether or not the permission was granted.
            case Utils.REQUEST_HTML_PASTE:
                if (this.mCurrentEditText != null) {
                    this.mCurrentEditText.pasteHtml();
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Returns true only when none of the given permissions is missing (an empty list counts as
     * granted). Otherwise it returns false and either asks the system for them or shows the
     * settings dialog. The caller then resumes from onRequestPermissionsResult with the same
     * request code.
     */
    public boolean checkPermission(String[] permissions, int requestCode) {
        boolean result = false;

        ArrayList<String> mNeedPermissions = Utils.checkNeedPermissions(getActivity(), permissions);
        if (mNeedPermissions.size() == 0) {
            result = true;
        } else {
            SharedPreferences permission_state = getContext().getSharedPreferences("Permission_state", Context.MODE_PRIVATE);
            int prev_permission = 0;
            for (String permission : mNeedPermissions) {
                // A permission counts as lost for good when no rationale would be shown and the
                // "Permission_state" preferences hold the flag recorded on an earlier denial, or
                // when policy has revoked it.
                if ((!shouldShowRequestPermissionRationale(permission)
                    && permission_state.getBoolean(Utils.getPermissionGroupName(getActivity(), permission), false))
                    || getActivity().getPackageManager().isPermissionRevokedByPolicy(permission, "com.samsung.android.app.memo")) {
                    prev_permission++;
                }
            }

            // every missing permission was denied for good: send the user to the settings
            if (prev_permission == mNeedPermissions.size()) {
                mPermissionDialogWrapper = Utils.showGoToPermissionDialog(getActivity(), requestCode, permissions);
            } else {
                requestPermissions(permissions, requestCode);
            }
        }
        return result;
    }

    /**
     * handle click event for the toolbar buttons (category, todo, insert, draw, voice).
     */
    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();

        // ignore clicks that follow too shortly
        if (currentTime - lastClick > 500L) {
            switch (v.getId()) {
            case R.id.btn_insert:
                long currentTime1 = System.currentTimeMillis();
                // The insert button has its own 600 ms window on top of the 500 ms one. A tap
                // while the attach sheet is visible only closes it.
                if (currentTime1 - lastInsertClick > 600L) {
                    if (mIsAttachViewVisible) {
                        hideAttachedFragment(false, true);
                        lastInsertClick = currentTime1;
                        return;
                    }

                    if (this.mTitle != null) {
                        this.mWasTitleFocused = this.mTitle.isFocused();
                    }

                    // checkPermission runs again inside onClick_btn_insert before the sheet opens,
                    // so the sheet opens only after both checks pass.
                    if (checkPermission(Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION, Utils.REQUEST_STORAGE_CAMERA)) {
                        onClick_btn_insert();
                    }
                }
                lastInsertClick = currentTime1;
                break;
            case R.id.btn_draw:
                if (mIsAttachViewVisible) {
                    hideAttachedFragment(false, false);
                }
                if (checkPermission(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, Utils.REQUEST_STORAGE_DRAW)) {
                    onClick_btn_draw();
                }
                break;
            case R.id.btn_voice:
                lastInsertClick = System.currentTimeMillis();
                if (mIsAttachViewVisible) {
                    hideAttachedFragment(false, false);
                }

                if (checkPermission(Utils.EDIT_TOOLBAR_VOICE_BTN_PERMISSION, Utils.REQUEST_AUDIO)) {
                    onClick_btn_voice();
                }
                break;
            case R.id.btn_category:
                lastInsertClick = System.currentTimeMillis();
                if (mIsAttachViewVisible) {
                    hideAttachedFragment(false, false);
                }
                Utils.insertLog("M007", "", 0);
                Utils.insertLog("M008", "", 0);
                this.keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
                long currentCategoryTime = System.currentTimeMillis();
                if (currentCategoryTime - lastCategoryClick > minCategoryClickDiff) {
                    // Only non-deleted categories are counted. With none, the naming dialog comes
                    // first and the chooser then opens with isFirstCategory set. A null cursor
                    // falls through to the plain chooser.
                    Cursor cur = getActivity().getContentResolver().query(MemoContract.BASE_URI_CATEGORY,
                            null,
                            "isDeleted IS 0",
                            null,
                            null);
                    if (cur != null && cur.getCount() == 0) {
                        // This avoids stacking a second naming dialog over one already showing.
                        if (mCategoryNamingDialog == null || !mCategoryNamingDialog.isShowing()) {
                            mCategoryNamingDialog = (CategoryNamingDialog)CategoryNamingDialog.newInstance(null, null);
                            mCategoryNamingDialog.setOnDialogResultListener(new CategoryNamingDialog.OnDialogResultListener() {

                                @Override
                                public void onPositiveBtnClick(String uuid, String category) {
                                    mFragmentAction.getSession().setCategoryUUID(uuid);
                                    startCategoryChooserActivity(true);
                                    Utils.insertLog("M005", "In Create Memo", 0);
                                }
                            });
                            mCategoryNamingDialog.show(getActivity().getFragmentManager(), "dialog");
                        }
                    } else {
                        startCategoryChooserActivity(false);
                    }
                    if (cur != null) {
                        cur.close();
                    }
                }
                lastCategoryClick = currentCategoryTime;
                break;
            case R.id.btn_todo:
                lastInsertClick = System.currentTimeMillis();
                if (mIsAttachViewVisible) {
                    hideAttachedFragment(false, false);
                }
                if (!this.mIsCheckedInserted) {
                    Utils.insertLog("M012", "", 0);
                }

                final long currentTouchTime = System.currentTimeMillis();
                if (currentTouchTime - mLastMemoTodoClickTime > TOUCH_TIME_TODO_ITEM) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handleTodoButton();
                        }
                    }, 300L);
                }
                this.mLastMemoTodoClickTime = System.currentTimeMillis();
                break;
            default:
                Logger.d("MemoContentFragment", "onClick() unknown: " + v);
                Toast.makeText(getActivity(), "not implemeted yet", Toast.LENGTH_SHORT).show();
                break;
            }
        }
        // This is updated even when the click was ignored, so a steady burst keeps being dropped.
        // With taps at 0, 400 and 800 ms, only the first runs, because each later tap is under 500
        // ms after the previous one.
        lastClick = currentTime;

    }

    void launchDrawingActivity() {
        if (getActivity() == null || !getActivity().isFinishing()) {
            String action = "android.intent.memo.draw";
            Intent intent = new Intent(action);

            // A new drawing uses ACTIVITY_REQUEST_MEMO_DRAW and an existing one ACTIVITY_REQUEST_MEMO_DRAW_EDIT, so the two results
            // can be told apart.
            startActivityForResult(intent, ACTIVITY_REQUEST_MEMO_DRAW);
        }
    }

    void launchDrawingActivity(Uri contentUri) {
        if (getActivity() == null || !getActivity().isFinishing()) {
            String action = "android.intent.memo.draw";
            Intent intent = new Intent(action);
            intent.putExtra("DrawActivity_drawingURI", contentUri.toString());
            startActivityForResult(intent, ACTIVITY_REQUEST_MEMO_DRAW_EDIT);
        }
    }

    public void startCategoryChooserActivity(boolean isFirstCategory) {
        // Does nothing unless an action interface, its session and an activity are all present.
        if (mFragmentAction != null && mFragmentAction.getSession() != null && getActivity() != null) {
            Intent intent = new Intent().setClass(getActivity(), CategoryChooserActivity.class);

            intent.putExtra("MemoContentFragment_categoryUUID", mFragmentAction.getSession().getCategoryUUID());
            // The chooser gets the current category UUID so it can preselect it. The result
            // arrives under ACTIVITY_REQUEST_CHOOSE_CATEGORY.
            intent.putExtra("MemoListFragment_category_chooser_type", MemoListFragment.CATEGORY_CHOOSER_SELECT);
            intent.putExtra("MemoContentFragmentisFirstCategory", isFirstCategory);
            startActivityForResult(intent, ACTIVITY_REQUEST_CHOOSE_CATEGORY);
        }
    }

    private void setRecordingPlay() {
        try {
            if (mCurrentEditText != null) {
                mCurrentEditText.requestLayout();
            }
            // The stub is inflated at most once. A ViewStub cannot be inflated a second time, so
            // later calls reuse mMainLayout.
            if (mStubInflate == false) {
                mMainLayout = (FrameLayout) mVoiceMainLayoutStub.inflate();
                mStubInflate = true;

                mVoiceDeleteLayout = (LinearLayout) v.findViewById(R.id.edit_voice_delete_layout);

                mVoiceDeleteLayout.setVisibility(mIsEditMode ? View.VISIBLE : View.GONE);

            }

            mNotificationManager = (NotificationManager) getActivity()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // On first creation the panel's visibility is toggled. Afterwards a visible panel with
            // no recorder is hidden, and otherwise an existing recorder gets its controls rebuilt
            // and the panel is shown.
            if (mVoiceView == null) {
                checkVoiceRecord();

                // The existing-recording layout is used only when the session has a voice file and
                // its info is set.
                if (mIsMemohasVoicedata && mCurrentVoiceInfo != null) {
                    makeVoiceControlLayout();
                } else {
                    makeNewVoiceControl();
                }

                if (mMainLayout.getVisibility() == View.VISIBLE) {
                    mMainLayout.setVisibility(View.GONE);
                    mIsVoiceLayoutVisible = false;
                } else {
                    mMainLayout.setVisibility(View.VISIBLE);
                    mIsVoiceLayoutVisible = true;
                }
            } else if ((mMainLayout.getVisibility() == View.VISIBLE) && mVoiceRecorderProxy == null) {
                mMainLayout.setVisibility(View.GONE);
                mIsVoiceLayoutVisible = false;
            } else {
                if ( mVoiceRecorderProxy != null) {
                    checkVoiceRecord();
                    makeVoiceControlLayout();

                    mMainLayout.setVisibility(View.VISIBLE);
                    mIsVoiceLayoutVisible = true;
                }
            }

            // Media session and focus are refreshed on every call, whichever branch ran.
            if (mVoiceView != null) {
                mVoiceView.registerMediaSession();
                mVoiceView.updateRequestFocus();
            }

            mVoiceDeleteLayout.setVisibility( mIsEditMode ? View.VISIBLE : View.GONE);
        } catch (NullPointerException e) {
            Logger.d("MemoContentFragment", "setRecordingPlay" + e);
        }
    }

    private void setVoiceLayoutInvisible() {
        if (mStubInflate == false) {
            mMainLayout = (FrameLayout) mVoiceMainLayoutStub.inflate();
            mStubInflate = true;
        }

        if (mMainLayout.getVisibility() == View.VISIBLE) {
            mMainLayout.setVisibility(View.GONE);
            mIsVoiceLayoutVisible = false;
        }
    }

    private void makeNewVoiceControl() {
        mVoiceView = new VoiceViewLayout(getActivity(), mVoiceRecorderProxy, mCurrentVoiceInfo, mMainLayout, true,
                mMessageHandler, mNotificationManager);
    }

    private void makeVoiceControlLayout() {
        if (mVoiceView == null) {
            if (mIsMemohasVoicedata && mCurrentVoiceInfo != null) {
                mVoiceView = new VoiceViewLayout(getActivity(), mVoiceRecorderProxy, mCurrentVoiceInfo, mMainLayout,
                        false, true, mMessageHandler, mNotificationManager);
            } else {
                mVoiceView = new VoiceViewLayout(getActivity(), mVoiceRecorderProxy, mCurrentVoiceInfo, mMainLayout,
                        false, mMessageHandler, mNotificationManager);
            }
        } else {
            // An existing view is updated in place instead of being rebuilt, and gets the current
            // handler.
            mVoiceView.setDioVoiceViewStatus(getActivity(), mVoiceRecorderProxy, mCurrentVoiceInfo, mMainLayout);
            mVoiceView.setContentHandler(mMessageHandler);
        }
    }

    private void checkVoiceRecord() {
        Session ss = mFragmentAction.getSession();
        String mVoiceId = ss.getVrFileUUID();

        if (mVoiceId != null && !TextUtils.isEmpty(mVoiceId)) {
            Uri uri = Uri.withAppendedPath(MemoContract.BASE_URI_FILE, mVoiceId);

            // A known total time (> 0) is carried into the new VoiceInfo for the file URI, so the
            // duration survives a rebuild.
            if (mCurrentVoiceInfo != null && mCurrentVoiceInfo.mTotalTime > 0) {
                mCurrentVoiceInfo = new VoiceInfo(uri, mCurrentVoiceInfo.mTotalTime);
            } else {
                mCurrentVoiceInfo = new VoiceInfo(uri);
            }
            mIsMemohasVoicedata = true;
            // A memo that already has a recording disables the voice button.
            mIsVoiceButtonEnable = false;
        } else {
            mIsMemohasVoicedata = false;

            if (!mIsMemohasVoicedata && (mCurrentVoiceInfo == null)) {
                // Without a voice file, an existing VoiceInfo is kept and an empty one is created
                // only when none exists.
                mCurrentVoiceInfo = new VoiceInfo();
            }
        }
    }

    /**
     * handle click the ImageSpan
     */
    @Override
    public void onClick(ClickableSpanType span) {
        if (mIsShowImageViewer || this.keypadHandler == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // ignore clicks that follow too shortly
        if (currentTime - lastDrawClick > 500L) {
            if (span instanceof HtmlImageSpan) {
                final HtmlImageSpan imgSpan = (HtmlImageSpan) span;
                // The position is stored before either launch so the clicked image can be located
                // when the result comes back.
                getSpanPosition(isDrawingImage(imgSpan.getContentUri()));
                // Drawing images reopen in the drawing activity with their URI (ACTIVITY_REQUEST_MEMO_DRAW_EDIT).
                // Any other image goes to the viewer.
                if (isDrawingImage(imgSpan.getContentUri())) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (MemoContentFragment.this.keypadHandler != null) {
                                MemoContentFragment.this.keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
                            }
                            if (isAdded()) {
                                launchDrawingActivity(imgSpan.getContentUri());
                            }
                        }
                    }, 100);
                } else {
                    openImageView(imgSpan.getContentUri(), imgSpan.getOrientation());
                }
            }
            lastDrawClick = currentTime;
        }
    }

    private boolean isDrawingImage(Uri contentUri) {
        return ImageUtil.isDrawingMemo(contentUri);
    }

    void getSpanPosition(boolean isDrwaing) {
        if (this.mCurrentEditText != null) {
            // For example, a selection start of 5 with U+FFFC at index 4 is stored as 4. The field
            // is static, so it is shared across instances.
            mLastSpanClickPosition = this.mCurrentEditText.getSelectionStart();
            // step back over the object replacement character of the clicked image
            if (!isDrwaing && mLastSpanClickPosition > 0
                    && this.mCurrentEditText.getText().charAt(mLastSpanClickPosition - 1) == '\ufffc') {
                mLastSpanClickPosition = mLastSpanClickPosition - 1;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

	/**
	 * Reconnects a sheet that is already tagged ATTACH_VIEW. It inflates a new container into the
	 * decor view and marks the sheet visible. Does nothing when there is no such fragment. Needs
	 * an attached activity.
	 */
	public void initAttachedFragment() {
		mDecorView = (ViewGroup) getActivity().getWindow().getDecorView();
		try {
			mAttachSheetFragment = (AttachSheetFragment) getActivity().getFragmentManager()
					.findFragmentByTag("ATTACH_VIEW");
		} catch (IllegalStateException ise) {
			Logger.e("MemoContentFragment", "ATTACH_VIEW : " + ise);
		} catch (IllegalArgumentException ignored) {
			Logger.e("MemoContentFragment", "ATTACH_VIEW : " + ignored);
		}
		if (mAttachSheetFragment != null) {
			mAttachView = (FrameLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.attach_view_fragment_layout, null);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
			mDecorView.addView(mAttachView, lp);
			mAttachSheetFragment.setOnAttachInteractionListener(this);
			adjustEditorForAttachFrag(true);
			mIsAttachViewVisible = true;
			mIsAttachViewClosing = false;
			setPreventKeypadShow(true);
		}
	}

	/**
	 * Shows the attach view fragment
	 *
	 * @param animation whether the sheet is opened with an animation
	 */
	private void showAttachedFragment(boolean animation) {
		Activity activity = getActivity();
		if (mIsEditMode && !(activity == null)) {
			try {
				mAttachSheetFragment = (AttachSheetFragment) activity.getFragmentManager()
						.findFragmentByTag("ATTACH_VIEW");
			} catch (IllegalStateException ise) {
				Logger.e("MemoContentFragment", "ATTACH_VIEW : " + ise);
			} catch (IllegalArgumentException ignored) {
				Logger.e("MemoContentFragment", "ATTACH_VIEW : " + ignored);
			}
			// A new sheet is created only when none is tagged ATTACH_VIEW. Otherwise the existing
			// one is reused and only rewired below.
			if (mAttachSheetFragment == null) {
				mAttachView = (FrameLayout) getActivity().getLayoutInflater()
						.inflate(R.layout.attach_view_fragment_layout, null);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
				mDecorView.addView(mAttachView, lp);
				if (mIsMobileKeyboard) {
					adjustAttachSheet();
				}
				mAttachSheetFragment = AttachSheetFragment.newInstance(mAttachSheetCurrentTab);
				// No fragment transaction once the activity is finishing
				if (activity.isFinishing()) {
					return;
				}
				try {
					if (mDecorView != null && mDecorView.findViewById(R.id.attach_view_fragment_container)
					    != null && mAttachView != null && mAttachSheetFragment != null) {
						if (animation) {
							// commitAllowingStateLoss avoids the IllegalStateException a plain
							// commit throws after the activity state is saved.
							getActivity().getFragmentManager().beginTransaction()
									.replace(R.id.attach_view_fragment_container, mAttachSheetFragment,
											"ATTACH_VIEW").setCustomAnimations(
									R.animator.attach_fragment_open_enter, 0).commitAllowingStateLoss();
						} else {
							getActivity().getFragmentManager().beginTransaction()
									.replace(R.id.attach_view_fragment_container, mAttachSheetFragment,
											"ATTACH_VIEW").commitAllowingStateLoss();
						}
					}
				} catch (IllegalStateException ise) {
					Logger.e("MemoContentFragment", "ATTACH_VIEW : " + ise);
				} catch (IllegalArgumentException ignored) {
					Logger.e("MemoContentFragment", "ATTACH_VIEW : " + ignored);
				}
			}
			if (mIsNeedEditorScroll) {
				mIsNeedEditorScroll = false;
				scrollToCurrentCursorPos();
			}

			mAttachSheetFragment.setOnAttachInteractionListener(this);
			mIsAttachViewVisible = true;
			mIsAttachViewClosing = false;
			setPreventKeypadShow(true);
			// On a landscape phone the editor gets no bottom margin and accessibility is turned
			// off. Otherwise the editor keeps room for the sheet.
			if (Utils.isLandscapeMode(getActivity()) && !Features.isTablet()) { // Basic screen mode
				adjustEditorForAttachFrag(false);
				disableAccessibility();
			} else {
				adjustEditorForAttachFrag(true);
				if (mVoiceView != null) {
					mVoiceView.disableAccessibilityVoiceViewLayout();
				}
			}

		}
	}

	@Override
	public void onChangedLayoutMode(final boolean isFullMode) {
		// Reclaim the space
		if (mIsAttachViewVisible && !mIsAttachViewClosing) {
			if (isFullMode) {
				adjustEditorForAttachFrag(false);
				disableAccessibility();
			} else {
				adjustEditorForAttachFrag(true);
				enableAccessibility();
			}
		}
	}

	/**
	 * Scroll to the current cursor position
	 */
	private void scrollToCurrentCursorPos() {
		final int pos = mCurrentEditText.getSelectionStart();
		Layout layout = mCurrentEditText.getLayout();
		int height = 0;

		// The layout may not be ready yet
		if (layout != null) {
			int line = layout.getLineForOffset(pos);
			int baseline = layout.getLineBaseline(line);
			int ascent = layout.getLineAscent(line);
			final int x = (int) layout.getPrimaryHorizontal(pos);
			final int y = baseline + ascent;
			int size = mTodoListLayout.getChildCount();
			TodoListItem currFocusEditor = getCurrentRow();
			for (int i = 0; i < size; i++) {
				TodoListItem todoListItem = (TodoListItem) mTodoListLayout.getChildAt(i);
				height += todoListItem.getEditText().getMeasuredHeight();
				if (currFocusEditor == todoListItem) {
					// Swaps the focused row's full height for the cursor's offset inside it. With
					// rows 100 and 80 high and y = 30 in the third, focused row, height = 100 + 80
					// + 30 = 210. If no row matches, height is the sum of all rows.
					height = height - todoListItem.getEditText().getMeasuredHeight() + y;
					break;
				}
			}
			final int finalHeight = height;
			// Scrolls after 200 ms. With a mobile keyboard, the keypad height is added to the
			// target.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (!(mScrollView == null)) {
						mScrollView.smoothScrollTo(x,
								finalHeight + (mIsMobileKeyboard && getActivity() != null ? Utils.getSIPHeight(
										getActivity()) : 0));
					}
				}
			}, 200);
		}
	}

	/**
	 * Removes the attach view from hierarchy
	 *
	 * @param showKeyboard whether the keypad is shown again afterwards
	 */
	private void removeAttachView(boolean showKeyboard) {
		mIsAttachViewVisible = false;
		if (mAttachSheetFragment != null) {
			// The tab is saved before the sheet reference is dropped, so the next
			// showAttachedFragment reopens the same tab through newInstance.
			mAttachSheetCurrentTab = mAttachSheetFragment.getCurrentCategory();
			mAttachSheetFragment.mPagersAdapter = null;
		}
		setPreventKeypadShow(false);
		if (showKeyboard && keypadHandler != null) {
			// SHOW_KEYBOARD is sent to keypadHandler after 100 ms, but only when the keypad should
			// come back.
			keypadHandler.sendEmptyMessageDelayed(SHOW_KEYBOARD, 100);
		}

		try {
			if (getFragmentManager() != null) {
				Fragment frag = getFragmentManager().findFragmentByTag("ATTACH_VIEW");
				if (frag != null) {
					getFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
				}
			}
		} catch (IllegalStateException | IllegalArgumentException e) {
			// DO NOTHING
		}
		// The sheet reference and its container are dropped even when removing the fragment
		// failed.
		mAttachSheetFragment = null;
		if (mDecorView != null) {
			mDecorView.removeView(mAttachView);
		}
		mAttachView = null;
		onChangedLayoutMode(false);
		enableAccessibility();
		mIsAttachViewClosing = false;
	}

	/**
	 * Hides the attach sheet fragment
	 *
	 * @param animation whether the sheet is closed with an animation
	 */
	public void hideAttachedFragment(boolean animation, final boolean showKeyboard) {
		if (!(mAttachView == null) && !(getActivity() == null)) {
			// Resize animation is turned on for the close and turned off again after 300 ms.
			Utils.setResizeAnimationWindow(getActivity().getWindow(), true);
			if (!(mInsertButton == null)) {
				mInsertButton.setSelected(false);
			}
			adjustEditorForAttachFrag(false);
			// While this is true, onChangedLayoutMode ignores layout changes. It stays true until
			// removeAttachView finishes, which happens at the end of the animation.
			mIsAttachViewClosing = true;
			if (animation) {
				Animation anim = AnimationUtils.loadAnimation(mAttachView.getContext(), R.anim.exit_attach);
				if (mAttachView != null) {
					mAttachView.startAnimation(anim);
				}
				if (anim != null) {
					anim.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation animation) {
							removeAttachView(showKeyboard);
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationStart(Animation animation) {
						}
					});
				}
			} else {
				mAttachView.setVisibility(View.GONE);
				removeAttachView(showKeyboard);
			}
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (!(getActivity() == null)) {
						Utils.setResizeAnimationWindow(getActivity().getWindow(), false);
					}
				}
			}, 300);
		}
	}

	/**
	 * Adjust the height of the attach sheet fragment
	 */
	private void adjustAttachSheet() {
		if (!(getActivity() == null) && !(mAttachView == null)) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mAttachView.getLayoutParams();
			int top = lp.topMargin;
			int left = lp.leftMargin;
			int right = lp.rightMargin;
			// The sheet sits above the soft keypad, and also above the voice layout when that
			// layout is visible.
			int dimenMarginBottom = Utils.getSIPHeight(getActivity());
			if (mIsVoiceLayoutVisible && mMainLayout != null && mMainLayout.getVisibility() == View.VISIBLE) {
				dimenMarginBottom += mMainLayout.getMeasuredHeight();
			}
			lp.setMargins(left, top, right, dimenMarginBottom);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (!(mAttachView == null)) {
						mAttachView.setLayoutParams(lp);
					}
				}
			}, 150);
		}
	}

	/**
	 * Adjust the editor height as the attach sheet fragment pop-ups
	 *
	 * @param isAttachOpen whether the attach sheet is open
	 */
	private void adjustEditorForAttachFrag(boolean isAttachOpen) {
		if (getActivity() == null || mScrollView == null) {
			return;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mScrollView.getLayoutParams();
		int top = lp.topMargin;
		int left = lp.leftMargin;
		int right = lp.rightMargin;
		int dimenMarginBottom = 0;
		if (isAttachOpen) {
			// Bottom margin is the popup height, minus the voice layout height when the main
			// layout is visible.
			dimenMarginBottom = getActivity().getResources()
					.getDimensionPixelSize(R.dimen.image_popup_height);
			if (mMainLayout != null && mMainLayout.getVisibility() == View.VISIBLE) {
				dimenMarginBottom -= (int) getResources().getDimension(R.dimen.voice_layout_height);
			}
			lp.setMargins(left, top, right, dimenMarginBottom);
			// When the keypad is shown, the new margin is applied 150 ms later. Otherwise it is
			// applied at once.
			final long delay = mIskeyPadShown ? 150 : 0;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (mScrollView != null) {
						mScrollView.setLayoutParams(lp);
					}
				}
			}, delay);
		} else {
			lp.setMargins(left, top, right, dimenMarginBottom);
			if (mScrollView != null) {
				mScrollView.setLayoutParams(lp);
			}
		}
	}

	/**
	 * Get the current category of the attach sheet
	 */
	public int getCurrentCategoryAttachSheet() {
		// Throws when no sheet exists. Call this only while the attach sheet is present.
		return mAttachSheetFragment.getCurrentCategory();
	}

	/**
	 * Inserts the image at the given uri into the editor
	 *
	 * @param uri the image uri
	 */
	public void addImageEditor(Uri uri) {
		// Video uris are refused with a toast. A null uri still reaches the else branch.
		if (uri != null && ImageUtil.isVideoUri(uri)) {
			Toast.makeText(getActivity(), R.string.SS_VIDEO_FORMAT_NOT_SUPPORTED_ABB,
					Toast.LENGTH_SHORT).show();
		} else if (getActivity() != null) {
			String filename =
					Utils.getContentName(getActivity().getContentResolver(), uri);
			// A missing content name becomes an empty file name.
			if (filename == null) filename = "";
			mAddImagesTask = new AddImagesTask(getActivity(), uri, "image", filename);
			mAddImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onAttachGalleryImageSelected(Uri uri) {
		if (mIsAttachViewVisible) {
			if (uri != null) {
				// One image needs 3 of the 4096 characters, so at 4094 or more characters the
				// image is refused and the sheet is closed.
				if (RichEditor.SPAN_INDEX_LIMIT - getContentLength(true) >= 3) {
					addImageEditor(uri);
				} else {
					Utils.showToast(getActivity(), R.string.ss_maximum_number_of_characters_exceeded);
					hideAttachView();
				}
			}
			Utils.insertLog("M011", "Picker", 0);
		}
	}

	@Override
	public void onAttachGalleryMultiImageSelected(Iterator<Uri> uris) {
		ArrayList<Uri> mMultiUris = new ArrayList<Uri>();
		Uri uri;
		while (uris.hasNext()) {
			uri = uris.next();
			mMultiUris.add(uri);
		}
		// Each image takes 3 characters of the 4096 character limit
		int count = (RichEditor.SPAN_INDEX_LIMIT - getContentLength(true)) / 3;
		Intent intent = new Intent();

		if (mMultiUris.size() > count) {
			// subList only returns a view of mMultiUris. It is copied into a new ArrayList because
			// putParcelableArrayListExtra needs an ArrayList.
			mMultiUris = new ArrayList<Uri>(mMultiUris.subList(0, count));
			intent.putExtra("MemoContentFragment_showMaxCharToast", true);
		}
		intent.putParcelableArrayListExtra("MemoContentFragment_actionSendImageUri", mMultiUris);

		mAddImagesTask = new AddImagesTask(getActivity(), intent);
		// Runs on the default serial executor, unlike the single image inserts, which use the
		// thread pool.
		mAddImagesTask.execute();

		Utils.insertLog("M011", "Picker", 0);
		hideAttachedFragment(true, true);
	}

	@Override
	public void onAttachCameraImageSelected(Uri uri) {
		Utils.insertLog("M011", "Take picture", 0);
		if (uri != null) {
			if (RichEditor.SPAN_INDEX_LIMIT - getContentLength(true) >= 3) {
				addImageEditor(uri);
			} else {
				Utils.showToast(getActivity(), R.string.ss_maximum_number_of_characters_exceeded);
				if (mProgress != null && mProgress.isShowing()) {
					mProgress.dismiss();
				}
				hideAttachView();
			}
		}
	}

	@Override
	public void onAttachCameraShutterButtonClicked() {
		// The dialog is created only when none exists, so repeated shutter clicks do not stack
		// dialogs.
		if (mProgress == null && getActivity() != null) {
			mProgress = new ProgressDialog(getActivity());
			mProgress.setProgressStyle(SAMSUNG_TW_STYLE_CIRCLE);
			mProgress.setCancelable(false);
			mProgress.setIndeterminate(true);
			mProgress.show();
		}
	}

	@Override
	public void onImageAppSelected() {
		openImagePicker();
		Utils.insertLog("M011", "Picker", 0);
	}

	@Override
	public void onOtherAppSelected(Intent intent) {
		if (getActivity() != null) {
			final PackageManager packageManager = getActivity().getPackageManager();
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
			// The intent is started only when some activity resolves it. Its result comes back
			// under ACTIVITY_REQUEST_PICK_IMAGE.
			if (list.size() > 0) {
				startActivityForResult(intent, ACTIVITY_REQUEST_PICK_IMAGE);
			} else {
				Log.v("MemoContentFragment", "Actvity not found");
			}
		}
	}

	@Override
	public void onOthersItemLongClicked(String packageName) {
		// Opens the system app details screen for the long-pressed package in a new task that
		// stays out of recents.
		Intent in = new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
				Uri.fromParts("package", packageName, null));
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		try {
			startActivity(in);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCameraAppSelected() {
		openImageTaker();
		Utils.insertLog("M011", "Take picture", 0);
	}

	@Override
	public void onHideAttachSheet() {
		if (mIsAttachViewVisible) {
			hideAttachedFragment(true, mIskeyPadShown);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case ACTIVITY_REQUEST_CHOOSE_CATEGORY: // Category selection
				if (resultCode == Activity.RESULT_OK && data != null) {
					// A category is recorded as changed only when a non-null UUID comes back. A
					// null UUID is still passed to the session.
					if (data.hasExtra("MemoContentFragment_categoryUUID")) {
						String categoryUUID = data.getStringExtra("MemoContentFragment_categoryUUID");
						mFragmentAction.getSession().setCategoryUUID(categoryUUID);
						if (categoryUUID != null) {
							mIsMemoCategoryChanged = true;
							mChangedCategoryId = categoryUUID;
						}
					}
				}
				break;
			// Unlike the other cases, this one has no break. A drawing result stores its uri in
			// mTempImageUri and then runs the shared insertion path of ACTIVITY_REQUEST_PICK_IMAGE and ACTIVITY_REQUEST_TAKE_PHOTO below.
			// isDrawingImage also keeps the keypad blocked in that path.
			case ACTIVITY_REQUEST_MEMO_DRAW: // Drawing, falls through to the image insertion
				if (resultCode == Activity.RESULT_OK && data != null) {
					mTempImageUri = data.getData();
					mDrawingTempUri = mTempImageUri;
					isDrawingImage = true;
				}
			case ACTIVITY_REQUEST_PICK_IMAGE: // Photo picker
			case ACTIVITY_REQUEST_TAKE_PHOTO: // Camera
				if (!isDrawingImage) {
					setPreventKeypadShow(false);
				}

				if (resultCode == Activity.RESULT_OK) {
					if (mTempImageUri != null) {
						if (getActivity() == null) return;
						mAddImagesTask = new AddImagesTask(getActivity(), mTempImageUri, "image/jpeg",
								mTempImageUri.getLastPathSegment());
						mAddImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						galleryAddPic(mTempImageUri);
						// Cleared after use so a later result does not insert the same image
						// again.
						mTempImageUri = null;
					} else if (data != null) {
						Uri uri = data.getData();
						if (uri != null && uri.toString().length() != 0 && ImageUtil.isVideoUri(uri)) {
							Toast.makeText(getActivity(),
									R.string.SS_VIDEO_FORMAT_NOT_SUPPORTED_ABB,
									Toast.LENGTH_SHORT).show();
						} else if (uri != null) {
							// break leaves the switch, so the sheet hiding and refocus steps below
							// are skipped.
							if (RichEditor.SPAN_INDEX_LIMIT - getContentLength(true) < 3) {
								Utils.showToast(getActivity(),
										R.string.ss_maximum_number_of_characters_exceeded);
								hideAttachView();
								break;
							}
							// EXTRA_SUBJECT, when present, is used as the file name. Otherwise the
							// name is read from the content resolver.
							if (data.getStringExtra(Intent.EXTRA_SUBJECT) == null) {
								if (getActivity() == null) return;
								String filename = Utils
										.getContentName(getActivity().getContentResolver(),
												uri);
								if (filename == null) filename = "";
								mAddImagesTask = new AddImagesTask(getActivity(), uri,
										data.getType(), filename);
							} else {
								mAddImagesTask = new AddImagesTask(getActivity(), uri,
										data.getType(), data.getStringExtra(Intent.EXTRA_SUBJECT));
							}
							mAddImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					} else {
						Utils.showToast(getActivity(), R.string.failed_to_insert_image);
					}
				} else if (mTempImageUri != null) {
					// On a cancelled or failed result, the temp image file is deleted and a media
					// scan event is sent.
					File tempFile = new File(mTempImageUri.getPath());
					if (tempFile != null) {
						if (tempFile.exists()) {
							tempFile.delete();
							Utils.sendMediaScanEvent(getActivity());
						}
					}
					mTempImageUri = null;
				}

				if (mIsAttachViewVisible && mAttachSheetFragment != null) {
					hideAttachedFragment(false, true);
				}

				// Focus is given back to the editor after 100 ms, but only when the device has no
				// hardware keys.
				if (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS) {
					mCurrentEditText.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mCurrentEditText != null) {
								mCurrentEditText.setFocusable(true);
								mCurrentEditText.requestFocus();
							}

						}
					}, 100);
				}
				break;
			case ACTIVITY_REQUEST_VIEW_IMAGE: // Delete image from Image Viewer.
				if (resultCode == Activity.RESULT_OK && data != null) {
					if (data.hasExtra("ImageViewFragment_focusablechildpos")) {
						int index = data.getIntExtra("ImageViewFragment_focusablechildpos", 0);
						// The result tells which editor row held the deleted image, and that row
						// becomes the current editor.
						mCurrentEditText = getCurrentEditorView(index);
					}
					if (mCurrentEditText != null) {
						mCurrentEditText.deleteImage(data.getData());
						if (data.hasExtra("ImageViewFragment_position")) {
							int pos = data.getIntExtra("ImageViewFragment_position", -1);
							if (pos > -1 && mCurrentEditText != null) {
								// The position is clamped to the text length. For example, 50 in a
								// 42 character text becomes 42.
								pos = Math.min(pos, mCurrentEditText.getText().length());
								mCurrentEditText.setSelection(pos);
							}
						}
					}
				}
				break;
			case ACTIVITY_REQUEST_MEMO_DRAW_EDIT: // Edited drawing image
				if (resultCode == Activity.RESULT_OK && data != null) {
					isNeedThumbnailCreation = true;
					isNeedWidgetUpdate = true;
					Uri uri = data.getData();
					updateDrawingImage(uri);
				}
				break;
			default:
				// Any request code without a case here throws. A new startActivityForResult code
				// from this fragment needs its own case.
				throw new IllegalStateException(
						"Unknown result: " + requestCode + "," + resultCode + "," + data);
		}
	}


	private void updateDrawingImage(Uri data) {
		// The new bitmap is cached before setHtml re-renders the text, so the image span shows the
		// edited drawing.
		Bitmap bitmap = upDateDrawableFromLocalUri(data);
		HtmlImageSpan.addBitMapToCache(data, bitmap);
		if (mCurrentEditText != null) {
			mCurrentEditText.setHtml(0L, mCurrentEditText.getHtml());
		}
		if (mLastSpanClickPosition > -1 && mCurrentEditText != null) {
			// The stored click position may be beyond the re-rendered text, so it is clamped
			// before the selection is restored.
			mLastSpanClickPosition = Math.min(mLastSpanClickPosition, mCurrentEditText.getText().length());
			mCurrentEditText.setSelection(mLastSpanClickPosition);
		}
	}

    private Bitmap upDateDrawableFromLocalUri(Uri uri) {
        Bitmap bm = null;
        try {
            int orientation = 0;
            Bundle info = ImageUtil.lookupImageInfo(uri);
            orientation = info.getInt("ImageUtil_orientation", 0);
            int width = ImageUtil.getActualImageWidth(getActivity(), uri, orientation);
            int height = ImageUtil.getActualImageHeight(getActivity(), uri, orientation);

            // Landscape or square images are capped at MAX_WIDTH, and taller ones at the portrait
            // limit. Drawing memos override both.
            int maxWidth = width >= height ? HtmlImageSpan.MAX_WIDTH : HtmlImageSpan.MAX_WIDTH_WITH_BIGGER_HEIGHT;

            if (ImageUtil.isDrawingMemo(uri)) {
                maxWidth = (int) Utils.getDimension(R.dimen.editor_max_image_width_drawing_image);
            }

            // Load the resized image
            bm = ImageUtil.decodeImageScaledIf(getActivity(), uri, width, orientation, maxWidth);
            ImageUtil.updateExifInterface(uri.getLastPathSegment(), orientation, true);

        } catch (IOException ioe) {
            Logger.e("MemoContentFragment", "Failed to loaded content " + uri, ioe);
        }

        // This is null when reading the image failed.
        return bm;
    }

    private void galleryAddPic(Uri contentUri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        if (getActivity() != null) {
            getActivity().sendBroadcast(mediaScanIntent);
        }
    }

    private boolean insertImage(Uri contentUri,
            String mimeType, int offset, String mMemoPath, boolean isContentUri) {
        boolean result = false;
        if (contentUri != null) {
            // A null mime type is treated as JPEG. Non-image types return false without touching
            // the editor.
            if (mimeType == null) mimeType = "image/jpeg";
            if (mimeType.contains("image")) {
                getCurrentEditorView();
                // If there is still no current editor, the method returns false.
                if (mCurrentEditText != null) {
                    result = mCurrentEditText.insertImage(contentUri, offset, mMemoPath, isContentUri);
                }
            }
        }
        return result;
    }

    private void openImagePicker() {
        final String action = Intent.ACTION_GET_CONTENT;
        Intent intent = new Intent(action);
        intent.setType("image/*");
        intent.putExtra("theme", LIGHT_THEME);
        intent.putExtra("DocumentsUIPolicy", DOCUMENTS_UI_POLICY_SEC);
        // The request code must stay distinct from ACTIVITY_REQUEST_VIEW_IMAGE and ACTIVITY_REQUEST_TAKE_PHOTO.
        startActivityForResult(intent, ACTIVITY_REQUEST_PICK_IMAGE);
    }

    private void openImageTaker() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String TargetComponentName = null;
        // This needs an attached activity, because getActivity() is dereferenced without a check.
        ComponentName cn = intent.resolveActivity(getActivity().getPackageManager());
        if (cn != null) {
            TargetComponentName = cn.flattenToString();
        }
        // An output file is created and passed as EXTRA_OUTPUT with write permission only when the
        // camera resolves to a work-mode forwarding target. Otherwise no output is set and
        // mTempImageUri keeps its previous value.
        if (TargetComponentName != null && Utils.isWorkModeForwarding(TargetComponentName)) {
            try {
                File outFile = Utils.createUserImageFile();
                if (outFile != null) {
                    outFile.createNewFile();
                    if (outFile.exists()) {
                        Utils.sendMediaScanEvent(getActivity());
                        // mTempImageUri keeps the file Uri, while the camera receives the content
                        // Uri of the same file.
                        mTempImageUri = Uri.fromFile(outFile);
                        Uri imageContentUri = Utils.getImageContentUri(getActivity(), outFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageContentUri);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
            } catch (IOException ex) {
                Logger.e("MemoContentFragment", "openImageTaker()", ex);
            }
        }
        startActivityForResult(intent, ACTIVITY_REQUEST_TAKE_PHOTO);
    }

    private void prepareSaveData() {
        int size = mTodoListLayout.getChildCount();
        int i;
        mHtmlContent = new StringBuilder();
        mDisplayContent = new StringBuilder();
        TodoListItem todoListItem;
        for (i = 0; i < size; i++) {
            todoListItem = (TodoListItem) mTodoListLayout.getChildAt(i);
            ToDoData todoData = (ToDoData) todoListItem.getEditText().getTag();
            String curStr = (String) todoListItem.getEditText().getHtml();

            // The single placeholder row of a new memo with whitespace-only text is cleared and
            // skipped, so it does not count as content.
            if (size == 1 && mIsNeedAddAnim && todoData.mType != 1 && todoListItem.getEditText() != null
                    && curStr.length() == 0) {
                String txt = todoListItem.getEditText().getText().toString();
                if (txt.trim().length() == 0) {
                    todoData.mContent = "";
                    continue;
                }
            }

            // The row is skipped only when its HTML is "" and its stored content is also "".
            // Content is copied only when the row's id appears in mTodoIDs. The XML below is built
            // from mTodoIDs alone.
            if (!("".equals(curStr) && todoData.mContent != null && todoData.mContent.equals(curStr))) {
                for (ToDoData eachToDoData : mTodoIDs) {
                    if (todoData.nToDoID == eachToDoData.nToDoID) {
                        todoData.mContent = curStr;
                        todoListItem.getCheckbox().setTag(todoData);
                        todoListItem.getEditText().setTag(todoData);
                    }
                }
            }
        }
        // A lone, non-check item with empty content counts as an empty memo. mXmlContent becomes
        // "", and both builders stay empty because the loop below does not run.
        if (mTodoIDs.size() == 1 && TextUtils.isEmpty(mTodoIDs.get(0).mContent) && mTodoIDs.get(0).mType != 1) {
            mXmlContent = "";
        } else {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder;
            try {
                docBuilder = docFactory.newDocumentBuilder();
                // Todo item information.
                Document doc = docBuilder.newDocument();
                Element roottodolists = doc.createElement("todolist");
                doc.appendChild(roottodolists);

                for (ToDoData mTodoData : mTodoIDs) {
                    Element listItem = doc.createElement("todolist_item");
                    Attr listItem_state_attr = doc.createAttribute("todo_item_state");
                    listItem_state_attr.setValue("" + mTodoData.isChecked);
                    listItem.setAttributeNode(listItem_state_attr);
                    Attr listItem_type_attr = doc.createAttribute("todo_item_type");
                    listItem_type_attr.setValue("" + mTodoData.mType);
                    listItem.setAttributeNode(listItem_type_attr);
                    Attr listItem_content_attr = doc.createAttribute("todo_item_content");
                    // The attribute value is taken here, before the type-1 branch rewrites
                    // mContent. The XML therefore keeps the content without the delimiter, while
                    // mHtmlContent gets the delimited form.
                    listItem_content_attr.setValue(mTodoData.mContent);

                    if (mTodoData.mContent != null) {
                        String strippedContent = HtmlUtil.stripHtmlToSingleLine(mTodoData.mContent).toString().trim();
                        if (mTodoData.mType == 1) {
                            if (mTodoData.isChecked) {
                                mDisplayContent.append("<CHECK state=true>").append(strippedContent)
                                        .append("</CHECK>");
                            } else {
                                mDisplayContent.append("<CHECK state=false>").append(strippedContent)
                                        .append("</CHECK>");
                            }
                            // An empty check item becomes "<p></p>" before appendDelimiter, so the
                            // delimiter always has a paragraph to attach to. Such items also never
                            // reach the empty-content branch below.
                            if (mTodoData.mContent != null && mTodoData.mContent.equals(""))
                                mTodoData.mContent += "<p></p>";
                            mTodoData.mContent = SyncParseUtils.appendDelimiter(mTodoData.mContent, mTodoData.isChecked);

                        } else {
                            // strippedContent is already trimmed, so a blank item adds just a
                            // newline and each non-empty item adds its text and a newline.
                            if (!TextUtils.isEmpty(strippedContent) && !"\n".equals(strippedContent)) {
                                mDisplayContent.append(strippedContent).append("\n");
                            } else if ("".equals(strippedContent)) {
                                mDisplayContent.append("\n");
                            }
                        }
                    }
                    // appending Html Content
                    if ("".equals(mTodoData.mContent)) {
                        mHtmlContent.append("<p></p>");
                    } else {
                        mHtmlContent.append(mTodoData.mContent);
                    }

                    listItem.setAttributeNode(listItem_content_attr);
                    roottodolists.appendChild(listItem);
                }

                // Html - move the version marker into the first paragraph tag
                if (mHtmlContent.length() > 0) {
                    // Any existing marker is removed first, so the memo never carries two markers
                    // after the insert below. Only the first occurrence is removed.
                    if (mHtmlContent.toString().contains(" value=\"" + "memo2" + "\" ")) {
                        int start = mHtmlContent.indexOf(" value=\"" + "memo2" + "\" ");
                        int end = start + (" value=\"" + "memo2" + "\" ").length();
                        mHtmlContent.replace(start, end, "");
                    }

                    // Inserting at the index of "<p>" plus 2 lands just after "<p", so
                    // "<p>abc</p>" becomes "<p value="memo2" >abc</p>". The marker therefore ends
                    // up on the first paragraph tag only.
                    int insertTagPos = mHtmlContent.indexOf("<p>") + 2;
                    mHtmlContent.insert(insertTagPos, " value=\"" + "memo2" + "\" ");
                }

                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer transformer = tf.newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                StringWriter writer = new StringWriter();
                transformer.transform(new DOMSource(doc), new StreamResult(writer));
                // Line breaks, including the encoded &#10;, are stripped so the stored XML is a
                // single line.
                mXmlContent = writer.getBuffer().toString().replaceAll("\n|\r|&#10;", "");
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            } catch (TransformerException e) {
                e.printStackTrace();
            }
        }
    }

    private void openImageView(Uri uri, int orientation) {
        if (keypadHandler != null) {
            // This sends HIDE_KEYBOARD to keypadHandler; removeFragment cancels pending ones with
            // removeMessages(HIDE_KEYBOARD).
            keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
        }
        // The flag is set even when no session exists and the viewer is not started.
        mIsShowImageViewer = true;
        if (mFragmentAction != null && mFragmentAction.getSession() != null) {
            final Intent intent = new Intent().setClass(getActivity(), ImageViewActivity.class);
            intent.setData(uri);
            intent.putExtra("ImageViewFragment_orientation", orientation);
            intent.putExtra("ImageViewFragment_position", mLastSpanClickPosition);
            intent.putExtra("ImageViewFragment_session_id", mFragmentAction.getSession().getId());
            final TodoListItem nowlastItem = (TodoListItem) mTodoListLayout.getFocusedChild();
            // indexOfChild gives -1 when no row has focus.
            int index = mTodoListLayout.indexOfChild(nowlastItem);
            intent.putExtra("ImageViewFragment_focusablechildpos", index);
            startActivityForResult(intent, ACTIVITY_REQUEST_VIEW_IMAGE);
        }
    }

    private void cancelCurrentContent(final boolean viewMode) {
        Session ss = mFragmentAction.getSession();

        // Only a dirty draft evicts its attached images from the bitmap cache, since its changes
        // are being dropped.
        if (ss.isDirty() && ss.isDraft()) {
            ArrayList<Uri> imageAttachmentList = getAttachmentList();
            for (Uri imageattached : imageAttachmentList) {
                HtmlImageSpan.removeBitmapFromCache(imageattached);
            }
        }
        // The thumbnail and widget update happen before cancelEditing ends the session.
        if (isNeedThumbnailCreation) {
            ss.createThumbnail();
        }
        if (isNeedWidgetUpdate) {
            sendUpdateAllWidgetBroadcastEvent();
        }
        Logger.d("MemoContentFragment", "cancelCurrentContent()");
        ss.cancelEditing();
        if (!viewMode) {
            mIsDiscardBackPressed = true;
            if (getActivity() instanceof Main) {
                removeFragment();
            } else {
                mFragmentAction.onFragmentSuicide(getTag());
            }
        }
    }

    private void saveCurrentContent(final boolean viewMode) {
        Logger.d("MemoContentFragment", "saveCurrentContent()");
        // The save is deferred: 400 ms when there is no mobile keyboard and no multi-window,
        // otherwise 300 ms.
        int delayTime = 0;
        if (!Utils.isMobileKeyboard(getActivity()) && !isMultiwindow()) {
            delayTime = 400;
        } else {
            delayTime = 300;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This is set before cancelOrSave, so the save sees it.
                saveExistingMemoonCall = true;
                cancelOrSave();
                removeFragment(viewMode);
            }
        }, delayTime);
    }

    private void removeFragment(final boolean viewMode) {
        // In view mode, nothing is removed and no keypad handling happens.
        if (!viewMode) {
            mIsDiscardBackPressed = true;
            if (getActivity() instanceof Main) {
                if (mIsEditMode) {
                    // This cancels any pending HIDE_KEYBOARD, such as the one openImageView sends,
                    // before the keypad is hidden.
                    keypadHandler.removeMessages(HIDE_KEYBOARD);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && mCurrentEditText != null) {
                        imm.hideSoftInputFromWindow(mCurrentEditText.getWindowToken(), 0);
                    }

                }
                removeFragment();
                // The restore listener fires at most once, because the flag is cleared first. A
                // successful save clears it as well in updateFlagToLoadMemo.
                if (requiredToResoreLastmemo && updateCurrentMemoListner != null) {
                    requiredToResoreLastmemo = false;
                    updateCurrentMemoListner.onEvent();
                }
            } else {
                if (getActivity() instanceof MemoContentActivity) {
                    mFragmentAction.onFragmentSuicide(getTag());
                }
            }
        }
    }

    private void cancelOrSave() {

        boolean isTitleEmpty = false;
        mNeedTaskChangeSave = false;
        // This must run first: it rebuilds mHtmlContent, mDisplayContent and mXmlContent, which
        // everything below reads.
        prepareSaveData();

        final Session ss = mFragmentAction.getSession();
        if (ss != null) {

            if (mTitle != null) {
                String title = mTitle.getText().toString();

                // A draft or auto-saved memo with no title and no body text gets a generated
                // title. isTitleEmpty is kept for loggingSave.
                if ((ss.isDraft() || mIsAutoSave) && title.trim().length() == 0
                        && getPlainText().trim().length() == 0) {
                    isTitleEmpty = true;
                    title = getTitleForDraftMemo();
                }
                ss.setTitle(title);
            }

            String content = mHtmlContent.toString();

            // For a draft, empty XML means an empty memo, so the HTML content is cleared as well.
            if (ss.isDraft() && mXmlContent.trim().length() == 0) {
                // means empty memo and empty tag
                content = "";
            }

            ss.setIsFromSave(true);
            ss.setDrawingEdited(isNeedThumbnailCreation);
            ss.setContent(content);
            ss.setXmlContent(mXmlContent);
            ss.setDisplayContent(mDisplayContent.toString());
            // A thumbnail is created before the dirty check, so it is built even when the draft is
            // then discarded.
            ss.createThumbnail();
            // A draft that is not dirty is discarded rather than saved. The empty-memo toast shows
            // only after an explicit back/discard or a save press.
            if (ss.isDraft() && !ss.isDirty()) {
                Logger.d("MemoContentFragment", "cancelOrSave() cancel: " + ss.getId());
                ss.cancelEditing();
                mIsSkipSaveToast = true;
                Utils.mIsCategoryChanged = mIsMemoCategoryChanged;
                Utils.mCurCategoryID = mChangedCategoryId;
                if (mIsDiscardBackPressed || mIsSaveButtonPressed) {
                    Utils.showToast(getActivity(), R.string.empty_memo);
                    mIsNeedAddAnim = false;
                }
            } else if (ss.isDirty()) {
                Logger.d("MemoContentFragment", "cancelOrSave() save: " + ss.getId());
                // In the add-animation path, saveMemo runs only for a draft opened from a widget
                // or after a theme change. In that case the return skips the list hand-off, the
                // toasts, the call broadcast and loggingSave.
                if (ss.isDraft() && mIsNeedAddAnim
                        && Utils.HAVE_TWADDDELETELISTANIMATOR_API) {
                    // special case for add animation
                    if (ss.isDraft() && (mIsFromWidget || isthemechange)) {
                        try {
                            mMemoId = ss.saveMemo();
                            sendUpdateAllWidgetBroadcastEvent();
                            return;
                        } catch (Session.SessionException e) {
                            Logger.e("MemoContentFragment", "cancelOrSave()", e);
                        }
                    }
                } else {
                    saveFavoriteMemo();
                    try {
                        mMemoId = ss.saveMemo();
                        if (mIsrequiredTosaveInviewMode) {
                            mIsrequiredTosaveInviewMode = false;
                        }
                        updateFlagToLoadMemo();
                    } catch (Session.SessionException e) {
                        Logger.e("MemoContentFragment", "cancelOrSave()", e);
                    }
                }
                sendUpdateAllWidgetBroadcastEvent();

                // The session and the draft state are handed to MemoListFragment through static
                // fields for its new-item animation.
                if (mIsNeedAddAnim) {
                    MemoListFragment.RUN_NEW_ITEM_ADD_ANIMATION = ss.isDraft();
                    MemoListFragment.sessions = ss;
                }
                Utils.mIsCategoryChanged = mIsMemoCategoryChanged;
                Utils.mCurCategoryID = mChangedCategoryId;
                Utils.isMemoChangedOrSaved = true;
                if (!mIsEditMode) {
                    Utils.isIsMemoChangedViewMode = true;
                }
                Utils.refreshToast(getActivity());
                if (mIsFromSharedMemo) {
                    Utils.showToast(getActivity(), R.string.new_memo_saved);
                }

                // During a call, the saved memo's UUID and the phone number are broadcast to the
                // call app.
                if (duringCall) {
                    final Intent callMemoIntent = new Intent("com.android.server.telecom.action.CREATETOCALL");
                    callMemoIntent.putExtra("memo_uuid", ss.getUUID());
                    callMemoIntent.putExtra("memo_number", phoneNumber);
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(callMemoIntent);
                    }
                    Logger.e("MemoContentFragment", "sendBroadcast for call app");
                }

            } else {
                Logger.d("MemoContentFragment", "cancelOrSave() does nothing");
            }
            // isDraft is read again after saving, so the outcome depends on what saveMemo did to
            // the session.
            if (ss.isDraft()) {
                loggingSave(isTitleEmpty);
            }

        }

    }

    private void updateFlagToLoadMemo() {
        requiredToResoreLastmemo = false;
        // Reloading the current memo is turned off for view mode, view-mode saves, memo-file
        // content, unscaled multi-window and shared memos.
        if (!mIsEditMode || mIsrequiredTosaveInviewMode || MemoContentActivity.isContentFromMemoFile || isMultiWindowAndNotScaleWindow()
                || Main.isFromSharedMemo) {
            Utils.isLoadingCurrentMemoEnabled = false;
        } else {
            Utils.isLoadingCurrentMemoEnabled = true;
        }
    }

    private void updateFlagToLoadMemoAfterDelete() {
        requiredToResoreLastmemo = false;
        // A deleted memo is not reloaded for memo-file content, or in multi-window outside a pen
        // window.
        if (MemoContentActivity.isContentFromMemoFile || (isMultiwindow() && !isPenWindow())) {
            Utils.isLoadingDeletedMemoEnabled = false;
        } else {
            Utils.isLoadingDeletedMemoEnabled = true;
        }
    }

    private void deletingCurrentContent() {
        Logger.d("MemoContentFragment", "deletingCurrentContent()");

        Session ss = mFragmentAction.getSession();

        // An id of -1 has no stored memo, so only the fragment is removed.
        if (ss.getId() != -1L) {
            try {
                if (mIsEditMode) {
                    // In edit mode, pending edits are saved before the memo is deleted.
                    ss.saveMemo();
                    Utils.SetIsFromDeleteMemo(true);
                }
                // The activity may be gone after the save, so the deletion and broadcast are
                // skipped.
                if (getActivity() == null) {
                    return;
                }
                ArrayList<Integer> mIDsBeingDeleted = new ArrayList<Integer>();
                // The id is narrowed to int for the deletion list.
                mIDsBeingDeleted.add((int) ss.getId());

                MemoDataHandler.deletingMemos(getActivity(), mIDsBeingDeleted);
                // For widget-launched memos, deleteMemos is also called after deletingMemos.
                if (mIsFromWidget) {
                    MemoDataHandler.deleteMemos(getActivity(), mIDsBeingDeleted, null);
                }
                // Attached file deletion from cache for removed session
                ArrayList<String> mInitialFileUUIDsList = ss.getInitialFileUUIDsList();

                // Cached bitmaps for files the memo held when opened are evicted.
                for (int i = 0; i < mInitialFileUUIDsList.size(); i++) {
                    String mFileUUID = mInitialFileUUIDsList.get(i);
                    Uri fileUri = Uri.withAppendedPath(MemoContract.BASE_URI_FILE, mFileUUID);
                    HtmlImageSpan.removeBitmapFromCache(fileUri);
                }

                final Intent callMemoIntent = new Intent("com.android.server.telecom.action.DELETETOCALL");
                callMemoIntent.putExtra("memo_uuid", ss.getUUID());
                getActivity().sendBroadcast(callMemoIntent);
                Logger.e("MemoContentFragment", "sendBroadcast delete for call app");
            } catch (MemoDataHandler.MemoDataHandlerException mdhe) {
                Logger.d("MemoContentFragment", "deletingCurrentContent()", mdhe);
            } catch (Session.SessionException se) {
                Logger.e("MemoContentFragment", "deletingCurrentContent()", se);
            }
        }
        // This runs even when the id was -1 or deletion threw, so the editor always closes.
        if (getActivity() instanceof Main) {
            removeFragment();
            updateFlagToLoadMemoAfterDelete();
        } else {
            mFragmentAction.onFragmentSuicide(getTag());
        }
    }

    private ArrayList<Uri> getAttachmentList() {
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        final int viewCount = mTodoListLayout.getChildCount();

        for (int i = 0; i < viewCount; i++) {
            TodoListItem rowItem = (TodoListItem) mTodoListLayout.getChildAt(i);
            // Spans are read from a copy of the row text.
            SpannableStringBuilder sb = new SpannableStringBuilder(rowItem.getEditText().getText());

            Object[] objArr = sb.getSpans(0,
                    sb.length(), HtmlImageSpan.class);

            if (objArr != null) {
                for (Object obj : objArr) {
                    if (obj instanceof HtmlImageSpan) {
                        HtmlImageSpan sp = (HtmlImageSpan) obj;
                        uriList.add(sp.getContentUri());
                    }
                }
            }
        }
        return uriList;
    }

	/**
	 * Builds a fallback title from the attachment kinds present, in a fixed order: drawing, then
	 * image, then voice, joined by ", ". For example, a memo with one drawing and a voice file
	 * gets the drawing label, ", ", and the voice label. The result is empty when the fragment is
	 * detached or nothing is attached.
	 */
	private String getTitleForDraftMemo() {

		boolean isExistVoice = false;
		boolean isExistImage = false;
		boolean isExistDrawing = false;

		String title = "";

		String voiceUuid = mFragmentAction.getSession().getVrFileUUID();
		if (voiceUuid != null && !TextUtils.isEmpty(voiceUuid))
			isExistVoice = true;

		boolean comma = false;
		ArrayList<Uri> attachList = getAttachmentList();
		// Each attachment is either a drawing or an image. The loop stops once both kinds are
		// seen, since more items cannot change the title.
		for (Uri attachItem : attachList) {
			if (ImageUtil.isDrawingMemo(attachItem)) {
				isExistDrawing = true;
			} else {
				isExistImage = true;
			}
			if (isExistImage && isExistDrawing)
				break;
		}

		if(getActivity() == null)
			return title ;
		if (isExistDrawing) {
			if (Features.IsJapanLanguage()) {
				title += getActivity().getResources().getString(
						R.string.toolbar_drawing);
			} else {
				title += getActivity().getResources().getString(
						R.string.title_drawing);
			}
			comma = true;
		}

		if (isExistImage) {
			title += (comma ? ", " : "")
					+ getActivity().getResources().getString(
							R.string.toolbar_image);
			comma = true;
		}

		if (isExistVoice) {
			title += (comma ? ", " : "")
					+ getActivity().getResources().getString(
							R.string.toolbar_voice);
		}

		return title;

	}

	public VoiceRecorderBase getVoiceRecorder() {
		return mVoiceRecorderProxy;
	}

	public void loggingSave(boolean isTitleEmpty) {
		if (mTitle != null) {
			if (isTitleEmpty) {
				Utils.insertLog("M021", "Create memo without title", 1000);
			} else {
				Utils.insertLog("M021", "Create memo with title", 1000);
			}
		}

		int drawingCount = getDrawingImageCount();
		if (drawingCount != 0) {
			Utils.insertLog("M022", "Drawing", 1000);
			Utils.insertLog("M023", "Count Drawing", drawingCount);
		}

		// getImageCount includes drawings, so they are subtracted to log plain images only. For
		// example, 5 images with 2 drawings logs 3 images.
		int imageCount = getImageCount() - drawingCount;
		if (imageCount != 0) {
			Utils.insertLog("M022", "Image", 1000);
			Utils.insertLog("M024", "Count Image", imageCount);
		}

		if (mIsCheckedInserted) {
			Utils.insertLog("M022", "Tasks", 1000);
		}

		// "None" is about tasks, images and drawings only. A voice-only memo therefore logs both
		// "None" and "Voice".
		if ((!mIsCheckedInserted) && imageCount == 0 && drawingCount == 0) {
			Utils.insertLog("M022", "None", 1000);
		}

		boolean isExistVoice = (mVoiceView != null && mCurrentVoiceInfo != null && mCurrentVoiceInfo.mUri != null);
		if (isExistVoice)
			Utils.insertLog("M022", "Voice", 1000);
	}

	/**
	 * Scrollable only when the content plus vertical padding is taller than the viewport. For
	 * example, a viewport of 800, a child of 780 and padding of 16+16 gives 812, so this returns
	 * true.
	 */
	private boolean canScroll() {
		if (mScrollView == null) {
			return false;
		}
		View child = mScrollView.getChildAt(0);
		if (child != null) {
			int childHeight = (child).getHeight();
			return mScrollView.getHeight() < childHeight
					+ mScrollView.getPaddingTop()
					+ mScrollView.getPaddingBottom();
		}
		return false;
	}

	/**
	 * Whitespace-only text counts as empty. The memo is empty only with no body text, no
	 * attachments and no voice file. The title is also checked when isTitlePossible is set.
	 */
	public boolean isMemoContentEmpty(boolean isTitlePossible) {
		boolean isExistVoice = false;
		String voiceUuid = mFragmentAction.getSession().getVrFileUUID();
		if (voiceUuid != null && !TextUtils.isEmpty(voiceUuid))
			isExistVoice = true;
		if (isTitlePossible) {
			return !(!getSpannableText().toString().trim().isEmpty()
					|| !mTitle.getText().toString().trim().isEmpty()
					|| !getAttachmentList().isEmpty() || isExistVoice);
		} else {
			return !(!getSpannableText().toString().trim().isEmpty()
					|| !getAttachmentList().isEmpty() || isExistVoice);
		}
	}

	public boolean onBackPressed() {

		boolean handled = false;
		Logger.d("MemoContentFragment", "onBackPressed()-" + mIsDiscardBackPressed);
		// Playback is stopped before any other back handling, so audio never outlives the screen
		// it belongs to.
		if (mVoiceView != null) {
			if (VoiceViewLayout.State.STATE_PLAY == mVoiceView.getState()) {
				mVoiceView.handleStopPlaying();
			}
		}

		if (mInsertButton != null && mInsertButton.isSelected()
				&& mAttachSheetFragment != null) {
			// A partially expanded sheet is hidden, and the earlier keypad state is handed back. A
			// full-mode sheet is only collapsed, so the first back press never closes the editor.
			if ((!Features.isTablet() && !mAttachSheetFragment.isPortraitFullMode())
					|| (Features.isTablet() && !mAttachSheetFragment.isFullMode())
					|| (isMultiwindow() && !Utils.isLandscapeMode(getActivity()))) {
				hideAttachedFragment(false, mIskeyPadShown);
				mIskeyPadShown = true;
			} else {
				mAttachSheetFragment.setExpansionFragments(false);
			}

		} else if (mWebFragment != null && !isBackViwer) {
			// The web fragment gets the first chance to consume back. It is closed only when it
			// declines.
			if (!mWebFragment.onBackPressed()) {
				finishWebFragment();
			}
		} else {
			isBackViwer = false;

			// When opened through sharing as the task root while the app is pinned, back only
			// shows a toast, and nothing is saved or discarded.
			if (isFromShareVia && Utils.isMemoPinned(getActivity())
					&& getActivity().isTaskRoot()) {
				Toast.makeText(getActivity(), R.string.app_pinned_message,
						Toast.LENGTH_SHORT).show();
			} else {
				mIsSkipSaveToast = true;
				if (!(mIsDiscardBackPressed) && mIsEditMode) {
					if (mIsEditMode) {
						// The keypad is hidden first, and the discard dialog is posted afterwards.
						// The longer 250 ms wait applies when the attach view is open, and the
						// keypad is then kept from reopening behind the dialog.
						keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
						if (mIsAttachViewVisible) {
							new Handler().postDelayed(new Runnable() {
								public void run() {
									showDiscardDialog();
									mPreventKeypadShow = true;
								}
							}, 250);
						} else {
							new Handler().postDelayed(new Runnable() {
								public void run() {
									showDiscardDialog();
								}
							}, 100);

						}

					} else {
						if (mIsrequiredTosaveInviewMode && !mIsDeleted) {
							saveCurrentContent(false);
						}
						setOverFlowMenu(false);
						handled = true;
					}
				} else {

					if ((mIsFromSharedMemo || mIsFromWidget)
							&& mIsrequiredTosaveInviewMode) {
						saveExistingMemoonCall = true;
						cancelOrSave();
					}
					handled = true;
				}
			}

		}
		return handled;
	}

	public boolean isWebFragmentOpen() {
		return mWebFragment != null;
	}

	/**
	 * Saves an existing memo that was changed in view mode, or any memo when a shared memo is
	 * being launched.
	 */
	public void saveIfNeeded(boolean isLaunchingSharedMemo) {
		if ((!mIsEditMode && mIsrequiredTosaveInviewMode)
				|| isLaunchingSharedMemo) {
			saveExistingMemoonCall = true;
			cancelOrSave();
		}
	}

	public void onModeChanged(boolean isEditMode) {
		mFragmentAction.disableListItemTouch();
		final ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);

		if (isEditMode) {
			finishWebFragment();
		}

		actionBar.setElevation(0);

		if (!mIsEditMode) {
			final Animation animation = AnimationUtils.loadAnimation(
					getActivity(), R.anim.fade_out);
			if (animation != null && tv != null)
				tv.startAnimation(animation);
			if (!Features.isTablet()) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if(getActivity()!=null)
							getActivity().invalidateOptionsMenu();
					}
				}, 100);
			}
		}

		mIsModeChanged = true;
		mIsEditMode = isEditMode;

		if (isEditMode) {
			mTitle.setFocusable(true);
			mTitle.setFocusableInTouchMode(true);
			// The title's tag must hold its KeyListener, because edit mode restores input from it.
			mTitle.setKeyListener((KeyListener) mTitle.getTag());
			mTitle.setCursorVisible(true);
		} else {
			mTitle.setFocusable(false);
			mTitle.setFocusableInTouchMode(false);
			mTitle.setCursorVisible(false);
		}

		if (Features.isTablet()) {
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			if (mToolbar != null) {
				onPrepareViewOptionsMenu(mToolbar.getMenu());
			} else {
				getActivity().invalidateOptionsMenu();
			}
		}
		if (isEditMode) {
			if (mToolbar != null)
				hideHomeUpIcon();
			LayoutTransition transition = new LayoutTransition();
			transition.setDuration(300);
			transition.disableTransitionType(LayoutTransition.APPEARING);
			mContainerView.setLayoutTransition(transition);
			if (Utils.getEnableSplitMode()) {
				RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) mTitle
						.getLayoutParams();
				layoutParams.setMargins(layoutParams.getMarginStart(),
						getActivity().getResources().getDimensionPixelSize(
								R.dimen.edit_title_margin_top),
						layoutParams.getMarginEnd(), 0);
				mTitle.setLayoutParams(layoutParams);
			}
			// no need to show highlight text when on edit mode
			if (!mSearchString.isEmpty()) {
				ForegroundColorSpan[] ss = mTitle.getText().getSpans(0,
						mTitle.getText().length(), ForegroundColorSpan.class);
				for (int i = 0; i < ss.length; i++) {
					mTitle.getText().removeSpan(ss[i]);
				}
			}

			if (mVoiceDeleteLayout != null)
				mVoiceDeleteLayout.setVisibility(View.VISIBLE);
			mTodoListLayout.setFocusable(false);
			mScrollView.setFocusable(true);
			mScrollView.setOnKeyListener(this);

			mTitle.setHint(getActivity().getResources().getString(R.string.title_hint));

			if (Features.isTablet())
				mSeperator.setVisibility(View.VISIBLE);
			mModifiedTime.setVisibility(View.GONE);
		}

		final Animation animation1 = AnimationUtils.loadAnimation(
				getActivity(), R.anim.title_fade_in);
		if (mIsFirstModeChange) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (mTitle.getVisibility() == View.GONE && getActivity()!=null) {
						mTitle.startAnimation(animation1);
						mTitle.setVisibility(View.VISIBLE);
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mTodoListLayout
								.getLayoutParams();
						layoutParams.setMargins(layoutParams.getMarginStart(),
								getActivity()
										.getResources()
										.getDimensionPixelSize(
												R.dimen.edit_content_margin_top),
								layoutParams.getMarginEnd(), getActivity()
										.getResources().getDimensionPixelSize(
												R.dimen.view_margin_bottom));
						mTodoListLayout.setLayoutParams(layoutParams);
					}
					mSeperator.startAnimation(animation1);
					mSeperator.setVisibility(View.VISIBLE);
					// The title cursor is restored only when the touch position still lies within
					// the title. A negative position skips both focusing and drag setup.
					if (mTitleTouchPos >= 0) {
						if (mTitleTouchPos <= mTitle.length()) {
							mTitle.requestFocus();
							mTitle.setSelection(mTitleTouchPos);
						}
						initializeDragListener();
					}
				}
			}, mIsModeChangeFromScrollView ? 250 : 0);
		}
		// When the change comes from the scroll view, updateView is not run now. On the first
		// change it runs 400 ms later instead.
		if (!(mIsModeChangeFromScrollView)) {
			updateView();
		}
		// Touch focus and cursor for the body are enabled only after 300 ms, once the mode
		// animations have begun.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (mCurrentEditText != null) {
					mCurrentEditText.setFocusableInTouchMode(true);
					mCurrentEditText.setCursorVisible(true);
				}
			}
		}, 300);
		if (mCurrentEditText != null) {
			mCurrentEditText.updateUndoData(0, mCurrentEditText.getSelectionStart());
		}

		if (mCurrentEditText != null && position == 1) {
			mCurrentEditText.requestFocus();
			try {
				mCurrentEditText.setSelection(mCurrentEditText.length());

			} catch (IndexOutOfBoundsException ie) {
				Logger.e("MemoContentFragment", " onModeChanged " + ie);
			}
			showSoftInput(mCurrentEditText);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					showSoftInput(mTitle);
				}
			}, 200);

		} else if (mCurrentEditText != null && position == 0) {
			mCurrentEditText.requestFocus();
			try {
				mCurrentEditText.setSelection(mCurrentEditText.length());
			} catch (IndexOutOfBoundsException ie) {
				Logger.e("MemoContentFragment", " onModeChanged " + ie);
			}
		}

		initializeDragListener();
        if(mIsFirstModeChange && mIsModeChangeFromScrollView){
            new Handler().postDelayed(new Runnable() {
                public void run() {
					updateView();
                }
            }, 400);
        }
        if(onComposerModeChange != null){
        	onComposerModeChange.onEvent();
        }

        // These flags are cleared last, because every step above reads them to choose its delays.
        if (mIsFirstModeChange)
            mIsFirstModeChange = false;
        if (mIsModeChangeFromScrollView)
            mIsModeChangeFromScrollView = false;
	}

	private void enableDisableVoiceButton(boolean enable) {
		if (mVoiceButton != null) {
			mVoiceButton.setEnabled(enable);
			mIsVoiceButtonEnable = enable;
		}
	}

	/**
	 * Only these message codes are dropped. Other pending messages on the handler are kept.
	 */
	private void removeMessageHandlerCallBacks() {
		if (mMessageHandler != null) {
			mMessageHandler.removeMessages(VoiceViewLayout.VOICE_DELETE);
			mMessageHandler.removeMessages(VoiceViewLayout.VOICE_SAVE);
			mMessageHandler.removeMessages(VoiceViewLayout.VOICE_CLEAR);
			mMessageHandler.removeMessages(VoiceViewLayout.ENABLE_VOICE_BUTTON);
			mMessageHandler.removeMessages(VoiceViewLayout.DISABLE_VOICE_BUTTON);
			mMessageHandler.removeMessages(VoiceViewLayout.VOICE_LAYOUT_INVISIBLE);
		}
	}

	public void requestUpdateSession() {
		Session ss = mFragmentAction.getSession();
		// prepareSaveData must run first so that mHtmlContent and mXmlContent hold the current
		// editor state before they are copied into the session.
		prepareSaveData();
		ss.setContent(mHtmlContent.toString());
		ss.setXmlContent(mXmlContent);
		ss.setTitle(mTitle.getText().toString());
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			position = 1;
			onModeChanged(true);
			break;
		default:
			break;
		}
		// Returning false lets the key keep propagating after the switch into edit mode.
		return false;
	}

	public boolean isMultiwindow() {
		// This is false on devices without multi-window support, or when no multi-window activity
		// is set.
		return Utils.IS_MULTIWINDOW_DEVICE && multiWindowActivity != null ? multiWindowActivity
				.isMultiWindow() : false;
	}

	private boolean isPenWindow() {
		return Utils.IS_MULTIWINDOW_DEVICE && multiWindowActivity != null ? multiWindowActivity
				.isScaleWindow() : false;
	}

	public boolean isMultiWindowAndNotScaleWindow() {
		return isMultiwindow() && !isPenWindow();
	}

	public void showKeyboard() {
		if ((!mIsAttachViewVisible) && (!mIsShowImageViewer)
				&& (mWebFragment == null || !mWebFragment.isExpanded())
				&& (mVoiceView == null || !mVoiceView.getIsDeleteDialogShowing())
				&& keypadHandler != null) {
			// SHOW_KEYBOARD is the one removeKeypadShowCallbacks cancels, and HIDE_KEYBOARD is the one
			// hideKeyboard sends. The 100 ms delay applies only while the voice layout is visible.
			if (mIsEditMode && mIsSavingThenClose) {
				keypadHandler.sendEmptyMessageDelayed(SHOW_KEYBOARD,
						mIsVoiceLayoutVisible && mIsEditMode ? 100 : 0);
			} else {
				keypadHandler.sendEmptyMessageDelayed(HIDE_KEYBOARD, 80);
			}
		}
	}

	public void hideKeyboard() {
		keypadHandler.sendEmptyMessageDelayed(HIDE_KEYBOARD, 0);
	}

	void removeKeypadShowCallbacks() {
		if (keypadHandler != null) {
			keypadHandler.removeMessages(SHOW_KEYBOARD);
		}
	}

	/*
	 * Sends a broadcast for updating widgets.
	 */
	public void sendUpdateAllWidgetBroadcastEvent() {
		mMemoId = mFragmentAction.getSession().getId();
		String mMemoUUID = mFragmentAction.getSession().getUUID();

		// A memo picked for a widget sends the save broadcast with the widget id and returns
		// RESULT_OK. Otherwise only a stored memo (id not -1) triggers a widget refresh.
		if (mIsPickMemo && mIsFromWidget) {
			Intent widgetIntent = new Intent("com.sec.android.widgetapp.MEMO_SAVE");
			widgetIntent.putExtra("memo_uuid", mMemoUUID);
			widgetIntent.putExtra("appWidgetId", mWidgetID);
			getActivity().sendBroadcast(widgetIntent);
			getActivity().setResult(Activity.RESULT_OK);
		} else {
			if (mMemoId != -1) {
				Intent intent = new Intent("com.samsung.android.widget.memo.UPDATE_SELECTED_WIDGET");
				intent.putExtra("memo_uuid", mMemoUUID);
				if (mActivity != null) {
					mActivity.sendBroadcast(intent);
				}
			}
		}
	}

	/**
	 * Returns false when the host is not a MemoContentActivity.
	 */
	private boolean getUiPickerMode() {
		boolean ispickermode = false;
		if (getActivity() instanceof MemoContentActivity) {
			ispickermode = ((MemoContentActivity) getActivity()).isUiPickerMode;
		}
		return ispickermode;
	}

	/**
	 * Sets the private static ViewConfiguration flag by reflection. When it is true, the framework
	 * treats the device as having a hardware menu key, so the action bar drops its overflow
	 * button. Any failure is logged and the menu stays as it was.
	 */
	public void setOverFlowMenu(boolean isFromEditedTextView) {
		try {
			ViewConfiguration config = ViewConfiguration.get(getActivity());
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, isFromEditedTextView ? false : true);
			}
		} catch (Exception e) {
			Logger.e("MemoContentFragment", "setOverFlowMenu exception", e);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_MENU && mWebFragment != null
				&& mWebFragment.isExpanded()) {
			// don't propagate to window,
			// which would cause a popup menu to show
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_Y) {
			// Every Y key press is reported handled, but only Ctrl+Y performs redo.
			if (event.isCtrlPressed())
				mCurrentEditText.redo();
			handled = handled ? handled : true;
		}
		return handled;
	}

    /**
     * Handles hardware keyboard shortcuts (Ctrl+S save, Ctrl+Z undo, Ctrl+Y
     * redo), the menu key and the back key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_D: {
                if (keyEvent.isCtrlPressed()) {

                }
                break;
            }
            case KeyEvent.KEYCODE_F: {
                if (keyEvent.isCtrlPressed()) {

                }
                break;
            }
            case KeyEvent.KEYCODE_N: {
                if (keyEvent.isCtrlPressed()) {

                }
                break;
            }
            case KeyEvent.KEYCODE_S: {
                // This branch sets mIsBTSavePressed to true at its end, so a repeated Ctrl+S is
                // ignored until something clears the flag.
                if (!mIsBTSavePressed && keyEvent.isCtrlPressed()) {
                    requiredToResoreLastmemo = true;
                    mIsSaveButtonPressed = true;
                    // Voice content is saved only when the view, the voice info and its URI are
                    // all present.
                    if (mVoiceView != null && mCurrentVoiceInfo != null && mCurrentVoiceInfo.mUri != null) {
                        mVoiceView.save();
                    }
                    if (mIsAttachViewVisible) {
                        hideAttachedFragment(true, false);
                    }
                    // Both flags are set before saveCurrentContent(false) runs, and
                    // mIsSavingThenClose is cleared only after it.
                    mIsSkipSaveToast = true;
                    keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
                    mCurrentEditText.unregisterClipboard();
                    saveCurrentContent(false);
                    mIsSavingThenClose = false;
                    mIsBTSavePressed = true;
                    return true;
                }
                break;
            }

            case KeyEvent.KEYCODE_Z: {
                // Undo applies only when the title exists and does not hold focus; redo has no
                // such check.
                if (keyEvent.isCtrlPressed() && mTitle != null && !mTitle.hasFocus()) {
                    mCurrentEditText.undo();
                }
                // Z and Y key-ups are consumed even without Ctrl, so they never reach other
                // handlers.
                return true;
            }
            case KeyEvent.KEYCODE_Y: {
                if (keyEvent.isCtrlPressed()) {
                    mCurrentEditText.redo();
                }
                return true;
            }
            // An expanded web fragment gets its own popup menu. Otherwise the toolbar overflow is
            // shown, and the key is left unhandled only when there is no toolbar.
            case KeyEvent.KEYCODE_MENU: {
                if (mWebFragment != null && mWebFragment.isExpanded()) {
                    mWebFragment.showPopupMenu();
                } else {
                    if (getToolbar() != null) {
                        getToolbar().showOverflowMenu();
                        return true;
                    } else {
                        return false;
                    }

                }

                return true;
            }
            // The back key is always consumed; a close is requested only when onBackPressed
            // returns true.
            case KeyEvent.KEYCODE_BACK: {
                if (onBackPressed()) {
                    requestClose();
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Requests closing the composer. In edit mode the discard dialog is shown;
     * otherwise the content is saved or the fragment is removed.
     *
     * @return true if the edit mode discard dialog was requested or the split
     *         mode is 1
     */
    public boolean requestClose() {
        long mCurRequestClose = System.currentTimeMillis();
        // Requests within 1000 ms of the last accepted one are dropped, and only accepted calls
        // move mLastRequestClose. With calls at 0, 600 and 1200 ms, the 600 ms call is dropped and
        // the 1200 ms call is accepted, because 1200 - 0 >= 1000.
        if (mCurRequestClose - mLastRequestClose < 1000) {
            // Throttled: Too Fast calls
            return false;
        }
        mLastRequestClose = mCurRequestClose;
        boolean handledBySplitView = false;

        if (mIsEditMode) {
            keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
            // The discard dialog is posted 100 ms after message 0 is sent to keypadHandler.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDiscardDialog();
                }
            }, 100);

            handledBySplitView = true;
        } else {
            if (mIsrequiredTosaveInviewMode) {
                saveCurrentContent(false);
            } else {
                removeFragment(false);
            }
            // Outside edit mode the close counts as handled only in SPLIT_MODE_RIGHT_ONLY. getSplitMode
            // returns SPLIT_MODE_NONE when the host is not Main.
            if (getSplitMode() == SplitManager.SPLIT_MODE_RIGHT_ONLY) {
                handledBySplitView = true;
            }
        }
        return handledBySplitView;
    }

    private void removeFragment() {
        if (mComposerCloseListener != null) {
            mComposerCloseListener.onEvent();
        }
    }

    public void removeOptionMenu() {
        keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
        if (mToolbar != null && mToolbar.getMenu() != null) {
            mToolbar.getMenu().clear();
        }
    }

    public int getSplitMode() {
        return getActivity() instanceof Main ? ((Main) getActivity()).getSplitMode() : SplitManager.SPLIT_MODE_NONE;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean isEditorFocussed() {
        return mCurrentEditText != null && mCurrentEditText.isFocused();
    }

    public boolean isTitleFocussed() {
        return mTitle != null && mTitle.isFocused();
    }

    public boolean isEditorEmpty() {
        // Empty means getContentLength(true) returns 0.
        return getContentLength(true) == 0;
    }

    private void inflateView(boolean isEditMode) {

        final int todoSize = mTodoIDs.size();
        if (!mIsEditMode) {
            mSeperator.setVisibility(View.GONE);
            mTitle.setHint("");
            mTodoListLayout.requestFocus();
            mTodoListLayout.setFocusable(true);
            mTodoListLayout.setOnKeyListener(this);

            if (!mSearchString.isEmpty()) {
                Utils.highlightTextForList(mSearchString, mTitle);
            }
        }

        if (isEditMode) {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setFocusable(true);
            mModifiedTime.setVisibility(View.GONE);
            mTitle.setCursorVisible(false);

        } else {
            mTitle.setCursorVisible(false);
            mTitle.setFocusable(false);
        }

        // Stays false while rows are being added and turns true only after every row exists and
        // focus is set. Being static, it is shared by all instances.
        mIsInitViewEnd = false;


        getEditorFontSize();

        for (Object o : mTodoIDs) {
            final ToDoData todoData = (ToDoData) o;
            if (todoData == null) {
                continue;
            }

            final String tag = todoData.mContent;
            final boolean isChecked = todoData.isChecked;
            int type = todoData.mType;
            final TodoListItem item = new TodoListItem(getActivity(), type);

            final CheckBox mCheckBox = item.getCheckbox();
            final RichEditor richEditText = item.getEditText();
            // After the loop this holds the editor of the last row added.
            mCurrentEditText = richEditText;
            if (!mIsEditMode) {
                mCurrentEditText.setFocusable(false);
            }
            richEditText.setTag(todoData);
            richEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
            mCheckBox.setTag(todoData);

            richEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean isDoubleEnterPressed = false;

                    // Enter is handled only in checklist mode, only on key-down with a non-null
                    // event, and only while the content is under mMaxCharSize. A non-empty row
                    // adds a new type 1 row unless isMaximumContentReached(3) holds. An empty row
                    // goes to handleDoubleEnter. Returning true consumes the action.
                    if (getContentLength(true) < RichEditor.mMaxCharSize) {
                        if (mIsCheckedInserted && event != null && event.getAction() == KeyEvent.ACTION_DOWN) {

                            if (!TextUtils.isEmpty(richEditText.getText().toString().trim())) {
                                if (mCurrentEditText != null && mCurrentEditText.isMaximumContentReached(3)) {
                                    return true;
                                }

                                addNewRow(1);
                            } else {
                                handleDoubleEnter();
                            }
                            isDoubleEnterPressed = true;
                        }

                    }
                    return isDoubleEnterPressed;
                }
            });

            richEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    RichEditor edittext;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (!isEditorEmpty()
                                && ((keyCode == KeyEvent.KEYCODE_DEL) || (Utils.isVirtualKeyboard(event)
                                && (keyCode == KeyEvent.KEYCODE_BACK)))) {
                            handleBackspace(v);
                            isForwardDel = false;

                            if (isEditorEmpty()) {
                                return true;
                            }
                        }

                        // This static flag is shared across instances. Forward-delete sets it, and
                        // the backspace path above clears it.
                        if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                            isForwardDel = true;
                        }

                        if (keyCode == KeyEvent.KEYCODE_DEL) {
                            TodoListItem CurrentRow = getCurrentRow();
                            int size = mTodoListLayout.getChildCount();
                            if (CurrentRow != null) {
                                edittext = CurrentRow.getEditText();
                                CheckBox checkbox = CurrentRow.getCheckbox();

                                String text = edittext.getText().toString();
                                handleBackspace(v);
                                // The hint comes back only for a single row whose text was empty
                                // before handling and whose checkbox is hidden.
                                if (size == 1 && TextUtils.isEmpty(text) && checkbox.getVisibility() == View.GONE) {
                                    updateHint(edittext);
                                }
                            }
                        }
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        boolean dpadKey;
                        // D-pad up is intercepted only when the event's source and flags equal
                        // exactly these values; any other D-pad up falls through.
                        if ((event.getSource() == 258)
                                && (event.getFlags() == 6)) {
                            dpadKey = true;
                        } else {
                            dpadKey = false;
                        }
                        if (dpadKey) {
                            // Only a caret inside the first line is handled here. With the first
                            // line ending at 20 and the caret at 7, the caret moves to 0; a caret
                            // already at 0 stays put. A selection such as 3..9 is left as it is,
                            // but the key is still consumed.
                            int endOfFirstLine = richEditText.getLayout().getLineEnd(0);
                            int curStart = richEditText.getSelectionStart();
                            int curEnd = richEditText.getSelectionEnd();
                            if (endOfFirstLine <= 0) {
                                return true;
                            }
                            if (curEnd < endOfFirstLine) {
                                if (curStart != 0) {
                                    if (curStart == curEnd) {
                                        richEditText.setSelection(0, 0);
                                    }
                                }
                                return true;
                            }
                        }
                    }

                    if ((keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) && Utils.isMobileKeyboard(getActivity())
                            && mIsAttachViewVisible) {
                        hideAttachedFragment(true, true);
                    }

                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        TodoListItem CurrentRow = getCurrentRow();
                        if (CurrentRow != null) {
                            // At position 0, left-arrow focus points to the editor itself, so
                            // focus does not leave the row.
                            if (richEditText.getSelectionStart() == 0) {
                                edittext = CurrentRow.getEditText();
                                edittext.setNextFocusLeftId(edittext.getId());
                            }
                        }
                    }
                    return false;

                }
            });

            richEditText.setMemoContentListner(this);

            // Null content is never applied. Empty content is applied only when there are two or
            // more rows, so a lone empty row keeps its default text and hint.
            if (tag != null && (todoSize >= 2 || !tag.isEmpty())) {
                richEditText.setHtml(todoData.nToDoID, tag);
            }
            mCheckBox.setChecked(isChecked);
            richEditText.setChecked(isChecked);

            if (isChecked) {

                richEditText.setPaintFlags(richEditText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                richEditText.setTextColor(getResources().getColor(R.color.edit_checked_font_color));
            } else {
                richEditText.setPaintFlags(richEditText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                richEditText.setTextColor(getResources().getColor(R.color.edit_font_color));
            }

            // Capitalizes sentences, and passing true turns on auto text.
            richEditText.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, true));
            mCheckBox.setOnClickListener(addCheckBoxClickListener);
            richEditText.setOnTouchListener(editTextTouchListener);
            richEditText.setOnFocusChangeListener(editTextFocusListener);
            richEditText.setSpanOnClickListener(this);
            richEditText.setEditViewModeChangeListener(this);


            richEditText.setCurrentMemoId(mFragmentAction.getSession());

            if (type == 1) {
                richEditText.scaleImage(true);
            } else {
                richEditText.scaleImage(false);
            }

            if (isEditMode) {
                richEditText.setEditMode(true);
            } else {
                richEditText.setFocusable(false);
                richEditText.setLinks();
            }

            if (!mIsEditMode && !TextUtils.isEmpty(mSearchString)) {
                Utils.highlightTextForDetail(mSearchString, richEditText);
            }

            if ((todoSize == 1) && mIsEditMode) {
                updateHint(richEditText);
            }

            Session s = mFragmentAction.getSession();

            // The modified-time margin is adjusted only for a single empty type 0 row in view mode
            // with a session. It is the dimension difference truncated to int, for example 24.0 -
            // 8.0 gives 16.
            if (s != null && (todoSize == 1) && !mIsEditMode && (type == 0)
                    && TextUtils.isEmpty(richEditText.getText())) {
                float margin = getResources().getDimension(R.dimen.last_modified_no_text_margin_top);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mModifiedTime.getLayoutParams();
                params.topMargin = (int) (margin
                        - getResources().getDimension(R.dimen.last_modified_no_text_margin_top_content_offset));

                mModifiedTime.setLayoutParams(params);
            }

            // Add the row to the root layout
            mTodoListLayout.addView(item);

        }

        // Runs after all rows are added, so focus can land on the last row.
        updateViewFocus();

        mIsInitViewEnd = true;

        if (mToolbar == null) {
            mToolbar = (Toolbar) getActivity().findViewById(R.id.composer_toolbar);
        }
        if (mToolbar != null) {
            onPrepareViewOptionsMenu(mToolbar.getMenu());
            mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The click is forwarded, but false is returned regardless.
                    onOptionsItemSelected(item);
                    return false;
                }
            });
            updateHomeUpIcon();
        }
    }

    private void updateView() {
        TodoListItem todoListItem;
        RichEditor edittext;
        RichEditor tempEditor = null;
        if (mCurrentEditText != null) {
            tempEditor = mCurrentEditText;
        }

        int viewcount = mTodoListLayout.getChildCount();
        for (int i = 0; i < viewcount; i++) {
            todoListItem = (TodoListItem) mTodoListLayout.getChildAt(i);
            edittext = todoListItem.getEditText();
            // The hint is set only when there is exactly one row and it is not type 1.
            if (viewcount == 1 && todoListItem.getMType() != 1) {
                updateHint(edittext);
            }

            // The first call after creation receives the earlier value of mTitleTouched; every
            // later call passes true.
            edittext.removeLinks(mTitleTouched);
        }
        mTitleTouched = true;
        if (tempEditor != null) {
            mCurrentEditText = tempEditor;
        }

        mTodoListLayout.invalidate();
    }

    private void restoreView(boolean isEditMode) {
        int size = mTodoIDs.size();
        TodoListItem list;
        for (int val = 0; val < size; val++) {
            ToDoData todoData = mTodoIDs.get(val);

            list = (TodoListItem) mTodoListLayout.getChildAt(val);
            RichEditor editText = list.getEditText();
            editText.setHtml(todoData.nToDoID, todoData.mContent);

            list.getCheckbox().setChecked(todoData.isChecked);

            // Views are reused here, so the strike-through flag and colour are set in both
            // directions rather than only added.
            if (todoData.isChecked) {

                editText.setPaintFlags(editText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                editText.setTextColor(getResources().getColor(R.color.edit_checked_font_color));
            } else {
                editText.setPaintFlags(editText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                editText.setTextColor(getResources().getColor(R.color.edit_font_color));
            }
            if (isEditMode) {
                editText.setEditMode(true);
            } else {
                editText.setFocusable(false);
                editText.setLinks();
            }
        }
        mTodoListLayout.invalidate();
        updateViewFocus();
    }

    /**
     * Focuses the last row, only in edit mode and only when at least one row exists.
     */
    private void updateViewFocus() {
        int viewcount = mTodoListLayout.getChildCount();
        if (viewcount > 0 && mIsEditMode) {
            TodoListItem tdlistitem = (TodoListItem) mTodoListLayout.getChildAt(viewcount - 1);
            RichEditor edittext = tdlistitem.getEditText();
            edittext.requestFocus();
        }
    }

    protected void getRowType(View v) {

        RichEditor mEdit = (RichEditor) v;
        mEdit.registerClipboard();

        if (((ToDoData) mEdit.getTag()).mType == 1) {
            mIsCheckedInserted = true;
            updateInsertTodoButton();
        } else if (((ToDoData) mEdit.getTag()).mType == 0) {
            mIsCheckedInserted = false;
            updateInsertTodoButton();
        }

    }

    private void setTagTodoData(ToDoData data, RichEditor currEditText, CheckBox checkBox) {
        int lastIndex;
        if (currEditText != null) {
            lastIndex = mTodoIDs.indexOf(data);
            currEditText.setTag(data);
            checkBox.setTag(data);
            if (lastIndex != -1) {
                mTodoIDs.set(lastIndex, data);
            }

            updateHint(currEditText);
        }

    }

  /**
   * Toggles the row under the caret between a plain row (mType 0) and a to-do row (mType 1). A
   * non-empty row is split so that only the caret's line changes type: text before that line and
   * text after it stay in rows of their own.
   */
  private void handleTodoButton() {
    TodoListItem CurrentRow = getCurrentRow();
    if (CurrentRow == null) {
      return;
    }
    final String htmlBeforePos = (String) CurrentRow.getEditText().getHtmlBeforePos();
    String htmlContBeforePos;
    int selectionOffset = 0;
    int selection = 0;
    if (!CurrentRow.getHtmlContent().isEmpty()) {
      RichEditor currEditText = CurrentRow.getEditText();
      if (currEditText.hasFocus()) {
        // Moves the caret to the start of its line and keeps the caret relative to that start. For
        // example, caret at 12 on a line starting at 8 gives selectionOffset 8 and selection 4, so
        // the caret can land at 4 in a row that begins with that line.
        selectionOffset = currEditText.getBeforeNLPos();
        selection = currEditText.getSelectionStart() - selectionOffset;
        currEditText.setSelection(selectionOffset);
      }
    }

    // Read after the caret move, so this is the content before the caret's line, not before the
    // caret.
    htmlContBeforePos = (String) CurrentRow.getEditText().getHtmlBeforePos();
    if (mTodoButton == null) {
      mTodoButton = (Button) v.findViewById(R.id.btn_todo);
    }
    if (mCurrentEditText != null && mTodoButton != null) {
      //current edittext is filled to max, so dont allow any todoitem to be add
      if (!mTodoButton.isSelected()
          && ((TextUtils.isEmpty(htmlContBeforePos))
          ? mCurrentEditText.isMaximumContentReached(2)
          : mCurrentEditText.isMaximumContentReached(3))) {
        return;
      }
    }
    RichEditor currEditText = CurrentRow.getEditText();
    CheckBox checkBox = CurrentRow.getCheckbox();
    View paddingView = CurrentRow.getPaddingView();
    String htmlContent = CurrentRow.getHtmlContent();
    final ToDoData data = (ToDoData) currEditText.getTag();
    int lastIndex = mTodoIDs.indexOf(data);
    TodoListItem nextRow = null;
    int type = data.mType;

    // Without focus the caret goes to the end, so the whole row counts as the caret's line and
    // what follows it is empty.
    if (!currEditText.hasFocus()) {
      currEditText.setSelection(currEditText.length());
    }
    // With the caret at the line start, this is the caret's line and the next value is everything
    // after that line.
    final String strAfterPosTillNL = (String) CurrentRow.getEditText()
        .getHtmlAfterPosTillNewline();
    final String strAfterFirstNewLine = (String) CurrentRow.getEditText()
        .getHtmlAfterFirstNewline();
    if (htmlContent != null) {
      if (TextUtils.isEmpty(htmlContent)) {
        switch (type) {

          case 0:
            Drawable temp_background = checkBox.getBackground();
            checkBox.setBackgroundResource(R.drawable.checkbox_anim);
            final AnimationDrawable todoAnim = (AnimationDrawable) checkBox
                .getBackground();
            checkBox.setVisibility(View.VISIBLE);
            paddingView.setVisibility(View.VISIBLE);
            currEditText.scaleImage(true);
            todoAnim.start();

            // Puts the old background back once the 200 ms animation has run, so the animation
            // frames do not stay as the checkbox background.
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                checkBox.setBackground(temp_background);
              }
            }, 200);

            data.mType = 1;
            mIsCheckedInserted = true;
            break;

          case 1:
            checkBox.setVisibility(View.GONE);
            paddingView.setVisibility(View.GONE);
            currEditText.scaleImage(false);
            // Clears only the strike-through bit and keeps the other paint flags.
            if (checkBox.isChecked()) {
              checkBox.setChecked(false);
              currEditText.setPaintFlags(currEditText
                  .getPaintFlags()
                  & (~Paint.STRIKE_THRU_TEXT_FLAG));
              currEditText.setTextColor(getResources().getColor(
                  R.color.edit_font_color));
            }
            data.mType = 0;
            data.isChecked = false;
            mIsCheckedInserted = false;
            break;
          default:
            break;
        }

        setTagTodoData(data, currEditText, checkBox);
        updateInsertTodoButton();
        currEditText.requestFocus();
        // The hint is refreshed only when this is the sole row.
        if (mTodoIDs.size() == 1) {
          updateHint(CurrentRow.getEditText());
        }
        showSoftInput(mCurrentEditText);
      } else {
        switch (type) {
          case 1:
            mIsCheckedInserted = false;
            checkBox.setVisibility(View.GONE);
            paddingView.setVisibility(View.GONE);
            currEditText.scaleImage(false);
            if (checkBox.isChecked()) {
              checkBox.setChecked(false);
              currEditText.setPaintFlags(currEditText
                  .getPaintFlags()
                  & (~Paint.STRIKE_THRU_TEXT_FLAG));
              currEditText.setTextColor(getResources().getColor(
                  R.color.edit_font_color));
            }
            data.mType = 0;
            data.isChecked = false;
            currEditText.setTag(data);
            checkBox.setTag(data);

            mTodoIDs.set(lastIndex, data);
            mIsCheckedInserted = false;
            // This branch keeps the text in the same row, so the line start is added back. With
            // the numbers above, the caret returns to 12.
            selection += selectionOffset;
            break;

          default:
            mIsCheckedInserted = true;

            // The branches below differ by which of three parts is empty: content before the line,
            // the line itself, and content after it. Each filled part ends up in its own row, and
            // the line's row becomes a to-do.
            if(((TextUtils.isEmpty(htmlContBeforePos))) && (!TextUtils.isEmpty(strAfterPosTillNL)) && (TextUtils.isEmpty(strAfterFirstNewLine))){
              // When the row ends with a newline, the row keeps the content before the line and
              // the line moves into a new to-do row. Otherwise the whole row becomes a to-do in
              // place.
              if(currEditText.endWithNL()){
                data.mContent = htmlContBeforePos;
                currEditText.setHtml(0, htmlContBeforePos);
                setTagTodoData(data, currEditText, checkBox);
                mTodoItemID++;
                final ToDoData newTagData = new ToDoData(mTodoItemID, "", false, 1);
                newTagData.mContent = strAfterPosTillNL;
                CurrentRow = addRow(1, newTagData, lastIndex + 1);
                mTodoIDs.add(lastIndex + 1, newTagData);
                currEditText = CurrentRow.getEditText();
                currEditText.scaleImage(true);

                updateHint(currEditText);
              }
              else{
                Drawable temp_background = checkBox.getBackground();
                checkBox.setBackgroundResource(R.drawable.checkbox_anim);
                final AnimationDrawable todoAnim = (AnimationDrawable) checkBox
                    .getBackground();
                checkBox.setVisibility(View.VISIBLE);
                paddingView.setVisibility(View.VISIBLE);
                currEditText.scaleImage(true);
                todoAnim.start();


                final int checkbox_animation_duration = 200;
                final Drawable tempBackground = temp_background;

                new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    checkBox.setBackground(tempBackground);
                  }
                }, checkbox_animation_duration);
                data.mType = 1;

                setTagTodoData(data, currEditText, checkBox);
              }
              updateHint(currEditText);

            } else if ((TextUtils.isEmpty(htmlContBeforePos)) && (!TextUtils.isEmpty(strAfterPosTillNL)) && (!TextUtils.isEmpty(strAfterFirstNewLine))) {
              // Nothing before the line, not even a newline, so this row becomes the to-do. The
              // rest moves into a new plain row below it.
              if(((String)CurrentRow.getEditText().getHtmlBeforePoswithNL()).isEmpty()){


                Drawable temp_background = checkBox.getBackground();
                checkBox.setBackgroundResource(R.drawable.checkbox_anim);
                AnimationDrawable todoAnim2 = (AnimationDrawable) checkBox
                    .getBackground();
                checkBox.setVisibility(View.VISIBLE);
                paddingView.setVisibility(View.VISIBLE);
                currEditText.scaleImage(true);
                todoAnim2.start();


                final int checkbox_animation_duration = 200;
                final Drawable tempBackground = temp_background;

                new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    checkBox.setBackground(tempBackground);
                  }
                }, checkbox_animation_duration);
                data.mType = 1;
                data.mContent = strAfterPosTillNL;
                currEditText.setHtml(0, strAfterPosTillNL);
                int curPos = ((currEditText.getText().toString()).length());
                currEditText.setSelection(curPos);
                setTagTodoData(data, currEditText, checkBox);
                mTodoItemID++;
                final ToDoData newTagData = new ToDoData(mTodoItemID, "", false, 0);
                newTagData.mContent = strAfterFirstNewLine;
                addRow(0, newTagData, lastIndex + 1);
                mTodoIDs.add(lastIndex + 1, newTagData);
              }
              else{
                // Three rows: the content before the line stays here, the line becomes a to-do at
                // lastIndex + 1, and the rest becomes a plain row at lastIndex + 2.
                data.mContent = htmlContBeforePos;
                currEditText.setHtml(0, htmlContBeforePos);
                setTagTodoData(data, currEditText, checkBox);

                mTodoItemID++;
                final ToDoData newtagdata1 = new ToDoData(mTodoItemID, "", false, 1);
                newtagdata1.mContent = strAfterPosTillNL;
                CurrentRow = addRow(1, newtagdata1, lastIndex + 1);
                currEditText = CurrentRow.getEditText();
                mTodoIDs.add(lastIndex + 1, newtagdata1);
                mTodoItemID++;
                currEditText.scaleImage(true);
                final ToDoData newTagData = new ToDoData(mTodoItemID, "", false,
                    0);
                newTagData.mContent = strAfterFirstNewLine;
                addRow(0, newTagData, lastIndex + 2);
                mTodoIDs.add(lastIndex + 2, newTagData);
              }


            } else if ((TextUtils.isEmpty(htmlContBeforePos)) && (TextUtils.isEmpty(strAfterPosTillNL)) && (!TextUtils.isEmpty(strAfterFirstNewLine))) {
              // The line is empty, so this row becomes an empty to-do and the content after it
              // moves to a new plain row.
              data.mContent = strAfterPosTillNL;

              checkBox.setVisibility(View.VISIBLE);
              paddingView.setVisibility(View.VISIBLE);
              checkBox.setChecked(false);
              currEditText.setPaintFlags(currEditText.getPaintFlags()
                  & (~Paint.STRIKE_THRU_TEXT_FLAG));
              currEditText.setTextColor(getResources().getColor(
                  R.color.edit_font_color));
              data.mType = 1;
              data.isChecked = false;
              currEditText.setHtml(0, strAfterPosTillNL);
              currEditText.scaleImage(true);

              setTagTodoData(data, currEditText, checkBox);
              mTodoItemID++;
              final ToDoData newTagData = new ToDoData(mTodoItemID, "", false, 0);
              newTagData.mContent = strAfterFirstNewLine;
              nextRow = addRow(0, newTagData, lastIndex + 1);
              mTodoIDs.add(lastIndex + 1, newTagData);

              if (nextRow != null) {
                nextRow.getEditText().scaleImage(false);
                updateHint(nextRow.getEditText());
              }

            } else if ((!TextUtils.isEmpty(htmlContBeforePos)) && (TextUtils.isEmpty(strAfterPosTillNL)) && (!TextUtils.isEmpty(strAfterFirstNewLine))) {

              data.mContent = htmlContBeforePos;
              currEditText.setHtml(0, htmlContBeforePos);
              setTagTodoData(data, currEditText, checkBox);
              mTodoItemID++;
              final ToDoData newtagdata1 = new ToDoData(mTodoItemID, "", false, 1);
              newtagdata1.mContent = strAfterPosTillNL;
              CurrentRow = addRow(1, newtagdata1, lastIndex + 1);
              mTodoIDs.add(lastIndex + 1, newtagdata1);
              currEditText = CurrentRow.getEditText();
              currEditText.scaleImage(true);

              updateHint(currEditText);
              final ToDoData newtagdata2 = new ToDoData(mTodoItemID, "", false, 0);
              newtagdata2.mContent = strAfterFirstNewLine;
              addRow(0, newtagdata2, lastIndex + 2).getEditText().scaleImage(false);
              mTodoIDs.add(lastIndex + 2, newtagdata2);

            } else if ((!TextUtils.isEmpty(htmlContBeforePos)) && (TextUtils.isEmpty(strAfterFirstNewLine))) {
              data.mContent = htmlContBeforePos;
              currEditText.setHtml(0, "");
              currEditText.setHtml(0, htmlContBeforePos);

              setTagTodoData(data, currEditText, checkBox);
              mTodoItemID++;
              final ToDoData newtagdata1 = new ToDoData(mTodoItemID, "", false, 1);
              newtagdata1.mContent = strAfterPosTillNL;
              CurrentRow = addRow(1, newtagdata1, lastIndex + 1);
              mTodoIDs.add(lastIndex + 1, newtagdata1);
              currEditText = CurrentRow.getEditText();
              currEditText.scaleImage(true);
              updateHint(currEditText);
            } else if ((!TextUtils.isEmpty(htmlContBeforePos))
                && (!TextUtils.isEmpty(strAfterPosTillNL))
                && (!TextUtils.isEmpty(strAfterFirstNewLine))) {

              data.mContent = htmlContBeforePos;
              currEditText.setHtml(0, htmlContBeforePos);
              setTagTodoData(data, currEditText, checkBox);
              mTodoItemID++;
              final ToDoData newtagdata1 = new ToDoData(mTodoItemID, "", false, 1);
              newtagdata1.mContent = strAfterPosTillNL;
              CurrentRow = addRow(1, newtagdata1, lastIndex + 1);
              currEditText = CurrentRow.getEditText();
              updateHint(currEditText);
              mTodoIDs.add(lastIndex + 1, newtagdata1);
              mTodoItemID++;

              currEditText.scaleImage(true);
              final ToDoData newTagData = new ToDoData(mTodoItemID, "", false,
                  0);
              newTagData.mContent = strAfterFirstNewLine;
              addRow(0, newTagData, lastIndex + 2);
              mTodoIDs.add(lastIndex + 2, newTagData);
            } else if ((TextUtils.isEmpty(htmlContBeforePos))
                && (TextUtils.isEmpty(strAfterPosTillNL))
                && (TextUtils.isEmpty(strAfterFirstNewLine))) {

              // Every part is empty, so the content including the newline decides. If there is
              // any, it stays here and a new to-do row follows. Otherwise this row turns into a
              // to-do in place.
              final String strTemp1 = (String)CurrentRow.getEditText().getHtmlBeforePoswithNL();
              if(!strTemp1.isEmpty()){
                data.mContent = htmlContBeforePos;
                currEditText.setHtml(0, htmlContBeforePos);
                setTagTodoData(data, currEditText, checkBox);
                mTodoItemID++;
                final ToDoData newtagdata1 = new ToDoData(mTodoItemID, "", false, 1);
                newtagdata1.mContent = strAfterPosTillNL;
                CurrentRow = addRow(1, newtagdata1, lastIndex + 1);
                mTodoIDs.add(lastIndex + 1, newtagdata1);

                currEditText = CurrentRow.getEditText();

                currEditText.setHtml(mTodoItemID, newtagdata1.mContent);
                currEditText.scaleImage(true);
                currEditText.setSelection(0);

                updateHint(currEditText);

              }else {
                checkBox.setBackgroundResource(R.drawable.checkbox_anim);
                final AnimationDrawable todoAnim1 = (AnimationDrawable) checkBox
                    .getBackground();
                checkBox.setVisibility(View.VISIBLE);
                paddingView.setVisibility(View.VISIBLE);
                currEditText.scaleImage(true);
                todoAnim1.start();
                data.mContent = strTemp1;

                data.mType = 1;

                currEditText.setHtml(mTodoItemID, data.mContent);
                setTagTodoData(data, currEditText, checkBox);
              }

            }

            break;
        }
        updateInsertTodoButton();
        CurrentRow.requestFocus();
        // From here on the current editor is the row that holds the caret's line, which may be a
        // newly added row.
        mCurrentEditText = currEditText;
        mCurrentEditText.requestFocus();
        // The kept offset can exceed the new row's length. The exception is logged and the caret
        // stays where it is.
        try {
          mCurrentEditText.setSelection(selection);
        } catch (IndexOutOfBoundsException e) {
          Logger.e("MemoContentFragment", "handleTodoButton", e);
        }
        showSoftInput(mCurrentEditText);
        // Rows added above need the drag listener and the editor font size as well.
        initializeDragListener();
        setEditorFontSize();

      }
    }

  }

  private TodoListItem addRow(int mType, final ToDoData mTodoData,
      int lastIndex) {
    final TodoListItem item = new TodoListItem(getActivity(), mType);
    final CheckBox checkBox = item.getCheckbox();

    final RichEditor richEditText = item.getEditText();
    Drawable temp_background = checkBox.getBackground();

    checkBox.setTag(mTodoData);
    checkBox.setBackgroundResource(R.drawable.checkbox_anim);
    final AnimationDrawable todoAnim = (AnimationDrawable) checkBox
        .getBackground();
    todoAnim.start();

    final int checkbox_animation_duration = 200;
    final Drawable tempBackground = temp_background;

    // Restores the checkbox background once the 200 ms animation has run.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        checkBox.setBackground(tempBackground);
      }
    }, checkbox_animation_duration);
    richEditText.setTag(mTodoData);
    richEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {


      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Enter adds a new to-do row, or ends the list on an empty row
        if ((MemoContentFragment.this.getContentLength(true) < RichEditor.mMaxCharSize)
            && (mIsCheckedInserted) && (event != null)
            && (event.getAction() == KeyEvent.ACTION_DOWN)) {
          // Trimming makes a whitespace-only row count as empty.
          if ((TextUtils.isEmpty(richEditText.getText().toString().trim()))) {
            handleDoubleEnter();
          } else {
            addNewRow(1);
          }
          return true;
        }
        return false;
      }
    });

    richEditText.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          if (!MemoContentFragment.this.isEditorEmpty()) {
            // DEL, or BACK reported for a virtual keyboard, runs the row backspace logic. The key
            // is consumed only when the editor ends up empty, so otherwise the editor still
            // deletes normally.
            if (keyCode == KeyEvent.KEYCODE_DEL || ((Utils.isVirtualKeyboard(event)) && (keyCode == KeyEvent.KEYCODE_BACK))) {
              handleBackspace(v);
              // The flag is static and so shared by all instances. It is cleared after a backspace
              // and set on forward delete.
              MemoContentFragment.isForwardDel = false;

              if (MemoContentFragment.this.isEditorEmpty()) {
                return true;
              }
            }
          }


          if(keyCode == KeyEvent.KEYCODE_FORWARD_DEL){
            MemoContentFragment.isForwardDel =(keyCode ==  KeyEvent.KEYCODE_FORWARD_DEL);
          }
        }
        return false;
      }
    });

    richEditText.setMemoContentListner(this);
    richEditText.setCurrentMemoId(this.mFragmentAction.getSession());
    checkBox.setOnClickListener(addCheckBoxClickListener);
    richEditText.setOnTouchListener(editTextTouchListener);
    richEditText.setOnFocusChangeListener(editTextFocusListener);
    richEditText.setSpanOnClickListener(this);
    richEditText.setEditMode(mIsEditMode);
    // Content is set after the listeners are attached, and the row is added to the layout last.
    richEditText.setHtml(0, mTodoData.mContent);
    mTodoListLayout.addView(item, lastIndex);
    return item;
  }


    /**
     * Backspace on the current row. On a sole empty row it only refreshes the hint or drops the
     * to-do state. With the caret at the start, a to-do row loses its checkbox, and a plain row is
     * merged into the row above it.
     */
    protected void handleBackspace(View v) {
        ToDoData data = (ToDoData) v.getTag();
        int size = mTodoListLayout.getChildCount();
        int index = mTodoIDs.indexOf(data);
        // getChildAt returns null when index - 1 is out of range, so prevItem is null for the
        // first row or when data is not in mTodoIDs.
        TodoListItem prevItem = (TodoListItem) mTodoListLayout.getChildAt(index - 1);
        // -1 lets getContentLength count every row until a merge marks one for removal.
        index_for_remove = -1;
        TodoListItem CurrentRow = getCurrentRow();
        if (CurrentRow == null) return;
        RichEditor currEditText = CurrentRow.getEditText();
        CheckBox checkbox = CurrentRow.getCheckbox();
        View paddingView = CurrentRow.getPaddingView();

        ToDoData curData = (ToDoData) currEditText.getTag();
        int selectionStart = currEditText.getSelectionStart();
        int SelectionEnd = currEditText.getSelectionEnd();

        String text = currEditText.getText().toString();
        int length = currEditText.getText().toString().length();

        if (size == 1 && TextUtils.isEmpty(text) && checkbox.getVisibility() == View.GONE) {
            updateHint(currEditText);

        } else if (size == 1 && TextUtils.isEmpty(text) && (checkbox.getVisibility() == View.VISIBLE)) {
            if (length == 0) {
                if (checkbox.isChecked()) {
                    checkbox.setChecked(false);
                    currEditText.setPaintFlags(currEditText.getPaintFlags()
                            & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    currEditText.setTextColor(getResources().getColor(R.color.edit_font_color));
                }
            }
            checkbox.setVisibility(View.GONE);
            paddingView.setVisibility(View.GONE);
            currEditText.setChecked(false);
            currEditText.scaleImage(false);
            curData.mType = 0;
            curData.isChecked = false;
            mIsCheckedInserted = false;

            currEditText.setTag(curData);
            checkbox.setTag(curData);
            mTodoListLayout.invalidate();
            mTodoIDs.set(index, curData);
            updateInsertTodoButton();

            updateHint(currEditText);
        } else if (selectionStart <= 0 || SelectionEnd <= 0 || length <= 1) {
            if (selectionStart == 0 && SelectionEnd == 0 && (checkbox.getVisibility() == View.VISIBLE)) {
                if (checkbox.isChecked()) {
                    checkbox.setChecked(false);
                }
                currEditText.setChecked(false);
                checkbox.setVisibility(View.GONE);
                paddingView.setVisibility(View.GONE);
                currEditText.scaleImage(false);

                mIsCheckedInserted = false;

                curData.mType = 0;
                if (curData.isChecked) {
                    currEditText.setPaintFlags(currEditText.getPaintFlags()
                            & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    currEditText.setTextColor(getResources().getColor(R.color.edit_font_color));
                }
                curData.isChecked = false;
                currEditText.setTag(curData);
                checkbox.setTag(curData);
                mTodoListLayout.invalidate();

                // index is -1 when the tag is not in mTodoIDs; set(-1) would throw.
                if (index != -1) {
                    mTodoIDs.set(index, curData);
                }
                updateInsertTodoButton();

            } else if (selectionStart == 0 && SelectionEnd == 0 && (checkbox.getVisibility() == View.GONE)
                    && prevItem != null) {
                // Merge this row into the previous one and remove it
                if (index > 0 && length > 0) {
                    String htmlContent = prevItem.getEditText().getHtml().toString();
                    // Plain-text length of the row above before the merge, so the caret lands at
                    // the join.
                    int cursorPos = prevItem.getEditText().getText().toString().length();
                    String currHtmlContent = currEditText.getHtml().toString();

                    // Splice the two paragraphs into one. For "<p>ab</p>" and "<p>cd</p>",
                    // dropping the last "</p>" and the first "<p>" gives "<p>ab" + "cd</p>" =
                    // "<p>abcd</p>".
                    if (!TextUtils.isEmpty(htmlContent) && htmlContent.lastIndexOf("</p>") != -1) {
                        htmlContent = htmlContent.substring(0, htmlContent.lastIndexOf("</p>"));
                        // An image at the start of the current row gets an empty paragraph in
                        // front. The splice then yields "<p>ab</p><p><img…", keeping the image in
                        // its own paragraph.
                        if (currHtmlContent.startsWith("<p><img")) {
                            currHtmlContent = "<p></p>" + currHtmlContent;
                        }
                        // When the row above ends in a self-closing tag such as an image, a <br>
                        // puts the joined text on a new line.
                        if (htmlContent.endsWith("/>")
                                && !currHtmlContent.startsWith("<p></p><p><img")) {
                            htmlContent = htmlContent + "<br>"
                                    + currHtmlContent.substring(
                                            currHtmlContent.indexOf("<p>") + "<p>".length());
                        } else {
                            htmlContent = htmlContent
                                    + currHtmlContent.substring(
                                            currHtmlContent.indexOf("<p>") + "<p>".length());
                        }

                    } else {
                        htmlContent = htmlContent + currHtmlContent;
                    }
                    currEditText.setChecked(prevItem.getCheckbox().isChecked());
                    currEditText.scaleImage(prevItem.getCheckbox().getVisibility() == View.VISIBLE);
                    // While both rows are cleared and refilled, getContentLength skips this row,
                    // so its text is not counted twice with the merged copy.
                    index_for_remove = index;

                    CurrentRow.getEditText().setText("");
                    prevItem.getEditText().setText("");
                    prevItem.getEditText().setHtml(0, htmlContent);

                    prevItem.getEditText().setSelection(cursorPos);
                    prevItem.getEditText().setEditMode(true);
                    prevItem.getEditText().requestFocus();


                    mTodoListLayout.removeViewAt(index);
                    index_for_remove = -1;

                } else {
                    mTodoListLayout.removeViewAt(index);
                    prevItem.getEditText().setSelection(prevItem.getEditText().getText().toString().length());
                    prevItem.getEditText().setFocusable(true);
                    prevItem.getEditText().requestFocus();
                    prevItem.getEditText().setEditMode(true);
                }
                // Data is removed only after its view, so both lists shrink together.
                mTodoIDs.remove(data);
            }

            // Once a single row is left, its hint may need to show again.
            if (mTodoListLayout.getChildCount() == 1) {
                if (prevItem != null) {
                    updateHint(prevItem.getEditText());
                } else {
                    updateHint(currEditText);
                }
            }
        }
    }

    private void updateHint(RichEditor edittext) {
        // The hint shows only when no to-do row is active, and either one row exists or the
        // content is empty.
        if (mIsCheckedInserted || (mTodoListLayout.getChildCount() != 1 && getContentLength(true) > 0)) {
            edittext.setHint("");
        } else {
            edittext.setHint(getActivity().getResources().getString(R.string.editor_hint));
        }
    }

    /**
     * Returns the row holding focus, else the last row. Returns null if the layout is missing or
     * has no rows.
     */
    private TodoListItem getCurrentRow() {
        TodoListItem nowlastItem = null;
        if (null != mTodoListLayout) {
            nowlastItem = (TodoListItem) mTodoListLayout.getFocusedChild();
            mTodoListLayout.indexOfChild(nowlastItem);
            if (nowlastItem == null) {
                int size = mTodoListLayout.getChildCount();
                if (size > 0) {
                    nowlastItem = (TodoListItem) mTodoListLayout.getChildAt(size - 1);
                }
            }
        }
        return nowlastItem;
    }

    /**
     * On an empty row this toggles between plain and to-do and adds nothing. Otherwise it splits
     * the row at the caret into a new row of mType.
     */
    private void addNewRow(final int mType) {
        final TodoListItem nowlastItem = getCurrentRow();
        if (nowlastItem == null) { return; }

        ToDoData mFocusedData = (ToDoData) (nowlastItem.getEditText().getTag());
        final int lastIndex = mTodoIDs.indexOf(mFocusedData);
        getEditorFontSize();
        RichEditor currEditText = nowlastItem.getEditText();
        final CheckBox checkBox = nowlastItem.getCheckbox();
        final View paddingView = nowlastItem.getPaddingView();

        // The split parts are read now, before the posted task changes the row.
        String htmlContent = nowlastItem.getHtmlContent();
        final String htmlCont = (String) nowlastItem.getEditText().getHtmlBeforePos();
        if (htmlContent != null) {
            if (TextUtils.isEmpty(htmlContent)) {

                ToDoData data = (ToDoData) (currEditText.getTag());
                if (data.mType == 1) {
                    checkBox.setVisibility(View.GONE);
                    paddingView.setVisibility(View.GONE);
                    currEditText.scaleImage(false);

                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                        currEditText.setPaintFlags(currEditText.getPaintFlags()
                                & (~Paint.STRIKE_THRU_TEXT_FLAG));
                        currEditText.setTextColor(getResources().getColor(R.color.edit_font_color));
                    }

                    data.mType = 0;
                    data.isChecked = false;

                    currEditText.setTag(data);
                    checkBox.setTag(data);
                    mTodoIDs.set(lastIndex, data);
                    mIsCheckedInserted = false;
                    updateInsertTodoButton();
                    currEditText.requestFocus();

                    if (mTodoIDs.size() == 1) {
                        updateHint(nowlastItem.getEditText());
                    }
                    return;
                } else if (data.mType == 0) {
                    checkBox.setBackgroundResource(R.drawable.checkbox_anim);
                    AnimationDrawable todoAnim = (AnimationDrawable) checkBox.getBackground();
                    checkBox.setVisibility(View.VISIBLE);
                    paddingView.setVisibility(View.VISIBLE);
                    currEditText.scaleImage(true);

                    todoAnim.start();

                    data.mType = 1;
                    currEditText.setTag(data);
                    checkBox.setTag(data);
                    mTodoIDs.set(lastIndex, data);
                    mIsCheckedInserted = true;
                    // Updates the to-do toolbar button
                    updateInsertTodoButton();
                    currEditText.requestFocus();

                    if (mTodoIDs.size() == 1) {
                        updateHint(nowlastItem.getEditText());
                    }
                    return;
                }
            }


            // Posted with no delay, so it runs after the rest of this method. The row added below
            // for text after the first newline is already at lastIndex + 1 when this task inserts
            // its own row there, so the caret's new row ends up above it.
            mAddRowHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToDoData oldtagdata = (ToDoData) (nowlastItem.getEditText().getTag());
                    oldtagdata.mContent = htmlCont;
                    nowlastItem.getCheckbox().setTag(oldtagdata);
                    nowlastItem.getEditText().setTag(oldtagdata);
                    mTodoIDs.set(lastIndex, oldtagdata);
                    // IDs only grow, so each new row gets an ID not used before in this session.
                    mTodoItemID++;
                    ToDoData newtagdata = new ToDoData(mTodoItemID, "", false, mType);
                    newtagdata.mContent = (String) nowlastItem.getEditText().getHtmlAfterPosTillNewline();
                    // The current row keeps only the HTML before the caret;
                    // getHtmlAfterPosTillNewline was read first for the new row.
                    nowlastItem.getEditText().setHtml(0, oldtagdata.mContent);
                    nowlastItem.getEditText().setHint("");
                    mTodoIDs.add(lastIndex + 1, newtagdata);
                    final TodoListItem item = new TodoListItem(MemoContentFragment.this.getActivity(), mType);
                    final CheckBox checkBox = item.getCheckbox();
                    final RichEditor richEditText = item.getEditText();
                    richEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
                    checkBox.setTag(newtagdata);
                    // The animation runs on a temporary background; the original is put back after
                    // checkbox_animation_duration, 200 ms.
                    final Drawable temp_background = checkBox.getBackground();
                    checkBox.setBackgroundResource(R.drawable.checkbox_anim);
                    AnimationDrawable todoAnim = (AnimationDrawable) checkBox.getBackground();
                    todoAnim.start();

                    int checkbox_animation_duration = 200;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkBox.setBackground(temp_background);
                        }
                    }, checkbox_animation_duration);
                    if (mType == 1) {
                        richEditText.scaleImage(true);
                    } else {
                        richEditText.scaleImage(false);
                    }
                    richEditText.setTag(newtagdata);
                    richEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // Enter on a to-do row within the size limit: a row with text starts a
                            // new to-do row, and an empty one becomes a plain row. Returning true
                            // consumes the action.
                            if ((getContentLength(true) < RichEditor.mMaxCharSize)
                                    && mIsCheckedInserted && null != event) {
                                if (KeyEvent.ACTION_DOWN == event.getAction()) {

                                    String str = richEditText.getText().toString().trim();

                                    if (!TextUtils.isEmpty(str)) {
                                        addNewRow(1);
                                    } else {
                                        handleDoubleEnter();
                                    }
                                    return true;
                                }
                            }
                            return false;
                        }
                    });

                    richEditText.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // The key is consumed only when the backspace leaves the editor empty.
                            // Otherwise false lets the editor apply the deletion itself.
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (!isEditorEmpty()) {
                                    if (keyCode == KeyEvent.KEYCODE_DEL
                                            || (Utils.isVirtualKeyboard(event) && keyCode == KeyEvent.KEYCODE_BACK)) {

                                        handleBackspace(v);
                                        MemoContentFragment.isForwardDel = false;

                                        if (isEditorEmpty()) {
                                            return true;
                                        }
                                    }
                                }
                                // The static flag is only set here and cleared after
                                // handleBackspace.
                                if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                                    MemoContentFragment.isForwardDel = true;
                                }
                            }
                            return false;
                        }
                    });
                    richEditText.setMemoContentListner(MemoContentFragment.this);

                    richEditText.setCurrentMemoId(mFragmentAction.getSession());
                    checkBox.setOnClickListener(addCheckBoxClickListener);
                    richEditText.setOnTouchListener(editTextTouchListener);
                    richEditText.setOnFocusChangeListener(editTextFocusListener);
                    richEditText.setSpanOnClickListener(MemoContentFragment.this);
                    richEditText.setEditMode(mIsEditMode);
                    richEditText.setHtml(0, newtagdata.mContent);

                    nowlastItem.getEditText().setHint("");


                    // Posted so the caret is placed after setHtml and after the row is added to
                    // the layout.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            richEditText.setSelection(0);
                        }
                    });

                    // Inserted at the same index as newtagdata in mTodoIDs to keep both lists
                    // aligned.
                    mTodoListLayout.addView(item, lastIndex + 1);
                    richEditText.requestFocus();
                    showSoftInput(richEditText);
                }
            }, 0);

            // Text after the first newline in the current row becomes its own plain row at
            // lastIndex + 1.
            if (!"".equals((String) nowlastItem.getEditText().getHtmlAfterFirstNewline())) {
                mTodoItemID++;
                ToDoData newtagdata = new ToDoData(mTodoItemID, "", false, 0);

                newtagdata.mContent = (String) nowlastItem.getEditText().getHtmlAfterFirstNewline();
                addRow(0, newtagdata, lastIndex + 1);
                mTodoIDs.add(lastIndex + 1, newtagdata);
            }


            getCurrentEditorView();

            initializeDragListener();
            setEditorFontSize();
        }
    }

    private void parseData(String data) {
        boolean state = false;
        String content = "";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Reject DTDs where the parser supports it, so no external entities are resolved
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        try {
            DocumentBuilder builder;
            builder = factory.newDocumentBuilder();

            Document doc = builder.parse(new InputSource(new StringReader(data)));
            NodeList nodeList = doc.getElementsByTagName("todolist_item");
            if (nodeList.getLength() == 0) {
                mTodoIDs.add(new ToDoData(mTodoItemID, content, state, 0));
            }
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node instanceof Element) {
                    // Boolean.valueOf gives true only for "true" in any letter case; anything else
                    // is unchecked.
                    state = Boolean.valueOf(node.getAttributes().getNamedItem("todo_item_state")
                            .getNodeValue());
                    int Type = Integer.parseInt(node.getAttributes().getNamedItem("todo_item_type")
                            .getNodeValue());

                    content = node.getAttributes().getNamedItem("todo_item_content").getNodeValue();

                    // Any type other than 1 is stored as a plain row.
                    if (1 == Type) {
                        mTodoIDs.add(new ToDoData(mTodoItemID, content, state, 1));
                    } else {
                        mTodoIDs.add(new ToDoData(mTodoItemID, content, state, 0));
                    }
                    mTodoItemID++;

                }

            }

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * With accessibility not disabled, the cached editor is refreshed from the current row, and in
     * view mode it is made non-focusable on the UI thread. Otherwise the last cached editor is
     * returned unchanged.
     */
    public RichEditor getCurrentEditorView() {	
    	if (!mIsAccessibilityDisabled){
    		final TodoListItem nowlastItem = getCurrentRow();
            if (nowlastItem != null) {
            	mCurrentEditText = nowlastItem.getEditText();
            }
            if( mCurrentEditText != null && !mIsEditMode && getActivity() != null){
            	getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	mCurrentEditText.setFocusable(false);
                    }
                });
            }
    	}
        return mCurrentEditText;
    }

    public RichEditor getCurrentEditorView(int index) {
        // A negative index means the last row. An index past the end leaves the cached editor
        // unchanged.
        if (index < 0) { index = mTodoListLayout.getChildCount() - 1; }
        TodoListItem nowlastItem = (TodoListItem) mTodoListLayout.getChildAt(index);
        if (nowlastItem != null) {
            mCurrentEditText = nowlastItem.getEditText();
        }
        return mCurrentEditText;
    }

    /**
     * Turns an empty to-do row back into a plain row.
     */
    private void handleDoubleEnter() {
        // Uses the focused row only, with no fallback to the last row as getCurrentRow has.
        TodoListItem nowlastItem = (TodoListItem) mTodoListLayout.getFocusedChild();
        RichEditor richEditor = nowlastItem.getEditText();
        ToDoData mFocusedData = (ToDoData) richEditor.getTag();
        int lastIndex = mTodoIDs.indexOf(mFocusedData);
        int size = mTodoListLayout.getChildCount();
        String plainContent = nowlastItem.getItemStr();

        if (plainContent != null) {
            if (plainContent.trim().length() == 0) {
                ToDoData data = (ToDoData) (richEditor.getTag());
                if (data.mType == 1) {
                    if (nowlastItem.getCheckbox().isChecked()) {
                        nowlastItem.getCheckbox().setChecked(false);
                        richEditor.setPaintFlags(richEditor.getPaintFlags()
                                & (~Paint.STRIKE_THRU_TEXT_FLAG));
                        richEditor.setTextColor(getResources().getColor(R.color.edit_font_color));
                    }
                    nowlastItem.getCheckbox().setVisibility(View.GONE);
                    nowlastItem.getPaddingView().setVisibility(View.GONE);

                    data.mType = 0;
                    data.isChecked = false;
                    richEditor.scaleImage(false);

                    richEditor.setTag(data);
                    nowlastItem.getCheckbox().setTag(data);
                    mTodoIDs.set(lastIndex, data);
                    mIsCheckedInserted = false;
                    updateInsertTodoButton();

                    // plainContent is untrimmed here, so a whitespace-only row keeps its hint
                    // unchanged.
                    if (size == 1 && TextUtils.isEmpty(plainContent)) {
                        updateHint(richEditor);
                    }
                }
            }
        }
    }

    private void updateInsertTodoButton() {
        if (mTodoButton != null) {
            if (mIsCheckedInserted) {
                mTodoButton.setContentDescription(getResources().getString(R.string.toolbar_task));
                mTodoButton.setSelected(true);

                mTodoButton.setContentDescription(getResources().getString(R.string.toolbar_task)
                        + " "
                        + getResources().getString(R.string.task_selected));
            } else {

                mTodoButton.setSelected(false);
                mTodoButton.setContentDescription(getResources().getString(R.string.toolbar_task)
                        + " "
                        + getResources().getString(R.string.task_not_selected));
            }
        }
    }

    private void showSoftInput(final View view) {
        if (getActivity() != null) {
                  InputMethodManager im = (InputMethodManager) getActivity()
                          .getSystemService(Context.INPUT_METHOD_SERVICE);
                  im.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
          }
    }

    /**
     * Length as counted against the memo limit: 2 for each shown checkbox, 1 separator for each
     * row after the first, plus the text minus any selected characters, which typing would
     * replace. A to-do row "ab" followed by a plain "cde" gives 2 + 2 + 1 + 3 = 8. With
     * isAllIncluded false, the focused row's text is left out, but its checkbox and separator
     * still count.
     */
    @Override
    public int getContentLength(boolean isAllIncluded) {
        int contentLength = 0;
        int viewCount = mTodoListLayout.getChildCount();
        for (int i = 0; i < viewCount; i++) {
            // The row being merged away in handleBackspace is skipped entirely.
            if (i == index_for_remove) {
                continue;
            }
            TodoListItem rowItem = (TodoListItem) mTodoListLayout.getChildAt(i);
            if (rowItem.getCheckbox().getVisibility() == View.VISIBLE) {
                contentLength += 2;
            }
            if (i > 0) {
                contentLength++;
            }
            if (isAllIncluded || !rowItem.getEditText().hasFocus()) {
                int charsUnderSelection = 0;
                if (rowItem.getEditText().getSelectionStart() != rowItem.getEditText()
                        .getSelectionEnd()) {
                    charsUnderSelection = Math.abs(rowItem.getEditText().getSelectionStart()
                            - rowItem.getEditText().getSelectionEnd());
                }

                contentLength += rowItem.getEditText().getText().length() - charsUnderSelection;
            }
        }

        return contentLength;
    }

    @Override
    public int getImageCount() {
        int imageCount = 0;
        int viewCount = mTodoListLayout.getChildCount();
        for (int i = 0; i < viewCount; i++) {
            TodoListItem rowItem = (TodoListItem) mTodoListLayout.getChildAt(i);
            imageCount += totalImageCount(rowItem.getEditText());
        }
        return imageCount;
    }

    /**
     * Sums totalDrawingImageCount over every row, like getImageCount does with totalImageCount.
     */
    public int getDrawingImageCount() {
        int imageCount = 0;
        int viewCount = mTodoListLayout.getChildCount();
        for (int i = 0; i < viewCount; i++) {
            TodoListItem rowItem = (TodoListItem) mTodoListLayout.getChildAt(i);
            imageCount += totalDrawingImageCount(rowItem.getEditText());
        }
        return imageCount;
    }

    /**
     * In UPSM the insert button stays disabled whatever the flag. mIsEnableImageBtn stores the
     * requested flag, not the insert button's actual state, and it is not updated when the buttons
     * are missing.
     */
    @Override
    public void setEnableImageButton(boolean flag) {
        if (mInsertButton == null || mDrawButton == null) return;
        if(Utils.isUPSM()) {
            mInsertButton.setEnabled(false);
        } else {
            mInsertButton.setEnabled(flag);
        }
        mDrawButton.setEnabled(flag);
        mIsEnableImageBtn = flag;
    }

    @Override
    public void hideAttachView() {
        if(mIsAttachViewVisible){
            // In multi-window the first argument is false, while the second stays true in both
            // cases.
            if (isfrommultiwindow) {
                hideAttachedFragment(false, true);
            } else {
                hideAttachedFragment(true, true);
            }
        }
    }

    /**
     * Counts image spans in the whole text minus those overlapping the current selection. For
     * example, 5 images with 2 in the selection gives 3. With no selection (start == end), all
     * images count.
     */
    private int totalImageCount(RichEditor editor) {
        CharSequence textSeq = editor.getText();
        HtmlImageSpan[] arrImg = null;
        int imageCount = 0;
        int selimageCount = 0;
        SpannableStringBuilder span = new SpannableStringBuilder(textSeq);
        arrImg = span.getSpans(0, span.length(), HtmlImageSpan.class);
        if (arrImg != null)
            for (Object obj : arrImg) {
                if (obj instanceof HtmlImageSpan) {
                    imageCount++;
                }
            }
        final int start = editor.getSelectionStart();
        final int end = editor.getSelectionEnd();
        // images inside the current selection are not counted
        if (start != end) {
            arrImg = span.getSpans(start, end, HtmlImageSpan.class);
            if (arrImg != null)
                for (Object obj : arrImg) {
                    if (obj instanceof HtmlImageSpan) {
                        selimageCount++;
                    }
                }
        }
        return imageCount - selimageCount;
    }

    /**
     * Counts the same way as totalImageCount, but only spans whose content URI isDrawingImage
     * accepts.
     */
    private int totalDrawingImageCount(RichEditor editor) {
        Uri contentUri;
        CharSequence textSeq = editor.getText();
        HtmlImageSpan[] arrImg = null;
        int imageCount = 0;
        int selimageCount = 0;
        SpannableStringBuilder span = new SpannableStringBuilder(textSeq);
        arrImg = span.getSpans(0, span.length(), HtmlImageSpan.class);
        if (arrImg != null) {
            for (Object obj : arrImg) {
                if (obj instanceof HtmlImageSpan) {
                    contentUri = ((HtmlImageSpan) obj).getContentUri();
                    if (isDrawingImage(contentUri)) {
                        imageCount++;
                    }
                }
            }
        }
        final int start = editor.getSelectionStart();
        final int end = editor.getSelectionEnd();
        if (start != end) {
            arrImg = span.getSpans(start, end, HtmlImageSpan.class);
            if (arrImg != null) {
                for (Object obj : arrImg) {
                    if (obj instanceof HtmlImageSpan) {
                        contentUri = ((HtmlImageSpan) obj).getContentUri();
                        if (isDrawingImage(contentUri)) {
                            selimageCount++;
                        }
                    }
                }
            }
        }
        return imageCount - selimageCount;
    }

    /**
     * Joins every row's styled text with "\n" and adds no trailing newline. A layout with no rows
     * gives an empty builder.
     */
    private SpannableStringBuilder getSpannableText() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int viewCount = mTodoListLayout.getChildCount();
        for (int i = 0; i < viewCount; i++) {
            TodoListItem rowItem = (TodoListItem) mTodoListLayout.getChildAt(i);
            sb.append(rowItem.getEditText().getText());
            if (i != viewCount - 1)
                sb.append("\n");
        }
        return sb;
    }

    private String getPlainText() {
        StringBuilder sb = new StringBuilder();
        int viewCount = mTodoListLayout.getChildCount();
        for (int i = 0; i < viewCount; i++) {
            TodoListItem rowItem = (TodoListItem) mTodoListLayout.getChildAt(i);
            CheckBox cb = rowItem.getCheckbox();
            if (cb.getVisibility() == View.VISIBLE)
                sb.append(cb.isChecked() ? "\u2b1b" : "\u2b1c");
            sb.append(rowItem.getEditText().getPlainText());
            if (i != viewCount - 1)
                sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Registers at most once while attached. On unregister the field is cleared only when
     * unregisterReceiver succeeds, so after an IllegalArgumentException it keeps pointing at the
     * old receiver.
     */
    private void registerPrintReceiver(boolean isAdd) {
        if (isAdd) {
            if (mPrintReceiver == null && getActivity() != null) {
                mPrintReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Prints only when the print click came from source 2 and the sender
                        // package contains this app's package name. Resetting PRINT_CLICK_FROM to
                        // 0 makes a repeated broadcast not print a second time.
                        if (intent.hasExtra("more_actions_package_name")
                                && Utils.PRINT_CLICK_FROM == 2) {
                            String launchPkgName = intent.getStringExtra("more_actions_package_name");
                            if (launchPkgName != null && launchPkgName.contains("com.samsung.android.app.memo")) {
                                final AsyncPrintTask  printTask = new AsyncPrintTask(getActivity(),1,mFragmentAction.getSession());
                                printTask.execute((int) mFragmentAction.getSession().getId());
                                Utils.PRINT_CLICK_FROM = 0;
                            }
                        }
                    }
                };
                IntentFilter intntFilter = new IntentFilter();
                intntFilter.addAction("android.intent.action.MOBILE_PRINT_VIA_EASY_SHARE");
                try {
                    getActivity().registerReceiver(mPrintReceiver, intntFilter);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        else {
            if (mPrintReceiver != null) {
                try {
                    getActivity().unregisterReceiver(mPrintReceiver);
                    mPrintReceiver = null;
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    // Dispatches a synthetic long press at the end of the current editor to bring up its context menu
    private void showTextContextualMenu() {
        if (mCurrentEditText != null) {
            float totalEditorHeight = getTotalEditorHeight();
            if (mLongPressYPos < totalEditorHeight) {
                return;
            }
            final long downTime1 = SystemClock.uptimeMillis();
            // The event time is set one long-press timeout after the down time, so the editor sees
            // a press held long enough to count as a long click.
            final long eventTime2 = SystemClock.uptimeMillis()
                    + LONG_CLICK_TIME;
            final float x = mCurrentEditText.getX()
                    + mCurrentEditText.getWidth();
            final float y = mCurrentEditText.getY()
                    + mCurrentEditText.getHeight();
            final int metaState = 0;
            final MotionEvent motionEvent = MotionEvent.obtain(downTime1,
                    eventTime2, MotionEvent.ACTION_DOWN, x, y, metaState);
            mCurrentEditText.dispatchTouchEvent(motionEvent);
        }
    }

    /**
     * Returns 0 when the layout is null. Rows that are null or have no editor are skipped, not
     * counted as zero-height failures.
     */
    private float getTotalEditorHeight() {
        float totalEditorHeight = 0;
        if (mTodoListLayout == null) {
            return totalEditorHeight;
        }
        int size = mTodoListLayout.getChildCount();
        TodoListItem currentItem;
        for (int i = 0; i < size; i++) {
            currentItem = (TodoListItem) mTodoListLayout.getChildAt(i);
            if (currentItem == null || currentItem.getEditText() == null) {
                continue;
            }
            totalEditorHeight += currentItem.getEditText().getHeight();
        }
        return totalEditorHeight;
    }

    /**
     * Expects mCurrentEditText to be non-null, because there is no guard here. It sends an
     * ACTION_UP 1 ms after the down time at the same bottom-right point used by
     * showTextContextualMenu.
     */
    private void hideTextContextualMenu() {
        final long downTime1 = SystemClock.uptimeMillis();
        final long eventTime2 = SystemClock.uptimeMillis() + 1;
        final float x = mCurrentEditText.getX() + mCurrentEditText.getWidth();
        final float y = mCurrentEditText.getY() + mCurrentEditText.getHeight();
        final int metaState = 0;
        final MotionEvent motionEvent = MotionEvent.obtain(downTime1,
                eventTime2, MotionEvent.ACTION_UP, x, y, metaState);
        try {
            mCurrentEditText.dispatchTouchEvent(motionEvent);
        } catch (IndexOutOfBoundsException IndexError) {
            Logger.e("MemoContentFragment","hideTextContextualMenu",IndexError);
        }
    }

    private void showSideMargin(boolean isshow) {
        RelativeLayout listRightMargin, listLeftMargin;
        // Split mode hides the margins even when isshow is true. Once a ViewStub is inflated, its
        // id no longer resolves, so the null checks let repeated calls skip inflation. The show
        // branch relies on the margin views existing after inflation.
        if (isshow && !Utils.getEnableSplitMode()) {
            ViewStub stubRight = (ViewStub) v.findViewById(R.id.content_right_bg_stub);
            if (stubRight != null) {
                stubRight.inflate();
            }
            ViewStub stubLeft = (ViewStub) v.findViewById(R.id.content_left_bg_stub);
            if (stubLeft != null) {
                stubLeft.inflate();
            }
            listRightMargin = (RelativeLayout) v.findViewById(R.id.list_right_bg);
            listRightMargin.setVisibility(View.VISIBLE);
            listLeftMargin = (RelativeLayout) v.findViewById(R.id.list_left_bg);
            listLeftMargin.setVisibility(View.VISIBLE);
        } else {
            listRightMargin = (RelativeLayout) v.findViewById(R.id.list_right_bg);
            if (listRightMargin != null) {
                listRightMargin.setVisibility(View.GONE);
            }
            listLeftMargin = (RelativeLayout) v.findViewById(R.id.list_left_bg);
            if (listLeftMargin != null) {
                listLeftMargin.setVisibility(View.GONE);
            }
        }
    }

    private void registerThemeChangeReceiver(boolean isAdd) {
        if (isAdd) {
            if (mThemeChangeReceiver == null) {
                mThemeChangeReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals("com.samsung.android.theme.themecenter.THEME_APPLY_START")) {
                            // An active or paused recording is saved before the memo itself is
                            // handled, so it is not lost when the theme is applied.
                            if (mVoiceView != null && mCurrentVoiceInfo != null
                                    && mCurrentVoiceInfo.mUri != null) {
                                if (mVoiceView.getState() == VoiceViewLayout.State.STATE_RECORD
                                        || mVoiceView.getState() == VoiceViewLayout.State.STATE_RECORD_PAUSE) {
                                    mVoiceView.save();
                                    mVoiceView.showToast(R.string.voice_recorded);
                                }
                            }
                            saveExistingMemoonCall = true;
                            // The flag flips on every broadcast, so cancelOrSave runs on the
                            // first, third and fifth broadcast and is skipped on the ones in
                            // between. Unregistering resets it to false, so a new registration
                            // starts again at "run".
                            isthemechange = !isthemechange;
                            if (isthemechange) {
                                cancelOrSave();
                            }
                        }
                    }
                };
                getActivity().registerReceiver(mThemeChangeReceiver,
                        new IntentFilter("com.samsung.android.theme.themecenter.THEME_APPLY_START"));
            }
        } else {
            if (mThemeChangeReceiver != null) {
                try {
                    getActivity().unregisterReceiver(mThemeChangeReceiver);
                    mThemeChangeReceiver = null;
                    isthemechange = false;
                } catch (IllegalArgumentException e) {
                    Logger.e("MemoContentFragment", "registerThemeChangeReceiver():", e);
                }
            }
        }
    }

    private void registerUPSMChangeReceiver(boolean isAdd) {
        if (isAdd) {
            if (mUPSMChangeReceiver == null) {
                mUPSMChangeReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals("com.samsung.intent.action.EMERGENCY_STATE_CHANGED")) {
                            // Only reason values 2 and 4 stop an active or paused recording. Any
                            // other value, including a missing extra read as 0, is ignored.
                            if (intent.getIntExtra("reason", 0) == 2
                                    || intent.getIntExtra("reason", 0) == 4) {
                                if (mVoiceView != null && mCurrentVoiceInfo != null && mCurrentVoiceInfo.mUri != null) {
                                    if (mVoiceView.getState() == VoiceViewLayout.State.STATE_RECORD
                                            || mVoiceView.getState() == VoiceViewLayout.State.STATE_RECORD_PAUSE) {
                                        mVoiceView.showToast(R.string.voice_recorded);
                                        mVoiceView.handleRecordingStop(false);
                                        checkVoiceRecord();
                                    }
                                }
                            }
                        }
                    }
                };
                getActivity().registerReceiver(mUPSMChangeReceiver,
                        new IntentFilter("com.samsung.intent.action.EMERGENCY_STATE_CHANGED"));
            }
        } else {
            if (mUPSMChangeReceiver != null) {
                try {
                    getActivity().unregisterReceiver(mUPSMChangeReceiver);
                    mUPSMChangeReceiver = null;
                } catch (IllegalArgumentException e) {
                    Logger.e("MemoContentFragment", "registerUPSMChangeReceiver():", e);
                }
            }
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public boolean isEditMode() {
        return mIsEditMode;
    }

    @Override
    public void setEnableDrawButton(boolean flag) {
        if (mDrawButton != null) {
            if (!flag) {
                mDrawButton.setEnabled(false);
            } else {
                mDrawButton.setEnabled(true);
            }
        }
    }

    /**
     * The web fragment is removed before its container is detached from the decor view.
     * isWebFragmentClosed is set only when a container existed.
     */
    protected void finishWebFragment() {
        removeWebFragment();
        if (mWebFragmentContainer != null) {
            try {
                mWebDecoView.removeView(mWebFragmentContainer);
            } catch (IndexOutOfBoundsException exception) {
                Logger.e("MemoContentFragment"," finishWebFragment "+exception);
            }
            mWebFragmentContainer = null;
            isWebFragmentClosed = true;
        }
    }

    private void removeWebFragment() {
        if (mWebFragment != null && !mRemovingWebFragment) {
            if (getFragmentManager() == null)
                return;
            // The flag blocks a re-entrant call while executePendingTransactions runs.
            // commitAllowingStateLoss lets removal proceed after state is saved, and executing the
            // transactions immediately makes the removal finish before the reference is cleared.
            mRemovingWebFragment = true;
            getFragmentManager().beginTransaction().remove(mWebFragment).commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
            mWebFragment = null;
            mRemovingWebFragment = false;
        }
    }

    /**
     * Walks the memo's image URIs from last to first and decodes only those missing from the
     * shared bitmap cache. If the content cannot be read, it loads nothing.
     */
    public class ImageCacheLoaderTask extends AsyncTask<Void, Integer, Void> {
        int id;
        boolean invalidate = false;
        Activity mActivity;
        public ImageCacheLoaderTask(int id, Activity activity) {
            this.id = id;
            mActivity = activity;
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            String content = null;
            try {
                content = MemoDataHandler.getContent(mActivity, id);
            } catch (MemoDataHandler.MemoDataHandlerException e) {
                Logger.d("MemoContentFragment", "getImageUris", e);
            }
            if (content != null) {
                ArrayList<Uri> imageList = ImageUtil.getImageUriList(content);
                for (int i = imageList.size() - 1; i >= 0; i--) {
                    Uri uri = imageList.get(i);
                    Bitmap bitmap = HtmlImageSpan.getBitMapFromCache(uri);
                    if (bitmap == null) {
                        bitmap = getDrawableFromLocalUri(uri);
                        if (bitmap != null) {
                            HtmlImageSpan.addBitMapToCache(uri, bitmap);
                            invalidate = true;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    public class AddVoiceTask extends AsyncTask<Void, Integer, Void> {

        private Uri uri;
        private Context mActivity;

        public AddVoiceTask(Context activity, Uri uri) {
            this.mActivity = activity;
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            // A dialog is created only if none is already showing, so overlapping tasks share one
            // dialog.
            if (mProgress == null && mActivity != null) {
                mProgress = new ProgressDialog(mActivity);
                mProgress.setProgressStyle(SAMSUNG_TW_STYLE_CIRCLE);
                mProgress.setCancelable(false);
                mProgress.setIndeterminate(true);
                mProgress.show();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if (uri != null) {
                try {
                    // The recorded file is attached to the current session off the main thread. A
                    // session error is only logged, and onPostExecute still runs.
                    final Session ss = mFragmentAction.getSession();
                    ss.setVoiceRecordedFile(uri);
                } catch (Session.SessionException e) {
                    Logger.e("MemoContentFragment", "AddVoiceTask doInBackground" + e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // When the fragment is no longer attached, the voice state and dialog are left
            // untouched.
            if (getActivity() != null) {
                checkVoiceRecord();
                if (mIsMemohasVoicedata) {
                    setRecordingPlay();
                    mIsVoiceButtonEnable = false;
                }
                mIsVoiceButtonEnable = false;

                try {
                    if (mProgress != null && mProgress.isShowing()) {
                        mProgress.dismiss();
                    }
                } catch (IllegalArgumentException ie) {

                    Logger.e("MemoContentFragment", "onPostExecute", ie);
                } finally {
                    mProgress = null;
                }
                super.onPostExecute(result);
            }
        }
    }

    /**
     * Copies shared or drawn images into the session in the background, then inserts them into the
     * editor on the UI thread. At most 10 images are allowed in a memo.
     */
    public class AddImagesTask extends AsyncTask<Void, Integer, Void> {

        private Context mActivity;

        private int mCount;
        private boolean mContainsBrokenImage = false;

        private Uri uri;
        private String mimeType;
        private String subject;
        private Bitmap bitmap = null;

        HashMap<Uri, Vector> uriMap = new HashMap<Uri, Vector>();

        private Intent intent;
        private boolean fileDoesNoteExist = false;

        ArrayList<Uri> mReceiveMultiUris = null;

        private boolean isContainVideo = false;

        ArrayList<Uri> urisToBeRemoved = new ArrayList<>();

        /**
         * Multi-image form: the URIs are read from the intent's
         * "MemoContentFragment_actionSendImageUri" extra in doInBackground.
         */
        public AddImagesTask(Context context, Intent intent) {
            mActivity = context;
            this.intent = intent;
            mCount = 0;

        }

        /**
         * Single-image form: only this uri is processed, and subject becomes the alt text.
         */
        public AddImagesTask(Context context, Uri uri, String mimeType, String subject) {
            mActivity = context;
            this.uri = uri;
            this.mimeType = mimeType;
            this.subject = subject;
            mCount = 0;

        }

        @Override
        protected void onPreExecute() {

            // Only one dialog is shared across tasks. It is created only when none is showing, and
            // onPostExecute sets it back to null.
            if (mProgress == null && mActivity != null) {
                mProgress = new ProgressDialog(mActivity);
                mProgress.setProgressStyle(SAMSUNG_TW_STYLE_CIRCLE);
                mProgress.setCancelable(false);
                mProgress.setIndeterminate(true);
                mProgress.show();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            mWasTitleFocused = false;
            if (intent != null) {

                mReceiveMultiUris = intent.getParcelableArrayListExtra("MemoContentFragment_actionSendImageUri");
            } else {
                mReceiveMultiUris = new ArrayList<Uri>();
                mReceiveMultiUris.add(uri);

            }
            if (mReceiveMultiUris != null) {


                // The scan stops once 10 images have been freshly decoded. Cache hits do not
                // increase mCount, and URIs left after the stop stay in the list without being
                // checked.
                for (int i = 0; i < mReceiveMultiUris.size() && mCount < RichEditor.MAX_IMAGE_LIMIT; i++) {
                    Uri uri = mReceiveMultiUris.get(i);

                    // The timer runs while each URI is classified and decoded, and is cancelled
                    // once that step ends.
                    thresholdImageAdd.start();
                    if (uri != null) {
                        // Files with a file scheme are judged only by the MIME type guessed from
                        // the name. Unknown or non-image types are dropped, and these files are
                        // not decoded here.
                        if ("file".equals(uri.getScheme())) {
                            String mimeType = URLConnection.guessContentTypeFromName(uri.toString());
                            if (mimeType != null) {
                                if (!mimeType.contains("image")) {
                                    urisToBeRemoved.add(uri);
                                }
                            } else {
                                urisToBeRemoved.add(uri);
                            }
                            thresholdImageAdd.cancel();
                        } else {
                            if (!isImageFile(uri)) {
                                urisToBeRemoved.add(uri);
                                thresholdImageAdd.cancel();
                            } else {
                                bitmap = HtmlImageSpan.getBitMapFromCache(uri);
                                if (bitmap != null) {
                                    thresholdImageAdd.cancel();
                                } else {
                                    bitmap = getDrawableFromLocalUri(uri);
                                    thresholdImageAdd.cancel();
                                    if (bitmap != null) {
                                        HtmlImageSpan.addBitMapToCache(uri, bitmap);
                                        mCount++;
                                    } else {
                                        // Any undecodable image sets the flag, so onPostExecute
                                        // shows one failure toast for the whole batch.
                                        if (!mContainsBrokenImage) {
                                            mContainsBrokenImage = true;
                                        }
                                        urisToBeRemoved.add(uri);
                                    }
                                }
                            }
                        }
                    }

                }

                // Dropped URIs are removed only after the loop, so removing them never shifts the
                // indexes being iterated.
                mReceiveMultiUris.removeAll(urisToBeRemoved);

                int receiveMultiUrisSize = mReceiveMultiUris.size();
                if(intent!=null) {
                    for (int i = 0; i < receiveMultiUrisSize; i++) {

                        Uri uri = mReceiveMultiUris.get(i);
                        addImage(uri, "image/jpeg", ImageUtil.removeDrawPrefix(subject));
                        // The path segment at index 1 is taken as the session file name. URIs with
                        // fewer than two segments are left alone.
                        boolean shouldDeleteInputFile = intent.getBooleanExtra("isToBeDeleted", false);
                        if (shouldDeleteInputFile && uri != null) {
                            if (uri.getPathSegments().size() >= 2) {
                                mFragmentAction.getSession().removeFile(uri.getPathSegments().get(1));
                            }
                        }

                    }
                }else{
                    // A drawing keeps the "MemoDraw_" prefix in its alt text, for example
                    // "MemoDraw_" + subject + ".png".
                    addImage(this.uri,"image/jpeg", (isDrawingImage?"MemoDraw_":"")+subject+".png");
                }


            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // If the fragment has already been detached, nothing below runs, including dismissing
            // the dialog.
            if (getActivity() != null) {

                // A static flag set by isImageFile when the query rejects a URI. It is reset after
                // the toast so the next task starts clear.
                if (FAILED_TO_INSERT_IMAGE) {
                    Utils.showToast(getActivity(), R.string.failed_to_insert_image);
                    FAILED_TO_INSERT_IMAGE = false;
                }
                if (mReceiveMultiUris != null) {

                    if (intent != null && Utils.containNotSupportedFormat(mReceiveMultiUris)) {
                        Utils.showToast(getActivity(), R.string.memo_send_not_supported);
                    }
                    if (intent != null && (ImageUtil.containVideoUri(mReceiveMultiUris) || isContainVideo)) {
                        // The toast is delayed 100 ms, so the activity is checked again when it
                        // fires.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(getActivity()!=null){
                                    Toast.makeText(getActivity(), R.string.SS_VIDEO_FORMAT_NOT_SUPPORTED_ABB, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        }, 100);
                    }

                    int receiveMultiUrisSize = mReceiveMultiUris.size();
                    // The insert count is capped so the total stays at 10 or fewer. For example,
                    // with 7 images present and 5 received, only 3 are inserted.
                    if (getImageCount() + receiveMultiUrisSize > RichEditor.MAX_IMAGE_LIMIT) {
                        receiveMultiUrisSize = RichEditor.MAX_IMAGE_LIMIT - getImageCount();
                    }

                    if (mContainsBrokenImage) {
                        Utils.showToast(getActivity(), R.string.failed_to_insert_image);
                    }

                    if(intent!=null) {
                        for (int i = 0; i < receiveMultiUrisSize; i++) {

                            Uri uri = mReceiveMultiUris.get(i);
                            // uriMap is filled by addImage in doInBackground. A URI with no entry
                            // is skipped.
                            Vector v = uriMap.get(uri);
                            if (v != null) {
                                boolean insertResult = insertImage(v.getAttachmentUri(), "image/jpeg", v.getOrientation(),
                                        ImageUtil.removeDrawPrefix(subject), false);

                                if (!insertResult) {
                                    if (mimeType != null && !mimeType.contains("image")) {
                                        Utils.showToast(getActivity(), R.string.filetype_not_supported);

                                    } else {
                                        Utils.showToast(getActivity(), R.string.failed_to_insert_image);
                                    }
                                }
                            }
                            boolean shouldDeleteInputFile = intent.getBooleanExtra("isToBeDeleted", false);
                            if (shouldDeleteInputFile && uri != null) {
                                if (uri.getPathSegments().size() >= 2) {
                                    mFragmentAction.getSession().removeFile(uri.getPathSegments().get(1));
                                }
                            }

                        }

                        if (intent.getBooleanExtra("MemoContentFragment_showMaxCharToast", false)) {
                            Utils.showToast(getActivity(), R.string.ss_maximum_number_of_characters_exceeded);
                        }
                    }else{
                        Vector v = uriMap.get(this.uri);
                        boolean insertResult=false;
                        if (!mContainsBrokenImage) {
                            if (v != null) {
                                insertResult = insertImage(v.getAttachmentUri(), "image/jpeg", v.getOrientation(),
                                        (isDrawingImage?"MemoDraw_":"") + subject + ".png", true);
                            }
                        }
                        if (!insertResult) {
                            if (isContainVideo) {
                                Toast.makeText(getActivity(), R.string.SS_VIDEO_FORMAT_NOT_SUPPORTED_ABB, Toast.LENGTH_LONG)
                                        .show();
                            } else if (mimeType != null && !mimeType.contains("image")) {
                                Utils.showToast(getActivity(), R.string.filetype_not_supported);
                            } else if (getImageCount() != RichEditor.MAX_IMAGE_LIMIT) {
                                Utils.showToast(getActivity(), R.string.failed_to_insert_image);
                            }
                        }
                    }


                    mCurrentEditText.requestFocus();

                    // Dismiss can throw IllegalArgumentException when the dialog's window is gone.
                    // The finally block still clears mProgress so the next task can create a new
                    // dialog.
                    try {
                        if (mProgress != null && mProgress.isShowing()) {
                            mProgress.dismiss();
                        }
                    } catch (IllegalArgumentException ie) {
                        Logger.e("MemoContentFragment", "onPostExecute", ie);
                    } finally {
                        mProgress = null;
                    }

                    // When fewer than 3 characters remain of the 4096 limit, the attach view is
                    // hidden after 200 ms. For example, a length of 4094 leaves 2 characters.
                    if ((RichEditor.SPAN_INDEX_LIMIT - getContentLength(true)) < 3) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideAttachView();
                            }
                        }, 200);
                    }

                    if (fileDoesNoteExist) {
                        Utils.showToast(getActivity(), R.string.IDS_MH_POP_FILE_DOES_NOT_EXIST);
                        fileDoesNoteExist = false;
                    }
                    // Once a drawing is inserted, its temporary file is deleted, the keypad is
                    // allowed again, and the drawing state is cleared.
                    if (isDrawingImage) {
                        if (mDrawingTempUri != null) {
                            Utils.deleteTempDrawingFile(getActivity());


                        }
                        setPreventKeypadShow(false);
                        isDrawingImage = false;
                        mDrawingTempUri = null;
                    }
                    // At 10 images, the image and draw buttons are disabled and the attach sheet
                    // is hidden.
                    if (getImageCount() == RichEditor.MAX_IMAGE_LIMIT) {
                        Toast.makeText(getActivity(), R.string.SS_MAXIMUM_NUMBER_OF_IMAGES_REACHED, Toast.LENGTH_SHORT).show();
                        setEnableImageButton(false);
                        setEnableDrawButton(false);
                        hideAttachedFragment(false,true);

                    }
                } else {

                    try {
                        if (mProgress != null && mProgress.isShowing()) {
                            mProgress.dismiss();
                        }
                    } catch (IllegalArgumentException ie) {
                        Logger.e("MemoContentFragment", "onPostExecute", ie);
                    } finally {
                        mProgress = null;
                    }
                }

                super.onPostExecute(result);
            }
        }

        /**
         * Decides whether a URI points to an image. As side effects it may set isContainVideo,
         * fileDoesNoteExist or FAILED_TO_INSERT_IMAGE.
         */
        private boolean isImageFile(Uri uri) {
            boolean returnVlaue = false;
            // Gmail content URIs are accepted without a query.
            if (uri.toString().startsWith("content://gmail")) {
                returnVlaue = true;
            } else {
                Cursor returnCursor = null;
                // Only all-lowercase or all-uppercase extensions match. A name such as "a.Jpg"
                // does not match.
                String re = ".*\\.(png|jpg|bmp|gif|jpeg|wbmp|PNG|JPG|GIF|BMP|JPEG|WBMP)";
                try {
                    returnCursor = mActivity.getContentResolver().query(uri, null, null, null, null);
                } catch (NullPointerException e) {
                    // If the query fails with NullPointerException or SecurityException, the URI
                    // is still treated as an image, and decoding decides.
                    return true;
                } catch (SecurityException se) {
                    Logger.e("MemoContentFragment", " isImageFile : ", se);
                    return true;
                }
                catch(IllegalArgumentException iae){
                    Logger.e("MemoContentFragment", " isImageFile : ", iae);
                    FAILED_TO_INSERT_IMAGE = true;
                    return false;
                }

                // The file name or the MIME type is enough to accept the URI. A file named or typed
                // as video is counted as video.
                if (returnCursor != null && returnCursor.getCount() > 0) {
                    returnCursor.moveToFirst();
                    int nameIndex = returnCursor.getColumnIndex("_display_name");
                    int mimeTypeIndex = returnCursor.getColumnIndex("mime_type");
                    try {


                        String fileName = null;
                        String mimeType = null;
                        if (nameIndex != -1) {
                            fileName = returnCursor.getString(nameIndex);
                        }
                        if (mimeTypeIndex != -1) {
                            mimeType = returnCursor.getString(mimeTypeIndex);
                        }

                        if ((fileName != null && fileName.matches(re)) ||
                                (mimeType != null && mimeType.startsWith("image/"))) {
                            returnVlaue = true;
                        } else if ((fileName != null && URLConnection.guessContentTypeFromName(fileName) != null
                                && URLConnection.guessContentTypeFromName(fileName).startsWith("video/")) ||
                                (mimeType != null && mimeType.startsWith("video/"))) {
                            isContainVideo = true;
                        }
                    }catch(IllegalStateException e){
                        Logger.e("MemoContentFragment", "isImageFile", e);
                    }
                } else if (returnCursor != null && returnCursor.getCount() == 0) {
                    fileDoesNoteExist = true;
                }

                // Reached even after IllegalStateException, so the cursor is closed on every path
                // except the early returns.
                if (returnCursor != null) {
                    returnCursor.close();
                }
            }
            return returnVlaue;
        }

        /**
         * Copies the image into the session and records the copy's URI and orientation under the
         * source URI. An entry is stored even if the copy failed, with a null attachment URI.
         */
        private void addImage(Uri uri, String mimeType, String altText) {
            Uri attachmentUri = null;
            int orientation = 0;

            if (mimeType == null) {
                mimeType = "image/jpeg";
            }

            if (uri != null) {

                final Bundle bundle = ImageUtil.lookupImageInfo(uri);

                orientation = bundle.getInt("ImageUtil_orientation", 0);
                if (altText == null) {
                    // With no alt text given, the display name is used, or the URI path if there
                    // is none.
                    altText = bundle.getString("ImageUtil_displayname", uri.getPath());
                }
                try {
                    Session ss = mFragmentAction.getSession();
                    if (ss != null) {
                        // Only drawings keep the drawing prefix in the stored name.
                        attachmentUri = ss.addFile(uri, isDrawingImage ? altText : ImageUtil.removeDrawPrefix(altText),
                                mimeType, orientation, isDrawingImage);
                    }
                } catch (Session.SessionException sessionException) {
                    Logger.e("MemoContentFragment", "insertImage()", sessionException);
                }



            }

            Vector v = new Vector();
            v.setOrientation(orientation);
            v.setAttachmentUri(attachmentUri);
            uriMap.put(uri, v);
            Logger.d("MemoContentFragment", "addImage() from " + uri + " to " + attachmentUri);
        }

        /**
         * Pairs the session attachment URI with the image orientation for insertion on the UI
         * thread.
         */
        private class Vector {
            private Uri attachmentUri;
            private int orientation;

            public int getOrientation() {
                return orientation;
            }

            public void setOrientation(int orientation) {
                this.orientation = orientation;
            }

            public Uri getAttachmentUri() {
                return attachmentUri;
            }

            public void setAttachmentUri(Uri attachmentUri) {
                this.attachmentUri = attachmentUri;
            }
        }

    }

}
