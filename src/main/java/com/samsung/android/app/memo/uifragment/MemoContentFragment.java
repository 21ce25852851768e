/*
 * Shows and edits a single memo held in the Session that the host activity provides through
 * FragmentActionInterface, with a title field and a RichEditor that renders the memo's HTML,
 * images and links. The fragment switches between a read-only view mode and an edit mode, inserts
 * images from the gallery, camera or share intents through AddImagesTask, and manages a voice
 * recording and playback panel that is inflated lazily from a ViewStub. Edits are pushed into the
 * Session and saved or dropped through cancelOrSave, which is reached from the done and back
 * actions, detach, destroy and two system broadcasts. onAttach must bind the host before any view
 * code calls getSession, and onActivityCreated applies the arguments and the launching intent only
 * after onCreateView has built the views. Keyboard visibility goes through keypadHandler messages,
 * and the voice panel reports back through numbered messages on mMessageHandler.
 */
package com.samsung.android.app.memo.uifragment;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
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
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.memo.ImageViewActivity;
import com.samsung.android.app.memo.KillVoiceNotificationService;
import com.samsung.android.app.memo.MemoApp;
import com.samsung.android.app.memo.MemoContentActivity;
import com.samsung.android.app.memo.MemoDataHandler;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.Session;
import com.samsung.android.app.memo.print.AsyncPrintTask;
import com.samsung.android.app.memo.share.MemoShare;
import com.samsung.android.app.memo.uiwidget.ClickableSpanType;
import com.samsung.android.app.memo.uiwidget.HtmlImageSpan;
import com.samsung.android.app.memo.uiwidget.MemoDragListener;
import com.samsung.android.app.memo.uiwidget.RichEditor;
import com.samsung.android.app.memo.util.HtmlUtil;
import com.samsung.android.app.memo.util.ImageUtil;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;
import com.samsung.android.app.memo.voice.ScreenReceiver;
import com.samsung.android.app.memo.voice.VRUtils;
import com.samsung.android.app.memo.voice.VoiceInfo;
import com.samsung.android.app.memo.voice.VoiceRecorderBase;
import com.samsung.android.app.memo.voice.VoiceRecorderDefaultImpl;
import com.samsung.android.app.memo.voice.VoiceRecorderSecMediaImpl;
import com.samsung.android.app.memo.voice.VoiceViewLayout;
import com.samsung.android.provider.memo.MemoContract;
import com.samsung.android.quickconnect.QuickConnectManager;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * This is a fragment that shows the content of a specific memo id
 */
