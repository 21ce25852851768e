/*
 * Static helpers that read and change memo, category and file rows through the ContentResolver,
 * always against MemoContract URIs. Batch operations on memo ids build a "_id IN ('..','..')"
 * selection with toSQLInStateIntList, while category UUID lists go through toSQLInStateStringList
 * as "?" placeholders bound from the same list. Single-row lookups by id or UUID close their
 * cursor in finally and turn SQLException into MemoDataHandlerException, while the existence
 * checks log the error and return their default. getExistingCategory fills one static list that
 * every caller shares and that clearExistingCategoryList empties.
 */
package com.samsung.android.app.memo;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.samsung.android.app.memo.util.AccountHelper;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;
import com.samsung.android.provider.memo.MemoContract;

import java.util.ArrayList;
import java.util.List;

public class MemoDataHandler {

    private final static String TAG = "MemoDataHandler";

    /**
     * One list instance shared by all callers: getExistingCategory clears and refills it, and
     * clearExistingCategoryList empties it, so a list returned earlier changes under its holder.
     */
    private static ArrayList<String> existingCategories;

    /**
     * Extends Session.SessionException, so a caller that catches SessionException also catches
     * failures raised here.
     */
    public static class MemoDataHandlerException extends Session.SessionException {
        private static final long serialVersionUID = 266117035623741831L;

        public MemoDataHandlerException() {
            super();
        }

        public MemoDataHandlerException(String msg, Throwable tr) {
            super(msg, tr);
        }

        public MemoDataHandlerException(String msg) {
            super(msg);
        }

        public MemoDataHandlerException(Throwable tr) {
            super(tr);
        }
    }

    /**
     * Deletes through BASE_URI_MEMO_UNDOABLE; deletingMemos, cancelDeletingMemos and deleteMemos
     * differ only in the URI passed, and how each one is handled is decided by the provider.
     */
    public static synchronized void deletingMemos(Context context, ArrayList<Integer> memoIds)
            throws MemoDataHandlerException {

        // The early return is needed because with no ids toSQLInStateIntList would overwrite the
        // opening parenthesis and produce "_id IN )".
        if (memoIds.size() == 0)
            return;

        StringBuffer sb = new StringBuffer("_id");
        toSQLInStateIntList(context, sb, memoIds);
        context.getContentResolver().delete(MemoContract.BASE_URI_MEMO_UNDOABLE,
                sb.toString(), null);
    }

    /**
     * Same selection as deletingMemos, sent to BASE_URI_MEMO_UNDO instead.
     */
    public static synchronized void cancelDeletingMemos(Context context,
            ArrayList<Integer> memoIds) throws MemoDataHandlerException {

        if (memoIds.size() == 0)
            return;

        StringBuffer sb = new StringBuffer("_id");
        toSQLInStateIntList(context, sb, memoIds);
        context.getContentResolver().delete(MemoContract.BASE_URI_MEMO_UNDO,
                sb.toString(), null);
    }

    /**
     * Same selection, sent to the plain memo URI.
     */
    public static synchronized void deleteMemos(Context context, ArrayList<Integer> memoIds)
            throws MemoDataHandlerException {

        if (memoIds.size() == 0)
            return;

        StringBuffer sb = new StringBuffer("_id");
        toSQLInStateIntList(context, sb, memoIds);
        context.getContentResolver().delete(MemoContract.BASE_URI_MEMO, sb.toString(), null);
    }

    /**
     * Writes the new categoryUUID on each listed memo; unlike updateCategorUUIDS it sets no
     * isDirty flag and is not synchronized.
     */
    public static void moveCategory(Context context, ArrayList<Integer> memoIds,
            String toCategoryUUID) {

        if (memoIds.size() == 0)
            return;

        ContentValues values = new ContentValues();
        values.put("categoryUUID", toCategoryUUID);
        StringBuffer sb = new StringBuffer("_id");
        toSQLInStateIntList(context, sb, memoIds);
        context.getContentResolver().update(MemoContract.BASE_URI_MEMO, values, sb.toString(), null);
    }

    /**
     * Counts every row of the category table; a null cursor yields 0.
     */
    public static int getCategoryCount(Context context) {
        Cursor c = context.getContentResolver().query(MemoContract.BASE_URI_CATEGORY,
                null, null, null, null);
        int cnt = 0;
        if (c != null) {
            cnt = c.getCount();
            c.close();
        }
        return cnt;
    }

    public static boolean isCategoryExist(Context context, String categoryUUID) {
        Cursor c = context.getContentResolver().query(MemoContract.BASE_URI_CATEGORY,
                null, "UUID = ?", new String[] { String.valueOf(categoryUUID) }, null);
        int cnt = 0;
        if (c != null) {
            cnt = c.getCount();
            c.close();
        }
        return (cnt > 0)? true : false;
    }
    
