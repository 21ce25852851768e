/*
 * Serves memo data to other apps and components through a ContentProvider backed by the SQLite
 * tables memo, file, category and _sync_state, plus private files on disk named by row UUID. Each
 * call first resolves its Uri with match() to a case code, and getTableName() maps that code to a
 * table. query, insert, update and delete then build a selection from the numeric id or UUID in
 * the path and run under the helper's lock in a transaction. isCalledByPDM decides whether dirty
 * flags, account fields and sync1 get stamped and whether deletes are soft or hard. Change
 * notifications ask for sync depending on caller and sign-in state, and openFile maps an id or
 * UUID to its private file.
 */
package com.samsung.android.provider.memo;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.util.FileHelper;
import com.samsung.android.app.memo.util.HtmlUtil;
import com.samsung.android.app.memo.util.ImageUtil;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.UUIDHelper;
import com.samsung.android.app.memo.util.Utils;
import com.samsung.android.app.migration.utils.SharedPref;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * All methods below depend on mMemoDBHelper, so onCreate must run before any of them.
 */
public class MemoProvider extends ContentProvider {

    private static final String TAG = MemoProvider.class.getSimpleName();
    /**
     * Single-column projection read by getMimeType, which takes column 0 of the first matching
     * file row.
     */
    private static final String[] PROJECTION_MIME = new String[]{
            "mime_type"
    };
    /**
     * Single-column projection used by getUUIDs and deleteFilesForMemoUUIDs, both of which read
     * column 0 as the row UUID.
     */
    private static final String[] PROJECTION_UUID = new String[]{
        "UUID"
    };

    /**
     * The numeric order of these codes matters: insert, update and delete use range checks such as
     * "< M_SYNC_ID" for every non-sync case, M_FILE_ID..M_FILE_ALL for the file table,
     * M_MEMO_ID..M_MEMO_ALL and M_CTGR_ID..M_CTGR_ALL, so renumbering changes behaviour.
     */
    private static final int M_SEARCH = 0;
    private static final int M_MEMO_ID = 1;
    private static final int M_MEMO_ONE = 2;
    private static final int M_MEMO_ALL = 3;
    private static final int M_FILE_ID = 4;
    private static final int M_FILE_ONE = 5;
    private static final int M_FILE_ALL = 6;
    private static final int M_CTGR_ID = 7;
    private static final int M_CTGR_ONE = 8;
    private static final int M_CTGR_ALL = 9;
    private static final int M_GOOGLE_SEARCH = 10;
    private static final int M_REGEX_SEARCH = 11;
    private static final int M_CLIPBOARD = 12;
    private static final int M_SYNC_ID = 13;
    private static final int M_SYNC_ONE = 14;
    private static final int M_SYNC_ALL = 15;
    /**
     * Set only by query() for clipboard URIs, read by search() to use the token without %
     * wrapping, and reset in the finally blocks of search() and searchRegex().
     */
    private static boolean isFromClipBoard = false;
    /**
     * -1 is the code for "no match", the same value match() returns and getTableName() rejects.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(-1);
    /**
     * Package whose installed uid identifies PDM callers in isCalledByPDM.
     */
    private static final String PDM_PKG_NAME = "com.samsung.ssss";
    /**
     * A query parameter named PDM_QUERY_PARAM_NAME must equal this value for the fallback PDM
     * check to succeed.
     */
    private static final String PDM_QUERY_PARAM_VALUE = "true";
    /**
     * This parameter is used/added by PDM.
     */
    public static final String PDM_QUERY_PARAM_NAME = "caller_is_syncadapter";

    static {
        // "#" matches one numeric segment and "*" any single segment; UUID paths are not
        // registered here and are resolved by the fallback in match().
        sUriMatcher.addURI("com.samsung.android.memo", "category/#", M_CTGR_ID);
        sUriMatcher.addURI("com.samsung.android.memo", "category", M_CTGR_ALL);
        // "memo/#" is equal to "#"
        sUriMatcher.addURI("com.samsung.android.memo", "memo/#", M_MEMO_ID);
        sUriMatcher.addURI("com.samsung.android.memo", "memo", M_MEMO_ALL);
        // A bare numeric path such as "/7" is treated exactly like "memo/7".
        sUriMatcher.addURI("com.samsung.android.memo", "#", M_MEMO_ID);
        sUriMatcher.addURI("com.samsung.android.memo", "file/#", M_FILE_ID);
        sUriMatcher.addURI("com.samsung.android.memo", "file", M_FILE_ALL);
        sUriMatcher.addURI("com.samsung.android.memo", "search/*", M_SEARCH);
        sUriMatcher.addURI("com.samsung.android.memo", "search_suggest_query", M_GOOGLE_SEARCH);
        sUriMatcher.addURI("com.samsung.android.memo", "search_suggest_regex_query", M_REGEX_SEARCH);
        // The clipboard pattern is built from MemoContract's path, so it follows whatever path
        // that constant carries, with one extra segment holding the search text.
        sUriMatcher.addURI("com.samsung.android.memo", MemoContract.BASE_URI_CLIPBOARD.getPath() + "/*", M_CLIPBOARD);
        sUriMatcher.addURI("com.samsung.android.memo", "_sync_state/#", M_SYNC_ID);
        sUriMatcher.addURI("com.samsung.android.memo", "_sync_state", M_SYNC_ALL);
    }

    /**
     * Tries the registered patterns first; if none fits, a path of one or two segments whose last
     * segment passes UUIDHelper.verify becomes a *_ONE code chosen by the first segment. For
     * example "file/<uuid>" gives M_FILE_ONE, "<uuid>" alone gives M_MEMO_ONE, and "notes/<uuid>"
     * gives -1 because no head matches.
     */
    private static int match(Uri uri) {
        int match = sUriMatcher.match(uri);
        if (match != -1)
            return match;
        // fall back to UUID based paths: "UUID" or "<table>/UUID"
        List<String> segs = uri.getPathSegments();
        int count = segs.size();
        // A UUID is not numeric, so "memo/<uuid>" never matched "memo/#" above and falls through
        // to here.
        if (count == 1 || count == 2) {
            String head = segs.get(0);
            String tail = segs.get(count - 1);
            try {
                UUIDHelper.verify(tail);
                // With a single segment the head is the UUID itself, so every one-segment UUID
                // path counts as a memo.
                if (count == 1 || "memo".equals(head)) {
                    return M_MEMO_ONE;
                } else if ("file".equals(head)) {
                    return M_FILE_ONE;
                } else if ("category".equals(head)) {
                    return M_CTGR_ONE;
                } else if ("_sync_state".equals(head)) {
                    return M_SYNC_ONE;
                }
            } catch (IllegalArgumentException e) {
                // not a UUID
            }
        }
        // Returned for unknown paths, for non-UUID tails and for three or more segments.
        return -1;
    }

    /**
     * Created in onCreate; access to the writable database in insert, update and delete is
     * serialized by synchronizing on this object.
     */
    private SQLiteOpenHelper mMemoDBHelper;
    /**
     * -1 means the PDM uid has not been resolved, and the lookup is retried on every call until
     * the package is found.
     */
    private int mPDMUid;

