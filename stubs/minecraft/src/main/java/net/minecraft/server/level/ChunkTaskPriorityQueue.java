// Stand-in for net.minecraft.server.level.ChunkTaskPriorityQueue (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Chunk tasks grouped by chunk and ordered by level: the chunks of the lowest level first, each in arrival order. */
public class ChunkTaskPriorityQueue {
    private final TreeMap<Integer, LinkedHashMap<Long, List<Runnable>>> byLevel = new TreeMap<>();

    /** The queued tasks of one chunk. */
    public record TasksForChunk(long chunkPos, List<Runnable> tasks) {
    }

    /** submit: queues the task for the chunk at the level (lower levels come first). */
    public void submit(Runnable task, long chunkPos, int level) {
        byLevel.computeIfAbsent(level, key -> new LinkedHashMap<>()).computeIfAbsent(chunkPos, key -> new ArrayList<>())
                .add(task);
    }

    /** pop: takes the tasks of the first chunk at the lowest level, or null when nothing is queued. */
    public TasksForChunk pop() {
        Map.Entry<Integer, LinkedHashMap<Long, List<Runnable>>> level = byLevel.firstEntry();
        if (level == null) {
            return null;
        }
        Iterator<Map.Entry<Long, List<Runnable>>> chunks = level.getValue().entrySet().iterator();
        Map.Entry<Long, List<Runnable>> chunk = chunks.next();
        chunks.remove();
        if (level.getValue().isEmpty()) {
            byLevel.remove(level.getKey());
        }
        return new TasksForChunk(chunk.getKey(), List.copyOf(chunk.getValue()));
    }
}
