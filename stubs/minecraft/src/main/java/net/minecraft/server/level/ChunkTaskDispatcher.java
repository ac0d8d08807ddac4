// Stand-in for net.minecraft.server.level.ChunkTaskDispatcher (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

/** Hands chunk tasks to executors in the newer pipeline; only named as a mixin target. */
public class ChunkTaskDispatcher {
}
