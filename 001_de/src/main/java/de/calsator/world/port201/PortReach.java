/*
 * Provides player reach helpers with the newer API's signatures, each forwarding unchanged to
 * B7Alt. Callers pass an extra distance that widens the reach test.
 */
package de.calsator.world.port201;

import b7port.b7_world.B7Alt;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * The newer player reach checks ({@code Player.canInteractWithBlock/Entity},
 * {@code blockInteractionRange}, {@code entityInteractionRange}) on Forge's reach attributes.
 * The bodies live in {@link B7Alt}.
 */
public final class PortReach {
    private PortReach() {
    }

    public static double blockInteractionRange(Player player) {
        return B7Alt.blockInteractionRange(player);
    }

    public static double entityInteractionRange(Player player) {
        return B7Alt.entityInteractionRange(player);
    }

    /** Eye to block box, against block reach plus {@code extra}. */
    public static boolean canInteractWithBlock(Player player, BlockPos pos, double extra) {
        // extra adds to the block reach: with a reach of 4.5, an extra of 1.0 accepts a block box
        // up to 5.5 from the eyes.
        return B7Alt.canInteractWithBlock(player, pos, extra);
    }

    /** Eye to the box, against entity reach plus {@code extra}. */
    public static boolean canInteractWithEntity(Player player, AABB box, double extra) {
        // Same rule with entity reach; an extra of 0 tests plain reach.
        return B7Alt.canInteractWithEntity(player, box, extra);
    }
}