    @Override
    public boolean onCreate() {
        Logger.d(TAG, "onCreate()");
        // SQLiteOpenHelper opens or creates the database lazily on the first getReadableDatabase
        // or getWritableDatabase call, not here.
        mMemoDBHelper = new MemoDBHelper(getContext());
        mPDMUid = -1;
        return true;
    }

    /**
     * Maps each case code to its table; codes not listed, including -1, M_GOOGLE_SEARCH and
     * M_REGEX_SEARCH, throw IllegalArgumentException, so query() must handle the two search codes
     * before calling this.
     */
    private String getTableName(int caseNumber) {
        String result;
        switch (caseNumber) {
            case M_MEMO_ONE: // "UUID" or "memo/UUID"
            case M_MEMO_ID: // "memo/#" or "#"
            case M_MEMO_ALL: // "memo"
            case M_CLIPBOARD:
                result = "memo";
                break;
            case M_SEARCH:
                result = "memo";
                break;
            case M_FILE_ONE:
            case M_FILE_ID:
            case M_FILE_ALL:
                result = "file";
                break;
            case M_CTGR_ID:
            case M_CTGR_ONE:
            case M_CTGR_ALL:
                result = "category";
                break;
            case M_SYNC_ID:
            case M_SYNC_ONE:
            case M_SYNC_ALL:
                result = "_sync_state";
                break;
            default:
                throw new IllegalArgumentException("Unknown match: " + caseNumber); // even "case -1:" comes, it should abort at this.
        }
        Logger.d(TAG, "getTblName() " + caseNumber + "=" + result);
        return result;
    }

    /**
     * When the PDM package is installed, only its uid counts as PDM and the query parameter is
     * ignored. When it is not installed, a call from this same process counts as PDM only if the
     * Uri carries caller_is_syncadapter=true; calls from other processes are then never PDM.
     */
    private boolean isCalledByPDM(Uri uri) {
        boolean isPDM = false;
        if (mPDMUid == -1) {
            // The lookup and the cache write happen under the provider's lock; a failed lookup
            // leaves mPDMUid at -1.
            synchronized (this) {
                try {
                    ApplicationInfo pdmInfo = getContext().getPackageManager().
                            getApplicationInfo(PDM_PKG_NAME, 0);
                    mPDMUid = pdmInfo.uid;
                } catch (PackageManager.NameNotFoundException e) {
                    // PDM is not installed
                }
            }
        }
        if (mPDMUid != -1) {
            int callerUid = Binder.getCallingUid();
            isPDM = callerUid == mPDMUid;

        } else if (uri != null && Binder.getCallingUid() == android.os.Process.myUid()) // if PDM is not found
            isPDM = PDM_QUERY_PARAM_VALUE.equals(uri.getQueryParameter(PDM_QUERY_PARAM_NAME));
        return isPDM;
    }

    /**
     * Sign-in state drives account stamping in insert, soft versus hard delete, and whether
     * non-PDM notifications request sync.
     */
    private boolean isSAregistered() {
        return SharedPref.isSignInCompleted(getContext());
    }

    private boolean isUndoable(Uri uri) {
        return "undoable".equals(Uri.decode(uri.getEncodedFragment()));
    }

    /**
     * "#undo" makes delete() clear isDeleted instead of removing rows.
     */
    private boolean isUndo(Uri uri) {
        return "undo".equals(Uri.decode(uri.getEncodedFragment()));
    }

    // If register check needs to be skipped, it will return true.
    private boolean isForce(Uri uri) {
        // "#force" also lets query() return rows with isDeleted set and makes delete() remove rows
        // for good even when signed in.
        return "force".equals(Uri.decode(uri.getEncodedFragment()));
    }

    /**
     * Single memos and categories get item types, collections get dir types, and single files
     * report the mime_type stored in their row. Sync codes, both search-suggest codes and -1 fall
     * through and return null.
     */
    @Override
    public String getType(Uri uri) {
        int matchedID = match(uri);
        String contentType = null;
        switch (matchedID) {
            case M_MEMO_ID: // "memo/#"
            case M_MEMO_ONE: // "UUID"
                contentType = "vnd.android.cursor.item/vnd.samsung.memo";
                break;
            case M_MEMO_ALL: // "memo"
            case M_SEARCH:
            case M_CLIPBOARD:
                contentType = "vnd.android.cursor.dir/vnd.samsung.memo";
                break;
            case M_FILE_ONE: // "file/UUID"
            case M_FILE_ID: // "file/1"
                contentType = getMimeType(uri, matchedID);
                break;
            case M_FILE_ALL: // "file"
                contentType = "vnd.android.cursor.dir/vnd.samsung.memo.file";
                break;
            case M_CTGR_ONE: // "category/UUID"
            case M_CTGR_ID: // "category/#"
                contentType = "vnd.android.cursor.item/vnd.samsung.memo.category";
                break;
            case M_CTGR_ALL: // "category"
                contentType = "vnd.android.cursor.dir/vnd.samsung.memo.category";
                break;
        }
        Logger.d(TAG, "getType() " + uri + "=" + contentType);
        return contentType;
    }

    /**
     * Looks up by UUID for M_FILE_ONE and by _id otherwise, binding the last path segment as the
     * argument. If no row matches or the query throws SQLException, the generic file item type is
     * returned.
     */
    private String getMimeType(Uri uri, int matchedID) {
        String mime = "vnd.android.cursor.item/vnd.samsung.memo.file";
        String where;
        if (matchedID == M_FILE_ONE)
            where = "UUID IS ?";
        else
            where = "_id IS ?";
        Cursor c = null;
        try {
            SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
            c = db.query("file", PROJECTION_MIME, where,
                    new String[]{uri.getLastPathSegment()}, null, null, null);
            if (c.moveToNext())
                mime = c.getString(0);
        } catch (SQLException e) {
            Logger.e(TAG, "", e);
        } finally {
            if (c != null)
                c.close();
        }
        return mime;
    }

    /**
     * Aliases memo columns to the search-suggestion column names. The icon columns concatenate the
     * authority URI string, "/" and the row UUID in SQL, so each row yields its own content URI.
     * The empty extra selection is ignored because extraOption is false.
     */
    private Cursor getSuggestions(String query) {
        // An SQL string literal ending with the concatenation operator, so the column name
        // appended after it is joined to it in each row.
        String uri = "'" + MemoContract.AUTHORITY_URI + "/'||";
        String[] projection = {
                "_id",
                "title AS suggest_text_1",
                "strippedContent AS suggest_text_2_url",
                uri + "UUID" + " AS " + "suggest_icon_1",
                uri + "UUID" + " AS " + "suggest_icon_2",
                "_id AS suggest_intent_data_id",
        };
        String SelectionParams = "";
        return search(query, projection, SelectionParams, false);
    }

