/*
 * Static helpers that describe the device for the update requests. MCC and MNC come from the SIM
 * operator string, a CSC code is read from a system file, and a pd flag depends on whether a
 * marker file exists on external storage. Each call reads its source afresh; only the marker path
 * is fixed at class load.
 */
package com.samsung.android.app.memo.control.core.update;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.samsung.android.app.memo.control.core.sync.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TargetInfo {
    private static final String TAG = "TargetInfo";
    private static final String TARGET_PATH_CSC = "/system/csc/sales_code.dat";
    /**
     * Resolved once when the class loads, from the external storage directory at that moment.
     */
    private static final String TARGET_PATH_PD_TEST = Environment.getExternalStorageDirectory().getPath()
            + File.separator
            + "go_to_andromeda_snote.test";

    /**
     * Gets the MCC.
     *
     * @param context Context
     * @return String MCC
     */
    public static final String getMCC(final Context context) {
        // Empty when there is no telephony service or the operator string is missing or shorter
        // than three characters. For example, "12345" gives "123".
        String MCC = "";
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            String networkOperator = telManager.getSimOperator();
            if (networkOperator != null && networkOperator.length() >= 3) {
                MCC = networkOperator.substring(0, 3);
            }
        }
        return MCC;
    }

    /**
     * Gets the MNC.
     *
     * @param context Context
     * @return String MNC
     */
    public static final String getMNC(final Context context) {
        // Everything after the first three characters, which requires more than three. So "12345"
        // gives "45", while "123" keeps "00".
        String MNC = "00";
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            String networkOperator = telManager.getSimOperator();
            if (networkOperator != null && networkOperator.length() > 3) {
                MNC = networkOperator.substring(3);
            }
        }
        return MNC;
    }

    /**
     * Gets the CSC.
     *
     * @return String CSC Code
     */
    public static final String getCSC() {
        String CSC = "";
        String tmpCscVersion = getCSCVersion();
        if (null != tmpCscVersion) {
            // Keeps the first three characters of what getCSCVersion read; a missing or unreadable
            // file gives an empty string.
            CSC = tmpCscVersion.substring(0, 3);
        }
        return CSC;
    }

    /**
     * Gets the CSC version.
     *
     * @return String CSC Version
     */
    private static final String getCSCVersion() {
        File file = new File(TARGET_PATH_CSC);
        String version = null;
        if (file.exists()) {
            InputStream in = null;
            try {
                // A single read of at most 20 bytes; an empty file or any IO failure is logged and
                // leaves the result null.
                byte[] buf = new byte[20];
                in = new FileInputStream(file);
                if (in.read(buf) > 0) {
                    version = new String(buf);
                } else {
                    Logger.e(TAG, "failed to read");
                }
            } catch (Throwable tr) {
                Logger.e(TAG, "failed in IO");
            } finally {
                if (null != in) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Logger.e(TAG, "failed to close");
                    }
                }
            }
        } else {
            Logger.e(TAG, "Couldn't find a CSC file");
        }
        return version;
    }

    /**
     * Gets the PD flag for the request.
     *
     * @return String "1" if PD is enabled, otherwise "0"
     */
    public static final String getPD() {
        // Value for the pd query parameter: "1" when the marker file exists, otherwise "0".
        String IMEI = "0";
        if (TargetInfo.isPDEnabled() == true) {
            IMEI = "1";
        }
        return IMEI;
    }

    /**
     * Determines whether PD is enabled or not.
     *
     * @return true PD enabled
     */
    public static final boolean isPDEnabled() {
        boolean result = false;
        File file = new File(TARGET_PATH_PD_TEST);
        // Checked on every call, so creating or deleting the file takes effect on the next
        // request.
        if (true == file.exists()) {
            result = true;
        }
        return result;
    }
}
