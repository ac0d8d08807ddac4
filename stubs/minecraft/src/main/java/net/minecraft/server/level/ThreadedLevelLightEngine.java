// Stand-in for net.minecraft.server.level.ThreadedLevelLightEngine (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.chunk.ChunkAccess;

/** The server's light engine. Lighting is not modelled: every chunk counts as lit at once. */
public class ThreadedLevelLightEngine {
    /** initializeLight */
    public CompletableFuture<ChunkAccess> m_284138_(ChunkAccess chunk, boolean lightEnabled) {
        return CompletableFuture.completedFuture(chunk);
    }

    /** lightChunk */
    public CompletableFuture<ChunkAccess> m_215136_(ChunkAccess chunk, boolean isLighted) {
        return CompletableFuture.completedFuture(chunk);
    }
}
