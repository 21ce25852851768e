/*
 * Handles memo backup and restore requests from an external backup client and answers them with
 * response broadcasts. onReceive dispatches on the intent action. A TMemo1 request queues one memo
 * record on MemoConverter and makes sure the shared ConvertKiesTMemo1Task is running. A restore
 * request checks read permission and the path, looks in the folder for .snb or .bk files and hands
 * off to Migration. A backup request starts or stops a Migration backup. Requests rejected here
 * are answered at once through the public static send methods, which need no receiver instance.
 */
package com.samsung.android.app.migration.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.Toast;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.migration.MemoConverter;
import com.samsung.android.app.migration.Migration;
import com.samsung.android.app.migration.task.ConvertKiesTMemo1Task;
import com.samsung.android.app.migration.task.TMemo1Data;

import java.io.File;
import java.io.IOException;

public class KiesReceiver extends BroadcastReceiver {

    private static final String TAG = "KiesReceiver";

    // Kies intent action from WSS to memo application for WSS data back up
    public static final String KIES_INTENT_BACKUP_REQUEST
            = "com.sec.android.intent.action.REQUEST_BACKUP_MEMO";

    // intent action response for WSS data back up
    public static final String KIES_INTENT_BACKUP_RESPONSE
            = "com.sec.android.intent.action.RESPONSE_BACKUP_MEMO";

    // Kies intent action from WSS to memo application for checking if restore is available
    public static final String KIES_INTENT_IS_RESTORE_AVAILABLE
            = "com.sec.android.intent.action.IS_RESTORE_MEMO_AVAILABLE";

    // Kies intent action from WSS to memo application for WSS data restore
    public static final String KIES_INTENT_RESTORE_REQUEST
            = "com.sec.android.intent.action.REQUEST_RESTORE_MEMO";

    // intent action response for WSS data restore
    public static final String KIES_INTENT_RESTORE_RESPONSE
            = "com.sec.android.intent.action.RESPONSE_RESTORE_MEMO";

    // Kies intent action for T-Memo 1.0 data restore
    public static final String KIES_INTENT_TMEMO1_REQUEST
            = "com.sec.android.memo.KIES_RESTORES_AMEMO";

    // intent action response for T-Memo 1.0 data restore
    public static final String KIES_INTENT_TMEMO1_RESPONSE
            = "com.sec.android.memo.KIES_RESPONSE_AMEMO";

    // Permission required to receive the backup/restore responses
    private static String WSS_PERMISSION = "com.wssnps.permission.COM_WSSNPS";

    /**
     * Extra holding the backup or restore folder; a value not starting with "/storage" is appended
     * to the external storage root.
     */
    private static final String PATH_EXTRAS = "SAVE_PATH";

    /**
     * Session key extra, read only for memo restore and backup and passed on to Migration
     * unchanged.
     */
    public static final String SESSION_EXTRAS = "SESSION_KEY";

    /**
     * Requests read the sender tag under this key, and every response writes it back under the
     * same key.
     */
    private static final String SOURCE = "SOURCE";

    public static final String SOURCE_EXTRAS = "SOURCE";

    /**
     * Read from requests and echoed in backup and restore responses under the same key string,
     * EXPORT_SESSION_TIME_EXTRAS.
     */
    private static final String EXPORT_SESSION_TIME = "EXPORT_SESSION_TIME";

    private static final String EXPORT_SESSION_TIME_EXTRAS = "EXPORT_SESSION_TIME";

    private static final String ACTION_EXTRAS = "ACTION";

    /**
     * Security level, forwarded only to the .bk restore and to backup; it is 0 when absent.
     */
    private static final String SECURITY_LEVEL_EXTRAS = "SECURITY_LEVEL";

    /**
     * Values of the ACTION extra. Because a missing ACTION also reads as 0, a backup request
     * without it starts a backup.
     */
    private static final int START = 0x00;

    private static final int STOP = 0x02;

    /**
     * The next five keys carry the fields of a single TMemo1 record.
     */
    private static final String CONTENT_EXTRAS = "content";

    public static final String TITLE_EXTRAS = "title";

    public static final String CATEGORY_EXTRAS = "category";

    public static final String CREATE_TIME_EXTRAS = "create_t";

    public static final String MODIFY_TIME_EXTRAS = "modify_t";

    /**
     * RESULT tells success or failure and ERR_CODE gives the reason; every failure reply sent from
     * this class pairs RESULT_CODE_FAIL with a specific ERR_CODE.
     */
    private static final String RESULT = "RESULT";
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_FAIL = 1;

