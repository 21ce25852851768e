package com.samsung.android.app.memo.control.ui.editor;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.MemoApp;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.OnEventListener;
import com.samsung.android.app.memo.control.core.common.OnImageScaleListener;
import com.samsung.android.app.memo.control.core.share.MemoShare;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.core.voice.VoiceInfo;
import com.samsung.android.app.memo.control.core.voice.VoiceRecorderBase;
import com.samsung.android.app.memo.view.editor.AttachSheetFragment;
import com.samsung.android.app.memo.view.editor.ClickableSpanType;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.app.memo.view.editor.VoiceViewLayout;
import com.samsung.android.quickconnect.QuickConnectManager;
import com.samsung.android.sdk.cover.ScoverManager;
import com.samsung.android.sdk.cover.ScoverState;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;
import com.samsung.android.webview.WebFragment;
import com.samsung.android.webview.WebFragmentClient;
import java.util.ArrayList;
import java.util.Locale;

public final class MemoContentFragment extends Fragment implements
        View.OnClickListener,
        ClickableSpanType.OnClickListener,
        RichEditor.EditViewModeListener,
        View.OnKeyListener,
        MemoKeyEventCallback, RichEditor.MemoContentLimitListner,
        AttachSheetFragment.OnAttachInterfaceListener {

    public static String mDisplayCountry;
    public static String mDisplayLanguage;
    public static int mInitialFontLevel;

    public static boolean isWebFragmentClosed = false;

    protected Activity mActivity;
    private LinearLayout mContainerView;
    private VoiceInfo mCurrentVoiceInfo;
    private SharedPreferences mEditorSharedPref;
    private FragmentActionInterface mFragmentAction;
    private StringBuilder mHtmlContent;

    WindowInsets mInsets = null;

    private LinearLayout mLinearLayout;
    private ScrollView mScrollView;
    private ScoverManager.StateListener mStateListener;
    private ArrayList<ToDoData> mTodoIDs;
    private LinearLayout mTodoListLayout;
    private ViewStub mVoiceMainLayoutStub;
    private VoiceRecorderBase mVoiceRecorderProxy;
    private VoiceViewLayout mVoiceView;

    private ViewGroup mWebDecoView = null;

    private WebFragment mWebFragment = null;

    private WebFragmentClient mWebFragmentClient = null;

    private FrameLayout mWebFragmentContainer = null;

    private SMultiWindowActivity multiWindowActivity;
    private View v;

    private boolean mIsFromWidget = false;
    private boolean mIsPickMemo = false;
    public boolean mInitialBgButton;
    private boolean mIsCheckedSavedState;
    public boolean mIsNeedAddAnim;
    public boolean mIsAutoSave;
    private boolean mIsEditMode;
    private boolean mIsEasyMode;
    private boolean mIsMobileKeyboard;
    private boolean mIsVoiceLayoutVisible;
    public boolean mIsAttachViewVisible;
    private boolean mIsMemoCategoryChanged;
    private String mChangedCategoryId;

    private EditText mTitle;
    private Uri mTempImageUri;
    private long mWidgetID;
    private boolean mIsSavingThenClose;
    private QuickConnectManager mQuickConnectManager;
    private QuickConnectManager.QuickConnectListener mListener;
    private int mTodoItemID;
    private OnEventListener mOnStateChangeListener;
    private OnEventListener mComposerCloseListener;
    private OnEventListener updateCurrentMemoListner;
    private OnEventListener onComposerModeChange;
    private boolean saveExistingMemoonCall;
    private boolean mIsSkipSaveToast;
    private ViewGroup mDecorView;
    private int mAttachSheetCurrentTab;
    private OnImageScaleListener onEditorWidthChanged;
    private SMultiWindowActivity.ExitListener mExitListener;
    private View.OnTouchListener onTouchViewListnerForScrollView;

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
                            public void onZoneChanged(int i) {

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
        // Fullscreen and these platform flags are always set. The extra flag at 526 is added only
        // in split mode.
        lp.samsungFlags |= 1;
        lp.samsungFlags |= 2;

        if (Utils.getEnableSplitMode()) {

            lp.samsungFlags |= 0x20;

        }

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


}
