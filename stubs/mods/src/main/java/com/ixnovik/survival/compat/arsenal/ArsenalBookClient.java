// Stand-in for com.ixnovik.survival.compat.arsenal.ArsenalBookClient (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.compat.arsenal;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

/** Client tracking of the arsenal book: the player reading it and the level it was opened in. */
public final class ArsenalBookClient {
    private static Player trackedPlayer;
    private static ClientLevel trackedLevel;

    private ArsenalBookClient() {}

    public static synchronized void track(Player player, ClientLevel level) {
        trackedPlayer = player;
        trackedLevel = level;
    }

    /** Whether the book is open for this player in this level. */
    public static synchronized boolean tracking(Player player, ClientLevel level) {
        return player != null && player == trackedPlayer && level == trackedLevel;
    }

    public static synchronized void stop() {
        trackedPlayer = null;
        trackedLevel = null;
    }
}
