/*
 * Content provider for memo, category, file-attachment and sync-state rows in one SQLite database,
 * plus search-suggestion queries and raw access to each row's private file. Every entry point
 * first turns the URI into a match code with match(), then getTableName() picks the table and the
 * last path segment narrows the selection by row id or UUID. Writes take the helper's lock, run in
 * a transaction and fill cloud bookkeeping columns (dirty flag, account, sync1 time) unless
 * isCalledByPDM() reports the sync caller. They then notify observers, asking for a network sync
 * depending on the caller and sign-in state. A signed-in user's delete of memo or category rows
 * becomes a soft delete through update(). The static isFromClipBoard flag is shared between
 * query() and search() under the provider's monitor.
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
import java.util.Iterator;
import java.util.List;

/**
 * Instances are created by the platform; onCreate() must run before any other entry point, because
 * every database call goes through mMemoDBHelper.
 */
public class MemoExtraProvider extends ContentProvider {
    private static final String TAG = "MemoExtraProvider";

    /**
     * Public URIs other components use to reach each table; the insert, update and delete paths
     * notify observers on these and on URIs derived from them.
     */
    public static final String AUTHORITY = "com.samsung.android.memo.extra";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri BASE_URI_MEMO = Uri.withAppendedPath(AUTHORITY_URI, "memo");
    public static final Uri BASE_URI_SEARCH = Uri.withAppendedPath(AUTHORITY_URI, "search");
    public static final Uri BASE_URI_CATEGORY = Uri.withAppendedPath(AUTHORITY_URI, "category");
    public static final Uri BASE_URI_FILE = Uri.withAppendedPath(AUTHORITY_URI, "file");
    public static final Uri BASE_URI_SYNCSTATE = Uri.withAppendedPath(AUTHORITY_URI, "_sync_state");

    /**
     * Package whose uid identifies the sync caller; isCalledByPDM() resolves it lazily and caches
     * the uid in mPDMUid.
     */
    private static final String PDM_PKG_NAME = "com.samsung.ssss";
    /**
     * Query parameter checked by isCalledByPDM() only when the package above is not installed; its
     * value must equal "true" to count.
     */
    public static final String PDM_QUERY_PARAM_NAME = "caller_is_syncadapter";
    private static final String PDM_QUERY_PARAM_VALUE = "true";

    /**
     * Single-column projections used when only the MIME type or the UUID of a row is needed.
     */
    private static final String[] PROJECTION_MIME = new String[]{
            "mime_type"
    };
    private static final String[] PROJECTION_UUID = new String[]{
            "UUID"
    };

    /**
     * The numeric order of these codes is relied on by range checks elsewhere: match < M_SYNC_ID
     * means a non-sync URI, and the memo, file, category and sync groups are each tested as a
     * range from their _ID to their _ALL code. Renumbering or reordering them changes which URIs
     * get cloud fields, soft deletes and re-upload handling.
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
     * Key a caller may put in insert values; insert() removes it before writing, and its presence
     * stops a thumbnail from being created for the new memo.
     */
    public static final String IS_DRAFT = "is_draft";

    /**
     * Maps the fixed URI shapes; UUID-ending URIs are not registered here and are resolved by the
     * fallback in match().
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Static, so shared by all instances: query() sets it for clipboard URIs just before calling
     * search(), search() reads it to decide whether to wrap the term in wildcards, and both search
     * methods reset it to false when they finish.
     */
    private static boolean isFromClipBoard = false;

    static {
        // for category
        sUriMatcher.addURI(AUTHORITY, "category" + "/#",
                M_CTGR_ID);
        // Two shapes per table: "<table>/#" for a single row by numeric _id, and "<table>" for the
        // whole table.
        sUriMatcher.addURI(AUTHORITY, "category", M_CTGR_ALL);
        // for memo
        sUriMatcher
                .addURI(AUTHORITY, "memo" + "/#", M_MEMO_ID);
        sUriMatcher.addURI(AUTHORITY, "memo", M_MEMO_ALL);
        sUriMatcher.addURI(AUTHORITY, "#", M_MEMO_ID);
        // for attachments
        sUriMatcher.addURI(AUTHORITY, "file" + "/#", M_FILE_ID);
        sUriMatcher.addURI(AUTHORITY, "file", M_FILE_ALL);
        // for search
        sUriMatcher.addURI(AUTHORITY, "search" + "/*",
                M_SEARCH);
        sUriMatcher.addURI(AUTHORITY, "search_suggest_query",
                M_GOOGLE_SEARCH);
        sUriMatcher.addURI(AUTHORITY, "search_suggest_regex_query",
                M_REGEX_SEARCH);
        // for Clipboard
        sUriMatcher.addURI(AUTHORITY, MemoContract.BASE_URI_CLIPBOARD.getPath()
                + "/*", M_CLIPBOARD);
        // Sync-state rows follow the same id and table shapes as the other tables; insert, update
        // and delete refuse them unless the caller is the sync caller.
        sUriMatcher.addURI(AUTHORITY, "_sync_state" + "/#", M_SYNC_ID);
        sUriMatcher.addURI(AUTHORITY, "_sync_state", M_SYNC_ALL);
    }

    /**
     * Resolves a URI to a match code. When the registered patterns fail, it accepts one or two
     * path segments whose last one passes UUIDHelper.verify, which throws IllegalArgumentException
     * for anything else. Examples: "/memo/<uuid>" and "/<uuid>" give M_MEMO_ONE, "/file/<uuid>"
     * gives M_FILE_ONE, and "/other/<uuid>" stays NO_MATCH.
     */
    private static int match(Uri uri) {
        int match = sUriMatcher.match(uri);

        // URIs ending with a UUID instead of a row id
        if (match == UriMatcher.NO_MATCH) {
            List<String> segs = uri.getPathSegments();
            int size = segs.size();
            if (size == 1 || size == 2) {
                String tableSeg = segs.get(0);
                String uuidSeg = segs.get(size - 1);
                try {
                    UUIDHelper.verify(uuidSeg);
                    // With one segment, tableSeg and uuidSeg are the same string, so the size
                    // check is what routes a bare UUID to the memo table.
                    if (size == 1 || "memo".equals(tableSeg)) {
                        match = M_MEMO_ONE;
                    } else if ("file".equals(tableSeg)) {
                        match = M_FILE_ONE;
                    } else if ("category".equals(tableSeg)) {
                        match = M_CTGR_ONE;
                    } else if ("_sync_state".equals(tableSeg)) {
                        match = M_SYNC_ONE;
                    }
                } catch (IllegalArgumentException e) {
                    /* ignore this exception */
                }
            }
        }
        return match;
    }

    /**
     * Created in onCreate() and shared by every entry point; its monitor is also the lock that
     * serializes the write transactions in insert, update and delete.
     */
    private SQLiteOpenHelper mMemoDBHelper;
    /**
     * -1 means the sync caller's uid has not been resolved, either because no lookup ran yet or
     * because the package was not found.
     */
    private int mPDMUid;

    @Override
    public boolean onCreate() {
        Logger.d(TAG, "onCreate()");

        mMemoDBHelper = new MemoDBHelper(getContext());
        mPDMUid = -1;
        return true;
    }

    /**
     * Maps a match code to its table name. Any code not listed, including NO_MATCH and the two
     * search-suggest codes, throws IllegalArgumentException. query() therefore handles the suggest
     * codes before calling this, and insert, update and delete fail here for unmatched URIs.
     */
    private String getTableName(int match) {
        String tblName;
        switch (match) {
            case M_CLIPBOARD:
            case M_SEARCH:
            case M_MEMO_ID:
            case M_MEMO_ONE:
            case M_MEMO_ALL:
                tblName = "memo";
                break;

            case M_FILE_ID:
            case M_FILE_ONE:
            case M_FILE_ALL:
                tblName = "file";
                break;

            case M_CTGR_ID:
            case M_CTGR_ONE:
            case M_CTGR_ALL:
                tblName = "category";
                break;

            case M_SYNC_ID:
            case M_SYNC_ONE:
            case M_SYNC_ALL:
                tblName = "_sync_state";
                break;

            default:
                throw new IllegalArgumentException("Unknown match: " + match);
        }
        Logger.d(TAG, "getTblName() " + match + "=" + tblName);
        return tblName;
    }

