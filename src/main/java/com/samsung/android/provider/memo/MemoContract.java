package com.samsung.android.provider.memo;

import android.net.Uri;

import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.UUIDHelper;

/**
 * Contract of the memo provider: authority, uris, tables and columns.
 */
public final class MemoContract
{
    /**
     * Resolves to "MemoContract" through getSimpleName, and only the constructor's log call uses
     * it.
     */
    private static final String TAG = MemoContract.class.getSimpleName();
    
    //=========================================================
    // System relateds
    //=========================================================
    public static final int         YES                 = 1;
    public static final int         NO                  = 0;
    public static final int         DEFAULT_ORIENTATION = 0;
	
    //=========================================================
    // Core values
    //=========================================================
    public static final String      AUTHORITY           = "com.samsung.android.memo";
    public static final int         DB_VERSION          = 9;// DB schema version.
    public static final long        INVALID_ID          = -1;
    public static final String      UUID_NONE           = "";
    public static final String      ID                  = "memo_id";
    public static final String      MIME_TYPE_TEXT      = "text/plain";
    public static final String      MIME_TYPE_MP4       = "audio/mp4";
    public static final String      MIME_TYPE_UNKNOWN   = "application/octet-stream";// It means to binary data
    public static final String      MP4_EXTENSION       = ".m4a";
    public static final String      SAMSUNG_SEARCH_REGEX_QUERY   = "search_suggest_regex_query";
    public static final String      GOOGLE_SEARCH_SUGGESTION_QUERY = "search_suggest_query";
    
    public static final String FRAGMENT_UNDOABLE    = "undoable";
    public static final String FRAGMENT_UNDO        = "undo";
    public static final String FRAGMENT_FORCE       = "force";
    
    // Inserting memo from the clipboard.
    public static final String CLIPBOARD_SAVE_MEMO  = "save_from_clipboard";

    //=========================================================
    // Default category UUID
    //=========================================================
    public static final String      CATEGORY_UUID_INCALL = UUIDHelper.getUUIDforDefaultCategory(3L);

    //=========================================================
    // MemoContract Uri
    //=========================================================
    public static final Uri         AUTHORITY_URI       = Uri.parse("content://" + AUTHORITY);
    public static final Uri         BASE_URI_MEMO       = Uri.withAppendedPath( AUTHORITY_URI,  Tbl_Memo.TABLE_NAME  );
    /**
     * Built from BASE_URI_MEMO, which must already be set. Static fields run in textual order, so
     * moving this line above that field would call buildUpon on null and make class initialisation
     * fail. The same holds for the other UNDOABLE and UNDO variants below.
     */
    public static final Uri   BASE_URI_MEMO_UNDOABLE    = BASE_URI_MEMO
                                                            .buildUpon()
                                                            .fragment( FRAGMENT_UNDOABLE ).build();
    public static final Uri     BASE_URI_MEMO_UNDO      = BASE_URI_MEMO
                                                            .buildUpon()
                                                            .fragment( FRAGMENT_UNDO ).build();
    public static final Uri         BASE_URI_SEARCH     = Uri.withAppendedPath( AUTHORITY_URI,  Tbl_Search.TABLE_NAME  );
    public static final Uri         BASE_URI_FILE       = Uri.withAppendedPath( AUTHORITY_URI,  Tbl_File.TABLE_NAME  );
    public static final Uri   BASE_URI_FILE_UNDOABLE    = BASE_URI_FILE
                                                            .buildUpon()
                                                            .fragment( FRAGMENT_UNDOABLE ).build();
    public static final Uri     BASE_URI_FILE_UNDO      = BASE_URI_FILE
                                                            .buildUpon()
                                                            .fragment( FRAGMENT_UNDO ).build();
    public static final Uri         BASE_URI_CATEGORY   = Uri.withAppendedPath( AUTHORITY_URI,  Tbl_Category.TABLE_NAME  );
    public static final Uri   BASE_URI_CATEGORY_UNDOABLE = BASE_URI_CATEGORY
                                                            .buildUpon()
                                                            .fragment( FRAGMENT_UNDOABLE ).build();
    public static final Uri     BASE_URI_CATEGORY_UNDO  = BASE_URI_CATEGORY
                                                            .buildUpon()
                                                            .fragment( FRAGMENT_UNDO ).build();
    public static final Uri     BASE_URI_CLIPBOARD      = Uri.withAppendedPath( AUTHORITY_URI,  CLIPBOARD_SAVE_MEMO );
    
    /**
     * The path segment is "_sync_state", taken from Tbl_SyncState rather than from any Tbl_Base
     * table.
     */
    public static final Uri     BASE_URI_SYNCSTATE      = Uri.withAppendedPath( AUTHORITY_URI, Tbl_SyncState.TABLE_NAME );
    
    /**
     * These memo columns add to the _id, UUID, account and sync columns inherited from Tbl_Base.
     */
    public interface Tbl_Memo extends Tbl_Base
    {
        public static final String TABLE_NAME               = "memo";
        public static final String MIME_TYPE_ALL            = "vnd.android.cursor.dir/vnd.samsung.memo";
        public static final String MIME_TYPE_ONE            = "vnd.android.cursor.item/vnd.samsung.memo";
        
