/*
 * Converts every row of a cursor of old local memos into new memos on a background thread, while a
 * progress dialog shows the percentage done. Each row supplies title, content, created time and
 * modified time from columns 0 to 3; the content is escaped and formatted, and MemoConverter
 * creates the memo. The cursor is closed in a finally block. Afterwards the dialog is hidden and a
 * completion toast is shown if the activity is resumed. The local migration flag is then cleared
 * and the TMemo1 database closed.
 */
package com.samsung.android.app.migration.task;

import android.app.Activity;
import android.database.Cursor;
import android.widget.Toast;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.util.HtmlUtil;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.migration.MemoConverter;
import com.samsung.android.app.migration.Migration;
import com.samsung.android.app.migration.dialog.ProgressBarDialog;
import com.samsung.android.app.migration.utils.SharedPref;
import com.samsung.android.app.migration.utils.Utils;

public class ConvertLocalTMemo1Task extends Thread {
    private final static String TAG = "ConvertLocalTMemo1Task";

    private Activity context;
    private Cursor cursor;

    public ConvertLocalTMemo1Task(Activity context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    private boolean isContextAlive(Activity context) {
        return !(context == null || context.isDestroyed() || context.isFinishing());
    }

    @Override
    public void run() {
        final ProgressBarDialog progressDialog = ProgressBarDialog.newInstance(null, context.getString(R.string.converting_dot_dot_dot), false);
        if(isContextAlive(context)) {
            if (context.isResumed()) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.show(context);
                    }
                });
            }
        }
        try {
        if(cursor.moveToFirst()) {
            int memosCounter = 0;
            int memosTotalNumber = cursor.getCount();
            do {
                String title = cursor.getString(0);
                String content = cursor.getString(1);
                long createdTime = cursor.getLong(2);
                long modifiedTime = cursor.getLong(3);
                Logger.d(TAG, "title=" + title + ", content=" + content);
                String formattedContent = "";
                // Null content becomes an empty string, so every row is still passed to
                // convertToNewMemo.
                if (content != null) {
                    final StringBuilder s = new StringBuilder();
                    HtmlUtil.withinStyle(s, content, 0, content.length());
                    formattedContent = Utils.handleNewLines(Utils.formatContent(s.toString())).toString();
                }
                MemoConverter.getInstance().convertToNewMemo(context, title, formattedContent, null, createdTime, modifiedTime);
                memosCounter++;
                // Percent done by integer division: row 3 of 8 gives 300 / 8 = 37, and the last
                // row gives 100.
                progressDialog.setProgress(memosCounter * 100 / memosTotalNumber);
            } while (cursor.moveToNext());
        }
        } finally {
            // Closed even when a conversion throws; that exception still propagates and skips the
            // hide, toast, flag and database steps below.
            cursor.close();
        }
        if(isContextAlive(context)) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.hide();
                    if (context.isResumed()) {
                        Toast.makeText(context, R.string.completed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        // Runs even when the activity is gone, so the migration is marked finished regardless of
        // the UI.
        SharedPref.setLocalMemosMigrationInProcessFlag(context, false);
        Migration.closeTmemo1Database();
    }
}
