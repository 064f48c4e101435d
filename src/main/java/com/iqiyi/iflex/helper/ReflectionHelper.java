/*
 * Reflection helpers for calling methods and reading or writing fields whatever their Java access
 * modifier, since each lookup calls setAccessible(true). Methods come in three error styles: some
 * declare the checked reflection exceptions, some rethrow any Throwable unchecked through
 * rethrowUnchecked, and some print the stack trace and return null or do nothing. Declared-member
 * lookups see only members of the given class itself, not inherited ones, while getPublicMethod
 * also finds inherited public methods.
 */
package com.iqiyi.iflex.helper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionHelper {

    public static <T> T invokeMethod(Class c, String name, Object instance, Object... parameters) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Parameter types come from the runtime classes of the arguments, so an Integer argument
        // matches only a method declared with Integer, not int, and a null element throws
        // NullPointerException here. A null array leaves parameterTypes null, which the reflection
        // lookup treats as no parameters.
        Class<?>[] parameterTypes = null;
        if (parameters != null) {
            parameterTypes = new Class[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                parameterTypes[i] = parameters[i].getClass();
            }
        }

        return (T) findDeclaredMethod(c, name, parameterTypes)
                .invoke(instance, parameters);
    }

    public static <T> T invokeDeclaredMethod(Class c, String name, Object instance,
                                             Class[] parameterTypes, Object... parameters) {
        try {
            return (T) findDeclaredMethod(c, name, parameterTypes).invoke(instance, parameters);
        } catch (Throwable e) {
            // Any failure propagates undeclared and as thrown, so an exception from the target
            // method itself arrives still wrapped in InvocationTargetException.
            throw rethrowUnchecked(e);
        }
    }

    public static <T> T invokePublicMethod(Class c, String name, Object instance,
                                           Class[] parameterTypes, Object... parameters) {
        try {
            return (T) getPublicMethod(c, name, parameterTypes).invoke(instance, parameters);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Uses the same argument-based lookup as invokeMethod, but prints any Exception and returns
     * null, so a null result cannot be told apart from a method that returned null.
     */
    public static <T> T invokeMethodSafely(Class c, Object instance, String name, Object... parameters) {
        T result = null;
        try {
            result = invokeMethod(c, name, instance, parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static Method getPublicMethod(Class c, String name, Class[] parameterTypes)
            throws NoSuchMethodException {
        // getMethod searches public methods, including ones inherited from superclasses and
        // interfaces.
        Method method = c.getMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    /**
     * Unlike findDeclaredMethod, a missing method yields null after printing the trace instead of
     * throwing.
     */
    public static Method getDeclaredMethod(Class c, String name, Class[] parameterTypes) {
        Method method = null;
        try {
            method = c.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return method;
    }

    private static Method findDeclaredMethod(Class c, String name, Class[] parameterTypes)
            throws NoSuchMethodException {
        Method method = c.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    public static Field getDeclaredFieldOrNull(Class c, String name, boolean printStackTrace) {
        Field result = null;
        try {
            result = getDeclaredField(c, name);
        } catch (NoSuchFieldException e) {
            if (printStackTrace) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static Field getDeclaredField(Class c, String name) throws NoSuchFieldException {
        Field result = c.getDeclaredField(name);
        result.setAccessible(true);
        return result;
    }

    /**
     * Returns null both when the field is missing and when reading it fails; a static field can be
     * read with a null instance.
     */
    public static <T> T readFieldOrNull(Object instance, Class c, String fieldName,
                                        boolean printStackTrace) {
        T result = null;
        Field field = getDeclaredFieldOrNull(c, fieldName, printStackTrace);
        if (field == null) {
            return null;
        }
        try {
            result = (T) field.get(instance);
        } catch (IllegalAccessException e) {
            if (printStackTrace) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static <T> T readField(Object instance, Class c, String fieldName)
            throws IllegalAccessException, NoSuchFieldException {
        Field field = getDeclaredField(c, fieldName);
        return (T) field.get(instance);
    }

    public static void writeFieldQuietly(Object target, Class c, String name, Object value) {
        // A missing field leaves the target unchanged after the trace is printed.
        Field field = getDeclaredFieldOrNull(c, name, true);
        if (field == null) {
            return;
        }
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public static Object readDeclaredField(Class c, Object instance, String name)
            throws IllegalAccessException, NoSuchFieldException {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(instance);
    }

    public static void writeDeclaredField(Class clazz, Object instance, String name,
                                          Object value) throws IllegalAccessException, NoSuchFieldException {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(instance, value);
    }

    /**
     * Accepts the possibly null result of getDeclaredFieldOrNull and returns null for it.
     */
    public static <T> T readFieldValue(Field field, Object target) {
        if (field == null) {
            return null;
        }
        try {
            return (T) field.get(target);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler accepts throwing a
        // checked exception; the cast is erased at runtime and the original object is thrown.
        // Callers write throw rethrowUnchecked(e) so the compiler sees that the branch ends.
        throw (T) thrown;
    }
}
