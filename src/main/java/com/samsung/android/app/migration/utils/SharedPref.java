package com.samsung.android.app.migration.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Utility Class which is useful to save and retrieve the migration and sync state flags
 * that are kept locally on the device.
 */
public class SharedPref {
    // define identifiers for shared preferences
    private static final String PREFERENCES_MIGRATION = "MIGRATION_PREFERENCES";
    /**
     * Every key below is stored in the single MIGRATION_PREFERENCES file. The string values are
     * what is written to the device. Renaming one orphans values already saved under the old name,
     * and reads then fall back to their defaults.
     */
    private static final String PREFERENCES_SA_VERIFY_SETTING = "IS_SA_VERIFIED";
    private static final String PREFERENCES_SA_NAME = "SA_NAME";
    private static final String PREFERENCES_TMEMO_IMPORT_DIALOG_STATE = "TMEMO_IMPORT_DIALOG_STATE";
    private static final String PREFERENCES_SYNC_MEMO_DIALOG_STATE = "SYNC_MEMO_DIALOG_STATE";
    private static final String PREFERENCES_LOCAL_MEMOS_MIGRATION_IN_PROCESS_FLAG = "IS_LOCAL_MIGRATION_IN_PROCESS";
    private static final String PREFERENCES_KIES_TMEMO2_RESTORING_IN_PROCESS_FLAG = "IS_KIES_TMEMO2_RESTORING_IN_PROCESS";
    private static final String PREFERENCES_KIES_MEMO_RESTORING_IN_PROCESS_FLAG = "IS_KIES_MEMO_RESTORING_IN_PROCESS";
    private static final String PREFERENCES_KIES_MEMO_BACKING_UP_IN_PROCESS_FLAG = "IS_KIES_MEMO_BACKING_UP_IN_PROCESS";
    private static final String PREFERENCES_SA_VERIFICATION_STARTED_FLAG = "IS_SA_VERIFICATION_STARTED";
    private static final String PREFERENCES_DO_NOT_SHOW_IMPORT_DIALOG = "DO_NOT_SHOW_IMPORT_DIALOG";
    private static final String PREFERENCES_DO_NOT_SHOW_SAMSUNG_ACCOUNT_DIALOG = "DO_NOT_SHOW_SAMSUNG_ACCOUNT_DIALOG";
    private static final String PREFERENCES_IS_SIGNIN_COMPLETED = "IS_SIGNIN_COMPLETED";
    private static final String PREFERENCES_IS_AFW_MODE = "IS_AFW_MODE";
    private static final String PREFERENCES_LOCAL_MEMOS_MIGRATION_COMPLETED_FLAG = "IS_LOCAL_MIGRATION_COMPLETED";
    private static final String PREFERENCES_IS_MEMO_RELAUNCHED_FOR_SYNC_MEMO_DIALOG_FLAG = "IS_MEMO_RELAUNCHED_FOR_SYNC_MEMO_DIALOG_FLAG";
    private static final String PREFERENCES_IS_MEMO_RELAUNCHED_FOR_TMEMO_IMPORT_DIALOG_FLAG = "IS_MEMO_RELAUNCHED_FOR_TMEMO_IMPORT_DIALOG_FLAG";

    /**
     * This method is used to check whether the local memo migration has completed.
     *
     * @param context represents application context
     * @return completion flag value
     */
    public static boolean isLocalMemosMigrationCompleted(final Context context) {
        // Every accessor here except setTMemoImportDialogState dereferences context directly, so a
        // null context throws NullPointerException. Reads return false when the key has never been
        // written.
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(PREFERENCES_LOCAL_MEMOS_MIGRATION_COMPLETED_FLAG, false);
    }

    /**
     * This method is used to set the flag when memo to cloud migration is successfully completed.
     *
     * @param context represents application context
     */
    public static void setLocalMemosMigrationCompletedFlag(final Context context) {
        // This flag can only be raised here. No method in this class writes false to it, so once
        // set it stays set as long as the app data exists.
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putBoolean(PREFERENCES_LOCAL_MEMOS_MIGRATION_COMPLETED_FLAG, true);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A read right after this call in the same process already sees true. A process killed
        // before the background write completes may not keep it.
        prefEditor.apply();
    }

