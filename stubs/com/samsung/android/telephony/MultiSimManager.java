package com.samsung.android.telephony;

import android.app.ActivityThread;
import android.content.Context;
import android.media.AudioManager;

/**
 * Stand-in for the multi-SIM telephony manager of Samsung's framework. Stock Android tells an app
 * without phone permissions that a voice call is going on through the audio mode, but not on
 * which SIM; such a call is reported on the first slot.
 */
public class MultiSimManager {

    private MultiSimManager() {
    }

    /** Whether a voice call is going on (off hook) on the SIM in the given slot. */
    public static boolean isOffhook(int slot) {
        Context context = ActivityThread.currentApplication();
        if (slot != 0 || context == null) {
            return false;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && audioManager.getMode() == AudioManager.MODE_IN_CALL;
    }
}
