// Stand-in for net.minecraft.world.level.chunk.ChunkSource (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.chunk;

/** Where a level gets its chunks from. */
public abstract class ChunkSource implements AutoCloseable {
    /** getChunk(x, z, status, load): null when not loaded and load is false. */
    public abstract ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean load);

    /** getChunk(x, z, load): a full chunk or null. */
    public LevelChunk m_62227_(int x, int z, boolean load) {
        return m_7587_(x, z, ChunkStatus.f_62326_, load) instanceof LevelChunk chunk ? chunk : null;
    }

    /** getChunkNow: a loaded full chunk, or null. */
    public LevelChunk m_7131_(int x, int z) {
        return m_62227_(x, z, false);
    }

    /** hasChunk. */
    public boolean m_5563_(int x, int z) {
        return m_7587_(x, z, ChunkStatus.f_62326_, false) != null;
    }

    @Override
    public void close() throws java.io.IOException {
    }
}
