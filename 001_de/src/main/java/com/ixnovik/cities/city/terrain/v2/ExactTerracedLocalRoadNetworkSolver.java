/*
 * Defines the value types a terraced road network is described with: ordered sidewalk cells, and a
 * validated span over retained natural terrain that hashes itself into a SHA-256 root. The span
 * root uses the length-prefixed writers of ExactTerrainSourceDescriptor.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

/**
 * Terms of the exact local road network of a terraced city: the sidewalk cells the network
 * stands on and the finite spans where a sidewalk crosses retained natural terrain on a single
 * base block.
 */
public final class ExactTerracedLocalRoadNetworkSolver {
    private ExactTerracedLocalRoadNetworkSolver() {
    }

    /** One block cell of the network, ordered by x, then y, then z. */
    public record SidewalkCell(int x, int y, int z) implements Comparable<SidewalkCell> {
        @Override
        public int compareTo(SidewalkCell other) {
            // Sorts cells by x, then y, then z, so (0,70,5) comes before (0,71,0).
            int byX = Integer.compare(x, other.x);
            if (byX != 0) {
                return byX;
            }
            int byY = Integer.compare(y, other.y);
            return byY != 0 ? byY : Integer.compare(z, other.z);
        }
    }

    /**
     * A sidewalk link of the given owner crossing retained natural terrain: the base block it
     * places, the natural cell kept under it with the fluid that cell holds, and the full blocks
     * the span is anchored on. Rooted by all of these.
     */
    public record FiniteRetainingNaturalSpan(String ownerLinkId, SidewalkCell base, SidewalkCell retainedUnderlay,
                                             ExactTerrainPatch.FluidKind retainedFluidKind,
                                             List<SidewalkCell> anchors) {
        /**
         * Leads the span digest, so span roots differ in sequence from other roots built with the
         * same writers.
         */
        private static final String SCHEMA = "dtc-cities:finite-retaining-natural-span:v1";

        public FiniteRetainingNaturalSpan {
            Objects.requireNonNull(ownerLinkId, "span owner link");
            // A null id fails above, and a blank one, such as spaces only, fails here.
            if (ownerLinkId.isBlank()) {
                throw new IllegalArgumentException("Natural retaining span has no owner link");
            }
            Objects.requireNonNull(base, "span base");
            Objects.requireNonNull(retainedUnderlay, "span retained underlay");
            Objects.requireNonNull(retainedFluidKind, "span retained fluid");
            // Anchors keep the caller's order and any duplicates. Because the root hashes them in
            // that order, the same anchors listed differently give a different root.
            anchors = List.copyOf(anchors);
            if (anchors.isEmpty()) {
                throw new IllegalArgumentException("Natural retaining span has no anchor");
            }
        }

        public String rootSha256() {
            // Recomputed on every call; the anchor count precedes the anchors so the hashed
            // sequence stays unambiguous.
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            ExactTerrainSourceDescriptor.put(digest, SCHEMA);
            ExactTerrainSourceDescriptor.put(digest, ownerLinkId);
            put(digest, base);
            put(digest, retainedUnderlay);
            ExactTerrainSourceDescriptor.put(digest, retainedFluidKind.name());
            ExactTerrainSourceDescriptor.put(digest, anchors.size());
            anchors.forEach(anchor -> put(digest, anchor));
            return HexFormat.of().formatHex(digest.digest());
        }

        private static void put(MessageDigest digest, SidewalkCell cell) {
            // Each coordinate goes through the long overload as 8 bytes.
            ExactTerrainSourceDescriptor.put(digest, cell.x());
            ExactTerrainSourceDescriptor.put(digest, cell.y());
            ExactTerrainSourceDescriptor.put(digest, cell.z());
        }
    }
}
