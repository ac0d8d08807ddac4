/*
 * Produces reproducible pseudo-random values from one 64-bit state: nextLong advances the state by
 * a fixed step and scrambles it with mix, and nextInt builds bounded draws on nextLong. derive and
 * forCell only compute seeds, so callers create one generator per purpose or cell.
 */
package de.quavero.settlements.runtime.planner;

/**
 * Seeded SplitMix64 generator for planning. The same seed always gives the same sequence on every
 * platform, and seeds are derived by mixing, so sub-streams (per salt, per cell) do not overlap in
 * any simple way.
 */
public final class DeterministicRandom {
    private static final long GOLDEN_GAMMA = 0x9E3779B97F4A7C15L;

    private long state;

    public DeterministicRandom(long seed) {
        this.state = seed;
    }

    /** Seed of an independent stream for the given salt. */
    public static long derive(long seed, long salt) {
        return mix(mix(seed) ^ (salt * GOLDEN_GAMMA + 0x632BE59BD9B4E019L));
    }

    /** Seed of an independent stream for one grid cell and salt. */
    public static long forCell(long seed, GridPos cell, long salt) {
        // x fills the high 32 bits and z the low 32, so distinct cells give distinct packed
        // values.
        long packed = ((long) cell.x() << 32) ^ (cell.z() & 0xFFFFFFFFL);
        return derive(derive(seed, salt), packed);
    }

    public long nextLong() {
        state += GOLDEN_GAMMA;
        return mix(state);
    }

    /** Uniform in [0, bound) without modulo bias; bound must be positive. */
    public int nextInt(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("bound must be positive: " + bound);
        }
        int bits;
        int value;
        do {
            // The shift leaves 31 bits, a non-negative int. The loop test overflows below zero
            // only when bits lies in the final incomplete block of bound values, and such draws
            // are repeated.
            bits = (int) (nextLong() >>> 33);
            value = bits % bound;
        } while (bits - value + (bound - 1) < 0);
        return value;
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