    /**
     * This method is used to check whether the memo to cloud migration is in process.
     *
     * @param context represents application context
     * @return true if the migration is in process otherwise false
     */
    public static boolean isLocalMemosMigrationInProcess(final Context context) {
        // Defaults to false when never written, so a fresh install reads as not in process.
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(PREFERENCES_LOCAL_MEMOS_MIGRATION_IN_PROCESS_FLAG, false);
    }

    /**
     * This method is used to set the flag when memo to cloud migration is in process.
     *
     * @param context represents application context
     * @param val     true if local memo to cloud migration is in process otherwise false
     */
    public static void setLocalMemosMigrationInProcessFlag(final Context context, final boolean val) {
        // The flag is persisted. If the process ends while the migration runs, it still reads true
        // on the next launch until a caller stores false.
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putBoolean(PREFERENCES_LOCAL_MEMOS_MIGRATION_IN_PROCESS_FLAG, val);
        prefEditor.apply();
    }

    /**
     * This method is used to check whether the TMemo2 restore is in process.
     *
     * @param context represents application context
     * @return true if the restore is in process otherwise false
     */
    public static boolean isTMemo2RestoringInProcess(final Context context) {
        // Reads false until a value has been stored.
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(PREFERENCES_KIES_TMEMO2_RESTORING_IN_PROCESS_FLAG, false);
    }

    /**
     * This method is used to set the flag when TMemo2 restore is in process.
     *
     * @param context represents application context
     * @param val     true if TMemo2 restore is in process otherwise false
     */
    public static void setTMemo2RestoringInProcessFlag(final Context context, final boolean val) {
        // A true value outlives the process and stays set until a caller explicitly stores false.
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putBoolean(PREFERENCES_KIES_TMEMO2_RESTORING_IN_PROCESS_FLAG, val);
        prefEditor.apply();
    }

    /**
     * This method is used to check whether the Memo restore is in process.
     *
     * @param context represents application context
     * @return true if the restore is in process otherwise false
     */
    public static boolean isMemoRestoringInProcess(final Context context) {
        // This key is independent of the other in-process flags; nothing here stops several of
        // them from being true at once.
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(PREFERENCES_KIES_MEMO_RESTORING_IN_PROCESS_FLAG, false);
    }

    /**
     * This method is used to set the flag when Memo restore is in process.
     *
     * @param context represents application context
     * @param val     true if Memo restore is in process otherwise false
     */
    public static void setMemoRestoringInProcessFlag(final Context context, final boolean val) {
        // A true value outlives the process and stays set until a caller explicitly stores false.
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putBoolean(PREFERENCES_KIES_MEMO_RESTORING_IN_PROCESS_FLAG, val);
        prefEditor.apply();
    }

    /**
     * This method is used to check whether the Memo backing up is in process.
     *
     * @param context represents application context
     * @return true if the backup is in process otherwise false
     */
    public static boolean isMemoBackingUpInProcess(final Context context) {
        // Reads false until a value has been stored.
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(PREFERENCES_KIES_MEMO_BACKING_UP_IN_PROCESS_FLAG, false);
    }

    /**
     * This method is used to set the flag when Memo backing up is in process.
     *
     * @param context represents application context
     * @param val     true if Memo backing up is in process otherwise false
     */
    public static void setMemoBackingUpInProcessFlag(final Context context, final boolean val) {
        // A true value outlives the process and stays set until a caller explicitly stores false.
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putBoolean(PREFERENCES_KIES_MEMO_BACKING_UP_IN_PROCESS_FLAG, val);
        prefEditor.apply();
    }

