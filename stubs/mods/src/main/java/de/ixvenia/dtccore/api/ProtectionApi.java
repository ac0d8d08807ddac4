// Stand-in for de.ixvenia.dtccore.api.ProtectionApi (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Environmental protections granted to each player's character. */
public final class ProtectionApi {
    private static final Map<UUID, Set<ProtectionType>> GRANTED = new ConcurrentHashMap<>();

    private ProtectionApi() {}

    /** Grants the protection; true when it was newly granted, false when already held. */
    public static boolean grant(ServerPlayer player, ProtectionType type) {
        if (player == null || type == null) return false;
        Set<ProtectionType> held = GRANTED.computeIfAbsent(id(player), id -> EnumSet.noneOf(ProtectionType.class));
        synchronized (held) {
            return held.add(type);
        }
    }

    public static boolean has(ServerPlayer player, ProtectionType type) {
        Set<ProtectionType> held = player == null ? null : GRANTED.get(id(player));
        if (held == null) return false;
        synchronized (held) {
            return held.contains(type);
        }
    }

    private static UUID id(ServerPlayer player) {
        return player.m_20148_();
    }
}