    /**
     * Only when both stime and etime are present is the search limited to that lastModifiedAt
     * range; a non-numeric value makes Long.parseLong throw NumberFormatException. The "[]"
     * argument means "no text": it leads to search() with an empty token, whose pattern "%%"
     * matches every non-deleted memo with non-null title or content. Other text is lowercased and
     * split by MemoQueryParser for searchRegex().
     */
    private Cursor getRegexSuggestion(Uri uri, String[] selectionArgs) {
        String selection = "";
        boolean isDriveSearch = false;
        String startTime = uri.getQueryParameter("stime");
        String endTime = uri.getQueryParameter("etime");
        if (startTime != null && endTime != null) {
            isDriveSearch = true;
            selection = "lastModifiedAt >= " + Long.parseLong(startTime.trim())
                    + " AND lastModifiedAt <= " + Long.parseLong(endTime.trim());
        }

        String[] query_array;
        String query;
        // "[]" is also what query() substitutes when the caller passes neither selection nor
        // selectionArgs.
        if (selectionArgs != null && !selectionArgs[0].equals("[]")) {
            MemoQueryParser queryParser = new MemoQueryParser();
            query_array = queryParser.regexParser(selectionArgs[0].trim().toLowerCase());
            query = query_array[0];

        } else {
            query = "";
            query_array = null;
        }


        String uriColumn = "'" + MemoContract.AUTHORITY_URI + "/'||";
        String dateFormat = Utils.getQueryDateFormat(getContext());
        String[] projection = {
                "_id",
                "title AS suggest_text_1",
                "strippedContent AS suggest_text_2",
                "CASE WHEN _data='' THEN NULL ELSE " + uriColumn + "UUID END AS suggest_icon_1",
                "CASE WHEN lastModifiedAt/(1000*60*60*24)!=" + Utils.getCurrentUTCTimeMillis() / 86400000L + " THEN strftime(" + dateFormat + "',"
                        + "lastModifiedAt/1000 , \"unixepoch\",\"localtime\") ELSE strftime('%H:%M',lastModifiedAt/1000 , \"unixepoch\",\"localtime\") END  AS suggest_text_3",
                "_id AS suggest_intent_data_id",
                "title || strippedContent AS suggest_uri",
                "'text/plain' AS suggest_mime_type"
        };

        // A null array means no search text was given, so the simple LIKE search runs; otherwise
        // the parsed terms are combined by searchRegex.
        if (query_array == null)
            return search(query, projection, selection, isDriveSearch);
        else
            return searchRegex(query_array, projection, selection, isDriveSearch);

    }

    /**
     * Search codes return early with their own SQL. Every other code resolves a table, prefixes an
     * _id or UUID condition for single-item paths, and hides rows with isDeleted set unless the
     * caller is PDM or uses "#force". Preprocessing errors are rethrown as SQLException, and the
     * cursor watches the request Uri for changes.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c;
        int matchedID = match(uri);
        if (matchedID == M_GOOGLE_SEARCH) {
            // The search text comes from selectionArgs[0], so callers of the suggest path must
            // supply it.
            c = getSuggestions(Uri.decode(selectionArgs[0]));
        } else if (matchedID == M_REGEX_SEARCH) {
            if (selection == null && selectionArgs == null) {
                String[] selection_args = {"[]"};
                c = getRegexSuggestion(uri, selection_args);
            } else
                c = getRegexSuggestion(uri, selectionArgs);
        } else {
            SQLiteDatabase db;
            // Called before the try, so an unknown URI reaches the caller as
            // IllegalArgumentException rather than the wrapped SQLException.
            String tblName = getTableName(matchedID);
            try {
                switch (matchedID) {
                    case M_CTGR_ID:
                    case M_MEMO_ID:
                    case M_FILE_ID:
                    case M_SYNC_ID:
                        // Example: "memo/7" with selection "title LIKE ?" becomes "_id=7 AND
                        // (title LIKE ?)", while the caller's selectionArgs still fill its own
                        // placeholders.
                        selection = "_id=" + uri.getLastPathSegment() + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ')'));
                        break;
                    case M_MEMO_ONE: // "UUID"
                    case M_FILE_ONE:
                    case M_CTGR_ONE:
                    case M_SYNC_ONE:
                        // The segment is written as a quoted literal; match() already required it
                        // to pass UUIDHelper.verify for these codes.
                        selection = "UUID IS '" + uri.getLastPathSegment() + '\'' +
                                (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ')'));
                        break;
                    case M_SEARCH:
                        String query = Uri.decode(uri.getLastPathSegment());
                        // The caller's selection, selectionArgs and sortOrder are ignored; search
                        // always excludes deleted rows and orders by lastModifiedAt descending.
                        c = search(query, projection, "", false);
                        return c;
                    case M_CLIPBOARD:
                        String query1 = Uri.decode(uri.getLastPathSegment());
                        // The flag is set while holding this provider's lock, and search() is
                        // synchronized on the same instance, so the search started here reads it
                        // and then resets it.
                        synchronized (this) {
                            isFromClipBoard = true;
                            c = search(query1, projection, "", false);
                        }
                        return c;
                }
                // deleted items are only visible to PDM or on forced access
                if (!isCalledByPDM(uri) && !isForce(uri))
                    selection = "isDeleted IS 0" + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ')'));
            } catch (Throwable t) {
                Logger.e(TAG, "query()" + uri, t);
                throw new SQLException("error in preprocessing", t);
            }
            db = mMemoDBHelper.getReadableDatabase();
            try {
                c = db.query(tblName, projection, selection, selectionArgs, null, null, sortOrder);
                // Registers the request Uri so a notifyChange on it or on a parent Uri refreshes
                // this cursor.
                c.setNotificationUri(getContext().getContentResolver(), uri);
            } catch (SQLException e) {
                Logger.e(TAG, "query()" + uri, e);
                throw e;
            }
        }
        return c;
    }

    /**
     * Builds a raw SELECT over memo: each projection column is followed by a comma, and
     * deleteCharAt removes the last one, or the trailing space after "*" when projection is null.
     * The token is bound twice, once for title and once for strippedContent. With extraOption,
     * extraParam is added as a further ANDed condition, which must not be empty. The cursor
     * watches BASE_URI_MEMO so any memo change refreshes it.
     */
    private synchronized Cursor search(String token, String[] projection, String extraParam, boolean extraOption) throws SQLException {
        String query;
        String _token;
        StringBuilder sbSQL = new StringBuilder(512);
        sbSQL.append("SELECT ");
        if (projection != null) {
            for (String field : projection) {
                sbSQL.append(field).append(',');
            }
        } else {
            sbSQL.append("* ");
        }

        // Example: token "abc" becomes the pattern "%abc%", matching the text anywhere in title or
        // strippedContent.
        if (extraOption) {
            _token = new StringBuilder().append('%').append(token).append('%').toString();
            sbSQL.deleteCharAt(sbSQL.length() - 1) // delete comma for direct SQL usage
                    .append(" FROM ").append("memo").append(" WHERE (")
                    .append("isDeleted").append(" IS ").append(0).append(") AND (")
                    .append(extraParam).append(") AND (").append("title")
                    .append(" LIKE ? OR ").append("strippedContent").append(" LIKE ?)")
                    .append(" ORDER BY ").append("lastModifiedAt").append(" DESC;");
        } else {
            // Clipboard searches bind the text unchanged, so it matches a whole title or content
            // unless the text itself holds LIKE wildcards.
            if (isFromClipBoard) _token = token;
            else
                _token = new StringBuilder().append('%').append(token).append('%').toString();
            sbSQL.deleteCharAt(sbSQL.length() - 1) // delete comma for direct SQL usage
                    .append(" FROM ").append("memo").append(" WHERE (")
                    .append("isDeleted").append(" IS ").append(0).append(") AND (")
                    .append("title").append(" LIKE ? OR ").append("strippedContent")
                    .append(" LIKE ?)").append(" ORDER BY ").append("lastModifiedAt").append(" DESC;");
        }

        query = sbSQL.toString();
        Cursor c;
        SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
        try {
            c = db.rawQuery(query, new String[]{_token, _token});
            c.setNotificationUri(getContext().getContentResolver(), MemoContract.BASE_URI_MEMO);
        } catch (SQLException e) {
            Logger.e(TAG, "search()" + token, e);
            throw e;
        } finally {
            // Resetting here, even on failure, keeps a later non-clipboard search from inheriting
            // the clipboard behaviour.
            isFromClipBoard = false;
        }
        return c;
    }

