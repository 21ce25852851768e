/*
 * Opens one SNB file as a memo on a background thread. run() first looks for an existing memo with
 * the same title and opens it directly; otherwise it may ask for a password and then parses the
 * file through openMemoOrDialog. Parse and conversion result codes are turned into toasts and an
 * activity finish by handleConvertSNBResult. memoId is the state shared between steps: convertMemo
 * writes it and openMemo reads it, so conversion must come before opening. Every call goes through
 * the SNBClickActivity singleton, which must exist when the task is built and while it runs.
 */
package com.samsung.android.app.migration.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.samsung.android.app.memo.MemoDataHandler;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.util.FileHelper;
import com.samsung.android.app.migration.MemoConverter;
import com.samsung.android.app.migration.Migration;
import com.samsung.android.app.migration.SNBClickActivity;
import com.samsung.android.app.migration.dialog.PasswordDialog;
import com.samsung.android.app.migration.utils.Utils;

import java.io.File;

public class ConvertSNBClickTask extends Thread {

    private String snbTitle, snbPath;
    private long memoId;
    private AlertDialog alertDialog;

    public ConvertSNBClickTask(final String title, final String filePath) {

        this.snbTitle = title;
        this.snbPath = filePath;

        // Built once here but only shown from openMemoOrDialog, for files outside the locations
        // that are converted without asking.
        alertDialog = new AlertDialog.Builder(SNBClickActivity.getInstance())
                .setTitle(R.string.move_file)
                .setMessage(R.string.moving_file_dialog)
                .setPositiveButton(R.string.move_btn, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        // onClick runs on the UI thread, so conversion moves to a new thread;
                        // convertMemo must finish before openMemo so that memoId holds the new id.
                        new Thread(new Runnable() {

                            public void run() {

                                convertMemo();
                                openMemo();

                            }
                        }).start();
                    }
                })
                .setNegativeButton(R.string.cancel_full, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining and cancelling both close the activity without converting.
                        SNBClickActivity.getInstance().finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        SNBClickActivity.getInstance().finish();
                    }
                })
                .create();
    }

    private void convertMemo() {

        // Negative results are error codes that handleConvertSNBResult checks; zero or a positive
        // value is treated as a memo id by openMemo.
        memoId = MemoConverter.getInstance().convertParsedSNB(SNBClickActivity.getInstance(), snbPath);

        // Clears the password after each attempt so it is not reused for a later file.
        Migration.getInstance().resetPassword();

        handleConvertSNBResult(memoId);
    }

    private void handleConvertSNBResult(long resultId) {

        // Only -1 to -4 are handled; any other value, such as 0 from a successful parse, does
        // nothing here. Example: -2 for a file under the temp folder deletes that copy, shows the
        // not-supported toast and finishes.
        if (resultId == -1) {

            toast(R.string.failed);

            SNBClickActivity.getInstance().finish();

        } else if (resultId == -2) {
            if (snbPath.contains(Utils.SNB_TMP_FOLDER_PATH)) {
                FileHelper.deleteFileItem(new File(snbPath));
            }

            toast(R.string.not_supported);

            SNBClickActivity.getInstance().finish();

        } else if (resultId == -3) {

            // Removes the path made from the file's folder path joined with its title.
            FileHelper.deleteFileItem(new File(Utils.getFolderPath(snbPath) + Utils.getTitle(snbPath)));

            toast(R.string.invalid_pwd);

            SNBClickActivity.getInstance().finish();

        } else if (resultId == -4) {

            toast(R.string.no_free_space);

            SNBClickActivity.getInstance().finish();

        }
    }

    private void toast(final int messageId) {

        // The toast is dropped unless the activity is resumed and not finishing or destroyed.
        if (isContextAlive(SNBClickActivity.getInstance())) {
            SNBClickActivity.getInstance().runOnUiThread(new Runnable() {

                public void run() {

                    Toast.makeText(SNBClickActivity.getInstance(), messageId, Toast.LENGTH_SHORT).show();

                }
            });
        }
    }

    private void openMemo() {

        // Error codes are all below -1L, so only 0 or a real id opens a memo.
        if (memoId > -1L) {
            MemoConverter.getInstance().openMemo(SNBClickActivity.getInstance(), memoId);

            // Temporary copies are removed once the memo has been opened.
            if (snbPath.contains(Utils.SNB_TMP_FOLDER_PATH)) {
                FileHelper.deleteFileItem(new File(snbPath));
            }

            SNBClickActivity.getInstance().finish();
        }
    }

    private void openMemoOrDialog() {

        // A result of 0 means the parse succeeded; negative codes end the flow in
        // handleConvertSNBResult.
        long resultId = MemoConverter.getInstance().parseSNB(snbPath);

        handleConvertSNBResult(resultId);

        if (resultId == 0) {

            // Files in the temp folder, the default click folder or a path containing the Google
            // Docs package are converted without the move prompt.
            if (snbPath.contains(Utils.SNB_TMP_FOLDER_PATH)
                    || Utils.getFolderPath(snbPath).equals(Migration.SNB_CLICK_DEFAULT_PATH)
                    || snbPath.contains("com.google.android.apps.docs")) {

                convertMemo();
                openMemo();

            } else {

                // If the activity is not resumed, neither the dialog nor a finish happens here.
                if (isContextAlive(SNBClickActivity.getInstance())) {
                    SNBClickActivity.getInstance().runOnUiThread(new Runnable() {

                        public void run() {

                            alertDialog.show();

                        }
                    });
                }
            }
        }
    }

    private boolean isContextAlive(Activity context) {

        // Unlike the check in ConvertTMemo2Task, this one also needs the activity to be resumed.
        if (context != null && context.isResumed() && !context.isDestroyed() && !context.isFinishing()) {
            return true;
        } else {
            return false;
        }
    }

    public void run() {

        memoId = MemoDataHandler.isMemoExist(SNBClickActivity.getInstance(), snbTitle);

        // A result of -1 means no memo with this title exists; any other value is used as the id
        // to open.
        if (memoId == -1) {

            if (FileHelper.isEncrypted(snbPath)) {

                final PasswordDialog dialog = PasswordDialog.newInstance(SNBClickActivity.getInstance(), SNBClickActivity
                        .getInstance().getString(R.string.unlock), snbTitle);

                // This check does not require the activity to be resumed, only not finishing or
                // destroyed.
                if (!SNBClickActivity.getInstance().isFinishing() && !SNBClickActivity.getInstance().isDestroyed()) {
                    SNBClickActivity.getInstance().runOnUiThread(new Runnable() {

                        public void run() {

                            dialog.show();

                        }
                    });
                } else {
                    SNBClickActivity.getInstance().finish();
                    return;
                }

                // Block until the password dialog signals the lock
                try {

                    // The conversion thread sleeps until something notifies passwordLock; an
                    // interrupt also ends the wait and is ignored.
                    synchronized (Migration.getInstance().passwordLock) {
                        Migration.getInstance().passwordLock.wait();
                    }

                } catch (InterruptedException ex) {
                }

                // A null password means the dialog ended without one, so the activity is closed
                // instead of parsing.
                if (Migration.getInstance().getPassword() != null) {
                    openMemoOrDialog();
                } else {
                    SNBClickActivity.getInstance().finish();
                }

            } else {
                openMemoOrDialog();
            }

        } else {
            openMemo();
        }
    }
}
