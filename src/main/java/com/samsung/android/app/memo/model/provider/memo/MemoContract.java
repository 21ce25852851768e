/*
 * Holds the shared names of the memo content provider: its authority and base URI, the schema
 * version, the table and column names grouped in nested interfaces, MIME types, flag values, and
 * the content URIs built from them. MemoDBHelper builds its tables, indexes and triggers from
 * these column constants, so renaming one changes the SQL schema as well. Table interfaces that
 * extend Tbl_Base inherit its common sync and deletion columns, while each one redeclares
 * TABLE_NAME and its MIME types. The URIs are built once, during class initialisation, in
 * declaration order.
 */
package com.samsung.android.app.memo.model.provider.memo;

import android.net.Uri;

import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.core.sync.UUIDHelper;

public final class MemoContract {

    /**
     * Every content URI below is built on this authority, so it must match the authority the
     * provider is registered under.
     */
    public static final String AUTHORITY = "com.samsung.android.memo";

    /**
     * Parsed once at class initialisation; each table URI appends one path segment to it.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * SQLiteOpenHelper compares this with the version stored in the database file. Raising it
     * needs a matching case in MemoDBHelper.onUpgrade.
     */
    public static final int DB_VERSION = 10;

    public static final String MIME_TYPE_MP4 = "audio/mp4";
    public static final String MIME_TYPE_UNKNOWN = "application/octet-stream";
    public static final String MIME_TYPE_TEXT = "text/plain";

    /**
     * A row id sentinel that lies outside the range of AUTOINCREMENT ids, which start at 1.
     */
    public static final long INVALID_ID = -1L;
    /**
     * The category value of a memo with no category. It is the default of memo.categoryUUID and
     * the value trg_memo_02 writes when a category is deleted.
     */
    public static final String UUID_NONE = "";
    /**
     * Integer flag values stored in isDirty, isDeleted, isNeedUpsync and isFavorite; NO is the
     * default for each of those columns.
     */
    public static final int YES = 1;
    public static final int NO = 0;

    public static final int DEFAULT_ORIENTATION = 0;

    public static final String MP4_EXTENSION = ".m4a";

    public static final String ID = "memo_id";
    public static final String UUID = "memo_uuid";

    public static final String GOOGLE_SEARCH_SUGGESTION_QUERY = "search_suggest_query";
    public static final String SAMSUNG_SEARCH_REGEX_QUERY = "search_suggest_regex_query";

    /**
     * Holds per-account sync data. It does not extend Tbl_Base, so it has no UUID and no dirty or
     * deleted flags.
     */
    public interface Tbl_SyncState {
        public static final String TABLE_NAME = "_sync_state";

        public static final String ID = "_id";
        public static final String ACCOUNT_TYPE = "accountType";
        public static final String ACCOUNT_NAME = "accountName";
        public static final String DATA = "data";
    }

    /**
     * Columns shared by memo, file and category. Because the table interfaces extend this one,
     * Tbl_Memo.IS_DIRTY and Tbl_File.IS_DIRTY resolve to the same string.
     */
    public interface Tbl_Base {
        public static final String TABLE_NAME = "_base"; // basic columns for
        // all tables

        public static final String MIME_TYPE_ALL = "application/vnd.samsung.memo";
        /**
         * Equal to MIME_TYPE_ALL here; each sub-interface hides both with its own dir and item
         * types.
         */
        public static final String MIME_TYPE_ONE = MIME_TYPE_ALL;

        public static final String ID = "_id";
        public static final String UUID = "UUID";
        public static final String lower = "uuid";
        public static final String IS_DIRTY = "isDirty";
        public static final String IS_DELETED = "isDeleted";
        public static final String ACCOUNT_TYPE = "accountType";
        public static final String ACCOUNT_NAME = "accountName";

        public static final String SYNC1 = "sync1";
        public static final String SYNC2 = "sync2";
        public static final String IS_NEED_UPSYNC = "isNeedUpsync";

        public static final String SKIP_SYNC1_SET = "v_skipSync1Set";
        public static final String SKIP_DIRTY_SET = "v_skipDirtySet";

    }

    public interface Tbl_Memo extends Tbl_Base {
        public static final String TABLE_NAME = "memo";

        public static final String MIME_TYPE_ALL = "vnd.android.cursor.dir/vnd.samsung.memo";
        public static final String MIME_TYPE_ONE = "vnd.android.cursor.item/vnd.samsung.memo";

