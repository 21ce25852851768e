/*
 * Offers to download memos for a list of keys and records the user's choice in SharedPref. show
 * adds the dialog only when the activity is alive, an account is registered and the stored import
 * dialog state is 1. It then writes state 2 and clears the relaunch flag. If the activity is not
 * alive, state is reset to 0. Download passes the keys to SNBDownloader and sets state 3. Skip
 * sets state 3 only when the box is checked, otherwise 0, and cancelling sets state 0 and clears
 * the flag.
 */
package com.samsung.android.app.migration.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.util.AccountHelper;
import com.samsung.android.app.migration.snbdownload.SNBDownloader;
import com.samsung.android.app.migration.utils.SharedPref;

import java.util.List;

public class ImportDialog extends DialogFragment {

    private AlertDialog mDialog;
    private CheckBox mDoNotShowAgain;

    public static String TAG = "importDialog";

    /**
     * The keys are static, so the download button uses the list from the latest newInstance call.
     */
    private static List<String> mKeys;

    public static ImportDialog newInstance(List<String> keys) {
        mKeys = keys;
        return new ImportDialog();
    }

    /**
     * All four checks must hold: the activity is non-null, an account is registered, the activity
     * is neither destroyed nor finishing, and it is resumed.
     */
    private boolean isContextAlive(Activity context) {
        return context != null
                && AccountHelper.getRegisteredSamsungAccount(context) != null
                && (!context.isDestroyed() && !context.isFinishing())
                && context.isResumed();
    }

    public void show(final Activity activity) {
        if (isContextAlive(activity)) {
            if (SharedPref.getTMemoImportDialogState(activity) == 1) {
                // Only the fragment transaction is posted to the UI thread. The state writes below
                // run at once on the caller's thread, so state is already 2 before the dialog is
                // added.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        show(activity.getFragmentManager(), TAG);
                    }
                });
                SharedPref.setTMemoImportDialogState(activity, 2);
                SharedPref.setMemoRelaunchedForTMemoImportDialogFlag(activity, false);
            }
        } else {
            // Any failed check, whether no account, not resumed or finishing, resets the state to
            // 0 instead of leaving it at 1.
            SharedPref.setTMemoImportDialogState(activity, 0); // 0 = don't show Import dialog
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (getActivity() != null) {
            SharedPref.setImportDoNotShowFlag(getActivity(), false);
            SharedPref.setTMemoImportDialogState(getActivity(), 0); // 0 = don't show Import dialog
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Activity ctx = getActivity();

        LayoutInflater inflater = ctx.getLayoutInflater();
        View v = inflater.inflate(R.layout.import_dialog, null);

        final TextView tv = (TextView) v.findViewById(R.id.tv_message_additional);

        mDoNotShowAgain = (CheckBox) v.findViewById(R.id.cb_donotshowagain);
        // The click listener does nothing, and the extra text is driven by the checked-change
        // listener below.
        mDoNotShowAgain.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        mDoNotShowAgain.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The additional message is visible only while the box is checked.
                tv.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        mDialog = new AlertDialog.Builder(ctx).setView(v)
                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        boolean doNotShowAgain = mDoNotShowAgain.isChecked();
                        SharedPref.setImportDoNotShowFlag(ctx, doNotShowAgain);
                        // A checked box stores the flag as true and state 3, and an unchecked box
                        // stores false and state 0.
                        SharedPref.setTMemoImportDialogState(
                                ctx, doNotShowAgain ? 3 : 0); // 3 = never show T Memo dialog
                        dismiss();
                    }
                }).setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        SharedPref.setImportDoNotShowFlag(ctx, mDoNotShowAgain.isChecked());
                        SharedPref.setTMemoImportDialogState(ctx, 3); // 3 = never show T Memo dialog
                        // Download always sets state 3, whatever the box shows, and then downloads
                        // the keys given to newInstance.
                        SNBDownloader.getInstance().downloadTMemo(mKeys);
                        dismiss();
                    }
                }).create();

        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog,
                    int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        mDialog.setTitle(getString(R.string.import_tmemo));
        // With outside touches disabled, onCancel is reached only through the back key.
        mDialog.setCanceledOnTouchOutside(false);

        return mDialog;
    }
}
