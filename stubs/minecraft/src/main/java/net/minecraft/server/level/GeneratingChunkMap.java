// Stand-in for net.minecraft.server.level.GeneratingChunkMap (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

/** What runs generation steps on held chunks in the newer pipeline; only named as a type. */
public interface GeneratingChunkMap {
}
