// Stand-in for net.minecraft.world.level.levelgen.LegacyRandomSource (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.util.RandomSource;

/** The 48-bit linear congruential generator (same constants as java.util.Random). */
public class LegacyRandomSource implements RandomSource {
    private static final long MULTIPLIER = 0x5DEECE66DL;
    private static final long INCREMENT = 0xBL;
    private static final long MASK = (1L << 48) - 1;

    private final AtomicLong seed = new AtomicLong();
    private double nextNextGaussian;
    private boolean haveNextNextGaussian;

    public LegacyRandomSource(long seed) {
        m_188584_(seed);
    }

    /** next(bits). */
    public int m_64707_(int bits) {
        // Concurrent use is not detected here; two threads simply share the sequence. Minecraft's
        // LegacyRandomSource advances the seed with compareAndSet and throws a threading exception
        // when that fails.
        long next = seed.updateAndGet(s -> (s * MULTIPLIER + INCREMENT) & MASK);
        return (int) (next >> (48 - bits));
    }

    /** fork. */
    public RandomSource m_213769_() {
        return new LegacyRandomSource(m_188505_());
    }

    /** forkPositional. */
    public PositionalRandomFactory m_188582_() {
        return new PositionalRandomFactory(m_188505_());
    }

    /** setSeed. */
    public void m_188584_(long newSeed) {
        seed.set((newSeed ^ MULTIPLIER) & MASK);
        haveNextNextGaussian = false;
    }

    /** nextInt. */
    public int m_188502_() {
        return m_64707_(32);
    }

    /** nextInt(bound). */
    public int m_188503_(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("Bound must be positive");
        }
        if ((bound & -bound) == bound) {
            return (int) ((long) bound * m_64707_(31) >> 31);
        }
        int bits;
        int value;
        do {
            bits = m_64707_(31);
            value = bits % bound;
        } while (bits - value + (bound - 1) < 0);
        return value;
    }

    /** nextInt(origin, bound). */
    public int m_216332_(int origin, int bound) {
        if (origin >= bound) {
            throw new IllegalArgumentException("bound - origin is non positive");
        }
        return origin + m_188503_(bound - origin);
    }

    /** nextLong. */
    public long m_188505_() {
        return ((long) m_64707_(32) << 32) + m_64707_(32);
    }

    /** nextBoolean. */
    public boolean m_188499_() {
        return m_64707_(1) != 0;
    }

    /** nextFloat. */
    public float m_188501_() {
        return m_64707_(24) * 5.9604645E-8F;
    }

    /** nextDouble. */
    public double m_188500_() {
        return (((long) m_64707_(26) << 27) + m_64707_(27)) * 0x1.0p-53;
    }

    /** nextGaussian (polar method). */
    public double m_188583_() {
        if (haveNextNextGaussian) {
            haveNextNextGaussian = false;
            return nextNextGaussian;
        }
        double v1;
        double v2;
        double s;
        do {
            v1 = 2.0 * m_188500_() - 1.0;
            v2 = 2.0 * m_188500_() - 1.0;
            s = v1 * v1 + v2 * v2;
        } while (s >= 1.0 || s == 0.0);
        double multiplier = StrictMath.sqrt(-2.0 * StrictMath.log(s) / s);
        nextNextGaussian = v2 * multiplier;
        haveNextNextGaussian = true;
        return v1 * multiplier;
    }

    /** consumeCount. */
    public void m_190110_(int count) {
        for (int i = 0; i < count; ++i) {
            m_188502_();
        }
    }

    public int nextInt() {
        return m_188502_();
    }

    public int nextInt(int bound) {
        return m_188503_(bound);
    }

    public long nextLong() {
        return m_188505_();
    }

    public boolean nextBoolean() {
        return m_188499_();
    }

    public float nextFloat() {
        return m_188501_();
    }

    public double nextDouble() {
        return m_188500_();
    }

    public double nextGaussian() {
        return m_188583_();
    }

    public void setSeed(long newSeed) {
        m_188584_(newSeed);
    }
}
