/*
 * Handles the account email-validation broadcast. It updates existing memo entries through
 * MemoDataHandler, marks the account verified in SharedPref, then asks Migration to show its sync
 * dialog.
 */
package com.samsung.android.app.migration.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.app.memo.MemoDataHandler;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.migration.Migration;
import com.samsung.android.app.migration.utils.SharedPref;

public class VerifySamsungAccountReceiver extends BroadcastReceiver {

    private static final String TAG = "VerifySamsungAccountReceiver";

    private static final String ACTION_EMAIL_VALIDATION_COMPLETED
            = "com.osp.app.signin.action.EMAIL_VALIDATION_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || intent.getAction() == null) {
            return;
        }

        Logger.d(TAG, intent.getAction() + " received");

        // The three steps run in this order. The sync dialog is skipped when
        // Migration.getInstance() returns null, but the first two steps have already run by then.
        if (intent.getAction().equals(ACTION_EMAIL_VALIDATION_COMPLETED)) {
            MemoDataHandler.updateExistingEntries(context);
            SharedPref.updateVerifiedSA(context, true);
            if (Migration.getInstance() != null) {
                Migration.getInstance().showSyncMemoDialog();
            }
        }

    }
}
