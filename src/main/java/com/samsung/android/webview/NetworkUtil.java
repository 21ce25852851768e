package com.samsung.android.webview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Network state checks that decide which notice the web fragment shows before it loads a page.
 */
public class NetworkUtil {
    private static final String TAG = "NetworkUtil";
    private static final String MOBILE_DATA = "mobile_data";  // Settings.Global key of the mobile data switch

    /**
     * True on a device without a mobile network when it has no connection at all.
     */
    public static boolean IsWifiOnlyModelAndNoDataCapable(Context context) {
        return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                && !isConnected(context);
    }

    public static boolean IsWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean IsFlightMode(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * True when data can flow: a connection is up, or mobile data is switched on.
     */
    public static boolean isDataCapable(Context context) {
        if (isConnected(context)) {
            return true;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                return tm.isDataEnabled();
            } catch (SecurityException e) {
                Log.d(TAG, "isDataCapable(), SecurityException : " + e.getMessage());
            }
        }
        return Settings.Global.getInt(context.getContentResolver(), MOBILE_DATA, 1) != 0;
    }

    public static boolean isRoaming(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.isNetworkRoaming();
    }

    public static boolean isDataRoamingEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING, 0) != 0;
    }

    private static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
