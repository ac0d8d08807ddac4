// Stand-in for net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder (outside code that cannot be had here); members as the pack calls them.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.executor;

/** The chunk mesh builder's worker pool sizing. */
public final class ChunkBuilder {
    private ChunkBuilder() {}

    /** Worker threads for chunk meshing: half the processors, at least one. */
    public static int getOptimalThreadCount() {
        return Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
    }
}
