/*
 * Validates the road link from a primary trader's frontage to its road-access point. The compact
 * constructor checks IDs and dimension ranges, then copies the rotation set and the path into
 * unmodifiable collections. It then proves the path is a gap-free, loop-free walk on one y level
 * that passes the frontage, then the road edge, and ends at the access point. PrimaryTraderSite
 * relies on these checks and adds its own binding to the entrance and the frontage direction.
 */
package com.ixnovik.cities.city.model;

import de.calsator.world.port201.J17Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Catalog-derived road contract for one primary-trader frontage.
 *
 * <p>The traversal path must run without gaps or loops on one surface level, pass the frontage
 * before the road edge and end at the road-access anchor.</p>
 */
public record TraderRoadConnection(
        String accessAnchorId,
        String requiredRoadProfileId,
        CityBlockPoint frontagePosition,
        String connectionCategory,
        int connectorWidth,
        int requiredLotWidth,
        int distanceToRoadEdge,
        int localRoadSurfaceY,
        Set<PrimaryTraderSite.Direction> allowedRotations,
        PrimaryTraderSite.Direction appliedRotation,
        CityBlockPoint roadEdgePosition,
        CityBlockPoint roadAccessPosition,
        List<CityBlockPoint> traversalPath
) {
    /**
     * Caps the path length, which also bounds the duplicate and adjacency checks below.
     */
    public static final int MAX_PATH_CELLS = 256;

    public TraderRoadConnection {
        accessAnchorId = requirePath(accessAnchorId, "road-access anchor");
        requiredRoadProfileId = requireId(requiredRoadProfileId, "required road profile");
        frontagePosition = Objects.requireNonNull(frontagePosition, "frontage position");
        // The category may be empty; otherwise it must start with a lowercase letter.
        connectionCategory = requireOptionalToken(connectionCategory, "connection category");
        // Connector width and edge distance may be 0, lot width must be at least 1, and all three
        // are capped at 1024; surface y must lie in -64..319.
        if (connectorWidth < 0
                || connectorWidth > 1024
                || requiredLotWidth < 1
                || requiredLotWidth > 1024
                || distanceToRoadEdge < 0
                || distanceToRoadEdge > 1024
                || localRoadSurfaceY < -64
                || localRoadSurfaceY > 319) {
            throw new IllegalArgumentException("Trader road-frontage dimensions are invalid");
        }
        // Set.copyOf throws on null elements and detaches the set from the caller's. The applied
        // rotation must be one of the allowed ones.
        allowedRotations = Set.copyOf(Objects.requireNonNull(allowedRotations, "allowed frontage rotations"));
        appliedRotation = Objects.requireNonNull(appliedRotation, "applied frontage rotation");
        if (allowedRotations.isEmpty() || !allowedRotations.contains(appliedRotation)) {
            throw new IllegalArgumentException("Applied frontage rotation is not allowed by catalog metadata");
        }
        roadEdgePosition = Objects.requireNonNull(roadEdgePosition, "road-edge position");
        roadAccessPosition = Objects.requireNonNull(roadAccessPosition, "road-access position");
        // Copying before the checks means later changes to the caller's list cannot break the
        // validated path.
        traversalPath = List.copyOf(Objects.requireNonNull(traversalPath, "trader road traversal path"));
        if (traversalPath.size() < 2 || traversalPath.size() > MAX_PATH_CELLS) {
            throw new IllegalArgumentException("Trader road traversal path has invalid length");
        }
        if (!J17Lists.last(traversalPath).equals(roadAccessPosition)) {
            throw new IllegalArgumentException("Trader road traversal path must end at its road-access anchor");
        }
        // indexOf returns the first occurrence. A missing road edge gives -1, which is below any
        // valid frontage index, so a missing edge fails just like an edge before the frontage.
        int frontageIndex = traversalPath.indexOf(frontagePosition);
        int edgeIndex = traversalPath.indexOf(roadEdgePosition);
        if (frontageIndex < 0 || edgeIndex < frontageIndex) {
            throw new IllegalArgumentException("Trader road traversal path omits its ordered frontage/road edge");
        }
        // Any repeated cell counts as a loop, including a path that returns to its first cell.
        if (new HashSet<>(traversalPath).size() != traversalPath.size()) {
            throw new IllegalArgumentException("Trader road traversal path contains a loop");
        }
        // The first cell fixes the surface level; frontage, edge and access point must share it
        // before each path cell is checked.
        int level = traversalPath.get(0).y();
        if (frontagePosition.y() != level
                || roadEdgePosition.y() != level
                || roadAccessPosition.y() != level) {
            throw new IllegalArgumentException("Trader road traversal path is not on one walkable surface");
        }
        for (int index = 0; index < traversalPath.size(); ++index) {
            CityBlockPoint point = traversalPath.get(index);
            if (point.y() != level) {
                throw new IllegalArgumentException("Trader road traversal path changes vertical level");
            }
            // Consecutive cells must differ by exactly one block on one axis: (0, 64, 0) to (1,
            // 64, 0) passes, while the diagonal step to (1, 64, 1) gives 2 and fails.
            if (index > 0 && manhattan(traversalPath.get(index - 1), point) != 1) {
                throw new IllegalArgumentException("Trader road traversal path contains a block-level gap");
            }
        }
    }

    /**
     * For example, frontage shop/front yields shop/front/road_access; the frontage ID is validated
     * first.
     */
    public static String accessAnchorIdFor(String frontageId) {
        return requirePath(frontageId, "frontage") + "/road_access";
    }

    /**
     * Each difference is taken in long so that extreme int coordinates cannot overflow.
     */
    private static long manhattan(CityBlockPoint first, CityBlockPoint second) {
        return Math.abs((long) first.x() - second.x())
                + Math.abs((long) first.y() - second.y())
                + Math.abs((long) first.z() - second.z());
    }

    private static String requireId(String value, String label) {
        Objects.requireNonNull(value, label + " ID");
        if (!value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(label + " ID is not canonical: " + value);
        }
        return value;
    }

    private static String requirePath(String value, String label) {
        Objects.requireNonNull(value, label);
        if (!value.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(label + " is not canonical: " + value);
        }
        return value;
    }

    /**
     * Null still throws; only the empty string skips the pattern.
     */
    private static String requireOptionalToken(String value, String label) {
        Objects.requireNonNull(value, label);
        if (!value.isEmpty() && !value.matches("[a-z][a-z0-9_]*")) {
            throw new IllegalArgumentException(label + " is not canonical: " + value);
        }
        return value;
    }
}
