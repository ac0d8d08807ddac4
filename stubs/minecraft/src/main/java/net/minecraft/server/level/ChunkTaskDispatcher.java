// Stand-in for net.minecraft.server.level.ChunkTaskDispatcher (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

import java.util.function.IntSupplier;
import net.minecraft.util.thread.TaskScheduler;

/**
 * Hands chunk tasks to an executor one chunk at a time, the chunks of the lowest level first: once a chunk's tasks
 * have run, the next chunk follows; with nothing queued the dispatcher sleeps until a task comes.
 */
public class ChunkTaskDispatcher implements AutoCloseable {
    private final ChunkTaskPriorityQueue queue = new ChunkTaskPriorityQueue();
    private final TaskScheduler<Runnable> executor;
    private boolean sleeping = true;

    public ChunkTaskDispatcher(TaskScheduler<Runnable> executor) {
        this.executor = executor;
    }

    /** submit: queues a task of the chunk at the level the supplier gives now; a sleeping dispatcher starts. */
    public void submit(Runnable task, long chunkPos, IntSupplier level) {
        synchronized (queue) {
            queue.submit(task, chunkPos, level.getAsInt());
            if (!sleeping) {
                return;
            }
            sleeping = false;
        }
        pollTask();
    }

    /** pollTask: the next chunk's tasks go to the executor; with none queued the dispatcher sleeps. */
    protected void pollTask() {
        ChunkTaskPriorityQueue.TasksForChunk next;
        synchronized (queue) {
            next = queue.pop();
            if (next == null) {
                sleeping = true;
                return;
            }
        }
        scheduleForExecution(next);
    }

    /** scheduleForExecution: the chunk's tasks run in order on the executor, then the next chunk is handed on. */
    protected void scheduleForExecution(ChunkTaskPriorityQueue.TasksForChunk tasks) {
        executor.schedule(executor.wrapRunnable(() -> {
            try {
                tasks.tasks().forEach(Runnable::run);
            } finally {
                pollTask();
            }
        }));
    }

    @Override
    public void close() {
        executor.close();
    }
}
