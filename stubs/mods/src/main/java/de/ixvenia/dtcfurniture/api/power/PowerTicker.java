// Stand-in for de.ixvenia.dtcfurniture.api.power.PowerTicker (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcfurniture.api.power;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

/** Counts power ticks per level (each network tick delivers power once). */
public final class PowerTicker {
    private static final Map<Level, long[]> TICKS = Collections.synchronizedMap(new WeakHashMap<>());

    private PowerTicker() {}

    public static void tick(Level level) {
        TICKS.computeIfAbsent(level, l -> new long[1])[0]++;
    }

    public static long ticks(Level level) {
        long[] count = TICKS.get(level);
        return count == null ? 0L : count[0];
    }

    /** Drops what is kept for the level (it was left). */
    public static void forget(Level level) {
        TICKS.remove(level);
    }
}
