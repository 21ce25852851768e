/*
 * Hosts an in-app browser panel inside an expandable fragment: a title bar with share, more and
 * close controls sits over a stack of WebViews, and the panel collapses to a title strip or
 * expands to full size. Loading starts from loadUrl, which posts a load onto the current WebView
 * of the stack. Every WebView made by createWebView reports page events, new windows, downloads,
 * file choosers, location and client-certificate requests back into this fragment's shared fields.
 * The expansion callbacks pause the WebView and swap in a bitmap snapshot while the panel moves,
 * then restore the live view and focus when it settles. Runtime permission results resume the
 * download, file load or location prompt that asked for them.
 */
package com.samsung.android.webview;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ClientCertRequest;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.sdk.rcl.RclExpansionFragment;
import com.samsung.android.webview.reflection.FallbackException;
import com.samsung.android.webview.reflection.SplFeature;
import com.samsung.android.webview.reflection.SplInputMethodManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * Fragment whose view is a title bar plus WebView stack; the base class drives the expand and
 * collapse animation and calls the onExpansion* hooks below in start, progress, finish order.
 */
public class WebFragment extends RclExpansionFragment {
    private static final String TAG = "WebFragment-0.1.88";
    private static final String WEBVIEW_PROVIDER_VERSION = "0.1.88";

    private static final int INITIAL_PROGRESS = 5;
    /**
     * Time the progress bar stays at 100 before it is hidden and the title switches to the page
     * title.
     */
    private static final int PAGE_LOAD_PROGRESS_BAR_DELAY = 500;
    private static final int SOFTKEY_HIDE_DELAY = 150;  // ms delay to hide softkey
    private static final int BUTTON_PRESSED_EFFECT_SHOWING_DELAY = 150;
    /**
     * Window after a handled share tap during which further share taps are dropped.
     */
    private static final int REPEATED_CLICK_IGNORE_PERIOD = 500;
    /**
     * Wait after onPageStarted hands a URL to another app before the WebView steps back or is
     * popped.
     */
    private static final int START_ACTIVITY_TO_ACTIVITY_LAUNCHED_PERIOD = 700;
    private static final int WEBVIEW_ON_PAUSE_NOT_WORKING_PERIOD = 2000;

    /**
     * Bundle keys used by saveState and restoreState; the WebView key gets the stack index
     * appended, e.g. "$webview_0".
     */
    private static final String BUNDLE_KEY_URL = "$url";
    private static final String BUNDLE_KEY_WEBVIEW_COUNT = "$webview_count";
    private static final String BUNDLE_KEY_WEBVIEW = "$webview_";

    /**
     * Request codes passed to requestPermissions by checkPermission and dispatched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 2;
    private static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 3;

    /**
     * Delay between entering or leaving a custom view and adding it to, or hiding, its container.
     */
    private static final int CUSTOM_VIEW_FULLSCREEN_CHANGE_DELAY = 1000;

    /**
     * Static, so the version set by the one-argument constructor applies to every instance
     * inflated afterwards; getLayoutUxVersion and updateButtonBg read it.
     */
    private static String mUxVersion = "v1";  //Default UX version is set to v1

    public WebFragment()
    {
    }

    /**
     * Writes the shared static field rather than a per-instance one.
     */
    public WebFragment(String ver){ mUxVersion = ver;}

    /**
     * Created in initialize on the thread that builds the view; every delayed task of this
     * fragment is posted through it.
     */
    private Handler mDelayHandler;
    private Context mContext;
    private UrlLoadingOverrider mUrlLoadingOverrider;
    private WebFragmentClient.UrlLoadingHandler mUrlLoadingHandler;
    private String mUrl;
    private ViewGroup mWebFragmentContainer;
    private ViewGroup mWebFragmentLayout;
    private TextView mTitle;
    private View mShareButton;
    private View mMoreButton;
    private View mCloseButton;
    private ProgressBar mProgressBar;
    private MoreMenu mMoreMenu;
    private WebViewStack mWebViewStack;
    private WebFragmentClient mWebFragmentClient;
    /**
     * Stays -1 until enableExpansion(int) is called; initialize and the close button skip their
     * enableExpansion calls while it is -1.
     */
    private int mContainerId = -1;
    /**
     * Lets the anonymous WebChromeClient pass this fragment to FileChooser.
     */
    private WebFragment mFragment = this;
    private ViewGroup mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private View mCustomView;
    /**
     * Pending delayed tasks of showCustomView and hideCustomView, kept so the opposite call can
     * cancel them.
     */
    private Runnable mCustomViewShower;
    private Runnable mCustomViewHider;
    private Bitmap mFavicon;
    private Bitmap mTouchIcon;
    /**
     * Raised on each accepted page start under sSyncMonitor; a touch-icon thread stores its bitmap
     * only if the value it captured still matches, so an icon from an earlier page is dropped.
     */
    private int mTouchIconGeneration = 0;
    private Runnable mProgressBarHider;
    /**
     * URL whose load reached progress 100 at onPageFinished; onProgressChanged ignores further
     * reports for that URL until the progress-bar hider clears it.
     */
    private String mUrlOnPageFinished = null;
    /**
     * Set by back or close while expanded; onExpansionFinish then calls close instead of just
     * minimizing.
     */
    private boolean mCloseWebFragmentOnExpansionFinish;
    /**
     * Last progress from onExpansionProgress, 0 to 100; onExpansionFinish compares it with the end
     * value to decide whether to refresh button backgrounds.
     */
    private int mProgress = 0;
    /**
     * Counts title taps; a share tap resets it, and openInBrowser shows the version dialog when it
     * is exactly SHOW_VERSION_TAP_COUNT.
     */
    private int mShowVersionTapCount = 0;
    /**
     * Pending file chooser, released once onActivityResult reports it handled the result.
     */
    private FileChooser mFileChooser;
    /**
     * Download waiting for write-storage permission; startDownload runs it once granted.
     */
    private Downloader mDownloader;
    /**
     * Set when a load is posted by startUrlLoadingDelayed; the next onPageFinished clears the
     * WebView history so back does not reach pages of the earlier session.
     */
    private boolean mNewSessionJustStarted = false;
    /**
     * Location prompt held while the fine-location permission request is open.
     */
    private GeolocationPermissionsHandler mGeolocationPermissionsHandler;
    /**
     * Static lock shared by all instances; guards the touch icon, its generation and the download
     * thread field between the UI thread and download threads.
     */
    private static final Object sSyncMonitor = new Object();
    /**
     * False from onPause to onResume; client-certificate requests are ignored and location prompts
     * get no answer while false.
     */
    private boolean mActivityVisible = true;
    boolean mWebViewOnPauseNotWorking = false;
    /**
     * True when the URL overrider handled the URL at page start; progress and finish callbacks
     * then do nothing for that load.
     */
    private boolean mIntentHandledOnPageStarted = false;
    /**
     * True between onExpansionStart and onExpansionFinish; back and the close button are ignored
     * meanwhile.
     */
    private boolean mIsExpansioning = false;
    private static final int FAKE_WEBVIEW_REMOVING_ON_EXPANDED_DELAY = 200;
    /**
     * True when hiding the soft keyboard at expansion start was accepted; pausing and snapshotting
     * the WebView are then left to the keyboard result callback.
     */
    private boolean mShowSipOnExpansionStart = false;

