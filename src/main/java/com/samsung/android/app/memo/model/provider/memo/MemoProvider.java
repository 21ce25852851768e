/*
 * Serves memos, their attached files, categories and a sync-state table from one SQLite database,
 * along with search suggestions and file descriptors for the private files stored under each row's
 * UUID. Every entry point first turns the URI into a match code with match(); that code picks the
 * table and, for item URIs, the _id or UUID selection. Callers recognised by isCalledByPDM see and
 * write rows as they are. Other callers have deleted rows filtered out and dirty flags and
 * timestamps set for them, and their changes notify with a sync request when signed in. Writes run
 * in a transaction while synchronized on mMemoDBHelper, and private files are copied or deleted in
 * step with the rows.
 */
package com.samsung.android.app.memo.model.provider.memo;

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

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.FileHelper;
import com.samsung.android.app.memo.control.core.sync.HtmlUtil;
import com.samsung.android.app.memo.control.core.sync.ImageUtil;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.core.sync.UUIDHelper;
import com.samsung.android.app.memo.model.migration.SharedPref;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MemoProvider extends ContentProvider {

    /**
     * Key a caller may put in memo insert values; insert removes it before writing, so it never
     * reaches the table, and its presence turns off thumbnail creation for that insert.
     */
    public static final String IS_DRAFT = "is_draft";
    /**
     * Match codes returned by match(). Their numeric order is relied on: insert, update and delete
     * test ranges such as match < M_SYNC_ID (every memo, file, category, search and clipboard
     * code) and M_MEMO_ID..M_MEMO_ALL, so renumbering changes which rules apply.
     */
    private static final int M_SEARCH = 0;

    private static final String TAG = "MemoProvider";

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

    /**
     * The three sync-state codes are the highest values, so "match >= M_SYNC_ID" singles out the
     * _sync_state table, which insert and update refuse to non-PDM callers.
     */
    private static final int M_SYNC_ID = 13;

    private static final int M_SYNC_ONE = 14;

    private static final int M_SYNC_ALL = 15;

    /**
     * Single-column projection read by getMimeType.
     */
    private static final String[] PROJECTION_MIME = new String[] {
        "mime_type"
    };
    /**
     * Single-column projection read by deleteFilesForMemoUUIDs to collect file UUIDs before their
     * rows are deleted.
     */
    private static final String[] PROJECTION_UUID = new String[] {
        "UUID"
    };

    /**
     * Set by query for clipboard URIs just before calling search, and cleared in the finally
     * blocks of search and searchRegex; while true, search uses the token as the LIKE pattern with
     * no surrounding % wildcards.
     */
    private static boolean isFromClipBoard = false;

    /**
     * Package whose uid isCalledByPDM looks up; a binder caller running under that uid counts as
     * PDM.
     */
    private static final String PDM_PKG_NAME = "com.samsung.ssss";

    /**
     * Filled once in the static block; any URI it cannot match gets a second chance in match(),
     * which recognises UUID paths.
     */
    private static final UriMatcher
            sUriMatcher =
            new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Query parameter that marks a call as PDM, honoured only while the PDM package cannot be
     * found and the caller runs in this process; its value must equal PDM_QUERY_PARAM_VALUE.
     */
    public static final String PDM_QUERY_PARAM_NAME = "caller_is_syncadapter";

    /**
     * Created in onCreate; insert, update and delete synchronize on this object around their write
     * transactions, so writes from this provider do not interleave.
     */
    private SQLiteOpenHelper mMemoDBHelper;

    private static final String PDM_QUERY_PARAM_VALUE = "true";

    /**
     * Uid of the PDM package, or -1 while it has not been found.
     */
    private int mPDMUid;


    static {
        // URI matching
        sUriMatcher.addURI("com.samsung.android.memo", "category/#",
                M_CTGR_ID);
        sUriMatcher.addURI("com.samsung.android.memo", "category",
                M_CTGR_ALL);
        sUriMatcher.addURI("com.samsung.android.memo", "memo/#",
                M_MEMO_ID);
        sUriMatcher.addURI("com.samsung.android.memo", "memo",
                M_MEMO_ALL);
        // A bare numeric path, e.g. ".../42", is matched as memo _id 42, the same as "memo/42".
        sUriMatcher.addURI("com.samsung.android.memo", "#",
                M_MEMO_ID);
        sUriMatcher.addURI("com.samsung.android.memo", "file/#",
                M_FILE_ID);
        sUriMatcher.addURI("com.samsung.android.memo", "file",
                M_FILE_ALL);
        sUriMatcher.addURI("com.samsung.android.memo", "search/*",
                M_SEARCH);
        sUriMatcher.addURI("com.samsung.android.memo", "search_suggest_query",
                M_GOOGLE_SEARCH);
        sUriMatcher.addURI("com.samsung.android.memo", "search_suggest_regex_query",
                M_REGEX_SEARCH);
        // Clipboard URIs are the contract's clipboard path plus one final segment that query uses
        // as the search token.
        sUriMatcher.addURI("com.samsung.android.memo", MemoContract.BASE_URI_CLIPBOARD.getPath() + "/*",
                M_CLIPBOARD);
        sUriMatcher.addURI("com.samsung.android.memo", "_sync_state" + "/#",
                M_SYNC_ID);
        sUriMatcher.addURI("com.samsung.android.memo", "_sync_state",
                M_SYNC_ALL);
    }

    /**
     * Resolves a URI to a match code. UriMatcher handles numeric ids and fixed paths; when it
     * fails, a path of one or two segments whose last segment passes UUIDHelper.verify is mapped
     * by its first segment. E.g. "memo/<uuid>" and a lone "<uuid>" give M_MEMO_ONE, "file/<uuid>"
     * gives M_FILE_ONE. Anything else returns UriMatcher.NO_MATCH.
     */
    private static int match(Uri uri){
        int match = sUriMatcher.match(uri);

        if (match == UriMatcher.NO_MATCH) {
            List<String> segments = uri.getPathSegments();
            int size = segments.size();
            // For one segment, tbl and uuid are the same string, so the single segment is both
            // checked as a UUID and treated as a memo UUID.
            if (size == 1 || size == 2) {
                final String tbl = segments.get(0);
                final String uuid = segments.get(size - 1);
                try {
                    UUIDHelper.verify(uuid);
                    if (size == 1 || "memo".equals(tbl)) {
                        return M_MEMO_ONE;
                    } else if ("file".equals(tbl)) {
                        return M_FILE_ONE;
                    } else if ("category".equals(tbl)) {
                        return M_CTGR_ONE;
                    } else if ("_sync_state".equals(tbl)) {
                        return M_SYNC_ONE;
                    }
                } catch (IllegalArgumentException e) {
                    // not valid UUID
                }
            }
            // Reached when the last segment is not a UUID, when a two-segment path names none of
            // the four tables, or for any other segment count.
            match = UriMatcher.NO_MATCH;
        }

        return match;
    }


    /**
     * {@inheritDoc}
     * <p/>
     * Implementation simply creates the underlying {@link SQLiteOpenHelper}.
     *
     * @see ContentProvider#onCreate ContentProvider.onCreate
     */
    @Override
    public boolean onCreate() {
        Logger.d(TAG, "onCreate()");
        // SQLiteOpenHelper opens the database only on the first getReadableDatabase or
        // getWritableDatabase call, so onCreate stays cheap.
        mMemoDBHelper = new MemoDBHelper(getContext());
        // -1 makes the first isCalledByPDM call look up the PDM package's uid.
        mPDMUid = -1;
        return true;
    }


    /**
     * Maps a match code to its table: search and clipboard codes read "memo". NO_MATCH and the two
     * suggestion codes have no table and throw IllegalArgumentException, which is why query
     * handles the suggestion codes before calling this.
     */
    private String getTableName(int match) {
        final String tbl;
        switch(match) {
            case M_MEMO_ID:
            case M_MEMO_ALL:
            case M_MEMO_ONE:
            case M_SEARCH:
            case M_CLIPBOARD:
                tbl = "memo";
                break;
            case M_CTGR_ID:
            case M_CTGR_ONE:
            case M_CTGR_ALL:
                tbl = "category";
                break;
            case M_FILE_ID:
            case M_FILE_ALL:
            case M_FILE_ONE:
                tbl = "file";
                break;
            case M_SYNC_ID:
            case M_SYNC_ONE:
            case M_SYNC_ALL:
                tbl = "_sync_state";
                break;
            default:
                throw new IllegalArgumentException("Unknown match: "+match);
        }
        Logger.d(TAG, "getTblName() "+match+"="+tbl);
        return tbl;
    }

    /**
     * Decides whether the current binder call comes from PDM. When the PDM package is installed,
     * only its uid qualifies. When it is not, a call from this same process qualifies by adding
     * "caller_is_syncadapter=true" to the URI; calls from other processes never qualify by that
     * route.
     */
    private boolean isCalledByPDM(Uri uri) {
        boolean isCalledByPDM = false;
        // A failed lookup leaves mPDMUid at -1, so the package lookup is repeated on every call
        // until the package appears.
        if (mPDMUid == -1) {
            synchronized (this) {
                try {
                    ApplicationInfo info = getContext().getPackageManager()
                            .getApplicationInfo(PDM_PKG_NAME, 0);
                    mPDMUid = info.uid;
                } catch (PackageManager.NameNotFoundException e) {
                }

            }

        }

        if (mPDMUid != -1) {
            int callerUid = Binder.getCallingUid();
            if (callerUid == mPDMUid) {
                isCalledByPDM = true;
            }
        } else if (uri != null && Binder.getCallingUid() == android.os.Process.myUid()){
            final String param = uri.getQueryParameter(PDM_QUERY_PARAM_NAME);
            isCalledByPDM = PDM_QUERY_PARAM_VALUE.equals(param);
        }

        return isCalledByPDM;
    }

    /**
     * Samsung account sign in is completed or not
     *
     * @return whether samsung account is signed or not
     */
    private boolean isSAregistered() {
        return SharedPref.isSignInCompleted(getContext());
    }


    /**
     * True for a URI fragment of "undoable", e.g. ".../memo/5#undoable", which makes delete mark
     * rows deleted instead of removing them.
     */
    private boolean isUndoable(Uri uri) {
        return "undoable".equals(Uri.decode(uri.getEncodedFragment()));
    }


    /**
     * True for a fragment of "undo", which makes delete clear the deleted mark.
     */
    private boolean isUndo(Uri uri) {
        return "undo".equals(Uri.decode(uri.getEncodedFragment()));
    }


    /**
     * True for a fragment of "force", which lets query return deleted rows and makes delete remove
     * rows physically even when signed in.
     */
    private boolean isForce(Uri uri) {
        return "force".equals(Uri.decode(uri.getEncodedFragment()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType(Uri uri) {
        // Stays null for codes without a case below: the two suggestion codes, every sync-state
        // code and NO_MATCH.
        String type = null;
        final int match = match(uri);
        switch(match) {
            case M_SEARCH:
            case M_MEMO_ALL:
            case M_CLIPBOARD:
                type = "vnd.android.cursor.dir/vnd.samsung.memo";
                break;
            case M_MEMO_ONE:
            case M_MEMO_ID:
                type = "vnd.android.cursor.item/vnd.samsung.memo";
                break;
            case M_FILE_ALL:
                type = "vnd.android.cursor.dir/vnd.samsung.memo.file";
                break;
            case M_FILE_ID:
            case M_FILE_ONE:
                // A single file's type is read from its row's mime_type column instead of a fixed
                // string.
                type = getMimeType(uri, match);
                break;
            case M_CTGR_ID:
            case M_CTGR_ONE:
                type = "vnd.android.cursor.item/vnd.samsung.memo.category";
                break;
            case M_CTGR_ALL:
                type="vnd.android.cursor.dir/vnd.samsung.memo.category";
                break;
        }
        Logger.d(TAG, "getType() "+uri+"="+type);
        return type;
    }

    /**
     * Looks up the stored mime_type for one file row, by UUID for M_FILE_ONE or by _id otherwise,
     * using the URI's last segment as the bound argument. The generic file item type is returned
     * when no row matches or the query throws SQLException.
     */
    private String getMimeType(Uri uri, int match) {
        String mimeType = "vnd.android.cursor.item/vnd.samsung.memo.file";
        final String selection;
        if (match == M_FILE_ONE) {
            selection = "UUID" +" IS ?";
        } else {
            selection = "_id"+" IS ?";
        }
        Cursor query = null;
        try {
            final SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
            query = db.query("file", PROJECTION_MIME,
                    selection,
                    new String[] {
                        uri.getLastPathSegment()
                    }, null, null, null);
            // Only the first row is read.
            if (null != query && query.moveToNext()) {
                mimeType = query.getString(0);
            }
        } catch (SQLException e) {
            Logger.e(TAG, "", e);
        } finally {
            if (null != query) {
                query.close();
            }
        }
        return mimeType;
    }

    /**
     * Builds the search suggestion cursor for the given query.
     */
    private Cursor getSuggestions(String tokens) {
        // append "/" for icon processing
        final String imgString = ("'" + MemoContract.AUTHORITY_URI + "/'||");
        // The icon columns are built in SQL by concatenating the authority URI, a slash and the
        // row UUID, giving a one-segment UUID URI per row. match() maps such a URI to M_MEMO_ONE,
        // so openFile serves the memo's private file as the icon.
        final String[] projection =
                new String[] {
                        "_id",
                        "title AS suggest_text_1",
                        "strippedContent AS suggest_text_2_url",
                        imgString + "UUID AS suggest_icon_1",
                        imgString + "UUID AS suggest_icon_2",
                        "_id AS suggest_intent_data_id"
                };
        // An empty selection_args and isNotification false mean no time window and no LIMIT.
        return search(tokens, projection, "", false, null);
    }

    /**
     * Builds suggestion rows for the regex search URI. Optional "stime" and "etime" query
     * parameters add a lastModifiedAt window and "limit" caps the row count. A real token goes
     * through MemoQueryParser and then searchRegex; a missing token or the "[]" placeholder
     * searches with an empty token, which matches every non-deleted memo.
     */
    private Cursor getRegexSuggestion(Uri uri, String[] token){
        MemoQueryParser queryParser;
        String[] parsedToken = null;
        String sToken = null;
        String selection_args = "";
        final String stime;
        final String etime;
        final String limit;
        boolean isNotification = false;
        stime = uri.getQueryParameter("stime");
        etime = uri.getQueryParameter("etime");
        limit = uri.getQueryParameter("limit");

        // Both bounds are needed for the window; each is trimmed and must parse as a long or
        // NumberFormatException is thrown. E.g. stime=1000 and etime=2000 give "lastModifiedAt >=
        // 1000 AND lastModifiedAt <= 2000".
        if(stime != null && etime != null){
            isNotification = true;
            selection_args = "lastModifiedAt"
                    + " >= " + Long.parseLong(stime.trim())
                    + " AND " + "lastModifiedAt"
                    + " <= " + Long.parseLong(etime.trim());
        }

        // Only the first selection argument is used, trimmed and lower-cased before parsing.
        if (token!=null && !token[0].equals("[]")) {
            queryParser = new MemoQueryParser();
            parsedToken = queryParser.regexParser(token[0].trim().toLowerCase());
            // sToken is used only when parsedToken is null, so in this branch searchRegex receives
            // the whole parsed array instead.
            sToken = parsedToken[0];
        } else {
            sToken = "";
        }
        // append "/" for icon processing
        final String showDrawingmemo = "1";
        final String imgString = ("'" + MemoContract.AUTHORITY_URI + "/'||");
        final String uriString = ("'" + MemoContract.BASE_URI_MEMO + "/'||");
        // suggest_icon_1 is NULL for rows whose _data is empty, and otherwise is the one-segment
        // UUID URI. suggest_uri concatenates the memo base URI, a slash and the row _id, which
        // match() resolves as M_MEMO_ID.
        final String[] projection =
                new String[] {
                        "_id",
                        "title AS suggest_text_1",
                        "strippedContent AS suggest_text_2",
                        "CASE WHEN _data='' THEN NULL ELSE "+imgString+"UUID" + " END AS suggest_icon_1",
                        "lastModifiedAt AS suggest_text_3",
                        "_id AS suggest_intent_data_id",
                        "CASE WHEN vrfileUUID='' THEN NULL ELSE " + showDrawingmemo + " END" + " AS suggest_extra_flags",
                        uriString + "_id AS suggest_uri",
                        "'text/plain' AS suggest_mime_type"
                };
        // A non-null parsedToken always goes to searchRegex, so search runs here only with the
        // empty token.
        return
                (parsedToken == null) ?
                        (search(sToken, projection, selection_args, isNotification, limit)) :
                        (searchRegex(parsedToken, projection, selection_args, isNotification, limit));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor c;
        // Dispatches on the match code: the two suggestion codes build their own SQL, and every
        // other code becomes a plain table query with the URI's id or UUID bound into the
        // selection.
        final int match = match(uri);
        // Requires selectionArgs to be non-null, with the search text at index 0.
        if (M_GOOGLE_SEARCH == match) {
            final String token = Uri.decode(selectionArgs[0]);
            c = getSuggestions(token);
        } else if (M_REGEX_SEARCH == match) {
            // A call with neither a selection nor arguments is given the "[]" placeholder, which
            // getRegexSuggestion treats as no token.
            if (selection == null && selectionArgs == null) {
                String[] tmp = {"[]"};
                c = getRegexSuggestion(uri, tmp);
            } else {
                c = getRegexSuggestion(uri, selectionArgs);
            }
        } else {
            // Throws for NO_MATCH before the try block, so an unknown URI fails with
            // IllegalArgumentException here.
            final String tblName = getTableName(match);
            String sel;
            try {
                switch (match) {
                    case UriMatcher.NO_MATCH:
                        throw new IllegalArgumentException("Unknown URI: " + uri);
                    case M_SEARCH:
                    case M_CLIPBOARD:
                        // The token is the decoded last path segment; every occurrence of the LIKE
                        // escape character is followed by a percent sign before the token goes to
                        // search.
                        final String token = Uri.decode(uri.getLastPathSegment()).replace("\ufffd",
                                "\ufffd%");
                        // The flag is set and consumed within this one synchronized call. The
                        // caller's selection and sortOrder are not used for these codes, and the
                        // result is returned directly without the isDeleted filter added below.
                        synchronized (this) {
                            isFromClipBoard = (M_CLIPBOARD == match);
                            return search(token,projection, "", false, null);
                        }
                    case M_MEMO_ID:
                    case M_FILE_ID:
                    case M_CTGR_ID:
                    case M_SYNC_ID:
                        // Binds the numeric id and keeps any caller selection, e.g. "memo/5" with
                        // selection "title IS NOT NULL" gives "_id=5 AND (title IS NOT NULL)".
                        selection = "_id=" + uri.getLastPathSegment()
                                + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
                        break;
                    case M_MEMO_ONE:
                    case M_FILE_ONE:
                    case M_CTGR_ONE:
                    case M_SYNC_ONE:
                        // Binds the UUID from the path in quotes, ANDed with any caller selection
                        // in the same way as the _id case.
                        selection = "UUID IS '" + uri.getLastPathSegment() + '\''
                                + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
                        break;
                    default:
                        break;
                }
                // Ordinary callers never see soft-deleted rows; PDM callers and "#force" URIs get
                // the selection exactly as built.
                if (!isCalledByPDM(uri) && !isForce(uri)) {
                    // unless called by PDM or forced, ignore deleted records
                    sel = "isDeleted"+" IS 0"+(TextUtils.isEmpty(selection)?"":" AND ("+selection+")");
                } else {
                    sel = selection;
                }
            } catch (Throwable t) {
                Logger.e(TAG, "query()" + uri, t);
                // Any failure while building the selection, including the unknown-URI exception,
                // reaches the caller as SQLException with the cause attached.
                throw new SQLException("error in preprocessing", t);
            }

            final SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
            try {
                c = db.query(tblName, projection, sel, selectionArgs, null, null, sortOrder);
                // The cursor is registered on the request URI, so notifyChange on that URI or a
                // parent URI with descendants refreshes it.
                c.setNotificationUri(getContext().getContentResolver(), uri);
            } catch (SQLException sqle) {
                Logger.e(TAG, "query()" + uri, sqle);
                throw sqle;
            }
        }
        return c;
    }


    /**
     * Performs a SQLite search.
     *
     * @param token String containing the search token.
     * @return The search results Cursor.
     * @throws SQLException Any SQL error is logged and rethrown.
     */
    private synchronized Cursor search(final String token, String[] projection, String selection_args,
            boolean isNotification, String limit) throws SQLException {
        // Builds the SELECT text by hand: each projection column is followed by a comma, and that
        // trailing comma is later removed with deleteCharAt before " FROM" is appended.
        final StringBuilder sbSQL = new StringBuilder(512);
        final String _token;
        final int mlimit;

        sbSQL.append("SELECT ");
        if (projection != null) {
            for (String field : projection) {
                sbSQL.append(field).append(',');
            }
        } else {
            // With no projection, the space after "*" is the character deleteCharAt removes,
            // giving "SELECT * FROM".
            sbSQL.append("* ");
        }
        // Four variants of one statement: the notification variants add the lastModifiedAt window
        // from selection_args, and a non-null limit adds a LIMIT clause. All of them exclude
        // deleted rows and sort by lastModifiedAt descending.
        if (isNotification) {
            // Wildcards on both sides make this a substring match, e.g. token "milk" becomes
            // "%milk%".
            _token = "%" + token + "%";
            if (limit != null) {
                // limit must parse as an int, otherwise NumberFormatException is thrown before any
                // query runs.
                mlimit = Integer.parseInt(limit);
                // For projection {"_id","title"} this yields "SELECT _id,title FROM memo WHERE
                // (isDeleted IS 0) AND (<window>) AND (title LIKE ? ESCAPE ... OR strippedContent
                // LIKE ? ESCAPE ... ) ORDER BY lastModifiedAt DESC  LIMIT n;".
                sbSQL.deleteCharAt(sbSQL.length() - 1).
                        append(" FROM ").append("memo").append(" WHERE (").
                        append("isDeleted").append(" IS ").append(0).append(")").
                        append(" AND (").append(selection_args).append(")").
                        append(" AND (").append("title").append(" LIKE ? ESCAPE '\ufffd' OR ").
                        append("strippedContent").append(" LIKE ? ESCAPE '\ufffd' )").
                        append(" ORDER BY ").
                        append("lastModifiedAt").append(" DESC ").
                        append(" LIMIT ").append(mlimit).append(";");
            } else {
            sbSQL.deleteCharAt(sbSQL.length() - 1).
                    append(" FROM ").append("memo").append(" WHERE (").
                    append("isDeleted").append(" IS ").append(0).append(")").
                    append(" AND (").append(selection_args).append(")").
                    append(" AND (").append("title").append(" LIKE ? ESCAPE '\ufffd' OR ").
                    append("strippedContent").append(" LIKE ? ESCAPE '\ufffd' )").
                    append(" ORDER BY ").
                    append("lastModifiedAt").append(" DESC;");
            }
        } else {
            /* Clipboard tokens are matched without surrounding wildcards */
            if (isFromClipBoard) {
                // Clipboard tokens are used as given, so only title or stripped content matching
                // the whole pattern is returned.
                _token = token;
            } else {
                _token = "%" + token + "%";
            }
            if (limit != null) {
                // Same parsing rule for limit as in the notification branch.
                mlimit = Integer.parseInt(limit);
                sbSQL.deleteCharAt(sbSQL.length() - 1).
                        append(" FROM ").append("memo").append(" WHERE (").
                        append("isDeleted").append(" IS ").append(0).append(")").
                        append(" AND (").append("title").append(" LIKE ? ESCAPE '\ufffd' OR ").
                        append("strippedContent").append(" LIKE ? ESCAPE '\ufffd' )").
                        append(" ORDER BY ").
                        append("lastModifiedAt").append(" DESC ").
                        append(" LIMIT ").append(mlimit).append(";");
            } else {
            sbSQL.deleteCharAt(sbSQL.length() - 1).
                    append(" FROM ").append("memo").append(" WHERE (").
                    append("isDeleted").append(" IS ").append(0).append(")").
                    append(" AND (").append("title").append(" LIKE ? ESCAPE '\ufffd' OR ").
                    append("strippedContent").append(" LIKE ? ESCAPE '\ufffd' )").
                    append(" ORDER BY ").
                    append("lastModifiedAt").append(" DESC;");
            }
        }
        final String query = sbSQL.toString();
        Cursor c = null;
        final SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
        try {
            // The same pattern is bound to both placeholders, so a memo matches when either its
            // title or its stripped content matches.
            c = db.rawQuery(query, new String[] {
                    _token, _token
            });
            // Registered on the memo base URI rather than the request URI, so any memo change
            // notification refreshes search results.
            c.setNotificationUri(getContext().getContentResolver(), MemoContract.BASE_URI_MEMO);
        } catch (SQLException e) {
            Logger.e(TAG, "search()" + token, e);
            throw e;
        } finally {
            // Cleared even when the query throws, so a failed clipboard search cannot leave exact
            // matching switched on for the next call.
            isFromClipBoard = false;
        }
        return c;
    }


    /**
     * Builds an AND chain of match groups from the parsed token array. Each group accepts a memo
     * whose stripped content or title contains the term, or whose category's _display_name
     * contains it. Only even indexes and the last element become terms; the odd-index entries in
     * between do not add groups.
     */
    private synchronized Cursor searchRegex(String[] token, String[] projection, String selection_args,
            boolean isNotification, String limit) throws SQLException {
        final StringBuilder sbSQL = new StringBuilder(1024);
        final StringBuilder sbCON = new StringBuilder(1024);
        final List<String> likeArgs = new ArrayList<String>();
        final int mlimit;

        sbSQL.append("SELECT ");
        if (projection != null) {
            for (String field : projection) {
                sbSQL.append(field).append(',');
            }
        } else {
            sbSQL.append("* ");
        }

        // A null array returns null without querying; the projection text built above is then
        // discarded.
        if (token == null) {
            return null;
        }

        // Trace for a three-element array: idx 0 passes (0 < 2) and adds a group for token[0]; idx
        // 2 fails, and the last group below uses token[2]. For one element the loop is skipped and
        // only the last group is built.
        for (int idx = 0; idx < token.length - 1; idx += 2) {
            sbCON.append(" ( ").
                    append("strippedContent").append(" LIKE ?").append(
                    "  OR ").
                    append("title").append(" LIKE ?").append(
                    " OR  ").
                    append("categoryUUID").append(" IN ").append(" ( ").
                    append(" SELECT ").append("UUID").append(" FROM ").append("category").append(
                    " WHERE ").append("_display_name").append(" LIKE ?").append(" ) ").
                    append(")  AND ");
            // Each group has three placeholders, so the same pattern is added three times, in
            // placeholder order.
            final String pattern = "%" + token[idx] + "%";
            likeArgs.add(pattern);
            likeArgs.add(pattern);
            likeArgs.add(pattern);
        }

        // The last group closes both its own parenthesis and the "AND (" opened before sbCON is
        // appended.
        sbCON.append(" ( ").
                append("strippedContent").append(" LIKE ?").append(" OR ").
                append("title").append(" LIKE ?").append(
                " OR  ").
                append("categoryUUID").append(" IN ").append(" ( ").
                append(" SELECT ").append("UUID").append(" FROM ").append("category").append(
                " WHERE ").append("_display_name").append(" LIKE ?").append(" ) ").
                append(" ) ) ");
        // For a one-element array this is the only term; the loop never ran.
        final String lastPattern = "%" + token[token.length - 1] + "%";
        likeArgs.add(lastPattern);
        likeArgs.add(lastPattern);
        likeArgs.add(lastPattern);

        Cursor c = null;
        // As in search, the notification variants insert the lastModifiedAt window and a non-null
        // limit adds LIMIT; every variant excludes deleted rows and sorts newest first.
        if (isNotification) {
            if (limit != null) {
                // limit must parse as an int, otherwise NumberFormatException is thrown.
                mlimit = Integer.parseInt(limit);
                sbSQL.deleteCharAt(sbSQL.length() - 1).
                        append(" FROM ").append("memo").append(" WHERE (").
                        append("isDeleted").append(" IS ").append(0).append(")").
                        append(" AND (").append(selection_args).append(")").
                        append(" AND (").append(sbCON).
                        append(" ORDER BY ").
                        append("lastModifiedAt").append(" DESC ").
                        append(" LIMIT ").append(mlimit).append(";");
            } else {
                sbSQL.deleteCharAt(sbSQL.length() - 1).
                       append(" FROM ").append("memo").append(" WHERE (").
                       append("isDeleted").append(" IS ").append(0).append(")").
                       append(" AND (").append(selection_args).append(")").
                       append(" AND (").append(sbCON).
                       append(" ORDER BY ").
                       append("lastModifiedAt").append(" DESC;");
            }
        } else {
            if (limit != null) {
                mlimit = Integer.parseInt(limit);
                sbSQL.deleteCharAt(sbSQL.length() - 1).
                        append(" FROM ").append("memo").append(" WHERE (").
                        append("isDeleted").append(" IS ").append(0).append(")").
                        append(" AND (").append(sbCON).
                        append(" ORDER BY ").
                        append("lastModifiedAt").append(" DESC ").
                        append(" LIMIT ").append(mlimit).append(";");
            } else {
                sbSQL.deleteCharAt(sbSQL.length() - 1).
                        append(" FROM ").append("memo").append(" WHERE (").
                        append("isDeleted").append(" IS ").append(0).append(")").
                        append(" AND (").append(sbCON).
                        append(" ORDER BY ").
                        append("lastModifiedAt").append(" DESC;");
            }
        }
        final String query = sbSQL.toString();
        final SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
        try {
                // likeArgs holds three patterns per group, matching the placeholder count, e.g.
                // nine arguments for three groups.
                c = db.rawQuery(query, likeArgs.toArray(new String[likeArgs.size()]));
                c.setNotificationUri(getContext().getContentResolver(),
                        MemoContract.BASE_URI_MEMO);
        } catch (SQLException e) {
                Logger.e(TAG, "SQLException in searchRegex(). ", e);
                throw e;
        } finally {
                // Also cleared here, so a regex search also leaves the clipboard flag off.
                isFromClipBoard = false;
        }

        return c;
    }

    /**
     * True when at least one row in tableName has this UUID, whether or not it is marked deleted;
     * only the row count is checked.
     */
    private boolean isUUIDExist(SQLiteDatabase db, String tableName, String uuid) {
        boolean res = false;
        String[] projection =
                {
                        "UUID", "isDeleted", "sync1"
                };
        String selection = "UUID" + " = ?";
        String[] selectionArgs = {
            uuid
        };
        final Cursor c = db.query(tableName, projection, selection, selectionArgs, null, null,
                null);
        if (c != null) {
            if (c.getCount() > 0) {
                res = true;
            }
            c.close();
        }
        return res;
    }


    /**
     * Reports whether the first row matching the selection has isNeedUpsync set to 1; an empty
     * result gives false.
     */
    private boolean isNeedUpsync(SQLiteDatabase db, String tableName, String selection,
            String[] selectionArgs) {
        boolean res = false;
        final Cursor c = db.query(tableName, new String[] {
            "isNeedUpsync"
        }, selection, selectionArgs, null, null, null);
        if (c != null) {
            if (c.getCount() > 0 && c.moveToFirst()
                    && c.getInt(c.getColumnIndex("isNeedUpsync")) == 1) {
                res = true;
            }
            c.close();
        }
        return res;
    }


    /**
     * Collects the UUIDs of file rows attached to a memo, skipping rows whose mime_type is null or
     * "audio/mp4"; updateEntries copies the voice recording separately through the vrfileuuid
     * value.
     */
    private List<String> getFileUUIDs(SQLiteDatabase db, String memoUUID) {
        // Get file UUIDs for the ExistingUUID for later reference.
        List<String> fileUUIDsList = new ArrayList<String>();
        Cursor c = db.query("file", new String[] {
                "UUID", "mime_type"
        }, "memoUUID" + "='" + memoUUID + "'", null, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    String mimeType = c.getString(c
                            .getColumnIndex("mime_type"));
                    if (mimeType != null && !mimeType.equals("audio/mp4")) {
                        fileUUIDsList
                                .add(c.getString(c.getColumnIndex("UUID")));
                    }
                }
            }
            c.close();
        }
        return fileUUIDsList;
    }


    /**
     * Copies one file row under a new UUID for a new memo. The copy keeps account, mime type,
     * display name, size and orientation, is marked dirty and not deleted, and gets a fresh sync1
     * time. Nothing happens when no row has oldFileUUID.
     */
    private void insertFileEntry(SQLiteDatabase db, String oldFileUUID, String newFileUUID,
            String newMemoUUID) {
        ContentValues values;
        Cursor c;
        c = db.query("file", null, "UUID" + "='" + oldFileUUID + "'", null,
                null, null, null);
        if (c != null) {
            if (c.getCount() > 0 && c.moveToFirst()) {
                values = new ContentValues();
                values.put("UUID", newFileUUID);
                values.put("isDirty", 1);
                values.put("isDeleted", 0);
                values.put("accountType", c.getString(c
                        .getColumnIndex("accountType")));
                values.put("accountName", c.getString(c
                        .getColumnIndex("accountName")));
                values.put("sync1", Utils.getCorrectedTime());
                values.put("memoUUID", newMemoUUID);
                values.put("mime_type", c.getString(c
                        .getColumnIndex("mime_type")));
                values.put("_display_name", c.getString(c
                        .getColumnIndex("_display_name")));
                values.put("_size", c.getInt(c
                        .getColumnIndex("_size")));
                values.put("orientation", c.getInt(c
                        .getColumnIndex("orientation")));
                // _data is stored as the path of the new UUID's private file relative to the path
                // form Utils.getRelativePath produces, not as an absolute path.
                String relfileStringImg = Utils.getRelativePath(FileHelper
                        .getPrivateFilePath(newFileUUID));
                values.put("_data", relfileStringImg);
                // The private file is copied before the row is inserted, so the new row refers to
                // a file that already has content.
                Utils.copyFileItem(FileHelper
                        .getPrivateFile(oldFileUUID), FileHelper
                        .getPrivateFile(newFileUUID));
                db.insert("file", null, values);
                // Notified with syncToNetwork true, so the copied attachment is offered to sync.
                getContext().getContentResolver().notifyChange(MemoContract.BASE_URI_FILE, null,
                        true);
            }
            c.close();
        }
    }


    /**
     * Prepares values for inserting a copy of an existing memo under newMemoUUID. It copies the
     * memo's private file, gives each attached file a new UUID, duplicates its row and file, and
     * rewrites references in content. The voice recording is copied in the same way. Only values
     * is changed here; the memo row itself is inserted by insert.
     */
    private void updateEntries(SQLiteDatabase db, String oldMemoUUID, String newMemoUUID,
            ContentValues values) {
        // The memo's own private file is copied to the new UUID even when the memo has no
        // attachments.
        final File source = FileHelper.getPrivateFile(oldMemoUUID);
        final File dest = FileHelper.getPrivateFile(newMemoUUID);
        Utils.copyFileItem(source, dest);
        String content = values.getAsString("content");
        String vrFileUUID = values.getAsString("vrfileuuid");
        // Get file UUIDs for the ExistingUUID for later reference.
        List<String> fileUUIDsList = getFileUUIDs(db, oldMemoUUID);
        // When there are no attachments, content and _data in values are left as the caller sent
        // them.
        if (!fileUUIDsList.isEmpty()) {
            // Loop through the files and UI items and assign new file UUIDs to
            // the files and change the new file UUIDs in UI items
            for (String oldFileUUID : fileUUIDsList) {
                String newFileUUID = UUIDHelper.newUUID();
                // Every occurrence of the old file UUID in the memo HTML is replaced, so the
                // copied memo points at the copied attachments; a content without a reference is
                // left unchanged by this call.
                content = content.replace(oldFileUUID, newFileUUID);
                // insert files entries with the new file UUIDs
                insertFileEntry(db, oldFileUUID, newFileUUID, newMemoUUID);
            }
            values.put("content", content);
            // point the memo data to the new memo's private file
            String data = Utils.getRelativePath(FileHelper
                    .getPrivateFilePath(newMemoUUID));
            // Set only in this branch, pointing the new memo at its own copied private file.
            values.put("_data", data);
        }
        // A null or empty vrfileuuid means no voice recording to copy.
        if (vrFileUUID != null && !vrFileUUID.isEmpty()) {
            // Duplicate the voice recording entry under a new UUID
            String newVrFileUUID = UUIDHelper.newUUID();
            insertFileEntry(db, vrFileUUID, newVrFileUUID, newMemoUUID);
            vrFileUUID = newVrFileUUID;
            values.put("vrfileuuid", vrFileUUID);
        }
    }

    /**
     * Normalises a title in place: PDM titles lose everything from the last ".snb" on, e.g.
     * "Trip.snb" becomes "Trip" and "a.snb.snb" becomes "a.snb". Any title is then cut to the
     * edit_title_max_length resource, e.g. 60 characters with a limit of 50 keep the first 50. A
     * null title stays null.
     */
    private void verifyTitle(boolean isCalledByPDM, ContentValues values) {

        if((values != null) && (values.containsKey("title"))) {
            String title = values.getAsString("title");

            if(isCalledByPDM) {
                if(title != null) {
                    int i = title.lastIndexOf(".snb");
                    if (i != -1) {
                        title = title.substring(0, i);
                    }
                }
            }

            // The limit comes from the app's resources at each call, so it follows the current
            // resource configuration.
            int title_limit = Utils.getAppContext().getResources().getInteger(R.integer.edit_title_max_length);
            if(title != null && title.length() > title_limit) {
                title = title.substring(0, title_limit);
            }

            // The key is removed and put back with the normalised title.
            values.remove("title");
            values.put("title", title);
        }
    }

    /**
     * For non-PDM inserts into memo, file or category tables, marks the row dirty, stamps the
     * account from the sign-in state ("local" with an empty name when signed out) and sets sync1
     * to the corrected current time. The control key v_skipSync1Set suppresses the stamp and is
     * itself removed so it is never written as a column.
     */
    private void insertCloudFields(boolean isCalledByPDM, final int match, ContentValues values) {
        if (!isCalledByPDM && match < M_SYNC_ID) {
            values.put("isDirty", 1);
            if (SharedPref.isSignInCompleted(getContext())) {
                values.put("accountType", "com.osp.app.signin");
                values.put("accountName", SharedPref.getSAName(getContext()));
            } else {
                values.put("accountType", "local");
                values.put("accountName", "");
            }
            if (!values.containsKey("v_skipSync1Set")) {
                values.put("sync1", Utils.getCorrectedTime());
            } else {
                values.remove("v_skipSync1Set");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertedUri = null;
        // Settled once from the URI before any change, and then used for every branch, the write
        // and the notification choice below.
        final boolean isCalledByPDM = isCalledByPDM(uri);
        String table;
        long id;
        boolean notifySync;
        String uuid = null;
        boolean createThumbnail = false;
        final int match = match(uri);

        if (values != null) {
            // Read before any change; the UUID check, file path, thumbnail and file notification
            // below all use this caller-supplied value, even when a new UUID is assigned in the
            // transaction.
            uuid = values.getAsString("UUID");
        }

        // Only PDM may write the sync-state table.
        if (!isCalledByPDM && (match >= M_SYNC_ID && match <= M_SYNC_ALL)) {
            throw new IllegalArgumentException("_sync_state table is accessed by Memo app.");
        }

        /* verify title length - starts*/
        verifyTitle(isCalledByPDM, values);
        /* verify title length - ends*/

        insertCloudFields(isCalledByPDM, match, values);
        // Throws IllegalArgumentException for an unknown URI, before the preprocessing try block.
        table = getTableName(match);
        // preprocessing if any
        try {
            switch (match) {
                case UriMatcher.NO_MATCH:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
                case M_MEMO_ALL:
                    {
                        // Only the *_ALL collection codes set insertedUri; for any other match it
                        // stays null and the method ends in the SQLException at the bottom, after
                        // the write has committed.
                        insertedUri = MemoContract.BASE_URI_MEMO;
                        if (values != null && values.containsKey("content"))
                        {
                            // strippedContent is always derived from content, trimmed, for any
                            // caller.
                            values.put("strippedContent",
                                    HtmlUtil.stripHtmlToSingleLineForStripContent(values
                                    .getAsString("content")).toString().trim());
                        }

                        // For ordinary callers that send content without xmlContent, xmlContent
                        // and display_Content are derived from the HTML; PDM callers keep whatever
                        // they sent.
                        if (!isCalledByPDM && values != null
                                && values.containsKey("content")
                                && !values.containsKey("xmlContent")) {
                            String htmlContent = values.getAsString("content");

                            // Only the first 4096 characters feed the derived columns; content
                            // itself is stored in full.
                            if (htmlContent != null
                                    && htmlContent.length() > 4096) {
                                htmlContent = htmlContent.substring(0, 4096);
                            }

                            if (htmlContent != null) {
                                values.put(
                                        "xmlContent",
                                        Utils.getXmlContent(htmlContent)
                                        );

                                // display_Content is the HTML flattened to one trimmed line with a
                                // newline appended.
                                values.put(
                                        "display_Content",
                                        HtmlUtil.stripHtmlToSingleLine(htmlContent).toString().trim()
                                                + '\n'
                                        );
                            }
                        }
                        // A draft insert skips the thumbnail; IS_DRAFT is removed so it is not
                        // inserted as a column.
                        if (values != null && values.containsKey(IS_DRAFT)) {
                            createThumbnail = false;
                            values.remove(IS_DRAFT);
                        } else {
                            createThumbnail = true;
                        }
                    }
                    break;

                case M_FILE_ALL:
                    {
                        // The file's content lives at the private path for its UUID; with no UUID,
                        // data stays null.
                        insertedUri = MemoContract.BASE_URI_FILE;
                        String data = null;
                        if (uuid != null) {
                            data = FileHelper.getPrivateFilePath(uuid);
                        }
                        if (values != null) {
                            String srcUri = values.getAsString("_srcUri");
                            long size = 0;
                            // calculate size
                            if (values.containsKey("_size")
                                    && values.getAsLong("_size") != null) {
                                size = values.getAsLong("_size");
                            }
                            // With a source URI the file is copied into the private path and _size
                            // becomes the value FileHelper.copy returns, unless the source already
                            // has the same relative path as the destination. Then nothing is
                            // copied and the caller's _size is kept.
                            if (srcUri != null) {
                                final String srcUriRel = Utils.getRelativePath(srcUri);
                                String dataRel = null;
                                if (data != null) {
                                    dataRel = Utils.getRelativePath(data);
                                }
                                if (!srcUriRel.equals(dataRel))
                                    size =
                                            FileHelper.copy(Utils
                                                    .getAbsolutePath(getContext(), srcUri), data);
                            } else {
                                // Without a source, an empty private file is created for the UUID
                                // so later openFile writes have a target.
                                FileHelper.createPrivateFile(uuid);
                            }
                            // _srcUri is only an instruction and is removed before the row is
                            // written; _data is stored as a relative path.
                            values.remove("_srcUri");
                            values.put("_data", Utils.getRelativePath(data));
                            values.put("_size", size);
                        }
                        break;
                    }
                case M_CTGR_ALL :
                        insertedUri = MemoContract.BASE_URI_CATEGORY;
                        break;
                case M_SYNC_ALL:
                        insertedUri = MemoContract.BASE_URI_SYNCSTATE;
                        break;
                default :
                    break;
            }
            // Sync-state rows are exempt; other inserts with a UUID must pass UUIDHelper.verify or
            // the insert fails as SQLException.
            if (uuid != null && match < M_SYNC_ID) {
                // verify UUID argument
                UUIDHelper.verify(uuid);
            }
        } catch (Throwable t) {
            Logger.e(TAG, "insert()" + uri, t);
            throw new SQLException("error in preprocessing", t);
        }

        // actual insertion
        boolean exactMemoPDM;
        // All writes lock the helper, and the transaction also holds the database write lock, so
        // the UUID check and the insert below cannot be separated by another write.
        synchronized (mMemoDBHelper) {
            final SQLiteDatabase db = mMemoDBHelper.getWritableDatabase();
            String newUUID = null;
            // wrap in a transaction
            // this is for exclusive lock within the transaction
            db.beginTransaction();

            exactMemoPDM = false;
            try {
            // When signed in, a PDM insert of a memo or category whose UUID already exists is
            // stored as a copy under a fresh UUID, flagged isNeedUpsync. Memos also get their
            // private file and attachments copied by updateEntries.
            if (isSAregistered() && isCalledByPDM) {
                if (match == M_CTGR_ALL) {
                    // A UUID that is free, or absent values, keeps the caller's UUID.
                    if (values == null || !isUUIDExist(db, table, uuid)) {
                        // no need to give new UUID for category
                    } else {
                        newUUID = UUIDHelper.newUUID();
                        values.put("UUID", newUUID);
                        values.put("isNeedUpsync", 1);
                        exactMemoPDM = true;
                    }
                } else if (match == M_MEMO_ALL) {
                    if (values == null
                            || !isUUIDExist(db, table, uuid))  {
                        // no need to give new UUID for memo
                    } else {
                        newUUID = UUIDHelper.newUUID();
                        values.put("UUID", newUUID);
                        values.put("isNeedUpsync", 1);
                        exactMemoPDM = true;
                        // Must run before the insert because it rewrites content, _data and
                        // vrfileuuid in values.
                        updateEntries(db, uuid, newUUID, values);
                    }
                }
            }

                // CONFLICT_ROLLBACK rolls back the whole transaction on a constraint conflict, and
                // insertWithOnConflict then returns -1, which leads to the SQLException below.
                id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_ROLLBACK);

                if (isSAregistered() && isCalledByPDM && exactMemoPDM) {
                    if (match == M_MEMO_ALL) {

                        // Writes the same values once more to the row just inserted under newUUID.
                        db.update(table, values, "UUID" + " = '" + newUUID + "'", null);

                        // Starts a thumbnail for the copied memo only when no private file exists
                        // at the new UUID.
                        if (!FileHelper.getPrivateFile(newUUID).exists()) {
                            ImageUtil.createThumbnailOnDiscreteThread(
                                    Utils.getAppContext(), newUUID);
                        }
                    }
                }

                db.setTransactionSuccessful();
            } catch (SQLException e) {
                Logger.e(TAG, "insert()" + uri, e);
                throw e;
            } finally {
                // release the lock
                db.endTransaction();
            }
        }

        // A row id of -1 or a null insertedUri ends in SQLException.
        if (id > -1 && insertedUri != null) {
            final Uri noteUri = ContentUris.withAppendedId(insertedUri, id);
            // Built from the caller's UUID; a null UUID gives a URI with a "null" segment.
            final Uri fileUri = Uri.withAppendedPath(MemoContract.BASE_URI_FILE, uuid);

            final ContentResolver resolver = getContext().getContentResolver();

            // Ordinary callers request sync whenever signed in; PDM callers only when their insert
            // was copied under a new UUID.
            notifySync = !isCalledByPDM ? isSAregistered() : exactMemoPDM;

            resolver.notifyChange(uri, null, notifySync);
            resolver.notifyChange(noteUri, null, false);
            resolver.notifyChange(fileUri, null, false);

            // create thumbnail in background
            if (createThumbnail && uuid != null && !TextUtils.isEmpty(uuid)) {
                // Runs only for memo inserts that are not drafts, on the original UUID.
                ImageUtil.createThumbnailOnDiscreteThread(Utils.getAppContext(), uuid);
            }

            return noteUri;
        } else {
            throw new SQLException("insertion failure for " + uri);
        }
    }


    /**
     * For non-PDM writes to memo, file or category tables: isDirty defaults to 1 unless the caller
     * set it, and sync1 is stamped. Control keys v_skipDirtySet and v_skipSync1Set suppress each
     * step and are removed before the update. Returns true when dirty marking was skipped, which
     * update uses to withhold the sync request.
     */
    private boolean updateCloudFields(boolean isCalledByPDM, final int match, ContentValues values) {
        boolean skipDirty = false;
        if (!isCalledByPDM && match < M_SYNC_ID) {
            if (values.containsKey("v_skipDirtySet")) {
                skipDirty = true;
                values.remove("v_skipDirtySet");
            }

            if (!skipDirty) {
                if (!values.containsKey("isDirty")) {
                    values.put("isDirty", 1);
                }
            }

            boolean skip_sync1 = false;
            if (values.containsKey("v_skipSync1Set")) {
                skip_sync1 = true;
                values.remove("v_skipSync1Set");
            }

            if (!skip_sync1) {
                values.put("sync1", Utils.getCorrectedTime());
            }
        }

        return skipDirty;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        long affectedRows;
        final boolean isCalledByPDM = isCalledByPDM(uri);
        String uuid = null;
        int match;
        String sel;
        String table;
        boolean notifySync=false;

        // string should be fetched before passing onto super
        boolean createThumbnail = false;
        // values must be non-null: the removes below run unconditionally.
        if (values != null) {
            uuid = values.getAsString("UUID");
        }
        // _id and UUID are never updated; the UUID was read first so the thumbnail call can still
        // use it.
        values.remove("_id");
        values.remove("UUID");

        match = match(uri);
        if (!isCalledByPDM && (match >= M_SYNC_ID && match <= M_SYNC_ALL)) {
            throw new IllegalArgumentException("_sync_state table is accessed by Memo app.");
        }
        // Must run before the switch, because it removes the control keys that would otherwise be
        // written as columns.
        final boolean skipSync = updateCloudFields(isCalledByPDM, match, values);
        final String lastSegment = uri.getLastPathSegment();
        table = getTableName(match);
        // preprocessing

        try {
            switch (match) {
                case UriMatcher.NO_MATCH:
                    throw new IllegalArgumentException("Invalid URI: " + uri);

                // A collection-wide memo update never rewrites content.
                case M_MEMO_ALL:
                    values.remove("content");
                    break;

                // Unlike the UUID case, this strippedContent is not trimmed.
                case M_MEMO_ID:
                    if (values.containsKey("content")) {
                        values.put("strippedContent",
                                HtmlUtil.stripHtmlToSingleLineForStripContent(values
                                        .getAsString("content")).toString());
                    }
                    // Falls into the _id binding below after scheduling a thumbnail.
                    createThumbnail = true;
                    // fall through
                case M_FILE_ID:
                case M_CTGR_ID:
                case M_SYNC_ID:
                    // verify long argument
                    Long.parseLong(lastSegment);
                    // Long.parseLong above rejects ids that do not fit in a long; e.g. "memo/5"
                    // with a caller selection s gives "_id= 5  AND (s)".
                    sel = "_id" + "= " + lastSegment + ' '
                            + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                    selection = sel;
                    break;

                case M_MEMO_ONE:
                    if (values.containsKey("content")) {
                        values.put("strippedContent",
                                HtmlUtil.stripHtmlToSingleLineForStripContent(values
                                        .getAsString("content")).toString().trim());
                    }
                    createThumbnail = true;
                    // fall through
                case M_FILE_ONE:
                case M_CTGR_ONE:
                case M_SYNC_ONE:
                    // verify UUID argument
                    UUIDHelper.verify(lastSegment);
                    // The path segment must pass UUIDHelper.verify before it is quoted into the
                    // selection.
                    sel = "UUID" + "='" + lastSegment
                            + '\'' + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                    selection = sel;
                    break;

                default :
                    break;
            }
        } catch (Throwable t) {
            // Parse and UUID failures, and the unknown-URI exception, are all reported as
            // SQLException.
            Logger.e(TAG, "update()" + uri, t);
            throw new SQLException("error in preprocessing", t);
        }

        boolean sendIntent = false;
        synchronized (mMemoDBHelper) {
            final SQLiteDatabase db = mMemoDBHelper.getWritableDatabase();
            db.beginTransaction();
            try {

                // A PDM update that clears isDirty on a row still flagged isNeedUpsync is turned
                // around: the row stays dirty and the flag is cleared, so the change is sent
                // again. Only the first matching row's flag is checked.
                if (values.getAsInteger("isDirty") != null
                        && isCalledByPDM && values.containsKey("isDirty")
                        && values.getAsInteger("isDirty") == 0
                        && isNeedUpsync(db, table, selection, selectionArgs)) {
                    // Codes 1 to 3 are the memo codes.
                    if (match >= M_MEMO_ID && match <= M_MEMO_ALL) {
                        values.put("isNeedUpsync", 0);
                        values.put("isDirty", 1);
                        sendIntent = true;
                    } else if (match >= M_CTGR_ID && match <= M_CTGR_ALL) {
                        values.put("isNeedUpsync", 0);
                        values.put("isDirty", 1);
                        values.put("isDeleted", 1);
                        sendIntent = true;
                    }
                }
                // CONFLICT_ROLLBACK makes a constraint conflict abort the transaction and throw
                // SQLException.
                affectedRows =
                        db.updateWithOnConflict(table, values, selection, selectionArgs,
                                SQLiteDatabase.CONFLICT_ROLLBACK);
                db.setTransactionSuccessful();

            } catch (SQLException e) {
                Logger.e(TAG, "update()" + uri, e);
                throw e;
            } finally {
                db.endTransaction();
            }
        }

        final ContentResolver resolver = getContext().getContentResolver();
        if (match != M_MEMO_ALL && match != M_FILE_ALL && match != M_CTGR_ALL) {
            final String uriStr = uri.getScheme() + "://" + uri.getAuthority() + '/'
                    + uri.getPathSegments().get(0);
            resolver.notifyChange(Uri.parse(uriStr), null,false);
        }

        // Ordinary callers request sync only when signed in, at least one row changed and dirty
        // marking was not skipped; PDM callers only after the upsync correction above.
        if (!isCalledByPDM) {
            notifySync = isSAregistered() && affectedRows > 0 && !skipSync;
        } else {
            notifySync = sendIntent;
        }
        resolver.notifyChange(uri, null, notifySync);

        // Scheduled only for single-memo updates with a UUID in values.
        if (createThumbnail && uuid != null && !TextUtils.isEmpty(uuid)) {
            ImageUtil.createThumbnailOnDiscreteThread(Utils.getAppContext(), uuid);
        }

        return (int) affectedRows;
    }


    /**
     * Returns the UUIDs of all rows matching the selection, deleted or not; delete uses it to find
     * private files before or after removing rows.
     */
    private List<String> getUUIDs(String tableName, String selection,
            String[] selectionArgs) throws SQLException {
        final List<String> uuids = new ArrayList<String>(30);
        Cursor query = null;
        try {
            final SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
            query =
                    db.query(tableName, new String[] {
                        "UUID"
                    }, selection, selectionArgs, null, null,
                            null);
            if (null != query) {
                while (query.moveToNext()) {
                    uuids.add(query.getString(0));
                }
            }
        } catch (SQLException sqle) {
            Logger.e(TAG, "buildFileListToBeDeleted()", sqle);
            throw sqle;
        } finally {
            if (null != query) {
                query.close();
            }
        }
        return uuids;
    }


    /**
     * Deletes every file row belonging to the given memos and then their private files. E.g. memos
     * "a" and "b" give the selection memoUUID IN ('a','b'): setCharAt turns the last comma into
     * the closing parenthesis. An empty list returns 0 without touching the database.
     */
    private int deleteFilesForMemoUUIDs(SQLiteDatabase db, List<String> memoUUIDs)
            throws SQLException {
        int ret;
        if (memoUUIDs.size() != 0) {
            final List<String> uuids = new ArrayList<String>(30);
            final StringBuffer sb =
                    new StringBuffer("memoUUID");
            sb.append(" IN (");
            for (String uuid : memoUUIDs) {
                sb.append('\'').append(uuid).append('\'').append(',');
            }
            sb.setCharAt(sb.length() - 1, ')');
            final String selection = sb.toString();
            Cursor query = null;
            try {
                query =
                        db.query("file", PROJECTION_UUID, selection, null, null, null,
                                null);
                // File UUIDs are gathered before the rows are deleted, since they cannot be read
                // afterwards.
                if (null != query) {
                    while (query.moveToNext()) {
                        uuids.add(query.getString(0));
                    }
                }
                ret = db.delete("file", selection, null);
                FileHelper.deletePrivateFiles(uuids);
            } catch (SQLException sqle) {
                Logger.e(TAG, "buildFileListToBeDeleted()", sqle);
                throw sqle;
            } finally {
                if (null != query) {
                    query.close();
                }
            }
        } else {
            ret = 0;
        }
        return ret;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tblName;
        int affectedRows;
        ContentValues values;
        String uriStr;
        // Delete runs in one of four modes: "#undoable" soft-deletes and "#undo" restores, both
        // through update. A signed-in ordinary caller soft-deletes memos and categories and
        // removes their private files. Everything else, including PDM, files, sync state and
        // "#force", deletes rows physically.
        final String lastSegment = uri.getLastPathSegment();
        final boolean isCalledByPDM = isCalledByPDM(uri);
        final int match = match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        tblName = getTableName(match);
        if (isUndoable(uri)) {
            values = new ContentValues();
            values.put("isDeleted", 1);
            // Goes through update, so dirty flags, sync1 and notifications are handled there.
            affectedRows = update(uri, values, selection, selectionArgs);
        } else if (isUndo(uri)) {
            values = new ContentValues();
            values.put("isDeleted", 0);
            affectedRows = update(uri, values, selection, selectionArgs);
        } else if (isSAregistered() && !isCalledByPDM && (match < M_SYNC_ID)
                && !(match >= M_FILE_ID && match <= M_FILE_ALL) && !isForce(uri)) {
            // The row stays in the table marked deleted, with its own sync1 stamp.
            values = new ContentValues();
            values.put("isDeleted", 1);
            values.put("sync1", Utils.getCorrectedTime());
            affectedRows = update(uri, values, selection, selectionArgs);
            // Runs after the update; getUUIDs does not filter on isDeleted, so the just-marked
            // rows are still found and their private files removed.
            FileHelper.deletePrivateFiles(getUUIDs(tblName, getSelectionParams(uri, selection, lastSegment, match), selectionArgs));
        } else {
            // Physical deletion: UUIDs are read before the rows go, because they are needed
            // afterwards to find files.
            String sel;
            List<String> uuids = null;
            try {
                /* bind selection to selected UUID or _ID */
                sel = getSelectionParams(uri, selection, lastSegment, match);
                // get paths from db
                if (match < M_SYNC_ID) {
                    // Sync-state rows have no private files, so no UUIDs are collected for them.
                    uuids = getUUIDs(tblName, sel, selectionArgs);
                }
            } catch (Throwable t) {
                Logger.e(TAG, "delete()" + uri, t);
                throw new SQLException("error in preprocessing", t);
            }
            // wrap in a transaction this is for exclusive lock within the
            // transaction
            synchronized (mMemoDBHelper) {
                final SQLiteDatabase db = mMemoDBHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    affectedRows = db.delete(tblName, sel, selectionArgs);
                    if (match < M_SYNC_ID) {
                        // Category rows have no private file; memo and file rows each have one
                        // named by their own UUID.
                        if (!"category".equals(tblName)) {
                            // delete from file system
                            FileHelper.deletePrivateFiles(uuids);
                        }

                        // Deleting memos also removes their attached file rows and those files.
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

            // inform uri
            final ContentResolver resolver = getContext().getContentResolver();
            // Item deletes also notify the collection URI, without a sync request.
            if (match != M_MEMO_ALL && match != M_FILE_ALL && match != M_CTGR_ALL &&
                    match != M_SYNC_ALL) {
                uriStr = uri.getScheme() + "://" + uri.getAuthority() + '/'
                        + uri.getPathSegments().get(0);
                resolver.notifyChange(Uri.parse(uriStr), null, false);
            }

            // The request URI is notified with a sync request only for ordinary callers while
            // signed in.
            resolver.notifyChange(uri, null, isCalledByPDM ? false : isSAregistered());
        }
        return affectedRows;
    }


    /**
     * Turns an item URI into a selection bound to its UUID or _id, ANDed with any caller
     * selection, as query and update do; collection codes return the caller's selection unchanged.
     * The UUID is not checked again here because match() only returns the *_ONE codes after
     * UUIDHelper.verify passed.
     */
    private String getSelectionParams(Uri uri, String selection, String lastSegment, int match) {
        switch(match) {
            case M_MEMO_ONE:
            case M_FILE_ONE:
            case M_CTGR_ONE:
            case M_SYNC_ONE:
                selection = "UUID" + "='" + lastSegment + '\'' + (TextUtils.isEmpty(selection)?"":(" AND ("+selection+")"));
                break;
            case M_MEMO_ID:
            case M_FILE_ID:
            case M_CTGR_ID:
            case M_SYNC_ID:
                // verify long argument
                Long.parseLong(lastSegment);
                // Long.parseLong rejects digit strings too large for a long with
                // NumberFormatException.
                selection = "_id" + "= " + lastSegment + ' ' + (TextUtils.isEmpty(selection)?"":(" AND ("+selection+")"));
                break;
            case M_MEMO_ALL:
            case M_FILE_ALL:
            case M_CTGR_ALL:
            case M_SYNC_ALL:
                break;
            default:
                    throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        return selection;
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalArgumentException file uuid from passed URI is invalid
     * @throws FileNotFoundException file pointed by URI doesn't exist
     * @throws SQLException can't query memo database
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens the private file for a memo or file row. An _id URI is first resolved to the row's
        // UUID by a query; a UUID URI is used directly. Only file and memo item codes are
        // accepted, and a row that cannot be found gives FileNotFoundException.
        final int match = match(uri);
        String uuid = null;
        String selection = null;
        String lastSegment = uri.getLastPathSegment();
        // resolve UUID
        try {
            switch(match) {
                case M_FILE_ID:
                case M_MEMO_ID:
                    // verify long argument
                    Long.parseLong(lastSegment);
                    selection = "_id="+lastSegment+' ';
                    break;
                case M_FILE_ONE:
                case M_MEMO_ONE:
                    // verify UUID argument
                    UUIDHelper.verify(lastSegment);
                    uuid=lastSegment;
                    break;
                default:
                    // FileNotFoundException is not a RuntimeException, so it passes the catch
                    // below and reaches the caller unchanged; parse and UUID failures become
                    // IllegalArgumentException.
                    throw new FileNotFoundException("Invalid URI: "+uri);

            }
        } catch (RuntimeException t) {
            Logger.e(TAG, "update()"+uri, t);
            throw new IllegalArgumentException("error in preprocessing", t);
        }
        // Only the _id codes leave uuid null with a selection, so only they need the lookup.
        if (uuid == null && selection != null) {
            Cursor c = null;
            SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
            try {
                c = db.query(getTableName(match), new String[] { "UUID" },
                            selection,
                            null, null, null, null);
                if (c!=null && c.moveToFirst()) {
                    uuid = c.getString(0);
                }
            } catch(SQLException e) {
                Logger.e(TAG, "openFile()"+uri, e);
                throw e;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        // An _id with no row in the table ends here.
        if(uuid == null) {
            throw new FileNotFoundException(uri.toString());
        }

        File f = FileHelper.getPrivateFile(uuid);

        // mode
        int imode = 0;
        // A null mode opens the file for reading.
        if (mode == null) mode = "r";
        // Any write mode creates the file and its missing parent directories first, since
        // ParcelFileDescriptor.open is called without MODE_CREATE.
        if (mode.contains("w")) {
            imode |= ParcelFileDescriptor.MODE_WRITE_ONLY;
            // Exactly "w", or any mode with "t", truncates; e.g. "wt" gives write-only plus
            // truncate, while "rw" does not truncate.
            if ("w".equals(mode) || mode.contains("t")) imode |= ParcelFileDescriptor.MODE_TRUNCATE;
            if (!f.exists()) {
                try {
                    if (f.getParentFile() != null) {
                        f.getParentFile().mkdirs();
                    }
                    f.createNewFile();
                } catch (IOException e) {
                    Logger.e(TAG, "openFile()"+uri, e);
                    throw new FileNotFoundException("can't create file for " + uri);
                }
            }
        }
        // Combined with the write flag, e.g. for "rw", the two bits together equal
        // MODE_READ_WRITE.
        if (mode.contains("r")) imode |= ParcelFileDescriptor.MODE_READ_ONLY;
        // Only "+" adds MODE_APPEND.
        if (mode.contains("+")) imode |= ParcelFileDescriptor.MODE_APPEND;

        // open
        return ParcelFileDescriptor.open(f, imode);
    }
}
