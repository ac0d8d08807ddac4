/*
 * Wires the cities runtime into Forge and carries one server at a time through start, Overworld
 * load, spawn creation, tag reload and stop. At server start bindServerContracts chooses the V4 or
 * the legacy path, records the choice in STARTUP and binds the per-server lifecycles. When the
 * Overworld loads, bindCapitalPlan reads that choice back and binds plans, chunk writers, trader
 * hooks and gateway publications. Static fields keep the one active server, its bound flag, the
 * structure probe and the additional-city source that the public finders read. A failed start and
 * ServerStoppedEvent both end in clearServerState.
 */
package com.ixnovik.cities;

import com.ixnovik.cities.biome.BiomeContractLifecycle;
import com.ixnovik.cities.biome.BiomeContractResult;
import com.ixnovik.cities.biome.BiomeContractStatus;
import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.capital.runtime.CapitalPlanningLifecycle;
import com.ixnovik.cities.capital.runtime.CapitalPlanningResult;
import com.ixnovik.cities.capital.runtime.CapitalPlanningStatus;
import com.ixnovik.cities.capital.runtime.MinecraftCapitalTerrainSampler;
import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.CatalogGenerationSet;
import com.ixnovik.cities.catalog.CatalogPublisher;
import com.ixnovik.cities.catalog.CatalogReloadListener;
import com.ixnovik.cities.catalog.WorldCatalogBinding;
import com.ixnovik.cities.catalog.WorldCatalogPinResolver;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.v4.DtcV4CapitalCatalogPlanIndex;
import com.ixnovik.cities.city.materialization.v4.DtcV4CityFeatures;
import com.ixnovik.cities.city.materialization.v4.DtcV4MaterializationSessions;
import com.ixnovik.cities.city.materialization.v4.DtcV4PineCatalogPlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4PineMaterializer;
import com.ixnovik.cities.city.materialization.v4.DtcV4TraderSafezone;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.persistence.TraderSafezoneWorldFlag;
import com.ixnovik.cities.city.persistence.V5TownWorldFlag;
import com.ixnovik.cities.city.planning.PineCapitalLayoutPlannerV4;
import com.ixnovik.cities.city.runtime.CapitalArrivalSelector;
import com.ixnovik.cities.city.runtime.CapitalSettlementPlanningLifecycle;
import com.ixnovik.cities.city.runtime.CapitalSettlementPlanningResult;
import com.ixnovik.cities.city.runtime.CapitalSettlementPlanningStatus;
import com.ixnovik.cities.city.runtime.V4CapitalPrecompute;
import com.ixnovik.cities.city.surface.CitySurfaceRuntime;
import com.ixnovik.cities.city.surface.v4.V4CapitalSurfacePlanIndex;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;
import com.ixnovik.cities.city.terrain.v2.DtcTerracedProductionReloadGuard;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainPlanV4;
import com.ixnovik.cities.city.terrain.v4.DtcV4AdditionalCityRegionalSource;
import com.ixnovik.cities.city.terrain.v4.DtcV4AdditionalGatewayRoadBinding;
import com.ixnovik.cities.city.terrain.v4.DtcV4CityTerrainLifecycle;
import com.ixnovik.cities.city.terrain.v4.DtcV4GatewayRoadWriteCapability;
import com.ixnovik.cities.city.terrain.v4.DtcV4PlanSnapshotCodec;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.cities.city.v5.block.DtcSewerMachineBlocks;
import com.ixnovik.cities.city.v5.runtime.V5Capitals;
import com.ixnovik.cities.city.v5.runtime.V5Decor;
import com.ixnovik.cities.city.v5.runtime.V5Sewers;
import com.ixnovik.cities.compat.LostCitiesCompatibility;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.ixnovik.cities.compat.settlements.CitiesTraderSiteNavigation;
import com.ixnovik.cities.compat.settlements.SettlementsTraderIntegration;
import com.ixnovik.cities.deko.DtcDeko;
import com.ixnovik.cities.leisure.DtcLeisure;
import com.ixnovik.cities.natural.config.NaturalCityServerConfig;
import com.ixnovik.cities.natural.materialization.DtcCityPlacementModifiers;
import com.ixnovik.cities.natural.model.NaturalBounds;
import com.ixnovik.cities.natural.persistence.NaturalCityField;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;
import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;
import com.ixnovik.cities.natural.runtime.NativeRuntimeModRequirements;
import com.ixnovik.cities.natural.runtime.NativeStreetFoliageContract;
import com.ixnovik.cities.natural.runtime.NaturalBiomeWorldgenReloadGuard;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecisionSource;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationSessions;
import com.ixnovik.cities.natural.runtime.NaturalCityPlanningLifecycle;
import com.ixnovik.cities.natural.runtime.NaturalCityPlanningResult;
import com.ixnovik.cities.natural.runtime.NaturalCityPlanningStatus;
import com.ixnovik.cities.natural.runtime.PhysicalNaturalCityDecisionResolver;
import com.ixnovik.cities.natural.runtime.StructureClearanceCertifiedDecisionSource;
import com.ixnovik.cities.natural.runtime.SurfaceGenerationCompatibility;
import com.ixnovik.cities.roads.RoadCorridorContracts;
import com.ixnovik.cities.signs.DtcSigns;
import com.ixnovik.cities.water.WaterIncidentService;
import com.ixnovik.cities.water.WaterSupplyService;
import com.mojang.logging.LogUtils;

import de.calsator.world.B7World;
import de.calsator.world.port211.Port211;
import de.calsator.world.port211.ServerDataLoad;
import de.calsator.world.port211.SrvPort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/** Runtime entry of the DTC cities. Write-capable work binds exactly to the active server and its world. */
@Mod(DtcCities.MOD_ID)
public final class DtcCities {
    public static final String MOD_ID = "b7_cities";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Static, so one publisher outlives every server of the process. CatalogReloadListener fills
     * it on each data reload, and both start paths throw when it has no published generations yet.
     */
    private static final CatalogPublisher CATALOGS = new CatalogPublisher();
    /**
     * Pins one catalog generation per server. Most planning steps below, and
     * requireBoundWorldCatalog, read it through requireBound, so it must be bound in
     * bindServerContracts before the Overworld loads.
     */
    private static final WorldCatalogBinding WORLD_CATALOG = new WorldCatalogBinding();
    /**
     * Used on the legacy path only: it is bound at server start and read back on Overworld load,
     * while the V4 path builds its own READY contract result instead.
     */
    private static final BiomeContractLifecycle BIOME_CONTRACT = new BiomeContractLifecycle();
    /**
     * Legacy five-capital planner. The V4 path derives its CapitalLayout from the regional plan
     * and never calls it.
     */
    private static final CapitalPlanningLifecycle CAPITALS = new CapitalPlanningLifecycle();
    private static final CapitalSettlementPlanningLifecycle CAPITAL_SETTLEMENTS =
            new CapitalSettlementPlanningLifecycle();
    /**
     * Shared by the mod-loading handshake, the terraced reload guard and both legacy stages. It
     * also records the terraced classifier of the initial data load.
     */
    private static final LostCitiesCompatibility LOST_CITIES = new LostCitiesCompatibility();
    private static final NaturalCityPlanningLifecycle NATURAL_CITIES = new NaturalCityPlanningLifecycle();
    /**
     * Holds the V4 terrain plan per server. It is bound before level construction in
     * bindServerContracts, tied to the Overworld generator in bindCapitalPlan, and queried by the
     * public V4 finders.
     */
    private static final DtcV4CityTerrainLifecycle V4_TERRAIN = new DtcV4CityTerrainLifecycle();

    /// The shared V4 terrain lifecycle; binding stays with the server lifecycle.
    public static DtcV4CityTerrainLifecycle v4TerrainLifecycle() {
        return V4_TERRAIN;
    }
    /**
     * Records which server started and by which path. bindCapitalPlan asks it for the path, and
     * clearServerState uses it so that teardown runs at most once per start.
     */
    private static final StartupOwnership<MinecraftServer> STARTUP = new StartupOwnership<>();
    /**
     * Set at the end of a successful start and cleared by cleanup. requireActiveStructureProbe,
     * the tag-reload check and the spawn rebind compare servers against it by identity.
     */
    private static volatile MinecraftServer naturalCityServer;
    /**
     * Stays false from server start until the Overworld binding finishes. In that window
     * activeNaturalCityServer hands the reload guards null, and the tag-reload check and the
     * legacy spawn rebind do nothing.
     */
    private static volatile boolean naturalCityWorldgenBound;
    /**
     * Decided at most once per legacy start. A non-null value makes the next start, or a second
     * decision, fail; legacy cleanup sets it back to null.
     */
    private static volatile LostCitiesCompatibility.TerracedStartDisposition terracedStartDisposition;
    /// The additional-city source of the active V4 world, set at server start.
    private static volatile DtcV4AdditionalCityRegionalSource v4AdditionalCities;
    /// The server whose V4 world is created fresh; null for an existing world.
    private static volatile MinecraftServer v4FreshWorldServer;
    /**
     * The legacy start's single structure probe. It is set just before settlement planning,
     * checked by identity in requireActiveStructureProbe, and closed by legacy cleanup.
     */
    private static PotentialStructureConflictProbe activeStructureProbe;
    /**
     * Latched when closing an owned probe fails. Nothing in this class resets it, so every later
     * start in this process is refused.
     */
    private static volatile boolean structureReservationCleanupFailed;
    /**
     * Latched when V4 routing cannot be disarmed. Like the probe flag, it is never reset here and
     * blocks every later start.
     */
    private static volatile boolean v4RoutingCleanupFailed;
    /**
     * Paired with capitalPrecomputeServer. The precompute is handed out and cancelled only for the
     * same server object, so a leftover from another server is ignored.
     */
    private V4CapitalPrecompute capitalPrecompute;
    private MinecraftServer capitalPrecomputeServer;
    /**
     * Identity-based, so servers match by reference rather than equals. Legacy Overworld load adds
     * a server whose world lacks contract biomes, player login reads the set, and clearServerState
     * removes the server.
     */
    private final Set<MinecraftServer> worldsWithoutDtcBiomes =
            Collections.newSetFromMap(new IdentityHashMap<>());
    static final int SPAWN_PREWARM_CHUNKS = 12;

    /**
     * Runs once, when Forge constructs the mod: content registrations go to the mod event bus, and
     * game events go to MinecraftForge.EVENT_BUS. ServerDataLoad is installed before the two
     * TagsUpdatedEvent listeners that ask it for each event's load.
     */
    public DtcCities() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModLoadingContext.get().getActiveContainer();

