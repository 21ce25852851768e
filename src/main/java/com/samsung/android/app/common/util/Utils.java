package com.samsung.android.app.common.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Browser;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.memo.MemoApp;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.share.MemoShare;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.core.sync.UUIDHelper;
import com.samsung.android.app.memo.control.ui.category.CategoryListFragment;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;
import com.samsung.android.app.memo.model.sync.SyncParseUtils;
import com.samsung.android.app.memo.view.common.PermissionDialogWrapper;
import com.samsung.android.app.memo.view.editor.LinkActionChooserFragment;
import com.samsung.android.app.memo.view.editor.MemoLinkify;
import com.samsung.android.feature.FloatingFeature;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;
import com.samsung.android.support.reminder.ReminderAgent;
import com.sec.android.app.CscFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Final class with a private constructor, so it only holds static members. Its static fields
 * initialise in textual order when the class is first used, and LANDSCAPE_POPUP_WIDTH, the IS_
 * probes and density all query the application context at that moment.
 */
public final class Utils {
    private static final String TAG = "Utils";

    /**
     * Read once at class load. isMobileKeyboard treats only the exact string "FALSE" as disabled,
     * so any other value, including null, lets it go on to inspect the configuration.
     */
    private static final String ENABLE_MOBILE_KEYBOARD_MODE = FloatingFeature.getInstance()
            .getString("SEC_FLOATING_FEATURE_COMMON_SUPPORT_NFC_HW_KEYBOARD");
    /**
     * Boxed flag read once at class load; insertLog sends its broadcast only when this is true.
     */
    private static final Boolean ENABLE_LOGGING_MODE = FloatingFeature.getInstance()
            .getEnableStatus("SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE");

    /**
     * Offset in milliseconds that getCorrectedTime subtracts from the clock. -1 marks it as not
     * loaded yet, so the first call reads it from system settings and later calls reuse the cached
     * value until setDeltaTime replaces it.
     */
    private static long mTimeDifference = -1L;
    private static final String MEMO_PKG_NAME = "com.samsung.android.app.memo";
    public static final String MEMO_DB = "memo.db";
    public static final String MEMO_JSON = "memo.json";
    public static final String MEMO_WIDGETPREF = "widgetPref.xml";
    public static final String BK_EXTENSION = ".bk";
    public static final String BLOB_EXTENSION = ".blob";
    public static final String SNB_EXTENSION = ".snb";
    public static final String SNB_TEXTMEMO_TEMPLATE = "14";
    public static final String MEMO_APP_ID = "com.samsung.android.app.memo";
    /**
     * Free-space threshold used by checkLowMemory: 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    static final long MIN_MEMORY_SIZE = 50 * 1024 * 1024;
    /**
     * One toast shared by showToast, so a new message replaces the text of the toast already built
     * instead of stacking another one; refreshToast drops it so the next call builds a fresh one.
     */
    private static Toast mToast;

    public static final String APP_RESOURCE_FOLDER = "resource";
    public static final String APP_ATTACH_FOLDER = "app_attach";

    private static final int ERROR = -1;
    /**
     * Return codes of copyFileItem and unzip: -1 for a general failure, -3 for a wrong password
     * and -4 when the device ran out of space.
     */
    public static final int ERROR_CODE_EXCEPTION = -1;
    public static final int ERROR_CODE_NOT_SUPPORTED = -2;
    public static final int ERROR_CODE_WRONG_PWD = -3;
    public static final int ERROR_CODE_NO_FREE_SPACE = -4;

    public static final String SHOW_BUTTON_BACKGROUND = "show_button_background";
    /**
     * Exact pixel sizes compared by isMdpiDevice and isHdpiDevice. Width and height must both
     * match, so the same display rotated, with the two values swapped, does not match.
     */
    private static final int MDPI_V_HEIGHT = 480;
    private static final int MDPI_H_WIDTH = 320;
    private static final int HDPI_V_HEIGHT = 960;
    private static final int HDPI_H_WIDTH = 540;
    /**
     * Provider queried by getSIPHeight for the keyboard's candidate view height.
     */
    public static final String KEYBOARD_SETTINGS_PROVIDER_URI = "content://com.sec.android.inputmethod.implement.setting.provider.KeyboardSettingsProvider";
    public static final String MEDIA_URI = "content://media/external/images/media";

    /**
     * Built from the external storage directory once, at class load, so these paths keep that
     * value for the life of the process.
     */
    public static final String KIES_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/_SamsungBnR_/ABR/NMemo/";
    public static final String TMP_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Android/data/com.samsung.android.app.memo/";
    /**
     * Derived by appending to TMP_FOLDER_PATH, so SNB_TMP_KIES_FOLDER_PATH ends in "tmemo2/kies/"
     * below the same data folder.
     */
    public static final String SNB_TMP_FOLDER_PATH = TMP_FOLDER_PATH + "tmemo2/";
    public static final String SNB_TMP_KIES_FOLDER_PATH = SNB_TMP_FOLDER_PATH + "kies/";

    /**
     * Read through isFromDeleteMemo() and written through SetIsFromDeleteMemo. The public flags
     * below are plain static fields that any class reads and writes directly, with no
     * synchronisation.
     */
    private static boolean isFromDeleteMemo = false;
    public static int PRINT_CLICK_FROM = 0;
    public static boolean mIsCategoryChanged = false;
    public static String mCurCategoryID = null;
    public static boolean isMemoChangedOrSaved = false;
    public static boolean isIsMemoChangedViewMode = false;
    public static boolean isFavoriteChanged = false;
    public static boolean isDrawingAfterEdit = false;
    public static boolean isLoadingCurrentMemoEnabled = false;
    public static boolean isLoadingDeletedMemoEnabled = false;
    public static boolean isLocaleChanged = false;

    /**
     * Private, so Utils is never instantiated; every member is used statically.
     */
    private Utils() {
        Logger.d(TAG, "Utils");
    }

    /**
     * Returns true only when the device reported the multi-window feature at class load, an
     * activity is given, and the multi-window helper wrapping that activity reports multi-window.
     * A null activity yields false rather than an exception.
     */
    public static boolean isMultiWindowState(Activity mContext){
        boolean isMultiWindow = false;
        if (IS_MULTIWINDOW_DEVICE && mContext != null){
            SMultiWindowActivity mSMultiWindowActivity = new SMultiWindowActivity(mContext);
            if (mSMultiWindowActivity.isMultiWindow()) {
                    isMultiWindow = true;
            }
        }
        return isMultiWindow;
    }

    /**
     * Resolves the single activity that would answer a plain home intent and reports whether its
     * package name contains ".sec.". Only that default home handler is examined, not every
     * installed launcher.
     */
    public static boolean isSamsungLauncher(Context mContext){
        Intent mDefaultLauncherIntent = new Intent(Intent.ACTION_MAIN);
        mDefaultLauncherIntent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo hoemInfo =
                mContext.getPackageManager().resolveActivity(mDefaultLauncherIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (hoemInfo.activityInfo.packageName.contains(".sec.")){
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * True only on a multi-window device whose activity the helper reports as a scaled window.
     * makePopUpWindow uses it, together with the widget flag, to pick the portrait-style layout.
     */
    public static boolean isPenWindowState(Activity mContext){
        boolean isPenWindow = false;
        if(IS_MULTIWINDOW_DEVICE) {
            SMultiWindowActivity mSMultiWindowActivity = new SMultiWindowActivity(mContext);
            if (mSMultiWindowActivity!=null && mSMultiWindowActivity.isScaleWindow()) {
                isPenWindow = true;
            }
        }
        return isPenWindow;
    }

    /**
     * A null context gives false; otherwise it reads the current configuration, so the answer
     * follows rotation at call time.
     */
    public static boolean isLandscapeMode(Context context) {
        return (context != null
                && context.getResources().getConfiguration().orientation == Configuration
                .ORIENTATION_LANDSCAPE);
    }

    /**
     * Uses the default locale at the moment of the call, so a locale change affects the next call
     * without any restart.
     */
    public static boolean isRTLlanguage() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Resizes the calling activity's window into a popup. In portrait, or for a pen window opened
     * from the widget, the window fills the screen, sits at the top and has no dim. In landscape
     * it is LANDSCAPE_POPUP_WIDTH pixels wide, centred horizontally and dims what lies behind it.
     */
    public static void makePopUpWindow(Context mContext, boolean isfromwidget){

        // The context must be an Activity: any other context makes this cast throw
        // ClassCastException, while null passes the cast and the method does nothing.
        Activity callingActivity = (Activity) mContext;
        if (callingActivity != null) {
            Window window = callingActivity.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            // The centre gravity applied here is overwritten in both branches below before the
            // second setAttributes, so only the branch's gravity remains in effect.
            window.setAttributes(layoutParams);

            int popupWidth;
            int popupHeight;

            // Example: a portrait phone takes this branch, and so does a landscape pen window
            // opened from the widget. A landscape full-screen window opened inside the app takes
            // the dimmed else branch.
            if ((isPenWindowState(callingActivity) && isfromwidget)
                    || callingActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                popupWidth = WindowManager.LayoutParams.MATCH_PARENT;
                popupHeight = WindowManager.LayoutParams.MATCH_PARENT;
                //removing back dim amount.
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            } else {
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                //adding back dim amount.
                window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                popupWidth = LANDSCAPE_POPUP_WIDTH;
                popupHeight = WindowManager.LayoutParams.MATCH_PARENT;
            }
            // The dim amount is set on both paths but is only visible when FLAG_DIM_BEHIND is on,
            // which happens only in the landscape branch.
            window.setDimAmount(0.3f);
            window.setAttributes(layoutParams);
            // Applies the chosen size last; MATCH_PARENT fills the screen in that dimension.
            window.setLayout(popupWidth, popupHeight);
        }
    }

    /**
     * Returns the shorter side of the default display in pixels, so the value is the same in
     * portrait and landscape; a 1080 x 1920 display gives 1080. LANDSCAPE_POPUP_WIDTH is taken
     * from it once at class load.
     */
    public static int getPopupScreenWidth(){
        Context context = Utils.getAppContext();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        int ret = width;
        if (width > height){
            ret = height;
        }
        return ret;

    }

    /**
     * Also returns the shorter display side. When width equals height the else branch returns the
     * height, which is the same number.
     */
    public static int getScreenWidthAbs(){
        Context context = Utils.getAppContext();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        int ret = width;
        if (width < height){
            ret = width;
        }else{
            ret = height;
        }
        Logger.d(TAG, "getScreenWidthAbs() ret="+ret);
        return ret;
    }

    /**
     * Returns {shorter side, longer side}. A 1920 x 1080 landscape display gives {1080, 1920}, and
     * a square display gives the same value twice.
     */
    public static int[] getScreenDimenAbs(){
        int[] dimen = new int[2];
        Context context = Utils.getAppContext();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        dimen[0] = width < height ? width : height;
        dimen[1] = width >= height ? width : height;
        return dimen;
    }

    /**
     * Unlike the helpers above, returns the raw current width, which swaps with the height when
     * the display rotates.
     */
    public static int getAbsoluteScreenWidth(){
        Context context = Utils.getAppContext();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * These four lookups use the application's resources and configuration, not an activity's. An
     * unknown id makes the framework throw Resources.NotFoundException.
     */
    public static float getDimension(int id) {
        return Utils.getAppContext().getResources().getDimension(id);
    }

    public static int getInteger(int id) {
        return Utils.getAppContext().getResources().getInteger(id);
    }

    public static String getString(int id) {
        return Utils.getAppContext().getResources().getString(id);
    }

    public static int getColor(int id) {
        return Utils.getAppContext().getResources().getColor(id);
    }

    /*
     * Returns the current time in milliseconds since Jan 1, 1970 UTC.
     */
    public static long getCurrentUTCTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Replaces the cached offset. Passing -1 makes the next getCorrectedTime call reload it from
     * system settings.
     */
    public static void setDeltaTime(long timeDifference) {
        mTimeDifference = timeDifference;
    }

    /**
     * Returns the clock minus the offset: with the clock at 1,000,000 ms and an offset of 3,000,
     * it returns 997,000. When the setting is missing the offset becomes 0 and the plain clock is
     * returned, and the setting is not read again after that.
     */
    public static long getCorrectedTime() {
        long correctedTime = System.currentTimeMillis();
        if (mTimeDifference == -1) {
            try {
                // Reached only while the cached offset is still -1, so settings are read at most
                // once per load.
                mTimeDifference = Settings.System.getLong(MemoApp.getInstance()
                        .getContentResolver(),
                        "TIME_DIFFERENCE");
            } catch (Settings.SettingNotFoundException e) {
                Logger.e(TAG, "An exception was thrown while trying to access the TIME_DIFFERENCE", e);
                mTimeDifference = 0;
            }
        }
        return (correctedTime - mTimeDifference);
    }

    /**
     * Date text followed by time text. In the 12-hour case getTimeFormat, called with mOnlyTime
     * false, supplies the leading space that separates the two.
     */
    public static String toCurrentDTFull(long normalizedUtcMsec) {
        return getDateFormat(normalizedUtcMsec) + getTimeFormat(normalizedUtcMsec, false);
    }

    /**
     * Today's memos show only the time and older ones only the date. "Today" is decided by
     * comparing formatted date strings, so it follows the default locale and time zone.
     */
    public static String toCurrentTimeOrDate(long normalizedUtcMsec) {
        String mCurrentDate = getDateFormat(normalizedUtcMsec);
        return (isTodayMemo(mCurrentDate))
                ? getTimeFormat(normalizedUtcMsec, true) : mCurrentDate;
    }

    /**
     * Compares the formatted date of now with the given date text. A memo stamped at 23:59 and a
     * check at 00:01 the next day count as different days.
     */
    public static boolean isTodayMemo(String mCurrentDate) {
        String todayDate = getDateFormat(Utils.getCurrentUTCTimeMillis());
        return todayDate != null && todayDate.equals(mCurrentDate);
    }

    public static String getTimeFormat(long mCurrentTime, boolean mOnlyTime) {
        if (!DateFormat.is24HourFormat(getAppContext()) && !mOnlyTime) {
            return " " + DateFormat.getTimeFormat(getAppContext()).format(mCurrentTime);
        } else {
            if (mOnlyTime && "ur".equals(Locale.getDefault().getLanguage())) {
                String ltr = "\u202A";
                return ltr + DateFormat.getTimeFormat(getAppContext()).format(mCurrentTime);
            } else {
                return DateFormat.getTimeFormat(getAppContext()).format(mCurrentTime);
            }
        }
    }

    /**
     * Derives a date pattern with placeholders from the locale's short date format by formatting a
     * known date and mapping each slash-separated part back to day, month or year. The result
     * begins with a single quote and carries no closing one.
     */
    public static String getQueryDateFormat(Context context){
        Format formatter = null;
        Calendar testDate = Calendar.getInstance();
        // The sample date is 25 December 2013, because Calendar months start at 0. Its three
        // parts, 25, 12 and 2013, are all different, so each formatted part identifies exactly one
        // field.
        testDate.set(Calendar.YEAR, 2013);
        testDate.set(Calendar.MONTH, 11);
        testDate.set(Calendar.DATE, 25);
        formatter = DateFormat.getDateFormat(context);
        // Only '/' is treated as a separator. A locale that uses '.' or '-' yields a single
        // unparsable part, and the result is just the opening quote.
        String []str = formatter.format(testDate.getTime()).split("/");
        StringBuilder sb = new StringBuilder();
        sb.append('\'');
        int i = 0;
        
        for(String s : str){
            i = -1;
            try{
                i = Integer.parseInt(s);
            }catch(NumberFormatException e){
                Logger.e(TAG, "Utils getQueryDateFormat s:"+s,e);
            }
            // A part that is not exactly 25, 12 or 2013 adds nothing. A two-digit year such as 13
            // is one example.
            switch (i){
                case 25: sb.append("%d/");
                    break;
                case 12: sb.append("%m/");
                    break;
                case 2013: sb.append("%Y/");
                    break;
                default:
            }
        }
        // Drops the slash appended after the last part: "12/25/2013" builds "'%m/%d/%Y/" and
        // returns "'%m/%d/%Y". When nothing matched, the lone quote has length 1 and is returned
        // unchanged.
        return sb.toString().length() > 1 ? sb.toString().substring(0 , sb.toString().length()-1) : sb.toString();
    }
    
    /**
     * Asks the platform for the default locale's best pattern for year, abbreviated month and day,
     * so field order and separators follow the locale. A new formatter is built on each call.
     */
    public static String getDateFormat(long mCurrentTime) {
        String datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyyMMMd");
        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, Locale.getDefault());
        return dateFormat.format(mCurrentTime);
    }

    /**
     * Returns MemoApp's instance. Every helper without a context parameter, and several static
     * fields of this class, reach resources and services through it.
     */
    public static Context getAppContext() {
        return MemoApp.getInstance();
    }

    /**
     * Returns true only when no activity at all answers a home intent. Unlike isKnoxMode it does
     * not look at the user id.
     */
    public static boolean isKnoxFolderMode(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return (list.size() == 0);
    }

    /**
     * Starts the intent and reports success. A dial intent with no handler is retried once with
     * the package cleared: it stays ACTION_DIAL when isKnoxMode is true and becomes ACTION_CALL
     * otherwise, and the method then returns true whatever the retry did. On SecurityException a
     * call intent returns false; any other intent is retried as ACTION_CALL and the method returns
     * true.
     */
    public static boolean startActivity(Context context, Intent launchintent) {
        boolean ret = true;
        try {
            context.startActivity(launchintent);
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "Utils", e);
            ret = false;
            //Next will be tried in case of phone dialer and dialable string for 2nd try.
            if (Intent.ACTION_DIAL.equals(launchintent.getAction())) {
                // The retry mutates the caller's intent object in place, so the caller sees the
                // changed action and package afterwards.
                if (isKnoxMode()) {
                    launchintent.setAction(Intent.ACTION_DIAL);
                    launchintent.setPackage(null);
                    // The recursive call has its own handlers and its result is ignored; ret is
                    // forced to true just below.
                    startActivity(context, launchintent);
                } else {
                    launchintent.setAction(Intent.ACTION_CALL);
                    launchintent.setPackage(null);
                    startActivity(context, launchintent);
                }
                ret = true;
            }
        } catch (SecurityException se) {
            Logger.e(TAG, "Utils", se);
            // A call intent that is refused gives up with false, which also stops the ACTION_CALL
            // retry in the else branch from looping.
            if (Intent.ACTION_CALL.equals(launchintent.getAction())) {
                ret = false;
            } else {
                launchintent.setAction(Intent.ACTION_CALL);
                startActivity(context, launchintent);
            }
        }
        return ret;
    }

    /**
     * Overload that only logs a missing activity, using packageName as the log tag, and returns
     * nothing. A SecurityException is not caught here.
     */
    public static void startActivity(Context context, Intent intent, String packageName) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(packageName, "Activity not found!");
            e.printStackTrace();
        }
    }