    /**
     * Returns null for a null context or when reading a row throws SQLException; otherwise returns
     * the shared static list refilled with the UUID column of every category row, empty when there
     * are none.
     */
    public static ArrayList<String> getExistingCategory(Context context) {
        if (context == null) {
            return null;
        }
        
        // The list is created once and reused afterwards, so repeated calls do not allocate but do
        // overwrite what earlier callers received.
        if (existingCategories == null) {
            existingCategories = new ArrayList<String>();
        } else {
            existingCategories.clear();
        }

        Cursor c = context.getContentResolver().query(MemoContract.BASE_URI_CATEGORY, null, "", null, null);
        if (c != null && c.moveToFirst()) {
            try {
                do {
                    existingCategories.add(c.getString(c.getColumnIndex("UUID")));
                } while (c.moveToNext());
            } catch (SQLException e) {
                Logger.e(TAG, "SQLException occurred in getExistingCategory(). ", e);
                return null;
            } finally {
                c.close();
            }
        } else if (c != null) {
            c.close();
        }
        return existingCategories;
    }
    
    public static void clearExistingCategoryList() {
        if (existingCategories != null)
            existingCategories.clear();
    }

    /**
     * Moves every memo whose categoryUUID is in fromCategoryUUIDs to toCategoryUUID, marks it
     * dirty, and returns the provider's count of updated rows; an empty list returns 0 without
     * querying.
     */
    public static int updateCategorUUIDS(Context context, List<String> fromCategoryUUIDs,
            String toCategoryUUID) throws MemoDataHandlerException {

        if (fromCategoryUUIDs.size() == 0)
            return 0;

        int ret;
        ContentValues values = new ContentValues();
        values.put("isDirty", 1);
        values.put("categoryUUID", toCategoryUUID);

        StringBuffer sb = new StringBuffer("categoryUUID");
        // With two UUIDs the selection becomes "categoryUUID IN (?,?)", and the array built from
        // the list binds them in the same order.
        toSQLInStateStringList(context, sb, fromCategoryUUIDs);

        try {
            ret = context.getContentResolver().update(MemoContract.BASE_URI_MEMO, values, sb.toString(),
                    fromCategoryUUIDs.toArray(new String[fromCategoryUUIDs.size()]));
        } catch (SQLException sqle) {
            Logger.e(TAG, "updateCategorUUIDS", sqle);
            throw new MemoDataHandlerException("updateCategorUUIDS", sqle);
        }
        Logger.d(TAG, "updateCategorUUIDS() " + ret);

        return ret;
    }

    /**
     * Appends each id quoted and followed by a comma, then turns the last comma into ")": for ids
     * 3 and 7, "_id" becomes "_id IN ('3','7')".
     */
    private static void toSQLInStateIntList(Context context, StringBuffer sb,
            List<Integer> memoIds) {

        sb.append(" IN (");
        for (int memoId : memoIds) {
            sb.append('\'').append(memoId).append('\'').append(',');
        }
        // Assumes at least one id was appended; with none, the replaced character is the "("
        // itself.
        sb.setCharAt(sb.length() - 1, ')');
    }

    /**
     * Adds one "?" per UUID instead of the values, so the caller must pass the UUIDs as selection
     * arguments.
     */
    private static void toSQLInStateStringList(Context context, StringBuffer sb,
            List<String> uuids) {

        sb.append(" IN (");
        for (int i = 0; i < uuids.size(); i++) {
            sb.append('?').append(',');
        }
        sb.setCharAt(sb.length() - 1, ')');
    }

    /**
     * Empties the _data column of the memo with this UUID; the v_skipDirtySet and v_skipSync1Set
     * keys ride along in the same values, and their effect is up to the provider.
     */
    public static void clearDataFor(Context context, String uuid)
            throws MemoDataHandlerException {
        ContentValues values = new ContentValues();
        values.put("_data", "");
        values.put("v_skipDirtySet", 1);
        values.put("v_skipSync1Set", 1);

        StringBuffer sb = new StringBuffer("UUID=?");

        try {
            context.getContentResolver().update(MemoContract.BASE_URI_MEMO, values, sb.toString(),
                    new String[] {
                        uuid
                    });
        } catch (SQLException sqle) {
            Logger.e(TAG, "updateFiles", sqle);
            throw new MemoDataHandlerException("updateFiles", sqle);
        }
    }

