/*
 * Describes a named X/Z rectangle claimed by a lot, road or point of interest, together with a
 * target surface Y. Rect supplies the geometry: size, centre, containment, overlap, shifting,
 * growing, distance, and a bounding box over several rectangles. It uses exact arithmetic where
 * overflow would corrupt a size or a moved corner.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import java.util.List;
import java.util.Objects;

/**
 * A claimed city-local rectangle with a target surface height.
 *
 * <p>{@link #priority()} ranks lots above points of interest above roads.</p>
 */
public record TerrainRegion(String id, TerrainRegion.Kind kind, TerrainRegion.Rect bounds, int targetSurfaceY) {
    /**
     * Only id, kind and bounds are checked; targetSurfaceY is accepted as given.
     */
    public TerrainRegion {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("terrain region id is required");
        }
        kind = Objects.requireNonNull(kind, "kind");
        bounds = Objects.requireNonNull(bounds, "bounds");
    }

    public int priority() {
        return switch (kind) {
            case LOT -> 3;
            case POI -> 2;
            case ROAD -> 1;
        };
    }

    public enum Kind {
        LOT,
        ROAD,
        POI
    }

    /** Inclusive X/Z rectangle. */
    public record Rect(int minX, int minZ, int maxX, int maxZ) {
        public Rect {
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("invalid terrain rectangle");
            }
        }

        /**
         * Inclusive bounds add one, so minX 0 and maxX 15 give 16; the exact operations throw
         * instead of wrapping.
         */
        public int width() {
            return Math.addExact(Math.subtractExact(maxX, minX), 1);
        }

        public int depth() {
            return Math.addExact(Math.subtractExact(maxZ, minZ), 1);
        }

        public int centerX() {
            // Rounds toward the minimum for even widths: 0..15 gives 7.
            return minX + (maxX - minX) / 2;
        }

        public int centerZ() {
            return minZ + (maxZ - minZ) / 2;
        }

        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        public boolean intersects(Rect other) {
            // Edges are inclusive, so rectangles that only share a border row count as
            // intersecting.
            return maxX >= other.minX && minX <= other.maxX && maxZ >= other.minZ && minZ <= other.maxZ;
        }

        public Rect moved(int deltaX, int deltaZ) {
            return new Rect(
                Math.addExact(minX, deltaX), Math.addExact(minZ, deltaZ),
                Math.addExact(maxX, deltaX), Math.addExact(maxZ, deltaZ)
            );
        }

        public Rect expanded(int radius) {
            if (radius < 0) {
                throw new IllegalArgumentException("negative expansion");
            }
            return new Rect(
                Math.subtractExact(minX, radius), Math.subtractExact(minZ, radius),
                Math.addExact(maxX, radius), Math.addExact(maxZ, radius)
            );
        }

        public long squaredDistance(int x, int z) {
            // Takes the gap to the nearest edge, which is zero inside; long keeps the square from
            // overflowing. Point (20, 5) against 0..15 by 0..15 gives dx 5, dz 0 and a result of
            // 25.
            long dx = x < minX ? (long) minX - x : x > maxX ? (long) x - maxX : 0L;
            long dz = z < minZ ? (long) minZ - z : z > maxZ ? (long) z - maxZ : 0L;
            return dx * dx + dz * dz;
        }

        public static Rect enclosing(List<Rect> rects) {
            if (rects == null || rects.isEmpty()) {
                throw new IllegalArgumentException("bounds need regions");
            }
            // Starts from the extreme values so that the first rectangle sets all four bounds.
            int minX = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (Rect rect : rects) {
                minX = Math.min(minX, rect.minX);
                minZ = Math.min(minZ, rect.minZ);
                maxX = Math.max(maxX, rect.maxX);
                maxZ = Math.max(maxZ, rect.maxZ);
            }
            return new Rect(minX, minZ, maxX, maxZ);
        }
    }
}
