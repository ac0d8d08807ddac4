// Stand-in for net.minecraft.world.level.chunk.status.WorldGenContext (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.chunk.status;

public class WorldGenContext {
}
