/*
 * Bridges the memo content provider and a cloud sync library. The library calls prepareToSync to
 * collect dirty or requested memos as SyncItems. It calls getAttachmentFileInfo and getLocalChange
 * to serialize one memo, with its file rows and attachment descriptors, as JSON. It calls
 * updateLocal or deleteLocal to apply server changes, and complete to clear dirty flags
 * afterwards. Data version 0 carries a FILE array and attachment files alongside the MEMO object,
 * while any other version exchanges the memo alone. updateLocal stores the memo UUID in mUUID
 * before calling updateNewColumns, whose getItem lookups read that field.
 */
package com.samsung.android.app.memo.model.sync;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemProperties;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.migration.utils.MigrationHelper;
import com.samsung.android.app.memo.control.core.sync.FileHelper;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.model.migration.SharedPref;
import com.samsung.android.app.memo.model.provider.memo.MemoContract;
import com.samsung.android.app.memo.view.common.HtmlImageSpan;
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
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MEMO_COLUMNS, MEMO_COLUMNS_VERSION_1, FILE_COLUMNS, MEMO_CONTENT_URI and FILE_CONTENT_URI are
 * not declared here, so they come from the implemented interfaces.
 */
public class MemoImpl implements ISCloudSyncClient, Memo {
    private static final String TAG = "MemoImpl";

    /**
     * Version 0 column lists are the inherited MEMO_COLUMNS plus one attachment-UUID column, and
     * the two arrays differ only in that column's letter case. The first maps incoming server JSON
     * in updateLocal; the second builds outgoing JSON from the local cursor in getLocalChange.
     */
    private static String[] MEMO_COLUMNS_FROM_SYNCADAPTER = initArray("vrfileuuid");
    private static String[] MEMO_COLUMNS_FROM_MEMO = initArray("vrfileUUID");

    /**
     * Copies the column array into a growable list, so the extra name is appended without touching
     * the shared MEMO_COLUMNS array.
     */
    private static String[] initArray(String attFileUuid) {
        List<String> temp = new ArrayList<String>(Arrays.asList(MEMO_COLUMNS));
        temp.add(attFileUuid);
        return temp.toArray(new String[temp.size()]);
    }

    /**
     * UUID of the memo being applied by updateLocal. getItem filters on it, so it only refers to
     * the current item after updateLocal has assigned it.
     */
    private String mUUID;

    /**
     * Returns one SyncItem per memo of the given account that is dirty or whose sync2 key is in
     * keyList. Before querying, it runs one-time account setup tracked through SharedPref flags.
     */
    @Override
    public List<SyncItem> prepareToSync(Context context, String[] keyList, long[] timestampList, String[] tagList,
            String accountType, String accountName) {
        Logger.i(TAG, "prepareToSync");

        //update entries if the memo sync adapter is installed before S Account sign-in
        if (SharedPref.getSAName(context) == null) {
            Logger.i(TAG, "SA is set, local entries updated");
            SharedPref.setSAName(context, accountName);
            MemoDataHandler.updateExistingEntries(context);
        }

        //Account migration in case Memo app is installed after sign-in S Account
        if (!SharedPref.isSignInCompleted(context)) {
            Logger.i(TAG, "Memo app is installed after user signed in");
            SharedPref.setSignInCompletedFlag(context, true);
            MigrationHelper.getInstance().accountSignedIn(context);
        }

        List<SyncItem> syncItemList = new ArrayList<SyncItem>();
        List<String> whereArgs = new ArrayList<String>();
        // Example: keyList {"a","b"} gives keyitems ", ?, ?", and substring(1) drops the leading
        // comma. The final clause is "accountType = ? and accountName = ? and (isDirty = 1 or
        // sync2 in ( ?, ?))" with args [type, name, a, b]; the parentheses keep the OR inside the
        // account filter.
        String where = "accountType = ? and accountName = ?";
        whereArgs.add(accountType);
        whereArgs.add(accountName);
        String where2 = "isDirty = 1";
        if (keyList != null && keyList.length > 0) {
            StringBuilder keyitems = new StringBuilder();
            for (String key : keyList) {
                keyitems.append(", ?");
                whereArgs.add(key);
            }
            where2 += " or sync2 in (" + keyitems.toString().substring(1) + ")";
        }
        where += " and (" + where2 + ")";

        Logger.i(TAG, "prepareToSync - where : " + where);

        // Queries through the URI carrying caller_is_syncadapter=true and reads only the four
        // columns needed to build each SyncItem.
        Cursor cursor = context.getContentResolver().query(
                MemoContract.BASE_URI_MEMO.buildUpon()
                        .appendQueryParameter("caller_is_syncadapter", "true").build(),
                new String[] { "UUID", "sync2", "isDeleted", "sync1" }, where,
                whereArgs.toArray(new String[whereArgs.size()]), null);
        if (cursor != null) {
            int localIdColIdx = cursor.getColumnIndex("UUID");
            int syncKeyColIdx = cursor.getColumnIndex("sync2");
            int deletedColIdx = cursor.getColumnIndex("isDeleted");
            int timestampColIdx = cursor.getColumnIndex("sync1");

            while (cursor.moveToNext()) {
                String localId = cursor.getString(localIdColIdx);
                String syncKey = cursor.getString(syncKeyColIdx);
                int deleted = cursor.getInt(deletedColIdx);
                long timestamp;
                // getColumnIndex returns -1 when sync1 is not in the result, and then the current
                // time is used as the item timestamp instead.
                if (-1 == timestampColIdx) {
                    timestamp = System.currentTimeMillis();
                } else {
                    timestamp = cursor.getLong(timestampColIdx);
                }
                Logger.i(TAG, "Local Item - localId : " + localId + ", key : " + syncKey + ", timestamp : "
                        + timestamp + ", deleted : " + deleted);
                // A memo counts as deleted only when isDeleted is exactly 1; the last constructor
                // argument is passed as null.
                syncItemList.add(new SyncItem(localId, syncKey, timestamp, (deleted == 1), null));
            }
            cursor.close();
        }

        return syncItemList;
    }

