/*
 * Handles the memo-service notification action. It closes system dialogs, opens the system
 * app-details settings screen for the memo package in a fresh task, and then removes the voice
 * memo service notification. It reuses MemoService's static NotificationManager and fills it in
 * when it is still null, so later callers can use it.
 */
package com.samsung.android.app.memo.control.core.common;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class FromMemoServiceNotificationReceiver extends BroadcastReceiver {
    private static final String MEMO_PKG_NAME = "com.samsung.android.app.memo";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        
        if(intent.getAction().equals("com.samsung.android.intent.action.MEMO_SERVICE_NOTIFICATION")){
            // Closing system dialogs first keeps an open panel from covering the settings screen
            // that opens next.
            Intent sendBroadcastIntent = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            context.sendBroadcast(sendBroadcastIntent);

            Intent startActivityIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            startActivityIntent.setData(Uri.parse("package:" + MEMO_PKG_NAME));
            // NEW_TASK is needed because a receiver context has no activity task. CLEAR_TASK makes
            // the settings screen start from a fresh task.
            startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(startActivityIntent);

            // The shared manager is created lazily here, because this receiver can run before
            // MemoService has set it.
            if(MemoService.mNotificationManager == null){
                MemoService.mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            MemoService.mNotificationManager.cancel(MemoService.MEMO_VOICE_MEMO_SERVICE_NOTIFICATION_ID);
        }
    }
}
