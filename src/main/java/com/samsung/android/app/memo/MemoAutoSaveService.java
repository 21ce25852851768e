/*
 * Started service that creates the thumbnail for the memo whose UUID arrives in the uuid extra,
 * then stops itself.
 */
package com.samsung.android.app.memo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.samsung.android.app.memo.util.ImageUtil;
import com.samsung.android.app.memo.util.Logger;

public class MemoAutoSaveService extends Service {

    private static final String TAG = "MemoAutoSaveService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        String uuid = intent != null ? intent.getStringExtra("uuid") : null;
        // A missing intent or extra skips the thumbnail, a handler failure is only logged, and
        // stopSelf runs in every case.
        if (uuid != null) {
            try {
                ImageUtil.createThumbnail(this, uuid);
            } catch (MemoDataHandler.MemoDataHandlerException e) {
                Logger.d(TAG, "MemoDataHandlerException :" + e.toString());
            }
        }
        stopSelf();
    }

}
