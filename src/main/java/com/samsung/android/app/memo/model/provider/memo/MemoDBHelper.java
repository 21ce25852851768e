/*
 * Creates and migrates the SQLite database behind the memo provider through SQLiteOpenHelper.
 * createTables builds the memo, file, category and _sync_state tables, with their indexes and two
 * triggers, inside one transaction; the first three share the Tbl_Base sync columns and get the
 * same five indexes from createIndexesFor. onUpgrade chains alterDBtoVersionN steps from the
 * stored version up to MemoContract.DB_VERSION. onDowngrade and the corruption handler call
 * dropTables and then createTables, and must keep that order. The triggers keep file and memo rows
 * in step when a memo or category is marked deleted.
 */
package com.samsung.android.app.memo.model.provider.memo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.model.provider.memo.MemoContract.Tbl_Base;
import com.samsung.android.app.memo.model.provider.memo.MemoContract.Tbl_Category;
import com.samsung.android.app.memo.model.provider.memo.MemoContract.Tbl_File;
import com.samsung.android.app.memo.model.provider.memo.MemoContract.Tbl_Memo;
import com.samsung.android.app.memo.model.provider.memo.MemoContract.Tbl_SyncState;

import java.util.Calendar;

final class MemoDBHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper opens or creates this file on the first getWritableDatabase or
     * getReadableDatabase call.
     */
    private static final String DB_FILE = "memo.db";
    private static final String TAG = "MemoDBHelper";

    /**
     * Adds the five indexes every Tbl_Base table gets, on UUID, isDirty, isDeleted, accountName
     * and accountType. Each is named by appending a suffix to tbl_name, so memo gives memo_uuid,
     * memo_sac1 and so on. IF NOT EXISTS lets it run again on a table that already has them. The
     * suffixes must match dropIndexesFor, or a drop would leave indexes behind.
     */
    private static void createIndexesFor(SQLiteDatabase db, String tbl_name) throws SQLException {
        String sql1 = "CREATE INDEX IF NOT EXISTS " + tbl_name + "_uuid ON " + tbl_name + " (" + Tbl_Base.UUID + ");";
        String sql2 = "CREATE INDEX IF NOT EXISTS " + tbl_name + "_sac1 ON " + tbl_name + " (" + Tbl_Base.IS_DIRTY + ");";
        String sql3 = "CREATE INDEX IF NOT EXISTS " + tbl_name + "_sac2 ON " + tbl_name + " (" + Tbl_Base.IS_DELETED + ");";
        String sql4 = "CREATE INDEX IF NOT EXISTS " + tbl_name + "_accountName ON " + tbl_name + " (" + Tbl_Base.ACCOUNT_NAME + ");";
        String sql5 = "CREATE INDEX IF NOT EXISTS " + tbl_name + "_accountType ON " + tbl_name + " (" + Tbl_Base.ACCOUNT_TYPE + ");";

        db.execSQL(sql1);
        db.execSQL(sql2);
        db.execSQL(sql3);
        db.execSQL(sql4);
        db.execSQL(sql5);
    }

    /**
     * Drops the indexes createIndexesFor made, using the same tbl_name-plus-suffix names; IF
     * EXISTS means a missing index raises no error.
     */
    private static void dropIndexesFor(SQLiteDatabase db, String tbl_name) throws SQLException {
        String sql1 = "DROP INDEX IF EXISTS " + tbl_name + "_uuid;";
        String sql2 = "DROP INDEX IF EXISTS " + tbl_name + "_sac1;";
        String sql3 = "DROP INDEX IF EXISTS " + tbl_name + "_sac2;";
        String sql4 = "DROP INDEX IF EXISTS " + tbl_name + "_accountName;";
        String sql5 = "DROP INDEX IF EXISTS " + tbl_name + "_accountType;";

        db.execSQL(sql1);
        db.execSQL(sql2);
        db.execSQL(sql3);
        db.execSQL(sql4);
        db.execSQL(sql5);
    }

    /**
     * The triggers are created without IF NOT EXISTS, so calling this while they still exist
     * throws SQLException. The drop-and-recreate paths call dropTables first for that reason.
     */
    private static void createTriggers(SQLiteDatabase db) throws SQLException {
        // trg_memo_01 fires on every update that sets isDeleted in a memo row, even if the value
        // is unchanged. It copies the new value to every file whose memoUUID matches that memo and
        // marks those files dirty. Example: setting memo X to isDeleted=1 sets isDeleted=1 and
        // isDirty=1 on its files; setting it back to 0 restores them to 0 and again marks them
        // dirty.
        String sql1 = "CREATE TRIGGER trg_memo_01 "
                + "AFTER UPDATE OF " + Tbl_Memo.IS_DELETED + " ON " + Tbl_Memo.TABLE_NAME + " "
                + "FOR EACH ROW "
                + "BEGIN "
                + "    " + "UPDATE " + Tbl_File.TABLE_NAME + " SET "
                + Tbl_File.IS_DIRTY + "=" + MemoContract.YES + ", "
                + Tbl_File.IS_DELETED + "=" + "NEW." + Tbl_Memo.IS_DELETED + " "
                + "WHERE " + Tbl_File.MEMO_UUID + " IS NEW." + Tbl_Memo.UUID + "; "
                + "END; ";

        // trg_memo_02 acts only when the category's new isDeleted is 1. Memos in that category get
        // categoryUUID reset to UUID_NONE, the column's own default, and isDirty set to 1.
        // Undeleting the category later does not give those memos their category back.
        String sql2 = "CREATE TRIGGER trg_memo_02 "
                + "AFTER UPDATE OF " + Tbl_Category.IS_DELETED + " ON " + Tbl_Category.TABLE_NAME + " "
                + "FOR EACH ROW "
                + "WHEN new." + Tbl_Category.IS_DELETED + " IS " + MemoContract.YES + " "
                + "BEGIN "
                + "    " + "UPDATE " + Tbl_Memo.TABLE_NAME + " SET "
                + Tbl_Memo.IS_DIRTY + "=" + MemoContract.YES + ", "
                + Tbl_Memo.CATEGORY_UUID + "=" + "'" + MemoContract.UUID_NONE + "' "
                + "WHERE " + Tbl_Memo.CATEGORY_UUID + " IS NEW." + Tbl_Category.UUID + "; "
                + "END; ";

        db.execSQL(sql1);
        db.execSQL(sql2);
    }

    private static void dropTriggers(SQLiteDatabase db) throws SQLException {
        db.execSQL("DROP TRIGGER IF EXISTS trg_memo_01;");
        db.execSQL("DROP TRIGGER IF EXISTS trg_memo_02;");
    }

    /**
     * Runs all schema statements in one transaction. If any execSQL throws, the error is logged
     * and rethrown, and endTransaction rolls back because setTransactionSuccessful was never
     * reached. Tables and indexes use IF NOT EXISTS, so only the triggers make a second run fail.
     */
    private static void createTables(SQLiteDatabase db) {
        Logger.e(TAG, "createTables()");
        try {
            db.beginTransaction();

            // MEMO table
            String col_list_memo = " ( "
                    + Tbl_Memo.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Tbl_Memo.UUID + " TEXT    NOT NULL UNIQUE, "
                    + Tbl_Memo.IS_DIRTY + " INTEGER NOT NULL DEFAULT " + MemoContract.NO + ", "
                    + Tbl_Memo.IS_DELETED + " INTEGER NOT NULL DEFAULT " + MemoContract.NO + ", "
                    + Tbl_Memo.ACCOUNT_TYPE + " TEXT, "
                    + Tbl_Memo.ACCOUNT_NAME + " TEXT DEFAULT '', "
                    + Tbl_Memo.SYNC1 + " INTEGER, "
                    + Tbl_Memo.SYNC2 + " TEXT, "
                    + Tbl_Memo.IS_NEED_UPSYNC + " INTEGER NOT NULL DEFAULT " + MemoContract.NO + ", "
                    + Tbl_Memo.CREATED_AT + " INTEGER NOT NULL, "
                    + Tbl_Memo.LAST_MODIFIED_AT + " INTEGER NOT NULL, "
                    + Tbl_Memo.CATEGORY_UUID + " TEXT    NOT NULL DEFAULT '" + MemoContract.UUID_NONE + "', "
                    + Tbl_Memo.TITLE + " TEXT    NOT NULL DEFAULT '', "
                    + Tbl_Memo.CONTENT + " TEXT    NOT NULL DEFAULT '', "
                    + Tbl_Memo.XML_CONTENT + " TEXT    NOT NULL DEFAULT '', "
                    + Tbl_Memo.DISPLAY_CONTENT + " TEXT    NOT NULL DEFAULT '', "
                    + Tbl_Memo.VR_FILE_UUID + " TEXT    NOT NULL DEFAULT '', "
                    + Tbl_Memo.STRIPPED_CONTENT + " TEXT    NOT NULL DEFAULT '', "
                    + Tbl_Memo.DATA + " TEXT    NOT NULL DEFAULT '', "
                    + Tbl_Memo.PHONE_NUM + " TEXT, "
                    + Tbl_Memo.IS_FAVORITE + " INTEGER NOT NULL DEFAULT " + MemoContract.NO
                    + ");";

            // The memo table gets three more single-column indexes, named memo_<column>;
            // dropTables drops them by those literal names.
            String create_index_memo_createdAt = "CREATE INDEX IF NOT EXISTS " + Tbl_Memo.TABLE_NAME + "_" + Tbl_Memo.CREATED_AT + " ON " + Tbl_Memo.TABLE_NAME + " (" + Tbl_Memo.CREATED_AT + ");";
            String create_index_memo_lastModifiedAt = "CREATE INDEX IF NOT EXISTS " + Tbl_Memo.TABLE_NAME + "_" + Tbl_Memo.LAST_MODIFIED_AT + " ON " + Tbl_Memo.TABLE_NAME + " (" + Tbl_Memo.LAST_MODIFIED_AT + ");";
            String create_index_memo_categoryUUID = "CREATE INDEX IF NOT EXISTS " + Tbl_Memo.TABLE_NAME + "_" + Tbl_Memo.CATEGORY_UUID + " ON " + Tbl_Memo.TABLE_NAME + " (" + Tbl_Memo.CATEGORY_UUID + ");";
            // Inserts must supply UUID, which is UNIQUE, so a repeated value fails. createdAt and
            // lastModifiedAt are the only other NOT NULL memo columns without a default.
            // accountType, sync1, sync2 and _phoneNum may be NULL.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tbl_Memo.TABLE_NAME + col_list_memo);
            db.execSQL(create_index_memo_createdAt);
            db.execSQL(create_index_memo_lastModifiedAt);
            db.execSQL(create_index_memo_categoryUUID);
            createIndexesFor(db, Tbl_Memo.TABLE_NAME);

            // FILE table
            String col_list_file = " ( "
                    + Tbl_File.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + Tbl_File.UUID + " TEXT    NOT NULL UNIQUE, "
                    + Tbl_File.IS_DIRTY + " INTEGER NOT NULL DEFAULT " + MemoContract.NO + ", "
                    + Tbl_File.IS_DELETED + " INTEGER NOT NULL DEFAULT " + MemoContract.NO + ", "
                    + Tbl_File.ACCOUNT_TYPE + " TEXT, "
                    + Tbl_File.ACCOUNT_NAME + " TEXT DEFAULT '', "
                    + Tbl_File.SYNC1 + " INTEGER, "
                    + Tbl_File.SYNC2 + " TEXT, "
                    + Tbl_File.IS_NEED_UPSYNC + " INTEGER NOT NULL DEFAULT " + MemoContract.NO + ", "
                    + Tbl_File.MEMO_UUID + " TEXT    NOT NULL DEFAULT '', "
                    + Tbl_File.MIME_TYPE + " TEXT    NOT NULL DEFAULT '" + MemoContract.MIME_TYPE_UNKNOWN + "', "
                    + Tbl_File.DISPLAY_NAME + " TEXT    NOT NULL DEFAULT '', "
                    + Tbl_File.SIZE + " INTEGER NOT NULL DEFAULT 0, "
                    + Tbl_File.ORIENTATION + " INTEGER NOT NULL DEFAULT " + MemoContract.DEFAULT_ORIENTATION + ", "
                    + Tbl_File.DATA + " TEXT    NOT NULL "
                    + ");";
            // memoUUID links each file to its memo and is also the column trg_memo_01 matches on.
            // _data is NOT NULL with no default, so every insert must supply it; mime_type falls
            // back to MIME_TYPE_UNKNOWN and orientation to DEFAULT_ORIENTATION.
            String create_index_file_memoUUID = "CREATE INDEX IF NOT EXISTS " + Tbl_File.TABLE_NAME + "_" + Tbl_File.MEMO_UUID + " ON " + Tbl_File.TABLE_NAME + " (" + Tbl_File.MEMO_UUID + ");";
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tbl_File.TABLE_NAME + col_list_file);
            db.execSQL(create_index_file_memoUUID);
            createIndexesFor(db, Tbl_File.TABLE_NAME);

            // CATEGORY table
            String col_list_category = " ( "
                    + Tbl_Category.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Tbl_Category.UUID + " TEXT    NOT NULL UNIQUE, "
                    + Tbl_Category.IS_DIRTY + " INTEGER NOT NULL DEFAULT " + MemoContract.NO + ", "
                    + Tbl_Category.IS_DELETED + " INTEGER NOT NULL DEFAULT " + MemoContract.NO + ", "
                    + Tbl_Category.ACCOUNT_TYPE + " TEXT, "
                    + Tbl_Category.ACCOUNT_NAME + " TEXT DEFAULT '', "
                    + Tbl_Category.SYNC1 + " INTEGER, "
                    + Tbl_Category.SYNC2 + " TEXT, "
                    + Tbl_Category.IS_NEED_UPSYNC + " INTEGER NOT NULL DEFAULT " + MemoContract.NO + ", "
                    + Tbl_Category.ORDER_BY + " INTEGER NOT NULL DEFAULT " + 999999 + ", "
                    + Tbl_Category.DISPLAY_NAME + " TEXT    NOT NULL "
                    + ");";
            // Categories inserted without orderBy get 999999, so in ascending order they sort
            // after any category with a smaller explicit value. _display_name must be supplied.
            String create_index_category_orderBy = "CREATE INDEX IF NOT EXISTS " + Tbl_Category.TABLE_NAME + "_" + Tbl_Category.ORDER_BY + " ON " + Tbl_Category.TABLE_NAME + " (" + Tbl_Category.ORDER_BY + ");";
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tbl_Category.TABLE_NAME + col_list_category);
            db.execSQL(create_index_category_orderBy);
            createIndexesFor(db, Tbl_Category.TABLE_NAME);

            // The _sync_state table gets no indexes and is not dropped by dropTables, so its rows
            // survive onDowngrade and corruption recovery.
            String col_list_syncstate = " ( "
                    + Tbl_SyncState.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Tbl_SyncState.ACCOUNT_TYPE + " TEXT, "
                    + Tbl_SyncState.ACCOUNT_NAME + " TEXT DEFAULT '', "
                    + Tbl_SyncState.DATA + " TEXT "
                    + ");";

            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tbl_SyncState.TABLE_NAME + col_list_syncstate);

            // Triggers come after all tables, since each is attached to one of them (memo or
            // category).
            createTriggers(db);

            db.setTransactionSuccessful();
        } catch (SQLException sqle) {
            Logger.e(TAG, "createTables()", sqle);
            throw sqle;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Drops the indexes, then each table, then the triggers, in one transaction with the same
     * log-and-rethrow handling as createTables.
     */
    private static void dropTables(SQLiteDatabase db) {
        Logger.e(TAG, "dropTables()");
        try {
            db.beginTransaction();

            // MEMO table
            dropIndexesFor(db, Tbl_Memo.TABLE_NAME);
            db.execSQL("DROP INDEX IF EXISTS memo_createdAt;");
            db.execSQL("DROP INDEX IF EXISTS memo_lastModifiedAt;");
            db.execSQL("DROP INDEX IF EXISTS memo_categoryUUID;");
            db.execSQL("DROP TABLE IF EXISTS " + Tbl_Memo.TABLE_NAME + ";");
            // FILE table
            dropIndexesFor(db, Tbl_File.TABLE_NAME);
            db.execSQL("DROP INDEX IF EXISTS file_memoUUID;");
            db.execSQL("DROP TABLE IF EXISTS " + Tbl_File.TABLE_NAME + ";");
            // CATEGORY table
            dropIndexesFor(db, Tbl_Category.TABLE_NAME);
            db.execSQL("DROP INDEX IF EXISTS category_orderBy;");
            db.execSQL("DROP TABLE IF EXISTS " + Tbl_Category.TABLE_NAME + ";");

            dropTriggers(db);

            db.setTransactionSuccessful();
        } catch (SQLException sqle) {
            Logger.e(TAG, "dropTables()", sqle);
            throw sqle;
        } finally {
            db.endTransaction();
        }
    }

    public MemoDBHelper(Context context) {
        // SQLiteOpenHelper compares MemoContract.DB_VERSION with the stored version to choose
        // between onCreate, onUpgrade and onDowngrade. The custom handler replaces the default
        // corruption handling.
        super(context, DB_FILE, null, MemoContract.DB_VERSION, new MyDatabaseErrorHandler());
        Logger.d(TAG, "MemoDBHelper()");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.d(TAG, "onCreate()");
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.e(TAG, "onUpgrade() " + oldVersion + " to " + newVersion);
        // Every case below ends at version 10, so this chain only fits while DB_VERSION stays 10.
        if (newVersion != MemoContract.DB_VERSION) {
            throw new SQLiteException("unknown database version: " + newVersion);
        }
        // When Features.isMondrianOrPicassoInProduction() is true, the stored version must be 5, 8
        // or 9, and each runs every later step in order; for example, 5 runs the version 8, 9 and
        // 10 steps. Versions 6 and 7, and any other, throw IllegalStateException, which makes the
        // open fail.
        if (Features.isMondrianOrPicassoInProduction()) {
            switch (oldVersion) {
                case 5:
                    alterDBtoVersion8(db);
                    alterDBtoVersion9(db);
                    alterDBtoVersion10(db);
                    break;
                case 6:
                case 7:
                    throw new IllegalStateException("Abnormal DB upgrade case. Converting from " + oldVersion + " to " + newVersion + " should not occur.");
                case 8:
                    alterDBtoVersion9(db);
                    alterDBtoVersion10(db);
                    break;
                case 9:
                    alterDBtoVersion10(db);
                    break;
                default:
                    throw new IllegalStateException("Converting from " + oldVersion + " to " + newVersion + " wasn't implemented.");
            }
        } else {
            // Otherwise only versions 8 and 9 are migrated. Any other stored version passes with
            // no schema change, and SQLiteOpenHelper still records the new version.
            switch (oldVersion) {
                case 8:
                    alterDBtoVersion9(db);
                    alterDBtoVersion10(db);
                    break;
                case 9:
                    alterDBtoVersion10(db);
                    break;
            }
        }

    }

    /**
     * Adds sync1 and sync2 to the three synced tables in one transaction. The finally block then
     * converts timestamps and paths after endTransaction. Those conversions run even when an ALTER
     * fails, before the exception leaves this method.
     */
    private void alterDBtoVersion8(SQLiteDatabase db) {
        Logger.d(TAG, "alterDBtoVersion8()");
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE " + Tbl_Memo.TABLE_NAME + " ADD COLUMN " + Tbl_Memo.SYNC1 + " INTEGER");
            db.execSQL("ALTER TABLE " + Tbl_Memo.TABLE_NAME + " ADD COLUMN " + Tbl_Memo.SYNC2 + " TEXT");
            db.execSQL("ALTER TABLE " + Tbl_File.TABLE_NAME + " ADD COLUMN " + Tbl_File.SYNC1 + " INTEGER");
            db.execSQL("ALTER TABLE " + Tbl_File.TABLE_NAME + " ADD COLUMN " + Tbl_File.SYNC2 + " TEXT");
            db.execSQL("ALTER TABLE " + Tbl_Category.TABLE_NAME + " ADD COLUMN " + Tbl_Category.SYNC1 + " INTEGER");
            db.execSQL("ALTER TABLE " + Tbl_Category.TABLE_NAME + " ADD COLUMN " + Tbl_Category.SYNC2 + " TEXT");
            db.setTransactionSuccessful();
        } catch (SQLException sqle) {
            Logger.e(TAG, "alterDBtoVersion8()", sqle);
            throw sqle;
        } finally {
            db.endTransaction();
            updateTimestampsToUTC(db);
            updatePathsToRelative(db);
        }
    }

    private void alterDBtoVersion9(SQLiteDatabase db) {
        Logger.d(TAG, "alterDBtoVersion9()");
        db.beginTransaction();
        try {
            // ALTER TABLE here adds no NOT NULL constraint or default, so rows that existed before
            // the upgrade hold NULL where a freshly created table would hold NO.
            db.execSQL("ALTER TABLE " + Tbl_Memo.TABLE_NAME + " ADD COLUMN " + Tbl_Memo.IS_NEED_UPSYNC + " INTEGER");
            db.execSQL("ALTER TABLE " + Tbl_File.TABLE_NAME + " ADD COLUMN " + Tbl_File.IS_NEED_UPSYNC + " INTEGER");
            db.execSQL("ALTER TABLE " + Tbl_Category.TABLE_NAME + " ADD COLUMN " + Tbl_Category.IS_NEED_UPSYNC + " INTEGER");
            db.setTransactionSuccessful();
        } catch (SQLException sqle) {
            Logger.e(TAG, "alterDBtoVersion9()", sqle);
            throw sqle;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds columns to memo only. As in version 9, existing rows read NULL in these columns rather
     * than the '' or NO defaults that createTables sets.
     */
    private void alterDBtoVersion10(SQLiteDatabase db) {
        Logger.d(TAG, "alterDBtoVersion10()");
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE " + Tbl_Memo.TABLE_NAME + " ADD COLUMN " + Tbl_Memo.XML_CONTENT + " TEXT");
            db.execSQL("ALTER TABLE " + Tbl_Memo.TABLE_NAME + " ADD COLUMN " + Tbl_Memo.DISPLAY_CONTENT + " TEXT");
            db.execSQL("ALTER TABLE " + Tbl_Memo.TABLE_NAME + " ADD COLUMN " + Tbl_Memo.IS_FAVORITE + " INTEGER");
            db.setTransactionSuccessful();
        } catch (SQLException sqle) {
            Logger.e(TAG, "alterDBtoVersion10()", sqle);
            throw sqle;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * This method is for upgrading to DB version 8 from lower versions. The
     * long-typed data will be converted to UTC format.
     */
    private void updateTimestampsToUTC(SQLiteDatabase db) {
        // Shifts each row's createdAt and lastModifiedAt by the device zone offset plus the DST
        // offset. The offset is read at the current time, so every row gets the same shift; for
        // example, at UTC+9 with no DST both values grow by 32,400,000 ms.
        Cursor cursor = null;
        boolean transactionStarted = false;
        try {
            cursor = db.query(Tbl_Memo.TABLE_NAME, new String[] {
                    Tbl_Memo.UUID, Tbl_Memo.CREATED_AT, Tbl_Memo.LAST_MODIFIED_AT
            }, null, null, null, null, null);
            // The transaction starts only when there is at least one row. The flag records this so
            // that finally ends only what was begun.
            if (cursor != null && cursor.moveToFirst()) {
                db.beginTransaction();
                transactionStarted = true;
                do {
                    String uuid = cursor.getString(cursor.getColumnIndex(Tbl_Memo.UUID));

                    long createdAt = cursor.getLong(cursor.getColumnIndex(Tbl_Memo.CREATED_AT));
                    long lastModifiedAt = cursor.getLong(cursor.getColumnIndex(Tbl_Memo.LAST_MODIFIED_AT));

                    Calendar calendar = Calendar.getInstance();
                    long utcOffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
                    createdAt += utcOffset;
                    lastModifiedAt += utcOffset;

                    ContentValues values = new ContentValues();
                    values.put(Tbl_Memo.CREATED_AT, createdAt);
                    values.put(Tbl_Memo.LAST_MODIFIED_AT, lastModifiedAt);

                    // Rows are matched by UUID, which is UNIQUE, so each update touches one row.
                    db.update(Tbl_Memo.TABLE_NAME, values, Tbl_Memo.UUID + " = ?", new String[] {
                            uuid
                    });
                } while (cursor.moveToNext());
                db.setTransactionSuccessful();
            }
        } catch (SQLiteException exception) {
            // The exception is logged, not rethrown. setTransactionSuccessful is skipped, so
            // endTransaction discards this pass and the method returns normally.
            Logger.e(TAG, "Exception occurred in updateTimestampsToUTC().", exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (transactionStarted) {
                db.endTransaction();
            }
        }
    }

    /**
     * This is for upgrading to DB version 8 from lower versions. All file paths
     * of memo and file will be changed to relative path
     */
    private void updatePathsToRelative(SQLiteDatabase db) {
        // Replaces each _data value with Utils.getRelativePath of it, first for memo rows and then
        // for file rows. The two passes use separate cursors and transactions, so an
        // SQLiteException in the memo pass is logged and the file pass still runs.
        Cursor dataCursor = null;
        boolean memoTransactionStarted = false;
        try {
            dataCursor = db.query(Tbl_Memo.TABLE_NAME, new String[] {
                    Tbl_Memo.UUID, Tbl_Memo.DATA
            }, null, null, null, null, null);
            if (dataCursor != null && dataCursor.moveToFirst()) {
                db.beginTransaction();
                memoTransactionStarted = true;
                do {
                    String uuid = dataCursor.getString(dataCursor.getColumnIndex(Tbl_Memo.UUID));
                    String data = dataCursor.getString(dataCursor.getColumnIndex(Tbl_Memo.DATA));

                    ContentValues values = new ContentValues();
                    values.put(Tbl_Memo.DATA, Utils.getRelativePath(data));
                    db.update(Tbl_Memo.TABLE_NAME, values, Tbl_Memo.UUID + " = ?", new String[] {
                            uuid
                    });
                } while (dataCursor.moveToNext());
                db.setTransactionSuccessful();
            }
        } catch (SQLiteException exception) {
            Logger.e(TAG, "Exception occurred in updatePathsToRelative() in memoCursor.", exception);
        } finally {
            if (dataCursor != null) {
                dataCursor.close();
            }
            if (memoTransactionStarted) {
                db.endTransaction();
            }
        }

        Cursor fileCursor = null;
        boolean fileTransactionStarted = false;
        try {
            fileCursor = db.query(Tbl_File.TABLE_NAME, new String[] {
                    Tbl_File.UUID, Tbl_File.DATA
            }, null, null, null, null, null);
            if (fileCursor != null && fileCursor.moveToFirst()) {
                db.beginTransaction();
                fileTransactionStarted = true;
                do {
                    String uuid = fileCursor.getString(fileCursor.getColumnIndex(Tbl_File.UUID));
                    String data = fileCursor.getString(fileCursor.getColumnIndex(Tbl_File.DATA));

                    ContentValues values = new ContentValues();
                    values.put(Tbl_File.DATA, Utils.getRelativePath(data));
                    db.update(Tbl_File.TABLE_NAME, values, Tbl_File.UUID + " = ?", new String[] {
                            uuid
                    });
                } while (fileCursor.moveToNext());
                db.setTransactionSuccessful();
            }
        } catch (SQLiteException exception) {
            Logger.e(TAG, "Exception occurred in updatePathsToRelative() in fileCursor.", exception);
        } finally {
            if (fileCursor != null) {
                fileCursor.close();
            }
            if (fileTransactionStarted) {
                db.endTransaction();
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.e(TAG, "onDowngrade() " + oldVersion + " to " + newVersion);
        // Downgrading discards every memo, file and category row by dropping and rebuilding those
        // tables.
        dropTables(db);
        createTables(db);
    }

    /**
     * Replaces SQLiteOpenHelper's default corruption handling with the same drop-and-recreate used
     * for downgrades, applied to the open database object it is given.
     */
    private static class MyDatabaseErrorHandler implements DatabaseErrorHandler {

        /**
         * {@inheritDoc}
         * <p/>
         * The method invoked when database corruption is detected.
         *
         * @param dbObj the {@link SQLiteDatabase} object representing the
         *              database on which corruption is detected.
         */
        @Override
        public void onCorruption(SQLiteDatabase dbObj) {
            // Any SQLException from dropTables or createTables propagates out of onCorruption.
            dropTables(dbObj);
            createTables(dbObj);
        }
    }
}
