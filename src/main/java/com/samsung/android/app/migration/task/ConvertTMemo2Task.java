/*
 * Converts a list of SNB files into memos on a background thread while a progress dialog is shown.
 * Each existing file is checked for encryption; if the activity is resumed, a password dialog is
 * shown and the thread blocks on Migration's passwordLock until it is notified. In Kies mode, a
 * restoring flag is set at construction, converted source files are deleted, and the flag is
 * cleared only when the run ends with no failed, unprompted or out-of-space file. In the other
 * mode the dialog shows percentage progress and the local migration flag is cleared at the end.
 * The last constructed task is kept in a static field for getInstance.
 */
package com.samsung.android.app.migration.task;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.util.FileHelper;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.migration.MemoConverter;
import com.samsung.android.app.migration.Migration;
import com.samsung.android.app.migration.dialog.PasswordDialog;
import com.samsung.android.app.migration.dialog.ProgressBarDialog;
import com.samsung.android.app.migration.utils.SharedPref;
import com.samsung.android.app.migration.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class ConvertTMemo2Task extends Thread {

    private static final String TAG = "ConvertTMemo2Task";

    /**
     * May be null; ctx is then used for conversion and shared preferences.
     */
    private Activity context;
    private Context ctx;
    private String dialogMsg;
    private ArrayList<String> filesList;
    private ProgressBarDialog progressDialog = null;
    private boolean isFromKies, isShown = false;

    private static ConvertTMemo2Task instance;

    public ConvertTMemo2Task(Activity context, Context ctx, String title, ArrayList<String> filesList, boolean isFromKies) {

        this.context = context;
        this.ctx = ctx;
        this.dialogMsg = title;
        this.filesList = filesList;

        this.isFromKies = isFromKies;

        if (isFromKies) {
            SharedPref.setTMemo2RestoringInProcessFlag(context != null ? context : ctx, true);
        }

        // Each new task replaces the previous one returned by getInstance.
        instance = this;
    }

    public static ConvertTMemo2Task getInstance() {
        return instance;
    }

    /**
     * Dialogs and toasts need a resumed activity, while dismissing at the end only needs one that
     * is alive.
     */
    private boolean isContextResumed(Activity context) {

        return isContextAlive(context) && context.isResumed();
    }

    private boolean isContextAlive(Activity context) {

        if (context != null && !context.isDestroyed() && !context.isFinishing()) {
            return true;
        } else {
            return false;
        }
    }

    private void showDialog() {

        if (isContextResumed(context)) {
            context.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // isAdded guards against showing the same dialog fragment twice; isShown is
                    // set even when nothing was shown.
                    if (progressDialog != null && !progressDialog.isAdded()) {
                        progressDialog.show(context);
                    }

                    isShown = true;
                }
            });
        }
    }

    private void showToast(final int resId) {

        if (isContextResumed(context)) {
            context.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void run() {

        // The dialog is created on the first run; a later run with an existing dialog only retries
        // showing it if it was never marked shown.
        if (progressDialog == null) {

            progressDialog = ProgressBarDialog.newInstance(null, dialogMsg, isFromKies);

            showDialog();

        } else if (!isShown) {
            showDialog();
        }

        int snbFilesNumber = 0;
        int snbFilesTotalNumber = filesList.size();
        boolean isEncryptedSNB = false;
        boolean isKiesDeletionFailed = false;

        for (String snbFile : filesList) {

            if (new File(snbFile).exists()) {

                if (FileHelper.isEncrypted(snbFile)) {
                    // Without a resumed activity no prompt is possible, so the file is marked and
                    // converted with the current password from Migration.
                    if (isContextResumed(context)) {
                        updatePwdDialog(snbFile);
                    } else {
                        isEncryptedSNB = true;
                    }
                }

                long resultId = MemoConverter.getInstance().convertSNB(context != null ? context : ctx, snbFile,
                        Migration.getInstance().getPassword());

                // Resetting after each file means every encrypted file needs its own password.
                Migration.getInstance().resetPassword();

                if (resultId == -1) {
                    Logger.e(TAG, "Error occurred when converting SNB file: " + snbFile);

                } else if (resultId == -3) {
                    Logger.e(TAG, "Wrong password.");
                    // The extra file is removed only when the user was prompted.
                    if (!isEncryptedSNB) {
                        FileHelper.deleteFileItem(new File(Utils.getFolderPath(snbFile) + Utils.getTitle(snbFile)));
                    }

                    showToast(R.string.invalid_pwd);

                } else if (resultId == -4) {
                    Logger.e(TAG, "No free space on SD card.");

                    showToast(R.string.no_free_space);

                    // Running out of space stops the loop. The remaining files are not touched,
                    // and the restore is not marked as completed.
                    isKiesDeletionFailed = true;
                    // Files after this one in the list are not processed.
                    break;
                }

                if (!isFromKies && progressDialog != null) {
                    // Integer percentage of files handled so far; with 3 files it shows 33, 66,
                    // then 100. Files that do not exist are not counted.
                    progressDialog.setProgress((++snbFilesNumber * 100) / snbFilesTotalNumber);
                }

                // Kies source files are removed, except encrypted ones that were converted without
                // a prompt and files that failed to convert.
                if (isFromKies && !isEncryptedSNB && resultId != -1 && resultId != -3) {
                    FileHelper.deleteFileItem(new File(snbFile));
                }
                
                // Any failure, or an encrypted file converted without a prompt, keeps the restore
                // flag set and suppresses the completed toast.
                if (isEncryptedSNB || resultId == -1 || resultId == -3) {
                    isKiesDeletionFailed = true;
                }
                
                // Cleared so the next file starts unmarked.
                isEncryptedSNB = false;
            }
        }

        // Dismissal runs on the UI thread; if the activity is gone, only the references are
        // dropped.
        if (isContextAlive(context)) {
            context.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (progressDialog != null && (isShown || progressDialog.isAdded())) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                    isShown = false;
                }
            });
        } else {

            progressDialog = null;
            isShown = false;
        }

        if (!isKiesDeletionFailed) {
            SharedPref.setTMemo2RestoringInProcessFlag(context != null ? context : ctx, false);
            showToast(R.string.completed);
        }

        // Cleared whether or not any file failed.
        if (!isFromKies) {
            SharedPref.setLocalMemosMigrationInProcessFlag(context != null ? context : ctx, false);
        }
    }

    private void updatePwdDialog(final String filePath) {

        // Called only after isContextResumed succeeds, so context is non-null here.
        String pwdDialogTitle = context.getString(R.string.unlock);

        final PasswordDialog pwdDialog = PasswordDialog.newInstance(context, pwdDialogTitle, Utils.getTitle(filePath));

        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                pwdDialog.show();
            }
        });

        // Block until the password dialog signals the lock
        try {
            // Blocks the conversion thread until the password dialog notifies passwordLock; the
            // entered password is then read in run().
            synchronized (Migration.getInstance().passwordLock) {
                Migration.getInstance().passwordLock.wait();
            }

        } catch (InterruptedException ex) {
        }

    }

}
