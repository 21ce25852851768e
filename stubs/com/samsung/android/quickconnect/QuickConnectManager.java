package com.samsung.android.quickconnect;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Stand-in for the Quick Connect service of Samsung's framework ("quickconnect"): a system gesture
 * that offers to share the app's current content with nearby devices. Stock Android has no such
 * service, so getSystemService("quickconnect") answers null and the memo screens skip it. An
 * instance keeps its listeners; nothing here makes the gesture.
 */
public class QuickConnectManager {

    /** Told when the user picks a device in the Quick Connect panel. */
    public interface QuickConnectListener {
        void onItemSelected();
    }

    private final ArrayList<QuickConnectListener> mListeners = new ArrayList<QuickConnectListener>();

    public void registerListener(QuickConnectListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /** Registers the listener for the gesture made while the given activity is in front. */
    public void registerListener(QuickConnectListener listener, Activity activity) {
        registerListener(listener);
    }

    public void unregisterListener(QuickConnectListener listener) {
        mListeners.remove(listener);
    }
}
