/*
 * A background thread that converts a list of SNB files into memos through MemoConverter, showing
 * a progress dialog and toasts on the given activity's UI thread. For each file that exists, an
 * encrypted file makes the worker block in updatePwdDialog on MigrationHelper's shared lock until
 * a password is set there. The worker then reads that password for the conversion and clears it.
 * With isFromKies set, the constructor raises a restoring-in-progress flag in SharedPref, source
 * files whose conversion succeeded are deleted, and the flag is cleared only if no file failed.
 */
package com.samsung.android.app.memo.control.core.migration.task;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.migration.MemoConverter;
import com.samsung.android.app.memo.control.core.migration.utils.MigrationHelper;
import com.samsung.android.app.memo.control.core.sync.FileHelper;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.model.migration.SharedPref;
import com.samsung.android.app.memo.view.migration.dialog.PasswordDialog;
import com.samsung.android.app.memo.view.migration.dialog.ProgressBarDialog;

import java.io.File;
import java.util.ArrayList;

public class ConvertTMemo2Task extends Thread {

    private static final String TAG = "ConvertTMemo2Task";

    /**
     * Holds the most recently constructed task, set in the constructor and returned by
     * getInstance; nothing in this class clears it.
     */
    private static ConvertTMemo2Task instance;

    /**
     * May be null, in which case no UI is shown and ctx is used instead for SharedPref and
     * conversion.
     */
    private Activity context;
    private Context ctx;
    private ArrayList<String> filesList;
    private String dialogMsg;
    /**
     * isShown is set once showDialog's UI runnable has run; run uses it to decide whether to show
     * again, and the final runnable uses it to decide whether to dismiss.
     */
    private boolean isFromKies, isShown = false;
    private ProgressBarDialog progressDialog = null;

    public ConvertTMemo2Task(Activity context, Context ctx, String dialogMsg,
            ArrayList<String> files, boolean isFromKies) {
        this.context = context;
        this.ctx = ctx;
        this.dialogMsg = dialogMsg;
        this.filesList = files;
        this.isFromKies = isFromKies;

        if (isFromKies) {
            // Raised before any work; run clears it only when no file failed, so a restore that is
            // cut short leaves the flag set.
            SharedPref.setTMemo2RestoringInProcessFlag(context != null ? context : ctx, true);
        }
        instance = this;
    }

    public static ConvertTMemo2Task getInstance() {
        return instance;
    }

    /**
     * UI posts require a resumed activity, while dismissal only needs one that is not destroyed or
     * finishing, so a paused activity still gets its dialog removed.
     */
    private boolean isContextResumed(Activity context) {
        return isContextAlive(context) && context.isResumed();
    }

    private boolean isContextAlive(Activity context) {
        return (context != null) && !context.isDestroyed() && !context.isFinishing();
    }

    private void showDialog() {
        if (isContextResumed(context)) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && !progressDialog.isAdded()) {
                        progressDialog.show(context);
                    }
                    // Set even when the dialog was already added and show was skipped.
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
        // Show progress bar dialog
        if (progressDialog == null) {
            // If the activity is not resumed, nothing is posted and isShown stays false.
            progressDialog = ProgressBarDialog.newInstance(null, dialogMsg, isFromKies);
            showDialog();
        } else if (!isShown) {
            showDialog();
        }

        long res;
        int counter = 0, snbFilesNumber = filesList.size();
        boolean isPwdDialogCancelled = false, isProcessCancelledKies = false;

        // Process files list
        for (String path : filesList) {
            // A missing path is skipped without conversion, progress update or failure marking.
            if (!new File(path).exists()) {
                continue;
            }

            // Check if the SNB file is password protected
            if (FileHelper.isEncrypted(path)) {
                // check if the context is valid
                if (isContextResumed(context)) {
                    // Blocks this worker until setPassword notifies the lock; without a resumed
                    // activity no dialog can be shown, so the file is converted with the cleared
                    // (null) password and counted as failed.
                    updatePwdDialog(path);
                } else {
                    isPwdDialogCancelled = true;
                }
            }

            // Convert SNB file
            res = MemoConverter.getInstance().convertSNB(context == null ? ctx : context, path,
                    MigrationHelper.getInstance().getPassword());
            // Clearing after every file keeps a password typed for one file from being reused for
            // the next.
            MigrationHelper.getInstance().resetPassword();

            // Show error message if any
            if (res == -1L) {
                Logger.e(TAG, "Error occurred when converting SNB file: " + path);
            } else if (res == -3L) {
                Logger.e(TAG, "Wrong password.");
                if (!isPwdDialogCancelled) {
                    // The deleted item is built from Utils.getFolderPath(path) followed by
                    // Utils.getTitle(path), not the source path itself.
                    FileHelper.deleteFileItem(new File(Utils.getFolderPath(path) + Utils
                            .getTitle(path)));
                }
                showToast(R.string.invalid_pwd);
            } else if (res == -4L) {
                Logger.e(TAG, "No free space on SD card.");
                showToast(R.string.no_free_space);
                // The loop stops here, so the remaining files are not attempted, and the
                // in-process flag stays set.
                isProcessCancelledKies = true;
                break;
            }

            // Update progress
            if (!isFromKies && progressDialog != null) {
                // Multiplying before dividing keeps integer division from truncating to zero; with
                // 3 files the first step gives 1*100/3 = 33, whereas 1/3*100 would give 0.
                progressDialog.setProgress(++counter * 100 / snbFilesNumber);
            }

            // Remove item from internal storage if the flag is active in Task constructor
            // Do not remove the file which is waiting for decryption
            if (isFromKies && !isPwdDialogCancelled && res != -1L && res != -3L) {
                // Only results that are neither -1 nor -3, without a skipped password dialog,
                // delete the source; -4 never reaches here because of the break.
                FileHelper.deleteFileItem(new File(path));
            }

            if (isPwdDialogCancelled || res == -1L || res == -3L) {
                isProcessCancelledKies = true;
            }

            // The flag applies to a single file, so it is reset before the next one.
            isPwdDialogCancelled = false;
        }

        // Dismiss the progress bar dialog
        if (isContextAlive(context)) {
            // The field resets happen inside the UI runnable so they follow the dismissal; without
            // a live activity there is no window, and they are reset directly.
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

        if (!isProcessCancelledKies) {
            // Falls back to ctx because context may be null when the task runs without an
            // activity.
            SharedPref.setTMemo2RestoringInProcessFlag(context == null ? ctx : context, false);
            showToast(R.string.completed);
        }
    }

    /**
     * Only called after isContextResumed, since it dereferences context to build the dialog. An
     * interrupt ends the wait silently, and conversion goes on with whatever password is stored.
     */
    private void updatePwdDialog(final String path) {
        final String title = context.getString(R.string.unlock);
        final PasswordDialog pwdDialog = PasswordDialog.newInstance(context, title, Utils.getTitle(path));
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pwdDialog.show();
            }
        });

        try {
            // wait must hold the lock's monitor, otherwise it throws IllegalMonitorStateException.
            synchronized (MigrationHelper.getInstance().getPasswordLock()) {
                MigrationHelper.getInstance().getPasswordLock().wait();
            }
        } catch (InterruptedException e) {
        }
    }

}
