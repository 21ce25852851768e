package com.samsung.android.webview.reflection;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;

/**
 * Shared part of the Spl* wrappers: the reflective call that turns a member missing on the running
 * platform into a FallbackException.
 */
public class SplFeature {
    /** The wrappers need no context. */
    public static void setApplicationContext(Context context) {
    }

    /**
     * Calls the public method of that name on target, or the static one when target is null, and
     * returns its result.
     */
    static Object invoke(String className, Object target, String methodName, Class<?>[] parameterTypes,
                         Object... args) throws FallbackException {
        try {
            Class<?> cls = target != null ? target.getClass() : Class.forName(className);
            return cls.getMethod(methodName, parameterTypes).invoke(target, args);
        } catch (ClassNotFoundException e) {
            throw new FallbackException(className + " not found", e);
        } catch (NoSuchMethodException e) {
            throw new FallbackException(className + "." + methodName + " not found", e);
        } catch (IllegalAccessException e) {
            throw new FallbackException(className + "." + methodName + " not accessible", e);
        } catch (InvocationTargetException e) {
            throw new FallbackException(className + "." + methodName + " failed", e.getCause());
        }
    }
}
