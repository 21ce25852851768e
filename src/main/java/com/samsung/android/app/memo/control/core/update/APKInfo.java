/*
 * Value holder, set once in the constructor and only read afterwards, pairing the download URI and
 * signature that GetDownloadURI builds on a successful reply.
 */
package com.samsung.android.app.memo.control.core.update;

public class APKInfo {
    private String mDownloadURI = null;
    private String mSignature = null;

    public APKInfo(String downloadURI, String signature) {
        mDownloadURI = downloadURI;
        mSignature = signature;
    }

    public String getDownloadURI() {
        return mDownloadURI;
    }

    public String getSignature() {
        return mSignature;
    }
}