    /**
     * When true, each touch on a WebView asks its parent not to intercept, so drags go to the page
     * instead of to the panel.
     */
    private static final boolean FORCE_TO_CAPTURE_WEBVIEW_ON_SLIDING_DOWN = true;
    private static final int SHOW_VERSION_TAP_COUNT = 50;
    private static final boolean MONKEY_TEST_BUILD = false;

    public static String getVersion() {
        return WEBVIEW_PROVIDER_VERSION;
    }

    public static boolean isMonkeyTestBuild(){
        return MONKEY_TEST_BUILD;
    }

    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView2()");
        mContext = this.getActivity();

        SplFeature.setApplicationContext(mContext);

        if(mContext != null) {
            String pkgName = mContext.getPackageName();
            Utils.insertLog(mContext, "0239", pkgName);
        }

        // The container is looked up by the id stored in enableExpansion; hide and
        // showMinimizedWebFragment check it for null.
        mWebFragmentContainer = (ViewGroup) getActivity().findViewById(mContainerId);
        container.setMinimumHeight(300);
        // The layout follows the UX version; it is not attached here because the method returns it
        // to the base class.
        mWebFragmentLayout = (ViewGroup) inflater.inflate(getLayoutUxVersion(mUxVersion), container, false);

        // initialize needs the inflated layout, because it finds the title bar views in it and
        // creates the first WebView; the client is told only after that.
        initialize();
        if (mWebFragmentClient != null) {
            mWebFragmentClient.onCreateView(mWebFragmentLayout);
        }

        return mWebFragmentLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Drops any bitmap snapshot standing in for the WebView, since it was taken under the
        // previous configuration.
        mWebViewStack.cancelFakingWebView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // saveState stores the URL, the count and the state of each WebView in the stack.
        saveState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        Log.e(TAG, "webview-provider-" + WEBVIEW_PROVIDER_VERSION);

