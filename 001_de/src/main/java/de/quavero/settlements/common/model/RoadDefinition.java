/*
 * Holds one road module as an immutable record, which DtcJson decodes when asset_type is ROAD. The
 * compact constructor turns null collections into empty ones and the rest into unmodifiable
 * copies.
 */
package de.quavero.settlements.common.model;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A road module asset: the grid cells it covers (counted from the origin cell), the road profile
 * it is built to, its connectors per edge and how the planner may pick it (variant group, weight,
 * settlement sizes, rotations).
 */
public record RoadDefinition(
        int schemaVersion,
        AssetType assetType,
        String assetId,
        ValidationStatus validationStatus,
        String contentHash,
        List<String> dependencyMods,
        String roadProfile,
        String variantGroup,
        int weight,
        SettlementSize minimumSize,
        SettlementSize maximumSize,
        Set<Geometry.QuarterRotation> allowedRotations,
        Geometry.BlockPosition origin,
        int occupiedCellsX,
        int occupiedCellsZ,
        List<StructurePart> structureParts,
        List<RoadModels.RoadConnector> connectorsNorth,
        List<RoadModels.RoadConnector> connectorsEast,
        List<RoadModels.RoadConnector> connectorsSouth,
        List<RoadModels.RoadConnector> connectorsWest,
        List<Geometry.BlockPosition> traderAnchors) implements AssetDefinition {
    public RoadDefinition {
        // Only collections are normalised; minimumSize, maximumSize, cell counts and weight are
        // kept as given, without checks.
        dependencyMods = dependencyMods == null ? List.of() : List.copyOf(dependencyMods);
        // Null or empty rotations stay an empty set; no default is filled in here.
        allowedRotations = allowedRotations == null || allowedRotations.isEmpty() ? Set.of()
                : Collections.unmodifiableSet(EnumSet.copyOf(allowedRotations));
        structureParts = structureParts == null ? List.of() : List.copyOf(structureParts);
        // Each edge's connector list keeps its order. A null list means no connectors on that
        // edge, and a null entry fails List.copyOf.
        connectorsNorth = connectorsNorth == null ? List.of() : List.copyOf(connectorsNorth);
        connectorsEast = connectorsEast == null ? List.of() : List.copyOf(connectorsEast);
        connectorsSouth = connectorsSouth == null ? List.of() : List.copyOf(connectorsSouth);
        connectorsWest = connectorsWest == null ? List.of() : List.copyOf(connectorsWest);
        traderAnchors = traderAnchors == null ? List.of() : List.copyOf(traderAnchors);
    }
}
