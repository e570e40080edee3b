/*
 * Looks up Thread's context class loader getter and setter by reflection once, at class
 * initialization, and exposes static wrappers that quietly do nothing or return null when a lookup
 * or call fails. The two cached Method fields are the only shared state, and
 * isContextLoaderAvailable reports whether both were found.
 */
package com.lantelio.java2com;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Class for manipulating Thread context loader if it's available.
 */
class ThreadContextLoader {

    private static Method getLoaderMethod = null;
    private static Method setLoaderMethod = null;
    /**
     * Both class fields are assigned here, before the static block runs, so the conditionals in
     * that block keep these values.
     */
    static Class threadClass = Thread.class, classLoaderClass = ClassLoader.class;

    static {
        // An exception leaves every method not yet found as null; if the getter is found but the
        // setter lookup fails, getContextClassLoader still works while isContextLoaderAvailable
        // returns false.
        try {
            threadClass = (threadClass != null ? threadClass : classForName(decodeString("")));
            getLoaderMethod = threadClass.getMethod(decodeString(""));
            classLoaderClass = (classLoaderClass != null ? classLoaderClass : classForName(decodeString("")));
            Class[] params = {classLoaderClass};
            threadClass = (threadClass != null ? threadClass : classForName(decodeString("")));
            setLoaderMethod = threadClass.getMethod(decodeString(""),
                     params);
        }
        catch (Exception e) {
        }
    }

    /**
     * Set the current thread's context classloader.
     */
    public static void setContextClassLoader(ClassLoader loader) {
        if (setLoaderMethod == null)
            return;
        try {
            Thread currentThread = Thread.currentThread();
            // Only access and invocation failures are swallowed; other runtime exceptions from
            // invoke propagate to the caller.
            setLoaderMethod.invoke(currentThread, loader);
        }
        catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    /**
     * Get the current thread's context classloader.
     */
    public static ClassLoader getContextClassLoader() {
        // A null result can mean no getter, a failed call, or a thread whose loader really is
        // null; callers cannot tell these apart.
        if (getLoaderMethod == null)
            return null;
        try {
            Thread currentThread = Thread.currentThread();
            return (ClassLoader) getLoaderMethod.invoke(currentThread);
        }
        catch (IllegalAccessException e) {
            return null;
        }
        catch (InvocationTargetException e) {
            return null;
        }
    }

    /**
     * Are thread loader methods available in this version of Java?
     */
    public static boolean isContextLoaderAvailable() {
        return (getLoaderMethod != null) && (setLoaderMethod != null);
    }

    /**
     * Class.forName(String) wraps a missing class in a checked exception,
     * so use this instead.
     */
    static Class classForName(String fullClassName) {
        try
        {
            return Class.forName(fullClassName);
        }
        catch (ClassNotFoundException e)
        {
            // Rethrowing as an Error lets callers use this in expressions without declaring a
            // checked exception, keeping the original message.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static String decodeString(String s) {
        char[] charArray = s.toCharArray();
        for (int x = 0, n = charArray.length; x < n; ++x) {
            // Each character is XORed with one of five values chosen by its position modulo 5; a
            // second call with the result reverses it.
            charArray[x] ^= (x % 5 == 0 ? 28 : x % 5 == 1 ? 112 : x % 5 == 2 ? 100 : x % 5 == 3 ? 97 : 97);
        }
        return new String(charArray);
    }
}
