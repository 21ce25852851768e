/*
 * Coordinates importing memos from the older TMemo1 and TMemo2 apps, backup and restore tasks
 * started from outside, and the account sync and import prompts shown after launch. startMigration
 * must run first: it stores the activity, derives the TMemo1 database path and launches
 * MigrationTask. That task's onPreExecute detects the old app, doInBackground migrates local
 * memos, re-attaches or restarts running tasks and dismisses stale dialogs, and onPostExecute
 * calls showSyncMemoDialog. Progress lives in the singleton's fields and in SharedPref flags, so
 * finished steps stay finished across launches. setPassword wakes a thread waiting on passwordLock
 * for an archive password.
 */
package com.samsung.android.app.migration;

import android.Manifest;
import android.accounts.Account;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Environment;

import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.MemoApp;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.util.AccountHelper;
import com.samsung.android.app.memo.util.FileHelper;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.migration.dialog.ImportDialog;
import com.samsung.android.app.migration.dialog.SyncMemoDialog;
import com.samsung.android.app.migration.receiver.KiesReceiver;
import com.samsung.android.app.migration.snbdownload.SNBDownloader;
import com.samsung.android.app.migration.task.BackupMemoTask;
import com.samsung.android.app.migration.task.ConvertKiesTMemo1Task;
import com.samsung.android.app.migration.task.ConvertLocalTMemo1Task;
import com.samsung.android.app.migration.task.ConvertTMemo2Task;
import com.samsung.android.app.migration.task.RestoreMemoTask;
import com.samsung.android.app.migration.utils.MemoAppInfoHelper;
import com.samsung.android.app.migration.utils.SharedPref;
import com.samsung.android.app.migration.utils.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Manages migration functionalities after Memo first launch.
 */

public class Migration {
    private static final String TAG = "Migration";

    // display flags
    public static final int STATE_SYNC_MEMO_DIALOG_READY_TO_DISPLAY = 0;
    public static final int STATE_SYNC_MEMO_DIALOG_DISPLAYING = 1;
    public static final int STATE_SYNC_MEMO_DIALOG_DISPLAYED = 2;

    /**
     * Import states share numeric values with the sync dialog states, but they are stored and
     * compared separately.
     */
    public static final int STATE_TMEMO_IMPORT_READY_TO_DISPLAY = 0;
    public static final int STATE_TMEMO_IMPORT_CHECK_SERVER = 1;
    public static final int STATE_TMEMO_IMPORT_DIALOG_DISPLAYING = 2;
    public static final int STATE_TMEMO_IMPORT_DISPLAYED = 3;

    /**
     * Folder scanned for local TMemo2 .snb files; it ends in a slash so that file names can be
     * appended.
     */
    private static final String LOCAL_TMEMO2_DEFAULT_PATH = (new StringBuilder(String.valueOf(Environment
            .getExternalStorageDirectory().getPath()))).append("/").append("TMemo").append("/")
            .toString();
    public static final String SNB_CLICK_DEFAULT_PATH = (new StringBuilder(String.valueOf(Environment
            .getExternalStorageDirectory().getAbsolutePath()))).append("/Download/").toString();

    /**
     * Set by startMigration, so getTMemo1Data must not run before it.
     */
    private static String TMEMO1_DB_PATH;

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static Migration instance = new Migration();
    private String password = null;

    public Main activityContext;
    /**
     * TMemo1 rows from getTMemo1Data, handed to ConvertLocalTMemo1Task.
     */
    private Cursor cursor;
    /**
     * Paths of .snb files for the local and the folder-restore imports; getTMemo2Data sets each to
     * null when it finds none.
     */
    private ArrayList<String> localSnbPaths;
    private ArrayList<String> kiesSnbPaths;
    private BackupMemoTask backupMemoTask;
    private RestoreMemoTask restoreMemoTask;
    private ConvertTMemo2Task convertTask;

    /**
     * Application context for building tasks; filled from activityContext where it is still null.
     */
    private Context context;

    /**
     * Old app found by onPreExecute: "TMemo1", "TMemo2" or null.
     */
    private String TMemoApp;

    private boolean isInBackground = false;

    /**
     * Read-only handle to the TMemo1 database; it stays open while the cursor is used, until
     * closeTmemo1Database.
     */
    public static SQLiteDatabase checkDB = null;

    public static Migration getInstance() {
        return instance;
    }

