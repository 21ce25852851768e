/*
 * Dispatches every launch of the memo app: reads the launching intent, picks a Mode, and either
 * hosts the memo list (with an embedded content pane when split view is enabled) or starts
 * MemoContentActivity and finishes itself. Control runs onCreate → onNewIntent → getIntentData →
 * chooseViewMode, which may stop to request a storage permission and resume from
 * onRequestPermissionsResult; both paths end in initFragments, directly or after
 * WriteFileFromUriAsync has copied a content URI to a temp file. mMode, mUri, mFileUris and the
 * title and body texts are shared between these steps, and makeIntentForOpenMemo packs them into
 * the extras for MemoContentActivity. In split view a SplitManager sets the left, right or split
 * layout from orientation and multi-window state, and listeners wired in onAttachFragment keep
 * list and content fragments in step; key events are routed to whichever fragment owns them.
 */
package com.samsung.android.app.memo;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.OnEventListener;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.common.Session.SessionException;
import com.samsung.android.app.memo.control.core.common.SplitManager;
import com.samsung.android.app.memo.control.core.migration.Migration;
import com.samsung.android.app.memo.control.core.share.MemoShare;
import com.samsung.android.app.memo.control.core.sync.FileHelper;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.category.CategoryManagementFragment;
import com.samsung.android.app.memo.control.ui.editor.MemoContentActivity;
import com.samsung.android.app.memo.control.ui.editor.MemoContentFragment;
import com.samsung.android.app.memo.control.ui.list.MemoListFragment;
import com.samsung.android.app.memo.control.ui.update.DownloadTask;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;
import com.samsung.android.app.memo.view.common.HtmlImageSpan;
import com.samsung.android.app.memo.view.common.VNTReader;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;
import com.samsung.android.sdk.rcl.RclExpansionFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hosts the memo list. With split view enabled, the memo content is shown beside the list in this activity;
 * otherwise memos are opened in MemoContentActivity.
 **/
