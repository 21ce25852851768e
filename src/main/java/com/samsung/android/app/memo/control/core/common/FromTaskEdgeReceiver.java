/*
 * Opens a new memo or a new task memo in MemoContentActivity when an edge-panel add action
 * arrives. It maps the action to a MEMO_WIDGET_ACTION extra, marks the source with from_TaskEdge,
 * and turns on save-on-detach in MemoApp before the activity starts.
 */
package com.samsung.android.app.memo.control.core.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.app.memo.MemoApp;
import com.samsung.android.app.memo.control.ui.editor.MemoContentActivity;

public class FromTaskEdgeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action leaves this empty, and the editor is still launched with that empty
        // value.
        String widgetAction = "";
        if(intent.getAction().equals("com.samsung.android.app.memo.EDGE_ADD_MEMO")){
            widgetAction = "NEW_MEMO_OPEN";
        }else if (intent.getAction().equals("com.samsung.android.app.memo.EDGE_ADD_TASK")){
            widgetAction = "NEW_MEMO_TASK_OPEN";
        }
        // Set before startActivity, so the editor sees the flag from the moment it starts.
        MemoApp.setIsSaveOnDetach(true);
        Intent mAddMemoIntent = new Intent(context, MemoContentActivity.class);
        mAddMemoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mAddMemoIntent.putExtra("MEMO_WIDGET_ACTION", widgetAction);
        mAddMemoIntent.putExtra("from_TaskEdge", true);
        context.startActivity(mAddMemoIntent);
    }

}
