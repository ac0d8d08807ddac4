/*
 * Exposes runtime asset snapshots through a process-wide singleton, from two sources. snapshot()
 * reads the live candidate epoch from DtcAnalysisEpochStore and falls back to an empty, blocked
 * bootstrap snapshot. analysis() returns the pair last stored by the package-private
 * replaceAnalysis, held in an AtomicReference so that readers always see a matching assets/catalog
 * pair. Snapshot turns its inputs into immutable copies, fills missing configuration and readiness
 * with defaults, and reconciles each planner building with its authoritative definition.
 */
package de.quavero.settlements.runtime.asset;

import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import de.quavero.settlements.runtime.worldgen.RuntimeWorldgenConfiguration;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public final class RuntimeAssetCatalog {
    /**
     * Must be declared before INSTANCE: static fields initialise in order, and the instance's
     * field initializer reads BOOTSTRAP, which would otherwise still be null and trip
     * AnalysisSnapshot's null check.
     */
    private static final Snapshot BOOTSTRAP = Snapshot.empty();
    private static final RuntimeAssetCatalog INSTANCE = new RuntimeAssetCatalog();
    private final AtomicReference<AnalysisSnapshot> analysis = new AtomicReference<>(
            new AnalysisSnapshot(BOOTSTRAP, null));

    private RuntimeAssetCatalog() {
    }

    public static RuntimeAssetCatalog get() {
        return INSTANCE;
    }

    public Snapshot snapshot() {
        DtcAnalysisEpoch candidate = DtcAnalysisEpochStore.get().state().liveCandidate();
        // With no live candidate, callers get the bootstrap snapshot, whose readiness is blocked,
        // so the result is never null.
        return candidate == null ? BOOTSTRAP : candidate.runtimeAssets();
    }

    /**
     * Runtime assets from the most recent analysis, which need not match the live candidate.
     */
    public Snapshot analysisSnapshot() {
        return analysis.get().runtimeAssets();
    }

    public AnalysisSnapshot analysis() {
        return analysis.get();
    }

    void replaceAnalysis(Snapshot snapshot, CompiledWorldgenCatalog compiled) {
        // Both parts are replaced in one set, so readers never see new assets paired with an old
        // catalog; the last write wins.
        analysis.set(new AnalysisSnapshot(snapshot, compiled));
    }

    public record AnalysisSnapshot(Snapshot runtimeAssets, CompiledWorldgenCatalog compiledCatalog) {
        public AnalysisSnapshot {
            Snapshot assets = Objects.requireNonNull(runtimeAssets, "runtime assets");
            // The consistency check runs only when a catalog is present and the assets are ready,
            // so a blocked snapshot may be paired with any catalog. Only the counts are compared,
            // not the ids.
            if (compiledCatalog != null && assets.materializationReady()) {
                if (compiledCatalog.buildingCount() != assets.buildingDefinitions().size()
                        || compiledCatalog.roadCount() != assets.roadDefinitions().size()) {
                    throw new IllegalArgumentException("compiled catalog differs from runtime asset analysis");
                }
            }
        }
    }

    public record Snapshot(
            Map<String, BuildingDefinition> buildingDefinitions,
            Map<String, RoadDefinition> roadDefinitions,
            Map<String, RoadModels.RoadProfile> roadProfiles,
            List<RuntimeBuildingAsset> plannerBuildings,
            List<RuntimeRoadAsset> plannerRoads,
            RuntimeWorldgenConfiguration worldgenConfiguration,
            long generation,
            RuntimeAssetReadiness materializationReadiness
    ) {
        public Snapshot {
            // Map.copyOf throws NullPointerException on a null map, key or value.
            Map<String, BuildingDefinition> buildings = Map.copyOf(buildingDefinitions);
            Map<String, RoadDefinition> roads = Map.copyOf(roadDefinitions);
            Map<String, RoadModels.RoadProfile> profiles = Map.copyOf(roadProfiles);
            // Each planner building is matched by id against the copied definitions map; the
            // stream's toList result is unmodifiable.
            List<RuntimeBuildingAsset> planner = plannerBuildings.stream()
                    .map(asset -> authoritativeBuilding(asset, buildings.get(asset.id()))).toList();
            plannerRoads = List.copyOf(plannerRoads);
            worldgenConfiguration = worldgenConfiguration == null
                    ? RuntimeWorldgenConfiguration.fallback() : worldgenConfiguration;
            // A null readiness becomes blocked, so only the seven-argument constructor, which
            // passes ready(), yields a materialisable snapshot by default.
            materializationReadiness = materializationReadiness == null
                    ? RuntimeAssetReadiness.blocked("runtime asset readiness was not evaluated") : materializationReadiness;
            buildingDefinitions = buildings;
            roadDefinitions = roads;
            roadProfiles = profiles;
            plannerBuildings = planner;
        }

        public Snapshot(
                Map<String, BuildingDefinition> buildingDefinitions,
                Map<String, RoadDefinition> roadDefinitions,
                Map<String, RoadModels.RoadProfile> roadProfiles,
                List<RuntimeBuildingAsset> plannerBuildings,
                List<RuntimeRoadAsset> plannerRoads,
                RuntimeWorldgenConfiguration worldgenConfiguration,
                long generation
        ) {
            this(buildingDefinitions, roadDefinitions, roadProfiles, plannerBuildings, plannerRoads,
                    worldgenConfiguration, generation, RuntimeAssetReadiness.ready());
        }

        /**
         * Used as the bootstrap value: generation 0, fallback configuration, and blocked until a
         * verified reload supplies real assets.
         */
        static Snapshot empty() {
            return new Snapshot(Map.of(), Map.of(), Map.of(), List.of(), List.of(),
                    RuntimeWorldgenConfiguration.fallback(), 0,
                    RuntimeAssetReadiness.blocked("runtime assets have not completed a verified reload"));
        }

        public boolean materializationReady() {
            return materializationReadiness.materializationReady();
        }

        public Optional<BuildingDefinition> building(String id) {
            return Optional.ofNullable(buildingDefinitions.get(id));
        }

        public Optional<RoadDefinition> road(String id) {
            return Optional.ofNullable(roadDefinitions.get(id));
        }

        public Optional<RoadModels.RoadProfile> roadProfile(String id) {
            return Optional.ofNullable(roadProfiles.get(id));
        }

        private static RuntimeBuildingAsset authoritativeBuilding(
                RuntimeBuildingAsset planner,
                BuildingDefinition authoritative
        ) {
            // Without a definition or its road frontage, the planner asset is used unchanged.
            if (authoritative == null || authoritative.roadFrontage() == null) return planner;
            RuntimeBuildingAsset expected = AssetAdapters.building(authoritative);
            // The planner asset is kept only when its connector is authored and its edge spans and
            // catalog policy already match the asset derived from the definition.
            if (planner.roadConnector().authored()
                    && planner.propertyEdgeSpans().equals(expected.propertyEdgeSpans())
                    && planner.catalogPolicy().equals(expected.catalogPolicy())) {
                return planner;
            }
            // Keep the planner's identity and placement rules, but take geometry and frontage from the definition.
            return new RuntimeBuildingAsset(
                    planner.id(), planner.category(), planner.weight(), planner.maxPerSettlement(),
                    planner.allowedSettlementSizes(), planner.allowedRotations(), planner.allowMirror(),
                    expected.widthBlocks(), expected.depthBlocks(), expected.propertyBounds(),
                    expected.modelBounds(), expected.missionBounds(), expected.origin(), expected.groundLevel(),
                    expected.roadConnector(), expected.hasRallyAnchor(), expected.hasTraderAnchor(),
                    expected.missionCapable(), planner.structureParts(), expected.cityGroup(),
                    expected.roadConnectors(), expected.propertyEdgeSpans(), expected.catalogPolicy());
        }
    }
}
