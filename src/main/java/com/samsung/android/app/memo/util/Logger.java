/*
 * Routes log calls to a platform logging class looked up by reflection once, at class load, and
 * falls back to android.util.Log when that class or a looked-up method is absent. Each level
 * method checks its own cached Method, so lookups that succeeded before a failing one stay usable.
 * Debug output is dropped on builds whose type is not "eng", while error and info output is not
 * filtered this way.
 */
package com.samsung.android.app.memo.util;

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
     * Computed once from Build.TYPE; only the two d overloads consult it.
     */
    private static final boolean skipDebugPrint = !"eng".equals(Build.TYPE);

    static {
        try {
            final String sloggerClass = "android.util.secutil.Log";
            // Any Throwable from loading or lookup, including a missing class, lands in the catch
            // below and leaves the remaining fields null.
            Class logger = ClassLoader.getSystemClassLoader().loadClass(sloggerClass);
            secLogger_dSS = logger.getDeclaredMethod("secD", String.class, String.class);
            secLogger_iSS = logger.getDeclaredMethod("secI", String.class, String.class);
            secLogger_dSST = logger.getDeclaredMethod("secD", String.class, String.class, Throwable.class);
            secLogger_eSS = logger.getDeclaredMethod("secE", String.class, String.class);
            secLogger_eSST = logger.getDeclaredMethod("secE", String.class, String.class, Throwable.class);
        } catch (Throwable ignore) {
            /* Class or Method is not exist, ignore it. */
        }
    }

    public static void d(String tag, String msg) {
        if (skipDebugPrint)
            return;
        if (secLogger_dSS != null) {
            try {
                // The receiver is null because the looked-up methods are static; if invoke fails,
                // the message is dropped rather than sent to Log.
                secLogger_dSS.invoke(null, tag, msg);
            } catch (Throwable ignore) {
                /* ignore it. */
            }
        } else {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable err) {
        if (skipDebugPrint)
            return;
        if (secLogger_dSST != null) {
            try {
                secLogger_dSST.invoke(null, tag, msg, err);
            } catch (Throwable ignore) {
                /* ignore it. */
            }
        } else {
            Log.d(tag, msg, err);
        }
    }

    public static void e(String tag, String msg) {
        if (secLogger_eSS != null) {
            try {
                secLogger_eSS.invoke(null, tag, msg);
            } catch (Throwable ignore) {
                /* ignore it. */
            }
        } else {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable err) {
        if (secLogger_eSST != null) {
            try {
                secLogger_eSST.invoke(null, tag, msg, err);
            } catch (Throwable ignore) {
                /* ignore it. */
            }
        } else {
            Log.e(tag, msg, err);
        }
    }

    public static void i(String tag, String msg) {
        if (secLogger_iSS != null) {
            try {
                secLogger_iSS.invoke(null, tag, msg);
            } catch (Throwable ignore) {
                /* ignore it. */
            }
        } else {
            Log.i(tag, msg);
        }
    }

    /**
     * Private constructor: every member is static, so the class is not meant to be instantiated.
     */
    private Logger() {
    }
}
