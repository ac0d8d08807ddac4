// Stand-in for net.minecraft.world.level.chunk.LevelChunkSection (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}
