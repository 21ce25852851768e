/*
 * Callback that reports a finished request by its type and whether it failed.
 */
package com.samsung.android.app.migration.snbdownload;

public interface DownloadResponseListener {
    public void onResponse(int request_type, boolean is_failed);
}