public class Main extends Activity implements FragmentActionInterface, MemoShare.SessionUpdateInterfaceForMemoShare,
        KeyEvent.Callback, RclExpansionFragment.OnExpansionStatusListener {

    /**
     * Extra key read from OPEN_MEMO results in onActivityResult; its int value, with the
     * EXTRA_OBJECT extra, is handed to sendMessage.
     */
    public static final String EXTRA_MESSAGE_ID = "MESSAGE_ID";

    /**
     * Serializable payload that goes with EXTRA_MESSAGE_ID in an OPEN_MEMO result.
     */
    public static final String EXTRA_OBJECT = "OBJECT";

    /**
     * Saved-state key for the session's memo id, written on tablets only; when absent on restore
     * it reads as -1, and restoreContentFragMent then opens no memo.
     */
    public static final String KEY_MEMO_ID = "MEMO_ID";

    /**
     * Saved-state key for the session's category UUID, written on tablets next to KEY_MEMO_ID;
     * restore reads it with an empty-string default.
     */
    public static final String KEY_CATEGORY_ID = "CATEGORY_ID";

    /**
     * Stores mMode as its ordinal, restored by indexing Mode.values, so reordering the enum
     * constants changes what saved states mean.
     */
    private static final String KEY_MODE = "Main_mode";

    /**
     * Saved-state key for the mDuringCall bundle, which holds the call title and phone number.
     */
    private static final String KEY_DURING_CALL = "Main_duringCall";

    public static final String KEY_DISPLAYNAME = "Main_displayname";

    public static final String KEY_MIMETYPE = "Main_mimetype";

    public static final String KEY_ORIENTATION = "Main_orientation";

    /**
     * Written only on phones while CategoryManagementFragment occupies fragment_container; on
     * restore it makes onCreate reopen that fragment.
     */
    private static final String KEY_CATEGORY_FRAGMENT_SHOWING = "Main_categoryFragmentShowing";

    private static final String TAG = "Main";

    /**
     * Key used both to read the phone number from a call-app intent and to store it in
     * mDuringCall.
     */
    private static final String EXTRA_PHONENUMBER = "_phoneNum";

    /**
     * Boolean extra that sends ACTION_SEND through the call-note branch of onIntentActionSend
     * before any MIME-type check.
     */
    private static final String EXTRA_FROM_CALL_APP = "_fromCallApp";

    /**
     * Used as both an intent extra and a saved-state key; when true, a RESULT_OK from
     * MemoContentActivity finishes this activity.
     */
    public static final String EXTRA_KEY_FROM_WIDGET = "from_widget";

    /**
     * Widget id extra, read as a long with -1 meaning no widget, then passed on unchanged to
     * MemoContentActivity.
     */
    public static final String EXTRA_KEY_FROM_WIDGET_ID = "appWidgetId";

    /**
     * Set when a widget asks the user to pick a memo; read from the intent, saved and restored,
     * and forwarded to the content intent.
     */
    public static final String EXTRA_KEY_WIDGET_PICK_MEMO = "widget_action_pick";

    /**
     * Reminder memo id extra; any value other than -1 builds mReminderUri, which is preferred over
     * mUri when the memo is opened.
     */
    public static final String EXTRA_KEY_FROM_REMINDER_ID = "from_reminder";

    /**
     * Same string as the platform's Intent.EXTRA_TITLE; it is the fallback title source after
     * EXTRA_SUBJECT and the key for the call-note title in mDuringCall.
     */
    private static final String EXTRA_TITLE = "android.intent.extra.TITLE";

    /**
     * Request code for startActivityForResult in requestMemoContentFragment; onActivityResult only
     * handles category changes and messages for this code.
     */
    private static final int OPEN_MEMO = 0;

    /**
     * With a .vnt file extension, this MIME type marks an ACTION_VIEW intent as a VNT note that
     * handleVNT reads into an EDIT session.
     */
    public final static String MIME_TYPE_VNOTE = "text/x-vnote";

    public final static String VNT_FILE_EXTENSION = ".vnt";

    /**
     * Extension for shared memo files; such a path in ACTION_VIEW opens the memo in VIEW mode with
     * mIsFromShareMemo set.
     */
    public final static String SHARED_MEMO_EXTENSION = ".memo";

    /**
     * Matched with contains() on the intent type, alongside MIME_TYPE_UNKNOWN, to treat the data
     * as a shared memo opened for editing and to hide the list at launch.
     */
    public final static String MIME_TYPE_SBEAM = "application/vnd.samsung.android.memo";

    /**
     * The generic binary type is handled the same way as MIME_TYPE_SBEAM in chooseViewMode,
     * hideMainList and isCheckedShared.
     */
    public final static String MIME_TYPE_UNKNOWN = "application/octet-stream";

    /**
     * Matched with contains(), so any type holding "image", such as image/png, counts, both for
     * the permission check in onCreate and in isCheckedShared.
     */
    public final static String MIME_TYPE_IMAGE = "image";

    public static final String URI_PATH = "uri_path";

    /**
     * Action treated like ACTION_PICK (mode PICK_ONE) that also enables MemoApp's save-on-detach
     * flag in chooseViewMode.
     */
    public static final String ACTION_EXECUTION_VIEW_MEMO = "com.samsung.android.app.memo.EDGE_VIEW_MEMO";

    /**
     * Static, so it is shared by all instances; this class only ever sets it to true, in
     * isCheckedShared.
     */
    public static boolean isFromSharedMemo = false;

    /**
     * Static flag set on each chooseViewMode: true when this instance is an ExternalPicker, false
     * otherwise.
     */
    public static boolean mIsUiPickerMode;

    /**
     * Static search text taken from ACTION_SEARCH and passed to the list fragment; clearObjects
     * resets it, for every instance, when any instance is destroyed.
     */
    private static StringBuilder mSearchQuery = null;

    private FrameLayout mainLayout;

    private TextView mEmptyScreen;

    /**
     * Last fragment seen by onAttachFragment, or the fragment_container fragment looked up in
     * onBackPressed; decides whether back closes the category screen.
     */
    Fragment mCurrentFragment;

    /**
     * Counts live Main instances: incremented first in onCreate and decremented first in
     * onDestroy.
     */
    public static AtomicInteger cacheCounter = new AtomicInteger();

    /**
     * <pre>
     * <code>UNKNOWN</code> :- mode not set.
     * <code>NORMAL</code> :- Used to display the Memo activity without launching any data edit/view UI.
     * <code>PICK_ONE</code> :- User can select only one memo. Similar to content pick only one.
     * <code>VIEW</code> :- Used when an existing memo is viewed.
     * <code>EDIT</code> :- Opens the memo editor.
     * <code>CALLNOTE</code> :- Put memo during call.
     * <code>ACTION_SEND_TEXT</code> :- Used when another UI sends some text data.
     * <code>ACTION_SEND_IMAGE</code> :- Used when another UI sends some image.
     * </pre>
     *
     */
    private enum Mode {
        UNKNOWN,
        NORMAL,
        PICK_ONE,
        VIEW,
        EDIT,
        CALLNOTE,
        ACTION_SEND_TEXT,
        /**
         * Audio stream shared in through ACTION_SEND; mFileUris goes to the content screen as
         * MemoContentFragment_actionSendAudioUri.
         */
        ACTION_SEND_AUDIO,
        ACTION_SEND_IMAGE,
        /**
         * ACTION_VIEW with the boolean extra isCallMode true and no other matching file or type;
         * initFragments shows the list and launches the content screen.
         */
        CALLNOTE_VIEW;

        /**
         * Cached copy of values(), so restoring KEY_MODE indexes an array instead of creating a
         * new one each time.
         */
        public static final Mode[] values = Mode.values();
    }

    /**
     * Fragment/Activity lifecycle-related member variables
     */
    private Mode mMode = Mode.UNKNOWN;

    /**
     * Holds the call title and phone number from a call-app ACTION_SEND; makeIntentForOpenMemo
     * copies them into the content arguments while a call is active; clearObjects nulls it.
     */
    private Bundle mDuringCall;

    /**
     * Session-related member variables
     */
    private Session mSession;

    /**
     * UI related member variables
     */
    private boolean mIsCategoryFragmentShowing;

    /**
     * True when Utils reports split mode enabled; selects the split layout in onCreate, and
     * refreshSplitManager may switch it on later.
     */
    private boolean mUseSplitView;

    /**
     * -1 means not launched from a widget.
     */
    private long mWidgetID = -1L;

    /**
     * -1 means no reminder; getIntentData rebuilds it from each new intent.
     */
    private long mReminderID = -1L;

    /**
     * Left pane holding the list in split view; onKeyUp checks its visibility before giving BACK
     * to the list fragment.
     */
    private View mLeftScreen;

    /**
     * Right pane for the content fragment; its visibility decides RIGHT_ONLY in calcSplitMode and
     * MENU routing in onKeyUp.
     */
    private View mRightScreen;

    /**
     * Divider line inside the split bar; its background switches between pressed and normal
     * drawables while the bar is dragged.
     */
    private View mSplitBarLine;

    /**
     * Draggable bar inflated from a ViewStub by inflateSplit; null if the stub is missing.
     */
    private View mSplitBar;

    /**
     * Created only on multi-window devices; while null, isMultiWindowMode and isPenWindowMode both
     * return false.
     */
    private SMultiWindowActivity mMultiWindowActivity;

    /**
     * VNT text read by handleVNT; sent to the content screen in VIEW or EDIT mode under
     * MemoContentFragment_vntText.
     */
    private String mStrVntContent = "";

    /**
     * True when the input is a shared memo; it skips the image-cache flush in onDestroy and makes
     * initFragments save the current content first on split tablets.
     */
    private boolean mIsFromShareMemo = false;

    /**
     * Set by handleVNT, even when the VNT turns out corrupt, and forwarded as
     * MemoContentFragment_isFromVNT.
     */
    private boolean mIsFromVntFile = false;

    /**
     * Launch came from a drag; the content intent then uses FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
     * and the saved list category.
     */
    private boolean mIsFromDragListener = false;

    private boolean mIsPickMemo = false;

    private boolean mIsFromWidget = false;

    /**
     * Set when BACK is routed through the split-view path and cleared in onBackPressed; while
     * true, onContentComposerClose keeps mCurrentFragment.
     */
    private boolean isBackspacePressed = false;

    /**
     * When true, initSplitManager starts in RIGHT_ONLY and getNextSplitMode returns -1;
     * onComposerStateChanged clears it.
     */
    private boolean mIsComposerOnly = false;

    /**
     * Cached orientation, refreshed in onConfigurationChanged, refreshSplitManager and BACK
     * handling; canUseSplitMode and getNextSplitMode read it.
     */
    private boolean mIsLandscape;

    /**
     * True after a BACK key that no fragment consumed; it stops updateCurrentMemoListner from
     * reopening a memo and, in portrait, makes getNextSplitMode return -1.
     */
    private boolean mIsFinish;

    private SplitManager mSplitManager;

    private Context mContext;

    /**
     * Set when the go-to-settings dialog opens after the recorder permission is denied; the next
     * onPause clears it and finishes the activity.
     */
    private boolean isFromPermissionRequest = false;

    /**
     * Transparent overlay over the list that swallows touches while the composer is in edit mode;
     * its visibility is what isListViewDisable reports.
     */
    private View disableListView;

    /**
     * Last decor width seen by refreshLayouts; -1 forces the first layout pass to count as a
     * change.
     */
    private int mOldWidth = -1;

    /**
     * Last decor height; -1 for the same first-pass reason as mOldWidth.
     */
    private int mOldHeight = -1;

    /**
     * Set by getListFragment or by onAttachFragment when the list fragment attaches; nulled when
     * it is removed or in clearObjects.
     */
    public MemoListFragment mMemoListFragment = null;

    /**
     * Set by onAttachFragment; nulled when the composer is removed so the next
     * getMemoContentFragment call builds a fresh one.
     */
    public MemoContentFragment mMemoContentFragment = null;

    /**
     * Title and body text received with the launching intent
     */
    private String mStrTitleText;

    /**
     * Body text for shared content; for ACTION_SEND_IMAGE a long title is prepended to it before
     * it is sent.
     */
    private String mStrBodyText;

    /**
     * Shared stream URIs; rebuilt empty on each chooseViewMode, can become null from
     * ACTION_SEND_MULTIPLE, and may be replaced by getImageFileList.
     */
    private ArrayList<Parcelable> mFileUris;

    /**
     * Uri from the launching intent
     */
    private Uri mUri = null;

    /**
     * Content URI of the reminder memo; when set, it is sent instead of mUri as
     * MemoContentActivity_uri.
     */
    private Uri mReminderUri = null;

    /**
     * Decor view observer that the layout listener is registered on; onDestroy removes the
     * listener only if the observer is still alive.
     */
    private ViewTreeObserver mVto;

    /**
     * Mirrors picker mode; while true, onComposerStateChanged does not switch the split to
     * SPLITED.
     */
    private boolean mIsMemoAttachMode = false;

    /**
     * Milliseconds to wait before finishing after launching VIEW or EDIT content on split tablets.
     */
    private final int DELAY_COMMON = 400;

    private final int DELAY_SHORT = 100;

    /**
     * Progress dialog shared with WriteFileFromUriAsync; each new task replaces it, so only the
     * latest dialog is dismissed.
     */
    private ProgressDialog dialog = null;

    /**
     * Saves the session, mode, call data and widget flags; phones also record the category screen,
     * and tablets record the content edit state and the session memo and category so onCreate can
     * reopen them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The session writes its own keys first so Session.createInstanceFrom can rebuild it in
        // onCreate.
        if (mSession != null) {
            mSession.onSaveInstanceState(outState);
        }
        if (mMode != null) {
            // Skipped when mMode is null, so onCreate restores UNKNOWN instead of indexing with a
            // missing value.
            outState.putInt(KEY_MODE, mMode.ordinal());
        }
        outState.putBundle(KEY_DURING_CALL, mDuringCall);
        outState.putBoolean(EXTRA_KEY_FROM_WIDGET, mIsFromWidget);
        outState.putLong(EXTRA_KEY_FROM_WIDGET_ID, mWidgetID);
        outState.putBoolean(EXTRA_KEY_WIDGET_PICK_MEMO, mIsPickMemo);

        // Phones only record whether the category screen is in fragment_container; tablets record
        // what is needed to reopen the embedded content pane.
        if (!Features.isTablet()) {
            Fragment mFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
            if (mFragment instanceof CategoryManagementFragment) {
                outState.putBoolean(KEY_CATEGORY_FRAGMENT_SHOWING, true);
            }
        } else {
            if (mMemoContentFragment != null) {
                outState.putBoolean("MemoContentFragment_isEditMode", mMemoContentFragment.isEditMode());
            }
            if (mSession != null) {
                outState.putLong(KEY_MEMO_ID, mSession.getId());
                outState.putString(KEY_CATEGORY_ID, mSession.getCategoryUUID());
            }
        }
    }

    /**
     * Builds the layout (split or single container) first, then either restores mode and fragments
     * from the saved state or handles the launching intent, waiting for storage permissions where
     * audio or image data needs them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Counted before anything can fail, to pair with the decrement in onDestroy.
        cacheCounter.incrementAndGet();
        super.onCreate(savedInstanceState);
        Logger.i("VerificationLog", "onCreate");
        Logger.d(TAG, "onCreate()");

        // The split decision is made once here to choose the window features and layout;
        // initSplitManager reads it again.
        mUseSplitView = Utils.getEnableSplitMode();

        if (mUseSplitView) {
            // Window features must be requested before setContentView; the action bar is then
            // hidden because the split layout does without it.
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            getActionBar().hide();
        }
        mContext = this;
        Window window = getWindow();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        window.setAttributes(lp);
        mSession = null;
        // Initial orientation; onConfigurationChanged compares against it to detect a rotation.
        mIsLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (Utils.IS_MULTIWINDOW_DEVICE) {
            mMultiWindowActivity = new SMultiWindowActivity(this);
        }

        // Applied before setContentView so the inflated layout picks up the theme.
        if (Features.isTablet8InchDelta()) {
            setTheme(R.style.theme_default_tablet_8delta);
        }

        setContentView(R.layout.main);

        if (mUseSplitView) {
            mLeftScreen = findViewById(R.id.memo_list_framecontainer);
            mRightScreen = findViewById(R.id.memo_view_right_screen);
            // True for shared-memo intents; the list is then not added and the split is forced to
            // LEFT_ONLY below.
            boolean mIsshare = hideMainList();

            // Ensure a fragment container should be created only once, on first
            // launch of Memo!
            if (savedInstanceState == null) {
                if (mIsshare) {
                    // With both flags false, addFragmentToActivity adds no fragment, so a
                    // shared-memo launch starts without the list.
                    addFragmentToActivity(R.id.memo_list_left_screen, false, false, null);
                } else {
                    addFragmentToActivity(R.id.memo_list_left_screen, true, false, null);
                }
            }
            // Sets the static isFromSharedMemo for shared-memo and image intent types.
            isCheckedShared();

            mVto = getWindow().getDecorView().getViewTreeObserver();
            // Every layout pass then calls refreshLayouts, which updates the split manager only
            // when the decor size changes.
            mVto.addOnGlobalLayoutListener(mGolbalLayoutListener);

            disableListView = findViewById(R.id.composer_transparent_list);
            // The overlay consumes all touches; onComposerModeChange shows it and
            // removeListDisableView hides it.
            disableListView.setOnTouchListener(disableAreaTouchListner);

            // Must run after the left and right screens are found, since the SplitManager is built
            // from those views.
            initSplitManager();
            if (!isMultiWindowMode()) {
                // On a fresh start outside multi-window, the list is allowed to load the current
                // memo into the content pane.
                if (savedInstanceState == null) { // first run
                    Utils.isLoadingCurrentMemoEnabled = true;
                }
            }

            if (mIsshare && mSplitManager != null) {
                mSplitManager.setSplitMode(SplitManager.SPLIT_MODE_LEFT_ONLY, false);
            }

            if (mMultiWindowActivity != null) {
                // Listens for multi-window changes while the split layout is active.
                mMultiWindowActivity.setStateChangeListener(new SMultiWindowActivity.StateChangeListener() {
                    @Override
                    public void onModeChanged(boolean isMultiWindow) {
                        // Recomputes the split with an animation delay, because the window
                        // geometry has just changed.
                        refreshSplitManager(false, true);

                        if (mMemoListFragment != null && mMemoListFragment.mToolbar != null) {
                            mMemoListFragment.mToolbar.dismissPopupMenus();
                        }

                        if (mMemoContentFragment != null) {
                            // A delete confirmation left open across a multi-window switch is
                            // dismissed.
                            if (MemoContentFragment.mIsDeleteDialogShowing
                                    && mMemoContentFragment.mDeleteDialog != null
                                    && mMemoContentFragment.mDeleteDialog.isShowing()) {
                                mMemoContentFragment.mDeleteDialog.dismiss();
                            }

                        }

                        if (mMemoContentFragment != null) {
                            mMemoContentFragment.updateHomeUpIcon();
                            // In multi-window the attach panel is hidden and the content fragment
                            // is marked as coming from multi-window.
                            if (mMemoContentFragment.isMultiwindow() && mMemoContentFragment.mIsAttachViewVisible) {
                                mMemoContentFragment.isfrommultiwindow = true;
                                mMemoContentFragment.hideAttachView();
                            }

                        }

                    }

                    @Override
                    public void onSizeChanged(Rect rect) {
                    }

                    @Override
                    public void onZoneChanged(int zone) {
                    }
                });
            }
        } else {
            // Only the single-container layout has this view; changeDrawablesForScreenRotation
            // sets its background.
            mainLayout = (FrameLayout) findViewById(R.id.fragment_container);
        }

        // onIntentActionSend writes call data into this bundle, so it must exist before the intent
        // is handled; a restore replaces it with the saved bundle.
        mDuringCall = new Bundle();

        // Deferred WebView.findAddress() call, skipped on Chinese models
        if (!Features.IsChineseModel()) {
            // The value returned by findAddress is ignored; only the call is made, on the main
            // thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    WebView.findAddress("");
                }
            }, 500);
        }

        if (savedInstanceState != null) {

            mSession = Session.createInstanceFrom(savedInstanceState);
            // Defaults to UNKNOWN when no mode was saved; initFragments then takes its default
            // branch, which adds no list for UNKNOWN.
            mMode = Mode.values[savedInstanceState.getInt(KEY_MODE, Mode.UNKNOWN.ordinal())];
            // May be null if the saved bundle was null, in which case makeIntentForOpenMemo skips
            // the call title and number.
            mDuringCall = savedInstanceState.getBundle(KEY_DURING_CALL);
            mIsFromWidget = savedInstanceState.getBoolean(EXTRA_KEY_FROM_WIDGET, mIsFromWidget);
            mIsPickMemo = savedInstanceState.getBoolean(EXTRA_KEY_WIDGET_PICK_MEMO, mIsPickMemo);
            mWidgetID = savedInstanceState.getLong(EXTRA_KEY_FROM_WIDGET_ID, mWidgetID);

            mIsCategoryFragmentShowing = savedInstanceState.getBoolean(KEY_CATEGORY_FRAGMENT_SHOWING, false);
            boolean isEditMode = savedInstanceState.getBoolean("MemoContentFragment_isEditMode", false);
            long id = savedInstanceState.getLong(KEY_MEMO_ID, -1L);
            String categoryUUId = savedInstanceState.getString(KEY_CATEGORY_ID, "");

            // Rebuilds the fragments for the restored mode before the tablet content pane is
            // reopened.
            initFragments();

            if (mUseSplitView) {
                // Reopens the memo that was in the right pane, with its saved edit state.
                restoreContentFragMent(id, isEditMode, categoryUUId);
            }
            if (!Features.isTablet() && mIsCategoryFragmentShowing) {
                startCategoryManagementFragment();
            }

        } else {
            // First launch: the intent is handled now, or later from onRequestPermissionsResult
            // once the needed storage permission is granted.
            Intent i = getIntent();

            // Audio intents need WRITE_EXTERNAL_STORAGE first (REQUEST_STORAGE_RECORDER), image intents
            // READ_EXTERNAL_STORAGE (REQUEST_STORAGE). Either way the intent is handled from
            // onRequestPermissionsResult once granted.
            if (i.getType() != null && i.getType().contains("audio")) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(Utils.EDIT_FROM_VOICERECORDER_PERMISSION, Utils.REQUEST_STORAGE_RECORDER);
                } else {
                    onNewIntent(getIntent());
                }
            } else if (i.getType() != null && i.getType().contains(MIME_TYPE_IMAGE)) {
                // When this returns false the intent is handled only if REQUEST_STORAGE is later
                // granted.
                if (Utils.checkPermission(this, Utils.mREAD_EXTERNAL_STORAGE_PERMISSION, Utils.REQUEST_STORAGE)) {
                    onNewIntent(getIntent());
                }
            } else {
                // Intents without audio or image data need no permission up front.
                onNewIntent(getIntent());
            }
        }

    }

    /**
     * An id of -1 opens nothing; edit mode still raises the list-blocking overlay through
     * onComposerModeChange.
     */
    private void restoreContentFragMent(long id, boolean isEditMode, String categoryUUId) {
        if (id != -1L) {
            openContent(id, new ContentFragmentData(categoryUUId, isEditMode));
        }
        if (isEditMode) {
            onComposerModeChange.onEvent();
        }
    }

    /**
     * Resumes or cancels the flow that asked for permission, keyed by the request code; with any
     * permission denied it records the denial or shows a settings dialog, and usually finishes the
     * activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Set when a content URI must first be copied to the temp path; the flow then continues
        // from WriteFileFromUriAsync instead of calling initFragments directly.
        boolean isNeedWriteFile = false;
        if (Utils.verifyPermissions(grantResults)) {
            // Each request code matches one permission request made elsewhere in this class: REQUEST_STORAGE for
            // image intents in onCreate, REQUEST_STORAGE_RECORDER for audio intents, the REQUEST_STORAGE_ codes of the VIEW
            // branches of chooseViewMode. Each grant branch resumes the flow that was cut short
            // when the request was made.
            switch (requestCode) {

                case Utils.REQUEST_STORAGE:
                    onNewIntent(getIntent());
                    break;
                case Utils.REQUEST_STORAGE_VNT:
                    // handleVNT returns false for a corrupt VNT or one with several notes; the
                    // activity then closes.
                    if (!handleVNT(getIntent())) {
                        finish();
                        break;
                    }
                    // handleVNT has just set mMode to EDIT; the null check guards the switch in
                    // initFragments.
                    if (mMode != null) {
                        initFragments();
                    }
                    break;
                case Utils.REQUEST_STORAGE_RECORDER:
                    onNewIntent(getIntent());
                    break;
                case Utils.REQUEST_STORAGE_SHARE:
                    // Utils.PRINT_CLICK_FROM equal to 2 sends the share to the content fragment;
                    // any other value goes to the list fragment.
                    if (Utils.PRINT_CLICK_FROM == 2) {
                        mMemoContentFragment.share();
                    } else {
                        mMemoListFragment.shareMemosAfterGrantedPermission();
                    }
                    break;

                case Utils.REQUEST_STORAGE_CHECK_UPDATE:
                    // Runs on the thread pool executor so it does not queue behind other
                    // AsyncTasks on the serial executor.
                    DownloadTask downloadTask = new DownloadTask(this);
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;

                case Utils.REQUEST_STORAGE_DOTMEMO:
                    // A .memo file from ACTION_VIEW opens read-only as a shared memo.
                    mMode = Mode.VIEW;
                    mIsFromShareMemo = true;

                    Uri fileUri = getIntent().getData();
                    // A content URI is copied to the temp folder and mUri points at the copy; a
                    // file URI keeps the mUri that getIntentData read.
                    if (ContentResolver.SCHEME_CONTENT.equals(fileUri.getScheme())) {
                        String filePath = getFilePathFromUri(fileUri);
                        if (filePath == null) {
                            finish();
                            return;
                        }
                        isNeedWriteFile = true;
                        mUri = Uri.fromFile(new File(filePath));

                    }

                    if (isNeedWriteFile) {
                        new WriteFileFromUriAsync(fileUri).execute();
                    } else {
                        initFragments();
                    }
                    break;
                case Utils.REQUEST_STORAGE_DOTMEMO_SBEAM:
                    // Same as REQUEST_STORAGE_DOTMEMO but opens for editing; a VNT inside is read
                    // by handleVNT, which also clears mUri.
                    mMode = Mode.EDIT;
                    mIsFromShareMemo = true;

                    fileUri = getIntent().getData();
                    if (ContentResolver.SCHEME_CONTENT.equals(fileUri.getScheme())) {
                        String filePath = getFilePathFromUri(fileUri);
                        if (filePath == null) {
                            finish();
                            return;
                        }
                        isNeedWriteFile = true;
                        mUri = Uri.fromFile(new File(filePath));
                        // For a VNT the file URI just set is cleared again by handleVNT, so the
                        // memo opens as new content with the VNT text.
                        if (MIME_TYPE_VNOTE.equals(getIntent().getType()) || filePath.toLowerCase().endsWith(
                                VNT_FILE_EXTENSION)) {
                            handleVNT(getIntent());
                        }
                    }

                    if (isNeedWriteFile) {
                        new WriteFileFromUriAsync(fileUri).execute();
                    } else {
                        initFragments();
                    }
                    break;
                case Utils.REQUEST_STORAGE_CONTENTMEMO:
                    // Other content URIs are accepted only when the resolved name ends in .snb,
                    // .vnt or .memo; anything else shows a toast and closes.
                    mMode = Mode.VIEW;
                    fileUri = getIntent().getData();
                    String memoFilePath = getFilePathFromUri(fileUri);
                    if (memoFilePath == null) {
                        finish();
                        return;
                    }
                    mUri = Uri.fromFile(new File(memoFilePath));
                    if (memoFilePath.endsWith(".snb") || memoFilePath.endsWith(VNT_FILE_EXTENSION)
                            || memoFilePath.endsWith(SHARED_MEMO_EXTENSION)) {

                        if (MIME_TYPE_VNOTE.equals(getIntent().getType()) || memoFilePath.toLowerCase()
                                .endsWith(VNT_FILE_EXTENSION)) {
                            if (!handleVNT(getIntent())) {
                                finish();
                                return;
                            }
                        } else if (memoFilePath.toLowerCase().endsWith(SHARED_MEMO_EXTENSION)) {
                            mIsFromShareMemo = true;
                        }
                        // Always copied here, since this request code only comes from content
                        // URIs.
                        new WriteFileFromUriAsync(fileUri).execute();
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.drop_not_supported), Toast.LENGTH_LONG)
                                .show();
                        finish();
                        return;
                    }
                    break;

                case Utils.REQUEST_STORAGE_FOR_QUICKCONNECT_2:
                    // Also requires the first result to be granted and the list fragment to be
                    // present before the quick-connect task starts.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                            && mMemoListFragment != null) {
                        mMemoListFragment.startQuickConnectTask();
                    }
                    break;
                case Utils.REQUEST_STORAGE_MIME_TYPE_SBEAM:
                    // Resumes the ACTION_VIEW branch that asked for REQUEST_STORAGE_MIME_TYPE_SBEAM: the content URI is
                    // resolved to a file URI and the memo is opened for editing.
                    mUri = getRealPathFromURI(mUri);
                    mMode = Mode.EDIT;
                    mIsFromShareMemo = true;
                    initFragments();
                    break;
                default:
                    break;
            }
        } else {
            // Denial path: when the rationale should not be shown, a flag named after the
            // permission group is stored in the Permission_state preferences.
            SharedPreferences prefs;
            SharedPreferences.Editor editor;
            switch (requestCode) {
                case Utils.REQUEST_STORAGE:
                case Utils.REQUEST_STORAGE_DOTMEMO:
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        prefs = getSharedPreferences("Permission_state", MODE_PRIVATE);
                        editor = prefs.edit();
                        editor.putBoolean(
                                Utils.getPermissionGroupName(this, Manifest.permission.READ_EXTERNAL_STORAGE), true);
                        editor.commit();
                    }
                    // Without read permission an image or .memo intent cannot be handled, so the
                    // activity closes.
                    finish();
                    break;

                case Utils.REQUEST_STORAGE_RECORDER:
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // The settings dialog is shown and the next onPause finishes the activity;
                        // when a rationale may still be shown, the activity closes at once.
                        isFromPermissionRequest = true;
                        Utils.showGoToPermissionDialog(this, requestCode, Utils.EDIT_FROM_VOICERECORDER_PERMISSION);
                    } else {
                        finish();
                    }
                    break;
                case Utils.REQUEST_STORAGE_DOTMEMO_SBEAM:
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        prefs = getSharedPreferences("Permission_state", MODE_PRIVATE);
                        editor = prefs.edit();
                        editor.putBoolean(
                                Utils.getPermissionGroupName(this, Manifest.permission.READ_EXTERNAL_STORAGE), true);
                        editor.commit();
                    }
                    finish();
                    break;
                case Utils.REQUEST_STORAGE_VNT:
                case Utils.REQUEST_STORAGE_CONTENTMEMO:
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // These flows offer the settings dialog instead of recording the denial;
                        // otherwise the activity closes.
                        Utils.showGoToPermissionDialog(this, requestCode, Utils.mREAD_EXTERNAL_STORAGE_PERMISSION);
                    } else {
                        finish();
                    }
                    break;
                case Utils.REQUEST_STORAGE_CHECK_UPDATE:
                case Utils.REQUEST_STORAGE_SHARE:
                    // The denial is recorded but the activity stays open, since update checks and
                    // sharing start from an already running screen.
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        prefs = getSharedPreferences("Permission_state", MODE_PRIVATE);
                        editor = prefs.edit();
                        editor.putBoolean(Utils.getPermissionGroupName(this, Utils.mREAD_EXTERNAL_STORAGE_PERMISSION[0]),
                                true);
                        editor.commit();
                    }
                    break;

                case Utils.REQUEST_STORAGE_FOR_QUICKCONNECT_1:
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        prefs = getSharedPreferences("Permission_state", MODE_PRIVATE);
                        editor = prefs.edit();
                        editor.putBoolean(
                                Utils.getPermissionGroupName(this, Manifest.permission.WRITE_EXTERNAL_STORAGE), true);
                        editor.commit();
                    }
                    finish();
                    break;
                case Utils.REQUEST_STORAGE_MIME_TYPE_SBEAM:
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        prefs = getSharedPreferences("Permission_state", MODE_PRIVATE);
                        editor = prefs.edit();
                        editor.putBoolean(
                                Utils.getPermissionGroupName(this, Manifest.permission.READ_EXTERNAL_STORAGE), true);
                        editor.commit();
                    }
                    finish();
                    break;
                default:
                    break;
            }
        }
        // Called last, after the flow for this request code has already resumed or finished.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns the list fragment, creating it on first use.
     *
     * @return MemoListFragment
     */
    private MemoListFragment getListFragment() {

        // Created lazily, so getListFragment always returns a fragment even before one has
        // attached.
        if (mMemoListFragment == null) {
            mMemoListFragment = new MemoListFragment();
        }
        return mMemoListFragment;
    }

    /**
     * Returns the content fragment, creating it from the given intent if there is none yet.
     *
     * @param intent
     *
     * @return MemoContentFragment
     */
    private MemoContentFragment getMemoContentFragment(Intent intent) {
        // The intent is used only when a new fragment is built; callers that need new arguments
        // null mMemoContentFragment first, as addFragmentToActivity does.
        if (mMemoContentFragment == null) {
            mMemoContentFragment = new MemoContentFragment(intent);
        }
        return mMemoContentFragment;

    }

    /**
     * Overwrites the launch flags, widget and reminder data, and mUri from each intent, so a new
     * intent never keeps values from the previous one.
     */
    private void getIntentData(Intent intent) {
        mIsFromDragListener = intent.getBooleanExtra("isFromDragListener", false);
        mIsFromWidget = intent.getBooleanExtra(EXTRA_KEY_FROM_WIDGET, false);
        mIsPickMemo = intent.getBooleanExtra(EXTRA_KEY_WIDGET_PICK_MEMO, false);
        mWidgetID = intent.getLongExtra(EXTRA_KEY_FROM_WIDGET_ID, -1);
        mReminderID = intent.getLongExtra(EXTRA_KEY_FROM_REMINDER_ID, -1);

        // Reminder URI built from the memo base URI; e.g. id 5 appends "/5". It stays from an
        // earlier intent if the new one carries no reminder.
        if (mReminderID != -1) {
            mReminderUri = ContentUris.withAppendedId(MemoContract.BASE_URI_MEMO, mReminderID);
        }
        // Replaced even when the intent has no data, leaving mUri null.
        mUri = intent.getData();

    }

    /**
     * Shared entry point for new intents and for the first intent from onCreate and
     * onRequestPermissionsResult.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // Reset for each intent; chooseViewMode turns it on again only for
        // ACTION_EXECUTION_VIEW_MEMO.
        MemoApp.setIsSaveOnDetach(false);
        Logger.d(TAG, "onNewIntent() " + intent);

        // A launcher MAIN intent reaching an instance that is not the task root closes it instead
        // of opening a second list.
        if (!isTaskRoot()) {

            String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction
                    .equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        getIntentData(intent);

        chooseViewMode(intent);
    }

    /**
     * Maps the action, data URI and MIME type to the next Mode, resolving file paths and
     * requesting storage permission where needed; returning early leaves mMode alone so
     * onRequestPermissionsResult can resume, and otherwise initFragments runs directly or after a
     * temp-file copy.
     */
    private void chooseViewMode(Intent intent) {
        // ExternalPicker instances run as a picker and attach mode; on tablets, touching outside
        // closes them.
        if (this instanceof ExternalPicker) {
            mIsUiPickerMode = true;
            mIsMemoAttachMode = true;
            if (Features.isTablet()) {
                setFinishOnTouchOutside(true);
            }
        } else {
            mIsUiPickerMode = false;
            mIsMemoAttachMode = false;
        }

        Mode nextMode = null;
        // Emptied for each intent, so the ACTION_SEND branches append to a fresh list.
        mFileUris = new ArrayList<Parcelable>();

        String action = intent.getAction();
        if(ACTION_EXECUTION_VIEW_MEMO.equals(action)) {
            MemoApp.setIsSaveOnDetach(true);
        }

        // EXTRA_SUBJECT is preferred; the title extra is used only when no subject is present.
        mStrTitleText = intent.hasExtra(Intent.EXTRA_SUBJECT) ? intent.getStringExtra(Intent.EXTRA_SUBJECT) : null;
        if (mStrTitleText == null) {
            mStrTitleText = intent.hasExtra(EXTRA_TITLE) ? intent.getStringExtra(EXTRA_TITLE) : null;
        }
        // Starts empty so the extension checks below are false when no file path was found.
        String memoFilePath = "";
        Uri fileUri = intent.getData();
        boolean isNeedWriteFile = false;

        // ACTION_VIEW defaults to VIEW; the checks below may change the mode, or stop here while a
        // permission is requested.
        if (Intent.ACTION_VIEW.equals(action)) {
            nextMode = Mode.VIEW;
            if (fileUri != null) {
                // A file URI is used only if the file exists; a missing file leaves memoFilePath
                // empty.
                if (ContentResolver.SCHEME_FILE.equals(fileUri.getScheme())) {
                    File memoFile = new File(fileUri.getPath());
                    if (memoFile.exists()) {
                        memoFilePath = fileUri.getPath();
                    }
                } else if (ContentResolver.SCHEME_CONTENT.equals(fileUri.getScheme())) {
                    // Media-store file URIs need read permission and are copied to the temp folder
                    // before opening.
                    if (fileUri.toString().contains("media/external/file")) {
                        if (!Utils.checkPermission(this, Utils.mREAD_EXTERNAL_STORAGE_PERMISSION, Utils.REQUEST_STORAGE_DOTMEMO_SBEAM)) {
                            // Returns with mMode unchanged. The flow resumes in
                            // onRequestPermissionsResult under REQUEST_STORAGE_DOTMEMO_SBEAM, which repeats the
                            // temp-path lookup and the write.
                            return;
                        }
                        // Only the temp path is computed here; WriteFileFromUriAsync does the copy
                        // once the mode is set.
                        memoFilePath = getFilePathFromUri(fileUri);
                        if (memoFilePath == null) {
                            finish();
                            return;
                        }
                        isNeedWriteFile = true;
                        if (memoFilePath.endsWith(".snb") || memoFilePath.endsWith(VNT_FILE_EXTENSION)
                                || memoFilePath.endsWith(SHARED_MEMO_EXTENSION)) {
                            mUri = Uri.fromFile(new File(memoFilePath));
                        } else {
                            Toast.makeText(this, getResources().getString(R.string.drop_not_supported),
                                    Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }
                    } else if (fileUri.toString().contains("content://com.samsung.android.memo/memo") || fileUri
                            .toString().contains("content://com.samsung.android.memo/")) {
                        try {
                            new Session(fileUri);
                        } catch (SessionException e) {
                            showGeneralErrorMessage();
                            finish();
                            return;
                        }
                    } else {// check for sharedmemo

                        // Any other content URI may be a shared memo file; it needs read
                        // permission before its name can be checked.
                        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            // REQUEST_STORAGE_CONTENTMEMO covers other content URIs that may be shared memos.
                            // On grant, onRequestPermissionsResult re-checks the .snb/.vnt/.memo
                            // extensions before copying.
                            requestPermissions(Utils.mREAD_EXTERNAL_STORAGE_PERMISSION, Utils.REQUEST_STORAGE_CONTENTMEMO);
                            return;
                        }
                        memoFilePath = getFilePathFromUri(fileUri);
                        if (memoFilePath == null) {
                            finish();
                            return;
                        }
                        if (memoFilePath.endsWith(".snb") || memoFilePath.endsWith(VNT_FILE_EXTENSION)
                                || memoFilePath.endsWith(SHARED_MEMO_EXTENSION)) {
                            mUri = Uri.fromFile(new File(memoFilePath));
                        } else {
                            Toast.makeText(this, getResources().getString(R.string.drop_not_supported),
                                    Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }
                        isNeedWriteFile = true;
                    }
                }
            }
            // A VNT is recognised by MIME type or by the .vnt ending of a resolved path; for a
            // content URI memoFilePath is the temp path, so the name used is the one the content
            // provider reports.
            if (MIME_TYPE_VNOTE.equals(intent.getType()) || memoFilePath.toLowerCase().endsWith(VNT_FILE_EXTENSION)) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    // REQUEST_STORAGE_VNT; on grant the VNT is read again and fragments are set up
                    // there, because this call returns before mMode is assigned.
                    requestPermissions(Utils.mREAD_EXTERNAL_STORAGE_PERMISSION, Utils.REQUEST_STORAGE_VNT);
                    return;
                }
                if (!handleVNT(intent)) {
                    finish();
                    return;
                }
                // handleVNT has set mMode to EDIT; copying it keeps the assignment below from
                // undoing that.
                nextMode = mMode;

            } else if (intent.getType() != null && (intent.getType().contains(MIME_TYPE_SBEAM) || intent.getType()
                    .contains(MIME_TYPE_UNKNOWN))) {
                // REQUEST_STORAGE_MIME_TYPE_SBEAM; on grant onRequestPermissionsResult repeats the path lookup and
                // the switch to EDIT.
                if (!Utils.checkPermission(this, Utils.mREAD_EXTERNAL_STORAGE_PERMISSION, Utils.REQUEST_STORAGE_MIME_TYPE_SBEAM)) {
                    return;
                }
                // mUri is the intent data stored by getIntentData.
                mUri = getRealPathFromURI(mUri);
                nextMode = Mode.EDIT;
                mIsFromShareMemo = true;
            } else if (memoFilePath.toLowerCase().endsWith(SHARED_MEMO_EXTENSION)) {
                // REQUEST_STORAGE_DOTMEMO; on grant the file is opened in VIEW mode as a shared memo.
                if (!Utils.checkPermission(this, Utils.mREAD_EXTERNAL_STORAGE_PERMISSION, Utils.REQUEST_STORAGE_DOTMEMO)) {
                    return;
                }
                nextMode = Mode.VIEW;
                mIsFromShareMemo = true;
            } else if (fileUri != null && "appto".equals(fileUri.getScheme())) {
                nextMode = onIntentViewMultipleFile(intent);
            } else if (intent.getBooleanExtra("isCallMode", false)) {
                nextMode = Mode.CALLNOTE_VIEW;
            }

        } else if (Intent.ACTION_EDIT.equals(action)) {

            nextMode = Mode.EDIT;

        } else if (Intent.ACTION_SEND.equals(action)) {
            // On low memory a toast is shown and nextMode stays null, so mMode becomes null and no
            // fragment set-up runs.
            if(Utils.checkLowMemory()) {
                Utils.showToast(getApplicationContext(), R.string.ss_unable_to_create_memo_not_enough_memory);
                finish();
            }else{
                nextMode = onIntentActionSend(intent);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            if(Utils.checkLowMemory()) {
                Utils.showToast(getApplicationContext(), R.string.ss_unable_to_create_memo_not_enough_memory);
                finish();
            }else{
                nextMode = onIntentActionSendMultiple(intent);
            }
        } else if (ACTION_EXECUTION_VIEW_MEMO.equals(action) || Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT
                .equals(action)) {
            nextMode = Mode.PICK_ONE;
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            if (intent.hasExtra(SearchManager.QUERY)) {
                mSearchQuery = new StringBuilder(intent.getStringExtra(SearchManager.QUERY));
            }
            // initFragments in NORMAL calls getListFragment, so mMemoListFragment is non-null at
            // the next line even on a first search.
            if (mMemoListFragment == null) {
                mMode = Mode.NORMAL;
                initFragments();
            }
            // If this intent has no QUERY extra, the static query from an earlier search, or null,
            // is passed.
            mMemoListFragment.setSearchQuery(mSearchQuery);
            return;

        } else {
            nextMode = Mode.NORMAL;
        }

        // nextMode can still be null here: when a low-memory ACTION_SEND
        // finished the activity, or when a text stream was refused. mMode then becomes null and no
        // fragment set-up runs, because initFragments switches on mMode and needs it non-null.
        mMode = nextMode;
        if (mMode != null) {
            // The copy runs first and its onPostExecute calls initFragments once the temp file
            // exists.
            if (isNeedWriteFile) {
                new WriteFileFromUriAsync(fileUri).execute();
            } else {
                initFragments();
            }
        }
    }

    /**
     * Only computes the temp path from the name the content provider reports;
     * WriteFileFromUriAsync does the actual copy.
     */
    private String getFilePathFromUri(Uri fileUri) {
        String fileName = Utils.getContentName(getContentResolver(), fileUri);
        String filePath = getTmpFilePath(fileName);
        return filePath;
    }

    /**
     * File.getName strips any directories from the reported name, so "a/b/c.memo" becomes the temp
     * folder plus "c.memo"; a null name skips the stripping.
     */
    private static String getTmpFilePath(String fileName) {
        if (fileName != null) {
            fileName = new File(fileName).getName();
        }
        return Utils.TMP_FOLDER_PATH + fileName;
    }

    /**
     * Reads the VNT text from the intent and switches to EDIT mode.
     *
     * @param intent
     * @return false if the VNT is corrupt or holds several notes
     */

    private boolean handleVNT(Intent intent) {

        boolean result = true;
        mUri = null;
        mIsFromVntFile = true;
        VNTReader vr = new VNTReader(this, intent);

        if (vr.mIsVntCorrupt || vr.mIsMultiVnt) {
            result = false;
        } else {
            mStrVntContent = vr.getVntText();
            mMode = Mode.EDIT;
        }

        return result;
    }

    /**
     * Looks up the category by UUID and, if a row is found, stores its UUID, display name and
     * category type in the list's category preferences with the change flag false; a missing row
     * writes nothing.
     */
    private void savePreferences(String mCategoryUUID) {

        String[] mProjection = {"_id", "UUID", "_display_name"};

        Uri uri = Uri.withAppendedPath(MemoContract.BASE_URI_CATEGORY, mCategoryUUID);
        Cursor c = getContentResolver().query(uri, mProjection, null, null, null);
        if (c != null && c.getCount() > 0) {
            if (c.moveToFirst()) {
                SharedPreferences pref = getSharedPreferences("MemoListFragment_category_pref",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("MemoListFragment_category_uuid", mCategoryUUID);
                editor.putString("MemoListFragment_category_title", c.getString(2));
                editor.putBoolean("MemoListFragment_is_category_change", false);
                // mProjection[2] = _display_name
                // pos = 2
                editor.putInt("MemoListFragment_category_type",
                        Utils.getCategoryType(this, mCategoryUUID, c.getString(2)));
                editor.apply();
            }
        }
        // The cursor is closed whether or not a row was found.
        if (c != null) {
            c.close();
        }
    }

    /**
     * Defaults to ACTION_SEND_IMAGE; an empty stream list switches to EDIT, and a missing stream
     * list stays ACTION_SEND_IMAGE with mFileUris null, which makeIntentForOpenMemo then skips.
     */
    private Mode onIntentActionSendMultiple(Intent intent) {

        Mode nextMode = Mode.ACTION_SEND_IMAGE;
        mFileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (mFileUris != null && mFileUris.isEmpty()) {
            nextMode = Mode.EDIT;

        }
        // The text extra is kept whatever the stream contents are.
        mStrBodyText = intent.getStringExtra(Intent.EXTRA_TEXT);

        return nextMode;
    }

    /**
     * Always returns NORMAL; the intent is not read.
     */
    private Mode onIntentViewMultipleFile(Intent intent) {

        Mode nextMode = Mode.NORMAL;
        return nextMode;
    }

    /**
     * Checks in a fixed order: call-app flag, then image, text and audio MIME types, then clip
     * data; anything else opens an empty editor (EDIT).
     */
    private Mode onIntentActionSend(Intent intent) {

        Mode mode;

        boolean stopCallNote = false;

        if (intent.getBooleanExtra(EXTRA_FROM_CALL_APP, false)) {
            TelephonyManager tM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // An idle call state means the call has ended, so the list is shown instead of a call
            // note.
            stopCallNote = (tM.getCallState() == TelephonyManager.CALL_STATE_IDLE);
            if (stopCallNote == true) {
                mode = Mode.NORMAL;
            } else {

                mode = Mode.CALLNOTE;
                mDuringCall.putString(EXTRA_TITLE, intent.getStringExtra(EXTRA_TITLE));
                mDuringCall.putString(EXTRA_PHONENUMBER, intent.getStringExtra(EXTRA_PHONENUMBER));
                // The list reference is dropped so initFragments does not treat an existing list
                // as current.
                if (mMemoListFragment != null) {
                    mMemoListFragment = null;
                }

            }
        } else if (intent.getType() != null && intent.getType().contains("image")) {

            // Added even when EXTRA_STREAM is missing; getImageFileList skips null entries.
            mFileUris.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
            mode = Mode.ACTION_SEND_IMAGE;
            // With text and no stream the share becomes plain text; with both, the text goes along
            // as the body of the image memo.
            if (intent.getParcelableExtra(Intent.EXTRA_STREAM) == null
                    && intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
                mStrBodyText = intent.getStringExtra(Intent.EXTRA_TEXT);
                mode = Mode.ACTION_SEND_TEXT;
            } else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null && intent.getStringExtra(Intent.EXTRA_TEXT)
                    != null) {
                mStrBodyText = intent.getStringExtra(Intent.EXTRA_TEXT);
            }

        } else if ((intent.getType() != null) && intent.getType().contains("text")) {

            mStrBodyText = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (mStrBodyText == null) {
                // A text file stream is read, then refused with a toast; the activity finishes and
                // null is returned, so chooseViewMode sets up no fragment.
                if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                    mFileUris.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));

                    mStrBodyText = readTextFileContent();
                    Utils.showToast(getApplicationContext(), R.string.memo_send_not_supported);
                    finish();
                    mode = null;
                } else {
                    // Text type with neither text nor stream still opens a text share, with a null
                    // body.
                    mode = Mode.ACTION_SEND_TEXT;
                }

            } else {
                mode = Mode.ACTION_SEND_TEXT;
            }

        } else if (intent.getType() != null && intent.getType().contains("audio")) {
            mFileUris.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
            mode = Mode.ACTION_SEND_AUDIO;

        } else if (intent.getClipData() != null) {
            ClipData cd = intent.getClipData();

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cd.getItemCount(); i++) {
                CharSequence tmp = cd.getItemAt(i).getText();
                if (tmp != null) {
                    sb.append(tmp + "\n");
                }
            }

            String tmpBodyStr = sb.toString();
            // Clip data that yields no text opens an empty editor.
            if (!tmpBodyStr.isEmpty()) {
                mode = Mode.ACTION_SEND_TEXT;
                mStrBodyText = tmpBodyStr;
            } else {
                mode = Mode.EDIT;
            }

        } else {
            mode = Mode.EDIT;
        }

        return mode;
    }

    /**
     * Concatenates every file-scheme URI whose name guesses a text MIME type, each line followed
     * by "\n"; other URIs are skipped, and a read failure is logged while the text gathered so far
     * is kept.
     */
    private String readTextFileContent() {
        mStrBodyText = "";
        Uri uri = null;
        BufferedReader br = null;
        // Entries are cast to Uri, so the list holds stream URIs taken from EXTRA_STREAM.
        if (mFileUris != null) {
            for (int i = 0; i < mFileUris.size(); i++) {
                uri = (Uri) mFileUris.get(i);
                if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {

                    String mimeType = URLConnection.guessContentTypeFromName(uri.toString());

                    if ((mimeType != null) && mimeType.contains("text")) {

                        try {
                            InputStream inputFileStream = getContentResolver().openInputStream(uri);
                            br = new BufferedReader(new InputStreamReader(inputFileStream));
                            String contentLine = "";
                            StringBuilder totalContent = new StringBuilder();

                            while ((contentLine = br.readLine()) != null) {
                                totalContent.append(contentLine).append("\n");
                            }
                            // Appended per file, so several text files end up in one body in list
                            // order.
                            mStrBodyText = mStrBodyText + totalContent.toString();
                        } catch (FileNotFoundException fnfe) {
                            Logger.e(TAG, "File Not Found Exception :" + fnfe);
                        } catch (IOException ioe) {
                            Logger.e(TAG, "IOException exception during reading the data from the file :" + ioe);
                        } finally {
                            // The reader is closed in finally so a failed read does not leave the
                            // stream open.
                            try {
                                if (br != null) {
                                    br.close();
                                }
                            } catch (FileNotFoundException fnfe) {
                                Logger.e(TAG, "File Not Found Exception :" + fnfe);
                            } catch (IOException ioe) {
                                Logger.e(TAG, "IOException exception during reading the data from the file :" + ioe);
                            }
                        }
                    }
                }
            }
        }
        // The result is also held in mStrBodyText, since the method builds it there.
        return mStrBodyText;
    }

    @Override
    protected void onResume() {

        super.onResume();

        Logger.i("VerificationLog", "ON-RESUME");

        // On resume in search mode, search focus is dropped while a content fragment is open but
        // not editing.
        if (mMemoListFragment != null && mMemoListFragment.isSearchMode() && mMemoContentFragment != null && !mMemoContentFragment
                .isEditMode()) {
            mMemoListFragment.isSearchFocusNeeded(false);
        }
        // onPause dismisses a showing permission dialog but keeps its wrapper; here it is rebuilt
        // with the same request code and permissions.
        if (Utils.mPermissionDialogWrapper != null && !Utils.mPermissionDialogWrapper.dialog.isShowing()) {
            Utils.mPermissionDialogWrapper = Utils.showGoToPermissionDialog(this, Utils.mPermissionDialogWrapper
                    .request, Utils.mPermissionDialogWrapper.permissions);
        }
        Logger.d(TAG, "onResume()");
    }

    @Override
    protected void onPostResume() {

        super.onPostResume();
        Logger.d(TAG, "onPostResume()");
        // Migration is started on every post-resume.
        Migration.getInstance().startMigration(this);
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Finishes after the settings dialog has sent the user away from the app.
        if (isFromPermissionRequest) {
            isFromPermissionRequest = false;
            finish();
        }
        // A showing dialog is dismissed and its wrapper kept for onResume; otherwise the wrapper
        // is dropped so onResume does not rebuild it.
        if (Utils.mPermissionDialogWrapper != null && Utils.mPermissionDialogWrapper.dialog.isShowing()) {
            Utils.mPermissionDialogWrapper.dialog.dismiss();
        } else {
            Utils.mPermissionDialogWrapper = null;
        }
        Logger.d(TAG, "onPause()");
    }

    @Override
    protected void onDestroy() {

        cacheCounter.decrementAndGet();
        // The image cache is flushed only when no content fragment holds cache users and this
        // launch was not a shared memo.
        if (!mIsFromShareMemo && MemoContentFragment.mContentCacheCounter.get() == 0) {
            HtmlImageSpan.flushCache();
        }
        clearObjects();

        super.onDestroy();
        Logger.d(TAG, "onDestroy()");
        // The listener belongs to the observer taken in onCreate; an observer that is no longer
        // alive can't have listeners removed.
        if(mVto != null && mVto.isAlive()) {
            mVto.removeOnGlobalLayoutListener(mGolbalLayoutListener);
        }

    }

    /**
     * Sets action bar and layout backgrounds for the orientation; called only without split view,
     * where mainLayout exists.
     */
    private void changeDrawablesForScreenRotation(int orientation) {

        ActionBar mActionBar = getActionBar();

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Drawable backgroundDrawable = getResources().getDrawable(R.drawable.action_bg);

            mActionBar.setBackgroundDrawable(backgroundDrawable);
            mainLayout.setBackgroundResource(R.drawable.memo_bg);

        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            Drawable backgroundDrawable = getResources().getDrawable(R.drawable.action_bg_land);
            mActionBar.setBackgroundDrawable(backgroundDrawable);
            mainLayout.setBackgroundResource(R.drawable.memo_bg_land);

        }

    }

    /**
     * Handles rotation in place: backgrounds without split, split refresh on tablets, and a
     * delayed resync of the selected memo in landscape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!mUseSplitView) {
            changeDrawablesForScreenRotation(newConfig.orientation);
        }

        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? true : false;
        // Split panes are only recalculated when the orientation actually flips.
        if (mIsLandscape != isLandscape) {
            if (Features.isTablet() && mUseSplitView) {
                mIsLandscape = isLandscape;
                refreshLayouts();
                refreshSplitManager(false, false);

                if (mMemoListFragment != null && mMemoListFragment.getToolbar() != null) {
                    mMemoListFragment.getToolbar().dismissPopupMenus();
                }

                // When only the list remains, content popups are dismissed and the list redraws
                // its touch pointer.
                if (mSplitManager.getSplitMode() == SplitManager.SPLIT_MODE_LEFT_ONLY) {

                    if (mMemoContentFragment != null && mMemoContentFragment.getToolbar() != null) {
                        mMemoContentFragment.getToolbar().dismissPopupMenus();
                    }
                    if (mMemoListFragment != null) {
                        mMemoListFragment.drawMessageTouchPointer();
                    }
                }

            }
        }
        // Landscape tablets outside plain multi-window show the current memo beside the list, so
        // the loading flags follow the content fragment's state.
        if (isLandscape && Features.isTablet() && !isMultiWindowAndNotScaleWindow()) {

            // While editing, neither the current nor a deleted memo is loaded into the pane over
            // the open editor.
            if (mMemoContentFragment != null && mMemoContentFragment.isEditMode()) {
                Utils.isLoadingCurrentMemoEnabled = false;
                Utils.isLoadingDeletedMemoEnabled = false;
            } else if (mMemoContentFragment != null && !mMemoContentFragment.isEditMode()) {
                Utils.isLoadingCurrentMemoEnabled = false;
            } else {
                Utils.isLoadingCurrentMemoEnabled = true;
            }

            // Runs after 300 ms so the new layout exists before the selection is synced.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (mMemoListFragment != null && !CategoryManagementFragment.mIsAlive) {

                        // The selection is synced only when no edit, delete dialog or memo
                        // creation is in progress.
                        if (((mMemoContentFragment == null) || (mMemoContentFragment != null
                                && !mMemoContentFragment.isEditMode()))
                                && !MemoContentFragment.mIsDeleteDialogShowing && !MemoApp.isCreateMemo()) {
                            mMemoListFragment.updateSplitViewSelectedMemo();
                        }

                        // In action mode the right pane's views are disabled so the content can't
                        // be touched.
                        if (mMemoListFragment.isInActionmode()) {
                            MemoListFragment.enableDisableViewGroup((ViewGroup) findViewById(R.id.memo_view_right_screen), false);
                        }
                    }
                }
            }, 300);

        }

        // Back in portrait with split mode value 1 and the list searching, search focus is
        // dropped.
        if (!isLandscape && Features.isTablet() && mSplitManager != null && mSplitManager.getSplitMode()
                == 1 && mMemoListFragment != null && mMemoListFragment.isSearchMode()) {
            mMemoListFragment.setSearchFocus(false);
        }

    }

    /**
     * Drops references when the activity is destroyed; clearing mSearchQuery affects every
     * instance, since it is static.
     */
    private void clearObjects() {
        Logger.d(TAG, " clearObjects()");

        mSearchQuery = null;
        mMemoListFragment = null;

        mCurrentFragment = null;
        if (mFileUris != null) {
            mFileUris.clear();
            mFileUris = null;
        }

        mDuringCall = null;

        mSession = null;

        // Migration started in onPostResume is destroyed here.
        if (Migration.getInstance() != null) {
            Migration.getInstance().destroy();
        }
    }

    /**
     * method works as a refresh to left and right part of Memo
     *
     * @param id
     * @param isList
     * @param isView
     * @param intent
     */
    private void addFragmentToActivity(int id, boolean isList, boolean isView, Intent intent) {
        // Adds the list to the given container once, and puts a content fragment built from intent
        // in memo_view_container, replacing any existing one; transactions run at once so
        // onAttachFragment updates the fields before this returns.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = getFragmentManager().beginTransaction().setTransition(
                FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (isList) {

            MemoListFragment listFrag = (MemoListFragment) getFragmentManager().findFragmentById(
                    R.id.memo_list_left_screen);
            // The list is added only if neither this class nor the FragmentManager already has
            // one, so repeated calls never stack lists.
            if (mMemoListFragment == null && listFrag == null) {
                Fragment listFragment = getListFragment();
                transaction.add(id, listFragment);
                transaction.commitAllowingStateLoss();
                // Runs the add at once so onAttachFragment sets mMemoListFragment before the
                // caller continues.
                fm.executePendingTransactions();
            }
        }

        // intent must be non-null here, since its MemoContentActivity_bundle extra becomes the
        // fragment arguments.
        if (isView) {
            try {
                MemoContentFragment contentView = (MemoContentFragment) getFragmentManager().findFragmentById(
                        R.id.memo_view_container);
                if (contentView == null) {

                    Fragment contentFragment = getMemoContentFragment(intent);
                    Bundle args = intent.getBundleExtra("MemoContentActivity_bundle");
                    contentFragment.setArguments(args);
                    transaction.disallowAddToBackStack();

                    transaction.add(R.id.memo_view_container, contentFragment);
                    transaction.commitAllowingStateLoss();
                    fm.executePendingTransactions();
                } else {
                    // The old content fragment is removed and its menu turned off; the field is
                    // nulled so getMemoContentFragment builds a new fragment from this intent.
                    transaction.remove(contentView);
                    transaction.detach(contentView);
                    contentView.setHasOptionsMenu(false);
                    mMemoContentFragment = null;

                    Fragment contentFragment = getMemoContentFragment(intent);
                    Bundle args = intent.getBundleExtra("MemoContentActivity_bundle");
                    contentFragment.setArguments(args);
                    transaction.disallowAddToBackStack();

                    transaction.add(R.id.memo_view_container, contentFragment);
                    transaction.commitAllowingStateLoss();

                    transaction.setTransition(0);
                    fm.executePendingTransactions();
                }
            } catch (IllegalStateException ex) {
                Logger.e(TAG, "addFragmentToActivity " + ex);
            }
        }
    }

    /**
     * Removes the given list and/or composer at once and clears the matching field; callers in
     * this class pass a null list.
     */
    private void removeFragmentFromActivity(MemoListFragment list, MemoContentFragment composer) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (list != null) {
            ft.remove(list);
            list.setHasOptionsMenu(false);
            ft.commitAllowingStateLoss();
            fm.executePendingTransactions();
            mMemoListFragment = null;
        }

        if (composer != null) {
            try {
                ft.remove(composer);
                ft.detach(composer);
                composer.setHasOptionsMenu(false);
                ft.commitAllowingStateLoss();
                fm.executePendingTransactions();
                mMemoContentFragment = null;
            } catch (IllegalStateException e) {
                Logger.e(TAG, "removeFragmentFromActivity   IllegalStateException :" + e);
            }
        }
    }

    /**
     * Sets up the fragments or launches the content screen for the current mode.
     */
    private void initFragments() {
        // Acts on mMode, which must not be null because switching on a null enum throws; callers
        // check it first.
        Logger.d(TAG, "initFragments() for " + mMode);
        switch (mMode) {

            // Call-note view shows the list and launches the content screen in view mode, since
            // mMode is not EDIT here.
            case CALLNOTE_VIEW:
                if (mMemoListFragment != null && Mode.NORMAL.equals(mMode)) {
                    // nothing to do because fragment is alive already
                } else {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction().setTransition(
                            FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                    hasListFragment(fragmentTransaction, getListFragment());
                    requestMemoContentFragment(new ContentFragmentData(Mode.EDIT.equals(mMode)));
                    fragmentTransaction.commit();
                }

                break;
            // Opening a memo hands it to MemoContentActivity and closes Main; on split tablets
            // finishing waits DELAY_COMMON so the launch starts first.
            case VIEW:
            case EDIT:

                ContentFragmentData contentFragmentData =
                        new ContentFragmentData(Mode.EDIT.equals(mMode));

                if (Features.isTablet() && Utils.getEnableSplitMode()) {
                    // A shared memo arriving on a split tablet first saves whatever the embedded
                    // content pane holds.
                    if (mIsFromShareMemo && mMemoContentFragment != null) {
                        mMemoContentFragment.saveIfNeeded(mIsFromShareMemo);
                    }
                }

                requestMemoContentFragment(contentFragmentData);
                if (Features.isTablet() && Utils.getEnableSplitMode()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, DELAY_COMMON);
                } else {
                    finish();
                }
                break;

            // Shared content and call notes open a new memo in MemoContentActivity, then Main
            // finishes on the next message loop pass.
            case ACTION_SEND_IMAGE:
            case ACTION_SEND_TEXT:
            case ACTION_SEND_AUDIO:
            case CALLNOTE:
                contentFragmentData = new ContentFragmentData();
                if (mIsFromDragListener) {
                    if (mMemoListFragment != null && mMemoListFragment.isInActionmode()) {
                        mMemoListFragment.finishActionMode();
                    }

                    // Drag launches are marked as launched from history, and any list action mode
                    // is closed first.
                    contentFragmentData.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    requestMemoContentFragment(contentFragmentData);
                } else {
                    if (mMode == Mode.CALLNOTE) {
                        // Call notes always start a new memo in a fresh task, so no existing URI
                        // is passed.
                        mUri = null;

                        contentFragmentData.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    requestMemoContentFragment(contentFragmentData);
                }
                // When a list is already attached, the mode falls back to NORMAL.
                if (getListFragment().isAdded()) {
                    mMode = Mode.NORMAL;
                }
                // Turns off the transition animation for the finish that follows.
                overridePendingTransition(0, 0);
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        Main.this.finish();
                    }
                });
                break;

            // NORMAL, PICK_ONE and UNKNOWN: the list goes into the container; UNKNOWN commits an
            // empty transaction.
            default:

                if (mMemoListFragment != null && Mode.NORMAL.equals(mMode)) {
                    // nothing to do because fragment is alive already
                } else {
                    MemoListFragment listFragment = getListFragment();

                    FragmentTransaction transaction = getFragmentManager().beginTransaction().setTransition(
                            FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                    switch (mMode) {
                        case NORMAL:

                            hasListFragment(transaction, listFragment);
                            break;
                        case PICK_ONE:
                            hasListFragment(transaction, listFragment);
                            if (listFragment != null) {
                                // PICK_ONE also switches the list into single-pick action mode.
                                listFragment.setActionModeStyle(MemoListFragment.ActionModeStyle.PICK_ONE);
                            }
                            break;
                        default:
                            break;
                    }
                    transaction.commit();
                }

                break;
        }
    }

    /**
     * On tablets while editing: with focus the keyboard is shown unless in multi-window or
     * suppressed, then drag and clipboard listeners are registered; without focus the multi-window
     * drag listener is used and the clipboard listener removed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        if (Features.isTablet()) {
            if (mMemoContentFragment != null && mMemoContentFragment.isEditMode()) {
                if (hasFocus) {

                    if (!mMemoContentFragment.isMultiwindow() && !mMemoContentFragment.isPreventKeypadShow()) {

                        mMemoContentFragment.showKeyboard();
                    }
                    // In multi-window with the attach panel visible, or when suppressed, the
                    // keyboard is hidden.
                    if (mMemoContentFragment.isMultiwindow() && mMemoContentFragment.mIsAttachViewVisible
                            || mMemoContentFragment.isPreventKeypadShow()) {
                        mMemoContentFragment.hideKeyboard();
                    }

                    mMemoContentFragment.initializeDragListener();
                    mMemoContentFragment.registerClipboard(true);

                } else {
                    mMemoContentFragment.initDragListnerForMultiWindow();
                    mMemoContentFragment.registerClipboard(false);
                }
            }
        }
    }

    /**
     * Recomputes the split; ignoreSameSplitView skips recalculation when split view is already on,
     * and needAnimationDelay is passed to setSplitMode.
     */
    public void refreshSplitManager(boolean ignoreSameSplitView, boolean needAnimationDelay) {
        if (mSplitManager != null) {
            // With a list in split or left-only mode: landscape forces SPLITED, while portrait
            // with an empty list forces LEFT_ONLY.
            if (mMemoListFragment != null && (mSplitManager.getSplitMode() == SplitManager.SPLIT_MODE_SPLITED
                    || mSplitManager.getSplitMode() == SplitManager.SPLIT_MODE_LEFT_ONLY)) {
                int mListCount = (mMemoListFragment == null ? -1 : mMemoListFragment.getListCount());
                boolean landscape = getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE;
                mIsLandscape = landscape;
                if (mIsLandscape) {
                    mSplitManager.setUseSplitMode(true);

                    // When setSplitMode returns false, the layouts are refreshed directly.
                    if (!mSplitManager.setSplitMode(SplitManager.SPLIT_MODE_SPLITED, false)) {
                        mSplitManager.refreshLayouts();
                    }
                } else {
                    if (mListCount == 0) {
                        mSplitManager.setUseSplitMode(false);
                        if (!mSplitManager.setSplitMode(SplitManager.SPLIT_MODE_LEFT_ONLY, false)) {
                            mSplitManager.refreshLayouts();
                        }
                    }
                }
            }
            if (mSplitBarLine != null) {
                // Resets the divider to its unpressed drawable.
                mSplitBarLine.setBackgroundResource(R.drawable.tw_preference_contents_list_left_mtrl);
            }

            if (mUseSplitView) {
                if (!ignoreSameSplitView) {
                    mSplitManager.setUseSplitMode(canUseSplitMode());
                    if (!mSplitManager.setSplitMode(calcSplitMode(), needAnimationDelay)) {
                        mSplitManager.refreshLayouts();
                    }
                }
            } else {
                // Split view is switched on here if it was off, starting SPLITED when usable and
                // LEFT_ONLY otherwise.
                mUseSplitView = true;
                int splitMode = SplitManager.SPLIT_MODE_LEFT_ONLY;
                mSplitManager.setUseSplitMode(canUseSplitMode());
                if (canUseSplitMode()) {
                    splitMode = SplitManager.SPLIT_MODE_SPLITED;
                }
                if (!mSplitManager.setSplitMode(splitMode, false)) {
                    mSplitManager.refreshLayouts();
                }
            }
        }
    }

    /**
     * Split needs landscape and either no multi-window or a scaled (pen) window; e.g. landscape in
     * plain multi-window gives false.
     */
    public boolean canUseSplitMode() {
        return mIsLandscape && (!isMultiWindowMode() || (isMultiWindowMode() && isPenWindowMode()));
    }

    public boolean isMultiWindowMode() {
        return mMultiWindowActivity != null && mMultiWindowActivity.isMultiWindow();
    }

    public boolean isPenWindowMode() {
        return mMultiWindowActivity != null && mMultiWindowActivity.isScaleWindow();
    }

    public boolean isMultiWindowAndNotScaleWindow() {
        return isMultiWindowMode() && !isPenWindowMode();
    }

    /**
     * When split can't be used: LEFT_ONLY for a non-editing list in action or search mode,
     * RIGHT_ONLY when content is shown in a visible right pane, else LEFT_ONLY; when usable,
     * SPLITED. Picker instances and portrait memo creation always get LEFT_ONLY.
     */
    private int calcSplitMode() {
        int splitMode;
        if (!canUseSplitMode()) {
            boolean isEditmode = (mMemoContentFragment == null ? false : mMemoContentFragment.isEditMode());
            if (mMemoListFragment != null && (mMemoListFragment.isInActionmode() || (mMemoListFragment.isSearchMode()
                    && getSplitMode() != SplitManager.SPLIT_MODE_RIGHT_ONLY)) && !isEditmode) {
                splitMode = SplitManager.SPLIT_MODE_LEFT_ONLY;
            } else if (mMemoContentFragment != null && mRightScreen.getVisibility() == View.VISIBLE) {
                splitMode = SplitManager.SPLIT_MODE_RIGHT_ONLY;
            } else {
                splitMode = SplitManager.SPLIT_MODE_LEFT_ONLY;
            }
        } else {
            if (canUseSplitMode()) {
                splitMode = SplitManager.SPLIT_MODE_SPLITED;
            } else {
                splitMode = SplitManager.SPLIT_MODE_RIGHT_ONLY;
            }
        }
        // Matches the ExternalPicker class by simple name.
        if (this.getClass().getSimpleName().equals("ExternalPicker")) {
            splitMode = SplitManager.SPLIT_MODE_LEFT_ONLY;
        }
        if (!mIsLandscape && MemoApp.isCreateMemo()) {
            splitMode = SplitManager.SPLIT_MODE_LEFT_ONLY;
        }
        return splitMode;
    }

    /**
     * Starts MemoContentActivity: plain startActivity for VIEW or EDIT with VNT and shared-memo
     * extras, otherwise startActivityForResult with OPEN_MEMO so onActivityResult can handle
     * category changes.
     */
    private void requestMemoContentFragment(ContentFragmentData contentFragmentData) {

        Logger.d(TAG, "requestMemoContentFragment(" + mUri + ", " + contentFragmentData.isEditMode() + ")");
        if (mMemoListFragment != null) {
            // The list's print receiver is unregistered before the content screen takes over.
            mMemoListFragment.registerPrintReceiver(false);
        }
        // Create temp intent, to be passed to MemoContentfragment
        Intent intent = makeIntentForOpenMemo(contentFragmentData);
        if (Mode.VIEW.equals(mMode) || Mode.EDIT.equals(mMode)) {

            intent.putExtra("MemoContentFragment_isFromVNT", mIsFromVntFile);
            intent.putExtra("MemoContentFragment_isFromSharedMemo", mIsFromShareMemo);
            if (mStrVntContent != null) {
                intent.putExtra("MemoContentFragment_vntText", mStrVntContent);
            }

            try {
                startActivity(intent);// Launch new Activity for existing Memo
            } catch (ActivityNotFoundException e) {
                Logger.e(TAG, "Activity not found!");
                e.printStackTrace();
            }
            // Turns off the transition animation for the launch.
            overridePendingTransition(0, 0);
        } else {
            try {
                startActivityForResult(intent, OPEN_MEMO);
            } catch (ActivityNotFoundException e) {
                Logger.e(TAG, "Activity not found!");
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes the search string on to the content fragment.
     */
    @Override
    public void updateSearchString(String queryString) {
        if (mMemoContentFragment != null) {
            mMemoContentFragment.updateSearchString(queryString);
        }
    }

    /**
     * Unlike requestMemoContentFragment, embeds the content fragment in the right pane; the intent
     * only carries the arguments bundle and flags.
     */
    private void viewMemoContentFragment(ContentFragmentData contentFragmentData) {
        Logger.d(TAG, "requestMemoContentFragment(" + mUri + ", " + contentFragmentData.isEditMode() + ")");
        boolean editMode = contentFragmentData.isEditMode();
        String categoryUUID = contentFragmentData.getCategoryUUID();

        Bundle args = new Bundle();

        args.putBoolean("MemoContentFragment_isEditMode", editMode);
        args.putString("MemoContentFragment_categoryUUID", categoryUUID);
        args.putString("MemoContentActivity_searchString", contentFragmentData.getSearchString());

        Intent intent = new Intent().setClass(this, MemoContentActivity.class);

        intent.putExtra("MemoContentActivity_bundle", args);
        intent.setFlags(contentFragmentData.getFlags());
        addFragmentToActivity(R.id.memo_view_container, false, true, intent);
    }

    /**
     * Builds the MemoContentActivity intent: an arguments bundle with edit state and category,
     * call-note data while a call is active, widget flags, shared text, image or audio URIs, the
     * memo URI and the ContentFragmentData flags.
     */
    private Intent makeIntentForOpenMemo(ContentFragmentData contentFragmentData) {

        boolean editMode = contentFragmentData.isEditMode();
        String categoryUUID = contentFragmentData.getCategoryUUID();

        Bundle args = new Bundle();

        args.putBoolean("MemoContentFragment_isEditMode", editMode);
        args.putString("MemoContentFragment_categoryUUID", categoryUUID);

        // The call state is checked again here: if the call has ended, the mode drops to NORMAL
        // and no call data is added.
        if (Mode.CALLNOTE.equals(mMode)) {

            if (mMemoListFragment != null && mMemoListFragment.isInActionmode()) {
                mMemoListFragment.finishActionMode();
            }
            TelephonyManager tM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            boolean stopCallNote = (tM.getCallState() == TelephonyManager.CALL_STATE_IDLE);
            if (stopCallNote == true) {
                mMode = Mode.NORMAL;
            } else {

                args.putBoolean("MemoContentFragment_duringcall", true);

                if (mDuringCall != null) {
                    args.putString("MemoContentFragment_titleprefix", mDuringCall.getString(EXTRA_TITLE));
                    args.putString("MemoContentFragment_phoneNum", mDuringCall.getString(EXTRA_PHONENUMBER));
                }

            }
        }

        // Create edit intent, to be passed along, to MemoContentFragment
        Intent intent = new Intent().setClass(this, MemoContentActivity.class);
        intent.putExtra("MemoContentActivity_bundle", args);
        intent.putExtra(EXTRA_KEY_FROM_WIDGET, mIsFromWidget);
        intent.putExtra(EXTRA_KEY_WIDGET_PICK_MEMO, mIsPickMemo);
        intent.putExtra(EXTRA_KEY_FROM_WIDGET_ID, mWidgetID);

        // Drag launches use the category last saved by the list, empty if none.
        if (mIsFromDragListener) {
            String mCategoryUUID = null;
            SharedPreferences pref = getSharedPreferences("MemoListFragment_category_pref",
                    Context.MODE_PRIVATE);
            mCategoryUUID = pref.getString("MemoListFragment_category_uuid", "");
            args.putString("MemoContentFragment_categoryUUID", mCategoryUUID);
        }
        // Added for sending additional info to ExternalPicker activity
        if (this.getClass().getSimpleName().equals("ExternalPicker")) {
            intent.putExtra("isUiPickerMode", true);
        }
        // If an image shared from outside Memo, add the Intent extras
        if (Mode.ACTION_SEND_IMAGE.equals(mMode)) {
            if (mStrTitleText != null) {
                // Titles under 30 characters are sent as the title; longer ones are prepended to
                // the body, e.g. a 40-character title T with body B gives "T\nB".
                if (mStrTitleText.length() < 30) {
                    intent.putExtra("MemoContentFragment_titleSendExtra", mStrTitleText);
                } else {
                    if (mStrBodyText != null) {
                        mStrBodyText = mStrTitleText + "\n" + mStrBodyText;
                    } else {
                        mStrBodyText = mStrTitleText;
                    }
                }
            }
            if (mStrBodyText != null) {
                intent.putExtra("MemoContentFragment_stringSendExtra", mStrBodyText);
            }
            if (mFileUris != null) {
                // May replace mFileUris with attachment URIs and mark them for deletion.
                intent = getImageFileList(intent);
            }
            intent.putParcelableArrayListExtra("MemoContentFragment_actionSendImageUri", mFileUris);
            // A shared image always starts a new memo.
            mUri = null;
            intent.putExtra("isFromShareVia", true);

            // if an audio file shared from outside Memo, add the Intent extras
        } else if (Mode.ACTION_SEND_AUDIO.equals(mMode)) {
            intent.putParcelableArrayListExtra("MemoContentFragment_actionSendAudioUri", mFileUris);
            intent.putExtra("isFromShareVia", true);

            // if text shared from outside Memo, add the Intent extras
        }
        if (Mode.ACTION_SEND_TEXT.equals(mMode)) {
            if (mStrTitleText != null) {
                intent.putExtra("MemoContentFragment_titleSendExtra", mStrTitleText);
            }
            intent.putExtra("MemoContentFragment_stringSendExtra", mStrBodyText);
            intent.putExtra("isFromShareVia", true);
        }
        // A reminder URI takes priority over the data URI.
        if (mReminderUri != null) {
            intent.putExtra("MemoContentActivity_uri", mReminderUri);
        } else {
            intent.putExtra("MemoContentActivity_uri", mUri);
        }
        intent.putExtra("MemoContentFragmentisFromDragListener", mIsFromDragListener);
        if (contentFragmentData.isNeedAddAnim()) {
            intent.putExtra("MemoContentFragment_isFromAddMemo", true);
        }
        if (contentFragmentData.getSearchString() != null) {
            intent.putExtra("MemoContentFragment_searchstring", contentFragmentData.getSearchString());
        }
        // setFlags replaces any flags set earlier on this intent with the ContentFragmentData
        // flags.
        intent.setFlags(contentFragmentData.getFlags());

        return intent;
    }

    /**
     * Grants read permission on each non-null image URI to the package named in the call; URIs
     * with the checked content prefix are copied into a new session, and the resulting attachment
     * URIs replace mFileUris with isToBeDeleted set.
     */
    private Intent getImageFileList(Intent intent) {
        ArrayList<Parcelable> gmailImageList = new ArrayList<Parcelable>();
        int receiveMultiUrisSize = mFileUris.size();
        for (int i = 0; i < receiveMultiUrisSize; i++) {
            Uri image_uri = (Uri) mFileUris.get(i);
            if (image_uri != null) {
                grantUriPermission("com.samsung.android.app.memo", image_uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                if (image_uri.toString().startsWith("content://gmail")) {
                    // The looked-up image info is merged into the intent's extras, so when several
                    // URIs match, later values overwrite earlier ones.
                    Bundle bundle = ImageUtil.lookupImageInfo(image_uri);
                    intent.putExtras(bundle);
                    int orientation = bundle.getInt("ImageUtil_orientation", 0);
                    String displayName = bundle.getString("ImageUtil_displayname", "null");
                    Session session = null;
                    try {
                        // Session id -1 is used for the attachment copy; a session failure is
                        // logged and that image left out.
                        session = new Session(-1L);
                        Uri attachmentUri = session.addFile(image_uri, displayName, "image/jpeg", orientation, false);
                        if (attachmentUri != null) {
                            gmailImageList.add(attachmentUri);
                        }
                    } catch (SessionException e) {
                        Logger.d(TAG, "requestMemoContentFragment", e);
                    }
                }
            }
        }
        // mFileUris stays unchanged when no attachment was created.
        if ((gmailImageList != null) && !gmailImageList.isEmpty()) {
            mFileUris = gmailImageList;
            intent.putExtra("isToBeDeleted", true);

        }
        return intent;
    }

    /**
     * For OPEN_MEMO, stores a pending category change and forwards any message; then, for any
     * request code, RESULT_OK finishes a widget launch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        String categoryUUID;
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case OPEN_MEMO:

                // A category changed inside the content screen becomes the list's saved category.
                if (Utils.mIsCategoryChanged && Utils.mCurCategoryID != null) {
                    categoryUUID = Utils.mCurCategoryID;
                    savePreferences(categoryUUID);
                    Utils.mIsCategoryChanged = false;
                }

                if (data != null && data.hasExtra(EXTRA_MESSAGE_ID)) {
                    int message_Id = data.getIntExtra(EXTRA_MESSAGE_ID, -1);
                    Serializable obj = data.getSerializableExtra(Main.EXTRA_OBJECT);
                    sendMessage(message_Id, obj);
                }

                break;
        }

        switch (resultCode) {
            case RESULT_OK:
                if (mIsFromWidget) {
                    finish();
                }
                break;
            case RESULT_CANCELED:
                break;
        }

    }

    /**
     * Puts the category screen into fragment_container with a back stack entry, so back returns to
     * the list; nothing happens while finishing.
     */
    @Override
    public void startCategoryManagementFragment() {

        if (!isFinishing()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            transaction.replace(R.id.fragment_container, new CategoryManagementFragment());
            transaction.addToBackStack(null);

            try {
                transaction.commit();
            } catch (IllegalStateException e) {
                // After state has been saved, commit throws, so commitAllowingStateLoss is tried
                // instead.
                transaction.commitAllowingStateLoss();
                Logger.e(TAG, "onClick   IllegalStateException :" + e);
            }
        }
    }

    /**
     * Puts the list into the split left pane or the single container; if replace throws, the
     * fragment is removed and added again.
     */
    private void hasListFragment(FragmentTransaction transaction, MemoListFragment listFragment) {
        if (Utils.getEnableSplitMode()) {
            try {
                transaction.replace(R.id.memo_list_left_screen, listFragment);
            } catch (IllegalStateException e) {
                Logger.d(TAG, "hasListFragment", e);
                transaction.remove(listFragment);
                transaction.add(R.id.memo_list_left_screen, listFragment);
            }
        } else {
            try {
                transaction.replace(R.id.fragment_container, listFragment);
            } catch (IllegalStateException e) {
                Logger.d(TAG, "hasListFragment", e);
                transaction.remove(listFragment);
                transaction.add(R.id.fragment_container, listFragment);
            }
        }
    }

    /**
     * LIST_VIEW hides the title, icon and home; CATEGORY_VIEW shows a back arrow as home-up; other
     * styles leave the bar unchanged.
     */
    @Override
    public void setActionBarStyle(ActionBarStyle style) {

        Logger.d(TAG, "setActionBarStyle()" + style);
        ActionBar actionBar = getActionBar();
        if (ActionBarStyle.LIST_VIEW == style) {
            actionBar.setIcon(R.color.transparent);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

        } else if (ActionBarStyle.CATEGORY_VIEW == style) {
            actionBar.setHomeAsUpIndicator(R.drawable.tw_ic_ab_back_holo_light);
            actionBar.setHomeActionContentDescription(R.string.tb_navigate_up);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);

        }

    }

    @Override
    public void setActionBarTitle(CharSequence title) {

        Logger.d(TAG, "setActionBarTitle()" + title);

        ActionBar ab = getActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(title);
    }

    @Override
    public void setActionBarTitle(int resId) {

        Logger.d(TAG, "setActionBarStyle()" + resId);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(resId);
    }

    @Override
    public void setActionBarCustomView(View view, ActionBar.LayoutParams layoutParams) {
        Logger.d(TAG, "setActionBarCustomView()");
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(view, layoutParams);

    }

    /**
     * On split tablets the current content is saved first, then an existing memo opens in the
     * right pane with a new session and list selection, while -1 launches MemoContentActivity for
     * a new memo; elsewhere the memo always goes to MemoContentActivity.
     */
    @Override
    public void openContent(long memoId, ContentFragmentData contentFragmentData) {

        if (Features.isTablet() && Utils.getEnableSplitMode()) {

            if(mMemoContentFragment != null) {
                mMemoContentFragment.saveIfNeeded(false);
            }

            if (memoId != -1L) {
                mUri = ContentUris.withAppendedId(MemoContract.BASE_URI_MEMO, memoId);
                // If the session can't be created, mSession keeps its previous value.
                try {
                    mSession = new Session(mUri);
                } catch (SessionException e) {
                }
                viewMemoContentFragment(contentFragmentData);
                if (mMemoListFragment != null) {
                    mMemoListFragment.setSelectedItemForViewer(memoId);
                    mMemoListFragment.hideToolBar();
                }
            } else {

                if (onComposerClose != null && memoId != -1L) {
                    onComposerClose.onEvent();
                }
                // A new memo has no URI.
                mUri = null;
                requestMemoContentFragment(contentFragmentData);

            }
        } else {
            mUri = ContentUris.withAppendedId(MemoContract.BASE_URI_MEMO, memoId);
            requestMemoContentFragment(contentFragmentData);

        }

    }

    @Override
    public void onCategroyChanged(String uuid, String title, boolean mCancel) {
        if (mMemoListFragment != null) {
            mMemoListFragment.reloadedCursor(uuid, title);
        }
    }

    /**
     * Pops the top back-stack entry if there is one; otherwise it acts as a back press.
     */
    @Override
    public void onFragmentSuicide(String tag) {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            onBackPressed();
        }
    }

    @Override
    public Session getSession() {
        return mSession;
    }

    @Override
    public void showGeneralErrorMessage() {
        Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void sendMessage(int messageId, Object obj) {
    }

    @Override
    public void onStart(Object target, boolean isSurfaceEvent) {
    }

    @Override
    public void onProgress(Object target, int millis) {
    }

    @Override
    public void onFinish(Object target, boolean isSurfaceEvent) {
    }

    @Override
    public void onRequest(Object target, boolean isConfigChange) {
    }

    @Override
    public void onClose(Object target) {
    }

    /** helper for dataflow betw Composer & List */
    private final OnEventListener onComposerStateChanged = new OnEventListener() {

        @Override
        public void onEvent() {
            if (mSplitManager != null) {
                if (!canUseSplitMode() || !Utils.getEnableSplitMode()) {
                    mSplitManager.setSplitMode(SplitManager.SPLIT_MODE_RIGHT_ONLY, true);
                } else if (canUseSplitMode() && Utils.getEnableSplitMode()) {
                    if (canUseSplitMode() && Utils.getEnableSplitMode() && !mIsMemoAttachMode) {
                        mSplitManager.setSplitMode(SplitManager.SPLIT_MODE_SPLITED, true);
                    }
                }
                // Composer-only mode ends once the composer reports a state change.
                if (mIsComposerOnly) {
                    mIsComposerOnly = false;
                }
            }
        }
    };

    @Override
    public void finishActionMode() {
        if (mMemoListFragment != null) {
            mMemoListFragment.finishActionMode();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Always reports the request handled, even with no list fragment.
        if (mMemoListFragment != null) {
            mMemoListFragment.onSearchRequested();
        }
        return true;
    }

    /**
     * Uses the DATA column of the first row. With no row or no DATA value, the URI path itself is
     * wrapped as a file URI.
     */
    public Uri getRealPathFromURI(Uri contentURI) {
        Cursor cursor = this.getContentResolver().query(contentURI, null, null, null, null);
        String path = null;
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (idx != -1) {
                path = cursor.getString(idx);
            }
            if (path != null) {
                // A DATA path from the query is converted by Utils.getAbsolutePath before use.
                path = Utils.getAbsolutePath(this, path);
            }

        }
        if (path == null) {
            path = contentURI.getPath();
        }
        if (cursor != null) {
            cursor.close();
        }

        return Uri.fromFile(new File(path));
    }

    /**
     * SEARCH closes action mode and falls through to DEL; DEL and FORWARD_DEL go to the category
     * screen if it consumes them, otherwise fall through to N, which goes to the list; Y goes to
     * the content fragment only while its editor or title has focus.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean consumed;

        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:// 84
                finishActionMode();
            case KeyEvent.KEYCODE_DEL:// 67
            case KeyEvent.KEYCODE_FORWARD_DEL:// 112
                Fragment mFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                if (mFragment instanceof CategoryManagementFragment
                        && ((CategoryManagementFragment) mFragment).onKeyDown(keyCode, event)) {
                    consumed = true;
                    break;
                }
            case KeyEvent.KEYCODE_N:// 42
                consumed = (mMemoListFragment == null ? super.onKeyDown(keyCode, event) : mMemoListFragment.onKeyDown(
                        keyCode, event));
                break;
            case KeyEvent.KEYCODE_Y:// 53
                consumed =
                        (mMemoContentFragment != null && (mMemoContentFragment.isEditorFocussed() || mMemoContentFragment
                                .isTitleFocussed()) ? mMemoContentFragment.onKeyDown(keyCode, event) : super.onKeyDown(
                                keyCode, event));
                break;
            default:
                consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean consumed;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A long BACK press reports not consumed and does not reach super.
                consumed = (keyCode == KeyEvent.KEYCODE_MENU ? true : false);
                break;
            default:
                consumed = (super.onKeyLongPress(keyCode, event) ? true : false);

        }
        return consumed;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {

        return super.onKeyMultiple(keyCode, count, event);
    }

    /**
     * Starts as consumed, so canceled events and BACK ups that were not tracked return true
     * without being handled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean consumed = true;

        if ((event.getFlags() & KeyEvent.FLAG_CANCELED) == 0 && (event.isTracking() || KeyEvent.KEYCODE_BACK != keyCode)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN:// 20
                case KeyEvent.KEYCODE_A:// 29
                case KeyEvent.KEYCODE_F:// 34
                case KeyEvent.KEYCODE_NUMPAD_ENTER:// 160
                    consumed = (mMemoListFragment == null
                            ? super.onKeyUp(keyCode, event)
                            : mMemoListFragment.onKeyUp(keyCode, event));
                    break;
                case KeyEvent.KEYCODE_S:// 47
                case KeyEvent.KEYCODE_Z:// 54
                    consumed = (mMemoContentFragment != null && (mMemoContentFragment.isEditorFocussed()
                            || mMemoContentFragment.isTitleFocussed())
                            ? mMemoContentFragment.onKeyUp(keyCode, event)
                            : super.onKeyUp(keyCode, event));
                    break;
                case KeyEvent.KEYCODE_BACK:// 4
                    // While the overlay blocks the list, BACK goes only to the content fragment.
                    if (Features.isTablet() && isListViewDisable()) {
                        mMemoContentFragment.onKeyUp(keyCode, event);
                        break;
                    }
                    if (!event.isLongPress() && !event.isCanceled()) {
                        // On phones, BACK first closes an open search.
                        if (!Features.isTablet() && mMemoListFragment != null && mMemoListFragment.isSearchMode()) {
                            mMemoListFragment.closeSearch();
                            break;
                        }
                        if (Features.isTablet()) {
                            if (mMemoListFragment != null) {
                                mMemoListFragment.setListFocus();
                            }
                        }
                        if (!mUseSplitView) {
                            consumed = super.onKeyUp(keyCode, event);
                        } else {
                            if (mSplitManager != null) {
                                isBackspacePressed = true;
                                int splitMode = mSplitManager.getSplitMode();

                                // In split modes 0 or 2 the list may take BACK first, unless
                                // landscape with a web fragment open in the content.
                                if (mMemoListFragment != null && (!mIsLandscape || mMemoContentFragment == null
                                        || !mMemoContentFragment.isWebFragmentOpen()) && (splitMode == 0
                                        || splitMode == 2) && mMemoListFragment.handleBackKey()) {
                                    mIsFinish = false;
                                    break;
                                }
                                mIsLandscape = getResources().getConfiguration().orientation
                                        == Configuration.ORIENTATION_LANDSCAPE;

                                // Next the content fragment gets BACK in portrait, with a web
                                // fragment open, or in plain multi-window landscape.
                                if (mMemoContentFragment != null && (!mIsLandscape || (mIsLandscape
                                        && mMemoContentFragment.isWebFragmentOpen()) || (mIsLandscape
                                        && isMultiWindowMode() && !isPenWindowMode()))
                                        && mMemoContentFragment.onKeyUp(keyCode, event)) {
                                    mIsFinish = false;
                                    break;
                                }
                                // Then a visible list may consume it.
                                if (mMemoListFragment != null && mLeftScreen.getVisibility() == View.VISIBLE
                                        && mMemoListFragment.onKeyUp(keyCode, event)) {
                                    break;
                                }
                                // No fragment took BACK, so the activity is finishing;
                                // updateCurrentMemoListner and getNextSplitMode read this.
                                mIsFinish = true;
                            }
                            // The content fragment gets BACK if its editor or title is focused;
                            // otherwise super handles it as a normal back press.
                            consumed = (mMemoContentFragment != null && (mMemoContentFragment.isEditorFocussed()
                                    || mMemoContentFragment.isTitleFocussed())
                                    ? mMemoContentFragment.onKeyUp(keyCode, event)
                                    : super.onKeyUp(keyCode, event));
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_MENU:// 82
                    if (mSplitManager != null) {
                        int splitMode = mSplitManager.getSplitMode();

                        // MemoListFragment
                        if (mMemoListFragment != null && (splitMode == 0
                                || mMemoListFragment.getListCount() == 0)) {
                            consumed =
                                    (mMemoListFragment == null ? super.onKeyUp(keyCode, event) : mMemoListFragment
                                            .onKeyUp(keyCode, event));

                            // MemoContentFragment
                        } else if (mRightScreen != null && mMemoListFragment != null && !mMemoListFragment
                                .isInActionmode() && (mRightScreen.getVisibility() == View.VISIBLE
                                || splitMode != 1)) {

                            consumed =
                                    (mMemoContentFragment == null ? super.onKeyUp(keyCode, event)
                                            : mMemoContentFragment.onKeyUp(keyCode, event));
                        } else {
                            consumed = super.onKeyUp(keyCode, event);
                        }
                    } else {
                        consumed = (mMemoListFragment == null ? super.onKeyUp(keyCode, event) : mMemoListFragment
                                .onKeyUp(keyCode, event));
                    }
                    break;
                case KeyEvent.KEYCODE_SEARCH:// 84
                case KeyEvent.KEYCODE_DEL:// 67
                    consumed = (mMemoListFragment == null ? super.onKeyUp(keyCode, event) : mMemoListFragment.onKeyUp(
                            keyCode, event));
                    break;
                default:
                    consumed = super.onKeyUp(keyCode, event);
            }
        }
        return consumed;
    }

    /**
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager() != null && mCurrentFragment == null) {
            mCurrentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        }
        isBackspacePressed = false;
        if (mCurrentFragment instanceof CategoryManagementFragment) {
            super.onBackPressed();
            mCurrentFragment = null;
        } else {
            mIsFinish = false;
            super.onBackPressed();
        }
    }

    /**
     * Records each attached fragment and wires its listeners: close handling for the list; state,
     * close, mode, save and editor-width callbacks for the content.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment != null) {
            super.onAttachFragment(fragment);
            mCurrentFragment = fragment;
            super.onAttachFragment(fragment);
            if (fragment instanceof MemoListFragment) {
                mMemoListFragment = (MemoListFragment) fragment;
                mMemoListFragment.setOnCloseListener(onComposerClose);

            } else if (fragment instanceof MemoContentFragment) {
                mMemoContentFragment = (MemoContentFragment) fragment;

                mMemoContentFragment.setOnStateChangedListener(onComposerStateChanged);

                mMemoContentFragment.setOnCloseListener(onContentComposerClose);
                mMemoContentFragment.setOnModeChangeListner(onComposerModeChange);
                mMemoContentFragment.setOnSaveChangeListner(updateCurrentMemoListner);

                // The content fragment's editor-width callback is passed to the split manager.
                mSplitManager.setOnEditorWidthChanged(mMemoContentFragment.getonEditorWidthChanged());
            }
        }
    }

    /** helper for dataflow betw Composer & Texteditor as well */
    private final OnEventListener updateCurrentMemoListner = new OnEventListener() {

        @Override
        public void onEvent() {
            if (getSplitMode() == SplitManager.SPLIT_MODE_SPLITED && !mIsFinish) {
                ContentFragmentData contentdata = new ContentFragmentData(null, false);
                openContent(mMemoListFragment.getcurrentMemoID(), contentdata);
            }
        }

    };
    /** LaF-related STUFF */
    private OnGlobalLayoutListener mGolbalLayoutListener = new OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            refreshLayouts();
        }
    };

    /**
     * Updates the split manager only when the decor size differs from the last one; e.g. rotating
     * 1280x800 to 800x1280 passes the new width.
     */
    private void refreshLayouts() {
        int newWidth = getWindow().getDecorView().getWidth();
        int newHeight = getWindow().getDecorView().getHeight();
        boolean changed = (mOldWidth != newWidth || mOldHeight != newHeight) ? true : false;

        if (mSplitManager != null && changed) {
            Logger.d(TAG, "addOnGlobalLayoutListener width=" + newWidth);
            mSplitManager.setWidth(newWidth);
            mSplitManager.setUseSplitMode(true);

            mSplitManager.refreshLayouts();
            mOldWidth = newWidth;
            mOldHeight = newHeight;
        }
    }

    /** Multiwindow STUFF */
    private boolean initSplitManager() {
        Logger.i(TAG, "initSplitManager()");
        mUseSplitView = Utils.getEnableSplitMode();
        if (mUseSplitView) {
            inflateSplit();
        }

        int splitMode = SplitManager.SPLIT_MODE_LEFT_ONLY;
        if (mUseSplitView && canUseSplitMode()) {
            if (mIsComposerOnly) {
                splitMode = SplitManager.SPLIT_MODE_RIGHT_ONLY;
            } else {
                splitMode = SplitManager.SPLIT_MODE_SPLITED;
            }
        }
        if (this.getClass().getSimpleName().equals("ExternalPicker")) {
            splitMode = SplitManager.SPLIT_MODE_LEFT_ONLY;
        }

        Window window = getWindow();

        WindowManager.LayoutParams attr = window.getAttributes();
        int width = attr.width;
        int height = attr.height;
        DisplayMetrics displaymetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // A window width or height of MATCH_PARENT or WRAP_CONTENT is zero or negative, so the
        // display metrics size is used instead.
        if (width <= 0) {
            width = displaymetrics.widthPixels;
        }
        if (height <= 0) {
            height = displaymetrics.heightPixels;
        }
        Logger.d(TAG, "initSplitManager width=" + width + " height = " + height);
        mSplitManager = new SplitManager(mLeftScreen, mRightScreen, mSplitBar, this);
        mSplitManager.setWidth(width);
        if (mUseSplitView) {
            mSplitManager.setUseSplitMode(true);
        } else {
            mSplitManager.setUseSplitMode(false);
        }
        mSplitManager.setSplitMode(splitMode, false);
        return true;
    }

    /**
     * Inflates the split bar once; after inflation the stub is no longer in the hierarchy, so a
     * later call finds null and keeps the existing bar.
     */
    private void inflateSplit() {

        ViewStub stub = (ViewStub) findViewById(R.id.splitbar_stub);
        if (stub != null) {
            Logger.i(TAG, "initSplitManager inflate");
            mSplitBar = stub.inflate();
            mSplitBarLine = mSplitBar.findViewById(R.id.splitbar_screen);
        }

        if (mSplitBar != null && mSplitBarLine != null) {
            mSplitBar.setOnTouchListener(new View.OnTouchListener() {
                private int mDownX;

                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    boolean isConsume = false;
                    int x;
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mSplitBarLine.setBackgroundResource(R.drawable.tw_preference_contents_list_left_press_mtrl);
                            // Under RTL, x is negated so a drag toward the list side always gives
                            // the same sign.
                            if (!Utils.isRTLlanguage()) {
                                mDownX = (int) ev.getRawX();
                            } else {
                                mDownX = -(int) ev.getRawX();
                            }
                            mMemoListFragment.drawMessageTouchPointer();
                            isConsume = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (Utils.isRTLlanguage()) {
                                x = -(int) ev.getRawX();
                            } else {
                                x = (int) ev.getRawX();
                            }
                            // Movement is passed in steps, e.g. down at 500 then move to 520 gives
                            // 20, or -20 under RTL; mDownX then moves to the new x.
                            int dis = x - mDownX;
                            mSplitManager.UpdateSplitPosition(dis);
                            isConsume = true;
                            mDownX = x;
                            break;
                        case MotionEvent.ACTION_UP:
                            mSplitBarLine.setBackgroundResource(R.drawable.tw_preference_contents_list_left_mtrl);
                            mMemoListFragment.drawMessageTouchPointer();
                    }
                    return isConsume;
                }
            });
        } else {
            Logger.i(TAG, "initSplitManager inflate failed");
        }
    }

    /**
     * Applies the next split mode and removes the composer; getNextSplitMode only returns 0, 2 or
     * -1, so every call removes it.
     */
    private void composerRequestsClosing(Intent intent) {
        int splitMode = getNextSplitMode();
        mSplitManager.setSplitMode(splitMode, false);
        if (splitMode == 0 || splitMode == 2 || splitMode == -1) {
            removeComposer();
        }
    }

    /**
     * Saves a pending category change, then removes the content fragment from the right pane and
     * recomputes the split.
     */
    public void removeComposer() {
        if (mMemoContentFragment != null) {

            if (Utils.mIsCategoryChanged && Utils.mCurCategoryID != null) {
                String categoryUUID = Utils.mCurCategoryID;
                savePreferences(categoryUUID);
                Utils.mIsCategoryChanged = false;
            }

            MemoContentFragment details = (MemoContentFragment) getFragmentManager().findFragmentById(
                    R.id.memo_view_container);

            if (details != null) {
                closeContextMenu();

                removeFragmentFromActivity(null, details);
                refreshSplitManager(false, false);
            }
        }
    }

    /**
     * helper methods
     */
    public int getSplitMode() {
        // SPLIT_MODE_NONE when no split manager exists, as without split view.
        int result = SplitManager.SPLIT_MODE_NONE;
        if (mSplitManager != null) {
            result = mSplitManager.getSplitMode();
            Logger.i(TAG, "getSplitMode,return=" + result);
        }
        return result;
    }

    /**
     * True only with split mode enabled and the mode at 0 or 1.
     */
    public boolean isLeftRightSplitOnly() {
        boolean result = false;
        if (mSplitManager != null) {
            if ((Utils.getEnableSplitMode())) {
                int splitmode = mSplitManager.getSplitMode();
                if (splitmode == 0 || splitmode == 1) {
                    result = true;
                } else {
                    result = false;
                }
                Logger.i(TAG, "isLeftRightSplitOnly,return=" + result);
            }
        }
        return result;
    }

    public SMultiWindowActivity getMultiWindowActivity() {
        return mMultiWindowActivity;
    }

    /**
     * Split mode to use once the composer closes, or -1 if there is none.
     */
    public int getNextSplitMode() {
        int result;

        if ((mIsLandscape || !mIsFinish) && !mIsComposerOnly) {
            if ((!canUseSplitMode()) || (!Utils.getEnableSplitMode())) {
                result = 0;
            } else {
                result = 2;
            }
        } else {
            result = -1;
        }

        return result;
    }

    public MemoContentFragment getMemoContentFragment() {
        return mMemoContentFragment;
    }

    public SplitManager getSplitManger() {
        return mSplitManager;
    }

    /**
     * Consumes every touch, so the list behind the overlay receives none.
     */
    View.OnTouchListener disableAreaTouchListner = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            return true;
        }
    };

    /**
     * Set as the list fragment's close listener: clears the selection and closes the composer,
     * then lifts the overlay.
     */
    private OnEventListener onComposerClose = new OnEventListener() {

        @Override
        public void onEvent() {
            if (mMemoContentFragment != null) {
                mMemoContentFragment.removeOptionMenu();
                mMemoListFragment.setSelectedItemForViewer(-1L);
                composerRequestsClosing(mMemoContentFragment.getIntent());
            }
            removeListDisableView();
        }
    };

    /**
     * Set as the content fragment's close listener: also returns focus to the list, and forgets
     * mCurrentFragment unless BACK started the close.
     */
    private OnEventListener onContentComposerClose = new OnEventListener() {

        @Override
        public void onEvent() {
            if (mMemoContentFragment != null) {
                mMemoContentFragment.removeOptionMenu();
                mMemoListFragment.setListFocus();
                mMemoListFragment.setSelectedItemForViewer(-1L);
                composerRequestsClosing(mMemoContentFragment.getIntent());
                if (!isBackspacePressed) {
                    mCurrentFragment = null;
                }

            }
            removeListDisableView();
        }
    };

    /**
     * When the composer enters edit mode, the overlay blocks the list and search focus is dropped.
     */
    private OnEventListener onComposerModeChange = new OnEventListener() {

        @Override
        public void onEvent() {
            if (disableListView != null) {
                disableListView.setVisibility(View.VISIBLE);
            }

            if (mMemoListFragment != null) {
                mMemoListFragment.setSearchFocus(false);
            }
        }
    };

    /**
     * Lifts the overlay and gives search focus back to the list.
     */
    public void removeListDisableView() {

        if (disableListView != null) {
            disableListView.setVisibility(View.GONE);
        }
        if (mMemoListFragment != null) {
            mMemoListFragment.setSearchFocus(true);
        }
    }

    public boolean isListViewDisable() {
        if (disableListView != null && disableListView.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Before a memo is shared, the embedded content is pushed into its session.
     */
    @Override
    public void updateSessionOnMemoShare() {
        updateCurrentContentToSession();
    }

    public void updateCurrentContentToSession() {
        if (mMemoContentFragment != null) {
            mMemoContentFragment.requestUpdateSession();
        }
    }

    /**
     * True when the intent has a type and either points to an existing .memo file or its type
     * contains the shared-memo or generic binary MIME type; e.g. an image type with a .jpg file
     * gives false.
     */
    private boolean hideMainList() {
        boolean result = false;
        if (getIntent() != null && getIntent().getData() != null) {

            Uri fileUri = getIntent().getData();
            String sFilepath = "";

            if (fileUri != null && ContentResolver.SCHEME_FILE.equals(fileUri.getScheme())) {
                File fileVnt = new File(fileUri.getPath());
                if (fileVnt.exists()) {

                    sFilepath = fileUri.getPath();
                }
            }
            if (getIntent().getType() != null && ((sFilepath != null && sFilepath.toLowerCase().endsWith(
                    ".memo")) || getIntent().getType().contains(MIME_TYPE_SBEAM) || getIntent().getType()
                    .contains(MIME_TYPE_UNKNOWN)))
            {

                result = true;
            }
        }
        return result;
    }

    /**
     * Unlike hideMainList, image types also count here.
     */
    private void isCheckedShared() {
        if (getIntent().getType() != null) {
            if (getIntent().getType().contains(MIME_TYPE_SBEAM) || getIntent().getType().contains(MIME_TYPE_UNKNOWN) || getIntent()
                    .getType().contains(MIME_TYPE_IMAGE)) {
                isFromSharedMemo = true;
            }
        }

    }

    @Override
    public void disableListItemTouch() {
        mMemoListFragment.disableTouch();
    }

    /**
     * Copies a content URI to the temp path from getTmpFilePath behind a progress dialog, then
     * continues with initFragments on success.
     */
    private class WriteFileFromUriAsync extends AsyncTask<Void, Void, Integer> {
        private Uri fileUri = null;

        public WriteFileFromUriAsync(Uri uri) {
            fileUri = uri;
            // The dialog is built on the main thread when the task is created; onPreExecute shows
            // it.
            dialog = new ProgressDialog(Main.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(getResources().getString(R.string.please_wait));
            dialog.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Same name-to-path steps as getFilePathFromUri, so the copy lands where mUri already
            // points.
            String fileName = Utils.getContentName(getContentResolver(), fileUri);
            String filePath = getTmpFilePath(fileName);
            int res = FileHelper.writeFileFromURI(getApplicationContext(), fileUri, filePath);
            return res;
        }

        @Override
        protected void onPostExecute(Integer res) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // -1 and -4 show a toast and close; 0 continues set-up if a mode is set; other values
            // do nothing.
            if (res == -1) {
                Toast.makeText(getApplicationContext(), R.string.failed, Toast.LENGTH_SHORT).show();
                finish();
            } else if (res == -4) {
                Toast.makeText(getApplicationContext(), R.string.no_free_space, Toast.LENGTH_SHORT).show();
                finish();
            } else if (res == 0 && mMode != null) {
                initFragments();
            }
        }

    }
}
