/*
 * Reads and changes memo, file, category and sync-state rows through the ContentResolver, using
 * the MemoContract URIs. Every method is static except favoriteMemos. Writes build a selection
 * string, either with the IN-list helpers or by embedding values directly, and some bind "?"
 * arguments instead. Most single-value readers open a cursor, take the first row's only column,
 * close the cursor in finally, and rethrow SQLException as MemoDataHandlerException. Account
 * upkeep comes in pairs: updateExistingEntries tags all rows with the signed-in account, and
 * resetUnsyncedEntries first purges deleted rows through removeDeletedEntries and then returns the
 * rest to the local account.
 */
package com.samsung.android.app.memo.control.core.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.list.MemoListFragment;
import com.samsung.android.app.memo.model.migration.SharedPref;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;

import java.util.ArrayList;
import java.util.List;

/**
 * The class holds no state beyond its log tag. Each method works through the given Context's
 * ContentResolver, so every call makes one or more provider round trips on the calling thread.
 */
public class MemoDataHandler {

    private static final String TAG = "MemoDataHandler";

    /**
     * Checked exception that the read and path-update helpers throw after logging an SQLException.
     * Because it extends Session.SessionException, code that catches that parent type also catches
     * this one.
     */
    public static class MemoDataHandlerException extends Session.SessionException {

        /**
         * Fixed serial id for Serializable; changing it breaks compatibility with
         * already-serialized instances.
         */
        private static final long serialVersionUID = 266117035623741831L;

        public MemoDataHandlerException() {
            super();
        }

        public MemoDataHandlerException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public MemoDataHandlerException(String detailMessage) {
            super(detailMessage);
        }

        public MemoDataHandlerException(Throwable throwable) {
            super(throwable);
        }

    }

    /**
     * Deletes the given memos through the undoable URI.
     */
    public synchronized static void deletingMemos(Context context, ArrayList<Integer> memoIdList)
            throws MemoDataHandlerException {
        // An empty list makes this a no-op, so the IN helper always gets at least one id. A null
        // list throws NullPointerException here.
        if (memoIdList.size() != 0) {
            StringBuffer selection = new StringBuffer("_id");
            // For ids [3,7] the selection becomes "_id IN ('3','7')".
            toSQLInStateIntList(selection, memoIdList);
            // Sends the delete to BASE_URI_MEMO_UNDOABLE rather than BASE_URI_MEMO, so the
            // provider can handle it differently from deleteMemos. The returned row count is
            // ignored.
            context.getContentResolver().delete(MemoContract.BASE_URI_MEMO_UNDOABLE,
                    selection.toString(), null);
        }
    }

    /**
     * Deleting Selected memo Items.
     */
    public synchronized static void deleteMemos(Context context, ArrayList<Integer> memoIdList)
            throws MemoDataHandlerException {
        // This and the other static synchronized deletes share the class monitor, so two of them
        // never run at the same time.
        if (memoIdList.size() != 0) {
            StringBuffer selection = new StringBuffer("_id");
            toSQLInStateIntList(selection, memoIdList);
            context.getContentResolver().delete(MemoContract.BASE_URI_MEMO, selection.toString(),
                    null);
        }
    }

    /**
     * Deleting Selected memo Items with listener callback
     */
    public synchronized static void deleteMemos(Context context,
            ArrayList<Integer> memoIdList,
            final MemoListFragment.OperationCompleteCallback listener)
            throws MemoDataHandlerException {
        if (memoIdList.size() != 0) {
            StringBuffer selection = new StringBuffer("_id");
            toSQLInStateIntList(selection, memoIdList);
            context.getContentResolver().delete(MemoContract.BASE_URI_MEMO, selection.toString(),
                    null);
            // The callback fires only after the delete returns, on the calling thread, and only
            // for a non-empty list; an empty list gets no callback.
            if (listener != null) {
                listener.ondeleteComplete();
            }
        }
    }

    /**
     * Instance-synchronized, so it locks this handler object and not the class monitor that the
     * static deletes use.
     */
    public synchronized void favoriteMemos(Context context, ArrayList<Integer> memoIdList,
            Boolean isFavorite) throws MemoDataHandlerException {

        // A null list throws NullPointerException; a null context skips the update silently.
        if (memoIdList.size() != 0) {
            if (context != null) {
                ContentValues values = new ContentValues();
                // Writes the inverse of the flag passed in: TRUE stores 0 and FALSE stores 1. A
                // null Boolean throws on unboxing.
                values.put("isFavorite", !isFavorite ? 1 : 0);

                StringBuffer selection = new StringBuffer("_id");
                toSQLInStateIntList(selection, memoIdList);

                context.getContentResolver().update(MemoContract.BASE_URI_MEMO, values,
                        selection.toString(), null);
            }
        }

    }

