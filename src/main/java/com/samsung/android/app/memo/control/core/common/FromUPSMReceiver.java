/*
 * Responds to the emergency-state broadcast. When its reason extra is 2, it turns off
 * notifications in MemoApp and cancels the voice memo notification. Every other reason value does
 * nothing.
 */
package com.samsung.android.app.memo.control.core.common;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.app.memo.MemoApp;
import com.samsung.android.app.memo.view.editor.VoiceViewLayout;

public class FromUPSMReceiver extends BroadcastReceiver{

    @SuppressWarnings("static-access")
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("com.samsung.intent.action.EMERGENCY_STATE_CHANGED")){
            // A missing reason defaults to 0, which does not trigger the branch below.
            int reason = intent.getIntExtra("reason", 0);
            if(reason == 2){
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Notifications are turned off in MemoApp even when the NotificationManager lookup
                // returns null.
                MemoApp.setShowNotificationEnabled(false);
                if(mNotificationManager != null){
                    mNotificationManager.cancel(VoiceViewLayout.MEMO_VOICE_NOTIFICATION_ID);
                }
            }
        }

    }
}
