// Stand-in for me.jellysquid.mods.lithium.common.entity.movement.ChunkAwareBlockCollisionSweeper (outside code that cannot be had here); members as the pack calls them.
package me.jellysquid.mods.lithium.common.entity.movement;

public class ChunkAwareBlockCollisionSweeper {
}
