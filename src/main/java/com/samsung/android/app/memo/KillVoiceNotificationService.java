/*
 * Bound service whose only work is to cancel a notification when its clients unbind; its binder
 * just exposes the service instance.
 */
package com.samsung.android.app.memo;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class KillVoiceNotificationService extends Service {
    private NotificationManager mNM;
    private final IBinder mBinder;

    public KillVoiceNotificationService() {
        mBinder = new KillBinder(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Once every client has unbound, the notification flag in MemoApp is turned off and the
        // notification with this fixed id is cancelled. Returning false means onRebind will not be
        // called later.
        MemoApp.setShowNotificationEnabled(false);
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(88150289);
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static class KillBinder extends Binder {
        public final Service service;

        public KillBinder(Service service) {
            this.service = service;
        }
    }
}
