/*
 * Wraps one non-null chunk, exposing it directly and by a status check. Save-dependency,
 * ticket-level and queue-level requests always throw IllegalStateException.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

import org.jspecify.annotations.Nullable;

final class DetachedGenerationChunkHolder {
    private final ChunkAccess chunk;

    DetachedGenerationChunkHolder(ChunkAccess chunk) {
        this.chunk = Objects.requireNonNull(chunk, "chunk");
    }

    ChunkAccess detachedChunk() {
        return chunk;
    }

    /**
     * Returns the chunk when m_62427_ on the chunk's m_6415_ value accepts exactStatus, and null
     * otherwise; a null argument throws.
     */
    public @Nullable ChunkAccess getChunkIfPresentUnchecked(ChunkStatus exactStatus) {
        Objects.requireNonNull(exactStatus, "status");
        return chunk.m_6415_().m_62427_(exactStatus) ? chunk : null;
    }

    public @Nullable ChunkStatus getPersistedStatus() {
        return chunk.m_6415_();
    }

    protected void addSaveDependency(CompletableFuture<?> dependency) {
        throw forbidden("save dependency");
    }

    public int getTicketLevel() {
        throw forbidden("ticket level");
    }

    public int getQueueLevel() {
        throw forbidden("queue level");
    }

    private static IllegalStateException forbidden(String operation) {
        return new IllegalStateException("Detached terrain holder forbids " + operation);
    }
}
