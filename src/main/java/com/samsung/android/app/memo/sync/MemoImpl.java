package com.samsung.android.app.memo.sync;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.samsung.android.app.memo.MemoDataHandler;
import com.samsung.android.app.memo.util.FileHelper;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;
import com.samsung.android.app.migration.utils.SharedPref;
import com.samsung.android.provider.memo.MemoContract;
import com.samsung.android.scloud.oem.lib.FileTool;
import com.samsung.android.scloud.oem.lib.sync.ISCloudSyncClient;
import com.samsung.android.scloud.oem.lib.sync.SyncItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ISCloudSyncClient api implementation for memo
 *
 */

public class MemoImpl implements ISCloudSyncClient, Memo {
    private static final String TAG = "MemoImpl";

    /** Columns for memo to be synced with. */
    private static String[] MEMO_COLUMNS_FROM_SYNCADAPTER = initArray("vrfileuuid");

    private static String[] MEMO_COLUMNS_FROM_MEMO = initArray("vrfileUUID");

    private String mUUID;

    private static String[] initArray(String appdendingColumn) {
        List<String> list = new ArrayList<String>(Arrays.asList(MEMO_COLUMNS));
        list.add(appdendingColumn);
        return list.toArray(new String[list.size()]);
    }

    /** Doubles the quote character inside the value so it can't end the quoted SQL literal. */
    private static String escapeQuotes(String value, String quote) {
        // A null value becomes the text "null" through String.valueOf. For example, with quote "
        // the value a"b becomes a""b.
        return String.valueOf(value).replace(quote, quote + quote);
    }

    /**
     * This is called for checking local changes.
     *
     * @param context
     * @param syncKeys a list of syncKeys. Items whose syncKey is in this list are returned
     * as well as the dirty items.
     * @param timestampList not used.
     * @param tags not used.
     * @param accountType account type.
     * @param accountName account name of the user.
     * @return list that contains localId, syncKey, timestamp and deleted status.
     */
    @Override
    public List<SyncItem> prepareToSync(Context context, String[] syncKeys, long[] timestampList,
            String[] tags, String accountType, String accountName) {
        Logger.i(TAG, "prepareToSync");

        // Update local entries if SA is set for the first time..
        if (SharedPref.getSAName(context) == null) {
            Logger.i(TAG, "SA is set, local entries updated");
            SharedPref.setSAName(context, accountName);
            MemoDataHandler.updateExistingEntries(context);
        }

        // Update flag if Memo app is installed after user signed in
        if (!SharedPref.isSignInCompleted(context)) {
            Logger.i(TAG, "Memo app is installed after user signed in");
            SharedPref.setSignInCompletedFlag(context, true);
        }

        // Reset the relaunch flag of the sync memo dialog
        if (SharedPref.isMemoRelaunchedForSyncMemoDialog(context) &&
                SharedPref.getSyncMemoDialogState(context) == 0) {
            SharedPref.setSyncMemoDialogState(context, 2);
            SharedPref.setMemoRelaunchedForSyncMemoDialogFlag(context, false);
        }

        List<SyncItem> list = new ArrayList<SyncItem>();
        // Quotes are doubled so the values stay inside the double-quoted literals.
        String where = "accountType = \"" + escapeQuotes(accountType, "\"") + "\" and accountName = \""
                + escapeQuotes(accountName, "\"") + "\"";
        String whereSyncKeys = "isDirty = 1";
        if (syncKeys != null && syncKeys.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (String syncKey : syncKeys) {
                sb.append(", ").append("\"").append(escapeQuotes(syncKey, "\"")).append("\"");
            }

            // The key list is built as ", "a", "b"", so substring(1) drops only the leading comma
            // and leaves a space, giving "isDirty = 1 or sync2 in ( "a", "b")". An empty or null
            // syncKeys array leaves only the dirty filter.
            whereSyncKeys += " or sync2 in (" + sb.toString().substring(1) + ")";
        }
        where += " and (" + whereSyncKeys + ")";

        Logger.i(TAG, "prepareToSync - where : " + where);
        Cursor cursor = context.getContentResolver().query(
                MemoContract.BASE_URI_MEMO.buildUpon().appendQueryParameter(
                        "caller_is_syncadapter", "true").build(),
                new String[] {"UUID", "sync2", "isDeleted", "sync1"}, where, null, null);
        // A null cursor is treated the same as having nothing to sync.
        if (cursor == null) {
            return list;
        }

        int localIdColIdx = cursor.getColumnIndex("UUID");
        int syncKeyColIdx = cursor.getColumnIndex("sync2");
        int deletedColIdx = cursor.getColumnIndex("isDeleted");

        int timestampColIdx = cursor.getColumnIndex("sync1");

        while (cursor.moveToNext()) {
            String localId = cursor.getString(localIdColIdx);
            String syncKey = cursor.getString(syncKeyColIdx);
            int deleted = cursor.getInt(deletedColIdx);
            // Use the current time when the timestamp column is missing
            long timestamp;
            // Without a sync1 column, every call reports a new timestamp.
            if (-1 == timestampColIdx) {
                timestamp = System.currentTimeMillis();
            } else {
                timestamp = cursor.getLong(timestampColIdx);
            }
            Logger.i(TAG, "Local Item - localId : " + localId + ", key : " + syncKey + ", timestamp : " + timestamp + ", deleted : " + deleted);
            // Only the value 1 counts as deleted.
            list.add(new SyncItem(localId, syncKey, timestamp, deleted == 1, null));
        }
        cursor.close();

        return list;
    }

