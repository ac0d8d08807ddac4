/*
 * Indexes rectangular reserved areas in a binary tree of bounding boxes, so that the squared
 * distance from a block column or a block box to the nearest area is found without testing every
 * area. The constructor sorts the areas and halves them recursively until each group has at most
 * eight, and every node keeps the union box of all areas below it. Both queries walk down from the
 * root, visit the nearer child first and skip any node whose box is no nearer than the best
 * distance found so far. A result of zero means overlap, which intersects relies on.
 */
package de.quavero.dtc.biomes.worldgen;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

/**
 * Bounding-box tree answering exact squared-distance queries against a set of
 * reserved areas.
 */
final class DtcV4ReservedAreaIndex {
    /**
     * Ranges holding this many areas or fewer become a leaf that is scanned linearly; larger
     * ranges are split in two.
     */
    private static final int LEAF_SIZE = 8;

    /**
     * Never null, because the constructor rejects an empty collection before building.
     */
    private final Node root;

    /**
     * build sorts this array in place while it splits ranges.
     */
    DtcV4ReservedAreaIndex(Collection<DtcV4CityTerrainPlan.ReservedArea> areas) {
        DtcV4CityTerrainPlan.ReservedArea[] values = areas
                .toArray(DtcV4CityTerrainPlan.ReservedArea[]::new);
        // Every query starts at root, so an index with no areas cannot exist.
        if (values.length == 0) {
            throw new IllegalArgumentException("V4 environment requires at least one footprint");
        }
        root = build(values, 0, values.length);
    }

    /**
     * Squared Euclidean distance in blocks from the column to the nearest area, or 0 inside or on
     * an area's edge. For an area spanning x 10..20, z 0..5 and the point (23, 8): dx 3, dz 3,
     * result 18. Long.MAX_VALUE as the starting best lets the first real distance replace it.
     */
    long squaredDistanceTo(int x, int z) {
        return root.nearestPoint(x, z, Long.MAX_VALUE);
    }