    public static void moveCategory(Context context, ArrayList<Integer> memoIdList,
            String category) {

        // Unlike the delete methods, this one tolerates a null list. An empty category string is
        // the value that getUncategorizedMemoCount and updateCategoryUUIDToNone use for no
        // category.
        if (memoIdList != null && memoIdList.size() != 0) {
            ContentValues values = new ContentValues();
            values.put("categoryUUID", category);

            StringBuffer selection = new StringBuffer("_id");
            toSQLInStateIntList(selection, memoIdList);

            context.getContentResolver().update(MemoContract.BASE_URI_MEMO, values,
                    selection.toString(), null);
        }

    }

    /**
     * Gets the count by loading every column of the matching rows and calling getCount. A null
     * cursor gives 0.
     */
    public static int getMemoCount(Context context) {
        int count = 0;
        StringBuffer selection = new StringBuffer("isDeleted IS 0");

        Cursor cursor = context.getContentResolver().query(MemoContract.BASE_URI_MEMO, null,
                selection.toString(), null, null);

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public static int getFavoriteCount(Context context) {
        int count = 0;
        // SQLite "IS 1" is false for NULL rather than NULL, so rows with a NULL flag are simply
        // not counted.
        StringBuffer selection = new StringBuffer("isFavorite IS 1 AND "
                + "isDeleted IS 0");

        Cursor cursor = context.getContentResolver().query(MemoContract.BASE_URI_MEMO, null,
                selection.toString(), null, null);

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public static int getUncategorizedMemoCount(Context context) {
        int count = 0;
        // Only an exactly empty categoryUUID counts as uncategorized; rows whose categoryUUID is
        // NULL don't match.
        StringBuffer selection = new StringBuffer("isDeleted IS 0 AND "
                + "categoryUUID IS ''");

        Cursor cursor = context.getContentResolver().query(MemoContract.BASE_URI_MEMO, null,
                selection.toString(), null, null);

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Appends an SQL " IN ('..','..')" clause listing the given ids.
     */
    private static void toSQLInStateIntList(StringBuffer sb, List<Integer> memoIds) {
        // For [3,7] this appends " IN (", then "'3',", then "'7',". The list must be non-empty;
        // each caller checks this first.
        sb.append(" IN (");
        for (int memoId : memoIds) {
            sb.append('\'').append(memoId).append('\'').append(',');
        }
        // Replaces the trailing comma with the closing parenthesis, giving " IN ('3','7')".
        sb.setCharAt(sb.length() - 1, ')');
    }

    /**
     * Appends an SQL " IN ('..','..')" clause listing the given UUIDs.
     */
    public static void toSQLInStateStringList(StringBuffer sb, List<String> uuids) {
        // String counterpart of the int helper, and the caller must likewise pass a non-empty
        // list. For example, ["a","b"] appended to "UUID" gives "UUID IN ('a','b')".
        sb.append(" IN (");
        for (String uuid : uuids) {
            sb.append('\'').append(uuid).append('\'').append(',');
        }
        sb.setCharAt(sb.length() - 1, ')');
    }

    /**
     * Blanks the _data column of the row with this UUID. The two v_ keys are extra ContentValues
     * entries that the provider reads along with the real column.
     */
    public static void clearDataFor(Context context, String uuid) throws MemoDataHandlerException {
        ContentValues values = new ContentValues();
        values.put("_data", "");
        // to avoid DIRTY flag set
        values.put("v_skipDirtySet", 1);
        // to avoid SYNC CHANGE flag set
        values.put("v_skipSync1Set", 1);

        // The UUID is bound as a "?" argument rather than embedded in the selection.
        StringBuffer selection = new StringBuffer("UUID=?");
        try {
            context.getContentResolver().update(MemoContract.BASE_URI_MEMO, values,
                    selection.toString(), new String[] {
                        uuid,
                    });
        } catch (SQLException sqle) {
            // An SQLException is logged and then rethrown wrapped; other runtime exceptions pass
            // through unwrapped.
            Logger.e(TAG, "updateFiles", sqle);
            throw new MemoDataHandlerException("updateFiles", sqle);
        }
    }

    public static void setDataFor(Context context, String uuid, String path)
            throws MemoDataHandlerException {
        ContentValues values = new ContentValues();
        // Stores the value of Utils.getRelativePath(path), not the path as given.
        values.put("_data", Utils.getRelativePath(path));

        // to avoid DIRTY flag set
        values.put("v_skipDirtySet", 1);
        // to avoid SYNC CHANGE flag set
        values.put("v_skipSync1Set", 1);

        StringBuffer selection = new StringBuffer("UUID=?");
        try {
            context.getContentResolver().update(MemoContract.BASE_URI_MEMO, values,
                    selection.toString(), new String[] {
                        uuid,
                    });
        } catch (SQLException sqle) {
            Logger.e(TAG, "updateFiles", sqle);
            throw new MemoDataHandlerException("updateFiles", sqle);
        }
    }

    /**
     * Sets categoryUUID to "" on every memo whose categoryUUID equals uuid. Failures are only
     * logged, so the caller is never told.
     */
    public static void updateCategoryUUIDToNone(Context context, String uuid) {
        ContentValues values = new ContentValues();
        values.put("categoryUUID", "");
        StringBuffer selection = new StringBuffer("categoryUUID=?");
        try {

            // String.valueOf on a null uuid gives the text "null", which then becomes the value
            // matched.
            context.getContentResolver().update(MemoContract.BASE_URI_MEMO, values,
                    selection.toString(), new String[] {
                        String.valueOf(uuid)
                    });
        } catch (SQLException sqle) {
            Logger.e(TAG, "updateFiles", sqle);
        }
    }

    /**
     * Returns the content of the first row with this UUID. It returns null when no row matches or
     * the cursor is null.
     */
    public static String getContent(Context context, String uuid) throws MemoDataHandlerException {

        StringBuffer selection = new StringBuffer("UUID=?");
        Cursor cursor = null;
        String content = null;

        try {
            cursor = context.getContentResolver().query(MemoContract.BASE_URI_MEMO,
                    new String[] {
                            "content"
                    }, selection.toString(), new String[] {
                            String.valueOf(uuid)
                    }, null);
            if (cursor != null) {
                // If several rows share the UUID, only the first one is read.
                if (cursor.moveToFirst()) {
                    content = cursor.getString(0);
                }
            }
        } catch (SQLException sqle) {
            Logger.e(TAG, "getContent", sqle);
            throw new MemoDataHandlerException("getContent", sqle);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return content;
    }

    /**
     * The int id is embedded as a quoted literal, so 5 becomes "_id='5'". Null is returned when no
     * row matches.
     */
    public static String getContent(Context context, int id) throws MemoDataHandlerException {

        StringBuffer selection = new StringBuffer("_id='" + id + "'");
        Cursor cursor = null;
        String content = null;

        try {
            cursor = context.getContentResolver().query(MemoContract.BASE_URI_MEMO,
                    new String[] {
                            "content"
                    }, selection.toString(), null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    content = cursor.getString(0);
                }
            }
        } catch (SQLException sqle) {
            Logger.e(TAG, "updateFiles", sqle);
            throw new MemoDataHandlerException("updateFiles", sqle);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return content;

    }

    /**
     * Loads _id and UUID for every non-deleted memo and filters in Java with contains, so the cost
     * grows with table size times list size. Results follow cursor order, not the order of
     * memoIdList.
     */
    public static ArrayList<String> getMemoUUIDs(Context context, ArrayList<Integer> memoIdList)
            throws MemoDataHandlerException {

        ArrayList<String> uuidList = null;

        StringBuffer selection = new StringBuffer("isDeleted IS 0");
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(MemoContract.BASE_URI_MEMO,
                    new String[] {
                            "_id",
                            "UUID"
                    }, selection.toString(), null, null);

            // A null cursor returns null. This differs from an empty list, which means nothing
            // matched.
            if (cursor == null) {
                return null;
            }

            uuidList = new ArrayList<String>();

            if (cursor.moveToFirst()) {
                do {

                    // The int is boxed to Integer, so contains compares by value. Ids of deleted
                    // or missing memos are dropped without notice.
                    if (memoIdList.contains(cursor.getInt(0))) {
                        uuidList.add(cursor.getString(1));
                    }

                } while (cursor.moveToNext());
            }

        } catch (SQLException sqle) {
            throw new MemoDataHandlerException("getMemoUUIDs", sqle);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return uuidList;
    }

    /**
     * Returns the title of the memo with this _id, or null when there is no such row.
     */
    public static String getMemoTitle(Context context, int id) throws MemoDataHandlerException {
        StringBuffer selection = new StringBuffer("_id='" + id + "'");
        Cursor cursor = null;
        String title = null;

        try {
            cursor = context.getContentResolver().query(MemoContract.BASE_URI_MEMO,
                    new String[] {
                            "title"
                    }, selection.toString(), null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    title = cursor.getString(0);
                }
            }

        } catch (SQLException sqle) {
            Logger.e(TAG, "getStrippedContent", sqle);
            throw new MemoDataHandlerException("updateFiles", sqle);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return title;
    }

    /**
     * Reads lastModifiedAt as a string in whatever form it is stored; null when no row matches.
     */
    public static String getDateTime(Context context, int id) throws MemoDataHandlerException {
        StringBuffer selection = new StringBuffer("_id='" + id + "'");
        Cursor cursor = null;
        String dateTime = null;

        try {
            cursor = context.getContentResolver().query(MemoContract.BASE_URI_MEMO,
                    new String[] {
                            "lastModifiedAt"
                    }, selection.toString(), null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    dateTime = cursor.getString(0);
                }
            }
        } catch (SQLException sqle) {
            Logger.e(TAG, "getDateTime", sqle);
            throw new MemoDataHandlerException("getDateTime", sqle);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return dateTime;
    }

    /**
     * Reads vrfileUUID for this memo and turns it into a Uri.
     */
    public static Uri getVoiceUri(Context context, int id) throws MemoDataHandlerException {
        StringBuffer selection = new StringBuffer("_id='" + id + "'");
        Cursor cursor = null;
        String voiceUri = null;

        try {
            cursor = context.getContentResolver().query(MemoContract.BASE_URI_MEMO,
                    new String[] {
                            "vrfileUUID"
                    }, selection.toString(), null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    voiceUri = cursor.getString(0);
                }
            }
        } catch (SQLException sqle) {
            Logger.e(TAG, "getVoiceUri", sqle);
            throw new MemoDataHandlerException("updateFiles", sqle);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // No row, or a NULL column, gives null instead of a parsed Uri.
        if (voiceUri == null) {
            return null;
        }

        return Uri.parse(voiceUri);
    }

    /**
     * Matches the display name exactly, after passing it through Utils.forSQL. isDeleted is not
     * filtered, so deleted categories count as existing.
     */
    public static boolean isCategoryExists(Context context, String categoryName) {
        boolean exists = false;
        String selection = "_display_name='" + Utils.forSQL(categoryName) + "'";
        Cursor c = context.getContentResolver().query(MemoContract.BASE_URI_CATEGORY,
                new String[] {
                    "_id"
                }, selection, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                exists = true;
            }
            c.close();
        }
        return exists;
    }

    /**
     * Returns true only when both the memo and category queries return zero rows. If the first
     * query throws SQLiteException, both flags keep their default true and the method returns
     * true.
     */
    public static boolean isDBEmpty(Context context) {
        boolean empty1 = true;
        boolean empty2 = true;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MemoContract.BASE_URI_MEMO, null, null, null,
                    null);
            if (c != null) {
                if (c.getCount() > 0) {
                    empty1 = false;
                }
                // The first cursor is closed here because c is reused for the second query, and
                // finally only sees the last cursor assigned.
                c.close();
            }
            c = context.getContentResolver().query(MemoContract.BASE_URI_CATEGORY, null, null,
                    null, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    empty2 = false;
                }
            }
        } catch (SQLiteException ex) {
            Logger.e(TAG, "Exception occurred in isDBEmpty.", ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return empty1 && empty2;
    }

    /**
     * Returns the _id of the first memo whose title matches exactly, or -1 when there is none.
     * isDeleted is not filtered.
     */
    public static long isMemoExist(Context context, String title) {
        long memoId = -1;
        String selection = "title = '" + Utils.forSQL(title) + "'";
        Cursor c = context.getContentResolver().query(MemoContract.BASE_URI_MEMO,
                new String[] {
                    "_id"
                }, selection, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                memoId = c.getLong(0);
            }
            c.close();
        }
        return memoId;
    }

    /**
     * Compares against stored content after wrapping it: "hi" is looked up as "<p>hi</p>", while
     * text already starting with one of the two paragraph prefixes is used as is. Null content
     * throws NullPointerException, which the SQLiteException catch does not handle.
     */
    public static boolean isMemoExist(Context context, String title, String content) {
        boolean exists = false;
        Cursor c = null;
        try {
            StringBuffer contentSB;

            if (content.startsWith("<p>") || content.startsWith("<p value=\"memo2\" >")) {
                contentSB = new StringBuffer(content);
            } else {
                contentSB = new StringBuffer();
                contentSB.append("<p>").append(content).append("</p>");
            }

            StringBuilder selection = new StringBuilder();

            // The title condition is added only when the title is non-empty, so an empty or null
            // title matches on content alone.
            if (title != null && !title.isEmpty()) {
                selection.append("title = '" + Utils.forSQL(title) + "'" + " AND ");
            }

            selection.append("content").append(" = '")
                    .append(Utils.forSQL(contentSB.toString())).append("'");
            c = context.getContentResolver().query(MemoContract.BASE_URI_MEMO, null,
                    selection.toString(), null, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    exists = true;
                }
            }
            Logger.d(TAG, "Memo exists? " + exists);
        } catch (SQLiteException ex) {
            Logger.e(TAG, "Exception occurred in isMemoExist. ", ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return exists;
    }

    /**
     * After sign-in, sets the account fields and isDirty=1 on every row of the memo, file and
     * category tables. Without sign-in it only logs.
     */
    public static void updateExistingEntries(Context context) {
        // removeEntries and removeCategories use this same account type to pick out account-owned
        // rows.
        String saAccount = "com.osp.app.signin";
        if (SharedPref.isSignInCompleted(context)) {
            ContentValues values = new ContentValues();
            values.put("accountType", saAccount);
            values.put("accountName", SharedPref.getSAName(context));
            values.put("isDirty", 1);
            values.put("v_skipSync1Set", 1);
            context.getContentResolver().update(MemoContract.BASE_URI_MEMO, values, null, null);

            // Putting the same key again overwrites it with the same value, so all three updates
            // send identical values.
            values.put("v_skipSync1Set", 1);
            context.getContentResolver().update(MemoContract.BASE_URI_FILE, values, null, null);

            values.put("v_skipSync1Set", 1);
            context.getContentResolver()
                    .update(MemoContract.BASE_URI_CATEGORY, values, null, null);
        } else {
            Logger.e(TAG, "Unknown error in updateExistingEntries(): SA is null.");
        }
    }

    /**
     * Works in two phases: it collects the matching ids, then issues one delete. With fromServer
     * set it picks clean rows (isDirty 0) with a non-empty account name and this account type;
     * otherwise it picks rows with isDeleted 1.
     */
    public static void removeEntries(Context context, Uri uri, boolean fromServer) {
        Cursor c = null;
        List<Integer> idList = new ArrayList<Integer>();
        String selection = null;
        String[] selectionArgs = null;
        String id = "";
        if (fromServer) {
            selection = "accountName != ? AND accountType"
                    + " = ? AND isDirty = ?";
            selectionArgs = new String[] {
                    "", "com.osp.app.signin", String.valueOf(0)
            };
        } else {
            selection = "isDeleted = ?";
            selectionArgs = new String[] {
                String.valueOf(1)
            };
        }
        try {
            c = context.getContentResolver().query(uri, new String[] {
                "_id"
            }, selection, selectionArgs, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        int memoId = c.getInt(c.getColumnIndex("_id"));
                        idList.add(memoId);
                    } while (c.moveToNext());
                }
            }
        } catch (Exception ex) {
            // Any query failure is logged and leaves idList empty or partly filled; only the ids
            // collected so far are deleted.
            Logger.e(TAG, "Exception occurred in removeEntries().", ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (!idList.isEmpty()) {
            for (int i = 0; i < idList.size(); i++) {
                // For [4,9,12] this builds "4,9,12" with no quotes, unlike the IN helper.
                id += idList.get(i) + (i == (idList.size() - 1) ? "" : ",");
            }

            // The delete sits outside the try, so its exceptions reach the caller.
            context.getContentResolver().delete(uri,
                    "_id in (" + id + ")", null);
        }

    }

    /**
     * Uses the same selection rules as removeEntries but deletes each row by UUID while still
     * iterating the cursor that found it. Any exception, including one from a delete, stops the
     * loop and is only logged.
     */
    public static void removeCategories(Context context, Uri uri, boolean fromServer) {
        Cursor c = null;
        String selection = null;
        String uuid = "";
        String[] selectionArgs = null;
        if (fromServer) {
            selection = "accountName != ? AND accountType"
                    + " = ? AND isDirty = ?";
            selectionArgs = new String[] {
                    "", "com.osp.app.signin", String.valueOf(0)
            };
        } else {
            selection = "isDeleted = ?";
            selectionArgs = new String[] {
                String.valueOf(1)
            };
        }
        try {
            c = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        uuid = c.getString(c.getColumnIndex("UUID"));
                        context.getContentResolver().delete(uri,
                                "UUID= ?", new String[] {
                                    String.valueOf(uuid)
                                });
                    } while (c.moveToNext());
                }
            }
        } catch (Exception ex) {
            Logger.e(TAG, "Exception occurred in removeCategories().", ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Starts as "", so a missing row or a logged SQLException returns the same value as an
     * uncategorized memo. A NULL column returns null.
     */
    public static String getCategoryUsed(Context context, long memoIdIndex) {
        StringBuffer selection = new StringBuffer("_id='" + memoIdIndex + "'");
        Cursor cursor = null;
        String categoryUsed = "";

        try {
            cursor = context.getContentResolver().query(MemoContract.BASE_URI_MEMO,
                    new String[] {
                            "categoryUUID"
                    }, selection.toString(), null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    categoryUsed = cursor.getString(0);
                }
            }
        } catch (SQLException sqle) {
            Logger.e(TAG, "getCategoryUsed", sqle);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return categoryUsed;
    }

    /**
     * Purges the flagged-deleted rows first, so only live rows are moved to the local account with
     * isDirty 0. Afterwards it deletes the sync-state rows for the account name from
     * SharedPref.getSAName, where a null name becomes the text "null".
     */
    public static void resetUnsyncedEntries(Context context) {
        removeDeletedEntries(context);
        ContentValues values = new ContentValues();
        values.put("accountType", "local");
        values.put("accountName", "");
        values.put("isDirty", 0);
        values.put("v_skipSync1Set", 1);
        context.getContentResolver().update(MemoContract.BASE_URI_MEMO, values, null, null);

        values.put("v_skipSync1Set", 1);
        context.getContentResolver().update(MemoContract.BASE_URI_FILE, values, null, null);

        values.put("v_skipSync1Set", 1);
        context.getContentResolver().update(MemoContract.BASE_URI_CATEGORY, values, null, null);
        // Delete sync states
        context.getContentResolver().delete(MemoContract.BASE_URI_SYNCSTATE,
                "accountName=?", new String[] {
                    String.valueOf(SharedPref.getSAName(context))
                });
    }

    /**
     * Adds a "force" fragment to each URI so the provider can tell these deletes apart. Memo and
     * file rows go through the id-list path; category rows go through the per-UUID path.
     */
    public static void removeDeletedEntries(Context context) {
        removeEntries(context, MemoContract.BASE_URI_MEMO.buildUpon().fragment("force").build(), false);
        removeEntries(context, MemoContract.BASE_URI_FILE.buildUpon().fragment("force").build(), false);
        removeCategories(context, MemoContract.BASE_URI_CATEGORY.buildUpon().fragment("force").build(), false);
    }

    /**
     * Only the cursor's row count is used; the projected columns are never read. A null cursor
     * returns false.
     */
    public static boolean checkMaxCategoryCount(Context ctx) {
    	
    	  final String[] PROJECTION = {
    	            "_id",
    	            "UUID",
    	            "_display_name",
    	            "orderBy"
    	     };
    	  
    	 final String SELECTION = "isDeleted IS 0";
    	 
    	Cursor cursor = ctx.getContentResolver().query(MemoContract.BASE_URI_CATEGORY, PROJECTION, SELECTION, null, null);
    	 
    	if(cursor == null) return false;
    	
    	// At 99 non-deleted categories this returns false; at 100 or more it returns true.
    	if(cursor.getCount() >= 100) {
    		cursor.close();
    		return true;
    	}
    	
    	if(cursor != null)
    		cursor.close();
    	
    	return false;
    }
}
