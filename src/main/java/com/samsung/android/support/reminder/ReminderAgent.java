/*
 * Asks an external reminder app to show its registration dialog for the caller's content by
 * building and starting an intent. The constructor records whether the dual-screen feature can be
 * used and, when given an Activity, its window flags and decor-view size. The setters store
 * screenshot, scale and default-location settings, so they must be called before a register
 * overload for their values to be sent. Each register overload stores the contents and option
 * style, picks a target screen, and delegates to showDialog. showDialog checks that the reminder
 * package is installed, copies all stored state into extras, tags the intent for the chosen screen
 * and launches it.
 */
package com.samsung.android.support.reminder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.samsung.android.sdk.dualscreen.SDualScreen;
import com.samsung.android.sdk.dualscreen.SDualScreenActivity;
import com.samsung.android.sdk.dualscreen.SDualScreenActivity.DualScreen;

import java.util.ArrayList;

public class ReminderAgent {
    /**
     * Sent with every request as the "version" extra and logged by the constructor.
     */
    public static final int LIBRARY_VERSION = 151026001;

    /**
     * Internal screen codes that carry the register caller's choice into showDialog, where they
     * are mapped back to DualScreen values.
     */
    private static final int DUAL_SCREEN_MAIN = 0;
    private static final int DUAL_SCREEN_SUB = 1;
    private static final int DUAL_SCREEN_FULL = 2;

    private static final String TAG = "Reminder";

    private Context mContext;

    /**
     * Set once by the constructor; while false, every request targets the main screen and
     * showDialog adds no dual-screen data to the intent.
     */
    private boolean mIsDualScreenFeatureEnabled = false;

    private String mPackageName;
    /**
     * Captured only when the context is an Activity, otherwise left at 0; setScreenshotConfig
     * copies these three values into the screenshot config.
     */
    private int mWindowFlag;
    private int mWindowWidth;
    private int mWindowHeight;
    private PointF mScaleInfo;

    private RemindContents mRemindContents;
    private ScreenshotConfig mScreenshotConfig;

    /**
     * Sent as "is_def_loc"; the latitude and longitude are sent on every request and stay 0.0
     * until setDefaultLocation is called.
     */
    private boolean mbSetLocation = false;
    private double mLatitude;
    private double mLongitude;

    /**
     * The numeric value, not the constant name, is sent as the "option_style" extra.
     */
    public enum OptionStyle {
        OPTION_STYLE_FULL(0),
        OPTION_STYLE_TIME(1),
        OPTION_STYLE_PRESET_TIME(2),
        OPTION_STYLE_SPECIFIC_TIME(3),
        OPTION_STYLE_CUSTOM(100);

        private int value = 0;

        OptionStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    };

    /**
     * Overwritten by every register call; CUSTOM is set only by the overloads that take Options.
     */
    private OptionStyle mStyle = OptionStyle.OPTION_STYLE_CUSTOM;
    private Options mOptions;

    public ReminderAgent(Context context) {
        Log.i(TAG, "Reminder library version = " + LIBRARY_VERSION);
        mContext = context;

        try {
            // NoClassDefFoundError is thrown when the dual-screen SDK classes are absent at
            // runtime; catching it lets the agent work as a single-screen agent.
            mIsDualScreenFeatureEnabled = new SDualScreen().isFeatureEnabled(1);
        } catch (NoClassDefFoundError e) {
            Log.d(TAG, "DualScreen is not enabled");
            mIsDualScreenFeatureEnabled = false;
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            mWindowFlag = activity.getWindow().getAttributes().flags;

            Window win = activity.getWindow();
            if (win != null) {
                View dv = win.getDecorView();
                // Read at construction; a decor view that has not been laid out yet reports 0 for
                // both width and height.
                mWindowWidth = dv.getWidth();
                mWindowHeight = dv.getHeight();
            }
    }
        mPackageName = mContext.getPackageName();
    }

    public static boolean isAvailable(Context context) {
        // Performs the same package check that every register call repeats, so callers can test
        // availability before registering.
        return isReminderInstalled(context);
    }

    public void setScreenshotConfig(ScreenshotConfig config) {
        // A null config is ignored and any earlier config stays in use.
        if (config != null) {
            mScreenshotConfig = config;
            // Writes into the caller's own object, using the window values captured at
            // construction rather than at this call.
            mScreenshotConfig.mWindowFlags = mWindowFlag;
            mScreenshotConfig.mWindowWidth = mWindowWidth;
            mScreenshotConfig.mWindowHeight = mWindowHeight;
        }
    }

    public void setScaleInfo(PointF scale) {
        // Sent as "scale_info" even when still null.
        mScaleInfo = scale;
    }

    public void setDefaultLocation(double latitude, double longitude) {
        mbSetLocation = true;

        mLatitude = latitude;
        mLongitude = longitude;
    }

    public boolean register(RemindContents contents, OptionStyle style) {
        // The custom style needs an Options object, so it is reachable only through the Options
        // overloads.
        if (style == OptionStyle.OPTION_STYLE_CUSTOM) {
            throw new IllegalArgumentException("unable to set OPTION_STYLE_CUSTOM manually");
        }

        mRemindContents = contents;
        mStyle = style;

        return showDialog(DUAL_SCREEN_MAIN);
    }

