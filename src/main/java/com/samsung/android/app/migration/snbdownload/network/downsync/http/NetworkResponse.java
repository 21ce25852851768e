package com.samsung.android.app.migration.snbdownload.network.downsync.http;

import java.io.InputStream;

/**
 * Holds the status plus either a body string or a file stream from one request. NetworkClient
 * reuses a single instance.
 */
public final class NetworkResponse {

    private InputStream mFile;
    private String mBody;
    private int mStatus;

    /**
     * Clears the stored values.
     */
    public void clear() {
        mStatus = 0;
        mBody = null;
        mFile = null;
    }


    /**
     * If the response is of type FileInStream or not.
     *
     * @return val
     */
    public boolean isFileStream() {
        // True only after a non-null stream was set since the last clear().
        return mFile != null;
    }

    /**
     * For number of Status.
     */
    public void setStatus(int status) {
        mStatus = status;
    }

    /**
     * For Entity content.
     */
    public void setBody(String body) {
        mBody = body;
    }

    public void setFileInStream(InputStream file) {
        mFile = file;
    }


    public int getStatus() {
        return mStatus;
    }


    public String getBody() {
        return mBody;
    }


    public InputStream getFileInStream() {
        return mFile;
    }
}