    /**
     * Threads waiting for a password wait on this object; setPassword notifies at most one of
     * them.
     */
    public Object passwordLock = new Object();

    private Migration() {
    }

    public void resetPassword() {
        password = null;
    }

    public String getPassword() {
        return password;
    }

    public boolean isInBackground() {
        return isInBackground;
    }

    public void setIsInBackground(boolean val) {
        isInBackground = val;
    }

    /**
     * Derives the TMemo1 database path from the parent of this app's data directory; for example,
     * a data dir of /data/data/x gives /data/data/com.sec.android.app.memo/databases/Memo.db. It
     * then marks the app as in the foreground and runs MigrationTask asynchronously.
     */
    public void startMigration(Main activity) {
        activityContext = activity;
        File memoApp = new File(activityContext.getApplicationInfo().dataDir);
        TMEMO1_DB_PATH = memoApp.getParent() + "/" + "com.sec.android.app.memo"
                + "/databases/Memo.db";
        setIsInBackground(false);
        MigrationTask task = new MigrationTask();
        task.execute();
    }

    /**
     * Opens the TMemo1 database read-only and queries the title, content, modified and created
     * columns of memo_content. An open failure is logged, leaves checkDB as it was, and gives null
     * when no handle is open.
     */
    private Cursor getTMemo1Data() {
        Cursor cursor = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(TMEMO1_DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException ex) {
            Logger.e(TAG, "DB doesn't exist.", ex);
        }
        if (checkDB != null) {
            cursor = checkDB.query("memo_content", new String[] {
                    "c1title", "c2content", "c4modify_t", "c5create_t"
            }, null, null, null, null, null);
        } else {
            Logger.e(TAG, "DB can't be opened.");
        }
        return cursor;
    }

    /**
     * Collects entries of the folder whose paths end in .snb, without entering subfolders. A
     * missing or unreadable folder, or one with no matches, gives null rather than an empty list,
     * and callers test for null.
     */
    private ArrayList<String> getTMemo2Data(String folderPath) {
        ArrayList<String> snbPaths = new ArrayList<String>();
        File folderToScan = new File(folderPath);
        File[] listOfSnbFiles = folderToScan.listFiles();
        if (listOfSnbFiles != null) {
            for (File file : listOfSnbFiles) {
                String filePath = file.getPath();
                if (filePath.endsWith(".snb")) {
                    snbPaths.add(filePath);
                }
            }
        }
        // IF NO .snb files found then return "null"
        if (snbPaths.size() == 0) {
            snbPaths = null;
        }
        return snbPaths;
    }

    public static void closeTmemo1Database() {
        if (checkDB != null) {
            checkDB.close();
            checkDB = null;
        }
    }

    /**
     * When reached from MigrationTask, TMemoApp is non-null, because onPreExecute marks migration
     * complete when no old app is found. The completed flag is set as soon as the task starts, not
     * when it finishes, so later calls skip even while conversion is still running.
     */
    public void startLocalMemosMigration() {
        if (!SharedPref.isLocalMemosMigrationCompleted(activityContext)) {
            if (TMemoApp.equals("TMemo1")) {
                Logger.d(TAG, "Migrating TMemo1...");
                ConvertLocalTMemo1Task convertTask = new ConvertLocalTMemo1Task(activityContext, cursor);
                convertTask.start();
            } else if (TMemoApp.equals("TMemo2")) {
                Logger.d(TAG, "Migrating TMemo2...");
                ConvertTMemo2Task convertTask = new ConvertTMemo2Task(activityContext, context,
                        activityContext.getString(R.string.converting_dot_dot_dot), localSnbPaths, false);
                convertTask.start();
            }
            SharedPref.setLocalMemosMigrationCompletedFlag(activityContext);
        }
    }

