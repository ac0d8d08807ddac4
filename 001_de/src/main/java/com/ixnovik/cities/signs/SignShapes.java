/*
 * Supplies the collision boxes for each sign kind and part index, as pixel coordinates from 0 to
 * 16 for a north-facing block. The SignBlock constructor rotates each box for the four facings and
 * unions them into one shape per facing and part. Most kinds use the same box for every part; only
 * BILLBOARD, BUS and FUEL depend on the part.
 */
package com.ixnovik.cities.signs;

/**
 * Collision boxes for the sign kinds, in pixel coordinates for a NORTH-facing
 * sign, per part.
 */
public final class SignShapes {

    private SignShapes() {}

    /**
     * Builds new arrays on every call, so callers may change the result without affecting later
     * calls.
     */
    public static double[][] north(SignKind kind, int part) {
        return switch (kind) {
            case NOSE -> new double[][]{{6.5, 1, 1, 9.5, 16, 16}};
            case FASCIA_BOX ->  new double[][]{{0, 1, 12.5, 16, 15, 16}};
            case FASCIA_BOARD -> new double[][]{{0, 1, 13, 16, 16, 16}};
            case FASCIA_MARQUEE -> new double[][]{{0, 1, 12.5, 16, 15, 16}};
            case FASCIA_LETTERS -> new double[][]{{0, 1, 14, 16, 15, 16}};
            case FASCIA_METALBOARD -> new double[][]{{0, 1, 14, 16, 15.5, 16}};
            case NEON -> new double[][]{{0, 1, 14.5, 16, 15, 16}};
            // Parts 1 and 4 combine the top strip with two narrower boxes; parts 7, 10, 13 and 16
            // combine the full-height slab with one box; parts 0, 2, 3 and 5 have only the top
            // strip; every other part is the plain slab.
            case BILLBOARD -> switch (part) {
                case 1 -> new double[][]{{0, 14.5, 1.5, 16, 16, 9.5},
                        {6, 0, 9, 10, 14.5, 12}, {4.5, 0, 6.5, 11.5, 2.5, 13.5}};
                case 4 -> new double[][]{{0, 14.5, 1.5, 16, 16, 9.5},
                        {6, 0, 9, 10, 14.5, 12}, {4.5, 0, 6.5, 11.5, 2.5, 13.5}};
                case 7 -> new double[][]{{0, 0, 6.5, 16, 16, 9}, {6, 0, 9, 10, 16, 12}};
                case 10 -> new double[][]{{0, 0, 6.5, 16, 16, 9}, {6, 0, 9, 10, 16, 12}};
                case 13 -> new double[][]{{0, 0, 6.5, 16, 16, 9}, {6, 0, 9, 10, 16, 12}};
                case 16 -> new double[][]{{0, 0, 6.5, 16, 16, 9}, {6, 0, 9, 10, 16, 12}};
                case 0 -> new double[][]{{0, 14.5, 1.5, 16, 16, 9.5}};
                case 2 -> new double[][]{{0, 14.5, 1.5, 16, 16, 9.5}};
                case 3 -> new double[][]{{0, 14.5, 1.5, 16, 16, 9.5}};
                case 5 -> new double[][]{{0, 14.5, 1.5, 16, 16, 9.5}};
                default -> new double[][]{{0, 0, 6.5, 16, 16, 9}};
            };
            case BILLBOARD_WALL -> new double[][]{{0, 0, 13.5, 16, 16, 16}};
            // Part 0 spans z 6.5 to 9.5; every other part spans z 6 to 10.
            case BUS -> part == 0 ? new double[][]{{0, 0, 6.5, 16, 16, 9.5}}
                    : new double[][]{{0, 0, 6, 16, 16, 10}};
            // Part 0 sits against x 0 to 5 and part 1 mirrors it against x 11 to 16; any other
            // part is a full-width slab from z 5 to 11.
            case FUEL -> switch (part) {
                case 0 -> new double[][]{{0, 0, 6, 2, 16, 10}, {0, 0, 4, 5, 2, 12}};
                case 1 -> new double[][]{{14, 0, 6, 16, 16, 10}, {11, 0, 4, 16, 2, 12}};
                default -> new double[][]{{0, 0, 5, 16, 16, 11}};
            };
        };
    }

}
