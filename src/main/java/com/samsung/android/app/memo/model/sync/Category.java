/*
 * Column-name constants for the category table, plus the ordered subset of columns that the sync
 * code copies into and out of the JSON payload stored under the CATEGORY key.
 */
package com.samsung.android.app.memo.model.sync;

public interface Category {

    public static final String KEY_CATEGORY = "CATEGORY";

    /**
     * Columns exchanged with the server. The row id and the deleted and dirty flags are left out,
     * so those values never leave the device.
     */
    public static final String[] CATEGORY_COLUMNS = new String[] {
        CategoryTable.UUID
        , CategoryTable.ORDERBY
        , CategoryTable.SYNC1
        , CategoryTable.SYNC2
        , CategoryTable.DISPLAY_NAME
        , CategoryTable.ACCOUNT_NAME
        , CategoryTable.ACCOUNT_TYPE
    };

    interface CategoryTable {
        public static final String ID = "_id";
        public static final String UUID = "UUID";
        public static final String DISPLAY_NAME = "_display_name";
        public static final String ORDERBY = "orderBy";
        public static final String SYNC1 = "sync1";
        public static final String SYNC2 = "sync2";
        public static final String DELETED = "isDeleted";
        public static final String DIRTY = "isDirty";
        public static final String ACCOUNT_NAME = "accountName";
        public static final String ACCOUNT_TYPE = "accountType";
    }

}
