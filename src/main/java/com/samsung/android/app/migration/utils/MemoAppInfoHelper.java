package com.samsung.android.app.migration.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.samsung.android.app.memo.control.core.sync.Logger;

import java.io.File;

/**
 * This class is helper for get application version information.
 */
public class MemoAppInfoHelper {
    public static final String TAG = "MemoAppInfoHelper";
    public static final String TMEMO_PACKAGENAME = "com.sec.android.app.memo";
    public static final String TMEMO_APPLICATION = "TMemo";
    public static final String TMEMO1_APPLICATION = "TMemo1";
    public static final String TMEMO2_APPLICATION = "TMemo2";


    /**
     * find Installed application on device
     *
     * @param context represents application context
     * @return name of application, or null if TMemo is not installed
     */
    public static String getAppInfoValue(Context context) {
        String value = null;
        try {
            // Flags 0 ask for no extra metadata. The call is only an installed check: it throws
            // NameNotFoundException when the package is absent, which leaves value null.
            context.getPackageManager().getApplicationInfo(TMEMO_PACKAGENAME, 0);
            value = TMEMO_APPLICATION;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return value;
    }

    /**
     * use to get name of tmemo application on device.
     * It might be TMemo1 or TMemo2.
     * TMemo2 has folder "TMemo" on external storage.
     *
     * @param context represents application context
     * @return Return name of TMemo installed on device
     */
    public static String getTMemoApp(Context context) {

        String appName = null;
        // getAppInfoValue returns only TMEMO_APPLICATION or null, so the equals check below passes
        // whenever the package is installed.
        String tmemoApp = getAppInfoValue(context);
        if (tmemoApp != null) {
            if (tmemoApp.equals(TMEMO_APPLICATION)) {

                // The folder name reuses TMEMO_APPLICATION, giving a path like <external
                // storage>/TMemo/. Its presence alone separates TMemo2 from TMemo1.
                String tmemo2Path = Environment.getExternalStorageDirectory().getPath() + "/" + TMEMO_APPLICATION + "/";
                File tmemo2DirExists = new File(tmemo2Path);
                if (tmemo2DirExists.exists()) {
                    appName = TMEMO2_APPLICATION;
                } else {
                    appName = TMEMO1_APPLICATION;
                }
            }
        } else {
            Logger.d(TAG, "TMemo app is not installed, migration stopped.");
        }

        // This is null only when the package is not installed.
        return appName;
    }
}
