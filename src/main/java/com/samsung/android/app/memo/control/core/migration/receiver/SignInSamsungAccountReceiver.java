/*
 * Records in shared preferences whether account sign-in has completed and then passes the sign-in
 * or sign-out on to MigrationHelper; other actions are only logged.
 */
package com.samsung.android.app.memo.control.core.migration.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.app.memo.control.core.migration.utils.MigrationHelper;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.model.migration.SharedPref;

/**
 * Receiver for the following actions:
 * - android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED Broadcast to notify that Samsung Account sign in has completed
 * - android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED Broadcast to notify that Samsung Account logout has completed
 */
public class SignInSamsungAccountReceiver extends BroadcastReceiver {
    private static final String TAG = "SignInSamsungAccountReceiver";

    private static final String ACTION_SA_SIGNIN_COMPLETED = "android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED";
    private static final String ACTION_SA_SIGNOUT_COMPLETED = "android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with no intent or no action are ignored.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        Logger.d(TAG, intent.getAction() + " received");
        if (intent.getAction().equals(ACTION_SA_SIGNIN_COMPLETED)) {
            // The flag is stored before MigrationHelper is told, in both branches.
            SharedPref.setSignInCompletedFlag(context, true);
            MigrationHelper.getInstance().accountSignedIn(context);
        } else if (intent.getAction().equals(ACTION_SA_SIGNOUT_COMPLETED)) {
            SharedPref.setSignInCompletedFlag(context, false);
            MigrationHelper.getInstance().accountSignedOut(context);
        }
    }
}
