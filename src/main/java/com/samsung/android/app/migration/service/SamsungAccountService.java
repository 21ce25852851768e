/*
 * Runs a short-lived started service that binds to an external account service over AIDL,
 * registers a callback, and issues one request chosen by the "requestType" extra: checklist
 * validation or an access token. onStartCommand reads the extras, publishes the static instance
 * and binds, then onServiceConnected obtains the interface, registers the callback and calls
 * requestAIDLInterface to dispatch the request. Results arrive on SACallback: a token is saved and
 * can start the SNB download, while a passed validation updates existing memo entries, marks the
 * account verified and shows the sync dialog. mIsAwaitingResponse is true between an accepted
 * request and its callback, and onDestroy unregisters, unbinds and clears the static instance.
 */
package com.samsung.android.app.migration.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.msc.sa.aidl.ISACallback;
import com.msc.sa.aidl.ISAService;
import com.samsung.android.app.memo.MemoDataHandler;
import com.samsung.android.app.memo.util.AccountHelper;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.migration.Migration;
import com.samsung.android.app.migration.snbdownload.network.downsync.util.SharedInfo;
import com.samsung.android.app.migration.utils.SharedPref;

public class SamsungAccountService extends Service {

    /**
     * Set in onStartCommand and cleared in onDestroy; the callbacks use it as the Context and to
     * stop the service, so they rely on it being non-null while bound.
     */
    private static SamsungAccountService mInstance = null;

    /**
     * Handed to the remote service at registration; only the access-token and checklist-validation
     * results change any state, and the other callbacks just log.
     */
    public class SACallback extends ISACallback.Stub {

        @Override
        public void onReceiveAuthCode(int requestID, boolean isSuccess,
                Bundle resultData) throws RemoteException {

            Logger.d(TAG, "onReceiveAuthCode");
        }

        @Override
        public void onReceiveAccessToken(int requestID, boolean isSuccess,
                Bundle resultData) throws RemoteException {

            Logger.d(TAG, "onReceiveAccessToken");
            // Cleared first so the flag shows the pending request has been answered, on success
            // and on failure alike.
            mIsAwaitingResponse = false;

            String valueString = "";
            if (isSuccess) {

                String accessToken = "";

                valueString = "onReceiveAccessToken"
                        + " requestID : " + requestID
                        + "\n" + "isSuccess : " + isSuccess;

                {
                    // The token itself is masked in the log; refresh_token is masked the same way
                    // in the loop below.
                    valueString += "\n" + "access_token" + " : " + "****";

                    // Appends one "key : value" line per additionalData key, e.g. "\nuser_id : "
                    // followed by the bundle's user_id string.
                    for (String data : additionalData) {
                        String additionalInfo = "";
                        String value = "refresh_token".equals(data) ? "****" : resultData.getString(data);
                        additionalInfo = "\n" + data + " : " + value;

                        valueString += additionalInfo;
                    }

                    // Read after the log text is built; Bundle.getString gives null when the key
                    // is absent, so a reply without a token stores null.
                    accessToken = resultData.getString("access_token");
                }

                SharedInfo authinfo = new SharedInfo();
                authinfo.accessToken   = accessToken;

                // The token is saved before the download is started below.
                authinfo.savePushInfo(mInstance);

                // Without a Migration instance the token is only saved and no download starts.
                if (Migration.getInstance() != null) {
                    Migration.getInstance().downloadSNB();
                }

                // Cleared so a later requestAccessToken on this instance does not send
                // "expired_access_token" again, since that method adds the key only when this is
                // non-null.
                mExpiredAccessToken = null;
            } else {

                valueString = "onReceiveAccessToken"
                        + " requestID : " + requestID
                        + "\n" + "isSuccess : " + isSuccess;
                if (resultData != null) {
                    valueString += "\n" + "error_code : " + resultData.getString("error_code")
                            + "\n" + "error_message : " + resultData.getString("error_message");
                }

                // The extra flags are logged only for this error code; each flag line is added
                // only when its key is in the bundle.
                if (resultData != null && "SAC_0204".equals(resultData.getString("error_code"))) {
                    if (resultData.containsKey("tnc_acceptance_required"))
                        valueString += "\n" + "Tnc_Acceptance : " + resultData.getBoolean("tnc_acceptance_required");

                    if (resultData.containsKey("name_verification_required"))
                        valueString += "\n" + "Name_Vertification : " + resultData.getBoolean("name_verification_required");

                    if (resultData.containsKey("email_validation_required"))
                        valueString += "\n" + "Email_Validation : " + resultData.getBoolean("email_validation_required");

                    if (resultData.containsKey("mandatory_input_required"))
                        valueString += "\n" + "Mandatory_input : " + resultData.getBoolean("mandatory_input_required");
                }
            }

            Logger.d(TAG, valueString);
            // Every access-token result ends the service, which leads to onDestroy unregistering
            // the callback and unbinding.
            mInstance.stopSelf();
        }