    /**
     * Each element at an even index before the last, plus the last element, becomes a group
     * "(strippedContent LIKE ? OR title LIKE ?)", and all groups are ANDed; elements at odd
     * indices are not bound. Example: ["a","x","b"] adds "%a%" at i=0, stops since 2 is not below
     * 2, then adds "%b%", so a row must contain both a and b.
     */
    private synchronized Cursor searchRegex(String[] token, String[] projection, String extraParam, boolean extraOption) throws SQLException {
        StringBuilder sbSQL = new StringBuilder(1024);
        StringBuilder sbCON = new StringBuilder(1024);
        List<String> likeArgs = new ArrayList<String>();
        sbSQL.append("SELECT ");
        if (projection != null) {
            for (String field : projection)
                sbSQL.append(field).append(',');
        } else
            sbSQL.append("* ");

        for (int i = 0; i < token.length - 1; i += 2) {
            sbCON.append(" ( ").append("strippedContent").append(" LIKE ?  OR ").
                    append("title").append(" LIKE ?  )  AND ");
            likeArgs.add("%" + token[i] + "%");
            likeArgs.add("%" + token[i] + "%");
        }

        // The final group ends with an extra ")" that closes the "(" opened after "AND" in the
        // WHERE clause below.
        sbCON.append(" ( ").append("strippedContent").append(" LIKE ? OR ").
                append("title").append(" LIKE ?").append(" ) ) ");
        likeArgs.add("%" + token[token.length - 1] + "%");
        likeArgs.add("%" + token[token.length - 1] + "%");

        // Same shape as search(): the time-range selection is inserted only for the drive search
        // built in getRegexSuggestion.
        if (extraOption) {
            sbSQL.deleteCharAt(sbSQL.length() - 1) // delete comma for direct SQL usage
                    .append(" FROM ").append("memo").append(" WHERE (")
                    .append("isDeleted").append(" IS ").append(0).append(") AND (")
                    .append(extraParam).append(") AND (")
                    .append(sbCON).append(" ORDER BY ").append("lastModifiedAt").append(" DESC;");
        } else
            sbSQL.deleteCharAt(sbSQL.length() - 1) // delete comma for direct SQL usage
                    .append(" FROM ").append("memo").append(" WHERE (")
                    .append("isDeleted").append(" IS ").append(0).append(") AND (")
                    .append(sbCON).append(" ORDER BY ").append("lastModifiedAt").append(" DESC;");

        String query = sbSQL.toString();
        Cursor c;
        SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
        try {
            c = db.rawQuery(query, likeArgs.toArray(new String[0]));
            c.setNotificationUri(getContext().getContentResolver(), MemoContract.BASE_URI_MEMO);
        } catch (SQLException e) {
            Logger.e(TAG, "search()" + token, e);
            throw e;
        } finally {
            isFromClipBoard = false;
        }
        return c;
    }

    /**
     * True when any row, deleted or not, already has this UUID; only the row count is used, not
     * the projected columns.
     */
    private boolean isUUIDExist(SQLiteDatabase db, String tblName, String uuid){
        boolean res = false;
        String[] projection = new String[]{
            "UUID", "isDeleted", "sync1"
        };
        String selection = "UUID = ?";
        String[] selectionArgs = new String[]{
            uuid
        };

        Cursor c = db.query(tblName, projection, selection, selectionArgs, null, null, null);
        if(c != null){
            if(c.getCount() > 0)
                res = true;
            c.close();
        }
        return res;
    }

    /**
     * Reads only the first row matching the given selection and reports whether its isNeedUpsync
     * column is 1; no matching row gives false.
     */
    private boolean isNeedUpsync(SQLiteDatabase db, String tblName, String selection, String[] selectionArgs){
        boolean res = false;
        Cursor c = db.query(tblName, new String[]{
                "isNeedUpsync"
            }, selection, selectionArgs, null, null, null);
        if(c != null){
            if(c.getCount() > 0 && c.moveToFirst())
                if(c.getInt(c.getColumnIndex("isNeedUpsync")) == 1)
                    res = true;
            c.close();
        }
        return res;
    }

    /**
     * Collects the UUIDs of the file rows attached to a memo, skipping rows whose mime_type is
     * null or "audio/mp4".
     */
    private List<String> getFileUUIDs(SQLiteDatabase db, String memoUUID){
        List<String> fileUUIDsList = new ArrayList<String>();
        Cursor c = db.query("file", new String[]{
            "UUID", "mime_type"
        },
        new StringBuilder("memoUUID").append("='").append(memoUUID).append('\'').toString(),
        null, null, null, null);
        if(c != null){
            if(c.getCount() > 0)
                while(c.moveToNext()){
                    String mimeType = c.getString(c.getColumnIndex("mime_type"));
                    if(mimeType != null && !mimeType.equals("audio/mp4"))
                        fileUUIDsList.add(c.getString(c.getColumnIndex("UUID")));
                }
            c.close();
        }
        return fileUUIDsList;
    }

