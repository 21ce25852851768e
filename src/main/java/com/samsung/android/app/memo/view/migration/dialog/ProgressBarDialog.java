/*
 * Shows a progress dialog whose title, message and style come from static fields set by
 * newInstance. The values from the latest newInstance call are the ones used when onCreateDialog
 * builds the dialog. A type of true gives a spinner and false gives a horizontal bar with a
 * maximum of 100. The dialog cannot be dismissed by back or an outside touch, and the search key
 * is swallowed.
 */
package com.samsung.android.app.memo.view.migration.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

public class ProgressBarDialog extends DialogFragment {

    private static String m_title;
    private static String m_msg;
    private static boolean m_type;
    private ProgressDialog m_dlg;

    public static ProgressBarDialog newInstance(String title, String msg, boolean type) {
        m_title = title;
        m_msg = msg;
        m_type = type;
        ProgressBarDialog dlg = new ProgressBarDialog();
        return dlg;
    }

    public void show(Activity activity) {
        show(activity.getFragmentManager(), "migrationDialog");
    }

    public void hide() {
        dismiss();
    }

    /**
     * Calls made before onCreateDialog are dropped because m_dlg is still null. Values use the 0
     * to 100 scale set by setMax, so 50 fills half the bar.
     */
    public void setProgress(int progress) {
        if (m_dlg != null) {
            m_dlg.setProgress(progress);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dlg = new ProgressDialog(getActivity());
        dlg.setCanceledOnTouchOutside(false);
        if (m_title != null) {
            dlg.setTitle(m_title);
        }
        dlg.setMessage(m_msg);
        dlg.setProgressStyle(m_type ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
        dlg.setMax(100);
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Making the fragment non-cancelable blocks the back key, and setCanceledOnTouchOutside
        // above blocks outside touches.
        setCancelable(false);
        m_dlg = dlg;
        return dlg;
    }
}
