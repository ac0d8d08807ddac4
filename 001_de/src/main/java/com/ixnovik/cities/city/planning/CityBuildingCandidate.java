package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.PrimaryTraderSite;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * A catalog building a city planner may place: its ids and category, its footprint in chunks with
 * the native tile building of each chunk, how it is reached from a road, and where its trader
 * stands if it houses one. Points are building-local blocks.
 */
public record CityBuildingCandidate(String buildingId, String multibuildingId, String category,
                                    int widthChunks, int depthChunks, List<List<String>> tileBuildings,
                                    Optional<BuildingAccessMetadata> accessMetadata,
                                    Optional<TraderMetadata> traderMetadata) {
    /** A building-local block position. */
    public record LocalPoint(int x, int y, int z) {
    }

    /**
     * How the building meets its road: the entrance, the frontage point on the road side with its
     * direction, the road profile and connection it needs, widths and distances, the road surface
     * height, the rotations the catalog allows and the authored source bounds.
     */
    public record BuildingAccessMetadata(String entranceAnchorId, LocalPoint entrancePoint,
                                         PrimaryTraderSite.Direction entranceDirection, String frontageId,
                                         PrimaryTraderSite.Direction frontageDirection, LocalPoint frontagePoint,
                                         String requiredRoadProfileId, String connectionCategory, int connectorWidth,
                                         int requiredLotWidth, int distanceToRoadEdge, int roadSurfaceY,
                                         Set<PrimaryTraderSite.Direction> allowedRotations,
                                         LocalPoint sourceMinimum, LocalPoint sourceMaximum) {
        public BuildingAccessMetadata {
            Objects.requireNonNull(entranceAnchorId, "entranceAnchorId");
            Objects.requireNonNull(entrancePoint, "entrancePoint");
            Objects.requireNonNull(entranceDirection, "entranceDirection");
            Objects.requireNonNull(frontageId, "frontageId");
            Objects.requireNonNull(frontageDirection, "frontageDirection");
            Objects.requireNonNull(frontagePoint, "frontagePoint");
            Objects.requireNonNull(requiredRoadProfileId, "requiredRoadProfileId");
            Objects.requireNonNull(connectionCategory, "connectionCategory");
            allowedRotations = Set.copyOf(allowedRotations);
            Objects.requireNonNull(sourceMinimum, "sourceMinimum");
            Objects.requireNonNull(sourceMaximum, "sourceMaximum");
            if (connectorWidth < 1 || requiredLotWidth < 1 || distanceToRoadEdge < 0) {
                throw new IllegalArgumentException("Building access widths are out of range: " + frontageId);
            }
        }
    }

    /** The trader's anchor inside the building. */
    public record TraderMetadata(String traderAnchorId, LocalPoint traderPoint) {
        public TraderMetadata {
            Objects.requireNonNull(traderAnchorId, "traderAnchorId");
            Objects.requireNonNull(traderPoint, "traderPoint");
        }
    }

    public CityBuildingCandidate {
        Objects.requireNonNull(buildingId, "buildingId");
        Objects.requireNonNull(multibuildingId, "multibuildingId");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(accessMetadata, "accessMetadata");
        Objects.requireNonNull(traderMetadata, "traderMetadata");
        if (widthChunks < 1 || depthChunks < 1) {
            throw new IllegalArgumentException("Candidate footprint must be positive: " + buildingId);
        }
        if (tileBuildings.size() != widthChunks || tileBuildings.stream().anyMatch(row -> row.size() != depthChunks)) {
            throw new IllegalArgumentException("Candidate tiles must be width rows of depth: " + buildingId);
        }
        tileBuildings = tileBuildings.stream().map(List::copyOf).toList();
    }

    /** This building placed with its top-left chunk at topLeft. */
    public CityBuildingPlacement place(String placementId, CityChunk topLeft) {
        return new CityBuildingPlacement(placementId, buildingId, multibuildingId, category, topLeft,
                widthChunks, depthChunks, tileBuildings);
    }

    public boolean isTrader() {
        return traderMetadata.isPresent();
    }
}
