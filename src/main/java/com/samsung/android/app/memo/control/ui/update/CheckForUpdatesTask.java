package com.samsung.android.app.memo.control.ui.update;

import android.app.Activity;
import android.os.AsyncTask;

import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.core.update.CheckForUpdates;

/**
 * Asks the update server off the UI thread whether a newer build exists, and if so shows the
 * update prompt of CheckForUpdates on the Activity.
 */
public class CheckForUpdatesTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "CheckForUpdatesTask";

    private Activity mActivity;

    public CheckForUpdatesTask(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // check() does network I/O, so it runs here and not on the UI thread.
        return CheckForUpdates.getInstance(mActivity).check();
    }

    @Override
    protected void onPostExecute(Boolean updateAvailable) {
        Logger.d(TAG, "onPostExecute() updateAvailable: " + updateAvailable);
        if (updateAvailable) {
            // The dialog itself shows only while the Activity is resumed.
            CheckForUpdates.getInstance(mActivity).showUpdateConfirmDialogAfterLaunching();
        }
        mActivity = null;
    }
}