        @Override
        public void onReceivePasswordConfirmation(int requestID, boolean isSuccess,
                Bundle resultData) throws RemoteException {

            Logger.d(TAG, "onReceivePasswordConfirmation");
        }

        @Override
        public void onReceiveChecklistValidation(int requestID, boolean isSuccess,
                Bundle resultData) throws RemoteException {

            Logger.d(TAG, "onReceiveChecklistValidation");
            mIsAwaitingResponse = false;
            String valueString = "";
            if (isSuccess) {
                valueString = "onReceiveChecklistValidation"
                        + " requestID : " + requestID
                        + "\n" + "isSuccess : " + isSuccess;

                // Blocks until the entry update finishes, so the verified flag is saved and the
                // dialog shown only after the update is done.
                updateExistingEntries();
                SharedPref.updateVerifiedSA(mInstance, true);
                if (Migration.getInstance() != null
                        && Migration.getInstance().activityContext != null) {
                    // The callback arrives on a binder thread, so the dialog is posted to the
                    // activity's UI thread.
                    Migration.getInstance().activityContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Migration.getInstance().showSyncMemoDialog();
                        }
                    });
                }
            } else {
                // Three log shapes: the error code with its extra flags, any other error code, or
                // no bundle at all.
                if (resultData != null) {
                    if (resultData.getString("error_code").equals("SAC_0204")) {
                        valueString = "onReceiveChecklistValidation"
                                + " requestID : " + requestID
                                + "\n" + " isSuccess : " + isSuccess
                                + "\n" + "error_code : " + resultData.getString("error_code")
                                + "\n" + " error_message : " + resultData.getString("error_message");
                        if (resultData.containsKey("tnc_acceptance_required")) {
                            valueString += "\n" + "Tnc_Acceptance : " + resultData.getBoolean("tnc_acceptance_required");
                        }
                        if (resultData.containsKey("name_verification_required")) {
                            valueString += "\n" + "Name_Vertification : " + resultData.getBoolean("name_verification_required");
                        }
                        if (resultData.containsKey("email_validation_required")) {
                            valueString += "\n" + "Email_Validation : " + resultData.getBoolean("email_validation_required");
                        }
                        if (resultData.containsKey("mandatory_input_required")) {
                            valueString += "\n" + "Mandatory_input : " + resultData.getBoolean("mandatory_input_required");
                        }

                    } else {
                        valueString = "onReceiveChecklistValidation"
                                + " requestID : " + requestID
                                + "\n" + "isSuccess : " + isSuccess
                                + "\n" + "error_code : " + resultData.getString("error_code")
                                + "\n" + "error_message : " + resultData.getString("error_message");
                    }
                } else {
                    valueString = "onReceiveChecklistValidation"
                            + " requestID : " + requestID
                            + "\n" + "isSuccess : " + isSuccess;
                }
            }
            Logger.d(TAG, valueString);

            // Stops after every validation result, whether it passed or failed.
            mInstance.stopSelf();
        }

        @Override
        public void onReceiveDisclaimerAgreement(int requestID, boolean isSuccess,
                Bundle resultData) throws RemoteException {

            Logger.d(TAG, "onReceiveDisclaimerAgreement");
        }

        /* Runs the update on a worker thread and waits for it to finish. */
        private void updateExistingEntries() {
            // The work runs on its own thread, but the join makes this method synchronous for the
            // caller.
            Thread t = new Thread() {
                @Override
                public void run() {
                    MemoDataHandler.updateExistingEntries(mInstance);
                }
            };

            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                // On interruption the join returns early, so this method can return while the
                // worker thread is still running.
                Logger.e(TAG, "updateExistingEntries: thread was interrupted. ", e);
            }
        }

        @Override
        public void onReceiveSCloudAccessToken(int requestID, boolean isSuccess,
                Bundle resultData) throws RemoteException {

            Logger.d(TAG, "onReceiveSCloudAccessToken");
        }

    }

    private static final String TAG = "SamsungAccountService";
    /**
     * Used together with the explicit class name below to build the bind intent.
     */
    private static final String SA_SERVICE_NAME = "com.msc.action.samsungaccount.REQUEST_SERVICE";

    private SACallback mSACallback = null;
    private ISAService mISAService = null;
    /**
     * Pre-incremented per request, so the first request sends id 1; the callbacks do not compare
     * it.
     */
    private int mRequestID = 0;
    /**
     * Returned by registerCallback and passed with each request and to unregisterCallback; null
     * means registration failed.
     */
    private String mRegistrationCode = null;
    /**
     * Keys copied from a successful access-token result into the log only; refresh_token is
     * masked.
     */
    final String[] additionalData = {
            "user_id", "birthday", "mcc", "cc", "api_server_url", "auth_server_url",
            "device_physical_address_text", "refresh_token", "login_id", "login_id_type"
    };

    public static SamsungAccountService getInstance() {
        return mInstance;
    }

    /**
     * Values of the "requestType" extra; any other value, including the 0 that Bundle.getInt
     * returns for a missing key, makes requestAIDLInterface stop the service.
     */
    public static final int REQUEST_CHECKLIST_VALIDATION = 1;
    public static final int REQUEST_ACCESSTOKEN = 2;
    private int mRequestType;
    /**
     * Optional extra; when set it is sent as "expired_access_token" in the token request.
     */
    private String mExpiredAccessToken;

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(TAG, "onBind");
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {

        Logger.d(TAG, "onStartCommand");
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mRequestType = bundle.getInt("requestType");
            mExpiredAccessToken = bundle.getString("expiredAccessToken");
            Logger.d(TAG, "requestType = " + mRequestType + ", expiredAccessToken = "
                    + (mExpiredAccessToken != null ? "****" : null));
        }
        // Published before binding so the connection and callbacks, which use mInstance as
        // Context, can reach it.
        mInstance = this;
        Intent i = new Intent();
        i.setAction(SA_SERVICE_NAME);
        i.setClassName("com.osp.app.signin", "com.msc.sa.service.RequestService");
        // Binding is asynchronous; the work continues in onServiceConnected, and BIND_AUTO_CREATE
        // starts the remote service if it is not running.
        bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
        // Not sticky: if the process is killed the service is not restarted, and a pending request
        // is dropped.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.d(TAG, "onDestroy");
        // Unregisters before unbinding, while the remote interface may still be valid; it is
        // skipped when the service has already disconnected.
        unregisterCallback();
        unbindService(mServiceConnection);
        mServiceConnection = null;
        mISAService = null;
        mInstance = null;
        mIsConnected = false;
    }

    ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d(TAG, "Service disconnected");
            // Clearing the interface makes unregisterCallback skip the remote call later.
            mISAService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d(TAG, "Service connected");
            mISAService = ISAService.Stub.asInterface(service);
            mSACallback = new SACallback();
            // Registration is attempted twice; mIsConnected becomes true only after one attempt
            // succeeds, and two failures stop the service.
            if (registerCallback()) {
                mIsConnected = true;
                requestAIDLInterface();
            } else {
                if (registerCallback()) {
                    mIsConnected = true;
                    requestAIDLInterface();
                } else {
                    stopSelf();
                }
            }
        }
    };

    public boolean mIsConnected = false;
    public boolean mIsAwaitingResponse = false;

    private boolean registerCallback() {

        try {
            // A null code or a RemoteException both count as failure and make this return false.
            mRegistrationCode = mISAService.registerCallback(
                    "YOUR_CLIENT_ID",
                    "YOUR_CLIENT_SECRET",
                    "com.samsung.android.app.memo",
                    mSACallback
                    );

            if (mRegistrationCode == null) {
                Logger.e(TAG, "registerCallback failed!");
                return false;
            }
        } catch (RemoteException e) {
            Logger.e(TAG, "RemoteException in registerCallback(). ", e);
            return false;
        }
        return true;
    }

    private void unregisterCallback() {

        Logger.d(TAG, "unregisterCallback");
        if (mISAService != null) {
            try {
                // The Boolean is unboxed in the check below.
                Boolean result = mISAService.unregisterCallback(mRegistrationCode);

                if (!result) {
                    Logger.e(TAG, "unregisterCallback failed!");
                }
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException in unregisterCallback(). ", e);
            }
        }
    }

    public void requestAIDLInterface() {
        // Checks that an account is still registered before sending anything; otherwise the
        // service stops without a request.
        if (AccountHelper.getRegisteredSamsungAccount(mInstance) != null) {
            switch (mRequestType) {
                case REQUEST_CHECKLIST_VALIDATION:
                    requestChecklistValidation();
                    break;
                case REQUEST_ACCESSTOKEN:
                    requestAccessToken();
                    break;
                default :
                    stopSelf();
                    break;
            }
        } else {
            Logger.e(TAG, "SA is signed out abnormally.");
            stopSelf();
        }
    }

    private void requestAccessToken() {

        Logger.d(TAG, "requestAccessToken");
        AccountManager am = AccountManager.get(this);
        Account[] accts;
        // At least one account of this type must exist; with none the service stops without
        // sending a request.
        accts = am.getAccountsByType("com.osp.app.signin");
        if (accts.length > 0) {
            Logger.d(TAG, "AccountManager > 0");
            try {
                Bundle bnd = new Bundle();
                if (mExpiredAccessToken != null) {
                    bnd.putString("expired_access_token", mExpiredAccessToken);
                }
                // A true result only means the request was accepted; the token arrives later in
                // onReceiveAccessToken, and false stops the service at once.
                Boolean result = mISAService.requestAccessToken(++mRequestID, mRegistrationCode, bnd);
                if (!result) {
                    Logger.e(TAG, "requestAccessToken FAILED");
                    stopSelf();
                } else {
                    mIsAwaitingResponse = true;
                    Logger.d(TAG, "requestAccessToken SUCCESS");
                }
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException in requestAccessToken(). ", e);
            }
        } else {
            Logger.d(TAG, "AccountManager < 0");
            stopSelf();
        }
    }

    private void requestChecklistValidation() {
        Logger.d(TAG, "requestChecklistValidation");
        AccountManager am = AccountManager.get(this);
        Account[] accts;
        accts = am.getAccountsByType("com.osp.app.signin");
        if (accts.length > 0) {
            try {
                // Sent with no options bundle; the result arrives later in
                // onReceiveChecklistValidation.
                Boolean result = mISAService.requestChecklistValidation(++mRequestID, mRegistrationCode, null);
                if (!result) {
                    Logger.d(TAG, "requestChecklistValidation FAILED");
                    stopSelf();
                } else {
                    mIsAwaitingResponse = true;
                    Logger.d(TAG, "requestChecklistValidation SUCCESS");
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception in requestChecklistValidation. ", e);
            }
        } else {
            stopSelf();
        }
    }

}
