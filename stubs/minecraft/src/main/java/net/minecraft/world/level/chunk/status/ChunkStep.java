// Stand-in for net.minecraft.world.level.chunk.status.ChunkStep (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.chunk.status;

import com.mojang.datafixers.util.Either;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

/** One generation step in the newer API: the status it brings a chunk to. */
public final class ChunkStep {
    private final ChunkStatus targetStatus;

    /**
     * Takes only the target status; the game's ChunkStep is a record that also carries its direct
     * and accumulated dependencies, block-state write radius and task, and apply runs that task.
     */
    public ChunkStep(ChunkStatus targetStatus) {
        this.targetStatus = targetStatus;
    }

    public ChunkStatus targetStatus() {
        return targetStatus;
    }

    /**
     * Runs the step on a chunk with the neighbours the cache holds within the status's range. A
     * chunk already at or past the target status is returned as it is; the full step leaves making
     * the level's chunk to the caller.
     */
    public CompletableFuture<ChunkAccess> apply(WorldGenContext context, StaticCache2D<GenerationChunkHolder> cache,
            ChunkAccess chunk) {
        if (chunk.getPersistedStatus().isOrAfter(targetStatus)) {
            return CompletableFuture.completedFuture(chunk);
        }
        ChunkPos pos = chunk.m_7697_();
        int range = targetStatus.range();
        List<ChunkAccess> neighborhood = new ArrayList<>((2 * range + 1) * (2 * range + 1));
        for (int dz = -range; dz <= range; ++dz) {
            for (int dx = -range; dx <= range; ++dx) {
                neighborhood.add(dx == 0 && dz == 0 ? chunk
                        : cache.get(pos.f_45578_ + dx, pos.f_45579_ + dz).getLatestChunk());
            }
        }
        net.minecraft.world.level.chunk.ChunkStatus status = (net.minecraft.world.level.chunk.ChunkStatus) targetStatus;
        return status.m_280308_(Runnable::run, context.level(), context.generator(), context.structureManager(),
                context.lightEngine(), done -> CompletableFuture.completedFuture(Either.left(done)), neighborhood)
                .thenApply(result -> result.map(done -> done, failure -> {
                    throw new IllegalStateException("Chunk " + pos + " failed at " + targetStatus);
                }));
    }
}
