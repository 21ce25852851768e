package com.samsung.android.app.memo.control.core.editor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;

public class MemoAutoSaveService extends Service {

    private static final String TAG = "MemoAutoSaveService";

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    /**
     * Without an intent or a "uuid" no thumbnail is made. The service stops after every start,
     * whether or not creation succeeded.
     */
    @Override
    public void onStart(Intent intent, int startid) {
        String uuid = intent != null ? intent.getStringExtra("uuid") : null;
        try {
            if (uuid != null) {
                ImageUtil.createThumbnail(MemoAutoSaveService.this, uuid, null);
            }
        } catch (MemoDataHandler.MemoDataHandlerException e) {
            Logger.d(TAG, "MemoDataHandlerException :" + e.toString());
        }
        stopSelf();
    }
}