    /**
     * Get the att file list of a given item.
     * If the version is 0: put the fileName, lastModified to the map and return the map
     *                      the lastModified is from the sync1 column of the File table
     * If the version is 1: return empty map
     */
    @Override
    public Map<String, Long> getAttachmentFileInfo(Context context, int version, String localId) {
        Logger.i(TAG, "getAttachmentFileInfo, version = " + version);

        // Keys are file-row UUIDs and values their sync1 numbers. Only rows of this memo not
        // marked deleted are included, and for any version other than 0 the map stays empty.
        Map<String, Long> attFileInfoList = new HashMap<String, Long>();

        Cursor cursorfile = null;

        try {
            if (version == 0) {
                // case version 0 : proceed to get uuids from file table
                cursorfile = context.getContentResolver().query(FILE_CONTENT_URI, null,
                        "memoUUID=? and isDeleted=0",
                        new String[] { localId }, null);
                if (cursorfile != null) {
                    while (cursorfile.moveToNext()) {
                        String uuid = cursorfile.getString(cursorfile.getColumnIndex("UUID"));
                        Logger.i(TAG, "Att file in File table : " + uuid);
                        attFileInfoList.put(uuid, cursorfile.getLong(cursorfile.getColumnIndex("sync1")));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and rethrown unchecked; the finally block still closes the
            // cursor.
            Logger.e(TAG, "Exception in getAttachmentFileInfo(): ", e);
            throw new RuntimeException("Error in getAttachmentFileInfo(). ", e);
        } finally {
            if (cursorfile != null) {
                cursorfile.close();
            }
        }

        return attFileInfoList;
    }

    /**
     * Serializes one memo for upload as {"MEMO": {...}}, and for version 0 adds a "FILE" array of
     * its file rows plus open descriptors for the requested attachment names. It returns null when
     * no memo row has this UUID.
     */
    @Override
    public String getLocalChange(Context context, int version, String localId, String[] attFiles,
            HashMap<String, ParcelFileDescriptor> attFileFdList) {
        Logger.i(TAG, "getLocalChange, version = " + version);

        Cursor cursormemo = null;
        Cursor cursorfile = null;

        try {
            JSONObject serverjson = new JSONObject();

            // step 1:create JSON object for memo table
            cursormemo = context.getContentResolver().query(MEMO_CONTENT_URI, null,
                    "UUID=?", new String[] { localId }, null);
            // Only the first matching row is serialized. Version 0 uses the list with the
            // vrfileUUID spelling; other versions use the inherited version-1 list.
            if (cursormemo != null && cursormemo.moveToNext()) {
                JSONObject memo = JSONParser.toJSON(cursormemo,
                        (version == 0 ? MEMO_COLUMNS_FROM_MEMO : MEMO_COLUMNS_VERSION_1), true);
                Logger.i(TAG, "memo JSON : " + memo);
                serverjson.put("MEMO", memo);
            } else {
                return null;
            }

            if (version == 0) {
                // step 2:create JSON array to include JSON object for files
                JSONArray files = new JSONArray();
                // Unlike getAttachmentFileInfo, this query has no isDeleted filter, so file rows
                // marked deleted are sent too.
                cursorfile = context.getContentResolver().query(FILE_CONTENT_URI, null,
                        "memoUUID=?", new String[] { localId }, null);
                if (cursorfile != null) {
                    while (cursorfile.moveToNext()) {
                        JSONObject file = JSONParser.toJSON(cursorfile, FILE_COLUMNS, false);
                        files.put(file);
                    }
                }
                Logger.i(TAG, "attfile JSON : " + files);
                serverjson.put("FILE", files);

                // step 3:return the attached files in a fdList
                if (attFiles != null) {
                    for (String uri : attFiles) {
                        Logger.i(TAG, "Uri: " + MemoContract.BASE_URI_FILE + "/" + uri);

                        // Each descriptor is opened read-write with create and stored in the
                        // caller's attFileFdList. It is not closed here, so the caller holds it
                        // after return.
                        File attachedFile = FileHelper.getPrivateFile(uri);
                        ParcelFileDescriptor fd = ParcelFileDescriptor.open(attachedFile,
                                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
                        attFileFdList.put(uri, fd);
                        Logger.i(TAG, "copy att file to files dir : " + attachedFile.getPath());
                    }
                }
            }

            String serverJsonString = serverjson.toString();
            return serverJsonString;
        } catch (Exception e) {
            Logger.e(TAG, "Exception in getLocalChange(): ", e);
            throw new RuntimeException("Error in getLocalChange(). ", e);
        } finally {
            if (cursormemo != null) {
                cursormemo.close();
            }
            if (cursorfile != null) {
                cursorfile.close();
            }
        }

    }

    /**
     * Applies one server item and returns the local UUID. Attachment bytes are written first, then
     * for version 0 the file table is upserted, listed deleted files are removed, and last the
     * memo row is inserted or updated.
     */
    @Override
    public String updateLocal(Context context, int version, SyncItem localItem, String serverItem, //json string
            HashMap<String, ParcelFileDescriptor> attFileFdList, String[] attDeletedFiles) {

        Logger.i(TAG, "updateLocal, version = " + version);

        try {
            JSONObject serverjson = new JSONObject(serverItem);

            Logger.i(TAG, "server JSON for memo: " + serverjson);

            downloadAttachments(context, attFileFdList);

            if (version == 0) {
                updateFileTable(context, serverjson);
            }

            handleDeletedFiles(context, attDeletedFiles);

            // Version 0 maps JSON keys with the lowercase vrfileuuid spelling; other versions use
            // the inherited version-1 column list.
            ContentValues values = JSONParser.fromJSON(serverjson.getJSONObject("MEMO"), version == 0 ? MEMO_COLUMNS_FROM_SYNCADAPTER
                    : MEMO_COLUMNS_VERSION_1);

            // mUUID must be set before updateNewColumns, because for versions other than 0 that
            // method reads content columns from the local row through getItem.
            mUUID = localItem.getLocalId();

            Logger.i(TAG, "memo uuid = " + mUUID);

            // A null local id means the item is new on this device. The server key goes into
            // sync2, and the UUID from the server JSON becomes the local id. It is also written
            // back into localItem, so the return value reports it.
            if (mUUID == null) {
                values.put("sync2", localItem.getSyncKey());
                if (values.containsKey("UUID")) {
                    mUUID = values.getAsString("UUID");
                    localItem.setLocalId(mUUID);
                    updateNewColumns(context, values, version);
                    Uri insert = context.getContentResolver().insert(MEMO_CONTENT_URI, values);
                    Logger.i(TAG, "inserted : " + insert);
                } else {
                    // This RuntimeException is caught by the generic catch below and rewrapped as
                    // "Error in updateLocal()".
                    throw new RuntimeException("Insert failed for " + localItem +
                            "! UUID doesn't exist in the memo entry.");
                }
            } else {
                updateNewColumns(context, values, version);
                // Existing rows are updated through a per-UUID URI with the sync-adapter flag. The
                // returned count is only logged, so zero matched rows is not treated as a failure.
                Uri updateUri = Uri.parse("content://com.samsung.android.memo/memo/" + mUUID).buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
                int cnt = context.getContentResolver().update(updateUri, values, null, null);
                Logger.i(TAG, "updated : " + cnt);
            }

        } catch (JSONException jsone) {
            // Only JSON errors thrown directly in this method are reported as FAIL_CORRUPTED_FILE.
            // JSON errors inside updateFileTable arrive already wrapped in RuntimeException and
            // take the generic branch.
            Logger.e(TAG, "Exception in updateLocal(): ", jsone);
            throw new UnsupportedOperationException("FAIL_CORRUPTED_FILE", jsone);
        } catch (Exception e) {
            Logger.e(TAG, "Exception in updateLocal(): ", e);
            throw new RuntimeException("Error in updateLocal(). ", e);

        }

        return localItem.getLocalId();
    }

    /**
     * Removes the memo's file rows first, through the sync-adapter URI, and then the memo row. It
     * returns true on every path that does not throw, even when no row matched.
     */
    @Override
    public boolean deleteLocal(Context context, String localId) {
        int cnt;
        Logger.i(TAG, "deleteLocal");

        boolean success = true;

        try {
            Uri fileUri = FILE_CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
            cnt = context.getContentResolver().delete(fileUri, "memoUUID=?", new String[] { localId });
            Logger.i(TAG, "File table deleted : " + cnt + ", localId : " + localId);

            cnt = context.getContentResolver().delete(MEMO_CONTENT_URI, "UUID=?", new String[] { localId });
            Logger.i(TAG, "Memo table deleted : " + cnt + ", localId : " + localId);

        } catch (Exception e) {
            Logger.e(TAG, "Exception in deleteLocal(): ", e);
            throw new RuntimeException("Error in deleteLocal(). ", e);
        } 

        return success;
    }

    /**
     * Finishes one synced item. For status 301 it clears isDirty and isDeleted, but only while the
     * memo's sync1 still equals the timestamp captured in prepareToSync; it also stores any
     * non-null server key in sync2.
     */
    @Override
    public boolean complete(Context context, SyncItem syncItem, int status) {
        Logger.i(TAG, "complete");

        boolean success = true;

        try {
            ContentValues values = new ContentValues();

            // Status 301 is the only status that can clear the flags; any other status can only
            // record the sync key.
            if (status == 301) {
                long origtimestmp = syncItem.getTimestamp();

                //compare timestamps between local and server
                Cursor cursor = context.getContentResolver().query(MEMO_CONTENT_URI,
                        new String[] { "sync1" }, "UUID=?", new String[] { syncItem.getLocalId() },
                        null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        int timestampColIdx = cursor.getColumnIndex("sync1");
                        long currenttimestmp = cursor.getLong(timestampColIdx);
                        // Example: a memo prepared with sync1 1000 and then edited locally to 1500
                        // during sync no longer matches, so it stays dirty and the newer edit is
                        // picked up by the next prepareToSync.
                        if (origtimestmp == currenttimestmp) {
                            values.put("isDirty", 0);
                            values.put("isDeleted", 0);
                        }
                    }
                    cursor.close();
                }
            }

            if (syncItem.getSyncKey() != null) {
                values.put("sync2", syncItem.getSyncKey());
            }

            // When there are no flags to clear and no key, no update is issued.
            if (values.size() > 0) {
                int completed = context.getContentResolver().update(MEMO_CONTENT_URI, values,
                        "UUID=?",
                        new String[] { syncItem.getLocalId() });
                Logger.i(TAG, "completed : " + completed + ", " + syncItem);
            }

        } catch (Exception e) {
            Logger.e(TAG, "Exception in complete(): ", e);
            throw new RuntimeException("Error in complete(). ", e);
        } 

        return success;
    }

    /**
     * Storing the account name makes getSAName non-null, so prepareToSync will not rerun its own
     * existing-entries update afterwards.
     */
    @Override
    public void accountSignedIn(Context context, Account account) {
        Logger.i(TAG, "accountSignedIn");

        //S Account is turned on
        //Local entries of the memo are updated for the account
        SharedPref.setSAName(context, account.name);

        MigrationHelper.getInstance().updateLocalEntries(context);

    }


    /**
     * Sign-out only logs; local rows and SharedPref values are left as they are.
     */
    @Override
    public void accountSignedOut(Context context, String accountType) {
        Logger.i(TAG, "accountSignedOut");
    }

    /**
     * Sync is reported unavailable only when the ro.csc.sales_code system property equals "CHM";
     * any other value allows it.
     */
    @Override
    public boolean isSyncable(Context context) {
        // Get the device sales code
        String country = SystemProperties.get("ro.csc.sales_code");
        //Sync is not supported for the CHM sales code
        return !"CHM".equals(country);
    }

    /**
     * Copies each received attachment into the provider's file of the same name. The key becomes a
     * file URI opened in "w" mode, and the mapped descriptor is read from position 0 through
     * FileTool.writeToFile. The first failure aborts the remaining files with a RuntimeException,
     * and a null map does nothing.
     */
    private void downloadAttachments(Context context, HashMap<String, ParcelFileDescriptor> attFileList) {
        if (attFileList != null) {
            ParcelFileDescriptor pfdw = null;
            ParcelFileDescriptor pfdr = null;
            FileInputStream fis = null;
            FileOutputStream fos = null;
            Set<String> attFiles = attFileList.keySet();

            for (String attfile : attFiles) {
                try {
                    pfdw = context.getContentResolver().openFileDescriptor(
                            Uri.parse(MemoContract.BASE_URI_FILE + "/" + attfile), "w");
                    fos = new FileOutputStream(pfdw.getFileDescriptor());
                    fis = new FileInputStream(attFileList.get(attfile).getFileDescriptor());
                    

                    FileTool.writeToFile(fis, 0, fos, 
                            new FileTool.PDMProgressListener() {
                                @Override
                                public void transferred(long currentPos, long totalLength) {
                                    Logger.i(TAG, "transferred : " + currentPos + "/" + totalLength);
                                }
                            });                        
                } catch (Exception e) {
                    Logger.e(TAG, "Exception in downloadAttachments(): ", e);
                    throw new RuntimeException("Error in downloadAttachments(). ", e);
                } finally {
                    // close errors are ignored
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                        }
                    }
                    if (pfdr != null) {
                        try {
                            pfdr.close();
                        } catch (IOException e) {
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                    // The streams and the write descriptor are closed after each file, whether or
                    // not its copy succeeded.
                    if (pfdw != null) {
                        try {
                            pfdw.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }


    /**
     * Upserts each entry of the server FILE array into the file table by UUID, always with isDirty
     * set to 0. An existing row is updated and any cached bitmap for that drawing is evicted;
     * otherwise a new row is inserted.
     */
    private void updateFileTable(Context context, JSONObject serverjson) {
        Cursor cursor = null;
        try {
            JSONArray attfilelist = serverjson.getJSONArray("FILE");
            int listlen = attfilelist.length();

            for (int i = 0; i < listlen; i++) {
                JSONObject attfile = attfilelist.getJSONObject(i);
                // Read before conversion; getString throws when _data is absent, which aborts the
                // whole loop through the catch below.
                String filePathVal = attfile.getString("_data");

                ContentValues value = JSONParser.fromJSON(attfile, FILE_COLUMNS);
                value.put("isDirty", 0);
                // One cursor is reused across iterations, so the previous one is closed before
                // each new query and the last one in finally.
                if (cursor != null) {
                    cursor.close();
                }
                cursor = context.getContentResolver().query(FILE_CONTENT_URI, FILE_COLUMNS,
                        "UUID=?", new String[] { attfile.getString("UUID") }, null);
                if (null != cursor && cursor.moveToNext()) {
                    context.getContentResolver().update(FILE_CONTENT_URI, value,
                            "UUID=?", new String[] { attfile.getString("UUID") });

                    // A drawing already in the bitmap cache is outdated after the update, so drop it
                    Uri fileUri =
                            Uri.withAppendedPath(MemoContract.BASE_URI_FILE, attfile.getString("UUID"));
                    if (ImageUtil.isDrawingMemo(fileUri)
                            && HtmlImageSpan.getBitMapFromCache(fileUri) != null) {
                        HtmlImageSpan.removeBitmapFromCache(fileUri);
                    }

                } else {
                    // New file entry: keep the server file path as its source uri
                    value.put("_srcUri", filePathVal);
                    context.getContentResolver().insert(FILE_CONTENT_URI, value);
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

    /**
     * Null or empty lists return early, which also avoids building an invalid "UUID IN ()" clause.
     */
    private void handleDeletedFiles(Context context, String[] attDeletedFiles) {
        /**
         * Delete the File table entries in the deleted list
         */

        if (attDeletedFiles == null || attDeletedFiles.length == 0) {
            return;
        }

        StringBuilder sb = new StringBuilder();

        sb.setLength(0);
        sb.append("UUID").append(" IN (");
        // Example: three UUIDs give "UUID IN (?,?,?,", and setLength then trims the trailing comma
        // before ")" is appended, so each UUID binds to its own placeholder.
        for (int i = 0; i < attDeletedFiles.length; i++) {
            sb.append('?').append(',');
        }
        sb.setLength(sb.length() - 1);
        sb.append(")");

        context.getContentResolver().delete(FILE_CONTENT_URI, sb.toString(), attDeletedFiles);
    }
    
    /**
     * Fills the derived xmlContent and display_Content columns in the given values before they are
     * written. The source text comes from the incoming values for version 0, and from the current
     * local row through getItem and mUUID for other versions.
     */
    private void updateNewColumns(Context context, ContentValues syncContenValues, int version) {

        String xmlContent = syncContenValues.getAsString("xmlContent");
        String memoContent;

        if (version == 0) {
            memoContent = syncContenValues.getAsString("content");
        } else {
            memoContent = getItem(context, "content");
        }

        boolean fromKMemo = SyncParseUtils.isFromKMemo(memoContent, false);
        Logger.d(TAG, " updateNewColumns(), dataVersion=" + version);

        // Single quotes in the derived XML are escaped as &apos; before it is compared with, and
        // possibly replaces, the incoming value.
        String xmlContentFromMemo = Utils.getXmlContent(memoContent).replace("'", "&apos;");
        Logger.i(TAG, "xmlContent = " + xmlContent);
        Logger.i(TAG, "xmlContentFromMemo = " + xmlContentFromMemo);
        // The incoming xmlContent is replaced when it is null or blank, or when isFromKMemo
        // returned true and it differs from the derived text; otherwise the server value is kept.
        // Example: an incoming "  " is empty after trim and is overwritten.
        if ((fromKMemo && !xmlContentFromMemo.equals(xmlContent)) || xmlContent == null || xmlContent.trim().isEmpty()) {
            Logger.e(TAG, "update xmlContent");
            syncContenValues.put("xmlContent", xmlContentFromMemo);
        }

        String displayContent = syncContenValues.getAsString("display_Content");
        String displayContentFromMemo;

        if (version == 0) {
            displayContentFromMemo = syncContenValues.getAsString("strippedContent");
        } else {
            displayContentFromMemo = getItem(context, "display_Content");
        }

        // For content where isFromKMemo is true, the display text first goes through
        // parseDisplayContent, then faces the same keep-or-replace test as xmlContent.
        if (fromKMemo) {
            displayContentFromMemo = SyncParseUtils.parseDisplayContent(displayContentFromMemo);
        }

        Logger.i(TAG, "displayContent = " + displayContent);
        Logger.i(TAG, "displayContentFromMemo = " + displayContentFromMemo);

        if ((fromKMemo && !displayContentFromMemo.equals(displayContent)) || displayContent == null
                || displayContent.trim().isEmpty()) {
            Logger.e(TAG, "update displayContent");
            syncContenValues.put("display_Content", displayContentFromMemo);
        }
    }
    
    /**
     * Returns the named column of the memo whose UUID is mUUID, read with getString(0) from a
     * one-column projection. It returns null when no such row exists or the query throws
     * SQLException; other exceptions propagate to the caller.
     */
    public String getItem(Context context, String column) {
        StringBuffer whereCluase = new StringBuffer();
        String item = null;
        whereCluase.append("UUID").append("=?");
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(MemoContract.BASE_URI_MEMO, new String[] { column },
                    whereCluase.toString(), new String[] { mUUID }, null);
            if (null != cursor && cursor.moveToFirst()) {
                item = cursor.getString(0);
            }
        } catch (SQLException sqle) {
            Logger.e(TAG, "SQLException in getItem(): ", sqle);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }
}
