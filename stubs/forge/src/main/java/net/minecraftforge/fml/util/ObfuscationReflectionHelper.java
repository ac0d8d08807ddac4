// Stand-in for net.minecraftforge.fml.util.ObfuscationReflectionHelper (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Reflection on private game members by their runtime (SRG) names, which are the stand-ins' names. */
public class ObfuscationReflectionHelper {
    public static class UnableToFindMethodException extends RuntimeException {
        public UnableToFindMethodException(Exception cause) {
            super(cause);
        }
    }

    public static class UnableToFindFieldException extends RuntimeException {
        public UnableToFindFieldException(Exception cause) {
            super(cause);
        }
    }

    public static class UnableToAccessFieldException extends RuntimeException {
        public UnableToAccessFieldException(Exception cause) {
            super(cause);
        }
    }

    /** The value of a (possibly private) field; {@code instance} null for a static field. */
    @SuppressWarnings("unchecked")
    public static <T, E> T getPrivateValue(Class<? super E> classToAccess, E instance, String fieldName) {
        Field field = findField(classToAccess, fieldName);
        try {
            return (T) field.get(instance);
        } catch (IllegalAccessException e) {
            throw new UnableToAccessFieldException(e);
        }
    }

    public static <T, E> void setPrivateValue(Class<? super T> classToAccess, T instance, E value, String fieldName) {
        Field field = findField(classToAccess, fieldName);
        try {
            field.set(instance, value);
        } catch (IllegalAccessException e) {
            throw new UnableToAccessFieldException(e);
        }
    }

    /** A declared method of the class, made accessible. */
    public static Method findMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        try {
            // Looks the name up as given; Forge's helper first maps it through its name mapping
            // service to the runtime name.
            Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (Exception e) {
            throw new UnableToFindMethodException(e);
        }
    }

    /** A declared field of the class, made accessible. */
    public static Field findField(Class<?> clazz, String fieldName) {
        try {
            // Also unmapped here; Forge also checks for a null class or name, and an empty name,
            // before the lookup.
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (Exception e) {
            throw new UnableToFindFieldException(e);
        }
    }
}
