/*
 * Holder that groups requested permissions, their request code and the dialog shown for them.
 */
package com.samsung.android.app.memo.uifragment;

import android.app.AlertDialog;

public class PermissionDialogWrapper {

    public String[] permissions;
    public int request;
    public AlertDialog dialog;
}
