/*
 * Groups an alert dialog with its permission request code and permissions.
 */
package com.samsung.android.app.memo.view.common;

import android.app.AlertDialog;

public class PermissionDialogWrapper {
    public AlertDialog dialog;
    public int request;
    public String[] permissions;
}
