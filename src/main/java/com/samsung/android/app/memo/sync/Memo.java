/*
 * Holds the provider Uris, JSON keys and column names used to sync memos and their files. Both
 * content Uris carry caller_is_syncadapter=true, like the Uris CategoryImpl builds. MEMO_COLUMNS
 * and FILE_COLUMNS name the columns that are copied into and out of the sync JSON.
 */
package com.samsung.android.app.memo.sync;

import android.net.Uri;

import com.samsung.android.provider.memo.MemoContract;

public interface Memo {
   /**
    * Built once, when the interface is initialised, from the provider's base Uri with the
    * sync-adapter flag added as a query parameter.
    */
   Uri MEMO_CONTENT_URI = MemoContract.BASE_URI_MEMO.buildUpon()
                                                    .appendQueryParameter("caller_is_syncadapter", "true")
                                                    .build();

   Uri FILE_CONTENT_URI = MemoContract.BASE_URI_FILE.buildUpon()
                                                   .appendQueryParameter("caller_is_syncadapter", "true")
                                                   .build();

   String MEMO_CID = "w8wcqZo4Uk";
   String KEY_MEMO = "MEMO";
   String KEY_FILE = "FILE";

   /**
    * The row id and the dirty and deleted flags are not listed, so they are not written to or read
    * from the JSON.
    */
   String[] MEMO_COLUMNS = {
         MemoTable.UUID,
         MemoTable.CREATED_TIMESTAMP,
         MemoTable.CATEGORY_UUID,
         MemoTable.TITLE,
         MemoTable.CONTENT,
         MemoTable.STRIPPED_CONTENT,
         MemoTable.DATA,
         MemoTable.MODIFIED_TIMESTAMP,
         MemoTable.ACCOUNT_NAME,
         MemoTable.ACCOUNT_TYPE,
         MemoTable.SYNC2,
         MemoTable.SYNC1
   };

   String[] FILE_COLUMNS = {
         FileTable.UUID,
         FileTable.MEMOUUID,
         FileTable.MIME_TYPE,
         FileTable.DISPLAY_NAME,
         FileTable.SIZE,
         FileTable.ORIENTATION,
         FileTable.DATA,
         FileTable.SYNC1
   };

   interface MemoTable {
      String ID = "_id";
      String UUID = "UUID";
      String CREATED_TIMESTAMP = "createdAt";
      /**
       * CategoryImpl matches this column against a category's UUID when it moves memos off a
       * duplicate category.
       */
      String CATEGORY_UUID = "categoryUUID";
      String TITLE = "title";
      String CONTENT = "content";
      String STRIPPED_CONTENT = "strippedContent";
      String DATA = "_data";
      String SYNC1 = "sync1";
      String SYNC2 = "sync2";
      String MODIFIED_TIMESTAMP = "lastModifiedAt";
      String ACCOUNT_NAME = "accountName";
      String ACCOUNT_TYPE = "accountType";
      String DIRTY = "isDirty";
      String DELETED = "isDeleted";
      /**
       * The provider column is vrfileUUID, but JSONParser.toJSON writes it under
       * VRFILEUUID_SYNCADAPTER during upload; the two names differ only in case.
       */
      String VRFILEUUID_MEMO = "vrfileUUID";
      String VRFILEUUID_SYNCADAPTER = "vrfileuuid";
   }

   interface FileTable {
      String ID = "_id";
      String UUID = "UUID";
      String MEMOUUID = "memoUUID";
      String MIME_TYPE = "mime_type";
      String DISPLAY_NAME = "_display_name";
      String SIZE = "_size";
      String ORIENTATION = "orientation";
      String DATA = "_data";
      String SYNC1 = "sync1";
      String ACCOUNT_NAME = "accountName";
      String ACCOUNT_TYPE = "accountType";
      String DIRTY = "isDirty";
      String DELETED = "isDeleted";
      String SRCURI = "_srcUri";
   }
}
