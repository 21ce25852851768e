package com.samsung.android.sdk;

/**
 * Stand-in for the exception of Samsung's SDKs that tells a device lacks what an SDK needs (its
 * hardware or its framework part). The stand-ins throw it where stock Android lacks the part.
 */
public class SsdkUnsupportedException extends Exception {

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
