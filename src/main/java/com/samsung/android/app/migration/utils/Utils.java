/*
 * Static helpers for memo migration and account sync. Path helpers split and join slash-separated
 * paths, and some fall back to "tmp" when a piece is missing. Text helpers turn plain text into
 * paragraph markup and escape quotes for SQL. The sign-in and sign-out handlers run on background
 * threads: they purge rows flagged as deleted, remove synced rows or mark the rest local, update
 * SharedPref flags, and start or stop the account service. SharedPref and the memo provider tables
 * are shared state, so order matters: sign-out clears provider rows before resetting preferences,
 * because resetUnsyncedEntries reads the stored account name.
 */
package com.samsung.android.app.migration.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.migration.service.SamsungAccountService;
import com.samsung.android.provider.memo.MemoContract;

import java.util.ArrayList;
import java.util.List;

public class Utils {
    private static final String TAG = "Utils";

    public static final String MEMO_JSON = "memo.json";
    public static final String MEMO_DB = "memo.db";
    public static final String APP_ATTACH_FOLDER = "app_attach";
    public static final String APP_RESOURCE_FOLDER = "resource";
    /**
     * Built once, when the class loads, from the external storage directory. It ends with a slash,
     * so concat appends file names straight after it.
     */
    public static final String KIES_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/_SamsungBnR_/ABR/NMemo/";
    public static final String TMP_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.samsung.android.app.memo/";
    public static final String BK_EXTENSION = ".bk";
    public static final String SNB_EXTENSION = ".snb";
    public static final String BLOB_EXTENSION = ".blob";
    /**
     * Nested under TMP_FOLDER_PATH, and like it ends with a slash, as does
     * SNB_TMP_KIES_FOLDER_PATH below it.
     */
    public static final String SNB_TMP_FOLDER_PATH = TMP_FOLDER_PATH + "tmemo2/";
    public static final String SNB_TMP_KIES_FOLDER_PATH = SNB_TMP_FOLDER_PATH + "kies/";
    public static final String SNB_TEXTMEMO_TEMPLATE = "14";

    /**
     * Adds a slash only when dir lacks a trailing one, so concat("/a", "b.txt") and concat("/a/",
     * "b.txt") both give "/a/b.txt"; a null dir throws NullPointerException.
     */
    public static String concat(String dir, String fileName) {
        String path;
        if (dir.endsWith("/")) {
            path = dir + fileName;
        } else {
            path = dir + "/" + fileName;
        }
        return path;
    }

    /**
     * Keeps everything up to and including the last slash, so "/x/y/z.snb" gives "/x/y/". With no
     * slash, lastIndexOf returns -1, the end index becomes 0 and the result is empty.
     */
    public static String getFolderPath(String filePath) {
        String path = filePath.substring(0, filePath.lastIndexOf("/") + 1);
        return path;
    }

    /**
     * Strips only the final extension and keeps the folder part, so "/x/y/z.snb" gives "/x/y/z". A
     * path with no period at all yields "tmp".
     */
    public static String getFileName(String path) {
        int lastPeriodPos = path.lastIndexOf(".");
        String fileName;
        if (lastPeriodPos >= 0) {
            fileName = path.substring(0, lastPeriodPos);
        } else {
            fileName = "tmp";
        }
        return fileName;
    }

    /**
     * Returns the bare name between the last slash and the last period, so "/x/y/z.snb" gives "z".
     * If there is no slash, or the last period comes before the last slash as in "/x.d/file", the
     * result is "tmp".
     */
    public static String getTitle(String path) {
        int lastPeriodPos = path.lastIndexOf(".");
        int lastSlashPos = path.lastIndexOf("/");
        String title;
        if (lastSlashPos >= 0 && lastPeriodPos > lastSlashPos) {
            title = path.substring(lastSlashPos + 1, lastPeriodPos);
        } else {
            title = "tmp";
        }
        return title;
    }

