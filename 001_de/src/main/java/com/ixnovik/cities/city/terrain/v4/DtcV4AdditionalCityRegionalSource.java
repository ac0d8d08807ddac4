/*
 * Supplies terrain plans, chunk writes, road settlement descriptions and gateway road bindings for
 * additional cities, once activate or activateLegacyWithoutField has bound it to one live level,
 * generator and pinned catalogs. The chunk, plan and road queries first bound their rectangle.
 * They then ask the bound decision resolver for persisted layouts nearby and turn each one into a
 * CityRuntime, which is built once per city ID behind a shared future in a small access-ordered
 * cache. Each fetched runtime is published to the feature-reservation session and, while mission
 * publication is enabled, offered to a bounded mission queue. Gateway bindings also need
 * bindGatewayEpoch, and close drops the binding so later queries fail with CancellationException.
 */
package com.ixnovik.cities.city.terrain.v4;

import com.ixnovik.cities.GatewayPublicationRuntimeReady;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.city.gateway.AtomicCityRoadGatewayContractV1Store;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;
import com.ixnovik.cities.city.gateway.NaturalSettlementGatewayTerminals;
import com.ixnovik.cities.city.gateway.V4AdditionalCityRoadGatewayContractV1Deriver;
import com.ixnovik.cities.city.materialization.v4.DtcV4AdditionalCityCatalogPlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4AdditionalCityMaterializer;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4MaterializationSessions;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.city.surface.v4.V4AdditionalCitySurfacePlanIndex;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;
import com.ixnovik.cities.city.v5.runtime.V5SettlementSewer;
import com.ixnovik.cities.city.v5.runtime.V5SewerWriter;
import com.ixnovik.cities.natural.model.NaturalBounds;
import com.ixnovik.cities.natural.persistence.NaturalCityField;
import com.ixnovik.cities.natural.runtime.MinecraftNaturalBiomeProbe;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;
import com.ixnovik.cities.natural.runtime.PhysicalNaturalCityDecisionResolver;
import com.ixnovik.cities.roads.RoadCorridorContracts;
import com.mojang.logging.LogUtils;

import de.calsator.world.port211.Port211;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4NaturalTerrain;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.HolderGetter;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;

import org.slf4j.Logger;