    /**
     * Duplicates one file row under newFileUUID for newMemoUUID: account, mime, name, size and
     * orientation are copied, the row is marked dirty and not deleted, sync1 is set to the current
     * time, and _data points at the new private file. The file on disk is copied before the row is
     * inserted. Nothing happens if no row has oldFileUUID.
     */
    private void insertFileEntry(SQLiteDatabase db, String oldFileUUID, String newFileUUID, String newMemoUUID){
        Cursor c = db.query("file", null,
        new StringBuilder("UUID").append("='").append(oldFileUUID).append('\'').toString(),
        null, null, null, null);
        if(c != null){
            if(c.getCount() > 0 && c.moveToFirst()){
                ContentValues values = new ContentValues();
                values.put("UUID", newFileUUID);
                values.put("isDirty", 1);
                values.put("isDeleted", 0);
                values.put("accountType", c.getString(c.getColumnIndex("accountType")));
                values.put("accountName", c.getString(c.getColumnIndex("accountName")));
                values.put("sync1", Utils.getCorrectedTime());
                values.put("memoUUID", newMemoUUID);
                values.put("mime_type", c.getString(c.getColumnIndex("mime_type")));
                values.put("_display_name", c.getString(c.getColumnIndex("_display_name")));
                values.put("_size", c.getInt(c.getColumnIndex("_size")));
                values.put("orientation", c.getInt(c.getColumnIndex("orientation")));
                values.put("_data", Utils.getRelativePath(FileHelper.getPrivateFilePath(newFileUUID)));
                FileHelper.copyFileItem(FileHelper.getPrivateFile(oldFileUUID), FileHelper.getPrivateFile(newFileUUID));

                db.insert("file", null, values);
                // The third argument requests sync for this file change.
                getContext().getContentResolver().notifyChange(MemoContract.BASE_URI_FILE, null,
                     true);
            }
            c.close();
        }
    }

    /**
     * Used when PDM inserts a memo whose UUID already exists: the memo's private file is copied to
     * the new UUID, each attachment from getFileUUIDs is duplicated with a new UUID, and every
     * occurrence of an old file UUID in the content string is replaced. The values must contain
     * content whenever the old memo has such attachments, since replace is called on it.
     */
    private void updateEntries(SQLiteDatabase db, String oldMemoUUID, String newMemoUUID, ContentValues values){
        File source_memo = FileHelper.getPrivateFile(oldMemoUUID);
        File dest_memo = FileHelper.getPrivateFile(newMemoUUID);
        FileHelper.copyFileItem(source_memo, dest_memo);
        String content = values.getAsString("content");
        String vrFileUUID = values.getAsString("vrfileuuid");
        List<String> fileUUIDsList = getFileUUIDs(db, oldMemoUUID);

        if (!fileUUIDsList.isEmpty()) {
            for (String oldFileUUID : fileUUIDsList) {
                String newFileUUID = UUIDHelper.newUUID();
                // Example: content referring to file UUID A, duplicated as B, now refers to B, so
                // the new memo points at its own copies.
                content = content.replace(oldFileUUID, newFileUUID);
                insertFileEntry(db, oldFileUUID, newFileUUID, newMemoUUID);
            }
            values.put("content", content);
            // _data is rewritten only when attachments were copied; otherwise it keeps the value
            // the caller supplied.
            String data = Utils.getRelativePath(FileHelper.getPrivateFilePath(newMemoUUID));
            values.put("_data", data);
        }
        // The file named by vrfileuuid is duplicated separately, and the values then refer to the
        // copy.
        if(vrFileUUID != null && !vrFileUUID.equals("")){
            String newVrFileUUID = UUIDHelper.newUUID();
            insertFileEntry(db, vrFileUUID, newVrFileUUID, newMemoUUID);
            vrFileUUID = newVrFileUUID;
            values.put("vrfileuuid", vrFileUUID);
        }
    }

    /**
     * Truncates long titles, stamps dirty and account fields for non-PDM writes, prepares
     * per-table values and checks the UUID, then inserts inside a transaction. For a signed-in PDM
     * insert whose UUID already exists, the row is given a new UUID. Afterwards it notifies
     * observers and, for memos, starts thumbnail creation.
     */
    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        boolean isPDM = isCalledByPDM(uri);
        boolean isMem = false;
        // Read before any UUID replacement, so the notifications and thumbnail below use the UUID
        // the caller supplied.
        String uuid = cv.getAsString("UUID");
        if(cv != null && cv.containsKey("title")){
            String s = cv.getAsString("title");
            // Example: with a limit of 50, a 60-character title is stored as its first 50
            // characters.
            int title_limit = Utils.getAppContext().getResources().getInteger(R.integer.edit_title_max_length);
            if (s != null && s.length() > title_limit) {
                s = s.substring(0, title_limit);
                cv.remove("title");
                cv.put("title", s);
            }
        }
        int matchedID = match(uri);
        // Codes 13 to 15 are the _sync_state paths, which only PDM may write.
        if (!isPDM && matchedID >= M_SYNC_ID && matchedID <= M_SYNC_ALL)
            throw new IllegalArgumentException("_sync_state table is accessed by Memo app.");
        // Non-PDM writes are always marked dirty and stamped with the current account, or with
        // "local" and an empty name when not signed in.
        if (!isPDM && matchedID < M_SYNC_ID) { // except sync table access
            cv.put("isDirty", 1);
            if(SharedPref.isSignInCompleted(getContext())){
                cv.put("accountType", "com.osp.app.signin");
                cv.put("accountName", SharedPref.getSAName(getContext()));
            }else{
                cv.put("accountType", "local");
                cv.put("accountName", "");
            }
            // The v_skipSync1Set marker only suppresses the timestamp; it is removed so it is not
            // written as a column.
            if (!cv.containsKey("v_skipSync1Set"))
                cv.put("sync1", Utils.getCorrectedTime());
            else
                cv.remove("v_skipSync1Set");
        }

        // Thrown before the try, so an unknown URI reaches the caller as IllegalArgumentException,
        // not SQLException.
        String tblName = getTableName(matchedID); // can throw IllegalArgExc for unknown uri
        Uri newContentUri = null;
        long rowID;
        try {
            switch (matchedID) {
                case -1:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
                case M_FILE_ALL: // "file"
                    // The file row's UUID decides where its private file lives.
                    String path = FileHelper.getPrivateFilePath(uuid);
                    String sourcePath = cv.getAsString("_srcUri");
                    long size = 0;
                    if (cv.containsKey("_size"))
                        size = cv.getAsLong("_size");
                    Logger.d(TAG, "_srcUri=" + sourcePath + " _data=" + path);
                    // With a source whose relative path differs from the destination, the data is
                    // copied and _size takes the copy's return value; with no source an empty
                    // private file is created and _size stays as supplied or 0.
                    if (sourcePath != null) {
                        String srcUriRP = Utils.getRelativePath(sourcePath);
                        String dataRP = Utils.getRelativePath(path);
                        if (!srcUriRP.equals(dataRP)) {
                            size = FileHelper.copy(Utils.getAbsolutePath(getContext(), sourcePath), path);
                            Logger.d(TAG, "Copying from _srcUri to _data...");
                        }
                    } else {
                        FileHelper.createPrivateFile(uuid);
                        Logger.d(TAG, "_srcUri is null");
                    }
                    // Removed so it is not written into the row; _data and _size are stored
                    // instead.
                    cv.remove("_srcUri");
                    cv.put("_data", Utils.getRelativePath(path));
                    cv.put("_size", size);
                    newContentUri = MemoContract.BASE_URI_FILE;
                    break;
                case M_MEMO_ALL: // "memo"
                    // The single-line, trimmed text derived from the HTML content is what the
                    // searches match against.
                    if (cv.containsKey("content"))
                        cv.put("strippedContent", HtmlUtil.stripHtmlToSingleLine(
                                cv.getAsString("content")).toString().trim());
                    // Everything from the last ".snb" onwards is cut from PDM titles, e.g.
                    // "trip.snb" becomes "trip" and "a.snb.snb" becomes "a.snb".
                    if (isPDM && cv.containsKey("title")) {
                        String title = cv.getAsString("title");
                        int idx = title.lastIndexOf(".snb");
                        if (idx != -1) {
                            cv.put("title", title.substring(0, idx));
                        }
                    }
                    newContentUri = MemoContract.BASE_URI_MEMO;
                    isMem = true;
                    break;
                case M_CTGR_ALL: // "category"
                    newContentUri = MemoContract.BASE_URI_CATEGORY;
                    break;
                case M_SYNC_ALL: // "_sync_state"
                    newContentUri = MemoContract.BASE_URI_SYNCSTATE;
                    break;
                default:
                    break;
            }

            // Non-sync inserts must carry a valid UUID; a failure here is wrapped in SQLException
            // like the other preprocessing errors.
            if (matchedID < M_SYNC_ID)
                UUIDHelper.verify(uuid);
        } catch (Throwable tbl) {
            Logger.e(TAG, "insert()" + uri, tbl);
            throw new SQLException("error in preprocessing", tbl);
        }

