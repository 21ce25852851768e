/*
 * Category rows are synced through the client interface. prepareToSync picks the rows for one
 * account that are dirty or whose SYNC2 key the server listed, and reports them as SyncItems.
 * getLocalChange turns a row into JSON under the CATEGORY key, and updateLocal writes server JSON
 * back by inserting or updating a row. Rows are matched by their UUID column, which serves as the
 * local id, and by SYNC2, which holds the server key. complete clears the dirty flag that
 * prepareToSync selects on and records the server key, so a row stops being reported once it has
 * been completed.
 */
package com.samsung.android.app.memo.model.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemProperties;

import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.migration.utils.MigrationHelper;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.model.migration.SharedPref;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;
import com.samsung.android.scloud.oem.lib.sync.ISCloudSyncClient;
import com.samsung.android.scloud.oem.lib.sync.SyncItem;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryImpl implements ISCloudSyncClient, Category {

    private static final String TAG = "CategoryImpl";

    /**
     * Builds "accountType = ? and accountName = ? and (isDirty = 1 [or sync2 in (...)])" with
     * bound arguments. It returns one SyncItem per matching row and an empty list when the cursor
     * is null.
     */
    @Override
    public List<SyncItem> prepareToSync(Context context, String[] keyList, long[] timestampList, String[] deletedList, String accountType, String accountName) {
        Logger.i(TAG, "prepareToSync");

        // Runs only while no account name is stored. The first call saves accountName and updates
        // the existing local entries, and later calls skip this block.
        if (SharedPref.getSAName(context) == null) {
            Logger.i(TAG, "SA is set, local entries updated");
            SharedPref.setSAName(context, accountName);
            MemoDataHandler.updateExistingEntries(context);
        }

        // The flag is set before the migration call, so accountSignedIn runs at most once for each
        // time the flag is cleared.
        if (!SharedPref.isSignInCompleted(context)) {
            Logger.i(TAG, "Memo app is installed after user signed in");
            SharedPref.setSignInCompletedFlag(context, true);
            MigrationHelper.getInstance().accountSignedIn(context);
        }
        List<SyncItem> ret = new ArrayList<SyncItem>();
        StringBuilder WHERE = new StringBuilder();

        List<String> selectionArgs = new ArrayList<String>();

        WHERE.append(CategoryTable.ACCOUNT_TYPE + " = ? and ")
                .append(CategoryTable.ACCOUNT_NAME + " = ?");
        // String.valueOf turns a null account into the text "null", so the query still gets two
        // arguments.
        selectionArgs.add(String.valueOf(accountType));
        selectionArgs.add(String.valueOf(accountName));

        StringBuilder or_query = new StringBuilder();
        or_query.append(CategoryTable.DIRTY + " = 1");
        // For keyList {"a","b"}, list becomes ", ?, ?", and substring(1) drops the leading comma.
        // The clause reads "isDirty = 1 or sync2 in ( ?, ?)" and the arguments are type, name,
        // "a", "b" in placeholder order. With an empty or null list, only dirty rows match.
        if (keyList != null && keyList.length > 0) {
            StringBuilder list = new StringBuilder();
            for (String key : keyList) {
                list.append(", ?");
                selectionArgs.add(String.valueOf(key));
            }
            or_query.append(" or " + CategoryTable.SYNC2 + " in (").append(list.toString().substring(1)).append(")");
        }
        WHERE.append(" and (").append(or_query).append(")");

        Logger.i(TAG, "prepareToSync - where : " + WHERE.toString());
        ContentResolver cr = context.getContentResolver();
        Cursor cs = null;
        // This is the same sync-adapter URI form that updateLocal, deleteLocal and complete build,
        // while getLocalChange queries the plain base URI.
        Uri categoryUri = MemoContract.BASE_URI_CATEGORY.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
        cs = cr.query(categoryUri
                , new String[]{CategoryTable.UUID, CategoryTable.SYNC2, CategoryTable.DELETED, CategoryTable.SYNC1}
                , WHERE.toString(), selectionArgs.toArray(new String[selectionArgs.size()]), null);
        if (cs != null) {
            int i_localId = cs.getColumnIndex(CategoryTable.UUID);
            int i_key = cs.getColumnIndex(CategoryTable.SYNC2);
            int i_deleted = cs.getColumnIndex(CategoryTable.DELETED);
            int i_timestamp = cs.getColumnIndex(CategoryTable.SYNC1);

            while (cs.moveToNext()) {
                String localId = cs.getString(i_localId);
                String key = cs.getString(i_key);
                int deleted = cs.getInt(i_deleted);
                long timestamp;
                // getColumnIndex returns -1 when the provider does not return SYNC1, and then the
                // current time stands in as the timestamp.
                if ( -1 == i_timestamp) {
                    timestamp = System.currentTimeMillis();
                } else {
                    timestamp = cs.getLong(i_timestamp);
                }
                Logger.i(TAG, "Local Item - localId : " + localId + ", key : " + key + ", timestamp : " + timestamp + ", deleted : " + deleted);
                // Only a deleted value of exactly 1 marks the item as deleted. The local id is the
                // row's UUID and the key is its SYNC2 value.
                ret.add(new SyncItem(localId, key, timestamp, (deleted == 1), null));
            }
            cs.close();
        }
        return ret;
    }

    @Override
    public Map<String, Long> getAttachmentFileInfo(Context context, int version, String localId) {
        Logger.i(TAG, "getAttachmentFileInfo " + version);
        return null;
    }

    @Override
    public String getLocalChange(Context context, int version, String localId, String[] attachmentList, HashMap<String, ParcelFileDescriptor> attachedFilelist) {
        Logger.i(TAG, "getLocalChange " + version);
        Cursor cs = null;
        FileWriter fw = null;
        ParcelFileDescriptor fd = null;
        try {
            JSONObject localchange = new JSONObject();
            cs = context.getContentResolver().query(
                    MemoContract.BASE_URI_CATEGORY,
                    null, CategoryTable.UUID + "=?", new String[]{String.valueOf(localId)},
                    null);
            Logger.i(TAG, "category query : " + CategoryTable.UUID + "=\"" + localId + "\"");
            // A missing row returns null, and the finally block still closes the cursor.
            if (cs == null || !cs.moveToNext()) {
                return null;
            }
            // Integer columns such as orderBy come out as decimal strings, and null columns are
            // omitted.
            JSONObject category = JSONParser.toJSON(cs,
                    CATEGORY_COLUMNS, false);
            Logger.i(TAG, "category JSON : " + category);
            localchange.put(KEY_CATEGORY, category);

            return localchange.toString();
        } catch (Exception e) {
            Logger.e(TAG, "getLocalChange err", e);
            throw new RuntimeException("getLocalChange err", e);
        } finally {
            if (fw != null)
                try {
                    fw.close();
                } catch (IOException e) {
                }
            if (fd != null)
                try {
                    fd.close();
                } catch (IOException e) {
                }
            if (cs != null)
                cs.close();
        }
    }

    @Override
    public String updateLocal(Context context, int version, SyncItem item, String localChange, HashMap<String, ParcelFileDescriptor> fdlist, String[] deleteFileList) {
        Logger.i(TAG, "updateLocal " + version);
        Cursor cs = null;
        Cursor cs2 =null;
        Cursor cs3 =null;
        try {
            JSONObject remotechange = new JSONObject(localChange);
            Logger.i(TAG, "server JSON : " + remotechange);

            Uri categoryUri = MemoContract.BASE_URI_CATEGORY.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
            // Only CATEGORY_COLUMNS keys present in the JSON are copied, and each value is stored
            // as a string.
            ContentValues category = JSONParser.fromJSON(remotechange.getJSONObject(KEY_CATEGORY), CATEGORY_COLUMNS);
            Logger.i(TAG, "uri : " + categoryUri);
            if (item.getLocalId() == null) {
                // Storing the server key in SYNC2 lets a later prepareToSync match this row
                // against the server's key list.
                category.put(CategoryTable.SYNC2, item.getSyncKey());
                Uri ret = context.getContentResolver().insert(categoryUri, category);
                Logger.i(TAG, "inserted : " + ret);
                // The URI that insert returns is queried to read back the UUID the provider
                // assigned, because the payload's UUID column may be absent.
                cs = context.getContentResolver().query(
                        ret,
                        new String[]{CategoryTable.UUID}, null, null, null);
                if (cs != null && cs.moveToNext()) {
                    String uuid = cs.getString(cs.getColumnIndex(CategoryTable.UUID));
                    item.setLocalId(uuid);

                    /* fix conflict category */
                    // move memos of a local category with the same name to the inserted one and mark the local one deleted
                    String displayName = category.getAsString(CategoryTable.DISPLAY_NAME);
                    // Finds another category with the same display name, excluding the row just
                    // inserted. Only the first match is handled.
                    cs2 = context.getContentResolver().query(
                            MemoContract.BASE_URI_CATEGORY,
                            new String[]{CategoryTable.UUID},
                            CategoryTable.DISPLAY_NAME + "=? AND " + CategoryTable.UUID + "!=?", new String[]{String.valueOf(displayName), String.valueOf(uuid)},
                            null);
                    if (cs2 != null && cs2.moveToFirst()) {
                        String local_uuid = cs2.getString(cs2.getColumnIndex(CategoryTable.UUID));

                        ContentValues localDup = new ContentValues();
                        // The local duplicate's memos are repointed at the new UUID before that
                        // category is flagged, so no memo is left referencing it.
                        localDup.put(Memo.MemoTable.CATEGORY_UUID, uuid);
                        int cnt = context.getContentResolver().update(
                                MemoContract.BASE_URI_MEMO,
                                localDup,
                                Memo.MemoTable.CATEGORY_UUID + "=?",
                                new String[]{String.valueOf(local_uuid)});
                        Logger.i(TAG, "[conflict] updated memos: " + cnt + " with category_uuid = " + uuid);

                        Uri categoryUri2 = MemoContract.BASE_URI_CATEGORY;
                        localDup.clear();
                        // Setting the duplicate dirty and deleted makes prepareToSync select it
                        // again and report it as deleted. This update goes through the base URI
                        // without the sync-adapter parameter.
                        localDup.put(CategoryTable.DIRTY, 1);
                        localDup.put(CategoryTable.DELETED, 1);
                        cnt = context.getContentResolver().update(
                                categoryUri2,
                                localDup,
                                CategoryTable.UUID + "=?", new String[]{String.valueOf(local_uuid)});
                        Logger.i(TAG, "[conflict] removed categories: " + cnt + " with category_uuid = " + local_uuid);
                    }
                } else {
                    // This exception is caught by the catch block below and rethrown wrapped as
                    // "updateLocal err".
                    throw new RuntimeException("Insert failed! " + item);
                }
            } else {
                // The update count is only logged, so zero matched rows still returns the existing
                // local id.
                int cnt = context.getContentResolver().update(categoryUri, category, CategoryTable.UUID + "=?", new String[]{String.valueOf(item.getLocalId())});
                Logger.i(TAG, "updated : " + cnt);
            }
        } catch (JSONException jsone) {
            // Unparsable server JSON or a missing CATEGORY object is reported as
            // FAIL_CORRUPTED_FILE. Every other failure becomes a RuntimeException.
            Logger.e(TAG, "updateLocal err ", jsone);
            throw new UnsupportedOperationException("FAIL_CORRUPTED_FILE", jsone);
        } catch (Exception e) {
            Logger.e(TAG, "updateLocal err ", e);
            throw new RuntimeException("updateLocal err", e);
        } finally {
            // Each cursor is closed on every exit path, including thrown exceptions.
            if (cs != null) {
                cs.close();
            }
            if (cs2 != null){
                cs2.close();
            }
            if (cs3 != null){
                cs3.close();
            }
        }
        return item.getLocalId();
    }

    @Override
    public boolean deleteLocal(Context context, String localId) {
        Logger.i(TAG, "deleteLocal");
        try {
            Uri categoryUri = MemoContract.BASE_URI_CATEGORY.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
            int cnt = context.getContentResolver().delete(categoryUri, CategoryTable.UUID + "=?", new String[]{String.valueOf(localId)});
            Logger.i(TAG, "Category table deleted : " + cnt + ", localId : " + localId);
            return true;
        } catch(Exception e) {
            Logger.e(TAG, "deleteLocal err", e);
            throw new RuntimeException("deleteLocal err", e);
        }
    }

    @Override
    public boolean complete(Context context, SyncItem item, int syncResult) {
        Logger.i(TAG, "complete");
        try {
            Uri categoryUri = MemoContract.BASE_URI_CATEGORY.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();

            ContentValues memo = new ContentValues();
            memo.put(CategoryTable.DIRTY, 0);
            memo.put(CategoryTable.DELETED, 0);
            // A null sync key leaves the stored SYNC2 unchanged, because the column is not put
            // into the values.
            if (item.getSyncKey() != null)
                memo.put(CategoryTable.SYNC2, item.getSyncKey());
            int cnt = context.getContentResolver().update(categoryUri, memo, CategoryTable.UUID + "=?", new String[]{String.valueOf(item.getLocalId())});
            Logger.i(TAG, "completed : " + cnt + ", " + item);
            return true;
        } catch(Exception e) {
            Logger.e(TAG, "complete err", e);
            throw new RuntimeException("complete err", e);
        }
    }

    @Override
    public void accountSignedIn(Context context, Account account) {
        Logger.i(TAG, "accountSignedIn");
    }

    @Override
    public void accountSignedOut(Context context, String accountType) {
        Logger.i(TAG, "accountSignedOut");
    }

    @Override
    public boolean isSyncable(Context context) {
        return !"CHM".equals(SystemProperties.get("ro.csc.sales_code"));
    }
}
