/*
 * Owns the on-device SQLite schema for memos, their attached files, categories and a sync-state
 * table, creating it on first open and migrating or rebuilding it when the stored version differs.
 * createTables builds tables, indexes and triggers in one transaction, and dropTables undoes them;
 * the corruption handler and onDowngrade both call dropTables and then createTables to rebuild
 * from empty. onUpgrade picks a migration path from the stored version: alterDBtoVersion8 adds
 * sync columns and then rewrites memo timestamps and stored paths, and alterDBtoVersion9 adds the
 * upsync flag. Memo, file and category share the same sync bookkeeping columns, indexed through
 * createIndexesFor.
 */
package com.samsung.android.provider.memo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;

import java.util.Calendar;

final class MemoDBHelper extends SQLiteOpenHelper {

    private static final String TAG = MemoDBHelper.class.getSimpleName();

    /**
     * Database file name handed to SQLiteOpenHelper, which opens it from the app's database
     * directory.
     */
    private static final String DB_FILE = "memo.db";
    /**
     * Schema version this code expects; onUpgrade rejects any other target version, and
     * onDowngrade runs when the stored version is higher.
     */
    private static final int OPERATING_DB_VERSION = 9;

    /**
     * Adds the five indexes on the sync columns that memo, file and category share. Each name is
     * prefixed with the table name, so the same column gets a distinct index per table, such as
     * memo_uuid and file_uuid. IF NOT EXISTS lets this run again on an existing schema without
     * failing.
     */
    private static void createIndexesFor(final SQLiteDatabase db, final String tblName) throws SQLException {

        final String indexQueryUUID        = "CREATE INDEX IF NOT EXISTS " + tblName + "_uuid ON " + tblName + " (UUID);";
        final String indexQueryBooleanSet1 = "CREATE INDEX IF NOT EXISTS " + tblName + "_sac1 ON " + tblName + " (isDirty);";
        final String indexQueryBooleanSet2 = "CREATE INDEX IF NOT EXISTS " + tblName + "_sac2 ON " + tblName + " (isDeleted);";
        final String indexQueryAccountName = "CREATE INDEX IF NOT EXISTS " + tblName + "_accountName ON " + tblName + " (accountName);";
        final String indexQueryAccountType = "CREATE INDEX IF NOT EXISTS " + tblName + "_accountType ON " + tblName + " (accountType);";

        db.execSQL(indexQueryUUID);
        db.execSQL(indexQueryBooleanSet1);
        db.execSQL(indexQueryBooleanSet2);
        db.execSQL(indexQueryAccountName);
        db.execSQL(indexQueryAccountType);
    }

    /**
     * Counterpart of createIndexesFor, so the names must match the ones built there; for "file" it
     * drops file_uuid, file_sac1, file_sac2, file_accountName and file_accountType.
     */
    private static void dropIndexesFor(final SQLiteDatabase db, final String tblName) throws SQLException {
        final String indexQueryUUID        = "DROP INDEX IF EXISTS " + tblName + "_uuid;";
        final String indexQueryBooleanSet1 = "DROP INDEX IF EXISTS " + tblName + "_sac1;";
        final String indexQueryBooleanSet2 = "DROP INDEX IF EXISTS " + tblName + "_sac2;";
        final String indexQueryAccountName = "DROP INDEX IF EXISTS " + tblName + "_accountName;";
        final String indexQueryAccountType = "DROP INDEX IF EXISTS " + tblName + "_accountType;";

        db.execSQL(indexQueryUUID);
        db.execSQL(indexQueryBooleanSet1);
        db.execSQL(indexQueryBooleanSet2);
        db.execSQL(indexQueryAccountName);
        db.execSQL(indexQueryAccountType);
    }

