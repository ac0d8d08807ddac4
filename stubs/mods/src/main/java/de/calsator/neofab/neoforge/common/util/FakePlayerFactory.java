// Stand-in for de.calsator.neofab.neoforge.common.util.FakePlayerFactory (outside code that cannot be had here); members as the pack calls them.
package de.calsator.neofab.neoforge.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Fake players of the port layer, one per level and name, cached until the world ends. */
public final class FakePlayerFactory {
    public static final Map<Object, Object> CACHE = new ConcurrentHashMap<>();

    private FakePlayerFactory() {}

    /** The cached fake player for the key, made by {@code factory} on first use. */
    public static Object get(Object key, Function<Object, Object> factory) {
        return CACHE.computeIfAbsent(key, factory);
    }
}