    /**
     * Restores TMemo2 data from the Kies folder.
     */
    public void startKiesRestoreTMemo2Migration(Context context, String folderPath, String sourceApp,
            String sessionTime) {
        Logger.d(TAG, "Migrating TMemo2 data from Kies folder...");
        // Copy files from the given folder to snbTmpKiesFolder
        if (!folderPath.equals(Utils.SNB_TMP_KIES_FOLDER_PATH)) {
            // Copy result 0 sends a success response; -1 and -4 send failure responses with
            // different detail codes and stop here. Any other result goes on without a response.
            int copyResult = FileHelper.copyFileItem(new File(folderPath), new File(Utils.SNB_TMP_KIES_FOLDER_PATH));
            if (copyResult == 0) {
                KiesReceiver.sendRestoreResponse(context, sourceApp, sessionTime, 0, 0);
            } else if (copyResult == -1) {
                KiesReceiver.sendRestoreResponse(context, sourceApp, sessionTime, 1, 1);
                return;
            } else if (copyResult == -4) {
                KiesReceiver.sendRestoreResponse(context, sourceApp, sessionTime, 1, 2);
                return;
            }
        }

        // kiesSnbPaths is null when no .snb file is present.
        kiesSnbPaths = getTMemo2Data(Utils.SNB_TMP_KIES_FOLDER_PATH);
        // Kept in convertTask so handleTMemo2Restoring can wait for this thread after a relaunch.
        convertTask = new ConvertTMemo2Task(activityContext, context,
                context.getString(R.string.migrating_memos_from_kies), kiesSnbPaths, true);
        convertTask.start();
    }

    public void startKiesBackUpMemoMigration(Context context, String targetDir, String sourceApp, String sessionKey,
            String sessionTime, int securityLevel) {
        Logger.d(TAG, "Backing up Memo data for Kies...");

        // Kept in backupMemoTask so a relaunch can show or hide its dialog and
        // stopKiesBackUpMemoMigration can stop it.
        backupMemoTask = new BackupMemoTask(activityContext, context, targetDir, sourceApp, sessionKey, sessionTime,
                securityLevel);
        backupMemoTask.start();
    }

    public void stopKiesBackUpMemoMigration() {
        if (backupMemoTask != null && backupMemoTask.isTaskAlive()) {
            backupMemoTask.stopTask();
        }
    }

    public void startKiesRestoreMemoMigration(Context context, String targetDir, String sourceApp, String sessionKey,
            String sessionTime, int securityLevel) {
        Logger.d(TAG, "Restoring Memo data from Kies...");
        // Kept in restoreMemoTask so handleMemoRestoring can show or hide its dialog on a later
        // launch.
        restoreMemoTask = new RestoreMemoTask(activityContext, context, targetDir, sourceApp, sessionKey, sessionTime,
                securityLevel);
        restoreMemoTask.start();
    }

    /**
     * The field is written before the notify, so a woken thread can read the new value through
     * getPassword.
     */
    public void setPassword(String password) {
        this.password = password;
        synchronized (passwordLock) {
            passwordLock.notify();
        }
    }

