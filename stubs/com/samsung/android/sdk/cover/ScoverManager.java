package com.samsung.android.sdk.cover;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for the cover manager of Samsung's cover SDK. A stock device has no cover: there is no
 * cover state, and the registered listeners are never told of a change.
 */
public class ScoverManager {

    /** Told when the cover is opened or closed. */
    public interface StateListener {
        void onCoverStateChanged(ScoverState state);
    }

    private final ArrayList<StateListener> mListeners = new ArrayList<StateListener>();

    public ScoverManager(Context context) {
    }

    /** The attached cover's state, or null when no cover is attached, as on this device. */
    public ScoverState getCoverState() {
        return null;
    }

    public void registerListener(StateListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(StateListener listener) {
        mListeners.remove(listener);
    }
}