        SrvPort.prewarmOctahedralGroups();
        B7World.init(modEventBus);
        // Registered at HIGHEST priority, so for the events it takes it runs before this mod's
        // default-priority listeners.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, Port211::captureReloadContext);
        DtcCityPlacementModifiers.register(modEventBus);
        DtcV4CityFeatures.register(modEventBus);
        DtcSewerMachineBlocks.register(modEventBus);
        DtcLeisure.register(modEventBus);
        DtcDeko.register(modEventBus);
        DtcSigns.register(modEventBus);
        // The natural-city settings are a SERVER config, which Forge loads per world rather than
        // once per process.
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, NaturalCityServerConfig.SPEC);
        modEventBus.addListener(this::enqueueLostCitiesHandshake);
        modEventBus.addListener(WaterSupplyService::enqueueImc);
        MinecraftForge.EVENT_BUS.addListener(WaterSupplyService::registerCommands);
        MinecraftForge.EVENT_BUS.addListener(WaterIncidentService::tick);
        modEventBus.addListener(this::completeLostCitiesHandshake);
        MinecraftForge.EVENT_BUS.addListener(this::addServerReloadListener);
        ServerDataLoad.install();
        // Captures the terraced classifier from the initial server data load.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (TagsUpdatedEvent event) -> {
            // ServerDataLoad.of yields null for events without a server data load, and those
            // events are skipped. HIGHEST priority puts this listener ahead of the verification
            // listener below for the same event.
            ServerDataLoad load = ServerDataLoad.of(event);
            if (load != null) captureInitialTerracedClassifier(load);
        });
        MinecraftForge.EVENT_BUS.addListener(this::bindServerContracts);
        MinecraftForge.EVENT_BUS.addListener(this::bindCapitalPlan);
        MinecraftForge.EVENT_BUS.addListener(this::warnWorldWithoutDtcBiomes);
        // LOWEST priority with receiveCanceled true: the listener runs after other listeners and
        // still receives the event when one of them has already canceled it, so this mod's spawn
        // choice comes after theirs.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, this::rebindLostCitiesAfterNewWorldMarker);
        // Default priority, so it follows the HIGHEST-priority capture above for the same event.
        // The capture acts only while no server is bound; this check acts only while one is bound.
        MinecraftForge.EVENT_BUS.addListener((TagsUpdatedEvent event) -> {
            ServerDataLoad load = ServerDataLoad.of(event);
            if (load != null) verifyNaturalCityWorldgenAfterTagReload(load);
        });
        // Runs once a server has fully stopped and drops every per-server binding.
        MinecraftForge.EVENT_BUS.addListener(this::clearServerContracts);
    }

    private void enqueueLostCitiesHandshake(InterModEnqueueEvent event) {
        // Starts the compatibility handshake in the inter-mod enqueue phase;
        // completeLostCitiesHandshake finishes it when loading completes.
        LOST_CITIES.initialize();
    }

    private void completeLostCitiesHandshake(FMLLoadCompleteEvent event) {
        // enqueueWork defers the step, so it runs as queued work rather than inside the parallel
        // event dispatch.
        event.enqueueWork(LOST_CITIES::completeHandshakePhase);
    }

    private void addServerReloadListener(AddReloadListenerEvent event) {
        // Added on every data reload. Both guards look up the server lazily through
        // activeNaturalCityServer, so they see null until the Overworld binding completes, and
        // again after cleanup.
        event.addListener(new DtcTerracedProductionReloadGuard(
                DtcCities::activeNaturalCityServer, LOST_CITIES::terracedResourceReloadStarted));
        event.addListener(new CatalogReloadListener(CATALOGS));
        event.addListener(new NaturalBiomeWorldgenReloadGuard(
                DtcCities::activeNaturalCityServer, NATURAL_CITIES));
    }

    /// Records the classifier of the initial data load; only while no server is bound.
    private void captureInitialTerracedClassifier(ServerDataLoad load) {
        // naturalCityServer is set only at the end of a successful start, so this captures the
        // data load that comes before a server start, not the reloads of a running server.
        if (naturalCityServer == null) LOST_CITIES.captureInitialTerracedClassifier(load);
    }

    private static MinecraftServer activeNaturalCityServer() {
        // Null when no server is bound, and also while a bound server is still between its start
        // and the end of its Overworld binding.
        return naturalCityWorldgenBound ? naturalCityServer : null;
    }

    public static WorldCatalogPinResolver.BoundCatalog requireBoundWorldCatalog(MinecraftServer server) {
        // Delegates to the shared binding, so callers get the pin that bindServerContracts made
        // for this server.
        return WORLD_CATALOG.requireBound(server);
    }

    /// The bound V4 terrain view of this level, if it runs the V4 world.
    public static Optional<DtcV4TerrainView> findBoundV4Terrain(ServerLevel level) {
        // Empty unless V4_TERRAIN has bound this level's generator.
        return V4_TERRAIN.viewIfBound(level);
    }

    /// The bound road-write capability of one capital gateway, if this level runs the V4 world.
    public static Optional<DtcV4GatewayRoadWriteCapability> findBoundV4GatewayRoadWriteCapability(
            ServerLevel level, String capitalCityId, MandatoryCapitalRegionsV4.Direction direction) {
        return V4_TERRAIN.gatewayRoadWriteCapabilityIfBound(level, capitalCityId, direction);
    }

    /// The road-settlement contracts of the additional cities intersecting the given box.
    /// Empty outside a bound V4 Overworld.
    public static List<RoadCorridorContracts.Settlement> roadSettlementsIntersecting(
            ServerLevel level, int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ
    ) {
        // The field is read once into a local, so the null check and the call use the same source
        // even if cleanup clears the field in between. Dimensions other than the Overworld get an
        // empty list.
        Objects.requireNonNull(level, "server level");
        DtcV4AdditionalCityRegionalSource source = v4AdditionalCities;
        return source != null && CapitalAnchor.OVERWORLD.equals(level.m_46472_())
                ? source.roadSettlementsIntersecting(level, minChunkX, minChunkZ, maxChunkX, maxChunkZ)
                : List.of();
    }

    /// The gateway-road bindings of the additional cities intersecting the given box.
    /// Empty when no V4 additional source is bound.
    public static List<DtcV4AdditionalGatewayRoadBinding> findBoundV4AdditionalGatewayRoadBindings(
            ServerLevel level, int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ
    ) {
        Objects.requireNonNull(level, "server level");
        // Same single read and Overworld-only rule as roadSettlementsIntersecting.
        DtcV4AdditionalCityRegionalSource source = v4AdditionalCities;
        return source != null && CapitalAnchor.OVERWORLD.equals(level.m_46472_())
                ? source.gatewayRoadBindingsIntersecting(
                        level, minChunkX, minChunkZ, maxChunkX, maxChunkZ)
                : List.of();
    }

    /// The gateway-road binding of one capital segment at one column, if a V4 additional source is bound.
    public static Optional<DtcV4AdditionalGatewayRoadBinding>
            findBoundV4AdditionalGatewayRoadBindingAt(
            ServerLevel level, int x, int z, String mandatoryCapitalCityId,
            String capitalSegmentId
    ) {
        Objects.requireNonNull(level, "server level");
        // Same single read of v4AdditionalCities and the same Overworld-only check, with
        // Optional.empty in place of an empty list.
        DtcV4AdditionalCityRegionalSource source = v4AdditionalCities;
        return source != null && CapitalAnchor.OVERWORLD.equals(level.m_46472_())
                ? source.gatewayRoadBindingAt(
                        level, x, z, mandatoryCapitalCityId, capitalSegmentId)
                : Optional.empty();
    }

    /// Binds runtime planning only to the exact catalog generation already pinned by this world.
    public static CatalogGenerationSet.GenerationReceipt requireBoundCatalogGeneration(MinecraftServer server) {
        // The receipt is looked up by the pinned root hash and then checked twice: the pin must
        // match the receipt's descriptor exactly, and the two snapshot signatures must be equal.
        // Missing generations or either mismatch ends in an exception, never in a looser match.
        WorldCatalogPinResolver.BoundCatalog catalog = WORLD_CATALOG.requireBound(server);
        CatalogGenerationSet.GenerationReceipt receipt = CATALOGS.generations().orElseThrow(
                () -> new IllegalStateException("No validated catalog generations are published")
        ).requireReceipt(catalog.pin().rootSha256());
        if (!catalog.pin().exactlyMatches(receipt.descriptor())
                || !catalog.snapshot().signature().equals(receipt.snapshot().signature())) {
            throw new IllegalStateException("Pinned catalog and generation receipt differ");
        }
        return receipt;
    }

    /// Admits another Cities runtime to the active server-owned structure reservation only by identity.
    public static void requireActiveStructureProbe(
            MinecraftServer server, PotentialStructureConflictProbe probe
    ) {
        // Every comparison is by reference. A probe equal to the active one but not the same
        // object is refused, as is any call after cleanup has cleared naturalCityServer or
        // activeStructureProbe. Only after these checks is the probe's own liveness tested.
        if (server == null || naturalCityServer != server || probe == null || activeStructureProbe != probe) {
            throw new IllegalStateException("Structure probe is not owned by the active Cities server");
        }
        probe.requireLive();
    }

    private void bindServerContracts(ServerAboutToStartEvent event) {
        // Checked first: a latched cleanup failure refuses every new world until the process
        // restarts, before any state of this start is touched.
        if (structureReservationCleanupFailed || v4RoutingCleanupFailed) {
            throw new IllegalStateException(
                    "Owned worldgen work could not be released; restart the process before opening another world"
            );
        }
        // Only one server may own the cities state. A leftover server, an open startup or a live
        // probe means the previous cleanup did not finish.
        if (STARTUP.active() || naturalCityServer != null || activeStructureProbe != null) {
            throw new IllegalStateException("Cities cannot replace a live server or its owned structure reservations");
        }
        if (terracedStartDisposition != null) {
            throw new IllegalStateException("Cities cannot replace a decided terraced production lifecycle");
        }
        MinecraftServer server = event.getServer();
        // V4 needs both the b7_biomes mod and an Overworld configuration that requires a city
        // plan. Otherwise the legacy path runs, even with that mod present.
        boolean v4Mode = ModList.get().isLoaded("b7_biomes")
                && DtcV4CityTerrainLifecycle.configuredOverworldRequiresCityPlan(server);
        // Opened before the try, so the catch's clearServerState finds this start in STARTUP and
        // can take the path recorded here.
        STARTUP.open(server, v4Mode);
        try {
            // Order matters here. The terrain plan is bound first because the regional source
            // needs its prepared world seed, and the catalog is pinned before
            // startCapitalPrecompute, which reads it through requireBound. naturalCityServer is
            // set near the end with the bound flag false, so the reload guards see no server until
            // the Overworld binding.
            if (v4Mode) {
                // Only a world whose data is not yet initialized counts as fresh.
                v4FreshWorldServer = server.m_129910_().m_5996_().m_6535_() ? null : server;
                // Persist and bind the terrain plan before ServerLevel construction;
                // legacy Lost Cities stays unbound.
                V4_TERRAIN.serverAboutToStart(server);
                NATURAL_CITIES.serverAboutToStart(server);
                // The regional source is bound now and activated once the Overworld loads.
                DtcV4AdditionalCityRegionalSource regionalSource =
                        new DtcV4AdditionalCityRegionalSource(V4_TERRAIN.preparedWorldSeed(server));
                V4_TERRAIN.bindRegionalCityPlanProvider(server, regionalSource);
                v4AdditionalCities = regionalSource;
                WORLD_CATALOG.serverAboutToStart(server, CATALOGS.generations().orElseThrow(
                        () -> new IllegalStateException("Catalog generations were not published before V4 server start")
                ));
                CAPITAL_SETTLEMENTS.serverAboutToStart(server);
                naturalCityServer = server;
                naturalCityWorldgenBound = false;
                startCapitalPrecompute(server);
                LOGGER.info("DTC_RUNTIME_V4_PLAN_PREBOUND terrain snapshot persisted and bound to the generator, "
                        + "exact catalog generation pinned, and physical city plus deterministic additional-city "
                        + "persistence armed before ServerLevel construction; legacy Lost Cities sessions remain unbound");
                // Returning here skips the legacy bindings entirely: BIOME_CONTRACT, CAPITALS and
                // the terraced classifier server stay unbound for a V4 server.
                return;
            }
            // Legacy path: the contract result is logged, but a non-READY status does not stop the
            // start. bindCapitalPlan reads the result back later and keeps the cities inactive.
            BiomeContractResult biomeContract = BIOME_CONTRACT.serverAboutToStart(server);
            LOGGER.info("DTC external five-biome contract {}: {}",
                    biomeContract.status(), biomeContract.reason());
            // Only the legacy path arms the Cities surface runtime.
            CitySurfaceRuntime.INSTANCE.serverAboutToStart(event.getServer());
            CAPITALS.serverAboutToStart(server);
            CAPITAL_SETTLEMENTS.serverAboutToStart(server);
            NATURAL_CITIES.serverAboutToStart(server);
            WORLD_CATALOG.serverAboutToStart(server, CATALOGS.generations().orElseThrow(
                    () -> new IllegalStateException("Catalog generations were not published before server start")
            ));
            LOST_CITIES.bindTerracedClassifierServer(server);
            // Assigned only after every legacy binding succeeded. If one throws, the field stays
            // null and the catch still releases what was bound, through STARTUP.
            naturalCityServer = server;
            naturalCityWorldgenBound = false;
        } catch (Error | RuntimeException exception) {
            // Errors and RuntimeExceptions both release this server's bindings before the same
            // exception is rethrown, so a failed start does not keep holding STARTUP.
            clearServerState(server);
            throw exception;
        }
    }

    /// Starts the capital precompute for a fresh V4 world so it overlaps the world init.
    /// Any failure here just leaves the precompute off.
    private void startCapitalPrecompute(MinecraftServer server) {
        // The precompute starts only for a fresh V4 world, and only when V4CapitalPrecompute
        // reports itself enabled. For any other world, takeCapitalPrecompute later returns null
        // and planning happens at Overworld load.
        if (v4FreshWorldServer != server || !V4CapitalPrecompute.enabled()) return;
        try {
            Optional<DtcV4CityTerrainLifecycle.PreparedCapitalPlans> prepared =
                    V4_TERRAIN.preparedCapitalPlans(server);
            if (prepared.isEmpty()) return;
            // Roles are mapped by name. A role with no DtcBiomeRole constant of the same name
            // makes valueOf throw, which the catch below turns into no precompute.
            EnumMap<DtcBiomeRole, CapitalTerrainPlanV4> detail = new EnumMap<>(DtcBiomeRole.class);
            prepared.orElseThrow().detailPlansByRole().forEach(
                    (role, plan) -> detail.put(DtcBiomeRole.valueOf(role.name()), plan));
            // Runs on the prepared plans while the world initializes; bindCapitalPlan later takes
            // whatever it has produced.
            capitalPrecompute = V4CapitalPrecompute.start(new V4CapitalPrecompute.Inputs(
                    server,
                    WORLD_CATALOG.requireBound(server),
                    prepared.orElseThrow().regionalPlan(),
                    detail,
                    server.m_177941_(),
                    server.m_206579_().m_255025_(Registries.f_256747_)));
            capitalPrecomputeServer = server;
        } catch (RuntimeException ignored) {
            // Only RuntimeExceptions are swallowed here, leaving the precompute off. An Error
            // still reaches the catch in bindServerContracts and ends the start.
            capitalPrecompute = null;
            capitalPrecomputeServer = null;
        }
    }

    private V4CapitalPrecompute takeCapitalPrecompute(MinecraftServer server) {
        // Reads without clearing. The handle stays owned here until dropCapitalPrecompute cancels
        // and clears it.
        return capitalPrecomputeServer == server ? capitalPrecompute : null;
    }

    private void dropCapitalPrecompute(MinecraftServer server) {
        // A call for another server leaves the current precompute untouched.
        if (capitalPrecomputeServer != server) {
            return;
        }
        if (capitalPrecompute != null) {
            // Cancelled before the fields are cleared, so no running precompute is left without an
            // owner.
            capitalPrecompute.cancel();
        }
        capitalPrecompute = null;
        capitalPrecomputeServer = null;
    }

    private void warnWorldWithoutDtcBiomes(PlayerEvent.PlayerLoggedInEvent event) {
        // Entities that are not ServerPlayer are skipped. Players of a server recorded as lacking
        // the contract biomes get a translated notice on each login.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.m_9236_().m_7654_();
        if (server != null && worldsWithoutDtcBiomes.contains(server)) {
            player.m_213846_(Component.m_237115_("message.b7_cities.kein_block7_welttyp"));
        }
    }

    private void bindCapitalPlan(LevelEvent.Load event) {
        // Only the Overworld ServerLevel triggers binding; other dimensions, and levels that are
        // not ServerLevel, return at once.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !CapitalAnchor.OVERWORLD.equals(level.m_46472_())) {
            return;
        }
        // Both world flags bind before planning, on every path.
        bindTraderSafezoneFlag(level);
        boolean v5Towns = bindV5TownFlag(level);
        try {
            // Empty when no start is open, when another server opened it, or when cleanup has
            // begun. The exception then reaches the catch below and releases the server.
            boolean v4Mode = STARTUP.modeFor(level.m_7654_()).orElseThrow(
                    () -> new IllegalStateException("Overworld load has no exact server-start path binding")
            );
            if (v4Mode) {
                // The generator binds only via the prebound plan; a miss is a hard error.
                if (!V4_TERRAIN.bindIfV4(level)) {
                    throw new IllegalStateException(
                            "Configured V4 startup reached a non-V4 Overworld generator"
                    );
                }
                DtcV4CityTerrainLifecycle.Bound v4 = V4_TERRAIN.requireBound(level.m_7654_());
                MandatoryCapitalRegionsV4 regionalPlan = v4.regionalPlan();
                WorldCatalogPinResolver.BoundCatalog catalog = WORLD_CATALOG.requireBound(level.m_7654_());
                EnumMap<DtcBiomeRole, CapitalTerrainPlanV4> detailPlans = new EnumMap<>(DtcBiomeRole.class);
                v4.detailPlansByRole().forEach((role, plan) ->
                        detailPlans.put(DtcBiomeRole.valueOf(role.name()), plan));
                // Whatever the precompute prepared during world init, if anything.
                V4CapitalPrecompute precompute = takeCapitalPrecompute(level.m_7654_());
                // An ALL_CAPITALS snapshot plans from the detail plans of every role and may reuse
                // the precompute. Any other kind plans from the pine plan alone.
                CapitalSettlementPlanningLifecycle.V4Binding v4Capitals = v4.detailPlanSetKind()
                        == DtcV4PlanSnapshotCodec.DetailPlanSetKind.ALL_CAPITALS
                        ? CAPITAL_SETTLEMENTS.overworldLoadedV4(
                                level.m_7654_(), catalog, regionalPlan, detailPlans, precompute)
                        : CAPITAL_SETTLEMENTS.overworldLoadedV4(
                                level.m_7654_(), catalog, regionalPlan, v4.pinePlan());
                // V4 skips the legacy capital planner and the biome contract lifecycle. READY
                // results for both are therefore built here from the regional plan and passed to
                // NATURAL_CITIES the way the legacy results are.
                CapitalLayout capitalLayout = new CapitalLayout(
                        regionalPlan.worldSeed(),
                        catalog.pin().rootSha256(),
                        PineCapitalLayoutPlannerV4.capitalAnchors(regionalPlan)
                );
                BiomeContractResult biomeContract = new BiomeContractResult(
                        BiomeContractStatus.READY,
                        "DTC Biomes V4 supplies the complete exact five-biome contract",
                        DtcBiomeRole.ordered()
                );
                CapitalPlanningResult capitalPlanning = new CapitalPlanningResult(
                        CapitalPlanningStatus.READY,
                        "Five mandatory V4 capital anchors are bound to the regional plan",
                        Optional.of(capitalLayout)
                );
                // The regional plan's canonical root is passed where the legacy path passes the
                // structure-policy root. verifyNaturalCityWorldgenAfterTagReload later compares
                // against the same value.
                NaturalCityPlanningResult physicalCities = NATURAL_CITIES.overworldLoaded(
                        level.m_7654_(), biomeContract, catalog,
                        capitalPlanning, regionalPlan.canonicalRootSha256(), v4Capitals.nativeCatalog()
                );
                // The additional-city source follows the V5 town flag decided above.
                DtcV4AdditionalCityRegionalSource regionalSource = Objects.requireNonNull(
                        v4AdditionalCities, "V4 additional-city source was not bound before structure state");
                regionalSource.useV5Underground(v5Towns);
                // Three outcomes: READY must bring a physical resolver and activates the full
                // source; INACTIVE_LEGACY_WORLD activates without a field; any other status fails
                // the load.
                if (physicalCities.status() == NaturalCityPlanningStatus.READY) {
                    if (!(physicalCities.requireDecisions() instanceof PhysicalNaturalCityDecisionResolver physicalResolver)) {
                        throw new IllegalStateException("V4 additional-city field did not bind its physical decision source");
                    }
                    regionalSource.activate(
                            level, v4.generator(), physicalResolver, physicalCities.requireField(),
                            catalog.snapshot(), v4Capitals.nativeCatalog(),
                            v4Capitals.candidates(),
                            level.m_9598_().m_255025_(Registries.f_256747_)
                    );
                    // The warm-up runs only for a freshly created world.
                    if (v4FreshWorldServer == level.m_7654_()) {
                        startSpawnPrewarm(physicalResolver, v4.pinePlan().spawnX(), v4.pinePlan().spawnZ(), v4.regionalPlan());
                    }
                } else if (physicalCities.status() == NaturalCityPlanningStatus.INACTIVE_LEGACY_WORLD) {
                    regionalSource.activateLegacyWithoutField(
                            level, v4.generator(), catalog.snapshot(),
                            v4Capitals.nativeCatalog(), v4Capitals.candidates(),
                            level.m_9598_().m_255025_(Registries.f_256747_)
                    );
                } else {
                    throw new IllegalStateException("V4 additional-city field is unavailable: "
                            + physicalCities.reason());
                }
                // From here on, activeNaturalCityServer returns this server, so the reload guards
                // see it even before the chunk writer below is bound. A later failure resets the
                // flag through clearServerState.
                naturalCityWorldgenBound = true;
                // A town handoff exists only when the precompute ran and V5 towns are on.
                // Otherwise everything below is computed now.
                Optional<V4CapitalPrecompute.Towns> townsHandoff = precompute != null && v5Towns
                        ? precompute.townsFor(v4Capitals.pineLayout(),
                                level.m_9598_().m_255025_(Registries.f_256747_))
                        : Optional.empty();
                // Called after townsFor has returned, so the handoff is taken before the
                // precompute is cancelled and released.
                dropCapitalPrecompute(level.m_7654_());
                // Used directly as the catalog plan when V5 towns are off. When no handoff exists,
                // it is also the base that V5Capitals.build works from.
                DtcV4CapitalCatalogPlanIndex v4Fallback =
                        townsHandoff.isPresent()
                        ? townsHandoff.orElseThrow().v4CatalogPlan()
                        : DtcV4PineCatalogPlan.projectAvailableRoles(
                                v4Capitals.pineLayout(), catalog.snapshot(), v4Capitals.nativeCatalog());
                DtcV4CapitalCatalogPlanIndex catalogPlan;
                V4CapitalSurfacePlanIndex surfacePlans;
                Map v5Placements = null;
                V5Sewers v5Sewers = null;
                List<V5Decor> v5Decor = List.of();
                // V5 replaces the catalog and surface plans. Roles it cannot plan keep their V4
                // plans, and each of those is logged below with its reason.
                if (v5Towns) {
                    long v5Started = System.nanoTime();
                    // The V4 surface plan goes in as a supplier, so it is built only if
                    // V5Capitals.build asks for it.
                    V5Capitals.Result v5 = townsHandoff.isPresent()
                            ? townsHandoff.orElseThrow().v5()
                            : V5Capitals.build(
                                    v4Capitals.pineLayout(), catalog.snapshot(), v4Capitals.nativeCatalog(),
                                    v4Fallback,
                                    () -> V4PineCitySurfacePlan.fromAvailableRoles(
                                            v4Capitals.pineLayout(), v4Capitals.candidates(), detailPlans), regionalPlan);
                    v5.v4Fallbacks().forEach((role, reason) ->
                            LOGGER.warn("DTC_V5_TOWN_KEPT_V4 role={} reason={}", role, reason));
                    catalogPlan = v5.catalog();
                    surfacePlans = v5.surfaces();
                    v5Placements = v5.placementsByCity();
                    v5.plans().forEach((role, plan) -> LOGGER.info(
                            "DTC_V5_TOWN_PLANNED profile=" + regionalPlan.terrainProfile().id()
                                    + " city_id={} origin={},{} size={}x{} streets={} lots={} fillers={} scenes={} sewer_edges={} sewer_rooms={}",
                            plan.cityId(), plan.originX(), plan.originZ(), plan.plan().width(), plan.plan().height(),
                            plan.plan().streets().size(), plan.plan().lots().size(),
                            plan.plan().fillers().size(), plan.plan().scenes().size(),
                            plan.plan().sewer().edges().size(), plan.plan().sewer().rooms().size()));
                    v5Sewers = townsHandoff.isPresent()
                            ? townsHandoff.orElseThrow().sewers()
                            : V5Sewers.of(v5.plans().values());
                    v5Decor = v5.plans().values().stream()
                            .map(plan -> new V5Decor(plan, regionalPlan.worldSeed())).toList();
                    v5Sewers.writers().forEach(sewer -> LOGGER.info(
                            "DTC_V5_SEWER_PLANNED city_id={} chunks={}",
                            sewer.cityId(), sewer.chunkCount()));
                    // Elapsed time is the nanoTime difference divided by one million; for example,
                    // 2_500_000_000 ns logs ms=2500.
                    LOGGER.info("DTC_V5_TOWNS_BOUND capitals={} buildings={} ms={}",
                            v5.plans().size(), catalogPlan.buildingsByPlacement().size(),
                            (System.nanoTime() - v5Started) / 1_000_000L);
                    // The water service is bound only on the V5 path; clearServerContracts clears
                    // it when the server stops.
                    WaterSupplyService.bind(level.m_7654_(), v5.plans().values(),
                            catalogPlan.buildingsByPlacement());
                } else {
                    catalogPlan = v4Fallback;
                    surfacePlans = V4PineCitySurfacePlan.fromAvailableRoles(
                            v4Capitals.pineLayout(), v4Capitals.candidates(), detailPlans);
                }
                // The decode check uses identity, so precomputed decodes are reused only when
                // catalogPlan is the very object the handoff produced.
                DtcV4PineMaterializer v4Materializer = DtcV4PineMaterializer.prepare(
                        catalogPlan, surfacePlans, level.m_9598_().m_255025_(Registries.f_256747_),
                                // Precomputed decodes apply only to the catalog they were made for.
                                townsHandoff.filter(towns -> towns.v5().catalog() == catalogPlan)
                                        .map(V4CapitalPrecompute.Towns::decoded).orElse(null));
                // Sewers, then the towns' open ground, write after the capital buildings of each chunk.
                V5Sewers sewers = v5Sewers;
                // Copied into locals because v5Sewers and v5Decor are reassigned above, and a
                // lambda may capture only effectively final variables.
                List<V5Decor> decor = v5Decor;
                DtcV4MaterializationSessions.CurrentChunkWriter v4SurfaceWriter =
                        context -> {
                            // Each |= evaluates its right side, so every writer runs for every
                            // chunk, even after an earlier one reported a change. The result says
                            // whether any writer changed the chunk.
                            boolean changed = v4Materializer.writeCurrentChunk(context);
                            if (sewers != null) changed |= sewers.writeCurrentChunk(context);
                            for (V5Decor town : decor) changed |= town.writeCurrentChunk(context);
                            // The regional source writes after the towns. The && below calls
                            // writeInfill only for chunks the source does not reach.
                            changed |= regionalSource.writeCurrentChunk(context);
                            // Chunks the regional source does not reach get the capital infill.
                            if (!regionalSource.reachesChunk(context.currentChunkPos())
                                    && v4Materializer.writeInfill(context)) {
                                changed = true;
                            }
                            return changed;
                        };
                // The session identity joins the materializer identity and the regional identity,
                // for example A:regional:B, so a change in either gives a different identity
                // string.
                DtcV4MaterializationSessions.INSTANCE.bind(
                        level, level.m_7726_().m_8481_(),
                        v4Materializer.bindingIdentity()
                                + ":regional:" + regionalSource.bindingIdentity(),
                        v4SurfaceWriter
                );
                SrvPort.refreshFeaturesPerStep(level.m_7726_().m_8481_());
                CitiesTraderSiteNavigation.bindV4(
                        level.m_7654_(), v4Capitals.pineLayout().fullLayout(), catalog.snapshot(),
                        catalogPlan.buildingsByPlacement());
                // v5Placements is non-null only after the V5 branch has run, so it selects the V5
                // trader integration; otherwise the V4 one is bound.
                if (v5Placements != null) {
                    SettlementsTraderIntegration.bindV5(
                            level.m_7654_(), v4Capitals.pineLayout().fullLayout(), catalog.snapshot(),
                            catalogPlan.buildingsByPlacement(), regionalSource, v5Placements);
                } else {
                    SettlementsTraderIntegration.bindV4(
                            level.m_7654_(), v4Capitals.pineLayout().fullLayout(), catalog.snapshot(),
                            catalogPlan.buildingsByPlacement(), regionalSource);
                }
                // Gateways publish only after the capital binding and its surface plans exist.
                DtcV4TerrainView v4View = findBoundV4Terrain(level)
                        .orElseThrow(() -> new IllegalStateException(
                                "Bound V4 level has no final public terrain view"));
                // A fresh world publishes its gateways; an existing world reopens its existing
                // publication. Both work against the final terrain view found above.
                V4CapitalGatewayPublication.Result
                        gatewayPublication = v4FreshWorldServer == level.m_7654_()
                        ? V4CapitalGatewayPublication.publish(
                                level.m_7654_(), catalog.pin(), regionalPlan,
                                v4Capitals.pineLayout(), surfacePlans, v4View)
                        : V4CapitalGatewayPublication.reopenExisting(
                                level.m_7654_(), catalog.pin(), regionalPlan,
                                v4Capitals.pineLayout(), surfacePlans, v4View);
                // An index root means the publication succeeded. A live READY epoch must then
                // exist for this server, or the load fails.
                if (gatewayPublication.indexRootSha256().isPresent()) {
                    regionalSource.bindGatewayEpoch(
                            level, GatewayPublicationRuntimeReady
                                    .INSTANCE.current(level.m_7654_())
                                    .orElseThrow(() -> new IllegalStateException(
                                            "Published V4 capital gateways have no live READY epoch")));
                    LOGGER.info(
                            "DTC_RUNTIME_V4_GATEWAYS_{} cities=5 index_root_sha256={} final_surface_readback=true external_structure_evidence=unknown road_materialization=false",
                            v4FreshWorldServer == level.m_7654_() ? "READY" : "REBOUND",
                            gatewayPublication.indexRootSha256().orElseThrow()
                    );
                } else {
                    // Without an index root the world keeps loading: each unconnected capital, and
                    // the missing set, are logged as warnings only.
                    gatewayPublication.unconnectedCities().forEach((capitalCityId, reason) ->
                            LOGGER.warn(
                                    "DTC_RUNTIME_V4_GATEWAY_UNCONNECTED city_id={} reason={}",
                                    capitalCityId, reason
                            )
                    );
                    LOGGER.warn(
                            "DTC_RUNTIME_V4_GATEWAYS_UNPUBLISHED reason=no_exact_complete_existing_or_derivable_five_city_set"
                    );
                }
                // One entry per anchor, for example
                // a@center=10,20;spawn=12,22;ground_y=70;footprint=0,0..31,31, with the footprint
                // taken from the anchor's protection zone.
                List<String> anchorLog = regionalPlan.anchors().stream().map(anchor -> {
                    MandatoryCapitalRegionsV4.Bounds fp = regionalPlan
                            .requireProtectionZone(anchor.stableId()).footprint().bounds();
                    return anchor.stableId()
                            + "@center=" + anchor.centerX() + "," + anchor.centerZ()
                            + ";spawn=" + anchor.spawnX() + "," + anchor.spawnZ()
                            + ";ground_y=" + anchor.groundY()
                            + ";footprint=" + fp.minX() + "," + fp.minZ()
                            + ".." + fp.maxX() + "," + fp.maxZ();
                }).toList();
                LOGGER.info(
                        "DTC_RUNTIME_V4_TERRAIN_BOUND world_seed={} dimension={} regional_root_sha256={} capitals={} "
                                + "hydrology_clearance={} relief_clearance={} open_break_clearance={} "
                                + "detail_plan_set={} materialized_roles={} planned_columns={} city_layout_revision={} "
                                + "capital_buildings={} catalog_root_sha256={} materialization_sha256={} mission_buildings={} "
                                + "surface_chunks={} snapshot={}",
                        regionalPlan.worldSeed(),
                        regionalPlan.dimensionId(),
                        regionalPlan.canonicalRootSha256(),
                        anchorLog,
                        regionalPlan.hydrologyClearanceBlocks(),
                        regionalPlan.reliefClearanceBlocks(),
                        regionalPlan.openBreakClearanceBlocks(),
                        v4.detailPlanSetKind(),
                        catalogPlan.roles(),
                        v4.generator().boundCityPlan().orElseThrow().plannedColumnCount(),
                        v4Capitals.planningResult().requireLayout().plannerRevision(),
                        v4Capitals.capitalLayoutsByRole().values().stream()
                                .mapToInt(capital -> capital.city().buildings().size()).sum(),
                        catalog.pin().rootSha256(),
                        v4Materializer.bindingIdentity(),
                        v4Materializer.missionPlacementIds(),
                        surfacePlans.indexedChunkCount(),
                        v4.snapshotPath()
                );
                // A V4 world without a field logs a fixed legacy text in place of a policy hash.
                LOGGER.info(
                        "DTC_RUNTIME_V4_ADDITIONAL_CITIES_BOUND world_seed={} status={} field_policy_sha256={} regional_source_sha256={} planning=lazy_bounded persistence=before_terrain global_world_scan=false chunk_loads=false",
                        regionalPlan.worldSeed(), physicalCities.status(),
                        physicalCities.field().map(field -> field.policySha256()).orElse("legacy-v4-no-field-no-retroactive-additional-cities"), regionalSource.bindingIdentity()
                );
            } else {
                // Mirrors the V4 check: a legacy start must not meet a generator that requires a
                // city plan.
                if (DtcV4CityTerrainLifecycle.requiresCityPlan(level.m_7726_().m_8481_())) {
                    throw new IllegalStateException("Legacy startup reached an unexpected plan-required V4 Overworld generator");
                }
                BiomeContractResult biomeContract = BIOME_CONTRACT.requireBound(level.m_7654_());
                // Worlds of other presets have no DTC biomes. For those the five
                // capitals, the additional cities, missions and city roads stay
                // inactive — a note for joining players, never a crash, nothing persisted.
                if (biomeContract.status() == BiomeContractStatus.READY) {
                    // A READY contract is downgraded when any contract biome is missing from the
                    // world. The server is remembered so login can warn, and planning below runs
                    // with the downgraded contract.
                    List<net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome>> absentFromWorld =
                            MinecraftCapitalTerrainSampler.missingContractBiomes(level.m_7654_());
                    if (!absentFromWorld.isEmpty()) {
                        biomeContract = BiomeContractResult.worldWithoutDtcBiomes(absentFromWorld);
                        worldsWithoutDtcBiomes.add(level.m_7654_());
                        LOGGER.warn(
                                "DTC_RUNTIME_WORLD_WITHOUT_DTC_BIOMES missing={}: this world uses a world preset without DTC worldgen; capitals, additional cities, missions and city roads stay inactive for this world (no crash, nothing persisted)",
                                absentFromWorld
                        );
                    }
                }
                WorldCatalogPinResolver.BoundCatalog catalog = WORLD_CATALOG.requireBound(level.m_7654_());
                // Only capital planning is timed, and the elapsed milliseconds go into the log
                // line.
                long started = System.nanoTime();
                CapitalPlanningResult capitalPlanning = CAPITALS.overworldLoaded(
                        level.m_7654_(), biomeContract, catalog
                );
                LOGGER.info("DTC five-capital planning {}: {} elapsed_ms={}",
                        capitalPlanning.status(), capitalPlanning.reason(),
                        (System.nanoTime() - started) / 1_000_000L);
                if (capitalPlanning.layout().isPresent()) {
                    CapitalLayout capitalLayout = capitalPlanning.requireLayout();
                    // Each anchor is logged as id@x,y,z of its block position.
                    List<String> anchors = capitalLayout.anchors().stream()
                            .map(anchor -> anchor.id() + "@"
                                    + anchor.position().m_123341_() + ","
                                    + anchor.position().m_123342_() + ","
                                    + anchor.position().m_123343_())
                            .toList();
                    LOGGER.info("DTC_RUNTIME_CAPITALS world_seed={} catalog_root_sha256={} anchors={}",
                            capitalLayout.worldSeed(), capitalLayout.catalogRootSha256(), anchors);
                }
                // The structure-policy root is captured only for a READY contract. Otherwise a
                // fixed text is passed on to settlement and field planning.
                String currentStructurePolicyRoot = biomeContract.status() == BiomeContractStatus.READY
                        ? LOST_CITIES.captureStructurePolicyRoot(level)
                        : "not-evaluated-for-an-inactive-biome-contract";
                PotentialStructureConflictProbe activationProbe = null;
                CapitalSettlementPlanningResult physicalCapitals;
                NaturalCityPlanningResult physicalCities;
                // Full activation needs a READY contract and a capital layout. Otherwise both
                // planners run without a native catalog or a probe.
                if (biomeContract.status() == BiomeContractStatus.READY && capitalPlanning.layout().isPresent()) {
                    Set<net.minecraft.resources.ResourceLocation> buildingIds = Set.copyOf(
                            catalog.snapshot().buildings().stream().map(BuildingDefinition::id).toList()
                    );
                    NativeAssetCatalog nativeCatalog = NativeAssetCatalog.load(
                            level.m_7654_().m_177941_()
                    ).bindToCatalog(catalog.pin().rootSha256(), buildingIds);
                    // Missing runtime mods fail the load here, before any probe is reserved.
                    NativeRuntimeModRequirements.requireInstalled(nativeCatalog);
                    // One server-owned structure probe, bound before any settlement planning.
                    activationProbe = LOST_CITIES.prepareStructureConflictProbe(level, currentStructurePolicyRoot);
                    // The new probe is closed before the exception is thrown, so a refused bind
                    // leaves no second reservation open.
                    if (activeStructureProbe != null) {
                        activationProbe.close();
                        throw new IllegalStateException("A structure probe is already bound");
                    }
                    // Bound before any settlement planning; from here on, cleanup of this server
                    // closes it.
                    activeStructureProbe = activationProbe;
                    physicalCapitals = CAPITAL_SETTLEMENTS.overworldLoaded(
                            level.m_7654_(), catalog, capitalPlanning, nativeCatalog,
                            activationProbe);
                    physicalCities = NATURAL_CITIES.overworldLoaded(
                            level.m_7654_(), biomeContract, catalog,
                            capitalPlanning, currentStructurePolicyRoot, nativeCatalog, activationProbe
                    );
                    // The surface runtime is bound only when both plans are READY. Its flag is
                    // true only for the retained native surface mode, and a decision source that
                    // is not a physical resolver is passed as null.
                    if (physicalCapitals.status() == CapitalSettlementPlanningStatus.READY
                            && physicalCities.status() == NaturalCityPlanningStatus.READY) {
                        CitySurfaceRuntime.INSTANCE.bind(
                                level.m_7654_(),
                                physicalCapitals.requireLayout(),
                                CityBuildingMetadataAdapter.candidates(catalog.snapshot(), nativeCatalog),
                                nativeCatalog,
                                NATURAL_CITIES.requireSurfaceMode(level.m_7654_())
                                        == SurfaceGenerationCompatibility.SurfaceMode.RETAINED_NATIVE_SURFACE,
                                physicalCities.requireDecisions() instanceof PhysicalNaturalCityDecisionResolver physicalResolver
                                        ? physicalResolver : null,
                                physicalCapitals.structureClearance());
                    }
                } else {
                    physicalCapitals = CAPITAL_SETTLEMENTS.overworldLoaded(
                            level.m_7654_(), catalog, capitalPlanning, currentStructurePolicyRoot
                    );
                    physicalCities = NATURAL_CITIES.overworldLoaded(
                            level.m_7654_(), biomeContract, catalog,
                            capitalPlanning, currentStructurePolicyRoot
                    );
                }
                LOGGER.info("DTC physical five-capital settlements {}: {}",
                        physicalCapitals.status(), physicalCapitals.reason());
                LOGGER.info("DTC natural-city field {}: {}",
                        physicalCities.status(), physicalCities.reason());
                // Only a READY field arms materialization; any other status is just logged.
                if (physicalCities.status() == NaturalCityPlanningStatus.READY) {
                    NaturalCityField naturalField = physicalCities.requireField();
                    LOGGER.info(
                            "DTC_RUNTIME_NATURAL_FIELD world_seed={} catalog_root_sha256={} capital_anchor_root_sha256={} biome_worldgen_root_sha256={} structure_policy_root_sha256={} policy_sha256={}",
                            naturalField.worldSeed(), naturalField.catalogRootSha256(),
                            naturalField.capitalAnchorRootSha256(), naturalField.biomeWorldgenRootSha256(),
                            naturalField.structurePolicyRootSha256(), naturalField.policySha256()
                    );
                    LOST_CITIES.requireRuntimeMixins();
                    NativeLostCitiesFailureState.INSTANCE.bind(level.m_7654_());
                    // Activation occurs only after catalog/state validation and the structure probe.
                    PotentialStructureConflictProbe structureProbe = Objects.requireNonNull(
                            activationProbe,
                            "Ready natural-city materialization has no prepared structure probe"
                    );
                    // Certified sources are used as they are; a physical resolver is wrapped
                    // together with the probe; any other source gets a non-materializing wrapper.
                    NaturalCityChunkDecisionSource rawSurfaceMembership = physicalCities.requireDecisions();
                    StructureClearanceCertifiedDecisionSource decisions =
                            rawSurfaceMembership instanceof StructureClearanceCertifiedDecisionSource certifiedMembership
                                    ? certifiedMembership
                                    : rawSurfaceMembership instanceof PhysicalNaturalCityDecisionResolver physicalResolver
                                            ? StructureClearanceCertifiedDecisionSource
                                                    .physical(physicalResolver, structureProbe)
                                            : StructureClearanceCertifiedDecisionSource
                                                    .nonMaterializing(rawSurfaceMembership, structureProbe);
                    // With READY capitals, capitalFirst wraps the decisions together with the
                    // capital layout and its structure clearance.
                    if (physicalCapitals.status() == CapitalSettlementPlanningStatus.READY) {
                        CapitalSettlementLayout capitalLayout = physicalCapitals.requireLayout();
                        decisions = StructureClearanceCertifiedDecisionSource.capitalFirst(
                                capitalLayout, physicalCapitals.requireStructureClearance(), decisions
                        );
                        LOGGER.info(
                                "DTC_RUNTIME_PHYSICAL_CAPITALS world_seed={} catalog_root_sha256={} city_policy_root_sha256={} native_asset_root_sha256={} capital_ids={} trader_site_ids={}",
                                capitalLayout.worldSeed(), capitalLayout.catalogRootSha256(),
                                capitalLayout.cityPolicyRootSha256(), capitalLayout.nativeAssetRootSha256(),
                                capitalLayout.capitals().stream().map(city -> city.id()).toList(),
                                capitalLayout.capitals().stream().map(city -> city.primaryTrader().id()).toList()
                        );
                    }
                    NaturalCityMaterializationSessions.INSTANCE.bind(
                            level.m_7654_(),
                            decisions,
                            naturalField.structurePolicyRootSha256(),
                            NativeStreetFoliageContract.fromBoundCatalog(catalog)
                    );
                    // The complete mask and catalog are published before Lost Cities sees the world.
                    LOST_CITIES.bindOverworld(level, naturalField.structurePolicyRootSha256());
                    // The terraced disposition is decided once per server; a value left over from
                    // earlier fails the load.
                    if (physicalCapitals.status() == CapitalSettlementPlanningStatus.READY) {
                        if (terracedStartDisposition != null) {
                            throw new IllegalStateException("Terraced production lifecycle was already decided");
                        }
                        terracedStartDisposition = LOST_CITIES.startTerracedProduction(
                                level.m_7654_(), physicalCapitals.requireLayout(), structureProbe
                        );
                        LOGGER.info("DTC terraced production start disposition={}", terracedStartDisposition);
                        if (terracedStartDisposition
                                == LostCitiesCompatibility.TerracedStartDisposition.FRESH_WORLD_FLAT_PRIMARY) {
                            // The binding exists because the surface runtime was bound above under
                            // the same two READY statuses; if it is absent, the load fails.
                            CitySurfaceRuntime.Binding surfaceBinding = CitySurfaceRuntime.INSTANCE.binding(
                                    level.m_7654_()
                            ).orElseThrow(() -> new IllegalStateException(
                                    "Flat primary has no finalized Cities surface binding"
                            ));
                            FlatCapitalGatewayPublication.Result flatPublication =
                                    FlatCapitalGatewayPublication.publish(
                                            level.m_7654_(), catalog.pin(), physicalCapitals.requireLayout(),
                                            surfaceBinding,
                                            physicalCapitals.requireStructureClearance(),
                                            new MinecraftCapitalTerrainSampler(level.m_7654_()),
                                            structureProbe
                                    );
                            if (flatPublication.indexRootSha256().isPresent()) {
                                LOGGER.info(
                                        "DTC_RUNTIME_FLAT_GATEWAYS_READY cities=5 index_root_sha256={} road_materialization=false",
                                        flatPublication.indexRootSha256().orElseThrow()
                                );
                            } else {
                                flatPublication.unconnectedCities().forEach((capitalCityId, reason) ->
                                        LOGGER.warn(
                                                "DTC_RUNTIME_FLAT_GATEWAY_UNCONNECTED city_id={} reason={}",
                                                capitalCityId, reason
                                        )
                                );
                                LOGGER.warn(
                                        "DTC_RUNTIME_FLAT_GATEWAYS_UNPUBLISHED reason=incomplete_five_city_gateway_set"
                                );
                            }
                        } else if (terracedStartDisposition
                                == LostCitiesCompatibility.TerracedStartDisposition.LEGACY_EXISTING_WORLD) {
                            // LEGACY_EXISTING_WORLD reopens existing gateways only if a surface
                            // binding exists. Other dispositions publish nothing here.
                            Optional<CitySurfaceRuntime.Binding> legacyBinding =
                                    CitySurfaceRuntime.INSTANCE.binding(level.m_7654_());
                            if (legacyBinding.isPresent()) {
                                try {
                                    FlatCapitalGatewayPublication.Result rebound =
                                            FlatCapitalGatewayPublication.reopenExisting(
                                                    level.m_7654_(), catalog.pin(), physicalCapitals.requireLayout(),
                                                    legacyBinding.orElseThrow(),
                                                    physicalCapitals.requireStructureClearance(),
                                                    new MinecraftCapitalTerrainSampler(level.m_7654_()),
                                                    structureProbe
                                            );
                                    if (rebound.indexRootSha256().isPresent()) {
                                        LOGGER.info(
                                                "DTC_RUNTIME_FLAT_GATEWAYS_REBOUND cities=5 index_root_sha256={} road_materialization=false",
                                                rebound.indexRootSha256().orElseThrow()
                                        );
                                    } else {
                                        LOGGER.info(
                                                "DTC_RUNTIME_FLAT_GATEWAYS_NOT_REBOUND reason=no_exact_complete_existing_index_or_live_proof"
                                        );
                                    }
                                } catch (RuntimeException publicationFailure) {
                                    // A broken existing publication revokes the runtime readiness
                                    // and is logged, but the world keeps loading.
                                    GatewayPublicationRuntimeReady.INSTANCE.revoke(level.m_7654_());
                                    LOGGER.warn(
                                            "DTC_RUNTIME_FLAT_GATEWAYS_NOT_REBOUND reason=invalid_existing_gateway_publication",
                                            publicationFailure
                                    );
                                }
                            }
                        }
                    }
                    // Set last, after sessions, mask and gateways, so the tag-reload check and the
                    // spawn rebind act only on a completely bound world. A field that is not READY
                    // never sets it.
                    naturalCityWorldgenBound = true;
                    if (physicalCapitals.status() == CapitalSettlementPlanningStatus.READY) {
                        CitiesTraderSiteNavigation.bind(
                                level.m_7654_(), physicalCapitals.requireLayout(), catalog.snapshot()
                        );
                    }
                    LOGGER.info("DTC natural-city mask bound in front of the native Lost Cities feature");
                }
            }
        } catch (Error | RuntimeException exception) {
            // Any failure on either path releases this server's bindings before the exception
            // leaves the event.
            clearServerState(level.m_7654_());
            throw exception;
        }
    }

    private void verifyNaturalCityWorldgenAfterTagReload(ServerDataLoad data) {
        MinecraftServer server = naturalCityServer;
        // Acts only on a bound server, and only for the data load of that server's current
        // resources, compared by reference.
        if (!naturalCityWorldgenBound || server == null
                || data.getServerResources() != server.getServerResources().f_206585_()) return;
        NaturalCityPlanningResult currentPlanning = NATURAL_CITIES.requireBound(server);
        // A field that is not READY has nothing to verify.
        if (currentPlanning.status() != NaturalCityPlanningStatus.READY) return;
        // Three checks follow in order: recapturing the root throws, the root differs from the one
        // the field stored, or the worldgen root drifts. Each failing check revokes gateway
        // readiness, records the failure, unbinds the sessions, stops the server and returns.
        String currentPolicyRoot;
        try {
            // V4 worlds compare against the root of the bound regional plan.
            currentPolicyRoot = V4_TERRAIN.isBound(server)
                    ? V4_TERRAIN.requireBound(server).regionalPlan().canonicalRootSha256()
                    : LOST_CITIES.captureStructurePolicyRoot(server.m_129783_());
        } catch (Error | RuntimeException exception) {
            GatewayPublicationRuntimeReady.INSTANCE.revoke(server);
            NativeLostCitiesFailureState.INSTANCE.fail(
                    server, "Potential-structure-start policy could not be recaptured after tag reload", exception
            );
            NaturalCityMaterializationSessions.INSTANCE.unbind(server);
            server.m_7570_(false);
            return;
        }
        // In V4 the field stored the regional root, so this comparison checks the bound regional
        // plan; in legacy it checks the recaptured structure policy.
        if (!currentPlanning.requireField().structurePolicyRootSha256().equals(currentPolicyRoot)) {
            GatewayPublicationRuntimeReady.INSTANCE.revoke(server);
            NativeLostCitiesFailureState.INSTANCE.fail(
                    server,
                    "Potential-structure-start policy root drift after tag reload: expected "
                            + currentPlanning.requireField().structurePolicyRootSha256()
                            + ", observed " + currentPolicyRoot,
                    null
            );
            NaturalCityMaterializationSessions.INSTANCE.unbind(server);
            server.m_7570_(false);
            return;
        }
        // Only INACTIVE_WORLDGEN_DRIFT stops the server; every other status leaves it running.
        NaturalCityPlanningResult after = NATURAL_CITIES.verifyWorldgenRoot(server);
        if (after.status() == NaturalCityPlanningStatus.INACTIVE_WORLDGEN_DRIFT) {
            // Drift fails closed: the server stops before further chunk generation.
            GatewayPublicationRuntimeReady.INSTANCE.revoke(server);
            NativeLostCitiesFailureState.INSTANCE.fail(
                    server,
                    "Biome/worldgen semantic root drift after tag reload: " + after.reason(),
                    null
            );
            NaturalCityMaterializationSessions.INSTANCE.unbind(server);
            LOGGER.error(
                    "DTC natural-city materialization detected biome/worldgen drift after a tag reload; "
                            + "the server is stopping fail-closed before further chunk generation: {}",
                    after.reason()
            );
            server.m_7570_(false);
        }
    }

    private void rebindLostCitiesAfterNewWorldMarker(LevelEvent.CreateSpawnPosition event) {
        // Same Overworld-only filter as bindCapitalPlan.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !CapitalAnchor.OVERWORLD.equals(level.m_46472_())) return;
        MinecraftServer server = level.m_7654_();
        // Bound V4 worlds spawn at the spawn point of the pine plan.
        if (V4_TERRAIN.isBound(server)) {
            // A V4 spawn is handled separately, and the legacy rebind checks below are skipped.
            bindV4NewWorldSpawn(event, level, server);
            return;
        }
        // A legacy world that never completed its binding keeps the default spawn.
        if (!naturalCityWorldgenBound) return;
        // Each inconsistency below is thrown as the exception returned by
        // NativeLostCitiesFailureState.fail, with a message naming the mismatch.
        if (naturalCityServer != server) {
            throw NativeLostCitiesFailureState.INSTANCE.fail(
                    server, "Lost Cities new-world profile rebind observed a different server than the armed session", null
            );
        }
        if (!NativeLostCitiesFailureState.INSTANCE.isArmed(server)) {
            throw NativeLostCitiesFailureState.INSTANCE.fail(
                    server, "Lost Cities new-world profile rebind observed an unarmed materialization session", null
            );
        }
        if (NaturalCityMaterializationSessions.INSTANCE.decisions(server).isEmpty()) {
            throw NativeLostCitiesFailureState.INSTANCE.fail(
                    server, "Lost Cities new-world profile rebind has no verified DTC decision session", null
            );
        }
        try {
            // Restores the binding with the root that the field stored.
            LOST_CITIES.bindOverworld(level, NATURAL_CITIES.requireBound(server).requireField().structurePolicyRootSha256());
            LOGGER.info("DTC restored the exact native Lost Cities binding after new-world initialization");
            // A fresh armed world must have READY capitals, since the spawn is placed in one of
            // them.
            CapitalSettlementPlanningResult physicalCapitals = CAPITAL_SETTLEMENTS.requireBound(server);
            if (physicalCapitals.status() != CapitalSettlementPlanningStatus.READY) {
                throw new IllegalStateException(
                        "An armed new DTC world has no persisted physical capital for its initial spawn: "
                                + physicalCapitals.status() + ": " + physicalCapitals.reason()
                );
            }
            int spawnRadius = level.m_46469_().m_46215_(GameRules.f_46147_);
            // A preparing world tries a terraced spawn first. A receipt ends the method there;
            // otherwise the disposition falls back to FRESH_WORLD_FLAT_FALLBACK and the flat
            // arrival below is used.
            if (terracedStartDisposition
                    == LostCitiesCompatibility.TerracedStartDisposition.FRESH_WORLD_PREPARING) {
                Optional<LostCitiesCompatibility.TerracedSpawnReceipt> terracedSpawn = LOST_CITIES.bindTerracedFreshSpawn(
                        server, event, spawnRadius
                );
                if (terracedSpawn.isPresent()) {
                    LostCitiesCompatibility.TerracedSpawnReceipt spawnReceipt = terracedSpawn.orElseThrow();
                    LOGGER.info(
                            "DTC_RUNTIME_TERRACED_CITY_SPAWN capital_id={} position={},{},{} yaw={} landing_plane={} public_exit_geometry_root_sha256={} landing_geometry_root_sha256={} respawn_radius={} startup_ms={}",
                            spawnReceipt.capitalId(),
                            spawnReceipt.spawnX(), spawnReceipt.spawnY(), spawnReceipt.spawnZ(),
                            spawnReceipt.spawnYaw(), spawnReceipt.landingPlane(),
                            spawnReceipt.publicExitGeometryRootSha256(),
                            spawnReceipt.landingGeometryRootSha256(),
                            spawnReceipt.respawnRadiusBlocks(),
                            spawnReceipt.startupNanos() / 1_000_000L
                    );
                    return;
                }
                terracedStartDisposition = LostCitiesCompatibility.TerracedStartDisposition.FRESH_WORLD_FLAT_FALLBACK;
            }
            // Only these three dispositions may reach the flat arrival; any other, such as null,
            // fails.
            if (terracedStartDisposition
                    != LostCitiesCompatibility.TerracedStartDisposition.LEGACY_EXISTING_WORLD
                    && terracedStartDisposition
                            != LostCitiesCompatibility.TerracedStartDisposition.FRESH_WORLD_FLAT_PRIMARY
                    && terracedStartDisposition
                            != LostCitiesCompatibility.TerracedStartDisposition.FRESH_WORLD_FLAT_FALLBACK) {
                throw new IllegalStateException("Fresh spawn reached an undecided terraced production lifecycle");
            }
            // The arrival is chosen from the persisted capital layout and the spawnRadius game
            // rule value read above.
            CapitalArrivalSelector.Arrival arrival = CapitalArrivalSelector.select(
                    physicalCapitals.requireLayout(), spawnRadius
            );
            // The whole landing envelope, the spawn plus its respawn radius, must lie inside the
            // world border, or the spawn fails.
            if (!CapitalArrivalSelector.isLandingEnvelopeWithin(
                    arrival.spawnSuggestion(), arrival.respawnRadiusBlocks(),
                    level.m_6857_()::m_61937_)) {
                throw new IllegalStateException(
                        "The complete planned capital arrival envelope crosses the world border");
            }
            // The spawn and yaw go to both the level and the event's settings. The event is then
            // canceled, so the default spawn placement does not replace them.
            level.m_8733_(arrival.spawnSuggestion(), arrival.yaw());
            event.getSettings().m_7250_(arrival.spawnSuggestion(), arrival.yaw());
            event.setCanceled(true);
            if (terracedStartDisposition
                    == LostCitiesCompatibility.TerracedStartDisposition.FRESH_WORLD_FLAT_PRIMARY) {
                LOGGER.info(
                        "DTC_RUNTIME_FLAT_PRIMARY_SPAWN capital_id={} position={},{},{} full_persisted_layout=true terraced_preparation=false terraced_materialization=false",
                        arrival.capitalId(),
                        arrival.spawnSuggestion().m_123341_(),
                        arrival.spawnSuggestion().m_123342_(),
                        arrival.spawnSuggestion().m_123343_()
                );
            }
            if (terracedStartDisposition
                    == LostCitiesCompatibility.TerracedStartDisposition.FRESH_WORLD_FLAT_FALLBACK) {
                LOGGER.warn(
                        "DTC_RUNTIME_FLAT_FALLBACK_SPAWN capital_id={} position={},{},{} full_persisted_layout=true terraced_materialization=false",
                        arrival.capitalId(),
                        arrival.spawnSuggestion().m_123341_(),
                        arrival.spawnSuggestion().m_123342_(),
                        arrival.spawnSuggestion().m_123343_()
                );
            }
            LOGGER.info(
                    "DTC_RUNTIME_CITY_SPAWN capital_id={} biome_role={} local_street={},{} "
                            + "position={},{},{} planned_edge_distance_blocks={} "
                            + "landing_edge_distance_blocks={}..{} street_candidates={}/{}",
                    arrival.capitalId(), arrival.biomeRole(),
                    arrival.localStreet().x(), arrival.localStreet().z(),
                    arrival.spawnSuggestion().m_123341_(),
                    arrival.spawnSuggestion().m_123342_(),
                    arrival.spawnSuggestion().m_123343_(),
                    arrival.plannedEdgeDistanceBlocks(),
                    arrival.minimumLandingEdgeDistanceBlocks(), arrival.maximumLandingEdgeDistanceBlocks(),
                    arrival.streetLandingCandidates(), arrival.landingCandidateCount()
            );
        } catch (Error | RuntimeException exception) {
            // Every failure, including the checks above, is rethrown as the exception returned by
            // fail.
            throw NativeLostCitiesFailureState.INSTANCE.fail(
                    server, "Lost Cities new-world profile rebind failed", exception
            );
        }
    }


    private void clearServerContracts(ServerStoppedEvent event) {
        // The trader safezone and water state are cleared first, then the shared teardown runs.
        DtcV4TraderSafezone.clearWorld();
        WaterSupplyService.clear(event.getServer());
        clearServerState(event.getServer());
    }

    /// Binds the V5 town flag of this world, requires that the world can continue with it,
    /// and returns whether V5 towns are enabled.
    private static boolean bindV5TownFlag(ServerLevel level) {
        MinecraftServer server = level.m_7654_();
        // Whether this is a fresh V4 world is passed to bind; requireContinuable below then
        // rejects a flag this world cannot continue with.
        V5TownWorldFlag flag = V5TownWorldFlag.bind(
                SrvPort.storage(server), Port211.dataPath(server),
                v4FreshWorldServer == server);
        LOGGER.info("DTC_V5_TOWN_WORLD enabled={} generation={}",
                flag.enabled(), flag.generation());
        flag.requireContinuable();
        return flag.enabled();
    }

    /// Binds the trader-safezone flag of this world; a world without a stored flag
    /// gets one, enabled only for a fresh V4 world.
    private static void bindTraderSafezoneFlag(ServerLevel level) {
        MinecraftServer server = level.m_7654_();
        DimensionDataStorage storage = SrvPort.storage(server);
        TraderSafezoneWorldFlag flag = TraderSafezoneWorldFlag.TYPE.getIfPresent(storage);
        // A stored flag wins: an existing world keeps its recorded value whatever its freshness,
        // and a flag is created and stored only when none exists.
        if (flag == null) {
            flag = TraderSafezoneWorldFlag.of(v4FreshWorldServer == server);
            SrvPort.set(storage, TraderSafezoneWorldFlag.TYPE, flag);
            flag.m_77762_();
        }
        // bindWorld takes no server, so this binding is process-wide; clearServerContracts clears
        // it.
        DtcV4TraderSafezone.bindWorld(flag.enabled());
        LOGGER.info(
                "DTC_TRADER_SAFEZONE_WORLD enabled={} version={}",
                flag.enabled(), 1);
    }

    /// Warms the physical city decisions beside each capital's footprint edges and
    /// around the spawn on two daemon threads; `-Ddtc.cities.spawnPrewarm=false`
    /// turns it off. A failure only costs the warm-up.
    private static void startSpawnPrewarm(
            PhysicalNaturalCityDecisionResolver resolver,
            int spawnX, int spawnZ, MandatoryCapitalRegionsV4 plan
    ) {
        // Any value other than true, ignoring case, turns the warm-up off, because
        // Boolean.parseBoolean returns false for it.
        if (!Boolean.parseBoolean(System.getProperty("dtc.cities.spawnPrewarm", "true"))) return;
        // A halo of 32 blocks is added on every side of each query box.
        int h = 32;
        // Per capital: the chunk just outside the middle of each footprint edge, grown by the halo.
        List<NaturalBounds> neighborhoods = new ArrayList<>();
        for (MandatoryCapitalRegionsV4.CapitalRegion capital
                : plan.anchors()) {
            MandatoryCapitalRegionsV4.Bounds fp =
                    plan.requireProtectionZone(capital.stableId()).footprint().bounds();
            // Integer division: fp.minX 100 and maxX 211 give centerX 155.
            int centerX = (fp.minX() + fp.maxX()) / 2;
            int centerZ = (fp.minZ() + fp.maxZ()) / 2;
            // Four points per anchor, each one chunk width (16 blocks) beyond the middle of the
            // right, lower, left or upper edge.
            for (int[] corner : new int[][] {{fp.maxX() + 16, centerZ},
                    {centerX, fp.maxZ() + 16}, {fp.minX() - 16, centerZ},
                    {centerX, fp.minZ() - 16}}) {
                // floorDiv snaps to the chunk grid for negative values too: -5 gives floorDiv -1
                // and cell -16, where -5 / 16 * 16 would give 0. Each box spans from cellMin-32 to
                // cellMin+48, which is 80 blocks.
                int cellMinX = Math.floorDiv(corner[0], 16) * 16;
                int cellMinZ = Math.floorDiv(corner[1], 16) * 16;
                neighborhoods.add(new NaturalBounds(
                        cellMinX - h, cellMinZ - h, cellMinX + 16 + h, cellMinZ + 16 + h));
            }
        }
        // r = 224 gives a box from spawnX-224 to spawnX+225.
        int r = 192 + h; // half-size of the spawn area, halo-grown
        NaturalBounds spawnNeighborhood = new NaturalBounds(
                spawnX - r, spawnZ - r, spawnX + r + 1, spawnZ + r + 1);
        // Two threads, so the edge warm-up and the spawn warm-up run side by side.
        prewarmThread("dtc-prewarm-capital-edges", resolver, neighborhoods);
        prewarmThread("dtc-prewarm-spawn", resolver, List.of(spawnNeighborhood));
    }

    private static void prewarmThread(String name, PhysicalNaturalCityDecisionResolver resolver,
            List<NaturalBounds> neighborhoods) {
        // Counts the cities found across all boxes, for the log.
        Thread thread = new Thread(() -> {
            long started = System.nanoTime();
            int cities = 0;
            try {
                for (NaturalBounds neighborhood : neighborhoods) {
                    cities += resolver.surfaceLayoutsIntersecting(neighborhood).size();
                }
                LOGGER.info("DTC_V4_PREWARM done thread={} queries={} cities={} ms={}",
                        name, neighborhoods.size(), cities, (System.nanoTime() - started) / 1_000_000L);
            } catch (CancellationException cancelled) {
                // A CancellationException ends the warm-up quietly. Other RuntimeExceptions are
                // logged as warnings, and Errors are not caught.
                LOGGER.info("DTC_V4_PREWARM ended thread={}: the world binding closed", name);
            } catch (RuntimeException prewarmFailure) {
                LOGGER.warn("DTC_V4_PREWARM failed thread={}; worldgen decides itself", name, prewarmFailure);
            }
        }, name);
        // Daemon, so the thread never keeps the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    /// Spawns a new V4 world one block above the planned ground at the pine plan's spawn point.
    private void bindV4NewWorldSpawn(
            LevelEvent.CreateSpawnPosition event, ServerLevel level,
            MinecraftServer server
    ) {
        DtcV4CityTerrainLifecycle.Bound bound = V4_TERRAIN.requireBound(server);
        CapitalTerrainPlanV4 plan = bound.pinePlan();
        int spawnX = plan.spawnX();
        int spawnZ = plan.spawnZ();
        // addExact throws ArithmeticException instead of wrapping if the target ground Y plus one
        // overflows an int.
        int spawnY = Math.addExact(plan.targetGroundYAt(spawnX, spawnZ), 1);
        BlockPos spawn = new BlockPos(spawnX, spawnY, spawnZ);
        // A yaw of -90 is passed to both the level and the event settings, and the event is
        // canceled as in the legacy spawn.
        level.m_8733_(spawn, -90.0f);
        event.getSettings().m_7250_(spawn, -90.0f);
        event.setCanceled(true);
        LOGGER.info(
                "DTC_RUNTIME_V4_PINE_SPAWN position={},{},{} regional_root_sha256={}",
                spawnX, spawnY, spawnZ, bound.regionalPlan().canonicalRootSha256()
        );
    }

    private void clearServerState(MinecraftServer server) {
        // Any teardown drops this server's capital precompute.
        worldsWithoutDtcBiomes.remove(server);
        // Both steps run before STARTUP is consulted, so they apply even when no start is open or
        // cleanup is already running.
        dropCapitalPrecompute(server);
        // Empty when no start is open or cleanup has already begun; for example, a
        // ServerStoppedEvent after a failed start returns here. Passing a different server throws.
        var path = STARTUP.beginCleanup(server);
        if (path.isEmpty()) {
            return;
        }
        boolean v4 = path.orElseThrow();
        try {
            // Legacy teardown: readiness is revoked first, then the statics owned by this server
            // are reset before the release steps run.
            if (!v4) {
                GatewayPublicationRuntimeReady.INSTANCE.revoke(server);
                PotentialStructureConflictProbe activationProbe = null;
                // Statics are reset only when this server owns them, so the probe is taken out of
                // activeStructureProbe before it is closed.
                if (naturalCityServer == server) {
                    naturalCityWorldgenBound = false;
                    naturalCityServer = null;
                    terracedStartDisposition = null;
                    activationProbe = activeStructureProbe;
                    activeStructureProbe = null;
                }
                // A final copy, so the lambda below can capture it.
                PotentialStructureConflictProbe ownedProbe = activationProbe;
                // Cleanup.run calls every release step even after one fails;
                // V4_TERRAIN.serverStopped is called on this path as well.
                Cleanup.run(
                        () -> V4_TERRAIN.serverStopped(server),
                        () -> LOST_CITIES.serverStoppedTerraced(server),
                        () -> NaturalCityMaterializationSessions.INSTANCE.unbind(server),
                        () -> NativeLostCitiesFailureState.INSTANCE.unbind(server),
                        () -> CitySurfaceRuntime.INSTANCE.clear(server),
                        () -> CitiesTraderSiteNavigation.clear(server),
                        // A failed probe close latches a flag that refuses every later Cities startup.
                        () -> Cleanup.closeOwnedProbe(ownedProbe,
                                () -> structureReservationCleanupFailed = true),
                        () -> NATURAL_CITIES.serverStopped(server),
                        () -> CAPITAL_SETTLEMENTS.serverStopped(server),
                        () -> CAPITALS.serverStopped(server),
                        () -> WORLD_CATALOG.serverStopped(server),
                        () -> BIOME_CONTRACT.serverStopped(server)
                );
                return;
            }
            // Captured before the field is nulled, so the close step below still reaches it.
            DtcV4AdditionalCityRegionalSource addendum = v4AdditionalCities;
            try {
                // Disarming routing comes first. If it fails, the flag latches, gateways and write
                // sessions are shut down, and the failure is rethrown with any quarantine failure
                // suppressed, skipping the remaining V4 steps.
                V4_TERRAIN.disarmPreparedRouting(server);
            } catch (Error | RuntimeException routingFailure) {
                v4RoutingCleanupFailed = true;
                // The gateway capability and the write sessions die before the failure propagates.
                try {
                    Cleanup.run(
                            () -> GatewayPublicationRuntimeReady.INSTANCE.revoke(server),
                            () -> DtcV4MaterializationSessions.INSTANCE.unbind(server));
                } catch (Error | RuntimeException quarantineFailure) {
                    routingFailure.addSuppressed(quarantineFailure);
                }
                throw routingFailure;
            }
            // Statics are reset only after routing has been disarmed.
            v4AdditionalCities = null;
            if (v4FreshWorldServer == server) v4FreshWorldServer = null;
            if (naturalCityServer == server) {
                naturalCityWorldgenBound = false;
                naturalCityServer = null;
            }
            Cleanup.run(
                    () -> V4GatewaySurfaceRuntime.INSTANCE.clear(server),
                    () -> GatewayPublicationRuntimeReady.INSTANCE.revoke(server),
                    () -> DtcV4MaterializationSessions.INSTANCE.unbind(server),
                    () -> { if (addendum != null) addendum.close(server); },
                    () -> CitiesTraderSiteNavigation.clear(server),
                    () -> NATURAL_CITIES.serverStopped(server),
                    () -> CAPITAL_SETTLEMENTS.serverStopped(server),
                    () -> V4_TERRAIN.serverStopped(server),
                    () -> WORLD_CATALOG.serverStopped(server)
            );
        } finally {
            // Runs even when a step throws, so STARTUP is released and only the latched flags can
            // refuse the next start.
            STARTUP.finishCleanup(server);
        }
    }

    /// Runs every cleanup action; the first failure is rethrown, later ones are suppressed into it.
    static final class Cleanup {
        /**
         * Private constructor; the class has static helpers only.
         */
        private Cleanup() {
        }

        /// Closes the owned structure probe, if any; on failure the quarantine
        /// hook runs before the failure propagates.
        static void closeOwnedProbe(
                final PotentialStructureConflictProbe probe, final Runnable quarantine) {
            // A null probe means nothing was owned, so there is nothing to close.
            if (probe == null) {
                return;
            }
            try {
                probe.close();
            } catch (final Error | RuntimeException closeFailure) {
                // The quarantine runs before the rethrow, so the latch is set even if the caller
                // stops on this failure.
                quarantine.run();
                throw closeFailure;
            }
        }

        /**
         * Each action runs even after earlier failures: with A succeeding, B throwing X and C
         * throwing Y, X is rethrown with Y suppressed. A null action fails through requireNonNull
         * and counts like any other failure. The identity check skips a throwable seen twice,
         * since Throwable.addSuppressed rejects self-suppression.
         */
        static void run(final Runnable... actions) {
            Throwable first = null;
            for (final Runnable action : actions) {
                try {
                    Objects.requireNonNull(action, "cleanup action").run();
                } catch (final Error | RuntimeException failure) {
                    if (first == null) {
                        first = failure;
                    } else if (first != failure) {
                        first.addSuppressed(failure);
                    }
                }
            }
            // Runnable cannot throw checked exceptions, so the first failure is always one of
            // these two kinds.
            if (first instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (first instanceof Error error) {
                throw error;
            }
        }
    }

    /// Tracks which server a Cities startup belongs to, which path it took, and its cleanup.
    static final class StartupOwnership<S> {
        /**
         * The server that owns the current start, or null when there is none.
         */
        private S server;
        /**
         * Path of the current start, true for V4; null when no start is open.
         */
        private Boolean v4;
        /**
         * True between beginCleanup and finishCleanup; modeFor and a second beginCleanup return
         * empty in that window.
         */
        private boolean cleanupInProgress;

        /**
         * Synchronized like every method here. It refuses a second open while a server is held,
         * and resets the cleanup flag.
         */
        synchronized void open(final S activeServer, final boolean v4Mode) {
            Objects.requireNonNull(activeServer, "server");
            if (server != null) {
                throw new IllegalStateException("A Cities server startup is already active");
            }
            server = activeServer;
            v4 = v4Mode;
            cleanupInProgress = false;
        }

        synchronized boolean active() {
            return server != null;
        }

        /**
         * Empty for any other server or during cleanup, so a late Overworld load cannot bind.
         */
        synchronized Optional<Boolean> modeFor(final S activeServer) {
            return server == activeServer && !cleanupInProgress
                    ? Optional.of(v4) : Optional.empty();
        }

        /**
         * Empty when nothing is open or cleanup is already running, so cleanup runs once per
         * start; a call for another server throws.
         */
        synchronized Optional<Boolean> beginCleanup(final S activeServer) {
            if (server == null || cleanupInProgress) {
                return Optional.empty();
            }
            if (server != activeServer) {
                throw new IllegalStateException("Cannot clean up another Cities server");
            }
            cleanupInProgress = true;
            return Optional.of(v4);
        }

        /**
         * A no-op when nothing is held. Otherwise only the server that began cleanup may finish
         * it, and finishing frees the slot for the next open.
         */
        synchronized void finishCleanup(final S activeServer) {
            if (server == null) {
                return;
            }
            if (server != activeServer || !cleanupInProgress) {
                throw new IllegalStateException("Cities cleanup ownership changed");
            }
            server = null;
            v4 = null;
            cleanupInProgress = false;
        }
    }
}
