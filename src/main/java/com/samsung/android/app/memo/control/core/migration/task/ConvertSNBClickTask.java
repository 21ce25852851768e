/*
 * Opens an .snb file chosen by the user as a memo, converting it first if needed. run() reuses an
 * existing memo with the same title in view mode. Otherwise it may ask for a password, blocking
 * until the password dialog releases MigrationHelper's lock, and then parses the file with
 * MemoConverter. Depending on where the file lives, it either converts immediately or asks for
 * confirmation first. Negative result codes from parsing and conversion become a toast and close
 * the activity. On success the new memo opens in edit mode, and temporary copies under
 * Utils.SNB_TMP_FOLDER_PATH are deleted.
 */
package com.samsung.android.app.memo.control.core.migration.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.MemoDataHandler;
import com.samsung.android.app.memo.control.core.migration.MemoConverter;
import com.samsung.android.app.memo.control.core.migration.utils.MigrationHelper;
import com.samsung.android.app.memo.control.core.sync.FileHelper;
import com.samsung.android.app.memo.control.ui.migration.SNBClickActivity;
import com.samsung.android.app.memo.view.migration.dialog.PasswordDialog;

import java.io.File;

public class ConvertSNBClickTask extends Thread {
    private String snbTitle;
    private String snbPath;
    /**
     * -1 until a memo exists or is created; openMemo acts only when the value is greater than -1.
     */
    private long memoId;
    private SNBClickActivity activity;
    private AlertDialog alertDialog;

    public ConvertSNBClickTask(SNBClickActivity activity, String snbTitle, String snbPath) {
        this.activity = activity;
        this.snbTitle = snbTitle;
        this.snbPath = snbPath;
        // The dialog is built up front so openMemoOrDialog can just show it. Cancelling or
        // dismissing it finishes the activity.
        this.alertDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.move_file)
                .setMessage(R.string.moving_file_dialog)
                .setPositiveButton(R.string.move_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        alertDialog.dismiss();
                        // onClick runs on the UI thread, so the conversion is moved to a new
                        // thread.
                        new Thread(new Runnable() {
                            public void run() {
                                convertMemo();
                                openMemo(true);
                            }
                        }).start();
                    }
                })
                .setNegativeButton(R.string.cancel_full, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        activity.finish();
                    }
                }).create();
    }

    /**
     * The password is cleared as soon as conversion finishes, whatever the result.
     */
    private void convertMemo() {
        memoId = MemoConverter.getInstance().convertParsedSNB(activity, snbPath);
        MigrationHelper.getInstance().resetPassword();
        handleConvertSNBResult(memoId);
    }

    /**
     * Handles the error codes: -1 failed, -2 not supported (removes a temporary copy), -3 invalid
     * password (deletes the folder path plus title), -4 no free space. Each error shows a toast
     * and finishes the activity; 0 and positive ids fall through with no action.
     */
    private void handleConvertSNBResult(long resId) {
        if (resId == -1L) {
            toast(R.string.failed);
            activity.finish();
        } else if (resId == -2L) {
            if (snbPath.contains(Utils.SNB_TMP_FOLDER_PATH)) {
                FileHelper.deleteFileItem(new File(snbPath));
            }
            toast(R.string.not_supported);
            activity.finish();
        } else if (resId == -3L) {
            FileHelper.deleteFileItem(new File(Utils.getFolderPath(snbPath) +
                    Utils.getTitle(snbPath)));
            toast(R.string.invalid_pwd);
            activity.finish();
        } else if (resId == -4L) {
            toast(R.string.no_free_space);
            activity.finish();
        }
    }

    /**
     * Toasts are skipped when the activity is not resumed, because isContextAlive here also
     * requires the resumed state.
     */
    private void toast(final int id) {
        if (isContextAlive(activity)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, id, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Does nothing when memoId is negative, which leaves error handling to handleConvertSNBResult.
     */
    private void openMemo(boolean isEditMode) {
        if (memoId > -1) {
            activity.makeActivityVisible();
            MemoConverter.getInstance().openMemo(activity, memoId, isEditMode);
            if (snbPath.contains(Utils.SNB_TMP_FOLDER_PATH)) {
                FileHelper.deleteFileItem(new File(snbPath));
            }
            activity.finish();
        }
    }

    /**
     * Parses first and stops on any error code. Only a result of 0 reaches conversion or the
     * confirmation dialog.
     */
    private void openMemoOrDialog() {
        long resId = MemoConverter.getInstance().parseSNB(snbPath);
        handleConvertSNBResult(resId);
        if (resId == 0) {
            activity.makeActivityVisible();
            // Files in the temporary folder, in MigrationHelper's default folder, or with the
            // package name shown in their path are converted without asking.
            if (snbPath.contains(Utils.SNB_TMP_FOLDER_PATH) ||
                    Utils.getFolderPath(snbPath)
                            .equals(MigrationHelper.SNB_CLICK_DEFAULT_PATH)
                    || snbPath.contains("com.google.android.apps.docs")) {
                convertMemo();
                openMemo(true);
            } else {
                if (isContextAlive(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            alertDialog.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Stricter than the check in run(): the activity must also be resumed.
     */
    private boolean isContextAlive(Activity context) {
        return context != null && context.isResumed() && !context.isDestroyed() &&
                !context.isFinishing();
    }

    @Override
    public void run() {
        // A memo with the same title is opened in view mode instead of being converted again.
        memoId = MemoDataHandler.isMemoExist(activity, snbTitle);
        if (memoId == -1) {
            if (FileHelper.isEncrypted(snbPath)) {
                activity.makeActivityVisible();
                final PasswordDialog pwdDialog = PasswordDialog.newInstance(activity,
                        activity.getString(R.string.unlock), snbTitle);

                // This check does not require the resumed state, unlike isContextAlive.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            pwdDialog.show();
                        }
                    });
                } else {
                    activity.finish();
                    return;
                }
                // Block until the password dialog releases the lock
                try {
                    // The thread waits until the password dialog notifies the shared lock. An
                    // interrupt ends the wait early, and the password check below then decides.
                    synchronized (MigrationHelper.getInstance().getPasswordLock()) {
                        MigrationHelper.getInstance().getPasswordLock().wait();
                    }
                } catch (InterruptedException e) {

                }

                // A null password means the dialog was dismissed without one, so the activity is
                // closed.
                if (MigrationHelper.getInstance().getPassword() != null) {
                    openMemoOrDialog();
                } else {
                    activity.finish();
                }
            } else {
                openMemoOrDialog();
            }
        } else {
            openMemo(false);
        }
    }
}
