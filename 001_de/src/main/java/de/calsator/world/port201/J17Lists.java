/*
 * Gives typed access to Java 21 list and clamp operations on Java 17. Each static method forwards
 * straight to B7Alt and casts the result back to the caller's element type, so call sites keep
 * their generics.
 */
package de.calsator.world.port201;

import b7port.b7_world.B7Alt;

import java.util.List;

/**
 * Java 21 list and clamp methods ({@code List.getLast}, {@code removeLast}, {@code reversed},
 * {@code Math.clamp}) for Java 17. The bodies live in {@link B7Alt}; this class gives them typed
 * signatures.
 */
public final class J17Lists {
    private J17Lists() {
    }

    /** The last element; an empty list throws {@link java.util.NoSuchElementException}. */
    @SuppressWarnings("unchecked")
    public static <T> T last(List<T> list) {
        // The cast is an erased generic cast and never fails here; a list holding other types
        // fails only where the caller uses the element.
        return (T) B7Alt.getLast(list);
    }

    /** Removes and returns the last element; an empty list throws. */
    @SuppressWarnings("unchecked")
    public static <T> T removeLast(List<T> list) {
        return (T) B7Alt.removeLast(list);
    }

    /** A reversed copy; the input stays unchanged. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> reversed(List<T> list) {
        return (List<T>) B7Alt.reversed(list);
    }

    /** {@code Math.clamp(long, int, int)}: the value limited to [min, max]; min > max throws. */
    public static int clamp(long value, int min, int max) {
        return B7Alt.clamp(value, min, max);
    }
}
