// Stand-in for me.jellysquid.mods.sodium.client.world.WorldSlice (outside code that cannot be had here); members as the pack calls them.
package me.jellysquid.mods.sodium.client.world;

import me.jellysquid.mods.sodium.client.world.biome.BiomeSlice;
import me.jellysquid.mods.sodium.client.world.cloned.ChunkRenderContext;

/** The read-only view of copied sections a chunk mesh is built from. */
public class WorldSlice {
    private final BiomeSlice biomeSlice = new BiomeSlice();
    private ChunkRenderContext context;

    /** Copies the data of a render context into this slice. */
    public void copyData(ChunkRenderContext context) {
        // Only the context reference is kept in this stub, while Sodium's slice copies the block,
        // light and biome arrays.
        this.context = context;
        biomeSlice.update(context);
    }

    /** Drops the copied data. */
    public void reset() {
        context = null;
        biomeSlice.reset();
    }

    public ChunkRenderContext context() {
        return context;
    }
}
