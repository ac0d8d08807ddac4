/*
 * Computes deterministic ground heights from the world seed and block coordinates alone, by adding
 * two seeded value-noise layers to a base height, then rounding and clamping. Each noise layer
 * hashes the four corner cells around a column, blends them with a smootherstep fade and yields a
 * value between -1 and 1. The exterior variant adds a finer third layer, faded in by a
 * caller-supplied distance. Nothing is shared between calls, so call order never matters.
 */
package de.quavero.dtc.biomes.worldgen;

/**
 * Analytic gentle terrain shaping that never asks Minecraft's density stack
 * for neighboring columns.
 */
final class DtcV4GentleTerrain {

    private static final int BASE_GROUND_Y = 78;
    private static final int FIRST_PERIOD = 256;
    private static final int SECOND_PERIOD = 96;
    private static final int DETAIL_PERIOD = 48;
    private static final int DETAIL_BLEND_BLOCKS = 48;
    private static final double FIRST_AMPLITUDE = 6.0D;
    private static final double SECOND_AMPLITUDE = 3.0D;
    private static final double DETAIL_AMPLITUDE = 2.0D;
    private static final long FIRST_SALT = 0x6A09E667F3BCC909L;
    private static final long SECOND_SALT = 0xBB67AE8584CAA73BL;
    private static final long DETAIL_SALT = 0xA54FF53A5F1D36F1L;

    private DtcV4GentleTerrain() {
    }

    /**
     * @return deterministic ground column Y
     */
    static int groundY(long worldSeed, int blockX, int blockZ) {
        return clampGroundY(baseValue(worldSeed, blockX, blockZ));
    }

    /**
     * Adds extra detail noise on top of the base terrain, faded in over the
     * first 48 blocks of the supplied distance.
     */
    static int exteriorGroundY(long worldSeed, int blockX, int blockZ, double distanceFromCardinalLine) {
        // The fade ramps over the first 48 blocks: at distance 24, 24 / 48 = 0.5 and
        // smootherStep(0.5) = 0.5 gives half detail, and from 48 onward detail is full.
        double blend = smootherStep(Math.min(1.0D, distanceFromCardinalLine / DETAIL_BLEND_BLOCKS));
        double value = baseValue(worldSeed, blockX, blockZ)
                + DETAIL_AMPLITUDE * valueNoise(worldSeed ^ DETAIL_SALT, blockX, blockZ, DETAIL_PERIOD) * blend;
        return clampGroundY(value);
    }

    private static double baseValue(long worldSeed, int blockX, int blockZ) {
        return BASE_GROUND_Y
                + FIRST_AMPLITUDE * valueNoise(worldSeed ^ FIRST_SALT, blockX, blockZ, FIRST_PERIOD)
                + SECOND_AMPLITUDE * valueNoise(worldSeed ^ SECOND_SALT, blockX, blockZ, SECOND_PERIOD);
    }

    private static int clampGroundY(double value) {
        // Base 78 plus or minus 6 + 3 spans exactly 69 to 87, so the clamp only bites when the ±2
        // detail layer pushes past it.
        return Math.max(69, Math.min(87, (int) Math.round(value)));
    }

    private static double valueNoise(long seed, int blockX, int blockZ, int period) {
        // floorDiv and floorMod keep negative coordinates continuous: blockX -1 with period 48
        // gives cell -1, local 47.
        int cellX = Math.floorDiv(blockX, period);
        int cellZ = Math.floorDiv(blockZ, period);
        int localX = Math.floorMod(blockX, period);
        int localZ = Math.floorMod(blockZ, period);
        double fadeX = smootherStep((double) localX / period);
        double fadeZ = smootherStep((double) localZ / period);

        double lower = lerp(lattice(seed, cellX, cellZ), lattice(seed, cellX + 1, cellZ), fadeX);
        double upper = lerp(lattice(seed, cellX, cellZ + 1), lattice(seed, cellX + 1, cellZ + 1), fadeX);
        return lerp(lower, upper, fadeZ);
    }

    private static double lattice(long seed, int cellX, int cellZ) {
        // The shift-multiply rounds scramble neighbouring cells into unrelated values, and the top
        // 53 bits then form a double in [0, 1).
        long mixed = seed ^ (cellX * 0x9E3779B97F4A7C95L) ^ (cellZ * 0xC2B2AE3D27D4EB4FL);
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        mixed = mixed ^ (mixed >>> 31);
        double unit = (mixed >>> 11) * (1.0D / (1L << 53));
        return unit * 2.0D - 1.0D;
    }

    private static double smootherStep(double value) {
        // The curve 6t^5 - 15t^4 + 10t^3 has zero slope and curvature at 0 and 1, so cell edges
        // show no creases.
        return value * value * value * (value * (value * 6.0D - 15.0D) + 10.0D);
    }

    private static double lerp(double lower, double upper, double delta) {
        return lower + (upper - lower) * delta;
    }
}
