// Stand-in for net.minecraft.server.level.ChunkTaskPriorityQueue (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

/** Chunk tasks grouped by chunk in the newer pipeline; only named as a type. */
public class ChunkTaskPriorityQueue {
    /** The queued tasks of one chunk. */
    public static final class TasksForChunk {
    }
}