    /**
     * Squared gap between the query box and the nearest area, with all bounds inclusive; inverted
     * bounds are rejected rather than measured.
     */
    long squaredDistanceTo(int minX, int minZ, int maxX, int maxZ) {
        if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException("queried footprint bounds are inverted");
        }
        return root.nearestBounds(minX, minZ, maxX, maxZ, Long.MAX_VALUE);
    }

    /**
     * Zero gap on both axes means the inclusive boxes share at least one block column.
     * Side-by-side boxes such as maxX 9 and minX 10 have a gap of 1 and do not intersect.
     */
    boolean intersects(int minX, int minZ, int maxX, int maxZ) {
        return squaredDistanceTo(minX, minZ, maxX, maxZ) == 0L;
    }

    private static Node build(
            DtcV4CityTerrainPlan.ReservedArea[] areas,
            int start,
            int end) {
        // The union box is computed before choosing leaf or split, so every node's box covers all
        // its descendants, which the pruning in both queries depends on.
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (int i = start; i < end; i++) {
            DtcV4CityTerrainPlan.ReservedArea area = areas[i];
            minX = Math.min(minX, area.minBlockX());
            minZ = Math.min(minZ, area.minBlockZ());
            maxX = Math.max(maxX, area.maxBlockX());
            maxZ = Math.max(maxZ, area.maxBlockZ());
        }
        if (end - start <= LEAF_SIZE) {
            return new Node(minX, minZ, maxX, maxZ, null, null,
                    Arrays.copyOfRange(areas, start, end));
        }
        // Split along the wider axis by area centre.
        Arrays.sort(areas, start, end, (long) maxX - minX >= (long) maxZ - minZ
                ? Comparator.comparingLong(
                        (DtcV4CityTerrainPlan.ReservedArea area)
                                -> (long) area.minBlockX() + area.maxBlockX())
                : Comparator.comparingLong(
                        (DtcV4CityTerrainPlan.ReservedArea area)
                                -> (long) area.minBlockZ() + area.maxBlockZ()));
        // Halves the sorted range by count. Splitting only happens above 8 areas, so both halves
        // are non-empty; 17 areas give 8 and 9.
        int middle = start + ((end - start) / 2);
        Node first = build(areas, start, middle);
        Node second = build(areas, middle, end);
        return new Node(minX, minZ, maxX, maxZ, first, second, null);
    }

    /**
     * Zero when the value lies within min..max. The subtraction is done in long, so extremes such
     * as min = Integer.MAX_VALUE with a negative value do not wrap.
     */
    private static long axisDistance(int value, int min, int max) {
        if (value < min) {
            return (long) min - value;
        }
        if (value > max) {
            return (long) value - max;
        }
        return 0L;
    }

    /**
     * Gap between two inclusive ranges: [0,5] and [8,12] give 3, while overlapping ranges or
     * ranges sharing an end give 0.
     */
    private static long axisGap(int aMin, int aMax, int bMin, int bMax) {
        if (aMax < bMin) {
            return (long) bMin - aMax;
        }
        if (bMax < aMin) {
            return (long) aMin - bMax;
        }
        return 0L;
    }

    /**
     * An axis gap can reach about 2^32, whose square exceeds the long range; the exact operations
     * then throw ArithmeticException instead of wrapping to a wrong distance.
     */
    private static long squared(long x, long z) {
        return Math.addExact(Math.multiplyExact(x, x), Math.multiplyExact(z, z));
    }

    /**
     * A node is either inner, with first and second set and leaf null, or a leaf with both
     * children null.
     */
    private static final class Node {
        private final int minX;
        private final int minZ;
        private final int maxX;
        private final int maxZ;
        private final Node first;
        private final Node second;
        private final DtcV4CityTerrainPlan.ReservedArea[] leaf;

        private Node(
                int minX,
                int minZ,
                int maxX,
                int maxZ,
                Node first,
                Node second,
                DtcV4CityTerrainPlan.ReservedArea[] leaf) {
            this.minX = minX;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxZ = maxZ;
            this.first = first;
            this.second = second;
            this.leaf = leaf;
        }

        /**
         * Returns the smaller of currentBest and the distance to any area below this node. When
         * this node's box is already no nearer than currentBest, no area inside can improve it.
         */
        private long nearestPoint(int x, int z, long currentBest) {
            long boundsDistance = DtcV4ReservedAreaIndex.squared(
                    DtcV4ReservedAreaIndex.axisDistance(x, minX, maxX),
                    DtcV4ReservedAreaIndex.axisDistance(z, minZ, maxZ));
            if (boundsDistance >= currentBest) {
                return currentBest;
            }
            if (leaf != null) {
                for (DtcV4CityTerrainPlan.ReservedArea area : leaf) {
                    long distance = DtcV4ReservedAreaIndex.squared(
                            DtcV4ReservedAreaIndex.axisDistance(
                                    x, area.minBlockX(), area.maxBlockX()),
                            DtcV4ReservedAreaIndex.axisDistance(
                                    z, area.minBlockZ(), area.maxBlockZ()));
                    currentBest = Math.min(currentBest, distance);
                }
                return currentBest;
            }
            // Searching the nearer child first tends to lower currentBest, so the second call
            // often prunes at once. Both children are still visited, so the result stays exact.
            long firstDistance = first.boundsDistanceToPoint(x, z);
            long secondDistance = second.boundsDistanceToPoint(x, z);
            if (firstDistance <= secondDistance) {
                currentBest = first.nearestPoint(x, z, currentBest);
                return second.nearestPoint(x, z, currentBest);
            }
            currentBest = second.nearestPoint(x, z, currentBest);
            return first.nearestPoint(x, z, currentBest);
        }

        /**
         * Same search as nearestPoint, but it measures the gap between the query box and each box
         * instead of a point distance.
         */
        private long nearestBounds(
                int queryMinX,
                int queryMinZ,
                int queryMaxX,
                int queryMaxZ,
                long currentBest) {
            long boundsDistance = boundsDistanceToBounds(
                    queryMinX, queryMinZ, queryMaxX, queryMaxZ);
            if (boundsDistance >= currentBest) {
                return currentBest;
            }
            if (leaf != null) {
                for (DtcV4CityTerrainPlan.ReservedArea area : leaf) {
                    long distance = DtcV4ReservedAreaIndex.squared(
                            DtcV4ReservedAreaIndex.axisGap(
                                    queryMinX, queryMaxX, area.minBlockX(), area.maxBlockX()),
                            DtcV4ReservedAreaIndex.axisGap(
                                    queryMinZ, queryMaxZ, area.minBlockZ(), area.maxBlockZ()));
                    currentBest = Math.min(currentBest, distance);
                }
                return currentBest;
            }
            long firstDistance = first.boundsDistanceToBounds(
                    queryMinX, queryMinZ, queryMaxX, queryMaxZ);
            long secondDistance = second.boundsDistanceToBounds(
                    queryMinX, queryMinZ, queryMaxX, queryMaxZ);
            if (firstDistance <= secondDistance) {
                currentBest = first.nearestBounds(
                        queryMinX, queryMinZ, queryMaxX, queryMaxZ, currentBest);
                return second.nearestBounds(
                        queryMinX, queryMinZ, queryMaxX, queryMaxZ, currentBest);
            }
            currentBest = second.nearestBounds(
                    queryMinX, queryMinZ, queryMaxX, queryMaxZ, currentBest);
            return first.nearestBounds(
                    queryMinX, queryMinZ, queryMaxX, queryMaxZ, currentBest);
        }

        private long boundsDistanceToPoint(int x, int z) {
            return DtcV4ReservedAreaIndex.squared(
                    DtcV4ReservedAreaIndex.axisDistance(x, minX, maxX),
                    DtcV4ReservedAreaIndex.axisDistance(z, minZ, maxZ));
        }

        /**
         * Gap from the query box to this node's union box, a lower bound for every area below it.
         */
        private long boundsDistanceToBounds(
                int queryMinX,
                int queryMinZ,
                int queryMaxX,
                int queryMaxZ) {
            return DtcV4ReservedAreaIndex.squared(
                    DtcV4ReservedAreaIndex.axisGap(queryMinX, queryMaxX, minX, maxX),
                    DtcV4ReservedAreaIndex.axisGap(queryMinZ, queryMaxZ, minZ, maxZ));
        }
    }
}
