/*
 * Application object that records itself as a process-wide instance in its constructor and holds
 * static flags that other code reads and sets: memo creation, save on detach and notifications
 * enabled. At start it cancels two notification ids, and under critical memory pressure or at
 * termination it releases the image span cache.
 */
package com.samsung.android.app.memo;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;

import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.view.common.HtmlImageSpan;
import com.samsung.android.app.memo.view.editor.VoiceViewLayout;

public class MemoApp extends Application {
    
    private static final String TAG = "MemoApp";
    
    /**
     * Assigned in the constructor, so it is non-null from the moment the framework builds the
     * Application, before onCreate runs.
     */
    private static MemoApp sInstance = null;
    
    /**
     * These static flags start false in each new process and change only through the static
     * setters below.
     */
    private static boolean sIsShowNotificationEnabled = false;
    
    private static boolean sIsSaveOnDetach = false;
    
    private static boolean sIsCreateMemo = false;
    
    public static MemoApp getInstance() {
        return sInstance;
    }
    
    public MemoApp() {
        Logger.d(TAG, "MemoApp()");
        
        sInstance = this;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        Logger.d(TAG, "onCreate()");
        
        NotificationManager m = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears notification id 0 and the voice layout's notification id at startup, so neither
        // stays visible from this app once the process begins.
        m.cancel(0);
        m.cancel(VoiceViewLayout.MEMO_VOICE_NOTIFICATION_ID);
    }
    
    @Override
    public void onTerminate() {
        HtmlImageSpan.flushCache();
        
        super.onTerminate();
        
        Logger.d(TAG, "onTerminate()");
    }
    
    @Override
    public void onTrimMemory(int level) {
        // Trims the image cache only from TRIM_MEMORY_RUNNING_CRITICAL upward. In the framework's
        // ordering that also covers UI_HIDDEN and the background levels such as
        // TRIM_MEMORY_COMPLETE. Lower running levels pass straight to the superclass.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            HtmlImageSpan.trimMemory();
        }
        
        super.onTrimMemory(level);
    }
    
    public static boolean isCreateMemo() {
        return sIsCreateMemo;
    }
    
    public static void setIsCreateMemo(boolean IsCreateMemo) {
        MemoApp.sIsCreateMemo = IsCreateMemo;
    }
    
    public static boolean isSaveOnDetach() {
        return sIsSaveOnDetach;
    }

    public static void setIsSaveOnDetach(boolean isSaveOnDetach) {
        MemoApp.sIsSaveOnDetach = isSaveOnDetach;
    }
    
    public static boolean isShowNotificationEnabled() {
        return sIsShowNotificationEnabled;
    }

    public static void setShowNotificationEnabled(boolean isShowNotificationEnabled) {
        MemoApp.sIsShowNotificationEnabled = isShowNotificationEnabled;
    }
}
