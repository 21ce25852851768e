package com.samsung.android.sdk.rclcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;

/**
 * This class intended to manage all temperature related things.
 * <p>
 * Mainly uses for register temperature event updating.
 */
public class TemperatureManager {

    private static final String TAG = "RCL/" + RclCameraFragment.VERSION + "/" + TemperatureManager.class.getSimpleName();

    private static final String SIOP_SYS_PROP = "sys.siop.curlevel";

    /**
     * Temperature manager Listener for notifying RclCameraFragment of it.
     */
    public interface TemperatureManagerListener {

        /**
         * Called when the temperature level changed but the camera may keep running.
         * 
         * @param flash true if the flash must be disabled
         * @param mantis true if recording must be disabled
         * @see #onTemperatureManagerStopCamera()
         */
        void onTemperatureManagerChanged(boolean flash, boolean mantis);

        /**
         * Called when the temperature level forces exit from camera.
         * 
         * @see #onTemperatureManagerChanged(boolean, boolean)
         */
        void onTemperatureManagerStopCamera();
    }

    // Context from RclCameraFragment
    private Context mContext;

    private TemperatureManagerListener mTemperatureManagerListener = null;

    /**
     * Construct a new TemperatureManager.
     * 
     * @param context Context from RclCameraFragment to use.
     */
    public TemperatureManager(Context context) {
        mContext = context;
    }

    /**
     * Reads the current SIOP level from the system property.
     *  
     * @return true if the current SIOP level is 2 or higher
     * @hide
     */
    public boolean isOverHeatedBySIOP() {
        // A device without this property reads as 0 and so never reports overheating.
        int temperatureLevel = SystemProperties.getInt(SIOP_SYS_PROP, 0);
        Log.e(TAG, "isOverHeatedBySIOP: " + temperatureLevel);
        // Levels 0 and 1 count as normal, 2 and above as overheated, e.g. 1 gives false and 2
        // gives true.
        return (temperatureLevel >= 2);
    }

    /**
     * Listener for registering TemperatureManagerListener
     * @param listener Listener for temperature changing information
     * @hide
     */
    public void registerTemperatureManagerListener(TemperatureManagerListener listener) {
        // The listener must be non-null: broadcasts call it without a check, and unregister
        // removes the receiver only when a listener is set.
        mTemperatureManagerListener = listener;
        addIntentFilter();
    }

    /**
     * Unregister temperature manager listener
     * @hide
     */
    public void unregisterTemperatureManagerListener() {
        // The null check turns a second unregister into a no-op, so unregisterReceiver is never
        // called for a receiver this class already removed; Android rejects that with
        // IllegalArgumentException.
        if (mTemperatureManagerListener != null) {
            this.removeIntentFilter();
            mTemperatureManagerListener = null;
        }
    }

    /**
     * a broadcast receiver for notify temperature level change
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v(TAG, "onReceive [" + action + "]");
            // Any other action is ignored; the filter registers only this one.
            if ("android.intent.action.SIOP_LEVEL_CHANGED".equals(action)) {
                handleSIOPLevelChanged(intent);
            }
        }
    };

    private void addIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SIOP_LEVEL_CHANGED");
        // Registered and later unregistered on the same stored context; Android requires the pair
        // to match.
        mContext.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void handleSIOPLevelChanged(Intent intent) {
        Bundle extras = intent.getExtras();
        // Missing extras read as false. A camera stop takes precedence: when it is set, the flash
        // and recording flags are not passed on.
        boolean needStopCamera = extras.getBoolean("camera_start_disable", false);
        boolean needStopFlash = extras.getBoolean("flash_led_disable", false);
        boolean needStopRecording = extras.getBoolean("camera_recording_disable", false);
        if (needStopCamera) {
            mTemperatureManagerListener.onTemperatureManagerStopCamera();
        } else {
            mTemperatureManagerListener.onTemperatureManagerChanged(needStopFlash, needStopRecording);
        }
    }

    private void removeIntentFilter() {
        mContext.unregisterReceiver(mBroadcastReceiver);
    }
}
