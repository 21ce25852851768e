package com.samsung.android.app.memo.control.ui.editor;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.OnEventListener;
import com.samsung.android.app.memo.control.core.common.OnImageScaleListener;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.voice.VoiceInfo;
import com.samsung.android.app.memo.control.ui.category.CategoryNamingDialog;
import com.samsung.android.app.memo.view.editor.AttachSheetFragment;
import com.samsung.android.app.memo.view.editor.ClickableSpanType;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.app.memo.view.editor.TodoListItem;
import com.samsung.android.app.memo.view.editor.VoiceViewLayout;
import com.samsung.android.quickconnect.QuickConnectManager;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

public final class MemoContentFragment extends Fragment implements View.OnClickListener, ClickableSpanType.OnClickListener, RichEditor.EditViewModeListener, View.OnKeyListener, MemoKeyEventCallback, RichEditor.MemoContentLimitListner, AttachSheetFragment.OnAttachInterfaceListener {
    /**
     * The system long-press timeout, used as the delay before the contextual menu runnable fires.
     */
    public static final int LONG_CLICK_TIME = ViewConfiguration.getLongPressTimeout();
    /**
     * Static, so it is shared by every instance. The constructor increments it atomically.
     */
    public static AtomicInteger mContentCacheCounter = new AtomicInteger();
    private AddImagesTask mAddImagesTask;
    CategoryNamingDialog mCategoryNamingDialog;
    private VoiceInfo mCurrentVoiceInfo;
    private FragmentActionInterface mFragmentAction;
    private boolean mIsDiscardBackPressed;
    private Menu mMenu;
    public ProgressDialog mProgress;
    private Button mTodoButton;
    private ArrayList<ToDoData> mTodoIDs;
    private LinearLayout mTodoListLayout;
    private VoiceViewLayout mVoiceView;
    private final String IMAGE_PICKER_THEME = "theme";
    private final int LIGHT_THEME = 2;
    private boolean mIsDialogConfigChange = false;
    private boolean mIskeyPadShown = true;
    private boolean mPreventKeypadShow = false;
    public boolean mInitialBgButton = false;
    private long mLastRequestClose = 0L;
    private boolean mIsCheckedInserted = false;
    private boolean mIsCheckedSavedState = false;
    private RichEditor mCurrentEditText = null;
    private boolean mWasTitleFocused = false;
    private boolean mIsAccessibilityDisabled = false;
    private BroadcastReceiver mThemeChangeReceiver = null;
    private BroadcastReceiver mUPSMChangeReceiver = null;
    private boolean isthemechange = false;
    private boolean mNeedTaskChangeSave = false;
    public boolean mIsNeedAddAnim = false;
    public boolean mIsAutoSave = false;
    private boolean isDiscardingMemo = false;
    private boolean isActivityPaused = false;
    private boolean requiredToResoreLastmemo = false;
    private boolean mIsEditMode = false;
    private boolean mIsEasyMode = false;
    private boolean mIsMobileKeyboard = false;
    private boolean mToBeHighlighted = false;
    private String mSearchString = "";
    private boolean isNeedThumbnailCreation = false;
    private boolean isNeedWidgetUpdate = false;
    private boolean mIsFirstModeChange = true;
    private boolean mIsModeChangeFromScrollView = false;
    private boolean mTitleTouched = true;
    private boolean mIsModeChanged = false;
    private boolean mIsDeleted = false;
    private boolean mStubInflate = false;
    private boolean mIsVoiceLayoutVisible = false;
    public boolean mIsAttachViewVisible = false;
    public boolean mIsAttachViewClosing = false;
    private boolean mIsMemoCategoryChanged = false;
    private String mChangedCategoryId = null;
    private EditText mTitle = null;
    private TextView mModifiedTime = null;
    private View mSeperator = null;
    private View mSavebutton = null;
    private String mXmlContent = null;
    private Uri mTempImageUri = null;
    private Uri mDrawingTempUri = null;
    private boolean isDrawingImage = false;
    private long mMemoId = -1L;
    private long mLastMemoTodoClickTime = 0L;
    private final int TOUCH_TIME_TODO_ITEM = 200;
    private long mWidgetID = -1L;
    private boolean mIsMemohasVoicedata = false;
    private boolean mIsVoiceButtonEnable = true;
    private boolean mIsrequiredTosaveInviewMode = false;
    private boolean mIsFromVnt = false;
    private boolean mIsNeedEditorScroll = false;
    private boolean mIsFromSharedMemo = false;
    private boolean mIsShowImageViewer = false;
    private boolean mIsSavingThenClose = true;
    private boolean fontscaleflag = false;
    private boolean btnBgFlag = false;
    private boolean duringCall = false;
    private String phoneNumber = null;
    private QuickConnectManager mQuickConnectManager = null;
    private QuickConnectManager.QuickConnectListener mListener = null;
    BroadcastReceiver mScreenOnOffReceiver = null;
    private Boolean mIsFavorite = false;
    private Boolean mIsEnableImageBtn = true;
    private int mTitleTouchPos = -1;
    private final int HIDE_KEYBOARD = 0;
    private final int SHOW_KEYBOARD = 1;
    private final int DELAY_SHOW_KEYBOARD = 80;
    private final int EXTRA_DELAY_SHOW_KEYBOARD = 400;
    private final int DELAY_FRAGMENT_DESTROY = 400;
    private final int DELAY_FRAGMENT_DESTROY_MOBILE_KEYBOARD = 300;
    private final int DELAY_COMMON = 100;
    private final int DELAY_EXTRA_COMMON = 500;
    private final int DELAY_HIDE_KEYBOARD_SAVE = 300;
    private final int ANIMATION_DURATION = 100;
    private final int ANIMATION_MODE_CHANGE_DURATION = 300;
    private final int DELAY_DIALOG_KEYBOARD = 150;
    private final int DELAY_UPDATE_INSERT_BUTTON = 200;
    private final int TITLE_MAX_LIMIT = 30;
    private final String PREF_NAME = "editorSharedPref";
    private final String PREF_ATTACH_VIEW_CURRENT_TAB = "";
    private int mTodoItemID = 1;
    private int position = -1;
    private float mLongPressYPos = 0.0F;
    private final long MEMO_THRESHOLD_TIME = 30000L;
    Handler mAddRowHandler = new Handler();
    /**
     * Field initializers run after super() and before the constructor body, so this limit is
     * already set when the constructor builds the length filter from it.
     */
    int limit = Utils.getAppContext().getResources().getInteger(R.integer.edit_title_max_length);
    private int index_for_remove = -1;
    private long mLastMemoOpenClickTime = 0L;
    private final int TOUCH_TIME_MENU_ITEM = 500;
    private boolean mIsDrawingSupported = true;
    private OnEventListener mOnStateChangeListener = null;
    private OnEventListener mComposerCloseListener = null;
    private OnEventListener updateCurrentMemoListner = null;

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
        thresholdImageAdd = new CountDownTimer(30000L, 1000L) {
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
                // 1 is ACTION_UP
                if (MemoContentFragment.this.mIsAttachViewVisible && motionEvent.getAction() == 1) {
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
                    if (event.getAction() == 0 && event.getY() > MemoContentFragment.this.mTitle.getY()) {
                        MemoContentFragment.this.mLongPressYPos = event.getY();
                        MemoContentFragment.this.mLongClickHandler.postDelayed(MemoContentFragment.this.mLongPressed,
                                MemoContentFragment.LONG_CLICK_TIME);
                    }
                    // Lifting the finger cancels a pending long press, so the contextual menu only
                    // shows after a hold of LONG_CLICK_TIME. mCurrentEditText must be set whenever
                    // edit mode is on, or this throws.
                    if (event.getAction() == 1) {
                        MemoContentFragment.this.mLongClickHandler.removeCallbacks(MemoContentFragment.this.mLongPressed);
                        MemoContentFragment.this.mCurrentEditText.requestFocus();
                    }
                }
                // Action 0 is ACTION_DOWN and 1 is ACTION_UP. The down records time and position,
                // and the up measures against them. Down at (100, 200) and up at (110, 212) after
                // 300 ms gives dx 10 and dy 12, which is a click in either mode. With dy 20 it is
                // a click only outside edit mode, where the limit is 50.
                switch (event.getAction()) {
                    case 0:
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        x1 = event.getX();
                        y1 = event.getY();
                        break;
                    case 1:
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
                            if (clickDuration < 400L && (dx < 15.0F && dy < 15.0F
                                    && MemoContentFragment.this.mIsEditMode
                                    || dx < 50.0F && dy < 50.0F && !MemoContentFragment.this.mIsEditMode)) {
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
                    case 4037:
                        {
                            if (!MemoContentFragment.this.mIsEditMode) {
                                MemoContentFragment.this.mIsVoiceButtonEnable = true;
                                MemoContentFragment.this.mIsEditMode = true;
                            } else if (MemoContentFragment.this.keypadHandler != null
                                    && !MemoContentFragment.this.isActivityPaused
                                    && !MemoContentFragment.this.isPreventKeypadShow()) {
                                MemoContentFragment.this.keypadHandler.sendEmptyMessage(1);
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
                    case 4038:
                        {
                            MemoContentFragment.this.mIsMemohasVoicedata = true;
                            break;
                        }
                    case 4039:
                        {
                            if (MemoContentFragment.this.mVoiceView != null) {
                                MemoContentFragment.this.mVoiceView.releaseVoiceViewResources();
                            }
                            MemoContentFragment.this.mIsVoiceLayoutVisible = false;
                            MemoContentFragment.this.mIsMemohasVoicedata = false;
                            MemoContentFragment.this.mCurrentVoiceInfo = null;
                            break;
                        }
                    case 4040:
                        MemoContentFragment.this.enableDisableVoiceButton(true);
                        break;
                    case 4041:
                        MemoContentFragment.this.enableDisableVoiceButton(false);
                        break;
                    case 4042:
                        // Keyboard hide and show requests from these codes are ignored outside
                        // edit mode.
                        if (MemoContentFragment.this.mIsEditMode && MemoContentFragment.this.keypadHandler != null) {
                            MemoContentFragment.this.keypadHandler.sendEmptyMessage(0);
                        }
                        break;
                    case 4043:
                        if (MemoContentFragment.this.mIsEditMode && MemoContentFragment.this.keypadHandler != null) {
                            MemoContentFragment.this.keypadHandler.sendEmptyMessage(1);
                        }
                        break;
                    case 4044:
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
        // Message 0 hides the soft keyboard, message 1 shows it
        keypadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Activity activity = MemoContentFragment.this.getActivity();
                if (activity != null) {
                    // With no activity attached, the message is dropped.
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");
                    switch (msg.what) {
                        case 0:
                            if (imm != null && MemoContentFragment.this.mCurrentEditText != null) {
                                imm.hideSoftInputFromWindow(MemoContentFragment.this.mCurrentEditText.getWindowToken(),
                                        0);
                            }
                            break;
                        case 1:
                            // The keyboard is shown only in edit mode, with an editor present, no
                            // discard in progress, the activity not paused and no input method
                            // already shown.
                            if (MemoContentFragment.this.mIsEditMode
                                    && MemoContentFragment.this.mCurrentEditText != null
                                    && !MemoContentFragment.this.mIsDiscardBackPressed
                                    && !MemoContentFragment.this.isActivityPaused && !imm.isInputMethodShown()) {
                                // The body editor gets the keyboard unless the title has focus or
                                // the category naming dialog is showing. The break keeps the
                                // keyboard from also being shown for the title.
                                if (!MemoContentFragment.this.mTitle.hasFocus()
                                        && (MemoContentFragment.this.mCategoryNamingDialog == null
                                        || !MemoContentFragment.this.mCategoryNamingDialog.isShowing())) {
                                    imm.showSoftInput(MemoContentFragment.this.mCurrentEditText, 1);
                                    MemoContentFragment.this.mCurrentEditText.registerClipboard();
                                    break;
                                }
                                imm.showSoftInput(MemoContentFragment.this.mTitle, 1);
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

}
