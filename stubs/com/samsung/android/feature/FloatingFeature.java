package com.samsung.android.feature;

/**
 * Stand-in for the floating feature table of Samsung's framework, the device's list of named
 * features and their values. Stock Android carries no such table, so every feature reads as
 * absent: its value is "" and it is not enabled.
 */
public class FloatingFeature {

    private static FloatingFeature sInstance;

    private FloatingFeature() {
    }

    public static synchronized FloatingFeature getInstance() {
        if (sInstance == null) {
            sInstance = new FloatingFeature();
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
