/*
 * Hosts the memo editor fragment and owns the Session it edits. onCreate builds the Session from
 * the intent's URI and adds MemoContentFragment. A file URI is read as XML, and the parser's
 * completion callback pushes the session into the editor. The share and beam callbacks go the
 * other way, asking the fragment to copy its content into the session. Between onResume and
 * onPause the activity listens to call state, stores it in a static field read through
 * getCallState and forwards it to the fragment. It also routes editor shortcut keys and runtime
 * permission results to the fragment.
 */
package com.samsung.android.app.memo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.samsung.android.app.memo.share.MemoShare;
import com.samsung.android.app.memo.share.beam.BeamHelper;
import com.samsung.android.app.memo.share.beam.XMLUtills;
import com.samsung.android.app.memo.uifragment.MemoContentFragment;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;
import com.samsung.android.app.migration.utils.SharedPref;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class MemoContentActivity extends MemoBaseActivity implements BeamHelper.MemoContentInterfaceForBeam,
        XMLUtills.XMLUtillsOnDoneParsing, MemoShare.SessionUpdateInterfaceForMemoShare, KeyEvent.Callback {
    private static final String TAG = MemoContentActivity.class.getSimpleName();
    public static final String KEY_URI = TAG + "_uri";
    public static final String KEY_BUNDLE = TAG + "_bundle";
    private static String MIME_TYPE = "text/DirectShareKMemo";
    /**
     * Static so that getCallState can report the latest state without an instance; it starts idle
     * and is updated by mCallListener.
     */
    private static int mCallState = TelephonyManager.CALL_STATE_IDLE;
    public TelephonyManager mTelMan;
    public boolean isUiPickerMode = false;
    private MemoContentFragment mContentFragment;
    private BeamHelper mBeamhelper = null;
    public PhoneStateListener mCallListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            mCallState = state;
            // Every call-state change refreshes the fragment's voice button and, when a recorder
            // exists, passes the new state to it.
            if (mContentFragment != null) {
                mContentFragment.updateVoiceButtonState();
                if (mContentFragment.getVoiceRecorder() != null) {
                    mContentFragment.getVoiceRecorder().onCallStateChanged(state);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate()" + savedInstanceState);
        Window window = getWindow();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        lp.samsungFlags |= 1;
        lp.samsungFlags |= 2;
        window.setAttributes(lp);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Uri uri = intent.getParcelableExtra(KEY_URI);
            // A true KEY_VNTFILE extra discards the URI, so the session is created from null
            // instead.
            if (intent.hasExtra(MemoContentFragment.KEY_VNTFILE))
                if (intent.getBooleanExtra(MemoContentFragment.KEY_VNTFILE, false)) {
                    uri = null;
                }
            isUiPickerMode = intent.getBooleanExtra("isUiPickerMode", false);
            // For a file URI the Session is created with a null URI and filled afterwards by
            // parsing the file; onDoneXMLParsing then pushes it into the editor.
            if ((uri != null) && "file".equalsIgnoreCase(uri.getScheme())) {
                Uri mUri = null;
                try {
                    mSession = new Session(mUri);
                    handleMemoFile(uri);
                } catch (Session.SessionException e) {
                    Logger.e(TAG, "requestMemoContentFragment() memoId: " + uri, e);
                    showGeneralErrorMessage();
                    finish();
                    return;
                }
            } else {
                try {
                    mSession = new Session(uri);
                } catch (Session.SessionException e) {
                    Logger.e(TAG, "requestMemoContentFragment() memoId: " + uri, e);
                    showGeneralErrorMessage();
                    finish();
                    return;
                }

            }
            Bundle args = intent.getBundleExtra(KEY_BUNDLE);
            mContentFragment = new MemoContentFragment();
            mContentFragment.setArguments(args);
            // commitAllowingStateLoss lets the add go through even if the activity state has
            // already been saved.
            getFragmentManager().beginTransaction().add(android.R.id.content, mContentFragment)
                    .commitAllowingStateLoss();
        } else {
            // On recreation the session was already restored by the base class, and the fragment
            // restored by the fragment manager is looked up by its container id. That fragment's
            // permission dialog wrapper reference is then dropped.
            if (mContentFragment == null) {
                mContentFragment = (MemoContentFragment) getFragmentManager().findFragmentById(
                        android.R.id.content);
            }

            if (mContentFragment != null) {
                if (mContentFragment.mPermissionDialogWrapper != null) {
                    mContentFragment.mPermissionDialogWrapper = null;
                }
            }
        }

        if (Utils.isTablet() && isUiPickerMode) {
            Utils.slideInAnimation(this);
        }
    }

    private void handleMemoFile(Uri uri) {

        XMLUtills xmlUtils = new XMLUtills(this);

        String path = uri.toString();
        File mFile = null;
        try {
            // The URI text is converted through java.net.URI into a File; a malformed URI is
            // logged and nothing is read.
            mFile = new File(new URI(path));
        } catch (URISyntaxException e) {
            Logger.e(TAG, "Memo file read " + uri, e);
        }

        if (mFile != null) {
            xmlUtils.readXMLFile(mFile.getAbsolutePath());
        }

    }

    /**
     * Asks the fragment to copy the editor content into the session, and does nothing without a
     * fragment; the beam and share callbacks below use it.
     */
    public void updateCurrentContentToSession() {
        if (mContentFragment != null) {
            mContentFragment.requestUpdateSession();
        }
    }

    /**
     * The opposite direction: loads the session into the editor, used when XML parsing finishes.
     */
    public void updateSessionToEditor() {
        if (mContentFragment != null) {
            mContentFragment.UpdateEditor();
        }
    }

    @Override
    public void onBackPressed()
    {
        // The fragment gets the back press first, and then the default handling runs.
        MemoContentFragment fragment = (MemoContentFragment) getFragmentManager().findFragmentById(
                android.R.id.content);
        fragment.onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onDoneXMLParsing() {
        updateSessionToEditor();
    }

    @Override
    public void UpdateContentToCreateMemo() {
        updateCurrentContentToSession();
    }

    @Override
    public void updateSessionOnMemoShare() {
        updateCurrentContentToSession();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mContentFragment == null) {
            mContentFragment = (MemoContentFragment) getFragmentManager().findFragmentById(
                    android.R.id.content);
        }
        // For Z: with the editor unfocused the key is reported unhandled, and Ctrl+Z with focus is
        // consumed here. Plain Z falls through to the default case because there is no break.
        switch (keyCode) {
            case KeyEvent.KEYCODE_Z:
                if (!mContentFragment.isEditorFocussed()) {
                    return false;
                } else {
                    if (event.isCtrlPressed()) {
                        return true;
                    }
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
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
            mContentFragment = (MemoContentFragment) getFragmentManager().findFragmentById(
                    android.R.id.content);
        }
        // These shortcut keys go to the fragment's onKeyUp only while its editor has focus;
        // otherwise they are reported unhandled.
        switch (keyCode) {

            case KeyEvent.KEYCODE_D:
            case KeyEvent.KEYCODE_F:
            case KeyEvent.KEYCODE_N:
            case KeyEvent.KEYCODE_S:
            case KeyEvent.KEYCODE_Y:
            case KeyEvent.KEYCODE_Z:
                if (!mContentFragment.isEditorFocussed()) {
                    return false;
                } else {
                    return mContentFragment.onKeyUp(keyCode, event);
                }
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Utils.isTablet() && isUiPickerMode) {
            Utils.slideInAnimation(this);
        }
    }

    @Override
    protected void onPause() {
        // The beam helper and the call-state listener exist only while the activity is resumed;
        // unregistering here stops call callbacks after pause.
        mBeamhelper = null;
        if (mTelMan != null) {
            mTelMan.listen(mCallListener, PhoneStateListener.LISTEN_NONE);
            mTelMan = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Both are recreated on every resume, matching the cleanup in onPause.
        mBeamhelper = new BeamHelper(this, MIME_TYPE);
        mTelMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        mTelMan.listen(mCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        // The AFW mode flag in shared preferences is refreshed on each resume.
        SharedPref.setAFWModeFlag(this, Utils.isFromAfwMode(this));
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearObjects();
    }

    private void clearObjects() {
        Logger.d(TAG, "clearObjects()");
        if (mContentFragment != null) {
            mContentFragment = null;
        }
    }

    public static int getCallState() {
        return mCallState;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Nothing happens unless the first result is a grant. Then the request code picks the
        // action: 2 starts share or print depending on Utils.isFromshare, 3 starts recording, 4
        // shows the stored link dialog and 14 is passed back to the fragment. Any other code goes
        // to the default handler.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {

                case 2:
                    // The fragment is looked up again in case this field has not been set yet.
                    if (mContentFragment == null) {
                        mContentFragment = (MemoContentFragment) getFragmentManager().findFragmentById(
                                android.R.id.content);
                    }
                    if (Utils.isFromshare == 1) {
                        mContentFragment.startShare();
                    } else {
                        mContentFragment.startPrint();
                    }
                    break;
                case 3:
                    if (mContentFragment == null) {
                        mContentFragment = (MemoContentFragment) getFragmentManager().findFragmentById(
                                android.R.id.content);
                    }
                    mContentFragment.startRecording();
                    break;
                case 4:
                    if (Utils.fg != null) {
                        Utils.fg.show(getFragmentManager(), "link_action");
                    }

                    break;
                case 14:
                    if (mContentFragment == null) {
                        mContentFragment = (MemoContentFragment) getFragmentManager().findFragmentById(
                                android.R.id.content);
                    }
                    mContentFragment.onRequestPermissionsResult(requestCode, permissions,
                            grantResults);
                    break;

                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        }
    }
}
