package com.samsung.android.app.memo.control.ui.editor;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.MemoApp;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.editor.KillVoiceNotificationService;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.core.voice.ScreenReceiver;
import com.samsung.android.app.memo.control.core.voice.VRUtils;
import com.samsung.android.app.memo.control.core.voice.VoiceRecorderBase;
import com.samsung.android.app.memo.control.ui.category.CategoryNamingDialog;
import com.samsung.android.app.memo.view.common.HtmlImageSpan;
import com.samsung.android.app.memo.view.common.PermissionDialogWrapper;
import com.samsung.android.app.memo.view.editor.AttachSheetFragment;
import com.samsung.android.app.memo.view.editor.ClickableSpanType;
import com.samsung.android.app.memo.view.editor.MemoDragListener;
import com.samsung.android.app.memo.view.editor.MemoLinkify;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.app.memo.view.editor.VoiceViewLayout;
import com.samsung.android.quickconnect.QuickConnectManager;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.cover.Scover;
import com.samsung.android.sdk.cover.ScoverManager;
import com.samsung.android.sdk.cover.ScoverState;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;
import com.samsung.android.webview.WebFragment;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class MemoContentFragment extends Fragment implements View.OnClickListener,
        ClickableSpanType.OnClickListener, RichEditor.EditViewModeListener, View.OnKeyListener, MemoKeyEventCallback,
        RichEditor.MemoContentLimitListner, AttachSheetFragment.OnAttachInterfaceListener {

    public static AtomicInteger mContentCacheCounter = new AtomicInteger();

    public boolean mInitialBgButton;

    private RichEditor mCurrentEditText;

    private LinearLayout mContainerView;

    private boolean mNeedTaskChangeSave;

    public boolean mIsNeedAddAnim;
    public boolean mIsAutoSave;
    private boolean isDiscardingMemo;
    private boolean isActivityPaused;

    private boolean mIsEditMode;
    private boolean mIsEasyMode;
    public boolean mIsAttachViewVisible;
    private boolean mIsrequiredTosaveInviewMode;
    private boolean mIsFromSharedMemo;
    private boolean mIsShowImageViewer;
    private boolean mIsSavingThenClose;
    private boolean fontscaleflag;
    private boolean btnBgFlag;

    public Handler mMessageHandler;
    Handler keypadHandler;

    private Button mVoiceButton;
    private Button mInsertButton;
    private Button mTodoButton;
    public static int mInitialFontLevel;
    CategoryNamingDialog mCategoryNamingDialog;
    public AlertDialog mDeleteDialog;
    private AlertDialog mAlertDialog;
    public ProgressDialog mProgress;
    private PermissionDialogWrapper mPermissionDialogWrapper;

    private WebFragment mWebFragment;
    private SMultiWindowActivity multiWindowActivity;

    private FrameLayout mMainLayout;
    private AddImagesTask mAddImagesTask;
    private AddVoiceTask mAddVoiceTask;

    private ScrollView mScrollView;

    private LinearLayout mVoiceDeleteLayout;

    private int mFirstVisableCharacterOffset;
    private final ViewTreeObserver.OnGlobalLayoutListener mOnGLobalLayoutListener;

    private boolean mIsFromWidget = false;

    private Handler mLongClickHandler;
    private Runnable mLongPressed;
    Handler mShowImageNotFoundHandler;

    private QuickConnectManager mQuickConnectManager;
    private QuickConnectManager.QuickConnectListener mListener;

    private NotificationManager mNotificationManager;

    private ScoverManager mCoverManager;
    private ServiceConnection mConnection;
    private Scover mScover;
    private BroadcastReceiver mReceiver;
    BroadcastReceiver mScreenOnOffReceiver;
    public static String mDisplayLanguage;
    public static String mDisplayCountry;
    private ViewStub mVoiceMainLayoutStub;
    private VoiceViewLayout mVoiceView;
    private boolean mDeviceSupportCoverSDK;

    private VoiceRecorderBase mVoiceRecorderProxy;

    private FragmentActionInterface mFragmentAction;

    private boolean isFromShareVia;
    Handler mAddRowHandler;
    private boolean isFromPermissionRequest;
    private boolean saveExistingMemoonCall;
    private boolean mIsSkipSaveToast;
    private ViewGroup mDecorView;
    private ViewGroup mAttachView;
    private AttachSheetFragment mAttachSheetFragment;
    private int mAttachSheetCurrentTab;
    private SharedPreferences mEditorSharedPref;

    private ScoverManager.StateListener mStateListener;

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

        // 0 hides the keypad, 1 shows it
        if ((mVoiceView != null && mVoiceView.getIsDeleteDialogShowing()) || mIsAttachViewVisible) {
            // The hide is delayed 500 ms on tablets and 200 ms on phones.
            keypadHandler.sendEmptyMessageDelayed(0, Features.isTablet() ? 500 : 200);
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
                keypadHandler.sendEmptyMessageDelayed(1, isMultiwindow() ? 400 : 200);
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
            keypadHandler.sendEmptyMessageDelayed(0, 250);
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
        keypadHandler.sendEmptyMessage(0);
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
     * is skipped while the activity is finishing or destroyed. An IllegalArgumentException from
     * unregistering an unregistered receiver is logged and ignored.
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
     * Each call creates a new connection and replaces the previous mConnection reference.
     */
    private void startService() {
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
        getActivity().bindService(new Intent(getActivity(), KillVoiceNotificationService.class), mConnection, 1);
    }

    /**
     * Also clears the app-wide show-notification flag. hideNotificationOnce cancels the same id
     * but leaves that flag unchanged.
     */
    private void hideNotification() {
        MemoApp.setShowNotificationEnabled(false);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(88150289);
        }
    }

    private void hideNotificationOnce() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(88150289);
        }
    }

}
