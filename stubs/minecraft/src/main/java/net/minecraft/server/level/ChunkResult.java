// Stand-in for net.minecraft.server.level.ChunkResult (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

/** A chunk, or why there is none (the newer form of Either of chunk and failure); only named as a type. */
public interface ChunkResult<T> {
}