    /**
     * Decides whether the current caller is the sync caller. When the package is installed, only
     * the Binder calling uid counts and the query parameter is ignored. When it is not installed,
     * the lookup is retried on every call because mPDMUid stays -1, and the URI parameter
     * caller_is_syncadapter=true decides instead.
     */
    private boolean isCalledByPDM(Uri uri) {
        boolean pdm = false;
        if (mPDMUid == -1) {
            // The package lookup and the write of mPDMUid run under the provider's monitor.
            synchronized (this) {
                try {
                    ApplicationInfo info = getContext().getPackageManager().getApplicationInfo(PDM_PKG_NAME, 0);
                    mPDMUid = info.uid;
                } catch (PackageManager.NameNotFoundException e) {
                    /* ignore this exception */
                }
            }
        }

        if (mPDMUid != -1) {
            // For a call arriving through Binder this is the uid of the calling process; it is
            // compared with the cached uid of the package.
            int caller = Binder.getCallingUid();
            if (caller == mPDMUid) {
                pdm = true;
            }
        } else if (uri != null) {
            String val = uri.getQueryParameter(PDM_QUERY_PARAM_NAME);
            pdm = PDM_QUERY_PARAM_VALUE.equals(val);
        }

        return pdm;
    }

    /**
     * Sign-in state from shared preferences; it decides whether deletes become soft deletes and
     * whether change notifications ask for a network sync.
     */
    private boolean isSAregistered() {
        return SharedPref.isSignInCompleted(getContext());
    }

    private boolean isUndoable(Uri uri) {
        String fragment = uri.getEncodedFragment();
        return "undoable".equals(Uri.decode(fragment));
    }

    private boolean isUndo(Uri uri) {
        String fragment = uri.getEncodedFragment();
        return "undo".equals(Uri.decode(fragment));
    }

    private boolean isForce(Uri uri) {
        String fragment = uri.getEncodedFragment();
        return "force".equals(Uri.decode(fragment));
    }

    /**
     * Collection URIs get dir types and single-row URIs get item types. File rows return their
     * stored MIME type. Sync-state, suggest and unmatched URIs return null.
     */
    @Override
    public String getType(Uri uri) {
        String type;
        int match = match(uri);
        switch (match) {
            case M_SEARCH:
            case M_CLIPBOARD:
            case M_MEMO_ALL:
                type = "vnd.android.cursor.dir/vnd.samsung.memo";
                break;
            case M_CTGR_ALL:
                type = "vnd.android.cursor.dir/vnd.samsung.memo.category";
                break;
            case M_FILE_ID:
            case M_FILE_ONE:
                // File rows report the MIME type stored in the row rather than a fixed item type.
                type = getMimeType(uri, match);
                break;
            case M_FILE_ALL:
                type = "vnd.android.cursor.dir/vnd.samsung.memo.file";
                break;

            case M_MEMO_ID:
            case M_MEMO_ONE:
                type = "vnd.android.cursor.item/vnd.samsung.memo";
                break;
            case M_CTGR_ID:
            case M_CTGR_ONE:
                type = "vnd.android.cursor.item/vnd.samsung.memo.category";
                break;
            default:
                type = null;
        }
        Logger.d(TAG, "getType() " + uri + "=" + type);
        return type;
    }

    /**
     * Looks up the stored mime_type of one file row, by UUID for M_FILE_ONE and by _id otherwise,
     * with the last path segment bound as the argument. If the row is missing or the query throws
     * SQLException, which is only logged, the generic file item type is returned.
     */
    private String getMimeType(Uri uri, int match) {
        String mimeType = "vnd.android.cursor.item/vnd.samsung.memo.file";
        Cursor cursor = null;
        String selection;

        if (match == M_FILE_ONE) {
            selection = "UUID" + " IS ?";
        } else {
            selection = "_id" + " IS ?";
        }
        try {
            SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
            cursor = db.query("file", PROJECTION_MIME, selection,
                    new String[]{uri.getLastPathSegment()}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    mimeType = cursor.getString(0);
                }
            }
        } catch (SQLException sqle) {
            Logger.e(TAG, "", sqle);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mimeType;
    }

    /**
     * Builds global search suggestions: the memo title and stripped content become suggest_text_1
     * and suggest_text_2_url, and both icons become "<authority URI>/<UUID>". It then runs
     * search() with no extra selection, no time filter and no limit.
     */
    private Cursor getSuggestions(String query) {
        String prefix = "'" + MemoContract.AUTHORITY_URI + "/'||";
        String[] columns = new String[] {
                "_id", "title"
                + " AS " + "suggest_text_1",
                "strippedContent" + " AS "
                + "suggest_text_2_url",
                prefix + "UUID" + " AS "
                + "suggest_icon_1",
                prefix + "UUID" + " AS "
                + "suggest_icon_2",
                "_id" + " AS "
                + "suggest_intent_data_id", };
        String selection = "";
        return search(query, columns, selection, false, null);
    }

    /**
     * Builds regex-style suggestions. The stime and etime query parameters, when both are present,
     * limit lastModifiedAt to that range, e.g. stime=100&etime=200 gives "lastModifiedAt >= 100
     * AND lastModifiedAt <= 200". The limit parameter caps the row count. A non-numeric time value
     * throws NumberFormatException from Long.parseLong.
     */
    private Cursor getRegexSuggestion(Uri uri, String[] selectionArgs) {

        String selection_args = "";
        boolean Flag = false;
        String stime = uri.getQueryParameter("stime");
        String etime = uri.getQueryParameter("etime");
        String LimitFlag = uri.getQueryParameter("limit");

        if (stime != null && etime != null) {
            Flag = true;
            long startTime = Long.parseLong(stime);
            long endTime = Long.parseLong(etime);
            selection_args = "lastModifiedAt" + " >= "
                    + startTime + " AND " + "lastModifiedAt"
                    + " <= " + endTime;
        }
        String[] token = null;
        String sToken = "";
        // The "[]" sentinel means no search terms: token stays null and search() runs with an
        // empty term, which becomes "%%" and matches every non-deleted memo. Otherwise
        // MemoQueryParser splits the trimmed, lower-cased text and searchRegex() uses the
        // resulting terms.
        if (selectionArgs != null && !selectionArgs[0].equals("[]")) {
            MemoQueryParser qParser = new MemoQueryParser();
            token = qParser.regexParser(selectionArgs[0].trim().toLowerCase());
            sToken = token[0];
        }

        String prefix = "'" + MemoContract.AUTHORITY_URI + "/'||";
        // Builds suggest_uri as "<memo base URI>/" followed by the row's _id, so each suggestion
        // links to its memo row.
        String link_url = "'" + MemoContract.BASE_URI_MEMO + "/'||";
        // The icon is NULL when _data is an empty string and "<authority>/<UUID>" otherwise. In
        // SQL a NULL _data makes the WHEN test not true, so such rows also take the ELSE branch.
        String imageUri = "CASE WHEN " + "_data"
                + "=''" + " THEN " + "NULL" + " ELSE " + prefix
                + "UUID" + " END";
        // suggest_extra_flags is 1 when the memo has a non-empty voice file UUID and NULL when it
        // is empty.
        String voiceUri = "CASE WHEN " + "vrfileUUID" + "=''"
                + " THEN " + "NULL" + " ELSE " + 1 + " END";

        String[] columns = new String[] {
                "_id", "title"
                + " AS " + "suggest_text_1",
                "strippedContent" + " AS "
                + "suggest_text_2",
                imageUri + " AS "
                + "suggest_icon_1",
                "lastModifiedAt" + " AS "
                + "suggest_text_3",
                "_id" + " AS "
                + "suggest_intent_data_id",
                voiceUri + " AS " + "suggest_extra_flags",
                link_url + "_id" + " AS "
                + "suggest_uri",
                "'text/plain'" + " AS " + "suggest_mime_type",
        };

        Cursor mSearchCursor = null;
        // A null token means no terms were parsed, so the plain search is used; parsed terms go to
        // searchRegex().
        if (token == null) {
            mSearchCursor = search(sToken, columns, selection_args, Flag, LimitFlag);
        } else {
            mSearchCursor = searchRegex(token, columns, selection_args, Flag,
                    LimitFlag);
        }
        return mSearchCursor;
    }

