/*
 * Holds the early request: world identity, source plan root, capital rooms with their gateways,
 * and protection footprints, with validation in every nested record's constructor.
 * isReservedColumn answers per-column footprint tests, and canonicalRootSha256 hashes all fields
 * in list order, recomputing the hash on each call.
 */
package com.ixnovik.roadnetwork.gateway.v4;

import com.ixnovik.roadnetwork.gateway.GatewayDirection;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * What the Road network needs from the Cities early capital plan: the world identity, the root of
 * the plan it was taken from, every capital room with its gateways, and the protected footprint of
 * each city that no external road column may enter.
 */
public record V4EarlyRoadPlanRequest(
        long worldSeed,
        String dimensionId,
        String macroLayoutRootSha256,
        int sourceRevision,
        String sourcePlanRootSha256,
        List<CapitalRoomRequirement> capitalRooms,
        List<ProtectionZoneRequirement> protectionZones) {
    public V4EarlyRoadPlanRequest {
        Objects.requireNonNull(dimensionId, "dimension id");
        if (!CanonicalSha256.isSha256(macroLayoutRootSha256) || !CanonicalSha256.isSha256(sourcePlanRootSha256)) {
            throw new IllegalArgumentException("early request roots must be lower-case SHA-256");
        }
        // Copies are made before the id check, so a null list or null element throws
        // NullPointerException.
        capitalRooms = List.copyOf(capitalRooms);
        protectionZones = List.copyOf(protectionZones);
        // Room ids must be unique across the request; gateway directions are checked per room by
        // CapitalRoomRequirement.
        Set<String> ids = new HashSet<>();
        for (CapitalRoomRequirement room : capitalRooms) {
            if (!ids.add(room.stableId())) {
                throw new IllegalArgumentException("duplicate capital room " + room.stableId());
            }
        }
    }

    /** Whether any city's protected footprint holds the column. */
    public boolean isReservedColumn(int x, int z) {
        // Linear over zones; each footprint first tests its bounds, then binary-searches its rows.
        for (ProtectionZoneRequirement zone : protectionZones) {
            if (zone.footprint().contains(x, z)) {
                return true;
            }
        }
        return false;
    }

    /** SHA-256 over every field in order; any change to the request gives another root. */
    public String canonicalRootSha256() {
        // Each list is preceded by its size, so entries cannot move between neighbouring lists
        // without changing the hashed sequence; the fixed label at the start keeps this hash apart
        // from roots of other record kinds.
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:v4-early-road-plan-request:v1")
                .put(worldSeed)
                .put(dimensionId)
                .put(macroLayoutRootSha256)
                .put(sourceRevision)
                .put(sourcePlanRootSha256)
                .put(capitalRooms.size());
        for (CapitalRoomRequirement room : capitalRooms) {
            hash.put(room.stableId()).put(room.role()).put(room.centerX()).put(room.centerZ())
                    .put(room.groundY());
            putBounds(hash, room.room());
            hash.put(room.gateways().size());
            // Gateways are hashed in stored order, so reordering them gives a different root even
            // when the set is the same.
            for (GatewayRequirement gateway : room.gateways()) {
                hash.put(gateway.direction()).put(gateway.groundY());
                putBounds(hash, gateway.bounds());
            }
        }
        hash.put(protectionZones.size());
        for (ProtectionZoneRequirement zone : protectionZones) {
            hash.put(zone.stableCityId());
            putBounds(hash, zone.footprint().bounds());
            hash.put(zone.footprint().rowSpans().size());
            for (RowSpan span : zone.footprint().rowSpans()) {
                hash.put(span.z()).put(span.minX()).put(span.maxX());
            }
        }
        return hash.finish();
    }

    private static void putBounds(CanonicalSha256 hash, Bounds bounds) {
        hash.put(bounds.minX()).put(bounds.minZ()).put(bounds.maxX()).put(bounds.maxZ());
    }

    /** The five capital roles, in the order of the Cities plan. */
    public enum CapitalRole {
        /**
         * Names must match the Cities biome role names, since the consumer converts by valueOf.
         */
        PINE_FOREST,
        BURNT_FOREST,
        DESERT,
        SNOW,
        RADIOACTIVE_WASTELAND
    }

    /** Inclusive block rectangle; width runs along x, height along z. */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        /**
         * A single block (min equal to max) is allowed; only a max below its min is rejected.
         */
        public Bounds {
            if (maxX < minX || maxZ < minZ) {
                throw new IllegalArgumentException("empty road bounds");
            }
        }

        public int width() {
            // Inclusive count with overflow checks: minX 10 and maxX 22 give 13; a span over the
            // full int range throws ArithmeticException.
            return Math.addExact(Math.subtractExact(maxX, minX), 1);
        }

        public int height() {
            return Math.addExact(Math.subtractExact(maxZ, minZ), 1);
        }

        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        /**
         * True when other lies wholly inside, with edges allowed to touch; a rectangle contains
         * itself.
         */
        public boolean contains(Bounds other) {
            return other.minX >= minX && other.maxX <= maxX && other.minZ >= minZ && other.maxZ <= maxZ;
        }
    }

    /** Columns minX..maxX (inclusive) of one row z. */
    public record RowSpan(int z, int minX, int maxX) {
        /**
         * One-column spans (minX equal to maxX) are allowed.
         */
        public RowSpan {
            if (maxX < minX) {
                throw new IllegalArgumentException("empty row span");
            }
        }
    }

    /** A protected footprint as row spans in strictly ascending z, with their enclosing bounds. */
    public record Footprint(Bounds bounds, List<RowSpan> rowSpans) {
        public Footprint {
            Objects.requireNonNull(bounds, "footprint bounds");
            // contains tests bounds before rows, so only span columns that are also inside bounds
            // count as protected.
            rowSpans = List.copyOf(rowSpans);
            if (rowSpans.isEmpty()) {
                throw new IllegalArgumentException("empty footprint");
            }
            // Strictly ascending z means at most one span per row, which the binary search in
            // contains relies on.
            for (int i = 1; i < rowSpans.size(); i++) {
                if (rowSpans.get(i).z() <= rowSpans.get(i - 1).z()) {
                    throw new IllegalArgumentException("footprint rows are not strictly ordered by z");
                }
            }
        }

        public boolean contains(int x, int z) {
            if (!bounds.contains(x, z)) {
                return false;
            }
            int low = 0;
            int high = rowSpans.size() - 1;
            // Binary search for the row at z; e.g. rows z=10,11,13 and a query at z=12: middle 1
            // (z 11) moves low to 2, middle 2 (z 13) moves high to 1, the loop ends, false.
            while (low <= high) {
                // The unsigned shift keeps the midpoint non-negative even if low+high overflowed.
                int middle = (low + high) >>> 1;
                RowSpan span = rowSpans.get(middle);
                if (span.z() < z) {
                    low = middle + 1;
                } else if (span.z() > z) {
                    high = middle - 1;
                } else {
                    // A row holds one contiguous span; columns past either end of it on that row
                    // are outside.
                    return x >= span.minX() && x <= span.maxX();
                }
            }
            return false;
        }
    }

    /** One gateway of a capital: the road-start rectangle and the planned ground there. */
    public record GatewayRequirement(GatewayDirection direction, Bounds bounds, int groundY) {
        public GatewayRequirement {
            Objects.requireNonNull(direction, "gateway direction");
            Objects.requireNonNull(bounds, "gateway bounds");
        }
    }

    /** One capital: its room, surface height and gateways. */
    public record CapitalRoomRequirement(
            String stableId,
            CapitalRole role,
            int centerX,
            int centerZ,
            int groundY,
            Bounds room,
            List<GatewayRequirement> gateways) {
        public CapitalRoomRequirement {
            Objects.requireNonNull(stableId, "stable id");
            Objects.requireNonNull(role, "capital role");
            Objects.requireNonNull(room, "room");
            gateways = List.copyOf(gateways);
            // Each direction may appear at most once per room, e.g. two EAST gateways throw, so a
            // room holds at most four.
            Set<GatewayDirection> directions = new HashSet<>();
            for (GatewayRequirement gateway : gateways) {
                if (!directions.add(gateway.direction())) {
                    throw new IllegalArgumentException("duplicate gateway direction for " + stableId);
                }
            }
        }
    }

    /** The protected footprint of one city. */
    public record ProtectionZoneRequirement(String stableCityId, Footprint footprint) {
        public ProtectionZoneRequirement {
            Objects.requireNonNull(stableCityId, "stable city id");
            Objects.requireNonNull(footprint, "footprint");
        }
    }
}
