/*
 * Holds the state for one server lifetime in which a plan-required V4 Overworld gets its
 * authoritative Cities terrain plan. serverAboutToStart loads the persisted plan snapshot, or on a
 * fresh world plans and publishes one. It checks the snapshot against the current seed, dimension
 * and biome macro layout, flattens it into a provider plan and pre-binds that plan to the
 * configured generator. Between preparation and level construction, callers can read road corridor
 * inputs and capital plans and can attach providers. bindIfV4 then accepts the constructed level
 * only if it keeps the same generator and plan objects. After that, terrain views and gateway
 * capabilities revalidate that exact binding on every call. Routing cells are sampled on a bounded
 * worker pool and cached as futures, and disarmPreparedRouting must run before serverStopped.
 */
package com.ixnovik.cities.city.terrain.v4;

import com.mojang.logging.LogUtils;

import de.calsator.world.port211.Port211;
import de.quavero.dtc.biomes.worldgen.DtcV4BiomeRoomPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4NaturalTerrain;
import de.quavero.dtc.biomes.worldgen.DtcV4PlannedTerrain;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.slf4j.Logger;

/**
 * Owns one fully prepared server lifetime during which the active world may use V4 Cities.
 */
public final class DtcV4CityTerrainLifecycle {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Clear height of a road tunnel above its base. */
    private static final int ROAD_TUNNEL_CLEAR_HEIGHT_BLOCKS = 6;
    /** Shell thickness around the tunnel cross-section. */
    private static final int ROAD_TUNNEL_SHELL_BLOCKS = 1;
    /**
     * Cap on cached routing-cell futures. When a cache miss finds the map this full, completed
     * entries are trimmed first; if it is still full, the poll reports pending instead of growing
     * the map.
     */
    private static final int MAX_PREPARED_ROUTING_CELLS = 4096;
    /**
     * Capacity of the worker queue. Once this many cells are queued behind busy workers, the
     * AbortPolicy rejects further work, and the poll drops its cache entry and reports pending so
     * that a later poll retries.
     */
    private static final int MAX_QUEUED_ROUTING_CELLS = 64;
    /**
     * Available processors minus two, clamped to the range 2..6. For example, 4 processors give
     * max(2, min(6, 2)) = 2 workers and 16 processors give 6. The same value is also the pool's
     * core and maximum size.
     */
    private static final int ROUTING_WORKERS =
            Math.max(2, Math.min(6, Runtime.getRuntime().availableProcessors() - 2));
    /**
     * Static, so worker thread names stay unique across every executor this process creates,
     * including executors recreated after a disarm.
     */
    private static final AtomicInteger ROUTING_WORKER_IDS = new AtomicInteger();

    /**
     * Non-null marks an active lifetime. Every public entry point compares its argument to this
     * field by reference. It is set in serverAboutToStart and cleared only in serverStopped.
     */
    private MinecraftServer server;
    /**
     * Assigned only after the generator has accepted the provider plan, so a non-null value means
     * the generator already holds it.
     */
    private Prepared prepared;
    /**
     * Set once by bindIfV4 for the constructed Overworld. A second, different level is rejected
     * while this is set.
     */
    private Bound bound;
    /**
     * Passing true as the third constructor argument makes the map access-ordered, so iteration
     * starts at the least recently used cell. Keys pack block X and Z as in coordinateKey. All
     * access happens under this object's monitor.
     */
    private final LinkedHashMap<Long, CompletableFuture<DtcV4TerrainView.PreparedRoutingCell>>
            preparedRoutingCells = new LinkedHashMap<>(128, 0.75F, true);
    /**
     * Created lazily on the first cache miss. disarmPreparedRouting detaches it and shuts it down.
     */
    private ThreadPoolExecutor routingPreparationExecutor;
    /**
     * Opened by bindIfV4 and closed by disarmPreparedRouting. Requests, polls and worker
     * publication all fail while it is false.
     */
    private boolean routingPreparationOpen;

    /** Returns whether the configured Overworld must preserve authoritative Cities layout. */
    public static boolean configuredOverworldRequiresCityPlan(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // Reads the generator from the registry's configured Overworld stem rather than from a
        // level, so it can be answered before any level exists.
        return requiresCityPlan(configuredOverworldStem(server).f_63976_());
    }

    /** Returns whether one chunk generator must preserve authoritative Cities layout. */
    public static boolean requiresCityPlan(ChunkGenerator generator) {
        Objects.requireNonNull(generator, "chunk generator");
        // Generators of any other type, and V4 generators that do not require a plan, both yield
        // false.
        return generator instanceof DtcV4ChunkGenerator v4Generator && v4Generator.requiresCityPlan();
    }

    /** Initializes the server-lifetime context before world construction can create chunks. */
    public synchronized void serverAboutToStart(MinecraftServer server) {
        // The fresh-world profile only affects the result when no snapshot exists yet and a new
        // plan has to be published.
        serverAboutToStart(server, CapitalTerrainProfileV4.FRESH_WORLD);
    }

    /**
     * Binds the exact authored capital-terrain profile used if a fresh world publishes a new plan.
     */
    public synchronized void serverAboutToStart(
            MinecraftServer server,
            CapitalTerrainProfileV4 profile) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(profile, "fresh-world terrain profile");
        // Starting for a world without a plan-required V4 Overworld is an error, not a no-op. The
        // cast of the generator further down relies on this check.
        if (!configuredOverworldRequiresCityPlan(server)) {
            throw new IllegalStateException(
                    "V4 lifecycle cannot start unless the configured Overworld requires a Cities plan");
        }
        // A second start without an intervening serverStopped is rejected, because that method is
        // the only place that clears server and bound.
        if (this.server != null || this.bound != null) {
            throw new IllegalStateException("V4 city-terrain lifecycle is already active");
        }

