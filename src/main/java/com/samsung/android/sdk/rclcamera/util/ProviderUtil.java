/*
 * Shared static camera helpers: a Size value type with a comma-separated text form, null checks,
 * orientation rounding, preview-size choice, touch and display rotation mapping, and checks of
 * call state, device policy and microphone restriction. Helpers that take a Context look up a
 * system service, resources or a content provider on each call. The class keeps no state of its
 * own except the saving directory, which is fixed when the class loads. enableAlertSound clears
 * the status bar flag that disableAlertSound sets.
 */
package com.samsung.android.sdk.rclcamera.util;

import android.app.StatusBarManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.samsung.android.telephony.MultiSimManager;
import com.sec.android.app.CscFeature;
import com.sec.android.seccamera.SecCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProviderUtil {
    private static final String TAG = "RCL/1.0.99/" + ProviderUtil.class.getSimpleName();
    /**
     * Built once at class load from the external storage root as it is at that moment, and
     * getImageSavingDir returns this same string.
     */
    private static final String CAMERA_SAVING_DIR = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";

    /**
     * Immutable width and height pair whose equals and hashCode use only the two ints, so equal
     * sizes hash alike in maps and list lookups.
     */
    public static class Size {
        private final int width;
        private final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public Size(SecCamera.Size other) {
            this.width = other.width;
            this.height = other.height;
        }

        /**
         * Flattens the sizes into alternating width and height values, e.g. [640x480, 1280x720]
         * becomes "640,480,1280,720", and stringToList reverses it.
         */
        public static String listToString(List<Size> sizes) {
            ArrayList<Integer> flatSizes = new ArrayList<Integer>();
            for (Size s : sizes) {
                flatSizes.add(s.width());
                flatSizes.add(s.height());
            }
            return TextUtils.join(",", flatSizes);
        }

        /**
         * Reads the values two at a time as width then height. An empty string gives an empty
         * list, an odd count makes flatSizes[i + 1] run past the end and throw, and a non-numeric
         * entry throws NumberFormatException.
         */
        public static List<Size> stringToList(String encodedSizes) {
            String[] flatSizes = TextUtils.split(encodedSizes, ",");
            ArrayList<Size> list = new ArrayList<Size>();
            for (int i = 0; i < flatSizes.length; i += 2) {
                list.add(new Size(Integer.parseInt(flatSizes[i]), Integer.parseInt(flatSizes[i + 1])));
            }
            return list;
        }

        public static List<Size> buildListFromCameraSizes(List<SecCamera.Size> cameraSizes) {
            ArrayList<Size> list = new ArrayList<Size>(cameraSizes.size());
            for (SecCamera.Size cameraSize : cameraSizes) {
                list.add(new Size(cameraSize));
            }
            return list;
        }

        public long area() {
            // Widened to long before multiplying so the product of large dimensions cannot
            // overflow int.
            return (long) width * height;
        }

        public float aspectRatio() {
            return (float) width / height;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof Size) {
                Size otherSize = (Size) other;
                return otherSize.width == this.width && otherSize.height == this.height;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return width * 31 + height;
        }

        public int height() {
            return this.height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }

        public int width() {
            return this.width;
        }
    }

    /**
     * Throws IllegalArgumentException rather than NullPointerException on null, and otherwise
     * returns the argument so it can be used inline.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new IllegalArgumentException();
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
        return reference;
    }

    public static int roundOrientation(int orientation) {
        // Snaps to the nearest multiple of 90 in 0..270, because adding 45 before the integer
        // division rounds halfway values up: 44 gives 0, 45 gives 90, and 350 gives 395/90*90 =
        // 360, which the modulo wraps to 0.
        return ((orientation + 45) / 90 * 90) % 360;
    }

    public static String listToString(List<String> values) {
        return TextUtils.join(",", values);
    }

    public static List<String> stringToList(String encodedValues) {
        String [] values = TextUtils.split(encodedValues, ",");

        // Arrays.asList gives a fixed-size list backed by the array, so add or remove on the
        // result throws UnsupportedOperationException.
        return Arrays.asList(values);
    }

    public static boolean isVoiceCallOnGoing(Context context) {
        boolean bFlag = false;

        // Checks SIM slot 0, then slot 1, then the audio mode, returning true at the first
        // positive so later checks are skipped.
        bFlag = MultiSimManager.isOffhook(0);

        Log.v(TAG, "isOffHook_sim1 = " + bFlag);
        if (bFlag) {
            return true;
        } else {
            bFlag = MultiSimManager.isOffhook(1);

            Log.v(TAG, "isOffHook_sim2 = " + bFlag);
            if (bFlag) {
                return true;
            } else {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int audioMode = audioManager.getMode();

                // MODE_IN_COMMUNICATION is the audio mode for VoIP or audio/video chat, which need
                // not show as off-hook on either slot.
                if (audioMode == AudioManager.MODE_IN_COMMUNICATION) {
                    Log.v(TAG, "audio mode = " + audioMode);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false: stock TelephonyManager does not tell whether a video call is ongoing.
     */
    public static boolean isVTCallOngoing(final Context context) {
        boolean bFlag = false;
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            Log.v(TAG, "isVTCallOngoing = " + bFlag);
        }
        return bFlag;
    }

    /**
     * Picks the supported size whose height is closest to the screen's shorter side, first among
     * sizes matching the resolution's aspect ratio within 0.001 and, only if none match, among all
     * sizes; an empty list gives null. On a 1080x1920 screen with a 1920x1080 resolution, 1280x720
     * and 1920x1080 both match 16:9, and 1920x1080 wins with a difference of 0.
     */
    public static Size getOptimalPreviewSize(Context context, List<ProviderUtil.Size> supportedPreviewSizes, ProviderUtil.Size resolution) {
        final double ASPECT_TOLERANCE = 0.001;
        double aspectRatio = (double) resolution.width() / (double) resolution.height();
        ProviderUtil.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenResolutionPoint = new Point();
        display.getSize(screenResolutionPoint);
        // Taking the shorter side keeps the target the same whether the display reports portrait
        // or landscape.
        int targetHeight = Math.min(screenResolutionPoint.y, screenResolutionPoint.x);

        for (ProviderUtil.Size size : supportedPreviewSizes) {
            double ratio = (double) size.width / (double) size.height;
            if (Math.abs(ratio - aspectRatio) > ASPECT_TOLERANCE) continue;
            // Strict less-than keeps the earliest size when two are equally close.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        if (optimalSize == null) {
            Log.w(TAG, "No preview size match the aspect ratio");
            minDiff = Double.MAX_VALUE;
            for (ProviderUtil.Size size : supportedPreviewSizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }

    /**
     * Limits x to the range min to max, e.g. clamp(120, 0, 100) gives 100.
     */
    public static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * Rewrites the event's coordinates in place for the given rotation, and ROTATION_90 or any
     * other value leaves the event untouched. For ROTATION_0 with surfaceWidth 1080, a touch at
     * (100, 500) becomes (500, 980).
     */
    public static void transformEventByScreenOrientation(MotionEvent event, int screenOrientation, int surfaceWidth, int surfaceHeight) {
        switch (screenOrientation) {
            case Surface.ROTATION_0:
                event.setLocation(event.getY(), (float) surfaceWidth - event.getX());
                break;
            case Surface.ROTATION_180:
                event.setLocation((float) surfaceHeight - event.getY(), event.getX());
                break;
            case Surface.ROTATION_270:
                event.setLocation((float) surfaceWidth - event.getX(), (float) surfaceHeight - event.getY());
                break;
        }
    }

    public static boolean isLandScape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getOrientationFromDisplayRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int degree = 0;
        // Maps the display rotation to the opposite angle, so 90 and 270 swap while 0 and 180
        // stay, and an unknown value yields 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 270;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 90;
                break;
            default:
                break;
        }
        return degree;
    }

    public static boolean checkCameraDisabledByDMP(Context context) {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Passing null asks whether any active admin has disabled the camera, rather than one
        // specific admin.
        return mDevicePolicyManager.getCameraDisabled(null);
    }

    public static boolean checkCameraLockedByMDM() {
        // A lock is reported only when both the CSC feature flag and the camera lock system
        // property are on.
        boolean isCameraLockFeatureEnabled = CscFeature.getInstance().getEnableStatus("CscFeature_Camera_SecurityMdmService");

        if (isCameraLockFeatureEnabled && isCameraLockEnabled()) {
            return true;
        }
        return false;
    }

    public static boolean isMicrophoneDisabledByMDM(Context context) {
        Uri uri = Uri.parse("content://com.sec.knox.provider/RestrictionPolicy2");
        boolean isMicrophoneDisabled = false;
        // The selection is the bare column name with "false" as its argument, and only the first
        // row is read.
        Cursor cr2 = context.getContentResolver().query(uri, null, "isMicrophoneEnabled", new String[] {"false"}, null);
        if (cr2!=null) {
            try {
                if (cr2.moveToFirst()) {
                    // True only when the column holds exactly "false"; a null cursor or no rows
                    // leaves the result false. The finally block closes the cursor even if reading
                    // throws.
                    isMicrophoneDisabled = cr2.getString(cr2.getColumnIndex("isMicrophoneEnabled")).equals("false") ? true : false;
                }
            } finally {
                cr2.close();
            }
        }
        Log.v(TAG, "MICROPHONE = " + isMicrophoneDisabled);
        return isMicrophoneDisabled;
    }

    private static boolean isCameraLockEnabled() {
        String dev_camera_lock_state = SystemProperties.get("persist.sys.camera_lock");
        // Calling equals on the constant means an empty or missing property gives false instead of
        // throwing.
        return "camera_lock.enabled".equals(dev_camera_lock_state);
    }

    public static String getImageSavingDir() {
        return CAMERA_SAVING_DIR;
    }


    /**
     * Without the status bar permission, this method and enableAlertSound only log the
     * SecurityException and return.
     */
    public static void disableAlertSound(Context context) {
        try {
            StatusBarManager statusBar = (StatusBarManager)context.getSystemService(Context.STATUS_BAR_SERVICE);
            if (statusBar != null) {
                // suppress notification alerts
                statusBar.disable(262144);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No " + android.Manifest.permission.STATUS_BAR + ". disableAlertSound is returned.");
        }
    }

    public static void enableAlertSound(Context context) {
        try {
            StatusBarManager statusBar = (StatusBarManager)context.getSystemService(Context.STATUS_BAR_SERVICE);
            if (statusBar != null) {
                // DISABLE_NONE passes no flags, which lifts the restriction that disableAlertSound
                // set.
                statusBar.disable(StatusBarManager.DISABLE_NONE);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No " + android.Manifest.permission.STATUS_BAR + ". enableAlertSound is returned.");
        }
    }
}
