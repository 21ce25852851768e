/*
 * Static helpers shared across the memo app: date and time text, screen and device checks, locale
 * and sales-code checks, runtime-permission dialogs, actions for tapped links, category lookups in
 * the memo provider, media-store lookups and a device id hash. Most methods reach resources and
 * system services through getAppContext, which returns MemoApp.getInstance(), so that instance
 * must exist before these methods run or the class is loaded. The static initializers build the
 * hash table first and then probe once for optional classes, features and packages, fixing the
 * HAVE_ and IS_ flags. Mutable static fields (the toast, the link fragment, the time offset,
 * category and delete flags) hold state shared by every caller.
 */
package com.samsung.android.app.memo.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Browser;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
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

import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.MemoApp;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.uifragment.CategoryListFragment;
import com.samsung.android.app.memo.uifragment.PermissionDialogWrapper;
import com.samsung.android.app.memo.uiwidget.LinkActionChooserFragment;
import com.samsung.android.app.memo.uiwidget.MemoLinkify;
import com.samsung.android.provider.memo.MemoContract;
import com.sec.android.emergencymode.EmergencyManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utils {

	/**
	 * Intent action and extra keys for the widget; sendUpdateAllWidgetBroadcastEvent broadcasts
	 * ACTION_UPDATE_ALL_WIDGET.
	 */
	public interface MemoWidget {
		public static final String EXTRA_KEY_FROM_WIDGET = "from_widget";
		public static final String EXTRA_KEY_FROM_WIDGET_ID = "appWidgetId";
		public static final String ACTION_APPWIDGET_UPDATE = "com.samsung.android.widget.memo.UPDATE_SELECTED_WIDGET";
		public static final String ACTION_UPDATE_ALL_WIDGET = "com.samsung.android.widget.memo.UPDATE_ALL_WIDGET";
		public static final String EXTRA_ITEM = "com.samsung.android.widget.EXTRA_ITEM";
	}

	private static final String TAG = Utils.class.getSimpleName();
	/**
	 * Returned by LinkActionChooserFragment.getContactIDfromNumber when no contact matches;
	 * performLinksContextMenuAction compares against it to choose between showing a contact and
	 * offering to create one.
	 */
	private static final int ERROR = -1;
	/**
	 * isHdpiDevice compares these to widthPixels and heightPixels exactly, in the current
	 * orientation, so a 540x960 screen matches only in portrait; rotated to 960x540 it does not.
	 */
	private static final int HDPI_H_WIDTH = 540;
	private static final int HDPI_V_HEIGHT = 960;
	/**
	 * Exact-match pair for isMdpiDevice; like the HDPI pair, 320x480 matches but the landscape
	 * 480x320 does not.
	 */
	private static final int MDPI_H_WIDTH = 320;
	private static final int MDPI_V_HEIGHT = 480;
	public static final String MEDIA_URI = "content://media/external/images/media";
	/**
	 * Set by showGoToPermissionDialog when the caller is a Main, so the Settings button can clear
	 * its firstEntryForDialog field.
	 */
	public static Main activityContext;
	/**
	 * One toast shared by showToast so repeated messages reuse it instead of stacking;
	 * resetToastObjLocalChanged and refreshToast drop it so the next showToast builds a new one.
	 */
	private static Toast mToast;
    /**
     * Used with SELECTION and ORDERBY in findCategoryUUIDofDuringCall only to count the
     * non-deleted categories.
     */
    private static final String[] PROJECTION = new String[] {"_id",
		"UUID",
		"_display_name"
    };
    
    /**
     * Read through isFromDeleteMemo() and written through SetIsFromDeleteMemo.
     */
    private static boolean isFromDeleteMemo = false;
    public static boolean misFromMigration = false;
    /**
     * Selector for setNoMemosPopupText; any value other than NO_MEMO_POPUP picks the category
     * popup view and text.
     */
    public static int NO_MEMO_POPUP = 0;
    public static int NO_CATEGORY_POPUP = 1;

    public static boolean mIsCategoryChanged = false;
    public static String mCurCategoryID = null;
    public static final String MEMO_PKG_NAME  = "com.samsung.android.app.memo";
    public static boolean mIsMemoCategoryChanged = false;
    public static boolean isResetScrollPosition = false;

    /**
     * Provider selection that keeps only rows whose isDeleted column is 0.
     */
    private static final String SELECTION = "isDeleted IS 0";
	private static final String ORDERBY = "orderBy ASC";
	/**
	 * -1 means the offset has not been loaded yet; getCorrectedTime then reads it from system
	 * settings once, and setDeltaTime replaces it. Passing -1 to setDeltaTime makes the next
	 * getCorrectedTime reload it.
	 */
	private static long mTimeDifference = -1;
	public static final String MTP_SCAN_ACTION = "com.samsung.intent.action.MTP_FILE_SCAN";
    /**
     * Permission sets passed as requestPermissions to showGoToPermissionDialog, which lists only
     * those still denied.
     */
    public static final String[] EDIT_VOICE_BTN_PERMISSIONS = {
		Manifest.permission.RECORD_AUDIO,
		Manifest.permission.READ_PHONE_STATE
	};
	public static final String[] EDIT_VOICE_BTN_PERMISSION_AUDIO = {
		Manifest.permission.RECORD_AUDIO
	};
	public static final String[] EDIT_VOICE_BTN_PERMISSION_PHONE = {
		Manifest.permission.READ_PHONE_STATE
	};
	public static final String[] mREAD_CONTACTS_PERMISSION = {
		Manifest.permission.READ_CONTACTS
	};
	public static final String[] EDIT_INSERT_BTN_PERMISSION = {
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	/**
	 * Request codes for permission requests; showGoToPermissionDialog also uses them to decide
	 * when Cancel or Settings finishes the calling activity.
	 */
	public static final int REQUEST_PHONE = 1;
	public static final int REQUEST_STORAGE = 2;
	public static final int REQUEST_AUDIO = 3;
	public static final int REQUEST_CONTACT = 4;
	public static final int REQUEST_STORAGE_FOR_QUICKCONNECT_1 = 5;
	public static final int REQUEST_STORAGE_FOR_QUICKCONNECT_2 = 6;
	public static final int REQUEST_STORAGE_FOR_BEAM = 7;
	public static final int REQUEST_READ_STORAGE_FOR_ANDROID_BEAM = 8;
	public static final int REQUEST_READ_STORAGE_MEMO_FILE = 9;
	public static final int REQUEST_STORAGE_RECORDER = 10;
	public static final int REQUEST_STORAGE_SNB = 11;
	public static final int REQUEST_STORAGE_MIME_TYPE_SBEAM = 12;
	public static final int REQUEST_CONTACTS_FOR_SYNC = 13;
	public static final int REQUEST_STORAGE_DRAG = 14;
	public static final int REQUEST_STORAGE_FOR_SYNC = 15;
	/**
	 * Last link chooser fragment built by showLinksContextMenu; it is shown only when contacts
	 * permission is already granted.
	 */
	public static DialogFragment fg = null;
	public static int isFromshare = 0;
	/**
	 * Adapter for the permission dialog's list: one row per permission name, showing the icon and
	 * label of the permission's group, not of the permission itself, so two permissions in one
	 * group give identical rows.
	 */
	private static class PermissionArrayAdapter extends ArrayAdapter<String> {
	   	private LayoutInflater mLayoutInflater;
    	private int mResouce;
    	private Context mContext;

    	public PermissionArrayAdapter(Context context, int resource, ArrayList<String> permissions) {
    		super(context, resource, permissions);
    		mContext = context;
    		mResouce = resource;
    		mLayoutInflater = LayoutInflater.from(mContext);
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		final View view = mLayoutInflater.inflate(mResouce, null);
			Drawable pIcon = null;
			String pLabel = null;

    		ImageView permissionIcon = (ImageView)view.findViewById(R.id.permission_icon);
    		TextView permissionLabel = (TextView)view.findViewById(R.id.permission_label);

    		PackageManager pm = mContext.getPackageManager();
    		try{
    			// Looks up the permission, then its group; if either lookup throws
    			// NameNotFoundException, the icon and label stay null and the row is shown blank.
    			PermissionInfo pi = pm.getPermissionInfo(getItem(position), PackageManager.GET_PERMISSIONS);
    			PermissionGroupInfo pgi = pm.getPermissionGroupInfo(pi.group, PackageManager.GET_PERMISSIONS);
    			if(pgi.icon != 0 && mContext != null){
    				pIcon = mContext.getDrawable(pgi.icon);
    			}
    			pLabel = mContext.getResources().getString(pgi.labelRes);
    		}catch(PackageManager.NameNotFoundException e){
    			e.printStackTrace();
    		}

    		if(pIcon != null){
    			// The group icon is tinted with the app's popup icon colour so every row shares
    			// one colour whatever the icon's own colours.
    			pIcon.setTint(mContext.getResources().getColor(R.color.runtime_permission_popup_icon_color));
    		}

    		permissionIcon.setImageDrawable(pIcon);
    		permissionLabel.setText(pLabel);

    		return view;
    	}
    }

	/**
	 * Casts the context to Activity, so a non-Activity context throws ClassCastException.
	 * Landscape anchors the window top-right at full height with the width from
	 * slide_in_left_width; portrait anchors it at the bottom at full width with the height from
	 * slide_in_botton_height. Each branch then picks the matching enter animation.
	 */
	public static void slideInAnimation(Context mContext) {
        Activity activity = (Activity) mContext;
        if(activity != null){
            Window window = activity.getWindow();
            if(window != null){
                android.view.WindowManager.LayoutParams params = window.getAttributes();
                int slideInBottonHeight =  activity.getResources().getInteger(R.integer.slide_in_botton_height);
                int slideInLeftWidth =  activity.getResources().getInteger(R.integer.slide_in_left_width);
				if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					params.gravity = Gravity.RIGHT|Gravity.TOP;
					params.height = WindowManager.LayoutParams.MATCH_PARENT;
					params.width = slideInLeftWidth;
					window.setAttributes(params);
					activity.overridePendingTransition(R.anim.slide_in_left,-1);
                } else {
					params.gravity = Gravity.BOTTOM;
					params.height = slideInBottonHeight;
					params.width = WindowManager.LayoutParams.MATCH_PARENT;
					window.setAttributes(params);
					activity.overridePendingTransition(R.anim.slide_in_bottom,-1);
                }
            }
        }
    }

	/**
	 * True when the calling user id is 10 or more and isGuestMode is false. User 0 gives false;
	 * user 10 without the no-outgoing-calls restriction gives true; user 150 also gives true,
	 * since there is no upper bound here.
	 */
	public static boolean isAFWMode() {

		int userId = UserHandle.getCallingUserId();
		boolean result = false;
		if (userId >= 10 && !isGuestMode()) {
			result = true;
		}
		return result;
	}

	/**
	 * Turns the activity window into a dimmed side popup anchored on the right. Content activities
	 * get a top-right window sized from the land or port content resources; otherwise landscape is
	 * full height on the right with the land width, and portrait is top-right with the port width
	 * and height.
	 */
	public static void makePopUpWindow(Context mContext, boolean isMemoContentActivity) {
        int width;
        int height;
        Activity activity = (Activity) mContext;
		if (activity != null){
			Window window = activity.getWindow();
			// FLAG_DIM_BEHIND darkens whatever lies behind this popup window.
			window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            android.view.WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = (Gravity.RIGHT);
            window.setAttributes(params);
            if (isMemoContentActivity) {
				if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    params.gravity = (Gravity.RIGHT|Gravity.TOP);
					width = activity.getResources().getInteger(R.integer.popup_memo_content_activity_window_width_land);
					height = activity.getResources().getInteger(R.integer.popup_memo_content_activity_window_height_land);
				} else {
                    params.gravity = (Gravity.RIGHT|Gravity.TOP);
					width = activity.getResources().getInteger(R.integer.popup_memo_content_activity_window_width_port);
					height = activity.getResources().getInteger(R.integer.popup_memo_content_activity_window_height_port);
                }
			} else {
				if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    params.gravity = (Gravity.RIGHT);
					width = activity.getResources().getInteger(R.integer.popup_category_management_window_width_land);
					height = WindowManager.LayoutParams.MATCH_PARENT;

				} else {
                    params.gravity = (Gravity.RIGHT|Gravity.TOP);
					width = activity.getResources().getInteger(R.integer.popup_category_management_window_width_port);
					height = activity.getResources().getInteger(R.integer.popup_category_management_window_height_port);
				}
            }
            // Applies the gravity chosen per branch; the earlier setAttributes only set plain
            // right gravity. setLayout then sets the width and height.
            window.setAttributes(params);
            window.setLayout(width, height);

			activity.overridePendingTransition(R.anim.slide_in_left,-1);
        }
    }

	/**
	 * Returns the shorter side of the default display, so the value does not change with rotation:
	 * 1080x1920 and 1920x1080 both give 1080.
	 */
	public static int getScreenWidthAbs() {

		Context currentContext = getAppContext();
		DisplayMetrics outMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)currentContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(outMetrics);
		int iScreenWidth = outMetrics.widthPixels;
        int iScreenAbsHeight = outMetrics.heightPixels;
        int iScreenAbsWidth = iScreenWidth < iScreenAbsHeight?iScreenWidth:iScreenAbsHeight;
		Logger.d(TAG, "getScreenWidthAbs() ret=" + iScreenAbsWidth);
		return iScreenAbsWidth;
	}

	/**
	 * Unlike getScreenWidthAbs, this is the width in the current orientation, so 1080x1920 rotated
	 * to landscape gives 1920.
	 */
	public static int getAbsoluteScreenWidth() {
        Context currentContext = getAppContext();
        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)currentContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(outMetrics);
		int iScreenAbsWidth = outMetrics.widthPixels;
		return iScreenAbsWidth;
	}

	/**
	 * Get Float type dimension values
	 * @param id
	 */
	public static float getDimension(int id){
		return MemoApp.getInstance().getResources().getDimension(id);
	}

	/**
	 * Get Integer type values
	 * @param id
	 */
	public static int getInteger(int id){
		return MemoApp.getInstance().getResources().getInteger(id);
	}

	/**
	 * Returns current time in UTC
	 * @return mSecond
	 */
	public static long getCurrentUTCTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Sets the time difference subtracted by getCorrectedTime
	 */
	public static void setDeltaTime(long deltaTime) {
		mTimeDifference = deltaTime;
	}

	/**
	 * Returns the corrected Time
	 * @return mSecond
	 */
	public static long getCorrectedTime() {
		// On first use the offset is read from the "TIME_DIFFERENCE" system setting and cached.
		// Example: with an offset of 5000 and a clock of 1,000,000 ms the result is 995,000.
		long correctedTime = System.currentTimeMillis();
		if (mTimeDifference == -1) {
			try {
				mTimeDifference = Settings.System.getLong(MemoApp.getInstance().getContentResolver(), "TIME_DIFFERENCE");
			} catch (Settings.SettingNotFoundException e) {
				Logger.e(Utils.class.getSimpleName(), "An exception was thrown while trying to access the TIME_DIFFERENCE", e);
				// Caching 0 when the setting is missing keeps later calls from retrying the lookup
				// and makes the result plain wall-clock time.
				mTimeDifference = 0;
			}
		}
		return (correctedTime - mTimeDifference);
	}

	/**
	 * getTimeFormat with false always puts a space before the time, so the date and time are
	 * joined by one space.
	 */
	public static String toCurrentDTFull(long memoTime) {
		String display = getDateFormat(memoTime) + getTimeFormat(memoTime, false);
		return display;
	}

	/**
	 * Compares the memo's formatted date with today's in the same format: a memo from today shows
	 * only its time, any other day only its date. The test is on the formatted text, so it works
	 * at day granularity in local time.
	 */
	public static String toCurrentTimeOrDate(long memoTime) {

		String display = getDateFormat(memoTime);
		String timeString = getTimeFormat(memoTime, true);
		return isTodayMemo(display) ? timeString : display;
	}

	/**
	 * Lock task mode (screen pinning) is treated as pinned; performLinksContextMenuAction then
	 * adds FLAG_ACTIVITY_NEW_TASK before starting other apps.
	 */
	public static boolean isMemoPinned(Context context) {

		ActivityManager activityManager = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
		if (activityManager != null && activityManager.isInLockTaskMode()) {
			Logger.e(TAG, "isInLockTaskMode is ture" );
			return true;
		}
		return false;
	}
	/**
	 * Compares against today's date formatted by getDateFormat, so the argument must come from
	 * getDateFormat too; a null argument gives false.
	 */
	public static boolean isTodayMemo(String date){
		String today = getDateFormat(getCurrentUTCTimeMillis());
		if(today != null){
			return today.equals(date);
		}else{
			return false;
		}
	}

	/**
	 * With a 24-hour setting the system time format is used and a leading space is always added,
	 * even when mOnlyTime is true. In 12-hour mode the pattern depends on model and language, and
	 * the Japanese check runs last, so it wins. Example: 15:05 with "h:mm aaa" gives "3:05 PM";
	 * the K in the Japanese pattern counts hours 0 to 11, so 12:30 shows hour 0.
	 */
	public static String getTimeFormat(long mtime, boolean mOnlyTime){
		String timeString;
		if(DateFormat.is24HourFormat(getAppContext())){
			timeString = " " + DateFormat.getTimeFormat(getAppContext()).format(mtime);
		}else{
			String str = "h:mm aaa";
			if(IsKoreanModel() || IsKoreanLanguage() || IsChineseLanguage()){
				str = "aaa h:mm";
			}
			if(IsJapanLanguage()){
				str="aaaK:mm";
			}
			SimpleDateFormat sdf = new SimpleDateFormat(str);
			timeString = mOnlyTime ? sdf.format(mtime) : " " + sdf.format(mtime);
		}
		return timeString;
	}

	/**
	 * Derives a query pattern from the user's date order by formatting 25 December 2013 (Calendar
	 * months start at 0, so 11 is December), splitting on "/" and mapping each number back to %d,
	 * %m or %Y. Example: "12/25/2013" gives "'%m/%d/%Y". A two-digit year or a separator other
	 * than "/" leaves fields unmatched; "25.12.2013" fails to parse as one field and gives just
	 * "'".
	 */
	public static String getQueryDateFormat(Context context) {
		Calendar testDate = Calendar.getInstance();
		testDate.set(2013, 11, 25);//year, month, day
		Format formatter = DateFormat.getDateFormat(context);

		String formatArr[] = formatter.format(testDate.getTime()).split("/") ;
		StringBuilder date = new StringBuilder();
		date.append('\'');
			for (String dateFormat : formatArr) {
			int nDate = -1;
			try{
				nDate = Integer.parseInt(dateFormat);
			}catch(NumberFormatException numberFormatException) {
				Logger.e(TAG,"Utils getQueryDateFormat s:" + dateFormat, numberFormatException);
			}
			if(25 == nDate){
			date.append("%d/");
			}
			if(12 == nDate){
			date.append("%m/");
			}
			if(2013 == nDate) {
			date.append("%Y/");
			}
		}
		// Drops the trailing "/" only when at least one field matched; with none matched, the lone
		// opening quote is returned as is.
		return date.toString().length() > 1 ? date.toString().substring(0, date.toString().length() - 1) : date.toString();
	}

	/**
	 * Uses the system's short date format for the app context's locale and settings.
	 */
	public static String getDateFormat(long mtime) {
		return DateFormat.getDateFormat(getAppContext()).format(mtime);
	}

	public static Context getAppContext() {
		return MemoApp.getInstance();
	}

	/**
	 * Only static members are used, so the constructor is private.
	 */
	private Utils() {
		Logger.d(TAG, TAG);
	}

	/**
	 * Returns false when no activity can handle the intent or the call is refused. On
	 * ActivityNotFoundException for the ACTION_DIAL constant, it retries as ACTION_CALL with no
	 * target package and returns true after that retry. On SecurityException for any action but
	 * ACTION_CALL it retries as ACTION_CALL; a second refusal of ACTION_CALL is logged and gives
	 * false, so the retry does not loop.
	 */
	public static boolean startActivity(Context context,Intent intent){
		boolean result = true;
		try {
		    context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
		    Logger.e(TAG, "Utils", ex);
		    if(intent.getAction() == Intent.ACTION_DIAL){
		    	intent.setAction(Intent.ACTION_CALL);
		    	intent.setPackage(null);
		    	startActivity(context,intent);
		    }else{
		     result = false;
		    }
		} catch (SecurityException ex) {
		  if (!Intent.ACTION_CALL.equals(intent.getAction())) {
		    intent.setAction(Intent.ACTION_CALL);
		    startActivity(context,intent);
		  } else {
		    Logger.e(TAG, "Utils", ex);
		    result = false;
		  }
		}
		return  result;
	}

	/**
	 * Builds an ACTION_VIEW intent for the URL and tags it with this app's package name under
	 * Browser.EXTRA_APPLICATION_ID.
	 */
	public static Intent getIntentForUrl(Context context, String url) {
		Intent intent;
		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
		return intent;
	}
	  /**
	   * An empty result array, as a cancelled request returns, counts as not granted; otherwise
	   * every entry must be PERMISSION_GRANTED, so one denial gives false.
	   */
	  public static boolean verifyPermissions(int[] grantResults) {
		    if (grantResults.length < 1) {
		      return false;
		    }

		    for (int result : grantResults) {
		      if (result != PackageManager.PERMISSION_GRANTED) {
		        return false;
		      }
		    }

		    return true;
		  }

	  /**
	   * Returns the requested permissions still denied, in the order given; duplicates in the
	   * input stay duplicated.
	   */
	  private static ArrayList<String> checkNeedPermissions(Activity activity, String[] requestPermissions){

	    	ArrayList<String> permissions = new ArrayList<String>();

	    	for(int i=0; i< requestPermissions.length ;++i){
				if (activity.checkSelfPermission(requestPermissions[i]) == PackageManager.PERMISSION_DENIED) {
	    			permissions.add(requestPermissions[i]);
	    		}
	    	}

	    	return permissions;
	    }

		/**
		 * Shows a dialog listing the still-denied permissions, with Cancel and a button that opens
		 * this app's settings page. It returns null and shows nothing when every permission is
		 * already granted; otherwise it returns a wrapper holding the dialog and request.
		 */
		public static PermissionDialogWrapper showGoToPermissionDialog(final Activity activity, final int requestCode, final String[] requestPermissions){

			if(activity instanceof Main){
				activityContext = (Main)activity;
			}

		    final AlertDialog mAlertDialog;
		    PermissionDialogWrapper permissionDialog = null;
		    final ArrayList<String> mNeedPermissions = checkNeedPermissions(activity, requestPermissions);

		    if(!mNeedPermissions.isEmpty()){

		    	AlertDialog.Builder ab =  new AlertDialog.Builder(activity);
		    	mAlertDialog= ab.create();
				ArrayAdapter<String> adapter = new PermissionArrayAdapter(activity.getApplicationContext(), R.layout.permission_request_item, mNeedPermissions);
		    	LinearLayout mPermissionView = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.permission_request_list, null);
		    	TextView mText = (TextView)mPermissionView.findViewById(R.id.permission_dialog_message);
		    	ListView mList = (ListView)mPermissionView.findViewById(R.id.permission_dialog_list);

		    	mText.setText(activity.getResources().getString(R.string.go_to_permission));
		    	mList.setAdapter(adapter);

		    	mAlertDialog.setView(mPermissionView);

		    	// Cancel finishes the activity only for the storage codes SNB, RECORDER,
		    	// MIME_TYPE_SBEAM, QUICKCONNECT_1 and READ_STORAGE_MEMO_FILE; for any other code
		    	// the dialog just closes.
		    	mAlertDialog.setButton(DialogInterface.BUTTON_NEUTRAL ,activity.getResources().getString(R.string.cancel_full), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						 if ((requestCode == REQUEST_STORAGE_SNB) || (requestCode == REQUEST_STORAGE_RECORDER) || (requestCode == REQUEST_STORAGE_MIME_TYPE_SBEAM) || (requestCode == REQUEST_STORAGE_FOR_QUICKCONNECT_1) || (requestCode == REQUEST_READ_STORAGE_MEMO_FILE)) {
							 activity.finish();
						 }
					}
				});

		    	mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE ,activity.getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the app details page for MEMO_PKG_NAME in a new task; afterwards
						// only MIME_TYPE_SBEAM and READ_STORAGE_MEMO_FILE finish the calling
						// activity.
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(Uri.parse("package:"+ MEMO_PKG_NAME));
						startActivity(activity, intent);
						if(activity instanceof  Main){
							activityContext.firstEntryForDialog = false;
						}
						 if ((requestCode == REQUEST_STORAGE_MIME_TYPE_SBEAM)  || (requestCode == REQUEST_READ_STORAGE_MEMO_FILE)) {
							 activity.finish();
						 }
					}
				});

		    	// With both turned off, the dialog closes only through one of its two buttons.
		    	mAlertDialog.setCanceledOnTouchOutside(false);
		    	mAlertDialog.setCancelable(false);
		    	mAlertDialog.show();

		    	// The wrapper keeps the full requested array, not only the denied subset shown in
		    	// the list.
		    	permissionDialog = new PermissionDialogWrapper();
		    	permissionDialog.dialog = mAlertDialog;
		    	permissionDialog.request = requestCode;
		    	permissionDialog.permissions = requestPermissions;
		    }

		    return permissionDialog;
		}
	/**
	 * Set in the second static block: true when View has a public getHoverPopupWindow method.
	 */
	public static final boolean HAVE_SEC_CUSTOM_HOVER_API;
	/**
	 * Becomes true after the first denied request from showLinksContextMenu; from then on, if the
	 * system no longer offers a rationale, the settings dialog replaces a new request.
	 */
	private static boolean showLinkFirstTime = false;

	/**
	 * Builds the link chooser fragment every time but shows it only when contacts permission is
	 * granted. When denied, the first time, or while a rationale is still offered, it requests the
	 * permission; later it shows the settings dialog. An IllegalStateException from building or
	 * showing the fragment is logged and dropped.
	 */
	public static void showLinksContextMenu(final Activity activity, final String lText, final String selectedText, final boolean isAllDay) {
		try {
			fg = LinkActionChooserFragment.newInstance(activity, lText, selectedText, isAllDay);
		if(activity.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED){
		if (showLinkFirstTime && !(activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) ){
			Utils.showGoToPermissionDialog(activity, Utils.REQUEST_CONTACT, mREAD_CONTACTS_PERMISSION);
		}else{
			activity.requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, Utils.REQUEST_CONTACT);
		}
		showLinkFirstTime = true;
		}else if(fg != null){
			fg.show(activity.getFragmentManager(), "link_action");
		}
		} catch (IllegalStateException e) {
			Logger.e(TAG, "Utils", e);
		}
	}

	/**
	 * Chooses an action from the link's scheme prefix; links with any other prefix do nothing.
	 * mailto links are refused with a toast while isUPSM reports emergency mode, and otherwise
	 * open through a VIEW intent.
	 */
	public static void performLinksContextMenuAction(final Activity activity, final String link, final String selectedString, final boolean isDtssEnable) {
			final Intent actionIntent;
			if(link.startsWith("mailto:")) {
				if (isUPSM() == 1) {
					Toast.makeText(activity, R.string.unable_to_perform_this_action, Toast.LENGTH_SHORT).show();
			}else{
					actionIntent = getIntentForUrl(activity, link);
					actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Utils.startActivity(activity, actionIntent);
				}
			} else if(link.startsWith("tel:")) {
				// Phone links act only when the contacts package is installed. With voice calling
				// the number goes to the dialer; without it the number is matched to a contact: no
				// match offers SHOW_OR_CREATE_CONTACT, a match opens the contact, but only if the
				// contacts app is enabled.
				if(Utils.isPackageExists(activity, "com.android.contacts")) {
					if(Utils.isVoiceCallAvailabe(activity)){
						actionIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(link));
					}else{
						if(LinkActionChooserFragment.getContactIDfromNumber(activity,link
								.substring("tel:".length())) == ERROR) {
								actionIntent = new Intent(
										ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,Uri.parse(link));
							}else{
							if(!Utils.isAppEnabled(activity, "com.android.contacts")) {
								return;
							}
							int contactID;
								if(link.contains("tel:")){
								contactID = LinkActionChooserFragment.getContactIDfromNumber(activity,
										link.substring("tel:".length()));
								}else{
									contactID = LinkActionChooserFragment.getContactIDfromMail(activity,
											link.substring("mailto:".length()));
								}
							final Uri uri1 = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
								String.valueOf(contactID));
							actionIntent= new Intent(Intent.ACTION_VIEW, uri1);
						}
					}
					// FLAG_ACTIVITY_NEW_TASK is added only in lock task mode; otherwise the target
					// starts in the current task.
					if (Utils.isMemoPinned(activity)) {
						actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					Utils.startActivity(activity, actionIntent);
				}
			} else if(link.startsWith("time:")) {
				// The text after "time:" is parsed by MemoLinkify.toDate and opens the calendar
				// event editor at that start time, with allDay taken from isDtssEnable. It is
				// refused in emergency mode or when the calendar package is not installed.
				if ((isUPSM() == 1) || !Utils.isAFWEnabledPkg(activity, "com.android.calendar")) {
					Toast.makeText(activity, R.string.unable_to_perform_this_action, Toast.LENGTH_SHORT).show();
				}else{
					String mTime = link.substring("time:".length());
					long time = MemoLinkify.toDate(mTime).getTime();
					actionIntent = new Intent();
		    		actionIntent.setAction(Intent.ACTION_EDIT);
		    		actionIntent.setType("vnd.android.cursor.item/event");
		    		actionIntent.putExtra("beginTime", time);
		    	    actionIntent.putExtra("allDay", isDtssEnable);
					actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    activity.startActivity(actionIntent);
				}
			} else if(link.startsWith("geo:")) {
                    // Refused in emergency mode, when both IsUSAModel and isKnoxMode hold, or when
                    // the maps package is absent. The query is built from selectedString, not from
                    // the link: Uri.encode keeps spaces, which then become '+', so "Main St 5"
                    // gives "geo:0,0?q=Main+St+5".
                    if ((isUPSM() == 1) || ((Utils.IsUSAModel() && Utils.isKnoxMode())) ||
                            !Utils.isAFWEnabledPkg(activity, "com.google.android.apps.maps")) {
                        Toast.makeText(activity, R.string.unable_to_perform_this_action, Toast.LENGTH_SHORT).show();
                    } else {
					String linkText = "geo:0,0?q="  + Uri.encode(selectedString, " ").replace(' ', '+');
					Intent mapIntent = new Intent(Intent.ACTION_VIEW);
					mapIntent.setData(Uri.parse(linkText));
					mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(mapIntent);
                    }
			} else if(link.startsWith("http://")||link.startsWith("https://")||link.startsWith("rtsp://")) {
					// Web links need one of three browser packages installed, else a toast. With a
					// browser installed, the link opens only if some activity resolves it; if none
					// resolves, nothing happens and no toast appears.
					if(isAFWEnabledPkg(activity,"com.android.browser")||
							isAFWEnabledPkg(activity,"com.sec.android.app.sbrowser")||
								isAFWEnabledPkg(activity,"com.android.chrome")){
					PackageManager packageManager = activity.getPackageManager();
						Intent testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, 0);
					if (list.size() > 0) {
						actionIntent = getIntentForUrl(activity, link);
						actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Utils.startActivity(activity, actionIntent);
					}
				}else{
					Toast.makeText(activity, R.string.unable_to_perform_this_action, Toast.LENGTH_SHORT).show();
				}
			}
	}

	/**
	 * True only when the package is installed; a null context gives false.
	 */
	public static boolean isPackageExists(Context mContext, String targetPackage) {
		if (mContext != null) {
			PackageManager pm = mContext.getPackageManager();
			try {
				pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * True only when the package is installed and its enabled flag is set; a missing package is
	 * logged and gives false.
	 */
	public static boolean isAppEnabled(Context mContext, String targetPackage) {
		if (mContext != null) {
			try {
				ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(targetPackage, 0);
				if (info != null && info.enabled) {
					return true;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Needs a phone type other than NONE and a product name without "wifi";
	 * performLinksContextMenuAction uses this to choose between dialing and the contact lookup.
	 */
	public static boolean isVoiceCallAvailabe(Context mContext) {
		TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE && !Utils.isWIFImodel();
	}

	/**
	 * Wi-Fi-only models always give false; otherwise true when at least one default activity
	 * handles ACTION_SENDTO for an "sms" URI.
	 */
	public static boolean isMessagingAppAvailable(Context mContext) {
		if (isWIFImodel()) {
			return false;
		}

		boolean returnVal = false;
		final Uri messageUri = Uri.fromParts("sms", "", null);
		final Intent intent = new Intent(Intent.ACTION_SENDTO, messageUri);
		List<ResolveInfo> list = mContext.getPackageManager().queryIntentActivities(intent,
		PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0) {
		returnVal = true;
		}
		return returnVal;
	}

	/**
	 * Returns the current time in milliseconds as a decimal string.
	 */
	public static String getTimeString(Context mContext, long mTime) {

		return new StringBuilder(String.valueOf(System.currentTimeMillis())).toString();
	}

    // Tries the serial number or Android ID, then the Bluetooth and Wi-Fi MAC addresses, then the current time
    public static long getUniqueId() {

        Context ctx = getAppContext();
        // The Android ID is tried only when the serial is missing, empty or "0"; a serial that
        // hashes to 0 skips it and goes straight to the MAC steps.
        if (Build.SERIAL != null && !"".equals(Build.SERIAL) && !"0".equals(Build.SERIAL)){
            long buildNum = hashCode(Build.SERIAL);
            if (buildNum != 0){
                return buildNum;
            }
        } else {
            String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(androidId != null && !"".equals(androidId) && !"0".equals(androidId)){
                long androidIDNum = hashCode(androidId);
                if (androidIDNum != 0){
                    return androidIDNum;
                }
            }
        }

        try {
			String BTmac = "";
            // The Bluetooth address is read only when the adapter is enabled. Colons and dashes
            // are removed, the hex is parsed and its decimal text hashed: "00:11:22:33:44:55"
            // becomes 0x001122334455, which is 73588229205. An all-zero address is skipped;
            // non-hex text throws NumberFormatException, which skips Wi-Fi too and falls through
            // to the clock.
            BluetoothAdapter bluetoothDefaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothDefaultAdapter != null) {
				if(bluetoothDefaultAdapter.isEnabled()){
					BTmac = BluetoothAdapter.getDefaultAdapter().getAddress();
				}
			}

			if(BTmac != null && !"".equals(BTmac)){
				BTmac = BTmac.replace(":", "");
				BTmac = BTmac.replace("-", "");
				long BtLongVal = Long.parseLong(BTmac, 16);
				if (BtLongVal > 0)
					return hashCode(String.valueOf(BtLongVal));
			}

			// The Wi-Fi address gets the same stripping, parsing and hashing as the Bluetooth one.
			WifiManager manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		    WifiInfo info = manager.getConnectionInfo();
			if(info != null){
				String WifiAddress = info.getMacAddress();
				if(WifiAddress != null && !"".equals(WifiAddress)){
					WifiAddress = WifiAddress.replace(":", "");
					WifiAddress = WifiAddress.replace("-", "");
					long WifiDecimalVal = Long.parseLong(WifiAddress, 16);
					if (WifiDecimalVal > 0)
						return hashCode(String.valueOf(WifiDecimalVal));
				}
			}
		} catch (NumberFormatException e) {
			Logger.e(TAG, "getUniqueId() :", e);
		}
		// Last resort: the current time, which differs on each call and so is not a stable id.
		return System.currentTimeMillis();
	}

    /**
     * 256 longs built once in the static block below; each entry comes from the previous state
     * after 31 rounds of shift-and-xor from a fixed seed, so the table is identical on every run.
     */
    private static final long[] byteTable;
    /**
     * Starting value and multiplier for hashCode; products wrap modulo 2^64.
     */
    private static final long HSTART = 0xBB40E64DA205B064L;
    private static final long HMULT = 7664345821815920749L;

    static {
        long[] table = new long[256];
        long h = 0x544B2FBACAAF1684L;
        for (int i = 0; i < 256; i++) {
            for (int j = 0; j < 31; j++) {
                h = (h >>> 7) ^ h;
                h = (h << 11) ^ h;
                h = (h >>> 10) ^ h;
            }
            table[i] = h;
        }
        byteTable = table;
    }
    /**
     * A null string gives 1 and an empty string gives HSTART unchanged. Otherwise the characters
     * are walked from last to first, and each one mixes in its low byte and then its high byte:
     * multiply by HMULT, then xor with the table entry for that byte. The same string always gives
     * the same value.
     */
    private static long hashCode(String cs) {

		long h;
		if (cs == null) {
            h = 1;
		} else {
            h = HSTART;
            final long hmult = HMULT;
            final long[] ht = byteTable;
            for (int i = cs.length()-1; i >= 0; i--) {
                char ch = cs.charAt(i);
                h = (h*hmult) ^ ht[ch & 0xff];
                h = (h*hmult) ^ ht[(ch >>> 8) & 0xff];
            }
        }
		return h;
	}

	/**
	 * Finds the category whose display name equals the localized category_duringcall string and
	 * returns its UUID. If none exists, it inserts one with a new UUID and an orderBy equal to the
	 * number of non-deleted categories, so it sorts last: with 3 such categories it gets 3. A
	 * failed insert gives "".
	 */
	public static String findCategoryUUIDofDuringCall( Context context) {
		String ret = "";
		ContentResolver resolver = context.getContentResolver();
		final String categoryName = context.getResources().getString(R.string.category_duringcall);

		Cursor c = null;
		try {
			c = resolver.query(MemoContract.BASE_URI_CATEGORY, new String[] {"UUID"},
					"_display_name IS ?", new String[] {categoryName}, null);
			if (c != null && c.moveToNext()) {
				ret = c.getString(0);
			}
		} catch (SQLException e) {
			Logger.d(TAG, "lookup category UUID for during call", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// if the category does not exist yet, create it
		if (TextUtils.isEmpty(ret)) {
			ret = UUIDHelper.newUUID();
			int orderBy = 0;
			Cursor cursor = context.getContentResolver().query(MemoContract.BASE_URI_CATEGORY,
					PROJECTION, SELECTION, null, ORDERBY);
			if (cursor != null) {
				orderBy = cursor.getCount();
				cursor.close();
			}

			ContentValues cv = new ContentValues();
			cv.put("UUID", ret);
			cv.put("_display_name", categoryName);
			cv.put("orderBy", orderBy);
			try {
				resolver.insert(MemoContract.BASE_URI_CATEGORY, cv);
			} catch (SQLException e) {
				Logger.d(TAG, "lookup category UUID for during call", e);
				ret = "";
			}
		}

		return ret;
	}

	/**
	 * Height in the current orientation as reported by Display.getSize.
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenHeight() {

		Point mTempPoint=new Point();
		Display display = ((WindowManager) MemoApp.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getSize(mTempPoint);
		return mTempPoint.y;
	}

	/**
	 * Width in the current orientation as reported by Display.getSize.
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenWidth() {

		Point mTempPoint=new Point();
		Display display = ((WindowManager) MemoApp.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getSize(mTempPoint);
		return mTempPoint.x;

	}

	/**
	 * Matches on UUID when it is non-empty, otherwise on display name; true when any row matches.
	 * UUID must not be null, since equals is called on it.
	 */
	public static boolean isCategoryExist(Context context, String UUID, String displayName) {
		boolean res = false;
		ContentResolver resolver = context.getContentResolver();
		Cursor c = null;
		try {
			c = resolver.query(MemoContract.BASE_URI_CATEGORY, new String[] {"UUID"},
					(UUID.equals("") ? "_display_name" : "UUID")
							+ " IS ?",
					new String[] { !UUID.equals("") ? UUID : displayName }, null);
			if (c != null && c.getCount() > 0) {
				if (c.moveToNext()) {
					res = true;
				}
			}
		} catch (SQLException e) {
			Logger.e(TAG, "isCategoryExist ", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return res;
	}
	/**
	 * Counts every row the provider returns for the category URI with no selection, unlike the
	 * isDeleted filter used when ordering a new category.
	 */
	public static int getCategoryCount(Context context) {
		int res = 0;
		ContentResolver resolver = context.getContentResolver();
		Cursor c = null;
		try {
			c = resolver.query(MemoContract.BASE_URI_CATEGORY, null,  null, null,  null);
			if (c != null) {
				res = c.getCount();
			}
		} catch (SQLException e) {
			Logger.e(TAG, "getCategoryCount ", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return res;
	}

	/**
	 * A null context gives 0. An empty UUID gives 1 when CategoryListFragment.mSelectedPosition is
	 * -3 and 0 otherwise; any non-empty UUID gives 2. displayName is not read.
	 */
	public static int getCategoryType(Context context, String UUID, String displayName) {

		int categoryType = 0;
		if (context != null) {
			if ("".equals(UUID))
				categoryType = CategoryListFragment.mSelectedPosition == -3 ? 1 : 0;
			else
				categoryType = 2;
		}

		return categoryType;
	}

	public static void resetToastObjLocalChanged() {
		mToast = null;
	}

	/**
	 * A null context shows nothing. The shared toast is created on first use and later has its
	 * text replaced, and show is called only when its view is not already on screen, so rapid
	 * calls update one toast instead of queueing several.
	 */
	public static void showToast(Context mContext, int resId) {
		String text = null;
		if (mContext != null) {
			text = mContext.getString(resId);
		}
		if (text != null) {
			if (mToast == null) {
				mToast = Toast.makeText(mContext, resId, Toast.LENGTH_SHORT);
			} else {
				if (mContext != null){
					mToast.setText(mContext.getString(resId));
				}
			}

			if(!mToast.getView().isShown()) {
				mToast.show();
			}
		}

	}

	/**
	 * True when the calling user id is 100 or more; ids 0 to 99 give false.
	 */
	public static boolean isKnoxMode(){
		final int SAMSUNG_KNOX_USER_ID = UserHandle.getCallingUserId();
		boolean result = false;

		if(SAMSUNG_KNOX_USER_ID >= 100){
			result = true;
		}
		return result;
	}

	/**
	 * Reads user restrictions by reflection and reports guest mode only when "no_outgoing_calls"
	 * is set and the calling user id is from 10 to 99. User 11 with the restriction gives true;
	 * user 150 gives false. A reflection failure leaves the restriction false, so the result is
	 * false.
	 */
	public static boolean isGuestMode() {
		final String NO_OUTGOING_CALLS = "no_outgoing_calls";
		boolean isGuestUserCallingId = false;
		boolean isUserRestriction = false;
		UserManager Um = (UserManager) getAppContext().getSystemService(Context.USER_SERVICE);

		try {
			Bundle userRestrictions = (Bundle)Um.getClass()
					.getMethod("getUserRestrictions").invoke(Um);
			isUserRestriction = userRestrictions.getBoolean(NO_OUTGOING_CALLS);
		} catch (NoSuchMethodException e) {
			Logger.e(TAG, "NoSuchMethodException in isGuestMode: ", e);
		} catch (IllegalAccessException e) {
			Logger.e(TAG, "IllegalAccessException in isGuestMode: ", e);
		} catch (InvocationTargetException e) {
			Logger.e(TAG, "InvocationTargetException in isGuestMode: ", e);
		}

		isGuestUserCallingId = isUserRestriction && (UserHandle.getCallingUserId() < 100) && (10 <= UserHandle.getCallingUserId());
		return isGuestUserCallingId;
	}

	/**
	 * Same effect as resetToastObjLocalChanged; the context argument is not read.
	 */
	public static void refreshToast(Context mContext) {
		mToast = null;
	}

	/**
	 * Compares the ro.csc.sales_code property with a fixed list of codes; any code not listed
	 * gives false.
	 */
	public static boolean IsChineseModel(){
		String sales_code = SystemProperties.get("ro.csc.sales_code");
		if("CHN".equals(sales_code) || "CHM".equals(sales_code) || "CHU".equals(sales_code) ||
			"CHC".equals(sales_code) || "CTC".equals(sales_code)) {
			return true;
		}
		return false;
	}

	/**
	 * Exact, case-sensitive match of the sales code against the listed codes.
	 */
	public static boolean IsUSAModel(){
		String sales_code = SystemProperties.get("ro.csc.sales_code");
		if("VZW".equals(sales_code) || "ATT".equals(sales_code) || "SPR".equals(sales_code) ||
				"TMO".equals(sales_code) || "TMB".equals(sales_code) || "USC".equals(sales_code) ||
				"BST".equals(sales_code) || "VMU".equals(sales_code) || "CRI".equals(sales_code) ||
				"BNN".equals(sales_code) || "USA_WIFI".equals(sales_code) || "AIO".equals(sales_code) ||
				"ZIG".equals(sales_code) || "MTR".equals(sales_code) || "XAR".equals(sales_code)||
				"XAS".equals(sales_code)|| "SPI".equals(sales_code)|| "TFN".equals(sales_code) ||
				"N03".equals(sales_code)|| "LRA".equals(sales_code)|| "ACG".equals(sales_code)||
				"N02".equals(sales_code)){
			return true;
		}
		return false;
	}

	public static boolean IsNoMemosPopupModel(){
		return false;
	}

	/**
	 * Reads ro.csc.country_code and compares it with "KOREA" ignoring case.
	 */
	public static boolean IsKoreanModel(){
		String sales_code = SystemProperties.get("ro.csc.country_code");
		if(sales_code !=null && sales_code.equalsIgnoreCase("KOREA")){
			return true;
		}
		return false;
	}
	/**
	 * Compares the country code with "JP" ignoring case.
	 */
	public static boolean IsJapanModel(){
		String model_info = SystemProperties.get("ro.csc.country_code");
		if(model_info !=null && model_info.equalsIgnoreCase("JP")){
			return true;
		}
		return false;
	}

	/**
	 * Uses the language of the app resources' configuration locale, which getTimeFormat consults
	 * when picking the 12-hour pattern.
	 */
	public static boolean IsKoreanLanguage(){
		Locale current = getAppContext().getResources().getConfiguration().locale;
		String language = current.getLanguage();
		if(language !=null && language.equalsIgnoreCase("ko")){
			return true;
		}
		return false;
	}

	public static boolean IsChineseLanguage(){
		Locale current = getAppContext().getResources().getConfiguration().locale;
		String language = current.getLanguage();
		if(language !=null && language.equalsIgnoreCase("zh")){
			return true;
		}
		return false;
	}

	public static boolean IsJapanLanguage(){
		Locale current = getAppContext().getResources().getConfiguration().locale;
		String language = current.getLanguage();
		if (language != null && language.equalsIgnoreCase("ja")) {
			return true;
		}
		return false;
	}

	/**
	 * True for Arabic, Persian and Urdu language codes ("ar", "fa", "ur").
	 */
	public static boolean isMEALanguages() {
		Locale current = getAppContext().getResources().getConfiguration().locale;
		String language = current.getLanguage();
		if (language != null
				&& (language.equalsIgnoreCase("ar") || language.equalsIgnoreCase("fa") || language.equalsIgnoreCase("ur"))) {
			return true;
		}
		return false;
	}

	/**
	 * Case-sensitive check for "wifi" in ro.product.name; the "Unknown" default when the property
	 * is unset gives false.
	 */
	public static boolean isWIFImodel(){
		String model_info = SystemProperties.get("ro.product.name", "Unknown");
		if(model_info !=null && model_info.contains("wifi")){
			return true;
		}
		return false;
	}
	/**
	 * True only for the single sales code "CHM".
	 */
	public static boolean isChinaCMCC(){
		String sales_code = SystemProperties.get("ro.csc.sales_code");

		if("CHM".equals(sales_code)){
			return true;
		}
		return false;

	}

	/**
	 * Comes from a boolean resource, so resource qualifiers decide it rather than code.
	 */
	public static boolean isTablet() {
        return getAppContext().getResources().getBoolean(R.bool.is_tablet);
    }

	/**
	 * Set once in the second static block from class and package probes.
	 */
	public static final boolean HAVE_SLOOKSMARTCLIP_API;
	public static final boolean HAVE_SLOOKBEZELINTERACTION_API;
	public static final boolean IS_MULTIWINDOW_DEVICE;
	public static final boolean IS_RUNNING_UNDER_KNOX;
	public static final boolean HAVE_MOBILE_PRINT_APP;

	/**
	 * Substring match on Build.MODEL, so any model string containing one of the listed codes
	 * matches, including longer variants.
	 */
	public static boolean isMondrianOrPicassoInProduction() {
		String modelName = Build.MODEL;
		boolean isMondrianOrPicasso = false;
		 if (((modelName.contains("T320")) ||
				 (modelName.contains("T321")) ||
				 (modelName.contains("T325")) ||
				 (modelName.contains("T520")) ||
				 (modelName.contains("T525")))
			) {
			 isMondrianOrPicasso = true;
		}

		return isMondrianOrPicasso;
	}
	/**
	 * True when the listed cloud package is installed; only its presence is checked.
	 */
	public static boolean isMemoSyncAvailable() {
		boolean syncAvailable = false;
		try {
			getAppContext().getPackageManager().getApplicationInfo("com.samsung.android.scloud", 0);
			syncAvailable = true;
		}catch (PackageManager.NameNotFoundException ignore) {
		}
		return syncAvailable;
	}

	 static {
		Class<?> clsMethod;
		Method m = null;
		try {
			clsMethod = Class
					.forName("android.view.View");
			m = clsMethod.getMethod(
					"getHoverPopupWindow");
		} catch (Throwable ignore) {
		}
		HAVE_SEC_CUSTOM_HOVER_API = (m != null);

		Method[] methods = null;
		try {
			clsMethod = Class
					.forName("com.samsung.android.sdk.look.smartclip.SlookSmartClip");
			methods = clsMethod.getMethods();
		} catch (Throwable ignore) {
		}
		HAVE_SLOOKSMARTCLIP_API = (methods != null);

		methods = null;
		try {
			clsMethod = Class
					.forName("com.samsung.android.quickconnect.QuickConnectManager");
			methods = clsMethod.getMethods();
		} catch (Throwable ignore) {
		}
		HAVE_SLOOKBEZELINTERACTION_API = (methods != null);

		boolean isMultiWindowDevice = false;
		try {
			PackageManager packManager = getAppContext().getPackageManager();
			if ((packManager != null)
					&& packManager.hasSystemFeature("com.sec.feature.multiwindow")) {
				Class.forName("android.sec.multiwindow.MultiWindow");
				isMultiWindowDevice = true;
			}
		} catch (Throwable ignore) {
		}
		IS_MULTIWINDOW_DEVICE = isMultiWindowDevice;

		IS_RUNNING_UNDER_KNOX = Utils.getAppContext().getPackageName()
				.startsWith("sec_container_");
		
		HAVE_MOBILE_PRINT_APP = isMobilePrintAppAvailable(getAppContext());
	}

	/**
	 * Always false.
	 */
	public static boolean isMassProduct() {
		return false;
	}

	/**
	 * Needs the three build properties with the given values and a shorter screen side of 720 or
	 * 1280. Since getScreenWidthAbs returns the shorter side, a 1280x800 screen gives 800 and does
	 * not match.
	 */
	public static boolean isFonbletHD() {
		boolean fonbletHD = false;

		if (SystemProperties.get("ro.build.scafe").equals("americano")
				&& SystemProperties.get("ro.build.scafe.size").equals("short")
				&& SystemProperties.get("ro.build.scafe.shot").equals("double")
				&& ((getScreenWidthAbs() == 720) || (getScreenWidthAbs() == 1280))) {

			fonbletHD = true;
		}

		return fonbletHD;
	}

	/**
	 * Substring match on Build.MODEL for "A700".
	 */
	public static boolean isTBasedFonblet() {
		boolean isTBasedFonblet = false;

		if (Build.MODEL.contains("A700")) {
			isTBasedFonblet = true;
		}

		return isTBasedFonblet;
	}

	/**
	 * Substring match of Build.MODEL against the six listed model codes.
	 */
	public static boolean isTvDpiDevice() {
		String modelName = Build.MODEL;
		final boolean IS_TVDPI_DEVICE;
		if (((modelName.contains("T330")) ||
			  (modelName.contains("T331")) ||
			  (modelName.contains("T332")) ||
			  (modelName.contains("T335")) ||
			  (modelName.contains("T337")) ||
			  (modelName.contains("T365"))
			)){
			IS_TVDPI_DEVICE = true;
		} else {
			IS_TVDPI_DEVICE = false;
		}

		return IS_TVDPI_DEVICE;
	}

	/**
	 * Exact pixel match in the current orientation against MDPI_H_WIDTH by MDPI_V_HEIGHT.
	 */
	public static boolean isMdpiDevice() {
		final boolean IS_MDPI_DEVICE;
		Context currentContext = getAppContext();
		DisplayMetrics outMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)currentContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(outMetrics);
		int iScreenWidth = outMetrics.widthPixels;
		int iScreenHeight = outMetrics.heightPixels;
		if ((iScreenWidth == MDPI_H_WIDTH)
				&& (iScreenHeight == MDPI_V_HEIGHT)) {
			IS_MDPI_DEVICE = true;
		} else {
			IS_MDPI_DEVICE = false;
		}
		return IS_MDPI_DEVICE;

	}
	/**
	 * Exact pixel match in the current orientation against HDPI_H_WIDTH by HDPI_V_HEIGHT.
	 */
	public static boolean isHdpiDevice() {
		final boolean IS_HDPI_DEVICE;
		Context currentContext = getAppContext();
		DisplayMetrics outMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)currentContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(outMetrics);
		int iScreenWidth = outMetrics.widthPixels;
		int iScreenHeight = outMetrics.heightPixels;
		if ((iScreenWidth == HDPI_H_WIDTH)
				&& (iScreenHeight == HDPI_V_HEIGHT)) {
			IS_HDPI_DEVICE = true;
		} else {
			IS_HDPI_DEVICE = false;
		}
		return IS_HDPI_DEVICE;

	}

	/**
	 * Substring match on Build.MODEL for "N91".
	 */
	public static boolean isTModel() {
		String modelName = Build.MODEL;
		final boolean IS_T_MODEL;
		if (modelName.contains("N91")) {
			IS_T_MODEL = true;
		} else {
			IS_T_MODEL = false;
		}
		return IS_T_MODEL;
	}

	/**
	 * Calls a public isAccessoryKeyboardState method on the InputMethodManager by reflection and
	 * returns its Integer; when the method is missing or the call fails, the error is logged and 0
	 * is returned.
	 */
	public static int isAccessoryKeyboardState(InputMethodManager imm) {
		Method method;
		int result = 0;
		try {
			method = imm.getClass().getMethod("isAccessoryKeyboardState");

			if (method == null) {
				return 0;
			}
			result = (Integer) method.invoke(imm);
		} catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
			Logger.e(TAG, "Fail to invoke isAccessoryKeyboardState");
		}

		return result;
	}

	/**
	 * A null context sends nothing.
	 */
	public static void sendUpdateAllWidgetBroadcastEvent(Context context) {

		Intent intent = new Intent(Utils.MemoWidget.ACTION_UPDATE_ALL_WIDGET);

		if (context != null)
			context.sendBroadcast(intent);

	}

	/**
	 * Keeps the text after the first "memo" in the path: "/data/data/" + MEMO_PKG_NAME +
	 * "/app_attach/a.jpg" gives "/app_attach/a.jpg". Without "memo" the path is returned
	 * unchanged; an earlier "memo" in a parent folder would cut there instead.
	 */
	public static String getRelativePath(String absolutePath){
		String relativePath = absolutePath;
		String targetString = "memo";

		int idx = absolutePath.indexOf(targetString);

		if(idx != -1) {
			relativePath = absolutePath.substring(idx + targetString.length());
		}
		return relativePath;
	}

	/**
	 * Reverses getRelativePath: a path that lacks the package name but contains "app_attach" gets
	 * the app's data directory prefixed, so "/app_attach/a.jpg" becomes dataDir +
	 * "/app_attach/a.jpg". Other paths are returned unchanged.
	 */
	public static String getAbsolutePath(Context ctx, String relativePath){
		String absolutePath = relativePath;

		if(!relativePath.contains(MEMO_PKG_NAME) && relativePath.contains("app_attach")) {
			absolutePath = ctx.getApplicationInfo().dataDir + relativePath;
		}
		return absolutePath;
	}

	/**
	 * Returns 1 in emergency mode and 0 otherwise; callers compare the result with 1.
	 */
	public static int isUPSM() {
		EmergencyManager emMgr = EmergencyManager.getInstance(getAppContext());
		return emMgr.isEmergencyMode() ? 1 : 0;
	}

	/**
	 * True when the telephony call state is CALL_STATE_IDLE, meaning no call is ringing or active.
	 */
	public static boolean isNoOutgoingCall() {
		TelephonyManager mTm = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (mTm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True on Korean or Chinese models that are not tablets.
	 */
	public static boolean isSamsungAppsDownloadable() {
		return (IsKoreanModel() || IsChineseModel()) && (! isTablet());
	}

	/**
	 * Picks the memo or category popup text view, replaces each %s in its string with an image tag
	 * and renders it as HTML. The image getter ignores the tag's source and always returns the
	 * create icon at its natural size. When the view is not found, nothing changes.
	 */
	public static void setNoMemosPopupText(View v,int popup) {


		Html.ImageGetter imgGetter = new Html.ImageGetter() {
          public Drawable getDrawable(String source) {

          int resID = R.drawable.memo_popup_icon_create;

          BitmapDrawable d = (BitmapDrawable) getAppContext()
              .getResources().getDrawable(resID);

          d.setBounds(0, 0,d.getIntrinsicWidth(),
              d.getIntrinsicHeight());
			  d.setGravity(Gravity.CENTER);
          return d;
          }
        };
		TextView noMemosPopup  = (TextView) v.findViewById(popup == NO_MEMO_POPUP?R.id.no_memos_popup:R.id.no_category_popup);
		if(noMemosPopup != null) {
			String noMemos = getAppContext().getString(popup==NO_MEMO_POPUP ? R.string.no_memos_popup : R.string.no_categories_popup);
			noMemos = addImageToNoMemosPopup(noMemos);
	        noMemosPopup.setText(Html.fromHtml(noMemos, imgGetter, null));
		}
	}
	private static String addImageToNoMemosPopup(String text) {
	     StringBuffer sb = new StringBuffer();
	     Pattern p = Pattern.compile("%s");
	     Matcher m = p.matcher(text);
	     Resources res = getAppContext().getApplicationContext().getResources();
	     String largeIcon = "<img src=\"@drawable/" + res.getResourceEntryName(R.drawable.memo_popup_icon_create) + "\" align=\"middle\"/>";

	     while (m.find()) { m.appendReplacement(sb,largeIcon); }
	     m.appendTail(sb);

	     String finalString = sb.toString();

	     return finalString;
	}
	static final long MIN_MEMORY_SIZE = 52428800; //50MB

	/**
	 * True at or below MIN_MEMORY_SIZE; also true when storage is not mounted, because the size is
	 * then -1.
	 */
	public static boolean checkLowMemory() {

		return getAvailableExternalMemorySize() <= MIN_MEMORY_SIZE;
	}

	/**
	 * Free bytes are available blocks times block size: 10,000 blocks of 4096 bytes is 40,960,000,
	 * under the 50 MB limit. Returns -1 when external storage is not mounted.
	 */
	public static long getAvailableExternalMemorySize() {
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSizeLong();
			long availableBlocks = stat.getAvailableBlocksLong();
			return availableBlocks*blockSize;
		} else {
			return -1;
		}
	}

	public static boolean externalMemoryAvailable() {
		return android.os.Environment.getExternalStorageState().equals(
		android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Range U+0900 inclusive up to U+0DFF exclusive.
	 */
	public static boolean isIndianChar(char mChar) {
		return (mChar >= 0x0900 && mChar < 0x0DFF);
	}

	/**
	 * Range U+1780 to U+17F9, both inclusive.
	 */
	public static boolean isKhmerChar(char mChar) {
		return (mChar >= 0x01780 && mChar <= 0x017F9);
	}

	/**
	 * True when any file-scheme URI ends in .vts or .vcs, in all lower or all upper case; mixed
	 * case such as ".Vcs" does not match. Null entries are skipped, and the loop stops at the
	 * first match.
	 */
	public static boolean containNotSupportedFormat(ArrayList<Uri> uriList) {
		String re = ".*\\.(vts|vcs|VTS|VCS)";
		boolean mNotSupported = false;
		for (Uri uri : uriList) {
			if (uri == null) continue;
			if ("file".equals(uri.getScheme()) && uri.toSafeString().matches(re)) {
				mNotSupported = true;
				break;
			}
		}
		return mNotSupported;
	}

	public static boolean isFromDeleteMemo() {
		return isFromDeleteMemo;
	}

	public static void SetIsFromDeleteMemo(boolean value) {
		isFromDeleteMemo = value;
	}

	/**
	 * In a work profile or device-owner setup this only checks installation through
	 * isAFWEnabledPkg. Otherwise any state except DISABLED and DISABLED_USER counts as enabled,
	 * including DEFAULT. A package that is not installed throws IllegalArgumentException and gives
	 * false.
	 */
	public static boolean isEnabledPkg(Context context, String packageName) {
		if (isFromAfwMode(context)) {
			return isAFWEnabledPkg(context, packageName);
		}

		try {
			int enable = context.getPackageManager().getApplicationEnabledSetting(packageName);
			if (PackageManager.COMPONENT_ENABLED_STATE_DISABLED != enable
					&& PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER != enable) {
				Logger.d(TAG, packageName + " is enabled");
				return true;
			}
			Logger.d(TAG, packageName + " is disabled");
		} catch (IllegalArgumentException e) {
			Logger.d(TAG, packageName + " is not installed");
		}

		return false;
	}

	public static boolean isFromAfwMode(Context context){
		return isFromByodAfwMode(context) || isFromClAfwMode(context);
	}

	/**
	 * True when any active device admin's package is the device owner; a null manager or no admins
	 * gives false.
	 */
	public static boolean isFromClAfwMode(Context context) {
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if(dpm != null && dpm.getActiveAdmins() != null){
			for (ComponentName object : dpm.getActiveAdmins()) {
				if (dpm.isDeviceOwnerApp(object.getPackageName())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * True when this process is not running as the owner user and the user manager lists more than
	 * one profile.
	 */
	public static boolean isFromByodAfwMode(Context context){

		UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
		List<UserHandle> profiles = um.getUserProfiles();

		return profiles != null && UserHandle.myUserId() != UserHandle.USER_OWNER && profiles.size() > 1;
	}

	/**
	 * Checks only that the package is installed; its enabled state is not read.
	 */
	public static boolean isAFWEnabledPkg(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		boolean app_installed = false;
		try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * A missing package is logged and gives false.
	 */
	public static boolean isMobilePrintAppAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.sec.android.app.mobileprint", PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(TAG, "isMobilePrintAppAvailable", e);
			return false;
		}
		return true;
	}

	/**
	 * Skipped only when the country code is exactly "KOREA"; unlike IsKoreanModel, this comparison
	 * is case-sensitive.
	 */
	public static void sendMediaScanEvent(Context c){

		if(!"KOREA".equals(SystemProperties.get("ro.csc.country_code"))){
			c.sendBroadcast(new Intent(Utils.MTP_SCAN_ACTION));
		}
	}

	/**
	 * A null telephony service gives false.
	 */
	public static boolean isVoiceCapable(Context context) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephony != null && telephony.isVoiceCapable();
	}

	/**
	 * Needs more than one profile; then any profile whose serial number is neither 0 nor 100 or
	 * more gives true. Serials {0, 10} give true; {0, 150} give false. A null user manager gives
	 * false.
	 */
	public static boolean isAFWManaged(Context context) {

		boolean isAFWManaged = false;
		UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);

		if (um != null) {
			List<UserHandle> profiles = um.getUserProfiles();
			android.os.Process.myUserHandle();

			if (profiles.size() > 1) {
				for (UserHandle profile : profiles) {

					long id = um.getSerialNumberForUser(profile);

					if (id >= 100) {
						continue;
					} else if (id == 0) {
						continue;
					} else {
						isAFWManaged = true;
						break;
					}
				}
			} else {
				return false;
			}
		}

		return isAFWManaged;
	}

	/**
	 * Removes a lone high surrogate at the end and a lone low surrogate at the start, left when
	 * text is cut through the middle of a two-unit character such as an emoji. Only one character
	 * at each end is checked; null or empty input gives "".
	 */
	public static String removeBrokenEmojiChar(String string) {
		if (TextUtils.isEmpty(string)) {
			string = "";
		} else {
			int length = string.length();
			char ch = string.charAt(length - 1);
			if (Character.isHighSurrogate(ch)) {
				string = string.substring(0, length - 1);
			}
			if (TextUtils.isEmpty(string)) {
				string = "";
			} else {
				ch = string.charAt(0);
				if (Character.isLowSurrogate(ch)) {
					string = string.substring(1);
				}
			}
		}
		return string;
	}

	/**
	 * Finds the image's media-store row by its file path and returns the content URI for its id.
	 * When no row exists but the file does, a row is inserted and its URI returned. Null
	 * arguments, a missing file, or an SQL or security error give null. The cursor is closed in
	 * the finally block, also on the early returns.
	 */
	public static Uri getImageContentUri(Context context, File imageFile) {
		Cursor cursor = null;
		if(imageFile == null || context == null){
			return null;
		}
		try {
			final String filePath = imageFile.getAbsolutePath();
			cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID},
					MediaStore.Images.Media.DATA + "=? ",
					new String[] { filePath },
					null);

			if (cursor != null && cursor.moveToFirst()) {

				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
				// This literal is the same as MEDIA_URI, so the result is MEDIA_URI followed by
				// "/" and the id.
				Uri baseUri = Uri.parse("content://media/external/images/media");
				return Uri.withAppendedPath(baseUri, "" + id);
			} else {
				if (imageFile.exists()) {

					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.DATA, filePath);

					return context.getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				} else {
					return null;
				}
			}
		} catch (SQLException sqle) {
			Logger.e(TAG, "getImageContentUri()", sqle);
		} catch (SecurityException se) {
			Logger.e(TAG," getImageContentUri : ", se);
		} finally {
			if (cursor != null){
				cursor.close();
			}
		}
		return null;

	}
}