    /**
     * Builds a view intent for the URL and tags it with this app's package as the browser
     * application id. Browsers use that id to reuse one window for repeated links from the same
     * app.
     */
    public static Intent getIntentForUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
        // setFlags replaces any flags already on the intent rather than adding to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        return intent;
    }
  
    /**
     * Fixed at class load from the display's shorter side, so it does not follow later display
     * changes.
     */
    public static final int LANDSCAPE_POPUP_WIDTH = Utils.getPopupScreenWidth();
    public static final int MODE_FULLY_EXPANDED = 4;
    /**
     * Holds the last link chooser built by showLinksContextMenu, including one that was not shown
     * because READ_CONTACTS was still missing.
     */
    public static DialogFragment fg = null;
    /**
     * Each probe runs once at class load. searchClass returns null when the class cannot be
     * loaded, so each flag is true only when the class exists on the device.
     */
    public static final boolean HAVE_SCONNECT_API = (null != searchClass("com.samsung.android.quickconnect.QuickConnectManager"));
    public static final boolean HAVE_TWADDDELETELISTANIMATOR_API = (null != searchClass("com.sec.android.touchwiz.animator.TwAddDeleteListAnimator"));
    /**
     * True when the app's own package name starts with the "sec_container_" prefix.
     */
    public static final boolean IS_RUNNING_UNDER_KNOX = getAppContext().getPackageName().startsWith("sec_container_");
    public static final boolean IS_MULTIWINDOW_DEVICE = isMultiWindowDevice(getAppContext());
    public static final boolean HAVE_MOBILE_PRINT_APP = false;

    /**
     * Swallows every Throwable, linkage errors included, so a missing or broken class simply
     * yields null instead of stopping class loading.
     */
    private static Method[] searchClass(String className) {
        Method[] methods = null;
        try {
            methods = Class.forName(className).getMethods();
        } catch (Throwable e) {
        }
        return methods;
    }

    /**
     * Queries the package manager of the application context for the feature string and reports
     * false if anything throws.
     */
    private static boolean isMultiWindowDevice(Context context) {
        boolean test = false;
        try {
            final PackageManager pm = getAppContext().getPackageManager();
            if (pm != null) {
                test = pm.hasSystemFeature("com.sec.feature.multiwindow");
            }
        } catch (Throwable e) {
        }
        return test;
    }

    /**
     * Builds the link chooser and shows it only when READ_CONTACTS is already granted. Otherwise
     * checkPermission, using REQUEST_CONTACT, either asks the system or opens the settings dialog,
     * and the unshown chooser stays in fg. An IllegalStateException while showing is logged and
     * dropped.
     */
    public static void showLinksContextMenu(final Activity activity, final String selection,
                                            final String title, final boolean mIsAlarm,
                                            final LinkActionChooserFragment.selectListener clickListener) {
        try {
            fg = LinkActionChooserFragment.newInstance(activity, selection, title, mIsAlarm, clickListener);
            boolean checkPermission = Utils.checkPermission(activity,
                    new String[] {
                        Manifest.permission.READ_CONTACTS
                    }, Utils.REQUEST_CONTACT);
            // Shown under the tag "link_action" on the activity's fragment manager.
            if (checkPermission && fg != null) {
                fg.show(activity.getFragmentManager(), "link_action");
            }
        } catch (IllegalStateException e) {
            Logger.e(TAG, TAG, e);
        }
    }

    /**
     * Returns true only when every permission is already granted and returns false otherwise. A
     * permission counts as refused for good when the system offers no rationale and a true flag is
     * stored under its group label in the Permission_state preferences. If every missing
     * permission is in that state, the dialog that leads to app settings is shown; otherwise the
     * system request is made.
     */
    public static boolean checkPermission(Activity activity, String[] mNeedPermissions, int requestCode) {
        boolean result = false;
        ArrayList<String> mNeedPermissionList = checkNeedPermissions(activity, mNeedPermissions);
        if (mNeedPermissionList.size() == 0) {
            result = true;
        } else {
            // This method only reads these flags; it never writes them.
            SharedPreferences prefs = activity.getSharedPreferences(mPermission_State, Context.MODE_PRIVATE);
            int mDontShowAgainRequestedCount = 0;
            for (String mNeedPermission : mNeedPermissionList) {
                if (!activity.shouldShowRequestPermissionRationale(mNeedPermission)
                        && prefs.getBoolean(getPermissionGroupName(activity , mNeedPermission), false)) {
                    mDontShowAgainRequestedCount++;
                }
            }
            // Example: two missing permissions with one of them flagged gives a count of 1 against
            // 2, so the system request is made. Only a count of 2 against 2 opens the settings
            // dialog.
            if (mDontShowAgainRequestedCount == mNeedPermissionList.size()) {
                // The wrapper replaces whatever was stored before, and it is null when
                // showGoToPermissionDialog finds nothing missing.
                mPermissionDialogWrapper = showGoToPermissionDialog(activity, requestCode, mNeedPermissions);
            } else {
                // The full original array is passed, not only the permissions found missing above.
                activity.requestPermissions(mNeedPermissions, requestCode);
            }
        }
        return result;
    }

    /**
     * Adapter for the settings dialog's list. Each row shows a permission's group icon and group
     * label, and the row views are recycled through a ViewHolder kept in the view's tag.
     */
    private static class PermissionArrayAdapter extends ArrayAdapter<String> {

        private Context mContext;
        private int mResouce;
        private LayoutInflater mLayoutInflater;

        public PermissionArrayAdapter(Context context, int resource, ArrayList<String> permissions) {
            super(context, resource, permissions);
            this.mContext = context;
            this.mResouce = resource;
            this.mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View view = convertView;
            if (view == null) {
                // Inflating with a null parent means the row's root layout parameters from the XML
                // are not applied.
                view = this.mLayoutInflater.inflate(mResouce, null);
                viewHolder = new ViewHolder();
                viewHolder.permissionIcon = (ImageView) view.findViewById(R.id.permission_icon);
                viewHolder.permissionLabel = (TextView) view.findViewById(R.id.permission_label);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            Drawable pIcon = null;
            String pLabel = null;
            PackageManager pm = mContext.getPackageManager();
            try {
                // The group is looked up on every bind. When the permission or its group cannot be
                // found, the row shows no icon and no text.
                PermissionInfo pi = pm.getPermissionInfo(getItem(position), PackageManager.GET_PERMISSIONS);
                PermissionGroupInfo pgi = pm.getPermissionGroupInfo(pi.group, PackageManager.GET_PERMISSIONS);
                pIcon = pgi.loadUnbadgedIcon(pm);
                pLabel = mContext.getResources().getString(pgi.labelRes);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            viewHolder.permissionIcon.setImageDrawable(pIcon);
            viewHolder.permissionLabel.setText(pLabel);
            return view;
        }

        static class ViewHolder {
            ImageView permissionIcon;
            TextView permissionLabel;
        }
    }

    /**
     * Returns the localised label of the permission's group, which checkPermission uses as its
     * preferences key. It returns null when the permission or group is unknown.
     */
    public static String getPermissionGroupName(Activity activity, String permission) {
        PackageManager pm = activity.getPackageManager();
        String pLabel = null;
        try {
            PermissionInfo pi = pm.getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
            PermissionGroupInfo pgi = pm.getPermissionGroupInfo(pi.group, PackageManager.GET_PERMISSIONS);
            pLabel = activity.getResources().getString(pgi.labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pLabel;
    }

    /**
     * Checks whether all requested permissions were granted.<br>
     * @param grantResults
     * @return true - if there is at least one result and every result is granted. False - otherwise
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if (grantResults.length < 1){
            // An empty array, which the platform delivers when a permission request is
            // interrupted, lands here as false.
            return false;
        }
        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the denied permissions in input order, duplicates included. An empty input gives an
     * empty list.
     */
    public static ArrayList<String> checkNeedPermissions(Activity activity, String[] mNeedPermissions) {
        ArrayList<String> result = new ArrayList<String>();
        for (String mNeedPermission : mNeedPermissions) {
            if (activity.checkSelfPermission(mNeedPermission) == PackageManager.PERMISSION_DENIED){
                result.add(mNeedPermission);
            }
        }
        return result;
    }

    /**
     * Set by checkPermission to the dialog wrapper it last produced, or null.
     */
    public static PermissionDialogWrapper mPermissionDialogWrapper;
    /**
     * Shows a non-cancelable dialog that lists the still-missing permissions by group, with a
     * cancel button and a button that opens the app's details page in system settings. Returns a
     * wrapper holding the dialog, the request code and the full permission array, or null when
     * nothing is missing and no dialog appears.
     */
    public static PermissionDialogWrapper showGoToPermissionDialog(final Activity activity, final int request, final String[] permissions) {
        PermissionDialogWrapper permissionDialog = null;
        ArrayList<String> mNeedPermissions = checkNeedPermissions(activity, permissions);
        if (!mNeedPermissions.isEmpty()) {
            AlertDialog.Builder ab = new AlertDialog.Builder(activity);
            AlertDialog mAlertDialog;
            mAlertDialog = ab.create();
            // The adapter gets the application context, so rows inflate with the application's
            // theme rather than the activity's.
            ArrayAdapter<String> adapter = new PermissionArrayAdapter(activity.getApplicationContext(),R.layout.permission_request_item,mNeedPermissions);
            LinearLayout mPermissionView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.permission_request_list, null);
            TextView mText = (TextView) mPermissionView.findViewById(R.id.permission_dialog_message);
            ListView mList = (ListView) mPermissionView.findViewById(R.id.permission_dialog_list);
            mText.setText(activity.getResources().getString(R.string.go_to_permission));
            mList.setAdapter(adapter);

            mAlertDialog.setView(mPermissionView);
            // Back presses and outside touches cannot dismiss it; only the two buttons close it.
            mAlertDialog.setCancelable(false);

            mAlertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getResources().getString(R.string.cancel_full), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling finishes the activity only for these seven request codes. For the
                    // others, REQUEST_CONTACT among them, the dialog just closes and the activity
                    // stays.
                    if (request == Utils.REQUEST_STORAGE_SNB
                        || request == Utils.REQUEST_STORAGE_RECORDER
                        || request == Utils.REQUEST_STORAGE_MIME_TYPE_SBEAM
                        || request == Utils.REQUEST_STORAGE
                        || request == Utils.REQUEST_STORAGE_FOR_QUICKCONNECT_1
                        || request == Utils.REQUEST_STORAGE_DOTMEMO_SBEAM
                        || request == Utils.REQUEST_STORAGE_DOTMEMO) {
                        activity.finish();
                    }
                }
            });

            mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The settings page is opened for the fixed memo package name rather than for
                    // context.getPackageName().
                    intent.setData(Uri.parse("package:com.samsung.android.app.memo"));
                    Utils.startActivity(activity, intent);
                    // The settings button finishes the activity for five of the seven codes above.
                    // For REQUEST_STORAGE_SNB and REQUEST_STORAGE_RECORDER the activity stays open
                    // behind the settings screen.
                    if (request == Utils.REQUEST_STORAGE_MIME_TYPE_SBEAM
                            || request == Utils.REQUEST_STORAGE
                            || request == Utils.REQUEST_STORAGE_FOR_QUICKCONNECT_1
                            || request == Utils.REQUEST_STORAGE_DOTMEMO_SBEAM
                            || request == Utils.REQUEST_STORAGE_DOTMEMO) {
                        activity.finish();
                    }
                }
            });
            mAlertDialog.show();
            // Built only after show(), so the wrapper always refers to a dialog already on screen.
            permissionDialog = new PermissionDialogWrapper();
            permissionDialog.dialog = mAlertDialog;
            permissionDialog.request = request;
            permissionDialog.permissions = permissions;
        }
        return permissionDialog;
    }

  /**
   * Dispatches on the prefix of the link data: mailto, tel, time, geo, and http, https or rtsp.
   * Each branch first checks that a suitable app is installed or usable and shows a toast when it
   * is not. A null activity, or any other prefix, does nothing.
   */
  public static void performLinksContextMenuAction(Activity activity, String selectLinkData, String linkText, boolean mIsAllDay) {
        if (null != activity) {
            if (selectLinkData.startsWith("mailto:")) {
                // Blocked only when the power-saving mode reported by isUPSM is on and the email
                // package is also missing. Otherwise the link opens if any activity resolves it,
                // and a toast appears if none does.
                if (isUPSM() && !isAFWEnabledPkg(activity, Utils.PKG_EMAIL)) {
                    Toast.makeText(activity, R.string.unable_to_perform_this_action, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = getIntentForUrl(activity, selectLinkData);
                    PackageManager packageManager = activity.getPackageManager();
                    if (packageManager != null) {
                        // Asks before launching, so a missing mail handler shows a toast instead
                        // of reaching the retry logic in startActivity.
                        if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
                            startActivity(activity, intent);
                        } else {
                            Toast.makeText(activity, R.string.unable_to_perform_this_action, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else if (selectLinkData.startsWith("tel:")) {
                // Needs the contacts package enabled. It prefers a dial intent and falls back to a
                // show-or-create-contact intent when nothing resolves the dial, or when the
                // resolved activity is the non-phone contacts screen.
                if (!isAppEnabled(activity, PKG_CONTACTS)) {
                    showToast(activity, R.string.ss_application_not_found);
                } else {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(selectLinkData));
                    ResolveInfo ri = activity.getPackageManager().resolveActivity(intent, 0);
                    // ActivityInfo's string form includes the activity class name, which is what
                    // the PKG_CONTACTS_NO_DIAL match relies on.
                    if (ri == null || ri.activityInfo.toString().contains(PKG_CONTACTS_NO_DIAL) ) {
                        // When this operator setting is non-empty, the fallback intent is pinned
                        // to the package it names.
                        String oper = CscFeature.getInstance().getString("CscFeature_Contact_ReplacePackageAs");
                        intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", Uri.parse(selectLinkData));
                        if (!TextUtils.isEmpty(oper)) {
                            intent.setPackage(oper);
                        }
                    }
                    // While the screen is pinned, the intent is started as a new task.
                    if (isMemoPinned(activity) ) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    if (!Features.isTablet()) {
                        // On non-tablets, asks a quick-contact screen to open fully expanded;
                        // MODE_FULLY_EXPANDED is 4.
                        intent.putExtra(ContactsContract.QuickContact.EXTRA_MODE, MODE_FULLY_EXPANDED);
                    }
                    // Goes through the retrying startActivity above, so a dial intent with no
                    // handler is retried as described there.
                    startActivity(activity, intent);
                }

            } else if (selectLinkData.startsWith("time:")) {
                // Needs the calendar package to be both enabled and installed. The text after
                // "time:" is parsed by MemoLinkify.toDate and opened as a new calendar event at
                // that moment.
                if (!isAppEnabled(activity, "com.android.calendar") || !Utils.isAFWEnabledPkg(activity, "com.android.calendar")) {
                    Toast.makeText(activity, R.string.unable_to_perform_this_action, Toast.LENGTH_SHORT).show();
                } else {
                    // Strips the five-character "time:" prefix; the rest is the time text that
                    // isAllday and MemoLinkify.toDate both receive.
                    String mTime = selectLinkData.substring("time:".length());
                    boolean allday = Utils.isAllday(linkText, mTime);
                    long time = MemoLinkify.toDate(mTime).getTime();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_EDIT);
                    if (isMemoPinned(activity)) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    intent.setType("vnd.android.cursor.item/event");
                    intent.putExtra("beginTime", time);
                    intent.putExtra("allDay", allday);
                    // Called on the activity directly, so an ActivityNotFoundException here is not
                    // caught by this method.
                    activity.startActivity(intent);
                }
            } else if (selectLinkData.startsWith("geo:")) {
                // Refused when isUPSM is on, when the map package is not installed, or when
                // isKnoxMode is true and that package is disabled.
                if (Utils.isUPSM() || !Utils.isAFWEnabledPkg(activity, "com.google.android.apps.maps")
                        || (Utils.isKnoxMode() && !Utils.isEnabledPkg(activity, "com.google.android.apps.maps"))) {
                    Toast.makeText(activity, R.string.unable_to_perform_this_action, Toast.LENGTH_SHORT).show();
                } else {
                    // Builds a search query from the visible link text, not the link data. "Main
                    // St 5" becomes "geo:0,0?q=Main+St+5": Uri.encode leaves spaces alone because
                    // of its allow argument, and they are then turned into plus signs, while
                    // characters such as '&' are percent-encoded.
                    String linkText1 = "geo:0,0?q=" + Uri.encode(linkText, " ").replace(' ', '+');
                    Intent startMap = new Intent(Intent.ACTION_VIEW);
                    startMap.setData(Uri.parse(linkText1));
                    activity.startActivity(startMap);
                }
            } else if (selectLinkData.startsWith("http://") || selectLinkData.startsWith("https://") || selectLinkData.startsWith("rtsp://")) {
                // The toast appears only when none of the three browser packages is installed.
                if (!Utils.isAFWEnabledPkg(activity, "com.android.browser") &&
                        !Utils.isAFWEnabledPkg(activity, "com.sec.android.app.sbrowser") &&
                        !Utils.isAFWEnabledPkg(activity, "com.android.chrome")) {
                    Toast.makeText(activity, R.string.unable_to_perform_this_action, Toast.LENGTH_SHORT).show();
                } else {
                    PackageManager packageManager = activity.getPackageManager();
                    if (packageManager != null) {
                        Intent mintent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectLinkData));
                        // If no activity resolves the URL, nothing happens and no toast is shown.
                        if (packageManager.queryIntentActivities(mintent, 0).size() > 0) {
                            Intent intent = getIntentForUrl(activity, selectLinkData);
                            startActivity(activity, intent);
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the package manager knows the package at all, enabled or not. A null context or a
     * null package manager gives false.
     */
    public static boolean isPackageExists(Context mContext, String targetPackage) {
        if (mContext != null) {
            PackageManager pm = mContext.getPackageManager();
            if (pm != null) {
                try {
                    pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
        return false;
    }

    /**
     * Unlike isPackageExists, also requires ApplicationInfo.enabled. A missing package prints its
     * stack trace and gives false.
     */
    public static boolean isAppEnabled(Context mContext, String targetPackage) {
        boolean mTargetPkgEnable = false;
        if (mContext != null) {
            try {
                if (mContext.getPackageManager() != null) {
                    ApplicationInfo appInfo = mContext.getPackageManager()
                            .getApplicationInfo(targetPackage, 0);
                    if (appInfo != null && appInfo.enabled) {
                        mTargetPkgEnable = true;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return mTargetPkgEnable;
    }

    /**
     * Needs a phone radio type other than none and a model that Features does not report as
     * Wi-Fi-only.
     */
    public static boolean isVoiceCallAvailabe(Context mContext) {
        TelephonyManager mTM = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return mTM.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE && !Features.isWIFImodel();
    }

    /**
     * Checks whether any activity accepts an empty sms: SENDTO intent. Wi-Fi-only models return
     * false before the lookup, and a null context gives false.
     */
    public static boolean isMessagingAppAvailable(Context mContext) {
        boolean mTargetPkgEnable = false;
        if (mContext != null) {

            if (Features.isWIFImodel()) {
                return false;
            }
            // Uri.fromParts builds "sms:" with an empty number, which is enough for messaging apps
            // to match.
            Uri messageUri = Uri.fromParts("sms", "", null);
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, messageUri);
            PackageManager pm = mContext.getPackageManager();
            if (pm != null) {
                List<ResolveInfo> list = pm.queryIntentActivities(sendIntent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() > 0) {
                    mTargetPkgEnable = true;
                }
            }

        }

        return mTargetPkgEnable;
    }

    /**
     * Scans every activity that accepts multiple images and returns true as soon as one belongs to
     * MemoShare.FILE_URI_MULTI_SHARE_PKG_LIST or starts with the hard-coded package prefix checked
     * below.
     */
    public static boolean isFileUriShareNeeded(Context mContext) {
        boolean isFileUriShareNeeded = false;
        if (mContext != null) {
            Intent checkIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            checkIntent.setType("image/*");
            if (mContext.getPackageManager() != null) {
                List<ResolveInfo> list = mContext .getPackageManager()
                        .queryIntentActivities(checkIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo ri : list) {
                    if (MemoShare.FILE_URI_MULTI_SHARE_PKG_LIST.contains(ri.activityInfo.packageName)
                        || ri.activityInfo.packageName.startsWith("com.tencent.")) {
                        isFileUriShareNeeded = true;
                        break;
                    }
                }
            }
        }
        return isFileUriShareNeeded;
    }

    /**
     * Returns the decimal text of System.currentTimeMillis() at the moment of the call, whatever
     * the arguments.
     */
    public static String getTimeString(Context mContext, long timeInMillis) {
        return "" + System.currentTimeMillis();
    }

    /**
     * Generates an unique long number using the device serial, Android ID or Mac addresses.
     * @return the long value which represents UID based HASH for this device
     */
    public static long getUniqueId() {

        // Tries sources in order: the build serial; only when the serial is unusable, the Android
        // ID; then the Bluetooth MAC if the adapter is on; then the Wi-Fi MAC; and finally the
        // current time. The id is stable across runs only when one of the first four sources gives
        // a non-zero value.
        final Context ctx = Utils.getAppContext();
        //First try, Use Serial
        String serial = Build.SERIAL;
        // Empty and "0" serials count as unusable. A usable serial whose hash is 0 skips the
        // Android ID and goes straight to the MAC addresses.
        if (null != serial && !"".equals(serial) && !"0".equals(serial)) {
            long ret = hashCode(serial);
            if (ret != 0) {
                return ret;
            }
        } else {
            serial = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (null != serial && !"".equals(serial) && !"0".equals(serial)) {
                long ret = hashCode(serial);
                if (ret != 0) {
                    return ret;
                }
            }
        }

        // The Bluetooth address is read only while the adapter is enabled, so a device with
        // Bluetooth off goes on to the Wi-Fi MAC.
        try {
            String BTmac = "";
            if (BluetoothAdapter.getDefaultAdapter() != null
                     && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                 BTmac = BluetoothAdapter.getDefaultAdapter().getAddress();
            }

            if (null != BTmac && !"".equals(BTmac)) {
                // The MAC text has its ':' and '-' separators removed and is read as a 48-bit hex
                // number, which fits in a long and is positive unless every digit is zero. The
                // decimal text of that number is what gets hashed.
                BTmac = BTmac.replace(":", "");
                BTmac = BTmac.replace("-", "");
                long BtLongVal = Long.parseLong(BTmac, 16);
                if (BtLongVal > 0) {
                    return hashCode(String.valueOf(BtLongVal));
                }
            }

            // Used only when the Bluetooth step produced nothing positive.
            WifiManager manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            if (info != null) {
                String WifiAddress = info.getMacAddress();
                if (null != WifiAddress && !"".equals(WifiAddress)) {
                    WifiAddress = WifiAddress.replace(":", "");
                    WifiAddress = WifiAddress.replace("-", "");
                    long WifiDecimalVal = Long.parseLong(WifiAddress, 16);
                    if (WifiDecimalVal > 0) {
                        return hashCode(String.valueOf(WifiDecimalVal));
                    }
                }
            }
        } catch (NumberFormatException e) {
            // Non-hex MAC text ends both MAC attempts at once and falls through to the timestamp.
            Logger.e(TAG, "getUniqueId() :", e);
        }

        //returning time stamp as last option,
        return System.currentTimeMillis();
    }

    // Hash constants; changing them changes every generated id.
    private static final long HSTART = 0xBB40E64DA205B064L;
    private static final long HMULT = 7664345821815920749L;

    /**
     * Walks the string from its last char to its first and mixes in each char's low byte and then
     * its high byte, each through a multiply and an xor with a table entry. The same text always
     * gives the same value; null gives 1.
     */
    private static long hashCode(String cs) {
        if (cs == null){
            return 1;
        }
        long h = HSTART;
        final long hmult = HMULT;
        final long[] ht = byteTable;
        for (int i = cs.length() - 1; i >= 0; i--) {
            final char ch = cs.charAt(i);
            // ch & 0xff and (ch >>> 8) & 0xff split the 16-bit char into two bytes, and each byte
            // indexes one of the 256 table entries.
            h = (h * hmult) ^ ht[ch & 0xff];
            h = (h * hmult) ^ ht[(ch >>> 8) & 0xff];
        }
        return h;
    }

    /**
     * Filled once in the static block below; hashCode only reads it.
     */
    private static final long[] byteTable;
    static {
        // Fixed seed, so the table comes out the same on every run and every device.
        long h = 0x544B2FBACAAF1684L;
        byteTable = new long[256];
        for (int i = 0; i < 256; i++) {
            // Each entry gets 31 rounds of shift-and-xor. The state carries over from one entry to
            // the next, so every entry depends on all the rounds before it.
            for (int j = 0; j < 31; j++) {
                h = (h >>> 7) ^ h;
                h = (h << 11) ^ h;
                h = (h >>> 10) ^ h;
            }
            byteTable[i] = h;
        }
    }

    /**
     * Request codes passed to requestPermissions and showGoToPermissionDialog. The dialog's
     * buttons compare against them to decide whether to finish the activity, so each code must
     * stay distinct.
     */
    public static final int REQUEST_STORAGE = 1;
    public static final int REQUEST_CONTACT = 2;
    public static final int REQUEST_AUDIO = 3;
    public static final int REQUEST_STORAGE_CAMERA = 4;
    public static final int REQUEST_STORAGE_DRAW = 5;
    public static final int REQUEST_STORAGE_RECORDER =6;
    public static final int REQUEST_STORAGE_SHARE = 7;
    public static final int REQUEST_STORAGE_MULTIWINDOW = 8;
    public static final int REQUEST_STORAGE_CHECK_UPDATE = 9;
    public static final int REQUEST_STORAGE_DOTMEMO = 10;
    public static final int REQUEST_STORAGE_BEAM = 11;
    public static final int REQUEST_STORAGE_SNB = 12;
    public static final int REQUEST_STORAGE_VNT = 13;
    public static final int REQUEST_STORAGE_FOR_QUICKCONNECT_1 = 14;
    public static final int REQUEST_STORAGE_FOR_QUICKCONNECT_2 = 15;
    public static final int REQUEST_STORAGE_CONTENTMEMO = 16;
    public static final int REQUEST_STORAGE_DOTMEMO_SBEAM = 17;
    public static final int REQUEST_STORAGE_MIME_TYPE_SBEAM = 18;
    public static final int REQUEST_HTML_PASTE = 19;
    /**
     * Permission sets handed to checkPermission or requestPermissions; the image button set asks
     * for storage, camera and phone state together.
     */
    public static final String[] EDIT_TOOLBAR_VOICE_BTN_PERMISSION = new String[] {Manifest.permission.RECORD_AUDIO};
    public static final String[] EDIT_TOOLBAR_IMAGE_BTN_PERMISSION = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};
    public static final String[] EDIT_HTML_PASTE_PERMISSION = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] EDIT_FROM_VOICERECORDER_PERMISSION = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] mREAD_EXTERNAL_STORAGE_PERMISSION = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final String[] mWRITE_EXTERNAL_STORAGE_PERMISSION = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] mREAD_CONTACTS_PERMISSION = new String[] {Manifest.permission.READ_CONTACTS};
    /**
     * Name of the preferences file whose per-group flags checkPermission reads.
     */
    public static final String mPermission_State = "Permission_state";

    /**
     * Package names checked in performLinksContextMenuAction before it opens mail or contact
     * links.
     */
    public static final String PKG_EMAIL = "com.samsung.android.email.provider";
    public static final String PKG_CONTACTS = "com.android.contacts";
    public static final String PKG_CONTACTS_IN_DCM = "com.samsung.contacts";
    /**
     * Matched against the string form of the resolved activity info in the tel branch.
     */
    public static final String PKG_CONTACTS_NO_DIAL = "com.android.contacts.NonPhoneActivity";

    /**
     * Broadcast by sendMediaScanEvent with no data attached.
     */
    public static final String MTP_SCAN_ACTION = "com.samsung.intent.action.MTP_FILE_SCAN";
    /**
     * Substring that isWorkModeForwarding looks for in a component name.
     */
    public static final String WORK_MODE_FORWARD_INTENT = "com.android.internal.app.ForwardIntentToUserOwner";

    /**
     * Checks whether the package manager knows the Main activity component of this package.
     * NameNotFoundException is logged and gives false.
     */
    public static boolean isMemoMainAvailable(Context mContext) {
        boolean rtnVal = false;

        PackageManager pm = mContext.getPackageManager();
        if (pm != null) {
            try {
                pm.getActivityInfo(new android.content.ComponentName(mContext, "com.samsung.android.app.memo.Main"), PackageManager.GET_META_DATA);
                rtnVal = true;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e(TAG, "isMemoMainAvailable", e);
            }
        }
        return rtnVal;
    }

    /**
     * True while the task is in lock-task mode; link actions then start their intents with
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static boolean isMemoPinned(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            return (null != am)
                    && (am.isInLockTaskMode());
    }

    /**
     * Returns the UUID of the category whose display name equals the localised during-call name.
     * It creates that category with a new UUID when none exists, and returns an empty string if
     * the insert fails.
     */
    public static String findCategoryUUIDofDuringCall(Context context) {
        String categoryUUID = "";
        ContentResolver resolver = context.getContentResolver();
        String categoryName = context.getResources().getString(R.string.category_duringcall);
        Cursor c = null;
        try {
            // In SQLite, IS with a bound non-null value acts like equality. Only the first row
            // returned is used.
            c = resolver.query(MemoContract.BASE_URI_CATEGORY, new String[] { "UUID" }, "_display_name IS ?",
                    new String[] { categoryName }, null);
            if (c != null && c.moveToNext()) {
                categoryUUID = c.getString(0);
            }
        } catch (SQLException e) {
            Logger.d(TAG, "lookup category UUID for during call", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Create the category when it does not exist yet
        if (TextUtils.isEmpty(categoryUUID)) {
            // The UUID is generated before the insert, so the value returned is the one just
            // stored.
            categoryUUID = UUIDHelper.newUUID();
            ContentValues cv = new ContentValues();
            cv.put("UUID", categoryUUID);
            cv.put("_display_name", categoryName);
            try {
                resolver.insert(MemoContract.BASE_URI_CATEGORY, cv);
            } catch (SQLException e) {
                Logger.d(TAG, "lookup category UUID for during call", e);
                // Reset so callers never get a UUID for a row that was not stored.
                categoryUUID = "";
            }
        }
        return categoryUUID;
    }

    public static int getCategoryType(Context context, String categoryUuid, String categoryName) {
        // 0: all, 1: favorite, 2: not categorized, 3: user category
        int categoryType = 2;
        // A null context keeps the default 2.
        if (context != null) {
            // An empty UUID means the all-memos view when the category list has its all entry
            // selected, and the uncategorised view otherwise.
            if ("".equals(categoryUuid)) {
                if (CategoryListFragment.mSelectedPosition == CategoryListFragment.SELECT_ALL_CATEGORY) {
                    categoryType = 0;
                } else {
                    categoryType = 2;
                }
            } else {
                // A category is the favourite one only when its name equals the localised
                // favourite label; every other named category is a user category.
                if (TextUtils.equals(categoryName, Utils.getString(R.string.category_favorite))) {
                    categoryType = 1;
                } else {
                    categoryType = 3;
                }
            }
        }
        return categoryType;
    }

    /**
     * Display Toast
     *
     * @param mContext  Context
     * @param toastMsg  resource id of string
     */
    public static void showToast(Context mContext, int toastMsg) {
        // A null context, or a message that resolves to null, shows nothing.
        String messageString = null;
        if (mContext != null) {
            messageString = mContext.getString(toastMsg);
        }
        if (messageString != null) {
            // Built once with the first caller's context and kept until refreshToast clears it.
            // Later calls only change its text.
            if (mToast == null) {
                mToast = Toast.makeText(mContext, toastMsg, Toast.LENGTH_SHORT);
            } else if (mContext != null) {
                mToast.setText(mContext.getString(toastMsg));
            }
            // Shown again only when it is not already on screen, so a new message swaps the text
            // of the visible toast without restarting it.
            if (mToast.getView() == null || !mToast.getView().isShown()) {
                mToast.show();
            }
        }
    }

    /**
     * Whether is running Knox Mode or not
     *
     * @return returns true if Knox
     */

    public static boolean isKnoxMode() {
        // Decided by the calling user id alone: any id of 100 or more returns true.
        return UserHandle.getCallingUserId() >= 100;
    }

    /**
     * User ids 10 through 99 count, except when isGuestMode reports a guest in that range.
     */
    public static boolean isAFWMode() {
        return (UserHandle.getCallingUserId() >= 10
                    && UserHandle.getCallingUserId() < 100) && !isGuestMode();
    }

    /**
     * Reads the user restrictions bundle by reflection. The no_outgoing_calls restriction together
     * with a user id from 10 to 99 counts as a guest. Any reflection failure leaves the
     * restriction false.
     */
    public static boolean isGuestMode() {
         boolean noOutgoingCalls = false;
         UserManager um = (UserManager) getAppContext().getSystemService(Context.USER_SERVICE);
         try {
            // Called through reflection, so the call compiles against any SDK and only the three
            // reflection exceptions below are caught.
            Bundle ret = (Bundle) um.getClass().getMethod("getUserRestrictions").invoke(um);
            noOutgoingCalls = ret.getBoolean("no_outgoing_calls");
         } catch (NoSuchMethodException e) {
            Logger.e(TAG, "NoSuchMethodException in isGuestMode: ", e);
         } catch (IllegalAccessException e) {
            Logger.e(TAG, "IllegalAccessException in isGuestMode: ", e);
         } catch (InvocationTargetException e) {
            Logger.e(TAG, "InvocationTargetException in isGuestMode: ", e);
         }
        boolean isGuest = noOutgoingCalls && UserHandle.getCallingUserId() < 100
                    && 10 <= UserHandle.getCallingUserId();
        return isGuest;
    }

    /**
     * True when the user has more than one profile and one of them has a serial number from 1 to
     * 99. A single profile, or a null UserManager, gives false.
     */
    public static boolean isAFWManaged(Context context) {
          boolean result = false;
          UserManager um = (UserManager)context.getSystemService(Context.USER_SERVICE);
          if (um != null) {
             List<UserHandle> profiles = um.getUserProfiles();
             UserHandle mySelf = android.os.Process.myUserHandle();
              if(profiles.size() > 1) {
                   Iterator<UserHandle> iterator = profiles.iterator();
                   while(iterator.hasNext()) {
                      UserHandle profile = iterator.next();
                      long serialNumber = um.getSerialNumberForUser(profile);
                      // Serial 0 is excluded, so only the other profiles in that range count.
                      if (serialNumber < 100 && serialNumber != 0) {
                              result = true;
                              break;
                      }
                  }
              }
          }
          return result;
    }

    /**
     * True only for calling user id exactly 10.
     */
    public static boolean isRestrictedMode() {
        return UserHandle.getCallingUserId() == 10;
    }

    /**
     * True for a component name containing the forward-intent class when the calling user id is 10
     * or more; a null name gives false.
     */
    public static boolean isWorkModeForwarding(String componentName) {
        return componentName != null && (UserHandle.getCallingUserId() >= 10 &&
                    componentName.contains(WORK_MODE_FORWARD_INTENT));
    }

    /**
     * Refresh (make it null) the toast length for further usage.
     */
    public static void refreshToast(Context mContext) {
        // The next showToast then builds a new toast with that call's context.
        mToast = null;
    }

    /**
     * Whether is mdpi which has screen width- 320px, height- 480px
     *
     * @return returns true if MDPI
     */
    public static boolean isMdpiDevice() {
        // Compares the current pixel size, which follows rotation. A 320 x 480 display matches
        // only in portrait.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        if (width == MDPI_H_WIDTH && height == MDPI_V_HEIGHT) {
            return true;
        }
        return false;
    }

    /**
     * Whether is hdpi which has screen width- 540px, height- 960px
     *
     * @return returns true if HDPI
     */
    public static boolean isHdpiDevice() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        if (width == HDPI_H_WIDTH && height == HDPI_V_HEIGHT) {
            return true;
        }
        return false;
    }

    /**
     * Whether "Show button background" is enabled in Accessibility option.
     */
    // Show button background
    public static boolean isShowBtnBg() {
        // Any non-zero value of the setting counts as on, and a missing setting reads as the
        // default 0.
        int isShowBtnBg = 0;
        try {
            isShowBtnBg = Settings.System.getInt(getAppContext().getContentResolver(), SHOW_BUTTON_BACKGROUND, 0);
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "IllegalArgumentException Show button background");
        }
        if (isShowBtnBg == 0)
            return false;

        return true;
    }

    /**
     * A missing TelephonyManager gives false.
     */
    public static boolean isVoiceCapable(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        return (telephony != null && telephony.isVoiceCapable());
    }

    /**
     * Looks up the framework dimension by name. getIdentifier returns 0 for a missing resource,
     * and then the height stays 0.
     */
    public static int getStatusBarHeight() {
        int result = 0;
        int resourceId = Utils.getAppContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = Utils.getAppContext().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Calls the input method manager's getInputMethodWindowVisibleHeight by reflection and returns
     * 0 when the method is absent or the call fails.
     */
    public static int getCurrentSIPHeight(Context context) {
        int currentSIPHeight = 0;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        Method getInputMethodWindowVisibleHeight =null;
        try {
            getInputMethodWindowVisibleHeight = imm.getClass().getMethod("getInputMethodWindowVisibleHeight");
            try {
                currentSIPHeight = (int)getInputMethodWindowVisibleHeight.invoke(imm);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        return currentSIPHeight;
    }

    /**
     * Queries the keyboard settings provider with the column name passed in the selection-args
     * slot, then reads column 1 of the first row. It returns 0 when the provider gives no cursor
     * or no rows.
     */
    public static int getSIPHeight(Context context) {
        int sipHeight = 0;
        Uri uri = Uri.parse(KEYBOARD_SETTINGS_PROVIDER_URI);
        String[] KEYBOARD_SETTINGS_COLUMN = {"candidate_view_height"};
        // The cursor is closed below on every path that returns a cursor, rows or not.
        Cursor cursor = context.getContentResolver().query(uri, null, null, KEYBOARD_SETTINGS_COLUMN, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            sipHeight = cursor.getInt(1);
        }
        if (cursor != null) {
            cursor.close();
        }
        return sipHeight;
    }

    /**
     * Height in pixels of the display behind the activity's window manager; it follows rotation.
     */
    public static int getDefaultAttachSheetLayoutHeight(Activity activity) {
        WindowManager w = activity.getWindowManager();
        Display d = w.getDefaultDisplay();

        Point size = new Point();
        d.getSize(size);
        return size.y;
    }

    /**
     * Reads the mobileKeyboardCovered field of Configuration by reflection and is true only when
     * that field exists and equals 1. A null context, null resources, or the floating feature set
     * to "FALSE" gives false.
     */
    public static boolean isMobileKeyboard(Context context) {
        boolean ret = false;
        if (context == null || context.getResources() == null
                || "FALSE".equals(ENABLE_MOBILE_KEYBOARD_MODE)) {
            return false;
        }

        Configuration conf = context.getResources().getConfiguration();
        Field field = null;
        try {
            // A Configuration without that field throws NoSuchFieldException, which the catch
            // below turns into false.
            field = Configuration.class.getField("mobileKeyboardCovered");
            if (field != null && field.getInt(conf) == 1) {
                ret = true;
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Logger.d(TAG, "isMobileKeyboard NoSuchFieldException");
        }
        return ret;
    }

    /**
     * Names the value 2 for comparison with the result of isAccessoryKeyboardState.
     */
    public static final int KEYBOARD_BT = 2;

    /**
     * Returns the int the reflected isAccessoryKeyboardState method gives, or 0 when the method is
     * missing or the call fails.
     */
    public static int isAccessoryKeyboardState(InputMethodManager imm) {
        int ret = 0;
        try {
            Method method = imm
                    .getClass().getMethod("isAccessoryKeyboardState");
            if (method != null) {
                ret = (int) method.invoke(imm);
            }
        } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException
                | InvocationTargetException e) {
            Logger.e(TAG, "Fail to invoke isAccessoryKeyboardState");
        }
        return ret;
    }

    /**
     * Cuts everything up to and including the first "memo" in the path, so
     * "/data/user/0/com.x.memo/app_attach/a.jpg" gives "/app_attach/a.jpg". Null gives "", and a
     * path without "memo" is returned unchanged.
     */
    public static String getRelativePath(String absolutePath) {
        String relativePath = absolutePath;
        if (absolutePath == null) {
            relativePath = "";
        } else {
            String memo = "memo";
            int i = absolutePath.indexOf(memo);
            if (i != -1) {
                relativePath = absolutePath.substring(i + memo.length());
            }
        }
        return relativePath;
    }

    /**
     * Reverses getRelativePath for attachments. A path that mentions app_attach but not the memo
     * package gets the app's data directory prepended, so "/app_attach/a.jpg" becomes dataDir +
     * "/app_attach/a.jpg". Any other path is returned as given, and null input throws.
     */
    public static String getAbsolutePath(Context ctx, String relativePath) {
        String absolutePath = relativePath;
        if (!relativePath.contains(MEMO_PKG_NAME) && relativePath.contains(APP_ATTACH_FOLDER)) {
            absolutePath = ctx.getApplicationInfo().dataDir + relativePath;
        }
        return absolutePath;
    }

    /**
     * True only when the setting is exactly 1; a missing setting reads as 0.
     */
    public static boolean isUPSM() {
        int setUPSM = 0;
        try {
            setUPSM = Settings.System.getInt(getAppContext().getContentResolver(), "ultra_powersaving_mode", 0);
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "IllegalArgumentException UPSM");
        }
        if (setUPSM == 1)
            return true;

        return false;
    }

    public static boolean isEasyMode() {
        int mode = Settings.System.getInt(getAppContext().getContentResolver(), "easy_mode_switch", 0);
        return (mode != 1) ? true : false;
    }

    /**
     * True when the phone is idle, with no call ringing or in progress.
     */
    public static boolean isNoOutgoingCall() {
        TelephonyManager tm = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        int state = tm.getCallState();
        return (state == TelephonyManager.CALL_STATE_IDLE);
    }

    public static boolean externalMemoryAvailable() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Free bytes available to the app on primary external storage, computed as blocks times block
     * size: 1,000 blocks of 4,096 bytes give 4,096,000. Returns -1 when the storage is not
     * mounted.
     */
    public static long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File file_path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(file_path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return availableBlocks * blockSize;
        } else {
            return -1;
        }
    }

    /**
     * Unmounted storage reports -1, which is below the threshold, so it also counts as low.
     */
    public static boolean checkLowMemory() {
        long freeSpace = Utils.getAvailableExternalMemorySize();
        if (freeSpace < MIN_MEMORY_SIZE) {
            return true;
        }
        return false;
    }

    public static boolean isReminderEnabled(Context context) {
        return ReminderAgent.isAvailable(context);
    }

    /**
     * Half-open range: U+0DFF itself is excluded, unlike the inclusive upper bound in isKhmerChar.
     */
    public static boolean isIndianChar(char ch) {
        return (ch >= '\u0900' && ch < '\u0DFF');
    }

    public static boolean isKhmerChar(char ch) {
        return (ch >= '\u1780' && ch <= '\u17F9');
    }

    public static boolean containNotSupportedFormat(ArrayList<Uri> uriList) {
        boolean mNotSupported = false;
        // Restricting vCalendar, vTodo, vCard
        String re = ".*\\.(vts|vcs|vcf|VTS|VCS|VCF)";

        for (Uri uri : uriList) {
            if (uri != null && "file".equals(uri.getScheme())) {
                // String.matches needs the whole text to match; the leading .* takes everything
                // before the final extension.
                if (Uri.encode(uri.toString()).matches(re)) {
                    mNotSupported = true;
                    break;
                }
            }
        }
        return mNotSupported;
    }
    
    public static boolean isFromDeleteMemo() {
        return isFromDeleteMemo;
    }

    public static void SetIsFromDeleteMemo (boolean value) {
        isFromDeleteMemo = value ;
    }
    /**
     * Every state other than DISABLED and DISABLED_USER counts as enabled. An unknown package
     * makes getApplicationEnabledSetting throw IllegalArgumentException, which gives false.
     */
    public static boolean isEnabledPkg(Context context, String packageName) {

        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                int enable = pm.getApplicationEnabledSetting(packageName);
                if (PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER != enable
                        && PackageManager.COMPONENT_ENABLED_STATE_DISABLED != enable) {
                    Logger.d(TAG, packageName + " is enabled");
                    return true;
                } else {
                    Logger.d(TAG, packageName + " is disabled");
                    return false;
                }
            } else {
                return false;
            }
        } catch (IllegalArgumentException e) {
            Logger.d(TAG, packageName + " is not installed");
            return false;
        }
    }

    /**
     * Only checks that the package is installed and visible to the current user; the enabled state
     * is not read.
     */
    public static boolean isAFWEnabledPkg(Context context, String packageName) {

        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * This and the three checks below probe one fixed package name each. A NameNotFoundException
     * is logged and gives false.
     */
    public static boolean isMobilePrintAppAvailable(Context context) {
        boolean rtnVal = false;

        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                pm.getPackageInfo("com.sec.android.app.mobileprint", PackageManager.GET_META_DATA);
                rtnVal = true;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e(TAG, "isMobilePrintAppAvailable", e);
            }
        }
        return rtnVal;
    }

    public static boolean isSConnectPrintAppAvailable(Context context) {
        boolean rtnVal = false;

        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                pm.getPackageInfo("com.sec.android.app.mobileprint.SCONNECT_PRINT", PackageManager.GET_META_DATA);
                rtnVal = true;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e(TAG, "isSConnectPrintAppAvailable", e);
            }
        }
        return rtnVal;
    }

    public static boolean isDirectShareAppAvailable(Context context) {
        boolean rtnVal = false;

        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                pm.getPackageInfo("com.sec.android.directshare", PackageManager.GET_META_DATA);
                rtnVal = true;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e(TAG, "DirectSharePopUp", e);
            }
        }
        return rtnVal;
    }

    public static boolean isAndroidBeamPopUpAvailable(Context context) {
        boolean rtnVal = false;

        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                pm.getPackageInfo("com.android.nfc.AndroidBeamPopUp", PackageManager.GET_META_DATA);
                rtnVal = true;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e(TAG, "AndroidBeamPopUp", e);
            }
        }
        return rtnVal;
    }

    /**
     * Captured once at class load from the application's display metrics.
     */
    private static final float density = MemoApp.getInstance().getResources().getDisplayMetrics().density;

    /** Convert the dps to pixels, based on density scale */
    public static int dp2Pixels(float dip) {
        // Truncates toward zero: 10 dp at density 2.75 gives 27.5, returned as 27.
        return (int) (density * dip);
    }

    /**
     * Sends a feature-usage record as a broadcast to a single fixed package. It fires only when
     * the survey floating feature was enabled at class load, and the record carries the app id,
     * feature, extra and value.
     */
    public static void insertLog(String feature, String extra, long value) {
        if (ENABLE_LOGGING_MODE) {
            final String APPIDKEY = "app_id";
            final String FEATUREKEY = "feature";
            final String EXTRAKEY = "extra";
            final String VALUEKEY = "value";
            ContentValues cv = new ContentValues();
            cv.put(APPIDKEY, Utils.MEMO_APP_ID);
            cv.put(FEATUREKEY, feature);
            cv.put(EXTRAKEY, extra);
            cv.put(VALUEKEY, value);

            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction("com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY");
            broadcastIntent.putExtra("data", cv);
            broadcastIntent.setPackage("com.samsung.android.providers.context");
            Utils.getAppContext().sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Current width of the default display in pixels; it follows rotation.
     */
    public static int getScreenWidth() {
        Point mTempPoint = new Point();
        Context context = MemoApp.getInstance();
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        display.getSize(mTempPoint);
        return mTempPoint.x;
    }

    /**
     * Queries the policy provider with the policy name as selection and "true" as its argument,
     * then reads that column from the first row. Only the exact text "false" counts as restricted,
     * and a missing cursor gives false.
     */
    public static boolean isAudioRestricted(Context mContext) {
        Cursor cr = null;
        Boolean isAudioRestriced = false;
        Uri uri = Uri.parse("content://com.sec.knox.provider/RestrictionPolicy1");
        try {
            cr = mContext.getContentResolver().query(uri, null, "isAudioRecordAllowed",
                    new String[] { "true" }, null);
            if (cr != null) {
                cr.moveToFirst();
                // toString() on the String from getString changes nothing; the text is compared as
                // read.
                String data = cr.getString(cr.getColumnIndex("isAudioRecordAllowed")).toString();
                if (data.equals("false")) {
                    isAudioRestriced = true;
                }
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return isAudioRestriced;
    }

    /**
     * Same query and read as isAudioRestricted, for the clipboard policy column.
     */
    public static boolean isClipboardRestricted(Context mContext) {
        Cursor cr = null;
        Boolean isClipRestriced = false;
        Uri uri = Uri.parse("content://com.sec.knox.provider/RestrictionPolicy1");
        try {
            cr = mContext.getContentResolver().query(uri, null, "isClipboardAllowed",
                    new String[] { "true" }, null);
            if (cr != null) {
                cr.moveToFirst();
                String data = cr.getString(cr.getColumnIndex("isClipboardAllowed")).toString();
                if (data.equals("false")) {
                    isClipRestriced = true;
                }
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return isClipRestriced;
    }

    /**
     * String.format uses the default locale, so in locales with their own digits the number comes
     * out in those digits.
     */
    public static String toDigitString(int num) {
        Object[] mArgs = {
            num
        };
        return "" + String.format("%d", mArgs);
    }

    /**
     * Trims a high surrogate left at the end and a low surrogate left at the start, as happens
     * when a string is cut inside a surrogate pair. A string of only one high surrogate becomes
     * "". Broken pairs in the middle stay as they are.
     */
    public static String removeBrokenEmojiChar(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        int length = string.length();
        char ch = string.charAt(length - 1);
        if (Character.isHighSurrogate(ch)) {
            string = string.substring(0, length - 1);
        }
        if (TextUtils.isEmpty(string)) {
            return "";
        } else if (Character.isLowSurrogate(string.charAt(0))) {
            string = string.substring(1);
        }
        return string;
    }

    /**
     * The intent carries no path or data, only the action.
     */
    public static void sendMediaScanEvent(Context c) {
        c.sendBroadcast( new Intent(MTP_SCAN_ACTION) );
    }

    /**
     * Looks up the media store row whose DATA column equals the file's absolute path and returns
     * its content URI. When there is no row and the file exists, it inserts one and returns the
     * new URI. It returns null for a missing file, a null argument, or a SQL or security error.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        Uri uri = null;
        if (imageFile == null || context == null) {
            return uri;
        }
        Cursor c = null;
        try {
            String filePath = imageFile.getAbsolutePath();
            c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                        MediaStore.Images.ImageColumns._ID
                    },
                    MediaStore.Images.ImageColumns.DATA + "=? ",
                    new String[] {
                        filePath
                    }, null);
            if (c != null && c.moveToFirst()) {
                int id = c.getInt(c
                        .getColumnIndex(MediaStore.Images.ImageColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/images/media");
                return Uri.withAppendedPath(baseUri, "" + id);
            } else {
                // A new row sets only the DATA path; the media store fills in the rest.
                if (imageFile.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.ImageColumns.DATA, filePath);
                    return context.getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            values);
                } else {
                    return null;
                }
            }
        } catch (SQLException sqle) {
            Logger.e(TAG, "getImageContentUri()", sqle);
        } catch (SecurityException se) {
            Logger.e(TAG, " getImageContentUri : ", se);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return uri;
    }

    /**
     * Deletes the files directly inside cache/MemoDrawing. The folder itself stays, and a
     * subfolder is removed only if it is already empty, since File.delete refuses non-empty
     * folders.
     */
    public static void deleteTempDrawingFile(Context mContext) {
        File cacheDir = mContext.getCacheDir();
        if (cacheDir != null) {
            File storageDir = new File(cacheDir.getAbsolutePath() + File.separator + "MemoDrawing");
            if (storageDir != null && storageDir.exists()) {
                String list[] = storageDir.list();
                if (list != null) {
                    for (String fileName : list) {
                        File tempFile = new File(storageDir, fileName);
                        if (tempFile != null && tempFile.exists()) {
                            tempFile.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a File in cache/MemoDrawing named "JPEG_" plus a yyyyMMdd_HHmmss timestamp plus "_",
     * with no extension, and does not create the file. Two calls within the same second return the
     * same name. It returns null when there is no cache folder.
     */
    public static File createUserDrawingImageFile(Context mContext) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File cacheDir = mContext.getCacheDir();
        if (cacheDir == null) {
            return null;
        } else {
            File storageDir = new File(cacheDir.getAbsolutePath() + File.separator + "MemoDrawing");
                // mkdir creates only this last level, which is enough because the cache folder
                // itself already exists at this point.
                if (!storageDir.exists()) {
                    storageDir.mkdir();
                }
            File mediaFile =  new File(storageDir, imageFileName);
            return mediaFile;
        }
    }

    /**
     * Same name pattern with ".jpg" appended, placed in the public DCIM/Camera folder. The file is
     * not created here.
     */
    public static File createUserImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM + "/Camera/");
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }
        File image = new File(storageDir, imageFileName + ".jpg");
        return image;
    }

    /**
     * Decides by text only. It is true when the URI path contains the folder name MemoDrawing or
     * the prefix MemoDraw_, or when the display name contains MemoDraw_.
     */
    public static boolean isDrawingFile(Uri uri, String diplayName){
        boolean isDrawingFile = false;
        String path = null;
        if (uri == null) {
            return false;
        }
        path = uri.getPath();
        String drawingFilePathKeyword = "MemoDrawing";
        String drawingFileNameKeyword = "MemoDraw_";
        if (path != null && (path.contains(drawingFilePathKeyword) || path.contains(drawingFileNameKeyword))) {
            isDrawingFile = true;
        }
        if ((diplayName != null) && (diplayName.contains(drawingFileNameKeyword))) {
            isDrawingFile = true;
        }
        return isDrawingFile;
    }

    /**
     * Intent actions and extra keys shared with the memo widget.
     */
    public interface MemoWidget {
        public static final String EXTRA_KEY_FROM_WIDGET = "from_widget";
        public static final String EXTRA_KEY_FROM_WIDGET_ID = "appWidgetId";
        public static final String ACTION_UPDATE_ALL_WIDGET = "com.samsung.android.widget.memo.UPDATE_ALL_WIDGET";
        public static final String ACTION_APPWIDGET_UPDATE = "com.samsung.android.widget.memo.UPDATE_SELECTED_WIDGET";
        public static final String EXTRA_ITEM = "com.samsung.android.widget.EXTRA_ITEM";
    }

    /**
     * Reads a boolean resource, so the value can differ between resource configurations such as
     * screen sizes.
     */
    public static boolean getEnableSplitMode() {
        boolean isSplitViewEnabled = getAppContext().getResources().getBoolean(R.bool.splitview_enabled);
        return isSplitViewEnabled;
    }

    /**
     * Shared by the three highlight methods. mCurrentColorSpan holds the last span set and is
     * removed at the start of the next detail or list highlight. queryStart and queryEnd are
     * reused lists of match starts and ends, cleared on each call.
     */
    private static ForegroundColorSpan mCurrentColorSpan = null;
    private static ArrayList<Integer> queryStart = null;
    private static ArrayList<Integer> queryEnd = null;

    /**
     * Highlights only the first case-insensitive match in the view's text and returns true when
     * one was found and the search is non-empty. A null search or no match returns false and
     * leaves the view untouched.
     */
    public static boolean highlightText(String searchString, TextView tView) {
        String label = tView.getText().toString();
        if (searchString == null) {
            return false;
        }
        int startPos, endPos;
        // Both strings are lower-cased so matching ignores case, and the positions found in the
        // lower-cased copy are used as span positions in the original text.
        String lowerString = label.toLowerCase();
        String queryString = searchString.toLowerCase();

        startPos = lowerString.indexOf(queryString);
        // The end uses the original search length; for the empty string, indexOf gives 0 and the
        // span is empty.
        endPos = startPos + searchString.length();

        if (startPos < 0) {
            return false;
        } else {
            Spannable sp = new SpannableStringBuilder(tView.getText());
            int highlightColor = getAppContext().getResources().getColor(R.color.search_highlight_color);
            boolean isIndianTextPresent = false;
            char[] char1 = label.toCharArray();
            char[] charNew = new char[char1.length];

            int newSize = 0;
            // Copies the label without any char of code 8204 into charNew and records whether any
            // char falls in the ranges of isIndianChar or isKhmerChar.
            for (int i : char1) {
                if (i != 8204) {
                    charNew[newSize] = (char) i;
                    if (isIndianChar(charNew[newSize]) || isKhmerChar(charNew[newSize])) {
                        isIndianTextPresent = true;
                    }
                    newSize++;
                }
            }

            // prefixForIndian is left null, so this path reaches the same single span from
            // startPos to endPos as the plain branch.
            if (isIndianTextPresent) {
                String newTopLabel = new String(Arrays.copyOfRange(charNew, 0, newSize));
                // For Indic or Khmer text the platform would work out the visible prefix to
                // highlight; stock Android has none, so the raw match length is used.
                char[] prefixForIndian = null;
                if (null != prefixForIndian) {
                    SpannableStringBuilder spanString = new SpannableStringBuilder(newTopLabel);
                    String prefixIndianString = new String(Arrays.copyOfRange(prefixForIndian, 0, prefixForIndian.length));
                    int startpoint = newTopLabel.indexOf(prefixIndianString);
                    if (prefixForIndian.length == 0 || startpoint == -1) {
                        //Do nothing
                    } else {
                        int endpoint = startpoint + prefixForIndian.length;
                        spanString.setSpan(new ForegroundColorSpan(highlightColor), startpoint, endpoint, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    tView.setText(spanString);
                } else {
                    if (null != prefixForIndian) {
                        endPos = startPos + prefixForIndian.length;
                    }
                    sp.setSpan(new ForegroundColorSpan(highlightColor), startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tView.setText(sp);
                }
            } else {
                sp.setSpan(new ForegroundColorSpan(highlightColor), startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tView.setText(sp);
            }
            // Example: label "Shopping list" with search "LIST" matches at 9, gets a span from 9
            // to 13, and returns true. An empty search returns false because the start equals the
            // end.
            return (startPos != endPos);
        }
    }

    /**
     * Highlights every case-insensitive match directly in the view's editable text. The view must
     * hold an Editable, as an EditText does; otherwise getEditableText is null and no span is set.
     * It first removes the span stored by the previous call.
     */
    public static boolean highlightTextForDetail(String searchString, TextView tView) {
        String label = tView.getText().toString();

        if (searchString == null || TextUtils.isEmpty(label)) {
            return false;
        }

        if (searchString == null)
            return false;

        if (null != queryStart) {
             queryStart.clear();
        }

        if (null != queryEnd) {
            queryEnd.clear();
        }

        String lowerString = label.toLowerCase();
        String queryString = searchString.toLowerCase();

        if (queryStart == null) {
            queryStart = new ArrayList<Integer>();
        }
        if (queryEnd == null) {
            queryEnd = new ArrayList<Integer>();
        }
        // The first indexOf result is always stored, even -1. That -1 is what makes the painting
        // loops return false when nothing matches.
        int index = lowerString.indexOf(queryString);
        queryStart.add(index);

        while (index >= 0 && !"".equals(queryString)) {
            // Searching again from index + 1 also finds overlapping matches: "aaa" searched for
            // "aa" gives starts 0 and 1. An empty query stops after the first entry.
            index = lowerString.indexOf(queryString, index + 1);
            if (index >= 0)
                queryStart.add(index);
        }

        int sIndex = 0 , sEnd = 0;
        for (int i : queryStart) {
            sIndex = i;
            // Each end is start plus the search length, so a start of 4 with "cat" gives 7, and
            // the two lists stay aligned by index.
            sEnd = sIndex + searchString.length();
            if (sEnd >= 0)
                queryEnd.add(sEnd);
        }

        // Only the last span painted by this method is kept in mCurrentColorSpan, so only that one
        // span is removed here.
        Spannable sp = (Spannable) tView.getEditableText();
        if (sp != null && mCurrentColorSpan != null) {
            sp.removeSpan(mCurrentColorSpan);
        }

        int highlightColor = getAppContext().getResources().getColor(R.color.search_highlight_color);
        boolean isIndianTextPresent = false;
        char[] char1 = label.toCharArray();
        char[] charNew = new char[char1.length];

        int newSize = 0;
        for (int i : char1) {
            if (i != 8204) {
                charNew[newSize] = (char) i;
                if (isIndianChar(charNew[newSize]) || isKhmerChar(charNew[newSize])) {
                    isIndianTextPresent = true;
                }
                newSize++;
            }
        }
        // A -1 start can only be the first entry, so a search with no match returns false before
        // any span is set.
        if (!isIndianTextPresent) {
            for (int i = 0; i < queryStart.size(); i++) {
                int startIndex = queryStart.get(i);
                int endIndex = queryEnd.get(i);
                if (startIndex < 0 || endIndex < 0) {
                    return false;
                } else {
                    mCurrentColorSpan = new ForegroundColorSpan(highlightColor);
                    if (sp != null) {
                        sp.setSpan(mCurrentColorSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        } else {
                // prefixForIndian is null here, so this path paints every match like the plain
                // branch but does not update mCurrentColorSpan.
                String newTopLabel = new String(Arrays.copyOfRange(charNew, 0, newSize));
                char[] prefixForIndian = null;
                if (null == prefixForIndian) {
                    if (null != prefixForIndian) {
                        for (int indices : queryStart) {
                            sEnd = indices + prefixForIndian.length;
                            queryEnd.add(sEnd);
                        }
                    }
                    for (int i = 0; i < queryStart.size(); i++) {
                        int startIndex = queryStart.get(i);
                        int endIndex = queryEnd.get(i);
                        if (startIndex < 0 || endIndex < 0) {
                            return false;
                        } else {
                            if (sp != null) {
                                sp.setSpan(new ForegroundColorSpan(highlightColor), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                } else {
                    SpannableStringBuilder spanString = new SpannableStringBuilder(newTopLabel);
                    String prefixIndianString = new String(Arrays.copyOfRange(prefixForIndian, 0, prefixForIndian.length));
                    int startpoint = newTopLabel.indexOf(prefixIndianString);
                    if (prefixForIndian.length == 0 || startpoint == -1) {
                        //Do nothing
                    } else {
                        int endpoint = startpoint + prefixForIndian.length;
                        spanString.setSpan(new ForegroundColorSpan(highlightColor), startpoint, endpoint, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
        }
        // The two fields are different list objects, so every call that gets this far returns
        // true.
        return (queryStart != queryEnd);
    }

    /**
     * Works like highlightTextForDetail, but on a copy of the text that is written back with
     * setText, so plain TextViews in list rows work too. An empty search or an empty label returns
     * false at once.
     */
    public static boolean highlightTextForList(String searchString, TextView tView) {
        String label = tView.getText().toString();

        if (TextUtils.isEmpty(searchString) || TextUtils.isEmpty(label)) {
            return false;
        }

        if (searchString == null)
            return false;

        if (null != queryStart) {
             queryStart.clear();
        }

        if (null != queryEnd) {
            queryEnd.clear();
        }

        String lowerString = label.toLowerCase();
        String queryString = searchString.toLowerCase();

        int highlightColor = getAppContext().getResources().getColor(R.color.search_highlight_color);
        boolean isIndianTextPresent = false;

        char[] char1 = label.toCharArray();
        char[] charNew = new char[char1.length];
        int newSize = 0;

        for (int i : char1) {
            if (i != 8204) {
                charNew[newSize] = (char) i;
                if (isIndianChar(charNew[newSize]) || isKhmerChar(charNew[newSize])) {
                    isIndianTextPresent = true;
                }
                newSize++;
            }
        }

        // With Indic or Khmer text present, leading and trailing spaces are trimmed from the
        // search before matching.
        if (isIndianTextPresent && searchString != null) {
            searchString = searchString.trim();
            queryString = searchString.toLowerCase();
        }

        if (queryStart == null) {
            queryStart = new ArrayList<Integer>();
        }
        if (queryEnd == null) {
            queryEnd = new ArrayList<Integer>();
        }
        int index = lowerString.indexOf(queryString);
        queryStart.add(index);
        while (index >= 0 && !"".equals(queryString)) {
            index = lowerString.indexOf(queryString, index + 1);
            if (index >= 0)
                queryStart.add(index);
        }
        int sIndex = 0 , sEnd = 0;
        for (int i : queryStart) {
            sIndex = i;
            // In the Indic case searchString is the trimmed one, so the ends follow the trimmed
            // length.
            sEnd = sIndex + searchString.length();
            if (sEnd >= 0)
                queryEnd.add(sEnd);
        }

        // The builder copies the current text with its spans, so the stored span is removed only
        // if the view's text still carries it.
        Spannable sp = new SpannableStringBuilder(tView.getText());
        if (null != mCurrentColorSpan) {
            sp.removeSpan(mCurrentColorSpan);
        }
        if (!isIndianTextPresent) {
            for (int i = 0; i < queryStart.size(); i++) {
                int startIndex = queryStart.get(i);
                int endIndex = queryEnd.get(i);
                if (startIndex < 0 || endIndex < 0) {
                    return false;
                } else {
                    mCurrentColorSpan = new ForegroundColorSpan(highlightColor);
                    sp.setSpan(mCurrentColorSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // The view gets the new spans only through this setText; the copy is not linked to the
            // view.
            tView.setText(sp);
        } else {
            String newTopLabel = new String(Arrays.copyOfRange(charNew, 0, newSize));
            char[] prefixForIndian = null;
            if (null == prefixForIndian) {
                if (null != prefixForIndian) {
                    for (int indices : queryStart) {
                        sEnd = indices + prefixForIndian.length;
                        queryEnd.add(sEnd);
                    }
                }
                for (int i = 0; i < queryStart.size(); i++) {
                    int startIndex = queryStart.get(i);
                    int endIndex = queryEnd.get(i);
                    if (startIndex < 0 || endIndex < 0) {
                        return false;
                    } else {
                        sp.setSpan(new ForegroundColorSpan(highlightColor), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                tView.setText(sp);
            } else {
                SpannableStringBuilder spanString = new SpannableStringBuilder(newTopLabel);
                String prefixIndianString = new String(Arrays.copyOfRange(prefixForIndian, 0, prefixForIndian.length));
                int startpoint = newTopLabel.indexOf(prefixIndianString);
                if (prefixForIndian.length == 0 || startpoint == -1) {
                    //Do nothing
                } else {
                    int endpoint = startpoint + prefixForIndian.length;
                    spanString.setSpan(new ForegroundColorSpan(highlightColor), startpoint, endpoint, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tView.setText(spanString);
            }
        }
        // As in highlightTextForDetail, reaching this line always returns true.
        return (queryStart != queryEnd);
    }

    /**
     * Reports whether the device declares the pen system feature checked below. A null context
     * gives false.
     */
    public static boolean isSupportSpen(Context context) {
        boolean result = false;
        if(context != null){
            PackageManager pm = context.getPackageManager();
            if ((pm != null) && pm.hasSystemFeature("com.sec.feature.spen_usp")){
                Logger.e(TAG, " isSupportSpen true");
                result = true;
            } else{
                Logger.e(TAG, " isSupportSpen false");
            }
        } else {
            Logger.d(TAG, " isSupportSpen false - context null");
        }
        return result;
    }

    /**
     * True only when Features.isNovelInProduction is on, the key event's device id is -1
     * (KeyCharacterMap.VIRTUAL_KEYBOARD), and the event carries FLAG_FROM_SYSTEM.
     */
    public static boolean isVirtualKeyboard(KeyEvent event) {
        if (Features.isNovelInProduction() &&
            (event.getDeviceId() == -1) &&
             (event.getFlags() & KeyEvent.FLAG_FROM_SYSTEM) == KeyEvent.FLAG_FROM_SYSTEM) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets the file and writes it into an .snb file.
     * @param context
     * @param data the file uri
     * @param path the path to the .snb file
     */

    public static void writeFileFromURI(Context context, Uri data, String path) {
        // Opens the content for reading and passes the stream to writeFile, which closes it. A URI
        // that cannot be opened is logged and nothing is written.
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(data);
            writeFile(inputStream, path);
        } catch (FileNotFoundException e) {
            Logger.e(TAG, "Error occurred during reading data from uri.", e);
        }
    }


    /**
     * Creates the missing folders, then copies the stream in 1 KB chunks. Errors are only logged
     * and not reported to the caller, and both streams are closed in the finally block.
     */
    private static void writeFile(InputStream inputStream, String path) {
        OutputStream out = null;

        try {
            createSnbDir(path);
            out = new FileOutputStream (path);
            int len = 0;
            byte[] buffer = new byte[1024];

            // The loop ends when read returns -1 at end of stream; read only returns 0 for an
            // empty buffer, which this 1,024-byte buffer never is.
            while ((len = inputStream.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            Logger.e(TAG, "An error occurred during writing to a file.", e);
        } catch (IllegalStateException e) {
            Logger.e(TAG, "An error occurred during creating the folder.", e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Logger.e(TAG, "An error occurred during closing a stream.", e);
            }
        }
    }

    /**
     * A path ending in '/' is treated as a folder and created along with its parents. Otherwise
     * only the parent folder is created, and failure throws IllegalStateException, which writeFile
     * logs.
     */
    private static void createSnbDir(String path) {
             File targetFile = new File(path);

            if(!targetFile.exists()){
                if (path.substring(path.length()-1, path.length()).equals("/")) {
                        targetFile.mkdirs();
                } else {
                    File parent = targetFile.getParentFile();

                    if (parent == null || (!parent.exists() && !parent.mkdirs())) {
                        throw new IllegalStateException("Couldn't create dir: " + parent);
                    }
                }
            }
    }

    /**
     * This method deletes a file or a folder. It works both on Internal storage and External storage
     * @param file the file or folder
     */
    public static void deleteFileItem(File file) {
        // Depth-first: children go before their folder, because File.delete fails on a non-empty
        // folder. Failures are ignored, and null does nothing.
        if (file != null) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteFileItem(child);
                    }
                }
            }
            file.delete();
        }
    }

    /**
     * This method copies a file or a folder. It works both on Internal storage and External storage
     * @param sourceLocation source file location
     * @param targetLocation target file location
     * @return error code(0 - OK, -1 - error occurrer, -4 - ERROR_CODE_NO_FREE_SPACE) if error occurrer, or error with copying.
     */
    public static int copyFileItem(File sourceLocation, File targetLocation) {
        // Recursive copy that returns 0, -1 or -4. A missing source counts as success with nothing
        // copied.
        int res = 0;
        if (!sourceLocation.exists()) {
           return res;
        }

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                Logger.e(TAG, "Error occurred during creating folders in " + targetLocation.getAbsolutePath());
                return -1;
            }

            String[] children = sourceLocation.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                // Every child is still tried after a failure, and the last non-zero child code
                // becomes the result.
                int childRes = copyFileItem(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
                if (childRes != 0) {
                    res = childRes;
                }
                }
            }
        } else {

            // Creates the parent folders of the target file first; failing that returns -1 before
            // any stream is opened.
            File directory = targetLocation.getParentFile();
            if (directory != null && !directory.exists() && !directory.mkdirs()) {
                Logger.e(TAG, "Error occurred during creating folders in " + directory.getAbsolutePath());
                return -1;
            }

            InputStream in = null;
            OutputStream out = null;

            try {
                in = new FileInputStream(sourceLocation);
                out = new FileOutputStream(targetLocation);

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                // Closing inside the try means a failed close also counts as a copy error. The
                // finally block closes the streams again, which does nothing on streams already
                // closed.
                in.close();
                out.close();
            } catch (IOException e) {
                Logger.e(TAG, "Error occurred during copying the file.", e);
                res = -1;
                // The disk-full case is recognised only by the text "ENOSPC" in the exception
                // message, and then the result is -4.
                if (e.getMessage().contains("ENOSPC")) {
                    res = -4;// no free space
                }
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    Logger.e(TAG, "Error occurred during closing the streams.", e);
                }
            }
        }
        return res;
    }

    /**
     * Adds '/' only when the folder path lacks one, so ("/a", "b") and ("/a/", "b") both give
     * "/a/b".
     */
    public static String concat(String folderPath, String fileName) {
        String path = folderPath;
        if(path.endsWith("/")) {
            path += fileName;
        }else {
            path += "/" + fileName;
        }
        return path;
    }

    /**
     * True only when neither the memo query nor the category query returns rows. A missing cursor,
     * or a SQLiteException before a count, leaves that table counted as empty.
     */
    public static boolean isDBEmpty(Context context) {
        boolean resMemo = true;
        boolean resCategory = true;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MemoContract.BASE_URI_MEMO, null, null, null, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    resMemo = false;
                }
                // Closed here because c is reused for the category query; the finally block closes
                // only the cursor still held.
                c.close();
            }

            c = context.getContentResolver().query(MemoContract.BASE_URI_CATEGORY, null, null, null, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    resCategory = false;
                }
            }
        } catch (SQLiteException e) {
            Logger.e(TAG, "Exception occurred in isDBEmpty.", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return (resMemo && resCategory);
    }

    /**
     * Keeps everything up to and including the last '/', so "/a/b/c.snb" gives "/a/b/". A path
     * without '/' gives "".
     */
    public static String getFolderPath(String snbPath) {
        String folderPath = snbPath.substring(0, snbPath.lastIndexOf("/") + 1);
        return folderPath;
    }

    /**
     * Removes only the last extension, so "c.tar.gz" gives "c.tar". A name without a dot gives
     * "tmp".
     */
    public static String getFileName(String fileName) {
        String title;
        int finishIndex = fileName.lastIndexOf(".");
        if (finishIndex >= 0) {
            title = fileName.substring(0, finishIndex);
        } else {
            title = "tmp";
        }
        return title;
    }

    /**
     * "/a/b/c.snb" gives "c". When the path lacks a slash or its file name a dot, the result is "tmp".
     */
    public static String getTitle(String filePath) {
        // A dot that only appears before the last slash, as in "/a.b/c", counts as missing and
        // also gives "tmp".
        int startIndex = filePath.lastIndexOf("/");
        int finishIndex = filePath.lastIndexOf(".");
        String title;
        if (startIndex >= 0 && finishIndex > startIndex) {
            title = filePath.substring(startIndex + 1, finishIndex);
        } else {
            title = "tmp";
        }
        return title;
    }

    /**
     * "/a/b/c.snb" gives "c.snb". A bare name without a slash gives "tmp", and a path ending in
     * '/' gives "".
     */
    public static String getTitleWithExt(String filePath) {
        int startIndex = filePath.lastIndexOf("/");
        String name;
        if (startIndex >= 0) {
            name = filePath.substring(startIndex + 1);
        } else {
            name = "tmp";
        }
        return name;
    }

    /**
     * Returns the display name of the content at the given uri.
     * @param resolver the content resolver
     * @param uri the file uri
     */
    public static String getContentName(ContentResolver resolver, Uri uri){
        // Returns null when the provider gives no row or has no display-name column. Only
        // SQLiteException is caught.
        Cursor cursor = null;
        String res = null;
        try {
            cursor = resolver.query(uri, new String[] { MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null);
            if(cursor != null && cursor.moveToFirst()){
                int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                     res = cursor.getString(nameIndex);
                }
            }
        } catch (SQLiteException e) {
            Logger.e(TAG, "Exception occurred in getContentName.");
        } finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Checks if the snb file is encrypted or not.
     * @param path the file path
     */
    public static boolean isEncrypted(String path) {
        // A file that zip4j cannot open or read is reported as not encrypted.
        boolean result = false;
        try {
            ZipFile zipFile = new ZipFile(new File(path));
            result = zipFile.isEncrypted();
        } catch (ZipException e) {
            Logger.e(TAG, "Exception occurred during ZipFile access.", e);
        }
        return result;
    }

    /**
     * This method unzips an .snb file.
     * @param src the path of the .snb file
     * @param targetDir a subfolder of the .snb folder
     * @param password
     * @return  0 - if success
     *         -1 - general error (file is locked or corrupted, there is not enough space to extract)
     *         -3 - wrong password error
     *         -4 - no free space error
     */
    public static int unzip(String src, String targetDir, String password) {
        // Every entry path is checked against targetDir before anything is extracted, so nothing
        // is written when any entry would land outside it. An encrypted archive without a password
        // returns -1, not -3.
        int res = 0;
        try {

            ZipFile zipFile = new ZipFile(src);

            if (!entriesStayInside(zipFile, targetDir)) {
                Logger.e(TAG, "Zip entry points outside of the target folder.");
                res = -1;
            } else if(zipFile.isEncrypted()) {
                // A null or empty password never reaches zip4j, so the wrong-password code only
                // comes from a non-empty password.
                if (password != null && !password.isEmpty()) {
                    zipFile.setPassword(password);
                    zipFile.extractAll(targetDir);
                } else {
                    res = -1;
                }
            } else {
                zipFile.extractAll(targetDir);
            }
        } catch(ZipException e) {
           Logger.e(TAG, "Exception during unzip: file is locked, corrupted or there is not enough space to extract.", e);
           res = -1;
           // The code is picked from the exception text: "Wrong Password" gives -3 and "ENOSPC"
           // gives -4. Any other ZipException stays -1.
           if (e.getMessage().contains("Wrong Password")) {
               res = -3; // invalid password
           } else if (e.getMessage().contains("ENOSPC")) {
               res = -4; // no free space
           }
        }
        return res;
    }

    /**
     * Resolves each entry name against the canonical target folder and fails if any result is
     * neither that folder nor inside it. With target /t, the entry "../x" resolves to /x and
     * fails, while "a/b" resolves to /t/a/b and passes. A null header list or null names pass; an
     * IOException counts as failure.
     */
    private static boolean entriesStayInside(ZipFile zipFile, String targetDir) throws ZipException {
        List<?> headers = zipFile.getFileHeaders();
        if (headers == null) {
            return true;
        }
        try {
            String base = new File(targetDir).getCanonicalPath();
            // The trailing separator keeps a sibling such as /t2 from passing as a prefix of /t.
            String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
            for (Object header : headers) {
                String name = ((FileHeader) header).getFileName();
                if (name == null) {
                    continue;
                }
                String entryPath = new File(base, name).getCanonicalPath();
                // getCanonicalPath has already resolved ".." parts and symbolic links, so a plain
                // prefix check is enough here.
                if (!entryPath.equals(base) && !entryPath.startsWith(basePrefix)) {
                    return false;
                }
            }
        } catch (IOException e) {
            Logger.e(TAG, "Exception occurred while resolving zip entry paths.", e);
            return false;
        }
        return true;
    }

    /**
     * Turns each '\n' into "</p><p>" and drops each '\r', so "a\r\nb" gives "a</p><p>b". The
     * result comes back as a StringBuilder for further appending.
     */
    public static StringBuilder handleNewLines(String s) {
        final StringBuilder out = new StringBuilder();
        char c;
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if (c == '\n') out.append("</p><p>");
            else if (c == '\r') out.append("");
            else
                out.append(c);
        }
        return out;
    }

    public static String formatContent(String content) {
        // No-break spaces are turned into plain spaces first, so they also come out as "&nbsp;".
        // For example, "a <b>" gives "a&nbsp;&lt;b&gt;".
        return content.replace('\u00A0', ' ').replace(" ", "&nbsp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Encode the given string for use in an SQLite query.
     * @param s The string to encode.
     * @return The encoded string.
     */
    public static String forSQL(String s) {
        // Doubles each single quote, the escape SQLite uses inside a quoted literal, so "it's"
        // becomes "it''s". Null input throws.
        if (s.contains("'"))
            s = s.replace("'", "''");
        return s;
    }
    /**
     * True when the Wi-Fi, mobile or WiMAX network info reports a connection, or the active
     * network does.
     */
    public static boolean isNetworkReachable(Context context) {
        boolean isReachable = false;

        // Connectivity manager
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Wifi network info
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Mobile network info
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // WiMAX network info
        NetworkInfo wimax = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

        // Data network info
        NetworkInfo dataNetwork = connMgr.getActiveNetworkInfo();

        boolean wifiConnected = false, mobileConnected = false, wimaxConnected = false, dataNetworkConnected = false;

        // A network type the device lacks gives null info, which counts as not connected.
        if (wifi != null) wifiConnected = wifi.isConnected();
        if (mobile != null) mobileConnected = mobile.isConnected();
        if (wimax != null) wimaxConnected = wimax.isConnected();
        if (dataNetwork != null) dataNetworkConnected = dataNetwork.isConnected();

        // Check network connection state
        if (wifiConnected || mobileConnected || wimaxConnected || dataNetworkConnected) isReachable = true;

        return isReachable;
    }

    /**
     * Parallel lists filled by parseHtmlForLMemo and read by getXmlContent. Entry i is a text
     * piece, its type (1 for a checkbox item, 0 for plain text) and its checked state. Each parse
     * clears the previous result before refilling them.
     */
    private static ArrayList<String> parsedHtmlContent = null;
    private static ArrayList<Integer> parsedHtmlType = null;
    private static ArrayList<Boolean> parsedHtmlCheckedState = null;

    public static String getXmlContent(String content) {
        String result = null;
        // Only the empty string returns early; null still goes on to parseHtmlForLMemo.
        if (null != content && content.isEmpty()) {
            return "";
        }

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        // Must run before the loop below, because the loop reads the shared lists this call fills.
        parseHtmlForLMemo(content);
        try {
            docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();

            Element roottodolists = doc.createElement("todolist");
            doc.appendChild(roottodolists);

            for (int i = 0; i < parsedHtmlContent.size(); i++) {
                Element listItem = doc.createElement("todolist_item");

                Attr listItem_state_attr = doc.createAttribute("todo_item_state");
                // Size checks let a missing state or type entry fall back to "false" or "0"
                // instead of throwing.
                if (null != parsedHtmlCheckedState && parsedHtmlCheckedState.size() > i && parsedHtmlCheckedState.get(i)) {
                    listItem_state_attr.setValue("true");
                } else {
                    listItem_state_attr.setValue("false");
                }
                listItem.setAttributeNode(listItem_state_attr);

                Attr listItem_type_attr = doc.createAttribute("todo_item_type");
                if (null != parsedHtmlType && parsedHtmlType.size() > i && parsedHtmlType.get(i) == 1) {
                    listItem_type_attr.setValue("1");
                } else {
                    listItem_type_attr.setValue("0");
                }
                listItem.setAttributeNode(listItem_type_attr);

                Attr listItem_content_attr = doc.createAttribute("todo_item_content");
                listItem_content_attr.setValue(parsedHtmlContent.get(i));
                listItem.setAttributeNode(listItem_content_attr);

                roottodolists.appendChild(listItem);
            }

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            // The XML declaration is left out by the output property above, and any line breaks in
            // the serialised text are removed, leaving a single line.
            String output = writer.getBuffer().toString().replaceAll("\n|\r", "");
            result = output;

        } catch (ParserConfigurationException e) {
            Logger.e(TAG, "ParserConfigurationException in getXmlContent(). ", e);
        } catch (TransformerConfigurationException e) {
            Logger.e(TAG, "TransformerConfigurationException in getXmlContent(). ", e);
        } catch (TransformerException e) {
            Logger.e(TAG, "TransformerException in getXmlContent(). ", e);
        }

        return result;
    }

    /**
     * Splits memo HTML into plain pieces and checkbox items. Only content that
     * SyncParseUtils.isFromKMemo accepts is split, and only when it holds one of the four box
     * markers and a tab; each item then runs from its "<p>" through the tab and the "</p>" after
     * it. Content that is not split becomes one plain piece. A second pass then strips box
     * characters and tabs from the pieces.
     */
    static void parseHtmlForLMemo(String content) {
        Logger.d(TAG, " parseHtmlForLMemo ");
        // Also decides whether the cleanup pass at the end runs, even when no splitting happens.
        boolean isFromKMemo = SyncParseUtils.isFromKMemo(content, false);
        Logger.d(TAG, " parseHtmlForLMemo isFromKMemo=" + isFromKMemo);
        if (null != parsedHtmlContent) {
            parsedHtmlContent.clear();
        } else {
            parsedHtmlContent = new ArrayList<String>();
        }

        if (null != parsedHtmlType) {
            parsedHtmlType.clear();
        } else {
            parsedHtmlType = new ArrayList<Integer>();
        }

        if (null != parsedHtmlCheckedState) {
            parsedHtmlCheckedState.clear();
        } else {
            parsedHtmlCheckedState = new ArrayList<Boolean>();
        }

        int lastIndex = 0;
        boolean parsingWasDone = false;
        String originalContent = "" + content;
        String checkedTypeData = "<p>\u2B1B";
        String uncheckedTypeData = "<p>\u2B1C";
        String checkedLMemoTypeData = "<p value=\"memo2\" >\u2B1B";
        String uncheckedLMemoTypeData = "<p value=\"memo2\" >\u2B1C";

        if (((isFromKMemo && content != null))) {
            try {
                // Both a marker and a tab are required; without a tab nothing is split.
                if ((content.contains(checkedTypeData) || content.contains(uncheckedTypeData)
                        || content.contains(checkedLMemoTypeData) || content.contains(uncheckedLMemoTypeData))
                        && content.contains("\t")) {
                    parsingWasDone = true;

                    int loopBreakCount = content.length();

                    while (true) {
                        int posOfNextCCB = -2;
                        int posOfNextUCB = -2;
                        int posOfCBFound = -1;
                        if (content.contains("\u2B1B")
                                || content.contains("\u2B1C")) {
                            // Finds the first box directly after a '>' and moves the index onto
                            // the box itself. -2 means no box character remains anywhere, and -1
                            // means none follows a '>'.
                            posOfNextCCB = content
                                    .indexOf(">\u2B1B");
                            posOfNextUCB = content
                                    .indexOf(">\u2B1C");
                            boolean foundCBanomaly = false;

                            if (posOfNextCCB > -1)
                                posOfNextCCB += 1;

                            if (posOfNextUCB > -1)
                                posOfNextUCB += 1;

                            // Picks the earlier of the two boxes: a checked box at 20 and an
                            // unchecked one at 8 picks 8.
                            if (posOfNextCCB < 0) {
                                posOfCBFound = posOfNextUCB;
                            } else if ((posOfNextUCB > -1)) {
                                // two checkboxes found
                                if (posOfNextUCB < posOfNextCCB) {// unchecked in the beginning
                                    posOfCBFound = posOfNextUCB;
                                } else {
                                    posOfCBFound = posOfNextCCB;
                                }
                            } else {
                                posOfCBFound = posOfNextCCB;
                            }

                            // A result below 0 ends the loop, leaving the rest as plain text.
                            if (posOfCBFound > -1) {
                                // adding normal string first
                                if (content.charAt(posOfCBFound - 1) != '>'){
                                    foundCBanomaly = true;
                                    if (content.substring(lastIndex, posOfCBFound).length() > 0) {
                                        // just for safety to avoid exception
                                        parsedHtmlContent.add(content.substring(lastIndex,
                                                posOfCBFound));
                                        parsedHtmlType.add(0);
                                        parsedHtmlCheckedState.add(false);
                                    }
                                } else {
                                    // Cuts three characters before the box, the length of "<p>",
                                    // so the item keeps its opening tag. The text before it
                                    // becomes a plain piece when non-empty.
                                    if (content.substring(lastIndex, posOfCBFound - 3).length() > 0) {
                                        //Just for safety to avoid exception
                                        parsedHtmlContent.add(content.substring(lastIndex, posOfCBFound - 3));
                                        parsedHtmlType.add(0);
                                        parsedHtmlCheckedState.add(false);
                                    }
                                }

                                // The rest now starts at the current item's opening tag.
                                if (!foundCBanomaly)
                                    content = content.substring(posOfCBFound - 3, content.length());
                                else
                                    content = content.substring(posOfCBFound , content.length());
                                int checkedPosNext = -1 , unCheckedPosNext = - 1;
                                int delimiterIndex = content.indexOf("\t") + "</p>".length();
                                if (content.indexOf("\t") <= -1) {
                                    delimiterIndex = content.length();
                                }
                                // scanString skips "<p>" and the current box, four characters in
                                // all, so that box is not found again. A later box before the
                                // delimiter shortens the item.
                                String scanString = content.substring("<p>".length() + 1, content.length());

                                if (scanString.contains(">\u2B1B")) {
                                    checkedPosNext = scanString.indexOf("\u2B1B") + 1;
                                    if (checkedPosNext < delimiterIndex) {
                                        delimiterIndex = scanString.indexOf("\u2B1B") + 1;
                                    }
                                }

                                if (scanString.contains(">\u2B1C")) {
                                    unCheckedPosNext = scanString.indexOf("\u2B1C") + 1;
                                    if (unCheckedPosNext < delimiterIndex) {
                                        delimiterIndex = scanString.indexOf("\u2B1C") + 1;
                                    }
                                }

                                String todoContent;
                                // When no tab remains, the item runs to the end of the content and
                                // the loop stops below.
                                if (delimiterIndex != content.length()) {
                                    todoContent = content.substring(0, delimiterIndex + 1);
                                } else {
                                    todoContent = content.substring(0, delimiterIndex);
                                }

                                parsedHtmlContent.add(todoContent);
                                parsedHtmlType.add(1);

                                if (content.contains("\u2B1B")) {
                                    if (content.contains("\u2B1C")) {
                                        if (content.indexOf("\u2B1B") < content.indexOf("\u2B1C")) {
                                            parsedHtmlCheckedState.add(true);
                                        } else {
                                            parsedHtmlCheckedState.add(false);
                                        }
                                    } else {
                                        parsedHtmlCheckedState.add(true);
                                    }
                                } else if (content.contains("\u2B1C")) {
                                    parsedHtmlCheckedState.add(false);
                                }
                                // The whole rest was consumed, so content becomes null and no
                                // trailing plain piece is added.
                                if (delimiterIndex == content.length()) {
                                    content = null;
                                    break;
                                }
                                // Continues with the text after the item's closing tag.
                                content = content.substring(delimiterIndex + 1, content.length());
                            } else {
                                break;
                            }
                        }

                        if (content != null) {
                            loopBreakCount = content.length();
                        } else {
                            loopBreakCount = -1;
                        }

                        if (loopBreakCount < 0)
                            break;

                        loopBreakCount--;

                        // The loop repeats only while the rest still holds a box; otherwise the
                        // rest becomes the final plain piece below.
                        if (content.length() > 0) {
                            if (content.contains("\u2B1B")
                                    || content.contains("\u2B1C")) {
                                continue;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
            } catch (StringIndexOutOfBoundsException e) {
                // Splitting stops, and the full original text becomes the content added below as a
                // plain piece.
                parsingWasDone = false;
                content = originalContent;
                Logger.e(TAG, "parseHtmlForLMemo exception : " + e);
            }
        }

        // Whatever text remains after the items, or the whole input when nothing was split, is
        // added as one plain piece.
        if ((null != content && content.length() > 0)) {
            parsedHtmlContent.add(content);
            parsedHtmlType.add(0);
            parsedHtmlCheckedState.add(false);
        }

        if (parsingWasDone || isFromKMemo) {
            for (int k = 0; k < parsedHtmlContent.size(); k++) {
                try {

                    String temp = parsedHtmlContent.get(k);
                    int tempLen = temp.length();
                    String tempMatch;
                    for (int j = 0; j < tempLen; j++) {
                        tempMatch = "" + temp.charAt(j);
                        // The tab test uses the piece as it is now, so pieces without a tab keep
                        // their box characters.
                        if ((j-1 >= 0) && tempMatch.contains("\u2B1B") && temp.charAt(j - 1) == '>' &&
                            temp.contains("\t")) {
                            if (j == (tempLen - 1)) {
                                temp = temp.substring(0, j);
                            } else {
                                temp = temp.substring(0, j) + temp.substring(j + 1, tempLen);
                            }
                        } else if ((j-1 >= 0) && tempMatch.contains("\u2B1C") && temp.charAt(j - 1) == '>' &&
                                temp.contains("\t")) {
                            if (j == (tempLen - 1)) {
                                temp = temp.substring(0, j);
                            } else {
                                temp = temp.substring(0, j) + temp.substring(j + 1, tempLen);
                            }
                        }
                        // Refreshed after each deletion so the loop bound follows the shorter
                        // string.
                        tempLen = temp.length();
                    }
                    // Tabs go last, after the box scan, because that scan depends on the tab still
                    // being present.
                    if (temp.contains("\t")) {
                        temp = temp.replaceAll("\t", "");
                    }
                    parsedHtmlContent.set(k, temp);
                } catch (StringIndexOutOfBoundsException e) {
                    Logger.e(TAG, "parseHtmlForLMemo exception : " + e);
                }
            }
        }
    }

    /**
     * Reads a system feature flag; a null context gives false.
     */
    public static boolean isHoveringUI(Context context) {
        if(context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature("com.sec.feature.hovering_ui");
    }

    /**
     * All-day when the parsed time contains "00:00" and the visible link text has no colon. Text
     * "Friday" with a time containing "00:00" gives true, while "Friday 00:00" gives false because
     * of its colon.
     */
    public static boolean isAllday(String text, String time) {
       return (time.contains("00:00") && (!text.contains(":"))) ?
                true:false;
    }

    /**
     * Results of getEnterprisePolicyEnabled; EDM_NULL also means the provider returned no cursor.
     */
    public static final int EDM_NULL = -1;
    public static final int EDM_FALSE = 0;
    public static final int EDM_TRUE = 1;

    /**
     * Uses projectionArgs both as the selection and as the column to read, as isAudioRestricted
     * does. Exactly "true" in the first row gives EDM_TRUE and any other text gives EDM_FALSE. An
     * exception while reading leaves EDM_NULL.
     */
    public static int getEnterprisePolicyEnabled(Context context, String edmUri, String projectionArgs, String[] selectionArgs) {
        int ret = EDM_NULL;
        Uri uri = Uri.parse(edmUri);
        Cursor cr = context.getContentResolver().query(uri, null, projectionArgs, selectionArgs, null);
        if (cr != null) {
            try {
                cr.moveToFirst();
                if (cr.getString(cr.getColumnIndex(projectionArgs)).equals("true")) {
                    ret = EDM_TRUE;
                } else {
                    ret = EDM_FALSE;
                }
            } catch (Exception e) {
                // Do nothing.
            } finally {
                cr.close();
            }
        }
        return ret;
    }

    /**
     * Caps the effective font scale at 1.2. When the current scale is above that, the pixel size
     * is divided by the scale and multiplied by 1.2, so 30 px at scale 1.5 becomes 30 / 1.5 * 1.2
     * = 24 px. At or below 1.2 the view, like a null view, is left unchanged.
     */
    public static void setLargeTextSize(Context context, TextView view, float textSize) {
        if (view == null) {
            return;
        }

        final float MAX_FONT_SCALE = 1.2f;
        float fontScale = context.getResources().getConfiguration().fontScale;
        float defaultTextSize = textSize / fontScale;
        Logger.d(TAG, "setLargeTextSize fontScale : " + fontScale + ", " + textSize + ", " + defaultTextSize);

        // The pixel size set here is the one the view would have at scale 1.2.
        if (fontScale > MAX_FONT_SCALE) {
            fontScale = MAX_FONT_SCALE;
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize * fontScale);
        }
    }

    public static void setResizeAnimationWindow(Window window, boolean addResizeAnimation){
        if(addResizeAnimation){
            Logger.d("MemoContentFragment", "   addResizeAnimation");
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setAttributes(lp);
        } else {
            Logger.d("MemoContentFragment", "   clearflag");
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setAttributes(lp);
        }
    }
}