    /**
     * Three routes: global suggest queries use selectionArgs[0], URL-decoded, as the term; regex
     * suggest queries go through getRegexSuggestion(); every other URI is a table query with a
     * selection built from the URI and soft-deleted rows hidden.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        Cursor c;
        if (M_GOOGLE_SEARCH == match) {
            c = getSuggestions(Uri.decode(selectionArgs[0]));

        } else if (M_REGEX_SEARCH == match) {
            // A caller that passes neither selection nor arguments is given the "[]" sentinel,
            // which getRegexSuggestion treats as "no terms".
            if (selection == null && selectionArgs == null) {
                String[] selection_args = {"[]"};
                c = getRegexSuggestion(uri, selection_args);
            } else {
                c = getRegexSuggestion(uri, selectionArgs);
            }
        } else {
            String tblName = getTableName(match);

            String s;
            try {
                switch (match) {
                    case UriMatcher.NO_MATCH:
                        throw new IllegalArgumentException("Unknown URI: " + uri);
                    case M_SEARCH:
                    case M_CLIPBOARD:
                        // The search text is the last path segment, URL-decoded. Each U+FFFD (the
                        // ESCAPE character used by search()) becomes U+FFFD followed by %, which
                        // under that ESCAPE clause matches a literal percent sign.
                        String token = uri.getLastPathSegment();
                        token = Uri.decode(token);
                        token = token.replace("\ufffd", "\ufffd%");
                        // Setting the shared flag and running search() happen under one monitor,
                        // so another query cannot change isFromClipBoard between the two; search()
                        // is also synchronized on this, and the lock is reentrant.
                        synchronized (this) {
                            // notify that we are called from clipboard
                            isFromClipBoard = (M_CLIPBOARD == match);
                            c = search(token, projection, "", false, null);
                        }
                        // Returns at once; the cursor's notification URI was set by search() to
                        // the memo base URI rather than to this URI.
                        return c;
                    case M_MEMO_ID:
                    case M_FILE_ID:
                    case M_CTGR_ID:
                    case M_SYNC_ID:
                        // Id URIs prepend the row id to any caller selection, e.g. id 7 with
                        // "title LIKE ?" gives "_id=7 AND (title LIKE ?)".
                        selection = "_id"
                                + '='
                                + uri.getLastPathSegment()
                                + (TextUtils.isEmpty(selection) ? "" : " AND ("
                                + selection
                                + ')');
                        break;
                    case M_MEMO_ONE:
                    case M_FILE_ONE:
                    case M_CTGR_ONE:
                    case M_SYNC_ONE:
                        // UUID URIs match the quoted UUID and keep the caller's selection in
                        // parentheses. There is no break, but the default branch that follows does
                        // nothing.
                        selection = "UUID" + " IS '"
                                + uri.getLastPathSegment()
                                + '\''
                                + (TextUtils.isEmpty(selection) ? "" : " AND ("
                                + selection
                                + ')');
                    default:
                        // nop
                }
                // Unless the sync caller asks or the URI has the #force fragment, "isDeleted IS 0"
                // is prepended so soft-deleted rows stay hidden, e.g. "title LIKE ?" becomes
                // "isDeleted IS 0 AND (title LIKE ?)".
                s = (isCalledByPDM(uri) || isForce(uri)) ? selection : new StringBuilder(
                        "isDeleted IS 0")
                        .append(TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')')
                        .toString();
            } catch (Throwable t) {
                Logger.e(TAG, "query()" + uri, t);
                throw new SQLException("error in preprocessing", t);
            }

            SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
            try {
                c = db.query(tblName, projection, s, selectionArgs, null,
                        null, sortOrder);

                // Observers registered on this URI are notified when this cursor's data changes.
                c.setNotificationUri(getContext().getContentResolver(), uri);
            } catch (SQLException sqle) {
                Logger.e(TAG, "query()" + uri, sqle);
                throw sqle;
            }
        }
        return c;
    }

    /**
     * Runs a LIKE search over title and stripped content of non-deleted memos, newest first. The
     * projection columns are joined with commas, and deleteCharAt later drops the trailing comma,
     * or the trailing space of "* " when there is no projection. Flag adds the selection_args
     * clause and wraps the term in %, and LimitFlag appends LIMIT. The same term is bound to both
     * placeholders.
     */
    private synchronized Cursor search(String token, String[] projection, String selection_args,
                          boolean Flag, String LimitFlag) throws SQLException {
        StringBuilder sbSQL = new StringBuilder(512);
        sbSQL.append("SELECT ");
        if (projection != null) {
            for (String field : projection) {
                sbSQL.append(field).append(',');
            }
        } else {
            sbSQL.append("* ");
        }

        String query;
        String _token = token;
        // With the time filter, the term is always wrapped, e.g. "abc" becomes "%abc%", which
        // matches it anywhere in title or content.
        if (Flag) {
            _token = "%" + token + "%";
            if (LimitFlag != null) {
                // The limit comes straight from the URI parameter; a non-numeric value throws
                // NumberFormatException here, which is not caught.
                int limit = Integer.parseInt(LimitFlag);
                query = sbSQL
                        .deleteCharAt(sbSQL.length() - 1)
                        .append(" FROM ")
                        .append("memo")
                        .append(" WHERE (")
                        .append("isDeleted")
                        .append(" IS ")
                        .append(0)
                        .append(") AND (")
                        .append(selection_args)
                        .append(") AND (")
                        .append("title")
                        .append(" LIKE ? ESCAPE '\ufffd' OR ")
                        .append("strippedContent")
                        .append(" LIKE ? ESCAPE '\ufffd' )")
                        .append(" ORDER BY ")
                        .append("lastModifiedAt")
                        .append(" DESC ").append(" LIMIT ").append(limit)
                        .append(';').toString();
            } else {
                query = sbSQL
                        .deleteCharAt(sbSQL.length() - 1)
                        .append(" FROM ")
                        .append("memo")
                        .append(" WHERE (")
                        .append("isDeleted")
                        .append(" IS ")
                        .append(0)
                        .append(") AND (")
                        .append(selection_args)
                        .append(") AND (")
                        .append("title")
                        .append(" LIKE ? ESCAPE '\ufffd' OR ")
                        .append("strippedContent")
                        .append(" LIKE ? ESCAPE '\ufffd' )")
                        .append(" ORDER BY ")
                        .append("lastModifiedAt")
                        .append(" DESC").append(';').toString();
            }
        } else {
            // Clipboard searches bind the text unwrapped, so LIKE must match the whole title or
            // content; SQLite's LIKE is case-insensitive for ASCII letters by default. Other
            // searches wrap it, e.g. "abc" becomes "%abc%".
            if (isFromClipBoard) {
                _token = token;
            } else {
                _token = "%" + token + "%";
            }

            if (LimitFlag != null) {
                int limit = Integer.parseInt(LimitFlag);
                query = sbSQL
                        .deleteCharAt(sbSQL.length() - 1)
                        .append(" FROM ")
                        .append("memo")
                        .append(" WHERE (")
                        .append("isDeleted")
                        .append(" IS ")
                        .append(0)
                        .append(") AND (")
                        .append("title")
                        .append(" LIKE ? ESCAPE '\ufffd' OR ")
                        .append("strippedContent")
                        .append(" LIKE ? ESCAPE '\ufffd' )")
                        .append(" ORDER BY ")
                        .append("lastModifiedAt")
                        .append(" DESC ").append(" LIMIT ").append(limit)
                        .append(';').toString();
            } else {
                query = sbSQL
                        .deleteCharAt(sbSQL.length() - 1)
                        .append(" FROM ")
                        .append("memo")
                        .append(" WHERE (")
                        .append("isDeleted")
                        .append(" IS ")
                        .append(0)
                        .append(") AND (")
                        .append("title")
                        .append(" LIKE ? ESCAPE '\ufffd' OR ")
                        .append("strippedContent")
                        .append(" LIKE ? ESCAPE '\ufffd' )")
                        .append(" ORDER BY ")
                        .append("lastModifiedAt")
                        .append(" DESC").append(';').toString();

            }
        }

        Cursor c = null;
        SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
        try {
            // Two placeholders, title and strippedContent, both receive the same pattern.
            c = db.rawQuery(query, new String[]{_token, _token});
            // Search cursors watch the memo base URI, so any memo change notified there refreshes
            // search results.
            c.setNotificationUri(getContext().getContentResolver(), BASE_URI_MEMO);
        } catch (SQLException sqle) {
            Logger.e(TAG, "search()" + token, sqle);
            throw sqle;
        } finally {
            // Reset in finally so a clipboard request affects just this one search, whether it
            // succeeds or throws.
            isFromClipBoard = false;

        }

        return c;
    }