public final class MemoContentFragment extends Fragment implements
        View.OnClickListener, ClickableSpanType.OnClickListener,
        RichEditor.EditViewModeListener, View.OnKeyListener, MemoKeyEventCallback {
    /**
     * The simple class name is the prefix of every key below, so KEY_EDITMODE, for example, reads
     * "MemoContentFragment_isEditMode", which keeps these saved-state and intent-extra keys apart
     * from other classes' keys.
     */
    private static final String TAG = MemoContentFragment.class.getSimpleName();
    /**
     * Written by onSaveInstanceState and read back in onCreateView; resetFragment also reads it
     * from the arguments bundle, but only to switch view mode into edit mode, never the other way.
     */
    public static final String KEY_EDITMODE = TAG + "_isEditMode";
    /**
     * Holds the camera output file URI across recreation; it is only put when non-null, which is
     * why onCreate checks containsKey before reading it.
     */
    public static final String KEY_TEMPURI = TAG + "_tempUri";
    // key for voice view layout restoration
    public static final String KEY_VOICEMODE = TAG + "_isVoiceMode";
    /**
     * Argument read by resetFragment; when present, its value becomes the Session's category
     * before any view work happens.
     */
    public static final String KEY_CATEGORY_UUID = TAG + "_categoryUUID";
    /**
     * Argument that marks a memo made during a phone call; together with edit mode it makes
     * resetFragment build the title from KEY_TITLEPREFIX and store KEY_PHONENUMBER in the Session.
     */
    public static final String KEY_DURINGCALL = TAG + "_duringcall";
    /**
     * Prefix for the generated during-call title; a null prefix gives an empty title instead.
     */
    public static final String KEY_TITLEPREFIX = TAG + "_titleprefix";
    /**
     * Phone number copied into the Session by resetFragment for during-call memos.
     */
    public static final String KEY_PHONENUMBER = TAG + "_phoneNum";
    /**
     * Intent extra holding a parcelable list of image URIs; its presence selects the image-share
     * branch in onActivityCreated, and AddImagesTask reads the same list.
     */
    public static final String KEY_ACTION_SEND_IMAGE_URI = TAG + "_actionSendImageUri";
    /**
     * Intent extra holding a parcelable list of audio URIs; only a list of exactly one entry is
     * attached as the memo's voice file.
     */
    public static final String KEY_ACTION_SEND_AUDIO_URI = TAG + "_actionSendAudioUri";
    /**
     * Intent extra with the body text; it may be plain text or HTML, and onActivityCreated tests
     * which with HtmlUtil.isHtml before calling setHtml.
     */
    public static final String KEY_BODYSTRINGEXTRA = TAG + "_stringSendExtra";
    /**
     * Intent extra with the title text; in the plain-text branch it is cut to 30 characters.
     */
    public static final String KEY_TITLESTRINGEXTRA = TAG + "_titleSendExtra";
    /**
     * Saved flag telling whether the insert-picture options were being shown, so
     * showAddPictureDialog can be allowed again after recreation.
     */
    public static final String KEY_INSERT_SHOWING = TAG + "_isInsertOptionsShowing";
    /**
     * Boolean intent extra; when true the body text is inserted at offset 0 of the editor instead
     * of replacing its content.
     */
    public static final String IS_FROM_DRAG_LISTENER = TAG + "isFromDragListener";
    /**
     * Saved so the share-intent payload is applied at most once per fragment; after recreation the
     * same launching intent would otherwise insert its images or text a second time.
     */
    public static final String KEY_REQUIRED_ONE_TIME_EXEC = TAG + "_isRequiredToexecuteOneTime";
    /**
     * Boolean extra marking a VNT launch; only when it is true is KEY_VNTTEXT read.
     */
    public static final String KEY_VNTFILE = TAG + "_isFromVNT";
    /**
     * Extra with the VNT text, set into the editor as plain text, not as HTML.
     */
    public static final String KEY_VNTTEXT = TAG + "_vntText";
    /**
     * Saved copy of the editor HTML, also captured in onPause; while it is non-null resetFragment
     * does not load Session content, and onResume restores it instead.
     */
    public static final String KEY_HTML_STRING = TAG + "htmlString";
    /**
     * The only action the theme receiver listens for; receiving it makes the fragment save and
     * finish the activity.
     */
    private static final String SAMSUNG_THEME_CHANGE_BROADCAST_ACTION = "com.samsung.android.theme.themecenter.THEME_APPLY_START";
    /**
     * Popup with the camera and gallery entries; its dismiss listener sets it back to null, so a
     * null value means no popup is open.
     */
    private PopupWindow mAddPictureDialog;
    /**
     * Host activity cast in onAttach; it supplies the Session and the onFragmentSuicide and
     * sendMessage calls used to close this fragment and report deletions.
     */
    private FragmentActionInterface mFragmentAction;
    private static final String MIMETYPE_IMAGE_ALL = "image/*";
    /**
     * The three request codes below are the only ones onActivityResult accepts; any other code
     * makes it throw IllegalStateException.
     */
    private static final int ACTIVITY_REQUEST_PICK_IMAGE = 20001;
    private static final int ACTIVITY_REQUEST_VIEW_IMAGE = 20002;
    private static final int ACTIVITY_REQUEST_TAKE_PHOTO = 20003;

    /**
     * Extra name and value put on the image-picker intent in openImagePicker; their meaning is
     * left to the picker that reads them.
     */
    private final String IMAGE_PICKER_THEME = "theme";
    private final int LIGHT_THEME = 2;

    /**
     * Matched as a substring of MIME types, so "image/png" and "image/jpeg" both pass while
     * "video/mp4" does not.
     */
    public static final String FILE_TYPE_IMAGE = "image";
    /**
     * Set by cancelCurrentContent and saveCurrentContent just before the host removes the
     * fragment, so a later onBackPressed does not save the memo again.
     */
    private boolean mIsDiscardBackPressed;
    private boolean mIsDialogConfigChange = false;
    /**
     * When a viewed image must be deleted while the fragment is being recreated, the deletion is
     * held in these two fields until onResume, after the restored HTML has been set.
     */
    private boolean mIsDeleteImageAfterRestore = false;
    private boolean mIsDuringCall = false;
    private Uri mDeleteImageUri = null;

    /**
     * Static, so it is shared by all instances; getSpanPosition writes it and openImageView passes
     * it to the image viewer, which may hand a caret position back.
     */
    private static int mLastSpanClickPosition = -1;

    /**
     * Id returned by saveMemo or taken from the Session on delete;
     * sendUpdateAllWidgetBroadcastEvent treats -1 as no memo and then asks every widget to update.
     */
    private long memoId = -1;
    /**
     * Character offset in the action-bar title that the user touched; it is applied to mTitle only
     * when it lies between 0 and the title length.
     */
    private int mTitleTouchPos = -1;
    private boolean mIsEditMode = false;
    /**
     * Mirrors whether the voice panel is shown; it is saved in onSaveInstanceState and, when true
     * in edit mode, makes resetFragment rebuild the panel.
     */
    private boolean mIsVoiceLayoutVisible = false;
    private boolean mIsFirstTime = false;

    private boolean mNeedToShowClipboard = false;
    /**
     * Debounce window in milliseconds for the category and insert buttons. The timestamps are
     * static and are updated on every click, even an ignored one: with clicks at 1000, 1300 and
     * 1700 ms, the last two are ignored because each gap (300 and 400) is not above 500.
     */
    private static final long minCategoryClickDiff = 500;
    private static long lastCategoryClick = 0;
    private static long lastInsertClick = 0;

    private ImageButton mInsertButton, mVoiceButton;
    private EditText mTitle;
    private TextView tv;
    private LinearLayout mVoiceDeleteLayout;
    private boolean mStubInflate = false;
    private RichEditor mEditor;
    private VoiceViewLayout mVoiceView;
    private ViewStub mVoiceMainLayoutStub;
    private ScrollView mScrollView;

    private View v;
    private FrameLayout mMainLayout;

    /**
     * Recorder implementation chosen in initView from VoiceRecorderBase.isSecMediaLibraryEnabled;
     * setRecordingPlay only rebuilds an existing voice panel while this is non-null.
     */
    private VoiceRecorderBase mVoiceRecorderProxy;
    /**
     * Voice file of the memo as built by checkVoiceRecord; a VoiceInfo with a null mUri means
     * there is no recording to save.
     */
    private VoiceInfo mCurrentVoiceInfo;
    private Uri mTempImageUri = null;
    /**
     * Memo id read from the Session in resetFragment; when it is not -1 it starts
     * ImageCacheLoaderTask for that memo.
     */
    private long mMemoId = -1;

    // whether the current memo has voice data
    private boolean mIsMemohasVoicedata = false;
    /**
     * Desired enabled state of the voice button; updateInsertButton applies it whenever outgoing
     * calls are allowed, and it is cleared while the memo already holds a recording.
     */
    private boolean mIsVoiceButtonEnable = true;
    private boolean mIsInsertOptionsShowing = false;
    /**
     * Stays true once a share-intent payload has been applied; saved with
     * KEY_REQUIRED_ONE_TIME_EXEC.
     */
    private boolean mIsRequiredToexecuteOneTime = false;
    /**
     * Set from the "from_widget" extra; it changes how delete and save report back to the
     * launching widget.
     */
    private boolean mIsFromWidget = false;
    private long mWidgetID = -1;
    private boolean mIsFromVnt = false;
    /**
     * Set by onActivityResult and cleared at the end of the following onResume, so returning from
     * the picker, camera or viewer does not pop up the keyboard.
     */
    private boolean mIsFromOnActivityResult = false;

    /**
     * HTML snapshot of the editor taken in onPause or restored from saved state; onDestroy clears
     * it.
     */
    private String mStrHtml;

    private Menu mMenu;
    /**
     * Stays true until the user explicitly finishes with done or discard; while true, onDetach and
     * onDestroy may still save the memo.
     */
    private boolean mIsSavingThenClose = true;
    private ImageView mShadowImage = null;
    /**
     * Quick-connect manager and listener set up by initSConnect in onStart and released in onStop
     * and onDestroy; both stay null unless Utils.HAVE_SLOOKBEZELINTERACTION_API is true.
     */
    private QuickConnectManager mBezelManager = null;
    private QuickConnectManager.QuickConnectListener mListener = null;
    /**
     * Obtained in setRecordingPlay; hideNotification only cancels the voice notification once this
     * is set.
     */
    private NotificationManager mNotificationManager;

    /**
     * Last image task started; kept so the 30-second timer can cancel it.
     */
    private AddImagesTask mAddImagesTask;
    private AlertDialog mCancelDialog;
    /**
     * Non-null while a go-to-settings permission dialog belongs to this fragment; onPause keeps it
     * only when its dialog is showing so onResume can show it again.
     */
    public PermissionDialogWrapper mPermissionDialogWrapper;
    /**
     * Progress dialog shown by AddImagesTask; both the timer and onPostExecute dismiss it, and
     * onPostExecute sets it to null.
     */
    public ProgressDialog mProgress;

    /**
     * Read from the "isFromShareVia" intent extra; with a pinned app that is the task root, done,
     * discard and back are refused with a toast.
     */
    private boolean isFromShareVia;
    /**
     * Binding to KillVoiceNotificationService made by startService; onDestroy unbinds it.
     */
    private ServiceConnection mConnection;
    BroadcastReceiver mScreenOnOffReceiver = null;
    private BroadcastReceiver mThemeChangeReceiver = null;
    private BroadcastReceiver mUPSMChangeReceiver = null;

    /**
     * Shared toggle for the theme and UPSM receivers: the first broadcast flips it to true and
     * saves and finishes, a second flips it back without acting, and unregistering resets it.
     */
    private boolean isthemechange = false;
    /**
     * Set when onPause dismissed the category dialog, so onResume reopens it once and then clears
     * the flag.
     */
    private boolean isDialogShowing = false;
    private boolean isCategoryNamingDialogShowing = false;
    /**
     * Message codes for keypadHandler; onClick_btn_insert sends the literal 0, which is
     * HIDE_KEYBOARD.
     */
    private final int HIDE_KEYBOARD = 0;
    private final int SHOW_KEYBOARD = 1;
    /**
     * Millisecond delays: DELAY_COMMON for keyboard changes in onResume and the voice toggle,
     * DELAY_UPDATE for the deferred button update.
     */
    private final int DELAY_COMMON = 100;
    private final int DELAY_DIALOG_KEYBOARD = 50;
    private final int DELAY_UPDATE = 200;

    /**
     * Set by the discard dialog's positive button; it keeps onDestroy from saving the dirty
     * Session and silences the "saved" toast in cancelOrSave.
     */
    private boolean isDiscardingMemo = false;
    /**
     * True from onCreate until the first onPause; onResume restores mStrHtml only in that window,
     * and onActivityResult defers image deletion while it is true.
     */
    boolean isRecreated = false;
    /**
     * Per-image time limit in milliseconds for AddImagesTask before the insert is abandoned.
     */
    private final long MEMO_THRESHOLD_TIME = 30000;

    /**
     * Counts down 30 seconds in one-second ticks but acts only on finish. AddImagesTask starts it
     * for each URI and cancels it once that URI has been classified, so it finishes only when a
     * single URI takes longer than the limit; then it shows the failure toast, closes the progress
     * dialog and cancels the task.
     */
    private CountDownTimer thresholdImageAdd = new CountDownTimer(
            MEMO_THRESHOLD_TIME, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            Utils.showToast(getActivity(), R.string.failed_to_insert_image);
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }
            mAddImagesTask.cancel(true);
        }
    };

    /**
     * The host activity must implement FragmentActionInterface; otherwise the ClassCastException
     * is wrapped in an IllegalArgumentException. The save-on-detach flag is cleared first, so
     * onDetach saves only if something sets it again later.
     */
    @Override
    public void onAttach(Activity activity) {
        Logger.d(TAG, "onAttach" + activity);
        super.onAttach(activity);
        MemoApp.setIsSaveOnDetach(false);
        try {
            mFragmentAction = (FragmentActionInterface) activity;
        } catch (ClassCastException e) {
            Logger.e(TAG, "onAttach", e);
            throw new IllegalArgumentException(activity.toString()
                    + " must implement MemoListActionListener", e);
        }
    }

    /**
     * In edit mode with a pending close, any recording is saved and its notification hidden, and
     * the memo is saved only when MemoApp asks for save-on-detach; that flag is then cleared so it
     * acts once. Outside edit mode only active playback is stopped.
     */
    @Override
    public void onDetach() {
        Logger.d(TAG, "onDetach");
        if (mAddPictureDialog != null && mAddPictureDialog.isShowing()) {
            mAddPictureDialog.dismiss();
        }
        if (mIsEditMode && mIsSavingThenClose) {
            if (mVoiceView != null && mCurrentVoiceInfo != null
                    && mCurrentVoiceInfo.mUri != null) {
                mVoiceView.save();
                mVoiceView.hideNotification();
            }
            if (MemoApp.isSaveOnDetach()) {
                cancelOrSave();
                MemoApp.setIsSaveOnDetach(false);
            }
        } else {
            if (mVoiceView != null
                    && VoiceViewLayout.State.STATE_PLAY == mVoiceView.getState()) {
                mVoiceView.handleStopPlaying();
                mVoiceView.hideNotification();
            }
        }
        super.onDetach();
    }

    /*
     * // saving values whenever need to recreate of fragment
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The category dialog is dismissed here instead of being saved. The voice flag is
        // refreshed from the panel itself because the panel can hide without going through this
        // fragment, and requestUpdateSession copies the current title and HTML into the Session
        // before the state is written.
        Logger.d(TAG, "onSaveInstanceState");

        if (dialog != null && dialog.getDialog() != null
                && dialog.getDialog().isShowing()) {
            dialog.dismiss();
        }
        outState.putBoolean(KEY_EDITMODE, mIsEditMode);
        if (mVoiceView != null) {
            mIsVoiceLayoutVisible = mVoiceView.isVoiceViewLayoutVisible();
        }

        outState.putBoolean(KEY_VOICEMODE, mIsVoiceLayoutVisible);
        outState.putBoolean(KEY_INSERT_SHOWING, mIsInsertOptionsShowing);
        outState.putBoolean(KEY_REQUIRED_ONE_TIME_EXEC,
                mIsRequiredToexecuteOneTime);
        outState.putString(KEY_HTML_STRING, mStrHtml);

        if (mTempImageUri != null) {
            outState.putParcelable(KEY_TEMPURI, mTempImageUri);
        }
        requestUpdateSession();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setRetainInstance keeps this object when the activity is recreated, so fields such as
        // mVoiceView and mCurrentVoiceInfo survive while onCreateView builds a new view tree. The
        // HTML and camera URI are still read from the bundle for a fresh instance.
        isRecreated = true;
        if (savedInstanceState != null) {

            mStrHtml = savedInstanceState.getString(KEY_HTML_STRING);
            if (savedInstanceState.containsKey(KEY_TEMPURI)) {
                mTempImageUri = savedInstanceState.getParcelable(KEY_TEMPURI);
            }
        }
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

    }

    /**
     * Builds a listener that, when an item is picked from the quick-connect service, first ends
     * any recording or playback and then shares the memo's plain text, HTML, image list, voice URI
     * and title. Nothing is set up unless the platform flag is true; onStart registers the
     * listener and onStop removes it.
     */
    private void initSConnect(final Activity activity) {
        if (Utils.HAVE_SLOOKBEZELINTERACTION_API) {
            mBezelManager = (QuickConnectManager) activity
                    .getSystemService("quickconnect");
            mListener = new com.samsung.android.quickconnect.QuickConnectManager.QuickConnectListener() {
                public void onItemSelected() {
                    if (mVoiceView != null) {
                        if (mVoiceView.getState() == VoiceViewLayout.State.STATE_RECORD) {
                            mVoiceView.showToast(R.string.voice_recorded);
                            mVoiceView.handleRecordingStop();
                        } else if (mVoiceView.getState() == VoiceViewLayout.State.STATE_PLAY) {
                            mVoiceView.handleStopPlaying();
                        }
                    }
                    MemoShare m = new MemoShare(activity);
                    m.setText(mEditor.getPlainText().toString());
                    m.setHtmlText(HtmlUtil.toHtml(mEditor
                            .getText()));
                    m.setImageAttachmentList(getAttachmentList());
                    if (mCurrentVoiceInfo != null) {
                        m.setVoiceAttachment(mCurrentVoiceInfo.mUri);
                    }
                    m.setTitle(activity.getText(R.string.share_via)
                            .toString());
                    m.setSubject(mTitle.getText().toString());
                    m.shareOnSConnect();
                }
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView");

        // The flags are restored before initView runs because initView picks edit or view
        // configuration from mIsEditMode.
        if (savedInstanceState != null) {
            mIsEditMode = savedInstanceState.getBoolean(KEY_EDITMODE, false);
            mIsVoiceLayoutVisible = savedInstanceState.getBoolean(
                    KEY_VOICEMODE, false);
            mIsInsertOptionsShowing = savedInstanceState.getBoolean(
                    KEY_INSERT_SHOWING, false);
            mIsRequiredToexecuteOneTime = savedInstanceState.getBoolean(
                    KEY_REQUIRED_ONE_TIME_EXEC, false);
            Logger.d(TAG, "mIsEditMode is restored from savedInstanceState. value is "
                    + mIsEditMode);
        }
        v = inflater.inflate(R.layout.memo_content, container, false);
        mScrollView = (ScrollView) v.findViewById(R.id.scroll_content);
        mScrollView.setOnTouchListener(onTouchViewListnerForScrollView);
        mVoiceMainLayoutStub = (ViewStub) v.findViewById(R.id.voice_layout);
        // The new view tree has a fresh, not yet inflated ViewStub, so the flag is reset even
        // though the retained voice objects may still exist.
        mStubInflate = false;
        initView(v);
        return v;
    }

    /**
     * Looks up and wires the editor and title, then chooses the mode. A draft Session forces the
     * editor into edit mode even while mIsEditMode is false; otherwise view mode makes both fields
     * unfocusable, clears their hints and lets the scroll view hold focus and receive keys through
     * onKey. The recorder implementation is also picked here.
     */
    private void initView(View v) {

        mEditor = (RichEditor) v.findViewById(R.id.editor);
        // On devices that Utils.isTBasedFonblet reports, the editor uses a dedicated integer font
        // size from resources.
        if (Utils.isTBasedFonblet()) {
            mEditor.setTextSize(getActivity().getResources().getInteger(
                    R.integer.edit_font_size_fonblet_tbased));
        }
        mEditor.setOnFocusChangeListener(editTextFocusListener);
        mEditor.setSpanOnClickListener(this);
        mEditor.setEditViewModeChangeListener(this);

        initializeDragListener();

        mTitle = (EditText) v.findViewById(R.id.editor_title);
        // inputFilter accepts every change unchanged, and lengthFilter caps the title at the
        // configured limit and shows a toast when it cuts input.
        mTitle.setFilters(new InputFilter[] { inputFilter, lengthFilter });
        mTitle.setHapticFeedbackEnabled(false);
        mTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                handleTitleNext();
                return true; // consume.
            }
        });
        mVoiceDeleteLayout = (LinearLayout) v
                .findViewById(R.id.edit_voice_delete_layout);
        // Phones have a shadow image under the action bar that the scroll listener shows and
        // hides; tablets leave it null.
        if (!Utils.isTablet()) {
            mShadowImage = (ImageView) v.findViewById(R.id.shadow_image);
        }
        mTitle.setOnFocusChangeListener(editTextFocusListener);
        if (mIsEditMode || mFragmentAction.getSession().isDraft()) {

            if (mShadowImage != null) {
                mShadowImage.setVisibility(View.INVISIBLE);
            }
            mEditor.setEditMode(true);
        } else {
            // In view mode the scroll view takes focus and this fragment's key listener, so Enter
            // or DPAD centre reach onKey.
            mScrollView.requestFocus();
            mEditor.setFocusable(false);
            mTitle.setCursorVisible(false);
            mTitle.setFocusable(false);
            mTitle.setFocusableInTouchMode(false);
            mTitle.setEnabled(false);
            mTitle.setHint("");
            mEditor.setHint("");
            mScrollView.setOnKeyListener(this);
        }
        mIsDiscardBackPressed = false;

        if (VoiceRecorderBase.isSecMediaLibraryEnabled) {
            mVoiceRecorderProxy = VoiceRecorderSecMediaImpl
                    .getInstance(getActivity());
        } else {
            mVoiceRecorderProxy = VoiceRecorderDefaultImpl
                    .getInstance(getActivity());
        }
        mEditor.requestFocus();
        // Tablets keep the title enabled in view mode; the first touch down then removes links and
        // switches to edit mode, and returning false still lets the title handle the touch and
        // place the cursor.
        if (Utils.isTablet()) {
            mTitle.setEnabled(true);
            mTitle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!mIsEditMode) {
                            mEditor.removeLinks();
                            onModeChanged(true);
                        }
                        break;
                    }
                    return false;
                }
            });

        }

    }

    /**
     * Builds a MemoDragListener for the editor only in edit mode with a live activity. While the
     * title has focus the scroll view gets a listener built from the activity alone, so drops on
     * that area use a different listener from drops on the body. Focus and mode changes call this
     * again so the choice follows focus.
     */
    public void initializeDragListener() {
        if (getActivity() != null && mIsEditMode && mEditor != null
                && !getActivity().isFinishing()) {
            dragListener = new MemoDragListener(getActivity(), mEditor,
                    mFragmentAction.getSession());
            if (mScrollView != null) {
                if (mTitle != null && mTitle.hasFocus()) {
                    mScrollView
                            .setOnDragListener(new MemoDragListener(
                                    getActivity()));
                } else {
                    mScrollView.setOnDragListener(dragListener);
                }
            }
            mEditor.setOnDragListener(dragListener);
        }
    }

    /**
     * Triggered by the title's editor action (for example the Next key); moves focus into the body
     * with the caret after its last character.
     */
    private void handleTitleNext() {
        if (mEditor != null) {
            mEditor.requestFocus();
            mEditor.setSelection(mEditor.getText().length());
            mEditor.requestLayout();
        }
    }

    /**
     * Applies the edit_margin_left dimension as both left and right margin of the toolbar, title
     * and editor; onConfigurationChanged calls it only on tablets that Utils.isTvDpiDevice
     * reports.
     */
    private void updateLayoutForMillet() {
        View v = (LinearLayout) getActivity()
                .findViewById(R.id.toolbar);
        LinearLayout.LayoutParams toolbarParam = (LinearLayout.LayoutParams) v
                .getLayoutParams();
        LinearLayout.LayoutParams titleParam = (LinearLayout.LayoutParams) mTitle
                .getLayoutParams();
        LinearLayout.LayoutParams editorParam = (LinearLayout.LayoutParams) mEditor
                .getLayoutParams();

        toolbarParam.leftMargin = (int) getActivity().getResources()
                .getDimension(R.dimen.edit_margin_left);
        toolbarParam.rightMargin = (int) getActivity().getResources()
                .getDimension(R.dimen.edit_margin_left);
        titleParam.leftMargin = (int) getActivity().getResources()
                .getDimension(R.dimen.edit_margin_left);
        titleParam.rightMargin = (int) getActivity().getResources()
                .getDimension(R.dimen.edit_margin_left);
        editorParam.leftMargin = (int) getActivity().getResources()
                .getDimension(R.dimen.edit_margin_left);
        editorParam.rightMargin = (int) getActivity().getResources()
                .getDimension(R.dimen.edit_margin_left);

        v.setLayoutParams(toolbarParam);
        mTitle.setLayoutParams(titleParam);
        mEditor.setLayoutParams(editorParam);

    }

    /**
     * Side margin views are hidden in portrait and shown in any other orientation; layouts without
     * both views are left alone.
     */
    private void updateMarginLayout() {
        View left_margin = getActivity()
                .findViewById(R.id.left_margin_layout);
        View right_margin = getActivity().findViewById(
                R.id.right_margin_layout);

        if (left_margin != null && right_margin != null) {
            int orientation = getActivity().getResources().getConfiguration().orientation;

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                left_margin.setVisibility(View.GONE);
                right_margin.setVisibility(View.GONE);
            } else {
                left_margin.setVisibility(View.VISIBLE);
                right_margin.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * In edit mode phones inflate memo_edit_tb into the action bar while tablets reveal the
     * toolbar already in the layout; in both cases the category, insert and voice buttons are
     * wired to onClick and their enabled state is refreshed. In view mode phones show the memo
     * title in a custom action-bar view after a short delay. It runs from onCreateOptionsMenu and
     * onConfigurationChanged.
     */
    private void initToolbar() {
        ActionBar ab = getActivity().getActionBar();
        if (mIsEditMode) {
            ab.setDisplayShowTitleEnabled(false);
            View v = null;
            if (!Utils.isTablet()) {
                v = getActivity().getLayoutInflater().inflate(
                        R.layout.memo_edit_tb, null);
                getActivity().getActionBar().setCustomView(v);
            } else {
                v = (LinearLayout) getActivity().findViewById(R.id.toolbar);
                v.setVisibility(View.VISIBLE);
                TextView title = (TextView) (getActivity().findViewById(R.id.title));
                if (title != null) {
                    title.setVisibility(View.GONE);
                }
                ab.setDisplayShowTitleEnabled(true);
                ab.setDisplayShowHomeEnabled(false);
                ab.setDisplayHomeAsUpEnabled(false);
                ab.setHomeButtonEnabled(false);
                if (mFragmentAction.getSession().isDraft())
                    ab.setTitle(getActivity().getText(R.string.new_memo));
            }

            int[] btns = new int[] { R.id.btn_category, R.id.btn_insert,
                    R.id.btn_voice };

            for (int btn : btns) {
                v.findViewById(btn).setOnClickListener(this);
            }

            // The static call hands the toolbar view to RichEditor before the button references
            // are taken.
            RichEditor.getInsertButtonView(v);
            mVoiceButton = (ImageButton) v.findViewById(R.id.btn_voice);
            mInsertButton = (ImageButton) v.findViewById(R.id.btn_insert);
            updateInsertButton();
            // A memo that already holds a recording keeps its voice button disabled after the
            // toolbar is rebuilt.
            if (mIsMemohasVoicedata && mIsVoiceButtonEnable == false) {
                enableDisableVoiceButton(mIsVoiceButtonEnable);
            }
        } else {
            if (!Utils.isTablet()) {
                ab.setDisplayShowTitleEnabled(false);
                // Inflation is posted 100 ms later; isAdded guards against the fragment having
                // been removed in the meantime.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            View v = getActivity().getLayoutInflater()
                                    .inflate(R.layout.memo_view_tb, null);
                            getActivity().getActionBar().setCustomView(v);
                            tv = (TextView) v.findViewById(R.id.title);
                            Session ss = mFragmentAction.getSession();
                            tv.setText(ss.getTitle());
                            v.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT));
                            v.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v,
                                        MotionEvent event) {
                                    switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        // Maps the touch point to a character offset of the
                                        // displayed title, so touching the fourth character gives
                                        // 3; the hidden title field then gets that caret, and
                                        // SHOW_KEYBOARD also sets mIsEditMode, which is how
                                        // touching the title enters editing.
                                        mTitleTouchPos = tv.getOffsetForPosition(
                                                event.getX(), event.getY());
                                        if (!mIsEditMode) {
                                            mEditor.removeLinks();
                                        }
                                        mTitle.requestFocus();
                                        if (mTitleTouchPos >= 0
                                                && mTitleTouchPos <= mTitle
                                                        .length()) {
                                            mTitle.setSelection(mTitleTouchPos);
                                        }

                                        keypadHandler
                                                .sendEmptyMessage(SHOW_KEYBOARD);

                                        break;
                                    }
                                    return false;
                                }
                            });
                        }
                    }
                }, 100);
            } else {
                ab.setDisplayShowTitleEnabled(true);
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }
        if (!Utils.isTablet()) {
            hideApplicationIcon();
        }
    }

    /**
     * Hides the action bar's home view and shrinks it to zero width and padding so it takes no
     * space beside the custom view.
     */
    private void hideApplicationIcon() {
        View homeView = getActivity().findViewById(
                android.R.id.home);
        if (homeView != null) {
            homeView.setVisibility(View.GONE);
            homeView.setPadding(0, 0, 0, 0);
            ViewGroup.LayoutParams layoutParams = homeView.getLayoutParams();
            layoutParams.width = 0;
            homeView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Three states, and only when every view exists: a call in progress (isNoOutgoingCall false)
     * disables both buttons; UPSM mode 1 disables insert and leaves voice at mIsVoiceButtonEnable;
     * otherwise insert is enabled and voice again follows that flag.
     */
    public void updateInsertButton() {
        if (getActivity() != null && mEditor != null && mInsertButton != null
                && mVoiceButton != null) {
            if (Utils.isNoOutgoingCall() == false) {
                mInsertButton.setEnabled(false);
                mVoiceButton.setEnabled(false);
            } else {
                if (Utils.isUPSM() == 1) {
                    mInsertButton.setEnabled(false);
                    mVoiceButton.setEnabled(mIsVoiceButtonEnable);
                } else {
                    mInsertButton.setEnabled(true);
                    mVoiceButton.setEnabled(mIsVoiceButtonEnable);
                }
            }
        }
    }

    /**
     * Applies the arguments through resetFragment, then at most one intent payload, in this order
     * of precedence: image share, text body without audio, VNT text, audio share. The one-time
     * flag blocks a second application after recreation. Widget, during-call, drag and receiver
     * setup run every time.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d(TAG, "onActivityCreated");
        setHasOptionsMenu(true);
        Intent intent = getActivity().getIntent();

        if (intent != null) {
            isFromShareVia = intent.getBooleanExtra("isFromShareVia", false);
            resetFragment(getArguments());
            Utils.resetToastObjLocalChanged();
            // handler of insert the attachment of share image and Note to
            // another Switchboard application
            if (!mIsRequiredToexecuteOneTime) {
                // Title and body are set first so the images that AddImagesTask inserts later land
                // after the shared text.
                if (intent.hasExtra(KEY_ACTION_SEND_IMAGE_URI)) {
                    if (intent.hasExtra(KEY_TITLESTRINGEXTRA)) {
                        mTitle.setText(intent
                                .getStringExtra(KEY_TITLESTRINGEXTRA));
                    }
                    if (intent.hasExtra(KEY_BODYSTRINGEXTRA)) {
                        String mBodyText = intent
                                .getStringExtra(KEY_BODYSTRINGEXTRA);
                        Session ss = mFragmentAction.getSession();
                        if (null != mBodyText) {
                            mEditor.setHtml(ss.getId(), mBodyText);
                            mEditor.setSelection(mEditor.getText().length());
                        }
                    }
                    mAddImagesTask = new AddImagesTask(getActivity(), intent);
                    mAddImagesTask.execute();
                    mIsRequiredToexecuteOneTime = true;
                } else if (intent.hasExtra(KEY_BODYSTRINGEXTRA)
                        && !intent.hasExtra(KEY_ACTION_SEND_AUDIO_URI)) {
                    String mBodyText = intent
                            .getStringExtra(KEY_BODYSTRINGEXTRA);
                    if (intent.getBooleanExtra(IS_FROM_DRAG_LISTENER, false)) {
                        // Drop from outside
                        mEditor.insertHtmlText(mBodyText, 0, 0);
                    } else {
                        if (intent.hasExtra(KEY_TITLESTRINGEXTRA)) {
                            // Titles longer than 30 characters keep only their first 30; a
                            // 45-character title keeps characters 0 to 29.
                            if (intent.getStringExtra(KEY_TITLESTRINGEXTRA)
                                    .length() > 30) {
                                mTitle.setText(intent.getStringExtra(
                                        KEY_TITLESTRINGEXTRA).subSequence(0, 30));
                            } else {
                                mTitle.setText(intent
                                        .getStringExtra(KEY_TITLESTRINGEXTRA));
                            }
                        }
                        Session ss = mFragmentAction.getSession();
                        if (null != mBodyText) {
                            // Plain text is converted to HTML through a SpannedString so setHtml
                            // always receives HTML; text that already is HTML is passed as it is.
                            if (!HtmlUtil.isHtml(mBodyText)) {
                                mEditor.setHtml(ss.getId(), HtmlUtil
                                        .toHtml(new SpannedString(mBodyText)));
                            } else {
                                mEditor.setHtml(ss.getId(), mBodyText);
                            }
                        }
                    }
                    mEditor.setSelection(mEditor.getText().length());
                    mIsRequiredToexecuteOneTime = true;
                } else if (intent.hasExtra(KEY_VNTFILE)) {
                    if (!mIsEditMode) {
                        mEditor.setHint("");
                    }
                    String vntContent = null;
                    // The text is read only when the boolean extra is true; without it, vntContent
                    // stays null and only an error is logged.
                    mIsFromVnt = (intent.getBooleanExtra(KEY_VNTFILE, false));

                    if(mIsFromVnt) {
                        if(intent.hasExtra(KEY_VNTTEXT)) {
                            vntContent = intent.getStringExtra(KEY_VNTTEXT);
                        }
                    }

                    if(vntContent != null) {
                        mEditor.setText(vntContent);
                    } else {
                        Logger.e(TAG, "VNT content null !!");
                    }
                    mIsRequiredToexecuteOneTime = true;
                } else if (intent.hasExtra(KEY_ACTION_SEND_AUDIO_URI)) {
                    if (intent.hasExtra(KEY_TITLESTRINGEXTRA)) {
                        mTitle.setText(intent
                                .getStringExtra(KEY_TITLESTRINGEXTRA));
                    }
                    if (intent.hasExtra(KEY_BODYSTRINGEXTRA)) {
                        String mBodyText = intent
                                .getStringExtra(KEY_BODYSTRINGEXTRA);
                        Session ss = mFragmentAction.getSession();
                        if (null != mBodyText) {
                            if (!HtmlUtil.isHtml(mBodyText)) {
                                mEditor.setHtml(ss.getId(), HtmlUtil
                                        .toHtml(new SpannedString(mBodyText)));
                            } else {
                                mEditor.setHtml(ss.getId(), mBodyText);
                            }
                            mEditor.setSelection(mEditor.getText().length());
                        }
                    }
                    ArrayList<Parcelable> mReceiveMultiUris = intent
                            .getParcelableArrayListExtra(KEY_ACTION_SEND_AUDIO_URI);
                    Session ss = mFragmentAction.getSession();

                    if (mReceiveMultiUris != null
                            && mReceiveMultiUris.size() == 1) {
                        try {

                            ss.setVoiceRecordedFile((Uri) mReceiveMultiUris.get(0));
                            checkVoiceRecord();
                            if (mIsMemohasVoicedata) {
                                mIsFirstTime = true;
                                setRecordingPlay();
                                mIsVoiceButtonEnable = false;
                            }
                            mIsVoiceButtonEnable = false;
                        } catch (Session.SessionException e) {
                            Logger.e(TAG, "this fragment is net yet attached on" + e);
                        }
                    }
                    mIsRequiredToexecuteOneTime = true;
                }
            }
            mIsFromWidget = intent.getBooleanExtra("from_widget", false);
            // The widget id is read only for widget launches and is sent back with the save
            // broadcast.
            if (mIsFromWidget) {
                mWidgetID = intent.getLongExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            }
            // During a call the during-call category is looked up, and
            // CategoryListFragment.mSelectedPosition is set to -3.
            if (Utils.isNoOutgoingCall() == false) {
                Utils.findCategoryUUIDofDuringCall(getActivity());
                CategoryListFragment.mSelectedPosition = -3;
            }
            initializeDragListener();

            registerThemeChangeReceiver(true);

            registerUPSMChangeReceiver(true);
        }
    }

    /**
     * Adds images either from a share intent (a list of URIs under KEY_ACTION_SEND_IMAGE_URI) or
     * from one picker or camera URI. The background pass rejects non-images, decodes bitmaps into
     * the shared cache and copies each accepted file into the Session, recording the results in
     * uriMap; onPostExecute then inserts the spans in list order on the UI thread and shows the
     * toasts that apply.
     */
    public class AddImagesTask extends AsyncTask<Void, Integer, Void> {
        private Context mActivity;
        private Intent intent;
        private Uri uri;
        private String mimeType, subject;
        private int mCount;
        private boolean mContainsBrokenImage = false;
        private Bitmap bitmap = null;
        /**
         * Maps each source URI offered to addImage to its attachment URI and orientation; a null
         * attachment URI means the copy into the Session failed.
         */
        HashMap<Uri, Vector> uriMap = new HashMap<Uri, Vector>();
        private boolean fileDoesNoteExist = false;
        ArrayList<Uri> mReceiveMultiUris = null;
        private boolean isContainVideo = false;
        /**
         * Source URIs judged unusable during the first pass; the second pass skips them and
         * onPostExecute removes them before inserting.
         */
        ArrayList<Uri> urisToBeRemoved = new ArrayList<Uri>();

        public AddImagesTask(Context activity, Intent intent) {
            mActivity = activity;
            this.intent = intent;
            mCount = 0;
        }

        public AddImagesTask(Context activity, Uri uri, String mimeType,
                String replyText) {
            mActivity = activity;
            this.uri = uri;
            this.mimeType = mimeType;
            this.subject = replyText;
            mCount = 0;
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled; it is held in the fragment field so both the timer
            // and onPostExecute can close it.
            mProgress = ProgressDialog.show(mActivity, "", mActivity
                    .getResources().getString(R.string.please_wait));
            mProgress.setCancelable(false);
            mProgress.isIndeterminate();
            mProgress.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // With a share intent the whole list is read; in the single-URI case a one-element
            // list is built so both cases share the first pass.
            if (intent != null) {
                mReceiveMultiUris = intent
                        .getParcelableArrayListExtra(KEY_ACTION_SEND_IMAGE_URI);
            } else {
                mReceiveMultiUris = new ArrayList<Uri>();
                mReceiveMultiUris.add(uri);
            }
            if (mReceiveMultiUris != null) {
                // The loop stops once 10 bitmaps have been newly decoded; images already in the
                // memory cache do not count toward that limit, so a list can be scanned past ten
                // entries.
                for (int i = 0; i < mReceiveMultiUris.size() && mCount < 10; ++i) {
                    Uri uri = mReceiveMultiUris.get(i);
                    thresholdImageAdd.start();
                    if (uri != null) {
                        if (uri.getScheme().equals("file")) {
                            String mimeType = URLConnection
                                    .guessContentTypeFromName(uri.toString());
                            if (!(mimeType != null && mimeType
                                    .contains(FILE_TYPE_IMAGE))) {
                                // If MimeType does not Contain Image Type Remove
                                // intent Remove SetText false
                                urisToBeRemoved.add(mReceiveMultiUris.get(i));
                            }
                            thresholdImageAdd.cancel();
                        } else if (!isImageFile(uri)) {
                            // If MimeType does not Contain Image Type Remove
                            // intent Remove SetText false
                            urisToBeRemoved.add(mReceiveMultiUris.get(i));
                            thresholdImageAdd.cancel();
                        } else if (HtmlImageSpan.mMemoryCache != null) {
                            bitmap = HtmlImageSpan.mMemoryCache.get(uri);
                            if (bitmap != null) {
                                thresholdImageAdd.cancel();
                            } else {
                                // A bitmap that cannot be decoded marks the batch as containing a
                                // broken image and rejects this URI; mCount grows only for newly
                                // decoded ones.
                                bitmap = getDrawableFromLocalUri(uri);
                                thresholdImageAdd.cancel();
                                if (bitmap != null) {
                                    HtmlImageSpan.mMemoryCache.put(uri, bitmap);
                                    mCount++;
                                } else {

                                    if (!mContainsBrokenImage) mContainsBrokenImage = true;
                                    // If Invalid Content Remove intent Remove SetText
                                    // false
                                    urisToBeRemoved.add(mReceiveMultiUris.get(i));
                                }
                            }
                        }
                    }
                }

                // Second pass. The list still holds the URIs queued for removal, which are skipped.
                // Each other one is offered to the session through addImage, and the pass stops
                // once 10 have been accepted.
                int receiveMultiUrisSize = mReceiveMultiUris.size();
                if (intent != null) {
                    int imageCount = 0;
                    for (int i = 0; i < receiveMultiUrisSize && imageCount < 10; i++) {
                        Uri uri = mReceiveMultiUris.get(i);
                        boolean isImageAdded = !urisToBeRemoved.contains(uri)
                                && addImage(uri, "image/jpeg", subject);
                        if(isImageAdded) {
                            imageCount++;
                        }
                        // With the "isToBeDeleted" extra, each URI that has at least two path
                        // segments has the file named by its second segment removed from the
                        // Session, whether or not it was accepted.
                        if (intent.getBooleanExtra("isToBeDeleted", false)
                                && uri != null
                                && uri.getPathSegments().size() >= 2) {
                            mFragmentAction.getSession().removeFile(
                                    uri.getPathSegments().get(1));
                        }
                    }
                } else if (!urisToBeRemoved.contains(uri)) {

                    // Single-URI path from the picker or camera, for a URI that passed the checks.
                    // The result is not checked here; onPostExecute spots a failure through the
                    // null attachment URI stored in uriMap, or through a missing entry.
                    addImage(uri, "image/jpeg", subject);
                }
            }
            return null;
        }

        /**
         * Runs only while the fragment is attached. Shared failure flags are reported and reset
         * first, rejected URIs are removed, and at most the first 10 remaining URIs are inserted,
         * each with the attachment URI and orientation stored by addImage. The progress dialog is
         * then closed and the keyboard shown.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (getActivity() != null) {
                if (ImageUtil.FAILED_TO_INSERT_IMAGE) {
                    Utils.showToast(getActivity(),
                            R.string.failed_to_insert_image);
                    ImageUtil.FAILED_TO_INSERT_IMAGE = false;
                }
                if (mReceiveMultiUris != null) {
                    // Format and video warnings are only given for share intents; the video toast
                    // is posted 100 ms later.
                    if(intent != null && Utils
                            .containNotSupportedFormat(mReceiveMultiUris)) {
                        Utils.showToast(MemoContentFragment.this.getActivity(),
                                R.string.memo_send_not_supported);
                    }
                    if(intent != null &&
                            (ImageUtil.containVideoUri(mReceiveMultiUris) || isContainVideo)) {
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(getActivity(),
                                        R.string.SS_VIDEO_FORMAT_NOT_SUPPORTED_ABB,
                                        Toast.LENGTH_LONG).show();
                            }
                        }, 100);
                    }
                    mReceiveMultiUris.removeAll(urisToBeRemoved);
                    int receiveMultiUrisSize = mReceiveMultiUris.size();

                    if (mContainsBrokenImage) {
                        Utils.showToast(getActivity(),
                                R.string.failed_to_insert_image);
                    }
                    // With 14 usable URIs, only the first 10 are inserted, and the size check
                    // further down still sees 14 and shows the maximum-reached toast.
                    if (receiveMultiUrisSize > 10) {
                        receiveMultiUrisSize = 10;
                    }

                    if (intent != null) {
                        for (int i = 0; i < receiveMultiUrisSize; i++) {
                            Uri uri = mReceiveMultiUris.get(i);
                            Vector v = uriMap.get(uri);
                            if (v != null) {
                                boolean insertResult = insertImage(
                                        v.getAttachmentUri(), "image/jpeg",
                                        v.getOrientation(), subject);

                                if (!insertResult) {
                                    // The share-intent constructor does not set mimeType, so on
                                    // that path a failed insert shows the generic failure toast.
                                    if (mimeType != null && !mimeType.contains(FILE_TYPE_IMAGE)) {
                                        Utils.showToast(getActivity(),
                                            R.string.filetype_not_supported);
                                    } else {
                                        Utils.showToast(getActivity(),
                                            R.string.failed_to_insert_image);
                                    }
                                }
                            }
                            if (intent.getBooleanExtra("isToBeDeleted", false)
                                    && uri != null
                                    && uri.getPathSegments().size() >= 2) {
                                mFragmentAction.getSession().removeFile(
                                        uri.getPathSegments().get(1));
                            }
                        }
                        mEditor.requestFocus();
                    } else {
                        // addImage stores an entry for uri, even when copying failed, unless the
                        // URI was rejected, in which case v is null. When the image was broken or
                        // rejected, insertion is skipped and a failure toast follows.
                        Vector v = uriMap.get(uri);
                        boolean insertResult = false;
                        if (!mContainsBrokenImage && v != null) {

                            insertResult = insertImage(v.getAttachmentUri(), "image/jpeg", v
                                    .getOrientation(), subject);
                        }
                        if (!insertResult) {
                            if (isContainVideo) {
                                Toast.makeText(getActivity(),
                                        R.string.SS_VIDEO_FORMAT_NOT_SUPPORTED_ABB,
                                        Toast.LENGTH_LONG).show();
                            } else if (mimeType != null
                                    && !(mimeType.contains(FILE_TYPE_IMAGE))) {
                                Utils.showToast(getActivity(),
                                        R.string.filetype_not_supported);
                            } else {
                                Utils.showToast(getActivity(),
                                        R.string.failed_to_insert_image);
                            }
                        } else {
                            mEditor.requestFocus();
                        }
                    }
                    // Shown 80 ms later so the keyboard opens after the progress dialog has gone.
                    keypadHandler.sendEmptyMessageDelayed(SHOW_KEYBOARD, 80);
                    // Dismissing can throw IllegalArgumentException once the dialog's window is
                    // gone; the field is cleared in every case.
                    try {
                        if (mProgress != null && mProgress.isShowing()) {
                            mProgress.dismiss();
                        }
                    } catch (java.lang.IllegalArgumentException ie) {
                        Logger.e(TAG, "onPostExecute", ie);
                    } finally {
                        mProgress = null;
                    }

                    // The list no longer contains rejected URIs, so this counts usable images
                    // only.
                    if (mReceiveMultiUris.size() > 10) {
                        Toast.makeText(getActivity(),
                                R.string.SS_MAXIMUM_NUMBER_OF_IMAGES_REACHED,
                                Toast.LENGTH_SHORT).show();
                    }
                    if (fileDoesNoteExist) {
                        Utils.showToast(getActivity(),
                                R.string.IDS_MH_POP_FILE_DOES_NOT_EXIST);
                        fileDoesNoteExist = false;
                    }
                }
                super.onPostExecute(result);
            }
        }

        /**
         * Decides from the content provider's first row whether a URI is an image: a display name
         * matching the extension pattern or a MIME type starting with "image/" is enough. Video
         * names or types set isContainVideo, an empty result sets fileDoesNoteExist, and a failed
         * query returns false with neither flag set. isContainVideo is reset on each call, so it
         * reflects the last URI checked.
         */
        private boolean isImageFile(Uri uri) {
            boolean returnVlaue = false;
            isContainVideo = false;

            // URIs with this fixed provider prefix are accepted without a query.
            if (uri.toString().startsWith("content://gmail")) {
                return true;
            }
            // matches needs the whole name to fit: "photo.JPG" and "photo.jpg" pass, but mixed
            // case such as "photo.Jpg" does not, because only all-lower and all-upper extensions
            // are listed.
            String re = ".*\\.(png|jpg|bmp|gif|jpeg|wbmp|PNG|JPG|GIF|BMP|JPEG|WBMP)";
            Cursor returnCursor = null;

            try {
                returnCursor = mActivity.getContentResolver()
                        .query(uri, null, null, null, null);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            if (returnCursor != null && returnCursor.getCount() > 0) {
                returnCursor.moveToFirst();
                int nameIndex = returnCursor
                        .getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int mimeTypeIndex = returnCursor
                        .getColumnIndex("mime_type");
                try {
                    String fileName = null;
                    String mimeType = null;

                    if (nameIndex != -1) {
                        fileName = returnCursor.getString(nameIndex);
                    }
                    if (mimeTypeIndex != -1) {
                        mimeType = returnCursor.getString(mimeTypeIndex);
                    }

                    if ((fileName != null && fileName.matches(re))
                            || (mimeType != null && mimeType
                                    .startsWith("image/"))) {
                        returnVlaue = true;
                    } else if ((fileName != null
                            && URLConnection.guessContentTypeFromName(fileName) != null
                            && URLConnection.guessContentTypeFromName(fileName)
                                    .startsWith("video/"))
                            || (mimeType != null && mimeType
                                    .startsWith("video/"))) {
                        isContainVideo = true;
                    }
                } catch (IllegalStateException e) {
                    Logger.e(TAG, "isImageFile", e);
                }
            } else if (returnCursor != null && returnCursor.getCount() == 0) {
                fileDoesNoteExist = true;
            }

            if (returnCursor != null) {
                returnCursor.close();
            }

            return returnVlaue;
        }

        /**
         * Copies one source image into the Session and records the outcome in uriMap under the
         * source URI, even when the copy failed or the URI was null, so onPostExecute can tell a
         * failed copy (null attachment) from a URI that was never offered (no entry). The alt text
         * falls back to the provider's display name and then to the URI path. Returns true only
         * when the Session returned an attachment URI.
         */
        private boolean addImage(Uri uri, String mimeType, String altText) {
            Uri attachmentUri = null;
            Bundle bundle = null;
            int orientation = 0;

            boolean isImageAdded = false;
            // A null MIME type is replaced with "image/jpeg", the same default insertImage uses.
            if (mimeType == null) {
                mimeType = "image/jpeg";
            }
            if (uri != null) {
                bundle = ImageUtil.lookupImageInfo(uri);
                orientation = bundle.getInt(ImageUtil.KEY_ORIENTATION, 0);

                String s = altText;
                if (s == null) {
                    s = bundle.getString(ImageUtil.KEY_DISPLAYNAME,
                            uri.getPath());
                }
                try {
                    attachmentUri = mFragmentAction.getSession().addFile(uri, s,
                            mimeType, orientation);
                    if(attachmentUri != null) {
                        isImageAdded = true;
                    }
                } catch (Session.SessionException se) {
                    Logger.e(TAG, "insertImage()", se);
                }
            }
            Vector v = new Vector();
            v.setOrientation(orientation);
            v.setAttachmentUri(attachmentUri);
            uriMap.put(uri, v);
            Logger.d(TAG, "addImage() from " + uri + " to " + attachmentUri);
            return isImageAdded;
        }

        /**
         * Plain holder for what addImage learned about one source URI: the Session attachment URI
         * and the rotation to draw it with.
         */
        private class Vector {
            private int orientation;
            private Uri attachmentUri;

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

    /**
     * Warms the shared bitmap cache with the images of a saved memo so the editor can draw them
     * without decoding on the UI thread. Images are visited from last to first, and only those not
     * yet cached are decoded; if any was added, onPostExecute redraws the editor.
     */
    public class ImageCacheLoaderTask extends AsyncTask<Void, Integer, Void> {
        boolean invalidate = false;
        int id;
        Activity mActivity;

        public ImageCacheLoaderTask(int id, Activity activity) {
            this.id = id;
            mActivity = activity;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String content = null;
            try {
                // A failed content lookup is only logged, leaving content null so nothing is
                // loaded.
                content = MemoDataHandler.getContent(mActivity, id);
            } catch (MemoDataHandler.MemoDataHandlerException e) {
                Logger.d(TAG, "getImageUris", e);
            }
            if (content != null) {
                // preload the memo's images into the memory cache
                ArrayList<Uri> imageList = ImageUtil.getImageUriList(content);
                for (int i = imageList.size() - 1; i >= 0; i--) {
                    Uri uri = imageList.get(i);
                    if (HtmlImageSpan.mMemoryCache != null) {
                        Bitmap bitmap = HtmlImageSpan.mMemoryCache.get(uri);
                        if (bitmap == null) {
                            Bitmap decoded = getDrawableFromLocalUri(uri);
                            if (decoded != null) {
                                HtmlImageSpan.mMemoryCache.put(uri, decoded);
                                invalidate = true;
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (invalidate) {
                mEditor.invalidate();
                invalidate = false;
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Reads the image's orientation, asks ImageUtil for the width as displayed in that
     * orientation, and decodes the image scaled down to HtmlImageSpan.MAX_WIDTH. An IOException is
     * logged and gives null, which callers treat as a broken image. Both background tasks call it
     * off the UI thread.
     */
    private Bitmap getDrawableFromLocalUri(Uri mContentUri) {
        Logger.d(TAG, "getDrawableFromLocalUri() uri: " + mContentUri);
        Bitmap bm = null;
        try {
            Bundle bundle = ImageUtil.lookupImageInfo(mContentUri);
            int orientation = bundle.getInt(ImageUtil.KEY_ORIENTATION, 0);

            int imageWidth = ImageUtil.getActualImageWidth(getActivity(),
                    mContentUri, orientation);
            bm = ImageUtil.decodeImageScaledIf(getActivity(), mContentUri,
                    imageWidth, orientation, HtmlImageSpan.MAX_WIDTH);
        } catch (IOException ioe) {
            Logger.e(TAG, "Failed to loaded content " + mContentUri, ioe);
        }
        return bm;
    }

    /**
     * A null bundle is ignored. The during-call flag and category are applied even before the view
     * exists, but the rest needs the views and returns early without them. It loads title and
     * content from the Session, sets links in view mode, builds the during-call title, and shows
     * the voice panel when the memo has a recording or the panel was visible before recreation.
     */
    public void resetFragment(Bundle args) {
        Logger.d(TAG, "resetFragment()" + args);
        if (args == null) {
            Logger.d(TAG, "args bundle is null");
            return;
        }

        mIsDuringCall = args.getBoolean(KEY_DURINGCALL, false);
        String categoryUUID = args.getString(KEY_CATEGORY_UUID);
        if (categoryUUID != null) {
            mFragmentAction.getSession().setCategoryUUID(categoryUUID);
        }

        if (getView() == null) {
            Logger.d(TAG, "this fragment is net yet attached on");
            return;
        }
        Logger.d(TAG, "resetFragmentUI()" + mFragmentAction);
        final Session ss = mFragmentAction.getSession();
        // The arguments can only raise edit mode; a fragment already in edit mode stays there.
        if (!mIsEditMode) {
            mIsEditMode = args.getBoolean(KEY_EDITMODE);
        }
        mMemoId = ss.getId();
        if (mMemoId != -1) {
            ImageCacheLoaderTask imageCacheTask = new ImageCacheLoaderTask(
                    (int) mMemoId, getActivity());
            imageCacheTask.execute();
        }

        if (mIsEditMode && mIsDuringCall) {
            String titlePrefix = args.getString(KEY_TITLEPREFIX);
            String phoneNumber = args.getString(KEY_PHONENUMBER);
            long currentTimeMillis = System.currentTimeMillis();
            // Only a non-null prefix gets the date: prefix "Call" and a date shown as "a/b/c" give
            // "Call_a_b_c" because slashes are replaced by underscores; a null prefix gives an
            // empty title.
            ss.setTitle(titlePrefix == null ? "" : titlePrefix + "_"
                    + Utils.getDateFormat(currentTimeMillis).replace("/", "_"));
            ss.setPhoneNumer(phoneNumber);
            new Thread() {
                @Override
                public void run() {
                    // The category is looked up only when the Session's category UUID is exactly
                    // the empty string.
                    if ("".equals(ss.getCategoryUUID())) {
                        setName("lookup category UUID for during call");
                        ss.setCategoryUUID(Utils
                                .findCategoryUUIDofDuringCall(getActivity()));
                    }
                }
            }.run();
        }
        // update view using session instance
        mTitle.setText(ss.getTitle());
        // Content comes from the Session only when no HTML snapshot exists; with a snapshot,
        // onResume sets the editor from it instead, which keeps unsaved edits.
        if (!ss.getContent().isEmpty() && mStrHtml == null) {
            mEditor.setHtml(mMemoId, ss.getContent());
            if (!mIsEditMode) {
                mEditor.setLinks();
            }
        }
        // Phones hide the title field in view mode because the action bar shows the title; a memo
        // with a recording gets the panel and a disabled voice button.
        if (!mIsEditMode) {
            if (!Utils.isTablet()) {
                mTitle.setVisibility(View.GONE);
            }

            checkVoiceRecord();

            if (mIsMemohasVoicedata) {
                setRecordingPlay();
                mIsVoiceButtonEnable = false;
            }
        } else if (mIsVoiceLayoutVisible) {
            mStubInflate = false;
            setRecordingPlay();
        }
        mEditor.setCurrentMemoId(ss);
    }

    /**
     * The first visible character is saved before the new configuration lays out the text, and the
     * one-shot layout listener scrolls back to it afterwards. Open category and picture popups are
     * closed and reopened so they fit the new screen, with the keyboard hidden, and font sizes,
     * toolbar and margins are reapplied from the new resources.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                mOnGLobalLayoutListener);
        saveScrollViewPosition();
        super.onConfigurationChanged(newConfig);
        try {
            if (dialog != null && dialog.getDialog() != null
                    && dialog.getDialog().isShowing()) {
                dialog.dismiss();
                showCategoryChooseDialog();
                if (keypadHandler != null) {
                    keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
                }
            }
        } catch (IllegalStateException e) {
            Logger.e(TAG, "onConfigurationChanged", e);
        }
        try {
            if (mAddPictureDialog != null && mAddPictureDialog.isShowing()) {
                mAddPictureDialog.dismiss();
                showAddPictureDialog();
                keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
            }
        } catch (IllegalStateException e) {
            Logger.e(TAG, "onConfigurationChanged", e);
        }

        if (mTitle != null) {
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity()
                    .getResources().getDimension(R.dimen.title_font_size));
        }

        if (mEditor != null) {
            mEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity()
                    .getResources().getDimension(R.dimen.edit_font_size));
        }
        if (Utils.isTablet()) {
            if (Utils.isTvDpiDevice()) {
                updateLayoutForMillet();
            }
            if (mIsEditMode) {
                mScrollView.smoothScrollTo(0, 0);
            }

        }

        initToolbar();
        updateMarginLayout();

    }

    @Override
    public void onStart() {
        super.onStart();
        // The quick-connect manager is created again on every start because onStop drops it.
        initSConnect(getActivity());
        if (null != mBezelManager) {
            mBezelManager.registerListener(mListener);
        }
        if (mIsVoiceLayoutVisible && null != mVoiceView
                && mVoiceView.getState() == VoiceViewLayout.State.STATE_STOP
                && getContext().checkSelfPermission(Utils.EDIT_VOICE_BTN_PERMISSION_AUDIO[0]) == PackageManager.PERMISSION_DENIED) {
            /*
             * If permission check is denied during onPause() state, the VoiceLayout becomes invisible whenever coming to front.
             * Do not allow voice layout invisible when voice is in recording or playing state.
             */
            setVoiceLayoutInvisible();
        }
    }

    /**
     * The listener is removed and the manager dropped so initSConnect can create them afresh in
     * onStart; the drag listener is paused as well.
     */
    @Override
    public void onStop() {
        if (Utils.HAVE_SLOOKBEZELINTERACTION_API) {
            if (null != mBezelManager) {
                mBezelManager.unregisterListener(mListener);
            }
            mBezelManager = null;
        }
        if (dragListener != null) {
            dragListener.onPause();
        }
        super.onStop();
    }

    /**
     * Restores the HTML snapshot only between onCreate and the first onPause, then applies a
     * deferred image deletion, reopens a permission dialog closed in onPause, and decides on the
     * keyboard: hidden while any dialog is up, shown in edit mode when none is up and the resume
     * was not caused by an activity result.
     */
    @Override
    public void onResume() {
        if (isRecreated && mStrHtml != null) {

            // memoId is -1 here unless this instance has already saved or deleted a memo.
            mEditor.setHtml(memoId, mStrHtml);
            mEditor.setSelection(mEditor.getText().length());

            if (!mIsEditMode) {
                mEditor.setLinks();
            }
        }

        if (mIsDeleteImageAfterRestore) {
            mEditor.deleteImage(mDeleteImageUri);
            mIsDeleteImageAfterRestore = false;
        }
        if (mPermissionDialogWrapper != null) {
            mPermissionDialogWrapper = Utils.showGoToPermissionDialog(
                    getActivity(), mPermissionDialogWrapper.request,
                    mPermissionDialogWrapper.permissions);
        }
        // If the microphone permission was revoked while away, the voice flag is cleared in edit
        // mode so the panel is not treated as open.
        if (getContext().checkSelfPermission(
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            if (mIsVoiceLayoutVisible && mIsEditMode) {
                mIsVoiceLayoutVisible = false;
            }
        }
        mIsFirstTime = false;
        super.onResume();

        // The voice notification is removed when coming back, unless the keyguard still restricts
        // input.
        if (null != mVoiceView && mVoiceView.isNotificationStart()) {
            KeyguardManager myKeyManager = (KeyguardManager) getActivity()
                    .getSystemService(Context.KEYGUARD_SERVICE);
            if (myKeyManager != null
                    && !myKeyManager.inKeyguardRestrictedInputMode()) {
                mVoiceView.hideNotification();
                hideNotification();
            }
        }
        updateMarginLayout();
        registerScreenOnOffReceiver(true);
        updateVoiceButtonState();
        Utils.refreshToast(getActivity());
        if ((dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing())
                || (mAddPictureDialog != null && mAddPictureDialog.isShowing()
                || (mVoiceView != null && mVoiceView.getIsDeleteDialogShowing()))) {
            keypadHandler.sendEmptyMessageDelayed(HIDE_KEYBOARD, DELAY_COMMON);
        }
        if (mIsEditMode && !mIsFromOnActivityResult &&
                (mAddPictureDialog == null || !mAddPictureDialog.isShowing()) &&
                (dialog == null || !dialog.getDialog().isShowing()) &&
                (mCancelDialog == null || !mCancelDialog.isShowing()) &&
                (mVoiceView == null || !mVoiceView.getIsDeleteDialogShowing())) {

            keypadHandler.sendEmptyMessageDelayed(SHOW_KEYBOARD, DELAY_COMMON);
        }
        mIsFromOnActivityResult = false;
        // UPSM mode 1 does not allow inserting pictures, so an open picture popup is closed.
        if (mAddPictureDialog != null && mAddPictureDialog.isShowing() && Utils.isUPSM() == 1) {
            mAddPictureDialog.dismiss();
        }
        if (dialog != null && dialog.mCategoryNamingDialog != null
                && dialog.mCategoryNamingDialog.isShowing()) {
            isCategoryNamingDialogShowing = true;
        } else {
            isCategoryNamingDialogShowing = false;
        }
        // Reopens the category dialog that onPause closed; the keyboard is shown only if its
        // naming dialog was in use.
        if (isDialogShowing) {
            showCategoryChooseDialog();
            if (!isCategoryNamingDialogShowing) {
                keypadHandler.sendEmptyMessageDelayed(HIDE_KEYBOARD, DELAY_COMMON);
            } else {
                keypadHandler.sendEmptyMessageDelayed(SHOW_KEYBOARD, DELAY_COMMON);
            }
            isDialogShowing = false;
        }

    }

    /**
     * Hides the keyboard, keeps a permission dialog for onResume to reopen only if it is showing,
     * and snapshots the editor HTML into mStrHtml. Active voice work is stopped in picker mode;
     * otherwise the notification service is bound and, for paused states, a notification shown, so
     * recording or playback can go on in the background.
     */
    @Override
    public void onPause() {
        isRecreated = false;
        keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
        if (mPermissionDialogWrapper != null
                && mPermissionDialogWrapper.dialog.isShowing()) {
            mPermissionDialogWrapper.dialog.dismiss();
        } else {
            mPermissionDialogWrapper = null;
        }

        mEditor.unregisterClipboard();
        // This snapshot is what onResume and resetFragment rely on to keep unsaved edits across
        // recreation.
        mStrHtml = mEditor.getHtml().toString();
        if (mVoiceView != null) {
            if (!getActivity().isFinishing()
                    && mVoiceView.getState() != VoiceViewLayout.State.STATE_STOP) {
                if (getUiPickerMode()) {
                    if (mVoiceView.getState() == VoiceViewLayout.State.STATE_RECORD) {
                        mVoiceView.showToast(R.string.voice_recorded);
                        mVoiceView.handleRecordingStop();
                    } else {
                        mVoiceView.handleStopPlaying();
                    }
                    mVoiceView.removeDialogIfshowing();
                } else {
                    // In the play-stop state nothing runs in the background, so the notification
                    // is hidden instead.
                    if (mVoiceView.getState() != VoiceViewLayout.State.STATE_PLAY_STOP) {
                        startService();
                        MemoApp.setShowNotificationEnabled(true);

                        if (mVoiceView.getState() == VoiceViewLayout.State.STATE_PLAY_PAUSE
                                || mVoiceView.getState() == VoiceViewLayout.State.STATE_RECORD_PAUSE) {
                            mVoiceView.showVoiceNotification(true);
                        }
                    } else {
                        if (null != mVoiceView) {
                            hideNotification();
                        }
                    }
                }
            } else if (mVoiceView != null && mVoiceView.isNotificationStart()) {
                hideNotification();
            }
        }
        // The category dialog is closed here and reopened by onResume through isDialogShowing.
        if (dialog != null && dialog.getDialog() != null
                && dialog.getDialog().isShowing()) {
            dialog.dismiss();
            isDialogShowing = true;
        }
        if (dialog != null && dialog.mCategoryNamingDialog != null
                && dialog.mCategoryNamingDialog.isShowing()) {
            isCategoryNamingDialogShowing = true;
        }
        super.onPause();
    }

    /**
     * Releases the service binding, quick-connect listener, receivers and voice panel, then saves
     * the memo when MemoApp says a new memo is being created and closing is still pending, or when
     * an edited Session is dirty and is not being discarded. clearObjects runs after
     * super.onDestroy.
     */
    @Override
    public void onDestroy() {

        mStrHtml = null;
        if (null != mConnection) {
            try {
                getActivity().unbindService(mConnection);
                mConnection = null;
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "onDestroy", e);
            }
        }
        if (Utils.HAVE_SLOOKBEZELINTERACTION_API) {
            if (null != mBezelManager) {
                mBezelManager.unregisterListener(mListener);
                mBezelManager = null;
                mListener = null;
            }
        }
        registerThemeChangeReceiver(false);

        registerUPSMChangeReceiver(false);

        VRUtils.isRecording = false;
        if (null != mVoiceRecorderProxy) {
            mVoiceRecorderProxy = null;
        }
        if (null != mVoiceView) {
            mVoiceView.releaseMediasession();
            mVoiceView.cleanUp();
        }
        if (mEditor != null) {
            if (RichEditor.mIsClipboardRegistered) {
                mEditor.unregisterClipboard();
            }
            if (MemoApp.isCreateMemo()) {
                if (mIsSavingThenClose) {
                    cancelOrSave();
                }
                MemoApp.setIsCreateMemo(false);
            } else if (mFragmentAction != null
                    && mFragmentAction.getSession() != null
                    && mFragmentAction.getSession().isDirty() && mIsEditMode && !isDiscardingMemo) {
                cancelOrSave();
            }
            mEditor.removeDoubleTapListener();
        }
        registerScreenOnOffReceiver(false);
        dragListener = null;
        super.onDestroy();
        clearObjects();
    }

    /**
     * Runs once after the next layout pass; restoreScrollViewPosition removes it so later layouts
     * do not scroll again.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mOnGLobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            restoreScrollViewPosition();
        }
    };

    /**
     * Drops view and dialog references so the retained fragment does not hold on to the destroyed
     * view tree.
     */
    private void clearObjects() {
        Logger.d(TAG, " clearObjects()");
        if (mVoiceButton != null) {
            mVoiceButton = null;
        }
        if (mInsertButton != null) {
            mInsertButton = null;
        }
        if (mShadowImage != null) {
            mShadowImage = null;
        }
        if (mCancelDialog != null) {
            mCancelDialog = null;
        }
        if (dialog != null) {
            dialog = null;
        }
        if (mVoiceDeleteLayout != null) {
            mVoiceDeleteLayout = null;
        }
        if (mMainLayout != null) {
            mMainLayout = null;
        }

    }

    // Registers or unregisters the screen on/off receiver.
    private void registerScreenOnOffReceiver(boolean doRegister) {
        // Registering first unregisters the receiver, so repeated onResume calls never leave two
        // registrations; the IllegalArgumentException on the first pass only means it was not
        // registered yet. Nothing is registered while the activity is finishing or destroyed.
        Logger.d("MemoContentFragment", "registerScreenOnOffReceiver() doRegister:"
                + doRegister);
        if (mScreenOnOffReceiver == null)
            mScreenOnOffReceiver = new ScreenReceiver();
        if (doRegister) {
            IntentFilter screenFilter = new IntentFilter(
                    Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);

            if (!(getActivity().isFinishing() || getActivity().isDestroyed())) {
                try {
                    getActivity().unregisterReceiver(mScreenOnOffReceiver);
                } catch (IllegalArgumentException e) {
                    Logger.d("MemoContentFragment", "registerScreenOnOffReceiver() not yet registered");
                }
                getActivity().registerReceiver(mScreenOnOffReceiver,
                        screenFilter);
            }

        } else if (mScreenOnOffReceiver != null) {
            try {
                getActivity().unregisterReceiver(mScreenOnOffReceiver);

            } catch (IllegalArgumentException e) {
                Logger.e("MemoContentFragment", "registerScreenOnOffReceiver():", e);
            }
        }
    }

    private int mFirstVisableCharacterOffset;

    /*
     * Method saves the scroll Position on configuration change.
     */
    private void saveScrollViewPosition() {
        // Without a text layout nothing is saved, and the previous offset is kept.
        if (mEditor.getLayout() != null) {
            int currentVisableLineOffset = mEditor.getLayout()
                    .getLineForVertical(mScrollView.getScrollY());
            mFirstVisableCharacterOffset = mEditor.getLayout().getLineStart(
                    currentVisableLineOffset);
        }
    }

    /*
     * method restores scroll position of scroll view.
     */
    private void restoreScrollViewPosition() {
        /* get pixel offset to set the scrollview at. */
        mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(
                mOnGLobalLayoutListener);
        // Converts the saved character back to its line in the new layout and scrolls to that
        // line's top pixel.
        int visableLineOffset = mEditor.getLayout().getLineForOffset(
                mFirstVisableCharacterOffset);
        int pixelOffset = mEditor.getLayout().getLineTop(visableLineOffset);
        mScrollView.scrollTo(0, pixelOffset);

    }

    /**
     * The button update is deferred 200 ms so it runs after the toolbar has been rebuilt.
     */
    public void updateVoiceButtonState() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateInsertButton();
            }
        }, DELAY_UPDATE);
    }

    /**
     * Drops any earlier binding, then binds KillVoiceNotificationService with auto-create; once
     * connected, the service is asked through its binder to start itself. The connection is kept
     * so onDestroy can unbind it.
     */
    private void startService() {
        if (null != mConnection) {
            try {
                getActivity().unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "startService", e);
            }
        }
        mConnection = new ServiceConnection() {

            public void onServiceDisconnected(ComponentName className) {
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                ((KillVoiceNotificationService.KillBinder) service).service
                        .startService(new Intent(getActivity(),
                                KillVoiceNotificationService.class));
            }
        };
        getActivity().bindService(
                new Intent(getActivity(), KillVoiceNotificationService.class),
                mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Hiding Notification while coming to foreground
     */
    private void hideNotification() {
        // The app-wide notification flag is turned off before the fixed voice notification id is
        // cancelled; the cancel happens only after setRecordingPlay has fetched the manager.
        MemoApp.setShowNotificationEnabled(false);
        if (null != mNotificationManager) {
            // voice notification id
            mNotificationManager.cancel(88150289);
        }
    }

    /**
     * Edit mode shows cancel and done, view mode shows delete, share and print, and a memo not yet
     * saved (id -1) never shows delete. initToolbar runs here so the action bar is rebuilt along
     * with the menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.memo_content, menu);
        mMenu = menu;
        initToolbar();
        menu.findItem(R.id.mitem_cancel).setVisible(mIsEditMode);
        menu.findItem(R.id.mitem_done).setVisible(mIsEditMode);
        menu.findItem(R.id.mitem_delete).setVisible(!mIsEditMode);
        menu.findItem(R.id.mitem_share_via).setVisible(!mIsEditMode);
        menu.findItem(R.id.mitem_print).setVisible(!mIsEditMode);

        if (mFragmentAction.getSession().getId() == -1) {
            menu.findItem(R.id.mitem_delete).setVisible(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.mitem_share_via).setEnabled(true);
        menu.findItem(R.id.mitem_print).setEnabled(true);

        // Print is hidden whenever Utils reports one of these restricted modes or UPSM mode 1.
        if (Utils.isKnoxMode()
                || Utils.IS_RUNNING_UNDER_KNOX
                || Utils.isUPSM() == 1) {
            menu.findItem(R.id.mitem_print).setVisible(false);

        }

    }

    public RichEditor getEditor() {
        return mEditor;
    }

    public EditText getEditorTitle() {
        return mTitle;
    }

    /**
     * Every item first clears the insert-options flag. The method returns false in all cases.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        mIsInsertOptionsShowing = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            try {
                getActivity().onBackPressed();
            } catch (IllegalStateException e) {
                Logger.e(TAG, "IllegalStateException :" + e);
            }
            break;
        case R.id.mitem_delete:
            keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
            mEditor.unregisterClipboard();
            // Deleting is refused only for widget launches in a pinned app that is the task root;
            // widget deletes also broadcast a widget update.
            if (!mIsFromWidget || (
                    (!Utils.isMemoPinned(getActivity())) || (!getActivity().isTaskRoot()))) {
                deletingCurrentContent();
                if (mIsFromWidget) {
                    sendUpdateAllWidgetBroadcastEvent();
                }
            } else {
                Toast.makeText(getActivity(), R.string.app_pinned_message,
                        Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.mitem_cancel:
            showDiscardDialog();
            break;
        case R.id.mitem_done:
            // A share-via launch in a pinned task-root app cannot be closed this way. Otherwise
            // the recording is saved, the memo saved and the fragment closed, and clearing
            // mIsSavingThenClose keeps onDetach and onDestroy from saving again.
            if (isFromShareVia && Utils.isMemoPinned(getActivity()) && getActivity()
                    .isTaskRoot()) {
                Toast.makeText(getActivity(), R.string.app_pinned_message,
                        Toast.LENGTH_SHORT).show();

            } else {
                if (mVoiceView != null && mCurrentVoiceInfo != null
                        && mCurrentVoiceInfo.mUri != null) {
                    mVoiceView.save();
                }
                keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
                mEditor.unregisterClipboard();
                saveCurrentContent(false);
                mIsSavingThenClose = false;
            }
            break;
        // Storage permission flow: the first denial sends a system request, and once
        // "storageCheckFirstTime" is set and no rationale is to be shown, the go-to-settings
        // dialog appears instead. Request code 2 is shared with the insert button, and
        // onRequestPermissionsResult answers a grant under code 2 by running onClick_btn_insert.
        case R.id.mitem_share_via:
            Utils.isFromshare = 1;
            if (getActivity().checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                if (pref.getBoolean("storageCheckFirstTime", false)
                        && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    mPermissionDialogWrapper = Utils
                            .showGoToPermissionDialog(
                                    getActivity(),
                                    2,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE });
                } else {
                    getActivity().requestPermissions(
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            2);
                }
                pref.edit().putBoolean("storageCheckFirstTime", true).commit();
            } else {
                startShare();
            }
            break;

        case R.id.mitem_print:
            // Utils.isFromshare records which action, share (1) or print (0), asked for storage
            // access.
            Utils.isFromshare = 0;
            if (getActivity().checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                if (pref.getBoolean("storageCheckFirstTime", false)
                        && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    mPermissionDialogWrapper = Utils
                            .showGoToPermissionDialog(
                                    getActivity(),
                                    2,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE });
                } else {
                    getActivity().requestPermissions(
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            2);
                }
                pref.edit().putBoolean("storageCheckFirstTime", true).commit();
            } else {
                startPrint();
            }
            break;

        }
        return false;
    }

    /**
     * Prints the memo identified by the Session id, cast to int.
     */
    public void startPrint() {

        AsyncPrintTask printTask = new AsyncPrintTask(getActivity(), true,
                1,
                mFragmentAction.getSession());
        printTask.execute((int) mFragmentAction.getSession().getId());

    }

    /**
     * Playback is stopped first in view mode. With low memory only a toast is shown; otherwise the
     * share payload is built like the quick-connect one and sent through a MemoShareTask on the
     * thread pool.
     */
    public void startShare() {
        if (!mIsEditMode && null != mVoiceView) {
            if (VoiceViewLayout.State.STATE_PLAY == mVoiceView.getState()) {
                mVoiceView.handleStopPlaying();
            }
        }
        if (Utils.checkLowMemory()) {
            Utils.showToast(getActivity(),
                    R.string.ss_unable_to_create_memo_not_enough_memory);
        } else {
            MemoShare m = new MemoShare(getActivity());
            m.setText(mEditor.getPlainText().toString());
            m.setHtmlText(HtmlUtil.toHtml(mEditor.getText()));
            m.setImageAttachmentList(getAttachmentList());
            if (mCurrentVoiceInfo != null) {
                m.setVoiceAttachment(mCurrentVoiceInfo.mUri);
            }
            m.setTitle(getActivity().getText(R.string.share_via).toString());
            m.setSubject(mTitle.getText().toString());

            MemoShare.MemoShareTask shareTask = m.new MemoShareTask(
                    getActivity(), -1);
            shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Copies the current title and HTML into the Session so isDirty reflects unsaved edits. An
     * unchanged memo is dropped and closed at once; a changed one gets a confirm dialog whose
     * discard button drops and closes it and marks it as discarding, while cancel or the back key
     * bring the keyboard back.
     */
    public void showDiscardDialog() {

        if (isFromShareVia && Utils.isMemoPinned(getActivity()) && getActivity().isTaskRoot()) {
            Toast.makeText(getActivity(), R.string.app_pinned_message,
                    Toast.LENGTH_SHORT).show();

        } else {
            keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
            String strContent = mEditor.getHtml().toString();
            Session ss = mFragmentAction.getSession();
            ss.setTitle(mTitle.getText().toString());
            ss.setContent(strContent);
            if (!ss.isDirty()) {
                keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
                mEditor.unregisterClipboard();
                cancelCurrentContent(false);
                mIsSavingThenClose = false;
            } else {
                Context mContext = getActivity();
                String title = mContext.getResources().getString(
                        R.string.discard);
                String delMsg = mContext.getResources().getString(
                        R.string.memo_will_discard);
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(title);
                builder.setMessage(delMsg);
                builder.setPositiveButton(R.string.discard_close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
                                mEditor.unregisterClipboard();
                                cancelCurrentContent(false);
                                mIsSavingThenClose = false;
                                isDiscardingMemo = true;
                            }
                        }).setNegativeButton(R.string.cancel_full,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialogInterface,
                                            int which) {
                                        keypadHandler.sendEmptyMessage(SHOW_KEYBOARD);
                                    }
                                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(
                                            DialogInterface dialogInterface,
                                            int keyCode, KeyEvent event) {
                                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                            keypadHandler.sendEmptyMessage(SHOW_KEYBOARD);
                                        }
                                        return false;
                                    }
                                });
                mCancelDialog = builder.create();
                mCancelDialog.show();
            }
        }
    }

    /**
     * Does nothing once the editor holds the maximum number of images; otherwise the keyboard is
     * hidden and the picture popup is opened unless the previous click was 500 ms or less ago.
     */
    private void onClick_btn_insert() {
        if (mEditor != null && mEditor.isImageMaximum()) {
            return;
        }
        keypadHandler.sendEmptyMessage(0);

        long currentClickTime = System.currentTimeMillis();
        if ((currentClickTime - lastInsertClick) > minCategoryClickDiff) {
            mIsInsertOptionsShowing = true;
            showAddPictureDialog();
        }
        lastInsertClick = currentClickTime;
    }

    /**
     * Hides the panel when it is open. Otherwise the microphone permission is requested, or after
     * an earlier permanent denial the settings dialog is shown; if permission is already granted
     * the panel opens after 100 ms, and after a fresh grant onRequestPermissionsResult opens it
     * under code 3.
     */
    private void onClick_btn_voice() {
        if (mIsVoiceLayoutVisible) {
            setVoiceLayoutInvisible();
            keypadHandler.sendEmptyMessageDelayed(SHOW_KEYBOARD, DELAY_COMMON);
        } else {
            // In conditions permission on voice is blocked with "do not allow next time" option
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = pref.edit();
            if (getContext().checkSelfPermission(
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                if(pref.getBoolean("voiceInsertAudioFirstTime", false)) {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                        mPermissionDialogWrapper = Utils
                                .showGoToPermissionDialog(
                                        getActivity(),
                                        3,
                                        Utils.EDIT_VOICE_BTN_PERMISSION_AUDIO);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                            3);
                    }
                } else {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                            3);
                }
                editor.putBoolean("voiceInsertAudioFirstTime", true);
                editor.commit();
            }
            if (getContext().checkSelfPermission(
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRecordingPlay();
                    }
                }, 100);

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Only the first result is checked; code 14 is passed on to the drag listener so it can
        // finish a drop that was waiting for permission.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
            case 2: // storage
                onClick_btn_insert();
                break;
            case 3: // record audio
                setRecordingPlay();
                break;
            case 14: // drag and drop image
                if (dragListener != null) {
                    dragListener.onRequestPermissionsResult(requestCode,
                            permissions, grantResults);
                }
                break;
            }
        }
    }

    /**
     * Forwards a record request to the panel's record button handler when the panel exists.
     */
    public void startRecording() {
        if (null != mVoiceView) {
            mVoiceView.handle_record_buttton();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_category:
            keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
            mEditor.unregisterClipboard();
            // Category clicks use the same 500 ms debounce, with lastCategoryClick updated even
            // when a click is ignored.
            long currentClickTime = System.currentTimeMillis();
            if ((currentClickTime - lastCategoryClick) > minCategoryClickDiff) {
                showCategoryChooseDialog();
            }
            lastCategoryClick = currentClickTime;
            break;

        case R.id.btn_insert:
            // Same storage permission flow as in the options menu, but the settings dialog uses
            // Utils.EDIT_INSERT_BTN_PERMISSION and a grant leads to onClick_btn_insert.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = pref.edit();
            if (getContext().checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                if(pref.getBoolean("storageCheckFirstTime", false)) {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        mPermissionDialogWrapper = Utils
                                .showGoToPermissionDialog(
                                        getActivity(),
                                        2,
                                        Utils.EDIT_INSERT_BTN_PERMISSION);
                    } else {
                        requestPermissions(
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                2);
                    }
                } else {
                    requestPermissions(
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        2);
                }
                editor.putBoolean("storageCheckFirstTime", true);
                editor.commit();
            }

            else {
                onClick_btn_insert();
            }
            break;

        case R.id.btn_voice:
            onClick_btn_voice();
            break;

        default:

            Logger.d(TAG, "onClick() unknown: " + view);
            Toast.makeText(getActivity(), "not implemeted yet",
                    Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Current category dialog; onPause, onResume, onConfigurationChanged and onSaveInstanceState
     * check it to close and reopen it.
     */
    CategoryChooserDialog dialog;

    /**
     * After 250 ms, and only while attached, a new CategoryChooserDialog is made unless one is
     * already showing.
     */
    private void showCategoryChooseDialog() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    if ((dialog == null || dialog.getDialog() == null || !dialog
                            .getDialog().isShowing())) {
                        dialog = new CategoryChooserDialog(getActivity());
                    }
                }
            }

        }, 250);

    }

    /**
     * Inflates the voice stub once per view tree and sets the delete row's visibility by mode,
     * hiding it with INVISIBLE on tablets (keeping its space) and with GONE on phones. The first
     * call builds the panel from the memo's recording or as a new recording and flips its
     * visibility; later calls hide it when no recorder exists, or rebind it and show it. A
     * NullPointerException is only logged.
     */
    private void setRecordingPlay() {
        try {
            if (!mStubInflate) {
                mMainLayout = (FrameLayout) mVoiceMainLayoutStub.inflate();
                mStubInflate = true;
                mVoiceDeleteLayout = (LinearLayout) v
                        .findViewById(R.id.edit_voice_delete_layout);
                if (Utils.isTablet()) {
                    mVoiceDeleteLayout
                            .setVisibility(!mIsEditMode ? View.INVISIBLE
                                    : View.VISIBLE);
                } else {
                    mVoiceDeleteLayout
                            .setVisibility(mIsEditMode ? View.VISIBLE
                                    : View.GONE);

                }
            }
            mNotificationManager = (NotificationManager) getActivity()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            if (mVoiceView == null) {
                checkVoiceRecord();
                if (mIsMemohasVoicedata && mCurrentVoiceInfo != null) {
                    makeVoiceControlLayout(mCurrentVoiceInfo);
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
            } else {
                if (mMainLayout.getVisibility() == View.VISIBLE && mVoiceRecorderProxy == null) {
                    mMainLayout.setVisibility(View.GONE);
                    mIsVoiceLayoutVisible = false;
                } else if (mVoiceRecorderProxy != null) {
                    checkVoiceRecord();
                    makeVoiceControlLayout(mCurrentVoiceInfo);
                    mMainLayout.setVisibility(View.VISIBLE);
                    mIsVoiceLayoutVisible = true;
                }
            }
            mVoiceView.registerMediaSession();
        } catch (NullPointerException e) {
            Logger.d(TAG, "setRecordingPlay" + e);
        }
    }

    /**
     * Inflates the stub first if needed so mMainLayout exists before its visibility is read.
     */
    private void setVoiceLayoutInvisible() {
        if (!mStubInflate) {
            mMainLayout = (FrameLayout) mVoiceMainLayoutStub.inflate();
            mStubInflate = true;
        }
        if (mMainLayout.getVisibility() == View.VISIBLE) {
            mMainLayout.setVisibility(View.GONE);
            mIsVoiceLayoutVisible = false;
        }
    }

    /**
     * Builds a panel for a new recording; the true argument is what separates this constructor
     * call from the playback one in makeVoiceControlLayout.
     */
    private void makeNewVoiceControl() {
        mVoiceView = new VoiceViewLayout(getActivity(), mVoiceRecorderProxy,
                mCurrentVoiceInfo, mMainLayout, true, mMessageHandler,
                mNotificationManager);

    }

    /**
     * A new panel is built for an existing recording or an empty one; an existing panel is instead
     * rebound to the current recorder, voice info and container and given this fragment's message
     * handler.
     */
    private void makeVoiceControlLayout(VoiceInfo currentVoiceInfo) {

        if (mVoiceView == null) {
            if (mIsMemohasVoicedata && mCurrentVoiceInfo != null) {
                mVoiceView = new VoiceViewLayout(getActivity(),
                        mVoiceRecorderProxy, mCurrentVoiceInfo, mMainLayout,
                        false, true, mMessageHandler, mNotificationManager);
            } else {
                mVoiceView = new VoiceViewLayout(getActivity(),
                        mVoiceRecorderProxy, mCurrentVoiceInfo, mMainLayout,
                        false, mMessageHandler, mNotificationManager);
            }
        } else {
            mVoiceView.setDioVoiceViewStatus(getActivity(),
                    mVoiceRecorderProxy, mCurrentVoiceInfo, mMainLayout);
            mVoiceView.setContentHandler(mMessageHandler);
        }
    }

    /**
     * Builds the voice URI from MemoContract.BASE_URI_FILE and the Session's voice file UUID,
     * keeping a known duration when it is above zero. Without a UUID the memo is marked as having
     * no recording, and an empty VoiceInfo is created only when none exists yet.
     */
    private void checkVoiceRecord() {
        Session ss = mFragmentAction.getSession();
        String mVoiceId = ss.getVrFileUUID();
        if (mVoiceId != null && !TextUtils.isEmpty(mVoiceId)) {
            Uri uri = Uri.withAppendedPath(MemoContract.BASE_URI_FILE, mVoiceId);
            if (mCurrentVoiceInfo != null && mCurrentVoiceInfo.mTotalTime > 0) {
                mCurrentVoiceInfo = new VoiceInfo(uri, mCurrentVoiceInfo.mTotalTime);
            } else {
                mCurrentVoiceInfo = new VoiceInfo(uri);
            }
            mIsMemohasVoicedata = true;
        } else {
            mIsMemohasVoicedata = false;
            if (mIsMemohasVoicedata == false && mCurrentVoiceInfo == null) {
                mCurrentVoiceInfo = new VoiceInfo();
            }
        }
    }

    @Override
    public void onClick(ClickableSpanType span) {
        // Only image spans react to clicks here; the caret position is recorded before the viewer
        // opens.
        if (span instanceof HtmlImageSpan) {
            HtmlImageSpan imgSpan = (HtmlImageSpan) span;
            getSpanPosition();
            openImageView(imgSpan.getContentUri(), imgSpan.getOrientation());
        }
    }

    /**
     * Image spans occupy one U+FFFC object-replacement character, and a click can leave the caret
     * just after it; stepping back one points at the image itself, so a caret at 5 after an image
     * at 4 becomes 4.
     */
    void getSpanPosition() {
        if (mEditor != null) {
            mLastSpanClickPosition = mEditor.getSelectionStart();
            if (mLastSpanClickPosition > 0) {
                if (mEditor.getText().charAt(mLastSpanClickPosition - 1) == '\uFFFC')
                    mLastSpanClickPosition = mLastSpanClickPosition - 1;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    private PopupWindow fadePopup;

    /**
     * Shows a full-screen popup that does not take touches and dims the screen behind the picture
     * popup; with false, an existing dim popup is dismissed.
     */
    private void dimBackground(boolean isShowDim) {
        if (!isShowDim && fadePopup != null) {
            fadePopup.dismiss();
        } else {
            View layout = getActivity().getLayoutInflater().inflate(
                    R.layout.insert_image_popup_dim, null);
            fadePopup = new PopupWindow(layout, Utils.getScreenWidth(),
                    Utils.getScreenHeight(), false);
            fadePopup.setAnimationStyle(R.style.AnimationForDimPopupWindow);
            fadePopup.setTouchable(false);
            if (!getActivity().isFinishing()) {
                fadePopup.showAtLocation(layout, Gravity.NO_GRAVITY, 0, 0);
            }
        }
    }

    /**
     * Runs only in edit mode with the insert flag set and a live activity. With no gallery app a
     * toast is shown; with no camera app the gallery opens straight away and the popup closes;
     * otherwise both entries are wired. The dismiss listener removes the dim, clears the field and
     * sets the insert flag again so the popup can be reopened.
     */
    private void showAddPictureDialog() {
        if (!mIsEditMode || !mIsInsertOptionsShowing) {
            return;
        }
        if (getActivity().isFinishing()) {
            return;
        }
        if (mIsDialogConfigChange) {
            mIsDialogConfigChange = false;
        } else if (mAddPictureDialog == null || !mAddPictureDialog.isShowing()) {
            PackageManager packageManager = getActivity().getPackageManager();
            Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
            gallery.setType("image/*");
            Intent cameraIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);

            int sizeGallery = packageManager.queryIntentActivities(gallery, 0)
                    .size();
            if (sizeGallery <= 0) {
                Utils.showToast(getActivity(), R.string.drop_not_supported);
            } else {
                LinearLayout lv = (LinearLayout) getActivity()
                        .getLayoutInflater().inflate(
                                R.layout.insert_image_popup, null);
                dimBackground(true);
                mAddPictureDialog = new PopupWindow(lv, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                mAddPictureDialog.setFocusable(true);
                mAddPictureDialog
                        .setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                mAddPictureDialog.setBackgroundDrawable(new ColorDrawable(0));
                mAddPictureDialog
                        .setAnimationStyle(R.style.AnimationForPopupWindow);
                if (!getActivity().isFinishing()) {
                    mAddPictureDialog.showAtLocation(v.getRootView(),
                        Gravity.BOTTOM, 0, 0);
                }

                updateImagePopup();
                mAddPictureDialog
                        .setOnDismissListener(new PopupWindow.OnDismissListener() {
                            public void onDismiss() {
                                dimBackground(false);
                                mAddPictureDialog = null;
                                mIsInsertOptionsShowing = true;
                            }
                        });

                // Click handlers for the camera and gallery entries
                RelativeLayout rv_camera = (RelativeLayout) lv.findViewById(R.id.rl2);
                RelativeLayout rv_gallery = (RelativeLayout) lv.findViewById(R.id.rl);

                if (packageManager.queryIntentActivities(cameraIntent, 0)
                        .size() <= 0) {
                    openImagePicker();
                    mAddPictureDialog.dismiss();
                } else {
                    rv_gallery.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Pick an image from Gallery
                            openImagePicker();
                            mAddPictureDialog.dismiss();
                        }
                    });
                    rv_camera.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            openImageTaker();
                            mAddPictureDialog.dismiss();
                        }
                    });
                    mIsInsertOptionsShowing = false;
                }

            }

        }

    }

    /**
     * Resizes the dim popup to the current screen size while it is showing.
     */
    private void updateImagePopup() {
        if (fadePopup != null && fadePopup.isShowing()) {
            fadePopup.update(Utils.getScreenWidth(), Utils.getScreenHeight());
        }

    }

    public VoiceRecorderBase getVoiceRecorder() {
        return mVoiceRecorderProxy;
    }

    /**
     * Marks the resume as coming from an activity result so no keyboard pops up. Picker and camera
     * results start AddImagesTask; a camera result without data uses the temporary file URI and
     * asks the media scanner to index it, and a cancelled capture deletes that file. Viewer
     * results delete the image and may return a caret position.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mIsFromOnActivityResult = true;
        switch (requestCode) {
        case ACTIVITY_REQUEST_PICK_IMAGE:
        case ACTIVITY_REQUEST_TAKE_PHOTO:
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    // Videos picked here are refused before any copying starts.
                    if (uri != null && ImageUtil.isVideoUri(uri)) {
                        Toast.makeText(
                                getActivity(),
                                R.string.SS_VIDEO_FORMAT_NOT_SUPPORTED_ABB,
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                    mAddImagesTask = new AddImagesTask(getActivity(), uri,
                            data.getType(), data
                                    .getStringExtra(Intent.EXTRA_SUBJECT));
                    mAddImagesTask.execute();
                } else if (mTempImageUri != null) {
                    mAddImagesTask = new AddImagesTask(getActivity(), mTempImageUri,
                            "image/jpeg", mTempImageUri.getLastPathSegment());
                    mAddImagesTask.execute();
                    galleryAddPic(mTempImageUri);
                    mTempImageUri = null;
                } else {
                    Utils.showToast(getActivity(), R.string.failed_to_insert_image);
                }
            } else {
                if (mTempImageUri != null) {
                    File tempFile = new File(mTempImageUri.getPath());
                    if (tempFile.exists()) {
                        tempFile.delete();
                        Utils.sendMediaScanEvent(getActivity());
                    }
                    mTempImageUri = null;
                }
            }
            break;

        case ACTIVITY_REQUEST_VIEW_IMAGE:
            if (resultCode == Activity.RESULT_OK && data != null) {
                mDeleteImageUri = data.getData();
                // During recreation the deletion waits for onResume, because the restored HTML set
                // there would bring the image back.
                if (isRecreated) {
                    mIsDeleteImageAfterRestore = true;
                } else {
                    mEditor.deleteImage(mDeleteImageUri);
                }
                if (data.hasExtra(ImageViewFragment.KEY_CLICK_POS)) {
                    int pos = (Integer) data
                            .getExtra(ImageViewFragment.KEY_CLICK_POS);
                    if (pos > -1) {
                        // The returned position is clamped to the text length: 120 with an
                        // 80-character text becomes 80.
                        pos = Math.min(pos, mEditor.getText().length());
                        mEditor.setSelection(pos);
                    }
                }
            }
            break;
        default:
            throw new IllegalStateException("Unknown result: " + requestCode + "," + resultCode + "," + data);
        }
    }

    /**
     * Broadcasts a media-scanner request so the new photo shows in gallery apps.
     */
    private void galleryAddPic(Uri contentUri) {
        Intent mediaScanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * Returns false for a null attachment URI or a MIME type without "image"; otherwise the
     * editor's insertImage result is returned, with a null type treated as "image/jpeg".
     */
    private boolean insertImage(Uri attachmentUri, String mimeType,
            int orientation, String altText) {
        boolean result = false;
        if (attachmentUri == null) {
            result = false;
        } else {
            String mimetype = mimeType == null ? "image/jpeg" : mimeType;
            if (mimetype.contains(FILE_TYPE_IMAGE)) {
                result = mEditor.insertImage(attachmentUri, orientation, altText);
            }
        }
        return result;
    }

    /**
     * Asks for any image through ACTION_GET_CONTENT, showing a toast instead when no activity can
     * handle it.
     */
    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(MIMETYPE_IMAGE_ALL);
        intent.putExtra(IMAGE_PICKER_THEME, LIGHT_THEME);
        PackageManager packageManager = getActivity().getPackageManager();
        int size = packageManager.queryIntentActivities(intent, 0).size();
        if (size <= 0) {
            Utils.showToast(getActivity(), R.string.drop_not_supported);
        } else {
            startActivityForResult(intent, ACTIVITY_REQUEST_PICK_IMAGE);
        }
    }

    /**
     * Keeps a file URI of the target for onActivityResult (fallback source and deletion on cancel)
     * and gives the camera a content URI of the same file with write permission. If creating the
     * name fails, the camera is still started without an output location.
     */
    private void openImageTaker() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            File outFile = createImageFile();
            mTempImageUri = Uri.fromFile(outFile);
            Uri imageContentUri = Utils.getImageContentUri(getActivity(),
                    outFile);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageContentUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (IOException ioe) {
            Logger.e(TAG, "openImageTaker()", ioe);
        }
        PackageManager packageManager = getActivity().getPackageManager();
        int size = packageManager.queryIntentActivities(intent, 0).size();
        if (size <= 0) {
            Utils.showToast(getActivity(), R.string.drop_not_supported);
        } else {
            startActivityForResult(intent, ACTIVITY_REQUEST_TAKE_PHOTO);
        }
    }

    /**
     * Builds a path in the public DCIM/Camera directory named JPEG_ followed by a yyyyMMdd_HHmmss
     * timestamp, an underscore and ".jpg"; the file itself is not created here.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM
                        + "/Camera/");
        File imagefile =  new File(storageDir, imageFileName
                + ".jpg");
        return imagefile;
    }

    /**
     * Hides the keyboard, then opens the image viewer with the image URI, its orientation and the
     * last clicked position; the answer comes back under ACTIVITY_REQUEST_VIEW_IMAGE.
     */
    private void openImageView(Uri uri, int orientation) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        InputMethodManager im = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null && mEditor != null) {
            im.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
        }

        Intent intent = new Intent().setClass(activity,
                ImageViewActivity.class);
        intent.setData(uri);
        intent.putExtra(ImageViewFragment.KEY_ORIENTATION, orientation);
        intent.putExtra(ImageViewFragment.KEY_CLICK_POS, mLastSpanClickPosition);

        startActivityForResult(intent, ACTIVITY_REQUEST_VIEW_IMAGE);
    }

    /**
     * Drops the Session's edits; unless only switching to view mode, it also marks the close so
     * onBackPressed does not save, and asks the host to remove this fragment.
     */
    private void cancelCurrentContent(boolean changeToView) {
        Logger.d(TAG, "cancelCurrentContent()");
        Session ss = mFragmentAction.getSession();
        ss.cancelEditing();
        if (!changeToView) {
            mIsDiscardBackPressed = true;
            mFragmentAction.onFragmentSuicide(getTag());
        }
    }

    /**
     * Saves through cancelOrSave, then closes the fragment in the same way unless only switching
     * to view mode.
     */
    private void saveCurrentContent(boolean changeToView) {
        Logger.d(TAG, "saveCurrentContent()");
        cancelOrSave();
        if (!changeToView) {
            mIsDiscardBackPressed = true;
            mFragmentAction.onFragmentSuicide(getTag());
        }
    }

    /**
     * Copies title and HTML into the Session, using empty strings for a draft whose title or body
     * text is only whitespace. An unchanged draft is dropped with an "empty memo" toast; a dirty
     * Session is saved, list state is updated and widgets are notified; otherwise nothing happens.
     */
    private void cancelOrSave() {
        Session ss = mFragmentAction.getSession();
        if (mTitle != null) {
            String title = mTitle.getText().toString();
            if (ss.isDraft() && title.trim().length() == 0) {
                title = "";
            }
            ss.setTitle(title);
        }
        String content = mEditor.getHtml().toString();
        // Images count as text here: each is a U+FFFC character, which trim does not remove, so a
        // draft holding only an image keeps its HTML.
        if (ss.isDraft() && mEditor.getText().toString().trim().length() == 0) {
            content = "";
        }
        ss.setContent(content);

        if (ss.isDraft() && !ss.isDirty()) {
            Logger.d(TAG, "cancelOrSave() cancel: " + ss.getId());
            ss.cancelEditing();
            Utils.showToast(getActivity(), R.string.empty_memo);

        } else if (ss.isDirty()) {
            Logger.d(TAG, "cancelOrSave() save: " + ss.getId());
            try {
                // The returned id is kept for the widget broadcast, which is sent even when saving
                // threw.
                memoId = ss.saveMemo();

                Utils.mIsCategoryChanged = Utils.mIsMemoCategoryChanged;
                Utils.mCurCategoryID = ss.getCategoryUUID();
                Utils.isResetScrollPosition = true;
                Utils.refreshToast(getActivity());
                MemoApp.setIsInListMemo(true);
                if (!isDiscardingMemo) {
                    Utils.showToast(getActivity(), R.string.saved);
                }
                if (mIsDuringCall) {
                    savePreferencesForAllCategory();
                }
            } catch (Session.SessionException se) {
                Logger.e(TAG, "cancelOrSave()", se);
            }
            sendUpdateAllWidgetBroadcastEvent();
        } else {
            Logger.d(TAG, "cancelOrSave() does nothing");
        }
    }

    /**
     * Only memos with an id are deleted; in edit mode pending edits are saved first, then the memo
     * goes through deletingMemos, and for widget launches through deleteMemos too. The host is
     * told through message 0 with the id, and the fragment is closed in every case.
     */
    private void deletingCurrentContent() {
        Logger.d(TAG, "deletingCurrentContent()");
        Session ss = mFragmentAction.getSession();
        if (ss.getId() != -1) {
            memoId = ss.getId();

            try {
                if (mIsEditMode) {
                    ss.saveMemo();
                    Utils.SetIsFromDeleteMemo(true);
                }
                ArrayList<Integer> mIDsBeingDeleted = new ArrayList<Integer>();
                mIDsBeingDeleted.add((int) ss.getId());
                MemoDataHandler.deletingMemos(getActivity(), mIDsBeingDeleted);
                if(mIsFromWidget) {
                    MemoDataHandler.deleteMemos(getActivity(), mIDsBeingDeleted);
                }
            } catch (MemoDataHandler.MemoDataHandlerException e) {
                Logger.d(TAG, "deletingCurrentContent()", e);
            } catch (Session.SessionException se) {
                Logger.e(TAG, "deletingCurrentContent()", se);
            }
            mFragmentAction.sendMessage(0,
                    (int) ss.getId());
        }
        mFragmentAction.onFragmentSuicide(getTag());
    }

    /**
     * Copies the editor text and collects the content URI of each image span in span order; the
     * result feeds sharing and the emptiness check.
     */
    private ArrayList<Uri> getAttachmentList() {
        ArrayList<Uri> uriList = new ArrayList<Uri>();

        SpannableStringBuilder span = new SpannableStringBuilder(
                mEditor.getText());
        Object[] objArr = span.getSpans(0, span.length(), HtmlImageSpan.class);
        if (objArr == null) {
            return uriList;
        }
        for (Object obj : objArr) {
            if (obj instanceof HtmlImageSpan) {
                HtmlImageSpan sp = (HtmlImageSpan) obj;
                uriList.add(sp.getContentUri());
            }
        }
        return uriList;
    }

    /**
     * A recording counts as content, so a memo with only a voice file is not empty; the title
     * counts only when isPossibleTitle is true.
     */
    public boolean isMemoContentEmpty(boolean isPossibleTitle) {
        String mVoiceId = mFragmentAction.getSession().getVrFileUUID();
        boolean hasVoiceData;
        if (mVoiceId != null && !TextUtils.isEmpty(mVoiceId)) {
            hasVoiceData = true;
        } else {
            hasVoiceData = false;
        }

        if (isPossibleTitle) {
            return mEditor.getText().toString().trim().isEmpty()
                    && mTitle.getText().toString().trim().isEmpty()
                    && getAttachmentList().isEmpty() && !hasVoiceData;
        } else {
            return mEditor.getText().toString().trim().isEmpty()
                    && getAttachmentList().isEmpty() && !hasVoiceData;
        }
    }

    public void onBackPressed() {
        Logger.d(TAG, "onBackPressed()");
        // Same pinned share-via guard as done and discard.
        if (isFromShareVia && Utils.isMemoPinned(getActivity()) && getActivity().isTaskRoot()) {
            Toast.makeText(getActivity(), R.string.app_pinned_message,
                    Toast.LENGTH_SHORT).show();

        } else {
            mIsInsertOptionsShowing = false;
            // Voice resources are released through message 4039 unless this is a widget launch in
            // a pinned app.
            if (null != mVoiceView && (!Utils.isMemoPinned(getActivity()) || !mIsFromWidget)) {
                // release voice resources
                mMessageHandler.sendEmptyMessage(4039);
            }
            // Saving is skipped when done or discard has already closed the fragment, and in view
            // mode, where there are no edits.
            if (!mIsDiscardBackPressed) {
                if (mIsEditMode) {
                    if (mVoiceView != null && mCurrentVoiceInfo != null
                            && mCurrentVoiceInfo.mUri != null) {
                        mVoiceView.save();
                    }
                    keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
                    mEditor.unregisterClipboard();
                    cancelOrSave();
                }
            }
        }
    }

    /**
     * Entering edit mode re-enables the title with hints, puts the caret at the end of the body
     * and shows the voice delete row; the title becomes visible in both modes. Undo history
     * restarts at the caret, the drag listener is rebuilt, and the menu is refreshed 50 ms later
     * so its items follow the new mode.
     */
    public void onModeChanged(boolean isEditMode) {
        mIsEditMode = isEditMode;
        if (!Utils.isTablet()) {
            mShadowImage = (ImageView) getActivity().findViewById(
                    R.id.shadow_image);
        }
        if (isEditMode) {
            if (mShadowImage != null) {
                mShadowImage.setVisibility(View.INVISIBLE);
            }
            mEditor.setSelection(mEditor.getText().length());
            mTitle.setCursorVisible(true);
            mTitle.setFocusable(true);
            mTitle.setFocusableInTouchMode(true);
            mTitle.setEnabled(true);
            mTitle.setHint(getActivity().getResources().getString(
                    R.string.title_hint));
            mEditor.setHint(getActivity().getResources().getString(
                    R.string.editor_hint));
            if (mVoiceDeleteLayout != null) {
                mVoiceDeleteLayout.setVisibility(View.VISIBLE);
            }
        }
        mTitle.setVisibility(View.VISIBLE);
        if (mEditor != null) {
            mEditor.updateUndoData(0, mEditor.getSelectionStart());
        }
        initializeDragListener();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }
        }, 50);
    }

    /**
     * The flag is updated only when the button exists, so without a toolbar the stored state stays
     * unchanged.
     */
    private void enableDisableVoiceButton(boolean flag) {
        if (mVoiceButton != null) {
            mVoiceButton.setEnabled(flag);
            mIsVoiceButtonEnable = flag;
        }
    }

    /**
     * Pushes the current HTML and title into the Session without saving; onSaveInstanceState uses
     * it before state is written.
     */
    public void requestUpdateSession() {
        Session ss = mFragmentAction.getSession();
        // udpate view contents to session data
        ss.setContent(mEditor.getHtml().toString());
        ss.setTitle(mTitle.getText().toString());
    }

    /**
     * Reloads editor and title from the Session in the current mode, with links in view mode, and
     * also updates the action-bar title on phones in view mode. The voice button is enabled again
     * unless the memo has a recording, which reopens the panel.
     */
    public void UpdateEditor() {
        Session ss = mFragmentAction.getSession();
        mEditor.setEditMode(mIsEditMode);
        mEditor.setHtml(ss.getId(), ss.getContent());
        if (!mIsEditMode) {
            mEditor.setLinks();
        }
        if (tv != null && !mIsEditMode && !Utils.isTablet()) {
            tv.setText(ss.getTitle());
        }
        mTitle.setText(ss.getTitle());
        checkVoiceRecord();
        mIsVoiceButtonEnable = true;
        if (mIsMemohasVoicedata) {
            setRecordingPlay();
            mIsVoiceButtonEnable = false;
        }
    }

    /**
     * Enter or DPAD centre in view mode removes the links and detaches the editor's key listener;
     * returning false lets the key continue to other handlers.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            mEditor.removeLinks();
            mEditor.setOnKeyListener(null);
            break;

        }
        return false;
    }

    /**
     * Without a saved id every widget is asked to update, otherwise only those showing this memo.
     * Widget launches also get an OK result and a save broadcast carrying the memo id and widget
     * id.
     */
    public void sendUpdateAllWidgetBroadcastEvent() {
        Intent intent;
        if (memoId == -1) {
            intent = new Intent("com.samsung.android.widget.memo.UPDATE_ALL_WIDGET");
        } else {
            intent = new Intent("com.samsung.android.widget.memo.UPDATE_SELECTED_WIDGET");
            intent.putExtra("memo_id", memoId);
        }
        getActivity().sendBroadcast(intent);

        if (mIsFromWidget) {
            intent = new Intent("com.sec.android.widgetapp.MEMO_SAVE");
            intent.putExtra("memo_id", memoId);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetID);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Picker mode is read from MemoContentActivity and is false for any other host; onPause uses
     * it to stop voice work instead of moving it to the background.
     */
    private boolean getUiPickerMode() {
        boolean ispicker = false;
        if (getActivity() instanceof MemoContentActivity) {
            ispicker = ((MemoContentActivity) getActivity()).isUiPickerMode;
        }
        return ispicker;
    }

    /**
     * Any message shows the unsupported toast; the message content is ignored.
     */
    Handler mShowImageNotFoundHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Utils.showToast(getActivity(), R.string.drop_not_supported);
        };
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * The editor's clipboard hook is registered only when the editor gains focus, but any focus
     * loss, including the title's, unregisters it. Each change rebuilds the drag listener because
     * its target depends on which field has focus.
     */
    View.OnFocusChangeListener editTextFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (v instanceof RichEditor) {
                    mEditor.registerClipboard();
                }
            } else {
                mEditor.unregisterClipboard();
            }
            initializeDragListener();
        }

    };

    /**
     * Treats a press as a tap when it lasts under 400 ms and moves under 10 px on each axis: down
     * at (100,200) and up at (105,207) after 300 ms is a tap. A tap removes links in view mode; in
     * edit mode a tap below the editor sends the editor a synthetic ACTION_UP at its bottom-right
     * corner, placing the caret at the end. Returning false keeps normal scrolling.
     */
    private View.OnTouchListener onTouchViewListnerForScrollView = new View.OnTouchListener() {
        private final int MAX_CLICK_DURATION = 400;
        long startClickTime = 0;
        final int MAX_CLICK_DISTANCE = 10; // pixels

        float x1 = 0, y1 = 0;
        float x2 = 0, y2 = 0;
        float dx = 0, dy = 0;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startClickTime = Calendar.getInstance().getTimeInMillis();
                x1 = event.getX();
                y1 = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                long clickDuration = Calendar.getInstance().getTimeInMillis()
                        - startClickTime;
                x2 = event.getX();
                y2 = event.getY();
                dx = Math.abs(x2 - x1);
                dy = Math.abs(y2 - y1);

                if (clickDuration < MAX_CLICK_DURATION
                        && dx < MAX_CLICK_DISTANCE && dy < MAX_CLICK_DISTANCE) {
                    if (!mIsEditMode) {
                        mEditor.removeLinks();
                    } else {
                        // y2 is in scroll-view coordinates and is compared with the editor's
                        // bottom edge, so only taps in the empty area under the text qualify.
                        if (y2 > mEditor.getBottom()) {
                            long downTime = SystemClock.uptimeMillis();
                            long eventTime = SystemClock.uptimeMillis() + 100;
                            float x = mEditor.getX() + mEditor.getWidth();
                            float y = mEditor.getY() + mEditor.getHeight();

                            MotionEvent motionEvent = MotionEvent.obtain(
                                    downTime, eventTime,
                                    MotionEvent.ACTION_UP, x, y, 0);
                            mEditor.dispatchTouchEvent(motionEvent);
                        }
                    }

                }
                if (mShadowImage != null) {
                    mShadowImage.setVisibility(View.INVISIBLE);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The shadow shows only in view mode while the content is scrolled away from the
                // top, and it is hidden again at the top or on release.
                if (mShadowImage != null) {
                    if (mScrollView.getScrollY() == 0) {
                        mShadowImage.setVisibility(View.INVISIBLE);
                        break;
                    } else if (mScrollView.getScrollY() != 0 && !mIsEditMode) {
                        mShadowImage.setVisibility(View.VISIBLE);
                    }

                }
                break;

            default:
                break;
            }
            return false;
        }
    };
    private MemoDragListener dragListener;

    // register the receivers for Theme change broadcast
    private void registerThemeChangeReceiver(final boolean register) {
        // Creates and registers the theme receiver only once. On the theme-change action an active
        // recording is saved, and the first broadcast after registration saves the memo and
        // finishes the activity; a second one only flips the shared toggle back. Unregistering
        // also resets the toggle.
        if (register) {
            if (mThemeChangeReceiver == null) {
                mThemeChangeReceiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals(
                                SAMSUNG_THEME_CHANGE_BROADCAST_ACTION)) {
                            if (mVoiceView != null
                                    && mCurrentVoiceInfo != null
                                    && mCurrentVoiceInfo.mUri != null
                                    && mVoiceView.getState() == VoiceViewLayout.State.STATE_RECORD) {
                                mVoiceView.save();
                                mVoiceView.showToast(R.string.voice_recorded);
                            }
                            isthemechange = !isthemechange ? true : false;
                            if (isthemechange) {
                                cancelOrSave();
                                if(getActivity() != null) {
                                getActivity().finish();
                                }
                            }
                        }
                    }
                };
                getActivity().registerReceiver(
                        mThemeChangeReceiver,
                        new IntentFilter(SAMSUNG_THEME_CHANGE_BROADCAST_ACTION));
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

    // register receiver for Ups mode change broadcast
    private void registerUPSMChangeReceiver(final boolean register) {
        // Same pattern for the emergency-state broadcast, acting only when its "reason" extra is 2
        // or 4: an active recording is stopped and the voice info reloaded, then the memo is saved
        // and the activity finished. The toggle is the one the theme receiver also uses.
        if (register) {
            if (mUPSMChangeReceiver == null) {
                mUPSMChangeReceiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        if ((intent.getAction())
                                .equals("com.samsung.intent.action.EMERGENCY_STATE_CHANGED")) {
                            if ((intent.getIntExtra("reason", 0)) == 2
                                    || (intent.getIntExtra("reason", 0)) == 4) {
                                if (mVoiceView != null
                                        && mCurrentVoiceInfo != null
                                        && mCurrentVoiceInfo.mUri != null
                                        && mVoiceView.getState() == VoiceViewLayout.State.STATE_RECORD) {
                                    mVoiceView.showToast(R.string.voice_recorded);
                                    mVoiceView.handleRecordingStop();
                                    checkVoiceRecord();
                                }
                                isthemechange = !isthemechange ? true : false;
                                if (isthemechange) {
                                    cancelOrSave();
                                    if(getActivity() != null) {
                                        getActivity().finish();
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
                    isthemechange = false;
                } catch (IllegalArgumentException e) {
                    Logger.e("MemoContentFragment", "registerUPSMChangeReceiver():", e);
                }
            }
        }
    }

    /**
     * Ctrl+S saves the recording and the memo and closes the fragment. Z and Y return true whether
     * or not Ctrl is held, so the key-up is consumed, and undo or redo runs only with Ctrl.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {

        case KeyEvent.KEYCODE_S:
            if (event.isCtrlPressed()) {
                if (null != mVoiceView && mCurrentVoiceInfo != null
                        && mCurrentVoiceInfo.mUri != null) {
                    mVoiceView.save();
                }
                keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
                mEditor.unregisterClipboard();
                saveCurrentContent(false);
                return true;
            }
            break;
        case KeyEvent.KEYCODE_Z:
            if (event.isCtrlPressed()) {
                mEditor.undo();
            }
            return true;
        case KeyEvent.KEYCODE_Y:
            if (event.isCtrlPressed()) {
                mEditor.redo();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * False when the editor has not been created.
     */
    public boolean isEditorFocussed() {
        if (mEditor != null) {
            return mEditor.isFocused();
        }
        return false;
    }

    /**
     * Save preferences for all category while adding new memo.
     */
    private void savePreferencesForAllCategory() {

        // Used only after a during-call save: the list fragment's category preferences are reset
        // to the "all" category with an empty UUID and type 1, applied asynchronously.
        if (getActivity() != null) {
            SharedPreferences pref = getActivity().getSharedPreferences(
                    "MemoListFragment_category_pref",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("MemoListFragment_category_uuid",
                    "");
            editor.putString("MemoListFragment_category_title",
                    getString(R.string.category_all));
            editor.putBoolean("MemoListFragment_is_category_change", false);
            editor.putInt("MemoListFragment_category_type", 1);
            editor.apply();
        }

    }

    public InputFilter.LengthFilter lengthFilter;

    /**
     * Field initializers and instance initializer blocks run in source order, so limit is read
     * from resources before the block below builds the filter; placed after the block, the filter
     * would see 0.
     */
    int limit = Utils.getAppContext().getResources()
            .getInteger(R.integer.edit_title_max_length);
    {
        // super.filter returns null when input fits and the kept part otherwise; with a limit of
        // 5, "abcd" in the field and "xy" typed, it returns "x" and the toast appears.
        lengthFilter = new InputFilter.LengthFilter(limit) {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
                CharSequence rst = super.filter(source, start, end, dest,
                        dstart, dend);
                if (rst != null) {
                    Utils.showToast(getActivity(),
                            R.string.ss_maximum_number_of_characters_exceeded);
                }
                return rst;
            }
        };
    }
    /**
     * Returning null accepts every edit unchanged.
     */
    public InputFilter inputFilter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            return null;
        }
    };


    /**
     * The codes are handled in dispatchMessage itself, so only what values matter; a Runnable
     * posted to this handler would not run its callback. The voice panel sends these messages.
     */
    public final Handler mMessageHandler = new Handler() {

        @Override
        public void dispatchMessage(android.os.Message msg) {
            switch (msg.what) {
            case 4037: // clear the voice attachment
                // A recording cleared in view mode switches the fragment into edit mode and
                // enables the voice button; in edit mode the keyboard is shown again.
                if (!mIsEditMode) {
                    mIsVoiceButtonEnable = true;
                    mIsEditMode = true;
                } else {
                    keypadHandler.sendEmptyMessage(SHOW_KEYBOARD);
                }
                if (mVoiceView != null) {
                    mVoiceView.cleanUp();
                }
                if (mMainLayout.getVisibility() == View.VISIBLE) {
                    mMainLayout.setVisibility(View.GONE);
                }
                enableDisableVoiceButton(true);
                mCurrentVoiceInfo = null;
                mIsMemohasVoicedata = false;
                mIsVoiceLayoutVisible = false;
                mVoiceView.setVoiceViewLayoutVisible(mIsVoiceLayoutVisible);
                // Share and print are enabled again once the recording is gone.
                if (mMenu != null) {
                    mMenu.findItem(R.id.mitem_share_via).setEnabled(true);
                    mMenu.findItem(R.id.mitem_print).setEnabled(true);
                }
                break;
            case 4038: // memo now has voice data

                mIsMemohasVoicedata = true;
                break;
            case 4039: // release voice resources
                // Releasing resources also forgets the recording, so the next checkVoiceRecord
                // builds a fresh VoiceInfo.
                if (null != mVoiceView) {
                    mVoiceView.releaseVoiceViewResources();
                }
                mIsVoiceLayoutVisible = false;
                mIsMemohasVoicedata = false;
                mCurrentVoiceInfo = null;
                break;
            case 4040: // enable voice button
                enableDisableVoiceButton(true);
                break;
            case 4041: // disable voice button
                enableDisableVoiceButton(false);
                break;
            case 4042: // hide keyboard
                if (mIsEditMode) {
                    keypadHandler.sendEmptyMessage(HIDE_KEYBOARD);
                }
                break;
            case 4043: // show keyboard
                if (mIsEditMode) {
                    keypadHandler.sendEmptyMessage(SHOW_KEYBOARD);
                }
                break;
            case 4044: // voice view hidden
                mIsVoiceLayoutVisible = false;
                break;
            }
        }

    };

    /**
     * HIDE_KEYBOARD hides the keyboard with the editor's window token. SHOW_KEYBOARD also sets
     * mIsEditMode to true, then shows the keyboard for the title if it has focus and otherwise for
     * the editor, registering its clipboard hook. Nothing happens while detached.
     */
    Handler keypadHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Activity activity = getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                switch (msg.what) {
                case HIDE_KEYBOARD:
                    if (imm != null && mEditor != null) {
                        imm.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
                    }
                    break;
                case SHOW_KEYBOARD:
                    mIsEditMode = true;
                    if (mEditor != null) {
                        if (mTitle.hasFocus()) {
                            imm.showSoftInput(mTitle,
                                    InputMethodManager.SHOW_IMPLICIT);
                        } else {
                            imm.showSoftInput(mEditor,
                                    InputMethodManager.SHOW_IMPLICIT);
                            mEditor.registerClipboard();
                        }
                    }
                    break;
                }
            }
        }
    };
}