        String newUUID = null;
        boolean needUpsync = false;
        // The same lock guards the writable database in update and delete, so these transactions
        // never interleave within this provider.
        synchronized(mMemoDBHelper){
            SQLiteDatabase db = mMemoDBHelper.getWritableDatabase();
            db.beginTransaction();
            try{
            // on a UUID clash with an existing row, PDM's item gets a fresh UUID and is marked for upsync
            if(isSAregistered() && isPDM){
                // A clashing category only gets a new UUID, while a clashing memo also has its
                // private file and attachments duplicated by updateEntries.
                if (matchedID == M_CTGR_ALL) {
                    if (isUUIDExist(db, tblName, uuid)) {
                        newUUID = UUIDHelper.newUUID();
                        cv.put("UUID", newUUID);
                        cv.put("isNeedUpsync", 1);
                        needUpsync = true;
                    }
                } else if (matchedID == M_MEMO_ALL) {
                    if (isUUIDExist(db, tblName, uuid)) {
                        newUUID = UUIDHelper.newUUID();
                        cv.put("UUID", newUUID);
                        cv.put("isNeedUpsync", 1);
                        needUpsync = true;
                        updateEntries(db, uuid, newUUID, cv);
                    }
                }
            }
                // With CONFLICT_ROLLBACK, a constraint violation rolls back the transaction
                // instead of leaving a partial insert.
                rowID = db.insertWithOnConflict(tblName, null, cv, SQLiteDatabase.CONFLICT_ROLLBACK);
                if (isSAregistered() && isPDM && needUpsync) {
                    if (matchedID == M_MEMO_ALL) {
                        // The memo row just inserted under newUUID is written again with the same
                        // values; a thumbnail is started if no private file exists for that UUID.
                        db.update(tblName, cv, "UUID = '" + newUUID +"'", null);
                        if(!FileHelper.getPrivateFile(newUUID).exists())
                            ImageUtil.createThumbnailOnDiscreteThread(Utils.getAppContext(), newUUID);
                    }
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                Logger.e(TAG, "insert()" + uri, e);
                throw e;
            } finally {
                db.endTransaction();
            }
        }
        // SQLiteDatabase returns -1 when the insert fails; this check runs after the transaction
        // and the lock are released.
        if (rowID <= -1)
            throw new SQLException("insertion failure for " + uri);
        newContentUri = ContentUris.withAppendedId(newContentUri, rowID);
        // Built from the caller's original UUID even when the row was stored under a new one.
        Uri fileUri = Uri.withAppendedPath(MemoContract.BASE_URI_FILE, uuid);
        ContentResolver cr = getContext().getContentResolver();
        // PDM inserts ask for sync only when a UUID clash was resolved; other callers ask for it
        // only while signed in.
        if (isPDM)
            cr.notifyChange(uri, null, needUpsync);
        else
            cr.notifyChange(uri, null, isSAregistered());
        cr.notifyChange(newContentUri, null, false);
        cr.notifyChange(fileUri, null, false);
        // Runs only for memo inserts and uses the original UUID, not a replacement UUID.
        if (isMem && uuid != null && !TextUtils.isEmpty(uuid)) {
        	ImageUtil.createThumbnailOnDiscreteThread(Utils.getAppContext(), uuid);
        }
        return newContentUri;
    }

