/*
 * Hosts the memo editor screen. On a fresh start it builds the inherited mSession from the
 * launching intent's URI and adds a MemoContentFragment to the content container. For a "file" URI
 * it first reads the file into the session in the background, and only then adds the fragment.
 * While resumed it holds a beam helper and a call-state listener, and static flags report whether
 * the activity is running, whether content came from a file, and the last call state. Key events,
 * window focus, share and beam requests, and permission results are routed to the fragment, and on
 * tablets in split mode the window is laid out as a popup.
 */
package com.samsung.android.app.memo.control.ui.editor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.MemoApp;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.share.MemoShare;
import com.samsung.android.app.memo.control.core.share.beam.BeamHelper;
import com.samsung.android.app.memo.control.core.share.beam.XMLUtills;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.common.MemoBaseActivity;
import com.samsung.android.app.memo.model.migration.SharedPref;
import com.samsung.android.app.memo.view.editor.MemoDragListener;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;
import com.samsung.android.sdk.rcl.RclExpansionFragment;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * The RclExpansionFragment listener methods are implemented with empty bodies, so expansion status
 * events have no effect here.
 */
public class MemoContentActivity extends MemoBaseActivity implements
        BeamHelper.MemoContentInterfaceForBeam, MemoShare.SessionUpdateInterfaceForMemoShare,
        KeyEvent.Callback,
        RclExpansionFragment.OnExpansionStatusListener {

    private static final String TAG = "MemoContentActivity";

    /*
     * Key for intent extra (Uri)
     */
    public static final String KEY_URI = "MemoContentActivity_uri";

    /**
     * The Bundle stored under this extra is passed unchanged as the fragment's arguments in
     * updateContentFragment.
     */
    public static final String KEY_BUNDLE = "MemoContentActivity_bundle";

    public static final String KEY_SEARCH_STRING = "MemoContentActivity_searchString";

    /*
     * Indicate UI picker mode
     */
    public boolean isUiPickerMode = false;

    /**
     * Created in onResume and cleared in onPause and clearObjects, so a beam helper exists only
     * while the activity is resumed.
     */
    private BeamHelper mBeamhelper = null;

    private static String MIME_TYPE = "text/DirectShareKMemo";

    /**
     * Static, so it is shared by all instances: set true after a memo file has been read and reset
     * only in onDestroy.
     */
    public static boolean isContentFromMemoFile = false;

    private MemoContentFragment mContentFragment;
    /**
     * Set in onStart and cleared only in onDestroy, not in onStop, so isRunning stays true while
     * the activity is stopped but not destroyed.
     */
    static boolean isActive = false;

    private SMultiWindowActivity mMultiWindowActivity;

    public TelephonyManager mTelMan;
    /**
     * Static copy of the last state reported to mCallListener; starts idle until a call-state
     * callback arrives.
     */
    private static int mCallState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Read from the "from_widget" extra only on a fresh start; after recreation it stays false, so
     * the later popup layout calls pass false.
     */
    private boolean isFromWIdget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If the saved state says the attach view was showing but any one of the three image
        // permissions is now denied, the whole saved state is dropped and the activity rebuilds
        // from the intent instead of restoring.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean("MemoContentFragment_isAttachViewShowing", false)) {
            if (checkSelfPermission(Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION[0]) == PackageManager.PERMISSION_DENIED
                    || checkSelfPermission(Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION[1]) == PackageManager.PERMISSION_DENIED
                    || checkSelfPermission(Utils.EDIT_TOOLBAR_IMAGE_BTN_PERMISSION[2]) == PackageManager.PERMISSION_DENIED) {
                savedInstanceState = null;
            }
        }
        // The possibly nulled bundle is what the framework sees, so when it was dropped the old
        // fragments are not restored either.
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate()" + savedInstanceState);
        Window window = getWindow();
        // The fullscreen flag is OR-ed into the current window attributes so that other flags
        // already set are kept.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(lp);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Uri uri = intent.getParcelableExtra(KEY_URI);
            isFromWIdget = intent.getBooleanExtra("from_widget", false);
            boolean isFromRecentTask = intent.getBooleanExtra("from_task", false);
            // When relaunched from recent tasks the memo URI is read from the intent data, not
            // from the KEY_URI extra.
            if (isFromRecentTask) {
                uri = intent.getData();
            }
            if (intent.hasExtra("MemoContentFragment_isFromVNT")
                    && intent.getBooleanExtra("MemoContentFragment_isFromVNT", false)) {
                // The VNT flag overrides both URI sources, so the session is then built with no
                // URI.
                uri = null;
            }
            if (intent.hasExtra("isUiPickerMode")) {
                isUiPickerMode = intent.getBooleanExtra(
                        "isUiPickerMode", false);
            }
            // File URIs take an asynchronous path: the session starts with no URI, LoadMemoTask
            // fills it from the file, and the fragment is added in onPostExecute. No setResult
            // call is made on this path.
            if (null != uri && "file".equalsIgnoreCase(uri.getScheme())) {
                /* Load content from external file */
                try {
                    mSession = new Session((Uri) null);
                    new LoadMemoTask(intent).executeOnExecutor(
                            (AsyncTask.THREAD_POOL_EXECUTOR), uri);
                } catch (Session.SessionException e) {
                    Logger.e(TAG, "requestMemoContentFragment() memoId: " + uri, e);
                    showGeneralErrorMessage();
                    finish();
                    return;
                }
            } else {
                // Any other URI, including null, goes straight to Session. On failure the caller
                // receives RESULT_CANCELED with an ACTION_DELETE intent before the activity
                // finishes.
                try {
                    mSession = new Session(uri);
                } catch (Session.SessionException e) {
                    Logger.e(TAG, "requestMemoContentFragment() memoId: " + uri, e);
                    setResult(RESULT_CANCELED, new Intent(Intent.ACTION_DELETE));
                    showGeneralErrorMessage();
                    finish();
                    return;
                }
                updateContentFragment(intent);
                setResult(RESULT_OK);
            }
        } else {
            // On recreation the framework has already restored the fragment into the container, so
            // this lookup re-binds the field before the fragment is replaced with itself.
            mContentFragment = (MemoContentFragment) getFragmentManager()
                    .findFragmentById(android.R.id.content);
            if (mContentFragment != null) {
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, mContentFragment).commit();
            }
        }

        if (Features.isTablet8InchDelta()) {
            setTheme(R.style.theme_default_tablet_8delta_edit);
        }

        if (Features.isTablet()) {
            if (Utils.getEnableSplitMode()) {
                // The multi-window state listener is attached only when the device supports
                // multi-window, the launch came from the widget and MemoApp reports memo creation.
                // A mode change then re-applies the popup layout.
                if (Utils.IS_MULTIWINDOW_DEVICE && isFromWIdget && MemoApp.isCreateMemo()) {
                    mMultiWindowActivity = new SMultiWindowActivity(this);
                    if (mMultiWindowActivity != null) {
                        mMultiWindowActivity
                                .setStateChangeListener(new SMultiWindowActivity.StateChangeListener() {
                                    @Override
                                    public void onZoneChanged(int zoneType) {
                                    }

                                    @Override
                                    public void onSizeChanged(Rect rectSize) {

                                    }

                                    @Override
                                    public void onModeChanged(boolean isMultiWindow) {

                                        updateContentWindow();
                                    }

                                });
                    }
                }
                // The popup layout is applied on every tablet split-mode start, whether or not the
                // listener above was attached.
                Utils.makePopUpWindow(this, isFromWIdget);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.d(TAG, "onSaveInstanceState");
        // This saved flag is what onCreate checks against the image permissions on the next
        // creation.
        if (mContentFragment != null) {
            outState.putBoolean("MemoContentFragment_isAttachViewShowing",
                    mContentFragment.mIsAttachViewVisible);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a new fragment whose arguments are the KEY_BUNDLE extra and adds it to the content
     * container. The add-animation flag is copied only when the caller supplied that extra.
     */
    public void updateContentFragment(Intent intent) {
        Bundle bundle = intent.getBundleExtra(KEY_BUNDLE);
        mContentFragment = new MemoContentFragment();
        mContentFragment.setArguments(bundle);
        if (intent.hasExtra("MemoContentFragment_isFromAddMemo")) {
            boolean isNeedAdd = intent.getBooleanExtra(
                    "MemoContentFragment_isFromAddMemo", false);
            if (mContentFragment != null) {
                mContentFragment.mIsNeedAddAnim = isNeedAdd;
            }
        }
        try {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, mContentFragment).commit();
        } catch (IllegalStateException e) {
            Logger.e(TAG, "updateContentFragment IllegalStateException ", e);
        }
    }

    /**
     * Runs handleMemoFile on a pool thread and then adds the fragment on the main thread, so the
     * fragment is created only after mSession holds the file's content.
     */
    private class LoadMemoTask extends AsyncTask<Uri, Void, Void> {
        Intent intent;

        public LoadMemoTask(Intent intent) {
            this.intent = intent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Uri... params) {
            // params[0] is the file URI passed to executeOnExecutor in onCreate.
            handleMemoFile(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            updateContentFragment(intent);
            super.onPostExecute(result);
        }
    }

    public static boolean isRunning() {
        return isActive;
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public MemoContentFragment getMemoContentFragment() {
        return mContentFragment;
    }

    /**
     * Converts the Android Uri string into a java.net.URI and then a File, and has XMLUtills read
     * that file's path into mSession. On a syntax error the failure is logged, nothing is read,
     * and isContentFromMemoFile stays false.
     */
    private void handleMemoFile(final Uri uri) {
        XMLUtills xmlUtills = new XMLUtills(this);
        String filePath = uri.toString();
        File mFile = null;
        try {
            mFile = new File(new URI(filePath));
        } catch (URISyntaxException e) {
            Logger.e(TAG, "Memo file read " + uri, e);
        }
        if (mFile != null) {
            xmlUtills.readXMLFile(mSession, mFile.getAbsolutePath());
            isContentFromMemoFile = true;
        }
    }

    /**
     * Asks the fragment to push its current editor content into the session; without a fragment
     * this does nothing.
     */
    public void updateCurrentContentToSession() {
        if (mContentFragment != null) {
            mContentFragment.requestUpdateSession();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment is taken from the container rather than the field. With no fragment the
        // back press is ignored, and the activity finishes only when the fragment's onBackPressed
        // returns true.
        MemoContentFragment f = (MemoContentFragment) getFragmentManager()
                .findFragmentById(android.R.id.content);
        if (f != null) {
            if (f.onBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    /**
     * The beam and share callbacks both take this path, so each one works with the text currently
     * in the editor.
     */
    @Override
    public void UpdateContentToCreateMemo() {
        updateCurrentContentToSession();
    }

    @Override
    public void updateSessionOnMemoShare() {
        updateCurrentContentToSession();
    }

    // to handle key events
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The field may be null after clearObjects or before a fragment was added, so the
        // container is checked; with no fragment at all the key is reported as unhandled.
        if (mContentFragment == null) {
            mContentFragment = (MemoContentFragment) getFragmentManager()
                    .findFragmentById(android.R.id.content);
            if (mContentFragment == null) {
                return false;
            }
        }
        switch (keyCode) {
        // Z is left unhandled when the editor is not focused or Ctrl is held. Otherwise it, and
        // every other key, falls through to the default handling.
        case KeyEvent.KEYCODE_Z:
            if (!mContentFragment.isEditorFocussed()) {
                return false;
            }
            if (event.isCtrlPressed()) {
                return false;
            }
            break;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        return super.onKeyLongPress(keyCode, event);

    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mContentFragment == null) {
            mContentFragment = (MemoContentFragment) getFragmentManager()
                    .findFragmentById(android.R.id.content);
            if (mContentFragment == null) {
                return false;
            }
        }
        boolean status = false;
        // The key is skipped, and false returned, only for a Back key from the virtual keyboard
        // while the editor holds text. For example, soft-keyboard Back with text returns false,
        // while soft-keyboard Back on an empty editor goes to the default branch.
        if (!Utils.isVirtualKeyboard(event) || keyCode != KeyEvent.KEYCODE_BACK
                || mContentFragment.isEditorEmpty()) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_D:
            case KeyEvent.KEYCODE_F:
            case KeyEvent.KEYCODE_N:
            case KeyEvent.KEYCODE_S:
            case KeyEvent.KEYCODE_Y:
            case KeyEvent.KEYCODE_Z:
                // These letter keys reach the fragment only while the editor or the title has
                // focus; otherwise they are reported as unhandled.
                status = (mContentFragment != null && (mContentFragment.isEditorFocussed() || mContentFragment
                        .isTitleFocussed())) ? mContentFragment.onKeyUp(keyCode, event) : false;
                break;
            // Menu always goes to the fragment, whatever has focus.
            case KeyEvent.KEYCODE_MENU:
                status = mContentFragment.onKeyUp(keyCode, event);
                break;
            default:
                status = super.onKeyUp(keyCode, event);
                break;
            }
        }
        return status;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Features.isTablet()) {
            if (Utils.getEnableSplitMode()) {
                // A launch from Share via always gets the popup layout as if it came from the
                // widget; other launches use the stored widget flag.
                Intent intent = getIntent();
                boolean isfromshare = intent.getBooleanExtra("isFromShareVia", false);
                if (isfromshare) {
                    Utils.makePopUpWindow(this, true);
                } else {
                    Utils.makePopUpWindow(this, isFromWIdget);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        mBeamhelper = null;
        if (mTelMan != null) {
            // LISTEN_NONE unregisters the call listener, and dropping the manager lets onResume
            // register it again without stacking registrations.
            mTelMan.listen(mCallListener, PhoneStateListener.LISTEN_NONE);
            mTelMan = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // A new beam helper and a call-state registration are created on every resume, matching
        // the teardown in onPause.
        mBeamhelper = new BeamHelper(this, MIME_TYPE);
        mTelMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        mTelMan.listen(mCallListener, PhoneStateListener.LISTEN_CALL_STATE);

        // The AFW mode flag is written to shared preferences on every resume.
        SharedPref.setAFWModeFlag(this, Utils.isAFWMode());
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The static flags are reset here so that a later instance does not see this instance's
        // file or running state.
        isContentFromMemoFile = false;
        isActive = false;
        clearObjects();
        super.onDestroy();
    }

    /**
     * Drops the references to the fragment, beam helper and multi-window helper.
     */
    private void clearObjects() {
        Logger.d(TAG, "clearObjects()");
        if (mContentFragment != null) {
            mContentFragment = null;
        }
        mBeamhelper = null;
        mMultiWindowActivity = null;
    }

    @Override
    public void onStart(Object source, boolean isStarted) {

    }

    @Override
    public void onProgress(Object source, int step) {

    }

    @Override
    public void onFinish(Object source, boolean isFinished) {

    }

    @Override
    public void onRequest(Object source, boolean isRequested) {

    }

    @Override
    public void onClose(Object source) {

    }

    private void updateContentWindow() {
        // Skips the popup re-layout once the activity is finishing.
        if (this != null && !isFinishing()) {
            Utils.makePopUpWindow(this, isFromWIdget);
        }
    }

    /**
     * Records each call state in the static mCallState, refreshes the fragment's voice button, and
     * forwards the state to the voice recorder when one exists.
     */
    public PhoneStateListener mCallListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            mCallState = state;
            if (mContentFragment != null) {
                mContentFragment.updateVoiceButtonState();
                if (mContentFragment.getVoiceRecorder() != null) {
                    mContentFragment.getVoiceRecorder().onCallStateChanged(state);
                }
            }

        }
    };

    /**
     * Returns the value last written by whichever instance's listener was registered; before any
     * callback this is idle.
     */
    public static int getCallState() {
        return mCallState;
    }

    @Override
    public void onWindowFocusChanged(boolean isFocused) {
        super.onWindowFocusChanged(isFocused);
        if (mContentFragment != null) {
            if (isFocused) {
                // On gaining focus the keyboard is shown only outside multi-window mode and when
                // the fragment does not block it. It is then hidden in multi-window mode while the
                // attach view is visible, or when the fragment blocks it.
                if (!mContentFragment.isMultiwindow()
                        && !mContentFragment.isPreventKeypadShow()) {
                    mContentFragment.showKeyboard();
                }
                if (mContentFragment.isMultiwindow()
                        && mContentFragment.mIsAttachViewVisible) {
                    mContentFragment.hideKeyboard();
                } else if (mContentFragment.isPreventKeypadShow()) {
                    mContentFragment.hideKeyboard();
                }
                mContentFragment.initializeDragListener();
                // The clipboard is registered while the window has focus and unregistered when
                // focus is lost, and the drag listener is switched to its multi-window setup at
                // the same time.
                mContentFragment.registerClipboard(true);
            } else {
                mContentFragment.initDragListnerForMultiWindow();
                mContentFragment.registerClipboard(false);
            }
        }
    }

    // request codes: 2 = contact link, 7 = share, 8 = drag and drop
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // When every permission is granted, the action that asked for it resumes: the pending
        // Utils.fg dialog is shown, or the fragment shares, or the stored drop is replayed.
        if (Utils.verifyPermissions(grantResults)) {
            switch (requestCode) {
            case 2:
                if (Utils.fg != null) {
                    Utils.fg.show(MemoContentActivity.this.getFragmentManager(), "link_action");
                }
                break;
            case 7:
                mContentFragment.share();
                break;
            case 8:
                MemoDragListener.onDragForACTION_DROP();
                break;
            default:
                break;
            }
        } else {
            // On denial, if the system will no longer show a rationale (the user chose not to be
            // asked again), the permission's group name is stored as true in the
            // "Permission_state" preferences.
            SharedPreferences preferences = getSharedPreferences(
                    "Permission_state", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            switch (requestCode) {
            case 2:
                if (!shouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS)) {
                    editor.putBoolean(Utils.getPermissionGroupName(this,
                            android.Manifest.permission.READ_CONTACTS), true);
                    editor.commit();
                }
                break;
            case 7:
                if (!shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    editor.putBoolean(Utils.getPermissionGroupName(this,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE), true);
                    editor.commit();
                }
                break;
            case 8:
                if (!shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    editor.putBoolean(Utils.getPermissionGroupName(this,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE), true);
                    editor.commit();
                }
                break;
            default:
                break;
            }
        }
    }
}
