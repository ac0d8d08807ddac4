/*
 * Holds one immutable snapshot from each of the eleven catalogs that world analysis reads, so that
 * a world's analysis can work from a fixed set of catalog states. The compact constructor rejects
 * a null snapshot in any slot. `capture` builds a bundle by taking the runtime assets from a
 * supplied analysis and reading every other snapshot from that catalog's singleton.
 * `withRuntimeAssets` replaces only the asset snapshot and keeps the other ten. `generation` maps
 * a `DtcCatalogFamily` constant to the generation of the matching snapshot.
 */
package de.quavero.settlements.runtime.reload;

import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.economy.TraderCatalog;
import de.quavero.settlements.runtime.loot.LootDataCatalog;
import de.quavero.settlements.runtime.loot.LootDataSnapshot;
import de.quavero.settlements.runtime.loot.LootObjectProfileCatalog;
import de.quavero.settlements.runtime.loot.PhaseFiveLootPolicyCatalog;
import de.quavero.settlements.runtime.progression.BiomeProgressionCatalog;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFiveDecorCatalog;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFourDecorCatalog;
import de.quavero.settlements.runtime.worldgen.road.RoadConnectorCatalog;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiConnectionCatalog;
import de.quavero.settlements.runtime.worldgen.vehicle.PhaseFourVehicleCatalog;

import java.util.Objects;

/**
 * Complete set of catalog snapshots used while analyzing a world.
 */
public record DtcRuntimeCatalogBundle(
        BiomeProgressionCatalog.Snapshot biomeProgression,
        RuntimeAssetCatalog.Snapshot runtimeAssets,
        TraderCatalog.Snapshot traderCatalog,
        LootDataSnapshot lootData,
        LootObjectProfileCatalog.Snapshot lootObjectProfiles,
        PhaseFiveLootPolicyCatalog.Snapshot phaseFiveLootPolicy,
        PhaseFourDecorCatalog.Snapshot phaseFourDecor,
        PhaseFiveDecorCatalog.Snapshot phaseFiveDecor,
        PhaseFourVehicleCatalog.Snapshot phaseFourVehicles,
        RoadConnectorCatalog.Snapshot roadConnectors,
        ExternalPoiConnectionCatalog.Snapshot externalPoiConnections
) {
    /**
     * Every component goes through `requireNonNull` with a label, so a bundle never holds a null
     * snapshot. The label names the missing slot in the resulting `NullPointerException`. This
     * also covers `withRuntimeAssets`, which builds its result through this constructor.
     */
    public DtcRuntimeCatalogBundle {
        biomeProgression = java.util.Objects.requireNonNull(biomeProgression, "biome progression snapshot");
        runtimeAssets = java.util.Objects.requireNonNull(runtimeAssets, "runtime asset snapshot");
        traderCatalog = java.util.Objects.requireNonNull(traderCatalog, "trader catalog snapshot");
        lootData = java.util.Objects.requireNonNull(lootData, "loot data snapshot");
        lootObjectProfiles = java.util.Objects.requireNonNull(lootObjectProfiles, "loot object-profile snapshot");
        phaseFiveLootPolicy = java.util.Objects.requireNonNull(phaseFiveLootPolicy, "Phase-5 loot-policy snapshot");
        phaseFourDecor = java.util.Objects.requireNonNull(phaseFourDecor, "Phase-4 decor snapshot");
        phaseFiveDecor = java.util.Objects.requireNonNull(phaseFiveDecor, "Phase-5 decor snapshot");
        phaseFourVehicles = java.util.Objects.requireNonNull(phaseFourVehicles, "Phase-4 vehicle snapshot");
        roadConnectors = java.util.Objects.requireNonNull(roadConnectors, "road-connector snapshot");
        externalPoiConnections = java.util.Objects.requireNonNull(externalPoiConnections, "external-POI snapshot");
    }

    /**
     * The analysis is checked before any singleton is read, so a null argument fails before any
     * catalog is touched. The `runtimeAssets` slot comes from the caller's analysis rather than
     * from `RuntimeAssetCatalog.get()`. The other ten slots each take `analysisSnapshot()` from
     * their own singleton, in the order they appear in the argument list.
     */
    public static DtcRuntimeCatalogBundle capture(RuntimeAssetCatalog.AnalysisSnapshot analysis) {
        var assets = java.util.Objects.requireNonNull(analysis, "runtime asset analysis");
        return new DtcRuntimeCatalogBundle(
                BiomeProgressionCatalog.get().analysisSnapshot(),
                assets.runtimeAssets(),
                TraderCatalog.get().analysisSnapshot(),
                LootDataCatalog.get().analysisSnapshot(),
                LootObjectProfileCatalog.get().analysisSnapshot(),
                PhaseFiveLootPolicyCatalog.get().analysisSnapshot(),
                PhaseFourDecorCatalog.get().analysisSnapshot(),
                PhaseFiveDecorCatalog.get().analysisSnapshot(),
                PhaseFourVehicleCatalog.get().analysisSnapshot(),
                RoadConnectorCatalog.get().analysisSnapshot(),
                ExternalPoiConnectionCatalog.get().analysisSnapshot());
    }

    /** Capture the current runtime asset analysis together with the other catalogs' snapshots. */
    static DtcRuntimeCatalogBundle captureCurrent() {
        // Takes the analysis from the `RuntimeAssetCatalog` singleton as it stands at the moment
        // of the call and passes it to `capture`.
        return capture(RuntimeAssetCatalog.get().analysis());
    }

    /**
     * Builds a new bundle in which only the asset snapshot differs. A null `snapshot` is rejected
     * by the compact constructor, and this bundle is left unchanged.
     */
    DtcRuntimeCatalogBundle withRuntimeAssets(RuntimeAssetCatalog.Snapshot snapshot) {
        return new DtcRuntimeCatalogBundle(biomeProgression, snapshot, traderCatalog, lootData,
                lootObjectProfiles, phaseFiveLootPolicy, phaseFourDecor, phaseFiveDecor,
                phaseFourVehicles, roadConnectors, externalPoiConnections);
    }

    /**
     * The switch expression has no default branch, so it must name every `DtcCatalogFamily`
     * constant; adding a constant without a case here stops compilation. A null family throws with
     * the message "catalog family" before the switch runs.
     */
    public long generation(DtcCatalogFamily family) {
        return switch (java.util.Objects.requireNonNull(family, "catalog family")) {
            case BIOME_PROGRESSION -> biomeProgression.generation();
            case RUNTIME_ASSETS -> runtimeAssets.generation();
            case TRADER_CATALOG -> traderCatalog.generation();
            case LOOT_DATA -> lootData.generation();
            case LOOT_OBJECT_PROFILES -> lootObjectProfiles.generation();
            case PHASE_FIVE_LOOT_POLICY -> phaseFiveLootPolicy.generation();
            case PHASE_FOUR_DECOR -> phaseFourDecor.generation();
            case PHASE_FIVE_DECOR -> phaseFiveDecor.generation();
            case PHASE_FOUR_VEHICLES -> phaseFourVehicles.generation();
            case ROAD_CONNECTORS -> roadConnectors.generation();
            case EXTERNAL_POI_CONNECTIONS -> externalPoiConnections.generation();
        };
    }

}
