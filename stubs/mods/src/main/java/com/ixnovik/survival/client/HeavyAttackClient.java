// Stand-in for com.ixnovik.survival.client.HeavyAttackClient (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.client;

import net.minecraft.world.entity.player.Player;

/** Client pose of a charged heavy attack, held for the posing player. */
public final class HeavyAttackClient {
    private static Player posedPlayer;

    private HeavyAttackClient() {}

    /** Binds the state to this player; a different one drops the state of the previous. */
    public static synchronized void bind(Player value) {
        posedPlayer = value;
    }

    public static synchronized Player current() {
        return posedPlayer;
    }

    public static synchronized boolean boundTo(Player value) {
        return value != null && posedPlayer == value;
    }
}
