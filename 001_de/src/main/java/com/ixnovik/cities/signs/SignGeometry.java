/*
 * Rotates the pixel box of a north-facing sign model so it faces east, south or west, keeping each
 * min before its max.
 */
package com.ixnovik.cities.signs;

/** Rotation of the pixel boxes of a NORTH-facing sign to the other horizontal facings. */
public final class SignGeometry {

    private SignGeometry() {}

    /**
     * Rotates a box {minX, minY, minZ, maxX, maxY, maxZ} (pixels 0 to 16) by {@code rot} quarter
     * turns clockwise seen from above: 0 NORTH, 1 EAST, 2 SOUTH, 3 WEST. The result is again
     * ordered min before max.
     */
    public static double[] rotate(double[] box, int rot) {
        double minX = box[0];
        double minY = box[1];
        double minZ = box[2];
        double maxX = box[3];
        double maxY = box[4];
        double maxZ = box[5];
        // floorMod maps any turn count into 0 to 3, so -1 acts as 3 (WEST); e.g. {2, 0, 0, 14, 16,
        // 2} at 1 turn becomes {14, 0, 2, 16, 16, 14}.
        return switch (Math.floorMod(rot, 4)) {
            // (x, z) -> (16 - z, x)
            case 1 -> new double[]{16 - maxZ, minY, minX, 16 - minZ, maxY, maxX};
            // (x, z) -> (16 - x, 16 - z)
            case 2 -> new double[]{16 - maxX, minY, 16 - maxZ, 16 - minX, maxY, 16 - minZ};
            // (x, z) -> (z, 16 - x)
            case 3 -> new double[]{minZ, minY, 16 - maxX, maxZ, maxY, 16 - minX};
            // Zero turns return a copy, so the caller may change the result without touching the
            // input.
            default -> box.clone();
        };
    }
}
