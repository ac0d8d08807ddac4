// Stand-in for com.ixnovik.survival.xp.WorldXpAwards (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.xp;

import net.minecraft.server.MinecraftServer;

/** XP awards scaled by the world's xpPercent rule. */
public final class WorldXpAwards {
    private WorldXpAwards() {}

    /** The base XP times the world's XP percentage (100 without settings), at least 0. */
    public static long scaleForWorld(MinecraftServer server, long baseXp) {
        int percent = WorldCreationSettings.forWorld(server).map(s -> s.regel("xpPercent")).orElse(100);
        if (percent == Integer.MIN_VALUE) percent = 100;
        return Math.max(0L, Math.multiplyExact(baseXp, (long) Math.max(0, percent)) / 100L);
    }
}
