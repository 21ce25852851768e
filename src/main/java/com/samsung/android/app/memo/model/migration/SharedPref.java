/*
 * Static accessors for flags and values kept in one private SharedPreferences file: restore and
 * backup progress flags, a saved name, a sign-in flag, the last update-check date and a mode flag.
 * Each call opens the file by name. Readers return a default when nothing was saved, and setters
 * use apply.
 */
package com.samsung.android.app.memo.model.migration;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {

	/**
	 * Public key constant; no method in this class reads or writes a value under it.
	 */
	public static final String SPLIT_BAR_POSITION = "pref_key_splitbar_position";
	/**
	 * Every accessor below opens this one file, so all keys share it and stay private to the app.
	 */
	private static final String PREFERENCES_MIGRATION = "MIGRATION_PREFERENCES";

	// Restoration of TMemo2 in process
	private static final String PREFERENCES_KIES_TMEMO2_RESTORING_IN_PROCESS_FLAG = "IS_KIES_TMEMO2_RESTORING_IN_PROCESS";
	// Restoration of memo in process
	private static final String PREFERENCES_KIES_MEMO_RESTORING_IN_PROCESS_FLAG = "IS_KIES_MEMO_RESTORING_IN_PROCESS";
	// Backup of memo in process
	private static final String PREFERENCES_KIES_MEMO_BACKING_UP_IN_PROCESS_FLAG = "IS_KIES_MEMO_BACKING_UP_IN_PROCESS";
	// Saved SA name
	private static final String PREFERENCES_SA_NAME = "SA_NAME";
	// Sign-in completed
	private static final String PREFERENCES_IS_SIGNIN_COMPLETED = "IS_SIGNIN_COMPLETED";
	//Update check last day
	private static final String PREFERENCES_CHECK_UPDATE_LAST_YEAR = "CHECK_UPDATE_LAST_YEAR";
	private static final String PREFERENCES_CHECK_UPDATE_LAST_DAY = "CHECK_UPDATE_LAST_DAY";
	// AFW mode
	private static final String PREFERENCES_IS_AFW_MODE = "IS_AFW_MODE";


	/**
	 * Returns false until the flag has been set.
	 */
	public static boolean isTMemo2RestoringInProcess(Context aContext) {
		SharedPreferences sharedPref = aContext.getSharedPreferences(
				PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
		return sharedPref.getBoolean(
				PREFERENCES_KIES_TMEMO2_RESTORING_IN_PROCESS_FLAG, false);
	}

	public static void setTMemo2RestoringInProcessFlag(Context aContext,
			boolean val) {
		SharedPreferences sharedPref = aContext.getSharedPreferences(
				PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putBoolean(PREFERENCES_KIES_TMEMO2_RESTORING_IN_PROCESS_FLAG,
				val);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a read right after this call already sees the new value.
		prefEditor.apply();
	}

	/**
	 * Returns false when no restore was ever flagged.
	 */
	public static boolean isMemoRestoringInProcess(Context aContext) {
		SharedPreferences sharedPref = aContext.getSharedPreferences(
				PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
		return sharedPref.getBoolean(
				PREFERENCES_KIES_MEMO_RESTORING_IN_PROCESS_FLAG, false);
	}

	public static void setMemoRestoringInProcessFlag(Context aContext,
			boolean val) {
		SharedPreferences sharedPref = aContext.getSharedPreferences(
				PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putBoolean(PREFERENCES_KIES_MEMO_RESTORING_IN_PROCESS_FLAG,
				val);
		prefEditor.apply();
	}

	/**
	 * Returns false when no backup was ever flagged.
	 */
	public static boolean isMemoBackingUpInProcess(Context aContext) {
		SharedPreferences sharedPref = aContext.getSharedPreferences(
				PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
		return sharedPref.getBoolean(
				PREFERENCES_KIES_MEMO_BACKING_UP_IN_PROCESS_FLAG, false);
	}

	public static void setMemoBackingUpInProcessFlag(Context aContext,
			boolean val) {
		SharedPreferences sharedPref = aContext.getSharedPreferences(
				PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putBoolean(PREFERENCES_KIES_MEMO_BACKING_UP_IN_PROCESS_FLAG,
				val);
		prefEditor.apply();
	}

	public static String getSAName(Context aContext) {
		SharedPreferences pref = aContext.getSharedPreferences(
				PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
		// Returns null when no name has been saved.
		return pref.getString(PREFERENCES_SA_NAME, null);
	}

	public static void setSAName(Context aContext, String value) {
		SharedPreferences pref = aContext.getSharedPreferences(
				PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREFERENCES_SA_NAME, value);
		editor.apply();
	}

	/**
	 * Returns false until sign-in has been flagged.
	 */
	public static boolean isSignInCompleted(Context aContext) {
		SharedPreferences pref = aContext.getSharedPreferences(
				PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
		return pref.getBoolean(PREFERENCES_IS_SIGNIN_COMPLETED, false);
	}

	public static void setSignInCompletedFlag(Context aContext, boolean val) {
		SharedPreferences sharedPref = aContext.getSharedPreferences(
				PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putBoolean(PREFERENCES_IS_SIGNIN_COMPLETED, val);
		prefEditor.apply();
	}
	
	public static int getCheckUpdateLastYear(Context aContext) {
		SharedPreferences pref = aContext.getSharedPreferences(
				PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
		// Returns -1 when no check date has been recorded. Before any call to
		// setCheckUpdateLastDate, both this and getCheckUpdateLastDay return -1.
		return pref.getInt(PREFERENCES_CHECK_UPDATE_LAST_YEAR, -1);
	}
	
	public static int getCheckUpdateLastDay(Context aContext) {
		SharedPreferences pref = aContext.getSharedPreferences(
				PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
		return pref.getInt(PREFERENCES_CHECK_UPDATE_LAST_DAY, -1);
	}
	
	/**
	 * Year and day go through one editor and one apply, so they are applied together and readers
	 * never see only one of them updated.
	 */
	public static void setCheckUpdateLastDate(Context aContext, int year, int day) {
		SharedPreferences pref = aContext.getSharedPreferences(
				PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(PREFERENCES_CHECK_UPDATE_LAST_YEAR, year);
		editor.putInt(PREFERENCES_CHECK_UPDATE_LAST_DAY, day);
		editor.apply();
	}

	/**
	 * Returns false when the mode was never flagged.
	 */
	public static boolean isAFWMode(Context aContext) {
		SharedPreferences pref = aContext.getSharedPreferences(
				PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
		return pref.getBoolean(PREFERENCES_IS_AFW_MODE, false);
	}
	
	public static void setAFWModeFlag(Context aContext, boolean val) {
		SharedPreferences sharedPref = aContext.getSharedPreferences(
				PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putBoolean(PREFERENCES_IS_AFW_MODE, val);
		prefEditor.apply();
	}
}
