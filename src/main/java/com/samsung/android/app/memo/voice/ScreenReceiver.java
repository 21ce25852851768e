/*
 * Switches the recording LED notification on screen broadcasts: screen off shows it when MemoApp
 * reports notifications enabled, and screen on clears it. The context from the latest broadcast is
 * kept for showHideLedNotification, which acts only when VRUtils finds an LED and its settings
 * allow it.
 */
package com.samsung.android.app.memo.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.app.memo.MemoApp;
import com.samsung.android.app.memo.util.Logger;

public class ScreenReceiver extends BroadcastReceiver {

	private Context mContext = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d("ScreenReceiver", "onReceive() intent:" + intent);

		if (intent == null || intent.getAction() == null)
			return;

		Logger.d("ScreenReceiver", "onReceive() action:" + intent.getAction());

		mContext = context;

		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)
			&& MemoApp.isShowNotificationEnabled()) {
			showHideLedNotification(true);
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			showHideLedNotification(false);
		}
	}

	void showHideLedNotification(boolean flag) {
		Logger.d("ScreenReceiver", "showHideLedNotification() show:" + flag);
		if (VRUtils.hasLED() && mContext != null && VRUtils.isEnabledLED(mContext)) {
			VRUtils.toggleMemoLed(flag, mContext);
		}
	}
}