    /**
     * Builds an AND of term clauses: each term must match stripped content, title, or the display
     * name of the memo's category through a subquery, with three placeholders per term. The loop
     * takes indices 0, 2, 4… below length-1, then the last entry is added. For example, length 3
     * uses entries 0 and 2, and length 2 uses entries 0 and 1.
     */
    private Cursor searchRegex(String[] token, String[] projection,
                               String selection_args, boolean Flag, String LimitFlag) throws SQLException {
        StringBuilder sbSQL = new StringBuilder(1024);
        StringBuilder sbCON = new StringBuilder(1024);
        sbSQL.append("SELECT ");
        if (projection != null) {
            for (String field : projection) {
                sbSQL.append(field).append(',');
            }
        } else {
            sbSQL.append("* ");
        }

        String query;
        Cursor c = null;
        String limit = null;
        // A null term array returns a null cursor instead of running a query.
        if (token == null)
            return null;
        else {
            List<String> likeArgs = new ArrayList<String>();
            for (int i = 0; i < token.length - 1; i = i + 2) {
                // Each used term becomes a %term% pattern, and the pattern is added three times to
                // match the three LIKE placeholders of its clause.
                String pattern = "%" + token[i] + "%";
                sbCON.append(" ( ").append("strippedContent").append(" LIKE ?")
                        .append("  OR ").append("title")
                        .append(" LIKE ?")
                        .append(" OR  ").append("categoryUUID")
                        .append(" IN ").append(" ( ").append(" SELECT ").append("UUID")
                        .append(" FROM ").append("category")
                        .append(" WHERE ").append("_display_name")
                        .append(" LIKE ?")
                        .append(" ) ").append(")  AND ");
                likeArgs.add(pattern);
                likeArgs.add(pattern);
                likeArgs.add(pattern);
            }
            // The last clause ends with an extra closing parenthesis that balances the "AND ("
            // opened before sbCON in the final query.
            String lastPattern = "%" + token[token.length - 1] + "%";
            sbCON.append(" ( ").append("strippedContent").append(" LIKE ?")
                    .append(" OR ").append("title").append(" LIKE ?")
                    .append(" OR  ").append("categoryUUID").append(" IN ")
                    .append(" ( ").append(" SELECT ").append("UUID")
                    .append(" FROM ").append("category")
                    .append(" WHERE ").append("_display_name")
                    .append(" LIKE ?")
                    .append(" ) ").append(" ) ) ");
            likeArgs.add(lastPattern);
            likeArgs.add(lastPattern);
            likeArgs.add(lastPattern);
            // The same four variants as search(): the time filter clause when Flag is set, and
            // LIMIT when a limit parameter was given.
            if (Flag) {
                if (LimitFlag != null) {
                    limit = LimitFlag;
                    int limitCount = Integer.parseInt(limit);
                    query = sbSQL
                            .deleteCharAt(sbSQL.length() - 1)
                            .append(" FROM ").append("memo")
                            .append(" WHERE (").append("isDeleted")
                            .append(" IS ").append(0)
                            .append(") AND (").append(selection_args)
                            .append(") AND (").append(sbCON)
                            .append(" ORDER BY ").append("lastModifiedAt")
                            .append(" DESC ").append(" LIMIT ").append(limitCount)
                            .append(';').toString();
                } else {
                    query = sbSQL
                            .deleteCharAt(sbSQL.length() - 1)
                            .append(" FROM ").append("memo")
                            .append(" WHERE (").append("isDeleted")
                            .append(" IS ").append(0)
                            .append(") AND (").append(selection_args)
                            .append(") AND (").append(sbCON)
                            .append(" ORDER BY ").append("lastModifiedAt")
                            .append(" DESC").append(';').toString();
                }
            } else {
                if (LimitFlag != null) {
                    limit = LimitFlag;
                    int limitCount = Integer.parseInt(limit);
                    query = sbSQL
                            .deleteCharAt(sbSQL.length() - 1)
                            .append(" FROM ").append("memo")
                            .append(" WHERE (").append("isDeleted")
                            .append(" IS ").append(0)
                            .append(") AND (").append(sbCON)
                            .append(" ORDER BY ").append("lastModifiedAt")
                            .append(" DESC ").append(" LIMIT ").append(limitCount)
                            .append(';').toString();
                } else {
                    query = sbSQL
                            .deleteCharAt(sbSQL.length() - 1)
                            .append(" FROM ").append("memo")
                            .append(" WHERE (").append("isDeleted")
                            .append(" IS ").append(0)
                            .append(") AND (").append(sbCON)
                            .append(" ORDER BY ").append("lastModifiedAt")
                            .append(" DESC").append(';').toString();

                }
            }

            SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
            try {
                // The collected patterns are bound in the same order their placeholders were
                // appended.
                c = db.rawQuery(query, likeArgs.toArray(new String[likeArgs.size()]));

                c.setNotificationUri(getContext().getContentResolver(), BASE_URI_MEMO);

                return c;
            } catch (SQLException sqle) {
                Logger.e(TAG, "SQLException in searchRegex(). ", sqle);
                throw sqle;
            } finally {
                // The clipboard flag is cleared here too, under the monitor, whether the query
                // succeeds or throws.
                synchronized (this) {
                    isFromClipBoard = false;
                }
            }
        }
    }

    /**
     * True when any row in the table has this UUID, whether or not it is soft-deleted; insert()
     * uses it to detect incoming rows whose UUID already exists.
     */
    private boolean isUUIDExist(SQLiteDatabase db, String tblName, String uuid) {

        boolean res = false;
        Cursor c = null;
        String[] projection = new String[]{
                "UUID",
                "isDeleted",
                "sync1"
        };
        String selection = "UUID" + " = ?";
        String[] selectionArgs = {uuid};

        c = db.query(tblName, projection, selection, selectionArgs, null, null,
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
     * Reads only the first row matching the selection and returns true when its isNeedUpsync
     * column is 1; no row or a 0 value gives false.
     */
    private boolean isNeedUpsync(SQLiteDatabase db, String tblName, String selection,
                                 String[] selectionArgs) {
        boolean res = false;
        Cursor c = null;
        String[] projection = new String[]{
                "isNeedUpsync"
        };

        c = db.query(tblName, projection, selection, selectionArgs, null, null,
                null);
        if (c != null) {
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    int index = c.getColumnIndex("isNeedUpsync");
                    int isNeedUpsync = c.getInt(index);
                    if (isNeedUpsync == 1)
                        res = true;
                }
            }
            c.close();
        }
        return res;
    }