        public static final String TITLE                    = "title";
        public static final String CONTENT                  = "content";
        public static final String CREATED_AT               = "createdAt";
        public static final String LAST_MODIFIED_AT         = "lastModifiedAt";
        public static final String CATEGORY_UUID            = "categoryUUID";

        /**
         * Its value has the same letters as VR_FILE_UUID's value, but all in lower case. The two
         * strings are not equal, so equals comparisons treat them as different keys.
         */
        public static final String VR_FILE_lower            = "vrfileuuid";
        public static final String VR_FILE_UUID             = "vrfileUUID";
        public static final String DATA                     = "_data";
        
        public static final String PHONE_NUM                = "_phoneNum";
        
        public static final String STRIPPED_CONTENT         = "strippedContent";
    }
    
    /**
     * Does not extend Tbl_Base, so it has no sync columns. Its MIME_TYPE_ALL is the same string as
     * Tbl_Memo.MIME_TYPE_ALL.
     */
    public interface Tbl_Search
    {
        public static final String TABLE_NAME               = "search";
        public static final String MIME_TYPE_ALL            = "vnd.android.cursor.dir/vnd.samsung.memo";
    }
    
    /**
     * Besides the Tbl_Base columns, file rows carry MEMO_UUID plus name, size, MIME type and
     * orientation columns. DATA has the same value, "_data", as Tbl_Memo.DATA.
     */
    public interface Tbl_File extends Tbl_Base
    {
        public static final String TABLE_NAME               = "file";
        public static final String MIME_TYPE_ALL            = "vnd.android.cursor.dir/vnd.samsung.memo.file";
        public static final String MIME_TYPE_ONE            = "vnd.android.cursor.item/vnd.samsung.memo.file";
        
        public static final String MEMO_UUID                = "memoUUID";
        public static final String DATA                     = "_data";
        public static final String DISPLAY_NAME             = "_display_name";
        public static final String SIZE                     = "_size";
        public static final String MIME_TYPE                = "mime_type";
        public static final String ORIENTATION              = "orientation";

        public static final String IN_SRCURI                = "_srcUri";
    }
    
    public interface Tbl_Category extends Tbl_Base
    {
        public static final String TABLE_NAME               = "category";
        public static final String MIME_TYPE_ALL            = "vnd.android.cursor.dir/vnd.samsung.memo.category";
        public static final String MIME_TYPE_ONE            = "vnd.android.cursor.item/vnd.samsung.memo.category";
        
        public static final String DISPLAY_NAME             = "_display_name";
        public static final String ORDER_BY                 = "orderBy";
    }
    
    /**
     * The three table interfaces that extend it each hide its TABLE_NAME and MIME values. For
     * example, Tbl_Memo.TABLE_NAME reads "memo", not "_base", and Tbl_Base.TABLE_NAME is reached
     * only when named directly.
     */
    public interface Tbl_Base
    {
        public static final String TABLE_NAME               = "_base";
        public static final String MIME_TYPE_ALL            = "application/vnd.samsung.memo";
        public static final String MIME_TYPE_ONE            = "application/vnd.samsung.memo";

        // Common columns for every table
        // -- columns for sync
        public static final String ID                       = "_id";
        public static final String ACCOUNT_NAME             = "accountName";
        public static final String ACCOUNT_TYPE             = "accountType";
        public static final String UUID                     = "UUID";
        /**
         * Lower-case spelling of the UUID column's value, kept as a separate constant under the
         * name lower. Comparing it with UUID through equals gives false.
         */
        public static final String lower                    = "uuid";
        public static final String SYNC1                    = "sync1";
        public static final String SYNC2                    = "sync2";
        public static final String IS_DELETED               = "isDeleted";
        public static final String IS_DIRTY                 = "isDirty";
        public static final String IS_NEED_UPSYNC           = "isNeedUpsync";

        // -- columns for flow control
        public static final String SKIP_DIRTY_SET           = "v_skipDirtySet";
        public static final String SKIP_SYNC1_SET           = "v_skipSync1Set";
        
    }
    
    /**
     * Stand-alone table: ID, ACCOUNT_NAME and ACCOUNT_TYPE repeat the Tbl_Base values here instead
     * of inheriting them. DATA is "data", without the underscore that Tbl_Memo and Tbl_File use.
     */
    public interface Tbl_SyncState
    {
        public static final String TABLE_NAME = "_sync_state";
        
        public static final String ID = "_id";
        public static final String ACCOUNT_NAME = "accountName";
        public static final String ACCOUNT_TYPE = "accountType";
        public static final String DATA = "data";
    }
    
    /**
     * The constructor is private and the class is final, so no instance or subclass can be made
     * outside this class. The body only logs the tag.
     */
    private MemoContract(){
        Logger.d(TAG, TAG);
    }
    
}
