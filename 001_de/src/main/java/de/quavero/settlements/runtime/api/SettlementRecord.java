/*
 * Immutable description of a generated settlement, with an optional road plan. The seven-argument
 * constructor leaves the road plan null. The compact constructor turns a null POI list into an
 * empty one and copies any other list, so the caller's later changes do not show through.
 */
package de.quavero.settlements.runtime.api;

import de.quavero.settlements.common.model.SettlementSize;

import java.util.List;
import java.util.UUID;

public record SettlementRecord(
        UUID settlementUuid,
        SettlementSize size,
        String dimension,
        BlockBox worldBounds,
        long generationSeed,
        List<UUID> poiUuids,
        UUID traderPoiUuid,
        RoadPlanDescriptor roadPlan
) {

    public SettlementRecord(
            UUID settlementUuid,
            SettlementSize size,
            String dimension,
            BlockBox worldBounds,
            long generationSeed,
            List<UUID> poiUuids,
            UUID traderPoiUuid
    ) {
        this(settlementUuid, size, dimension, worldBounds, generationSeed, poiUuids, traderPoiUuid, null);
    }

    public SettlementRecord {
        poiUuids = poiUuids == null ? List.of() : List.copyOf(poiUuids);
        // The dimension is dereferenced only when a road plan is present, and a plan whose
        // world-origin dimension differs from the settlement's is rejected.
        if (roadPlan != null && !dimension.equals(roadPlan.worldOrigin().dimension())) {
            throw new IllegalArgumentException("road plan dimension differs from settlement");
        }
    }
}
