// Stand-in for com.ixnovik.survival.client.MotorToolClient (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.client;

import net.minecraft.world.entity.player.Player;

/** Client side of motor tools (chainsaw, drill). */
public final class MotorToolClient {
    private MotorToolClient() {}

    /** The two-handed pose while a motor tool swings, held for the swinging player. */
    public static final class TwoHandedPose {
        private static Player swingPlayer;
        private static int swingTicks;

        private TwoHandedPose() {}

        public static synchronized void start(Player player, int ticks) {
            swingPlayer = player;
            swingTicks = Math.max(0, ticks);
        }

        /** One client tick; the pose ends when its ticks run out. */
        public static synchronized void tick() {
            if (swingTicks > 0 && --swingTicks == 0) swingPlayer = null;
        }

        public static synchronized boolean posed(Player player) {
            return player != null && player == swingPlayer && swingTicks > 0;
        }
    }
}
