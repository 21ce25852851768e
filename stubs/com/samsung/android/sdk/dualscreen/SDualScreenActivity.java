package com.samsung.android.sdk.dualscreen;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the activity helper of Samsung's dual-screen SDK, which marks an intent for the
 * screen its activity should start on. A stock device has one screen, which every activity starts
 * on, so an intent needs no mark.
 */
public class SDualScreenActivity {

    /** The screens of a dual-screen device. */
    public enum DualScreen {
        MAIN, SUB, FULL
    }

    /** Marks the intent to start on the given screen; with one screen it stays as it is. */
    public static void makeIntent(Context context, Intent intent, DualScreen screen, int flags) {
    }
}
