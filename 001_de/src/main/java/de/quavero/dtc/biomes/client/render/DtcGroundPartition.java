/*
 * Precomputes, at class load, a 32x32 table that says which of four corners owns each pixel of a
 * ground top, and answers lookups from it. build weights each corner with a smoothstepped bilinear
 * falloff times a per-corner noise field. It then walks those weights against a per-pixel hash
 * threshold to pick the owner. covers tests an owner against a 4-bit corner pattern, and edgeOwner
 * reads the same table along one border, so border lookups match the face.
 */
package de.quavero.dtc.biomes.client.render;

/**
 * Shared 32x32 pixel partition for the full-face ground materials.
 *
 * <p>Each pixel is owned by exactly one corner, chosen by a hashed threshold
 * over the noise-scaled bilinear corner weights, so every material has a
 * binary mask. Exact x = 31 or y = 31 hashes using 0.
*/
final class DtcGroundPartition {
    static final int SIZE = 32;

    /**
     * Corner indices double as bit positions in patterns and as indices into the weights array.
     */
    static final int NORTH_WEST = 0;
    static final int NORTH_EAST = 1;
    static final int SOUTH_WEST = 2;
    static final int SOUTH_EAST = 3;
    private static final int LAST = SIZE - 1;
    private static final float VARIATION = 0.85F;
    private static final float COARSE_WEIGHT = 0.40F;
    private static final float DETAIL_WEIGHT = 0.10F;
    private static final float GRAIN_WEIGHT = 0.50F;
    /**
     * Row-major, index v*32+u, each entry 0..3.
     */
    private static final byte[] OWNERS = build();

    private DtcGroundPartition() {
    }

    static int owner(int u, int v) {
        if (u < 0 || u >= SIZE || v < 0 || v >= SIZE) {
            throw new IllegalArgumentException("Pixel outside 32x32 ground top: " + u + "," + v);
        }
        return OWNERS[v * SIZE + u];
    }

    /**
     * Bit n of pattern stands for corner n; pattern 5 (bits 0 and 2) covers pixels owned by the
     * north-west or south-west corner.
     */
    static boolean covers(int pattern, int u, int v) {
        if (pattern < 0 || pattern > 15) {
            throw new IllegalArgumentException("Invalid corner pattern " + pattern);
        }
        return (pattern >>> owner(u, v) & 1) != 0;
    }

    /**
     * Edges are 0 north, 1 east, 2 south and 3 west, and each runs from its first to its second
     * corner, matching the pixel walk in edgeOwner.
     */
    static int firstCorner(int edge) {
        return switch (edge) {
            case 0, 3 -> NORTH_WEST;
            case 1 -> NORTH_EAST;
            case 2 -> SOUTH_WEST;
            default -> throw new IllegalArgumentException("Invalid edge " + edge);
        };
    }

    static int secondCorner(int edge) {
        return switch (edge) {
            case 0 -> NORTH_EAST;
            case 1, 2 -> SOUTH_EAST;
            case 3 -> SOUTH_WEST;
            default -> throw new IllegalArgumentException("Invalid edge " + edge);
        };
    }

    /** @param along 0 is the edge's first corner and 31 is its second. */
    static int edgeOwner(int edge, int along) {
        if (along < 0 || along >= SIZE) {
            throw new IllegalArgumentException("Edge pixel outside 0..31: " + along);
        }
        return switch (edge) {
            case 0 -> owner(along, 0);
            case 1 -> owner(LAST, along);
            case 2 -> owner(along, LAST);
            case 3 -> owner(0, along);
            default -> throw new IllegalArgumentException("Invalid edge " + edge);
        };
    }