    /**
     * Both triggers use CREATE TRIGGER without IF NOT EXISTS, so this throws if they already
     * exist; the rebuild paths therefore run dropTables first.
     */
    private static void createTriggers(final SQLiteDatabase db) throws SQLException {

        // Whenever a memo's isDeleted changes, each file row whose memoUUID matches takes the same
        // isDeleted value and is marked dirty, so both soft delete and restore cascade to
        // attachments. IS compares like = but treats two NULLs as equal.
        String memoTriggerQuery1 = "CREATE TRIGGER trg_memo_01 AFTER UPDATE OF isDeleted ON memo FOR EACH ROW "
                + "BEGIN     "
                + "UPDATE file SET isDirty=1, isDeleted=NEW.isDeleted WHERE memoUUID IS NEW.UUID; "
                + "END; ";

        // Fires only when a category's isDeleted becomes 1. Its memos are detached by setting
        // categoryUUID to the empty string and are marked dirty. Setting isDeleted back to 0 does
        // not reattach them.
        String memoTriggerQuery2 = "CREATE TRIGGER trg_memo_02 AFTER UPDATE OF isDeleted ON category FOR EACH ROW "
                + "WHEN new.isDeleted IS 1 "
                + "BEGIN     "
                    + "UPDATE memo SET isDirty=1, categoryUUID='' WHERE categoryUUID IS NEW.UUID; "
                + "END; ";

        db.execSQL(memoTriggerQuery1);
        db.execSQL(memoTriggerQuery2);
    }

    private static void dropTriggers(final SQLiteDatabase db) throws SQLException {
        db.execSQL("DROP TRIGGER IF EXISTS trg_memo_01;");
        db.execSQL("DROP TRIGGER IF EXISTS trg_memo_02;");
    }

    /**
     * Builds the whole schema in one transaction. If any statement fails, the exception is logged
     * and rethrown, and because endTransaction then runs without setTransactionSuccessful, none of
     * the work is committed. Tables and indexes use IF NOT EXISTS but createTriggers does not, so
     * a second call on an intact schema fails at the trigger step.
     */
    private static void createTables(final SQLiteDatabase db) {
        Logger.e(TAG, "createTables()");
        try {
            db.beginTransaction();

            {
                // UUID is unique and is the key that the triggers and this class's row updates
                // match on; _id is the local autoincrement key.
                final String queryCreateMemo = "CREATE TABLE IF NOT EXISTS memo (" +
                        " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " UUID TEXT    NOT NULL UNIQUE," +
                        " isDirty INTEGER NOT NULL DEFAULT 0," +
                        " isDeleted INTEGER NOT NULL DEFAULT 0," +
                        " accountType TEXT," +
                        " accountName TEXT DEFAULT ''," +
                        " sync1 INTEGER," +
                        " sync2 TEXT," +
                        " isNeedUpsync INTEGER NOT NULL DEFAULT 0," +

                        " createdAt INTEGER NOT NULL," +
                        " lastModifiedAt INTEGER NOT NULL," +
                        " categoryUUID TEXT    NOT NULL DEFAULT ''," +
                        " title TEXT    NOT NULL DEFAULT ''," +
                        " content TEXT    NOT NULL DEFAULT ''," +
                        " vrfileUUID TEXT    NOT NULL DEFAULT ''," +

                        " strippedContent TEXT    NOT NULL DEFAULT ''," +

                        " _data TEXT    NOT NULL DEFAULT ''," +
                        " _phoneNum TEXT " +
                        ");";

                db.execSQL(queryCreateMemo);

                // Indexes used only by memo, on its time and category columns, added alongside the
                // shared set below.
                final String indexQueryCreatedAt = "CREATE INDEX IF NOT EXISTS memo_createdAt ON memo (createdAt);";
                final String indexQueryLastModifiedAt = "CREATE INDEX IF NOT EXISTS memo_lastModifiedAt ON memo (lastModifiedAt);";
                final String indexQueryCategoryUUID = "CREATE INDEX IF NOT EXISTS memo_categoryUUID ON memo (categoryUUID);";

                db.execSQL(indexQueryCreatedAt);
                db.execSQL(indexQueryLastModifiedAt);
                db.execSQL(indexQueryCategoryUUID);

                createIndexesFor(db, "memo");
            }
            {
                final String queryCreateFile = "CREATE TABLE IF NOT EXISTS file (" +
                        " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " UUID TEXT    NOT NULL UNIQUE," +
                        " isDirty INTEGER NOT NULL DEFAULT 0," +
                        " isDeleted INTEGER NOT NULL DEFAULT 0," +
                        " accountType TEXT," +
                        " accountName TEXT DEFAULT ''," +
                        " sync1 INTEGER," +
                        " sync2 TEXT," +
                        " isNeedUpsync INTEGER NOT NULL DEFAULT 0," +

                        " memoUUID TEXT    NOT NULL DEFAULT ''," +

                        " mime_type TEXT    NOT NULL DEFAULT 'application/octet-stream'," +
                        " _display_name TEXT    NOT NULL DEFAULT ''," +
                        " _size INTEGER NOT NULL DEFAULT 0," +
                        " orientation INTEGER NOT NULL DEFAULT 0," +
                        " _data TEXT    NOT NULL " +

                        ");";

                db.execSQL(queryCreateFile);

                String indexQueryMemoUUID = "CREATE INDEX IF NOT EXISTS file_memoUUID ON file (memoUUID);";

                db.execSQL(indexQueryMemoUUID);

                createIndexesFor(db, "file");
            }
            {
                // A category inserted without an explicit orderBy gets 999999, which sorts after
                // any smaller value in ascending order.
                final String queryCreateFile = "CREATE TABLE IF NOT EXISTS category (" +
                        " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " UUID TEXT    NOT NULL UNIQUE," +
                        " isDirty INTEGER NOT NULL DEFAULT 0," +
                        " isDeleted INTEGER NOT NULL DEFAULT 0," +
                        " accountType TEXT," +
                        " accountName TEXT DEFAULT ''," +
                        " sync1 INTEGER," +
                        " sync2 TEXT," +
                        " isNeedUpsync INTEGER NOT NULL DEFAULT 0," +

                        " orderBy INTEGER NOT NULL DEFAULT 999999," +

                        " _display_name TEXT    NOT NULL " +
                        ");";

                db.execSQL(queryCreateFile);

                String indexQueryOrderBy = "CREATE INDEX IF NOT EXISTS category_orderBy ON category (orderBy);";

                db.execSQL(indexQueryOrderBy);

                createIndexesFor(db, "category");
            }
            {
                // _sync_state has no UUID or sync flag columns, so it gets no shared indexes.
                // dropTables never drops it, so its rows survive a rebuild.
                final String queryCreateFile = "CREATE TABLE IF NOT EXISTS _sync_state (" +
                        " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " accountType TEXT," +
                        " accountName TEXT DEFAULT ''," +
                        " data TEXT " +
                        ");";

                db.execSQL(queryCreateFile);
            }
            // The triggers refer to memo, file and category, so they are created only after all
            // three tables exist.
            createTriggers(db);

            db.setTransactionSuccessful();
        } catch(final SQLException sqle) {
            Logger.e(TAG, "createTables()", sqle);
            throw sqle;
        } finally {
           db.endTransaction();
        }
    }

