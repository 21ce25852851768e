/*
 * Static checks on the device, region and locale, plus a stored check-for-update date. Each check
 * reads fresh input on every call: system properties, Build.MODEL, the app's resources and
 * configuration, or the package manager. Checks that need a context reach the application through
 * getAppContext(), so the MemoApp instance must already exist. The class keeps no mutable state.
 * The only persisted value is the year and day written through SharedPref.
 */
package com.samsung.android.app.common.feature;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.samsung.android.app.memo.MemoApp;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.model.migration.SharedPref;

import java.util.Calendar;

public class Features {

    /* Partner App*/
    public static final String SEC_CAMERA = "com.sec.android.app.camera";
    public static final String SEC_GALLERY = "com.sec.android.gallery3d";
    public static final String DOCUMENTS = "com.android.documentsui";
    public static final String COMPRESSED_UPLOAD = "com.samsung.android.sm";
    public static final String PERSONAL_APPS = "android";


    /*CSC*/
    public static final String RO_CSC_SALESCODE = "ro.csc.sales_code";
    private static final String RCLPROIVDER = "com.samsung.android.sdk.rclcamera";

    private static final String TAG = "Feature";

    /**
     * Every context-based check below goes through this method, so none of them can run before
     * MemoApp has an instance.
     */
    public static Context getAppContext(){
        return MemoApp.getInstance();
    }

