// Stand-in for net.minecraft.world.level.levelgen.blending.Blender (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.blending;

import net.minecraft.world.level.biome.BiomeResolver;

/**
 * Blends new terrain into chunks from older versions. No old chunks exist here, so there is only
 * the empty blender, which changes nothing.
 */
public class Blender {
    private static final Blender EMPTY = new Blender();

    protected Blender() {
    }

    /** empty. */
    public static Blender m_190153_() {
        return EMPTY;
    }

    public static Blender empty() {
        return EMPTY;
    }

    /**
     * generateBorderTicks: schedules updates along the border to old chunks. There are no old
     * chunks here, so there is nothing to schedule.
     */
    public static void m_197034_(net.minecraft.server.level.WorldGenRegion region,
            net.minecraft.world.level.chunk.ChunkAccess chunk) {
    }

    /** getBiomeResolver: the resolver unchanged. */
    public BiomeResolver m_183383_(BiomeResolver resolver) {
        return resolver;
    }
}
