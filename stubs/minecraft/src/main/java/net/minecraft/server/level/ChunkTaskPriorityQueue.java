// Stand-in for net.minecraft.server.level.ChunkTaskPriorityQueue (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

public class ChunkTaskPriorityQueue {
    public static class TasksForChunk {
    }
}
