// Stand-in for net.minecraft.client.renderer.chunk.RenderChunkRegion (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.chunk;

public class RenderChunkRegion {
}