    public static void setDataFor(Context context, String uuid, String path)
            throws MemoDataHandlerException {
        ContentValues values = new ContentValues();
        // The path is stored in the form Utils.getRelativePath returns, not as given.
        values.put("_data", Utils.getRelativePath(path));
        values.put("v_skipDirtySet", 1);
        values.put("v_skipSync1Set", 1);

        StringBuffer sb = new StringBuffer("UUID=?");

        try {
            context.getContentResolver().update(MemoContract.BASE_URI_MEMO, values, sb.toString(),
                    new String[] {
                        uuid
                    });
        } catch (SQLException sqle) {
            Logger.e(TAG, "updateFiles", sqle);
            throw new MemoDataHandlerException("updateFiles", sqle);
        }
    }

    /**
     * Clears categoryUUID to "" on every memo still pointing at the given category; an
     * SQLException is only logged, so the caller cannot tell it failed.
     */
    public static void updateCategoryUUIDToNone(Context context, String uuid) {
        ContentValues values = new ContentValues();
        values.put("categoryUUID", "");

        StringBuffer sb = new StringBuffer("categoryUUID=?");

        try {
            context.getContentResolver().update(MemoContract.BASE_URI_MEMO, values, sb.toString(),
                    new String[] {
                        String.valueOf(uuid)
                    });
        } catch (SQLException sqle) {
            Logger.e(TAG, "updateFiles", sqle);
        }
    }

    /**
     * Returns the content column of the first memo with this UUID, or null when no row matches.
     */
    public static String getContent(Context context, String uuid)
            throws MemoDataHandlerException {
        String content = null;

        StringBuffer sb = new StringBuffer("UUID=?");
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MemoContract.BASE_URI_MEMO,
                    new String[] {
                        "content"
                    }, sb.toString(), new String[] {
                        String.valueOf(uuid)
                    }, null);

