/*
 * Reload listener that stages a validated catalog candidate for promotion. Its first step records
 * pre-reload generations and captures non-asset family sources from the resource manager,
 * returning both as Prepared. Its second step reads the newly produced runtime analysis, validates
 * the bundle against those generations, and either marks the legacy epoch unavailable when there
 * is no compiled catalog or builds a DtcReloadCandidate and stages it in the epoch store.
 * PREDECESSORS maps each catalog family to the id of the listener that reloads it.
 */
package de.quavero.settlements.runtime.reload;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.asset.CompiledWorldgenCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.loot.LootDataReloadListener;
import de.quavero.settlements.runtime.loot.LootObjectProfileReloadListener;
import de.quavero.settlements.runtime.loot.PhaseFiveLootPolicyReloadListener;
import de.quavero.settlements.runtime.progression.BiomeProgressionReloadListener;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFiveDecorReloadListener;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFourDecorReloadListener;
import de.quavero.settlements.runtime.worldgen.road.RoadConnectorReloadListener;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiConnectionReloadListener;
import de.quavero.settlements.runtime.worldgen.v9.persistence.V9CatalogAuthorityBindings;
import de.quavero.settlements.runtime.worldgen.vehicle.PhaseFourVehicleReloadListener;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * Validates the reloaded catalogs against the pre-reload generations and stages a complete
 * reload candidate for promotion.
 */
