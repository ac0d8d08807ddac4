// Stand-in for net.minecraft.server.level.GenerationChunkHolder (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Holds one chunk position's chunk while it is generated, and the status it has reached. */
public abstract class GenerationChunkHolder {
    protected final ChunkPos pos;
    protected volatile ChunkAccess chunk;

    protected GenerationChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }

    /** getPos */
    public ChunkPos m_140092_() {
        return pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    /** The chunk at whatever status it has reached, or null before generation began. */
    public ChunkAccess getLatestChunk() {
        return chunk;
    }

    void setChunk(ChunkAccess chunk) {
        this.chunk = chunk;
    }
}
