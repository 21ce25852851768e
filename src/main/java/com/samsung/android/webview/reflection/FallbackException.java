package com.samsung.android.webview.reflection;

/**
 * Thrown by the Spl* wrappers when the running platform does not have the member they reach, so
 * that the caller can fall back to the behaviour of a device without it.
 */
public class FallbackException extends Exception {
    private static final long serialVersionUID = 1L;

    public FallbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