public final class DtcReloadPublicationListener
        extends SimplePreparableReloadListener<DtcReloadPublicationListener.Prepared> {
    public static final ResourceLocation LISTENER_ID =
            DtcSettlements.id("reload_candidate_publication");

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Built once when the class loads and shared by all instances as an immutable map.
     */
    private static final Map<DtcCatalogFamily, ResourceLocation> PREDECESSORS =
            predecessors();

    /**
     * Read only during the second reload step, so it returns the analysis produced by the current
     * reload rather than one captured at construction.
     */
    private final Supplier<RuntimeAssetCatalog.AnalysisSnapshot> runtimeAnalysis;
    private final DtcAnalysisEpochStore epochStore;
    private final Function<RuntimeAssetCatalog.AnalysisSnapshot, DtcRuntimeCatalogBundle>
            runtimeBundle;
    /**
     * Passed unchanged to the epoch store when a candidate is staged.
     */
    private final Object initialRuntimeOwner;

    public DtcReloadPublicationListener(ReloadableServerResources resources) {
        // The server resources object becomes the initial runtime owner, with the live catalog
        // analysis and the shared epoch store.
        this(resources, RuntimeAssetCatalog.get()::analysis, DtcAnalysisEpochStore.get());
    }

    DtcReloadPublicationListener(
            Object initialRuntimeOwner,
            Supplier<RuntimeAssetCatalog.AnalysisSnapshot> runtimeAnalysis,
            DtcAnalysisEpochStore epochStore) {
        this(
                initialRuntimeOwner,
                runtimeAnalysis,
                epochStore,
                DtcRuntimeCatalogBundle::capture);
    }

    /**
     * All four dependencies are required; the narrower constructor uses
     * DtcRuntimeCatalogBundle::capture for the bundle.
     */
    DtcReloadPublicationListener(
            Object initialRuntimeOwner,
            Supplier<RuntimeAssetCatalog.AnalysisSnapshot> runtimeAnalysis,
            DtcAnalysisEpochStore epochStore,
            Function<RuntimeAssetCatalog.AnalysisSnapshot, DtcRuntimeCatalogBundle>
                    runtimeBundle) {
        this.initialRuntimeOwner =
                Objects.requireNonNull(initialRuntimeOwner, "ReloadableServerResources owner");
        this.runtimeAnalysis = Objects.requireNonNull(
                runtimeAnalysis, "runtime analysis supplier");
        this.epochStore = Objects.requireNonNull(epochStore, "analysis epoch store");
        this.runtimeBundle = Objects.requireNonNull(runtimeBundle, "runtime bundle capture");
    }

    public static List<ResourceLocation> predecessorIds() {
        // Ordered by family declaration order, not by map order.
        return List.of(DtcCatalogFamily.values()).stream()
                .map(PREDECESSORS::get)
                .toList();
    }

    public static Map<DtcCatalogFamily, ResourceLocation> predecessorByFamily() {
        return PREDECESSORS;
    }

    /**
     * Captures generations and non-asset sources here. The Prepared result is passed into m_5787_,
     * so generations are recorded before the new analysis is read there.
     */
    @Override
    protected Prepared m_5944_(ResourceManager resources, ProfilerFiller profiler) {
        return new Prepared(
                DtcReloadCatalogState.generations(), DtcReloadResourceFingerprints.capture(resources));
    }

    @Override
    protected void m_5787_(
            Prepared prepared,
            ResourceManager resources,
            ProfilerFiller profiler) {
        RuntimeAssetCatalog.AnalysisSnapshot analysis =
                Objects.requireNonNull(runtimeAnalysis.get(), "prepared runtime analysis");
        DtcRuntimeCatalogBundle post = Objects.requireNonNull(runtimeBundle.apply(analysis), "prepared runtime catalog bundle");
        // Validation failures propagate as exceptions, so no staging or epoch marking happens for
        // an inconsistent bundle.
        DtcReloadCatalogState.validateAnalysis(prepared.beforeReload(), post);
        CompiledWorldgenCatalog compiled = analysis.compiledCatalog();
        // A missing compiled catalog is allowed only when the runtime assets are not
        // materialization-ready. In that case the blocker count is recorded and the method returns
        // without staging anything.
        if (compiled == null) {
            if (analysis.runtimeAssets().materializationReady()) {
                throw new IllegalStateException(
                        "materialization-ready runtime analysis has no compiled catalog");
            }
            int unresolved =
                    analysis.runtimeAssets().materializationReadiness().blockingReasons().size();
            epochStore.markLegacyEpochUnavailable(
                    resources, analysis.runtimeAssets().generation(), unresolved);
            LOGGER.warn(
                    "Skipping legacy DTC epoch staging because runtime assets have {} "
                            + "readiness blocker(s); parsed definitions remain available for "
                            + "independent per-asset consumers",
                    unresolved);
            return;
        }
        // Runs only once a compiled catalog exists and the analysis checks have passed.
        DtcReloadCatalogState.validateCompiledWorldgen(compiled, post);
        // The compiled encoding becomes the RUNTIME_ASSETS family, so all source caps and
        // canonical checks run again with the default limits.
        DtcReloadFamilySources sources = DtcReloadFamilySources.complete(
                prepared.nonAssetSources(), compiled.encoded());
        V9CatalogAuthorityBindings bindings = V9CatalogAuthorityBindings.capture(compiled);
        DtcReloadCandidate candidate =
                new DtcReloadCandidate(compiled, post, sources, bindings);
        // Candidate staging and binding of the initial owner happen in one call to the epoch
        // store.
        DtcAnalysisEpochStore.StagedEpoch staged =
                epochStore.stageForPromotionAndBindInitialRuntimeOwner(
                        resources, initialRuntimeOwner, candidate, null);
        LOGGER.info(
                "Staged complete DTC reload candidate for loader promotion: epochHash={}, "
                        + "catalogHash={}, families={}",
                staged.epochHash(),
                compiled.catalogHash(),
                staged.familyFingerprints().size());
    }

    /**
     * Carries the first step's pre-reload generations and captured sources; both are required.
     */
    record Prepared(
            DtcReloadCatalogState.Generations beforeReload,
            DtcReloadResourceFingerprints.Captured nonAssetSources) {
        Prepared {
            Objects.requireNonNull(beforeReload, "pre-reload generations");
            Objects.requireNonNull(nonAssetSources, "captured non-asset sources");
        }
    }

    /**
     * Pairs each family with the id of its reload listener, stored as an immutable copy.
     */
    private static Map<DtcCatalogFamily, ResourceLocation> predecessors() {
        EnumMap<DtcCatalogFamily, ResourceLocation> result =
                new EnumMap<>(DtcCatalogFamily.class);
        result.put(
                DtcCatalogFamily.BIOME_PROGRESSION,
                BiomeProgressionReloadListener.LISTENER_ID);
        result.put(DtcCatalogFamily.RUNTIME_ASSETS, DtcSettlements.ASSET_RELOAD_LISTENER_ID);
        result.put(
                DtcCatalogFamily.TRADER_CATALOG,
                DtcSettlements.TRADER_CATALOG_RELOAD_LISTENER_ID);
        result.put(DtcCatalogFamily.LOOT_DATA, LootDataReloadListener.LISTENER_ID);
        result.put(
                DtcCatalogFamily.LOOT_OBJECT_PROFILES,
                LootObjectProfileReloadListener.LISTENER_ID);
        result.put(
                DtcCatalogFamily.PHASE_FIVE_LOOT_POLICY,
                PhaseFiveLootPolicyReloadListener.LISTENER_ID);
        result.put(
                DtcCatalogFamily.PHASE_FOUR_DECOR,
                PhaseFourDecorReloadListener.LISTENER_ID);
        result.put(
                DtcCatalogFamily.PHASE_FIVE_DECOR,
                PhaseFiveDecorReloadListener.LISTENER_ID);
        result.put(
                DtcCatalogFamily.PHASE_FOUR_VEHICLES,
                PhaseFourVehicleReloadListener.LISTENER_ID);
        result.put(
                DtcCatalogFamily.ROAD_CONNECTORS,
                RoadConnectorReloadListener.LISTENER_ID);
        result.put(
                DtcCatalogFamily.EXTERNAL_POI_CONNECTIONS,
                ExternalPoiConnectionReloadListener.LISTENER_ID);
        return Map.copyOf(result);
    }
}
