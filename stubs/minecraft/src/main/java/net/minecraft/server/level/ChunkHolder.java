// Stand-in for net.minecraft.server.level.ChunkHolder (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import com.mojang.datafixers.util.Either;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

/** A loaded chunk position: the chunk it holds and, per status, whether the chunk has reached it. */
public class ChunkHolder extends GenerationChunkHolder {
    /** UNLOADED_CHUNK */
    public static final Either<ChunkAccess, ChunkLoadingFailure> f_139995_ = Either.right(ChunkLoadingFailure.f_140101_);
    /** UNLOADED_CHUNK_FUTURE */
    public static final CompletableFuture<Either<ChunkAccess, ChunkLoadingFailure>> f_139996_ =
            CompletableFuture.completedFuture(f_139995_);

    /** Forge's field: the level chunk while it is being promoted from its proto chunk, else null. */
    public LevelChunk currentlyLoading;

    public ChunkHolder(ChunkPos pos) {
        super(pos);
    }

    /**
     * getFutureIfPresentUnchecked: done with the chunk when it has reached the status, otherwise
     * the unloaded marker (no generation is started here).
     */
    public CompletableFuture<Either<ChunkAccess, ChunkLoadingFailure>> m_140047_(ChunkStatus status) {
        ChunkAccess current = chunk;
        if (current != null && current.m_6415_().m_62427_(status)) {
            // This stub only ever returns a completed future. Minecraft's holder hands back the
            // still-pending future of a status that is already scheduled, and not the unloaded
            // marker.
            return CompletableFuture.completedFuture(Either.left(current));
        }
        return f_139996_;
    }


    /** getFullChunk: the level chunk once generation is complete */
    public LevelChunk m_212234_() {
        return chunk instanceof LevelChunk levelChunk ? levelChunk : null;
    }





    /** Why a chunk could not be had. */
    public interface ChunkLoadingFailure {
        /** UNLOADED */
        ChunkLoadingFailure f_140101_ = new ChunkLoadingFailure() {
            @Override
            public String toString() {
                return "UNLOADED";
            }
        };
    }
}
