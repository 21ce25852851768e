package com.samsung.android.webview;

import android.content.Context;
import android.location.LocationManager;
import android.webkit.GeolocationPermissions;

/**
 * Answers one page's request for the device location, once the app knows whether it may use it.
 * The answer is not remembered, so the page asks again next time.
 */
public class GeolocationPermissionsHandler {
    private final String mOrigin;
    private final GeolocationPermissions.Callback mCallback;

    public GeolocationPermissionsHandler(String origin, GeolocationPermissions.Callback callback) {
        mOrigin = origin;
        mCallback = callback;
    }

    /**
     * True when a location provider (GPS or network) is switched on.
     */
    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public void grant() {
        mCallback.invoke(mOrigin, true, false);
    }

    public void deny() {
        mCallback.invoke(mOrigin, false, false);
    }
}
