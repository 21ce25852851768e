/*
 * Content provider that keeps memos, categories, attached files and sync-state rows in a SQLite
 * database opened through MemoDBHelper, and serves memo search and suggestion cursors. Each
 * URI-taking entry point first classifies the URI with match(), then maps the code to a table with
 * getTableName() and to a row selection built from a numeric _id or a UUID path segment. Writes
 * run in a transaction under the lock on mMemoDBHelper. When the caller is not the PDM caller
 * recognised by isCalledByPDM(), written rows are marked dirty and stamped with sync1, and plain
 * queries hide deleted rows. Deletes become updates of isDeleted when the URI fragment asks for
 * it, or for signed-in ordinary callers outside the file table; otherwise rows are removed
 * together with their private files, and change notifications follow.
 */
package com.samsung.android.provider.memo;

import android.app.SearchManager;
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
import android.os.Process;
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

public class MemoExtraProvider extends ContentProvider {

    private static final String TAG = MemoExtraProvider.class.getSimpleName();

    /**
     * Authority that every UriMatcher entry and every root URI below is built on.
     */
    public static final String AUTHORITY = "com.samsung.android.memo.extra";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Root of the memo table; search() and searchRegex() register their cursors on it for change
     * notifications.
     */
    public static final Uri BASE_URI_MEMO = Uri.withAppendedPath(AUTHORITY_URI, "memo");
    public static final Uri BASE_URI_SEARCH = Uri.withAppendedPath(AUTHORITY_URI, "search");

    /**
     * Query parameter checked by isCalledByPDM() only when the package named by PDM_PKG_NAME is
     * not installed; it must carry PDM_QUERY_PARAM_VALUE, e.g. ?caller_is_syncadapter=true, and
     * the call must come from this process's own uid.
     */
    public static final String PDM_QUERY_PARAM_NAME = "caller_is_syncadapter";

    private static final String PDM_PKG_NAME = "com.samsung.ssss";
    private static final String PDM_QUERY_PARAM_VALUE = "true";


    /**
     * Uid of the package named PDM_PKG_NAME, resolved lazily by isCalledByPDM(); -1 means not yet
     * resolved or not installed, and in that case the lookup is retried on every call.
     */
    private int mPDMUid;

    // database helper for the memo tables
    private SQLiteOpenHelper mMemoDBHelper;

    /**
     * Static flag shared by all instances. query() sets it for clipboard URIs just before calling
     * search(), which reads it to decide whether to wrap the token in % wildcards and resets it to
     * false in its finally block; both steps run under this provider's monitor.
     */
    private static boolean isFromClipBoard = false;

    // URI matching for MemoExtraProvider
    public static final int M_SEARCH = 0;
    /**
     * The numeric order of these codes is relied on: memo codes 1 to 3, file codes 4 to 6,
     * category codes 7 to 9 and sync-state codes 13 to 15 are tested as ranges in insert(),
     * update() and delete(), where match < M_SYNC_ID selects the data tables and also holds for -1
     * and the search codes.
     */
    public static final int M_MEMO_ID = 1;
    public static final int M_MEMO_ONE = 2;
    public static final int M_MEMO_ALL = 3;
    public static final int M_FILE_ID = 4;
    public static final int M_FILE_ONE = 5;
    public static final int M_FILE_ALL = 6;

    public static final int M_CTGR_ID = 7;
    public static final int M_CTGR_ONE = 8;
    public static final int M_CTGR_ALL = 9;
    public static final int M_GOOGLE_SEARCH = 10;
    public static final int M_REGEX_SEARCH = 11;
    public static final int M_CLIPBOARD = 12;
    public static final int M_SYNC_ID = 13;
    public static final int M_SYNC_ONE = 14;
    public static final int M_SYNC_ALL = 15;


	/**
	 * Projections used to read the mime type of a file and to find the
	 * file UUIDs for given memoUUIDs.
	 */
    private static final String[] PROJECTION_MIME = { "mime_type" };
	private static final String[] PROJECTION_UUID = { "UUID" };

	/**
     * URI matcher object used for uri type matching.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String authority = AUTHORITY;

        // to access category entries ...
        // content://com.samsung.android.memo.extra/category/#
        sUriMatcher.addURI(authority, "category/#", M_CTGR_ID);
        sUriMatcher.addURI(authority, "category", M_CTGR_ALL);

        // to access memo data entries ...
        // content://com.samsung.android.memo.extra/memo/#
        sUriMatcher.addURI(authority, "memo/#", M_MEMO_ID);
        sUriMatcher.addURI(authority, "memo", M_MEMO_ALL);
        sUriMatcher.addURI(authority, "#", M_MEMO_ID);

        // to access file entries ...
        // content://com.samsung.android.memo.extra/file/#
        sUriMatcher.addURI(authority, "file/#", M_FILE_ID);
        sUriMatcher.addURI(authority, "file", M_FILE_ALL);

        // to access search suggestions ...
        // content://com.samsung.android.memo.extra/search/*
        sUriMatcher.addURI(authority, "search/*", M_SEARCH);
        // SearchManager's standard suggestion path; query() answers it with getSuggestions(),
        // taking selectionArgs[0] as the typed text.
        sUriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, M_GOOGLE_SEARCH);

        // Regex suggestion path; query() answers it with getRegexSuggestion(), which also reads
        // the stime and etime query parameters.
        sUriMatcher.addURI(authority, "search_suggest_regex_query", M_REGEX_SEARCH);

        // Clipboard path: the last segment is the search text, and search() matches it without
        // added wildcards.
        sUriMatcher.addURI(authority, MemoContract.BASE_URI_CLIPBOARD.getPath()+ "/*", M_CLIPBOARD);

        // to access _sync_state entries ...
        // content://com.samsung.android.memo.extra/_sync_state/#
        sUriMatcher.addURI(authority, "_sync_state/#", M_SYNC_ID);
        sUriMatcher.addURI(authority, "_sync_state", M_SYNC_ALL);

    }

    /**
     * Matches the uri; a UUID as last segment gives the #ONE match of its table.
     * @param uri
     * @return the match id, or -1
     */
    static public int match(Uri uri) {
        // 1. general case delegated to uriMatcher
        int m = sUriMatcher.match(uri);
        // UriMatcher's # accepts only digits, so URIs ending in a UUID get -1 (NO_MATCH) there and
        // fall through to the manual check below.
        if (-1 == m) {

            // 2. use #ONE for memo/file/category/_sync_state
            List<String> seg = uri.getPathSegments();
            int n = seg.size();
            // Only bare-UUID and table/UUID shapes are considered. Example: memo/<uuid> has n = 2
            // and tag memo and yields M_MEMO_ONE; a bare <uuid> has n = 1 and is always a memo. An
            // unknown table name leaves m at -1.
            if (n == 1 || n == 2) {
                String tag = seg.get(0);
                String u0 = seg.get(n - 1);
                try {
                    // verify throws IllegalArgumentException for a segment that is not a valid
                    // UUID, and the empty catch below then leaves m at -1.
                    UUIDHelper.verify(u0);
                    if (n == 1 || "memo".equals(tag)) {
                        m = M_MEMO_ONE;
                    }
                    else if ("file".equals(tag)) {
                        m = M_FILE_ONE;
                    }
                    else if ("category".equals(tag)) {
                        m = M_CTGR_ONE;
                    }
                    else if ("_sync_state".equals(tag)) {
                        m = M_SYNC_ONE;
                    }
                }
                catch (IllegalArgumentException e) {}
            }
        }
        return m;
    }

