/*
 * Deterministic 2D value noise. Random values sit on an integer lattice, hashed from the seed and
 * the lattice coordinates, and are blended with a smooth fade curve. The same seed always yields
 * the same field. fork derives independent fields from one seed, and fbm sums several forked
 * octaves at halving sizes.
 */
package com.ixnovik.cities.city.v6;

/** Seeded value noise of the town planner, in -1..1. */
public final class V6Noise {
    private final long seed;

    public V6Noise(long seed) {
        this.seed = seed;
    }

    /** A noise of its own, derived from this one and the salt. */
    public V6Noise fork(long salt) {
        // The salt is scaled by an odd constant and mixed, so neighbouring salts such as 0, 1 and
        // 2 give unrelated seeds.
        return new V6Noise(mix(seed ^ (salt * 0x9E3779B97F4A7C15L)));
    }

    /** Smooth value noise at (x, z) with the given feature size in blocks. */
    public double at(double x, double z, double scale) {
        double fx = x / scale;
        double fz = z / scale;
        // floor rather than a cast, so negative coordinates fall in the cell below: x = -0.5 at
        // scale 1 gives ix = -1 and a fraction of 0.5.
        long ix = (long) Math.floor(fx);
        long iz = (long) Math.floor(fz);
        double tx = fade(fx - ix);
        double tz = fade(fz - iz);
        double a = lattice(ix, iz);
        double b = lattice(ix + 1, iz);
        double c = lattice(ix, iz + 1);
        double d = lattice(ix + 1, iz + 1);
        // Bilinear blend of the four corner values, first along x within each row, then along z
        // between the rows. The result stays within the corners' range.
        double top = a + (b - a) * tx;
        double bottom = c + (d - c) * tx;
        return top + (bottom - top) * tz;
    }

    /** Fractal sum of octaves, each half the size and half the weight, normalised to -1..1. */
    public double fbm(double x, double z, double scale, int octaves) {
        double sum = 0;
        double weight = 1;
        double norm = 0;
        double s = scale;
        // At least one octave runs even when octaves is 0 or less, so norm is never zero. With 3
        // octaves the weights 1, 0.5 and 0.25 sum to 1.75, and dividing by that keeps the result
        // in -1..1.
        for (int o = 0; o < Math.max(1, octaves); o++) {
            // Each octave samples its own forked field, so smaller octaves do not repeat the
            // larger pattern.
            sum += weight * fork(o).at(x, z, s);
            norm += weight;
            weight *= 0.5;
            s *= 0.5;
        }
        return sum / norm;
    }

    private double lattice(long x, long z) {
        long h = mix(seed ^ x * 0x632BE59BD9B4E019L ^ z * 0x85157AF5L);
        // The top 53 bits give a double in [0, 1), which is then stretched to [-1, 1).
        return ((h >>> 11) * 0x1.0p-53) * 2.0 - 1.0;
    }

    private static double fade(double t) {
        // 6t^5 - 15t^4 + 10t^3 maps 0 to 0, 0.5 to 0.5 and 1 to 1. Its first and second
        // derivatives are zero at both ends, so cell borders show no creases.
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /**
     * Xor-shift and multiply rounds so that nearby inputs give unrelated outputs.
     */
    static long mix(long x) {
        x = (x ^ (x >>> 33)) * 0xFF51AFD7ED558CCDL;
        x = (x ^ (x >>> 33)) * 0xC4CEB9FE1A85EC53L;
        return x ^ (x >>> 33);
    }
}