    private static byte[] build() {
        byte[] pixels = new byte[SIZE * SIZE];
        int[] cornerU = {0, LAST, 0, LAST};
        int[] cornerV = {0, 0, LAST, LAST};
        float[] weights = new float[4];
        for (int y = 0; y < SIZE; y++) {
            float vy = smoothStep((float) y / LAST);
            for (int x = 0; x < SIZE; x++) {
                float ux = smoothStep((float) x / LAST);
                // At a corner pixel only that corner has nonzero weight; at (0,0), for example, ux
                // = vy = 0, so north-west alone is weighted, and each corner pixel belongs to its
                // own corner whatever the noise.
                weights[NORTH_WEST] = (1.0F - ux) * (1.0F - vy);
                weights[NORTH_EAST] = ux * (1.0F - vy);
                weights[SOUTH_WEST] = (1.0F - ux) * vy;
                weights[SOUTH_EAST] = ux * vy;
                for (int corner = 0; corner < 4; corner++) {
                    // Scale each corner's weight by noise sampled relative to that corner.
                    weights[corner] *= vertexNoise(x - cornerU[corner], y - cornerV[corner]);
                }
                // Scaling the threshold by the sum and then subtracting weights in corner order
                // picks corner n with odds proportional to its weight.
                float sum = weights[0] + weights[1] + weights[2] + weights[3];
                float target = threshold(x, y) * sum;
                int owner = -1;
                for (int corner = 0; corner < 4; corner++) {
                    if (target < weights[corner]) {
                        owner = corner;
                        break;
                    }
                    target -= weights[corner];
                }
                // Float rounding can leave the target at or above the last weight; the fallback
                // then takes the highest-index corner with positive weight.
                if (owner < 0) {
                    owner = weights[SOUTH_EAST] > 0.0F
                            ? SOUTH_EAST
                            : weights[SOUTH_WEST] > 0.0F
                            ? SOUTH_WEST
                            : weights[NORTH_EAST] > 0.0F
                            ? NORTH_EAST
                            : NORTH_WEST;
                }
                pixels[y * SIZE + x] = (byte) owner;
            }
        }
        return pixels;
    }

    /**
     * Offsets are measured from the corner, so each corner has its own noise field. All three
     * terms lie in -1..1 and their weights sum to 1, so the factor stays within 0.15..1.85 and
     * never flips a weight's sign.
     */
    static float vertexNoise(int du, int dv) {
        float coarse = valueNoise(du, dv, 16, 11);
        float local = valueNoise(du, dv, 8, 23);
        float grain = hashNoise(37, du, dv, 0x297a_2d39);
        return 1.0F + VARIATION * (coarse * COARSE_WEIGHT
                + local * DETAIL_WEIGHT
                + grain * GRAIN_WEIGHT);
    }

    /**
     * Offsets can be negative, down to -31, and floor keeps the lattice continuous across zero: u
     * = -5 with cell 8 gives x0 = -1 and a fraction of 0.375 before smoothing.
     */
    private static float valueNoise(int u, int v, int cell, int seed) {
        float x = (float) u / cell;
        float y = (float) v / cell;
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        float tx = smoothStep(x - x0);
        float ty = smoothStep(y - y0);
        float top = lerp(tx, hashNoise(seed, x0, y0, 0x51ed_270b),
                hashNoise(seed, x0 + 1, y0, 0x51ed_270b));
        float bottom = lerp(tx, hashNoise(seed, x0, y0 + 1, 0x51ed_270b),
                hashNoise(seed, x0 + 1, y0 + 1, 0x51ed_270b));
        return lerp(ty, top, bottom);
    }

    /** Pixel-center thresholds avoid every 0 and 1 without a Java RNG. */
    static float threshold(int x, int y) {
        int px = x == LAST ? 0 : x;
        int py = y == LAST ? 0 : y;
        // The 16 hashed bits plus 0.5, divided by 65536, give values from about 0.0000076 to
        // 0.9999924.
        int value = px * 0x85eb_ca6b ^ py * 0xc2b2_ae35 ^ 0x6a09_e667;
        value = (value ^ value >>> 16) * 0x7feb_352d;
        value = (value ^ value >>> 15) * 0x846c_a68b;
        return ((((value ^ value >>> 16) >>> 8) & 0xffff) + 0.5F) / 65536.0F;
    }

    private static float hashNoise(int seed, int x, int y, int salt) {
        int value = seed * 0x9e37_79b9 ^ x * 0x85eb_ca6b ^ y * 0xc2b2_ae35 ^ salt;
        value = (value ^ value >>> 16) * 0x7feb_352d;
        value = (value ^ value >>> 15) * 0x846c_a68b;
        // Sixteen hash bits divided by 32767.5, minus 1, map 0 to -1 and 65535 to 1.
        return ((value ^ value >>> 16) >>> 8 & 0xffff) / 32767.5F - 1.0F;
    }

    private static float smoothStep(float value) {
        if (value <= 0.0F) return 0.0F;
        if (value >= 1.0F) return 1.0F;
        return value * value * (3.0F - 2.0F * value);
    }

    private static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }
}
