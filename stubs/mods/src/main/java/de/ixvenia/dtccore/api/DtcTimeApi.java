// Stand-in for de.ixvenia.dtccore.api.DtcTimeApi (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/**
 * Active play time per server: ticks in which the world actually ran (the core counts a tick only
 * while players are online). The host reports each such tick through {@link #tick}.
 */
public final class DtcTimeApi {
    private static final Map<MinecraftServer, long[]> ACTIVE = Collections.synchronizedMap(new WeakHashMap<>());

    private DtcTimeApi() {}

    /** Active ticks counted for this server so far. */
    public static long activeTicks(MinecraftServer server) {
        if (server == null) return 0L;
        long[] counter = ACTIVE.get(server);
        return counter == null ? 0L : counter[0];
    }

    /** Counts one active tick for this server. */
    public static void tick(MinecraftServer server) {
        ACTIVE.computeIfAbsent(server, s -> new long[1])[0]++;
    }
}