        public static final String CREATED_AT = "createdAt";
        public static final String LAST_MODIFIED_AT = "lastModifiedAt";
        public static final String TITLE = "title";
        public static final String CONTENT = "content";
        public static final String XML_CONTENT = "xmlContent";
        public static final String DISPLAY_CONTENT = "display_Content";
        public static final String CATEGORY_UUID = "categoryUUID";
        public static final String VR_FILE_UUID = "vrfileUUID";
        public static final String VR_FILE_lower = "vrfileuuid";
        public static final String DATA = "_data";
        public static final String STRIPPED_CONTENT = "strippedContent";
        public static final String PHONE_NUM = "_phoneNum";

        public static final String IS_FAVORITE = "isFavorite";
    }

    public interface Tbl_File extends Tbl_Base {
        public static final String TABLE_NAME = "file";

        public static final String MIME_TYPE_ALL = "vnd.android.cursor.dir/vnd.samsung.memo.file";
        public static final String MIME_TYPE_ONE = "vnd.android.cursor.item/vnd.samsung.memo.file";

        public static final String MEMO_UUID = "memoUUID";
        public static final String MIME_TYPE = "mime_type";
        public static final String DISPLAY_NAME = "_display_name";
        public static final String SIZE = "_size";
        public static final String DATA = "_data";
        public static final String ORIENTATION = "orientation";

        public static final String IN_SRCURI = "_srcUri"; // for input only
    }

    public interface Tbl_Category extends Tbl_Base {
        public static final String TABLE_NAME = "category";

        public static final String MIME_TYPE_ALL = "vnd.android.cursor.dir/vnd.samsung.memo.category";
        public static final String MIME_TYPE_ONE = "vnd.android.cursor.item/vnd.samsung.memo.category";

        public static final String ORDER_BY = "orderBy";
        public static final String DISPLAY_NAME = "_display_name";
    }

    /**
     * Only its name is used here, as the path of BASE_URI_SEARCH; MemoDBHelper creates no table of
     * this name.
     */
    public interface Tbl_Search {
        public static final String TABLE_NAME = "search";

        public static final String MIME_TYPE_ALL = "vnd.android.cursor.dir/vnd.samsung.memo";
    }

    /**
     * Computed by UUIDHelper when MemoContract initialises, so an exception there would make
     * loading of the whole class fail.
     */
    public static final String CATEGORY_UUID_INCALL = UUIDHelper.getUUIDforDefaultCategory(3L);

    public static final String CLIPBOARD_SAVE_MEMO = "save_from_clipboard";

    public static final String FRAGMENT_FORCE = "force";
    public static final String FRAGMENT_UNDOABLE = "undoable";
    public static final String FRAGMENT_UNDO = "undo";

    public static final Uri BASE_URI_SEARCH = Uri.withAppendedPath(AUTHORITY_URI,
            Tbl_Search.TABLE_NAME);
    public static final Uri BASE_URI_MEMO = Uri.withAppendedPath(AUTHORITY_URI,
            Tbl_Memo.TABLE_NAME);
    public static final Uri BASE_URI_MEMO_UNDOABLE = BASE_URI_MEMO.buildUpon()
            .fragment(FRAGMENT_UNDOABLE).build();
    public static final Uri BASE_URI_MEMO_UNDO = BASE_URI_MEMO.buildUpon()
            .fragment(FRAGMENT_UNDO).build();
    public static final Uri BASE_URI_FILE = Uri.withAppendedPath(AUTHORITY_URI,
            Tbl_File.TABLE_NAME);
    public static final Uri BASE_URI_FILE_UNDOABLE = BASE_URI_FILE.buildUpon()
            .fragment(FRAGMENT_UNDOABLE).build();
    public static final Uri BASE_URI_FILE_UNDO = BASE_URI_FILE.buildUpon()
            .fragment(FRAGMENT_UNDO).build();
    public static final Uri BASE_URI_CATEGORY = Uri
            .withAppendedPath(AUTHORITY_URI, Tbl_Category.TABLE_NAME);
    public static final Uri BASE_URI_CATEGORY_UNDOABLE = BASE_URI_CATEGORY.buildUpon()
            .fragment(FRAGMENT_UNDOABLE).build();
    public static final Uri BASE_URI_CATEGORY_UNDO = BASE_URI_CATEGORY.buildUpon()
            .fragment(FRAGMENT_UNDO).build();
    public static final Uri BASE_URI_CLIPBOARD = Uri.withAppendedPath(AUTHORITY_URI,
            CLIPBOARD_SAVE_MEMO);
    public static final Uri BASE_URI_SYNCSTATE = Uri.withAppendedPath(AUTHORITY_URI, Tbl_SyncState.TABLE_NAME);

    private static final String TAG = "MemoContract";

    /**
     * Private, so the class serves only as a namespace of constants.
     */
    private MemoContract() {
        Logger.d(TAG, "MemoContract");
    }
}
