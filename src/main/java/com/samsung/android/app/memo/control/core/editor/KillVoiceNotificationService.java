/*
 * Bound service whose unbinding turns off the app's notification flag through MemoApp and cancels
 * the voice notification by its id.
 */
package com.samsung.android.app.memo.control.core.editor;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.samsung.android.app.memo.MemoApp;
import com.samsung.android.app.memo.view.editor.VoiceViewLayout;

public class KillVoiceNotificationService extends Service {

    private final IBinder mBinder = new KillBinder(this);

    private NotificationManager mNM;

    /**
     * Hands the service instance to whatever component binds to it.
     */
    public static class KillBinder extends Binder {
        public final Service service;

        public KillBinder(final Service service) {
            this.service = service;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning false means onRebind is not called when clients bind again later.
        MemoApp.setShowNotificationEnabled(false);
        String ns = Context.NOTIFICATION_SERVICE;
        mNM = (NotificationManager) getSystemService(ns);
        mNM.cancel(VoiceViewLayout.MEMO_VOICE_NOTIFICATION_ID);
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