    @Override
    public boolean onCreate() {
        Logger.d(TAG, "onCreate()");
        // Only the helper is created here; SQLiteOpenHelper opens or creates the database on the
        // first getReadableDatabase() or getWritableDatabase() call.
        mMemoDBHelper = new MemoDBHelper(getContext());
        // Makes isCalledByPDM() look the package uid up on first use.
        mPDMUid = -1;
        return true;
    }

    /**
     * Clipboard and search codes map to the memo table. M_GOOGLE_SEARCH, M_REGEX_SEARCH and -1
     * reach default and throw, so callers must handle those codes before calling.
     */
    static public String getTableName(int match) {
        String tbl;
        switch (match) {
            case M_CTGR_ID:
            case M_CTGR_ONE:
            case M_CTGR_ALL:
                tbl = "category";
                break;
            case M_MEMO_ID:
            case M_MEMO_ONE:
            case M_MEMO_ALL:
            case M_CLIPBOARD:
            case M_SEARCH:
                tbl = "memo";
                break;
            case M_FILE_ID:
            case M_FILE_ONE:
            case M_FILE_ALL:
                tbl = "file";
                break;
            case M_SYNC_ID:
            case M_SYNC_ONE:
            case M_SYNC_ALL:
            	tbl = "_sync_state";
            	break;
            default:
                throw new IllegalArgumentException("Unknown match: " + match);
        }
        Logger.d(TAG, "getTblName() " + match + "=" + tbl);
        return tbl;
    }


    /**
     * isCalledByPDM. Checks the calling uid against the PDM package; if that package
     * is not found, the caller_is_syncadapter query parameter decides.
     *
     * @param uri
     * @return
     */

