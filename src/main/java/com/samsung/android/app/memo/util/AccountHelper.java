package com.samsung.android.app.memo.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Saved account names are kept as an indexed list in the "SamsungAccounts" preferences: entries
 * "AccountName0", "AccountName1", and so on, with "Counter" holding how many slots have been
 * written.
 */
public class AccountHelper {

    public static final String ACCOUNT_TYPE_CLOUD = "com.osp.app.signin";
    public static final String ACCOUNT_TYPE_LOCAL = "local";
    public static final int SAMSUNG_ACCOUNT_RESULT = 50;

    private static final String PREFERENCES_SAMSUNG_ACCOUNTS = "SamsungAccounts";
    private static final String PREFERENCES_ACCOUNTS_NAME = "AccountName";
    private static final String PREFERENCES_ACCOUNTS_COUNTER = "Counter";

    /**
    * This method returns the Samsung account if any otherwise - returns null.
    * @param context Current application context
    */
	public static Account getRegisteredSamsungAccount(Context context) {
		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE_CLOUD);

		// Only the first account of the cloud type is used when several are registered.
		return (accounts.length == 0) ? null : accounts[0];
	}

    /**
     * The method saves the current Samsung account's name in SharedPreferences
     * @param context Current application context
     * @param name The account name that has to be saved
     */
    public static void saveAccount(Context context, String name) {
        int counter = getAccountCounter(context);
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_SAMSUNG_ACCOUNTS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();

        // With Counter at 2, the name goes under "AccountName2" and Counter becomes 3. Names are
        // not checked against earlier slots, so saving the same name twice uses two slots.
        prefEditor.putString(PREFERENCES_ACCOUNTS_NAME + counter, name);
        prefEditor.putInt(PREFERENCES_ACCOUNTS_COUNTER, ++counter);
        prefEditor.commit();
    }

    /**
     * This method retrieves a count of saved accounts
     * @param context Current application context
     * @return the counter value
     */
    public static int getAccountCounter(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_SAMSUNG_ACCOUNTS, Context.MODE_PRIVATE);
        return sharedPref.getInt(PREFERENCES_ACCOUNTS_COUNTER, 0);
    }

    /**
     * This method retrieves an ArrayList of the saved accounts.
     * @param context Current application context
     * @return ArrayList of Strings that contains the names of the existing accounts
     */
    public static ArrayList<String> getSavedAccounts(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_SAMSUNG_ACCOUNTS, Context.MODE_PRIVATE);
        int size = sharedPref.getInt(PREFERENCES_ACCOUNTS_COUNTER, 0);
        ArrayList<String> accountsList = new ArrayList<>();
        for (int i = 0; i < size; i++)
            accountsList.add(sharedPref.getString(PREFERENCES_ACCOUNTS_NAME + i, null));
        // Returns null rather than an empty list when Counter is 0, so callers must check for
        // null.
        return (accountsList.size() == 0) ? null : accountsList;
    }

    /**
     * This method retrieves the account name that has not been synced yet.
     * @param context Current application context
     * @return The account name if it is not synced yet, otherwise - null.
     */
    public static String getUnsyncedAccount(Context context) {
        // The registered account counts as unsynced only when its name is absent from the saved
        // list. The result is null when no account is registered or its name is already saved.
        Account registeredSamsungAccount = getRegisteredSamsungAccount(context);
        ArrayList<String> savedAccounts = getSavedAccounts(context);
        int idx = 0;
        String result = null;

        if (registeredSamsungAccount != null) {
            if (savedAccounts != null) {
                for (String name : savedAccounts) {
                    if (name.equals(registeredSamsungAccount.name)) {
                        break;
                    } idx++;
                }
                // idx equals the list size only when the loop finished without a break, meaning no
                // saved name matched.
                if (idx == savedAccounts.size()) {
                    result = registeredSamsungAccount.name;
                }
            } else
                result = registeredSamsungAccount.name;
        }
        return result;
    }
}