            if (c != null && c.moveToFirst()) {
                content = c.getString(0);
            }
        } catch (SQLException sqle) {
            Logger.e(TAG, "getContent", sqle);
            throw new MemoDataHandlerException("getContent", sqle);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return content;
    }

    /**
     * Same lookup keyed by _id, with the id quoted straight into the selection.
     */
    public static String getContent(Context context, int id)
            throws MemoDataHandlerException {
        String content = null;

        StringBuffer sb = new StringBuffer("_id='" + id + "'");
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MemoContract.BASE_URI_MEMO,
                    new String[] {
                        "content"
                    }, sb.toString(), null, null);

            if (c != null && c.moveToFirst()) {
                content = c.getString(0);
            }
        } catch (SQLException sqle) {
            Logger.e(TAG, "updateFiles", sqle);
            throw new MemoDataHandlerException("updateFiles", sqle);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return content;
    }

    /**
     * Returns "" when the row is missing or its strippedContent is null or empty; otherwise the
     * text with a "\n" added, so "abc" comes back as "abc\n".
     */
    public static String getStrippedContent(Context context, int id)
            throws MemoDataHandlerException {
        String content = null;

        StringBuffer sb = new StringBuffer("_id='" + id + "'");

        Cursor c = null;
        try {
            c = context.getContentResolver().query(MemoContract.BASE_URI_MEMO,
                    new String[] {
                        "strippedContent"
                    }, sb.toString(), null, null);

            if (c != null && c.moveToFirst()) {
                content = c.getString(0);
            }

            if (TextUtils.isEmpty(content)) {
                return "";
            } else {
                return content + "\n";
            }
        } catch (SQLException sqle) {
            Logger.e(TAG, "getStrippedContent", sqle);
            throw new MemoDataHandlerException("updateFiles", sqle);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the title of the memo with this _id, or null when no row matches or the column is
     * null.
     */
    public static String getMemoTitle(Context context, int id)
            throws MemoDataHandlerException {
        String title = null;

        StringBuffer sb = new StringBuffer("_id='" + id + "'");

        Cursor c = null;
        try {
            c = context.getContentResolver().query(MemoContract.BASE_URI_MEMO,
                    new String[] {
                        "title"
                    }, sb.toString(), null, null);

            if (c != null && c.moveToFirst()) {
                title = c.getString(0);
            }

            return title;

        } catch (SQLException sqle) {
            Logger.e(TAG, "getStrippedContent", sqle);
            throw new MemoDataHandlerException("updateFiles", sqle);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Reads the vrfileUUID column and parses it as a Uri; the result is null when no row matches
     * or the column holds null.
     */
    public static Uri getVoiceUri(Context context, int id) throws MemoDataHandlerException {
        Uri uri = null;

        StringBuffer sb = new StringBuffer("_id='" + id + "'");

        Cursor c = null;
        try {
            c = context.getContentResolver().query(MemoContract.BASE_URI_MEMO,
                    new String[] { "vrfileUUID" }, sb.toString(), null, null);

            String uriStr = null;
            if (c != null && c.moveToFirst()) {
                uriStr = c.getString(0);
            }
            if (uriStr != null) {
                uri = Uri.parse(uriStr);
            }

        } catch (SQLException sqle) {
            Logger.e(TAG, "getVoiceUri", sqle);
            throw new MemoDataHandlerException("updateFiles", sqle);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return uri;
    }

    /**
     * True when querying the given URI yields at least one row; a null cursor or an SQLException
     * gives false.
     */
    public static boolean isFileExists(Context context, Uri uri) {

        boolean res = false;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, null, null, null, null);

            if (c != null) {
                if (c.getCount() > 0) {
                    res = true;
                }
            }
        } catch (SQLException e) {
            Logger.e(TAG, "SQLException in isFileExists. ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return res;
    }

    /**
     * True only when neither the memo nor the category table returns any row; a null cursor counts
     * as empty.
     */
    public static boolean isDBEmpty(Context context) {

        boolean resMemo = true;
        boolean resCategory = true;
        Cursor c = null;

        try {
            c = context.getContentResolver().query(MemoContract.BASE_URI_MEMO,
                    null, null, null, null);

            if (c != null) {
                if (c.getCount() > 0) {
                    resMemo = false;
                }
                c.close();
            }

            // The first cursor is closed just above before c is reused, so the finally block only
            // has to close this second one.
            c = context.getContentResolver().query(MemoContract.BASE_URI_CATEGORY, null, null, null, null);

            if (c != null) {
                if (c.getCount() > 0) {
                    resCategory = false;
                }
            }

        } catch (SQLiteException e) {
            Logger.e(TAG, "Exception occurred in isDBEmpty.", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return (resMemo && resCategory) ? true : false;
    }

    /**
     * Returns the OpenableColumns.DISPLAY_NAME of the first row, or null when there is no row, the
     * column is absent or an SQLiteException is thrown.
     */
    public static String getContentName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        String res = null;
        try {
            cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null,
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0) {
                        res = cursor.getString(nameIndex);
                    }
                }
            }
        } catch (SQLiteException e) {
            Logger.e(TAG, "Exception occurred in getContentName.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return res;
    }
    
    /**
     * Returns the _id of the first memo whose title matches exactly, or -1 when none does; the
     * title goes through forSQL before being placed between quotes.
     */
    public static long isMemoExist(Context context, String title) {
        long id = -1;
        String selection = "title = '" + com.samsung.android.app.migration.utils.Utils.forSQL(title) + "'";
        Cursor c = context.getContentResolver().query(MemoContract.BASE_URI_MEMO,
                new String[] { "_id" }, selection, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
            c.close();
        }
        return id;
    }
    
    /**
     * Checks for a memo with the same content and, when title is non-empty, the same title too; an
     * empty or null title matches on content alone.
     */
    public static boolean isMemoExists(Context context, String title, String content) {
        boolean res = false;
        StringBuffer sb = new StringBuffer();
        sb.append("<p>").append(content).append("</p>");
        // Content is compared in the stored form: wrapped in a paragraph with three entities
        // turned back into characters, so "a &amp; b" is looked up as "<p>a & b</p>".
        String convertedContent = sb.toString().replace("&amp;", "&").replace("&quot;", "\"").replace("&apos;", "'");
        
        String selection = ((title != null && !title.isEmpty()) ? "title = '" + com.samsung.android.app.migration.utils.Utils.forSQL(title) + "' AND " : "") +
                "content = '" + com.samsung.android.app.migration.utils.Utils.forSQL(convertedContent) + "'";
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MemoContract.BASE_URI_MEMO, null,
                    selection, null, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    res = true;
                }
            }
            
            Logger.d(TAG, "Memo exists? " + res);
        } catch (SQLiteException e) {
            Logger.e(TAG, "Exception occurred in isMemoExists. ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return res;
    }
    
    /**
     * Stamps every memo, file and category row with the registered account from AccountHelper and
     * marks it dirty; the null selection means each update touches all rows of its table.
     */
    public static void updateExistingEntries(Context context) {
        Account account = AccountHelper.getRegisteredSamsungAccount(context);
        if (account != null) {
            ContentValues cv = new ContentValues();
            cv.put("accountType", "com.osp.app.signin");
            cv.put("accountName", account.name);
            cv.put("isDirty", 1);
            cv.put("v_skipSync1Set", 1);
            // The same ContentValues, with unchanged keys, are reused for the file and category
            // tables.
            context.getContentResolver().update(MemoContract.BASE_URI_MEMO, cv, null, null);
            cv.put("v_skipSync1Set", 1);
            context.getContentResolver().update(MemoContract.BASE_URI_FILE, cv, null, null);
            cv.put("v_skipSync1Set", 1);
            context.getContentResolver().update(MemoContract.BASE_URI_CATEGORY, cv, null, null);
        } else {
            Logger.e(TAG, "Unknown error in updateExistingEntries(): SA is null.");
        }
    }
}
