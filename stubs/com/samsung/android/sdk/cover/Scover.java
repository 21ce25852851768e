package com.samsung.android.sdk.cover;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Stand-in for the entry point of Samsung's cover SDK (flip covers with a window). A stock device
 * has no cover support, so initialize reports the SDK as unsupported.
 */
public class Scover {

    /**
     * @throws IllegalArgumentException if the context is null
     * @throws SsdkUnsupportedException always, since this device has no cover support
     */
    public void initialize(Context context) throws SsdkUnsupportedException {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        throw new SsdkUnsupportedException("This device has no cover support");
    }
}
