package com.samsung.android.sdk.cover;

import android.content.Context;

/**
 * Stand-in for the cover manager of Samsung's cover SDK. A stock device has no cover: there is no
 * cover state, and no listener is ever told of a change.
 */
public class ScoverManager {

    /** Told when the cover is opened or closed. */
    public interface StateListener {
        void onCoverStateChanged(ScoverState state);
    }

    public ScoverManager(Context context) {
    }

    /** The attached cover's state, or null when no cover is attached, as on this device. */
    public ScoverState getCoverState() {
        return null;
    }

    public void registerListener(StateListener listener) {
    }

    public void unregisterListener(StateListener listener) {
    }
}
