// Stand-in for com.ixnovik.immersiveloot.B7Beute (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.immersiveloot;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

/**
 * Looted positions of the running server ({@code merkServer}): a container position counts as
 * looted once; another server starts a fresh record.
 */
public final class B7Beute {
    private static MinecraftServer merkServer;
    private static final Set<Long> LOOTED = new HashSet<>();

    private B7Beute() {}

    /** Records the packed position as looted; false when it was looted before. */
    public static synchronized boolean merke(MinecraftServer server, long packedPos) {
        if (server != merkServer) {
            LOOTED.clear();
            merkServer = server;
        }
        return LOOTED.add(packedPos);
    }

    public static synchronized boolean gepluendert(MinecraftServer server, long packedPos) {
        return server == merkServer && LOOTED.contains(packedPos);
    }
}
