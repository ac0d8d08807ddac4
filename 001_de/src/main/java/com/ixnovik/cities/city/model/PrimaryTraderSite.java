/*
 * Holds the fixed placement of one capital's primary trader. Construction rejects non-canonical
 * IDs, an entrance that faces away from the frontage, and a road connection that is not bound to
 * this frontage, does not start at the entrance or misses the road edge the frontage distance
 * predicts. The connection has already validated its own path, so this constructor only
 * cross-checks it; shift computes the expected edge. Border-distance rules separate internal sites
 * from external ones.
 */
package com.ixnovik.cities.city.model;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.Objects;

/**
 * Stable per-capital placement for one primary trader.
 *
 * <p>The record pins the trader position, entrance, road frontage and adjacent road access,
 * and validates that entrance, frontage and road connection agree with each other.</p>
 */
public record PrimaryTraderSite(
        String id,
        String capitalId,
        DtcBiomeRole biomeRole,
        String placementId,
        String buildingId,
        String traderAnchorId,
        CityBlockPoint traderPosition,
        String entranceAnchorId,
        CityBlockPoint entrancePosition,
        Direction entranceDirection,
        String frontageId,
        Direction frontageDirection,
        CityChunk roadAccessChunk,
        TraderRoadConnection roadConnection,
        boolean insideCapital,
        int distanceFromBorderBlocks
) {
    /** Preferred border distance range for external trader sites. */
    public static final int PREFERRED_EXTERNAL_MIN_BLOCKS = 32;
    /**
     * Both preferred bounds are inclusive and lie inside the hard limit of 128, so a distance of
     * 100 is allowed but not preferred.
     */
    public static final int PREFERRED_EXTERNAL_MAX_BLOCKS = 96;
    /** Largest allowed border distance of an external trader site. */
    public static final int MAX_EXTERNAL_DISTANCE_BLOCKS = 128;

    public PrimaryTraderSite {
        biomeRole = Objects.requireNonNull(biomeRole, "trader biome role");
        // IDs need a namespace and a path, while anchor and frontage IDs need only a path; null
        // fails before the pattern check.
        id = requireId(id, "trader site");
        capitalId = requireId(capitalId, "capital");
        placementId = requireId(placementId, "trader placement");
        buildingId = requireId(buildingId, "trader building");
        traderAnchorId = requirePath(traderAnchorId, "trader anchor");
        traderPosition = Objects.requireNonNull(traderPosition, "trader position");
        entranceAnchorId = requirePath(entranceAnchorId, "entrance anchor");
        entrancePosition = Objects.requireNonNull(entrancePosition, "entrance position");
        entranceDirection = Objects.requireNonNull(entranceDirection, "entrance direction");
        frontageId = requirePath(frontageId, "frontage");
        frontageDirection = Objects.requireNonNull(frontageDirection, "frontage direction");
        roadAccessChunk = Objects.requireNonNull(roadAccessChunk, "trader road access");
        roadConnection = Objects.requireNonNull(roadConnection, "trader road connection");
        // Both must face the same way because the expected road edge is derived along
        // frontageDirection.
        if (entranceDirection != frontageDirection) {
            throw new IllegalArgumentException("Primary entrance and road frontage face different directions");
        }
        // The access anchor must equal frontageId plus /road_access, and the path must start at
        // the entrance. The connection guarantees at least two cells, so get(0) always exists.
        if (!roadConnection.accessAnchorId().equals(TraderRoadConnection.accessAnchorIdFor(frontageId))
                || !roadConnection.traversalPath().get(0).equals(entrancePosition)) {
            throw new IllegalArgumentException("Trader road connection is not bound to its stable entrance/frontage anchors");
        }
        // Frontage (10, 64, 20) facing EAST with distance 3 must give road edge (13, 64, 20).
        CityBlockPoint declaredRoadEdge = shift(roadConnection.frontagePosition(),
                frontageDirection, roadConnection.distanceToRoadEdge());
        if (!declaredRoadEdge.equals(roadConnection.roadEdgePosition())) {
            throw new IllegalArgumentException("Trader road edge differs from the catalog frontage distance");
        }
        // Internal sites carry distance 0, while external ones need 1..128 blocks, so 0 is valid
        // only inside the capital.
        if (insideCapital && distanceFromBorderBlocks != 0) {
            throw new IllegalArgumentException("An internal trader site has zero outside-border distance");
        }
        if (!insideCapital && (distanceFromBorderBlocks < 1
                || distanceFromBorderBlocks > MAX_EXTERNAL_DISTANCE_BLOCKS)) {
            throw new IllegalArgumentException(
                    "An external trader site must be 1..128 blocks from the actual border");
        }
    }

    public Role role() {
        return Role.PRIMARY_TRADER;
    }

    /**
     * Always false for internal sites; external sites qualify at 32..96 inclusive.
     */
    public boolean isPreferredExternalDistance() {
        return !insideCapital
                && distanceFromBorderBlocks >= PREFERRED_EXTERNAL_MIN_BLOCKS
                && distanceFromBorderBlocks <= PREFERRED_EXTERNAL_MAX_BLOCKS;
    }

    public static String idFor(DtcBiomeRole biomeRole) {
        Objects.requireNonNull(biomeRole, "trader biome role");
        // Uses the string from m_135815_ on the biome identifier under the fixed namespace
        // b7_cities, so x gives b7_cities:trader/x_primary.
        return "b7_cities:trader/" + biomeRole.identifier().m_135815_() + "_primary";
    }

    /**
     * Exact arithmetic throws ArithmeticException instead of wrapping when the shifted x or z
     * leaves the int range; y is kept as it is.
     */
    private static CityBlockPoint shift(CityBlockPoint point, Direction direction, int blocks) {
        return new CityBlockPoint(
                Math.addExact(point.x(), Math.multiplyExact(direction.chunkOffsetX(), blocks)),
                point.y(),
                Math.addExact(point.z(), Math.multiplyExact(direction.chunkOffsetZ(), blocks)));
    }

    /**
     * A canonical ID is a lowercase namespace, a colon, then a lowercase path that may contain
     * slashes; upper case, spaces or a missing colon throw.
     */
    private static String requireId(String id, String label) {
        Objects.requireNonNull(id, label + " ID");
        if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(label + " ID is not canonical: " + id);
        }
        return id;
    }

    /**
     * Same rule as requireId but without the namespace part, so any colon is rejected.
     */
    private static String requirePath(String path, String label) {
        Objects.requireNonNull(path, label);
        if (!path.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(label + " is not canonical: " + path);
        }
        return path;
    }

    public enum Role {
        PRIMARY_TRADER
    }

    /**
     * Unit offsets on x and z: NORTH moves to negative z and EAST to positive x, which shift
     * multiplies by the block count.
     */
    public enum Direction {
        NORTH(0, -1),
        EAST(1, 0),
        SOUTH(0, 1),
        WEST(-1, 0);

        private final int chunkOffsetX;
        private final int chunkOffsetZ;

        Direction(int chunkOffsetX, int chunkOffsetZ) {
            this.chunkOffsetX = chunkOffsetX;
            this.chunkOffsetZ = chunkOffsetZ;
        }

        public int chunkOffsetX() {
            return chunkOffsetX;
        }

        public int chunkOffsetZ() {
            return chunkOffsetZ;
        }
    }
}
