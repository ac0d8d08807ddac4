package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.city.model.CityBlockPoint;

import de.quavero.settlements.runtime.api.PoiRecord;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Mission POIs projected from the capital layout: for each eligible building placement the POI
 * record handed to Settlements, the settlement (or region) it belongs to, its stable content id
 * and the geometry that must be verified in loaded chunks first (footprint, masonry and the
 * block entities carrying loot).
 */
final class CitiesMissionPoiProjection {
    private CitiesMissionPoiProjection() {
    }

    /** One projected mission site. */
    record Site(String placementId, PoiRecord poi, UUID settlementUuid, String stablePoiId, String capitalId,
            boolean regional, List<CitiesTraderSiteProjection.Cell> footprint,
            List<CitiesTraderSiteProjection.Cell> masonry, List<BlockEntityCell> blockEntities) {
        Site {
            Objects.requireNonNull(placementId, "placement id");
            Objects.requireNonNull(poi, "POI record");
            Objects.requireNonNull(settlementUuid, "settlement UUID");
            Objects.requireNonNull(stablePoiId, "stable POI id");
            Objects.requireNonNull(capitalId, "capital id");
            footprint = List.copyOf(footprint);
            masonry = List.copyOf(masonry);
            blockEntities = List.copyOf(blockEntities);
            if (footprint.isEmpty()) {
                throw new IllegalArgumentException("Mission site " + placementId + " has no footprint");
            }
        }
    }

    /**
     * One expected block entity: the block cell, the block-entity type, the authored NBT keys that
     * must be present and, for loot containers, the loot table.
     */
    record BlockEntityCell(CityBlockPoint position, String block, Map<String, String> properties,
            String blockEntityType, Set<String> authoredDataKeys, Optional<String> lootTable) {
        BlockEntityCell {
            Objects.requireNonNull(position, "cell position");
            Objects.requireNonNull(block, "cell block");
            Objects.requireNonNull(blockEntityType, "block-entity type");
            properties = java.util.Collections.unmodifiableMap(new TreeMap<>(
                    Objects.requireNonNull(properties, "cell properties")));
            authoredDataKeys = Set.copyOf(authoredDataKeys);
            Objects.requireNonNull(lootTable, "loot table");
        }
    }
}
