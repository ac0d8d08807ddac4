// Stand-in for net.minecraft.util.RandomSource (outside code that cannot be had here): a seeded source of random numbers.
package net.minecraft.util;

import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

public interface RandomSource {
    double GAUSSIAN_SPREAD_FACTOR = 2.297D;

    /** A new source with the given seed: the 48-bit linear congruential generator of java.util.Random. */
    static RandomSource m_216335_(long seed) {
        return new LegacyRandomSource(seed);
    }

    static RandomSource create(long seed) {
        return m_216335_(seed);
    }

    static RandomSource m_216327_() {
        return m_216335_(System.nanoTime() ^ 0x5DEECE66DL * Thread.currentThread().getId());
    }

    static RandomSource create() {
        return m_216327_();
    }

    /** A new source seeded from this one. */
    RandomSource m_213769_();

    PositionalRandomFactory m_188582_();

    void m_188584_(long seed);

    int m_188502_();

    int m_188503_(int bound);

    long m_188505_();

    boolean m_188499_();

    float m_188501_();

    double m_188500_();

    double m_188583_();

    /** A number in [origin, bound). */
    default int m_216332_(int origin, int bound) {
        if (origin >= bound) throw new IllegalArgumentException("bound - origin is non positive");
        return origin + m_188503_(bound - origin);
    }

    /** A number in [origin, bound], both included. */
    default int m_216339_(int origin, int bound) {
        return m_188503_(bound - origin + 1) + origin;
    }

    /** Spread evenly around the mean: mean + spread * (nextDouble - nextDouble). */
    default double m_216328_(double mean, double spread) {
        return mean + spread * (m_188500_() - m_188500_());
    }

    default void m_190110_(int count) {
        for (int i = 0; i < count; i++) m_188502_();
    }

    default int nextInt(int bound) {
        return m_188503_(bound);
    }

    default int nextInt() {
        return m_188502_();
    }

    default long nextLong() {
        return m_188505_();
    }

    default float nextFloat() {
        return m_188501_();
    }

    default double nextDouble() {
        return m_188500_();
    }

    default boolean nextBoolean() {
        return m_188499_();
    }

    default double nextGaussian() {
        return m_188583_();
    }

    default void setSeed(long seed) {
        m_188584_(seed);
    }
}
