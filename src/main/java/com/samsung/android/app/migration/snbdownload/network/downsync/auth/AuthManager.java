package com.samsung.android.app.migration.snbdownload.network.downsync.auth;

import android.content.Context;

import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.migration.snbdownload.network.downsync.util.SharedInfo;
import com.samsung.android.app.migration.utils.Utils;

import java.util.ArrayList;

/**
 * Singleton class which contains functionalities related to authentication information.
 */
public class AuthManager {
    private static final String TAG = "AuthManager";

    /**
     * Created lazily under the class lock. All fields stay null until updateAuthInformation runs,
     * so the param getters then start with "null".
     */
    private static AuthManager mAuthManager = null;
    private String mUserId = null;
    private String mAccessToken = null;
    private String mRegistrationID = null;
    private String mBaseUrlPrimary = null;
    private String mGetAPIparms = null;
    private String mPutAPIparms = null;

    private AuthManager() {
    }

    public static synchronized AuthManager create() {
        if (mAuthManager == null) {
            mAuthManager = new AuthManager();
        }
        return mAuthManager;
    }


    /**
     * Special query parameters of the GET request (consists of UserId,AccessToken and Category Id).
     *
     * @return query parameters string
     */
    public String getGetApiParams(final String cid) {
        // For example, mGetAPIparms "&uid=u1&access_token=t1" with cid "7" gives
        // "&uid=u1&access_token=t1&cid=7".
        return mGetAPIparms + "&cid=" + cid;

    }

    /**
     * Special query parameters of the PUT request (consists of UserId,AccessToken,RegisterId and Category Id).
     *
     * @param cid category id
     * @return query parameters string
     */
    public String getPutApiParams(final String cid) {
        return mPutAPIparms + "&cid=" + cid;

    }

    /**
     * Returns the primary base URL.
     *
     * @return primary base url
     */
    public String getBaseUrl() {
        return mBaseUrlPrimary;
    }

    /**
     * Returns the device registration id.
     *
     * @return device registration Id
     */
    public String getDeviceID() {
        return mRegistrationID;
    }

    /**
     * Receive and update the userid,registrationId,baseURLs and accesstokens.
     *
     * @param context  context
     * @param response ArrayList of response values
     */
    public synchronized void updateAuthInformation(final Context context, final ArrayList<String> response) {
        SharedInfo authinfo = new SharedInfo();
        // The base URL comes from the push info saved after the user info response. A null or
        // blank value falls back to a fixed proxy address.
        authinfo.getPushInfo(context);
        // sync the state of mBaseUrl
        String url = authinfo.baseUrl;
        Logger.d(TAG, "updateAuthInformation: baseUrl=" + url);
        if (url == null || url.trim().isEmpty()) {
            mBaseUrlPrimary = "https://eu2.proxy.example";
        } else {
            mBaseUrlPrimary = authinfo.baseUrl;
        }
        // The list must hold at least three entries, in the order access token, registration id,
        // user id. Fewer entries throw IndexOutOfBoundsException.
        mAccessToken = response.get(0);
        mRegistrationID = response.get(1);
        mUserId = response.get(2);

        mGetAPIparms = "&uid=" + mUserId + "&access_token=" + mAccessToken;
        // The PUT params extend the GET params, so both must be rebuilt together whenever a value
        // changes.
        mPutAPIparms = mGetAPIparms + "&did=" + mRegistrationID;

    }


    /**
     * Sending the expired access token to SA lib to receive renewed one.
     *
     * @param context          context
     * @param expiredAccToken  expired  Access token
     */
    public void getAccessToken(final Context context, final String expiredAccToken) {
        Utils.sendRequestToSAService(context, 2, expiredAccToken);
    }

}
