package com.sec.android.app;

/**
 * Stand-in for the CSC feature table of Samsung's framework, the named features that a device
 * gets for its country and carrier. Stock Android carries no such table, so every feature reads
 * as absent: its value is "" and it is not enabled.
 */
public class CscFeature {

    private static CscFeature sInstance;

    private CscFeature() {
    }

    public static synchronized CscFeature getInstance() {
        if (sInstance == null) {
            sInstance = new CscFeature();
        }
        return sInstance;
    }

    /** The feature's value, "" when the device does not have it. */
    public String getString(String name) {
        return "";
    }

    /** True when the feature's value is "TRUE" (in any case). */
    public boolean getEnableStatus(String name) {
        return Boolean.parseBoolean(getString(name));
    }
}
