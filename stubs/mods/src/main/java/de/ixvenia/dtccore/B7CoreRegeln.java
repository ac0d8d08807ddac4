// Stand-in for de.ixvenia.dtccore.B7CoreRegeln (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/**
 * World rules of the core (for example {@code dayMinutes}), held per server, and the linear world
 * clock. The stand-in advances no clock of its own: day time runs evenly, so the linear clock is
 * the day time itself.
 */
public final class B7CoreRegeln {
    private static final Map<MinecraftServer, Map<String, Integer>> RULES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private B7CoreRegeln() {}

    /** Linear world time (24000 per day) for a level's day time. */
    public static long linear(long dayTime) {
        return dayTime;
    }

    /** The integer rule {@code key} of this server's world, or {@code fallback} when unset. */
    public static int wert(MinecraftServer server, String key, int fallback) {
        if (server == null || key == null) return fallback;
        Map<String, Integer> rules = RULES.get(server);
        if (rules == null) return fallback;
        synchronized (rules) {
            return rules.getOrDefault(key, fallback);
        }
    }

    /** Sets the integer rule {@code key} for this server's world. */
    public static void setze(MinecraftServer server, String key, int value) {
        Map<String, Integer> rules = RULES.computeIfAbsent(server, s -> Collections.synchronizedMap(new HashMap<>()));
        rules.put(key, value);
    }
}