    /**
     * Runs only with an attached activity, a reachable network and a registered account. With a
     * verified account and sync available, the app must have been relaunched for this dialog, with
     * the dialog ready: auto-sync off shows it, and auto-sync on marks it displayed, readies the
     * import step and sends request 2. Otherwise it moves on to downloadSNB when the import step
     * is ready. Without sync it goes straight to the import step. An unverified account starts
     * verification once, with request 1.
     */
    public synchronized void showSyncMemoDialog() {
        if (activityContext != null && Utils.isNetworkReachable(activityContext)) {
            if (AccountHelper.getRegisteredSamsungAccount(activityContext) != null) {
                if (SharedPref.isSAVerified(activityContext)) {
                    if (com.samsung.android.app.memo.util.Utils.isMemoSyncAvailable()) {
                        if (SharedPref.isMemoRelaunchedForSyncMemoDialog(activityContext)
                                && (SharedPref.getSyncMemoDialogState(activityContext) == STATE_SYNC_MEMO_DIALOG_READY_TO_DISPLAY)) {
                            if (!ContentResolver.getSyncAutomatically(
                                    AccountHelper.getRegisteredSamsungAccount(activityContext),
                                    "com.samsung.android.memo")) {
                                SyncMemoDialog.newInstance().show(activityContext);
                            } else {
                                SharedPref.setSyncMemoDialogState(activityContext, STATE_SYNC_MEMO_DIALOG_DISPLAYED);
                                SharedPref.setMemoRelaunchedForSyncMemoDialogFlag(activityContext, false);
                                SharedPref.setTMemoImportDialogState(activityContext, STATE_TMEMO_IMPORT_READY_TO_DISPLAY);
                                Utils.sendRequestToSAService(activityContext, 2);
                            }
                        } else if (SharedPref.isMemoRelaunchedForTMemoImportDialog(activityContext)
                                && (SharedPref.getSyncMemoDialogState(activityContext) != STATE_SYNC_MEMO_DIALOG_DISPLAYING)
                                && SharedPref.getTMemoImportDialogState(activityContext) == STATE_TMEMO_IMPORT_READY_TO_DISPLAY) {
                            downloadSNB();
                        }
                    } else {
                        SharedPref.setTMemoImportDialogState(activityContext, STATE_TMEMO_IMPORT_READY_TO_DISPLAY);
                        downloadSNB();
                    }
                } else {
                    if (!SharedPref.isSAVerificationStarted(activityContext)) {
                        Account signedInAccount = AccountHelper.getRegisteredSamsungAccount(activityContext);
                        // Sign in to the SA server with the registered account
                        if (signedInAccount != null) {
                            Utils.updateSharedPrefWhenLoginToSA(activityContext, signedInAccount.name);
                            Utils.sendRequestToSAService(activityContext, 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the server for .snb files only when every gate passes: network, a registered and
     * unsynced account, a phone or a sync-capable tablet, a verified account, a ready import
     * state, a relaunch for import, and no opt-out. On the first entry it either requests
     * write-storage permission (code 15) or, when that is granted, starts the server check.
     * firstEntryForDialog is set afterwards, so later calls on this activity do nothing.
     */
    public void downloadSNB() {
        if (activityContext != null && Utils.isNetworkReachable(activityContext)) {
            if (AccountHelper.getRegisteredSamsungAccount(activityContext) != null
                    && AccountHelper.getUnsyncedAccount(activityContext) != null) {
                if (!com.samsung.android.app.memo.util.Utils.isTablet()
                        || com.samsung.android.app.memo.util.Utils.isMemoSyncAvailable()) {
                    if (SharedPref.isSAVerified(activityContext)) {
                        if (SharedPref.getTMemoImportDialogState(activityContext) == STATE_TMEMO_IMPORT_READY_TO_DISPLAY) {
                            if (SharedPref.isMemoRelaunchedForTMemoImportDialog(activityContext)) {
                                if (!SharedPref.isImportDoNotShowFlagSet(activityContext)) {
                                    if (!activityContext.firstEntryForDialog) {
                                        if (activityContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                                            activityContext
                                                    .requestPermissions(
                                                            new String[] {
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                            },
                                                            15);
                                        } else if (activityContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                            SNBDownloader.getInstance().checkSNBOnServer(activityContext);
                                        }
                                    }
                                    activityContext.firstEntryForDialog = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * which is why its UI work is posted with runOnUiThread.
     */
    public class MigrationTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activityContext != null) {
                TMemoApp = MemoAppInfoHelper.getTMemoApp(activityContext);
                // No old app means there is nothing to migrate; marking it complete also keeps
                // handleLocalMemosMigration from calling equals on a null TMemoApp.
                if (TMemoApp == null) {
                    SharedPref.setLocalMemosMigrationCompletedFlag(activityContext);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (activityContext != null) {
                handleLocalMemosMigration();

                if (!MemoApp.sIsActionSend) {
                    // Contacts permission is requested on the UI thread
                    activityContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkContactPermission();
                        }
                    });
                }

                // These run in this order on the worker thread; handleTMemo2Restoring may block
                // while a previous conversion thread finishes.
                handleTMemo1Restoring();
                handleTMemo2Restoring();
                handleMemoBackingUp();
                handleMemoRestoring();
                handleSmartSwitchMemoRestoring();
                handleExpiredSyncDialogs();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            showSyncMemoDialog();
        }

        /**
         * The in-process flag is set before the task starts. When no TMemo1 cursor or no TMemo2
         * .snb file is found, nothing starts and the completed flag stays unset, so the next
         * launch tries again.
         */
        private void handleLocalMemosMigration() {
            if (!SharedPref.isLocalMemosMigrationCompleted(activityContext)) {
                if (TMemoApp.equals("TMemo1")) { // TMemo1 Application
                    cursor = getTMemo1Data();
                    if (cursor != null) {
                        SharedPref.setLocalMemosMigrationInProcessFlag(activityContext, true);
                        startLocalMemosMigration();
                    }
                } else if (TMemoApp.equals("TMemo2")) { // TMemo2 Application
                    localSnbPaths = getTMemo2Data(LOCAL_TMEMO2_DEFAULT_PATH);
                    if (localSnbPaths != null) {
                        SharedPref.setLocalMemosMigrationInProcessFlag(activityContext, true);
                        startLocalMemosMigration();
                    }
                }
            }
        }

        /**
         * Requests contacts permission (code 13) only after sign-in, only while it is denied, and
         * only on the first entry; misFromMigration marks that the request came from here.
         * firstEntry is set even when no request is made.
         */
        private void checkContactPermission() {
            if (SharedPref.isSignInCompleted(activityContext))
                if (activityContext.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                    if (!activityContext.firstEntry) {
                        com.samsung.android.app.memo.util.Utils.misFromMigration = true;
                        activityContext.requestPermissions(new String[] {
                            Manifest.permission.READ_CONTACTS
                        }, 13);
                    }
                    activityContext.firstEntry = true;
                }
        }

        /**
         * Only hands the current activity to the restore singleton.
         */
        private void handleTMemo1Restoring() {
            ConvertKiesTMemo1Task.getInstance().setContext(activityContext);
        }

        /**
         * If a folder-restore TMemo2 import was in progress and a task instance exists, it waits
         * for the previous thread and then starts a fresh task on the same kiesSnbPaths with the
         * current activity.
         */
        private void handleTMemo2Restoring() {
            if (SharedPref.isTMemo2RestoringInProcess(activityContext)) {
                if (ConvertTMemo2Task.getInstance() != null) {
                    // IF OLD TASK IS ALIVE THEN WAIT FOR IT TO FINISH
                    if (convertTask.isAlive()) {
                        try {
                            // join blocks the worker thread, not the UI, so the new task does not
                            // start while the old one is still converting.
                            convertTask.join();
                        } catch (InterruptedException e) {
                        }
                    }
                    // CREATE A NEW TASK
                    if (context == null) {
                        context = activityContext.getApplicationContext();
                    }
                    convertTask = new ConvertTMemo2Task(activityContext, context,
                            context.getString(R.string.migrating_memos_from_kies), kiesSnbPaths, true);
                    convertTask.start();
                }
            }
        }

        /**
         * Re-attaches the backup progress dialog to the new activity while the backup flag is set,
         * and hides it otherwise; it does nothing if no backup task was created in this process.
         */
        private void handleMemoBackingUp() {
            if (backupMemoTask != null) {
                if (SharedPref.isMemoBackingUpInProcess(activityContext)) {
                    backupMemoTask.showDialog(activityContext);
                } else {
                    backupMemoTask.hideDialog(activityContext);
                }
            }
        }

        private void handleMemoRestoring() {
            if (restoreMemoTask != null) {
                if (SharedPref.isMemoRestoringInProcess(activityContext)) {
                    restoreMemoTask.showDialog(activityContext);
                } else {
                    restoreMemoTask.hideDialog(activityContext);
                }
            }
        }

        /**
         * When a memo.bk file exists in MemoData on external storage, restores that folder with
         * fixed source and id strings, an empty session time and security level 0.
         */
        private void handleSmartSwitchMemoRestoring() {
            if (com.samsung.android.app.memo.util.Utils.isSamsungAppsDownloadable()) {
                String memoDataPath = Environment.getExternalStorageDirectory() + "/MemoData/";
                File memoBkFile = new File(memoDataPath + "memo.bk");
                if (memoBkFile != null) {
                    if (memoBkFile.exists()) {
                        File file = new File(memoDataPath);
                        memoDataPath = file.getAbsolutePath();

                        String uniqueID = "SmartSwitchMobile";
                        String source = "SmartSwitch";

                        // Start migrating the restored memo data
                        if (context == null) {
                            context = activityContext.getApplicationContext();
                        }
                        restoreMemoTask = new RestoreMemoTask(activityContext, context, memoDataPath, source, uniqueID,
                                "", 0);
                        restoreMemoTask.start();
                    }
                }
            }
        }

        /**
         * Without a registered account, any sync or import dialog found by tag is dismissed. This
         * runs on the UI thread, where fragment changes are made.
         */
        private void handleExpiredSyncDialogs() {
            if (AccountHelper.getRegisteredSamsungAccount(activityContext) == null) {
                final Main activity = activityContext;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogFragment syncMemoDialog = (DialogFragment) (activity.getFragmentManager()
                                .findFragmentByTag(SyncMemoDialog.TAG));
                        if (syncMemoDialog != null) {
                            syncMemoDialog.dismiss();
                        }
                        DialogFragment importDialog = (DialogFragment) (activity.getFragmentManager()
                                .findFragmentByTag(ImportDialog.TAG));
                        if (importDialog != null) {
                            importDialog.dismiss();
                        }
                    }
                });
            }
        }
    }

}
