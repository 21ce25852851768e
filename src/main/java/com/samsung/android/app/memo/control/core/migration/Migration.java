/*
 * Coordinates memo migration work through one process-wide instance: the broadcast receivers call
 * its start methods to launch restore, backup and conversion tasks, and the activity calls
 * startMigration to run a background pass over the same state. That pass hands the activity to the
 * running TMemo1 converter, restarts an interrupted TMemo2 conversion, shows or hides the backup
 * and restore dialogs according to flags kept in shared preferences, starts a restore when a
 * backup file is found in external storage, and may start an update check. The task fields and the
 * stored activity persist between these calls, so a task started by a receiver can later have its
 * dialog shown once the activity comes up; destroy drops the activity again.
 */
package com.samsung.android.app.memo.control.core.migration;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.migration.task.BackupMemoTask;
import com.samsung.android.app.memo.control.core.migration.task.ConvertKiesTMemo1Task;
import com.samsung.android.app.memo.control.core.migration.task.ConvertTMemo2Task;
import com.samsung.android.app.memo.control.core.migration.task.RestoreMemoTask;
import com.samsung.android.app.memo.control.core.migration.utils.MigrationHelper;
import com.samsung.android.app.memo.control.core.sync.FileHelper;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.update.CheckForUpdatesTask;
import com.samsung.android.app.memo.model.migration.SharedPref;

import java.io.File;
import java.util.ArrayList;

/**
 * Migration class that creates the background task responsible for:
 * - handing the activity context to ConvertKiesTMemo1Task
 * - restarting ConvertTMemo2Task if a previous restoring process has been interrupted
 * - showing or hiding the BackupMemoTask dialog depending on whether backing up is in process
 * - showing or hiding the RestoreMemoTask dialog depending on whether restoring is in process
 * - starting RestoreMemoTask if a SmartSwitch backup file is present
 * - checking for updates
 */
public class Migration {

    private static final String TAG = "Migration";
    /**
     * Read by the receivers as well as by this class; it is null until startMigration runs and
     * again after destroy, and the background pass does nothing while it is null.
     */
    public Main activityContext;

    /**
     * Each field holds only the most recently started task of its kind; a new start simply
     * replaces the reference.
     */
    private BackupMemoTask backupMemoTask;
    private RestoreMemoTask restoreMemoTask;
    private ConvertTMemo2Task convertTask;
    /**
     * Kept so that a conversion restarted in the background pass reuses the same list of .snb
     * paths as the one started from a receiver.
     */
    private ArrayList<String> kiesSnbPaths;

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialisation
     * guarantees it is built only once.
     */
    private static class InstanceHolder {
        private static final Migration mInstance = new Migration();
    }

    public static Migration getInstance() {
        return InstanceHolder.mInstance;
    }

    private Migration() {
    }

    /**
     * The activity is stored before the task executes so that doInBackground sees it.
     */
    public void startMigration(Main activity) {
        activityContext = activity;

        MigrationTask migrationTask = new MigrationTask();
        migrationTask.execute();
    }

