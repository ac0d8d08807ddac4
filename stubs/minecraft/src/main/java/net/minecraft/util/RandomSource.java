// Stand-in for net.minecraft.util.RandomSource (outside code that cannot be had here): a seeded source of random numbers.
package net.minecraft.util;

import net.minecraft.world.level.levelgen.PositionalRandomFactory;

public interface RandomSource {
    double GAUSSIAN_SPREAD_FACTOR = 2.297D;

    /** A new source with the given seed: the 48-bit linear congruential generator of java.util.Random. */
    static RandomSource m_216335_(long seed) {
        return new Lcg(seed);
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

    /** The source {@link #m_216335_} gives. */
    final class Lcg implements RandomSource {
        private static final long MULTIPLIER = 0x5DEECE66DL;
        private static final long INCREMENT = 0xBL;
        private static final long MASK = (1L << 48) - 1;

        private long seed;
        private double nextNextGaussian;
        private boolean haveNextNextGaussian;

        public Lcg(long seed) {
            m_188584_(seed);
        }

        private int next(int bits) {
            seed = seed * MULTIPLIER + INCREMENT & MASK;
            return (int) (seed >> 48 - bits);
        }

        @Override
        public RandomSource m_213769_() {
            return new Lcg(m_188505_());
        }

        @Override
        public PositionalRandomFactory m_188582_() {
            throw new UnsupportedOperationException("A positional random factory comes from the world generation sources");
        }

        @Override
        public void m_188584_(long seed) {
            this.seed = (seed ^ MULTIPLIER) & MASK;
            this.haveNextNextGaussian = false;
        }

        @Override
        public int m_188502_() {
            return next(32);
        }

        @Override
        public int m_188503_(int bound) {
            if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
            if ((bound & -bound) == bound) return (int) ((long) bound * next(31) >> 31);
            int bits;
            int value;
            do {
                bits = next(31);
                value = bits % bound;
            } while (bits - value + (bound - 1) < 0);
            return value;
        }

        @Override
        public long m_188505_() {
            return ((long) next(32) << 32) + next(32);
        }

        @Override
        public boolean m_188499_() {
            return next(1) != 0;
        }

        @Override
        public float m_188501_() {
            return next(24) * 5.9604645E-8F;
        }

        @Override
        public double m_188500_() {
            return (((long) next(26) << 27) + next(27)) * 0x1.0p-53;
        }

        @Override
        public double m_188583_() {
            if (haveNextNextGaussian) {
                haveNextNextGaussian = false;
                return nextNextGaussian;
            }
            double v1;
            double v2;
            double s;
            do {
                v1 = 2 * m_188500_() - 1;
                v2 = 2 * m_188500_() - 1;
                s = v1 * v1 + v2 * v2;
            } while (s >= 1 || s == 0);
            double multiplier = StrictMath.sqrt(-2 * StrictMath.log(s) / s);
            nextNextGaussian = v2 * multiplier;
            haveNextNextGaussian = true;
            return v1 * multiplier;
        }
    }
}
