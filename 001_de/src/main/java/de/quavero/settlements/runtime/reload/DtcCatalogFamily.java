/*
 * Lists the catalog families a reload candidate carries; each stableId and the declaration order
 * feed the epoch hash and the per-family fault hook, so renaming or reordering constants changes
 * every epoch hash.
 */
package de.quavero.settlements.runtime.reload;

public enum DtcCatalogFamily {
    BIOME_PROGRESSION("biome_progression"),
    RUNTIME_ASSETS("runtime_assets"),
    TRADER_CATALOG("trader_catalog"),
    LOOT_DATA("loot_data"),
    LOOT_OBJECT_PROFILES("loot_object_profiles"),
    PHASE_FIVE_LOOT_POLICY("phase_five_loot_policy"),
    PHASE_FOUR_DECOR("phase_four_decor"),
    PHASE_FIVE_DECOR("phase_five_decor"),
    PHASE_FOUR_VEHICLES("phase_four_vehicles"),
    ROAD_CONNECTORS("road_connectors"),
    EXTERNAL_POI_CONNECTIONS("external_poi_connections");

    private final String stableId;

    DtcCatalogFamily(String stableId) {
        this.stableId = stableId;
    }

    public String stableId() {
        return stableId;
    }
}