    /**
     * Looks only at the direct children of the folder, not subfolders; a folder with a.snb and
     * b.txt yields one path. Returns null, not an empty list, when nothing matches or the folder
     * cannot be listed.
     */
    private ArrayList<String> getTMemo2Data(String folderPath) {
        ArrayList<String> pathsList = new ArrayList<>();
        File folder = new File(folderPath);
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                String path = file.getPath();
                if (path.endsWith(".snb")) {
                    pathsList.add(path);
                }
            }
        }
        if (pathsList.size() == 0) {
            pathsList = null;
        }
        return pathsList;
    }

    /**
     * Sources outside the temporary folder are first copied into it. A copy result of 0 sends a
     * success response (0, 0) and carries on; -1 sends (1, 1) and -4 sends (1, 2), and both stop
     * here. Any other result sends no response and the conversion still runs, always reading from
     * the temporary folder.
     */
    public void startKiesRestoreTMemo2Migration(Context context, String folderPath, String source, String sessionTime) {
        Logger.d(TAG, "Migrating TMemo2 data from Kies folder...");
        if (!folderPath.equals(Utils.SNB_TMP_KIES_FOLDER_PATH)) {
            int res = FileHelper.copyFileItem(new File(folderPath), new File(Utils.SNB_TMP_KIES_FOLDER_PATH), true);
            if (res == 0) {
                MigrationHelper.getInstance().sendRestoreResponse(context, source, sessionTime, 0, 0);
            } else if (res == -1) {
                MigrationHelper.getInstance().sendRestoreResponse(context, source, sessionTime, 1, 1);
                return;
            } else if (res == -4) {
                MigrationHelper.getInstance().sendRestoreResponse(context, source, sessionTime, 1, 2);
                return;
            }
        }
        kiesSnbPaths = getTMemo2Data(Utils.SNB_TMP_KIES_FOLDER_PATH);

        convertTask = new ConvertTMemo2Task(activityContext, context, context.getString(R.string.migrating_memos_from_kies),
                kiesSnbPaths, true);
        convertTask.start();
    }

    public void startKiesBackUpMemoMigration(Context context, String folderPath, String source, String sessionKey, String sessionTime, int securityLevel) {
        Logger.d(TAG, "Backing up Memo data for Kies...");
        backupMemoTask = new BackupMemoTask(activityContext, context, folderPath, source, sessionKey, sessionTime, securityLevel);
        backupMemoTask.start();
    }

    /**
     * Does nothing when no backup was started or its thread has already finished.
     */
    public void stopKiesBackUpMemoMigration() {
        if (backupMemoTask != null && backupMemoTask.isTaskAlive()) {
            backupMemoTask.stopTask();
        }
    }

    public void startKiesRestoreMemoMigration(Context context, String folderPath, String source, String sessionKey, String sessionTime, int securityLevel) {
        Logger.d(TAG, "Restoring Memo data from Kies...");
        restoreMemoTask = new RestoreMemoTask(activityContext, context, folderPath, source, sessionKey, sessionTime, securityLevel);
        restoreMemoTask.start();
    }

    /**
     * Clearing the activity makes any later background pass skip all its steps.
     */
    public void destroy() {
        activityContext = null;
        if (ConvertKiesTMemo1Task.getInstance() != null) {
            ConvertKiesTMemo1Task.getInstance().destroy();
        }
    }

    /**
     * The steps run in order on a background thread; the restore dialog is handled before the
     * file-based restore, which may then replace restoreMemoTask.
     */
    public class MigrationTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg) {
            if (activityContext != null) {
                handleTMemo1Restoring();
                handleTMemo2Restoring();

                handleMemoBackingUp();
                handleMemoRestoring();

                handleSmartSwitchMemoRestoring();
                checkForUpdate();
            }

            return null;
        }

        private void handleTMemo1Restoring() {
            ConvertKiesTMemo1Task.getInstance().setContext(activityContext);
        }

        /**
         * Runs only when the persisted flag says a TMemo2 restore was under way and a conversion
         * instance exists; it waits for the current conversion thread to end, then starts a fresh
         * one over the saved paths.
         */
        private void handleTMemo2Restoring() {
            if (activityContext != null && SharedPref.isTMemo2RestoringInProcess(activityContext)
                    && ConvertTMemo2Task.getInstance() != null) {
                if (convertTask.isAlive()) {
                    try {
                        // Blocks this background thread, not the UI thread; an interrupt just ends
                        // the wait early.
                        convertTask.join();
                    } catch (InterruptedException e) {
                        // Do nothing
                    }
                }

                convertTask = new ConvertTMemo2Task(activityContext, activityContext.getApplicationContext(),
                        activityContext.getString(R.string.migrating_memos_from_kies), kiesSnbPaths, true);
                convertTask.start();
            }
        }

        /**
         * Dialog visibility follows the persisted flag rather than whether the task thread is
         * alive.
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
         * If memo.bk exists in the MemoData folder at the external storage root, starts a restore
         * from that folder with fixed source and key strings, an empty session time and security
         * level 0.
         */
        private void handleSmartSwitchMemoRestoring() {
            String path = Environment.getExternalStorageDirectory() + "/MemoData/";
            File file = new File(path + "memo.bk");
            if (file != null && file.exists()) {
                File folder = new File(path);
                // java.io.File normalises the path, so the trailing slash added above is dropped
                // here.
                path = folder.getAbsolutePath();
                String key = "SmartSwitchMobile";
                String app = "SmartSwitch";

                restoreMemoTask = new RestoreMemoTask(activityContext, activityContext.getApplicationContext(),
                        path, app, key, "", 0);
                restoreMemoTask.start();
            }
        }

        /**
         * Runs on the thread pool executor because the default serial executor would hold the
         * update check until this migration task had finished.
         */
        private void checkForUpdate() {
            if (activityContext != null && Features.isNeedToUpdate(activityContext)) {
                CheckForUpdatesTask mUpdateTask = new CheckForUpdatesTask(activityContext);
                mUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
}
