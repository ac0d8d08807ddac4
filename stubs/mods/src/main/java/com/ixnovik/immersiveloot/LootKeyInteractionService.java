// Stand-in for com.ixnovik.immersiveloot.LootKeyInteractionService (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.immersiveloot;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

/**
 * The loot key (E): opens the loot container the player looks at. Openers register by name;
 * the first that handles the press wins.
 */
public final class LootKeyInteractionService {
    private static final Map<String, Predicate<ServerPlayer>> OPENERS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_PRESS = new ConcurrentHashMap<>();

    private LootKeyInteractionService() {}

    public static void registerOpener(String name, Predicate<ServerPlayer> opener) {
        OPENERS.put(name, opener);
    }

    /** True when an opener handled the press. */
    public static boolean tryOpen(ServerPlayer player) {
        if (player == null) return false;
        LAST_PRESS.put(player.m_20148_(), System.nanoTime());
        for (Predicate<ServerPlayer> opener : OPENERS.values()) {
            if (opener.test(player)) return true;
        }
        return false;
    }
}