    /**
     * Returns the part after the last slash with its extension, so "/x/z.snb" gives "z.snb".
     * Without any slash the result is "tmp", and a path ending in a slash gives an empty string.
     */
    public static String getTitleWithExt(String path) {
        int lastSlashPos = path.lastIndexOf("/");
        String title;
        if (lastSlashPos >= 0) {
            title = path.substring(lastSlashPos + 1);
        } else {
            title = "tmp";
        }
        return title;
    }

    /**
     * Each newline closes the current paragraph and opens a new one, and carriage returns are
     * dropped, so "a\r\nb" becomes "a</p><p>b". The caller must add the outer opening and closing
     * tags; a builder is returned so it can keep appending.
     */
    public static StringBuilder handleNewLines(String content) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (c == '\n') {
                result.append("</p><p>");
            } else if (c == '\r') {
                result.append("");
            } else {
                result.append(c);
            }
        }
        return result;
    }

    public static String formatContent(String content) {
        // turn non-breaking spaces (160) into plain spaces (32)
        content = content.replace((char) 160, (char) 32);

        // Non-breaking spaces were first turned into plain spaces, so every space becomes
        // "&nbsp;".
        content = content.replace(" ", "&nbsp;");

        // escape < and >
        content = content.replace("<", "&lt;").replace(">", "&gt;");

        // Traced example: "a<b c" first becomes "a<b&nbsp;c" and then "a&lt;b&nbsp;c".
        return content;
    }

    /**
     * Doubles each single quote so the text can sit inside a quoted SQL literal, so "it's" becomes
     * "it''s"; text without quotes comes back unchanged.
     */
    public static String forSQL(String sql) {
        if (sql.contains("'")) {
            return sql.replace("'", "''");
        }
        return sql;
    }

    /**
     * Resets a pending sync memo or T-Memo import dialog state back to 0.
     */
    public static void resetSyncDialogsState(final Context context) {
        // Only one state is reset per call. The sync memo state is checked first and only when it
        // equals 1; otherwise the import state is cleared when it is positive.
        if (SharedPref.getSyncMemoDialogState(context) == 1) {
            SharedPref.setSyncMemoDialogState(context, 0);
        } else if (SharedPref.getTMemoImportDialogState(context) > 0) {
            SharedPref.setTMemoImportDialogState(context, 0);
        }
    }

    /**
     * Returns true if any of Wi-Fi, mobile, WiMAX or the active network reports connected. Each
     * lookup may return null, which counts as disconnected, and a missing ConnectivityManager
     * gives false.
     */
    public static boolean isNetworkReachable(final Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            return false;
        }
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wimax = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        NetworkInfo dataNetwork = connMgr.getActiveNetworkInfo();

        boolean isWifiConnected = false;
        boolean isMobileConnected = false;
        boolean isWimaxConnected = false;
        boolean isDataNetworkConnected = false;
        if (wifi != null) {
            isWifiConnected = wifi.isConnected();
        }
        if (mobile != null) {
            isMobileConnected = mobile.isConnected();
        }
        if (wimax != null) {
            isWimaxConnected = wimax.isConnected();
        }
        if (dataNetwork != null) {
            isDataNetworkConnected = dataNetwork.isConnected();
        }
        if (isWifiConnected || isMobileConnected || isWimaxConnected || isDataNetworkConnected) {
            return true;
        }

        return false;
    }

    /**
     * Clears the verified flag, the import flag, both dialog states and the stored account name,
     * and sets both relaunch flags to true, as the login path also does.
     */
    public static void updateSharedPrefWhenLogoutFromSA(final Context context) {
        SharedPref.updateVerifiedSA(context, false);
        SharedPref.setImportDoNotShowFlag(context, false);
        SharedPref.setSyncMemoDialogState(context, 0);
        SharedPref.setTMemoImportDialogState(context, 0);
        SharedPref.setMemoRelaunchedForSyncMemoDialogFlag(context, true);
        SharedPref.setMemoRelaunchedForTMemoImportDialogFlag(context, true);
        SharedPref.setSAVerificationStartedFlag(context, false);
        SharedPref.setSAName(context, null);
    }

    /**
     * Unlike the logout path, this leaves the verified flag and dialog states untouched. It stores
     * the account name that resetUnsyncedEntries later uses to delete that account's sync state.
     */
    public static void updateSharedPrefWhenLoginToSA(final Context context, String accountName) {
        SharedPref.setMemoRelaunchedForSyncMemoDialogFlag(context, true);
        SharedPref.setMemoRelaunchedForTMemoImportDialogFlag(context, true);
        SharedPref.setSAVerificationStartedFlag(context, true);
        SharedPref.setSAName(context, accountName);
    }

    public static void accountSignedIn(final Context context) {
        Logger.i(TAG, "accountSignedIn");
        AccountManager am = AccountManager.get(context);
        // Only the first account of this type is used; when none exists, nothing runs.
        final Account[] accounts = am.getAccountsByType("com.osp.app.signin");
        if (accounts.length == 0) {
            return;
        }

        // Runs on a new thread because it deletes provider rows. Order: deleted rows are purged
        // first, then the account name and flags are saved, then request type 1 goes to the
        // account service.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.removeDeletedEntries(context);

                Utils.updateSharedPrefWhenLoginToSA(context, accounts[0].name);
                sendRequestToSAService(context, 1);
            }
        }).start();
    }

    public static void accountSignedOut(final Context context) {
        Logger.i(TAG, "accountSignedOut");

        // resetUnsyncedEntries reads the saved account name to delete its sync state, so the
        // preferences, which set that name to null, are reset last.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Removes synced rows with a non-empty account name, this account type and isDirty
                // 0 from categories, files and memos; the rows left are dirty or local, and the
                // next step turns them all local.
                removeCategories(context, MemoContract.BASE_URI_CATEGORY, true);
                removeEntries(context, MemoContract.BASE_URI_FILE, true);
                removeEntries(context, MemoContract.BASE_URI_MEMO, true);
                resetUnsyncedEntries(context);

                Intent intent = new Intent(context, SamsungAccountService.class);
                context.stopService(intent);

                Utils.updateSharedPrefWhenLogoutFromSA(context);
            }
        }).start();
    }

    public static void sendRequestToSAService(final Context context, int requestType) {
        // If a live service instance is still awaiting a response, the request is dropped, not
        // queued. Otherwise any running instance is stopped before the service is started with
        // this intent.
        if (SamsungAccountService.getInstance() != null && SamsungAccountService
                .getInstance().mIsAwaitingResponse) {
            Logger.d(TAG, "Skipped starting, still waiting for response.");
        } else {
            Intent intent = new Intent(context, SamsungAccountService.class);
            intent.putExtra("requestType", requestType);
            context.stopService(intent);
            context.startService(intent);
        }
    }

    public static void sendRequestToSAService(final Context context, int
            requestType, String expiredAccessToken) {
        // Same flow as the two-argument form, but it also passes the token under
        // "expiredAccessToken" and logs before the busy check.
        Logger.d(TAG, "Starting SamsungAccountService...");
        if (SamsungAccountService.getInstance() != null && SamsungAccountService
                .getInstance().mIsAwaitingResponse) {
            Logger.d(TAG, "Skipped starting, still waiting for response.");
        } else {
            Intent intent = new Intent(context, SamsungAccountService.class);
            intent.putExtra("requestType", requestType);
            intent.putExtra("expiredAccessToken", expiredAccessToken);
            context.stopService(intent);
            context.startService(intent);
        }
    }

    /**
     * Collects the matching _id values and closes the cursor, then deletes them all in one call;
     * ids 3, 7 and 9 give "_id in (3,7,9)". A query exception is logged, ids read before it are
     * still deleted, and exceptions from the delete itself propagate.
     */
    public static void removeEntries(Context context, Uri contentUri, boolean isEntrySynced) {
        Cursor c = null;
        List<Integer> entriesToRemove = new ArrayList<>();
        String selection;
        String[] selectionArgs;
        // The synced branch matches a non-empty account name, this account type and isDirty 0; the
        // other branch matches only isDeleted 1.
        if (isEntrySynced) { // delete those who's synced and not dirty
            selection = "accountName != ? AND accountType = ? AND isDirty = ?";
            selectionArgs = new String[]{"", "com.osp.app.signin", String.valueOf(0)};
        } else {
            selection = "isDeleted = ?";
            selectionArgs = new String[]{String.valueOf(1)};
        }
        try {
            c = context.getContentResolver().query(contentUri, null, selection, selectionArgs, null);
            if (c != null && c.moveToFirst()) {
                do {
                    int id = c.getInt(c.getColumnIndex("_id"));
                    entriesToRemove.add(id);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception occurred in removeEntries().", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (!entriesToRemove.isEmpty()) {
            String sel = "";
            for (int i = 0; i < entriesToRemove.size(); i++) {
                // The comma is skipped after the last id, so a single id 5 gives "5".
                sel += entriesToRemove.get(i) + (i == entriesToRemove.size() - 1 ? "" : ",");
            }
            context.getContentResolver().delete(contentUri, "_id in (" + sel + ")", null);
        }
    }

    /**
     * Unlike removeEntries, this deletes each matching row by its UUID while the cursor is still
     * open, one delete call per row. Any exception, including one from a delete, ends the loop and
     * is only logged.
     */
    public static void removeCategories(Context context, Uri contentUri, boolean isEntrySynced) {
        Cursor c = null;
        String selection;
        String[] selectionArgs;
        if (isEntrySynced) { // delete those who's synced and not dirty
            selection = "accountName != ? AND accountType = ? AND isDirty = ?";
            selectionArgs = new String[]{"", "com.osp.app.signin", String.valueOf(0)};
        } else {
            selection = "isDeleted = ?";
            selectionArgs = new String[]{String.valueOf(1)};
        }
        try {
            c = context.getContentResolver().query(contentUri, null, selection, selectionArgs, null);
            if (c != null && c.moveToFirst()) {
                do {
                    String uuid = c.getString(c.getColumnIndex("UUID"));
                    context.getContentResolver().delete(contentUri, "UUID= ?",
                            new String[]{String.valueOf(uuid)});
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception occurred in removeCategories().", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static void resetUnsyncedEntries(Context context) {
        // Purges rows flagged deleted first, so only live rows are turned local below.
        removeDeletedEntries(context);

        ContentValues cv = new ContentValues();
        cv.put("accountType", "local");
        cv.put("accountName", "");
        cv.put("isDirty", 0);
        cv.put("v_skipSync1Set", 1);
        // No selection is passed, so every memo row becomes local and clean with v_skipSync1Set
        // set to 1. The same ContentValues is reused for the file and category tables.
        context.getContentResolver().update(MemoContract.BASE_URI_MEMO, cv, null, null);
        // file resource
        cv.put("v_skipSync1Set", 1);
        context.getContentResolver().update(MemoContract.BASE_URI_FILE, cv, null, null);
        cv.put("v_skipSync1Set", 1);
        context.getContentResolver().update(MemoContract.BASE_URI_CATEGORY, cv, null, null);
        // remove the sync state of the account
        context.getContentResolver().delete(MemoContract.BASE_URI_SYNCSTATE, "accountName=?",
                new String[]{String.valueOf(SharedPref.getSAName(context))});
    }

    /**
     * Purges rows whose isDeleted is 1 from memos, files and categories, passing each URI with the
     * fragment "force". Sign-in and resetUnsyncedEntries both begin with this step.
     */
    public static void removeDeletedEntries(Context context) {
        Utils.removeEntries(context, MemoContract.BASE_URI_MEMO
                .buildUpon().fragment("force").build(), false);
        Utils.removeEntries(context, MemoContract.BASE_URI_FILE
                .buildUpon().fragment("force").build(), false);
        Utils.removeCategories(context, MemoContract.BASE_URI_CATEGORY
                .buildUpon().fragment("force").build(), false);
    }

    /**
     * Reads DISPLAY_NAME from the first row. Returns null when the cursor is null or empty, when
     * the column is absent, or when the query throws SQLiteException; other exceptions propagate.
     */
    public static String getContentName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        String name = null;
        try {
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    name = cursor.getString(nameIndex);
                }
            }
        } catch (SQLiteException e) {
            Logger.e(TAG, "Exception occurred in getContentName.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }
}