public final class DtcV4AdditionalCityRegionalSource
        implements DtcV4ChunkGenerator.RegionalCityPlanProvider,
        DtcV4MaterializationSessions.CurrentChunkWriter {
    /**
     * Absolute horizontal bound for queries: requireBoundedQuery rejects coordinates below its
     * negative or at or above it, and expandedBounds clamps the widened box to it.
     */
    private static final int SUPPORTED_HORIZONTAL_LIMIT = 29_999_984;
    /**
     * Target size of the runtime cache; trimCompletedFutures only evicts finished futures, so
     * entries still being built can keep the map above this size.
     */
    private static final int MAX_CACHED_CITY_RUNTIMES = 16;
    /**
     * Read once from the system property when the class loads; when true, the first 16 chunk
     * queries and every runtime derivation are logged.
     */
    private static final boolean TRACE_WORK =
            Boolean.getBoolean("dtc.cities.traceAdditionalCityWork");
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Counts traced chunk queries so planForChunk logs only the first 16; the counter keeps rising
     * afterwards but nothing more is logged.
     */
    private final AtomicInteger tracedChunkQueries = new AtomicInteger();
    /**
     * Domain prefix hashed first into both binding identities; the trailing NUL byte ends the
     * prefix before the seed bytes that follow.
     */
    private static final byte[] IDENTITY_DOMAIN =
            "dtc-cities:v4-regional-source:v1\0".getBytes(StandardCharsets.UTF_8);
    private final long worldSeed;
    /**
     * Guards runtimes, missionPlans offers, missionPublicationEnabled and missionDeferredReported.
     * Where both locks are held, the instance monitor is always taken before this one.
     */
    private final Object runtimeLock = new Object();
    /**
     * City ID to runtime future. The true access-order flag makes iteration start at the least
     * recently used entry, so trimming evicts the oldest finished city first. Futures stay in the
     * map while they are built, so concurrent callers share one preparation.
     */
    private final LinkedHashMap<String, CompletableFuture<CityRuntime>> runtimes = new LinkedHashMap<>(32, 0.75f, true);
    private final BoundMissionPlans missionPlans = new BoundMissionPlans();
    /**
     * Read and written only under runtimeLock; false until bindMissionPublication runs and false
     * again after close.
     */
    private boolean missionPublicationEnabled;
    /**
     * Null before activation and after close. Runtimes, epochs and callbacks compare against this
     * reference, so anything captured from an earlier binding is detected by identity.
     */
    private volatile Active active;
    /**
     * Lets requireActive tell a closed source (CancellationException) from one that was never
     * activated (IllegalStateException).
     */
    private volatile boolean closed;
    /**
     * Set once per binding by bindGatewayEpoch; without it, gateway queries return empty lists.
     */
    private volatile GatewayEpoch gatewayEpoch;
    /**
     * Fixed before activation by useV5Underground; when true, writeCurrentChunk also writes the
     * sewer of each intersecting city.
     */
    private volatile boolean v5Underground;
    /**
     * Cap on the number of distinct city IDs that one gateway epoch will register.
     */
    private static final int MAX_SESSION_CITIES = 16_384;

    /**
     * Only the seed is fixed here. The level, field and layouts bound later are each checked
     * against it.
     */
    public DtcV4AdditionalCityRegionalSource(long worldSeed) {
        this.worldSeed = worldSeed;
    }

    @Override
    public long worldSeed() {
        return worldSeed;
    }

    /** Must be decided before {@link #activate} binds the source. */
    public void useV5Underground(final boolean value) {
        if (this.active != null) {
            throw new IllegalStateException(
                    "The V5 underground is decided before the additional-city source is active");
        }
        this.v5Underground = value;
    }

    /**
     * Validates every input before binding. All references must be non-null, the candidate list is
     * copied, and no earlier binding may exist. The level's m_7328_ value and the field seed must
     * equal worldSeed, the level's generator must be exactly this plan-bound generator, and the
     * catalog, field and native catalog must share one root. Only after every check passes is
     * active assigned, so a failed call leaves the source unbound.
     */
    public synchronized void activate(
            ServerLevel level, DtcV4ChunkGenerator generator,
            PhysicalNaturalCityDecisionResolver decisions, NaturalCityField field,
            CatalogSnapshot catalog, NativeAssetCatalog nativeCatalog,
            List<CityBuildingCandidate> candidates, HolderGetter<Block> blockLookup) {
        ServerLevel live = Objects.requireNonNull(level, "server level");
        DtcV4ChunkGenerator plannedGenerator = Objects.requireNonNull(generator, "V4 generator");
        PhysicalNaturalCityDecisionResolver boundDecisions =
                Objects.requireNonNull(decisions, "physical natural-city decisions");
        NaturalCityField boundField = Objects.requireNonNull(field, "natural-city field");
        CatalogSnapshot boundCatalog = Objects.requireNonNull(catalog, "pinned catalog");
        NativeAssetCatalog boundNative = Objects.requireNonNull(nativeCatalog, "pinned native catalog");
        // List.copyOf also rejects null elements, and the copy fixes the candidate list against
        // later changes by the caller.
        List<CityBuildingCandidate> boundCandidates =
                List.copyOf(Objects.requireNonNull(candidates, "catalog building candidates"));
        HolderGetter<Block> boundBlocks =
                Objects.requireNonNull(blockLookup, "block registry lookup");
        // Checked under the instance monitor, so two activations cannot both succeed;
        // activateLegacyWithoutField makes the same check.
        if (active != null) {
            throw new IllegalStateException("V4 additional-city source was activated twice");
        }
        // The level and the persisted field must both carry the constructor's seed.
        if (live.m_7328_() != worldSeed || boundField.worldSeed() != worldSeed) {
            throw new IllegalArgumentException("V4 additional-city source, level, and field use different seeds");
        }
        // Reference comparison: the generator reached from the level through m_7726_ and m_8481_
        // must be the very instance passed in, and it must require a city plan and have a regional
        // provider attached.
        if (live.m_7726_().m_8481_() != plannedGenerator
                || !plannedGenerator.requiresCityPlan()
                || !plannedGenerator.hasRegionalCityPlanProvider()) {
            throw new IllegalArgumentException(
                    "V4 additional-city source is not attached to the live plan-bound generator");
        }
        // The catalog signature is the single root; the field's catalog root and the native
        // catalog's bound root must both equal it.
        if (!boundCatalog.signature().equals(boundField.catalogRootSha256())
                || !boundCatalog.signature().equals(boundNative.boundCatalogRootSha256())) {
            throw new IllegalArgumentException("V4 additional-city field and native catalog do not share one root");
        }
        if (boundCandidates.isEmpty()) {
            throw new IllegalArgumentException("V4 additional cities require catalog buildings");
        }
        // The natural terrain view is built once from the live level and kept in Active for the
        // whole binding.
        DtcV4NaturalTerrain naturalTerrain = plannedGenerator.naturalTerrain(
                live, live.m_7726_().m_214994_());
        // The Active compact constructor re-checks that the computed identity is 64 lowercase hex
        // characters.
        active = new Active(live, plannedGenerator, Optional.of(boundDecisions),
                Optional.of(boundField), boundCatalog, boundNative, boundCandidates,
                boundBlocks, naturalTerrain,
                identity(boundField, boundCatalog, boundNative));
    }

    /**
     * Binding path without a natural-city field or decision resolver. It applies the same
     * generator and catalog checks minus the field ones, and candidates may be empty here. Because
     * decisions stays empty, runtimesIntersecting finds no cities, so chunk plans, chunk writes
     * and road queries all come back empty.
     */
    public synchronized void activateLegacyWithoutField(
            ServerLevel level, DtcV4ChunkGenerator generator, CatalogSnapshot catalog,
            NativeAssetCatalog nativeCatalog, List<CityBuildingCandidate> candidates,
            HolderGetter<Block> blockLookup) {
        ServerLevel live = Objects.requireNonNull(level, "server level");
        DtcV4ChunkGenerator plannedGenerator = Objects.requireNonNull(generator, "V4 generator");
        CatalogSnapshot boundCatalog = Objects.requireNonNull(catalog, "pinned catalog");
        NativeAssetCatalog boundNative = Objects.requireNonNull(nativeCatalog, "pinned native catalog");
        List<CityBuildingCandidate> boundCandidates =
                List.copyOf(Objects.requireNonNull(candidates, "catalog building candidates"));
        HolderGetter<Block> boundBlocks =
                Objects.requireNonNull(blockLookup, "block registry lookup");
        if (active != null) {
            throw new IllegalStateException("V4 additional-city source was activated twice");
        }
        if (live.m_7328_() != worldSeed
                || live.m_7726_().m_8481_() != plannedGenerator
                || !plannedGenerator.requiresCityPlan()
                || !plannedGenerator.hasRegionalCityPlanProvider()) {
            throw new IllegalArgumentException("Legacy V4 regional source is not attached to its exact live generator");
        }
        if (!boundCatalog.signature().equals(boundNative.boundCatalogRootSha256())) {
            throw new IllegalArgumentException("Legacy V4 regional source has mismatched catalog roots");
        }
        // Empty decisions and an empty field satisfy the Active rule that both are present or both
        // absent.
        active = new Active(
                live, plannedGenerator, Optional.empty(), Optional.empty(),
                boundCatalog, boundNative, boundCandidates, boundBlocks,
                plannedGenerator.naturalTerrain(live, live.m_7726_().m_214994_()),
                legacyIdentity(boundCatalog, boundNative));
    }

    /**
     * Fails like any other query if the source is inactive or has lost its generator binding.
     */
    public String bindingIdentity() {
        return requireActive().bindingIdentity();
    }

    /**
     * Ties the capital gateway READY capability to the active binding. The capability must be
     * current for the level's server, and its generation must match the seed, dimension ID,
     * vertical range and catalog root of this binding. Only one epoch may be set per binding, and
     * close clears it.
     */
    public synchronized void bindGatewayEpoch(
            ServerLevel level, GatewayPublicationRuntimeReady.Capability ready) {
        Active boundActive = requireActive();
        ServerLevel live = Objects.requireNonNull(level, "server level");
        GatewayPublicationRuntimeReady.Capability boundReady =
                Objects.requireNonNull(ready, "capital gateway READY epoch");
        if (boundActive.level() != live) {
            throw new IllegalArgumentException(
                    "Additional-city gateway epoch belongs to another ServerLevel");
        }
        // The capability validates itself against the live server and its Port211 data path, using
        // its own index.
        boundReady.requireCurrent(
                live.m_7654_(), Port211.dataPath(live.m_7654_()), boundReady.index());
        GatewayPublicationIndexV1.Generation generation = boundReady.generation();
        if (generation.world().worldSeed() != worldSeed
                || !live.m_46472_().m_135782_().toString().equals(
                        generation.world().dimensionId())
                || generation.world().minimumY() != live.m_141937_()
                || generation.world().maximumYExclusive() != live.m_151558_() - 1
                || !boundActive.catalog().signature().equals(
                        generation.catalog().rootSha256())) {
            throw new IllegalArgumentException(
                    "Additional-city source and capital gateway epoch do not share one world/catalog");
        }
        // Checked after the compatibility checks, so a mismatching capability is reported as an
        // argument error even when an epoch already exists.
        if (gatewayEpoch != null) {
            throw new IllegalStateException("Additional-city gateway epoch was bound twice");
        }
        gatewayEpoch = new GatewayEpoch(boundActive, boundReady);
    }

    /**
     * Returns one binding per city whose influence meets the rectangle, sorted by city ID. With no
     * epoch, or with an epoch from an earlier binding, it returns an empty list rather than
     * failing, but a matching epoch must still be current. Bindings are built lazily by
     * gatewayBinding, so the first call for a city writes its contract to storage.
     */
    public List<DtcV4AdditionalGatewayRoadBinding> gatewayRoadBindingsIntersecting(
            ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        Active boundActive = requireExactLevel(level);
        // The volatile epoch is read once, so every binding in this call is checked against the
        // same epoch.
        GatewayEpoch boundEpoch = gatewayEpoch;
        if (boundEpoch == null || boundEpoch.active() != boundActive) {
            return List.of();
        }
        requireGatewayEpochCurrent(boundActive, boundEpoch);
        List<DtcV4AdditionalGatewayRoadBinding> bindings = runtimesIntersecting(minX, minZ, maxX, maxZ)
                .stream()
                .map(runtime -> gatewayBinding(boundActive, boundEpoch, runtime))
                .sorted(Comparator.comparing(DtcV4AdditionalGatewayRoadBinding::cityId))
                .toList();
        if (bindings.size() > 256) {
            throw new IllegalArgumentException("Bounded additional-city gateway query exceeds 256 cities");
        }
        return bindings;
    }

    /**
     * Describes each intersecting city for road corridor planning: its gateway exits, a reserved
     * bounding box, and a ground plan that forwards to the city's provider plan. No gateway epoch
     * is needed. The result is sorted by city ID and returned as an immutable copy.
     */
    public List<RoadCorridorContracts.Settlement> roadSettlementsIntersecting(
            ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        requireExactLevel(level);
        List<RoadCorridorContracts.Settlement> settlements = new ArrayList<>();
        for (CityRuntime runtime : runtimesIntersecting(minX, minZ, maxX, maxZ)) {
            NaturalSettlementLayout layout = runtime.layout();
            DtcV4AdditionalCityTerrainPlan plan = runtime.terrainPlan();
            DtcV4CityTerrainPlan providerPlan = runtime.providerPlan();
            List<RoadCorridorContracts.Exit> exits = new ArrayList<>();
            for (NaturalSettlementGatewayTerminals.Terminal terminal
                    : plan.gatewayTerminals(layout.cityId())) {
                // The heading is looked up by the terminal direction's name, so both enums must
                // share constant names; an unknown name makes valueOf throw
                // IllegalArgumentException.
                RoadCorridorContracts.Heading heading =
                        RoadCorridorContracts.Heading.valueOf(terminal.direction().name());
                // The exit lies on the terminal's centre line across the road, at its first owned
                // station along it. A NORTH terminal with centerX 100 and firstOwnedStation -40
                // gives exit (100, -40); an EAST one with station 220 and centerZ 7 gives (220,
                // 7).
                int exitX = switch (heading) {
                    case NORTH, SOUTH -> terminal.centerX();
                    case EAST, WEST -> terminal.firstOwnedStation();
                };
                int exitZ = switch (heading) {
                    case NORTH, SOUTH -> terminal.firstOwnedStation();
                    case EAST, WEST -> terminal.centerZ();
                };
                exits.add(new RoadCorridorContracts.Exit(
                        layout.cityId(), heading, exitX, terminal.groundY(), exitZ));
            }
            // Bounding box of all terrain reservation rows; each RowSpan covers minX..maxX at one
            // z. Rows (z 5, x 10..20) and (z 9, x 12..30) give x 10..30 and z 5..9.
            int minReservedX = Integer.MAX_VALUE;
            int maxReservedX = Integer.MIN_VALUE;
            int minReservedZ = Integer.MAX_VALUE;
            int maxReservedZ = Integer.MIN_VALUE;
            for (DtcV4AdditionalCityTerrainPlan.RowSpan rowSpan : plan.terrainReservations()) {
                minReservedX = Math.min(minReservedX, rowSpan.minX());
                maxReservedX = Math.max(maxReservedX, rowSpan.maxX());
                minReservedZ = Math.min(minReservedZ, rowSpan.z());
                maxReservedZ = Math.max(maxReservedZ, rowSpan.z());
            }
            // With no reservations, min stays above max. The box then falls back to the anchor
            // square of side 2*radius+1: anchor (0, 0) with radius 48 gives -48..48 on both axes.
            if (minReservedX > maxReservedX) {
                minReservedX = layout.anchorBlockX() - layout.radiusBlocks();
                maxReservedX = layout.anchorBlockX() + layout.radiusBlocks();
                minReservedZ = layout.anchorBlockZ() - layout.radiusBlocks();
                maxReservedZ = layout.anchorBlockZ() + layout.radiusBlocks();
            }
            settlements.add(new RoadCorridorContracts.Settlement(
                    layout.cityId(), layout.biomeRole().name(),
                    layout.anchorBlockX(), layout.anchorBlockZ(), layout.cityGroundY(),
                    layout.radiusBlocks(),
                    new RoadCorridorContracts.Bounds(
                            minReservedX, minReservedZ, maxReservedX, maxReservedZ),
                    exits,
                    new RoadCorridorContracts.GroundPlan() {
                        @Override
                        public OptionalInt targetGroundY(int x, int z) {
                            return providerPlan.targetGroundY(x, z);
                        }

                        @Override
                        public boolean reservedColumn(int x, int z) {
                            return providerPlan.isReservedColumn(x, z);
                        }
                    }));
        }
        settlements.sort(Comparator.comparing(RoadCorridorContracts.Settlement::cityId));
        return List.copyOf(settlements);
    }

    /**
     * Resolves a persisted city ID and contract root at one block column by querying a one-column
     * rectangle and ignoring other cities. It fails if the matching city's contract root changed,
     * if none of its terminals authorizes the column, or if two bindings share the ID. An empty
     * result means no binding for that city touches the column, which includes the case where no
     * epoch is bound.
     */
    public Optional<DtcV4AdditionalGatewayRoadBinding> gatewayRoadBindingAt(
            ServerLevel level, int x, int z, String cityId, String expectedContractRoot) {
        String boundCityId = Objects.requireNonNull(cityId, "stable additional-city ID");
        String boundRoot = requireSha256(
                expectedContractRoot, "expected gateway contract root");
        List<DtcV4AdditionalGatewayRoadBinding> bindings =
                gatewayRoadBindingsIntersecting(level, x, z, x, z);
        DtcV4AdditionalGatewayRoadBinding found = null;
        for (DtcV4AdditionalGatewayRoadBinding binding : bindings) {
            if (!binding.cityId().equals(boundCityId)) {
                continue;
            }
            if (!binding.contractRootSha256().equals(boundRoot)) {
                throw new IllegalStateException(
                        "Persisted additional-city gateway root changed for " + boundCityId);
            }
            // Gateway IDs with no terminal capability drop out through flatMap; at least one
            // remaining terminal must authorize the column.
            if (binding.gatewayIds().stream()
                    .map(binding::terminalCapability)
                    .flatMap(Optional::stream)
                    .noneMatch(terminal -> terminal.authorizesColumn(x, z))) {
                throw new IllegalArgumentException(
                        "Persisted lookup coordinate is outside the exact 9-by-13 terminal");
            }
            if (found != null) {
                throw new IllegalStateException(
                        "One stable additional-city ID resolved to two Road bindings");
            }
            found = binding;
        }
        return Optional.ofNullable(found);
    }

    /**
     * Maps the chunk to blocks chunk*16 to chunk*16+15 on each axis and returns the one city plan
     * whose influence meets them; chunk (-2, 3) covers x -32..-17 and z 48..63. Two overlapping
     * cities are an error, not a merge. multiplyExact and addExact throw ArithmeticException
     * instead of wrapping.
     */
    @Override
    public Optional<DtcV4CityTerrainPlan> planForChunk(int chunkX, int chunkZ) {
        // Because && short-circuits, the counter is only advanced while tracing is on.
        if (TRACE_WORK && tracedChunkQueries.getAndIncrement() < 16) {
            LOGGER.info("DTC_V4_REGION_QUERY chunk=" + chunkX + "," + chunkZ);
        }
        int minX = Math.multiplyExact(chunkX, 16);
        int minZ = Math.multiplyExact(chunkZ, 16);
        List<CityRuntime> runtimes = runtimesIntersecting(
                minX, minZ, Math.addExact(minX, 15), Math.addExact(minZ, 15));
        if (runtimes.size() > 1) {
            throw new IllegalStateException(
                    "Two V4 additional-city terrain plans overlap chunk " + chunkX + "," + chunkZ);
        }
        return runtimes.stream().findFirst().map(CityRuntime::providerPlan);
    }

    @Override
    public List<DtcV4CityTerrainPlan> plansIntersecting(
            int minX, int minZ, int maxX, int maxZ) {
        // Checked before runtimesIntersecting reads the active binding, so a bad rectangle is
        // rejected even on an unbound source.
        requireBoundedQuery(minX, minZ, maxX, maxZ);
        return runtimesIntersecting(minX, minZ, maxX, maxZ).stream()
                .map(CityRuntime::providerPlan)
                .toList();
    }

    /**
     * Every city whose influence meets the current chunk writes its blocks, and with the V5
     * underground on, its sewer too. The method returns true if any writer reported a write. The
     * |= operator keeps calling every writer instead of stopping at the first true.
     */
    @Override
    public boolean writeCurrentChunk(
            DtcV4MaterializationSessions.CurrentChunkContext context) {
        Objects.requireNonNull(context, "current-chunk context");
        ChunkPos chunk = context.currentChunkPos();
        boolean wroteAny = false;
        for (CityRuntime runtime : runtimesIntersecting(
                chunk.m_45604_(), chunk.m_45605_(), chunk.m_45608_(), chunk.m_45609_())) {
            wroteAny |= runtime.materializer().writeCurrentChunk(context);
            // With the V5 underground enabled, the settlement sewer is written
            // in the same chunk pass as the city above it.
            if (v5Underground) {
                V5SewerWriter sewer = runtime.sewer();
                // The sewer is planned lazily on first access and is null if planning failed;
                // reachesChunk restricts the write to chunks the sewer covers.
                if (sewer != null && sewer.reachesChunk(chunk.f_45578_, chunk.f_45579_)) {
                    wroteAny |= sewer.writeCurrentChunk(context);
                }
            }
        }
        return wroteAny;
    }

    /**
     * Shuts down the binding, but only for the server that owns it: another server throws, and a
     * null server throws only while a binding exists. The resolver is abandoned first. closed is
     * then set before active is cleared, so a concurrent reader that sees null reports
     * cancellation. Mission state and cached runtimes are cleared under runtimeLock.
     */
    public synchronized void close(MinecraftServer server) {
        Active boundActive = active;
        if (boundActive != null
                && boundActive.level().m_7654_() != Objects.requireNonNull(server, "Minecraft server")) {
            throw new IllegalStateException("Cannot close another server's regional source");
        }
        if (boundActive != null) {
            // Legacy bindings have no resolver, so nothing is abandoned for them.
            boundActive.decisions().ifPresent(PhysicalNaturalCityDecisionResolver::abandon);
        }
        closed = true;
        gatewayEpoch = null;
        active = null;
        synchronized (runtimeLock) {
            missionPublicationEnabled = false;
            missionPlans.close();
            runtimes.clear();
        }
    }

    /**
     * Must run on the server thread of the bound server. It turns mission publication on and
     * immediately offers the plan of every runtime already built successfully. Runtimes still
     * being built are offered later, when runtimeFor publishes them.
     */
    public void bindMissionPublication(MinecraftServer server) {
        if (!server.m_18695_()) {
            throw new IllegalStateException("Regional mission binding requires server thread");
        }
        Active boundActive = requireActive();
        if (boundActive.level().m_7654_() != server) {
            throw new IllegalStateException("Regional missions belong to another server");
        }
        synchronized (runtimeLock) {
            missionPublicationEnabled = true;
            for (CompletableFuture<CityRuntime> future : runtimes.values()) {
                // In-flight and failed futures are skipped, so join here neither blocks nor
                // throws.
                if (future.isDone() && !future.isCompletedExceptionally()) {
                    publishMissionPlan(boundActive, future.join());
                }
            }
        }
    }

    /**
     * Hands at most one pending plan to the publisher per call. The plan stays pending until the
     * publisher returns, so a publisher that throws leaves it queued for the next call.
     */
    public void publishNextBoundMissionPlan(
            MinecraftServer server, Consumer<BoundMissionPlan> publisher) {
        if (!server.m_18695_() || requireActive().level().m_7654_() != server) {
            throw new IllegalStateException("Regional mission publication requires its server thread");
        }
        missionPlans.publishNext(publisher);
    }

    /**
     * Offers the runtime's plan only while the same binding is active and publication is enabled.
     * A refused offer logs one deferral warning per runtime until an offer is accepted again.
     * Every later runtimeFor fetch of the city retries the offer.
     */
    private void publishMissionPlan(Active boundActive, CityRuntime runtime) {
        synchronized (runtimeLock) {
            if (active != boundActive || !missionPublicationEnabled) {
                return;
            }
            boolean retained = missionPlans.offer(runtime.missionPlan);
            // missionDeferredReported is only touched under runtimeLock, so it needs no volatile.
            if (!retained && !runtime.missionDeferredReported) {
                runtime.missionDeferredReported = true;
                LOGGER.warn(
                        "DTC_CITIES_REGIONAL_MISSION_PLAN_DEFERRED city={} binding_sha256={} pending_limit={} retry=next_existing_regional_query persisted_plan_retained=true terrain_publication_unchanged=true",
                        runtime.layout().cityId(),
                        runtime.materializer().bindingIdentity(),
                        BoundMissionPlans.MAX_PENDING);
            } else if (retained) {
                runtime.missionDeferredReported = false;
            }
        }
    }

    /**
     * The query itself may build and publish runtimes for the cities it finds.
     */
    public boolean reachesChunk(ChunkPos chunk) {
        Objects.requireNonNull(chunk, "chunk position");
        return !runtimesIntersecting(
                chunk.m_45604_(), chunk.m_45605_(), chunk.m_45608_(), chunk.m_45609_()).isEmpty();
    }

    /**
     * Core lookup behind the chunk, plan and road queries. It widens the rectangle by 32 blocks
     * and asks the resolver for surface layouts, then keeps only cities whose provider plan
     * influences the original rectangle. Every candidate layout is turned into a runtime, and so
     * built and published if needed, even when it is then filtered out. The result is sorted by
     * city ID and capped at 64.
     */
    private List<CityRuntime> runtimesIntersecting(
            int minX, int minZ, int maxX, int maxZ) {
        requireBoundedQuery(minX, minZ, maxX, maxZ);
        Active boundActive = requireActive();
        if (boundActive.decisions().isEmpty()) {
            return List.of();
        }
        // Margin 32 plus one on the max edges: query x 0..15 becomes -32..48, clamped to the
        // horizontal limit.
        NaturalBounds queryBounds = expandedBounds(minX, minZ, maxX, maxZ, 32);
        List<NaturalSettlementLayout> layouts = boundActive
                .decisions().orElseThrow()
                .surfaceLayoutsIntersecting(queryBounds);
        ArrayList<CityRuntime> intersecting = new ArrayList<>();
        for (NaturalSettlementLayout layout : layouts) {
            CityRuntime runtime = runtimeFor(boundActive, layout);
            if (runtime.providerPlan().intersectsEnvironmentInfluence(
                    minX, minZ, maxX, maxZ)) {
                intersecting.add(runtime);
            }
        }
        intersecting.sort(Comparator.comparing(runtime -> runtime.layout().cityId()));
        if (intersecting.size() > 64) {
            throw new IllegalStateException(
                    "V4 additional-city query exceeded the bounded result count");
        }
        return List.copyOf(intersecting);
    }

    /**
     * Returns the one runtime for a city ID, building it at most once per cache entry. The caller
     * that inserts the future becomes owner and builds outside the lock, while other callers join
     * the same future. A failed build is removed so a later query retries. After joining, the
     * runtime must match the requested layout, and it is published on every fetch while the
     * binding is unchanged.
     */
    private CityRuntime runtimeFor(Active boundActive, NaturalSettlementLayout layout) {
        if (layout.worldSeed() != worldSeed) {
            throw new IllegalArgumentException("Persisted additional city belongs to another seed");
        }
        CompletableFuture<CityRuntime> created;
        boolean owner = false;
        synchronized (runtimeLock) {
            CompletableFuture<CityRuntime> existing = runtimes.get(layout.cityId());
            if (existing == null) {
                created = new CompletableFuture<>();
                runtimes.put(layout.cityId(), created);
                owner = true;
            } else {
                created = existing;
            }
        }
        if (owner) {
            try {
                created.complete(prepareRuntime(boundActive, layout));
                // Trimming runs after completion, so the map can shrink back to
                // MAX_CACHED_CITY_RUNTIMES.
                trimCompletedRuntimes();
            } catch (Throwable failure) {
                created.completeExceptionally(failure);
                synchronized (runtimeLock) {
                    // The two-argument remove drops only this failed future, never a newer one
                    // another caller has since inserted.
                    runtimes.remove(layout.cityId(), created);
                }
            }
        }
        try {
            CityRuntime runtime = created.join();
            // Two queries for one ID must supply equal layouts; a cached runtime built from a
            // different layout is rejected rather than reused.
            if (!runtime.layout().equals(layout)) {
                throw new IllegalStateException(
                        "One additional-city ID resolved to different persisted layouts");
            }
            // Holding the instance monitor stops close and activation from running between the
            // binding check and the publication.
            synchronized (this) {
                if (active != boundActive) {
                    throw new CancellationException(
                            "Additional-city runtime completed after its world binding closed");
                }
                // Publish only while the same world binding is still active.
                DtcV4FeatureReservationSession.publishAdditionalCityPlan(
                        boundActive.level().m_7654_(), boundActive.generator(),
                        runtime.terrainPlan());
                publishMissionPlan(boundActive, runtime);
            }
            return runtime;
        } catch (CompletionException failed) {
            // join wraps failures in CompletionException. A RuntimeException or Error cause is
            // rethrown directly so callers see the original type, and other causes stay wrapped.
            if (failed.getCause() instanceof RuntimeException runtimeFailure) {
                throw runtimeFailure;
            }
            if (failed.getCause() instanceof Error error) {
                throw error;
            }
            throw failed;
        }
    }

    /**
     * Builds the per-city artifacts in dependency order: the terrain plan projected from natural
     * ground heights, its regional provider form, the catalog plan, the surface plan from the
     * candidate buildings, and finally the materializer indexed by city ID. Tracing brackets the
     * work with begin and end log lines that report the natural column samples and elapsed
     * milliseconds.
     */
    private CityRuntime prepareRuntime(Active boundActive, NaturalSettlementLayout layout) {
        long started = TRACE_WORK ? System.nanoTime() : 0L;
        if (TRACE_WORK) {
            LOGGER.info("DTC_V4_REGION_DERIVE_BEGIN city="
                    + layout.cityId() + " "
                    + boundActive.decisions().orElseThrow().terrainWorkDescription());
        }
        // A one-element array lets the lambda increment a counter; it is only advanced while
        // tracing.
        final long[] naturalColumns = {0L};
        // The prefetch starts before projection and is cancelled in finally, whether the
        // projection succeeds or throws.
        MinecraftNaturalBiomeProbe.Prefetch naturalPrefetch =
                boundActive.decisions().orElseThrow().prefetchLayoutTerrain(
                        layout, false);
        final DtcV4AdditionalCityTerrainPlan plan;
        try {
            plan = DtcV4AdditionalCityTerrainPlan.project(
                    List.of(layout),
                    (x, z) -> {
                        if (TRACE_WORK) {
                            naturalColumns[0] += 1L;
                        }
                        return boundActive.decisions().orElseThrow()
                                .naturalSupportGroundY(x, z);
                    });
        } finally {
            naturalPrefetch.cancel();
        }
        DtcV4CityTerrainPlan providerPlan = DtcV4CityTerrainLifecycle.toRegionalProviderPlan(plan);
        DtcV4AdditionalCityCatalogPlan.Plan catalogPlan = DtcV4AdditionalCityCatalogPlan.project(
                plan, boundActive.catalog(), boundActive.nativeCatalog());
        V4PineCitySurfacePlan surfacePlan = V4PineCitySurfacePlan.fromNatural(
                layout, boundActive.candidates(), plan);
        DtcV4AdditionalCityMaterializer materializer = DtcV4AdditionalCityMaterializer.prepare(
                catalogPlan,
                V4AdditionalCitySurfacePlanIndex.of(Map.of(layout.cityId(), surfacePlan)),
                boundActive.blockLookup());
        // elapsed_ms uses integer division, so 1_999_999 ns logs as 1.
        if (TRACE_WORK) {
            LOGGER.info("DTC_V4_REGION_DERIVE_END city=" + layout.cityId()
                    + " natural_columns=" + naturalColumns[0]
                    + " planned_columns=" + plan.plannedColumns().size()
                    + " elapsed_ms="
                    + (System.nanoTime() - started) / 1_000_000L
                    + " "
                    + boundActive.decisions().orElseThrow().terrainWorkDescription());
        }
        // The CityRuntime constructor derives the mission plan from the materializer, so a
        // materializer identity that is not hex SHA-256 fails here and the future completes
        // exceptionally.
        return new CityRuntime(layout, plan, providerPlan, surfacePlan, materializer);
    }

    /**
     * Derives, persists and caches one gateway road binding per runtime, using double-checked
     * locking on the runtime monitor and the volatile field. A cached binding passes its own
     * requireCurrent check before it is returned. Otherwise the contract is derived for the
     * epoch's world and catalog, published, reopened and compared. Its roots are then registered
     * in the epoch, and one exact-terminal write capability is built per gateway ID.
     */
    private DtcV4AdditionalGatewayRoadBinding gatewayBinding(
            Active boundActive, GatewayEpoch epoch, CityRuntime runtime) {
        DtcV4AdditionalGatewayRoadBinding cached = runtime.gatewayBinding();
        if (cached != null) {
            cached.requireCurrent();
            return cached;
        }
        synchronized (runtime) {
            cached = runtime.gatewayBinding();
            if (cached != null) {
                cached.requireCurrent();
                return cached;
            }
            requireGatewayEpochCurrent(boundActive, epoch);
            V4AdditionalCityRoadGatewayContractV1Deriver.Projection projection =
                    V4AdditionalCityRoadGatewayContractV1Deriver.derive(
                            runtime.layout(), runtime.terrainPlan(), runtime.surfacePlan(),
                            epoch.ready().generation().world(),
                            epoch.ready().generation().catalog());
            CityRoadGatewayContractV1 contract = projection.contract();
            var store = new AtomicCityRoadGatewayContractV1Store(
                    epoch.ready().worldStorageRoot());
            store.publish(contract);
            // Reopening by canonical root checks that the stored contract round-trips; a missing
            // result is an error, not an empty binding.
            CityRoadGatewayContractV1 reopened = store.open(
                    contract.world(), contract.cityPlan().cityId(),
                    contract.canonicalRootSha256()).orElseThrow(() -> new IllegalStateException(
                            "Published additional-city gateway contract could not be reopened"));
            // After the round trip, the canonical root must be unchanged and the source plan root
            // must equal the terrain plan's binding identity.
            if (!reopened.canonicalRootSha256().equals(contract.canonicalRootSha256())
                    || !reopened.cityPlan().sourcePlanRootSha256()
                    .equals(runtime.terrainPlan().bindingIdentity())) {
                throw new IllegalStateException(
                        "Reopened additional-city gateway contract differs from its exact plan");
            }
            String cityId = runtime.layout().cityId();
            String terrainRoot = runtime.terrainPlan().bindingIdentity();
            String contractRoot = reopened.canonicalRootSha256();
            // Registration fails if this city already registered different roots in the same
            // epoch, or if a new city would exceed the epoch's city limit.
            epoch.register(cityId, terrainRoot, contractRoot);
            // Shared check passed to every capability and to the binding. Each use re-verifies the
            // binding, the epoch and the registered roots, so close or a new binding invalidates
            // them without changing the objects.
            Runnable epochCurrent = () -> requireGatewayBindingCurrent(
                    boundActive, epoch, cityId, terrainRoot, contractRoot);
            LinkedHashMap<String, DtcV4GatewayRoadWriteCapability> capabilities =
                    new LinkedHashMap<>();
            // Sorting by gateway ID fixes the capability insertion order whatever the order of the
            // projection map.
            projection.terminalBoundsByGatewayId().entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        NaturalSettlementGatewayTerminals.HorizontalBounds bounds = entry.getValue();
                        capabilities.put(entry.getKey(),
                                DtcV4GatewayRoadWriteCapability.createExactTerminal(
                                        new MandatoryCapitalRegionsV4.Bounds(
                                                bounds.minX(), bounds.minZ(),
                                                bounds.maxX(), bounds.maxZ()),
                                        terrainRoot, epochCurrent));
                    });
            DtcV4AdditionalGatewayRoadBinding created =
                    new DtcV4AdditionalGatewayRoadBinding(
                            reopened, runtime.surfacePlan(), capabilities, epochCurrent);
            // The runtime setter refuses a second value; holding the runtime monitor makes this
            // the only write.
            runtime.gatewayBinding(created);
            return created;
        }
    }

    private void trimCompletedRuntimes() {
        synchronized (runtimeLock) {
            trimCompletedFutures(runtimes, MAX_CACHED_CITY_RUNTIMES);
        }
    }

    /**
     * Evicts finished futures in iteration order until the map fits maxSize, and stops early once
     * only unfinished ones remain. With 17 entries, maxSize 16 and the oldest still running, the
     * oldest finished entry behind it is removed instead. The method takes no lock, so callers
     * must hold the one guarding the map.
     */
    static <K, V> void trimCompletedFutures(
            LinkedHashMap<K, CompletableFuture<V>> futures, int maxSize) {
        Objects.requireNonNull(futures, "future cache");
        if (maxSize < 1) {
            throw new IllegalArgumentException("Future-cache bound must be positive");
        }
        while (futures.size() > maxSize) {
            K selected = null;
            for (Map.Entry<K, CompletableFuture<V>> candidate : futures.entrySet()) {
                if (candidate.getValue().isDone()) {
                    selected = candidate.getKey();
                    break;
                }
            }
            if (selected == null) {
                return;
            }
            futures.remove(selected);
        }
    }

    /**
     * Reads active once into a local, so the checks and the return use the same binding even if
     * close runs concurrently. Each call also re-verifies that the level still holds this
     * generator and seed.
     */
    private Active requireActive() {
        Active boundActive = active;
        if (boundActive == null) {
            if (closed) {
                throw new CancellationException(
                        "V4 additional-city source was queried after its world binding closed");
            }
            throw new IllegalStateException(
                    "V4 additional-city source was queried before Overworld activation");
        }
        if (boundActive.level().m_7726_().m_8481_() != boundActive.generator()
                || boundActive.level().m_7328_() != worldSeed) {
            throw new IllegalStateException("V4 additional-city source lost its exact live generator binding");
        }
        return boundActive;
    }

    /**
     * Levels are compared by reference, not by equals.
     */
    private Active requireExactLevel(ServerLevel level) {
        ServerLevel queried = Objects.requireNonNull(level, "server level");
        Active boundActive = requireActive();
        if (boundActive.level() != queried) {
            throw new IllegalArgumentException(
                    "V4 additional-city query belongs to another ServerLevel");
        }
        return boundActive;
    }

    /**
     * First compares the binding and the epoch with the current fields by identity, then runs
     * requireActive for the generator binding, and finally asks the READY capability to confirm it
     * is current for the server's data path.
     */
    private void requireGatewayEpochCurrent(Active boundActive, GatewayEpoch epoch) {
        if (active != boundActive || gatewayEpoch != epoch || epoch.active() != boundActive) {
            throw new IllegalStateException("Additional-city gateway epoch is stale");
        }
        requireActive();
        epoch.ready().requireCurrent(
                boundActive.level().m_7654_(), Port211.dataPath(boundActive.level().m_7654_()),
                epoch.ready().index());
    }

    /**
     * Runs through the capability callbacks. Beyond epoch currency, it re-validates both root
     * formats and the city ID pattern, then requires the epoch to still hold exactly these roots
     * for the city.
     */
    private void requireGatewayBindingCurrent(
            Active boundActive, GatewayEpoch epoch, String cityId, String terrainRoot,
            String contractRoot) {
        requireGatewayEpochCurrent(boundActive, epoch);
        requireSha256(terrainRoot, "additional-city terrain root");
        requireSha256(contractRoot, "additional-city contract root");
        // The city ID must start with the literal prefix b7_cities: followed by lowercase letters,
        // digits or any of _ . / -.
        if (cityId == null || !cityId.matches("b7_cities:[a-z0-9_./-]+")) {
            throw new IllegalStateException("Additional-city gateway binding lost its stable city ID");
        }
        epoch.requireRoots(cityId, terrainRoot, contractRoot);
    }

    /**
     * Accepts only 64 lowercase hex characters, the form HexFormat.of() produces; uppercase
     * digests fail.
     */
    private static String requireSha256(String value, String name) {
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(name + " is not SHA-256");
        }
        return value;
    }

    /**
     * Widening is done in long, so subtracting the margin or adding margin + 1 cannot overflow
     * before clamping. The max edge gets one block beyond the margin.
     */
    private static NaturalBounds expandedBounds(int minX, int minZ, int maxX, int maxZ, int margin) {
        int expandedMinX = (int) Math.max(-SUPPORTED_HORIZONTAL_LIMIT, (long) minX - margin);
        int expandedMinZ = (int) Math.max(-SUPPORTED_HORIZONTAL_LIMIT, (long) minZ - margin);
        int expandedMaxX = (int) Math.min(SUPPORTED_HORIZONTAL_LIMIT, (long) maxX + margin + 1L);
        int expandedMaxZ = (int) Math.min(SUPPORTED_HORIZONTAL_LIMIT, (long) maxZ + margin + 1L);
        return new NaturalBounds(expandedMinX, expandedMinZ, expandedMaxX, expandedMaxZ);
    }

    /**
     * Rejects inverted boxes, boxes reaching the horizontal limit, and boxes spanning more than
     * 4096 chunks. floorDiv keeps negative coordinates in the right chunk: x -1..16 spans chunks
     * -1..1, three columns. A 64 by 64 chunk box passes; 65 by 64 (4160) fails.
     */
    private static void requireBoundedQuery(int minX, int minZ, int maxX, int maxZ) {
        if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException("V4 regional query bounds are inverted");
        }
        if (minX < -SUPPORTED_HORIZONTAL_LIMIT || minZ < -SUPPORTED_HORIZONTAL_LIMIT
                || maxX >= SUPPORTED_HORIZONTAL_LIMIT || maxZ >= SUPPORTED_HORIZONTAL_LIMIT) {
            throw new IllegalArgumentException("V4 regional query exceeds world bounds");
        }
        long chunksX = (long) Math.floorDiv(maxX, 16) - Math.floorDiv(minX, 16) + 1L;
        long chunksZ = (long) Math.floorDiv(maxZ, 16) - Math.floorDiv(minZ, 16) + 1L;
        if (Math.multiplyExact(chunksX, chunksZ) > 64L * 64L) {
            throw new IllegalArgumentException("V4 regional query exceeds its chunk budget");
        }
    }

    /**
     * SHA-256 over the domain prefix, the seed as 8 big-endian bytes, then the length-prefixed
     * field roots, catalog signature and native asset root in a fixed order. Changing any input,
     * or their order, gives a different binding identity.
     */
    private String identity(
            NaturalCityField field, CatalogSnapshot catalog, NativeAssetCatalog nativeCatalog) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(IDENTITY_DOMAIN);
            digest.update(ByteBuffer.allocate(8).putLong(worldSeed).array());
            update(digest, field.catalogRootSha256());
            update(digest, field.capitalAnchorRootSha256());
            update(digest, field.biomeWorldgenRootSha256());
            update(digest, field.structurePolicyRootSha256());
            update(digest, field.policySha256());
            update(digest, catalog.signature());
            update(digest, nativeCatalog.assetRootSha256());
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException("SHA-256 is unavailable", failure);
        }
    }

    /**
     * Same digest layout, but a fixed marker string takes the place of the field roots, so legacy
     * identities are hashed from inputs that differ from field-based ones.
     */
    private String legacyIdentity(
            CatalogSnapshot catalog, NativeAssetCatalog nativeCatalog) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(IDENTITY_DOMAIN);
            digest.update(ByteBuffer.allocate(8).putLong(worldSeed).array());
            update(digest, "legacy-v4-without-natural-city-field");
            update(digest, catalog.signature());
            update(digest, nativeCatalog.assetRootSha256());
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException("SHA-256 is unavailable", failure);
        }
    }

    /**
     * Each string is written as a 4-byte big-endian UTF-8 length followed by its bytes, so "ab"
     * then "c" hashes differently from "a" then "bc".
     */
    private static void update(MessageDigest digest, String value) {
        byte[] bytes = Objects.requireNonNull(value, "regional identity input")
                .getBytes(StandardCharsets.UTF_8);
        digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
        digest.update(bytes);
    }

    /**
     * Snapshot handed to mission publishers: the city layout, the materializer's binding identity
     * and its building slices keyed by placement.
     */
    public record BoundMissionPlan(
            NaturalSettlementLayout layout,
            String bindingIdentity,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingSlices
    ) {
        /**
         * Validates the layout and identity and stores an immutable copy of the slices; Map.copyOf
         * also rejects null keys and values.
         */
        public BoundMissionPlan(
                NaturalSettlementLayout layout,
                String bindingIdentity,
                Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingSlices
        ) {
            layout = Objects.requireNonNull(layout, "bound regional layout");
            bindingIdentity = requireSha256(
                    bindingIdentity, "regional mission binding identity");
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> boundSlices =
                    Map.copyOf(Objects.requireNonNull(buildingSlices, "bound regional frames"));
            this.layout = layout;
            this.bindingIdentity = bindingIdentity;
            this.buildingSlices = boundSlices;
        }
    }

    /**
     * Bounded queue of mission plans for one session, holding at most one entry per city ID and at
     * most 64 waiting. A city's identity stays in roots after publication, so later offers of the
     * same plan are accepted without queueing it again, while a different identity for that city
     * fails.
     */
    static final class BoundMissionPlans {
        static final int MAX_PENDING = 64;
        private final Map<String, String> roots = new HashMap<>();
        private final LinkedHashMap<String, BoundMissionPlan> pending =
                new LinkedHashMap<>();
        private boolean closed;

        synchronized boolean offer(BoundMissionPlan plan) {
            if (closed) {
                return false;
            }
            String cityId = plan.layout().cityId();
            String retainedRoot = roots.get(cityId);
            if (retainedRoot != null) {
                if (!retainedRoot.equals(plan.bindingIdentity())) {
                    throw new IllegalStateException(
                            "Bound regional mission plan changed in-session");
                }
                return true;
            }
            // A full queue refuses a new city without recording its root, so a later offer can
            // still accept it once space frees.
            if (pending.size() >= MAX_PENDING) {
                return false;
            }
            pending.put(cityId, plan);
            roots.put(cityId, plan.bindingIdentity());
            return true;
        }

        /**
         * Peeks at the oldest entry under the lock and runs the publisher outside it, so offers
         * are not blocked. The entry is then removed only if the same plan object is still queued.
         */
        void publishNext(Consumer<BoundMissionPlan> publisher) {
            final BoundMissionPlan next;
            synchronized (this) {
                next = pending.isEmpty() ? null : pending.entrySet().iterator().next().getValue();
            }
            if (next == null) {
                return;
            }
            publisher.accept(next);
            synchronized (this) {
                pending.remove(next.layout().cityId(), next);
            }
        }

        /**
         * After close, every offer returns false and nothing is left to publish.
         */
        synchronized void close() {
            closed = true;
            pending.clear();
            roots.clear();
        }
    }

    /**
     * All state of one activation, replaced as a whole. The compact constructor requires non-null
     * parts, decisions and field present together, a copied candidate list, and a hex SHA-256
     * identity.
     */
    private record Active(
            ServerLevel level, DtcV4ChunkGenerator generator,
            Optional<PhysicalNaturalCityDecisionResolver> decisions,
            Optional<NaturalCityField> field,
            CatalogSnapshot catalog, NativeAssetCatalog nativeCatalog,
            List<CityBuildingCandidate> candidates, HolderGetter<Block> blockLookup,
            DtcV4NaturalTerrain naturalTerrain, String bindingIdentity) {
        private Active {
            level = Objects.requireNonNull(level, "server level");
            generator = Objects.requireNonNull(generator, "V4 generator");
            decisions = Objects.requireNonNull(decisions, "natural-city decisions");
            field = Objects.requireNonNull(field, "natural-city field");
            if (decisions.isPresent() != field.isPresent()) {
                throw new IllegalArgumentException(
                        "Regional decisions and natural-city field must be present together");
            }
            catalog = Objects.requireNonNull(catalog, "pinned catalog");
            nativeCatalog = Objects.requireNonNull(nativeCatalog, "pinned native catalog");
            candidates = List.copyOf(candidates);
            blockLookup = Objects.requireNonNull(blockLookup, "block registry lookup");
            naturalTerrain = Objects.requireNonNull(naturalTerrain, "native terrain view");
            if (bindingIdentity == null || !bindingIdentity.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Regional binding identity is not SHA-256");
            }
        }
    }

    /**
     * Per-city bundle built once by prepareRuntime, holding the plans, the materializer and the
     * derived mission plan, with three lazily set parts. missionDeferredReported is guarded by
     * runtimeLock, gatewayBinding is volatile and set under the runtime monitor, and the sewer
     * fields are guarded by the sewer() monitor.
     */
    private static final class CityRuntime {
        private final NaturalSettlementLayout layout;
        private final DtcV4AdditionalCityTerrainPlan terrainPlan;
        private final DtcV4CityTerrainPlan providerPlan;
        private final V4PineCitySurfacePlan surfacePlan;
        private final DtcV4AdditionalCityMaterializer materializer;
        private final BoundMissionPlan missionPlan;
        private boolean missionDeferredReported;
        private volatile DtcV4AdditionalGatewayRoadBinding gatewayBinding;
        private boolean sewerPlanned;
        private V5SewerWriter sewer;

        private CityRuntime(
                NaturalSettlementLayout layout,
                DtcV4AdditionalCityTerrainPlan terrainPlan,
                DtcV4CityTerrainPlan providerPlan,
                V4PineCitySurfacePlan surfacePlan,
                DtcV4AdditionalCityMaterializer materializer
        ) {
            this.layout = Objects.requireNonNull(layout, "additional-city layout");
            this.terrainPlan = Objects.requireNonNull(terrainPlan, "additional-city terrain plan");
            this.providerPlan = Objects.requireNonNull(providerPlan, "Biomes regional plan");
            this.surfacePlan = Objects.requireNonNull(surfacePlan, "additional-city surface plan");
            this.materializer = Objects.requireNonNull(
                    materializer, "additional-city materializer");
            // Built eagerly, so the mission plan carries the materializer's identity and building
            // slices from the start.
            this.missionPlan = new BoundMissionPlan(
                    this.layout, materializer.bindingIdentity(),
                    materializer.buildingsByPlacement());
        }

        private NaturalSettlementLayout layout() {
            return layout;
        }

        private DtcV4AdditionalCityTerrainPlan terrainPlan() {
            return terrainPlan;
        }

        private DtcV4CityTerrainPlan providerPlan() {
            return providerPlan;
        }

        private V4PineCitySurfacePlan surfacePlan() {
            return surfacePlan;
        }

        private DtcV4AdditionalCityMaterializer materializer() {
            return materializer;
        }

        private DtcV4AdditionalGatewayRoadBinding gatewayBinding() {
            return gatewayBinding;
        }

        /**
         * Synchronized so concurrent chunk writers share one planning attempt. Only
         * RuntimeException is caught; an Error still propagates, but sewerPlanned is already true,
         * so later calls return null.
         */
        private synchronized V5SewerWriter sewer() {
            if (!sewerPlanned) {
                sewerPlanned = true;
                try {
                    // Planned once per runtime; a failure leaves the city without a sewer.
                    sewer = V5SettlementSewer.of(layout);
                } catch (RuntimeException failure) {
                    LOGGER.warn(
                            "DTC_V5_SETTLEMENT_SEWER_SKIPPED city={} reason={}",
                            layout.cityId(), failure.toString());
                }
                // The summary is logged only on the attempt that produced a sewer.
                if (sewer != null) {
                    LOGGER.info(
                            "DTC_V5_SETTLEMENT_SEWER city={} size={} rooms={} chunks={}",
                            layout.cityId(), layout.shape().sizeClass(),
                            sewer.rooms().size(), sewer.chunkCount());
                }
            }
            return sewer;
        }

        /**
         * Write-once setter. Callers hold the runtime monitor, which keeps the null check and the
         * write atomic.
         */
        private void gatewayBinding(DtcV4AdditionalGatewayRoadBinding value) {
            if (gatewayBinding != null) {
                throw new IllegalStateException("Additional-city gateway binding was replaced");
            }
            gatewayBinding = Objects.requireNonNull(value, "additional-city gateway binding");
        }
    }

    /**
     * Holds one bound READY capability and the terrain and contract roots each city registered
     * under it. A capability callback passes only while its city's roots here match the roots it
     * captured.
     */
    private static final class GatewayEpoch {
        private final Active active;
        private final GatewayPublicationRuntimeReady.Capability ready;
        private final ConcurrentHashMap<String, GatewayRoots> roots = new ConcurrentHashMap<>();

        private GatewayEpoch(Active active, GatewayPublicationRuntimeReady.Capability ready) {
            this.active = Objects.requireNonNull(active, "regional active epoch");
            this.ready = Objects.requireNonNull(ready, "capital gateway READY epoch");
        }

        private Active active() {
            return active;
        }

        private GatewayPublicationRuntimeReady.Capability ready() {
            return ready;
        }

        /**
         * Synchronized so the size check and the put are atomic. Re-registering identical roots
         * changes nothing, differing roots fail, and a new city beyond 16,384 fails.
         */
        private synchronized void register(
                String cityId, String terrainRoot, String contractRoot) {
            GatewayRoots value = new GatewayRoots(terrainRoot, contractRoot);
            GatewayRoots previous = roots.get(cityId);
            if (previous == null && roots.size() >= MAX_SESSION_CITIES) {
                throw new IllegalStateException(
                        "Additional-city gateway epoch exceeds 16384 stable cities");
            }
            if (previous != null && !previous.equals(value)) {
                throw new IllegalStateException(
                        "One additional-city ID derived different gateway roots in one epoch");
            }
            if (previous == null) {
                roots.put(cityId, value);
            }
        }

        /**
         * A city that was never registered counts as stale.
         */
        private void requireRoots(
                String cityId, String terrainRoot, String contractRoot) {
            GatewayRoots current = roots.get(cityId);
            if (current == null || !current.terrainRoot().equals(terrainRoot)
                    || !current.contractRoot().equals(contractRoot)) {
                throw new IllegalStateException(
                        "Additional-city gateway roots are stale or were never published");
            }
        }
    }

    /**
     * Both roots must be lowercase hex SHA-256 at construction, so register rejects malformed
     * roots before it compares anything.
     */
    private record GatewayRoots(String terrainRoot, String contractRoot) {
        private GatewayRoots {
            terrainRoot = requireSha256(
                    terrainRoot, "additional-city terrain root");
            contractRoot = requireSha256(
                    contractRoot, "additional-city contract root");
        }
    }
}
