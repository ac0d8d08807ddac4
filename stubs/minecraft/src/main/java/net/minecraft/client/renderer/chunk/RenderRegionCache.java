// Stand-in for net.minecraft.client.renderer.chunk.RenderRegionCache (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Makes the region a section is meshed from: the chunks between two corners, around the first corner's chunk. */
public class RenderRegionCache {
    public RenderChunkRegion m_200465_(Level level, BlockPos from, BlockPos to, int padding) {
        // Always gives a region and ignores the to corner and the padding; the game copies the
        // chunks in range and gives null when they are all empty.
        return new RenderChunkRegion(level, from.getX() >> 4, from.getZ() >> 4);
    }
}
