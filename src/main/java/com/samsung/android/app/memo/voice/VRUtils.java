/*
 * Static helpers behind the recording LED. hasLED checks for a sysfs LED file, isEnabledLED reads
 * two system settings, and toggleMemoLed posts or cancels a notification that blinks the LED. The
 * static isRecording flag decides whether a show request actually posts.
 */
package com.samsung.android.app.memo.voice;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.provider.Settings;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.util.Logger;

import java.io.File;

public class VRUtils {
	public static boolean isRecording = false;
	
	/**
	 * A fixed ID lets the cancel call remove the same notification the show call posted.
	 */
	private static final int LED_NOTIF_ID = 19999;
	private static final int LED_ON_TIME = 500;
	private static final int LED_OFF_TIME = 500;
	
	public static boolean hasLED() {
		String LED_FILE = "/sys/class/sec/led/led_pattern";
		File f = new File(LED_FILE);
		boolean result = f.exists();
		Logger.d("VRUtils", "hasLED() result:" + result);
		return result;
	}
	
	public static boolean isEnabledLED(Context mContext) {
		boolean enable = true;
		// Both settings count as on when absent; if either one is 0, the LED is off.
		if (Settings.System.getInt(mContext.getContentResolver(), "led_indicator_voice_recording", 1) == 0
			|| Settings.System.getInt(mContext.getContentResolver(), "led_indicator_missed_event", 1) == 0) {
			enable = false;
		}
		if (enable)
			Logger.d("VRUtils", "isEnabledLED() true");
		else
			Logger.d("VRUtils", "isEnabledLED() false");

		return enable;
	}

	public static void toggleMemoLed(boolean flag, Context mContext) {
		Logger.d("VRUtils", "toggleMemoLed() enable:" + flag +" isRecording:" + isRecording);
		Notification notificationLED = null;

		if (mContext != null) {
			NotificationManager mNotifMan = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posts only while recording and when asked to show; every other combination cancels,
			// so with a context, flag false always clears the LED.
			if (isRecording && flag) {
				notificationLED = new Notification.Builder(mContext)
					.setSmallIcon(R.drawable.quick_panel_icon_mini_memo)
					.build();
				// Opaque blue, on and off for 500 ms each.
				notificationLED.ledARGB = Color.argb(255, 0, 0, 255);
				notificationLED.flags = notificationLED.flags | Notification.FLAG_SHOW_LIGHTS;
				notificationLED.ledOnMS = LED_ON_TIME;
				notificationLED.ledOffMS = LED_OFF_TIME;
				mNotifMan.notify(LED_NOTIF_ID, notificationLED);
			} else {
				mNotifMan.cancel(LED_NOTIF_ID);
			}
		}
	}

}