    private boolean isCalledByPDM(Uri uri) {
        // Starts as false, so a caller counts as an ordinary client unless one of the checks below
        // proves otherwise.
        boolean ret = false; // means not through PDM
        if (mPDMUid == -1) {
            // The lookup runs under the provider's monitor; a NameNotFoundException leaves mPDMUid
            // at -1.
            synchronized (this) {
                try {
                    PackageManager packageManager = getContext().getPackageManager();
                    ApplicationInfo appInfo = packageManager.getApplicationInfo(PDM_PKG_NAME, 0);
                    mPDMUid = appInfo.uid;
                }
                catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
        // With the package installed, only its uid counts and the query parameter is ignored.
        if (mPDMUid != -1) {
            int uid = Binder.getCallingUid();
            ret = uid == mPDMUid;
        }
        else if(null != uri) {
            String param = uri.getQueryParameter(PDM_QUERY_PARAM_NAME);
            ret = PDM_QUERY_PARAM_VALUE.equals(param) && Binder.getCallingUid() == Process.myUid();
        }
        return ret;
    }

    /**
     * Signed-in state. It chooses the account columns on insert and soft versus hard delete, and
     * it sets the syncToNetwork flag of change notifications for ordinary callers.
     */
    private boolean isSAregistered() {
    	return SharedPref.isSignInCompleted(getContext());
    }

    static public boolean isUndoable(Uri uri) {
        String f = Uri.decode(uri.getEncodedFragment());
        return "undoable".equals(f);
    }

    /**
     * A #undo fragment makes delete() reset isDeleted to 0 instead of removing anything.
     */
    static public boolean isUndo(Uri uri) {
        String f = Uri.decode(uri.getEncodedFragment());
        return "undo".equals(f);
    }

    /**
     * A #force fragment lets query() return deleted rows, and makes delete() remove rows
     * physically even for a signed-in user.
     */
    private boolean isForce(Uri uri) {
        String f = Uri.decode(uri.getEncodedFragment());
        return "force".equals(f);
    }

    @Override
    public String getType(Uri uri) {
        // List URIs get the cursor dir prefix, single rows get the item prefix, and file rows get
        // their stored MIME type. Sync-state codes, both suggestion codes and unmatched URIs give
        // null.
        final String cdir = "vnd.android.cursor.dir/";
        final String citem = "vnd.android.cursor.item/";
        String ret;
        int m = match(uri);
        switch (m) {
            // dir type for category list
            case M_CTGR_ALL:
                ret = cdir + "vnd.samsung.memo.category";
                break;
            // dir type for memo list
            case M_MEMO_ALL:
            case M_CLIPBOARD:
            case M_SEARCH:
                ret = cdir + "vnd.samsung.memo";
                break;
            // dir type for file list
            case M_FILE_ALL:
                ret = cdir + "vnd.samsung.memo.file";
                break;

            case M_CTGR_ONE:
            case M_CTGR_ID:
                ret = citem + "vnd.samsung.memo.category";
                break;
            case M_MEMO_ONE:
            case M_MEMO_ID:
                ret = citem + "vnd.samsung.memo";
                break;
            case M_FILE_ONE:
            case M_FILE_ID:
                ret = getMimeType(uri, m);
                break;
            default:
                ret = null;
                break;
        }
        Logger.d(TAG, "getType() " + uri + "=" + ret);
        return ret;
    }

    /**
     * Looks the row up by UUID for M_FILE_ONE and by _id otherwise, and returns mime_type from the
     * first row. The generic item type set here remains when no row matches or the query throws an
     * SQLException, which is only logged; a NULL mime_type gives null.
     */
    private String getMimeType(Uri uri, int m) {
        String mime = "vnd.android.cursor.item/vnd.samsung.memo.file";
        String whr;
        if (m == M_FILE_ONE) {
            whr = "UUID IS ?";
        }
        else {
            whr = "_id IS ?";
        }
        String parm = uri.getLastPathSegment();
        Cursor c = null;
        try {
            SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
            c = db.query("file", PROJECTION_MIME, whr, new String[] {parm}, null, null, null);
            if (c.moveToNext()) {
                mime = c.getString(0);
            }
        }
        catch (SQLException sqle) {
            Logger.e(TAG, "", sqle);
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return mime;
    }

    private Cursor getSuggestions(String query) {

        StringBuilder ICON_SEL = new StringBuilder();

        // Builds the SQL fragment 'MemoContract.AUTHORITY_URI/'|| so that each icon column becomes
        // that quoted prefix joined with the row's UUID, i.e. one content URI per memo; both icon
        // columns get the same value.
        ICON_SEL.append('\'').append(MemoContract.AUTHORITY_URI).append("/'||");
        String IMAGE_PREVIEW = ICON_SEL.toString();

        String[] SUGGEST_PROJECTION_1 = {
                "_id", "title AS " + SearchManager.SUGGEST_COLUMN_TEXT_1,
                "strippedContent AS " + SearchManager.SUGGEST_COLUMN_TEXT_2_URL,
                IMAGE_PREVIEW + "UUID AS " + SearchManager.SUGGEST_COLUMN_ICON_1,
                IMAGE_PREVIEW + "UUID AS " + SearchManager.SUGGEST_COLUMN_ICON_2,
                "_id AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
        };

        // An empty extra clause and starred false make search() filter only on isDeleted and on
        // the %query% match against title and strippedContent.
        return search(query, SUGGEST_PROJECTION_1, "", false);

    }

    /**
     * Suggestions for the regex search; the stime/etime query parameters
     * limit the results to that range of lastModifiedAt.
     * @param uri
     * @param selectionArgs
     * @return
     */
    private Cursor getRegexSuggestion(Uri uri, String[] selectionArgs) {
        StringBuilder DATE_SEL = new StringBuilder();
        StringBuilder ICON_SEL = new StringBuilder();

        String selection_args = "";
        boolean starred = false;
        String stime = uri.getQueryParameter("stime");
        String etime = uri.getQueryParameter("etime");

        // The time range applies only when both parameters are present. Each is parsed with
        // Long.parseLong, so a non-numeric value throws NumberFormatException. The numbers go
        // straight into the clause, e.g. stime=1000 and etime=2000 give lastModifiedAt >= 1000 AND
        // lastModifiedAt <= 2000, and starred tells the search methods to add it.
        if (stime != null && etime != null) {
            starred = true;
            selection_args = "lastModifiedAt >= " + Long.parseLong(stime) + " AND lastModifiedAt <= " + Long.parseLong(etime);
        }

        String[] TOKENS = null;
        String query = "";

        // The literal "[]" is the placeholder query() passes when it gets neither selection nor
        // arguments. Like null selectionArgs, it means no tokens, and search() then runs with the
        // pattern %%, which matches every non-deleted memo.
        if (selectionArgs != null && !selectionArgs[0].equals("[]")) {
            MemoQueryParser queryParser = new MemoQueryParser();
            // The first argument is trimmed and lower-cased before MemoQueryParser turns it into
            // the token array used by searchRegex().
            TOKENS = queryParser.regexParser(selectionArgs[0].trim().toLowerCase());
            query = TOKENS[0];

        }

        ICON_SEL.append('\'').append(MemoContract.AUTHORITY_URI).append("/'||");
        String IMAGE_PREVIEW = ICON_SEL.toString();

        // The format is inserted right after strftime( and only the closing quote is appended, so
        // the returned string must begin with its own opening quote.
        String dateformat = Utils.getQueryDateFormat(getContext());

        // Builds suggest_text_3. lastModifiedAt divided by 86,400,000 ms gives a day number, which
        // is compared with today's day number from the current UTC time. Example: 172,800,000 ms
        // is day 2. If today is also day 2, the column shows local time as %H:%M; otherwise it
        // shows the date in the configured format.
        DATE_SEL.append("CASE WHEN ").append("lastModifiedAt").append("/").append("(1000*60*60*24)!=")
                .append(Utils.getCurrentUTCTimeMillis() / (1000 * 60 * 60 * 24L))
                .append(" THEN strftime(").append(dateformat)
                .append("',").append("lastModifiedAt").append("/1000 , \"unixepoch\",\"localtime\")")
                .append(" ELSE strftime('%H:%M',").append("lastModifiedAt").append("/1000 , \"unixepoch\",\"localtime\")")
                .append(" END")
                .append("  AS ").append("suggest_text_3");

        // ICON_SEL is cleared for reuse after its prefix was kept in IMAGE_PREVIEW. The icon
        // column is NULL when _data is the empty string, and otherwise the content URI built from
        // UUID.
        ICON_SEL.setLength(0);
        ICON_SEL.append("CASE WHEN ").append("_data").append("='' THEN NULL ELSE ").append(IMAGE_PREVIEW).append("UUID").append(" END AS ").append(SearchManager.SUGGEST_COLUMN_ICON_1);
        String ICON_SEL_1 = ICON_SEL.toString();

        String[] SUGGEST_PROJECTION_2 = {
                "_id", "title AS " + SearchManager.SUGGEST_COLUMN_TEXT_1,
                "strippedContent AS " + SearchManager.SUGGEST_COLUMN_TEXT_2,
                ICON_SEL_1,
                DATE_SEL.toString(),
                "_id AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                "title || strippedContent AS suggest_uri",
                "'text/plain' AS suggest_mime_type",
        };

        // Parsed tokens go to searchRegex(), which builds one LIKE group per used token; without
        // tokens the empty query string goes to search().
        if (TOKENS != null) return searchRegex(TOKENS, SUGGEST_PROJECTION_2, selection_args, starred);
        else return search(query, SUGGEST_PROJECTION_2, selection_args, starred);


    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {

        Cursor c;
        // The suggestion codes are answered before getTableName(), which throws for them.
        int m = match(uri);
        if (m == M_GOOGLE_SEARCH) {
            // selectionArgs must be non-null here; its first element is the URL-encoded search
            // text.
            String query = Uri.decode(selectionArgs[0]);
            return getSuggestions(query);
        }

        else if (m == M_REGEX_SEARCH) {

            // With neither a selection nor arguments, the "[]" placeholder makes
            // getRegexSuggestion() run without tokens.
            if(null == selection && null == selectionArgs) {
                String[] default_args = {"[]"};
                return getRegexSuggestion(uri, default_args);
            }

            return getRegexSuggestion(uri, selectionArgs);

        }
        String tblName = getTableName(m);
        String sel = selection;
        try {
            switch (m) {
                case M_MEMO_ID:
                case M_FILE_ID:
                case M_CTGR_ID:
                case M_SYNC_ID:
                    // For _id codes the segment is all digits, since UriMatcher's # matches only
                    // numbers. A caller selection is ANDed in parentheses, e.g. memo/5 with
                    // title='a' gives _id=5 AND (title='a').
                    sel = "_id=" + uri.getLastPathSegment() + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                    break;
                case M_MEMO_ONE:
                case M_FILE_ONE:
                case M_CTGR_ONE:
                case M_SYNC_ONE:
                    // For UUID codes the segment was already checked by UUIDHelper.verify() inside
                    // match().
                    sel = "UUID IS '" + uri.getLastPathSegment() + '\'' + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                    break;

                case M_SEARCH:
                case M_CLIPBOARD:
                    // Search and clipboard URIs return before the isDeleted wrapper below, because
                    // search() filters isDeleted itself. The flag is set under the same monitor
                    // that the synchronized search() takes, and search() clears it again.
                    String query = Uri.decode(uri.getLastPathSegment());
                    synchronized (this) {
                        isFromClipBoard = M_CLIPBOARD == m;
                        return search(query,projection, "", false);
                    }

                case -1:
                    throw new IllegalArgumentException("Unknown URI: " + uri);

                default:
                    break;
            }

            // deleted rows are hidden unless called by PDM or forced
            final boolean allow = isCalledByPDM(uri) || isForce(uri);
            if (!allow) {
                // The filter wraps the whole selection, e.g. _id=5 becomes isDeleted IS 0 AND
                // (_id=5); with an empty selection only isDeleted IS 0 remains.
                sel = "isDeleted IS 0" + (TextUtils.isEmpty(sel) ? "" : (" AND (" + sel + ")"));
            }
        }
        catch (Throwable t) {
            // Any failure while building the selection, such as a verify or parse error, reaches
            // the caller as an SQLException.
            Logger.e(TAG, "query()" + uri, t);
            throw new SQLException("error in preprocessing", t);
        }

        SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
        try {
            c = db.query(tblName, projection, sel, selectionArgs, null, null, sortOrder);
            // The cursor is registered on the requested URI, so a notifyChange on that URI tells
            // its observers to reload.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        catch (SQLException sqle) {
            Logger.e(TAG, "query()" + uri, sqle);
            throw sqle;
        }
        return c;
    }

    private synchronized Cursor search(String token, String[] projection, String selection_args, boolean starred) throws SQLException {

        StringBuilder sboSQL = new StringBuilder(512);
        sboSQL.append("SELECT ");

        // Each projection field gets a trailing comma. With a null projection "* " is appended
        // instead, and the later deleteCharAt removes that trailing space rather than a comma.
        if (projection != null) for (String field : projection) {
            sboSQL.append(field).append(',');
        }
        else sboSQL.append("* ");

        String arg;
        String[] args;
        // starred adds the caller's range clause as an extra ANDed group; both ? placeholders get
        // the same pattern.
        if(starred) {
            arg = '%' + token + '%';
            args = new String[] {
                arg,
                arg
            };
            sboSQL.deleteCharAt(sboSQL.length() - 1).append(" FROM ").append("memo")
            .append(" WHERE (").append("isDeleted").append(" IS ").append(0)
            .append(") AND (").append(selection_args).append(") AND (")
            .append("title").append(" LIKE ? OR ")
            .append("strippedContent").append(" LIKE ?)")
            .append(" ORDER BY ").append("lastModifiedAt").append(" DESC;");

        }
        else {
            // A clipboard request uses the token itself as the LIKE pattern, so it must match the
            // whole title or stripped content (SQLite's LIKE ignores ASCII case). Other requests
            // match anywhere, e.g. token ab gives %ab%.
            arg = isFromClipBoard ? token : '%' + token + '%';
            args = new String[] {
                arg,
                arg
            };
            // Example with projection {_id, title}: SELECT _id,title FROM memo WHERE (isDeleted IS
            // 0) AND (title LIKE ? OR strippedContent LIKE ?) ORDER BY lastModifiedAt DESC;
            sboSQL.deleteCharAt(sboSQL.length() - 1).append(" FROM ").append("memo")
                    .append(" WHERE (").append("isDeleted").append(" IS ").append(0)
                    .append(") AND (")
                    .append("title").append(" LIKE ? OR ")
                    .append("strippedContent").append(" LIKE ?)")
                    .append(" ORDER BY ").append("lastModifiedAt").append(" DESC;");

        }

        String query = sboSQL.toString();
        SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
        Cursor c;
        try {
            c = db.rawQuery(query, args);
            // Search cursors are registered on the memo root, not on the request URI, so a change
            // notified on that root refreshes open results.
            c.setNotificationUri(getContext().getContentResolver(), BASE_URI_MEMO);
        }
        catch (SQLException e) {
            Logger.e(TAG, "search()" + token, e);
            throw e;
        }
        finally {
            // Resetting here, on failure as well, keeps a clipboard flag from carrying over into
            // the next search.
            isFromClipBoard = false;
        }
        return c;
    }

    // doubles single quotes so a token cannot end the quoted LIKE pattern
    private static String escapeQuotes(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    /**
     * token must hold at least one element. The tokens are written into the SQL text as quoted
     * literals after escapeQuotes(), so rawQuery runs with no arguments.
     */
    private synchronized Cursor searchRegex(String[] token, String[] projection,String selection_args, boolean starred) throws SQLException {

        StringBuilder sboSQL = new StringBuilder(1024);
        StringBuilder schClause = new StringBuilder(1024);


        sboSQL.append("SELECT ");

        if (projection != null) for (String field : projection) {
            sboSQL.append(field).append(',');
        }
        else sboSQL.append("* ");


        // The loop steps by two and stops before the last element, so it uses tokens 0, 2, 4 and
        // so on, and the last token is added after the loop; odd positions are not used. Example:
        // {a, x, b} gives ( strippedContent LIKE '%a%' OR title LIKE '%a%' ) AND ( strippedContent
        // LIKE '%b%' OR title LIKE '%b%' ) ).
        for (int index = 0; index < token.length - 1; index += 2) {

            schClause.append(" ( ")
                    .append("strippedContent").append(" LIKE '%" + escapeQuotes(token[index]) + "%' ")
                    .append(" OR ")
                    .append("title").append(" LIKE '%" + escapeQuotes(token[index]) + "%' ")
                    .append(" ) ")
                    .append(" AND ");

        }

        // The last group ends with an extra ) that closes the AND ( opened just before schClause
        // in both WHERE forms below.
        schClause.append(" ( ")
                .append("strippedContent").append(" LIKE '%" + escapeQuotes(token[token.length - 1]) + "%' OR ")
                .append("title").append(" LIKE '%" + escapeQuotes(token[token.length - 1]) + "%'")
                .append(" ) ) ");

        if (starred) {

            sboSQL.deleteCharAt(sboSQL.length() - 1).append(" FROM ").append("memo")
                    .append(" WHERE (").append("isDeleted").append(" IS ").append(0)
                    .append(") AND (").append(selection_args).append(") AND (")
                    .append(schClause)
                    .append(" ORDER BY ").append("lastModifiedAt").append(" DESC;");
        }
        else {
            sboSQL.deleteCharAt(sboSQL.length() - 1).append(" FROM ").append("memo")
                    .append(" WHERE (").append("isDeleted").append(" IS ").append(0)
                    .append(") AND (")
                    .append(schClause)
                    .append(" ORDER BY ").append("lastModifiedAt").append(" DESC;");
        }

        String query = sboSQL.toString();
        SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
        Cursor c;
        try {
            c = db.rawQuery(query, null);
            c.setNotificationUri(getContext().getContentResolver(), BASE_URI_MEMO);
        }
        catch (SQLException e) {
            Logger.e(TAG, "search()" + token, e);
            throw e;
        }
        finally {
            // Cleared here as in search(), whichever of the two methods ran.
            isFromClipBoard = false;
        }
        return c;
    }
    
    /**
     * Counts every row with the UUID, deleted ones included; the selected columns themselves are
     * not read.
     */
    private boolean isUUIDExist(SQLiteDatabase db, String tblName, String UUID) {
        boolean res = false;
        String[] projection = new String[] { "UUID", "isDeleted", "sync1" };
        String selection = "UUID = ?";
        String[] selectionArgs = { UUID };
        Cursor c = db.query(tblName, projection, selection, selectionArgs, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                res = true;
            }
            c.close();
        }
        return res;        
    }

    
    /**
     * Reads only the first row the selection returns, and gives true when its isNeedUpsync value
     * is 1; no rows give false. update() calls it with the final selection before writing the
     * values.
     */
    public static boolean isNeedUpsync(SQLiteDatabase db, String tblName, String selection, String[] selectionArgs) {
        boolean res = false;
        Cursor c = db.query(tblName, new String[] { "isNeedUpsync" }, selection, selectionArgs, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    int val = c.getInt(c.getColumnIndex("isNeedUpsync"));
                    if (val == 1) {
                        res = true;
                    }
                }
            }
            c.close();
        }
        return res;
    }
    
    /**
     * Collects the UUIDs of file rows owned by memoUUID, skipping rows whose mime_type is NULL or
     * exactly audio/mp4. The UUID is written into the selection as a quoted literal.
     */
    private List<String> getFileUUIDs(SQLiteDatabase db, String memoUUID) {
        List<String> fileUUIDsList = new ArrayList<>();
        Cursor c = db.query("file", new String[] { "UUID", "mime_type" }, "memoUUID='" + memoUUID + "'", null, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    String mimeType = c.getString(c.getColumnIndex("mime_type"));
                    if (mimeType != null && !mimeType.equals("audio/mp4")) {
                        fileUUIDsList.add(c.getString(c.getColumnIndex("UUID")));
                    }
                }
            }
            c.close();
        }
        return fileUUIDsList;
    }
    
