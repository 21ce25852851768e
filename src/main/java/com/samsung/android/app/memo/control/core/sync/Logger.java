/*
 * Sends log messages to android.util.secutil.Log through reflection when that class can be loaded,
 * and to android.util.Log otherwise. A static initializer looks up the reflected methods once.
 * Each logging call then checks its own Method field and picks one of the two paths. Debug output
 * is suppressed unless the build type is "eng", while info and error messages are sent on every
 * build.
 */
package com.samsung.android.app.memo.control.core.sync;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public final class Logger {

    private static Method secLogger_dSS = null;
    private static Method secLogger_dSST = null;
    private static Method secLogger_eSS = null;
    private static Method secLogger_eSST = null;
    private static Method secLogger_iSS = null;
    /**
     * True for any build type other than exactly "eng", such as "user" or "userdebug", so both d
     * methods log nothing on those builds.
     */
    private final static boolean skipDebugPrint = !"eng".equals(Build.TYPE);

    static {
        try {
            ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();

            // A failure here or in any lookup below is caught and ignored. Lookups run in order,
            // so methods found before a failure stay set while later ones stay null and fall back
            // to android.util.Log.
            Class<?> log = systemClassLoader.loadClass("android.util.secutil.Log");

            secLogger_dSS = log.getDeclaredMethod("secD", String.class, String.class);
            secLogger_iSS = log.getDeclaredMethod("secI", String.class, String.class);
            secLogger_dSST = log.getDeclaredMethod("secD", String.class, String.class, Throwable.class);
            secLogger_eSS = log.getDeclaredMethod("secE", String.class, String.class);
            secLogger_eSST = log.getDeclaredMethod("secE", String.class, String.class, Throwable.class);
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log message
     */
    public static void d(String tag, String msg) {
        if (!skipDebugPrint) {
            if (secLogger_dSS != null) {
                try {
                    // The null receiver calls the method as static. If the reflective call throws,
                    // the message is dropped and is not sent again through android.util.Log.
                    secLogger_dSS.invoke(null, tag, msg);
                } catch (Throwable ignored) {
                }
            } else {
                Log.d(tag, msg);
            }
        }
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log message and log the exception
     */
    public static void d(String tag, String msg, Throwable tr) {
        if (!skipDebugPrint) {
            if (secLogger_dSST != null) {
                try {
                    secLogger_dSST.invoke(null, tag, msg, tr);
                } catch (Throwable ignored) {
                }
            } else {
                Log.d(tag, msg, tr);
            }
        }
    }

    /**
     * Send an {@link android.util.Log#ERROR} log message
     */
    public static void e(String tag, String msg) {
        if (secLogger_eSS != null) {
            try {
                secLogger_eSS.invoke(null, tag, msg);
            } catch (Throwable ignored) {
            }
        } else {
            Log.e(tag, msg);
        }
    }

    /**
     * Send a {@link android.util.Log#ERROR} log message and log the exception
     */
    public static void e(String tag, String msg, Throwable tr) {
        // The error path follows the same rule: a reflected method found at load time is always
        // preferred, and android.util.Log is used only when the lookup failed.
        if (secLogger_eSST != null) {
            try {
                secLogger_eSST.invoke(null, tag, msg, tr);
            } catch (Throwable ignored) {
            }
        } else {
            Log.e(tag, msg, tr);
        }
    }

    /**
     * Send an {@link android.util.Log#INFO} log message
     */
    public static void i(String tag, String msg) {
        if (secLogger_iSS != null) {
            try {
                secLogger_iSS.invoke(null, tag, msg);
            } catch (Throwable ignored) {
            }
        } else {
            Log.i(tag, msg);
        }
    }

    /**
     * Prevent Logger instantiation
     */
    private Logger() {
    }
}
