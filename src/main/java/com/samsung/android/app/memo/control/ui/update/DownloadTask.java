/*
 * doInBackground resolves the APK address, enqueues a single download and polls its status until
 * it succeeds, fails, disappears or the task is cancelled. Its return value, the content Uri of
 * the finished file or null, is what onPostExecute receives on the UI thread. Every failure path
 * just returns null, and only a non-null Uri leads to the installer. Both phases share the one
 * context field.
 */
package com.samsung.android.app.memo.control.ui.update;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.core.update.APKInfo;
import com.samsung.android.app.memo.control.core.update.GetDownloadURI;

/**
 * Fetches the download URI of the newer build from the update server, downloads the APK through
 * DownloadManager (which shows its progress as a notification) and hands it to the package
 * installer once it is complete.
 */
public class DownloadTask extends AsyncTask<Void, Void, Uri> {
    private static final String TAG = "DownloadTask";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    private static final String APK_FILE_NAME = "memo_update.apk";
    /**
     * At 500 ms, each second of download costs two DownloadManager queries. A smaller value
     * notices the end state sooner but queries more often.
     */
    private static final long POLL_INTERVAL_MS = 500;

    private Context mContext;

    public DownloadTask(Context context) {
        // Keeps the application context so the task holds no Activity while the download runs.
        // Starting an activity from this context is why FLAG_ACTIVITY_NEW_TASK is added below.
        mContext = context.getApplicationContext();
    }

    @Override
    protected Uri doInBackground(Void... params) {
        APKInfo apk = GetDownloadURI.getInstance(mContext, mContext.getPackageName()).getDownloadURI();
        if (apk == null || apk.getDownloadURI() == null) {
            Logger.e(TAG, "no download URI");
            return null;
        }

        DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            return null;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apk.getDownloadURI()));
        request.setTitle(mContext.getString(R.string.app_name));
        request.setMimeType(APK_MIME_TYPE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, APK_FILE_NAME);
        // This id is the only handle on the download: the query filter, the final Uri and the
        // removal on cancellation all use it.
        long id = dm.enqueue(request);

        // Waits here until DownloadManager reports an end state; the task runs on a pool thread.
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        while (!isCancelled()) {
            Cursor c = dm.query(query);
            if (c == null) {
                return null;
            }
            int status;
            try {
                if (!c.moveToFirst()) {
                    return null; // removed by the user
                }
                status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            } finally {
                // Closing in finally also closes the cursor on the early return for an empty
                // result.
                c.close();
            }
            // Pending, running and paused statuses fall through to another sleep and query.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                return dm.getUriForDownloadedFile(id);
            } else if (status == DownloadManager.STATUS_FAILED) {
                Logger.e(TAG, "download failed");
                return null;
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // An interrupt, as from cancel(true), leaves the loop and goes on to the removal
                // below.
                break;
            }
        }
        // Reached only on cancellation or interrupt. Removing the id stops the download and
        // deletes its file, so nothing keeps downloading with no task left to install it.
        dm.remove(id);
        return null;
    }

    @Override
    protected void onPostExecute(Uri apkUri) {
        if (apkUri == null) {
            // Null stands for every failure in doInBackground, and nothing is shown to the user.
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(apkUri, APK_MIME_TYPE);
        // The read grant lets the installer open the content Uri that DownloadManager returned.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            mContext.startActivity(install);
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "no package installer", e);
        }
    }
}
