/*
 * Routes backup-tool broadcasts by action to separate handlers. A TMemo1 restore packs one memo's
 * extras into a record, makes sure the shared TMemo1 converter task is running with a usable
 * context, and queues the record. Restore and backup requests read the path, session and security
 * extras, check the read-storage permission, resolve the path against external storage and hand
 * off to the Migration instance. Failures are reported back through MigrationHelper with a status
 * and an error code, for example (1, 4) when the permission is missing.
 */
package com.samsung.android.app.memo.control.core.migration.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.Toast;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.migration.MemoConverter;
import com.samsung.android.app.memo.control.core.migration.Migration;
import com.samsung.android.app.memo.control.core.migration.task.ConvertKiesTMemo1Task;
import com.samsung.android.app.memo.control.core.migration.utils.MigrationHelper;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.model.migration.TMemo1Data;

import java.io.File;

/**
 * Receiver for the following actions:
 * - com.sec.android.memo.KIES_RESTORES_AMEMO: handles TMemo vER 1.X restoring performed by Kies
 * - com.sec.android.intent.action.REQUEST_BACKUP_MEMO: handles Note backing up performed by Kies
 * - com.sec.android.intent.action.REQUEST_RESTORE_MEMO: handles Note restoring performed by Kies
 * - com.sec.android.intent.action.IS_RESTORE_MEMO_AVAILABLE: accepted, but nothing is done for it
 */
public class KiesReceiver extends BroadcastReceiver {

    private static final String TAG = "KiesReceiver";

    /**
     * Names of the extras read from incoming intents.
     */
    private static final String TITLE_EXTRAS = "title";
    private static final String CONTENT_EXTRAS = "content";
    private static final String CATEGORY_EXTRAS = "category";
    private static final String CREATE_TIME_EXTRAS = "create_t";
    private static final String MODIFY_TIME_EXTRAS = "modify_t";
    private static final String PATH_EXTRAS = "SAVE_PATH";
    private static final String SESSION_EXTRAS = "SESSION_KEY";
    private static final String ACTION_EXTRAS = "ACTION";
    private static final String SOURCE_EXTRAS = "SOURCE";
    private static final String SECURITY_LEVEL_EXTRAS = "SECURITY_LEVEL";
    private static final String EXPORT_SESSION_TIME_EXTRAS = "EXPORT_SESSION_TIME";

    /**
     * Values of the ACTION extra in a backup request; a missing extra reads as 0 and so counts as
     * START.
     */
    private static final int START = 0;
    private static final int STOP = 2;