    /**
     * Removes memo, file and category with their indexes and triggers in one transaction, logging
     * and rethrowing any SQLException. Every statement uses IF EXISTS, so it also succeeds on a
     * partial or empty schema. _sync_state is left in place.
     */
    private static void dropTables(final SQLiteDatabase db) {
        Logger.e(TAG, "dropTables()");
        try {
            db.beginTransaction();

            dropIndexesFor(db, "memo");

            db.execSQL("DROP INDEX IF EXISTS memo_createdAt;");
            db.execSQL("DROP INDEX IF EXISTS memo_lastModifiedAt;");
            db.execSQL("DROP INDEX IF EXISTS memo_categoryUUID;");

            db.execSQL("DROP TABLE IF EXISTS memo;");

            dropIndexesFor(db, "file");
            db.execSQL("DROP INDEX IF EXISTS file_memoUUID;");

            db.execSQL("DROP TABLE IF EXISTS file;");


            dropIndexesFor(db, "category");
            db.execSQL("DROP INDEX IF EXISTS category_orderBy;");

            db.execSQL("DROP TABLE IF EXISTS category;");

            // Triggers are dropped last. SQLite removes a table's triggers together with the
            // table, and IF EXISTS keeps this step harmless when that has already happened.
            dropTriggers(db);

            db.setTransactionSuccessful();
        } catch(final SQLException sqle) {
            Logger.e(TAG, "dropTables()", sqle);
            throw sqle;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rebuilds the schema in the same database when SQLite reports corruption, losing every memo,
     * file and category row. The drop must come before the create because createTriggers fails if
     * the triggers still exist.
     */
    private static class MyDatabaseErrorHandler implements DatabaseErrorHandler {

        @Override
        public void onCorruption(SQLiteDatabase db) {
            dropTables(db);
            createTables(db);
        }
    }

    public MemoDBHelper(final Context context) {
        // No cursor factory is passed, so queries return the default cursor type.
        super(context, DB_FILE, null, OPERATING_DB_VERSION, new MyDatabaseErrorHandler());
        Logger.d(TAG, "MemoDBHelper()");
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        Logger.d(TAG, "onCreate()");
        // SQLiteOpenHelper calls this when the stored version is 0, so a new install goes straight
        // to the full current schema and none of the alter methods run.
        createTables(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Logger.e(TAG, "onUpgrade() " + oldVersion + " to " + newVersion);

        // Past this check newVersion is always OPERATING_DB_VERSION, which is 9, so each later
        // test on newVersion compares against 9.
        if (newVersion != OPERATING_DB_VERSION) {
            throw new SQLiteException("unknown database version: " + newVersion);
        }

        String exception = "Abnormal DB upgrade case. Converting from " + oldVersion + " to " + newVersion + " should not occur.";

        // Builds for which Utils.isMondrianOrPicassoInProduction() is true accept an upgrade from
        // version 5 or 8 and throw for any other. Other builds migrate only from version 8.
        if (Utils.isMondrianOrPicassoInProduction()) {
            switch (oldVersion) {
                case 5:
                    // Trace for old version 5: newVersion is 9, so neither early exit applies. The
                    // version 8 columns and data rewrites are applied, then the version 9 columns
                    // are added. Old versions 6 and 7 are rejected below.
                    if (newVersion == 6 || newVersion == 7) { throw new IllegalStateException(exception); }
                    alterDBtoVersion8(db);
                    if (newVersion == 8) { break; }
                    alterDBtoVersion9(db);
                    break;
                case 6:
                case 7:
                    throw new IllegalStateException(exception);
                case 8:
                    if (newVersion != 9) { throw new IllegalStateException(exception); }
                    alterDBtoVersion9(db);
                    break;
                default:
                    throw new IllegalStateException("Converting from " + oldVersion + " to " + newVersion + " wasn't implemented.");
            }
        } else {
            // Case 8 adds the version 9 columns and then falls through to the shared break. Any
            // other old version returns with no changes, and SQLiteOpenHelper then records version
            // 9.
            switch (oldVersion) {
                case 8:
                    if (newVersion != 9) { throw new IllegalStateException(exception); }
                    alterDBtoVersion9(db);
                case 9:
                default:
                    break;
            }
        }
    }

    /**
     * Adds sync1 and sync2 to the three tables in one transaction. Memo timestamps and paths are
     * then rewritten in the finally block, after that transaction ends. Because those two calls
     * sit in finally, they also run when an ALTER fails, before the exception propagates.
     */
    private void alterDBtoVersion8(final SQLiteDatabase db) {
        Logger.d(TAG, "alterDBtoVersion8()");
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE memo ADD COLUMN sync1 INTEGER");
            db.execSQL("ALTER TABLE memo ADD COLUMN sync2 TEXT");

            db.execSQL("ALTER TABLE file ADD COLUMN sync1 INTEGER");
            db.execSQL("ALTER TABLE file ADD COLUMN sync2 TEXT");

            db.execSQL("ALTER TABLE category ADD COLUMN sync1 INTEGER");
            db.execSQL("ALTER TABLE category ADD COLUMN sync2 TEXT");

            db.setTransactionSuccessful();
        } catch (final SQLException sqle) {
            Logger.e(TAG, "alterDBtoVersion8()", sqle);
            throw sqle;
        } finally {
            db.endTransaction();

            updateTimestampsToUTC(db);
            updatePathsToRelative(db);
        }
    }

    /**
     * Adds isNeedUpsync to all three tables in one transaction. Existing rows get NULL in the new
     * column, whereas tables built by createTables declare it NOT NULL DEFAULT 0.
     */
    private void alterDBtoVersion9(final SQLiteDatabase db) {
        Logger.d(TAG, "alterDBtoVersion9()");
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE memo ADD COLUMN isNeedUpsync INTEGER");
            db.execSQL("ALTER TABLE file ADD COLUMN isNeedUpsync INTEGER");
            db.execSQL("ALTER TABLE category ADD COLUMN isNeedUpsync INTEGER");

            db.setTransactionSuccessful();
        } catch (final SQLException sqle) {
            Logger.e(TAG, "alterDBtoVersion9()", sqle);
            throw sqle;
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Adds the device's current zone and daylight-saving offset to createdAt and lastModifiedAt of
     * every memo, matching each row by UUID. A SQLiteException is logged and not rethrown, so rows
     * already updated keep the change and the upgrade carries on.
     */
    private void updateTimestampsToUTC(final SQLiteDatabase db) {
        Cursor memoCursor = null;

        try {
            memoCursor = db.query("memo", new String[] {"UUID", "createdAt", "lastModifiedAt"}, null, null, null, null, null);
            if(memoCursor != null && memoCursor.moveToFirst()) {
                do {
                    final String uuid = memoCursor.getString(memoCursor.getColumnIndex("UUID"));
                    long createdAt = memoCursor.getLong(memoCursor.getColumnIndex("createdAt"));
                    long lastModifiedAt = memoCursor.getLong(memoCursor.getColumnIndex("lastModifiedAt"));

                    // shift by the current zone offset plus daylight saving offset
                    final Calendar calInitial = Calendar.getInstance();
                    // Calendar.getInstance() uses the default time zone at the current moment, so
                    // every row gets the same offset whatever its own date. Example: at UTC+9
                    // without daylight saving the offset is 32,400,000 ms, so a createdAt of
                    // 1,000,000 becomes 33,400,000.
                    final long offsetInitial = calInitial.get(Calendar.ZONE_OFFSET) + calInitial.get(Calendar.DST_OFFSET);

                    createdAt += offsetInitial;
                    lastModifiedAt += offsetInitial;

                    final ContentValues values = new ContentValues();
                    values.put("createdAt", createdAt);
                    values.put("lastModifiedAt", lastModifiedAt);

                    final String whereClause = "UUID = ?";
                    // Each row is written back with its own update statement, keyed by the UUID
                    // read from the cursor.
                    db.update("memo", values, whereClause, new String[] {uuid});

                } while(memoCursor.moveToNext());
            }
        } catch (final SQLiteException e) {
            Logger.e(TAG, "Exception occurred in updateTimestampsToUTC().", e);
        } finally {
            if (memoCursor != null) {
                memoCursor.close();
            }
        }
    }

    /**
     * Replaces _data in every memo row, then in every file row, with Utils.getRelativePath of its
     * current value, matching rows by UUID.
     */
    private void updatePathsToRelative(final SQLiteDatabase db) {
        Cursor memoCursor = null;
        try {
            memoCursor = db.query("memo", new String[] {"UUID", "_data"}, null, null, null, null, null);
            if(memoCursor != null && memoCursor.moveToFirst()) {
                do {
                    final String uuid = memoCursor.getString(memoCursor.getColumnIndex("UUID"));
                    final String data = memoCursor.getString(memoCursor.getColumnIndex("_data"));

                    final ContentValues values = new ContentValues();
                    values.put("_data", Utils.getRelativePath(data));

                    final String whereClause = "UUID = ?";
                    db.update("memo", values, whereClause, new String[] {uuid});

                } while(memoCursor.moveToNext());
            }
        } catch (final SQLiteException e) {
            Logger.e(TAG, "Exception occurred in updatePathsToRelative() in memoCursor.", e);
        } finally {
            if (memoCursor != null) {
                memoCursor.close();
            }
        }

        // The file pass has its own try block, so a SQLiteException logged during the memo pass
        // does not stop the file rows from being rewritten.
        Cursor fileCursor = null;
        try {
            fileCursor = db.query("file", new String[] {"UUID", "_data"}, null, null, null, null, null);
            if(fileCursor != null && fileCursor.moveToFirst()) {
                do {
                    final String uuid = fileCursor.getString(fileCursor.getColumnIndex("UUID"));
                    final String data = fileCursor.getString(fileCursor.getColumnIndex("_data"));

                    final ContentValues values = new ContentValues();
                    values.put("_data", Utils.getRelativePath(data));

                    final String whereClause = "UUID = ?";
                    db.update("file", values, whereClause, new String[] {uuid});

                } while(fileCursor.moveToNext());
            }
        } catch(final SQLiteException e) {
            Logger.e(TAG, "Exception occurred in updatePathsToRelative() in fileCursor.", e);
        } finally {
            if (fileCursor != null) {
                fileCursor.close();
            }
        }
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws. This override instead handles any stored
     * version above 9 by wiping and rebuilding memo, file and category, discarding their data,
     * while _sync_state and its rows are kept.
     */
    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Logger.e(TAG, "onDowngrade() " + oldVersion + " to " + newVersion);

        dropTables(db);
        createTables(db);

    }

}
