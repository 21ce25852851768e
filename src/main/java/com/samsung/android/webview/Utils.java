/*
 * Static helpers for layout direction, dip to pixel conversion, device feature and user checks,
 * accessibility and home mode settings, and survey logging. insertLog sends a survey broadcast
 * only when isEnableLogging reports the survey floating feature as on, and treats a
 * FallbackException as logging off. The user and feature checks go through the reflection
 * wrappers, while the settings checks read Settings.System with a default of 0.
 */
package com.samsung.android.webview;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.samsung.android.webview.reflection.FallbackException;
import com.samsung.android.webview.reflection.SplFloatingFeature;
import com.samsung.android.webview.reflection.SplPackageManager;
import com.samsung.android.webview.reflection.SplUserHandle;

import java.util.List;
import java.util.Locale;

public class Utils {
    private static final String TAG = "Utils";
    private static final String APP_ID = "com.samsung.android.webview";
    public static final String SHOW_BUTTON_BACKGROUND = "show_button_background";
    public static final String EASY_MODE_HOME = "easy_mode_home";
    public static final String WEBVIEW_PROVIDER_CREATE = "0239";
    public static final String WEBVIEW_OPEN_IN_BROWSER = "WOIB";
    public static final String WEBVIEW_ADD_TO_BOOKMARKS = "WATB";
    public static final String WEBVIEW_ADD_SHORTCUT_ON_HOMESCREEN = "WASH";
    public static final String WEBVIEW_MINIMIZE = "WMIN";

    public static boolean isEnableLogging() throws FallbackException {
        if (SplFloatingFeature.getEnableStatus("SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE")) {
            return true;
        }
        return false;
    }

    /**
     * Reads the default locale on each call, so a locale change is seen on the next call.
     */
    public static boolean isRTLlanguage() {
        Locale locale = Locale.getDefault();
        return TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * applyDimension scales by the display density, e.g. 10 dip at density 2.0 gives 20 pixels.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    public static boolean isHoveringUI(Context context) {
        if (context == null) return false;

        return context.getPackageManager().hasSystemFeature(SplPackageManager.FEATURE_HOVERING_UI);
    }

    /**
     * True only when the calling user id is at least 100, e.g. 0 gives false and 150 gives true; a
     * FallbackException is logged and gives false.
     */
    public static boolean isKnoxMode() {
        boolean result = false;

        try {
            int currentUserId = SplUserHandle.getCallingUserId();
            if ( currentUserId >= 100) {
                result = true;
            }
        } catch (FallbackException ex) {
            Log.d(TAG, "FallbackException : "+ex.getMessage());
        }

        return result;
    }

    /**
     * True as soon as any active admin package is a profile owner; a missing policy service or
     * admin list gives false.
     */
    public static boolean isAndroidForWorkMode(Context context) {
        boolean result = false;

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager != null) {
            List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();
            if (activeAdmins != null) {
                for (ComponentName admin : activeAdmins) {
                    if (devicePolicyManager.isProfileOwnerApp(admin.getPackageName())) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Any non-zero value counts as on; an IllegalArgumentException is logged and treated as off.
     */
    public static boolean isShowBtnBg(Context context) {
        int bgvalue = 0;

        try {
            bgvalue = Settings.System.getInt(context.getContentResolver(), SHOW_BUTTON_BACKGROUND, 0);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "IllegalArgumentException Show button background");
        }
        return bgvalue != 0;
    }

    /**
     * Returns true when the easy_mode_home setting is 0 or absent, and false for any other value.
     */
    public static boolean isEasyMode(Context context) {
        int mode = Settings.System.getInt(context.getContentResolver(), EASY_MODE_HOME, 0);
        return mode == 0;
    }

    /**
     * Does nothing unless survey logging is on; a null count leaves out the "extra" field.
     */
    public static void insertLog(Context context, String log, String count) {
        boolean isEnableAppLogging = false;

        try {
            isEnableAppLogging = Utils.isEnableLogging();
        } catch (FallbackException ex) {
            Log.d(TAG, "FallbackException : "+ex.getMessage());
        }
        if (isEnableAppLogging == true) {
            ContentValues values = new ContentValues();
            values.put("app_id", APP_ID);
            values.put("feature", log);
            if (count != null)
                values.put("extra", count);

            Intent intent = new Intent();
            intent.setAction("com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY");
            intent.putExtra("data", values);
            // The package restricts the broadcast to receivers in the context provider package.
            intent.setPackage("com.samsung.android.providers.context");
            context.sendBroadcast(intent);
        }
    }
}
