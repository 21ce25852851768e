package com.samsung.android.webview;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The WebViews of a WebFragment, stacked in one ViewGroup: its first WebView child is the bottom,
 * the last one the current view, so a popup window covers the page that opened it.
 * While the fragment animates, a snapshot (the fake view) can be laid over the stack; the current
 * WebView is then taken out of the ViewGroup (unadded) and still counts as the current view until
 * it is restored.
 */
public class WebViewStack {

    public interface WebViewStackChangeListener {
        void onWebViewAdded(WebView webView);

        void onWebViewRemoved(WebView webView);
    }

    private ViewGroup mContainer;
    private WebViewStackChangeListener mListener;
    private View mFakeView;
    private WebView mUnaddedWebView;
    private Runnable mUnfaker;

    public WebViewStack(ViewGroup parent, int containerId) {
        mContainer = (ViewGroup) parent.findViewById(containerId);
    }

    public void setWebViewStackChangeListener(WebViewStackChangeListener listener) {
        mListener = listener;
    }

    /**
     * Puts the view on top of the stack, under the fake view if there is one, and returns it.
     */
    public WebView addWebView(WebView webView) {
        restoreUnaddedWebView();
        if (webView.getId() == View.NO_ID) {
            webView.setId(View.generateViewId());  // So that focus can be directed to it
        }
        mContainer.addView(webView, getTopIndex(),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (mListener != null) {
            mListener.onWebViewAdded(webView);
        }
        return webView;
    }

    /**
     * Takes the current view off the stack. The listener is told after the view is gone, so the
     * new current view is known then.
     */
    public void removeWebView() {
        WebView webView = getCurrentWebView();
        if (webView != null) {
            if (webView == mUnaddedWebView) {
                mUnaddedWebView = null;
            } else {
                mContainer.removeView(webView);
            }
            if (mListener != null) {
                mListener.onWebViewRemoved(webView);
            }
        }
    }

    public void removeAllExceptCurrentWebView() {
        List<WebView> webViews = getWebViews();
        for (int i = 0; i < webViews.size() - 1; i++) {
            WebView webView = webViews.get(i);
            mContainer.removeView(webView);
            if (mListener != null) {
                mListener.onWebViewRemoved(webView);
            }
        }
    }

    public WebView getCurrentWebView() {
        List<WebView> webViews = getWebViews();
        return webViews.isEmpty() ? null : webViews.get(webViews.size() - 1);
    }

    /**
     * Index 0 is the bottom of the stack. Null when there is no view at that index.
     */
    public WebView getWebViewAt(int index) {
        List<WebView> webViews = getWebViews();
        return index >= 0 && index < webViews.size() ? webViews.get(index) : null;
    }

    public int getWebViewCount() {
        return getWebViews().size();
    }

    /**
     * Lays fakeView over the stack and takes the current WebView out of the ViewGroup.
     */
    public void fakeWebView(View fakeView) {
        cancelUnfaking();
        if (mFakeView != null) {
            mContainer.removeView(mFakeView);
        }
        mFakeView = fakeView;
        mContainer.addView(fakeView);
        fakeWebView();
    }

    /**
     * Takes the current WebView out of the ViewGroup again while the fake view stays, and keeps a
     * pending delayed unfake from removing the fake view.
     */
    public void fakeWebView() {
        cancelUnfaking();
        if (mFakeView != null && mUnaddedWebView == null) {
            WebView webView = getCurrentWebView();
            if (webView != null) {
                mContainer.removeView(webView);
                mUnaddedWebView = webView;
            }
        }
    }

    public boolean fakingWebView() {
        return mFakeView != null;
    }

    public void unfakeWebView() {
        cancelUnfaking();
        if (mFakeView != null) {
            mContainer.removeView(mFakeView);
            mFakeView = null;
        }
    }

    public void unfakeWebViewDelayed(int delay) {
        cancelUnfaking();
        mUnfaker = new Runnable() {
            @Override
            public void run() {
                mUnfaker = null;
                unfakeWebView();
            }
        };
        mContainer.postDelayed(mUnfaker, delay);
    }

    /**
     * Puts the unadded WebView back and drops the fake view at once.
     */
    public void cancelFakingWebView() {
        restoreUnaddedWebView();
        unfakeWebView();
    }

    public boolean unaddedWebViewExists() {
        return mUnaddedWebView != null;
    }

    /**
     * Puts the unadded WebView back on top of the stack, under the fake view, and returns it
     * (null when there was none).
     */
    public WebView restoreUnaddedWebView() {
        WebView webView = mUnaddedWebView;
        if (webView != null) {
            mUnaddedWebView = null;
            mContainer.addView(webView, getTopIndex());
        }
        return webView;
    }

    public void hide() {
        mContainer.setVisibility(View.GONE);
    }

    public void show() {
        mContainer.setVisibility(View.VISIBLE);
    }

    private void cancelUnfaking() {
        if (mUnfaker != null) {
            mContainer.removeCallbacks(mUnfaker);
            mUnfaker = null;
        }
    }

    /**
     * Where the top WebView goes: under the fake view, or after the last child.
     */
    private int getTopIndex() {
        int index = mFakeView == null ? -1 : mContainer.indexOfChild(mFakeView);
        return index < 0 ? mContainer.getChildCount() : index;
    }

    /**
     * The WebView children in drawing order, then the unadded one, which is always the top.
     */
    private List<WebView> getWebViews() {
        List<WebView> webViews = new ArrayList<WebView>();
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            View child = mContainer.getChildAt(i);
            if (child instanceof WebView) {
                webViews.add((WebView) child);
            }
        }
        if (mUnaddedWebView != null) {
            webViews.add(mUnaddedWebView);
        }
        return webViews;
    }
}
