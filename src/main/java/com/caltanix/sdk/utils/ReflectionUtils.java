package com.caltanix.sdk.utils;

/**
 * Calls SDK parts that may be left out of the app, by name.
 */
public class ReflectionUtils {

    /** Fails with an unchecked exception when the class or method is not there. */
    public static Object invokeStaticMethod(String className, String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            // Finds public methods only, by exact parameter types. Null types mean none. An
            // exception thrown by the method is wrapped too, so it also ends up as
            // IllegalStateException.
            return Class.forName(className).getMethod(methodName, parameterTypes).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className + "." + methodName + " not callable", e);
        }
    }

    /** Calls the method on the class's instance (its static getInstance()); fails as invokeStaticMethod does. */
    public static Object invokeInstanceMethod(String className, String methodName, Class<?>[] parameterTypes, Object[] args) {
        // Called with no arguments.
        Object instance = invokeStaticMethod(className, "getInstance", null);
        try {
            // Looked up on the runtime class of the instance, which may differ from className.
            return instance.getClass().getMethod(methodName, parameterTypes).invoke(instance, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className + "." + methodName + " not callable", e);
        }
    }
}
