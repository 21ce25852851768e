/*
 * Prompts the user to add an account or to open that account's sync settings. show adds the dialog
 * only if the activity exists and is neither destroyed nor finishing. OK first stores the
 * do-not-show box. If AccountHelper finds no registered account, it launches the add-account
 * sign-in intent, otherwise it opens the system sync settings for that account. Both buttons
 * dismiss the dialog, and cancelling with back clears the do-not-show flag. On a Japan model the
 * message and title are swapped for alternative strings.
 */
package com.samsung.android.app.migration.dialog;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.util.AccountHelper;
import com.samsung.android.app.memo.util.Utils;
import com.samsung.android.app.migration.utils.SharedPref;

public class SamsungAccountDialog extends DialogFragment {

    private AlertDialog mDialog;
    private CheckBox mDoNotShowAgain;

    public static SamsungAccountDialog newInstance() {
        return new SamsungAccountDialog();
    }

    /**
     * Unlike ImportDialog and SyncMemoDialog, this needs neither a resumed activity nor a
     * registered account.
     */
    private boolean isContextAlive(Activity context) {
        return (context != null && (!context.isDestroyed() && !context.isFinishing()));
    }

    public void show(Activity activity) {
        if (isContextAlive(activity)) {
            show(activity.getFragmentManager(), "samsungAccountDialog");
        }
    }

    public void hide() {
        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only cancelling with back clears the flag here. The Cancel button goes through dismiss,
        // which does not call onCancel, so it leaves the flag unchanged.
        SharedPref.setSADoNotShowFlag(getActivity(), false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.samsung_account_dialog, null);

        // On a Japan model the default message is replaced with an alternative string.
        if (Utils.IsJapanModel()) {
            TextView textView = (TextView) v.findViewById(R.id.tv_message);
            textView.setText(getString(R.string.samsung_account_text_galaxy_jpn));
        }

        mDoNotShowAgain = (CheckBox) v.findViewById(R.id.cb_donotshowagain);
        mDoNotShowAgain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        mDialog = new AlertDialog.Builder(getActivity()).setView(v)
                .setNegativeButton(R.string.cancel_full, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        hide();
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The checkbox is stored before branching, so both paths record it.
                        SharedPref.setSADoNotShowFlag(getActivity(), mDoNotShowAgain.isChecked());
                        Account account = AccountHelper.getRegisteredSamsungAccount(getActivity());

                        // With no registered account, the add-account sign-in action is launched
                        // with extras naming the client, this package, the protocol version and
                        // the mode.
                        if (account == null) {
                            Intent sa =
                                    new Intent("com.osp.app.signin.action.ADD_SAMSUNG_ACCOUNT");
                            sa.putExtra("client_id", "YOUR_CLIENT_ID");
                            sa.putExtra("client_secret", "YOUR_CLIENT_SECRET");
                            sa.putExtra("mypackage", getActivity().getPackageName());
                            sa.putExtra("OSP_VER", "OSP_02");
                            sa.putExtra("MODE", "ADD_ACCOUNT");
                            startActivity(sa);
                        } else {
                            Intent intent = new Intent(Settings.ACTION_ACCOUNT_SYNC_SETTINGS);
                            // CLEAR_TOP plus the "account" extra opens the system sync settings
                            // for that account.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("account", account);
                            startActivity(intent);
                        }

                        // The dialog is dismissed after startActivity in both branches.
                        hide();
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

        mDialog.setTitle(getString(Utils.IsJapanModel() ? R.string.samsung_account_galaxy_jpn
                : R.string.samsung_account));
        mDialog.setCanceledOnTouchOutside(false);

        return mDialog;
    }
}
