// Stand-in for de.ixvenia.pathweaver.progression.RouteFindingEffects (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.pathweaver.progression;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Effects of the route-finding skill: a player climbing (on a ladder or vine) keeps the route
 * trail; the effect level per player is set by the skill.
 */
public final class RouteFindingEffects {
    private static final Map<UUID, Integer> LEVELS = new ConcurrentHashMap<>();

    private RouteFindingEffects() {}

    public static void setLevel(UUID player, int level) {
        if (level <= 0) LEVELS.remove(player);
        else LEVELS.put(player, level);
    }

    public static int level(ServerPlayer player) {
        return player == null ? 0 : LEVELS.getOrDefault(player.m_20148_(), 0);
    }

    /** Whether the player is climbing, so the trail is kept while off the ground. */
    public static boolean climbing(ServerPlayer player) {
        return player != null && player.m_6147_();
    }
}