    /**
     * Outcome of scanning a restore folder, used to pick which migration to start.
     */
    private static final int MIGRATION_TYPE_ERROR = 0;
    private static final int MIGRATION_TYPE_TMEMO2 = 1;
    private static final int MIGRATION_TYPE_MEMO = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with no intent or no action are ignored.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        if (intent.getAction().equals("com.sec.android.memo.KIES_RESTORES_AMEMO")) {
            restoreTMemo1(context, intent);

            /******************
             *  TMemo v2.0 *
             ******************/
        } else if (intent.getAction().equals("com.sec.android.intent.action.REQUEST_RESTORE_MEMO")) {
            restoreTMemo2(context, intent);

            /**************
             *  Note 2.0 *
             **************/
        } else if (intent.getAction().equals("com.sec.android.intent.action.REQUEST_BACKUP_MEMO")) {
            backUpMemo(context, intent);

        } else if (intent.getAction().equals("com.sec.android.intent.action.IS_RESTORE_MEMO_AVAILABLE")) {
            // Nothing to do for this action
        }
    }

    /**
     * Each extra that is absent falls back to an empty string or a zero time, so a record is
     * always built and queued.
     */
    private void restoreTMemo1(Context context, Intent intent) {
        String title = "";
        if (intent.hasExtra(TITLE_EXTRAS)) {
            title = intent.getStringExtra(TITLE_EXTRAS);
        }

        String content = "";
        if (intent.hasExtra(CONTENT_EXTRAS)) {
            content = intent.getStringExtra(CONTENT_EXTRAS);
        }

        String category = "";
        if (intent.hasExtra(CATEGORY_EXTRAS)) {
            category = intent.getStringExtra(CATEGORY_EXTRAS);
        }

        long create_t = 0;
        if (intent.hasExtra(CREATE_TIME_EXTRAS)) {
            create_t = intent.getLongExtra(CREATE_TIME_EXTRAS, 0);
        }

        long modify_t = 0;
        if (intent.hasExtra(MODIFY_TIME_EXTRAS)) {
            modify_t = intent.getLongExtra(MODIFY_TIME_EXTRAS, 0);
        }

        String source = "";
        if (intent.hasExtra(SOURCE_EXTRAS)) {
            source = intent.getStringExtra(SOURCE_EXTRAS);
        }

        Logger.d(TAG, "com.sec.android.memo.KIES_RESTORES_AMEMO received" +
                " from " + source  + ". Extra params:" +
                " title=[" + title + "], content=[" + content + "]" +
                ", category=[" + category + "], create_t=[" + create_t + "], modify_t=[" + modify_t + "]");

        TMemo1Data data = new TMemo1Data(title, content, category, source, create_t, modify_t);

        // When the converter thread is not running, it gets a title and the receiver context,
        // which the stored activity overrides when one exists, and is then started; a thread
        // already running only has its context replaced.
        if (!ConvertKiesTMemo1Task.getInstance().isAlive()) {
            ConvertKiesTMemo1Task.getInstance().setTitle(context.getString(R.string.migrating_memos_from_kies));
            ConvertKiesTMemo1Task.getInstance().setContext(context);

            if (Migration.getInstance().activityContext != null) {
                ConvertKiesTMemo1Task.getInstance().setContext(Migration.getInstance().activityContext);
            }
            ConvertKiesTMemo1Task.getInstance().start();
        } else {
            ConvertKiesTMemo1Task.getInstance().setContext(context);
        }

        // The record is queued only after the converter has been set up.
        MemoConverter.getInstance().addToTMemo1Queue(data);
    }

    /**
     * Decides between a TMemo2 and a memo restore from the files present in the requested folder.
     */
    private void restoreTMemo2(Context context, Intent intent) {
        String path = "";
        if (intent.hasExtra(PATH_EXTRAS)) {
            path = intent.getStringExtra(PATH_EXTRAS);
        }

        String sessionKey = "";
        if (intent.hasExtra(SESSION_EXTRAS)) {
            sessionKey = intent.getStringExtra(SESSION_EXTRAS);
        }

        String source = "";
        if (intent.hasExtra(SOURCE_EXTRAS)) {
            source = intent.getStringExtra(SOURCE_EXTRAS);
        }

        String sessionTime = "";
        if (intent.hasExtra(EXPORT_SESSION_TIME_EXTRAS)) {
            sessionTime = intent.getStringExtra(EXPORT_SESSION_TIME_EXTRAS);
        }

        int securityLevel = 0;
        if (intent.hasExtra(SECURITY_LEVEL_EXTRAS)) {
            securityLevel = intent.getIntExtra(SECURITY_LEVEL_EXTRAS, 0);
        }

        int action = 0;
        if (intent.hasExtra(ACTION_EXTRAS)) {
            action = intent.getIntExtra(ACTION_EXTRAS, 0);
        }

        Logger.d(TAG, "com.sec.android.intent.action.REQUEST_RESTORE_MEMO received" +
                " from " + source + ". Extra params:" +
                " path=[" + path + "], action=[" + action + "], security=[" + securityLevel + "]");

        // Without read-storage permission the request is answered with (1, 4) and nothing is
        // started.
        if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Logger.d(TAG, "Memo app doesn't have android.permission.READ_EXTERNAL_STORAGE.");
            MigrationHelper.getInstance().sendRestoreResponse(context, source, sessionTime, 1, 4);
            return;
        }

        // Paths not under /storage are treated as relative to the external storage root:
        // "/Backup/Memo" becomes the root path plus "/Backup/Memo", and a missing path becomes the
        // root itself.
        if (!path.startsWith("/storage")) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + path;
        }

        // Each matching child overwrites the type, so the last match in listing order wins: a
        // folder listing a.snb and then memo.bk gives a memo restore. Only the file-name suffix is
        // tested.
        int migrationType = MIGRATION_TYPE_ERROR;
        File folder = new File(path);
        // A path that is not a directory, or that cannot be listed, stays at the error type.
        if (folder.isDirectory()) {
            if (folder.list() != null) {
                for (String child : folder.list()) {
                    File file = new File(child);
                    if (file.getAbsolutePath().endsWith(".snb")) {
                        migrationType = MIGRATION_TYPE_TMEMO2;
                    } else if (file.getAbsolutePath().endsWith(".bk")) {
                        migrationType = MIGRATION_TYPE_MEMO;
                    }
                }
            } else {
                migrationType = MIGRATION_TYPE_ERROR;
            }
        }

        switch (migrationType) {
            case MIGRATION_TYPE_TMEMO2:
                Migration.getInstance().startKiesRestoreTMemo2Migration(context, path, source, sessionTime);
                break;
            case MIGRATION_TYPE_MEMO:
                Migration.getInstance().startKiesRestoreMemoMigration(context, path, source, sessionKey, sessionTime, securityLevel);
                break;
            // Neither file kind was found, so the user sees a short failure toast and the sender
            // gets (1, 1).
            case MIGRATION_TYPE_ERROR:
                Logger.e(TAG, "Neither .snb files, nor .bk file are detected in " + path);
                // Informing user: Unable to find the Kies updated files
                Toast.makeText(context, R.string.failed, Toast.LENGTH_SHORT).show();
                MigrationHelper.getInstance().sendRestoreResponse(context, source, sessionTime, 1, 1);
                break;
        }
    }

    /**
     * The permission check and path resolution apply only to START; STOP goes straight to stopping
     * the running backup.
     */
    private void backUpMemo(Context context, Intent intent) {
        String path = "";
        if (intent.hasExtra(PATH_EXTRAS)) {
            path = intent.getStringExtra(PATH_EXTRAS);
        }

        String sessionKey = "";
        if (intent.hasExtra(SESSION_EXTRAS)) {
            sessionKey = intent.getStringExtra(SESSION_EXTRAS);
        }

        String source = "";
        if (intent.hasExtra(SOURCE_EXTRAS)) {
            source = intent.getStringExtra(SOURCE_EXTRAS);
        }

        String sessionTime = "";
        if (intent.hasExtra(EXPORT_SESSION_TIME_EXTRAS)) {
            sessionTime = intent.getStringExtra(EXPORT_SESSION_TIME_EXTRAS);
        }

        int securityLevel = 0;
        if (intent.hasExtra(SECURITY_LEVEL_EXTRAS)) {
            securityLevel = intent.getIntExtra(SECURITY_LEVEL_EXTRAS, 0);
        }

        int action = 0;
        if (intent.hasExtra(ACTION_EXTRAS)) {
            action = intent.getIntExtra(ACTION_EXTRAS, 0);
        }

        Logger.d(TAG, "com.sec.android.intent.action.REQUEST_BACKUP_MEMO received" +
                " from " + source + ". Extra params:" +
                " path=[" + path + "], action=[" + action + "], security=[" + securityLevel + "]");

        if (action == START) {
            if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Logger.d(TAG, "Memo app doesn't have android.permission.READ_EXTERNAL_STORAGE.");
                MigrationHelper.getInstance().sendBackupResponse(context, source, sessionTime, 1, 4);
                return;
            }

            if (!path.startsWith("/storage")) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath() + path;
            }

            Migration.getInstance().startKiesBackUpMemoMigration(context, path, source, sessionKey, sessionTime, securityLevel);
        } else if (action == STOP) {
            Migration.getInstance().stopKiesBackUpMemoMigration();
        } else {
            Logger.e(TAG, "ACTION is invalid, back up is stopped.");
        }
    }
}
