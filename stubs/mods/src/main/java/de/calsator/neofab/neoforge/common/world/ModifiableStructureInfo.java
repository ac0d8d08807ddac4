// Stand-in for de.calsator.neofab.neoforge.common.world.ModifiableStructureInfo (outside code that cannot be had here); members as the pack calls them.
package de.calsator.neofab.neoforge.common.world;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Modified structure settings of the port layer, computed once per structure and cached until the world ends. */
public final class ModifiableStructureInfo {
    public static final Map<Object, Object> CACHE = new ConcurrentHashMap<>();

    private ModifiableStructureInfo() {}

    /** The modified settings of the structure, applying {@code modifiers} on first use. */
    public static Object modified(Object structure, Function<Object, Object> modifiers) {
        return CACHE.computeIfAbsent(structure, modifiers);
    }
}