    /**
     * This method is used to get the SYNC_MEMO_DIALOG status
     *
     * @param context represents application context
     * @return Selected SYNC_MEMO_DIALOG value
     */
    public static int getSyncMemoDialogState(final Context context) {
        // Returns 0 until a value has been stored, so a stored 0 cannot be told apart from an
        // unset state.
        return context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE)
                .getInt(PREFERENCES_SYNC_MEMO_DIALOG_STATE, 0);
    }

    /**
     * This method is used to set the SYNC_MEMO_DIALOG status
     *
     * @param context represents application context
     * @param val     this is the status of dialog box
     */
    public static void setSyncMemoDialogState(final Context context, final int val) {
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        // Any int is accepted; no range is checked here.
        editor.putInt(PREFERENCES_SYNC_MEMO_DIALOG_STATE, val);
        editor.apply();
    }

    /**
     * This method gives the user selection of TMemo Dialog
     *
     * @param context represents application context
     * @return User selected TMemo Dialog value
     */
    public static int getTMemoImportDialogState(final Context context) {
        // Returns 0 until a value has been stored, so a stored 0 cannot be told apart from an
        // unset state.
        return context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE)
                .getInt(PREFERENCES_TMEMO_IMPORT_DIALOG_STATE, 0);
    }

    /**
     * Stores the TMemo import dialog state; does nothing when context is null.
     *
     * @param context represents application context
     * @param val     TMemo import dialog state value
     */
    public static void setTMemoImportDialogState(final Context context, final int val) {
        // Unlike the other setters, a null context is tolerated, and the call then stores nothing.
        if (context != null) {
            final SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
            final SharedPreferences.Editor prefEditor = sharedPref.edit();
            prefEditor.putInt(PREFERENCES_TMEMO_IMPORT_DIALOG_STATE, val);
            prefEditor.apply();
        }
    }

    /**
     * check whether Samsung Account is verified for the current user
     *
     * @param context represents application context
     * @return true if SA verified otherwise false
     */
    public static boolean isSAVerified(final Context context) {
        // Reads false until updateVerifiedSA has stored a value. The flag reflects only what was
        // last stored, not a live account check.
        return context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE)
                .getBoolean(PREFERENCES_SA_VERIFY_SETTING, false);
    }

    /**
     * set flag for user Samsung Account verified or not
     *
     * @param context represents application context
     * @param value   true if SA is verified otherwise false
     */
    public static void updateVerifiedSA(final Context context, final boolean value) {
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREFERENCES_SA_VERIFY_SETTING, value);
        editor.apply();
    }

    /**
     * check whether Samsung Account verification has been started
     *
     * @param context represents application context
     * @return verification started flag value
     */
    public static boolean isSAVerificationStarted(final Context context) {
        // Reads false until setSAVerificationStartedFlag has stored a value.
        return context.getSharedPreferences(PREFERENCES_MIGRATION,
                Context.MODE_PRIVATE).getBoolean(PREFERENCES_SA_VERIFICATION_STARTED_FLAG, false);
    }

    /**
     * This method is used to set a flag as true once the user has started sa verification.
     *
     * @param context represents application context.
     * @param flag    represents the verification flag being set.
     */
    public static void setSAVerificationStartedFlag(final Context context, final boolean flag) {
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREFERENCES_SA_VERIFICATION_STARTED_FLAG, flag);
        editor.apply();
    }

    /**
     * get the stored Samsung Account name
     *
     * @param context represents application context
     * @return string of sa name, or null if none is stored
     */
    public static String getSAName(final Context context) {
        // The null default means an absent name reads as null rather than as an empty string.
        return context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE)
                .getString(PREFERENCES_SA_NAME, null);
    }


    /**
     * set the Samsung Account name.
     *
     * @param context represents application context
     * @param value   sa name
     */
    public static void setSAName(final Context context, final String value) {
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        // Under the SharedPreferences contract, storing null removes the key, after which
        // getSAName returns null again.
        editor.putString(PREFERENCES_SA_NAME, value);
        editor.apply();
    }

    /**
     * check whether user checked Do Not Show Checkbox while showing the import dialog popup.
     *
     * @param context represents application context
     * @return return the value of import dialog
     */
    public static boolean isImportDoNotShowFlagSet(final Context context) {
        // Reads false until the checkbox state has been stored.
        return context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE)
                .getBoolean(PREFERENCES_DO_NOT_SHOW_IMPORT_DIALOG, false);
    }

    /**
     * This method is used to keep the state of check box.
     * weather to show the Import dialog or not
     *
     * @param context represents application context
     * @param value   true if you do want to not show any dialog otherwise false
     */
    public static void setImportDoNotShowFlag(final Context context, final boolean value) {
        // The value is persisted, so it keeps applying across launches until a caller stores
        // false.
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREFERENCES_DO_NOT_SHOW_IMPORT_DIALOG, value);
        editor.apply();
    }


    /**
     * This method  is used to check whether memo Relaunched for SYNC MEMO dialog
     *
     * @param context represents application context
     * @return memo relaunch flag value for SYNC MEMO dialog
     */
    public static boolean isMemoRelaunchedForSyncMemoDialog(final Context context) {
        // Reads false until setMemoRelaunchedForSyncMemoDialogFlag has stored a value.
        return context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE)
                .getBoolean(PREFERENCES_IS_MEMO_RELAUNCHED_FOR_SYNC_MEMO_DIALOG_FLAG, false);
    }

    /**
     * This method is used to set the flag when memo is about to get relaunched for  SYNC MEMO dialog.
     *
     * @param context represents application context
     * @param value   true if memo is about to get relaunched for SYNC MEMO dialog otherwise false
     */
    public static void setMemoRelaunchedForSyncMemoDialogFlag(final Context context, final boolean value) {
        // A true value stays set across restarts until a caller stores false.
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREFERENCES_IS_MEMO_RELAUNCHED_FOR_SYNC_MEMO_DIALOG_FLAG, value);
        editor.apply();
    }

    /**
     * This method  is used to check whether memo Relaunched for TMemo Import dialog
     *
     * @param context represents application context
     * @return memo relaunch flag value for TMemo Import dialog
     */
    public static boolean isMemoRelaunchedForTMemoImportDialog(final Context context) {
        // Reads false until setMemoRelaunchedForTMemoImportDialogFlag has stored a value.
        return context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE)
                .getBoolean(PREFERENCES_IS_MEMO_RELAUNCHED_FOR_TMEMO_IMPORT_DIALOG_FLAG, false);
    }

    /**
     * This method is used to set the flag when memo is about to get relaunched for TMemo Import dialog.
     *
     * @param context represents application context
     * @param value   true if memo is about to get relaunched for TMemo Import dialog otherwise false
     */
    public static void setMemoRelaunchedForTMemoImportDialogFlag(final Context context, final boolean value) {
        // A true value stays set across restarts until a caller stores false; it is separate from
        // the SYNC MEMO relaunch key.
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREFERENCES_IS_MEMO_RELAUNCHED_FOR_TMEMO_IMPORT_DIALOG_FLAG, value);
        editor.apply();
    }

    /**
     * check whether user checked Do Not Show Checkbox while showing the Samsung Account dialog popup.
     *
     * @param context represents application context
     * @return return the value of  sa dialog
     */
    public static boolean isSADoNotShowFlagSet(final Context context) {
        // Reads false until the checkbox state has been stored.
        return context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE)
                .getBoolean(PREFERENCES_DO_NOT_SHOW_SAMSUNG_ACCOUNT_DIALOG, false);
    }

    /**
     * This method is used to keep the state of check box.
     * weather to show the Samsung Account dialog or not
     *
     * @param context represents application context
     * @param value   true if you do want to not show any dialog otherwise false
     */
    public static void setSADoNotShowFlag(final Context context, final boolean value) {
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREFERENCES_DO_NOT_SHOW_SAMSUNG_ACCOUNT_DIALOG, value);
        editor.apply();
    }

    /**
     * It will check if signIn process is completed or not.
     *
     * @param context represents application context
     * @return return true if signIn process is completed otherwise false
     */
    public static boolean isSignInCompleted(final Context context) {
        // Reads false until setSignInCompletedFlag has stored a value.
        return context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE)
                .getBoolean(PREFERENCES_IS_SIGNIN_COMPLETED, false);
    }

    /**
     * It will set the signIn completed flag true or false.
     *
     * @param context represents application context
     * @param val     true or false represent whether sign in process completed or not
     */
    public static void setSignInCompletedFlag(final Context context, final boolean val) {
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putBoolean(PREFERENCES_IS_SIGNIN_COMPLETED, val);
        prefEditor.apply();
    }

    /**
     * use to get the AFW info
     *
     * @param context represents application context
     * @return return true if device is AFW enabled otherwise false
     */
    public static boolean isAFWMode(final Context context) {
        // The value is only what a caller last stored; this class does not query the device for
        // it.
        return context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE)
                .getBoolean(PREFERENCES_IS_AFW_MODE, false);
    }

    /**
     * use to set the AFW info
     *
     * @param context represents application context
     * @param val     true/false
     */
    public static void setAFWModeFlag(final Context context, final boolean val) {
        // The value is persisted, so it stays in effect across launches until a caller stores a
        // new one.
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_MIGRATION, Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putBoolean(PREFERENCES_IS_AFW_MODE, val);
        prefEditor.apply();
    }
}