        if (savedInstanceState != null) {
            // mWebViewStack already exists here, because onCreateView2 runs before
            // onActivityCreated.
            restoreState(savedInstanceState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 belongs to the file chooser; it is released only when it reports the
        // result handled, otherwise the base class gets the result.
        if (requestCode == 1 && mFileChooser != null && mFileChooser.handleActivityResult(requestCode, resultCode, intent)) {
            mFileChooser = null;
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
        mActivityVisible = false;
        // Only the current WebView is paused; other WebViews in the stack are left as they are.
        WebView webView = mWebViewStack.getCurrentWebView();
        if (webView != null) {
            webView.onPause();
        }
        if (mMoreMenu != null) {
            mMoreMenu.dismiss();
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        mActivityVisible = true;
        WebView webView = mWebViewStack.getCurrentWebView();
        if (webView != null) {
            webView.onResume();
            setWebViewOnPauseNotWorking();
        }
        if (mMoreMenu != null) {
            mMoreMenu.update();
            if(isExpanded()) { //Show or Hide Func buttons if ActionBar state is as expected at onResume
                showFuncButtons();
            }
            else {
                hideFuncButtons();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
                // Only a grant starts the pending download; a denial leaves it unstarted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mDownloader != null) {
                        startDownload();
                    }
                }
                break;
            case PERMISSION_REQUEST_READ_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Retries the file: URL load that loadUrl held back for this permission.
                    if (mUrl != null) {
                        startUrlLoadingDelayed(0);
                    }
                }
                break;
            case PERMISSION_REQUEST_ACCESS_FINE_LOCATION:
                // The handler is answered in both branches and then cleared, so the WebView's
                // location callback gets one reply.
                if (mGeolocationPermissionsHandler != null) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && GeolocationPermissionsHandler.isLocationServiceEnabled(mContext)) {
                        mGeolocationPermissionsHandler.grant();
                    } else {
                        mGeolocationPermissionsHandler.deny();
                    }
                    mGeolocationPermissionsHandler = null;
                }
                break;
        }
    }

    @Override
    protected void onExpansionStart(boolean isExpanded) {
        super.onExpansionStart(isExpanded);
        Log.d(TAG, "onExpansionStart() : isExpanded = " + isExpanded);

        mIsExpansioning = true;

        final WebView webView = mWebViewStack.getCurrentWebView();

        mShowSipOnExpansionStart = false;

        if(mContext != null) {
            final View currentFocus = getActivity().getCurrentFocus();
            if(currentFocus != null){
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                try{
                    if(SplInputMethodManager.IsInputMethodShown(imm)){
                        // hideSoftInputFromWindow returns whether the hide request was accepted;
                        // that result decides whether the receiver below or the code after it
                        // handles the WebView.
                        mShowSipOnExpansionStart = imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0, new ResultReceiver(null) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                super.onReceiveResult(resultCode, resultData);

                                // Acts only when collapsing and only once, since the flag is reset
                                // after the snapshot is added.
                                if(mShowSipOnExpansionStart) {
                                    if (!isExpanded) {
                                        //SIP is hidden and on collapsing, WebView has to be captured by fake web view
                                        webView.onPause();
                                        addFakeWebView(webView);
                                        mShowSipOnExpansionStart = false;
                                    }
                                }
                            }
                        });
                    }
                }catch(FallbackException exp){
                    Log.d(TAG, "FallbackException : "+ exp.getMessage());
                }
            }
        }

        if(webView != null) {
            // When the keyboard path took over, the pause happens in its callback instead.
            if(!mShowSipOnExpansionStart){
                webView.onPause();
            }

            if (!isExpanded) {
                if(!mShowSipOnExpansionStart) {
                    addFakeWebView(webView);
                }
            } else {
                // On expanding, if the stack is still showing a snapshot, fakeWebView() is called
                // on it before focus moves to the live WebView.
                if (mWebViewStack.fakingWebView()) {
                    mWebViewStack.fakeWebView();
                }
                webView.requestFocus();
            }
        }

        // controlTitleDisplay(0) hides share and more at the start of expanding;
        // onExpansionProgress fades them in from progress 50 on.
        if (isExpanded) {
            controlTitleDisplay(0);
        }
        // Buttons get the in-motion background until onExpansionFinish sets the final one.
        updateButtonBg(false);
    }

    @Override
    protected void onExpansionProgress(int expansionProgress) {
        super.onExpansionProgress(expansionProgress);

        controlTitleDisplay(expansionProgress);
        // Kept so onExpansionFinish can tell whether the animation reached its end value.
        mProgress = expansionProgress;
    }

    @Override
    protected void onExpansionFinish(boolean isExpanded) {
        super.onExpansionFinish(isExpanded);
        Log.d(TAG, "onExpansionFinish() : isExpanded = " + isExpanded);

        mIsExpansioning = false;

        WebView webView = null;
        // A WebView taken out of the layout during the animation is put back; when expanded, the
        // snapshot is removed 200 ms later so it covers the view briefly after reattachment, when
        // collapsed it is removed at once.
        if (mWebViewStack.unaddedWebViewExists()) {
            webView = mWebViewStack.restoreUnaddedWebView();
            if (mWebViewStack.fakingWebView()) {
                if (isExpanded) {
                    mWebViewStack.unfakeWebViewDelayed(FAKE_WEBVIEW_REMOVING_ON_EXPANDED_DELAY);
                } else {
                    mWebViewStack.unfakeWebView();
                }
            }
            if (isExpanded) {
                setWebViewOnPauseNotWorking();
            }
        } else {
            webView = mWebViewStack.getCurrentWebView();
        }

        if (webView != null) {
            if (isExpanded) {
                // resumeTimers undoes the pauseTimers from the last collapse; the onPause and
                // onResume pair that follows leaves the WebView resumed.
                webView.resumeTimers();
                webView.onPause();
                webView.onResume();
                // Up from the WebView leads to share and down from close leads to the WebView;
                // close takes focus and the accessibility focus event is posted so it is sent
                // after focus has moved.
                webView.setNextFocusUpId(R.id.share_button);
                mCloseButton.setNextFocusDownId(webView.getId());
                mCloseButton.requestFocus();
                mCloseButton.post(new Runnable() {
                    @Override
                    public void run() {
                        mCloseButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                });
            } else {
                // When collapsed, down from close stays on the close button and the WebView gives
                // up focus.
                mCloseButton.setNextFocusDownId(R.id.ic_close_x);
                if (webView.isFocused()) {
                    webView.clearFocus();
                }
            }
        }

        if (isExpanded) {
            controlTitleDisplay(100);
            showFuncButtons();
            // Backgrounds switch to the final style only when the last progress matched the end
            // state, e.g. expanded with progress 100; an expansion that stopped at 70 leaves them
            // unchanged.
            if(mProgress == 100) {
                updateButtonBg(true);
            }
        } else {
            controlTitleDisplay(0);
            hideFuncButtons();
            if(mProgress == 0) {
                updateButtonBg(true);
            }
        }

        // Also loads a URL given to loadUrl before the layout existed, since that call only stored
        // it.
        if (isExpanded && mUrl != null && getCurrentWebViewUrl() == null) {
            WebView currentWebView = mWebViewStack.getCurrentWebView();
            if (currentWebView != null) {
                currentWebView.loadUrl(mUrl);  // After the app has been restored, web view's URL may be null.
            }
        }

        // A pending close wins; otherwise collapsing pauses JavaScript timers, which WebView
        // applies to all WebViews in the process, and logs the minimize event.
        if (mCloseWebFragmentOnExpansionFinish) {
            close();
        } else if (!mCloseWebFragmentOnExpansionFinish && !isExpanded) {
            webView.pauseTimers();
            Utils.insertLog(mContext, "WMIN", null);
        }
    }

    @Override
    protected void onExpansionClose() {
        Log.d(TAG, "onExpansionClose()");
        // close pops the top WebView and tells the client.
        close();
    }

    @Override
    public void enableExpansion(int containerId) {
        // The id is stored after the base call; if this runs before the view is created,
        // initialize passes the title bar height to enableExpansion.
        enableExpansion(containerId, -1, -1);
        mContainerId = containerId;
    }

    public void setWebFragmentClient(WebFragmentClient client) {
        mWebFragmentClient = client;
    }

    public WebFragmentClient getWebFragmentClient() {
        return mWebFragmentClient;
    }

    /**
     * The URL is always stored, but loading starts only once the layout exists.
     */
    public void loadUrl(String url) {
        mUrl = url;
        if (mWebFragmentLayout != null) {  // mWebFragmentLayout has been inflated and set
            // Extra WebViews opened as new windows are dropped so the URL loads into the one
            // remaining.
            mWebViewStack.removeAllExceptCurrentWebView();
            // A file: URL, checked case-insensitively, needs read-storage permission; if a request
            // was issued, onRequestPermissionsResult starts the load after a grant.
            if (!mUrl.toLowerCase().startsWith("file:") || checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_REQUEST_READ_EXTERNAL_STORAGE)) {
                startUrlLoadingDelayed(0);
            }
        }
    }

    public void hideMinimizedWebFragment() {
        if (mWebFragmentContainer != null && !isExpanded()) {
            // Moves the collapsed strip down by the title height; does nothing while expanded.
            mWebFragmentContainer.setTranslationY(getResources().getDimensionPixelSize(R.dimen.crossapp_webview_title_height));
        }
    }

    public void showMinimizedWebFragment() {
        if (mWebFragmentContainer != null && !isExpanded()) {
            mWebFragmentContainer.setTranslationY(0);
        }
    }

    /**
     * Tries in order: leave a custom view, go back in history, collapse and close when only one
     * WebView is left, pop an extra WebView. Returns false while animating or collapsed, so the
     * host handles back then; e.g. two WebViews, top one without history, pops the top.
     */
    public boolean onBackPressed() {
        boolean consumed = false;
        int count = 0;

        if (!mIsExpansioning && isExpanded()) {
            if (mCustomView != null) {
                hideCustomView();
                consumed = true;
            } else if (mWebViewStack != null) {
                WebView webView = mWebViewStack.getCurrentWebView();
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    consumed = true;
                } else if ((count = mWebViewStack.getWebViewCount()) == 1) {
                    if (isExpanded()) {
                        mCloseWebFragmentOnExpansionFinish = true;
                        // Same call as the close button makes before collapsing; close then runs
                        // in onExpansionFinish.
                        enableExpansion(mContainerId, 0, -1);
                        setExpansion(false);
                        consumed = true;
                    }
                } else if (count > 1) {
                    mWebViewStack.removeWebView();
                    consumed = true;
                }
            }
        }
        return consumed;
    }

    public void showPopupMenu() {
        if (mMoreMenu == null) {
            Log.e(TAG, "showPopupMenu() called while mMoreMenu is null!!");
        } else {
            mMoreMenu.show();
        }
    }

    /**
     * Stores the current URL, the state of WebViews 0 to count-2 in sub-bundles and the last
     * WebView directly in outState, then the count; e.g. count 3 writes "$webview_0",
     * "$webview_1", index 2 into outState and 3 as the count.
     */
    public void saveState(Bundle outState) {
        if (outState != null) {
            outState.putString(BUNDLE_KEY_URL, getCurrentWebViewUrl());

            int count = mWebViewStack.getWebViewCount();
            if (count > 0) {
                WebView webView;
                if (count > 1) {
                    for (int i = 0; i < count - 1; i++) {
                        webView = mWebViewStack.getWebViewAt(i);
                        if (webView != null) {
                            Bundle bundle = new Bundle();
                            webView.saveState(bundle);
                            outState.putBundle(BUNDLE_KEY_WEBVIEW + i, bundle);
                        }
                    }
                }

                webView = mWebViewStack.getWebViewAt(count - 1);
                if (webView != null) {
                    // WebView.saveState writes its own keys into the same bundle as the fragment's
                    // keys.
                    webView.saveState(outState);
                }
            }

            outState.putInt(BUNDLE_KEY_WEBVIEW_COUNT, count);
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A bundle without the count reads 0, so no WebView is rebuilt and only mUrl is
            // restored.
            int count = savedInstanceState.getInt(BUNDLE_KEY_WEBVIEW_COUNT);
            if (count > 0) {
                WebView webView;

                // Makes sure one WebView is attached before the others are added: a new one when
                // the stack is empty, or the detached one put back.
                if (mWebViewStack.getWebViewCount() == 0) {
                    mWebViewStack.addWebView(createWebView());
                } else if (mWebViewStack.unaddedWebViewExists()) {
                    mWebViewStack.restoreUnaddedWebView();
                }

                if (count > 1) {
                    // Each extra WebView is created, pushed and filled from its own sub-bundle.
                    for (int i = 0; i < count - 1; i++) {
                        webView = mWebViewStack.addWebView(createWebView());
                        webView.restoreState(savedInstanceState.getBundle(BUNDLE_KEY_WEBVIEW + i));
                    }
                }

                // The WebView at index 0 is brought to the front and gets the state written
                // directly into the bundle.
                webView = mWebViewStack.getWebViewAt(0);
                webView.bringToFront();
                webView.restoreState(savedInstanceState);  // Restore web view's current history item, the one bound to mWebViewStack.getWebViewAt(0)
            }

            mUrl = savedInstanceState.getString(BUNDLE_KEY_URL);
        }
    }

    /**
     * True whenever more than one WebView is stacked, since back would pop one; otherwise follows
     * the current WebView's history, and false with no WebView.
     */
    public boolean canGoback() {
        boolean goBack = true;
        if (mWebViewStack.getWebViewCount() <= 1) {
            WebView webView = mWebViewStack.getCurrentWebView();
            if (webView != null) {
                goBack = webView.canGoBack();
            } else {
                goBack = false;
            }
        }

        return goBack;
    }

    /**
     * Does nothing without a current URL; a missing bookmark activity is only logged.
     */
    public void addToBookmark() {
        Utils.insertLog(mContext, "WATB", null);
        if (getCurrentWebViewUrl() != null) {
            Intent intent = SwimBookmarkUtils.createAddToBookmarkIntent(mContext, getCurrentWebViewUrl(), getCurrentWebViewTitle());
            try {
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "addToBookmark(), e : " + e);
            }
        }
    }

    public void addShortcutOnHomeScreen() {
        Utils.insertLog(mContext, "WASH", null);
        if (getCurrentWebViewUrl() != null) {
            // The touch icon is preferred over the favicon; either may be null.
            Bitmap icon = SwimBookmarkUtils.createLauncherIcon(mContext, mTouchIcon == null ? mFavicon : mTouchIcon, getCurrentWebViewUrl(), 0, 0, 0);
            Intent intent = SwimBookmarkUtils.createAddToHomeIntent(getCurrentWebViewUrl(), getCurrentWebViewTitle(), icon);
            mContext.sendBroadcast(intent);
        }
    }

    public void openInBrowser() {
        Utils.insertLog(mContext, "WOIB", null);
        // Exactly 50 title taps with no share tap between show the version dialog instead; at 51
        // or more the page opens as usual.
        if (mShowVersionTapCount == SHOW_VERSION_TAP_COUNT) {
            showVersion();
        } else if (getCurrentWebViewUrl() != null) {
            // The default handler of a bare "http:" view intent is resolved and pinned as the
            // component, so the page goes to that app; when none resolves the intent stays
            // implicit. The real URL is set afterwards.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http:"));
            PackageManager pm = mContext.getPackageManager();
            ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null) {
                final ComponentName componentName = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                intent.setComponent(componentName);
            }
            intent.setData(Uri.parse(getCurrentWebViewUrl()));
            try {
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "openInBrowser(), e : " + e);
            }
        }
    }

    /**
     * Returns true only when more than one WebView is stacked and the top one has no history, e.g.
     * a window opened only to start a download; that WebView is popped and the progress bar
     * hidden.
     */
    public boolean removeNewWebViewIfEmpty() {
        boolean consumed = true;
        int count = mWebViewStack.getWebViewCount();
        if (count > 1) {
            WebView webView = mWebViewStack.getCurrentWebView();
            if (webView != null && webView.copyBackForwardList().getSize() == 0) {
                mWebViewStack.removeWebView();
                mProgressBar.setVisibility(View.INVISIBLE);
            } else {
                consumed = false;
            }
        } else {
            consumed = false;
        }

        return consumed;
    }

    /**
     * The stack listener destroys the popped WebView before the client is told.
     */
    private void close() {
        mWebViewStack.removeWebView();
        if (mWebFragmentClient != null) {
            mWebFragmentClient.onClose();
        }
    }

    /**
     * Order matters: handler, overrider and stack come first because the listeners and the first
     * WebView use them, and expansion is enabled last.
     */
    private void initialize() {
        mDelayHandler = new Handler();
        mUrlLoadingOverrider = new UrlLoadingOverrider(this);
        mUrlLoadingHandler = new WebFragmentClient.UrlLoadingHandler();
        mWebViewStack = new WebViewStack(mWebFragmentLayout, R.id.webview_stack);
        mWebViewStack.setWebViewStackChangeListener(new WebViewStack.WebViewStackChangeListener() {
            @Override
            public void onWebViewAdded(WebView webView) {
                //no-op
            }
            @Override
            public void onWebViewRemoved(WebView webView) {
                // The title shows the new current WebView; the removed one is destroyed, so it
                // must not be used after removal.
                mTitle.setText(getCurrentWebViewTitle());
                webView.destroy();
            }
        });

        mTitle = (TextView) mWebFragmentLayout.findViewById(R.id.title);

        mTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every title tap is counted, even when the client consumes it.
                ++mShowVersionTapCount;
                // The client gets the tap first; if it does not consume it, a collapsed panel
                // expands.
                if ((mWebFragmentClient == null || !mWebFragmentClient.onTitleBarClick()) && !isExpanded()) {
                    setExpansion(true);
                }
            }
        });

        mShareButton = mWebFragmentLayout.findViewById(R.id.share_button);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            // Per-listener flag set for 500 ms after a handled share, e.g. two taps 200 ms apart
            // open one chooser.
            private boolean mIgnoreClick = false;
            @Override
            public void onClick(View view) {
                mShowVersionTapCount = 0;
                // Buttons are reported to the client by index: share 0, more 1, close 2.
                if ((mWebFragmentClient == null || !mWebFragmentClient.onButtonClick(0)) && !mIgnoreClick) {
                    mIgnoreClick = true;
                    Intent intent = new Intent(Intent.ACTION_SEND)
                            .putExtra(Intent.EXTRA_TITLE, getCurrentWebViewTitle())
                            .putExtra(Intent.EXTRA_TEXT, getCurrentWebViewUrl())
                            .setType("text/plain");
                    intent = Intent.createChooser(intent, getResources().getString(R.string.webviewlibrary_share));

                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "ShareButton OnClick() startActivity(chooser), e : " + e);
                    }
                    mDelayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mIgnoreClick = false;
                        }
                    }, REPEATED_CLICK_IGNORE_PERIOD);
                }
            }
        });

        mShareButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                Log.d(TAG, "mShareButton onKey(), keyCode : " + keyCode);
                WebView webView = mWebViewStack.getCurrentWebView();
                // D-pad down moves focus to the WebView; returning false lets the key go on to
                // normal handling.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && webView != null) {
                    webView.requestFocus();
                }
                return false;
            }
        });

        mMoreButton = mWebFragmentLayout.findViewById(R.id.more_button);
        mMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mWebFragmentClient == null || !mWebFragmentClient.onButtonClick(1)) {
                    showPopupMenu();
                }
            }
        });

        mMoreButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                Log.d(TAG, "mMoreButton onKey(), keyCode : " + keyCode);
                WebView webView = mWebViewStack.getCurrentWebView();
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && webView != null) {
                    webView.requestFocus();
                }
                return false;
            }
        });

        mCloseButton = mWebFragmentLayout.findViewById(R.id.ic_close_x);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close does nothing without a client or while the panel is animating.
                if (mWebFragmentClient != null && !mIsExpansioning) {
                    if (!mWebFragmentClient.onButtonClick(2)) {
                        // Expanded: close is deferred to the end of collapsing, and if the
                        // keyboard serves the WebView it is hidden first and the collapse posted
                        // 150 ms later. Collapsed: close runs after 150 ms.
                        if (isExpanded()) {
                            mCloseWebFragmentOnExpansionFinish = true;
                            if (mContainerId != -1) {
                                enableExpansion(mContainerId, 0, -1);
                            }

                            final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            WebView webview = mWebViewStack.getCurrentWebView();
                            if (webview != null && imm.isActive(webview)) {
                                imm.hideSoftInputFromWindow(webview.getWindowToken(), 0);
                                mDelayHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setExpansion(false);
                                    }
                                }, SOFTKEY_HIDE_DELAY);
                            } else {
                                setExpansion(false);
                            }
                        } else {
                            mDelayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    close();
                                }
                            }, BUTTON_PRESSED_EFFECT_SHOWING_DELAY);
                        }
                    }
                }
            }
        });

        mProgressBar = (ProgressBar) mWebFragmentLayout.findViewById(R.id.progress);
        mCustomViewContainer = (ViewGroup) mWebFragmentLayout.findViewById(R.id.custom_view_container);

        mMoreMenu = new MoreMenu(this, mMoreButton);
        // The more button shows only when the menu reports it has something to show.
        mMoreButton.setVisibility(mMoreMenu.shouldBeShown() ? View.VISIBLE : View.GONE);

        mWebViewStack.addWebView(createWebView());

        if (Utils.isRTLlanguage()) {
            mTitle.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            mTitle.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        if (mContainerId != -1) {
            // A 48 dp title height is passed to the expansion when the container id is known.
            int height_title = (int) Utils.dipToPixels(mContext, 48);  // Title bar height in dp
            enableExpansion(mContainerId, height_title, -1);
        }

        mCloseWebFragmentOnExpansionFinish = false;
        // Flick-to-close is turned off.
        enableFlickToClose(false);
    }

    /**
     * Each WebView gets its own clients, but all of them write into this fragment's shared fields,
     * whichever WebView raised the event.
     */
    private WebView createWebView() {
        WebView webView = new WebView(mContext);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(true);
        // Pages are always loaded from the network, not the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Geolocation data is kept under the app's files directory.
        webSettings.setGeolocationDatabasePath(mContext.getFilesDir().getPath());

        // Text zoom is pinned to 100 percent.
        webSettings.setTextZoom(100);

        // The default user agent is extended with a token and the version string.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " SamsungBrowser/CrossApp/" + WEBVIEW_PROVIDER_VERSION);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The overrider is asked first; if it handled the URL, after 700 ms the WebView
                // goes back, or when it has no history and others are stacked it is popped.
                // Otherwise the normal page-start path runs.
                mIntentHandledOnPageStarted = false;
                if (mUrlLoadingOverrider != null) {
                    mIntentHandledOnPageStarted = mUrlLoadingOverrider.override(mContext, view, url);
                }
                if (mIntentHandledOnPageStarted) {
                    // Captures the WebView current at this moment, not necessarily the one that
                    // started the page.
                    final WebView webView = mWebViewStack.getCurrentWebView();
                    if (webView != null) {
                        mDelayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (webView.canGoBack()) {
                                    webView.goBack();
                                } else if (mWebViewStack.getWebViewCount() > 1) {
                                    mWebViewStack.removeWebView();
                                }
                            }
                        }, START_ACTIVITY_TO_ACTIVITY_LAUNCHED_PERIOD);
                    }
                } else {
                    super.onPageStarted(view, url, favicon);

                    // The URL is deliberately not logged
                    Log.d(TAG, "onPageStarted(), url : ");
                    mTitle.setText(R.string.webviewlibrary_loading);
                    mFavicon = favicon;
                    synchronized (sSyncMonitor) {
                        // Raising the generation makes any running icon download for the previous
                        // page discard its result.
                        mTouchIconGeneration++;
                        mTouchIcon = null;
                    }

                    if (mWebFragmentClient != null) {
                        mWebFragmentClient.onPageStarted(view, url, favicon);
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The URL is deliberately not logged
                Log.d(TAG, "shouldOverrideUrlLoading(), url : ");
                // leave() is called before the client decides; when the client returns true,
                // loading is overridden unless the handler then reports willStay(), in which case
                // the WebView loads the URL itself.
                if (mWebFragmentClient != null && mUrlLoadingHandler != null) {
                    mUrlLoadingHandler.leave();
                    if (mWebFragmentClient.shouldOverrideUrlLoading(view, url, mUrlLoadingHandler)) {
                        boolean ret = mUrlLoadingHandler.willStay() ? false : true;
                        Log.d(TAG, "shouldOverrideUrlLoading(), !mUrlLoadingHandler.willStay() : " + ret);
                        return ret;
                    }
                }
                // Without a client decision, the URL overrider decides.
                return mUrlLoadingOverrider != null && mUrlLoadingOverrider.override(mContext, view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The URL is deliberately not logged
                Log.d(TAG, "onPageFinished(), url : ");

                if (!mIntentHandledOnPageStarted) {
                    // The URL is remembered only when the bar reached 100, so later progress
                    // reports for it do not show the bar again.
                    if (mProgressBar.getProgress() >= 100) {
                        mUrlOnPageFinished = url;
                    }
                    if (mWebFragmentClient != null) {
                        mWebFragmentClient.onPageFinished(view, url);
                    }
                    if (mNewSessionJustStarted) {
                        mNewSessionJustStarted = false;
                        view.clearHistory();  // Drop history from before the newly started session
                    }
                }
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, final ClientCertRequest request) {
                // A certificate is offered only while the activity is visible; a null alias
                // cancels the request, otherwise KeyChainLookup completes it, and while hidden the
                // request is ignored.
                if (mActivityVisible) {
                    KeyChain.choosePrivateKeyAlias(getActivity(), new KeyChainAliasCallback() {
                        @Override
                        public void alias(String keyAlias) {
                            if (keyAlias == null) {
                                request.cancel();  // The user declined to grant permission or there is no certificate
                            } else {
                                new KeyChainLookup(mContext, request, keyAlias).execute();
                            }
                        }
                    }, request.getKeyTypes(), request.getPrincipals(), request.getHost(), request.getPort(), null);
                } else {
                    request.ignore();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            private Thread mGetTouchIconThread;

            @Override
            public void onProgressChanged(final WebView view, int newProgress) {
                // Reports are skipped when the overrider handled the load or the URL matches the
                // finished one. E.g. 100 on the current WebView schedules hiding after 500 ms, and
                // a newer 100 cancels and reschedules it; progress from a background WebView
                // updates the bar but never schedules hiding.
                if (!mIntentHandledOnPageStarted) {
                    String url = view.getUrl();

                    if (url == null || !url.equals(mUrlOnPageFinished)) {
                        if (newProgress >= 100 && mWebViewStack.getCurrentWebView() == view) {
                            Log.d(TAG, "onProgressChanged(), newProgress : " + newProgress);
                            if (mProgressBarHider != null) {
                                mDelayHandler.removeCallbacks(mProgressBarHider);  // Cancel previous hide request
                                mProgressBarHider = null;
                            }
                            mProgressBarHider = new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.setVisibility(View.INVISIBLE);
                                    mTitle.setText(view.getTitle());
                                    mProgressBarHider = null;
                                    mUrlOnPageFinished = null;
                                }
                            };
                            mDelayHandler.postDelayed(mProgressBarHider, PAGE_LOAD_PROGRESS_BAR_DELAY);
                        }
                        // The bar is shown and set for each accepted report, including 100.
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBar.setProgress(newProgress);
                    }
                }
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                mFavicon = icon;
            }

            @Override
            public void onReceivedTouchIconUrl(WebView view, final String url, boolean precomposed) {
                super.onReceivedTouchIconUrl(view, url, precomposed);

                Log.d(TAG, "onReceivedTouchIconUrl() : (precomposed:" + precomposed + ")");

                // A precomposed icon interrupts the running download so it can replace it; a
                // non-precomposed one leaves a running thread alone and starts nothing.
                synchronized (sSyncMonitor) {
                    if (precomposed) {
                        if (mGetTouchIconThread != null) {
                            Log.d(TAG, "onReceivedTouchIconUrl(), called mGetTouchIconThread.interrupt()");
                            mGetTouchIconThread.interrupt();
                            mGetTouchIconThread = null;
                        }
                    }
                }

                // A new download starts only when no thread is registered, and captures the
                // current generation.
                if (mGetTouchIconThread == null) {
                    mTouchIcon = null;
                    final int generation = mTouchIconGeneration;
                    mGetTouchIconThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HttpURLConnection connection = null;
                            try {
                                Log.d(TAG, "onReceivedTouchIconUrl(), try - url : ");
                                URL touchIconUrl = new URL(url);

                                connection = (HttpURLConnection) touchIconUrl.openConnection();
                                connection.setDoInput(true);
                                connection.connect();
                                InputStream input = connection.getInputStream();

                                // An interrupted thread skips decoding, and the bitmap is stored
                                // only if no page has started since.
                                if (!Thread.currentThread().isInterrupted()) {
                                    Bitmap icon = BitmapFactory.decodeStream(input);
                                    synchronized (sSyncMonitor) {
                                        if (generation == mTouchIconGeneration) {
                                            mTouchIcon = icon;
                                        }
                                    }
                                }

                                // The stream is closed only on the success path; failures are
                                // logged and the connection is closed in finally.
                                input.close();
                            } catch (MalformedURLException e) {
                                Log.e(TAG, "onReceivedTouchIconUrl(), MalformedURLException :" + e.getMessage());
                            } catch (IOException e) {
                                Log.e(TAG, "onReceivedTouchIconUrl(), IOException :" + e.getMessage());
                            } finally {
                                if (connection != null) {
                                    connection.disconnect();
                                    Log.d(TAG, "onReceivedTouchIconUrl(), called connection.disconnect()");
                                }
                                // The thread clears the field only if it is still the registered
                                // one, so an interrupted thread cannot clear its replacement.
                                synchronized (sSyncMonitor) {
                                    if (mGetTouchIconThread == Thread.currentThread()) {
                                        mGetTouchIconThread = null;
                                    }
                                }
                            }
                        }
                    });
                    mGetTouchIconThread.start();
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // A new window becomes a fresh WebView on top of the stack, handed back through
                // the transport; returning true tells WebView the window was created.
                WebView currWebView = mWebViewStack.addWebView(createWebView());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(currWebView);
                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public void onCloseWindow(WebView view) {
                // Pops the top WebView, whichever WebView asked to close.
                mWebViewStack.removeWebView();
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                Log.d(TAG, "onShowCustomView ");
                // The custom view is handled here before the base class call.
                showCustomView(view, callback);
                super.onShowCustomView(view, callback);

            }

            @Override
            public void onHideCustomView() {
                Log.d(TAG, "onHideCustomView ");
                super.onHideCustomView();
                hideCustomView();
            }


            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A pending chooser is cancelled first, so only one waits for onActivityResult at
                // a time.
                if (mFileChooser != null) {
                    mFileChooser.cancel();
                }
                mFileChooser = new FileChooser(mFragment, filePathCallback, fileChooserParams);
                mFileChooser.show();

                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Only while visible; with permission already held the prompt is answered at once
                // by the location service state, otherwise the handler waits for
                // onRequestPermissionsResult.
                if (mActivityVisible) {
                    mGeolocationPermissionsHandler = new GeolocationPermissionsHandler(origin, callback);
                    if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_REQUEST_ACCESS_FINE_LOCATION)) {
                        if (GeolocationPermissionsHandler.isLocationServiceEnabled(mContext)) {
                            mGeolocationPermissionsHandler.grant();
                        } else {
                            mGeolocationPermissionsHandler.deny();
                        }
                        mGeolocationPermissionsHandler = null;
                    }
                }
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Only while attached; the downloader is kept so a permission grant can start it
                // later.
                if(isAdded()) {
                    mDownloader = new Downloader(mContext, url, userAgent, contentDisposition, mimetype);
                    if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE)) {
                        startDownload();
                    }
                }
            }

        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (FORCE_TO_CAPTURE_WEBVIEW_ON_SLIDING_DOWN) {
                    // Runs on every touch and still returns false, so the WebView handles the
                    // event itself.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });

        return webView;
    }

    /**
     * Cancels a pending hide; while a custom view is showing, a new one is refused through its
     * callback. Otherwise the stack is hidden, the container shown, the view added after 1 s, and
     * expansion locked so the panel cannot be dragged.
     */
    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (mCustomViewHider != null) {
            mDelayHandler.removeCallbacks(mCustomViewHider);
            mCustomViewHider = null;
        }

        if (mCustomView != null) {
            if (callback != null) {
                callback.onCustomViewHidden();
            }
        } else {
            mCustomView = view;
            mCustomViewCallback = callback;
            mWebViewStack.hide();
            mCustomViewContainer.setVisibility(View.VISIBLE);

            mCustomViewShower = new Runnable() {
                @Override
                public void run() {
                    mCustomViewShower = null;
                    if (mCustomView != null) {
                        if (mWebFragmentClient != null) {
                            mWebFragmentClient.onCustomViewShown(mCustomView);
                        }
                        // Added only if the view was not hidden during the delay.
                        mCustomViewContainer.addView(mCustomView);
                    }
                }
            };

            mDelayHandler.postDelayed(mCustomViewShower, CUSTOM_VIEW_FULLSCREEN_CHANGE_DELAY);
            getExpansionHelper().lock();
        }
    }

    /**
     * Cancels a pending show, restores the stack, removes the view and tells WebView; the
     * container is hidden and the client told 1 s later, and expansion is unlocked.
     */
    private void hideCustomView() {
        if (mCustomViewShower != null) {
            mDelayHandler.removeCallbacks(mCustomViewShower);
            mCustomViewShower = null;
        }
        if (mCustomView != null) {
            mWebViewStack.show();
            mCustomViewContainer.removeView(mCustomView);
            if (mCustomViewCallback != null) {
                mCustomViewCallback.onCustomViewHidden();
            }
            mCustomView = null;
            mCustomViewCallback = null;

            mCustomViewHider = new Runnable() {
                @Override
                public void run() {
                    mCustomViewHider = null;
                    mCustomViewContainer.setVisibility(View.GONE);
                    if (mWebFragmentClient != null) {
                        mWebFragmentClient.onCustomViewHidden();
                    }
                }
            };
            mDelayHandler.postDelayed(mCustomViewHider, CUSTOM_VIEW_FULLSCREEN_CHANGE_DELAY);
            getExpansionHelper().unlock();
        }
    }

    /**
     * Loads mUrl into whichever WebView is current when the task runs, and marks a new session for
     * history clearing; the network status toast shows at once, not after the delay.
     */
    private void startUrlLoadingDelayed(int delay) {
        mDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WebView webView = mWebViewStack.getCurrentWebView();
                if (webView != null) {
                    webView.loadUrl(mUrl);
                    mNewSessionJustStarted = true;
                }
            }
        }, delay);
        notifyDataConnectionStatus();
    }

    /**
     * Below API 23 permissions are granted at install time, so true; otherwise a missing
     * permission triggers a request and false, and the caller resumes in
     * onRequestPermissionsResult.
     */
    private boolean checkPermission(String permission, int requestCode) {
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheckResult = mContext.checkSelfPermission(permission);
            if (permissionCheckResult != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{permission}, requestCode);
            } else {
                granted = true;
            }
        } else {
            granted = true;
        }
        return granted;
    }

    private void startDownload() {
        if (mDownloader != null) {
            mDownloader.startDownload();
            Toast.makeText(mContext, getResources().getString(R.string.webviewlibrary_starting_download), Toast.LENGTH_SHORT).show();
        }
        // A window opened only for this download is then removed from the stack.
        removeNewWebViewIfEmpty();
    }

    private void showFuncButtons() {
        mShareButton.setVisibility(View.VISIBLE);
        mMoreButton.setVisibility(mMoreMenu == null || !mMoreMenu.shouldBeShown() ? View.GONE : View.VISIBLE);
    }

    /**
     * Variant used while expanding, fading share and more with the given alpha.
     */
    private void showFuncButtons(float alpha) {
        mShareButton.setVisibility(View.VISIBLE);
        mMoreButton.setVisibility(mMoreMenu == null || !mMoreMenu.shouldBeShown() ? View.GONE : View.VISIBLE);
        mShareButton.setAlpha(alpha);
        mMoreButton.setAlpha(alpha);
    }

    private void hideFuncButtons() {
        mShareButton.setVisibility(View.GONE);
        mMoreButton.setVisibility(View.GONE);
    }

    private String getCurrentWebViewUrl() {
        WebView webView = mWebViewStack.getCurrentWebView();
        return webView == null ? null : webView.getUrl();
    }

    private String getCurrentWebViewTitle() {
        WebView webView = mWebViewStack.getCurrentWebView();
        return webView == null ? null : webView.getTitle();
    }

    /**
     * Shows at most one toast, checked in order: a Wi-Fi-only model without data, then, when Wi-Fi
     * is not connected, flight mode, mobile data off, or roaming with data roaming off.
     */
    private void notifyDataConnectionStatus() {
        if (NetworkUtil.IsWifiOnlyModelAndNoDataCapable(mContext)) {
            Toast.makeText(mContext, R.string.webviewlibrary_wifi_connection_required_and_try_again, Toast.LENGTH_SHORT).show();
        } else if (!NetworkUtil.IsWifiConnected(mContext)) {
            if (NetworkUtil.IsFlightMode(mContext)) {
                Toast.makeText(mContext, R.string.webviewlibrary_unable_to_connect_to_mobile_networks_while_flight_mode_enabled, Toast.LENGTH_SHORT).show();
            } else if(!NetworkUtil.isDataCapable(mContext)) {
                Toast.makeText(mContext, R.string.webviewlibrary_no_network_connection_mobile_data_turned_off, Toast.LENGTH_SHORT).show();
            } else if (NetworkUtil.isRoaming(mContext) && !NetworkUtil.isDataRoamingEnabled(mContext)) {
                Toast.makeText(mContext, R.string.webviewlibrary_no_network_connection_data_roaming_disabled, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Below 50 the buttons are hidden; from 50 to 89 alpha is (progress-50)/50, e.g. 70 gives 0.4;
     * at 100 alpha is 1.0; values 90 to 99 leave the buttons as last set.
     */
    private void controlTitleDisplay(int expansionProgress) {
        if (expansionProgress == 100) {
            float alpha = 1.0f * ((expansionProgress - 50) / 50.0f);
            showFuncButtons(alpha);
        } else if (expansionProgress < 50) {
            hideFuncButtons();
        } else if (expansionProgress < 90) {
            float alpha = 1.0f * ((expansionProgress - 50) / 50.0f);
            showFuncButtons(alpha);
        }
    }

    /**
     * Applies only when Utils.isShowBtnBg reports true; v2 uses fixed drawables whatever the flag,
     * other versions pick the finished or in-motion drawable by the flag.
     */
    private void updateButtonBg(boolean expansionfinish) {
        if (Utils.isShowBtnBg(mContext)) {
            if ("v2".equals(mUxVersion) && mShareButton!=null && mMoreButton!=null) {
                mShareButton.setBackground(getActivity().getResources().getDrawable(R.drawable.accessibility_show_share_button, null));
                mMoreButton.setBackground(getActivity().getResources().getDrawable(R.drawable.accessibility_show_more_button, null));
            } else {
                int drawableBgId;
                if(expansionfinish) {
                    drawableBgId = R.drawable.crossapp_webview_text_action_btn_material_light;
                }
                else
                {
                    drawableBgId = R.drawable.crossapp_webview_text_action_btn_background_rgb;
                }

                if (mShareButton!=null && mMoreButton!=null) {
                    mShareButton.setBackground(getActivity().getResources().getDrawable(drawableBgId, null));
                    mMoreButton.setBackground(getActivity().getResources().getDrawable(drawableBgId, null));
                }
            }
        }
    }

    /**
     * Takes a low-quality drawing cache, copies it to ARGB_8888 so the bitmap survives
     * destroyDrawingCache, restores the earlier cache setting and returns a parent-filling view
     * with the bitmap as background; a null WebView gives null.
     */
    private View createFakeWebView(WebView webView) {
        View fakeView = null;
        if (webView != null) {
            boolean wasDrawingCacheEnabled = webView.isDrawingCacheEnabled();
            webView.setDrawingCacheEnabled(true);
            webView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
            Bitmap bitmap = webView.getDrawingCache(true).copy(Bitmap.Config.ARGB_8888, false);
            webView.destroyDrawingCache();
            webView.setDrawingCacheEnabled(wasDrawingCacheEnabled);

            fakeView = new View(mContext);
            fakeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            fakeView.setBackground(new BitmapDrawable(mContext.getResources(), bitmap));

        }

        return fakeView;
    }

    /**
     * The stack receives a snapshot only when one was made.
     */
    private void addFakeWebView(WebView webView) {
        View fakeView = createFakeWebView(webView);
        if (fakeView != null) {
            mWebViewStack.fakeWebView(fakeView);
        }
    }

    private void setWebViewOnPauseNotWorking() {
    }

    /**
     * The dialog shows the version and the build time from BuildConfig.TIMESTAMP.
     */
    private void showVersion() {
        new AlertDialog.Builder(mContext).setTitle("webview-provider-" + WEBVIEW_PROVIDER_VERSION).setMessage("Built on " + new Date(BuildConfig.TIMESTAMP).toString()).create().show();
    }

    /**
     * "v2" selects the v2 layout; "v1" and any other value select the default layout.
     */
    private int getLayoutUxVersion(String uxVersion) {
        int webfragmentLayout;

        switch(uxVersion) {
            case "v2":
                webfragmentLayout = R.layout.webfragment_v2;
                break;
            case "v1":
            default:
                webfragmentLayout = R.layout.webfragment;
                break;
        }

        return  webfragmentLayout;
    }

}