    private static final String ERR_CODE = "ERR_CODE";
    public static final int ERR_CODE_SUCCESS = 0;
    public static final int ERR_CODE_UNKNOWN_ERROR = 1;
    public static final int ERR_CODE_STORAGE_FULL = 2;
    public static final int ERR_CODE_INVALID_DATA = 3;
    public static final int ERR_CODE_PERMISSION_FAIL = 4;

    /**
     * Always written as 0 in every response built here.
     */
    private static final String REQ_SIZE = "REQ_SIZE";

    /**
     * Folder classification used by restoreTMemo2: ERROR means no .snb or .bk entry was found.
     */
    private static final int MIGRATION_TYPE_ERROR = 0;
    private static final int MIGRATION_TYPE_TMEMO2 = 1;
    private static final int MIGRATION_TYPE_MEMO = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action carry nothing to dispatch on and are dropped.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        if (intent.getAction().equals(KIES_INTENT_TMEMO1_REQUEST)) {
            // T-Memo 1.0 restore
            restoreTMemo1(context, intent);
        } else if (intent.getAction().equals(KIES_INTENT_RESTORE_REQUEST)) {
            // Memo restore
            restoreTMemo2(context, intent);
        } else if (intent.getAction().equals(KIES_INTENT_BACKUP_REQUEST)) {
            // Memo back up
            backUpMemo(context, intent);
        } else if (intent.getAction().equals(KIES_INTENT_IS_RESTORE_AVAILABLE)) {
        }

    }

    /**
     * Builds a TMemo1Data from the extras and queues it; a missing string extra becomes "" and a
     * missing time becomes 0.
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
        if (intent.hasExtra(SOURCE)) {
            source = intent.getStringExtra(SOURCE);
        }

        Logger.d(TAG, KIES_INTENT_TMEMO1_REQUEST + " received from "
                + source
                + ". Extra params: " + TITLE_EXTRAS + "=[" + title + "], "
                + CONTENT_EXTRAS + "=[" + content + "], "
                + CATEGORY_EXTRAS + "=[" + category + "], "
                + CREATE_TIME_EXTRAS + "=[" + create_t + "], "
                + MODIFY_TIME_EXTRAS + "=[" + modify_t + "]");

        TMemo1Data data = new TMemo1Data(title, content, category,
                source, create_t, modify_t);
        // The task is a shared singleton. If it is not running, it gets its title and a context
        // and is started. The activity context from Migration, when present, replaces the receiver
        // context set just before it.
        if (!ConvertKiesTMemo1Task.getInstance().isAlive()) {
            ConvertKiesTMemo1Task.getInstance().setTitle(context
                    .getString(R.string.migrating_memos_from_kies));
            ConvertKiesTMemo1Task.getInstance().setContext(context);
            if (Migration.getInstance().activityContext != null) {
                ConvertKiesTMemo1Task.getInstance().
                        setContext(Migration.getInstance().activityContext);
            }
            ConvertKiesTMemo1Task.getInstance().start();
        } else {
            // An already running task only gets the newest receiver context.
            ConvertKiesTMemo1Task.getInstance().setContext(context);
        }
        // The record is queued whether or not the task was just started, so each broadcast adds
        // exactly one record.
        MemoConverter.getInstance().addToTMemo1Queue(data);
    }

    /**
     * Restores memos from a folder. It checks read permission, resolves and confines the path,
     * detects the backup format from file extensions and starts the matching Migration restore.
     * Each rejection sends a failure response.
     */
    private void restoreTMemo2(Context context, Intent intent) {
        String path = "";
        if (intent.hasExtra(PATH_EXTRAS)) {
            path = intent.getStringExtra(PATH_EXTRAS);
        }
        String session = "";
        if (intent.hasExtra(SESSION_EXTRAS)) {
            session = intent.getStringExtra(SESSION_EXTRAS);
        }
        String source = "";
        if (intent.hasExtra(SOURCE)) {
            source = intent.getStringExtra(SOURCE);
        }
        String exportSessionTime = "";
        if (intent.hasExtra(EXPORT_SESSION_TIME)) {
            exportSessionTime = intent.getStringExtra(EXPORT_SESSION_TIME);
        }
        int securityLevel = 0;
        if (intent.hasExtra(SECURITY_LEVEL_EXTRAS)) {
            securityLevel = intent.getIntExtra(SECURITY_LEVEL_EXTRAS, 0);
        }
        int action = 0;
        if (intent.hasExtra(ACTION_EXTRAS)) {
            action = intent.getIntExtra(ACTION_EXTRAS, 0);
        }

        Logger.d(TAG, KIES_INTENT_RESTORE_REQUEST + " received from "
                + source
                + ". Extra params: "
                + PATH_EXTRAS + "=[" + path + "], "
                + ACTION_EXTRAS + "=[" + action + "], "
                + SECURITY_LEVEL_EXTRAS + "=[" + securityLevel + "]");

        // Without READ_EXTERNAL_STORAGE nothing is read, and the request is answered with
        // ERR_CODE_PERMISSION_FAIL.
        boolean isPermissionGranted = false;
        if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            isPermissionGranted = true;
        } else {
            Logger.d(TAG, "Memo app doesn't have "
                    + Manifest.permission.READ_EXTERNAL_STORAGE + ".");
        }

        if (isPermissionGranted) {
            File baseDir;
            // Example: "/backup/memo" becomes the external root plus "/backup/memo", with that
            // root as the base. "/storage/emulated/0/x" is kept as is, with base "/storage". An
            // empty path resolves to the external root itself, which still passes the containment
            // check.
            if (!path.startsWith("/storage")) {
                baseDir = Environment.getExternalStorageDirectory();
                path = baseDir.getAbsolutePath() + path;
            } else {
                baseDir = new File("/storage");
            }
            File dir = new File(path);
            // After canonical resolution, a path that uses ".." or links to leave the base is
            // refused with ERR_CODE_INVALID_DATA before any file is listed.
            if (!isInsideDirectory(baseDir, dir)) {
                Logger.e(TAG, "Restore path is outside of " + baseDir.getAbsolutePath()
                        + ": " + path);
                sendRestoreResponse(context, source, exportSessionTime,
                        RESULT_CODE_FAIL, ERR_CODE_INVALID_DATA);
                return;
            }
            // Only entry names are tested. When a folder holds both kinds, the last matching entry
            // in list order wins, and File.list gives no order. A missing path, a plain file or an
            // empty folder leaves the type as ERROR.
            int fileType = MIGRATION_TYPE_ERROR;
            if (dir.isDirectory()) {
                for (String s : dir.list()) {
                    File file = new File(s);
                    if (file.getAbsolutePath().endsWith(".snb")) {
                        fileType = MIGRATION_TYPE_TMEMO2;
                    } else if (file.getAbsolutePath().endsWith(".bk")) {
                        fileType = MIGRATION_TYPE_MEMO;
                    }
                }
            }

            // The undo bar is hidden only when a restore will actually start and the activity with
            // its list fragment exists.
            if (fileType != MIGRATION_TYPE_ERROR
                    && Migration.getInstance() != null
                    && Migration.getInstance().activityContext != null
                    && Migration.getInstance().activityContext.mMemoListFragment != null) {
                Migration.getInstance().activityContext.mMemoListFragment.hideUndoBar();
            }

            // Only the ERROR case replies here; the two migration cases send no response from this
            // method.
            switch (fileType) {
                case MIGRATION_TYPE_ERROR:
                    Logger.e(TAG, "Neither .snb files, nor .bk file are detected in "
                            + path);
                    Toast.makeText(context, R.string.failed, Toast.LENGTH_SHORT).show();
                    sendRestoreResponse(context, source, exportSessionTime,
                            RESULT_CODE_FAIL, ERR_CODE_UNKNOWN_ERROR);
                    break;
                case MIGRATION_TYPE_TMEMO2:
                    Migration.getInstance().startKiesRestoreTMemo2Migration(context, path, source,
                            exportSessionTime);
                    break;
                case MIGRATION_TYPE_MEMO:
                    Migration.getInstance().startKiesRestoreMemoMigration(context, path, source,
                            session, exportSessionTime, securityLevel);
                    break;
            }
        } else {
            sendRestoreResponse(context, source, exportSessionTime,
                    RESULT_CODE_FAIL, ERR_CODE_PERMISSION_FAIL);
        }
    }

    /**
     * Starts or stops a memo backup depending on the ACTION extra. Starting uses the same
     * permission check and path confinement as restore.
     */
    private void backUpMemo(Context context, Intent intent) {
        String path = "";
        if (intent.hasExtra(PATH_EXTRAS)) {
            path = intent.getStringExtra(PATH_EXTRAS);
        }
        String session = "";
        if (intent.hasExtra(SESSION_EXTRAS)) {
            session = intent.getStringExtra(SESSION_EXTRAS);
        }
        String source = "";
        if (intent.hasExtra(SOURCE)) {
            source = intent.getStringExtra(SOURCE);
        }
        String exportSessionTime = "";
        if (intent.hasExtra(EXPORT_SESSION_TIME)) {
            exportSessionTime = intent.getStringExtra(EXPORT_SESSION_TIME);
        }
        int securityLevel = 0;
        if (intent.hasExtra(SECURITY_LEVEL_EXTRAS)) {
            securityLevel = intent.getIntExtra(SECURITY_LEVEL_EXTRAS, 0);
        }
        int action = 0;
        if (intent.hasExtra(ACTION_EXTRAS)) {
            action = intent.getIntExtra(ACTION_EXTRAS, 0);
        }

        Logger.d(TAG, KIES_INTENT_BACKUP_REQUEST + " received from "
                + source
                + ". Extra params: "
                + PATH_EXTRAS + "=[" + path + "], "
                + ACTION_EXTRAS + "=[" + action + "], "
                + SECURITY_LEVEL_EXTRAS + "=[" + securityLevel + "]");

        // START requires read permission and a confined path. No file check is done, because the
        // folder is the backup target.
        if (action == START) {
            boolean isPermissionGranted = false;
            if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                isPermissionGranted = true;
            } else {
                Logger.d(TAG, "Memo app doesn't have "
                        + Manifest.permission.READ_EXTERNAL_STORAGE + ".");
            }

            if (isPermissionGranted) {
                File baseDir;
                if (!path.startsWith("/storage")) {
                    baseDir = Environment.getExternalStorageDirectory();
                    path = baseDir.getAbsolutePath() + path;
                } else {
                    baseDir = new File("/storage");
                }
                if (!isInsideDirectory(baseDir, new File(path))) {
                    Logger.e(TAG, "Back up path is outside of " + baseDir.getAbsolutePath()
                            + ": " + path);
                    sendBackupResponse(context, source, exportSessionTime,
                            RESULT_CODE_FAIL, ERR_CODE_INVALID_DATA);
                    return;
                }
                Migration.getInstance().startKiesBackUpMemoMigration(context, path, source,
                        session, exportSessionTime, securityLevel);
            } else {
                sendBackupResponse(context, source, exportSessionTime,
                        RESULT_CODE_FAIL, ERR_CODE_PERMISSION_FAIL);
            }

        } else if (action == STOP) {
            Migration.getInstance().stopKiesBackUpMemoMigration();
        } else {
            // An unknown ACTION value is only logged, and no response is broadcast.
            Logger.e(TAG, "ACTION is invalid, back up is stopped.");
        }
    }

    /**
     * Compares canonical paths, which resolves "." and ".." and follows symbolic links. Matching
     * the base plus a separator stops "/storage2/x" from passing for base "/storage". An
     * IOException while resolving counts as outside, so a path that cannot be resolved is
     * rejected.
     */
    private static boolean isInsideDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath)
                    || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Broadcasts the backup outcome only to receivers holding WSS_PERMISSION. It echoes the source
     * and session time so the requester can match the reply to its request.
     */
    public static void sendBackupResponse(Context context, String source, String ExportSessionTime,
            int status, int errCode) {
        Logger.d(TAG, KIES_INTENT_BACKUP_RESPONSE + ": res = " + status + " code = " + errCode
            + " source = " + source);
        Intent intent = new Intent(KIES_INTENT_BACKUP_RESPONSE);
        intent.putExtra(RESULT, status);
        intent.putExtra(ERR_CODE, errCode);
        intent.putExtra(REQ_SIZE, 0);
        intent.putExtra(SOURCE, source);
        intent.putExtra(EXPORT_SESSION_TIME_EXTRAS, ExportSessionTime);
        context.sendBroadcast(intent, WSS_PERMISSION);
    }

    /**
     * Same reply layout as the backup response, but with the restore response action.
     */
    public static void sendRestoreResponse(Context context, String source, String ExportSessionTime,
            int status, int errCode) {
        Logger.d(TAG, KIES_INTENT_RESTORE_RESPONSE + ": res = " + status + " code = " + errCode
                + " source = " + source);
        Intent intent = new Intent(KIES_INTENT_RESTORE_RESPONSE);
        intent.putExtra(RESULT, status);
        intent.putExtra(ERR_CODE, errCode);
        intent.putExtra(REQ_SIZE, 0);
        intent.putExtra(SOURCE, source);
        intent.putExtra(EXPORT_SESSION_TIME_EXTRAS, ExportSessionTime);
        context.sendBroadcast(intent, WSS_PERMISSION);
    }

    /**
     * Reply for a TMemo1 record. It has no session-time extra, since TMemo1 requests carry none.
     */
    public static void sendTMemo1RestoreResponse(Context context, String source,
            int status, int errCode) {
        Logger.d(TAG, KIES_INTENT_TMEMO1_RESPONSE + ": res = " + status + " code = " + errCode
                + " source = " + source);
        Intent intent = new Intent(KIES_INTENT_TMEMO1_RESPONSE);
        intent.putExtra(RESULT, status);
        intent.putExtra(ERR_CODE, errCode);
        intent.putExtra(REQ_SIZE, 0);
        intent.putExtra(SOURCE, source);
        context.sendBroadcast(intent);
    }
}