    public static boolean IsChineseModel() {
        // An unset property cannot equal any of these non-empty literals, so this returns false.
        // Matching is exact and case-sensitive.
        String sales_code = SystemProperties.get(RO_CSC_SALESCODE);
        if ("CHN".equals(sales_code) || "CHM".equals(sales_code)
                || "CHU".equals(sales_code) || "CHC".equals(sales_code)
                || "CTC".equals(sales_code)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean IsUSAModel() {

        String sales_code = SystemProperties.get(RO_CSC_SALESCODE);
        // The comparisons are exact and case-sensitive. A code absent from this list gives false
        // even if it resembles an entry.
        if ("VZW".equals(sales_code) || "ATT".equals(sales_code)
                || "SPR".equals(sales_code) || "TMO".equals(sales_code)
                || "TMB".equals(sales_code) || "USC".equals(sales_code)
                || "BST".equals(sales_code) || "VMU".equals(sales_code)
                || "CRI".equals(sales_code) || "BNN".equals(sales_code)
                || "USA_WIFI".equals(sales_code) || "AIO".equals(sales_code)
                || "TMK".equals(sales_code) || "ZIG".equals(sales_code)
                || "MTR".equals(sales_code) || "XAR".equals(sales_code)
                || "XAS".equals(sales_code) || "SPI".equals(sales_code)
                || "TFN".equals(sales_code) || "N03".equals(sales_code)
                || "LRA".equals(sales_code) || "ACG".equals(sales_code)
                || "N02".equals(sales_code)) {
            return true;

        } else {
            return false;
        }

    }

    public static boolean IsKoreanModel() {
        // This compares without regard to case, so "korea" also matches. A null property gives
        // false.
        String countryCode = SystemProperties.get("ro.csc.country_code");
        return countryCode != null && countryCode.equalsIgnoreCase("KOREA");
    }

    public static boolean IsKoreanLanguage() {
        // This reads the language of the current configuration locale, not the country, despite
        // the variable name. It compares case-insensitively against the two-letter code.
        String country = getAppContext().getResources().getConfiguration().locale.getLanguage();
        return country != null && country.equalsIgnoreCase("ko");
    }

    public static boolean IsJapanLanguage() {
        String country = getAppContext().getResources().getConfiguration().locale.getLanguage();
        return country != null && country.equalsIgnoreCase("ja");
    }

    public static boolean isWIFImodel() {
        PackageManager manager = getAppContext().getPackageManager();
        // A device without the telephony system feature counts as a Wi-Fi model. A null package
        // manager gives false rather than true.
        return manager != null && !manager.hasSystemFeature("android.hardware.telephony");

    }

    public static boolean isphilipe() {
        // This is a substring test, so a model string with extra characters around either token
        // still matches.
        return Build.MODEL.contains("SM-G9198") || Build.MODEL.contains("SM-W2016");
    }

    public static boolean isJapanDCM(){
        String sales_code = SystemProperties.get(RO_CSC_SALESCODE);
        return "DCM".equals(sales_code) ;
    }
    public static boolean isChinaCMCC(){
        String sales_code = SystemProperties.get(RO_CSC_SALESCODE);
        return "CHM".equals(sales_code) ;
    }
    public static boolean isTablet(){
        // The value comes from the boolean resource that the platform selects for the current
        // device configuration, not from screen size computed here.
        return getAppContext().getResources().getBoolean(R.bool.is_tablet);
    }


    public static boolean isNovelInProduction() {
        return Build.MODEL.contains("SM-G15");
    }

    public static boolean isMondrianOrPicassoInProduction() {
        return Build.MODEL.contains("T320") || Build.MODEL.contains("T321")
                || Build.MODEL.contains("T325") || Build.MODEL.contains("T520")
                || Build.MODEL.contains("T525");
    }

    public static boolean isLowSensitivetoDrawTouch() {
        return Build.MODEL.contains("J320");
    }

    /**
     * These are the long and short sides of the size limit used by isMassDeviceForSync.
     */
    private static final int HDPI_V_HEIGHT = 960;
    private static final int HDPI_H_WIDTH = 540;


    public static boolean isMassDeviceForSync() {
        String model = Build.MODEL;
        // A listed model returns true at once, before the display is queried.
        if(model.contains("SM-J200") || model.contains("OL-J200") ||
                model.contains("SM-J500") || model.contains("OL-J500") ||
                model.contains("SM-J700") || model.contains("OL-J700") ||
                model.contains("SM-G550") ||
                model.contains("SM-G6000") ||
                model.contains("SM-G530") || model.contains("SM-S920") ||
                model.contains("SM-G531") || model.contains("OL-G530") || model.contains("SM-S921"))
            return true;

        // Otherwise the decision falls to the size of the default display in its current
        // orientation.
        DisplayMetrics display = new DisplayMetrics();
        WindowManager manager = (WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(display);

        Logger.d(TAG, "width"+display.widthPixels);
        Logger.d(TAG, "Height"+display.heightPixels);

        // 960*540 or below in either orientation returns true
        if((display.widthPixels <= HDPI_H_WIDTH && display.heightPixels <= HDPI_V_HEIGHT)
                || (display.widthPixels <= HDPI_V_HEIGHT && display.heightPixels <= HDPI_H_WIDTH))
            return true;
        else
            return false;

    }

    public static boolean isCloudPackageInstalled() {
        // This becomes true only if getApplicationInfo returns without throwing.
        // NameNotFoundException leaves it false.
        boolean installed = false;
        try {
            PackageManager packageManager = getAppContext().getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = getAppContext()
                        .getPackageManager().getApplicationInfo("com.samsung.android.scloud", 0);
                installed = true;
            }

        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    public static boolean isNeedToUpdate(Context context){
        int recorded_y = SharedPref.getCheckUpdateLastYear(context);
        int recorded_d = SharedPref.getCheckUpdateLastDay(context);
        Calendar calendar = Calendar.getInstance();
        int cur_y = calendar.get(Calendar.YEAR);
        int cur_d = calendar.get(Calendar.DAY_OF_YEAR);

        return false;
    }

    public static void updateTimestampForCheckForUpdate(Context context){
        Calendar calendar = Calendar.getInstance();
        int cur_y = calendar.get(Calendar.YEAR);
        int cur_d = calendar.get(Calendar.DAY_OF_YEAR);
        // Year and day-of-year are stored as a pair, because a day-of-year value alone repeats
        // every year.
        SharedPref.setCheckUpdateLastDate(context, cur_y, cur_d);
    }


    public static boolean isTablet8InchDelta() {
        // All three properties must match exactly. An unset property fails its comparison and
        // gives false.
        return SystemProperties.get("ro.build.scafe").equals("latte")
                && SystemProperties.get("ro.build.scafe.size").equals("tall")
                && SystemProperties.get("ro.build.scafe.shot").equals("half");

    }

    public static boolean isFHD_double() {
        // Both properties must match exactly.
        return SystemProperties.get("ro.build.scafe").equals("capuccino")
                && SystemProperties.get("ro.build.scafe.shot").equals("double");

    }

    public static boolean isSamsungAppsDownloadable(){
        // This is true only when the device passes either region check and is not a tablet.
        return (Features.IsKoreanModel() || Features.IsChineseModel()) && (!Features.isTablet());
    }

    public static boolean isRclSupported(Context ctx) {
        boolean rcl = false;

        try {
            // Only whether this throws matters; the returned info is discarded.
            ctx.getPackageManager().getApplicationInfo(RCLPROIVDER, 0);
            rcl = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return rcl;
    }

    public static boolean isNeedDrawingBoundaryEffect(){
        return true;
    }

}
