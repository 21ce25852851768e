/*
 * Asks the user for the password of a locked file and hands the answer to MigrationHelper.
 * newInstance stores the activity, title and file name in static fields that onCreateDialog reads
 * later. A later newInstance call therefore overwrites the values for any dialog still to be
 * built. OK stores the typed text through setPassword, while the Cancel button or cancelling the
 * dialog stores null. The soft keyboard is shown shortly after each resume and hidden on pause, on
 * either button and on cancel.
 */
package com.samsung.android.app.memo.view.migration.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.migration.utils.MigrationHelper;

public class PasswordDialog extends DialogFragment implements DialogInterface.OnCancelListener {

    /**
     * This field is static, so it is shared by all instances. onCreateDialog replaces it with the
     * activity the fragment is attached to.
     */
    private static Activity context;
    private AlertDialog mPasswordDialog = null;
    private static String mTitle;
    private static String mFileName;
    private EditText mInputPassword;

    public static PasswordDialog newInstance(Activity ctx, String title, String fileName) {
        context = ctx;
        mTitle = title;
        mFileName = fileName;
        PasswordDialog dlg = new PasswordDialog();
        return dlg;
    }

    public void show() {
        show(context.getFragmentManager(), "passwordDialog");
    }

    @Override
    public void onPause() {
        super.onPause();
        mInputPassword.clearFocus();
        hideIme();
    }

    @Override
    public void onResume() {
        super.onResume();
        showIme();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The context is refreshed from the attached activity, so after recreation the one passed
        // to newInstance is no longer used.
        context = getActivity();
        LayoutInflater inflater = context.getLayoutInflater();
        View v = inflater.inflate(R.layout.password_dialog, null);
        TextView tvMsg = (TextView)v.findViewById(R.id.tv_message);
        // The unlocking_enter_pwd string is a format pattern, and the file name fills its
        // placeholder.
        tvMsg.setText(String.format(context.getResources().getString(
                R.string.unlocking_enter_pwd),mFileName));
        mInputPassword = (EditText) v.findViewById(R.id.et_password);

        mPasswordDialog = new AlertDialog.Builder(context).setView(v).setCancelable(true)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                hideIme();
                String password = mInputPassword.getText().toString();
                // An empty field passes "" rather than null, so only Cancel and cancelling the
                // dialog pass null.
                MigrationHelper.getInstance().setPassword(password);
            }
        }).setNegativeButton(R.string.cancel_full, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                hideIme();
                MigrationHelper.getInstance().setPassword(null);
            }
        }).create();

        mPasswordDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The search key is consumed so it has no effect while the dialog is open. Other
                // keys keep their normal handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        mPasswordDialog.setTitle(mTitle);

        return mPasswordDialog;
    }

    /**
     * Because the dialog is cancelable, the back key lands here. It stores null just as the Cancel
     * button does.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        hideIme();
        MigrationHelper.getInstance().setPassword(null);
    }

    /**
     * Handle Ime
     */
    private void showIme() {
        // Showing the keyboard is delayed by 300 ms. Context and field are checked for null only
        // when the inner runnable actually runs.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                context.runOnUiThread(new Runnable() {

                    public void run() {
                        if (context == null || mInputPassword == null) {
                            return;
                        }
                        InputMethodManager imm =
                            (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            // The keyboard is shown only when Utils.isAccessoryKeyboardState
                            // returns 0.
                            if (Utils.isAccessoryKeyboardState(imm) == 0) {
                                imm.showSoftInput(mInputPassword, 0);
                            }
                        }
                    }
                });
            }
        }, 300);
    }

    private void hideIme() {
        if (context == null || mInputPassword == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only while the input method manager reports itself active.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(mInputPassword.getWindowToken(), 0);
        }
    }
}
