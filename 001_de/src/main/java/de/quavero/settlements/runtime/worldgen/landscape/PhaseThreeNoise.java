/*
 * Deterministic hash-based noise for worldgen: every output depends only on the seed, a salt and
 * integer block coordinates, so the same inputs always give the same value. valueNoise blends
 * random lattice values smoothly. surfaceUnit layers two such fields with a per-block jitter.
 * hash, chance and bounded give per-block random values. All of them build on the mix64 bit mixer.
 */
package de.quavero.settlements.runtime.worldgen.landscape;

public final class PhaseThreeNoise {
    private static final long X_GAMMA = -7046029254386353131L;
    private static final long Z_GAMMA = -3335678366873096957L;
    /**
     * Multiplying the top 53 bits of a hash by 2^-53 yields a double in [0, 1).
     */
    private static final double HASH_TO_UNIT = 1.0d / (1L << 53);

    private PhaseThreeNoise() {
    }

    public static double surfaceUnit(long seed, int x, int z, long regionSalt) {
        // Each layer combines seed and salt differently, so the layers draw from different hash
        // streams.
        double broadContinuous = valueNoise(seed ^ regionSalt, x, z, 43);
        double detailContinuous = valueNoise(seed + regionSalt, x, z, 13);
        double localOffset = unit(seed ^ Long.rotateLeft(regionSalt, 19), x, z) * 2.0d - 1.0d;
        // Signed terms lie in [-1, 1), so the weighted sum stays within about 0.005..0.995; the
        // clamp still caps the result just below 1.0 so it stays in [0, 1).
        return clamp(0.5d + broadContinuous * 0.31d + detailContinuous * 0.16d + localOffset * 0.025d,
                0.0d,
                Math.nextDown(1.0d));
    }

    public static double valueNoise(long seed, int x, int z, int spacing) {
        if (spacing <= 0) {
            throw new IllegalArgumentException("scale must be positive");
        }
        // floorDiv puts negative coordinates in the correct lattice cell: x -1 with spacing 13
        // gives x0 -1 and tx 12/13. The long cast keeps x0 * spacing from overflowing.
        int x0 = Math.floorDiv(x, spacing);
        int z0 = Math.floorDiv(z, spacing);
        double tx = (x - (long) x0 * spacing) / (double) spacing;
        double tz = (z - (long) z0 * spacing) / (double) spacing;
        // Smoothstep easing removes creases at lattice lines: tx 7/13 (x 20, spacing 13) becomes
        // about 0.558.
        tx = tx * tx * (3.0d - 2.0d * tx);
        tz = tz * tz * (3.0d - 2.0d * tz);

        double northWest = signed(seed, x0, z0);
        double northEast = signed(seed, x0 + 1, z0);
        double southWest = signed(seed, x0, z0 + 1);
        double southEast = signed(seed, x0 + 1, z0 + 1);
        double north = northWest + (northEast - northWest) * tx;
        double south = southWest + (southEast - southWest) * tx;
        return north + (south - north) * tz;
    }

    public static long hash(long seed, long salt, int x, int z) {
        return mix64(seed ^ salt ^ (x * X_GAMMA) ^ (z * Z_GAMMA));
    }

    public static double chance(long seed, long salt, int x, int z) {
        return (hash(seed, salt, x, z) >>> 11) * HASH_TO_UNIT;
    }

    public static int bounded(long seed, long salt, int x, int z, int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("bound must be positive");
        }
        // The unsigned remainder treats the hash as non-negative, giving 0..bound-1, for example
        // 0..3 for bound 4.
        return (int) Long.remainderUnsigned(hash(seed, salt, x, z), bound);
    }

    private static double signed(long seed, int x, int z) {
        return unit(seed, x, z) * 2.0d - 1.0d;
    }

    private static double unit(long seed, int x, int z) {
        return (mix64(seed + x * X_GAMMA + z * Z_GAMMA) >>> 11) * HASH_TO_UNIT;
    }

    /**
     * Xor-shift and multiply rounds spread every input bit across the output, so neighbouring
     * coordinates get unrelated hashes.
     */
    private static long mix64(long value) {
        long mixed = (value ^ (value >>> 30)) * -4658895280553007687L;
        mixed = (mixed ^ (mixed >>> 27)) * -7723592293110705685L;
        return mixed ^ (mixed >>> 31);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
