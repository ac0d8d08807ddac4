// Stand-in for de.calsator.neofab.neoforge.common.world.ModifiableBiomeInfo (outside code that cannot be had here); members as the pack calls them.
package de.calsator.neofab.neoforge.common.world;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Modified biome settings of the port layer, computed once per biome and cached until the world ends. */
public final class ModifiableBiomeInfo {
    public static final Map<Object, Object> CACHE = new ConcurrentHashMap<>();

    private ModifiableBiomeInfo() {}

    /** The modified settings of the biome, applying {@code modifiers} on first use. */
    public static Object modified(Object biome, Function<Object, Object> modifiers) {
        return CACHE.computeIfAbsent(biome, modifiers);
    }
}
