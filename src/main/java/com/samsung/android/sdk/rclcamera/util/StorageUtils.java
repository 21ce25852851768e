/*
 * Estimates how much more the camera can store on external storage. getAvailableStorage reports
 * free bytes less a 10 MiB reserve, and getRemainCount and getRemainTime divide that figure by a
 * per-image size estimate or by a bitrate. Both return -1 when storage can't be read or the
 * division throws.
 */
package com.samsung.android.sdk.rclcamera.util;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

public class StorageUtils {
    private static final String TAG = "RCL/1.0.99/" + StorageUtils.class.getSimpleName();

    public static final long LOW_STORAGE_THRESHOLD = 10 * 1024 * 1024;
    public static final int NO_STORAGE_ERROR = -1;
    public static final int CANNOT_STAT_ERROR = -2;

    public static long getAvailableStorage() {
        try {
            String storageDirectory = Environment.getExternalStorageDirectory().toString();
            StatFs stat = new StatFs(storageDirectory);
            // Free bytes minus 10,485,760, which can be zero or negative when space is nearly
            // full.
            return (stat.getAvailableBlocksLong() * stat.getBlockSizeLong()) - LOW_STORAGE_THRESHOLD;
        } catch (RuntimeException ex) {
            // if we can't stat the filesystem then we don't know how many
            // free bytes exist, so signal that instead of a storage amount.
            Log.w(TAG, "cannot stat the filesystem then we don't know how many free bytes exist");
        }
        return CANNOT_STAT_ERROR;
    }

    public static long getMaxSizeOfImage(ProviderUtil.Size resolution) {
        long bits_per_pixel = 150;
        long compress_rate = 80;
        long total_pixel = (long) resolution.width() * resolution.height();
        // Integer steps for 4000x3000: 12,000,000/4500 = 2666, *150 = 399,900, /80 = 4998, *1024 =
        // 5,117,952 bytes. Below 4500 pixels the result is 0.
        return ((total_pixel / 4500 * bits_per_pixel / compress_rate)) * 1024;
    }

    public static long getRemainCount(ProviderUtil.Size resolution) {
        long lAvailableStorage = StorageUtils.getAvailableStorage();

        long remainCount = -1;
        if (lAvailableStorage != StorageUtils.CANNOT_STAT_ERROR) {
            try {
                // A zero size estimate makes this division throw ArithmeticException, which is
                // caught so the count stays -1.
                remainCount = lAvailableStorage / getMaxSizeOfImage(resolution);
            } catch (Exception e) {
                // Ignore
            }
        }

        return remainCount;
    }

    public static long getRemainTime(int bitrate) {
        long lAvailableStorage = StorageUtils.getAvailableStorage();
        long remainTime = -1L;
        if (lAvailableStorage != StorageUtils.CANNOT_STAT_ERROR) {
            try {
                // A zero bitrate likewise throws and leaves the result at -1.
                remainTime = (int) (lAvailableStorage / bitrate);
            } catch (Exception e) {
                // Ignore
            }
        }

        return remainTime;
    }
}
