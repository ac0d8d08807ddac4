// Stand-in for net.minecraft.world.level.biome.BiomeManager (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/**
 * Reads the biome at a block position from a source of 4x4x4 biome cells. The real fuzzy zoom
 * between cells is left out: a block takes the biome of the cell it lies in.
 */
public class BiomeManager {
    private final NoiseBiomeSource noiseBiomeSource;
    private final long biomeZoomSeed;

    /** Biomes by quart coordinates. */
    public interface NoiseBiomeSource {
        /** getNoiseBiome. */
        Holder<Biome> m_203495_(int quartX, int quartY, int quartZ);
    }

    public BiomeManager(NoiseBiomeSource noiseBiomeSource, long biomeZoomSeed) {
        this.noiseBiomeSource = noiseBiomeSource;
        this.biomeZoomSeed = biomeZoomSeed;
    }

    /** obfuscateSeed: the seed hashed for the zoom. */
    public static long m_47877_(long seed) {
        return com.google.common.hash.Hashing.sha256().hashLong(seed).asLong();
    }

    /** withDifferentSource. */
    public BiomeManager m_186687_(NoiseBiomeSource source) {
        return new BiomeManager(source, biomeZoomSeed);
    }

    /** getBiome. */
    public Holder<Biome> m_204214_(BlockPos pos) {
        // The zoom seed is passed on to new managers but never read; in the game it drives the
        // fuzzy pick among neighbouring cells.
        return noiseBiomeSource.m_203495_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2);
    }
}
