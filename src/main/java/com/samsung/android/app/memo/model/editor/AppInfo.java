/*
 * Value object bundling an app entry's title, icon, launch intent and package name. Values are
 * fixed at construction because there are no setters.
 */
package com.samsung.android.app.memo.model.editor;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class AppInfo {
	String mTitleResurce;
	String mPkgName;
	Drawable mIconDrawable;
	Intent mIntent;
	
	/**
	 * The argument order differs from the field order: title, icon, intent, then package name.
	 */
	public AppInfo(String title, Drawable icon, Intent intent, String pkgName) {
		this.mTitleResurce = title;
		this.mIconDrawable = icon;
		this.mIntent = intent;
		this.mPkgName = pkgName;
	}
	public Intent getmIntent() {
		return mIntent;
	}
	
	public String getTitleString() {
		return mTitleResurce;
	}
	
	public Drawable getIconDrawable() {
		return mIconDrawable;
	}
	
	public String getPkgName() {
		return mPkgName;
	}
}
