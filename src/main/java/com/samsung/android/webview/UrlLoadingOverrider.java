/*
 * Decides whether a navigation in a WebView should leave the view for another app, returning true
 * when the url was handled or dropped and false when the WebView should load it itself. The url is
 * parsed as an intent and resolved to a default activity, then the url prefix picks a branch: web
 * and file urls leave only when they resolve to the market app rather than the default browser,
 * and market urls on an empty history are rewritten to the Play Store web page and loaded in
 * place. An unresolved intent that names a package is turned into a market details intent. Any
 * intent that leaves is made browsable, stripped of its component and started in a new task, after
 * which the fragment is told to drop its WebView if empty.
 */
package com.samsung.android.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlLoadingOverrider {

    private static final String TAG = "UrlLoadingOverrider";
    // When true, a market intent repeating the previous one within a short interval is ignored.
    private static final boolean IGNORE_DUPLICATE_MARKET_INTENT = false;
    private static final String MARKET_URL =
            "market://details?id=";
    private static final String PLAY_STORE_URL =
            "https://play.google.com/store/apps/details?id=";
    // When false, http(s) and file urls are only handed over to an app that is the market app.
    private static final boolean SUPPORT_REDIRECTION_HTTP_URL_TO_APP = false;
    /**
     * Bare intents used only to look up which package is the default browser and which is the
     * market app, for comparison with the url's resolver.
     */
    private static final Intent sBrowserIntent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("http:"));
    private static final Intent sMarketIntent = new Intent(Intent.ACTION_VIEW,
            Uri.parse(PLAY_STORE_URL));
    /**
     * Last market intent seen, kept for duplicate suppression; only written while
     * IGNORE_DUPLICATE_MARKET_INTENT is true.
     */
    private MarketIntentInfo mMarketIntentInfo;

    private WebFragment mWebFragment;

    public UrlLoadingOverrider (WebFragment fragment) {
        mWebFragment = fragment;
    }

    private static class MarketIntentInfo {
        private static final int DUPLICATE_INTENT_INTERVAL_LIMIT = 2000; // 2 seconds
        private static final Pattern ID_PATTERN = Pattern.compile("(?i)(.*\\/details\\?id=(.*?)(&.*)*)");
        private String mPackageName;
        private String mId;
        private long mTimeStamp;
        public MarketIntentInfo(Intent marketIntent, ResolveInfo resolveInfo) {
            mPackageName = resolveInfo.activityInfo.packageName;
            mId = getId(marketIntent);
            mTimeStamp = SystemClock.elapsedRealtime();
        }
        /**
         * Duplicate means the same non-null package and id with timestamps at most 2000 ms apart
         * in either order, e.g. 1500 ms apart matches, 2500 ms does not.
         */
        public boolean isDuplicate(MarketIntentInfo marketIntentInfo) {
            return marketIntentInfo.mPackageName != null
                    && mPackageName != null
                    && marketIntentInfo.mId != null
                    && mId != null
                    && marketIntentInfo.mPackageName.compareTo(mPackageName) == 0
                    && marketIntentInfo.mId.compareTo(mId) == 0
                    && Math.abs(marketIntentInfo.mTimeStamp - mTimeStamp) <= MarketIntentInfo.DUPLICATE_INTENT_INTERVAL_LIMIT;
        }
        /**
         * Returns null when the data string does not match the pattern, which makes isDuplicate
         * false.
         */
        private String getId(Intent marketIntent) {
            String id = null;
            String url = marketIntent.getDataString();
            Matcher matcher = ID_PATTERN.matcher(url);
            if (matcher.matches()) {
                id = matcher.group(2);
            }
            return id;
        }
    }

    public boolean override(Context context, WebView view, String url) {
        Intent intent = null;
        try {
            // A url that cannot be parsed is left to the WebView.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            Log.e(TAG, "override(), URISyntaxException : " + e);
            return false;
        }
        // Holds the whole lowercased url, so the prefix checks below ignore case.
        String scheme = url.toLowerCase();
        ResolveInfo resolveInfo = null;
        resolveInfo = context.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null) {
            if (scheme.startsWith("http:") || scheme.startsWith("https:")
                    || scheme.startsWith("file")) {
                // With SUPPORT_REDIRECTION_HTTP_URL_TO_APP false this test is always true, so
                // every resolved web or file url goes through both checks below.
                if (!SUPPORT_REDIRECTION_HTTP_URL_TO_APP || TextUtils.isEmpty(view.getUrl())) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    ResolveInfo marketInfo = context.getPackageManager()
                            .resolveActivity(sMarketIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    // Stays in the WebView unless the app that resolved the url is the market app.
                    if (marketInfo == null
                            || marketInfo.activityInfo.packageName.compareTo(packageName) != 0) {
                        Log.d(TAG, "override(), marketInfo == null || marketInfo.activityInfo.packageName.compareTo(packageName) != 0");
                        return false;
                    }
                    ResolveInfo browserInfo = context.getPackageManager()
                            .resolveActivity(sBrowserIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    // Also stays if no default browser resolves or the market app is itself the
                    // browser.
                    if (browserInfo == null
                            || browserInfo.activityInfo.packageName.compareTo(packageName) == 0) {
                        Log.d(TAG, "override(), SUPPORT_REDIRECTION_HTTP_URL_TO_APP is false, browserInfo == null || browserInfo.activityInfo.packageName.compareTo(packageName) == 0");
                        return false;
                    }
                }
            } else if (scheme.startsWith("market:")) {
                if (IGNORE_DUPLICATE_MARKET_INTENT) {
                    MarketIntentInfo marketIntentInfo =
                            new MarketIntentInfo(intent, resolveInfo);
                    if (mMarketIntentInfo != null) {
                        if (mMarketIntentInfo.isDuplicate(marketIntentInfo)) {
                            return true;
                        }
                    }
                    mMarketIntentInfo = marketIntentInfo;
                } else {
                    if (view.copyBackForwardList().getSize() == 0 && scheme.startsWith(MARKET_URL)) {
                        String packageId = url.substring(MARKET_URL.length());
                        url = PLAY_STORE_URL + packageId;
                        view.loadUrl(url);
                        return true;
                    }
                }
            } else if (scheme.startsWith("about:")) {
                return false;
            }
        }

        // With no resolver, an intent such as one carrying package=com.x is replaced by a market
        // details intent for com.x; without a package the WebView keeps the url.
        if (resolveInfo == null) {
            // No app handles the url; send the user to the market page of the intent's package
            String packageName = intent.getPackage();
            if (packageName != null) {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(MARKET_URL + packageName));
                if (IGNORE_DUPLICATE_MARKET_INTENT) {
                    MarketIntentInfo marketIntentInfo = new MarketIntentInfo(intent, null);
                    if (mMarketIntentInfo != null) {
                        if (mMarketIntentInfo.isDuplicate(marketIntentInfo)) {
                            return true;
                        }
                    }
                    mMarketIntentInfo = marketIntentInfo;
                }
            } else {
                Log.d(TAG, "override(), pkg == null");
                return false;
            }
        }
        // Clearing the component makes resolution go through intent filters, and BROWSABLE limits
        // it to activities that accept links; the selector gets the same treatment since it can
        // take part in resolution.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        Intent selector = intent.getSelector();
        if (selector != null) {
            selector.addCategory(Intent.CATEGORY_BROWSABLE);
            selector.setComponent(null);
        }

        // Needed so the start also works when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // A failed start is only logged; the method still returns true, so the WebView does
            // not load the url either.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "override(), e : " + e);
        }
        if (mWebFragment != null) {
            mWebFragment.removeNewWebViewIfEmpty();
        }
        return true;
    }
}