    /**
     * Strips identity columns, stamps dirty and sync1 for non-PDM writes, narrows the selection
     * for single-item paths and recomputes strippedContent for single memos. It updates inside a
     * transaction, then notifies the table and the item Uri. Returns the number of rows changed.
     */
    @Override
    public int update(Uri uri, ContentValues cv, String selection, String[] selectionArgs) {
        boolean isPDM = isCalledByPDM(uri);
        boolean isMem = false;
        // UUID and _id are removed so an update can never change a row's identity; the UUID is
        // kept only for thumbnail creation.
        String uuid = cv.getAsString("UUID");
        cv.remove("_id");
        cv.remove("UUID");
        String lastPathSeg;
        long count;
        String tblName;
        int matchedID = match(uri);
        if (!isPDM && matchedID >= M_SYNC_ID && matchedID <= M_SYNC_ALL)
            throw new IllegalArgumentException("_sync_state table is accessed by Memo app.");
        if (!isPDM && matchedID < M_SYNC_ID) { // except sync table access
            // v_skipDirtySet leaves isDirty untouched and is removed before writing; otherwise
            // isDirty is set to 1 unless the caller supplied it.
            if (!cv.containsKey("v_skipDirtySet")) {
                if(!cv.containsKey("isDirty"))
                    cv.put("isDirty", 1);
            } else {
                cv.remove("v_skipDirtySet");
            }
            if (!cv.containsKey("v_skipSync1Set"))
                cv.put("sync1", Utils.getCorrectedTime());
            else
                cv.remove("v_skipSync1Set");
        }

        lastPathSeg = uri.getLastPathSegment();
        tblName = getTableName(matchedID);
        try {
            switch (matchedID) {
                case M_FILE_ALL: // "file"
                    break;
                case M_CTGR_ID:
                case M_MEMO_ID:
                case M_FILE_ID: // "file/#"
                case M_SYNC_ID: // "_sync_state/#"
                    // Parsing only validates that the segment is numeric; a NumberFormatException
                    // is wrapped in SQLException below.
                    Long.parseLong(lastPathSeg);
                    selection = "_id= " + lastPathSeg + " " +
                            (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ')'));
                    break;
                case M_CTGR_ONE:
                case M_MEMO_ONE: // "UUID"
                case M_FILE_ONE: // "file/UUID"
                case M_SYNC_ONE: // "_sync_state/UUID"
                    UUIDHelper.verify(lastPathSeg);
                    selection = "UUID='" + lastPathSeg + '\'' +
                            (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ')'));
                    break;
                case M_MEMO_ALL: // "memo"
                    // Bulk memo updates never write content, and strippedContent is recomputed
                    // only for single-memo paths.
                    cv.remove("content");
                    break;
                case M_SYNC_ALL: // "_sync_state"
                    break;
                case -1:
                    throw new IllegalArgumentException("Invalid URI: " + uri);
                default:
                    break;
            }
            if (matchedID == M_MEMO_ID || matchedID == M_MEMO_ONE) {
                if (cv.containsKey("content")) {
                    String stripped = HtmlUtil.stripHtmlToSingleLine(cv.getAsString("content")).toString();
                    // The stripped text is trimmed for UUID paths but stored as is for numeric-id
                    // paths.
                    cv.put("strippedContent", matchedID == M_MEMO_ONE ? stripped.trim() : stripped);
                }
                isMem = true;
            }
        } catch (Throwable t) {
            Logger.e(TAG, "update()" + uri, t);
            throw new SQLException("error in preprocessing", t);
        }

        boolean isRealDirty = false;
        synchronized (mMemoDBHelper) {
        	SQLiteDatabase db = mMemoDBHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                // PDM clearing the dirty flag of an item that still needs upsync keeps it dirty
                if(isPDM && cv.containsKey("isDirty") && cv.getAsInteger("isDirty") == 0)
                    if(isNeedUpsync(db, tblName, selection, selectionArgs)) {
                        // For memos the dirty flag stays set and isNeedUpsync is cleared; for
                        // categories the row is additionally marked deleted.
                        if (matchedID >= M_MEMO_ID && matchedID <= M_MEMO_ALL) {
                            cv.put("isNeedUpsync", 0);
                            cv.put("isDirty", 1);
                            isRealDirty = true;
                        } else if(matchedID >= M_CTGR_ID && matchedID <= M_CTGR_ALL) {
                            cv.put("isNeedUpsync",0);
                            cv.put("isDirty",1);
                            cv.put("isDeleted", 1);
                            isRealDirty = true;
                        }
                    }
                // CONFLICT_ROLLBACK makes a constraint violation abort the whole transaction.
                count = db.updateWithOnConflict(tblName, cv, selection, selectionArgs, SQLiteDatabase.CONFLICT_ROLLBACK);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                Logger.e(TAG, "update()" + uri, e);
                throw e;
            } finally {
                db.endTransaction();
            }
        }
        ContentResolver cr = getContext().getContentResolver();
        if (!(matchedID == M_MEMO_ALL || matchedID == M_FILE_ALL || matchedID == M_CTGR_ALL))
            cr.notifyChange(Uri.parse(uri.getScheme() + "://" + uri.getAuthority() + '/' +
                    uri.getPathSegments().get(0)), null, false);
        // PDM updates request sync only when the dirty flag was kept set above; other callers
        // request it while signed in.
        if (isPDM)
            cr.notifyChange(uri, null, isRealDirty);
        else
            cr.notifyChange(uri, null, isSAregistered());
        if (isMem && uuid != null && !TextUtils.isEmpty(uuid)) {
            ImageUtil.createThumbnailOnDiscreteThread(Utils.getAppContext(), uuid);
        }
        return (int) count;
    }
    
    /**
     * Returns the UUID of every row matching the selection; the list capacity is only an initial
     * size, and the cursor is always closed.
     */
    private List<String> getUUIDs(String tableName,String selection,String[] selectionArgs) throws SQLException {
    	final List<String> uuids = new ArrayList<String>(30);
    	Cursor c  = null;
    	try {
    		SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
    		c = db.query(tableName, PROJECTION_UUID, selection, selectionArgs, null, null, null);
            while (c.moveToNext())
                uuids.add(c.getString(0));
    		return uuids;
    	} catch (SQLException sqle) {
    		Logger.e(TAG, "buildFileListToBeDeleted()", sqle);
    		throw sqle;
    	} finally {
    		if (c != null)
    			c.close();
    	}
    }
    
    /**
     * Removes the file rows attached to the given memos and their private files, returning the
     * number of rows deleted. An empty list returns 0 at once, which also avoids building an empty
     * "IN ()" clause.
     */
    private int deleteFilesForMemoUUIDs(SQLiteDatabase db, List<String> memoUUIDs) throws SQLException {    	
    	if (memoUUIDs.size() == 0)
    		return 0;
        final List<String> uuids = new ArrayList<String>(30);
        StringBuffer sb = new StringBuffer("memoUUID");
        Cursor c = null;
        sb.append(" IN (");
        for (String memoUUID : memoUUIDs) {
        	// Example: memos a and b give "memoUUID IN ('a','b')" once the last comma is replaced
        	// below.
        	sb.append('\'').append(memoUUID).append('\'').append(',');
        }
        sb.setCharAt(sb.length()-1, ')'); // to override the last comma
        String selection = sb.toString();
        try {
            c = db.query("file", PROJECTION_UUID, selection, null, null, null, null);
            while (c.moveToNext())
                uuids.add(c.getString(0));
            // The attachment UUIDs are read before the delete, because afterwards the selection
            // matches nothing.
            int ret = db.delete("file", selection, null);
            FileHelper.deletePrivateFiles(uuids);
            return ret;
        } catch (SQLException sqle) {
            Logger.e(TAG, "buildFileListToBeDeleted()", sqle);
            throw sqle;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * "#undoable" and "#undo" only toggle isDeleted through update(). A signed-in, non-PDM delete
     * on memo or category paths without "#force" marks rows deleted and removes their private
     * files. Everything else removes rows outright along with their private files and, for memos,
     * their attachments.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tblName;
        String lastPathSeg = uri.getLastPathSegment();
        List<String> uuids = null;
        int count;
        boolean isPDM = isCalledByPDM(uri);
        int matchedID = match(uri);
        if (matchedID == -1)
            throw new IllegalArgumentException("Unknown URI: " + uri);
        
        tblName = getTableName(matchedID);
        
        // Going through update() means the usual dirty, sync1 and notification handling applies to
        // the undo flag as well.
        if (isUndoable(uri)) {
            // mimick update() for undo
            ContentValues cv = new ContentValues();
            cv.put("isDeleted", 1);
            count = update(uri, cv, selection, selectionArgs);
        } else if (isUndo(uri)) {
            // mimick update() for undo
            ContentValues cv = new ContentValues();
            cv.put("isDeleted", 0);
            count = update(uri, cv, selection, selectionArgs);
        } else if (isSAregistered() && !isPDM
                && matchedID < M_SYNC_ID
                && !(matchedID >= M_FILE_ID && matchedID <= M_FILE_ALL) && !isForce(uri)) {
            // signed in: only mark the rows as deleted
            ContentValues vals = new ContentValues();
            vals.put("isDeleted", 1);
            vals.put("sync1", Utils.getCorrectedTime());
            count = update(uri, vals, selection, selectionArgs);

            // Rebuilds the selection that update() used internally so the same rows' UUIDs can be
            // read; for other codes the caller's selection is used unchanged. Example: "memo/7"
            // gives "_id=7".
            String uuidWhere = selection;
            if (matchedID == M_MEMO_ID || matchedID == M_CTGR_ID)
                uuidWhere = "_id=" + lastPathSeg + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ')'));
            else if (matchedID == M_MEMO_ONE || matchedID == M_CTGR_ONE)
                uuidWhere = "UUID='" + lastPathSeg + '\'' + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ')'));
            // The rows stay in the table marked deleted, but their private files are removed from
            // disk now.
            FileHelper.deletePrivateFiles(getUUIDs(tblName, uuidWhere, selectionArgs));

            // Widgets are refreshed after both soft and hard deletes.
            Utils.sendUpdateAllWidgetBroadcastEvent(getContext());
        } else {
            String selectionParams;
            try {
                switch (matchedID) {
                    case M_CTGR_ID:
                    case M_MEMO_ID:
                    case M_FILE_ID: // "file/#"
                    case M_SYNC_ID: // "_sync_state/#" 
                        // Only validates the segment as a number; failure is wrapped in
                        // SQLException below.
                        Long.parseLong(lastPathSeg);
                        selectionParams = "_id= " + lastPathSeg + " " +
                                (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ')'));
                        break;
                    case M_CTGR_ONE:
                    case M_MEMO_ONE: // "UUID"
                    case M_FILE_ONE: // "file/UUID"
                    case M_SYNC_ONE: // "_sync_state/UUID"
                        selectionParams = "UUID='" + lastPathSeg + '\'' +
                                (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ')'));
                        break;
                    case M_SYNC_ALL: // "delete from _sync_state"
                    case M_MEMO_ALL: // "delete from memo"
                    case M_FILE_ALL: // "delete from file"
                    case M_CTGR_ALL: // "delete from category"
                        selectionParams = selection;
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid URI: " + uri);
                }
                
                // UUIDs are collected before the delete, because afterwards the same selection
                // would match nothing.
                if (matchedID < M_SYNC_ID) {
                	uuids = getUUIDs(tblName, selectionParams, selectionArgs);
                }
            } catch (Throwable t) {
                Logger.e(TAG, "delete()" + uri, t);
                throw new SQLException("error in preprocessing", t);
            }

            synchronized(mMemoDBHelper) {
                SQLiteDatabase db = mMemoDBHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    // Deletes the rows, then removes private files named by their UUIDs, except
                    // for category rows, and for memos also removes attached file rows and their
                    // private files.
                    count = db.delete(tblName, selectionParams, selectionArgs);
                    if (matchedID < M_SYNC_ID) {
                        if (!"category".equals(tblName))
                        	FileHelper.deletePrivateFiles(uuids);
                        if ("memo".equals(tblName)) {
                        	deleteFilesForMemoUUIDs(db, uuids);
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    Logger.e(TAG, "delete()" + uri, e);
                    throw e;
                } finally {
                    db.endTransaction();
                }
            }

            ContentResolver cr = getContext().getContentResolver();
            // Unlike update(), M_SYNC_ALL is also left out here, so only single-item paths notify
            // their parent collection.
            if (!(matchedID == M_MEMO_ALL || matchedID == M_FILE_ALL || matchedID == M_CTGR_ALL || matchedID == M_SYNC_ALL))
                cr.notifyChange(Uri.parse(uri.getScheme() + "://" + uri.getAuthority() + '/' +
                        uri.getPathSegments().get(0)), null, false);
            // PDM hard deletes never request sync; other callers request it while signed in.
            if (isPDM)
                cr.notifyChange(uri, null, false);
            else
                cr.notifyChange(uri, null, isSAregistered());
            Utils.sendUpdateAllWidgetBroadcastEvent(getContext());
        }
        return count;
    }

    /**
     * Resolves the Uri to a UUID, looking up numeric ids in the memo or file table, then opens
     * that private file with flags built from the mode string. Write modes create the file and its
     * parent directories if missing.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        String uuid = null;
        String where = null;
        int matchedID = match(uri);
        String lastPathSeg = uri.getLastPathSegment();
        try {
            switch (matchedID) {
                case M_MEMO_ID:
                case M_FILE_ID: // "file/#"
                    // Parsing validates the id; the where clause is used for the UUID lookup
                    // below.
                    Long.parseLong(lastPathSeg);
                    where = "_id=" + lastPathSeg + ' ';
                    break;
                case M_MEMO_ONE:
                case M_FILE_ONE: // "file/UUID"
                    UUIDHelper.verify(lastPathSeg);
                    uuid = lastPathSeg;
                    break;
                default:
                    // FileNotFoundException is a checked exception, so the RuntimeException
                    // handler below does not catch it and it reaches the caller as is.
                    throw new FileNotFoundException("Invalid URI: " + uri);
            }
        } catch (RuntimeException t) {
            Logger.e(TAG, "update()" + uri, t);
            throw new IllegalArgumentException("error in preprocessing", t);
        }

        if (uuid == null && where != null) {
            Cursor c = null;
            SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
            try {
                // No isDeleted condition is applied, so an id still resolves for a row marked
                // deleted.
                c = db.query(getTableName(matchedID), new String[]{"UUID"}, where, null, null, null, null);
                if (c.moveToFirst())
                    uuid = c.getString(0);
            } catch (SQLException e) {
                Logger.e(TAG, "openFile()" + uri, e);
                throw e;
            } finally {
                if (c != null)
                    c.close();
            }
        }

        // Either the id matched no row or the lookup produced no UUID.
        if (uuid == null)
            throw new FileNotFoundException(uri.toString());

        File f = FileHelper.getPrivateFile(uuid);
        int imode = 0;
        // A null mode opens the file for reading only.
        if (mode == null)
            mode = "r";
        // "w" alone or any mode with "t" truncates; "wa" writes without truncating. "rw" gets both
        // the write and read flags, which together equal MODE_READ_WRITE.
        if (mode.contains("w")) {
            imode |= ParcelFileDescriptor.MODE_WRITE_ONLY;
            if ("w".equals(mode) || mode.contains("t")) imode |= ParcelFileDescriptor.MODE_TRUNCATE;
            // Only write modes create a missing file; opening a missing file for reading fails in
            // ParcelFileDescriptor.open with FileNotFoundException.
            if (!f.exists()) {
                try {
                    f.getParentFile().mkdirs();
                    f.createNewFile();
                } catch (IOException e) {
                    Logger.e(TAG, "openFile()" + uri, e);
                    throw new FileNotFoundException("can't create file for " + uri);
                }
            }
        }
        if (mode.contains("r")) {
            imode |= ParcelFileDescriptor.MODE_READ_ONLY;
        }
        // Any mode containing "+" also adds append.
        if (mode.contains("+")) {
            imode |= ParcelFileDescriptor.MODE_APPEND;
        }

        return ParcelFileDescriptor.open(f, imode);
    }
}
