/*
 * Turns queued T memo 1.0 records into new memos through MemoConverter. It runs as a single shared
 * thread obtained from getInstance. run() keeps polling MemoConverter's queue, resetting a
 * 5-second idle timer whenever data is present, and finishes once the queue has stayed empty for
 * that long. Each record is converted under MemoConverter's lock, and one restore response is sent
 * per record. A progress dialog is created when data arrives, dismissed after one idle second and
 * recreated when more data come. At the end instance is cleared, so the next getInstance call
 * builds a fresh thread.
 */
package com.samsung.android.app.memo.control.core.migration.task;

import android.app.Activity;
import android.content.Context;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.control.core.migration.MemoConverter;
import com.samsung.android.app.memo.control.core.migration.utils.MigrationHelper;
import com.samsung.android.app.memo.control.core.sync.HtmlUtil;
import com.samsung.android.app.memo.model.migration.TMemo1Data;
import com.samsung.android.app.memo.view.editor.RichEditor;
import com.samsung.android.app.memo.view.migration.dialog.ProgressBarDialog;

import java.util.concurrent.BlockingQueue;

/**
 * The class {@code ConvertKiesTMemo1Task} is used to convert T memo 1.0 data queued by
 * {@link MemoConverter} into new memos.
 */
public class ConvertKiesTMemo1Task extends Thread {

    /**
     * Cleared at the end of run(), because a finished Thread cannot be started again.
     */
    private static ConvertKiesTMemo1Task instance;
    private Context ctx;
    /**
     * Records whether the current progressDialog has already been shown, so repeated showDialog
     * calls do not show it twice.
     */
    private boolean isShown = false;
    private Activity context;
    private ProgressBarDialog progressDialog = null;
    private String msg;

    private ConvertKiesTMemo1Task() {

    }

    /**
     * Synchronized so concurrent callers share one instance until run() clears it.
     */
    public static synchronized ConvertKiesTMemo1Task getInstance() {
        if (instance == null) {
            instance = new ConvertKiesTMemo1Task();
        }
        return instance;
    }

    public void setTitle(String msg) {
        this.msg = msg;
    }

    /**
     * Attaching an activity immediately tries to show the pending dialog through it.
     */
    public void setContext(Activity context) {
        this.context = context;
        showDialog();
    }

    public void setContext(Context context) {
        ctx = context;
    }

    /**
     * Maps 0 to (0,0), -1 to (1,1) and -4 to (1,2); any other value sends nothing.
     */
    private void sendRestoreResponse(Context context, String source, int res) {
        if (res == 0) {
            MigrationHelper.getInstance().sendTMemo1RestoreResponse(context, source, 0, 0);
        } else if (res == -1) {
            MigrationHelper.getInstance().sendTMemo1RestoreResponse(context, source, 1, 1);
        } else if (res == -4) {
            MigrationHelper.getInstance().sendTMemo1RestoreResponse(context, source, 1, 2);
        }
    }

    private boolean isContextAlive(Activity context) {
        return context != null && !context.isDestroyed() && !context.isFinishing();
    }

    /**
     * Runs only while the activity is resumed; the show itself happens on the UI thread.
     */
    private void showDialog() {
        if (isContextAlive(context) && context.isResumed()) {
            context.runOnUiThread(new Runnable() {
                public void run() {
                    if (progressDialog != null && !progressDialog.isAdded() && !isShown) {
                        progressDialog.show(context);
                        isShown = true;
                    }
                }
            });
        }
    }

    /**
     * Passes the raw text through HtmlUtil.withinStyle, then Utils.formatContent, then
     * Utils.handleNewLines, and returns the result as the memo body.
     */
    private String formatMemo(String content) {
        StringBuilder s = new StringBuilder();
        HtmlUtil.withinStyle(s, content, 0, content.length());
        String formattedContent = Utils.formatContent(s.toString());
        return Utils.handleNewLines(formattedContent).toString();
    }

    public void run() {
        long startTime = System.currentTimeMillis();

        // Keep polling until no data has arrived for a while; the dialog is shown
        // again when new data come in
        while (System.currentTimeMillis() - startTime < 5000L) {
            BlockingQueue<TMemo1Data> tMemo1Data = MemoConverter.getInstance().getTMemo1DataQueue();
            if (tMemo1Data != null && !tMemo1Data.isEmpty()) {
                // Each time data is found the idle window restarts, so the thread lives 5 seconds
                // past the last record.
                startTime = System.currentTimeMillis();
                if (progressDialog == null) {
                    progressDialog = ProgressBarDialog.newInstance(null,
                            msg, true);
                    showDialog();
                } else if (!isShown) {
                    showDialog();
                }

                long res = -1L;
                // Polling and converting happen under MemoConverter's lock, so one record is fully
                // converted before any other holder of that lock proceeds.
                synchronized (MemoConverter.getInstance().getLock()) {
                    TMemo1Data data = tMemo1Data.poll();
                    if (data != null) {
                        String title = data.getTitle();
                        String content = data.getContent();
                        String category = data.getCategory();
                        String source = data.getSource();
                        long createdTime = data.getCreateTime();
                        long modifiedTime = data.getModifyTime();
                        // A record with null content keeps res at -1 and gets a failure response.
                        if (content != null) {
                            int textLength = content.length();
                            // Content longer than the editor limit is split into several memos
                            if (textLength > RichEditor.mMaxCharSize) {
                                // Number of parts is the length divided by the limit, rounded up.
                                // For example, with a limit of 1000 and 2500 characters,
                                // memoNumber is 2 + 1 = 3, covering 0–1000, 1000–2000 and
                                // 2000–2500.
                                int memoNumber = textLength / RichEditor.mMaxCharSize
                                        + (textLength % RichEditor.mMaxCharSize > 0 ? 1 : 0);
                                for (int i = 0; i < memoNumber; i++) {
                                    String subContent = content.substring(RichEditor.mMaxCharSize
                                                    * i,
                                            Math.min((i + 1) * RichEditor.mMaxCharSize,
                                                    textLength));
                                    long partRes = MemoConverter.getInstance().convertToNewMemo(
                                            context == null ? ctx : context,
                                            title,
                                            formatMemo(subContent),
                                            category,
                                            createdTime,
                                            modifiedTime);
                                    // The first part always sets res; later parts overwrite it
                                    // only while no -1 has been recorded, so one failed part makes
                                    // the whole record fail.
                                    if (i == 0 || res != -1L) {
                                        res = partRes;
                                    }
                                }
                            } else {
                                res = MemoConverter.getInstance().convertToNewMemo(
                                        context == null ? ctx : context,
                                        title,
                                        formatMemo(content),
                                        category,
                                        createdTime,
                                        modifiedTime);
                            }
                        }
                        // Exactly one response per polled record: -1 when conversion failed,
                        // otherwise 0.
                        sendRestoreResponse(ctx, source,
                                res == -1L ? -1
                                        : 0);
                    }
                }
            }

            // After one second with no data the dialog is dropped; the next record creates a new
            // one.
            if (progressDialog != null
                    && System.currentTimeMillis() - startTime >
                    1000L) {
                if (isContextAlive(context)) {
                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            if (progressDialog != null && progressDialog.isAdded()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                                isShown = false;
                            }
                        }
                    });
                } else {
                    progressDialog = null;
                    isShown = false;
                }
            }
        }

        instance = null;
    }

    /**
     * Clears both context references; a later conversion would then pass a null context to
     * MemoConverter.
     */
    public void destroy() {
        context = null;
        ctx = null;
    }
}