    /**
     * Lists the UUIDs of a memo's attachments. Rows whose mime_type is audio/mp4 or null are left
     * out, so voice recordings are handled separately by updateEntries().
     */
    private List<String> getFileUUIDs(SQLiteDatabase db, String memoUUID) {
        List<String> fileUUIDsList = new ArrayList<String>();
        Cursor c = null;
        String selection = "memoUUID" + '=' + "'"
                + memoUUID + "'";
        String[] projection = new String[]{
                "UUID",
                "mime_type"
        };
        c = db.query("file", projection, selection, null, null,
                null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    int mime = c.getColumnIndex("mime_type");
                    String mimeType = c.getString(mime);

                    // voice recordings are not listed
                    if (mimeType != null && !mimeType.equals("audio/mp4")) {
                        int index = c.getColumnIndex("UUID");
                        String fileUUID = c.getString(index);
                        fileUUIDsList.add(fileUUID);
                    }
                }
            }
            c.close();
        }
        return fileUUIDsList;
    }

    /**
     * Clones one file row under a new UUID for a new memo. The clone is dirty, not deleted and
     * gets a fresh sync1 time; account, MIME type, name, size and orientation are copied, and
     * _data points at the new UUID's private path. The physical file is copied before the row is
     * inserted, and nothing happens when the old UUID has no row.
     */
    private void insertFileEntry(SQLiteDatabase db, String oldFileUUID,
                                 String newFileUUID, String newMemoUUID) {
        Cursor c = null;
        String selection = "UUID" + '=' + "'" + oldFileUUID
                + "'";
        c = db.query("file", null, selection, null, null, null,
                null);
        if (c != null) {
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    values.put("UUID", newFileUUID);
                    values.put("isDirty", 1);
                    values.put("isDeleted", 0);
                    int index = c.getColumnIndex("accountType");
                    String accountType = c.getString(index);
                    values.put("accountType", accountType);
                    index = c.getColumnIndex("accountName");
                    String accountName = c.getString(index);
                    values.put("accountName", accountName);
                    values.put("sync1",
                            Utils.getCorrectedTime());
                    values.put("memoUUID", newMemoUUID);
                    index = c.getColumnIndex("mime_type");
                    String mimeType = c.getString(index);
                    values.put("mime_type", mimeType);
                    index = c.getColumnIndex("_display_name");
                    String displayName = c.getString(index);
                    values.put("_display_name", displayName);
                    index = c.getColumnIndex("_size");
                    int size = c.getInt(index);
                    values.put("_size", size);
                    index = c.getColumnIndex("orientation");
                    int orientation = c.getInt(index);
                    values.put("orientation", orientation);
                    String dataPath = Utils.getRelativePath(FileHelper.getPrivateFilePath(newFileUUID));
                    values.put("_data", dataPath);

                    // Copies the stored file so the new row's _data path refers to an existing
                    // file.
                    Utils.copyFileItem(FileHelper.getPrivateFile(oldFileUUID),
                            FileHelper.getPrivateFile(newFileUUID));
                    db.insert("file", null, values);
                    // The third argument asks for a network sync of the file table.
                    getContext().getContentResolver().notifyChange(
                            MemoExtraProvider.BASE_URI_FILE, null, true);
                }
            }
            c.close();
        }
    }

    /**
     * Called when an incoming memo's UUID already exists and it is re-keyed. It copies the memo's
     * private file to the new UUID, then gives each non-audio attachment a new UUID, rewrites the
     * UUID in the content and clones its row. The voice file listed under "vrfileuuid" is cloned
     * the same way. All writes use the caller's open transaction.
     */
    private void updateEntries(SQLiteDatabase db, String oldMemoUUID, String newMemoUUID,
                               ContentValues values) {
        File sourceFile = FileHelper.getPrivateFile(oldMemoUUID);
        File destFile = FileHelper.getPrivateFile(newMemoUUID);
        Utils.copyFileItem(sourceFile, destFile);

        String content = values.getAsString("content");
        String vrFileUUID = values.getAsString("vrfileuuid");
        List<String> fileUUIDsList = getFileUUIDs(db, oldMemoUUID);
        if (!fileUUIDsList.isEmpty()) {
            Iterator<String> it = fileUUIDsList.iterator();
            while (it.hasNext()) {
                String oldFileUUID = it.next();
                String newFileUUID = UUIDHelper.newUUID();
                // Plain string replacement, so every occurrence of the old attachment UUID in the
                // memo content, such as in an image reference, now names the clone.
                content = content.replace(oldFileUUID, newFileUUID);
                insertFileEntry(db, oldFileUUID, newFileUUID, newMemoUUID);
            }
            values.put("content", content);
            // _data is repointed to the new memo's private path only when the memo had
            // attachments.
            String data = Utils.getRelativePath(FileHelper.getPrivateFilePath(newMemoUUID));
            values.put("_data", data);
        }
        // The voice file needs its own step because getFileUUIDs() leaves out audio/mp4 rows.
        if (vrFileUUID != null && !vrFileUUID.isEmpty()) {
            String newVrFileUUID = UUIDHelper.newUUID();
            insertFileEntry(db, vrFileUUID, newVrFileUUID, newMemoUUID);
            vrFileUUID = newVrFileUUID;
            values.put("vrfileuuid", vrFileUUID);
        }

    }

    /**
     * Normalizes an incoming title. For the sync caller, everything from the last ".snb" on is
     * dropped, e.g. "note.snb" becomes "note". Any title is then cut to the edit_title_max_length
     * resource value. Values without a title key are left unchanged.
     */
    private void verifyTitle(boolean isCalledByPDM, ContentValues values) {
        // title length check
        if (null == values) {
            return;
        }
        if (!values.containsKey("title")) {
            return;
        }
        String title = values.getAsString("title");
        if (isCalledByPDM && title != null) {
            int tail = title.lastIndexOf(".snb");
            if (tail != -1) {
                title = title.substring(0, tail);
            }
        }

        final int title_limit = Utils.getAppContext().getResources()
                .getInteger(R.integer.edit_title_max_length);
        if (null != title && title.length() > title_limit) {
            title = title.substring(0, title_limit);
        }
        // Removing then putting keeps the key present even when the title is null.
        values.remove("title");
        values.put("title", title);
    }

    /**
     * For writes by the app to any non-sync URI, marks the row dirty and stamps the account: the
     * sign-in account type and name when signed in, otherwise "local" and an empty name. sync1
     * gets the current corrected time unless the caller set v_skipSync1Set, which is removed so it
     * is not written as a column.
     */
    private void insertCloudFields(boolean isCalledByPDM, int match, ContentValues values) {
        if (!isCalledByPDM && match < M_SYNC_ID) {
            values.put("isDirty", 1);
            if (SharedPref.isSignInCompleted(getContext())) {
                values.put("accountType",
                        "com.osp.app.signin");
                values.put("accountName", SharedPref.getSAName(getContext()));
            } else {
                values.put("accountType", "local");
                values.put("accountName", "");
            }

            if (!values.containsKey("v_skipSync1Set")) {
                values.put("sync1",
                        Utils.getCorrectedTime());
            } else {
                values.remove("v_skipSync1Set");
            }
        }
    }

    /**
     * Steps run in order: identify the caller and match, read the UUID, refuse sync-state writes
     * from others, normalize the title, add cloud fields, do table-specific preprocessing, and
     * verify the UUID. The row is then inserted in a transaction that re-keys a duplicate UUID
     * from the sync caller, and finally observers are notified and a thumbnail may be started.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertedUri = null;

        boolean isCalledByPDM = isCalledByPDM(uri);
        boolean createThumbNail = false;

        String uuid = null;

        int match = match(uri);

        if (values != null)
            uuid = values.getAsString("UUID");

        // M_SYNC_ID through M_SYNC_ALL are the sync-state URIs, which only the sync caller may
        // write.
        if (!isCalledByPDM && match >= M_SYNC_ID && match <= M_SYNC_ALL) {
            throw new IllegalArgumentException(
                    "_sync_state table is accessed by Memo app.");
        }

        long rawId;

        // check title length
        verifyTitle(isCalledByPDM, values);

        insertCloudFields(isCalledByPDM, match, values);

        String tblName = getTableName(match);

        try {
            switch (match) {
                case UriMatcher.NO_MATCH:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
                case M_MEMO_ALL:

                    insertedUri = BASE_URI_MEMO;
                    if (values != null
                            && values.containsKey("content")) {
                        // The stripped single-line text is stored next to the HTML content, and
                        // the search methods match against it.
                        values.put("strippedContent",
                                HtmlUtil.stripHtmlToSingleLineForStripContent(
                                        values
                                                .getAsString("content"))
                                        .toString().trim());
                    }
                    // App writes without their own xmlContent get xmlContent and display_Content
                    // derived from the content. The local copy is cut to 4096 characters first,
                    // while the stored content column itself is not shortened.
                    if (!isCalledByPDM
                            && values != null
                            && values.containsKey("content")
                            && !values.containsKey("xmlContent")) {
                        String content = values
                                .getAsString("content");
                        if (null != content
                                && content.length() > 4096) {
                            content = content.substring(0,
                                    4096);
                        }
                        if (content != null) {

                            values.put("xmlContent",
                                    Utils.getXmlContent(content));
                            values.put("display_Content", HtmlUtil
                                    .stripHtmlToSingleLine(content).toString()
                                    .trim() + '\n');
                        }
                    }
                    // The draft flag is not a column, so it is removed; a thumbnail is scheduled
                    // only for non-draft inserts.
                    if (values != null && values.containsKey(IS_DRAFT)) {
                        values.remove(IS_DRAFT);
                    } else {
                        createThumbNail = true;
                    }

                    break;
                case M_CTGR_ALL:
                    insertedUri = BASE_URI_CATEGORY;

                    break;
                case M_FILE_ALL:
                    insertedUri = BASE_URI_FILE;
                    // Attachments are stored under a private path derived from their UUID. When
                    // _srcUri names a different relative path, the source is copied there and
                    // _size becomes the copy's result; when it names the same path, the given size
                    // is kept. Without _srcUri an empty private file is created. _data is then set
                    // to the relative destination path.
                    String dstUriStr = null;
                    if (uuid != null) {
                        dstUriStr = FileHelper.getPrivateFilePath(uuid);
                    }

                    if (values != null) {
                        String srcUriStr = values.getAsString("_srcUri");
                        long size = 0;

                        if (values.containsKey("_size")
                                && values.getAsLong("_size") != null)
                            size = values.getAsLong("_size");

                        if (srcUriStr != null) {
                            String srcUriStrRel = Utils.getRelativePath(srcUriStr);
                            String dstUriStrRel = null;
                            if (dstUriStr != null) {
                                dstUriStrRel = Utils.getRelativePath(dstUriStr);
                            }

                            if (!srcUriStrRel.equals(dstUriStrRel)) {
                                size = FileHelper.copy(
                                        Utils.getAbsolutePath(getContext(), srcUriStr),
                                        dstUriStr);
                            }
                        } else {
                            FileHelper.createPrivateFile(uuid);
                        }

                        values.remove("_srcUri");
                        values.put("_data", Utils.getRelativePath(dstUriStr));
                        values.put("_size", size);
                    }

                    break;
                case M_SYNC_ALL:
                    insertedUri = BASE_URI_SYNCSTATE;
                    break;
                default:
                    // nop
            }

            // Non-sync UUIDs are verified after preprocessing, so a bad UUID is rejected here,
            // wrapped in SQLException, after any file copy above has run.
            if (uuid != null && match < M_SYNC_ID) {
                UUIDHelper.verify(uuid);
            }
        } catch (Throwable t) {
            Logger.e(TAG, "insert()" + uri, t);
            throw new SQLException("error in preprocessing", t);
        }

        boolean duplicatedInsert = false;
        // Holding the helper's monitor serializes this transaction with the update and delete
        // transactions.
        synchronized (mMemoDBHelper) {
            SQLiteDatabase db = mMemoDBHelper.getWritableDatabase();
            db.beginTransaction();

            String newUUID = null;
            try {
            // When signed in and called by the sync caller, a category or memo whose UUID already
            // exists is stored under a fresh UUID with isNeedUpsync set, so it can be uploaded as
            // a separate item. A memo also gets its attachments and voice file cloned.
            if (isSAregistered() && isCalledByPDM) {
                if (match == M_CTGR_ALL) {
                    if (values != null && isUUIDExist(db, tblName, uuid)) {
                        newUUID = UUIDHelper.newUUID();
                        values.put("UUID", newUUID);
                        values.put("isNeedUpsync", 1);
                        duplicatedInsert = true;
                    }
                } else if (match == M_MEMO_ALL) {
                    if (values != null && isUUIDExist(db, tblName, uuid)) {
                        newUUID = UUIDHelper.newUUID();
                        values.put("UUID", newUUID);
                        values.put("isNeedUpsync", 1);
                        duplicatedInsert = true;
                        updateEntries(db, uuid, newUUID, values);
                    }
                }
            }

                // CONFLICT_ROLLBACK applies SQLite's ROLLBACK resolution to constraint conflicts;
                // the returned row id is checked after the transaction.
                rawId = db.insertWithOnConflict(tblName, null, values, SQLiteDatabase.CONFLICT_ROLLBACK);

                // For a re-keyed memo, the values, including content rewritten by updateEntries(),
                // are written again to the row with the new UUID. A thumbnail is started when no
                // private file exists for it yet.
                if ((isSAregistered() && isCalledByPDM && duplicatedInsert)
                        && (match == M_MEMO_ALL)) {
                    String whereStr = "UUID"
                            + " = '" + newUUID + "'";
                    db.update(tblName, values, whereStr, null);
                    if (!FileHelper.getPrivateFile(newUUID).exists()) {
                        ImageUtil.createThumbnailOnDiscreteThread(Utils.getAppContext(), newUUID);
                    }
                }

                db.setTransactionSuccessful();

            } catch (SQLException sqle) {
                Logger.e(TAG, "insert()" + uri, sqle);
                throw sqle;
            } finally {
                db.endTransaction();
            }
        }
        // A failed insert, or a URI that set no base URI (anything other than the four collection
        // URIs), ends in SQLException.
        if (rawId <= -1 || insertedUri == null) {
            throw new SQLException("insertion failure for " + uri);
        }

        insertedUri = ContentUris.withAppendedId(insertedUri, rawId);
        // A file URI built from the incoming UUID is notified as well, whichever table was
        // written.
        Uri insertedUri2 = Uri.withAppendedPath(BASE_URI_FILE, uuid);
        ContentResolver resolver = getContext().getContentResolver();

        // A network sync is requested for sync-caller inserts only when a duplicate was re-keyed,
        // and for app inserts when the user is signed in.
        resolver.notifyChange(uri, null, (isCalledByPDM) ? duplicatedInsert : isSAregistered());

        resolver.notifyChange(insertedUri, null, false);
        resolver.notifyChange(insertedUri2, null, false);

        if (createThumbNail && uuid != null && !TextUtils.isEmpty(uuid))
            ImageUtil.createThumbnailOnDiscreteThread(Utils.getAppContext(), uuid);
        return insertedUri;
    }

    /**
     * For app writes to non-sync URIs, marks the row dirty unless the caller already supplied
     * isDirty or asked to skip it with v_skipDirtySet, and stamps sync1 unless v_skipSync1Set is
     * present. Both control keys are removed before the write. Returns true when the dirty mark
     * was skipped.
     */
    private boolean updateCloudFields(boolean isCalledByPDM, int match, ContentValues values) {
        boolean skipDIRTYSet = false;
        if (!isCalledByPDM && match < M_SYNC_ID) {
            if (!values.containsKey("v_skipDirtySet")) {
                if (!values.containsKey("isDirty")) {
                    values.put("isDirty", 1);
                }
            } else {
                skipDIRTYSet = true;
                values.remove("v_skipDirtySet");
            }
            if (!values.containsKey("v_skipSync1Set")) {
                values.put("sync1",
                        Utils.getCorrectedTime());
            } else {
                values.remove("v_skipSync1Set");
            }
        }
        return skipDIRTYSet;
    }

    /**
     * Updates rows chosen by URI and selection. _id and UUID are stripped from the values so a row
     * can't be re-keyed, and the UUID is kept aside only to start a thumbnail. When the sync
     * caller clears the dirty flag on a row that still needs uploading, the row is kept dirty so
     * it syncs again. Observers are then notified.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        boolean isCalledByPDM = isCalledByPDM(uri);
        String uuid = values.getAsString("UUID");

        boolean createThumbNail = false;

        values.remove("_id");
        values.remove("UUID");

        int match = match(uri);

        if (!isCalledByPDM && match >= M_SYNC_ID && match <= M_SYNC_ALL) {
            throw new IllegalArgumentException(
                    "_sync_state table is accessed by Memo app.");
        }

        // true when the caller asked not to mark the row dirty
        boolean do_pdmsync = updateCloudFields(isCalledByPDM, match, values);
        String lastPath = uri.getLastPathSegment();

        final String tblName = getTableName(match);

        try {
            switch (match) {
                case UriMatcher.NO_MATCH:
                    throw new IllegalArgumentException("Invalid URI: " + uri);
                // Whole-table memo updates may not change content, so the key is dropped.
                case M_MEMO_ALL:

                    values.remove("content");
                    break;
                // Unlike the UUID branch below, the stripped content is stored here without
                // trimming.
                case M_MEMO_ID:

                    if (values.containsKey("content")) {
                        values.put("strippedContent",
                                HtmlUtil.stripHtmlToSingleLineForStripContent(
                                        values
                                                .getAsString("content"))
                                        .toString());
                    }
                    createThumbNail = true;
                    // fall through
                case M_FILE_ID:
                case M_CTGR_ID:
                case M_SYNC_ID:
                    // Parsing checks that the id is numeric; a NumberFormatException is wrapped as
                    // SQLException by the catch below.
                    Long.parseLong(lastPath);
                    // Id 7 with caller selection "x" gives "_id= 7  AND (x)".
                    selection = "_id" + "= "
                            + lastPath
                            + ' '
                            + (TextUtils.isEmpty(selection) ? ""
                            : " AND (" + selection + ')');

                    break;
                case M_MEMO_ONE:
                    if (values.containsKey("content")) {
                        values.put("strippedContent",
                                HtmlUtil.stripHtmlToSingleLineForStripContent(
                                        values
                                                .getAsString("content"))
                                        .toString().trim());
                    }

                    createThumbNail = true;
                    // fall through
                case M_FILE_ONE: // TN=file
                case M_CTGR_ONE: // TN=category
                case M_SYNC_ONE:
                    // Rejects a malformed UUID before it is quoted into the selection.
                    UUIDHelper.verify(lastPath);
                    selection = "UUID" + ("=\'")
                            + lastPath + '\''
                            + (TextUtils.isEmpty(selection) ? ""
                            : " AND (" + selection + ')');

                    break;
                default:
                    // nop
            }
        } catch (Throwable t) {
            Logger.e(TAG, "update()" + uri, t);
            throw new SQLException("error in preprocessing", t);
        }

        boolean try_own_pdm_sync = false;
        long count;
        synchronized (mMemoDBHelper) {
            SQLiteDatabase db = mMemoDBHelper.getWritableDatabase();
            db.beginTransaction();
            try {

                // Applies only when the sync caller writes isDirty=0. If the first matching row
                // still has isNeedUpsync=1, memos stay dirty with the flag cleared so they upload
                // again. Categories are also marked deleted. Either case asks for a sync when
                // notifying.
                if ((values.getAsInteger("isDirty") != null)
                        && isCalledByPDM && values.containsKey("isDirty")
                        && values.getAsInteger("isDirty").intValue() == 0) {

                    if (isNeedUpsync(db, tblName, selection, selectionArgs)) {
                        // The memo range spans id, UUID and whole-table URIs; the search codes are
                        // lower and fall outside it.
                        if (match >= M_MEMO_ID && match <= M_MEMO_ALL) {
                            values.put("isNeedUpsync", 0);
                            values.put("isDirty", 1);
                            try_own_pdm_sync = true;
                        } else if (match >= M_CTGR_ID && match <= M_CTGR_ALL) {
                            values.put("isNeedUpsync", 0);
                            values.put("isDirty", 1);
                            values.put("isDeleted", 1);
                            try_own_pdm_sync = true;
                        }
                    }
                }

                count = db.updateWithOnConflict(tblName, values, selection,
                        selectionArgs, SQLiteDatabase.CONFLICT_ROLLBACK);

                db.setTransactionSuccessful();
            } catch (SQLException sqle) {
                Logger.e(TAG, "update()" + uri, sqle);
                throw sqle;
            } finally {
                db.endTransaction();
            }

        }

        ContentResolver cr = getContext().getContentResolver();
        if (M_MEMO_ALL != match && M_FILE_ALL != match && M_CTGR_ALL != match) {
            cr.notifyChange(Uri.parse(uri.getScheme() + "://"
                            + uri.getAuthority() + "/" + uri.getPathSegments().get(0)),
                    null, false);
        }
        // The sync caller triggers a network sync only for the re-upload case above. App updates
        // trigger one when signed in, at least one row changed and the dirty mark was not skipped.
        cr.notifyChange(uri, null, (isCalledByPDM) ? try_own_pdm_sync : isSAregistered() && count > 0 && !do_pdmsync);
        if (createThumbNail && uuid != null && !TextUtils.isEmpty(uuid))
            ImageUtil.createThumbnailOnDiscreteThread(Utils.getAppContext(), uuid);

        // The row count from updateWithOnConflict is narrowed to int for the ContentProvider
        // contract.
        return (int) count;
    }

    /**
     * Collects the UUID of every row matching the selection. Delete paths call it so the matching
     * private files can be removed; a SQL error is logged and rethrown.
     */
    private List<String> getUUIDs(final String tableName,
                                  final String selection, final String[] selectionArgs)
            throws SQLException {
        List<String> uuids = new ArrayList<String>(
                30);
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
            cursor = db.query(tableName, new String[]{"UUID"},
                    selection, selectionArgs, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext())
                    uuids.add(cursor.getString(0));
            }

        } catch (SQLException sqle) {
            Logger.e(TAG, "buildFileListToBeDeleted()", sqle);
            throw sqle;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return uuids;
    }

    /**
     * Deletes every attachment row belonging to the given memo UUIDs and then their private files.
     * An empty list returns 0 without touching the database, because otherwise the parenthesis
     * replacement below would leave a malformed "IN" clause.
     */
    private int deleteFilesForMemoUUIDs(SQLiteDatabase db, List<String> memoUUIDs)
            throws SQLException {
        int ret;
        if (memoUUIDs.size() == 0) {
            ret = 0;
        } else {
            List<String> uuids = new ArrayList<String>(30);
            StringBuffer sb = new StringBuffer("memoUUID").append(' ')
                    .append("IN").append(" (");
            for (String uuid : memoUUIDs) {
                sb.append('\'').append(uuid).append('\'').append(',');
            }
            // The trailing comma becomes the closing parenthesis, e.g. "memoUUID IN ('a','b')".
            sb.setCharAt(sb.length() - 1, ')');
            String selection = sb.toString();
            Cursor cursor = null;
            try {
                // Attachment UUIDs are read before the rows are deleted, since they are needed
                // afterwards to remove the files.
                cursor = db.query("file", PROJECTION_UUID,
                        selection, null, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext())
                        uuids.add(cursor.getString(0));
                }
                ret = db.delete("file", selection, null);
                FileHelper.deletePrivateFiles(uuids);
            } catch (SQLException sqle) {
                Logger.e(TAG, "buildFileListToBeDeleted()", sqle);
                throw sqle;
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return ret;
    }

    /**
     * Chooses one of four paths: a #undoable fragment soft-deletes through update(), #undo
     * restores with isDeleted=0, and a signed-in app delete of memo or category rows without
     * #force soft-deletes and removes their private files. Everything else is a hard delete in a
     * transaction that also removes private files and, for memos, attachment rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String lastPath = uri.getLastPathSegment();
        List<String> uuids = null;

        boolean isCalledByPDM = isCalledByPDM(uri);

        int match = match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        String tblName = getTableName(match);
        int count;
        if (isUndoable(uri)) {
            ContentValues values = new ContentValues();
            values.put("isDeleted", 1);
            // update() applies its own caller check, cloud fields, selection building and
            // notifications, so this path returns its count directly.
            count = update(uri, values, selection, selectionArgs);
        } else if (isUndo(uri)) {
            ContentValues values = new ContentValues();
            values.put("isDeleted", 0);
            count = update(uri, values, selection, selectionArgs);
        } else if (isSAregistered() && !isCalledByPDM
                && match < M_SYNC_ID
                && !(match >= MemoExtraProvider.M_FILE_ID && match <= MemoExtraProvider.M_FILE_ALL)
                && !isForce(uri)) {
            // signed in: only mark as deleted so the deletion can be synced
            ContentValues values = new ContentValues();
            values.put("isDeleted", 1);
            values.put("sync1", Utils.getCorrectedTime());
            count = update(uri, values, selection, selectionArgs);

            // update() does not return its rewritten selection, so the id or UUID clause is
            // rebuilt here to find the affected rows. Whole-table URIs use the caller's selection
            // as given.
            String uuidSelection = selection;
            if (match == M_MEMO_ID || match == M_CTGR_ID) {
                uuidSelection = "_id=" + Long.parseLong(lastPath)
                        + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')');
            } else if (match == M_MEMO_ONE || match == M_CTGR_ONE) {
                uuidSelection = "UUID='" + lastPath + '\''
                        + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')');
            }
            uuids = getUUIDs(tblName, uuidSelection, selectionArgs);
            // The rows stay in the table marked deleted for sync, but their private files are
            // removed now.
            FileHelper.deletePrivateFiles(uuids);
        } else {
            try {
                switch (match) {
                    case M_MEMO_ID:
                    case M_FILE_ID:
                    case M_CTGR_ID:
                    case M_SYNC_ID: {
                        // Parsing checks that the id is numeric; a failure is wrapped in
                        // SQLException by the catch below.
                        Long.parseLong(lastPath);
                        selection = "_id" + "= "
                                + lastPath + ' '
                                + (TextUtils.isEmpty(selection) ? ""
                                : " AND (" + selection + ')');
                    }
                    break;
                    case M_MEMO_ONE:
                    case M_FILE_ONE:
                    case M_CTGR_ONE:
                    case M_SYNC_ONE:
                        selection = "UUID" + ("=\'")
                                + lastPath + '\''
                                + (TextUtils.isEmpty(selection) ? ""
                                : " AND (" + selection + ')');
                        break;
                    case M_MEMO_ALL:
                    case M_FILE_ALL:
                    case M_CTGR_ALL:
                    case M_SYNC_ALL:
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid URI: " + uri);
                }
                // UUIDs are captured before the rows disappear; sync-state rows have no private
                // files.
                if (match < M_SYNC_ID) {
                    uuids = getUUIDs(tblName, selection, selectionArgs);
                }
            } catch (Throwable t) {
                Logger.e(TAG, "delete()" + uri, t);
                throw new SQLException("error in preprocessing", t);
            }

            synchronized (mMemoDBHelper) {
                SQLiteDatabase db = mMemoDBHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    count = db.delete(tblName, selection, selectionArgs);

                    // Category rows have no private files. Deleting memos also deletes their
                    // attachment rows and files inside the same transaction.
                    if (match < M_SYNC_ID) {
                        if (!"category".equals(tblName)) {
                            FileHelper.deletePrivateFiles(uuids);
                        }

                        if ("memo".equals(tblName)) {
                            deleteFilesForMemoUUIDs(db, uuids);
                        }
                    }

                    db.setTransactionSuccessful();
                } catch (SQLException sqle) {
                    Logger.e(TAG, "delete()" + uri, sqle);
                    throw sqle;
                } finally {
                    db.endTransaction();
                }
            }

            ContentResolver cr = getContext().getContentResolver();

            // As in update(), item URIs also notify their table URI, and the request URI asks for
            // a sync only for app deletes while signed in.
            if (M_MEMO_ALL != match && M_FILE_ALL != match
                    && M_CTGR_ALL != match && M_SYNC_ALL != match) {
                cr.notifyChange(Uri.parse(uri.getScheme()
                        + "://" + uri.getAuthority() + '/'
                        + uri.getPathSegments().get(0)), null, false);
            }
            cr.notifyChange(uri, null, (isCalledByPDM) ? false : isSAregistered());
        }
        return count;
    }

    /**
     * Opens the private file of a memo or attachment. A numeric id is first turned into the row's
     * UUID, while a UUID URI is used directly. The mode string maps to flags: "r" or null is
     * read-only, "w" is write plus truncate, "wt" likewise, "wa" is write plus append, and "rw" is
     * write-only OR read-only, which equals read-write. Write modes create the file and its
     * folders when missing.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        int match = match(uri);
        File f = null;
        int imode = 0;

        String lastPath = uri.getLastPathSegment();
        String actual_uuid = null;
        String selection = null;
        try {
            switch (match) {
                case M_MEMO_ID:
                case M_FILE_ID:
                    Long.parseLong(lastPath);
                    // Unlike the other entry points, the id selection here is not combined with
                    // "isDeleted IS 0", so soft-deleted rows can still be opened.
                    selection = "_id=" + lastPath + ' ';
                    break;
                case M_MEMO_ONE:
                case M_FILE_ONE:
                    UUIDHelper.verify(lastPath);
                    actual_uuid = lastPath;
                    break;
                default:
                    throw new FileNotFoundException("Invalid URI: " + uri);
            }
        } catch (RuntimeException t) {
            Logger.e(TAG, "update()" + uri, t);
            throw new IllegalArgumentException(
                    "error in preprocessing", t);
        }

        if (actual_uuid == null && selection != null) {
            Cursor cursor = null;
            SQLiteDatabase db = mMemoDBHelper.getReadableDatabase();
            try {
                // The match is a memo or file id here, so getTableName() picks the matching table.
                cursor = db.query(getTableName(match),
                        new String[]{"UUID"},
                        selection, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    actual_uuid = cursor.getString(0);
                }
            } catch (SQLException sqle) {
                Logger.e(TAG, "openFile()" + uri, sqle);
                throw sqle;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // An id with no row, or a lookup returning no UUID, ends as FileNotFoundException.
        if (actual_uuid == null)
            throw new FileNotFoundException(uri.toString());
        f = FileHelper.getPrivateFile(actual_uuid);
        if (mode == null)
            mode = "r";
        if (mode.contains("w")) {
            imode |= ParcelFileDescriptor.MODE_WRITE_ONLY;
            // Truncation applies to plain "w" or any mode containing "t"; "wa" and "rw" keep the
            // existing bytes.
            if ("w".equals(mode) || mode.contains("t")) imode |= ParcelFileDescriptor.MODE_TRUNCATE;
            // Write modes create the parent folders and an empty file first, because opening for
            // write alone does not create a missing file; failure is reported as
            // FileNotFoundException.
            if (!f.exists()) {
                try {
                    File pf = f.getParentFile();
                    if (pf != null)
                        pf.mkdirs();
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

        if (mode.contains("+")) {
            imode |= ParcelFileDescriptor.MODE_APPEND;
        }

        // The descriptor is opened with the combined flags on the UUID's private file.
        return ParcelFileDescriptor.open(f, imode);
    }
}