    /**
     * Returns the attachment files of a memo that are not deleted.<br>
     * Only data version 0 has attachments.<br><br>
     *
     * @param context
     * @param dataVersion data version of the item.
     * @param localId localId of the memo.
     * @return map that contains the UUID of each attachment and its timestamp.
     */
    @Override
    public Map<String, Long> getAttachmentFileInfo(Context context, int dataVersion, String localId) {
        Logger.i(TAG, "getAttachmentFileInfo, version = " + dataVersion);
        Map<String, Long> list = new HashMap<String, Long>();
        Cursor cursor = null;
        try {
            // Other data versions always get an empty map.
            if (dataVersion == 0) {
                cursor = context.getContentResolver().query(FILE_CONTENT_URI, null,
                        "memoUUID=\"" + escapeQuotes(localId, "\"") + "\" and isDeleted=0",
                        null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String uuid = cursor.getString(cursor.getColumnIndex("UUID"));
                        Logger.i(TAG, "Att file in File table : " + uuid);
                        list.put(uuid, cursor.getLong(cursor.getColumnIndex("sync1")));
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception in getAttachmentFileInfo(): ", e);
            throw new RuntimeException("Error in getAttachmentFileInfo(). ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Builds the local change of a memo which will be uploaded to the server.<br><br>
     * @param context
     * @param dataVersion data version of the item. Attachments are only added for version 0.
     * @param localId localId of the memo.
     * @param toUploadAttFileList names of the attachment files to upload.
     * @param fdList receives a descriptor for each attachment file to upload.
     * @return JSON of the memo and its attachments, or null if the memo doesn't exist.
     */
    @Override
    public String getLocalChange(Context context, int dataVersion, String localId,
                                 String[] toUploadAttFileList, HashMap<String, ParcelFileDescriptor> fdList) {
        Logger.i(TAG, "getLocalChange, version = " + dataVersion);
        Cursor memoCursor = null;
        Cursor fileCursor = null;
        try {
            JSONObject json = new JSONObject();
            memoCursor = context.getContentResolver().query(
                    MEMO_CONTENT_URI, null, "UUID=\"" + escapeQuotes(localId, "\"") + "\"", null, null);

            // Only the first matching row is used. Null is returned when there is no row or no
            // cursor.
            if (memoCursor != null && memoCursor.moveToNext()) {
                JSONObject memo = JSONParser.toJSON(memoCursor, MEMO_COLUMNS_FROM_MEMO, true);
                Logger.i(TAG, "memo JSON : " + memo);
                json.put("MEMO", memo);
            } else {
                return null;
            }

            if (dataVersion == 0) {
                JSONArray fileJsonArr = new JSONArray();

                // Unlike getAttachmentFileInfo, rows with isDeleted set are included here.
                fileCursor = context.getContentResolver().query(FILE_CONTENT_URI, null,
                        "memoUUID=\"" + escapeQuotes(localId, "\"") + "\"", null, null);
                if (fileCursor != null) {
                    while (fileCursor.moveToNext()) {
                        JSONObject fileDetailObject = JSONParser.toJSON(fileCursor, FILE_COLUMNS, false);
                        fileJsonArr.put(fileDetailObject);
                    }
                }
                Logger.i(TAG, "attfile JSON : " + fileJsonArr);
                json.put("FILE", fileJsonArr);

                if (toUploadAttFileList != null) {
                    for (String fileName : toUploadAttFileList) {
                        Logger.i(TAG, "Uri: " + MemoContract.BASE_URI_FILE + "/" + fileName);
                        File file = FileHelper.getPrivateFile(fileName);
                        // Each descriptor is opened read-write, creating the file if it is absent,
                        // and is handed to the caller through fdList. It is not closed here. If an
                        // open fails, the descriptors already added stay in fdList.
                        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE |
                                ParcelFileDescriptor.MODE_CREATE);
                        fdList.put(fileName, fd);
                        Logger.i(TAG, "copy att file to files dir : " + file.getPath());
                    }
                }
            }

            return json.toString();
        } catch (Exception e) {
            Logger.e(TAG, "Exception in getLocalChange(): ", e);
            throw new RuntimeException("Error in getLocalChange(). ", e);
        } finally {
            if (memoCursor != null) {
                memoCursor.close();
            }
            if (fileCursor != null) {
                fileCursor.close();
            }
        }
    }

    /**
     * It is the opposite of getLocalChange().<br>
     * Writes a memo from the server into the local tables.<br><br>
     * @param context
     * @param dataVersion data version of the item.
     * @param item item from the server. If its localId is null, the memo is inserted,
     * otherwise the local memo is updated.
     * @param content JSON of the memo and its attachments.
     * @param toDownloadAttFileList descriptors of the attachment files to download.
     * @param toDeleteAttFileList UUIDs of the attachment files to delete.<br><br>
     * @return localId of the memo.
     */
    @Override
    public String updateLocal(Context context, int dataVersion, SyncItem item, String content,
                              HashMap<String, ParcelFileDescriptor> toDownloadAttFileList, String[] toDeleteAttFileList) {
        Logger.i(TAG, "updateLocal, version = " + dataVersion);
        try {
            JSONObject memo = new JSONObject(content);
            Logger.i(TAG, "server JSON for memo: " + memo);

            // The order matters. Attachment contents are written first, then the file rows are
            // upserted, then listed attachments are deleted, and the memo row is written last. A
            // failure in any step throws before the memo row changes. A UUID that is both in the
            // FILE array and in the delete list ends up deleted.
            downloadAttachments(context, toDownloadAttFileList);
            updateFileTable(context, memo);
            handleDeletedFiles(context, toDeleteAttFileList);

            ContentValues cv = JSONParser.fromJSON(memo.getJSONObject("MEMO"), MEMO_COLUMNS_FROM_SYNCADAPTER);
            int cnt = 0;
            mUUID = item.getLocalId();
            Logger.i(TAG, "memo uuid = " + mUUID);
            if (mUUID == null) {
                // sync2 holds the server's sync key for the new row.
                cv.put("sync2", item.getSyncKey());
                // An insert needs the UUID from the server JSON, because it becomes the local id.
                if (!cv.containsKey("UUID")) {
                    throw new RuntimeException("Insert failed for " + item + "! UUID doesn't exist in the memo entry.");
                }
                mUUID = cv.getAsString("UUID");
                // The local id is set before the insert, so it is returned even if insert yields
                // null.
                item.setLocalId(mUUID);
                Uri inserted = context.getContentResolver().insert(MEMO_CONTENT_URI, cv);
                Logger.i(TAG, "inserted : " + inserted);
            } else {
                Uri updateUri = Uri.parse("content://com.samsung.android.memo/memo/" + mUUID).buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
                // The update count is not checked. Zero updated rows still return the local id.
                cnt = context.getContentResolver().update(updateUri, cv, null, null);
                Logger.i(TAG, "updated : " + cnt);
            }
        } catch (JSONException jsone) {
            Logger.e(TAG, "Exception in updateLocal(): ", jsone);
            throw new UnsupportedOperationException("FAIL_CORRUPTED_FILE", jsone);
        } catch (Exception e) {
            Logger.e(TAG, "Exception in updateLocal(): ", e);
            throw new RuntimeException("Error in updateLocal(). ", e);
        }

        return item.getLocalId();
    }

    /**
     * This is called when this item is deleted by other device.
     * @param context
     * @param localId localId
     * @return always true; a failure throws an exception.
     */
    @Override
    public boolean deleteLocal(Context context, String localId) {
        Logger.i(TAG, "deleteLocal");
        try {
            Uri fileUri = FILE_CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
            // Attachment rows are removed before the memo row. If this throws, the memo row is
            // kept.
            int fileCnt = context.getContentResolver().delete(fileUri, "memoUUID=\"" + escapeQuotes(localId, "\"") + "\"", null);
            Logger.i(TAG, "File table deleted : " + fileCnt + ", localId : " + localId);
            int cnt = context.getContentResolver().delete(MEMO_CONTENT_URI, "UUID=\"" + escapeQuotes(localId, "\"") + "\"", null);
            Logger.i(TAG, "Memo table deleted : " + cnt + ", localId : " + localId);
        } catch (Exception e) {
            Logger.e(TAG, "Exception in deleteLocal(): ", e);
            throw new RuntimeException("Error in deleteLocal(). ", e);
        }
        return true;
    }

    /**
     * It is the complete api for commiting each item processed.
     *
     * @param context
     * @param item SyncItem to complete.
     * @param rCode result code of the item. For 301 the dirty and deleted flags are cleared
     * if the memo hasn't changed since it was synced.<br>
     * @return always true; a failure throws an exception.
     */
    @Override
    public boolean complete(Context context, SyncItem item, int rCode) {
        Logger.i(TAG, "complete rCode " + rCode);

        try {
            ContentValues cv = new ContentValues();
            if (rCode == 301) {
                long origtimestmp = item.getTimestamp();
                Cursor cursor = context.getContentResolver().query(MEMO_CONTENT_URI, new String[] {"sync1"},
                        "UUID=\"" + escapeQuotes(item.getLocalId(), "\"") + "\"", null, null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        int timestampColIdx = cursor.getColumnIndex("sync1");
                        long currenttimestmp = cursor.getLong(timestampColIdx);
                        // sync1 is the value prepareToSync reported as the timestamp. If it
                        // changed after that, the memo was edited during the sync and stays dirty
                        // for the next run.
                        if (origtimestmp == currenttimestmp) {
                            Logger.d(TAG, "dirty is zero ");
                            cv.put("isDirty", 0);
                            cv.put("isDeleted", 0);
                        }
                    }
                    cursor.close();
                }
            }

            if (item.getSyncKey() != null) {
                cv.put("sync2", item.getSyncKey());
            }

            // When the code is not 301 and there is no sync key, nothing is written.
            if (cv.size() > 0) {
                int cnt = context.getContentResolver().update(MEMO_CONTENT_URI, cv, "UUID=\"" + escapeQuotes(item.getLocalId(), "\"") + "\"", null);
                Logger.i(TAG, "completed : " + cnt + ", " + item);
            }

        } catch (Exception e) {
            Logger.e(TAG, "Exception in complete(): ", e);
            throw new RuntimeException("Error in complete(). ", e);
        }
        return true;
    }

    /**
     * Called when the user signed in successfully.
     * @param account
     */
    @Override
    public void accountSignedIn(Context context, Account account){
        Logger.i(TAG, "accountSignedIn");
        // Unlike prepareToSync, this overwrites any stored account name.
        SharedPref.setSAName(context, account.name);
        MemoDataHandler.updateExistingEntries(context);
    }

    /**
     * Called when the user has signed out.
     * @param accountType
     */
    @Override
    public void accountSignedOut(Context context, String accountType){
        Logger.i(TAG, "accountSignedOut");
    }

    @Override
    public boolean isSyncable(Context context) {
        return !Utils.isChinaCMCC();
    }

    /**
     * Each attachment is copied from the descriptor supplied by the sync client into the
     * provider's file, which is opened for writing. The first failure aborts the remaining files.
     */
    private void downloadAttachments(Context context, HashMap<String, ParcelFileDescriptor> toDownloadAttFileList) {
        if (toDownloadAttFileList == null) {
            return;
        }
        for (String fileName : toDownloadAttFileList.keySet()) {
            ParcelFileDescriptor fileDesc = null;
            FileOutputStream fos = null;
            FileInputStream fis = null;
            try {
                fileDesc = context.getContentResolver().openFileDescriptor(
                        Uri.parse(MemoContract.BASE_URI_FILE + "/" + fileName), "w");
                fos = new FileOutputStream(fileDesc.getFileDescriptor());
                ParcelFileDescriptor fileInputDesc = toDownloadAttFileList.get(fileName);
                fis = new FileInputStream(fileInputDesc.getFileDescriptor());

                FileTool.writeToFile(fis, 0, fos, new FileTool.PDMProgressListener() {
                    @Override
                    public void transferred(long now, long total) {
                        Logger.i(TAG, "transferred : " + now + "/" + total);
                    }
                });
            } catch (Exception e) {
                Logger.e(TAG, "Exception in downloadAttachments(): ", e);
                throw new RuntimeException("Error in downloadAttachments(). ", e);
            } finally {
                // Close errors are ignored so they can't replace the copy exception being thrown.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignore) {
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignore) {
                    }
                }

                if (fileDesc != null) {
                    try {
                        fileDesc.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
    }

    /**
     * Each server file row is upserted by UUID and marked not dirty.
     */
    private void updateFileTable(Context context, JSONObject memo) {
        Cursor cursor = null;
        try {
            JSONArray fileDetailList = memo.getJSONArray("FILE");
            for (int i = 0; i < fileDetailList.length(); i++) {
                JSONObject fileDetailObj = fileDetailList.getJSONObject(i);
                // A row without "_data" throws and stops the whole table update, including the
                // rows after it.
                String filePathVal = fileDetailObj.getString("_data");
                ContentValues cv = JSONParser.fromJSON(fileDetailObj, FILE_COLUMNS);
                cv.put("isDirty", 0);
                // The cursor from the previous row is closed before reuse. The finally block only
                // closes the last one.
                if (cursor != null) {
                    cursor.close();
                }
                cursor = context.getContentResolver().query(FILE_CONTENT_URI, FILE_COLUMNS,
                        "UUID=\"" + escapeQuotes(fileDetailObj.getString("UUID"), "\"") + "\"", null, null);
                if (cursor != null && cursor.moveToNext()) {
                    context.getContentResolver().update(FILE_CONTENT_URI, cv,
                            "UUID=\"" + escapeQuotes(fileDetailObj.getString("UUID"), "\"") + "\"",
                            null);
                } else {
                    // _srcUri is set only when inserting, from the server's _data value.
                    cv.put("_srcUri", filePathVal);
                    context.getContentResolver().insert(FILE_CONTENT_URI, cv);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception in updateFileTable(): ", e);
            throw new RuntimeException("Error in updateFileTable(). ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void handleDeletedFiles(Context context, String[] toDeleteAttFileList) {
        if (toDeleteAttFileList == null || toDeleteAttFileList.length == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        sb.append("UUID IN (");
        for (String filename : toDeleteAttFileList) {
            // Single quotes are used here, so escapeQuotes doubles ' instead. For example, {a,
            // b'c} gives UUID IN ('a','b''c',.
            sb.append('\'').append(escapeQuotes(filename, "'")).append('\'').append(',');
        }
        // This drops the trailing comma. The length is never shorter here, because an empty list
        // returned earlier.
        sb.setLength(sb.length() - 1);
        sb.append(")");

        context.getContentResolver().delete(FILE_CONTENT_URI, sb.toString(), null);
    }

}
