/*
 * Constants for the memo and file tables, the payload keys MEMO and FILE, and the column lists
 * that the memo sync copies to and from JSON. The two content URIs carry
 * caller_is_syncadapter=true and are built once when the interface is initialized, unlike
 * CategoryImpl, which builds the same form on each call.
 */
package com.samsung.android.app.memo.model.sync;

import android.net.Uri;

import com.samsung.android.app.memo.model.provider.memo.MemoContract;

public interface Memo {

    public static final String KEY_MEMO = "MEMO";
    public static final String KEY_FILE = "FILE";
    public static final String MEMO_CID = "YOUR_MEMO_CID";
    public static final Uri MEMO_CONTENT_URI = MemoContract.BASE_URI_MEMO.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
    public static final Uri FILE_CONTENT_URI = MemoContract.BASE_URI_FILE.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();

    /**
     * Memo columns exchanged with the server, which exclude the row id and the deleted and dirty
     * flags.
     */
    public static final String[] MEMO_COLUMNS = new String[]{
        MemoTable.UUID
        , MemoTable.CREATED_TIMESTAMP
        , MemoTable.CATEGORY_UUID
        , MemoTable.TITLE
        , MemoTable.CONTENT
        , MemoTable.STRIPPED_CONTENT
        , MemoTable.DATA
        , MemoTable.MODIFIED_TIMESTAMP
        , MemoTable.ACCOUNT_NAME
        , MemoTable.ACCOUNT_TYPE
        , MemoTable.SYNC2
        , MemoTable.SYNC1
    };
    /**
     * Extra memo columns kept apart from MEMO_COLUMNS, so a caller must pass this list separately
     * to serialize them.
     */
    public static final String[] MEMO_COLUMNS_VERSION_1 = new String[]{
        MemoTableVersion1.XML_CONTENT,
        MemoTableVersion1.DISPLAY_CONTENT,
        MemoTableVersion1.IS_FAVORITE

    };
    /**
     * File columns exchanged with the server. The flags, SRCURI and the account columns are left
     * out.
     */
    public static final String[] FILE_COLUMNS = new String[]{
        FileTable.UUID
        , FileTable.MEMOUUID
        , FileTable.MIME_TYPE
        , FileTable.DISPLAY_NAME
        , FileTable.SIZE
        , FileTable.ORIENTATION
        , FileTable.DATA
        , FileTable.SYNC1
    };

    interface MemoTable {
        public static final String ID = "_id";
        public static final String UUID = "UUID";
        public static final String CREATED_TIMESTAMP = "createdAt";
        /**
         * Holds a category's UUID, and CategoryImpl.updateLocal rewrites it when it merges a
         * same-named category.
         */
        public static final String CATEGORY_UUID = "categoryUUID";
        public static final String TITLE = "title";
        public static final String CONTENT = "content";
        public static final String STRIPPED_CONTENT = "strippedContent";
        public static final String DATA = "_data";
        public static final String MODIFIED_TIMESTAMP = "lastModifiedAt";
        public static final String SYNC1 = "sync1";
        public static final String SYNC2 = "sync2";
        public static final String DELETED = "isDeleted";
        public static final String DIRTY = "isDirty";
        /**
         * The column name as the cursor returns it. JSONParser.toJSON swaps it for
         * VRFILEUUID_SYNCADAPTER on upload, but only when the caller's column list includes it,
         * and MEMO_COLUMNS does not.
         */
        public static final String VRFILEUUID_MEMO = "vrfileUUID";
        public static final String VRFILEUUID_SYNCADAPTER = "vrfileuuid";
        public static final String ACCOUNT_NAME = "accountName";
        public static final String ACCOUNT_TYPE = "accountType";
    }

    interface FileTable {
        public static final String ID = "_id";
        public static final String UUID = "UUID";
        public static final String MEMOUUID = "memoUUID";
        public static final String MIME_TYPE = "mime_type";
        public static final String DISPLAY_NAME = "_display_name";
        public static final String SIZE = "_size";
        public static final String ORIENTATION = "orientation";
        public static final String DATA = "_data";
        public static final String SYNC1 = "sync1";
        public static final String DELETED = "isDeleted";
        public static final String DIRTY = "isDirty";
        public static final String SRCURI = "_srcUri";

        public static final String ACCOUNT_NAME = "accountName";
        public static final String ACCOUNT_TYPE = "accountType";
    }

    interface MemoTableVersion1 {

        public static final String XML_CONTENT = "xmlContent";
        public static final String DISPLAY_CONTENT = "display_Content";
        public static final String IS_FAVORITE = "isFavorite";
    }
}
