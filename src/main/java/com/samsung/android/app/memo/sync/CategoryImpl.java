/*
 * Connects the local category table to a sync client. prepareToSync lists rows that are dirty or
 * whose sync key the caller named, getLocalChange turns one row into JSON for upload, updateLocal
 * writes downloaded JSON into the table, deleteLocal removes a row, and complete clears a row's
 * flags after the exchange. Rows are matched by their UUID column, and the item's sync key is kept
 * in the sync2 column. Row and JSON conversion goes through JSONParser with CATEGORY_COLUMNS.
 * getLocalChange, updateLocal, deleteLocal and complete report failures by throwing unchecked
 * exceptions rather than by return value.
 */
package com.samsung.android.app.memo.sync;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.samsung.android.app.memo.MemoDataHandler;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;
import com.samsung.android.app.migration.utils.SharedPref;
import com.samsung.android.provider.memo.MemoContract;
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
    * Builds the list of local categories the sync client must handle for one account; each
    * selected row becomes a SyncItem carrying its UUID, sync key, sync1 timestamp and deleted
    * flag.
    */
   @Override
   public List<SyncItem> prepareToSync(Context context, String[] syncKeys, long[] timestampList, String[] tags,
                                       String accountType, String accountName) {

      Logger.i(TAG, "prepareToSync");

      // A missing stored name means no account has been recorded yet, so the account name is saved
      // and updateExistingEntries runs; later calls skip this while a name stays stored.
      String saName = SharedPref.getSAName(context);
      if (saName == null) {
         Logger.i(TAG, "SA is set, local entries updated");
         SharedPref.setSAName(context, accountName);
         MemoDataHandler.updateExistingEntries(context);
      }

      List<SyncItem> result = new ArrayList<>();

      StringBuilder keyIN = new StringBuilder();
      List<String> whereArgs = new ArrayList<>();

      // Rows are limited to the given account, and the parenthesised group opened below is closed
      // after the optional key list, so the account conditions apply to both alternatives.
      String where = CategoryTable.ACCOUNT_TYPE + " = ?" + " and " +
                     CategoryTable.ACCOUNT_NAME + " = ?";
      whereArgs.add(String.valueOf(accountType));
      whereArgs.add(String.valueOf(accountName));
      where += " and (" + Category.CategoryTable.DIRTY + " = 1";

      // Each key adds ", ?" and substring(1) drops the leading comma: keys {"k1","k2"} give
      // "accountType = ? and accountName = ? and (isDirty = 1 or sync2 in ( ?, ?))" with arguments
      // type, name, k1, k2. With no keys only dirty rows match.
      if (syncKeys != null && syncKeys.length > 0) {
         for (String syncKey : syncKeys) {
            keyIN.append(", ?");
            whereArgs.add(String.valueOf(syncKey));
         }
         where += " or " + Category.CategoryTable.SYNC2 + " in (" + keyIN.toString().substring(1) + ")";
      }

      where += ")";
      Logger.i(TAG, "prepareToSync - where : " + where);

      // The projection asks only for the four columns a SyncItem needs, and the read carries the
      // same caller_is_syncadapter parameter as the writes below.
      Cursor c = context.getContentResolver().query(
            MemoContract.BASE_URI_CATEGORY.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(),
            new String[]{Category.CategoryTable.UUID, Category.CategoryTable.SYNC2, Category.CategoryTable.DELETED, Category.CategoryTable.SYNC1},
            where, whereArgs.toArray(new String[0]), null);

      if (c != null) {
         final int localIdColumnIndex = c.getColumnIndex(Category.CategoryTable.UUID);
         final int syncKeyColumnIndex = c.getColumnIndex(Category.CategoryTable.SYNC2);
         final int deletedColumnIndex = c.getColumnIndex(Category.CategoryTable.DELETED);
         final int timestampColumnIndex = c.getColumnIndex(Category.CategoryTable.SYNC1);

         while (c.moveToNext()) {

            String localId = c.getString(localIdColumnIndex);
            String syncKey = c.getString(syncKeyColumnIndex);
            int deleted = c.getInt(deletedColumnIndex);

            long timestamp = 0;
            // getColumnIndex returns -1 when sync1 is not in the result, and then the current time
            // is used instead of a stored timestamp.
            if (-1 == timestampColumnIndex) {
               timestamp = System.currentTimeMillis();
            } else {
               timestamp = c.getLong(timestampColumnIndex);
            }
            Logger.i(TAG, "Local Item - localId : " + localId + ", key : " + syncKey + ", timestamp : " + timestamp + ", deleted : " + deleted);
            // The deleted flag becomes true only for the value 1; any other value yields a live
            // item.
            result.add(new SyncItem(localId, syncKey, timestamp, (deleted == 1) ? true : false, null));
         }
         // The cursor is closed only after the loop; a null cursor yields an empty list.
         c.close();
      }
      return result;
   }

   /**
    * Returns null for every argument; no attachment map is produced for categories.
    */
   @Override
   public Map<String, Long> getAttachmentFileInfo(Context context, int dataVersion, String localId) {
      Logger.i(TAG, "getAttachmentFileInfo " + dataVersion);
      return null;
   }

   /**
    * Reads the category row whose UUID equals localId and returns it as {"CATEGORY": {...}} built
    * from CATEGORY_COLUMNS, or null when no such row exists.
    */
   @Override
   public String getLocalChange(Context context, int dataVersion, String localId, String[] toUploadAttFileList, HashMap<String, ParcelFileDescriptor> fdList) {
      Logger.i(TAG, "getLocalChange " + dataVersion);
      FileWriter out = null;
      ParcelFileDescriptor fdContent = null;
      Cursor categoryCursor = null;

      try {
         JSONObject local = new JSONObject();

         String where = CategoryTable.UUID + "=?";

         categoryCursor = context.getContentResolver().query(MemoContract.BASE_URI_CATEGORY, null, where,
               new String[]{String.valueOf(localId)}, null);
         Logger.i(TAG, "category query : " + where);

         // toJSON reads the cursor's current row, so the cursor must be moved onto the first row
         // before the call. When no row exists, null is returned and the finally block still
         // closes the cursor.
         if (categoryCursor == null || !categoryCursor.moveToNext()) {
            return null;
         }

         // isUpload is false, so no column is renamed; integer columns such as orderBy come out as
         // decimal strings.
         JSONObject jsonObject = JSONParser.toJSON(categoryCursor, Category.CATEGORY_COLUMNS, false);
         Logger.i(TAG, "category JSON : " + jsonObject);

         local.put(Category.KEY_CATEGORY, jsonObject);
         return local.toString();
      } catch (Exception e) {
         Logger.e(TAG, "getLocalChange err", e);
         throw new RuntimeException("getLocalChange err", e);
      } finally {
         if (out != null)
            try {
               out.close();
            } catch (IOException ignore) {
            }
         if (fdContent != null)
            try {
               fdContent.close();
            } catch (IOException ignore) {
            }
         if (categoryCursor != null) {
            categoryCursor.close();
         }
      }
   }

   /**
    * Applies one downloaded category. An item without a local id inserts a new row; otherwise the
    * row with that UUID is overwritten. Returns the item's local id, which after an insert is the
    * UUID read back from the new row.
    */
   @Override
   public String updateLocal(Context context, int dataVersion, SyncItem item, String content, HashMap<String, ParcelFileDescriptor> toDownloadAttFileList, String[] toDeleteAttFileList) {
      Logger.i(TAG, "updateLocal " + dataVersion);

      Cursor inserted = null;
      Cursor category = null;
      Cursor memo = null;

      try {
         JSONObject json = new JSONObject(content);
         Logger.i(TAG, "server JSON : " + json);

         // update category
         Uri categoryUri = MemoContract.BASE_URI_CATEGORY.buildUpon()
                                 .appendQueryParameter("caller_is_syncadapter", "true").build();

         // Only keys present in the CATEGORY object and listed in CATEGORY_COLUMNS reach values.
         // Content lacking the CATEGORY key throws JSONException here.
         ContentValues values = JSONParser.fromJSON(json.getJSONObject(Category.KEY_CATEGORY), Category.CATEGORY_COLUMNS);

         Logger.i(TAG, "uri : " + categoryUri);

         if (item.getLocalId() == null) {
            // The new row records the item's sync key in sync2, which prepareToSync later matches
            // against requested keys.
            values.put(CategoryTable.SYNC2, item.getSyncKey());
            Uri uri = context.getContentResolver().insert(categoryUri, values);
            Logger.i(TAG, "inserted : " + uri);

            // The insert returns a row Uri; its UUID is read back because items are tracked by
            // UUID, not by row id.
            inserted = context.getContentResolver().query(uri, new String[]{CategoryTable.UUID}, null, null, null);

            if (inserted != null && inserted.moveToNext()) {
               String localId = inserted.getString(inserted.getColumnIndex(CategoryTable.UUID));
               item.setLocalId(localId);

               // It's possible to have a duplicated category with the downloaded one.
               String downloadedCategoryName = values.getAsString(CategoryTable.DISPLAY_NAME);
               // Looks for another row with the same display name but a different UUID; only the
               // first match is merged.
               category = context.getContentResolver().query(
                     MemoContract.BASE_URI_CATEGORY,
                     new String[] {CategoryTable.UUID},
                     CategoryTable.DISPLAY_NAME + "=? AND " + CategoryTable.UUID + "!=?",
                     new String[] {String.valueOf(downloadedCategoryName), String.valueOf(localId)},
                     null);

               if (category != null && category.moveToFirst()) {
                  String categoryUUID = category.getString(category.getColumnIndex(CategoryTable.UUID));

                  ContentValues memoValues = new ContentValues();
                  // Memos that point at the older duplicate are moved to the downloaded category
                  // before that category is removed, so none keep a reference to it.
                  memoValues.put(Memo.MemoTable.CATEGORY_UUID, localId);

                  int cnt = context.getContentResolver()
                          .update(MemoContract.BASE_URI_MEMO, memoValues,
                                  Memo.MemoTable.CATEGORY_UUID + "=?", new String[]{String.valueOf(categoryUUID)});

                  Logger.i(TAG, "[conflict] updated memos: " + cnt + " with category_uuid = " + localId);

                  memoValues.clear();
                  // The duplicate is not deleted outright but flagged dirty and deleted, so it
                  // meets the isDirty = 1 condition in prepareToSync and can be reported as a
                  // deletion.
                  memoValues.put(CategoryTable.DIRTY, 1);
                  memoValues.put(CategoryTable.DELETED, 1);

                  cnt = context.getContentResolver().update(MemoContract.BASE_URI_CATEGORY, memoValues,
                                  CategoryTable.UUID + "=?", new String[]{String.valueOf(categoryUUID)});

                  Logger.i(TAG, "[conflict] removed categories: " + cnt + " with category_uuid = " + categoryUUID);
               }

            } else {
               // This exception is thrown inside the try, so the generic handler below wraps it
               // again in a RuntimeException.
               throw new RuntimeException("Insert failed! " + item);
            }
         } else {
            // An existing row takes only the columns present in the JSON; columns absent from it
            // keep their local values.
            int cnt = context.getContentResolver().update(
                  categoryUri,
                  values, Category.CategoryTable.UUID + "=?", new String[]{String.valueOf(item.getLocalId())});

            Logger.i(TAG, "updated : " + cnt);
         }
      } catch (JSONException jsone) {
         Logger.e(TAG, "updateLocal err ", jsone);
         throw new UnsupportedOperationException("FAIL_CORRUPTED_FILE", jsone);
      } catch (Exception e) {
         Logger.e(TAG, "updateLocal err ", e);
         throw new RuntimeException("updateLocal err", e);
      } finally {
         // Each cursor opened above is closed here, whether the update succeeded or threw.
         if (inserted != null) {
            inserted.close();
         }
         if (category != null) {
            category.close();
         }
         if (memo != null) {
            memo.close();
         }
      }

      return item.getLocalId();
   }

   /**
    * Deletes the row with the given UUID through the sync-adapter Uri and returns true even when
    * no row matched; a provider failure is rethrown as a RuntimeException.
    */
   @Override
   public boolean deleteLocal(Context context, String localId) {
      Logger.i(TAG, "deleteLocal");

      try {
         Uri categoryUri = MemoContract.BASE_URI_CATEGORY.buildUpon()
                                 .appendQueryParameter("caller_is_syncadapter", "true").build();

         int cnt = context.getContentResolver().delete(categoryUri, Category.CategoryTable.UUID + "=?",
               new String[]{String.valueOf(localId)});
         Logger.i(TAG, "Category table deleted : " + cnt + ", localId : " + localId);
      } catch (Exception e) {
         Logger.e(TAG, "deleteLocal err", e);
         throw new RuntimeException("deleteLocal err", e);
      }

      return true;
   }

   /**
    * Marks the row with the item's local id as synced by clearing its dirty and deleted flags,
    * whatever value rCode holds.
    */
   @Override
   public boolean complete(Context context, SyncItem item, int rCode) {
      Logger.i(TAG, "complete" + rCode);

      try {
         Uri categoryUri = MemoContract.BASE_URI_CATEGORY.buildUpon()
                                 .appendQueryParameter("caller_is_syncadapter", "true").build();
         Logger.i(TAG, "complete categoryUri " + categoryUri);

         ContentValues values = new ContentValues();
         values.put(CategoryTable.DIRTY, 0);
         values.put(CategoryTable.DELETED, 0);

         // A null sync key leaves sync2 unchanged, so an existing key is not overwritten with
         // null.
         if (item.getSyncKey() != null) {
            values.put(CategoryTable.SYNC2, item.getSyncKey());
         }

         int cnt = context.getContentResolver().update(
               categoryUri,
               values, Category.CategoryTable.UUID + "=?", new String[]{String.valueOf(item.getLocalId())});

         Logger.i(TAG, "completed : " + cnt + ", " + item);
      } catch (Exception e) {
         Logger.e(TAG, "complete err", e);
         throw new RuntimeException("complete err", e);
      }

      return true;
   }

   /**
    * Both account callbacks only log; no table state changes on sign-in or sign-out.
    */
   @Override
   public void accountSignedIn(Context context, Account account) {
      Logger.i(TAG, "accountSignedIn");
   }

   @Override
   public void accountSignedOut(Context context, String accountType) {
      Logger.i(TAG, "accountSignedOut");
   }

   /**
    * Sync is reported as unavailable whenever Utils.isChinaCMCC returns true.
    */
   @Override
   public boolean isSyncable(Context context) {
      return !Utils.isChinaCMCC();
   }
}