    public boolean register(RemindContents contents, OptionStyle style,
            DualScreen dualScreen) {
        if (style == OptionStyle.OPTION_STYLE_CUSTOM) {
            throw new IllegalArgumentException("unable to set OPTION_STYLE_CUSTOM manually");
        }

        mRemindContents = contents;
        mStyle = style;

        int screen = DUAL_SCREEN_MAIN;
        // With the feature disabled, or a dualScreen that matches none of the three values such as
        // null, the target stays the main screen; calling equals on the constants keeps a null
        // argument from throwing.
        if (mIsDualScreenFeatureEnabled) {
            if (DualScreen.MAIN.equals(dualScreen)) {
                screen = DUAL_SCREEN_MAIN;
            } else if (DualScreen.SUB.equals(dualScreen)) {
                screen = DUAL_SCREEN_SUB;
            } else if (DualScreen.FULL.equals(dualScreen)) {
                screen = DUAL_SCREEN_FULL;
            }
        }

        return showDialog(screen);
    }

    public boolean register(RemindContents contents, Options options) {
        // mOptions must be non-null here, because showDialog reads it whenever the style is
        // CUSTOM.
        mStyle = OptionStyle.OPTION_STYLE_CUSTOM;
        mRemindContents = contents;
        mOptions = options;

        return showDialog(DUAL_SCREEN_MAIN);
    }

    public boolean register(RemindContents contents, Options options,
            DualScreen dualScreen) {
        mStyle = OptionStyle.OPTION_STYLE_CUSTOM;
        mRemindContents = contents;
        mOptions = options;

        int screen = DUAL_SCREEN_MAIN;
        if (mIsDualScreenFeatureEnabled) {
            if (DualScreen.MAIN.equals(dualScreen)) {
                screen = DUAL_SCREEN_MAIN;
            } else if (DualScreen.SUB.equals(dualScreen)) {
                screen = DUAL_SCREEN_SUB;
            } else if (DualScreen.FULL.equals(dualScreen)) {
                screen = DUAL_SCREEN_FULL;
            }
        }

        return showDialog(screen);
    }

    private boolean showDialog(int screen) {
        // Returns false when the reminder package is missing or no activity handles the action,
        // and true once startActivity returns.
        boolean result = true;

        if (!isReminderInstalled(mContext)) {
            Log.e(TAG, "Reminder package is not exsit!");
            result = false;
        } else {
            Intent intent = new Intent("com.samsung.android.app.reminder.SHOW_DIALOG");

            intent.putExtra("version", LIBRARY_VERSION);
            intent.putExtra("package_name", mPackageName);
            intent.putExtra("remind_contents", mRemindContents);
            // The screenshot config is added only when one was set, unlike scale_info, which is
            // always added.
            if (mScreenshotConfig != null) {
                intent.putExtra("screenshot_config", mScreenshotConfig);
            }
            intent.putExtra("option_style", mStyle.getValue());
            intent.putExtra("scale_info", mScaleInfo);
            // Only the custom style adds option extras; preset styles are described by
            // "option_style" alone.
            switch (mStyle) {
                case OPTION_STYLE_CUSTOM: {
                    // Copies the boxed list into a primitive array; a null or empty list sends a
                    // null array, and a list of 60 and 300 becomes {60, 300}.
                    ArrayList<Long> timeList = mOptions.getCustomTimeList();
                    long array[] = null;
                    if (timeList != null && !timeList.isEmpty()) {
                        int timeCnt = timeList.size();
                        array = new long[timeCnt];
                        for (int i = 0; i < timeCnt; i++) {
                            array[i] = timeList.get(i);
                        }
                    }
                    intent.putExtra("option_preset_time_array_in_seconds", array);
                    intent.putExtra("option_preset_time_contextual", mOptions.isContextualTimeEnabled());
                    intent.putExtra("option_custom_time", mOptions.isCustomTimeEnabled());
                    intent.putExtra("option_location", mOptions.isLocationEnabled());
                    break;
                }
            }
            intent.putExtra("is_def_loc", mbSetLocation);
            intent.putExtra("def_loc_lat", mLatitude);
            intent.putExtra("def_loc_long", mLongitude);

            // The intent is tagged for a screen only when the feature was detected, so the switch
            // never runs on devices without the SDK.
            if (mIsDualScreenFeatureEnabled) {
                switch (screen) {
                    case DUAL_SCREEN_MAIN: {
                        SDualScreenActivity.makeIntent(this.mContext, intent, DualScreen.MAIN, 0);
                        break;
                    }
                    case DUAL_SCREEN_SUB: {
                        SDualScreenActivity.makeIntent(this.mContext, intent, DualScreen.SUB, 0);
                        break;
                    }
                    case DUAL_SCREEN_FULL: {
                        SDualScreenActivity.makeIntent(this.mContext, intent, DualScreen.FULL, 0);
                        break;
                    }
                }
            }

            try {
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                result = false;
            }
        }

        return result;
    }

    private static boolean isReminderInstalled(Context context) {
        boolean isReminderInstalled = true;
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which is the
            // only way this method returns false.
            pm.getPackageInfo("com.samsung.android.app.reminder",
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException name) {
            isReminderInstalled = false;
        }

        return isReminderInstalled;
    }
}
