// Stand-in for net.minecraft.world.level.levelgen.WorldgenRandom (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** A random source with the seeding rules world generation uses for chunks, features and structures. */
public class WorldgenRandom extends LegacyRandomSource {
    private final RandomSource randomSource;
    private int count;

    public WorldgenRandom(RandomSource randomSource) {
        super(0L);
        this.randomSource = randomSource;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int m_64707_(int bits) {
        ++count;
        if (randomSource instanceof LegacyRandomSource legacy) {
            return legacy.m_64707_(bits);
        }
        return randomSource == null ? super.m_64707_(bits) : (int) (randomSource.m_188505_() >>> (64 - bits));
    }

    @Override
    public synchronized void m_188584_(long seed) {
        if (randomSource != null) {
            randomSource.m_188584_(seed);
        } else {
            super.m_188584_(seed);
        }
    }

    /** A SplitMix64 step: spreads the bits of a value over the whole long. */
    static long mix(long value) {
        long z = value + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** setDecorationSeed: seeds from the level seed and the block position; returns the seed set. */
    public long m_64690_(long levelSeed, int x, int z) {
        // The seeding methods here derive seeds by SplitMix64 mixing, unlike Minecraft, which uses
        // linear formulas of the seed, coordinates and random multipliers, so the same inputs give
        // different seeds.
        long seed = mix(mix(levelSeed ^ mix(x)) ^ z);
        m_188584_(seed);
        return seed;
    }

    /** setFeatureSeed: one seed per feature index and decoration step. */
    public void m_190064_(long decorationSeed, int index, int step) {
        m_188584_(mix(decorationSeed ^ mix(((long) step << 32) | (index & 0xFFFFFFFFL))));
    }

    /** setLargeFeatureSeed: one seed per chunk. */
    public void m_190068_(long levelSeed, int chunkX, int chunkZ) {
        m_188584_(mix(mix(levelSeed + 1L) ^ mix(((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL))));
    }

    /** setLargeFeatureWithSalt: one seed per placement region and salt. */
    public void m_190058_(long levelSeed, int regionX, int regionZ, int salt) {
        m_188584_(mix(mix(levelSeed ^ salt) ^ mix(((long) regionX << 32) | (regionZ & 0xFFFFFFFFL))));
    }
}
