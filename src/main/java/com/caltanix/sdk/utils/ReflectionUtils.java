package com.caltanix.sdk.utils;

/**
 * Calls SDK parts that may be left out of the app, by name.
 */
public class ReflectionUtils {

    /** Fails with an unchecked exception when the class or method is not there. */
    public static Object invokeStaticMethod(String className, String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            return Class.forName(className).getMethod(methodName, parameterTypes).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className + "." + methodName + " not callable", e);
        }
    }
}
