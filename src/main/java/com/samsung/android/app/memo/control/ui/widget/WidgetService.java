/*
 * Supplies the widget's collection views through MemoViewsFactory. On creation it first syncs the
 * stored button-shape flag with Utils.isShowBtnBg(), and it broadcasts an update-all-widgets
 * intent only when that flag changed.
 */
package com.samsung.android.app.memo.control.ui.widget;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViewsService;

import com.samsung.android.app.common.util.Utils;

public class WidgetService extends RemoteViewsService {
	@Override 
	public RemoteViewsFactory onGetViewFactory(Intent intent) { 
		return new MemoViewsFactory(this.getApplicationContext(), intent); 
	}

	@Override
	public void onCreate() {
		// The preference sync runs before the superclass setup.
		this.enableButtonShape();
		super.onCreate();
	}

	private void enableButtonShape() {
		final SharedPreferences widgetPref = this.getApplicationContext().getSharedPreferences("widgetPref", MODE_PRIVATE);
		boolean oldBackground = widgetPref.getBoolean("showButtonShape", false);
		boolean newBackground = Utils.isShowBtnBg();
		// The flag is written and widgets are refreshed only on a real change, so repeated service
		// starts with the same setting send no broadcast.
		if (oldBackground != newBackground) {
			SharedPreferences.Editor editor = widgetPref.edit();
			editor.putBoolean("showButtonShape", newBackground);
			// commit writes synchronously, so the new value is stored before the broadcast makes
			// widgets redraw.
			editor.commit();
			this.getApplicationContext().sendBroadcast( new Intent("com.samsung.android.widget.memo.UPDATE_ALL_WIDGET"));
		}
	}
}
