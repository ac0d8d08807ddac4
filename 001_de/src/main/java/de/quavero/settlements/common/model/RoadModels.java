/*
 * Value records for road cross-sections, road module connectors and building road frontages,
 * grouped in one holder class with a private constructor. Apart from the id of RoadProfile they
 * carry no checks, so widths, offsets and heights are stored as given.
 */
package de.quavero.settlements.common.model;

import java.util.Objects;

/** Road profile and connector records shared by road and building definitions. */
public final class RoadModels {
    private RoadModels() {}

    /**
     * Cross-section of a road on the settlement grid: the road and both sidewalks fit one grid
     * cell; surfaceY is relative to the ground level; connectors are at most as wide as the road.
     */
    public record RoadProfile(
            String profileId,
            int gridCellSize,
            int roadWidth,
            int sidewalkWidthLeft,
            int sidewalkWidthRight,
            int curbHeight,
            int surfaceY,
            int lotSetback,
            int connectorWidth) {
        public RoadProfile {
            // Only profileId is checked here; the numeric fields are stored as given.
            Objects.requireNonNull(profileId, "profileId");
        }
    }

    /** The cross-section a road module presents at one of its edges. */
    public record RoadEdgeSignature(
            int roadWidth,
            int sidewalkWidthLeft,
            int sidewalkWidthRight,
            int curbHeight,
            int surfaceY) {}

    /**
     * One road opening on an edge of a road module: its width, surface height, the offset of its
     * centre along the edge within the grid cell, and optionally the edge cross-section.
     */
    public record RoadConnector(
            String connectorId,
            int width,
            int surfaceY,
            int centerOffset,
            RoadEdgeSignature edgeSignature) {}

    /**
     * Where a building meets the road: the connector position (relative to the asset origin), the
     * facing of the side it opens to, the profile it requires and the absolute road surface Y.
     */
    public record RoadFrontage(
            String connectorId,
            Geometry.BlockPosition position,
            Geometry.Facing facing,
            String requiredRoadProfile,
            int roadSurfaceY,
            String connectionCategory,
            int connectorWidth) {}
}
