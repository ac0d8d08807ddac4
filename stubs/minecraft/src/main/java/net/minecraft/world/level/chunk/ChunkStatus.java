// Stand-in for net.minecraft.world.level.chunk.ChunkStatus (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.chunk;

public class ChunkStatus {
}
