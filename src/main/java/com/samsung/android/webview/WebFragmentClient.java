package com.samsung.android.webview;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Callbacks from a WebFragment to the app that shows it. Each method does nothing by default, so
 * a client overrides only what it needs.
 */
public class WebFragmentClient {

    /**
     * Asked by the fragment whether the WebView still loads a URL that the client claims in
     * shouldOverrideUrlLoading: it does not, so the load is cancelled.
     */
    public static class UrlLoadingHandler {
        public void leave() {
        }

        public boolean willStay() {
            return false;
        }
    }

    /**
     * The fragment's layout has been inflated.
     */
    public void onCreateView(ViewGroup webFragmentLayout) {
    }

    /**
     * The fragment's last WebView has been removed, and the app should remove the fragment.
     */
    public void onClose() {
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView view, String url) {
    }

    /**
     * Returns true when the client takes the URL; see UrlLoadingHandler.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url, UrlLoadingHandler handler) {
        return false;
    }

    /**
     * A title bar button was clicked: 0 share, 1 more, 2 close. Returns true when the client
     * handled the click, and the fragment then does nothing.
     */
    public boolean onButtonClick(int buttonId) {
        return false;
    }

    /**
     * Returns true when the client handled the click, and the fragment then does not expand.
     */
    public boolean onTitleBarClick() {
        return false;
    }

    /**
     * Fullscreen content (such as a video) is about to be shown.
     */
    public void onCustomViewShown(View view) {
    }

    /**
     * Fullscreen content has been hidden.
     */
    public void onCustomViewHidden() {
    }
}
