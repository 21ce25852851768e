package com.samsung.android.webview.reflection;

/**
 * UserHandle members that are not part of the public API.
 */
public class SplUserHandle {
    private static final String CLASS_NAME = "android.os.UserHandle";

    /**
     * The id of the user that the calling process runs as.
     */
    public static int getCallingUserId() throws FallbackException {
        return (Integer) SplFeature.invoke(CLASS_NAME, null, "getCallingUserId", new Class<?>[0]);
    }
}
