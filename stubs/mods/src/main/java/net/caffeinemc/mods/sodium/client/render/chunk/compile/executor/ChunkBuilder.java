// Stand-in for net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder (outside code that cannot be had here); members as the pack calls them.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.executor;

public class ChunkBuilder {
}
