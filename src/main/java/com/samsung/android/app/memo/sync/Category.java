/*
 * Names the category table's columns and the JSON key under which one category row travels during
 * sync.
 */
package com.samsung.android.app.memo.sync;

public interface Category {

   String KEY_CATEGORY = "CATEGORY";

   /**
    * Only these columns are copied into and out of the sync JSON; the row id and the dirty and
    * deleted flags stay local.
    */
   String[] CATEGORY_COLUMNS = {
         CategoryTable.UUID,
         CategoryTable.ORDERBY,
         CategoryTable.SYNC1,
         CategoryTable.SYNC2,
         CategoryTable.DISPLAY_NAME,
         CategoryTable.ACCOUNT_NAME,
         CategoryTable.ACCOUNT_TYPE
   };

   interface CategoryTable {
      String ID = "_id";
      String UUID = "UUID";
      String ORDERBY = "orderBy";
      String SYNC1 = "sync1";
      String SYNC2 = "sync2";
      String DISPLAY_NAME = "_display_name";
      String DIRTY = "isDirty";
      String DELETED = "isDeleted";
      String ACCOUNT_NAME = "accountName";
      String ACCOUNT_TYPE = "accountType";
   }
}
