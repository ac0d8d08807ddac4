// Stand-in for me.jellysquid.mods.lithium.common.entity.movement.ChunkAwareBlockCollisionSweeper (outside code that cannot be had here); members as the pack calls them.
package me.jellysquid.mods.lithium.common.entity.movement;

/** The optimisation mod's block collision sweep; the pack only names it as a mixin target. */
public final class ChunkAwareBlockCollisionSweeper {
    private ChunkAwareBlockCollisionSweeper() {}
}
