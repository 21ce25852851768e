package com.samsung.android.webview.reflection;

import android.content.pm.PackageManager;

/**
 * PackageManager constants that only some platforms have.
 */
public class SplPackageManager {
    /**
     * The system feature of hover (pen or finger) UI. Where PackageManager lacks the constant this
     * is an empty name, which no platform declares, so hasSystemFeature answers false.
     */
    public static final String FEATURE_HOVERING_UI = getStringField("FEATURE_HOVERING_UI");

    private static String getStringField(String name) {
        try {
            return (String) PackageManager.class.getField(name).get(null);
        } catch (NoSuchFieldException e) {
            return "";
        } catch (IllegalAccessException e) {
            return "";
        }
    }
}
