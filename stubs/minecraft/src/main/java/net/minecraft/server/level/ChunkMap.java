// Stand-in for net.minecraft.server.level.ChunkMap (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

public class ChunkMap {
}
