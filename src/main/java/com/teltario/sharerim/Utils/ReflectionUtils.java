/*
 * Calls two static methods through reflection, System.arraycopy and
 * android.os.SystemProperties.get: it loads the class by name, looks up the declared method, then
 * invokes it. A class or method that cannot be found becomes null. Invoking a null method, like
 * any other non-target failure, yields null. An exception thrown by the target method itself is
 * logged with its stack frames and rethrown wrapped in a RuntimeException.
 */
package com.teltario.sharerim.Utils;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionUtils {
    // Invokes a static method; the receiver argument is not used.
    private static <T> T invokeMethod(Method method, Object receiver, Object... args) {
        try {
            return (T)method.invoke(null, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            StringBuilder builder = new StringBuilder();
            // Only the cause's stack frames are logged, one per line; the cause's message is not
            // part of the log text.
            StackTraceElement[] stackTrace = cause.getStackTrace();
            int count = stackTrace.length;

            for(int i = 0; i < count; ++i) {
                StackTraceElement element = stackTrace[i];
                builder.append(element.toString());
                builder.append("\n");
            }

            Log.d("reflection", builder.toString());
            throw new RuntimeException(e);
        } catch (Exception e) {
            // Catches IllegalAccessException, the NullPointerException from a null method after a
            // failed lookup, and similar errors; in each case the caller gets null.
            return (T)((Object)null);
        }
    }

    private static Method getMethodOrNull(Class<?> cls, String name, Class... parameterTypes) {
        try {
            return cls.getDeclaredMethod(name, parameterTypes);
        } catch (Exception e) {
            return null;
        }
    }

    public static void arrayCopy(Object src, int srcPos, Object dest, int destPos, int length) {
        Class systemClass = loadClassOrNull("java.lang.System");
        // The parameter types must match exactly, so the int positions are given as Integer.TYPE.
        // invoke then unboxes the Integer arguments.
        Method arraycopy = getMethodOrNull(systemClass, "arraycopy", new Class[]{Object.class, Integer.TYPE, Object.class, Integer.TYPE, Integer.TYPE });
        invokeMethod(arraycopy, null, new Object[]{src, Integer.valueOf(srcPos), dest, Integer.valueOf(destPos), Integer.valueOf(length)});
    }

    private static Class<?> loadClassOrNull(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static String getSystemProperty(String key) {
        Class propertiesClass = loadClassOrNull("android.os.SystemProperties");
        Method getMethod = getMethodOrNull(propertiesClass, "get", new Class[]{String.class });
        String value = (String)invokeMethod(getMethod, null, new Object[]{key});
        // A missing property, a missing class and a failed lookup all return an empty string
        // rather than null.
        return value == null?"":value;
    }
}
