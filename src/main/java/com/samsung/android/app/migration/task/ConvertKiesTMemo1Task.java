/*
 * Converts memo records that MemoConverter queues during Kies TMemo1 restores into new memos, on
 * one shared thread obtained through getInstance. run polls the queue and converts one record per
 * pass under MemoConverter's lock, reporting each result through KiesReceiver. It stops once no
 * record has arrived for 5 seconds. A progress dialog is created when records appear and dismissed
 * after 1 second with no new ones. setContext(Activity) can hand over an activity at any time, and
 * the dialog uses it. When run ends it clears the singleton, so the next getInstance call builds a
 * new thread, since a Java thread can be started only once.
 */
package com.samsung.android.app.migration.task;

import android.app.Activity;
import android.content.Context;

import com.samsung.android.app.memo.uiwidget.RichEditor;
import com.samsung.android.app.memo.util.HtmlUtil;
import com.samsung.android.app.migration.MemoConverter;
import com.samsung.android.app.migration.dialog.ProgressBarDialog;
import com.samsung.android.app.migration.receiver.KiesReceiver;
import com.samsung.android.app.migration.utils.Utils;

import java.util.concurrent.BlockingQueue;

public class ConvertKiesTMemo1Task extends Thread {
    /**
     * Shared between getInstance callers and run, which sets it back to null on exit.
     */
    private static ConvertKiesTMemo1Task instance = null;
    private Context ctx;
    private String msg;
    private Activity context;
    /**
     * Prevents the same dialog from being shown twice; it is reset whenever the dialog is dropped.
     */
    private boolean isShown = false;
    private ProgressBarDialog progressDialog = null;

    private ConvertKiesTMemo1Task() {
    }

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
     * Shows the dialog at once if run has already created it and the activity is alive and
     * resumed.
     */
    public void setContext(Activity context) {
        this.context = context;
        showDialog();
    }

    public void setContext(Context context) {
        this.ctx = context;
    }

    /**
     * Maps 0 to (0,0), -1 to (1,1) and -4 to (1,2); run only ever passes 0 or -1.
     */
    private void sendRestoreResponse(Context context, String source, int res) {
        if (res == 0) {
            KiesReceiver.sendTMemo1RestoreResponse(context, source, 0, 0);
        } else if (res == -1) {
            KiesReceiver.sendTMemo1RestoreResponse(context, source, 1, 1);
        } else if (res == -4) {
            KiesReceiver.sendTMemo1RestoreResponse(context, source, 1, 2);
        }
    }

    private boolean isContextAlive(Activity context) {
        return !(context == null || context.isDestroyed() || context.isFinishing());
    }

    private void showDialog() {
        if(isContextAlive(context)) {
            if (context.isResumed()) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && !progressDialog.isAdded()) {
                            if (!isShown) {
                                progressDialog.show(context);
                            }
                            isShown = true;
                        }
                    }
                });
            }
        }
    }

    /**
     * Escapes the content into a StringBuilder with HtmlUtil.withinStyle, then applies
     * Utils.formatContent and Utils.handleNewLines, in that order.
     */
    private String formatMemo(String content) {
        final StringBuilder s = new StringBuilder();
        HtmlUtil.withinStyle(s, content, 0, content.length());
        String formattedContent = Utils.formatContent(s.toString());
        return Utils.handleNewLines(formattedContent).toString();
    }

    @Override
    public void run() {
        final int THRESHOLD = 1000;
        final int MAX_RUN = 5000;
        long startTime = System.currentTimeMillis();
        // Keeps polling until no new data has arrived for MAX_RUN ms
        while (System.currentTimeMillis() - startTime < MAX_RUN) {
            BlockingQueue<TMemo1Data> tMemo1Data = MemoConverter.getInstance().getTMemo1DataQueue();
            if (tMemo1Data != null && !tMemo1Data.isEmpty()) {
                // Each record resets the start time, which restarts both the 5-second run limit
                // and the 1-second dialog timeout.
                startTime = System.currentTimeMillis();
                if (progressDialog == null) {
                    progressDialog = ProgressBarDialog.newInstance(null, msg, true);
                    showDialog();
                } else if (!isShown) {
                    showDialog();
                }
                long res = -1L;
                // Polling and converting happen while holding MemoConverter's lock, so a record's
                // conversion does not interleave with other code that takes the same lock.
                synchronized (MemoConverter.getInstance().getLock()) {
                    TMemo1Data data = tMemo1Data.poll();
                    String title = data.getTitle();
                    String content = data.getContent();
                    String category = data.getCategory();
                    String source = data.getSource();
                    long createdTime = data.getCreateTime();
                    long modifiedTime = data.getModifyTime();
                    if (content != null) {
                        int charLength = content.length();
                        // Content over the editor limit is split into several memos
                        if (charLength > RichEditor.mMaxCharSize) {
                            // Ceiling division. With a limit of 1000 and 2500 characters this
                            // gives 2 + 1 = 3 memos, holding characters 0-999, 1000-1999 and
                            // 2000-2499, all with the same title, category and times.
                            int memoNumber_1 = charLength / RichEditor.mMaxCharSize + ((charLength % RichEditor.mMaxCharSize > 0) ? 1 : 0);
                            for(int k = 0; k < memoNumber_1; k++) {
                                String sub_content = content.substring(k * RichEditor.mMaxCharSize, Math.min((k + 1) * RichEditor.mMaxCharSize, charLength));
                                long chunkRes = MemoConverter.getInstance().convertToNewMemo(context == null ? ctx : context, title, formatMemo(sub_content), category, createdTime, modifiedTime);
                                // res takes the first chunk's result and then follows later chunks
                                // only while it is not -1. Once any chunk returns -1, the whole
                                // record is reported as -1.
                                if (k == 0 || res != -1L) {
                                    res = chunkRes;
                                }
                            }
                        } else {
                            res = MemoConverter.getInstance().convertToNewMemo(context == null ? ctx : context, title, formatMemo(content), category, createdTime, modifiedTime);
                        }
                    }
                    // Null content leaves res at -1, so such a record is reported as a failure.
                    sendRestoreResponse(ctx, source, (res == -1L) ? -1 : 0);
                }
            }
            // After 1 second without records the dialog is dismissed on the UI thread, which also
            // clears the fields. With no live activity the references are simply dropped. Either
            // way, the next record creates a fresh dialog.
            if (progressDialog != null && System.currentTimeMillis() - startTime > THRESHOLD) {
                if(isContextAlive(context)) {
                    context.runOnUiThread(new Runnable() {
                        @Override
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
}