    /**
     * Clones one file row under newFileUUID for newMemoUUID. Account, MIME type, display name,
     * size and orientation are copied; the clone is marked dirty and not deleted and gets a fresh
     * sync1 and a _data path of its own. Nothing happens when no row has oldFileUUID.
     */
    private void insertFileEntry(SQLiteDatabase db, String oldFileUUID, String newFileUUID, String newMemoUUID) {
        
        Cursor c = db.query("file", null, "UUID='" + oldFileUUID + "'", null, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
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
                    String filePath = FileHelper.getPrivateFilePath(newFileUUID);
                    values.put("_data", Utils.getRelativePath(filePath));
                    File oldFile = FileHelper.getPrivateFile(oldFileUUID);
                    File newFile = FileHelper.getPrivateFile(newFileUUID);
                    // The stored file is copied before the row is inserted, so the new row's _data
                    // names its own copy.
                    FileHelper.copyFileItem(oldFile, newFile);
                    db.insert("file", null, values);
                    // Notifies the file root with syncToNetwork set to true.
                    getContext().getContentResolver().notifyChange(MemoContract.BASE_URI_FILE, null, true);
                }
                
            }
            c.close();
        }
    }   
    
    /**
     * Prepares a memo whose UUID collided for insertion under newMemoUUID. The memo's private file
     * is copied, and each attached file (audio/mp4 rows aside) and the file named by vrfileuuid
     * gets a new UUID and a cloned row. values is then rewritten to point at the new UUIDs.
     */
    private void updateEntries(SQLiteDatabase db, String oldMemoUUID, String newMemoUUID, ContentValues values) {
        File oldMemoFile = FileHelper.getPrivateFile(oldMemoUUID);
        File newMemoFile = FileHelper.getPrivateFile(newMemoUUID);
        FileHelper.copyFileItem(oldMemoFile, newMemoFile);

        String content = values.getAsString("content");

        String vrFileUUID = values.getAsString("vrfileuuid");
        
        List<String> fileUUIDsList = getFileUUIDs(db, oldMemoUUID);
        if (!fileUUIDsList.isEmpty()) {
            for (String oldFileUUID : fileUUIDsList) {
                String newFileUUID = UUIDHelper.newUUID();
                // Each old file UUID in the HTML content is replaced by the new one, so the copied
                // memo refers to its own attachments; content must be non-null whenever the old
                // memo has such files. Example: content holding an old UUID twice gets the new
                // UUID in both places.
                content = content.replace(oldFileUUID, newFileUUID);
                insertFileEntry(db, oldFileUUID, newFileUUID, newMemoUUID);
            }
            
            values.put("content", content);
            // _data is set to the new memo's private path only when attachments were copied.
            String data = FileHelper.getPrivateFilePath(newMemoUUID);
            data = Utils.getRelativePath(data);
            values.put("_data", data);
        }
        
        // A missing or empty vrfileuuid is left as it is.
        if (vrFileUUID != null && !vrFileUUID.equals("")) {
            String newVrFileUUID = UUIDHelper.newUUID();
            insertFileEntry(db, vrFileUUID, newVrFileUUID, newMemoUUID);
            vrFileUUID = newVrFileUUID;
            values.put("vrfileuuid", vrFileUUID);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri ret = null;
        long id;
        Uri u2 = null;
        String tblName = null;
        final boolean allow = isCalledByPDM(uri);
        boolean createThumbnail = false;
        String newUUID = null;
        boolean isUUIDConflict = false;
        String uuid = values.getAsString("UUID");

        // Titles longer than the edit_title_max_length resource are cut to that many characters;
        // e.g. with a limit of 50, a 60-character title keeps its first 50.
        if(values != null && values.containsKey("title")){
            String s = values.getAsString("title");
            int title_limit = Utils.getAppContext().getResources().getInteger(R.integer.edit_title_max_length);
            if(s != null && s.length() > title_limit){
                s = s.substring(0, title_limit);
                values.remove("title");
                values.put("title", s);
            }
        }

        int match = match(uri);
        // Only the PDM caller may write sync-state rows (codes 13 to 15).
        if (!allow && match >= M_SYNC_ID && match <= M_SYNC_ALL) {
        	throw new IllegalArgumentException("_sync_state table is accessed by Memo app.");
        }
        // Ordinary callers writing data tables mark the row dirty and give it the signed-in
        // account, or the local account type with an empty name when sign-in is not complete.
        if (!allow && match < M_SYNC_ID) {
            values.put("isDirty", 1);

            if (SharedPref.isSignInCompleted(getContext())) {
                values.put("accountType", "com.osp.app.signin");
                values.put("accountName", SharedPref.getSAName(getContext()));
            } else {
                values.put("accountType", "local");
                values.put("accountName", "");
            }

            // sync1 gets the corrected current time unless the caller passed v_skipSync1Set.
            if (!values.containsKey("v_skipSync1Set")) {
                values.put("sync1", Utils.getCorrectedTime());
            } else {
                // v_skipSync1Set is a flag, not a column
                values.remove("v_skipSync1Set");
            }
        }

        tblName = getTableName(match);
        try {
            switch (match) {
                // the cat entry, u2 is the root, nothing to do
                case M_CTGR_ALL:

                    u2 = MemoContract.BASE_URI_CATEGORY;
                    break;
                case M_MEMO_ALL: {
                    if (values.containsKey("content")) {
                        // strippedContent is derived from content as one trimmed line of plain
                        // text, and search and suggestions match against it.
                        values.put("strippedContent", HtmlUtil.stripHtmlToSingleLine(values.getAsString(
                                "content")).toString().trim());
                    }
                    // For the PDM caller the title is cut at the last .snb occurrence, e.g.
                    // Trip.snb becomes Trip.
                    if (allow && values.containsKey("title")) {
                        String title = values.getAsString("title");
                        int index = title.lastIndexOf(".snb");

                        if (index != -1) {
                            values.put("title", title.substring(0, index));
                        }
                    }                    
                    u2 = BASE_URI_MEMO;
                    // A thumbnail is requested after a successful insert.
                    createThumbnail = true;
                    break;
                }
                case M_FILE_ALL: {
                    // A UUID is required in values, because the stored file's path is derived from
                    // it.
                    String data = FileHelper.getPrivateFilePath(uuid);
                    String srcUri = values.getAsString("_srcUri");
                    long size = 0;
                    if (values.containsKey("_size")) {
                        size = values.getAsLong("_size");
                    }
                    Logger.d(TAG, "_srcUri=" + srcUri + " _data=" + data);

                    // A source whose relative path differs from the target is copied, and _size
                    // becomes the copied byte count. With the same relative path, the given _size
                    // is kept. With no source, an empty private file is created and _size stays as
                    // given, or 0.
                    if (srcUri != null) {
                        String srcUriRel = Utils.getRelativePath(srcUri);
                        String dataRel = Utils.getRelativePath(data);

                        if (!srcUriRel.equals(dataRel)) {
                            size = FileHelper.copy(Utils.getAbsolutePath(getContext(), srcUri), data);
                            Logger.d(TAG, "Copying from _srcUri to _data...");
                        }
                    } else {
                        FileHelper.createPrivateFile(uuid);
                        Logger.d(TAG, "_srcUri is null");
                    }
                    // _srcUri is dropped before the insert, and _data is stored as a relative
                    // path.
                    values.remove("_srcUri");
                    values.put("_data", Utils.getRelativePath(data));
                    values.put("_size", size);
                    u2 = MemoContract.BASE_URI_FILE;
                    
                    break;
                }
                case M_SYNC_ALL: {
                	u2 = MemoContract.BASE_URI_SYNCSTATE;
                	break;
                }
                case -1:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
                default:
                    break;
            }
            // UUIDs of data rows are checked after preprocessing; a bad UUID makes verify throw,
            // and the catch below rethrows it as an SQLException.
            if (match < M_SYNC_ID) {
                UUIDHelper.verify(uuid);
            }
        }
        catch (Throwable t) {
            Logger.e(TAG, "insert()" + uri, t);
            throw new SQLException("error in preprocessing", t);
        }
        int method = SQLiteDatabase.CONFLICT_ROLLBACK;

        // update() and delete() take the same lock on mMemoDBHelper, so writes through these three
        // methods are serialised.
        synchronized (mMemoDBHelper) {
            SQLiteDatabase db = mMemoDBHelper.getWritableDatabase();
            db.beginTransaction();
            try {
            // Only for a signed-in PDM caller: an incoming category or memo whose UUID already
            // exists gets a fresh UUID and isNeedUpsync = 1. A memo also has its files and
            // attachments cloned by updateEntries(), which changes values before the insert.
            if(isSAregistered() && allow) {
            	if(match == M_CTGR_ALL) {
            		if (isUUIDExist(db, tblName, uuid)) {
            			newUUID = UUIDHelper.newUUID();
            			values.put("UUID", newUUID);
            			values.put("isNeedUpsync", 1);
            			isUUIDConflict = true;
            		} 
            	} else if (match == M_MEMO_ALL) {
            		if (isUUIDExist(db, tblName, uuid)) {
            			newUUID = UUIDHelper.newUUID();
            			values.put("UUID", newUUID);
            			values.put("isNeedUpsync", 1);
            			isUUIDConflict = true;
            			updateEntries(db, uuid, newUUID, values);
            		}
            	}
            }
            
                id = db.insertWithOnConflict(tblName, null, values, method);
                // After a memo UUID conflict, the new row is updated once more with the same
                // values. A thumbnail is requested when no private file exists for the new UUID.
                if (isSAregistered() && allow && isUUIDConflict && match == M_MEMO_ALL) {
                    db.update(tblName, values, "UUID = '" + newUUID + "'", null);
                    File newFilePath = FileHelper.getPrivateFile(newUUID);
                    if(!newFilePath.exists())
                        ImageUtil.createThumbnailOnDiscreteThread(Utils.getAppContext(), newUUID);
                }
                db.setTransactionSuccessful();
            }
            catch (SQLException e) {
                Logger.e(TAG, "insert()" + uri, e);
                throw e;
            }
            finally {
                db.endTransaction();
            }
        }

        // The returned URI appends the row id to the table root chosen above, e.g. id 7 on the
        // memo root gives .../memo/7.
        if (id > -1) {
            ret = ContentUris.withAppendedId(u2, id);
            // Built from the UUID in the incoming values, not from the replacement UUID of a
            // conflict.
            Uri uriFile = Uri.withAppendedPath(MemoContract.BASE_URI_FILE, uuid);
            ContentResolver resolver = getContext().getContentResolver();
            // syncToNetwork is true for the PDM caller only after a UUID conflict, and for other
            // callers when sign-in is complete.
            if (allow) {
                resolver.notifyChange(uri, null, isUUIDConflict);
            } else {
                resolver.notifyChange(uri, null, isSAregistered());
            }
            resolver.notifyChange(ret, null, false);
            resolver.notifyChange(uriFile, null, false);

            // Uses the incoming UUID; createThumbnail is set only for memo inserts.
            if (createThumbnail && uuid != null && !TextUtils.isEmpty(uuid)) {
                ImageUtil.createThumbnailOnDiscreteThread(Utils.getAppContext(), uuid);
            }
        } else {
            // An id of -1 counts as failure.
            throw new SQLException("insertion failure for " + uri);
        }
        return ret;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, String selection, final String[] selectionArgs) {
        String sel;
        int ret;
        final boolean allow = isCalledByPDM(uri);
        boolean createThumbnail = false;
        boolean isNeedUpsync = false;

        // The UUID is read only for the thumbnail request. It is removed along with _id, so
        // neither key can change a row.
        String uuid = values.getAsString("UUID");
        values.remove("_id");
        values.remove("UUID"); // uuid is never updated

        int match = match(uri);
        if (!allow && match >= M_SYNC_ID && match <= M_SYNC_ALL) {
        	throw new IllegalArgumentException("_sync_state table is accessed by Memo app.");
        }
        // Ordinary callers mark data rows dirty unless they set isDirty themselves or pass
        // v_skipDirtySet. They stamp sync1 unless they pass v_skipSync1Set.
        if (!allow && match < M_SYNC_ID) {
            if(!values.containsKey("v_skipDirtySet")){
                if (!values.containsKey("isDirty")) values.put("isDirty", 1);
            } else{
                // v_skipDirtySet is a flag, not a column
                values.remove("v_skipDirtySet");
            }
            if(!values.containsKey("v_skipSync1Set")){
                values.put("sync1", Utils.getCorrectedTime());
            } else{
                // v_skipSync1Set is a flag, not a column
                values.remove("v_skipSync1Set");
            }
        }

        String parm = uri.getLastPathSegment();
        final String tblName = getTableName(match);
        try {
            switch (match) {
                case M_CTGR_ONE:
                case M_FILE_ONE:
                case M_SYNC_ONE:
                    // verify throws for a malformed UUID, and the catch below turns that into an
                    // SQLException.
                    UUIDHelper.verify(parm);
                    sel = ("UUID='" + parm + '\'') + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                    break;
                case M_MEMO_ONE: {
                    if (values.containsKey("content") ) {
                        String text = values.getAsString("content");
                        // strippedContent is recomputed whenever content is written, so search
                        // stays in step with the HTML.
                        values.put("strippedContent", HtmlUtil.stripHtmlToSingleLine(text).toString().trim());
                    }
                    createThumbnail = true;
                    UUIDHelper.verify(parm);

                    sel = ("UUID='" + parm + '\'') + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                }
                break;
                case M_MEMO_ID: {
                    if (values.containsKey("content")) {
                        values.put("strippedContent", HtmlUtil.stripHtmlToSingleLine(values.getAsString("content")).toString());
                    }
                    createThumbnail = true;
                    // parseLong only checks that the segment is numeric; a NumberFormatException
                    // becomes an SQLException.
                    Long.parseLong(parm);
                    sel = ("_id= " + parm + ' ') + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                }
                break;
                case M_CTGR_ID:
                case M_FILE_ID:
                case M_SYNC_ID: {
                    Long.parseLong(parm);
                    sel = ("_id= " + parm + ' ') + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                }
                break;
                case M_MEMO_ALL:
                    values.remove("content"); // dont allow blanket update of content !

                    sel = selection;
                    break;
                case -1:
                    throw new IllegalArgumentException("Invalid URI: " + uri);
                default:
                    sel = selection;
                    break;
            }
        }
        catch (Throwable t){
            Logger.e(TAG, "update()" + uri, t);
            throw new SQLException("error in preprocessing", t);
        }

        synchronized (mMemoDBHelper) {
            SQLiteDatabase db = mMemoDBHelper.getWritableDatabase();
            db.beginTransaction();

            try {
                if(allow) {
                    // When the PDM caller writes isDirty = 0 and the first matching row has
                    // isNeedUpsync = 1, the row is kept dirty and its flag is cleared instead. For
                    // category codes the row is also marked deleted. isNeedUpsync then sets
                    // syncToNetwork on the change notification.
                    if (values.containsKey("isDirty") && values.getAsInteger("isDirty") == 0) {
                        if (isNeedUpsync(db, tblName, sel, selectionArgs)) {
                            if ((match >= M_MEMO_ID) && (match <= M_MEMO_ALL)) {
                                values.put("isNeedUpsync", 0);
                                values.put("isDirty", 1);
                                isNeedUpsync = true;
                            } else if ((match >= M_CTGR_ID) && (match <= M_CTGR_ALL)) {
                                values.put("isNeedUpsync", 0);
                                values.put("isDirty", 1);
                                values.put("isDeleted", 1);
                                isNeedUpsync = true;
                            }
                        }
                    }
                }
                
                // Returns the number of rows changed.
                ret = (int)db.updateWithOnConflict(tblName, values, sel, selectionArgs,
                                    SQLiteDatabase.CONFLICT_ROLLBACK);
                db.setTransactionSuccessful();
            }
            catch (SQLException e) {
                Logger.e(TAG, "update()" + uri, e);
                throw e;
            }
            finally {
                db.endTransaction();
            }
        }

        ContentResolver resolver = getContext().getContentResolver();
        // For non-list URIs the table root, built from scheme, authority and first path segment,
        // is also notified; e.g. .../memo/5 also notifies .../memo.
        if(match != M_MEMO_ALL && match != M_FILE_ALL && match != M_CTGR_ALL) {
            String u2 = (new StringBuilder()).append(uri.getScheme()).append("://").append(uri.getAuthority()).append('/').append(uri.getPathSegments().get(0)).toString();
            resolver.notifyChange(Uri.parse(u2), null, false);
        }

        if (allow) {
            resolver.notifyChange(uri, null, isNeedUpsync);
        } else {
            resolver.notifyChange(uri, null, isSAregistered());
        }

        // update thumbnail
        if (createThumbnail && uuid != null && !TextUtils.isEmpty(uuid)) {
            // Uses the UUID from values, so a thumbnail is requested only when the caller supplied
            // one.
            ImageUtil.createThumbnailOnDiscreteThread(Utils.getAppContext(), uuid);
        }

        return ret;
    }


    /**
     * Returns the UUID of every row of tblName that matches the selection; delete() uses it to
     * know which private files to remove.
     */
    private List<String> getUUIDs(String tblName, String sel, String[] selArgs) throws SQLException {
        List<String> ls = new ArrayList<String>(30);
        Cursor c = null;
        String[] projection = { "UUID" };
        try {
            SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
            c = db.query(tblName, projection, sel, selArgs, null, null, null);
            while (c.moveToNext()) {
            	ls.add(c.getString(0/* UUID */));
            }
        }
        catch (SQLException sqle) {
            Logger.e(TAG, "buildFileListToBeDeleted()", sqle);
            throw sqle;
        }
        finally {
            if (c != null) c.close();
        }
        return ls;
    }

    /**
     * Removes every file row owned by the given memos, then their stored files, and returns the
     * number of rows deleted; an empty list returns 0 at once. It works on the caller's database,
     * inside delete()'s transaction.
     */
    static public int deleteFilesForMemoUUIDs(SQLiteDatabase db, List<String> MemoUUIDs) throws SQLException {
        int ret = 0;
        if(MemoUUIDs.size() == 0) return ret;
        List<String> uuids = new ArrayList<String>(30);
        // Builds an IN list of quoted UUIDs, e.g. [a, b] gives memoUUID IN ('a','b', and setCharAt
        // then turns the trailing comma into the closing parenthesis.
        StringBuffer sbo = new StringBuffer("memoUUID").append(" IN (");
        for (String u : MemoUUIDs) {
            sbo.append('\'').append(u).append('\'').append(',');
        }
        sbo.setCharAt(sbo.length()-1, ')');
        String sel = sbo.toString();
        Cursor c = null;
        try {
            // File UUIDs are read before the rows are deleted, because they can no longer be found
            // afterwards.
            c = db.query("file", PROJECTION_UUID, sel, null, null, null, null);
            while (c.moveToNext()) {
                uuids.add(c.getString(0/* UUID */));
            }
            ret = db.delete("file", sel, null);
            FileHelper.deletePrivateFiles(uuids);
        }
        catch (SQLException sqle) {
            Logger.e(TAG, "buildFileListToBeDeleted()", sqle);
            throw sqle;
        }
        finally {
            if (c != null) c.close();
        }
        return ret;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int ret;
        String parm = uri.getLastPathSegment();
        List<String> uuids = null;
        final boolean allow = isCalledByPDM(uri);
        final int match = match(uri);
        if (match == -1)
            throw new IllegalArgumentException("Unknown URI: " + uri);
        final String tblName = getTableName(match);
        // Fragment requests become updates, so update() applies its own dirty, sync1 and
        // notification handling.
        if (isUndoable(uri)) {
            ContentValues v = new ContentValues();
            v.put("isDeleted", 1);
            ret = update(uri, v, selection, selectionArgs);
        }
        else if (isUndo(uri)) {
            ContentValues v = new ContentValues();
            v.put("isDeleted", 0);
            ret = update(uri, v, selection, selectionArgs);
        }
        else if (isSAregistered() && !allow && match < M_SYNC_ID &&
        		(match < M_FILE_ID || match > M_FILE_ALL) && !isForce(uri)) {
            // Soft delete for a signed-in ordinary caller outside the file and sync-state tables,
            // without #force. The rows stay with isDeleted = 1 and a new sync1, while the private
            // files named by the matched UUIDs are removed at once.
            ContentValues v = new ContentValues();
            v.put("isDeleted", 1);
            v.put("sync1", Utils.getCorrectedTime());
            ret = update(uri, v, selection, selectionArgs);
            // The UUIDs are read after the update; the selection does not test isDeleted, so the
            // same rows still match.
            uuids = getUUIDs(tblName, getSelectionParams(uri, selection, parm, match), selectionArgs);
            FileHelper.deletePrivateFiles(uuids);
            /* update widget */
            Utils.sendUpdateAllWidgetBroadcastEvent(getContext());
        }
        else {
            String sel;
            try {
                // getSelectionParams throws for search and clipboard codes, and the catch below
                // turns that into an SQLException.
                sel = getSelectionParams(uri, selection, parm, match);

                // UUIDs are gathered before the delete, since the rows are gone afterwards.
                if (match < M_SYNC_ID) {
                    uuids = getUUIDs(tblName, sel, selectionArgs);
                }
            }
            catch (Throwable t) {
                Logger.e(TAG, "delete()" + uri, t);
                throw new SQLException("error in preprocessing", t);
            }

            synchronized (mMemoDBHelper) {
                SQLiteDatabase db = mMemoDBHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    ret = db.delete(tblName, sel, selectionArgs);
                    if (match < M_SYNC_ID) {
						// Private files named by the deleted UUIDs are removed for memo and file
						// rows, but not for category rows.
						if (!"category".equals(tblName)) {
                        FileHelper.deletePrivateFiles(uuids);
						}
                        // Deleting memos also deletes their file rows and stored files, within
                        // this same transaction.
                        if ("memo".equals(tblName)) {
                            deleteFilesForMemoUUIDs(db, uuids);
                        }
                    }

                    db.setTransactionSuccessful();
                }
                catch (SQLException e) {
                    Logger.e(TAG, "delete()" + uri, e);
                    throw e;
                }
                finally {
                    db.endTransaction();
                }
            }
        
            ContentResolver resolver = getContext().getContentResolver();
            // Same table-root notification as in update(), here also skipped for M_SYNC_ALL.
            if(match != M_MEMO_ALL && match != M_FILE_ALL && match != M_CTGR_ALL && match != M_SYNC_ALL) {
                String u2 = (new StringBuilder()).append(uri.getScheme()).append("://").append(uri.getAuthority()).append('/').append(uri.getPathSegments().get(0)).toString();
                resolver.notifyChange(Uri.parse(u2), null, false);
            }

            // Deletes by the PDM caller never ask for a network sync.
            if (allow) {
                resolver.notifyChange(uri, null, false);
            } else {
                resolver.notifyChange(uri, null, isSAregistered());
            }

            /* update widget */
            Utils.sendUpdateAllWidgetBroadcastEvent(getContext());
        }
        return ret;
    }

	/**
     * Builds the selection for the given uri match.
     * @param uri
     * @param selection
     * @param parm
     * @param match
     * @return
     */
    static public String getSelectionParams(Uri uri, String selection, String parm, int match) {
        // Uses the same selection format as update(). UUID codes give UUID='<uuid>', _id codes
        // give _id= <n>, and a caller selection is ANDed in parentheses; e.g. memo/5 with
        // isDirty=1 gives _id= 5  AND (isDirty=1). List codes pass the selection through, and all
        // other codes throw.
        String sel;
        switch (match) {
            case M_CTGR_ONE:
            case M_FILE_ONE:
            case M_MEMO_ONE:
            case M_SYNC_ONE:
            	sel = ("UUID='" + parm + '\'') + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
            	break;
            case M_CTGR_ID:
            case M_MEMO_ID:
            case M_FILE_ID:
            case M_SYNC_ID:
            	// Throws NumberFormatException for a non-numeric segment.
            	Long.parseLong(parm);
            	sel = ("_id= " + parm + ' ') + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
            	break;
            case M_MEMO_ALL:
            case M_FILE_ALL:
            case M_CTGR_ALL:
            case M_SYNC_ALL:
            	sel = selection;
            	break;
            default:
            	throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        return sel;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A null mode opens for reading.
        if (mode == null)
            mode = "r";
        int imode = 0;
        String uuid = null;
        String sel = null;
        int match = match(uri);
        String parm = uri.getLastPathSegment();
        String tblName = null;
        try {
            // Only memo and file rows have files here. UUID URIs name the file directly; _id URIs
            // are resolved to a UUID by a lookup below.
            switch (match) {
                case M_MEMO_ONE:
                case M_FILE_ONE:
                    UUIDHelper.verify(parm);
                    uuid = parm;
                    break;
                case M_MEMO_ID:
                case M_FILE_ID:
                    Long.parseLong(parm);
                    sel = ("_id=" + parm + ' ');
                    break;
                default:
                    // FileNotFoundException is not a RuntimeException, so it passes the catch
                    // below unchanged, while verify and parse failures become
                    // IllegalArgumentException.
                    throw new FileNotFoundException("Invalid URI: " + uri);
            }
        }
        catch (RuntimeException t) {
            Logger.e(TAG, "update()" + uri, t);
            throw new IllegalArgumentException("error in preprocessing", t);
        }

        // The lookup takes the first row's UUID and ignores isDeleted; when no row matches, uuid
        // stays null and FileNotFoundException follows.
        if (uuid == null && sel != null) {
            tblName = getTableName(match);
            Cursor c = null;
            SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
            try {
                String[] projection = { "UUID" };
                c = db.query(tblName, projection, sel, null, null, null, null);
                if (c.moveToFirst()) {
                    uuid = c.getString(0/* UUID */);
                }
            }
            catch (SQLException e) {
                Logger.e(TAG, "openFile()" + uri, e);
                throw e;
            }
            finally {
                if (c != null) c.close();
            }
        }
        if (uuid == null) {
            throw new FileNotFoundException(uri.toString());
        }
        File f = FileHelper.getPrivateFile(uuid);
        
        // ParcelFileDescriptor.open is called without MODE_CREATE, so for write modes a missing
        // file is created here first, parent directories included.
        if (mode.contains("w")) {
            imode |= ParcelFileDescriptor.MODE_WRITE_ONLY;
            // Mode w alone, or any mode containing t, truncates the file; wa appends and rw keeps
            // the content.
            if ("w".equals(mode) || mode.contains("t")) imode |= ParcelFileDescriptor.MODE_TRUNCATE;
            if (!f.exists()) {
                try {
                    f.getParentFile().mkdirs();
                    f.createNewFile();
                }
                catch (IOException e) {
                    Logger.e(TAG, "openFile()" + uri, e);
                    throw new FileNotFoundException("can't create file for " + uri);
                }
            }
        }
        // rw sets both the write-only and the read-only bits, which together equal
        // MODE_READ_WRITE.
        if (mode.contains("r")) imode |= ParcelFileDescriptor.MODE_READ_ONLY;
        if (mode.contains("+")) imode |= ParcelFileDescriptor.MODE_APPEND;
        return ParcelFileDescriptor.open(f, imode);
    }

}
