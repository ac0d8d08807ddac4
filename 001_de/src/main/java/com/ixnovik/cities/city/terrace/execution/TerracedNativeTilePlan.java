/*
 * Defines the native tile chunk and grid point records and the quarter-turn rotations that map a
 * source multibuilding grid onto placed tiles. A rotation projects one source cell into the
 * rotated grid and checks that the cell lies inside the source dimensions. inverse and swapsAxes
 * tell callers how to go back and which dimensions to swap for the rotated grid.
 */
package com.ixnovik.cities.city.terrace.execution;

/** Chunk tiles of native multibuilding placements and the rotations that map source tiles onto them. */
public final class TerracedNativeTilePlan {
    private TerracedNativeTilePlan() {
    }

    /** One native tile chunk. */
    public record Chunk(int x, int z) {
    }

    /** A projected grid point. */
    public record Point(int x, int z) {
    }

    /**
     * Clockwise quarter turns of a source grid; the names match the Lost Cities transforms, so a
     * rotation converts to one by name.
     */
    public enum Rotation {
        ROTATE_NONE,
        ROTATE_90,
        ROTATE_180,
        ROTATE_270;

        /**
         * Projects source cell (x, z) of a width x depth grid into the rotated grid. ROTATE_90 and
         * ROTATE_270 swap the axes, so a 3-wide, 2-deep source becomes 2 wide and 3 deep; e.g.
         * ROTATE_90 sends (0, 0) of that source to (1, 0).
         */
        public Point project(int x, int z, int width, int depth) {
            // Width and depth are the source grid's dimensions, not the rotated ones, and the cell
            // must lie inside them.
            if (width <= 0 || depth <= 0 || x < 0 || x >= width || z < 0 || z >= depth) {
                throw new IllegalArgumentException("Tile projection is outside its " + width + "x" + depth + " grid");
            }
            return switch (this) {
                case ROTATE_NONE -> new Point(x, z);
                case ROTATE_90 -> new Point(depth - 1 - z, x);
                // In a 3-wide, 2-deep source, (0, 0) lands at (2, 1).
                case ROTATE_180 -> new Point(width - 1 - x, depth - 1 - z);
                // In a 3-wide, 2-deep source, (0, 0) lands at (0, 2).
                case ROTATE_270 -> new Point(z, width - 1 - x);
            };
        }

        /** The rotation that undoes this one. */
        public Rotation inverse() {
            // Projecting with the inverse requires the rotated grid's dimensions. For example,
            // ROTATE_90 sends (0, 0) of a 3x2 source to (1, 0), and ROTATE_270 on a 2x3 grid sends
            // (1, 0) back to (0, 0).
            return switch (this) {
                case ROTATE_NONE -> ROTATE_NONE;
                case ROTATE_90 -> ROTATE_270;
                case ROTATE_180 -> ROTATE_180;
                case ROTATE_270 -> ROTATE_90;
            };
        }

        /** True for the quarter turns that swap width and depth. */
        public boolean swapsAxes() {
            return this == ROTATE_90 || this == ROTATE_270;
        }
    }
}
