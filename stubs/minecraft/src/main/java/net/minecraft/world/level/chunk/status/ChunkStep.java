// Stand-in for net.minecraft.world.level.chunk.status.ChunkStep (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.chunk.status;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;

/** One generation step: the status it brings a chunk to and the work that does it. */
public final class ChunkStep {
    /** The work of a step on the chunk in the middle of its neighbourhood. */
    @FunctionalInterface
    public interface Task {
        CompletableFuture<ChunkAccess> doWork(WorldGenContext context, ChunkStep step,
                StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk);
    }

    private final ChunkStatus targetStatus;
    private final int directDependencies;
    private final Task task;

    public ChunkStep(ChunkStatus targetStatus, int directDependencies, Task task) {
        this.targetStatus = targetStatus;
        this.directDependencies = directDependencies;
        this.task = task;
    }

    public ChunkStatus targetStatus() {
        return targetStatus;
    }

    public int directDependencies() {
        return directDependencies;
    }

    public Task task() {
        return task;
    }

    /** Runs the step's work. A chunk already at or past the target status is returned as it is. */
    public CompletableFuture<ChunkAccess> apply(WorldGenContext context,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        if (chunk.getPersistedStatus().isOrAfter(targetStatus)) {
            return CompletableFuture.completedFuture(chunk);
        }
        return task.doWork(context, this, cache, chunk);
    }
}
