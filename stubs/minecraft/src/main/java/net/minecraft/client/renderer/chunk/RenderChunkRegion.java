// Stand-in for net.minecraft.client.renderer.chunk.RenderChunkRegion (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.chunk;

import net.minecraft.world.level.Level;

/** The blocks of a level around one chunk section, as seen while that section is meshed. */
public class RenderChunkRegion {
    protected final Level f_112908_;
    protected final int f_112905_;
    protected final int f_112906_;

    public RenderChunkRegion(Level level, int centerX, int centerZ) {
        this.f_112908_ = level;
        this.f_112905_ = centerX;
        this.f_112906_ = centerZ;
    }

    public Level level() {
        return f_112908_;
    }
}