        this.server = server;
        // Only a world the server reports as fresh may create a new plan when no snapshot is
        // found. An initialized world without a snapshot fails below.
        boolean freshWorld = !server.m_129910_().m_5996_().m_6535_();
        DtcV4ChunkGenerator generator = (DtcV4ChunkGenerator)
                configuredOverworldStem(server).f_63976_();
        long worldSeed = server.m_129910_().m_246337_().m_245499_();
        String dimensionId = LevelStem.f_63971_.m_135782_().toString();
        // The biome room plan's canonical root hash is later compared with the snapshot's macro
        // layout root hash in requireCurrentWorld.
        DtcV4BiomeRoomPlan plan = generator.prepareCityPlanning(worldSeed);
        DtcV4MandatoryCapitalRoomSource source = new DtcV4MandatoryCapitalRoomSource(
                worldSeed,
                dimensionId,
                plan,
                generator::constructiveEnvironmentGroundY);
        AtomicDtcV4PlanSnapshotStore store = new AtomicDtcV4PlanSnapshotStore(server);
        // A one-element array lets the lambda below record that it created the snapshot. The flag
        // only feeds the log's source field.
        boolean[] freshWorldRecorded = {false};
        // A loaded snapshot always wins. The fallback runs only when the store has none, and an
        // initialized world then fails with a persistence error rather than being planned again.
        DtcV4PlanSnapshotCodec.Snapshot snapshot = store.load().orElseGet(() -> {
            if (!freshWorld) {
                throw new DtcV4PlanPersistenceException(
                        "Initialized V4 world is missing its authoritative plan snapshot: "
                                + store.path());
            }
            // Natural terrain is built from the generator's noise settings and a random state
            // seeded with the world seed, because no level exists yet at this point.
            DtcV4NaturalTerrain terrain = preLevelNaturalTerrain(server, generator, worldSeed);
            MandatoryCapitalRegionsV4 regionalPlan = new MandatoryCapitalRegionPlannerV4()
                    .planWithStableConstructiveHeights(
                            profile,
                            worldSeed,
                            dimensionId,
                            source,
                            terrain);
            // Detail plans for every biome role come from planDetails, so a fresh snapshot is
            // always of the all-capitals kind.
            DtcV4PlanSnapshotCodec.Snapshot createdSnapshot = DtcV4PlanSnapshotCodec.Snapshot
                    .allCapitals(
                            regionalPlan,
                            planDetails(regionalPlan, source));
            // The new snapshot is published before it is returned. It then passes through the same
            // validation and binding below as a loaded one.
            store.publishNew(createdSnapshot);
            freshWorldRecorded[0] = true;
            return createdSnapshot;
        });
        // Both loaded and new snapshots must match the current seed, the dimension id and the
        // biome macro layout root hash. Each detail plan must also be bound to its own role.
        requireCurrentWorld(snapshot, worldSeed, dimensionId, plan);
        CapitalTerrainProfileV4 terrainProfile = snapshot.regionalPlan().terrainProfile();
        LOGGER.info(
                "DTC_V4_TERRAIN_PROFILE"
                        + " profile={}"
                        + " core_diameter={}"
                        + " town_frame={}"
                        + " gateway_inner={}"
                        + " plan_radius={}"
                        + " source={}",
                terrainProfile.id(),
                terrainProfile.nominalCoreDiameterBlocks(),
                terrainProfile.townFrameBlocks(),
                terrainProfile.gatewayInnerStartBlocks(),
                terrainProfile.planRadiusBlocks(),
                freshWorldRecorded[0] ? "fresh_world" : "persisted_snapshot");
        // Flattens every role's influenced columns and every protection zone into the immutable
        // form the chunk generator consumes.
        DtcV4CityTerrainPlan providerPlan = toProviderPlan(snapshot);
        Prepared prepared = new Prepared(
                generator,
                providerPlan,
                snapshot.regionalPlan(),
                snapshot.pinePlan(),
                snapshot.detailPlanSetKind(),
                snapshot.detailPlansByRole(),
                store.path());
        // The reservation session is bound before the generator takes the plan. If bindCityPlan
        // throws, the session is cleared again and prepared stays null, so no half-prepared
        // lifetime is exposed.
        DtcV4FeatureReservationSession.bind(
                this.server,
                generator,
                snapshot.regionalPlan(),
                snapshot.pinePlan(),
                snapshot.detailPlanSetKind(),
                snapshot.detailPlansByRole());
        try {
            generator.bindCityPlan(providerPlan);
            this.prepared = prepared;
        } catch (RuntimeException | Error e) {
            DtcV4FeatureReservationSession.clear(this.server);
            throw e;
        }
    }

    /**
     * Plans each biome role's capital detail, in parallel where possible. Every role gets an
     * entry, because inRoleOrder returns one result per role in the same order as the values
     * array.
     */
    static EnumMap<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> planDetails(
            MandatoryCapitalRegionsV4 regionalPlan,
            DtcV4MandatoryCapitalRoomSource source) {
        MandatoryCapitalRegionsV4.BiomeRole[] roles =
                MandatoryCapitalRegionsV4.BiomeRole.values();
        // Uses one thread fewer than the available processors, at least 1 and at most the number
        // of roles. For example, 3 roles on 8 processors give min(3, max(1, 7)) = 3 threads.
        List<CapitalTerrainPlanV4> planned = inRoleOrder(
                roles,
                Math.min(roles.length, Math.max(1, Runtime.getRuntime().availableProcessors() - 1)),
                "dtc-v4-detail-planner-",
                role -> new PineCapitalPlannerV4().plan(
                        regionalPlan,
                        role,
                        source.constructivePlanningSurface()));
        EnumMap<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlans =
                new EnumMap<>(MandatoryCapitalRegionsV4.BiomeRole.class);
        for (int i = 0; i < roles.length; i++) {
            detailPlans.put(roles[i], planned.get(i));
        }
        return detailPlans;
    }

    /**
     * Applies the function to each item and returns the results in input order, whatever order the
     * tasks finish in. A null result fails with "role result". The function must tolerate
     * concurrent calls once more than one thread is used.
     */
    static <R, P> List<P> inRoleOrder(
            R[] items,
            int maxThreads,
            String threadNamePrefix,
            Function<R, P> function) {
        List<P> results = new ArrayList<>(items.length);
        // With one thread allowed, or one item or none, the work runs inline on the caller and no
        // pool is created.
        if (maxThreads <= 1 || items.length <= 1) {
            for (R item : items) {
                results.add(Objects.requireNonNull(function.apply(item), "role result"));
            }
            return results;
        }
        AtomicInteger threadIds = new AtomicInteger();
        // The pool never has more threads than items. Its threads are daemons, so a planner left
        // running cannot keep the JVM alive.
        ExecutorService pool = Executors.newFixedThreadPool(
                Math.min(maxThreads, items.length),
                task -> {
                    Thread thread = new Thread(
                            task,
                            threadNamePrefix + threadIds.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
        try {
            List<Future<P>> futures = new ArrayList<>(items.length);
            for (R item : items) {
                futures.add(pool.submit(() -> function.apply(item)));
            }
            // Waiting on the futures in submission order is what preserves input order. The first
            // failing item, in that order, ends the wait and its error propagates.
            for (Future<P> future : futures) {
                try {
                    results.add(Objects.requireNonNull(future.get(), "role result"));
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the failure is converted, so callers
                    // further up still see the interrupt.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(
                            "Interrupted while planning the V4 capital detail plans", e);
                } catch (ExecutionException e) {
                    // The cause is unwrapped, so callers receive the planner's own
                    // RuntimeException or Error rather than an ExecutionException.
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException runtimeCause) {
                        throw runtimeCause;
                    }
                    if (cause instanceof Error errorCause) {
                        throw errorCause;
                    }
                    throw new IllegalStateException("V4 capital detail planner failed", cause);
                }
            }
        } finally {
            // Runs on success and on failure alike. After a failure it interrupts and discards any
            // tasks that are still running or queued.
            pool.shutdownNow();
        }
        return results;
    }

    /**
     * Builds natural terrain without a level. The height accessor is made from two values in the
     * generator's noise settings, and the random state from those settings, a server registry
     * lookup and the world seed.
     */
    private static DtcV4NaturalTerrain preLevelNaturalTerrain(
            MinecraftServer server,
            DtcV4ChunkGenerator generator,
            long worldSeed) {
        NoiseGeneratorSettings settings =
                (NoiseGeneratorSettings) generator.m_224341_().m_203334_();
        return generator.naturalTerrain(
                LevelHeightAccessor.m_186487_(
                        settings.f_64439_().f_158688_(),
                        settings.f_64439_().f_64508_()),
                RandomState.m_255302_(
                        settings,
                        server.m_206579_().m_255025_(Registries.f_256865_),
                        worldSeed));
    }

    /**
     * Returns the road corridor planning inputs of the prepared plan, if one is prepared.
     */
    public synchronized Optional<RoadCorridorInputs> preparedRoadCorridorInputs(
            MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // Another server, or a lifetime that has not been prepared, yields empty rather than an
        // exception.
        if (this.server != server || this.prepared == null) {
            return Optional.empty();
        }
        Prepared preparedWorld = this.prepared;
        DtcV4ChunkGenerator generator = preparedWorld.generator();
        // Uses the seed stored in the prepared regional plan, so the inputs follow the
        // authoritative snapshot.
        long worldSeed = preparedWorld.regionalPlan().worldSeed();
        NoiseGeneratorSettings settings =
                (NoiseGeneratorSettings) generator.m_224341_().m_203334_();
        LevelHeightAccessor heightmapLevel = LevelHeightAccessor.m_186487_(
                settings.f_64439_().f_158688_(),
                settings.f_64439_().f_64508_());
        // A fresh random state is built on each call. Natural and mandatory planned terrain share
        // it and the height accessor, so both describe the same seeded world.
        RandomState roadRandomState = RandomState.m_255302_(
                settings,
                server.m_206579_().m_255025_(Registries.f_256865_),
                worldSeed);
        return Optional.of(new RoadCorridorInputs(
                generator,
                preparedWorld.providerPlan(),
                preparedWorld.regionalPlan(),
                generator.naturalTerrain(heightmapLevel, roadRandomState),
                generator.mandatoryPlannedTerrain(heightmapLevel, roadRandomState)));
    }

    /**
     * Prepared regional and detail plans, available before a level is bound.
     */
    public record PreparedCapitalPlans(
            MandatoryCapitalRegionsV4 regionalPlan,
            Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4>
                    detailPlansByRole) {
    }

    /**
     * Exposes the all-capital detail plans prepared for exact pre-world installation.
     */
    public synchronized Optional<PreparedCapitalPlans> preparedCapitalPlans(
            MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // Empty unless the prepared snapshot's kind is ALL_CAPITALS. Any other kind yields empty
        // even when a plan is prepared.
        if (this.server != server
                || this.prepared == null
                || this.prepared.detailPlanSetKind()
                != DtcV4PlanSnapshotCodec.DetailPlanSetKind.ALL_CAPITALS) {
            return Optional.empty();
        }
        // The map handed out is the unmodifiable copy Prepared built.
        return Optional.of(new PreparedCapitalPlans(
                this.prepared.regionalPlan(),
                this.prepared.detailPlansByRole()));
    }

    /**
     * Binds the road corridor provider to the prepared generator before a level is bound.
     */
    public synchronized void bindRoadCorridorProvider(
            MinecraftServer server,
            DtcV4RoadCorridorContract.Provider provider) {
        // Allowed only after preparation and before bindIfV4. Once a level is bound, the
        // generator's road corridor provider can no longer be changed through this lifecycle.
        if (this.server != Objects.requireNonNull(server, "server")
                || this.prepared == null
                || this.bound != null) {
            throw new IllegalStateException(
                    "Road corridor provider has no exact prepared V4 generator");
        }
        this.prepared.generator().bindRoadCorridorProvider(
                Objects.requireNonNull(provider, "road corridor provider"));
    }

    /**
     * Immutable planning inputs for road corridor preparation.
     */
    public record RoadCorridorInputs(
            DtcV4ChunkGenerator generator,
            DtcV4CityTerrainPlan providerPlan,
            MandatoryCapitalRegionsV4 regionalPlan,
            DtcV4NaturalTerrain naturalTerrain,
            DtcV4PlannedTerrain plannedTerrain) {
        /**
         * Rejects a null component at construction, so every RoadCorridorInputs is complete.
         */
        public RoadCorridorInputs {
            Objects.requireNonNull(generator, "generator");
            Objects.requireNonNull(providerPlan, "provider plan");
            Objects.requireNonNull(regionalPlan, "regional plan");
            Objects.requireNonNull(naturalTerrain, "natural terrain");
            Objects.requireNonNull(plannedTerrain, "planned terrain");
        }
    }

    /**
     * Binds one regional Cities plan provider to the prepared V4 generator.
     */
    public synchronized void bindRegionalCityPlanProvider(
            MinecraftServer server,
            DtcV4ChunkGenerator.RegionalCityPlanProvider provider) {
        // Has the same window as bindRoadCorridorProvider. bindIfV4 later refuses a generator that
        // has no regional provider, so this must be called before the level is constructed.
        if (this.server != Objects.requireNonNull(server, "server")
                || this.prepared == null
                || this.bound != null) {
            throw new IllegalStateException(
                    "Regional Cities provider has no exact prepared V4 generator");
        }
        this.prepared.generator().bindRegionalCityPlanProvider(
                Objects.requireNonNull(provider, "regional Cities provider"));
    }

    /** Returns the authoritative seed for the prepared world lifetime. */
    public synchronized long preparedWorldSeed(MinecraftServer server) {
        // Unlike the Optional-returning accessors, this throws when no plan is prepared for the
        // given server.
        if (this.server != Objects.requireNonNull(server, "server") || this.prepared == null) {
            throw new IllegalStateException("No V4 terrain plan is prepared for this server");
        }
        return prepared.regionalPlan().worldSeed();
    }

    /**
     * Binds the constructed V4 Overworld to the prepared plan, or returns false for other generators.
     */
    public synchronized boolean bindIfV4(ServerLevel level) {
        Objects.requireNonNull(level, "level");
        // Returns false for a level whose generator is not a plan-required V4 generator. If a
        // lifetime is active, that case instead means the prepared Overworld was replaced, and it
        // throws.
        if (!(level.m_7726_().m_8481_() instanceof DtcV4ChunkGenerator generator)
                || !generator.requiresCityPlan()) {
            if (server != null) {
                throw new IllegalStateException("Plan-required V4 Overworld was replaced before level load");
            }
            return false;
        }
        if (server == null || level.m_7654_() != server) {
            throw new IllegalStateException("V4 Overworld load does not belong to the active Cities server");
        }
        // Repeated calls with the same level and generator are idempotent and return true. A
        // different level or generator is rejected.
        if (bound != null) {
            if (bound.level() == level && bound.generator() == generator) {
                return true;
            }
            throw new IllegalStateException("A different V4 Overworld is already bound");
        }
        Prepared prepared = this.prepared;
        if (prepared == null) {
            throw new IllegalStateException("V4 Cities plan was not prepared before Overworld construction");
        }
        // Identity checks: the level must use the very generator instance that was prepared, and
        // that generator must still hold the same provider plan object, compared by reference.
        if (prepared.generator() != generator) {
            throw new IllegalStateException(
                    "Constructed V4 Overworld does not use the pre-bound generator instance");
        }
        if (generator.boundCityPlan().orElseThrow(() -> new IllegalStateException(
                "Pre-bound V4 generator lost its Cities plan")) != prepared.providerPlan()) {
            throw new IllegalStateException(
                    "Constructed V4 Overworld does not retain the authoritative Cities plan");
        }
        if (!generator.hasRegionalCityPlanProvider()) {
            throw new IllegalStateException(
                    "Constructed V4 Overworld has no early additional-city terrain provider");
        }
        // Bound carries over the prepared data and gains the level. Routing preparation opens only
        // after all checks have passed.
        bound = new Bound(
                level,
                generator,
                prepared.regionalPlan(),
                prepared.pinePlan(),
                prepared.detailPlanSetKind(),
                prepared.detailPlansByRole(),
                prepared.snapshotPath());
        routingPreparationOpen = true;
        return true;
    }

    /** Terrain view exposed only after its exact Overworld, generator, and plan are coherent. */
    public synchronized Optional<DtcV4TerrainView> viewIfBound(ServerLevel level) {
        // The view stores only the lifecycle, level and generator. Each of its calls revalidates
        // the binding, so a view kept past serverStopped throws instead of returning stale data.
        Bound bound = exactBound(level, null);
        if (bound == null) {
            return Optional.empty();
        }
        return Optional.of(new ExactBoundTerrainView(this, level, bound.generator()));
    }

    /** Returns a gateway Road write capability if the bound plan has the requested gateway. */
    public synchronized Optional<DtcV4GatewayRoadWriteCapability> gatewayRoadWriteCapabilityIfBound(
            ServerLevel level,
            String anchorStableId,
            MandatoryCapitalRegionsV4.Direction direction) {
        Bound bound = exactBound(level, null);
        // A missing binding, a null anchor id or a null direction all yield empty.
        if (bound == null || anchorStableId == null || direction == null) {
            return Optional.empty();
        }
        Optional<MandatoryCapitalRegionsV4.GatewayRequirement> gateway =
                findGateway(bound.regionalPlan(), anchorStableId, direction);
        if (gateway.isEmpty()) {
            return Optional.empty();
        }
        String rootSha = bound.regionalPlan().canonicalRootSha256();
        MandatoryCapitalRegionsV4.GatewayRequirement requirement = gateway.orElseThrow();
        // The capability receives a check that runs at use time. It re-finds the gateway and
        // requires the plan's root hash and the requirement to be unchanged.
        return Optional.of(DtcV4GatewayRoadWriteCapability.create(
                requirement,
                rootSha,
                () -> requireExactGatewayCapability(
                        level,
                        bound.generator(),
                        anchorStableId,
                        direction,
                        requirement,
                        rootSha)));
    }

    /** Returns the bound V4 plan data for this server. */
    public synchronized Bound requireBound(MinecraftServer server) {
        // Compares by reference. It throws when nothing is bound, including between preparation
        // and bindIfV4.
        if (this.server != server || bound == null) {
            throw new IllegalStateException("No V4 city-terrain plan is bound for this server");
        }
        return bound;
    }

    /** Reports whether the exact V4 mode has bound a level for this server. */
    public synchronized boolean isBound(MinecraftServer server) {
        return this.server == server && bound != null;
    }

    /** Closes the lifetime so a later server context must prepare an independent plan. */
    public synchronized void serverStopped(MinecraftServer server) {
        // A call with no active lifetime is a no-op. Otherwise routing must already be fully
        // disarmed, meaning flag closed, executor detached and cache empty, which is exactly what
        // disarmPreparedRouting leaves behind.
        if (this.server == null) {
            return;
        }
        if (this.server != server) {
            throw new IllegalStateException("Cannot stop another server's V4 lifecycle");
        }
        if (routingPreparationOpen || routingPreparationExecutor != null
                || !preparedRoutingCells.isEmpty()) {
            throw new IllegalStateException(
                    "V4 routing preparation must be disarmed before closing its city plan");
        }
        try {
            DtcV4FeatureReservationSession.clear(server);
        } finally {
            bound = null;
            prepared = null;
            this.server = null;
        }
    }

    /**
     * Returns null unless every identity still holds: the same level and server, the generator the
     * level actually uses (and the expected one when given), the plan's world seed and dimension
     * id, the prepared generator, and the provider plan the generator holds, compared by
     * reference.
     */
    private synchronized Bound exactBound(ServerLevel level, DtcV4ChunkGenerator generatorOrNull) {
        Bound bound = this.bound;
        Prepared prepared = this.prepared;
        if (level == null
                || server == null
                || bound == null
                || prepared == null
                || level != bound.level()
                || level.m_7654_() != server
                || level.m_7726_().m_8481_() != bound.generator()
                || (generatorOrNull != null && generatorOrNull != bound.generator())
                || level.m_7328_() != bound.regionalPlan().worldSeed()
                || !level.m_46472_().m_135782_().toString()
                        .equals(bound.regionalPlan().dimensionId())
                || prepared.generator() != bound.generator()
                || bound.generator().boundCityPlan().orElse(null) != prepared.providerPlan()) {
            return null;
        }
        return bound;
    }

    /**
     * The throwing form used by every view method. A null result from exactBound becomes an
     * IllegalStateException.
     */
    private synchronized Bound requireExactBound(
            ServerLevel level,
            DtcV4ChunkGenerator generator) {
        Bound bound = exactBound(level, generator);
        if (bound == null) {
            throw new IllegalStateException(
                    "V4 terrain view is no longer bound to its exact server level and generator");
        }
        return bound;
    }

    private synchronized DtcV4TerrainView.PreparedRoutingRequest requestPreparedRoutingCell(
            ServerLevel level,
            DtcV4ChunkGenerator generator,
            int blockX,
            int blockZ) {
        // Requests are accepted only on the thread the server reports as its own, as the message
        // states. The returned request does no work until it is polled.
        if (!level.m_7654_().m_18695_()) {
            throw new IllegalStateException("Routing-cell requests require the server thread");
        }
        Bound bound = requireExactBound(level, generator);
        if (!routingPreparationOpen) {
            throw new IllegalStateException("V4 routing-cell preparation is disarmed");
        }
        return new ExactBoundPreparedRoutingRequest(this, bound, blockX, blockZ);
    }

    /**
     * Joins a request to a cached or newly submitted future, then answers without blocking. Each
     * call revalidates that the lifetime is open and that the request's Bound is still the current
     * one.
     */
    private synchronized DtcV4TerrainView.PreparedRoutingCell pollPreparedRoutingCell(
            ExactBoundPreparedRoutingRequest request) {
        Bound bound = request.bound;
        if (!bound.level().m_7654_().m_18695_()) {
            throw new IllegalStateException("Routing-cell polling requires the server thread");
        }
        if (!routingPreparationOpen
                || requireExactBound(bound.level(), bound.generator()) != bound) {
            throw new IllegalStateException("V4 routing-cell request has a stale world binding");
        }
        CompletableFuture<DtcV4TerrainView.PreparedRoutingCell> future = request.future;
        if (future == null) {
            // X goes in the high 32 bits and Z in the low 32 bits. Z is masked so that a negative
            // value does not sign-extend over X; for example, x=1 and z=-1 give 0x1_FFFF_FFFF.
            long key = ((long) request.blockX << 32) ^ (request.blockZ & 0xFFFF_FFFFL);
            future = preparedRoutingCells.get(key);
            if (future == null) {
                // Trimming happens only on a cache miss, so hits never pay for the scan.
                trimCompletedRoutingCells();
                // The map can stay full when every entry is still running. Such a poll reports
                // pending without queuing work and without remembering a future.
                if (preparedRoutingCells.size() >= MAX_PREPARED_ROUTING_CELLS) {
                    return DtcV4TerrainView.PreparedRoutingCell.pending();
                }
                future = new CompletableFuture<>();
                // The planned terrain is obtained here on the server thread and handed to the
                // worker, so the worker never touches the level.
                DtcV4PlannedTerrain terrain = bound.generator().plannedTerrain(
                        LevelHeightAccessor.m_186487_(
                                bound.level().m_141937_(),
                                bound.level().m_141928_()),
                        bound.level().m_7726_().m_214994_());
                // The entry is inserted before submission. On rejection, the two-argument remove
                // deletes it only if it still maps to this future.
                preparedRoutingCells.put(key, future);
                CompletableFuture<DtcV4TerrainView.PreparedRoutingCell> executingFuture = future;
                try {
                    routingPreparationExecutor().execute(() -> prepareRoutingCell(
                            bound,
                            terrain,
                            request.blockX,
                            request.blockZ,
                            executingFuture));
                } catch (RejectedExecutionException e) {
                    preparedRoutingCells.remove(key, executingFuture);
                    return DtcV4TerrainView.PreparedRoutingCell.pending();
                } catch (RuntimeException | Error e) {
                    executingFuture.completeExceptionally(e);
                    throw e;
                }
            }
            // The request keeps its future, so later polls skip the map lookup and still resolve
            // even after trimming drops the map entry.
            request.future = future;
        }
        try {
            // getNow never blocks. A null result means the worker is still running and maps to
            // pending, while an exceptional future surfaces as a CompletionException.
            DtcV4TerrainView.PreparedRoutingCell cached = future.getNow(null);
            return cached == null ? DtcV4TerrainView.PreparedRoutingCell.pending() : cached;
        } catch (CompletionException e) {
            // The cause is unwrapped, so the poller sees the worker's original exception or Error.
            if (e.getCause() instanceof RuntimeException runtimeCause) {
                throw runtimeCause;
            }
            if (e.getCause() instanceof Error errorCause) {
                throw errorCause;
            }
            throw e;
        }
    }

    /**
     * Called only from within the synchronized poll. Idle threads time out after 30 seconds
     * because core threads may expire, and overflow is rejected by AbortPolicy rather than run on
     * the caller.
     */
    private ThreadPoolExecutor routingPreparationExecutor() {
        if (routingPreparationExecutor == null) {
            routingPreparationExecutor = new ThreadPoolExecutor(
                    ROUTING_WORKERS,
                    ROUTING_WORKERS,
                    30,
                    TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(MAX_QUEUED_ROUTING_CELLS),
                    task -> {
                        Thread thread = new Thread(
                                task,
                                "dtc-v4-routing-prepare-"
                                        + ROUTING_WORKER_IDS.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    },
                    new ThreadPoolExecutor.AbortPolicy());
            routingPreparationExecutor.allowCoreThreadTimeOut(true);
        }
        return routingPreparationExecutor;
    }

    /**
     * Runs on a worker thread. Ground Y is one below the ocean-floor free Y; for example, a free Y
     * of 64 gives ground 63. The same conversion is used by peekPreparedRoutingCell.
     */
    private void prepareRoutingCell(
            Bound bound,
            DtcV4PlannedTerrain terrain,
            int blockX,
            int blockZ,
            CompletableFuture<DtcV4TerrainView.PreparedRoutingCell> future) {
        try {
            long started = System.nanoTime();
            DtcV4PlannedTerrain.PreparedSurface surface =
                    terrain.sampleSurfaceWithReservation(blockX, blockZ);
            recordRoutingCellTiming(System.nanoTime() - started);
            DtcV4TerrainView.PreparedRoutingCell prepared =
                    DtcV4TerrainView.PreparedRoutingCell.ready(
                    new DtcV4TerrainView.PlannedSurface(
                            surface.surface().oceanFloorFreeY() - 1,
                            classifyPlannedSurface(surface.surface())),
                            surface.cityReserved());
            // Publish only while this exact lifetime is still open.
            synchronized (this) {
                // Checking under the monitor means the check cannot interleave with disarm. If
                // disarm has already failed this future, the complete call below has no effect on
                // it.
                if (server != bound.level().m_7654_()
                        || this.bound != bound
                        || !routingPreparationOpen) {
                    throw new IllegalStateException(
                            "V4 routing-cell preparation completed after world disarm");
                }
            }
            future.complete(prepared);
        } catch (Throwable e) {
            future.completeExceptionally(e);
        }
    }

    /**
     * Static timing counters shared by every lifecycle and worker in the process.
     */
    private static final AtomicLong ROUTING_CELLS_PREPARED = new AtomicLong();
    private static final AtomicLong ROUTING_CELL_NANOS = new AtomicLong();
    private static final AtomicLong ROUTING_CELL_MAX_NANOS = new AtomicLong();

    /**
     * Logs on the first cell and then on every thousandth. The mean is the total divided by the
     * count, then by 1000 to get microseconds; for example, 1000 cells totalling 2.5e9 ns log
     * mean_us=2500. The maximum is reported in milliseconds.
     */
    private static void recordRoutingCellTiming(long elapsed) {
        long count = ROUTING_CELLS_PREPARED.incrementAndGet();
        long total = ROUTING_CELL_NANOS.addAndGet(elapsed);
        ROUTING_CELL_MAX_NANOS.accumulateAndGet(elapsed, Math::max);
        if (count == 1L || count % 1000L == 0L) {
            LOGGER.info(
                    "DTC_V4_ROUTING_CELL_PROFILE prepared={} mean_us={} max_ms={} workers={}",
                    count,
                    total / count / 1_000L,
                    ROUTING_CELL_MAX_NANOS.get() / 1_000_000L,
                    ROUTING_WORKERS);
        }
    }

    /**
     * Walks the map from the least recently used entry and removes only completed futures,
     * stopping once the map is below the cap. Running futures are never evicted, so the map may
     * stay full.
     */
    private void trimCompletedRoutingCells() {
        Iterator<Map.Entry<Long, CompletableFuture<DtcV4TerrainView.PreparedRoutingCell>>>
                entries = preparedRoutingCells.entrySet().iterator();
        while (preparedRoutingCells.size() >= MAX_PREPARED_ROUTING_CELLS && entries.hasNext()) {
            if (entries.next().getValue().isDone()) {
                entries.remove();
            }
        }
    }

    /**
     * Closes queued work and waits for any bounded active route scan before content disposal.
     */
    public void disarmPreparedRouting(MinecraftServer server) {
        ThreadPoolExecutor executor;
        synchronized (this) {
            if (this.server == null) {
                return;
            }
            if (this.server != Objects.requireNonNull(server, "server")) {
                throw new IllegalStateException(
                        "Cannot disarm another server's V4 routing work");
            }
            routingPreparationOpen = false;
            executor = routingPreparationExecutor;
            routingPreparationExecutor = null;
            preparedRoutingCells.values().forEach(future -> future.completeExceptionally(
                    new IllegalStateException("V4 routing-cell world binding closed")));
            preparedRoutingCells.clear();
        }
        if (executor != null) {
            executor.shutdownNow();
            try {
                // Waits up to 5 seconds. If the workers have not stopped by then, it throws, and
                // serverStopped keeps being refused only if routing state was left behind.
                if (!executor.awaitTermination(5L, TimeUnit.SECONDS)) {
                    throw new IllegalStateException(
                            "V4 routing preparation did not stop before world cleanup");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(
                        "Interrupted while disarming V4 routing preparation",
                        e);
            }
        }
    }

    /**
     * A request fixes the Bound that was current when it was made, so polling it after a rebind or
     * disarm fails as stale. Its future field is set by the first poll that finds or submits work.
     */
    private static final class ExactBoundPreparedRoutingRequest
            implements DtcV4TerrainView.PreparedRoutingRequest {
        private final DtcV4CityTerrainLifecycle lifecycle;
        private final Bound bound;
        private final int blockX;
        private final int blockZ;
        private CompletableFuture<DtcV4TerrainView.PreparedRoutingCell> future;

        private ExactBoundPreparedRoutingRequest(
                DtcV4CityTerrainLifecycle lifecycle,
                Bound bound,
                int blockX,
                int blockZ) {
            this.lifecycle = lifecycle;
            this.bound = bound;
            this.blockX = blockX;
            this.blockZ = blockZ;
        }

        @Override
        public DtcV4TerrainView.PreparedRoutingCell poll() {
            return lifecycle.pollPreparedRoutingCell(this);
        }

        @Override
        public DtcV4TerrainView.PreparedRoutingCell awaitUpTo(long timeoutNanos) {
            // Polls once. It blocks only when the result is pending, a future is known and the
            // timeout is positive; a poll that reported pending because the cache was full or the
            // queue rejected the work has no future and returns at once.
            DtcV4TerrainView.PreparedRoutingCell polled = lifecycle.pollPreparedRoutingCell(this);
            if (polled.status() != DtcV4TerrainView.PreparedRoutingStatus.PENDING
                    || timeoutNanos <= 0L
                    || future == null) {
                return polled;
            }
            try {
                // The blocking wait happens outside the lifecycle's monitor, because the poll
                // releases the monitor when it returns. Other callers are therefore not held up.
                future.get(timeoutNanos, TimeUnit.NANOSECONDS);
            } catch (TimeoutException e) {
                // A timeout or an interrupt returns the earlier pending result. An interrupt also
                // restores the thread's flag.
                return polled;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return polled;
            } catch (ExecutionException e) {
                // The poll below rethrows the failure's cause.
            }
            return lifecycle.pollPreparedRoutingCell(this);
        }
    }

    /**
     * Subtracts one from the OCEAN_FLOOR_WG base height, which gives the ground block directly
     * below it. The value is sampled synchronously on the caller's thread.
     */
    private synchronized int plannedGroundY(
            ServerLevel level,
            DtcV4ChunkGenerator generator,
            int blockX,
            int blockZ) {
        return requireExactBound(level, generator).generator().plannedTerrain(
                level,
                level.m_7726_().m_214994_())
                .baseHeight(blockX, blockZ, Heightmap.Types.OCEAN_FLOOR_WG) - 1;
    }

    /**
     * Does not compute anything. It converts a surface only if the planned terrain already has one
     * prepared for this column, and reports pending otherwise.
     */
    private synchronized DtcV4TerrainView.PreparedRoutingCell peekPreparedRoutingCell(
            ServerLevel level,
            DtcV4ChunkGenerator generator,
            int blockX,
            int blockZ) {
        return requireExactBound(level, generator).generator().plannedTerrain(
                level,
                level.m_7726_().m_214994_())
                .peekPreparedSurface(blockX, blockZ)
                .map(surface -> DtcV4TerrainView.PreparedRoutingCell.ready(
                        new DtcV4TerrainView.PlannedSurface(
                                surface.surface().oceanFloorFreeY() - 1,
                                classifyPlannedSurface(surface.surface())),
                        surface.cityReserved()))
                .orElseGet(DtcV4TerrainView.PreparedRoutingCell::pending);
    }

    /**
     * Samples the surface synchronously and converts it with the same ground-Y and surface-kind
     * rules as the routing cells.
     */
    private synchronized DtcV4TerrainView.PlannedSurface plannedSurface(
            ServerLevel level,
            DtcV4ChunkGenerator generator,
            int blockX,
            int blockZ) {
        DtcV4PlannedTerrain.SurfaceSample sample =
                requireExactBound(level, generator).generator().plannedTerrain(
                level,
                level.m_7726_().m_214994_())
                .sampleSurface(blockX, blockZ);
        int groundY = sample.oceanFloorFreeY() - 1;
        return new DtcV4TerrainView.PlannedSurface(
                groundY,
                classifyPlannedSurface(sample));
    }

    private synchronized Optional<DtcV4TerrainView.PlannedEngineeringColumn>
            plannedEngineeringColumn(
            ServerLevel level,
            DtcV4ChunkGenerator generator,
            int blockX,
            int blockZ,
            int baseY) {
        Bound bound = requireExactBound(level, generator);
        // A base Y outside the level's range, including the topmost slot, yields empty rather than
        // a partial column.
        if (baseY < level.m_141937_() || baseY >= level.m_151558_() - 1) {
            return Optional.empty();
        }
        DtcV4PlannedTerrain.ColumnSample sample = bound.generator().plannedTerrain(
                level,
                level.m_7726_().m_214994_())
                .sampleColumn(blockX, blockZ);
        NoiseColumn column = sample.column();
        int floorY = sample.oceanFloorFreeY() - 1;
        // The surface top is never below the floor, even when the world-surface free Y would put
        // it lower.
        int surfaceTopY = Math.max(floorY, sample.worldSurfaceFreeY() - 1);
        DtcV4TerrainView.SurfaceKind surfaceKind = classifyPlannedSurface(
                column,
                floorY,
                sample.worldSurfaceFreeY());
        BlockState floorState = column.m_183556_(floorY);
        // The floor supports a road only if it is not air, holds no fluid and passes the same
        // full-cube test that plannedVerticalColumn uses.
        boolean supported = !floorState.m_60795_()
                && floorState.m_60819_().m_76178_()
                && floorState.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
        // Open only when the base sits above a supported floor and every block in between is air
        // or one of the two water fluids. A base at or below the floor is never open.
        boolean aboveClear = supported && baseY > floorY;
        for (int y = floorY + 1; aboveClear && y < baseY; y++) {
            BlockState state = column.m_183556_(y);
            FluidState fluid = state.m_60819_();
            aboveClear = state.m_60795_()
                    || (!fluid.m_76178_()
                    && (fluid.m_76152_().m_6212_(Fluids.f_76193_)
                    || fluid.m_76152_().m_6212_(Fluids.f_76192_)));
        }
        // The tunnel envelope runs from one shell block below the base to the 6-block clear height
        // plus one shell block above it; for example, base 40 spans 39..47. The exact arithmetic
        // throws on int overflow.
        int tunnelMinY = Math.subtractExact(
                baseY,
                ROAD_TUNNEL_SHELL_BLOCKS);
        int tunnelMaxY = Math.addExact(
                Math.addExact(
                        baseY,
                        ROAD_TUNNEL_CLEAR_HEIGHT_BLOCKS),
                ROAD_TUNNEL_SHELL_BLOCKS);
        // The envelope counts as covered only when it lies entirely within the level's height
        // range. Otherwise no fluid scan runs and both fluid flags stay false.
        boolean covered = tunnelMinY >= level.m_141937_()
                && tunnelMaxY < level.m_151558_() - 1;
        boolean water = false;
        boolean lava = false;
        if (covered) {
            // Scans from the envelope bottom up to whichever is higher, the envelope top or the
            // surface top; for example, envelope 39..47 with surface top 70 scans 39..70. An
            // unrecognised fluid sets both flags.
            for (int y = tunnelMinY; y <= Math.max(tunnelMaxY, surfaceTopY); y++) {
                switch (classifyPlannedFluid(column.m_183556_(y).m_60819_())) {
                    case WATER -> water = true;
                    case LAVA -> lava = true;
                    case OTHER -> {
                        water = true;
                        lava = true;
                    }
                    default -> {
                    }
                }
            }
        }
        // Erosion is the number of blocks from the envelope top up to the floor. A floor at 60
        // over a top at 47 gives 13, and a floor at or below the top gives 0.
        int erosion = Math.max(0, Math.subtractExact(floorY, tunnelMaxY));
        return Optional.of(new DtcV4TerrainView.PlannedEngineeringColumn(
                baseY,
                floorY,
                surfaceTopY,
                surfaceKind,
                supported,
                aboveClear,
                erosion,
                covered,
                water,
                lava));
    }

    private synchronized Optional<DtcV4TerrainView.PlannedVerticalColumn> plannedVerticalColumn(
            ServerLevel level,
            DtcV4ChunkGenerator generator,
            int blockX,
            int blockZ,
            int minY,
            int maxYExclusive) {
        Bound bound = requireExactBound(level, generator);
        // The height is computed as a long so that extreme bounds cannot overflow. Only 1 to 256
        // cells, lying within the level's range, are produced; anything else yields empty.
        long height = (long) maxYExclusive - minY;
        if (height < 1L || height > 256L
                || minY < level.m_141937_()
                || maxYExclusive > level.m_151558_() - 1) {
            return Optional.empty();
        }
        NoiseColumn column = bound.generator().plannedTerrain(
                level,
                level.m_7726_().m_214994_())
                .sampleColumn(blockX, blockZ)
                .column();
        ArrayList<DtcV4TerrainView.PlannedVerticalCell> cells =
                new ArrayList<>(Math.toIntExact(height));
        for (int y = minY; y < maxYExclusive; y++) {
            BlockState state = column.m_183556_(y);
            FluidState fluid = state.m_60819_();
            boolean liquidBlock = state.m_60734_().m_49967_();
            boolean fullCube = state.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
            boolean collisionAir = state.m_60812_(
                    EmptyBlockGetter.INSTANCE,
                    BlockPos.f_121853_).m_83281_();
            DtcV4TerrainView.PlannedFluid plannedFluid = classifyPlannedFluid(fluid);
            // Precedence: a liquid block is DYNAMIC, then a block with empty collision is NONE,
            // then a full cube is FULL_CUBE, and anything else is PARTIAL.
            DtcV4TerrainView.PlannedCollision collision = liquidBlock
                    ? DtcV4TerrainView.PlannedCollision.DYNAMIC
                    : collisionAir
                    ? DtcV4TerrainView.PlannedCollision.NONE
                    : fullCube
                    ? DtcV4TerrainView.PlannedCollision.FULL_CUBE
                    : DtcV4TerrainView.PlannedCollision.PARTIAL;
            boolean upperSupport = fullCube
                    && state.m_60659_(
                    EmptyBlockGetter.INSTANCE,
                    BlockPos.f_121853_,
                    Direction.UP,
                    SupportType.FULL);
            // Precedence: falling blocks first; then UNSUITABLE for the state flag that is also
            // stored as the cell's last field, liquid blocks, a block tag, lava or other fluid;
            // then AIR for air or a specific collisionless water block; then BEARING for a full
            // top face with no fluid; everything else is SOLID.
            DtcV4TerrainView.PlannedSubstrate substrate;
            if (state.m_60734_() instanceof FallingBlock) {
                substrate = DtcV4TerrainView.PlannedSubstrate.FALLING;
            } else if (state.m_155947_()
                    || liquidBlock
                    || state.m_204336_(BlockTags.f_13035_)
                    || plannedFluid == DtcV4TerrainView.PlannedFluid.LAVA
                    || plannedFluid == DtcV4TerrainView.PlannedFluid.OTHER) {
                substrate = DtcV4TerrainView.PlannedSubstrate.UNSUITABLE;
            } else if (state.m_60795_()
                    || (plannedFluid == DtcV4TerrainView.PlannedFluid.WATER
                    && collisionAir
                    && state.m_60734_() == Blocks.f_49990_)) {
                substrate = DtcV4TerrainView.PlannedSubstrate.AIR;
            } else if (upperSupport && plannedFluid == DtcV4TerrainView.PlannedFluid.NONE) {
                substrate = DtcV4TerrainView.PlannedSubstrate.BEARING;
            } else {
                substrate = DtcV4TerrainView.PlannedSubstrate.SOLID;
            }
            cells.add(new DtcV4TerrainView.PlannedVerticalCell(
                    y,
                    canonicalBlockState(state),
                    canonicalFluidState(fluid),
                    substrate,
                    plannedFluid,
                    collision,
                    state.m_155947_()));
        }
        return Optional.of(new DtcV4TerrainView.PlannedVerticalColumn(
                minY,
                maxYExclusive,
                cells));
    }

    /**
     * Gives a fluid state a stable text form from its registry id. An unregistered fluid throws.
     */
    private static String canonicalFluidState(FluidState state) {
        ResourceLocation fluid = BuiltInRegistries.f_257020_.m_7981_(state.m_76152_());
        if (fluid == null) {
            throw new IllegalStateException("Planned fluid is not registered");
        }
        return canonicalState(fluid.toString(), state);
    }

    /**
     * Gives a block state a stable text form from its registry id. An unregistered block throws.
     */
    private static String canonicalBlockState(BlockState state) {
        ResourceLocation block = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (block == null) {
            throw new IllegalStateException("Planned block is not registered");
        }
        return canonicalState(block.toString(), state);
    }

    /**
     * Produces "id[name=value,...]" with properties sorted by name, so the text does not depend on
     * property iteration order. A state with no properties is just the id, with no brackets.
     */
    private static String canonicalState(String id, StateHolder<?, ?> state) {
        StringBuilder builder = new StringBuilder(id);
        List<Property.Value<?>> values = Port211.values(state).stream()
                .sorted(Comparator.comparing(value -> value.f_61712_().m_61708_()))
                .toList();
        for (int i = 0; i < values.size(); i++) {
            Property.Value<?> value = values.get(i);
            builder.append(i == 0 ? '[' : ',')
                    .append(value.f_61712_().m_61708_())
                    .append('=')
                    .append(Port211.valueName(value));
        }
        if (!values.isEmpty()) {
            builder.append(']');
        }
        return builder.toString();
    }

    /**
     * Maps the sample's own surface fluid. A dry surface counts as passable only when the sample
     * reports full dry support.
     */
    static DtcV4TerrainView.SurfaceKind classifyPlannedSurface(
            DtcV4PlannedTerrain.SurfaceSample surface) {
        return switch (surface.surfaceFluid()) {
            case NONE -> surface.dryFullSupport()
                    ? DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                    : DtcV4TerrainView.SurfaceKind.UNSUPPORTED_SURFACE;
            case WATER -> DtcV4TerrainView.SurfaceKind.SURFACE_WATER;
            case LAVA -> DtcV4TerrainView.SurfaceKind.SURFACE_LAVA;
            case OTHER -> DtcV4TerrainView.SurfaceKind.OTHER_FLUID;
        };
    }

    /**
     * Scans from just above the floor up to, but not including, the world-surface Y. Any
     * unrecognised fluid, or water and lava together, gives OTHER_FLUID. Only a fluid-free span
     * falls through to the floor test.
     */
    static DtcV4TerrainView.SurfaceKind classifyPlannedSurface(
            NoiseColumn column,
            int floorY,
            int worldSurfaceY) {
        Objects.requireNonNull(column, "planned noise column");
        boolean water = false;
        boolean lava = false;
        boolean other = false;
        for (int y = floorY + 1; y < worldSurfaceY; y++) {
            FluidState fluid = column.m_183556_(y).m_60819_();
            if (fluid.m_76178_()) {
                continue;
            }
            if (fluid.m_76152_().m_6212_(Fluids.f_76193_)
                    || fluid.m_76152_().m_6212_(Fluids.f_76192_)) {
                water = true;
            } else if (fluid.m_76152_().m_6212_(Fluids.f_76195_)
                    || fluid.m_76152_().m_6212_(Fluids.f_76194_)) {
                lava = true;
            } else {
                other = true;
            }
        }
        if (other || (water && lava)) {
            return DtcV4TerrainView.SurfaceKind.OTHER_FLUID;
        }
        if (water) {
            return DtcV4TerrainView.SurfaceKind.SURFACE_WATER;
        }
        if (lava) {
            return DtcV4TerrainView.SurfaceKind.SURFACE_LAVA;
        }
        BlockState state = column.m_183556_(floorY);
        return !state.m_60795_()
                && state.m_60819_().m_76178_()
                && state.m_60838_(
                EmptyBlockGetter.INSTANCE,
                BlockPos.f_121853_)
                ? DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                : DtcV4TerrainView.SurfaceKind.UNSUPPORTED_SURFACE;
    }

    /**
     * Each kind matches either of its two fluids. Anything non-empty that is neither water nor
     * lava is OTHER.
     */
    static DtcV4TerrainView.PlannedFluid classifyPlannedFluid(FluidState fluid) {
        Objects.requireNonNull(fluid, "planned fluid state");
        if (fluid.m_76178_()) {
            return DtcV4TerrainView.PlannedFluid.NONE;
        }
        if (fluid.m_76152_().m_6212_(Fluids.f_76193_)
                || fluid.m_76152_().m_6212_(Fluids.f_76192_)) {
            return DtcV4TerrainView.PlannedFluid.WATER;
        }
        if (fluid.m_76152_().m_6212_(Fluids.f_76195_)
                || fluid.m_76152_().m_6212_(Fluids.f_76194_)) {
            return DtcV4TerrainView.PlannedFluid.LAVA;
        }
        return DtcV4TerrainView.PlannedFluid.OTHER;
    }

    /**
     * Runs each time a gateway capability is used. It fails if the binding changed or if the
     * gateway found now differs from the one captured, or the root hash no longer matches.
     */
    private synchronized void requireExactGatewayCapability(
            ServerLevel level,
            DtcV4ChunkGenerator generator,
            String anchorStableId,
            MandatoryCapitalRegionsV4.Direction direction,
            MandatoryCapitalRegionsV4.GatewayRequirement requirement,
            String rootSha) {
        Bound bound = requireExactBound(level, generator);
        Optional<MandatoryCapitalRegionsV4.GatewayRequirement> current =
                findGateway(bound.regionalPlan(), anchorStableId, direction);
        if (!rootSha.equals(bound.regionalPlan().canonicalRootSha256())
                || current.isEmpty()
                || !requirement.equals(current.orElseThrow())) {
            throw new IllegalStateException(
                    "V4 gateway Road capability is no longer bound to its exact plan");
        }
    }

    /**
     * Takes the first gateway in the requested direction among anchors with that stable id. Later
     * matches are ignored.
     */
    private static Optional<MandatoryCapitalRegionsV4.GatewayRequirement> findGateway(
            MandatoryCapitalRegionsV4 plan,
            String anchorStableId,
            MandatoryCapitalRegionsV4.Direction direction) {
        return plan.anchors().stream()
                .filter(anchor -> anchor.stableId().equals(anchorStableId))
                .flatMap(anchor -> anchor.gateways().stream())
                .filter(gateway -> gateway.direction() == direction)
                .findFirst();
    }

    private static LevelStem configuredOverworldStem(MinecraftServer server) {
        return Objects.requireNonNull(server, "server").m_206579_()
                .m_175515_(Registries.f_256862_)
                .m_123013_(LevelStem.f_63971_);
    }

    private static void requireCurrentWorld(
            DtcV4PlanSnapshotCodec.Snapshot snapshot,
            long worldSeed,
            String dimensionId,
            DtcV4BiomeRoomPlan plan) {
        MandatoryCapitalRegionsV4 regionalPlan = snapshot.regionalPlan();
        // All three must match. A snapshot written for another seed, dimension or macro layout is
        // a persistence error rather than something to reinterpret.
        if (regionalPlan.worldSeed() != worldSeed
                || !regionalPlan.dimensionId().equals(dimensionId)
                || !regionalPlan.macroLayoutRootSha256().equals(plan.canonicalRootSha256())) {
            throw new DtcV4PlanPersistenceException(
                    "Persisted V4 plan does not match this seed, dimension, or Biomes macro layout");
        }
        snapshot.detailPlansByRole().forEach((role, detailPlan) ->
                detailPlan.requireBoundTo(regionalPlan, role));
    }

    static DtcV4CityTerrainPlan toProviderPlan(DtcV4PlanSnapshotCodec.Snapshot snapshot) {
        // Capital columns only, with no additional-city plan.
        return toProviderPlan(snapshot, Optional.empty());
    }

    static DtcV4CityTerrainPlan toProviderPlan(
            DtcV4PlanSnapshotCodec.Snapshot snapshot,
            Optional<DtcV4AdditionalCityTerrainPlan> additionalCityTerrainPlan) {
        Objects.requireNonNull(snapshot, "V4 capital snapshot");
        Optional<DtcV4AdditionalCityTerrainPlan> additional = Objects.requireNonNull(
                additionalCityTerrainPlan,
                "V4 additional-city terrain plan");
        // Fast path: with no additional plan and pairwise-disjoint detail bounds, columns are
        // appended in role order with no duplicate check. Otherwise a map keyed by X/Z merges
        // them, and the list is sorted below.
        List<DtcV4CityTerrainPlan.PlannedColumn> ordered =
                additional.isEmpty()
                        && disjointDetailBounds(snapshot.detailPlansByRole())
                        ? new ArrayList<>()
                        : null;
        Map<Long, DtcV4CityTerrainPlan.PlannedColumn> byXZ =
                ordered == null ? new HashMap<>() : null;
        for (MandatoryCapitalRegionsV4.BiomeRole role :
                MandatoryCapitalRegionsV4.BiomeRole.values()) {
            CapitalTerrainPlanV4 detailPlan = snapshot.detailPlansByRole().get(role);
            if (detailPlan == null) {
                continue;
            }
            detailPlan.forEachInfluencedColumn((x, z, y) -> {
                long key = coordinateKey(x, z);
                DtcV4CityTerrainPlan.PlannedColumn column =
                        new DtcV4CityTerrainPlan.PlannedColumn(x, z, y);
                if (ordered != null) {
                    ordered.add(column);
                    return;
                }
                DtcV4CityTerrainPlan.PlannedColumn existing =
                        byXZ.putIfAbsent(key, column);
                // A duplicate column is allowed only if both plans agree on its target ground Y.
                // Any disagreement fails the whole conversion.
                if (existing != null && existing.targetGroundY() != y) {
                    throw new CapitalTerrainPlanFormatException(
                            "Overlapping V4 capital details disagree at "
                                    + x
                                    + ","
                                    + z
                                    + ": "
                                    + existing.targetGroundY()
                                    + " != "
                                    + y);
                }
            });
        }
        // Whenever an additional plan is present, the fast path is off, so byXZ exists here. Its
        // columns must agree with capital columns at shared positions.
        additional.ifPresent(plan -> {
            if (plan.worldSeed() != snapshot.regionalPlan().worldSeed()) {
                throw new CapitalTerrainPlanFormatException(
                        "V4 additional-city terrain plan belongs to another world seed");
            }
            for (DtcV4AdditionalCityTerrainPlan.PlannedColumn column
                    : plan.plannedColumns()) {
                long key = coordinateKey(column.blockX(), column.blockZ());
                DtcV4CityTerrainPlan.PlannedColumn providerColumn =
                        new DtcV4CityTerrainPlan.PlannedColumn(
                                column.blockX(),
                                column.blockZ(),
                                column.targetGroundY());
                DtcV4CityTerrainPlan.PlannedColumn existing =
                        byXZ.putIfAbsent(key, providerColumn);
                if (existing != null
                        && existing.targetGroundY() != column.targetGroundY()) {
                    throw new CapitalTerrainPlanFormatException(
                            "V4 capital/additional-city terrain profiles disagree at "
                                    + column.blockX() + "," + column.blockZ()
                                    + ": " + existing.targetGroundY()
                                    + " != " + column.targetGroundY());
                }
            }
        });
        List<DtcV4CityTerrainPlan.PlannedColumn> columns =
                ordered != null ? ordered : new ArrayList<>(byXZ.values());
        // Merged columns are sorted by Z and then X, so the result does not depend on hash order.
        if (ordered == null) {
            columns.sort(Comparator.comparingInt(DtcV4CityTerrainPlan.PlannedColumn::blockZ)
                    .thenComparingInt(DtcV4CityTerrainPlan.PlannedColumn::blockX));
        }
        MandatoryCapitalRegionsV4 regionalPlan = snapshot.regionalPlan();
        regionalPlan.terrainEnvironmentClearanceBlocks();
        // Each protection-zone row span becomes a one-row reserved rectangle from minX to maxX at
        // its Z. Additional-city reservations are appended after them.
        List<DtcV4CityTerrainPlan.ReservedArea> reservations = new ArrayList<>();
        for (MandatoryCapitalRegionsV4.ProtectionZone zone
                : regionalPlan.protectionZones()) {
            for (MandatoryCapitalRegionsV4.RowSpan span
                    : zone.footprint().rowSpans()) {
                reservations.add(new DtcV4CityTerrainPlan.ReservedArea(
                        span.minX(), span.z(), span.maxX(), span.z()));
            }
        }
        additional.ifPresent(plan -> plan.terrainReservations().forEach(span ->
                reservations.add(new DtcV4CityTerrainPlan.ReservedArea(
                        span.minX(), span.z(), span.maxX(), span.z()))));
        return DtcV4CityTerrainPlan.of(
                regionalPlan.worldSeed(),
                columns,
                reservations,
                regionalPlan.environmentContractRevision(),
                regionalPlan.environmentProfile(),
                regionalPlan.environmentSeamBlendBlocks(),
                regionalPlan.hydrologyClearanceBlocks(),
                regionalPlan.reliefClearanceBlocks(),
                regionalPlan.openBreakClearanceBlocks());
    }

    /**
     * Tests every pair of bounds for overlap. Bounds are inclusive, so plans that only share an
     * edge count as overlapping; for example, X 0..10 and 10..20 with overlapping Z ranges return
     * false.
     */
    private static boolean disjointDetailBounds(
            Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4>
                    detailPlans) {
        List<CapitalTerrainPlanV4.Bounds> bounds = detailPlans.values().stream()
                .map(CapitalTerrainPlanV4::bounds)
                .toList();
        for (int i = 0; i < bounds.size(); i++) {
            CapitalTerrainPlanV4.Bounds first = bounds.get(i);
            for (int j = i + 1; j < bounds.size(); j++) {
                CapitalTerrainPlanV4.Bounds second = bounds.get(j);
                if (first.minX() <= second.maxX() && second.minX() <= first.maxX()
                        && first.minZ() <= second.maxZ()
                        && second.minZ() <= first.maxZ()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Converts an exact authored regional terrain profile to the chunk provider's immutable form.
     */
    static DtcV4CityTerrainPlan toRegionalProviderPlan(
            DtcV4AdditionalCityTerrainPlan plan) {
        Objects.requireNonNull(plan, "V4 additional-city terrain plan");
        List<DtcV4CityTerrainPlan.PlannedColumn> columns = plan.plannedColumns().stream()
                .map(column -> new DtcV4CityTerrainPlan.PlannedColumn(
                        column.blockX(),
                        column.blockZ(),
                        column.targetGroundY()))
                .toList();
        List<DtcV4CityTerrainPlan.ReservedArea> terrainReservations =
                plan.terrainReservations().stream()
                        .map(span -> new DtcV4CityTerrainPlan.ReservedArea(
                                span.minX(),
                                span.z(),
                                span.maxX(),
                                span.z()))
                        .toList();
        List<DtcV4CityTerrainPlan.ReservedArea> structureReservations =
                plan.structureReservations().stream()
                        .map(span -> new DtcV4CityTerrainPlan.ReservedArea(
                                span.minX(),
                                span.z(),
                                span.maxX(),
                                span.z()))
                        .toList();
        return DtcV4CityTerrainPlan.ofExactAuthoredProfile(
                plan.worldSeed(),
                columns,
                terrainReservations,
                structureReservations);
    }

    private static long coordinateKey(int x, int z) {
        // Uses the same packing as the routing-cell key: X high, Z low and masked.
        return ((long) x << 32) ^ (z & 0xFFFF_FFFFL);
    }

    /**
     * Copies the map into an EnumMap, which iterates in role declaration order, and wraps it as
     * unmodifiable. Later changes to the caller's map therefore do not reach Prepared or Bound.
     */
    private static Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4>
            immutableRolePlans(
            Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4>
                    detailPlans) {
        EnumMap<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> copy =
                new EnumMap<>(MandatoryCapitalRegionsV4.BiomeRole.class);
        copy.putAll(Objects.requireNonNull(detailPlans, "detail plans by role"));
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Prepared plan data before a level exists. Its constructor rejects nulls, binds each detail
     * plan to its role and requires the Pine plan to be the same object as the map's PINE_FOREST
     * entry.
     */
    private record Prepared(
            DtcV4ChunkGenerator generator,
            DtcV4CityTerrainPlan providerPlan,
            MandatoryCapitalRegionsV4 regionalPlan,
            CapitalTerrainPlanV4 pinePlan,
            DtcV4PlanSnapshotCodec.DetailPlanSetKind detailPlanSetKind,
            Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4>
                    detailPlansByRole,
            Path snapshotPath) {
        private Prepared(
                DtcV4ChunkGenerator generator,
                DtcV4CityTerrainPlan providerPlan,
                MandatoryCapitalRegionsV4 regionalPlan,
                CapitalTerrainPlanV4 pinePlan,
                DtcV4PlanSnapshotCodec.DetailPlanSetKind detailPlanSetKind,
                Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4>
                        detailPlansByRole,
                Path snapshotPath) {
            this.generator = Objects.requireNonNull(generator, "generator");
            this.providerPlan = Objects.requireNonNull(providerPlan, "provider plan");
            this.regionalPlan = Objects.requireNonNull(regionalPlan, "regional plan");
            this.pinePlan = Objects.requireNonNull(pinePlan, "Pine plan");
            this.detailPlanSetKind = Objects.requireNonNull(
                    detailPlanSetKind,
                    "detail-plan set kind");
            this.detailPlansByRole = immutableRolePlans(detailPlansByRole);
            this.snapshotPath = Objects.requireNonNull(snapshotPath, "snapshot path");
            this.detailPlansByRole.forEach((role, plan) ->
                    plan.requireBoundTo(regionalPlan, role));
            // Reference equality: the separate Pine field must be the very object held in the map,
            // not merely an equal one.
            if (this.detailPlansByRole.get(
                    MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST) != pinePlan) {
                throw new IllegalArgumentException(
                        "Prepared Pine compatibility plan differs from the role-indexed map");
            }
        }

        /** Returns the prepared capital terrain detail for one biome role. */
        public CapitalTerrainPlanV4 capitalPlan(
                MandatoryCapitalRegionsV4.BiomeRole role) {
            // A role missing from the map throws, so callers never receive null.
            CapitalTerrainPlanV4 plan = detailPlansByRole.get(
                    Objects.requireNonNull(role, "biome role"));
            if (plan == null) {
                throw new IllegalStateException(
                        "Prepared " + detailPlanSetKind + " snapshot has no plan for " + role);
            }
            return plan;
        }
    }

    /**
     * Holds no plan data of its own. Every method goes back through the lifecycle, which
     * revalidates the exact binding under its monitor.
     */
    private static final class ExactBoundTerrainView implements DtcV4TerrainView {
        private final DtcV4CityTerrainLifecycle lifecycle;
        private final ServerLevel level;
        private final DtcV4ChunkGenerator generator;

        private ExactBoundTerrainView(
                DtcV4CityTerrainLifecycle lifecycle,
                ServerLevel level,
                DtcV4ChunkGenerator generator) {
            this.lifecycle = Objects.requireNonNull(lifecycle, "lifecycle");
            this.level = Objects.requireNonNull(level, "level");
            this.generator = Objects.requireNonNull(generator, "generator");
        }

        @Override
        public MandatoryCapitalRegionsV4 regionalPlan() {
            return lifecycle.requireExactBound(level, generator).regionalPlan();
        }

        @Override
        public CapitalTerrainPlanV4 pinePlan() {
            return lifecycle.requireExactBound(level, generator).pinePlan();
        }

        @Override
        public Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4>
                detailPlansByRole() {
            return lifecycle.requireExactBound(level, generator).detailPlansByRole();
        }

        @Override
        public DtcV4PlanSnapshotCodec.DetailPlanSetKind detailPlanSetKind() {
            return lifecycle.requireExactBound(level, generator).detailPlanSetKind();
        }

        @Override
        public int plannedGroundY(int blockX, int blockZ) {
            return lifecycle.plannedGroundY(level, generator, blockX, blockZ);
        }

        @Override
        public DtcV4TerrainView.PlannedSurface plannedSurface(int blockX, int blockZ) {
            return lifecycle.plannedSurface(level, generator, blockX, blockZ);
        }

        @Override
        public DtcV4TerrainView.PreparedRoutingCell peekPreparedRoutingCell(
                int blockX,
                int blockZ) {
            return lifecycle.peekPreparedRoutingCell(level, generator, blockX, blockZ);
        }

        @Override
        public DtcV4TerrainView.PreparedRoutingRequest requestPreparedRoutingCell(
                int blockX,
                int blockZ) {
            return lifecycle.requestPreparedRoutingCell(level, generator, blockX, blockZ);
        }

        @Override
        public boolean supportsBoundedPreparedAwait() {
            // True because awaitUpTo on its requests blocks up to the given timeout.
            return true;
        }

        @Override
        public Optional<DtcV4TerrainView.PlannedEngineeringColumn> plannedEngineeringColumn(
                int blockX,
                int blockZ,
                int baseY) {
            return lifecycle.plannedEngineeringColumn(level, generator, blockX, blockZ, baseY);
        }

        @Override
        public Optional<DtcV4TerrainView.PlannedVerticalColumn> plannedVerticalColumn(
                int blockX,
                int blockZ,
                int minY,
                int maxYExclusive) {
            return lifecycle.plannedVerticalColumn(
                    level,
                    generator,
                    blockX,
                    blockZ,
                    minY,
                    maxYExclusive);
        }
    }

    /**
     * One server world's plan data bound to its exact generator, world seed, and dimension.
     */
    public record Bound(
            ServerLevel level,
            DtcV4ChunkGenerator generator,
            MandatoryCapitalRegionsV4 regionalPlan,
            CapitalTerrainPlanV4 pinePlan,
            DtcV4PlanSnapshotCodec.DetailPlanSetKind detailPlanSetKind,
            Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4>
                    detailPlansByRole,
            Path snapshotPath) {
        public Bound(
                ServerLevel level,
                DtcV4ChunkGenerator generator,
                MandatoryCapitalRegionsV4 regionalPlan,
                CapitalTerrainPlanV4 pinePlan,
                DtcV4PlanSnapshotCodec.DetailPlanSetKind detailPlanSetKind,
                Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4>
                        detailPlansByRole,
                Path snapshotPath) {
            this.level = Objects.requireNonNull(level, "level");
            this.generator = Objects.requireNonNull(generator, "generator");
            this.regionalPlan = Objects.requireNonNull(regionalPlan, "regional plan");
            this.pinePlan = Objects.requireNonNull(pinePlan, "Pine plan");
            this.detailPlanSetKind = Objects.requireNonNull(
                    detailPlanSetKind,
                    "detail-plan set kind");
            this.detailPlansByRole = immutableRolePlans(detailPlansByRole);
            this.snapshotPath = Objects.requireNonNull(snapshotPath, "snapshot path");
            this.detailPlansByRole.forEach((role, plan) ->
                    plan.requireBoundTo(regionalPlan, role));
            if (this.detailPlansByRole.get(
                    MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST) != pinePlan) {
                throw new IllegalArgumentException(
                        "Bound Pine compatibility plan differs from the role-indexed map");
            }
        }

        /** Returns the immutable terrain detail bound to the requested biome role. */
        public CapitalTerrainPlanV4 capitalPlan(
                MandatoryCapitalRegionsV4.BiomeRole role) {
            // A role missing from the map throws, and the message names the snapshot kind and the
            // role.
            CapitalTerrainPlanV4 plan = detailPlansByRole.get(
                    Objects.requireNonNull(role, "biome role"));
            if (plan == null) {
                throw new IllegalStateException(
                        "Bound " + detailPlanSetKind + " snapshot has no plan for " + role);
            }
            return plan;
        }
    }
}
