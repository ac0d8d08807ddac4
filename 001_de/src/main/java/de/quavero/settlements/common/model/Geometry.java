/*
 * Integer block geometry: positions ordered axis by axis, and inclusive boxes with normalised
 * corners and positive sizes. Two quarter-turn enums, for rotation and facing, carry their turn
 * counts in their ordinals.
 */
package de.quavero.settlements.common.model;

import java.util.Objects;

/** Integer block geometry shared by asset definitions, planners and the runtime. */
public final class Geometry {
    private Geometry() {}

    /** A block position relative to whatever origin the owner names. */
    public record BlockPosition(int x, int y, int z) implements Comparable<BlockPosition> {
        /** By x, then y, then z. */
        @Override
        public int compareTo(BlockPosition other) {
            // Example: (1,5,0) sorts before (2,0,0) because x decides first.
            int c = Integer.compare(x, other.x);
            if (c == 0) c = Integer.compare(y, other.y);
            return c != 0 ? c : Integer.compare(z, other.z);
        }
    }

    /** Inclusive box from min to max; the constructor orders the corners per axis. */
    public record Bounds(BlockPosition min, BlockPosition max) {
        public Bounds {
            Objects.requireNonNull(min, "min");
            Objects.requireNonNull(max, "max");
            // Example: min (5,0,2) and max (1,3,0) become min (1,0,0) and max (5,3,2).
            if (min.x() > max.x() || min.y() > max.y() || min.z() > max.z()) {
                BlockPosition low = new BlockPosition(Math.min(min.x(), max.x()), Math.min(min.y(), max.y()),
                        Math.min(min.z(), max.z()));
                BlockPosition high = new BlockPosition(Math.max(min.x(), max.x()), Math.max(min.y(), max.y()),
                        Math.max(min.z(), max.z()));
                min = low;
                max = high;
            }
        }

        public Dimensions dimensions() {
            // Inclusive, so min x 2 to max x 4 gives width 3; a span too large for int throws
            // ArithmeticException instead of wrapping.
            return new Dimensions(Math.addExact(Math.subtractExact(max.x(), min.x()), 1),
                    Math.addExact(Math.subtractExact(max.y(), min.y()), 1),
                    Math.addExact(Math.subtractExact(max.z(), min.z()), 1));
        }

        public boolean contains(BlockPosition position) {
            // Both corners count as inside, so a box from (0,0,0) to (0,0,0) contains exactly that
            // one position.
            return position.x() >= min.x() && position.x() <= max.x()
                    && position.y() >= min.y() && position.y() <= max.y()
                    && position.z() >= min.z() && position.z() <= max.z();
        }
    }

    /** Block counts along X (width), Y (height) and Z (depth). */
    public record Dimensions(int width, int height, int depth) {
        public Dimensions {
            // Bounds always produces sizes of at least 1, so this guard only catches values built
            // directly.
            if (width < 1 || height < 1 || depth < 1) {
                throw new IllegalArgumentException("dimensions must be positive: " + width + "x" + height + "x" + depth);
            }
        }
    }

    /** Clockwise quarter turns about +Y, named by where the authored north side ends up. */
    public enum QuarterRotation {
        NORTH,
        EAST,
        SOUTH,
        WEST;

        public int quarterTurnsClockwise() {
            // Depends on declaration order: NORTH 0, EAST 1, SOUTH 2, WEST 3.
            return ordinal();
        }
    }

    /** Horizontal facing of an authored feature, clockwise from north. */
    public enum Facing {
        NORTH,
        EAST,
        SOUTH,
        WEST;

        public Facing clockwise(int quarterTurns) {
            // floorMod keeps negative turns in range: WEST.clockwise(1) is NORTH,
            // NORTH.clockwise(-1) is WEST.
            return values()[Math.floorMod(ordinal() + quarterTurns, 4)];
        }
    }
}
