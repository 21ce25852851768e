/*
 * Static helpers for the recording LED. hasLED detects the LED sysfs file, isEnabledLED reads two
 * system settings, and toggleMemoLed posts or cancels a notification carrying a blink pattern.
 * Callers check hasLED and isEnabledLED before calling toggleMemoLed.
 */
package com.samsung.android.app.memo.control.core.voice;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.provider.Settings;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.Logger;

import java.io.File;

public class VRUtils {
	private final static int LED_NOTIF_ID = 19999;
	private final static int LED_ON_TIME = 500;
	private final static int LED_OFF_TIME = 500;
	/**
	 * Shared flag read by toggleMemoLed. While it is false, a request to switch the LED on cancels
	 * the notification instead of posting it.
	 */
	public static boolean isRecording = false;
	public static boolean hasLED(){
		String LED_FILE = "/sys/class/sec/led/led_pattern";
		boolean result = false;
		File file = new File(LED_FILE);
		result = file.exists();
		Logger.d("VRUtils", "hasLED() result:" + result);
		return result;
	}
	
	public static boolean isEnabledLED(Context context){
		boolean result = false;
		// Each setting defaults to 1 when absent, so the LED counts as enabled unless either
		// setting is explicitly 0.
		if(Settings.System.getInt(context.getContentResolver(), "led_indicator_voice_recording",1) != 0
			&& Settings.System.getInt(context.getContentResolver(), "led_indicator_missed_event",1) != 0){
			Logger.d("VRUtils", "isEnabledLED() true");
			result = true;
		}else{
			Logger.d("VRUtils", "isEnabledLED() false");
			result = false;
		}
		return result;
	}
	
	public static void toggleMemoLed(boolean enable, Context mContext){
		Logger.d("VRUtils", "toggleMemoLed() enable:" + enable + " isRecording:" + isRecording);
		Notification notif;
		NotificationManager notifMgr = null;

		if(mContext != null){
			notifMgr =  (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting needs both a recording in progress and enable set. Every other combination
			// cancels LED_NOTIF_ID, which also covers the case where nothing was posted.
			if(isRecording && enable){
				notif = new Notification.Builder(mContext).setSmallIcon(R.drawable.quick_panel_icon_mini_memo).build();
				// Opaque blue, blinking 500 ms on and 500 ms off. FLAG_SHOW_LIGHTS is what makes
				// the LED fields take effect.
				notif.ledARGB = Color.argb(255,0,0,255);
				notif.flags |= Notification.FLAG_SHOW_LIGHTS;
				notif.ledOnMS = LED_ON_TIME;
				notif.ledOffMS = LED_OFF_TIME;
				notifMgr.notify(LED_NOTIF_ID, notif);
			}else{
				notifMgr.cancel(LED_NOTIF_ID);
			}	
		}
	}
}
