/*
 * Asks whether memos should sync automatically for the registered account, then moves on to the
 * import step. show needs a resumed, live activity with a registered account. It sets the sync
 * dialog state to 1 and clears the relaunch flag before adding the dialog. OK turns automatic sync
 * on for the "com.samsung.android.memo" authority, while Cancel stops any running sync and turns
 * it off. Both buttons set state 2, and cancelling with back sets state 0. Every exit calls
 * launchTMemoImport.
 */
package com.samsung.android.app.migration.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.util.AccountHelper;
import com.samsung.android.app.memo.util.Utils;
import com.samsung.android.app.migration.utils.SharedPref;

public class SyncMemoDialog extends DialogFragment {

    private AlertDialog mDialog;

    public static String TAG = "syncMemoDialog";

    public static SyncMemoDialog newInstance() {
        return new SyncMemoDialog();
    }

    private boolean isContextAlive(Activity context) {
        return context != null
                && AccountHelper.getRegisteredSamsungAccount(context) != null
                && (!context.isDestroyed() && !context.isFinishing())
                && context.isResumed();
    }

    public void show(Activity activity) {
        if (isContextAlive(activity)) {
            // The state is written before the fragment is added, so it reads 1 even while the
            // transaction is still pending.
            SharedPref.setSyncMemoDialogState(activity, 1);
            SharedPref.setMemoRelaunchedForSyncMemoDialogFlag(activity, false);
            show(activity.getFragmentManager(), TAG);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
            // Outside touches are disabled, so only the back key reaches this. It stores state 0,
            // while both buttons store 2.
            SharedPref.setSyncMemoDialogState(getActivity(), 0);
            launchTMemoImport(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Activity ctx = getActivity();

        LayoutInflater inflater = ctx.getLayoutInflater();
        View v = inflater.inflate(R.layout.sync_memo_dialog, null);

        TextView tvMsg = (TextView)v.findViewById(R.id.tv_message);
        if (Utils.IsJapanModel()) {
            tvMsg.setText(getResources().getString(R.string.sync_memo_text_galaxy_jpn));
        }

        mDialog = new AlertDialog.Builder(ctx).setView(v)
                .setNegativeButton(R.string.cancel_full, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // The account is looked up again on each call. Any running sync is
                        // cancelled before automatic sync is switched off.
                        ContentResolver.cancelSync(AccountHelper.getRegisteredSamsungAccount(ctx),
                                "com.samsung.android.memo");
                        ContentResolver.setSyncAutomatically(
                                AccountHelper.getRegisteredSamsungAccount(ctx),
                                "com.samsung.android.memo", false);
                        SharedPref.setSyncMemoDialogState(ctx, 2); // 2 = show Import dialog
                        // Both buttons record the choice and then continue to the import step.
                        launchTMemoImport(ctx);
                        dismiss();
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        ContentResolver.setSyncAutomatically(
                                AccountHelper.getRegisteredSamsungAccount(ctx),
                                "com.samsung.android.memo", true);
                        SharedPref.setSyncMemoDialogState(ctx, 2); // 2 = show Import dialog
                        launchTMemoImport(ctx);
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

        mDialog.setTitle(getString(R.string.sync_memo));
        mDialog.setCanceledOnTouchOutside(false);

        return mDialog;
    }

    private void launchTMemoImport(Activity ctx) {
        // The import dialog state is reset to 0 before request 2 is sent to
        // sendRequestToSAService. ImportDialog.show adds nothing while that state is not 1.
        SharedPref.setTMemoImportDialogState(ctx, 0); // 0 = don't show Import dialog
        com.samsung.android.app.migration.utils.Utils.sendRequestToSAService(ctx, 2);
    }
}
