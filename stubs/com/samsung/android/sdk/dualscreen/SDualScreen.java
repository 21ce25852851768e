package com.samsung.android.sdk.dualscreen;

/**
 * Stand-in for the entry point of Samsung's dual-screen SDK (phones with a second display). A
 * stock device has one screen, so no dual-screen feature is enabled.
 */
public class SDualScreen {

    /** Whether the dual-screen feature of the given type is on: none is, on one screen. */
    public boolean isFeatureEnabled(int type) {
        return false;
    }
}
