/*
 * Forwards battery and headset-plug broadcasts to an RclCameraFragmentImpl provider.
 * registerReceivers attaches one receiver for both actions to the stored context, and
 * unregisterReceivers detaches it. Battery intents go to the provider unchanged, while headset
 * intents update its microphone-plugged flag and show a toast when a microphone headset arrives
 * during recording.
 */
package com.samsung.android.sdk.rclcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

/**
 * Receive Intent.ACTION_BATTERY_CHANGED
 * Receive Intent.ACTION_HEADSET_PLUG
 */
public class CameraBroadcastReceiver {

    private static final String TAG = "RCL/1.0.99/" + CameraBroadcastReceiver.class.getSimpleName();
    private RclCameraFragmentImpl mProvider;
    private Context mContext;

    protected CameraBroadcastReceiver(Context context, RclCameraFragmentImpl provider) {
        mContext = context;
        mProvider = provider;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            Log.v(TAG, "onReceive [" + action + "]");

            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                mProvider.handleBatteryChanged(intent);
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // A missing extra defaults to 0, so a headset intent without "microphone" counts
                // as having no mic.
                int mic = intent.getIntExtra("microphone", 0);
                // Only state 1 counts as plugged. With state 1 and microphone 0, the flag is still
                // set to false, and no toast is shown.
                if (intent.getIntExtra("state", 0) == 1) {
                    mProvider.setMicrophonePlugged(mic == 1);
                    if (mic == 1) {
                        Log.v(TAG, "Headset with microphone is plugged");
                        if (mProvider.getEngine().isRecording()) {
                            Log.v(TAG, "Headset with microphone is plugged during recording");
                            Toast.makeText(mContext, R.string.__cp__recording_using_earphone_mic,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    mProvider.setMicrophonePlugged(false);
                }
            }
        }
    };

    protected void registerReceivers() {
        Log.v(TAG, "registerReceivers");
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    protected void unregisterReceivers() {
        Log.v(TAG, "unregisterReceivers");
        // Unregistering a receiver that is not registered throws IllegalArgumentException. The
        // empty catch makes a second call, or a call before registerReceivers, do nothing.
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
    }
}
