/*
 * Holds two compile-time boolean flags, both set to true.
 */
package com.samsung.android.app;

public class AntBuildConfig {
    public static final boolean ENABLE_PRELOAD_MODE = true;
    public static final boolean ENABLE_ZOOM_PAD = true;
}
