/*
 * Asks VRUtils to show the memo LED notification when the screen turns off and to clear it when
 * the screen turns on. This happens only if the LED sysfs file exists and both LED settings are
 * on.
 */
package com.samsung.android.app.memo.control.core.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.app.memo.control.core.sync.Logger;

public class ScreenReceiver extends BroadcastReceiver{

	private static final String TAG = "ScreenReceiver";
	private Context mContext = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d(TAG, "onReceive() intent:" + intent);
		if(intent != null && intent.getAction() != null){
			Logger.d(TAG, "onReceive() action:" + intent.getAction());
			// The context is stored for showHideLedNotification. It stays null until the first
			// broadcast that carries an action.
			mContext = context;
			if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
				showHideLedNotification(true);
			}else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
				showHideLedNotification(false);
			}
		}
	}

	void showHideLedNotification(boolean show){
		Logger.d(TAG, "showHideLedNotification() show:" + show);
		if( VRUtils.hasLED() && mContext != null && VRUtils.isEnabledLED(mContext))
			VRUtils.toggleMemoLed(show, mContext);
	}
}
