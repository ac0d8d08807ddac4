/*
 * Holds one analysis epoch's compiled worldgen catalog and runtime asset bundle, together with
 * snapshots of the connector providers, road placement sources and external POI adapters, all
 * checked at construction to agree with one another. pin() captures the current global registries
 * and passes them, with the epoch's data, to the canonical constructor. The constructor rejects
 * the record unless the hashes are well formed, the catalog's hashes and building and road counts
 * match, and a fingerprint computed from the three snapshots equals the one compiled into the
 * catalog. Once built, callers read assets through runtimeAssets() and the parsed template ids
 * through templateIds().
 */
package de.quavero.settlements.runtime.worldgen.authority;

import de.ixvenia.dtccore.api.DtcStructureConnectorProviderRegistry;
import de.quavero.settlements.runtime.asset.CompiledWorldgenCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeCatalogCompatibility;
import de.quavero.settlements.runtime.asset.TemplatePart;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcCatalogFamily;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;
import de.quavero.settlements.runtime.worldgen.road.RoadConnectorPlacementSources;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiPlanningAdapterRegistry;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * Immutable worldgen authority pinned from one analysis epoch.
 */
public record PinnedWorldgenContext(String epochHash,
                                    String catalogHash,
                                    String sourceCatalogHash,
                                    CompiledWorldgenCatalog catalog,
                                    DtcRuntimeCatalogBundle bundle,
                                    Map<DtcCatalogFamily, String> familyFingerprints,
                                    DtcStructureConnectorProviderRegistry connectorProviders,
                                    RoadConnectorPlacementSources.Snapshot roadPlacementSources,
                                    ExternalPoiPlanningAdapterRegistry.Snapshot externalPoiAdapters) {
    public PinnedWorldgenContext {
        // Each hash must be exactly 64 lowercase hex characters; requireHash returns the value
        // unchanged or throws IllegalArgumentException, including on null.
        epochHash = requireHash(epochHash, "epoch hash");
        catalogHash = requireHash(catalogHash, "catalog hash");
        sourceCatalogHash = requireHash(sourceCatalogHash, "source catalog hash");
        catalog = Objects.requireNonNull(catalog, "compiled worldgen catalog");
        bundle = Objects.requireNonNull(bundle, "runtime catalog bundle");
        // Map.copyOf makes an unmodifiable copy and throws NullPointerException on a null map or
        // on null keys or values, so the record cannot be changed through the caller's map.
        familyFingerprints = Map.copyOf(familyFingerprints);
        connectorProviders = Objects.requireNonNull(connectorProviders, "connector providers");
        roadPlacementSources = Objects.requireNonNull(roadPlacementSources, "road placement sources");
        externalPoiAdapters = Objects.requireNonNull(externalPoiAdapters, "external POI adapters");
        // Cross-checks the separately passed hashes against the catalog itself and the catalog's
        // counts against the bundle; e.g. a catalog reporting 12 buildings with a bundle holding
        // 11 building definitions is rejected.
        if (!catalogHash.equals(catalog.catalogHash()) ||
                !sourceCatalogHash.equals(catalog.sourceCatalogHash()) ||
                catalog.buildingCount() != bundle.runtimeAssets().buildingDefinitions().size() ||
                catalog.roadCount() != bundle.runtimeAssets().roadDefinitions().size()) {
            throw new IllegalArgumentException("pinned catalog identity differs from payload");
        }
        // Recomputes the provider fingerprint from the snapshots being pinned, so the pin fails
        // whenever these snapshots fingerprint differently from those the catalog was compiled
        // against.
        String liveProviderFingerprint = RuntimeCatalogCompatibility.providerFingerprint(
                connectorProviders,
                roadPlacementSources,
                externalPoiAdapters
        );
        if (!liveProviderFingerprint.equals(catalog.compatibility().providerFingerprint())) {
            throw new IllegalArgumentException("pinned provider authority differs from compiled catalog");
        }
    }

    public static PinnedWorldgenContext pin(DtcAnalysisEpoch epoch) {
        Objects.requireNonNull(epoch, "DTC analysis epoch");
        // Reads the three global registries at pin time; these objects are what the constructor
        // fingerprints against the epoch's catalog.
        DtcStructureConnectorProviderRegistry providers = DtcStructureConnectorProviderRegistry.global().freeze();
        RoadConnectorPlacementSources.Snapshot roadSources = RoadConnectorPlacementSources.get().snapshot();
        ExternalPoiPlanningAdapterRegistry.Snapshot poiAdapters =
                ExternalPoiPlanningAdapterRegistry.get().snapshotAuthority();
        return new PinnedWorldgenContext(
                epoch.epochHash(),
                epoch.catalog().catalogHash(),
                epoch.catalog().sourceCatalogHash(),
                epoch.catalog(),
                epoch.bundle(),
                epoch.familyFingerprints(),
                providers,
                roadSources,
                poiAdapters
        );
    }

    public RuntimeAssetCatalog.Snapshot runtimeAssets() {
        return bundle.runtimeAssets();
    }

    /** Sorted, distinct template ids of all planner buildings and roads. */
    public List<ResourceLocation> templateIds() {
        RuntimeAssetCatalog.Snapshot assets = runtimeAssets();
        // Gathers the structure parts of every planner building and planner road, parses each
        // templateId string as a ResourceLocation (which throws on a malformed id), then drops
        // duplicates and sorts by natural order; e.g. two buildings sharing one template
        // contribute its id once.
        return Stream.concat(
                        assets.plannerBuildings().stream().flatMap(asset -> asset.structureParts().stream()),
                        assets.plannerRoads().stream().flatMap(asset -> asset.structureParts().stream())
                )
                .map(TemplatePart::templateId)
                .map(ResourceLocation::parse)
                .distinct()
                .sorted()
                .toList();
    }

    private static String requireHash(String value, String label) {
        // Only a full-length lowercase hex string passes; uppercase digits or a shorter value are
        // rejected, so stored hashes can be compared with plain equals.
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("invalid " + label);
        }
        return value;
    }
}
