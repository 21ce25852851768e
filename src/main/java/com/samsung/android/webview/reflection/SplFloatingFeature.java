/*
 * Reads one boolean from the platform's floating feature table by reflection: a static getInstance
 * call fetches the table, then getEnableStatus is called on it with the tag; a missing class or
 * method, or a null table, becomes FallbackException.
 */
package com.samsung.android.webview.reflection;

/**
 * The device's floating feature table, where the platform has one.
 */
public class SplFloatingFeature {
    private static final String CLASS_NAME = "com.samsung.android.feature.FloatingFeature";

    public static boolean getEnableStatus(String tag) throws FallbackException {
        // A null target makes invoke load the class by name and call the method statically.
        Object floatingFeature = SplFeature.invoke(CLASS_NAME, null, "getInstance", new Class<?>[0]);
        if (floatingFeature == null) {
            throw new FallbackException(CLASS_NAME + ".getInstance() returned null", null);
        }
        return (Boolean) SplFeature.invoke(CLASS_NAME, floatingFeature, "getEnableStatus",
                new Class<?>[]{String.class}, tag);
    }
}
