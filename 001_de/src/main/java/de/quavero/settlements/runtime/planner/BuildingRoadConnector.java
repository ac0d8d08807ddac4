/*
 * Describes one road connector of a building asset in the asset's local coordinates: its position,
 * side, road height, lot and road requirements, and permitted rotations. The constructor turns
 * null strings into empty strings and copies the rotations into an immutable set. transformAround
 * maps the position and side through a rotation plus mirror, shifts the road height between
 * origins and returns an independent Transformed value. legacy builds an unauthored connector at
 * the origin with defaults.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.transform.CoordinateTransform;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * Road connector of a building asset. Transforms apply a quarter-turn rotation plus an optional
 * mirror.
 */
public record BuildingRoadConnector(
        String connectorId,
        Geometry.BlockPosition localPosition,
        CardinalDirection localSide,
        int roadSurfaceY,
        int requiredLotWidth,
        int distanceToRoadEdge,
        String requiredRoadProfile,
        Set<Geometry.QuarterRotation> allowedRotations,
        int connectorWidth,
        String connectionCategory) {
    public BuildingRoadConnector {
        // A null id becomes "", so authored() reports false for both null and blank ids.
        connectorId = connectorId == null ? "" : connectorId;
        Objects.requireNonNull(localPosition, "localPosition");
        Objects.requireNonNull(localSide, "localSide");
        requiredRoadProfile = requiredRoadProfile == null ? "" : requiredRoadProfile;
        // A null or empty set becomes an empty set, so allows() is false for every rotation;
        // legacy substitutes NORTH before this point to avoid that.
        allowedRotations = immutableRotations(allowedRotations);
        connectionCategory = connectionCategory == null ? "" : connectionCategory;
    }

    public BuildingRoadConnector(
            String connectorId,
            Geometry.BlockPosition localPosition,
            CardinalDirection localSide,
            int roadSurfaceY,
            int requiredLotWidth,
            int distanceToRoadEdge,
            String requiredRoadProfile,
            Set<Geometry.QuarterRotation> allowedRotations) {
        // Defaults connectorWidth to 0 and connectionCategory to "".
        this(connectorId, localPosition, localSide, roadSurfaceY, requiredLotWidth,
                distanceToRoadEdge, requiredRoadProfile, allowedRotations, 0, "");
    }

    /**
     * The empty id makes the result unauthored. Position, roadSurfaceY and distanceToRoadEdge are
     * all zero, a null side becomes NORTH, and null or empty rotations become NORTH only.
     */
    public static BuildingRoadConnector legacy(String profileId, CardinalDirection localSide,
            Set<Geometry.QuarterRotation> rotations, int requiredLotWidth) {
        Set<Geometry.QuarterRotation> allowed = rotations == null || rotations.isEmpty()
                ? Set.of(Geometry.QuarterRotation.NORTH)
                : rotations;
        return new BuildingRoadConnector("", new Geometry.BlockPosition(0, 0, 0),
                localSide == null ? CardinalDirection.NORTH : localSide, 0,
                requiredLotWidth, 0, profileId, allowed);
    }

    public boolean authored() {
        return !connectorId.isBlank();
    }

    public boolean allows(Geometry.QuarterRotation rotation) {
        // A null rotation is never allowed, without touching the set.
        return rotation != null && allowedRotations.contains(rotation);
    }

    public Transformed transform(Geometry.QuarterRotation rotation, boolean mirror) {
        // With both origins at zero, the position is rotated about the origin and roadSurfaceY
        // passes through unchanged (0 + (Y - 0)).
        return transformAround(new Geometry.BlockPosition(0, 0, 0),
                new Geometry.BlockPosition(0, 0, 0), rotation, mirror);
    }

    /**
     * Transforms the connector from sourceOrigin to targetOrigin. The road surface height is
     * shifted by the vertical offset between the two origins.
     */
    public Transformed transformAround(
            Geometry.BlockPosition sourceOrigin,
            Geometry.BlockPosition targetOrigin,
            Geometry.QuarterRotation rotation,
            boolean mirror) {
        Objects.requireNonNull(sourceOrigin, "sourceOrigin");
        Objects.requireNonNull(targetOrigin, "targetOrigin");
        // A null rotation throws NullPointerException here, before any coordinates are computed.
        var transform = new AssetTransform(Objects.requireNonNull(rotation, "rotation"), mirror);
        var position = CoordinateTransform.transformAround(
                localPosition, sourceOrigin, targetOrigin, transform);
        // The side is converted to Geometry.Facing and back by enum constant name, so both enums
        // must share constant names or valueOf throws IllegalArgumentException.
        var facing = CoordinateTransform.transform(
                Geometry.Facing.valueOf(localSide.name()), transform);
        // Example: roadSurfaceY 64, source origin y 60, target origin y 100 gives 100 + (64 - 60)
        // = 104. Int overflow throws ArithmeticException instead of wrapping.
        int surfaceY = Math.addExact(
                targetOrigin.y(), Math.subtractExact(roadSurfaceY, sourceOrigin.y()));
        return new Transformed(
                connectorId, position, CardinalDirection.valueOf(facing.name()), surfaceY,
                requiredLotWidth, distanceToRoadEdge, requiredRoadProfile,
                connectorWidth, connectionCategory);
    }

    private static Set<Geometry.QuarterRotation> immutableRotations(
            Set<Geometry.QuarterRotation> value) {
        // The empty check is needed because EnumSet.copyOf throws on an empty collection that is
        // not an EnumSet. The copy also detaches the stored set from the caller's set.
        return value == null || value.isEmpty()
                ? Set.of()
                : Collections.unmodifiableSet(EnumSet.copyOf(value));
    }

    /**
     * Connector data after transformation, with side giving the transformed facing in place of the
     * local side.
     */
    public record Transformed(
            String connectorId,
            Geometry.BlockPosition position,
            CardinalDirection side,
            int roadSurfaceY,
            int requiredLotWidth,
            int distanceToRoadEdge,
            String requiredRoadProfile,
            int connectorWidth,
            String connectionCategory) {
        public Transformed {
            // Applies the same null-to-empty string rules as the outer record, so transformed
            // values never carry null strings.
            connectorId = connectorId == null ? "" : connectorId;
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(side, "side");
            requiredRoadProfile = requiredRoadProfile == null ? "" : requiredRoadProfile;
            connectionCategory = connectionCategory == null ? "" : connectionCategory;
        }
    }
}
