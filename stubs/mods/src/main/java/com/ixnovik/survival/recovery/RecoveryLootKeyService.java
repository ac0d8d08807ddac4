// Stand-in for com.ixnovik.survival.recovery.RecoveryLootKeyService (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.recovery;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

/** The loot key (E) on a recovery point: handlers open the items a player lost there. */
public final class RecoveryLootKeyService {
    private static final Map<String, Predicate<ServerPlayer>> HANDLERS = new ConcurrentHashMap<>();

    private RecoveryLootKeyService() {}

    public static void register(String name, Predicate<ServerPlayer> handler) {
        HANDLERS.put(name, handler);
    }

    /** True when a handler took the key press. */
    public static boolean tryOpen(ServerPlayer player) {
        if (player == null) return false;
        for (Predicate<ServerPlayer> handler : HANDLERS.values()) {
            if (handler.test(player)) return true;
        }
        return false;
    }
}
