/*
 * Read-only view of one capital's placed catalog buildings, looked up by placement id or by chunk;
 * DtcV4CapitalCatalogPlanIndex merges these views across biome roles.
 */
package com.ixnovik.cities.city.materialization.v4;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/** The catalog buildings placed in one V4 capital, by placement and by chunk. */
public interface DtcV4CapitalCatalogPlan {
    /**
     * Must differ between the capitals given to one DtcV4CapitalCatalogPlanIndex, which rejects
     * repeats.
     */
    String cityId();

    /** The Y of the capital's walking surface. */
    int groundY();

    /** Every placed building by placement id, in placement order. */
    Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingsByPlacement();

    /** The placements that write into one chunk, in placement order. */
    List<DtcV4PineCatalogPlan.PlacementSlice> buildingsFor(DtcV4CatalogTemplatePlan.ChunkKey chunk);

    /** Every chunk a building of this capital writes. */
    SortedSet<DtcV4CatalogTemplatePlan.ChunkKey> affectedChunks();

    /** Placements that host missions. */
    List<String> missionPlacementIds();

    /** SHA-256 identity of the placed buildings. */
    String bindingIdentity();
}
