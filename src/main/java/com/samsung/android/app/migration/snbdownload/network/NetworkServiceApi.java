/*
 * Reads the SIM and registered network operator codes once, when the single lazily created
 * instance is built, and uses them to build the user-info request URL. getUserInfo picks the
 * registered-network country and network codes when a registered network string is present, else
 * the SIM codes, and passes the URL to AsyncFactory as request type 0. mDeviceIMSI,
 * mRegisteredNetwork and mNetworktype are public so other code can read them.
 */
package com.samsung.android.app.migration.snbdownload.network;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.samsung.android.app.memo.util.Logger;

/**
 * Network Service API class, which requests the user information using an access token.
 */

public class NetworkServiceApi {
    private static final String TAG = "NetworkServiceApi";
    private static NetworkServiceApi mNetworkServiceApi = null;
    private final Context mContext;
    private String mDeviceCC = null;
    private String mDeviceMNC = null;
    public String mDeviceIMSI = null;

    private String mRegisteredCC = null;
    private String mRegisteredMNC = null;
    public String mRegisteredNetwork = null;
    public int mNetworktype = -1;

    private NetworkServiceApi(final Context context) {
        mContext = context;
        getDeviceInformation(context);
    }

    /**
     * Method to receive the instance.
     *
     * @param context context
     * @return NetworkServiceApi instance
     */
    public static NetworkServiceApi getNetworkServiceApi(final Context context) {
        // Not synchronized, and the first context passed is kept for the life of the instance;
        // later contexts are ignored.
        if (mNetworkServiceApi == null) {
            mNetworkServiceApi = new NetworkServiceApi(context);
        }
        return mNetworkServiceApi;
    }

    /**
     * Method to gather the data using SA/Accesstoken.
     *
     * @param mAccesstoken access token used to communicate with the server.
     */
    public void getUserInfo(final String mAccesstoken) {

        AsyncFactory asyncfactory = AsyncFactory.getAsyncFactory(mContext);
        String url;

        // A null or empty registered network falls back to the SIM codes, which are empty strings
        // when no SIM was ready.
        if (mRegisteredNetwork != null && mRegisteredNetwork.length() >= 1) {
            url = "https://auth.example/auth/oauth2/getuserinfo?access_token=" + mAccesstoken + "&client_id=YOUR_CLIENT_ID&mcc=" + mRegisteredCC + "&mnc=" + mRegisteredMNC;
        } else {
            url = "https://auth.example/auth/oauth2/getuserinfo?access_token=" + mAccesstoken + "&client_id=YOUR_CLIENT_ID&mcc=" + mDeviceCC + "&mnc=" + mDeviceMNC;
        }

        try {
            // Request type 0 is the only type AsyncFactory's onPostExecute acts on, and no request
            // is sent when no network is connected.
            asyncfactory.executeURLs(url, 0, null);

        } catch (Exception e) {
            Logger.e(TAG, "Exception in getUserInfo. ", e);
        }
    }

    private void getDeviceInformation(final Context context) {
        TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // CDMA phones and SIMs that are not ready, or whose operator string has fewer than three
        // digits, take the empty-code path.
        if (mTelephony.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA && mTelephony.getSimState() == TelephonyManager.SIM_STATE_READY && mTelephony.getSimOperator() != null && mTelephony.getSimOperator().length() >= 3) {

            String imsi = mTelephony.getSimOperator();
            // The first three digits are the country code and the rest the network code, so
            // "310260" gives "310" and "260".
            mDeviceCC = imsi.substring(0, 3);
            mDeviceMNC = imsi.substring(3);
            mDeviceIMSI = imsi;

        } else {
            // Empty strings put blank mcc and mnc values in the URL rather than the text "null".
            mDeviceCC = "";
            mDeviceMNC = "";
            mDeviceIMSI = null;
        }

        if (mTelephony.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA && mTelephony.getNetworkOperator() != null && mTelephony.getNetworkOperator().length() >= 3) {

            String netopp = mTelephony.getNetworkOperator();
            mRegisteredCC = netopp.substring(0, 3);
            mRegisteredMNC = netopp.substring(3);
            mRegisteredNetwork = netopp;
        } else {
            mRegisteredCC = "";
            mRegisteredMNC = "";
            mRegisteredNetwork = null;
        }

    }

}
