/*
 * Records account sign-in state. On the sign-in or sign-out completion broadcast it stores the
 * flag through SharedPref, then calls the matching Utils method.
 */
package com.samsung.android.app.migration.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.migration.utils.SharedPref;
import com.samsung.android.app.migration.utils.Utils;

public class SignInSamsungAccountReceiver extends BroadcastReceiver {

    private static final String TAG = "SignInSamsungAccountReceiver";

    private static final String ACTION_SA_SIGNIN_COMPLETED
            = "android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED";

    private static final String ACTION_SA_SIGNOUT_COMPLETED
            = "android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts without an action are ignored, which avoids a NullPointerException on equals.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        Logger.d(TAG, intent.getAction() + " received");

        // The flag is stored before Utils runs in both branches. Any other action is only logged.
        if (intent.getAction().equals(ACTION_SA_SIGNIN_COMPLETED)) {
            SharedPref.setSignInCompletedFlag(context, true);
            Utils.accountSignedIn(context);
        } else if (intent.getAction().equals(ACTION_SA_SIGNOUT_COMPLETED)) {
            SharedPref.setSignInCompletedFlag(context, false);
            Utils.accountSignedOut(context);
        }

    }
}
