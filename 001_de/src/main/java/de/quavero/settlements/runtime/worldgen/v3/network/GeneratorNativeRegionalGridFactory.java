package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.terrain.TerrainOracle;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import de.quavero.settlements.runtime.worldgen.v3.poi.ForeignStructureProtectionIndex;
import de.quavero.settlements.runtime.worldgen.v3.water.WaterComponentClassifier;
import de.quavero.settlements.runtime.worldgen.v3.zone.ZoneTopologyV4;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongComparator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static java.util.Objects.requireNonNull;

/**
 * Builds the generator-native coarse zone grids and 16-block routing views for C3 regional planning.
 */
public final class GeneratorNativeRegionalGridFactory {
    /**
     * Spacing of coarse candidate cells. The build loops step x and z by it, relief and
     * connectivity look exactly one step away, and the scan is anchored at the topology origin
     * aligned down to it, so an origin x of -10 anchors at -256.
     */
    public static final int GRID_STEP_BLOCKS = 256;

    /** Clearance stencil probes are 128-block lattice points inside a circular disk. */
    private static final int CLEARANCE_PROBE_STEP_BLOCKS = 128;
    /** Lattice spacing of the wet-component seed probes. */
    private static final int WATER_REJECT_DETECTION_LATTICE_BLOCKS = 64;

    /** Maximum paved road is 8 blocks wide, with one shoulder on each side. */
    private static final int MAXIMUM_REGIONAL_ROAD_WIDTH_BLOCKS = 8;
    private static final int REGIONAL_ROAD_SHOULDER_BLOCKS_PER_SIDE = 1;
    /**
     * Lateral lane offsets probed on both sides of a sealed route's centerline. Width 8 plus two
     * shoulders gives 10 lanes; -floorDiv(10, 2) puts the minimum at -5, and the maximum below is
     * -5 + 10 - 1 = 4, so lanes -5..4 are probed, one more on the negative side than on the
     * positive side.
     */
    private static final int SEALED_ROUTE_MINIMUM_LATERAL_OFFSET =
        -Math.floorDiv(MAXIMUM_REGIONAL_ROAD_WIDTH_BLOCKS + 2 * REGIONAL_ROAD_SHOULDER_BLOCKS_PER_SIDE, 2);
    private static final int SEALED_ROUTE_MAXIMUM_LATERAL_OFFSET =
        SEALED_ROUTE_MINIMUM_LATERAL_OFFSET + MAXIMUM_REGIONAL_ROAD_WIDTH_BLOCKS
            + 2 * REGIONAL_ROAD_SHOULDER_BLOCKS_PER_SIDE - 1;

    /**
     * Bounds for the access-ordered caches built by boundedCache; past a bound the least recently
     * used entry is dropped and a diagnostics eviction counter rises. Each hydrology tile entry
     * covers 16 by 16 columns.
     */
    private static final int MAXIMUM_CACHED_HYDROLOGY_TILES = 262_144;
    /**
     * Bound on cached water-component classes, one entry per classified wet column.
     */
    private static final int MAXIMUM_CACHED_COMPONENT_COLUMNS = 65_536;
    /**
     * Bound on the local-envelope seal cache that every zone view and the BuildResult share.
     */
    static final int MAXIMUM_CACHED_LOCAL_ENVELOPE_SEALS = 4_096;
    /**
     * A count cap, not an eviction bound: once this many surface preflights are stored, later
     * results are still returned but are no longer cached.
     */
    private static final int MAXIMUM_CACHED_LOCAL_SURFACE_PREFLIGHTS = 65_536;
    /**
     * Bound on each routing view's own cache of exact unary placement results; evictions are
     * counted per zone.
     */
    private static final int MAXIMUM_CACHED_LOCAL_PLACEMENT_UNARY_RESULTS = 65_536;

    /**
     * Per-role clearance radius, the role's envelope radius plus 384 blocks as computed by
     * clearanceFor.
     */
    private static final int CAPITAL_CLEARANCE_BLOCKS =
        clearanceFor(RegionalSettlementPlan.LocationRole.CAPITAL);
    private static final int TRADER_CLEARANCE_BLOCKS =
        clearanceFor(RegionalSettlementPlan.LocationRole.TRADER_TOWN);
    private static final int SMALL_TOWN_CLEARANCE_BLOCKS =
        clearanceFor(RegionalSettlementPlan.LocationRole.SMALL_TOWN);
    private static final int VILLAGE_CLEARANCE_BLOCKS =
        clearanceFor(RegionalSettlementPlan.LocationRole.VILLAGE);
    private static final int HAMLET_CLEARANCE_BLOCKS =
        clearanceFor(RegionalSettlementPlan.LocationRole.HAMLET);
    /**
     * provenInlandClearance tries these in array order and stops at the first level that is
     * proven, so the array order decides which clearance a cell reports.
     */
    private static final int[] CLEARANCE_LEVELS_DESCENDING = {
        CAPITAL_CLEARANCE_BLOCKS,
        TRADER_CLEARANCE_BLOCKS,
        SMALL_TOWN_CLEARANCE_BLOCKS,
        VILLAGE_CLEARANCE_BLOCKS,
        HAMLET_CLEARANCE_BLOCKS
    };
    /**
     * Stencils are built once at class initialisation. Map.of rejects duplicate keys, so two roles
     * sharing the same clearance radius would make class initialisation fail with
     * IllegalArgumentException.
     */
    private static final Map<Integer, List<RegionalSettlementPlan.Point>> CLEARANCE_STENCILS = Map.of(
        CAPITAL_CLEARANCE_BLOCKS, clearanceStencilOffsets(CAPITAL_CLEARANCE_BLOCKS),
        TRADER_CLEARANCE_BLOCKS, clearanceStencilOffsets(TRADER_CLEARANCE_BLOCKS),
        SMALL_TOWN_CLEARANCE_BLOCKS, clearanceStencilOffsets(SMALL_TOWN_CLEARANCE_BLOCKS),
        VILLAGE_CLEARANCE_BLOCKS, clearanceStencilOffsets(VILLAGE_CLEARANCE_BLOCKS),
        HAMLET_CLEARANCE_BLOCKS, clearanceStencilOffsets(HAMLET_CLEARANCE_BLOCKS)
    );

    /**
     * Holds static factory methods only; it is never instantiated.
     */
    private GeneratorNativeRegionalGridFactory() {
    }

    /**
     * Builds probe offsets covering a disk: every 128-block lattice point inside it, plus the rim
     * points where the circle crosses each lattice line and the two extreme axes. The result is
     * sorted by squared distance, then x, then z, so nearer probes come first in a fixed order.
     * For radius 300 the lattice reaches ±256 and keeps (256,128) because 65536 + 16384 = 81920 ≤
     * 90000, and axis 128 adds rim points at ±floorSqrt(90000 - 16384) = ±271.
     */
    public static List<RegionalSettlementPlan.Point> clearanceStencilOffsets(int clearanceRadius) {
        // Outside [1,4096] the call throws; within it, squared terms stay far inside long range
        // and the stencil stays small.
        if (clearanceRadius < 1 || clearanceRadius > 4096) {
            throw new IllegalArgumentException("clearance radius must be in [1,4096]");
        }
        final long radiusSquared = (long) clearanceRadius * clearanceRadius;
        final HashSet<RegionalSettlementPlan.Point> points = new HashSet<>();
        // Largest multiple of 128 not beyond the radius, for example 300 gives 2 * 128 = 256;
        // interior lattice points never lie past it on either axis.
        final int interiorLimit = Math.floorDiv(clearanceRadius, CLEARANCE_PROBE_STEP_BLOCKS)
            * CLEARANCE_PROBE_STEP_BLOCKS;
        for (int x = -interiorLimit; x <= interiorLimit; x += CLEARANCE_PROBE_STEP_BLOCKS) {
            for (int z = -interiorLimit; z <= interiorLimit; z += CLEARANCE_PROBE_STEP_BLOCKS) {
                if ((long) x * x + (long) z * z <= radiusSquared) {
                    points.add(new RegionalSettlementPlan.Point(x, z));
                }
            }
        }

        // Rim points: for ±radius and each lattice line, the circle's crossing at floorSqrt(r² -
        // axis²) is added in both signs and both orientations, probing the edge between lattice
        // points. The HashSet merges repeats such as (300,0), produced both from axis 300
        // (perpendicular 0) and from axis 0 (perpendicular 300).
        final ArrayList<Integer> axisValues = new ArrayList<>();
        axisValues.add(-clearanceRadius);
        for (int x = -interiorLimit; x <= interiorLimit; x += CLEARANCE_PROBE_STEP_BLOCKS) {
            axisValues.add(x);
        }
        axisValues.add(clearanceRadius);
        for (int axis : axisValues) {
            final int perpendicular = integerFloorSqrt(radiusSquared - (long) axis * axis);
            points.add(new RegionalSettlementPlan.Point(axis, -perpendicular));
            points.add(new RegionalSettlementPlan.Point(axis, perpendicular));
            points.add(new RegionalSettlementPlan.Point(-perpendicular, axis));
            points.add(new RegionalSettlementPlan.Point(perpendicular, axis));
        }
        final ArrayList<RegionalSettlementPlan.Point> sorted = new ArrayList<>(points);
        sorted.sort(Comparator
            .comparingLong((RegionalSettlementPlan.Point point) ->
                (long) point.x() * point.x() + (long) point.z() * point.z())
            .thenComparingInt(RegionalSettlementPlan.Point::x)
            .thenComparingInt(RegionalSettlementPlan.Point::z));
        // The copy is immutable, so the stencils shared through CLEARANCE_STENCILS cannot be
        // altered by a caller.
        return List.copyOf(sorted);
    }

    /**
     * Returns only the grids; same checks and exceptions as createWithDiagnostics, with an empty
     * foreign protection index.
     */
    public static List<DynamicRegionalPlanner.ZoneGrid> create(
        final WorldBlueprintV3 c3Blueprint,
        final TerrainOracle generatorNativeOracle
    ) {
        return createWithDiagnostics(c3Blueprint, generatorNativeOracle).zoneGrids();
    }

    /**
     * Returns only the grids, honouring the given foreign protection for coarse cells, routing
     * nodes, route corridors and envelopes.
     */
    public static List<DynamicRegionalPlanner.ZoneGrid> create(
        final WorldBlueprintV3 c3Blueprint,
        final TerrainOracle generatorNativeOracle,
        final ForeignStructureProtectionIndex foreignProtection
    ) {
        return createWithDiagnostics(c3Blueprint, generatorNativeOracle, foreignProtection).zoneGrids();
    }

    /**
     * Diagnostics-returning build with ForeignStructureProtectionIndex.empty(), so no column is
     * blocked by protection.
     */
    public static BuildResult createWithDiagnostics(
        final WorldBlueprintV3 c3Blueprint,
        final TerrainOracle generatorNativeOracle
    ) {
        return createWithDiagnostics(c3Blueprint, generatorNativeOracle, ForeignStructureProtectionIndex.empty());
    }

    /**
     * For each zone in progression order the method scans the 256-block lattice around the aligned
     * origin, keeps points inside the audit disk that sample to the zone and are not protected,
     * and turns suitable ones into scored cells with their proven clearance. It then enforces the
     * minimum connected group, records a ZoneGrid centred on that zone's blueprint city and
     * creates the zone's routing view. All views receive the same caches, so a sample drawn for
     * one zone is reused by the others and by the BuildResult.
     */
    public static BuildResult createWithDiagnostics(
        final WorldBlueprintV3 c3Blueprint,
        final TerrainOracle generatorNativeOracle,
        final ForeignStructureProtectionIndex foreignProtection
    ) {
        requireNonNull(c3Blueprint, "preliminary C3 blueprint");
        requireNonNull(generatorNativeOracle, "generator-native analytical terrain");
        requireNonNull(foreignProtection, "foreign structure protection index");
        // Only a planning-stage blueprint with generator version 8 and no regional plans yet is
        // accepted; anything else throws IllegalArgumentException before any sampling.
        if (c3Blueprint.stage() != WorldBlueprintV3.BlueprintStage.PLANNING
                || c3Blueprint.versions().generatorVersion() != 8
                || !c3Blueprint.regionalPlans().isEmpty()) {
            throw new IllegalArgumentException(
                "generator-native grid requires an unexpanded current C3 blueprint");
        }
        final ZoneTopologyV4 topology = c3Blueprint.zoneTopology();
        // The lattice is anchored at the origin aligned down to 256, but the disk test measures
        // from the unaligned origin, so cells near the rim are kept or dropped by their true
        // distance.
        final int minimumX = alignDown(topology.origin().x(), GRID_STEP_BLOCKS);
        final int minimumZ = alignDown(topology.origin().z(), GRID_STEP_BLOCKS);
        final int radius = topology.auditOuterRadiusBlocks();
        // Layout samples (layoutProbeSample) and exact samples (interiorSample) live in separate
        // maps, so a column may hold one of each without one replacing the other.
        final Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> layoutSamples = new Long2ObjectOpenHashMap<>();
        final Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> exactSamples = new Long2ObjectOpenHashMap<>();
        final TopologySampleCache topologySamples = new TopologySampleCache(topology);
        // One diagnostics object collects counters from every cache and view of this build.
        final MutableDiagnostics diagnostics = new MutableDiagnostics();
        final WaterSafetyCache waterSafety = new WaterSafetyCache(generatorNativeOracle, diagnostics);
        // Shared by all zone views and the BuildResult through sealLocalEnvelopeExact; each
        // eviction adds one to localEnvelopeSealCacheEvictions.
        final Map<LocalEnvelopeSealKey, LocalEnvelopeSealResult> localEnvelopeSeals =
            boundedCache(MAXIMUM_CACHED_LOCAL_ENVELOPE_SEALS, () -> diagnostics.localEnvelopeSealCacheEvictions += 1L);
        final ArrayList<DynamicRegionalPlanner.ZoneGrid> grids = new ArrayList<>(MacroZone.values().length);
        final ArrayList<RegionalGridRoutePlanner.RoutingGridView> routingViews =
            new ArrayList<>(MacroZone.values().length);
        // Grids and views are appended in progression order, which the BuildResult constructor
        // checks entry by entry.
        for (final MacroZone zone : MacroZone.progressionOrder()) {
            final ArrayList<DynamicRegionalPlanner.UsableCell> usable = new ArrayList<>();
            // The square spans -radius..+radius around the aligned origin; the circle test below
            // drops its corners.
            for (int x = minimumX - radius; x <= minimumX + radius; x += GRID_STEP_BLOCKS) {
                for (int z = minimumZ - radius; z <= minimumZ + radius; z += GRID_STEP_BLOCKS) {
                    final long deltaX = (long) x - topology.origin().x();
                    final long deltaZ = (long) z - topology.origin().z();
                    // Deltas are long so squaring a large offset cannot overflow int.
                    if (deltaX * deltaX + deltaZ * deltaZ > (long) radius * radius) {
                        continue;
                    }
                    // Each zone pass rescans every lattice point, but zone samples come from the
                    // shared cache, so the topology is sampled once per point across all passes.
                    if (topologySamples.sample(x, z) != zone || foreignProtection.blocksPoint(x, z)) {
                        continue;
                    }
                    final TerrainOracle.ColumnSample sample = layoutSample(
                        layoutSamples,
                        generatorNativeOracle,
                        diagnostics,
                        x,
                        z
                    );
                    if (suitable(sample)) {
                        final int clearance = provenInlandClearance(
                            topologySamples,
                            generatorNativeOracle,
                            layoutSamples,
                            diagnostics,
                            zone,
                            x,
                            z
                        );
                        final int center = sample.surfaceY();
                        // Relief only lowers the score; it never removes a suitable cell.
                        final int relief = localRelief(generatorNativeOracle, layoutSamples, diagnostics, x, z, center);
                        // Score starts at 10000, loses 500 per block of relief and gains 250 on a
                        // preferred settlement biome, floored at 0. Relief 4 on a preferred biome
                        // gives 8250; relief 21 without one gives -500, clamped to 0.
                        usable.add(new DynamicRegionalPlanner.UsableCell(
                            new RegionalSettlementPlan.Point(x, z),
                            center,
                            clearance,
                            Math.max(
                                0,
                                10_000
                                    - relief * 500
                                    + (sample.preferredSettlementBiome() ? 250 : 0)
                            )
                        ));
                    }
                }
            }
            // Blueprint cities are looked up by the zone's progression index, so the city list
            // must follow progression order.
            final WorldBlueprintV3.Point blueprintCenter = c3Blueprint.cities()
                .get(zone.progressionIndex())
                .center();
            final RegionalSettlementPlan.Point center = new RegionalSettlementPlan.Point(
                blueprintCenter.x(),
                blueprintCenter.z()
            );
            // A zone whose largest orthogonally connected group of cells is below the schedule
            // minimum fails the whole build; planning attempts are reported as 0 at this stage.
            requireMinimumConnected(
                zone,
                usable,
                FailureStage.COARSE_GRID,
                0
            );
            grids.add(new DynamicRegionalPlanner.ZoneGrid(
                c3Blueprint.worldSeed(),
                zone,
                GRID_STEP_BLOCKS,
                usable,
                center
            ));
            // Each view keeps its own zone, rejected nodes and edges, revision and unary cache,
            // but shares every sample and seal cache with the other zones.
            routingViews.add(new GeneratorNativeRoutingGridView(
                topology,
                topologySamples,
                zone,
                generatorNativeOracle,
                layoutSamples,
                exactSamples,
                waterSafety,
                foreignProtection,
                localEnvelopeSeals,
                diagnostics
            ));
        }
        return new BuildResult(
            grids,
            routingViews,
            diagnostics,
            generatorNativeOracle,
            exactSamples,
            topology,
            topologySamples,
            waterSafety,
            foreignProtection,
            localEnvelopeSeals
        );
    }

    /**
     * Returns the first clearance in CLEARANCE_LEVELS_DESCENDING (capital, trader town, small
     * town, village, hamlet) whose stencil around the cell is fully proven, or 0 when none is. A
     * failing level costs only the probes up to its first failure, because clearanceProven returns
     * at once.
     */
    private static int provenInlandClearance(
        final TopologySampleCache topologySamples,
        final TerrainOracle oracle,
        final Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> layoutSamples,
        final MutableDiagnostics diagnostics,
        final MacroZone zone,
        final int centerX,
        final int centerZ
    ) {
        for (final int clearance : CLEARANCE_LEVELS_DESCENDING) {
            if (clearanceProven(
                topologySamples,
                oracle,
                layoutSamples,
                diagnostics,
                zone,
                centerX,
                centerZ,
                clearance
            )) {
                return clearance;
            }
        }
        return 0;
    }

    /**
     * True when every stencil probe around the centre samples to the same zone and passes
     * suitable. Zone is tested first, so probes outside the zone never draw a layout sample;
     * nearer probes come first, so nearby failures end the test early.
     */
    private static boolean clearanceProven(
        final TopologySampleCache topologySamples,
        final TerrainOracle oracle,
        final Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> layoutSamples,
        final MutableDiagnostics diagnostics,
        final MacroZone zone,
        final int centerX,
        final int centerZ,
        final int clearanceRadius
    ) {
        List<RegionalSettlementPlan.Point> stencilOffsets = CLEARANCE_STENCILS.get(clearanceRadius);
        // A radius without a precomputed stencil gets a freshly built one on each call.
        if (stencilOffsets == null) {
            stencilOffsets = clearanceStencilOffsets(clearanceRadius);
        }
        for (final RegionalSettlementPlan.Point offset : stencilOffsets) {
            final int x = centerX + offset.x();
            final int z = centerZ + offset.z();
            if (topologySamples.sample(x, z) != zone) {
                return false;
            }
            if (!suitable(layoutSample(layoutSamples, oracle, diagnostics, x, z))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Largest absolute surface difference between the cell and its four neighbours one coarse step
     * away: neighbours at 70, 64, 66 and 61 around a centre of 64 give 6. Neighbours are sampled
     * whether or not they lie in the zone or disk, and the samples stay in the layout cache.
     */
    private static int localRelief(
        final TerrainOracle oracle,
        final Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> layoutSamples,
        final MutableDiagnostics diagnostics,
        final int x,
        final int z,
        final int center
    ) {
        return Math.max(
            Math.max(
                Math.max(
                    Math.abs(layoutSample(layoutSamples, oracle, diagnostics, x - GRID_STEP_BLOCKS, z)
                        .surfaceY() - center),
                    Math.abs(layoutSample(layoutSamples, oracle, diagnostics, x + GRID_STEP_BLOCKS, z)
                        .surfaceY() - center)
                ),
                Math.abs(layoutSample(layoutSamples, oracle, diagnostics, x, z - GRID_STEP_BLOCKS)
                    .surfaceY() - center)
            ),
            Math.abs(layoutSample(layoutSamples, oracle, diagnostics, x, z + GRID_STEP_BLOCKS)
                .surfaceY() - center)
        );
    }

    /**
     * Memoised layoutProbeSample per packed column; only misses raise layoutProbeSamples. A null
     * from the oracle throws NullPointerException naming the column, and nothing is stored for it.
     */
    private static TerrainOracle.ColumnSample layoutSample(
        final Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> layoutSamples,
        final TerrainOracle oracle,
        final MutableDiagnostics diagnostics,
        final int x,
        final int z
    ) {
        final long key = pointKey(x, z);
        final TerrainOracle.ColumnSample existing = layoutSamples.get(key);
        if (existing != null) {
            return existing;
        }
        final TerrainOracle.ColumnSample sample = requireNonNull(
            oracle.layoutProbeSample(x, z),
            "layoutProbeSample returned null at " + x + "," + z
        );
        diagnostics.layoutProbeSamples += 1L;
        layoutSamples.put(key, sample);
        return sample;
    }

    /**
     * Memoised interiorSample that locks the shared map itself, so concurrent callers from routing
     * views and BuildResult get one sample per column and count one miss. A null from the oracle
     * throws NullPointerException naming the column.
     */
    private static TerrainOracle.ColumnSample exactSample(
        final Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> exactSamples,
        final TerrainOracle oracle,
        final MutableDiagnostics diagnostics,
        final int x,
        final int z
    ) {
        synchronized (exactSamples) {
            final long key = pointKey(x, z);
            final TerrainOracle.ColumnSample existing = exactSamples.get(key);
            if (existing != null) {
                return existing;
            }
            final TerrainOracle.ColumnSample sample = requireNonNull(
                oracle.interiorSample(x, z),
                "interiorSample returned null at " + x + "," + z
            );
            diagnostics.exactInteriorSamples += 1L;
            exactSamples.put(key, sample);
            return sample;
        }
    }

    private static void requireMinimumConnected(
        final MacroZone zone,
        final List<DynamicRegionalPlanner.UsableCell> cells,
        final FailureStage stage,
        final int planningAttempts
    ) {
        final int largest = largestConnectedComponentSize(cells);
        // The minimum comes from C3RegionalRoleSchedule.minimumTarget(5, zone); the exception
        // reports the usable cell count, the largest group and this minimum.
        final int minimumRequiredCells = C3RegionalRoleSchedule.minimumTarget(5, zone);
        if (largest < minimumRequiredCells) {
            throw new GridBuildException(
                GridFailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES,
                zone,
                stage,
                cells.size(),
                largest,
                minimumRequiredCells,
                planningAttempts
            );
        }
    }

    /** Size of the largest orthogonally connected group of coarse cells. */
    private static int largestConnectedComponentSize(
        final List<DynamicRegionalPlanner.UsableCell> cells
    ) {
        // Breadth-first flood over cell points: removing a point from remaining marks it visited,
        // so queued duplicates and neighbours that are not cells fail the remove and are skipped.
        // Each outer pass consumes one component. Cells at (0,0), (256,0), (512,0) and (0,512)
        // form groups of 3 and 1, giving 3; an empty list gives 0.
        final HashSet<RegionalSettlementPlan.Point> remaining = new HashSet<>(cells.size());
        for (final DynamicRegionalPlanner.UsableCell cell : cells) {
            remaining.add(cell.point());
        }
        int largest = 0;
        while (!remaining.isEmpty()) {
            final RegionalSettlementPlan.Point seed = remaining.iterator().next();
            final ArrayDeque<RegionalSettlementPlan.Point> queue = new ArrayDeque<>();
            queue.add(seed);
            int count = 0;
            while (!queue.isEmpty()) {
                final RegionalSettlementPlan.Point point = queue.removeFirst();
                if (!remaining.remove(point)) {
                    continue;
                }
                count++;
                queue.add(new RegionalSettlementPlan.Point(
                    point.x() - GRID_STEP_BLOCKS,
                    point.z()
                ));
                queue.add(new RegionalSettlementPlan.Point(
                    point.x() + GRID_STEP_BLOCKS,
                    point.z()
                ));
                queue.add(new RegionalSettlementPlan.Point(
                    point.x(),
                    point.z() - GRID_STEP_BLOCKS
                ));
                queue.add(new RegionalSettlementPlan.Point(
                    point.x(),
                    point.z() + GRID_STEP_BLOCKS
                ));
            }
            largest = Math.max(largest, count);
        }
        return largest;
    }

    /**
     * Settlement test: no water, lava, ocean biome or mountain biome, stable ground within five,
     * and two blocks clear. routable below drops only the mountain condition, so mountain columns
     * can carry routes but never settlement cells or exact anchors.
     */
    private static boolean suitable(final TerrainOracle.ColumnSample sample) {
        return !sample.water()
            && !sample.lava()
            && !sample.oceanBiome()
            && !sample.mountainBiome()
            && sample.stableGroundWithinFive()
            && sample.twoBlocksClear();
    }

    private static boolean routable(final TerrainOracle.ColumnSample sample) {
        return !sample.water()
            && !sample.lava()
            && !sample.oceanBiome()
            && sample.stableGroundWithinFive()
            && sample.twoBlocksClear();
    }

    /**
     * Packs x into the high 32 bits and z, treated as unsigned, into the low 32 bits; the xor acts
     * as an or because the shifted x has no low bits. x = 1, z = -1 gives 0x00000001_FFFFFFFF, and
     * the int casts recover 1 and -1. Plain long order of keys does not follow x-then-z order when
     * z is negative.
     */
    private static long pointKey(final int x, final int z) {
        return ((long) x << 32) ^ (z & 0xffff_ffffL);
    }

    /**
     * Builds an access-ordered cache that drops its eldest entry beyond the bound and counts each
     * eviction.
     */
    private static <K, V> Map<K, V> boundedCache(
        final int maximumSize,
        final Runnable evictionMetric
    ) {
        // The bound must be at least one. The third constructor argument selects access order, so
        // get moves an entry to the end and the eldest is the least recently used;
        // removeEldestEntry runs after each put and drops one entry once size exceeds the bound.
        // Initial capacity is capped at 4096 so large bounds do not preallocate. The map has no
        // locking of its own.
        if (maximumSize < 1) {
            throw new IllegalArgumentException("bounded cache needs at least one entry");
        }
        requireNonNull(evictionMetric, "cache eviction counter");
        return new LinkedHashMap<>(Math.min(maximumSize, 4096), 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
                final boolean evict = size() > maximumSize;
                if (evict) {
                    evictionMetric.run();
                }
                return evict;
            }
        };
    }

    /**
     * Rounds toward negative infinity to a multiple of step: alignDown(-10, 256) is -256 and
     * alignDown(300, 256) is 256.
     */
    private static int alignDown(final int value, final int step) {
        return Math.floorDiv(value, step) * step;
    }

    /**
     * Smallest multiple of step not below value: alignUp(-10, 16) is 0 and alignUp(32, 16) stays
     * 32; addExact throws instead of wrapping near Integer.MAX_VALUE.
     */
    private static int alignUp(final int value, final int step) {
        final int lower = alignDown(value, step);
        return lower == value ? value : Math.addExact(lower, step);
    }

    /**
     * Counts exactly the 16-block nodes inside the audit disk, column by column; any overflow of the
     * geometry fails instead of returning a wrong bound.
     */
    private static int exactRoutingDomainNodeBound(
        final ZoneTopologyV4 topology
    ) {
        // Worked case: origin (0,0), radius 32. Columns x = -32, -16, 0, 16, 32 have half-heights
        // 0, 27, 32, 27, 0 and aligned z ranges of 1, 3, 5, 3 and 1 nodes, so the bound is 13. The
        // result caps the visited-node map of CandidateRoutingComponentAuthority, which can never
        // need more nodes than the disk holds.
        final int step = 16;
        final int radius = topology.auditOuterRadiusBlocks();
        final int originX = topology.origin().x();
        final int originZ = topology.origin().z();
        // Only 16-aligned columns are counted, so the x range is pulled inward to the first and
        // last aligned columns inside the disk.
        final int minimumX = alignUp(Math.subtractExact(originX, radius), step);
        final int maximumX = alignDown(Math.addExact(originX, radius), step);
        final long radiusSquared = Math.multiplyExact((long) radius, radius);
        long count = 0L;
        for (int x = minimumX; x <= maximumX; x = Math.addExact(x, step)) {
            final long deltaX = (long) x - originX;
            final long remainingHorizontal =
                Math.subtractExact(radiusSquared, Math.multiplyExact(deltaX, deltaX));
            // Half the chord at this column, rounded down, so the z range never includes a column
            // outside the circle.
            final int halfHeight = integerFloorSqrt(remainingHorizontal);
            final int minimumZ = alignUp(Math.subtractExact(originZ, halfHeight), step);
            final int maximumZ = alignDown(Math.addExact(originZ, halfHeight), step);
            // A column whose chord holds no aligned z adds nothing.
            if (minimumZ <= maximumZ) {
                count = Math.addExact(count, Math.floorDiv((long) maximumZ - minimumZ, step) + 1L);
            }
        }
        // toIntExact throws when the count exceeds int range instead of returning a truncated
        // bound.
        return Math.toIntExact(count);
    }

    /**
     * Clearance radius for a role: its envelope radius plus 384 blocks.
     */
    private static int clearanceFor(final RegionalSettlementPlan.LocationRole role) {
        return role.envelopeRadiusBlocks() + 384;
    }

    /**
     * Floor square root of a non-negative long. It starts from the double estimate and corrects it
     * in both directions, since the double conversion can be off by one for large inputs. For 99
     * the estimate is 9 and stays, because 10 * 10 = 100 > 99 and 9 * 9 = 81 ≤ 99.
     */
    private static int integerFloorSqrt(final long value) {
        int candidate = (int) Math.sqrt((double) value);
        while ((long) (candidate + 1) * (candidate + 1) <= value) {
            candidate++;
        }
        while ((long) candidate * candidate > value) {
            candidate--;
        }
        return candidate;
    }

    /** Synchronized memo of zone-topology samples, keyed by column. */
    static final class TopologySampleCache {
        private final ZoneTopologyV4 topology;
        private final MacroZone[] zonesByOrdinal;
        /**
         * Stores ordinal + 1 per column, so the default 0 means not yet sampled; reading through
         * toUnsignedInt lets up to 255 zone constants fit in a byte.
         */
        private final Long2ByteOpenHashMap samples;

        TopologySampleCache(final ZoneTopologyV4 topology) {
            this.topology = requireNonNull(topology, "cached zone topology");
            this.zonesByOrdinal = MacroZone.values();
            this.samples = new Long2ByteOpenHashMap();
            this.samples.defaultReturnValue((byte) 0);
        }

        /**
         * Shared by the build loop, the clearance probes and every routing view; a miss calls
         * ZoneTopologyV4.sample once and keeps the answer with no size bound.
         */
        synchronized MacroZone sample(final int x, final int z) {
            final long key = pointKey(x, z);
            final byte cached = samples.get(key);
            if (cached != 0) {
                return zonesByOrdinal[Byte.toUnsignedInt(cached) - 1];
            }
            final MacroZone zone = topology.sample(x, z);
            samples.put(key, (byte) (zone.ordinal() + 1));
            return zone;
        }

        /**
         * Number of distinct columns sampled so far.
         */
        synchronized int cachedSampleCount() {
            return samples.size();
        }
    }

    /**
     * One zone's 16-block routing grid over the shared caches. A node is a 16-aligned column
     * inside the audit disk and the zone, not foreign-protected and not rejected by a route seal.
     * The same object answers component proofs, placement-support and gateway-stub heights, and
     * exact unary placement checks. Rejections found while sealing routes are kept here and each
     * new one bumps routingAuthorityRevision, which the unary cache compares against to decide
     * when an acceptance must be rechecked.
     */
    private static final class GeneratorNativeRoutingGridView
        implements RegionalGridRoutePlanner.RevisionStableUndirectedRoutingGridView,
        PrimitiveRoutingComponentAuthority, PlacementSupportSurfaceAuthority,
        GatewayStubSurfaceAuthority {
        /**
         * CandidateRoutingComponentAuthority and BuildResult both require this step to be 16.
         */
        private static final int ROUTING_GRID_STEP_BLOCKS = 16;

        private final ZoneTopologyV4 topology;
        private final TopologySampleCache topologySamples;
        private final MacroZone zone;
        private final TerrainOracle generatorNativeOracle;
        private final Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> layoutSamples;
        private final Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> exactSamples;
        private final WaterSafetyCache waterSafety;
        private final ForeignStructureProtectionIndex foreignProtection;
        private final Map<LocalEnvelopeSealKey, LocalEnvelopeSealResult> localEnvelopeSeals;
        /**
         * Per-view cache of exact unary placement results; each eviction is counted against this
         * view's zone.
         */
        private final Map<ExactLocalPlacementUnaryKey, ExactLocalPlacementUnaryResult>
            exactLocalPlacementUnaryResults;
        private final MutableDiagnostics diagnostics;
        /**
         * Grid nodes whose exact sample failed routable during a seal; from then on the routing
         * and gateway guards refuse them. The set only grows.
         */
        private final LongOpenHashSet rejectedRoutingNodes = new LongOpenHashSet();
        /**
         * Grid edges rejected during a seal for foreign protection or surface water; allowsStep
         * refuses them afterwards. The set only grows.
         */
        private final HashSet<RouteSegmentKey> rejectedRoutingSegments = new HashSet<>();
        private final CandidateRoutingComponentAuthority routingComponents;
        /**
         * Starts at 0 and rises by one per newly rejected node or edge; incrementExact throws
         * rather than wrap.
         */
        private long routingAuthorityRevision;

        private GeneratorNativeRoutingGridView(
            final ZoneTopologyV4 topology,
            final TopologySampleCache topologySamples,
            final MacroZone zone,
            final TerrainOracle generatorNativeOracle,
            final Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> layoutSamples,
            final Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> exactSamples,
            final WaterSafetyCache waterSafety,
            final ForeignStructureProtectionIndex foreignProtection,
            final Map<LocalEnvelopeSealKey, LocalEnvelopeSealResult> localEnvelopeSeals,
            final MutableDiagnostics diagnostics
        ) {
            this.topology = requireNonNull(topology, "zone topology");
            this.topologySamples = requireNonNull(topologySamples, "zone topology sample cache");
            this.zone = requireNonNull(zone, "routing macro zone");
            this.generatorNativeOracle = requireNonNull(
                generatorNativeOracle,
                "generator-native terrain"
            );
            this.layoutSamples = requireNonNull(layoutSamples, "layout sample cache");
            this.exactSamples = requireNonNull(exactSamples, "exact sample cache");
            this.waterSafety = requireNonNull(waterSafety, "water safety cache");
            this.foreignProtection = requireNonNull(
                foreignProtection,
                "foreign structure protection index"
            );
            this.localEnvelopeSeals = requireNonNull(
                localEnvelopeSeals,
                "shared local-envelope seal cache"
            );
            this.diagnostics = requireNonNull(diagnostics, "sampling diagnostics");
            // The eviction hook reports against this view's zone in the per-zone audit.
            this.exactLocalPlacementUnaryResults = boundedCache(
                MAXIMUM_CACHED_LOCAL_PLACEMENT_UNARY_RESULTS,
                () -> this.diagnostics.recordPrimitiveExactUnaryCacheEviction(this.zone)
            );
            // The component authority reads surfaces and steps back through this view and is
            // capped at the exact node count of the audit disk.
            this.routingComponents = new CandidateRoutingComponentAuthority(
                this,
                this::insideRoutingDomain,
                exactRoutingDomainNodeBound(topology)
            );
        }

        @Override
        public int gridStepBlocks() {
            return ROUTING_GRID_STEP_BLOCKS;
        }

        @Override
        public long routingAuthorityRevision() {
            return routingAuthorityRevision;
        }

        /**
         * Wraps sampleSurfaceY as a cell with clearance and score 0, or null when the column is
         * not a routable node.
         */
        @Override
        public DynamicRegionalPlanner.UsableCell sample(final RegionalSettlementPlan.Point point) {
            requireNonNull(point, "regional routing point");
            final long surfaceY = sampleSurfaceY(point.x(), point.z());
            return surfaceY == Long.MIN_VALUE
                ? null
                : new DynamicRegionalPlanner.UsableCell(
                    point,
                    Math.toIntExact(surfaceY),
                    0,
                    0
                );
        }

        /**
         * Long.MIN_VALUE marks a column that is off the lattice, outside the disk or zone,
         * protected, rejected, or not routable on its layout sample; otherwise it is the layout
         * surface Y.
         */
        @Override
        public long sampleSurfaceY(final int x, final int z) {
            final TerrainOracle.ColumnSample sample = guardedLayoutSample(x, z);
            return sample == null || !routable(sample) ? Long.MIN_VALUE : sample.surfaceY();
        }

        /**
         * Same guards as a routing node, but the layout surface is returned without the routable
         * test, so wet or unstable node columns still report a height.
         */
        @Override
        public long placementSupportSurfaceY(final int x, final int z) {
            final TerrainOracle.ColumnSample sample = guardedLayoutSample(x, z);
            return sample == null ? Long.MIN_VALUE : sample.surfaceY();
        }

        /**
         * Gateway stubs may sit off the 16-block lattice: only rejected nodes, protection, disk
         * and zone are checked before the routable test. The rejected set holds lattice keys only,
         * so an off-lattice column never matches it.
         */
        @Override
        public long gatewayStubSurfaceY(final int x, final int z) {
            if (!rejectedRoutingNodes.isEmpty()
                && rejectedRoutingNodes.contains(pointKey(x, z))
            ) {
                return Long.MIN_VALUE;
            }
            final TerrainOracle.ColumnSample sample = guardedPlacementSample(x, z);
            return sample == null || !routable(sample) ? Long.MIN_VALUE : sample.surfaceY();
        }

        /**
         * Returns 0 for a column that passes all routing-node guards and Long.MIN_VALUE otherwise,
         * without drawing a layout sample.
         */
        @Override
        public long placementSupportProbe(final int x, final int z) {
            return guardedRoutingPoint(x, z) ? 0L : Long.MIN_VALUE;
        }

        private TerrainOracle.ColumnSample guardedLayoutSample(final int x, final int z) {
            if (!guardedRoutingPoint(x, z)) {
                return null;
            }
            return layoutSample(layoutSamples, generatorNativeOracle, diagnostics, x, z);
        }

        private TerrainOracle.ColumnSample guardedPlacementSample(final int x, final int z) {
            if (!guardedPlacementPoint(x, z)) {
                return null;
            }
            return layoutSample(layoutSamples, generatorNativeOracle, diagnostics, x, z);
        }

        /**
         * Checks run in order: lattice alignment, rejected nodes, then the placement checks. The
         * isEmpty test skips hashing while nothing has been rejected.
         */
        private boolean guardedRoutingPoint(final int x, final int z) {
            if ((Math.floorMod(x, ROUTING_GRID_STEP_BLOCKS) != 0)
                || (Math.floorMod(z, ROUTING_GRID_STEP_BLOCKS) != 0)
            ) {
                return false;
            }
            if (!rejectedRoutingNodes.isEmpty()
                && rejectedRoutingNodes.contains(pointKey(x, z))
            ) {
                return false;
            }
            return guardedPlacementPoint(x, z);
        }

        /**
         * Protection first, then the bounding box, then the exact disk test, then zone; the box
         * test also keeps the squared sum small. coarseRoutingSamples counts every call that
         * passes, repeats included, not distinct columns.
         */
        private boolean guardedPlacementPoint(final int x, final int z) {
            if (foreignProtection.blocksPoint(x, z)) {
                return false;
            }
            final long deltaX = (long) x - topology.origin().x();
            final long deltaZ = (long) z - topology.origin().z();
            final int radius = topology.auditOuterRadiusBlocks();
            if (Math.abs(deltaX) > radius
                || Math.abs(deltaZ) > radius
                || deltaX * deltaX + deltaZ * deltaZ > (long) radius * radius
                || topologySamples.sample(x, z) != zone
            ) {
                return false;
            }
            diagnostics.coarseRoutingSamples += 1L;
            return true;
        }

        /**
         * Domain for the component search: lattice alignment and the audit disk only. Zone,
         * protection and rejections are enforced by sampleSurfaceY and allowsStep, which the
         * search calls as well.
         */
        private boolean insideRoutingDomain(final int x, final int z) {
            if ((Math.floorMod(x, ROUTING_GRID_STEP_BLOCKS) != 0)
                || (Math.floorMod(z, ROUTING_GRID_STEP_BLOCKS) != 0)
            ) {
                return false;
            }
            final long deltaX = (long) x - topology.origin().x();
            final long deltaZ = (long) z - topology.origin().z();
            final int radius = topology.auditOuterRadiusBlocks();
            return Math.abs(deltaX) <= radius
                && Math.abs(deltaZ) <= radius
                && deltaX * deltaX + deltaZ * deltaZ <= (long) radius * radius;
        }

        @Override
        public boolean allowsStep(
            final RegionalSettlementPlan.Point from,
            final RegionalSettlementPlan.Point to
        ) {
            requireNonNull(from, "first regional route segment node");
            requireNonNull(to, "second regional route segment node");
            return allowsStep(from.x(), from.z(), to.x(), to.z());
        }

        /**
         * Throws IllegalArgumentException unless the ends are exactly 16 apart in Manhattan
         * distance; a valid step is allowed unless its edge was rejected during a seal.
         * RouteSegmentKey orders its ends, so an edge rejected in one direction is refused in
         * both.
         */
        @Override
        public boolean allowsStep(
            final int fromX,
            final int fromZ,
            final int toX,
            final int toZ
        ) {
            requireValidRouteSegment(fromX, fromZ, toX, toZ);
            return rejectedRoutingSegments.isEmpty()
                || !rejectedRoutingSegments.contains(new RouteSegmentKey(
                    new RegionalSettlementPlan.Point(fromX, fromZ),
                    new RegionalSettlementPlan.Point(toX, toZ)
                ));
        }

        /**
         * The terrain step must be exactly 10, the same height limit the component search applies
         * between neighbouring nodes; any other value throws.
         */
        @Override
        public RegionalGridRoutePlanner.CertifiedSiteComponents certifiedSiteComponents(
            final List<DynamicRegionalPlanner.UsableCell> cells,
            final int maximumTerrainStep,
            final int minimumSettlementTarget
        ) {
            if (maximumTerrainStep != 10) {
                throw new IllegalArgumentException(
                    "production C3 routing components require the versioned relief limit");
            }
            return routingComponents.classify(cells, minimumSettlementTarget);
        }

        /**
         * Same check as the list form, for keys already packed and in POINT_KEY_ORDER.
         */
        @Override
        public RegionalGridRoutePlanner.CertifiedSiteComponents certifiedSiteComponents(
            final long[] canonicalPackedCandidates,
            final int maximumTerrainStep,
            final int minimumSettlementTarget
        ) {
            if (maximumTerrainStep != 10) {
                throw new IllegalArgumentException(
                    "production C3 routing components require the versioned relief limit");
            }
            return routingComponents.classify(canonicalPackedCandidates, minimumSettlementTarget);
        }

        /**
         * Same relief requirement; the proof is answered from the retained component search.
         */
        @Override
        public PrimitiveRoutingComponentAuthority.TranslatedComponentProof certifiedSameComponentTranslations(
            final long[] canonicalAnchors,
            final long[] translationSignatures,
            final BitSet[] anchorsByTranslation,
            final int maximumTerrainStep
        ) {
            if (maximumTerrainStep != 10) {
                throw new IllegalArgumentException(
                    "production C3 routing components require the versioned relief limit");
            }
            return routingComponents.classifySameComponentTranslations(
                canonicalAnchors,
                translationSignatures,
                anchorsByTranslation
            );
        }

        /**
         * Drops all retained search state so the next classify starts from scratch; the revision
         * is left unchanged.
         */
        @Override
        public void releaseCertifiedSiteComponentWorkspace() {
            routingComponents.invalidate();
        }

        @Override
        public boolean hasExactLocalEnvelopeSurfacePreflightAuthority() {
            return true;
        }

        /**
         * Delegates to the shared water cache, so preflights from every zone view share entries
         * for the same envelope object and anchor.
         */
        @Override
        public LocalSurfacePreflight exactLocalEnvelopeSurfacePreflight(
            final LocalPlaceEnvelope envelope,
            final int anchorX,
            final int anchorZ
        ) {
            return waterSafety.exactLocalEnvelopeSurfacePreflight(envelope, anchorX, anchorZ);
        }

        @Override
        public boolean hasExactLocalPlacementUnaryPreflightAuthority() {
            return true;
        }

        /**
         * Checks one template placement at an anchor in this zone, in order: exact anchor
         * suitable, envelope surface preflight clear, gateway and its outward port routable on
         * exact samples with an allowed step, then the full envelope seal. The first failing stage
         * gives a typed rejection, and an arithmetic overflow anywhere gives
         * WORLD_COORDINATE_OVERFLOW. Each result is cached under its key and stamped with the
         * revision current when it was computed.
         */
        @Override
        public synchronized ExactLocalPlacementUnaryResult exactLocalPlacementUnaryPreflight(
            final MacroZone requestedZone,
            final int templateOrdinal,
            final LocalLayoutEvidence layoutEvidence,
            final LocalPlaceEnvelope envelope,
            final LocalPlaceGateway gateway,
            final RegionalSettlementPlan.Point anchor
        ) {
            requireNonNull(requestedZone, "exact unary macro zone");
            requireNonNull(layoutEvidence, "exact unary layout evidence");
            requireNonNull(envelope, "exact unary local envelope");
            requireNonNull(gateway, "exact unary gateway");
            requireNonNull(anchor, "exact unary anchor");
            // A view only answers for its own zone; the zone is also part of the cache key.
            if (requestedZone != zone) {
                throw new IllegalArgumentException(
                    "exact unary request belongs to another routing macro zone");
            }
            final String envelopeHash = envelope.canonicalHash();
            final ExactLocalPlacementUnaryKey key = new ExactLocalPlacementUnaryKey(
                requestedZone,
                templateOrdinal,
                layoutEvidence,
                envelopeHash,
                gateway,
                anchor
            );
            // A cached rejection is returned as it is at any revision. A cached acceptance from an
            // older revision is rechecked against the current grid: it is restamped when the
            // gateway's outward step still holds and turned into a gateway rejection otherwise,
            // and the update replaces the cached entry. Anchor, preflight and seal are not
            // recomputed on this path.
            final ExactLocalPlacementUnaryResult cached = exactLocalPlacementUnaryResults.get(key);
            if (cached != null) {
                diagnostics.recordPrimitiveExactUnaryCacheHit(zone);
                if (!cached.accepted() || cached.routingAuthorityRevision() == routingAuthorityRevision) {
                    return cached;
                }
                final ExactLocalPlacementUnaryResult refreshed = cached.gatewayStillAuthorized(this)
                    ? cached.withRoutingAuthorityRevision(routingAuthorityRevision)
                    : cached.gatewayRejectedAtRevision(routingAuthorityRevision);
                exactLocalPlacementUnaryResults.put(key, refreshed);
                return refreshed;
            }
            diagnostics.recordPrimitiveExactUnaryCacheMiss(zone);
            ExactLocalPlacementUnaryResult result;
            try {
                final TerrainOracle.ColumnSample exactLocation = exactSample(
                    exactSamples,
                    generatorNativeOracle,
                    diagnostics,
                    anchor.x(),
                    anchor.z()
                );
                // The anchor must pass the settlement test, mountain condition included, on its
                // exact interior sample.
                if (!suitable(exactLocation)) {
                    result = ExactLocalPlacementUnaryResult.rejected(
                        zone,
                        templateOrdinal,
                        layoutEvidence.templateHash(),
                        anchor,
                        DynamicRegionalPlanner.ExactPlacementFailureStage.EXACT_LOCATION,
                        DynamicRegionalPlanner.ExactPlacementFailureReason.EXACT_LOCATION_UNSUITABLE,
                        "EXACT_LOCATION_UNSUITABLE:ordinal=" + templateOrdinal,
                        routingAuthorityRevision
                    );
                } else {
                    final LocalSurfacePreflight preflight = waterSafety
                        .exactLocalEnvelopeSurfacePreflight(envelope, anchor.x(), anchor.z());
                    if (!preflight.clear()) {
                        result = ExactLocalPlacementUnaryResult.rejected(
                            zone,
                            templateOrdinal,
                            layoutEvidence.templateHash(),
                            anchor,
                            DynamicRegionalPlanner.ExactPlacementFailureStage.SURFACE_PREFLIGHT,
                            DynamicRegionalPlanner.ExactPlacementFailureReason.fromSealFailure(
                                preflight.sealFailure()),
                            preflight.sealFailure().name() + ":ordinal=" + templateOrdinal,
                            routingAuthorityRevision
                        );
                    } else {
                        // Gateway position is the anchor plus the gateway's relative point;
                        // addExact throws on overflow, which the catch below turns into a
                        // coordinate rejection.
                        final RegionalSettlementPlan.Point gatewayRelative = gateway.relativePoint();
                        final RegionalSettlementPlan.Point gatewayPoint = new RegionalSettlementPlan.Point(
                            Math.addExact(anchor.x(), gatewayRelative.x()),
                            Math.addExact(anchor.z(), gatewayRelative.z())
                        );
                        // An exact sample is drawn only where the view's guarded layout check
                        // accepts the column as a routable node; otherwise the gateway counts as
                        // missing.
                        final TerrainOracle.ColumnSample exactGateway = sample(gatewayPoint) == null
                            ? null
                            : exactSample(
                                exactSamples,
                                generatorNativeOracle,
                                diagnostics,
                                gatewayPoint.x(),
                                gatewayPoint.z()
                            );
                        final LocalPlaceGateway.Outward outward = gateway.outward();
                        // The outward port is one 16-block grid step from the gateway in the
                        // outward direction; gateway (96,32) with outward (1,0) gives port
                        // (112,32).
                        final RegionalSettlementPlan.Point outwardPort = new RegionalSettlementPlan.Point(
                            Math.addExact(
                                gatewayPoint.x(),
                                Math.multiplyExact(outward.stepX(), ROUTING_GRID_STEP_BLOCKS)
                            ),
                            Math.addExact(
                                gatewayPoint.z(),
                                Math.multiplyExact(outward.stepZ(), ROUTING_GRID_STEP_BLOCKS)
                            )
                        );
                        final TerrainOracle.ColumnSample exactOutwardPort = sample(outwardPort) == null
                            ? null
                            : exactSample(
                                exactSamples,
                                generatorNativeOracle,
                                diagnostics,
                                outwardPort.x(),
                                outwardPort.z()
                            );
                        // Short-circuit order matters: allowsStep is reached only when both ends
                        // are routable, and it throws IllegalArgumentException, which is not
                        // caught here, unless the outward step has Manhattan length 16.
                        if (exactGateway == null
                            || !routable(exactGateway)
                            || exactOutwardPort == null
                            || !routable(exactOutwardPort)
                            || !allowsStep(gatewayPoint, outwardPort)
                        ) {
                            result = ExactLocalPlacementUnaryResult.rejected(
                                zone,
                                templateOrdinal,
                                layoutEvidence.templateHash(),
                                anchor,
                                DynamicRegionalPlanner.ExactPlacementFailureStage.GATEWAY,
                                DynamicRegionalPlanner.ExactPlacementFailureReason
                                    .GATEWAY_OUTWARD_PORT_NOT_ROUTABLE,
                                "C3_GATEWAY_OUTWARD_PORT_NOT_ROUTABLE:ordinal="
                                    + templateOrdinal,
                                routingAuthorityRevision
                            );
                        } else {
                            // The seal goes through the shared cache, so a seal already computed
                            // through the BuildResult is reused.
                            final LocalEnvelopeSealResult seal = sealLocalEnvelopeExact(
                                zone,
                                layoutEvidence,
                                envelope,
                                anchor,
                                topology,
                                waterSafety,
                                foreignProtection,
                                localEnvelopeSeals,
                                diagnostics
                            );
                            if (!seal.certified()) {
                                result = ExactLocalPlacementUnaryResult.rejected(
                                    zone,
                                    templateOrdinal,
                                    layoutEvidence.templateHash(),
                                    anchor,
                                    DynamicRegionalPlanner.ExactPlacementFailureStage
                                        .FINAL_ENVELOPE,
                                    DynamicRegionalPlanner.ExactPlacementFailureReason
                                        .fromSealFailure(seal.failure()),
                                    seal.failure().name() + ":ordinal=" + templateOrdinal,
                                    routingAuthorityRevision
                                );
                            } else {
                                result = ExactLocalPlacementUnaryResult.accepted(
                                    zone,
                                    templateOrdinal,
                                    layoutEvidence.templateHash(),
                                    anchor,
                                    exactLocation,
                                    gatewayPoint,
                                    exactGateway,
                                    outwardPort,
                                    exactOutwardPort,
                                    seal.certificate(),
                                    routingAuthorityRevision
                                );
                            }
                        }
                    }
                }
            } catch (final ArithmeticException ignored) {
                // Reached for any ArithmeticException in the steps above, including exact
                // arithmetic inside the preflight and the seal.
                result = ExactLocalPlacementUnaryResult.rejected(
                    zone,
                    templateOrdinal,
                    layoutEvidence.templateHash(),
                    anchor,
                    DynamicRegionalPlanner.ExactPlacementFailureStage.WORLD_COORDINATE,
                    DynamicRegionalPlanner.ExactPlacementFailureReason.WORLD_COORDINATE_OVERFLOW,
                    "C3_GATEWAY_WORLD_COORDINATE_OVERFLOW:ordinal=" + templateOrdinal,
                    routingAuthorityRevision
                );
            }
            // Both outcomes are cached, so repeating the request skips the oracle calls until the
            // bounded cache evicts the entry.
            exactLocalPlacementUnaryResults.put(key, result);
            return result;
        }

        /**
         * Seals a coarse route in four passes, each returning a rejection at its first failure:
         * exact samples routable at every centerline point, relief between consecutive points,
         * foreign protection of the road corridor, and dry surface along it. A rejection caused by
         * a grid node or edge not rejected before is recorded, bumps the revision and is reported
         * with rejectedFirst true; a repeat or an off-grid cause leaves the revision alone. On
         * success the route is rebuilt with its exact surface heights.
         */
        @Override
        public RegionalGridRoutePlanner.RouteSeal seal(final RegionalGridRoutePlanner.Route coarseRoute) {
            requireNonNull(coarseRoute, "coarse regional route");
            // Counted before any check, so every call counts as one attempt whatever its outcome.
            diagnostics.exactRouteSealAttempts += 1L;
            final ArrayList<Integer> surfaceYs = new ArrayList<>(coarseRoute.centerLine().size());
            for (final RegionalSettlementPlan.Point point : coarseRoute.centerLine()) {
                final TerrainOracle.ColumnSample sample = exactSample(
                    exactSamples,
                    generatorNativeOracle,
                    diagnostics,
                    point.x(),
                    point.z()
                );
                if (!routable(sample)) {
                    // Only 16-aligned points are remembered; add returns false for a node already
                    // rejected, so each node moves the revision at most once.
                    final boolean rejectedFirst = routingGridNode(point) && rejectedRoutingNodes.add(pointKey(point.x(), point.z()));
                    if (rejectedFirst) {
                        advanceRoutingAuthorityRevision();
                    }
                    diagnostics.rejectedRouteSeals += 1L;
                    return RegionalGridRoutePlanner.RouteSeal.rejected(
                        coarseRoute,
                        List.of(point),
                        "exact_terrain",
                        rejectedFirst
                    );
                }
                surfaceYs.add(sample.surfaceY());
            }
            // Relief is tested only on segments that are not a single grid edge; a grid edge
            // passes here whatever its exact height change. On another segment, more than 10
            // blocks between consecutive exact heights rejects without recording anything: 64 to
            // 75 fails, 64 to 74 passes.
            for (int index = 1; index < coarseRoute.centerLine().size(); index++) {
                final RegionalSettlementPlan.Point from = coarseRoute.centerLine().get(index - 1);
                final RegionalSettlementPlan.Point to = coarseRoute.centerLine().get(index);
                if (!reusableRoutingGridEdge(from, to)
                    && Math.abs((long) surfaceYs.get(index) - surfaceYs.get(index - 1)) > 10L
                ) {
                    diagnostics.rejectedRouteSeals += 1L;
                    return RegionalGridRoutePlanner.RouteSeal.rejected(
                        coarseRoute,
                        List.of(from, to),
                        "exact_gateway_stub_relief",
                        false
                    );
                }
            }
            // Only a conflict on a single grid edge is recorded; a longer or off-grid segment is
            // rejected without changing the revision.
            final RouteProtectionConflict protectionConflict =
                firstProtectedRouteSegment(coarseRoute.centerLine(), foreignProtection);
            if (protectionConflict != null) {
                final boolean rejectedFirst = reusableRoutingGridEdge(
                    protectionConflict.first(),
                    protectionConflict.second()
                ) && rejectedRoutingSegments.add(
                    new RouteSegmentKey(protectionConflict.first(), protectionConflict.second())
                );
                if (rejectedFirst) {
                    advanceRoutingAuthorityRevision();
                }
                diagnostics.rejectedRouteSeals += 1L;
                return RegionalGridRoutePlanner.RouteSeal.rejected(
                    coarseRoute,
                    List.of(protectionConflict.first(), protectionConflict.second()),
                    "foreign_structure_protection",
                    rejectedFirst
                );
            }
            // The route is passed as given; certifiesDryRoute copies it and throws for fewer than
            // two points or a non-axis-aligned segment.
            final RouteWaterCertificate waterCertificate = waterSafety.certifiesDryRoute(coarseRoute.centerLine());
            if (!waterCertificate.certified()) {
                final boolean rejectedFirst = reusableRoutingGridEdge(
                    waterCertificate.firstRejectedNode(),
                    waterCertificate.secondRejectedNode()
                ) && rejectedRoutingSegments.add(new RouteSegmentKey(
                    waterCertificate.firstRejectedNode(),
                    waterCertificate.secondRejectedNode()
                ));
                if (rejectedFirst) {
                    advanceRoutingAuthorityRevision();
                }
                diagnostics.rejectedRouteSeals += 1L;
                return RegionalGridRoutePlanner.RouteSeal.rejected(
                    coarseRoute,
                    waterCertificate.rejectedNodes(),
                    "surface_hydrology",
                    rejectedFirst
                );
            }
            // The accepted route keeps the coarse geometry and cost figures and gains the exact
            // surface heights.
            return RegionalGridRoutePlanner.RouteSeal.accepted(new RegionalGridRoutePlanner.Route(
                coarseRoute.centerLine(),
                surfaceYs,
                coarseRoute.centerlineLengthBlocks(),
                coarseRoute.weightedCost(),
                coarseRoute.expansions()
            ));
        }

        /**
         * Invalidates the component search first, so no state built under the old rejections is
         * reused, then increments; incrementExact throws on overflow.
         */
        private void advanceRoutingAuthorityRevision() {
            routingComponents.invalidate();
            routingAuthorityRevision = Math.incrementExact(routingAuthorityRevision);
        }

        private static boolean routingGridNode(final RegionalSettlementPlan.Point point) {
            return Math.floorMod(point.x(), ROUTING_GRID_STEP_BLOCKS) == 0
                && Math.floorMod(point.z(), ROUTING_GRID_STEP_BLOCKS) == 0;
        }

        /**
         * Both ends on the lattice and exactly one grid step apart: (0,0)-(16,0) qualifies, while
         * (0,0)-(32,0) and (8,0)-(24,0) do not.
         */
        private static boolean reusableRoutingGridEdge(
            final RegionalSettlementPlan.Point from,
            final RegionalSettlementPlan.Point to
        ) {
            return routingGridNode(from)
                && routingGridNode(to)
                && Math.abs((long) from.x() - to.x()) + Math.abs((long) from.z() - to.z())
                    == ROUTING_GRID_STEP_BLOCKS;
        }

    }

    /** Membership test for the bounded 16-block routing domain. */
    @FunctionalInterface
    interface RoutingDomain {
        boolean contains(int x, int z);
    }

    /**
     * Grows union-find components of the 16-block routing grid layer by layer from the candidate
     * sites; the retained search state is discarded whenever the routing authority changes.
     */
    static final class CandidateRoutingComponentAuthority {
        /**
         * Orders packed keys by signed x, then signed z. Plain long order would put z = -1 after z
         * = 1 for the same x, because z is stored unsigned in the low half.
         */
        private static final LongComparator POINT_KEY_ORDER = (left, right) -> {
            final int xComparison = Integer.compare((int) (left >> 32), (int) (right >> 32));
            return xComparison != 0 ? xComparison : Integer.compare((int) left, (int) right);
        };
        /**
         * Offsets -x, -z, +z, +x in 16-block steps; this fixed order, with sorted frontiers, makes
         * discovery order repeatable.
         */
        private static final int[] NEIGHBOUR_X = {-16, 0, 0, 16};
        private static final int[] NEIGHBOUR_Z = {0, -16, 16, 0};
        /** Work bounds for translated-component proofs. */
        private static final int MAXIMUM_TRANSLATED_SIGNATURES = 480;
        /**
         * Caps the total set bits across all request sets in one translated proof.
         */
        private static final long MAXIMUM_TRANSLATED_PAIRS = 25_000_000L;

        private final RegionalGridRoutePlanner.RoutingGridView view;
        private final RoutingDomain domain;
        /**
         * Cap on visited nodes, equal to the exact node count of the audit disk.
         */
        private final int maximumRoutingNodes;
        /**
         * Seed keys of the current search in canonical order; a seed's index here is its
         * union-find element.
         */
        private long[] seedKeys = new long[0];
        /**
         * True for seeds inside the domain with a routable surface; other seeds never enter the
         * search.
         */
        private boolean[] routableSeeds = new boolean[0];
        /**
         * Union-find parents over seed indexes only; visited non-seed nodes point at their seed
         * through visitedNodes.
         */
        private int[] parents = new int[0];
        private Long2IntOpenHashMap seedIndexes = newSeedIndexMap(0);
        /**
         * Every reached node, packed as owning seed + 1 in the high half and its surface Y in the
         * low half. The + 1 keeps real entries nonzero, so the map's default 0 means unvisited.
         */
        private Long2LongOpenHashMap visitedNodes = new Long2LongOpenHashMap();
        private LongArrayList frontier = new LongArrayList();
        /**
         * True once a layer adds no new node, or when reset finds no routable seed.
         */
        private boolean exhausted;

        CandidateRoutingComponentAuthority(
            final RegionalGridRoutePlanner.RoutingGridView view,
            final RoutingDomain domain,
            final int maximumRoutingNodes
        ) {
            this.view = requireNonNull(view, "generator-native routing view");
            this.domain = requireNonNull(domain, "bounded routing domain");
            if (view.gridStepBlocks() != 16) {
                throw new IllegalArgumentException(
                    "C3 component authority requires the 16-block routing grid"
                );
            }
            if (maximumRoutingNodes < 1) {
                throw new IllegalArgumentException("routing component domain must be non-empty");
            }
            this.maximumRoutingNodes = maximumRoutingNodes;
            // Default -1 on the initial empty map; later maps come from newSeedIndexMap with the
            // same default.
            seedIndexes.defaultReturnValue(-1);
        }

        /**
         * Packs the cells into sorted keys, throwing on a null cell or a duplicate point. Empty
         * input, more candidates than the node cap, or a target below 7 throw before any search.
         */
        synchronized RegionalGridRoutePlanner.CertifiedSiteComponents classify(
            final List<DynamicRegionalPlanner.UsableCell> candidates,
            final int preferredTarget
        ) {
            final List<DynamicRegionalPlanner.UsableCell> safeCandidates = candidates == null
                ? List.of()
                : candidates;
            if (safeCandidates.isEmpty()) {
                throw new IllegalArgumentException("routing component proof requires candidate sites");
            }
            if (safeCandidates.size() > maximumRoutingNodes) {
                throw new IllegalStateException("C3_ROUTING_COMPONENT_NODE_BOUND_EXCEEDED:candidates="
                    + safeCandidates.size() + ";bound=" + maximumRoutingNodes);
            }
            if (preferredTarget < 7) {
                throw new IllegalArgumentException("routing component proof target is below the C3 minimum schedule");
            }
            final long[] canonicalKeys = canonicalCandidateKeys(safeCandidates);
            return classifyCanonical(canonicalKeys, preferredTarget);
        }

        /**
         * Takes keys already packed; they must be strictly increasing in POINT_KEY_ORDER, which
         * also rules out duplicates. The array is copied before checking.
         */
        synchronized RegionalGridRoutePlanner.CertifiedSiteComponents classify(
            final long[] canonicalKeys,
            final int preferredTarget
        ) {
            if (canonicalKeys == null || canonicalKeys.length == 0) {
                throw new IllegalArgumentException("routing component proof requires candidate sites");
            }
            if (canonicalKeys.length > maximumRoutingNodes) {
                throw new IllegalStateException("C3_ROUTING_COMPONENT_NODE_BOUND_EXCEEDED:candidates="
                    + canonicalKeys.length + ";bound=" + maximumRoutingNodes);
            }
            if (preferredTarget < 7) {
                throw new IllegalArgumentException("routing component proof target is below the C3 minimum schedule");
            }
            final long[] canonical = Arrays.copyOf(canonicalKeys, canonicalKeys.length);
            for (int index = 1; index < canonical.length; index++) {
                if (POINT_KEY_ORDER.compare(canonical[index - 1], canonical[index]) >= 0) {
                    throw new IllegalArgumentException("primitive routing component candidates are not canonical");
                }
            }
            return classifyCanonical(canonical, preferredTarget);
        }

        /**
         * Grows the search a layer at a time until some component holds min(target, candidates)
         * routable candidates or no frontier is left, then snapshots component ids. With 10
         * candidates and target 7 it stops as soon as 7 of them share a root. State is kept
         * between calls, so a later call whose keys are all current seeds continues where the last
         * one stopped.
         */
        private RegionalGridRoutePlanner.CertifiedSiteComponents classifyCanonical(
            final long[] canonicalKeys,
            final int preferredTarget
        ) {
            // Retained search state is reused while it already covers every seed.
            if (!containsEverySeed(canonicalKeys)) {
                reset(canonicalKeys);
            }
            final int requiredSize = Math.min(preferredTarget, canonicalKeys.length);
            while (!exhausted && !hasCertifiedGroup(canonicalKeys, requiredSize)) {
                advanceOneLayer();
            }
            return snapshot(canonicalKeys);
        }

        /**
         * Answers, per signature and requested anchor, whether the anchor and the anchor shifted
         * by the signature lie in one grown component. Signatures are packed offsets added per
         * coordinate: anchor (32,48) with signature (16,-16) tests (48,32). The retained search
         * must already hold every anchor, as left by an earlier classify, or a drift error is
         * thrown. When any requested pair is not yet joined, the search runs to exhaustion, so a
         * false answer then reflects the whole reachable domain.
         */
        synchronized PrimitiveRoutingComponentAuthority.TranslatedComponentProof classifySameComponentTranslations(
            final long[] canonicalAnchorKeys,
            final long[] canonicalSignatureKeys,
            final BitSet[] requestedBySignature
        ) {
            requireNonNull(canonicalAnchorKeys, "translated component anchors");
            requireNonNull(canonicalSignatureKeys, "translated component signatures");
            requireNonNull(requestedBySignature, "translated component requests");
            if (canonicalAnchorKeys.length == 0
                || canonicalSignatureKeys.length == 0
                || canonicalSignatureKeys.length != requestedBySignature.length
            ) {
                throw new IllegalArgumentException("invalid translated component proof domain");
            }
            if (canonicalAnchorKeys.length > maximumRoutingNodes) {
                throw new IllegalStateException("C3_ROUTING_COMPONENT_NODE_BOUND_EXCEEDED:candidates="
                    + canonicalAnchorKeys.length + ";bound=" + maximumRoutingNodes);
            }
            if (canonicalSignatureKeys.length > MAXIMUM_TRANSLATED_SIGNATURES) {
                throw new IllegalStateException("C3_FINE_ROUTE_COMPONENT_PERFORMANCE_BLOCKER:phase=signatures"
                    + ";signatures=" + canonicalSignatureKeys.length
                    + ";bound=" + MAXIMUM_TRANSLATED_SIGNATURES);
            }
            requireCanonicalKeys(canonicalAnchorKeys, "translated component anchors");
            requireCanonicalKeys(canonicalSignatureKeys, "translated component signatures");
            long requestedPairs = 0L;
            for (int signature = 0; signature < canonicalSignatureKeys.length; signature++) {
                // A null request set counts as empty.
                final BitSet requested = requestedBySignature[signature] == null
                    ? new BitSet()
                    : requestedBySignature[signature];
                // A set bit at or beyond the anchor count would index past the anchor array.
                if (requested.nextSetBit(canonicalAnchorKeys.length) >= 0) {
                    throw new IllegalArgumentException(
                        "translated component request escaped its anchor domain");
                }
                // addExact keeps the running total exact; it is checked against the pair cap after
                // each signature.
                requestedPairs = Math.addExact(requestedPairs, requested.cardinality());
                if (requestedPairs > MAXIMUM_TRANSLATED_PAIRS) {
                    throw new IllegalStateException("C3_FINE_ROUTE_COMPONENT_PERFORMANCE_BLOCKER:phase=translations"
                        + ";pairs=" + requestedPairs + ";bound=" + MAXIMUM_TRANSLATED_PAIRS);
                }
            }
            // Inputs are copied so the caller's arrays cannot change during the proof.
            final long[] anchors = Arrays.copyOf(canonicalAnchorKeys, canonicalAnchorKeys.length);
            final long[] signatures = Arrays.copyOf(
                canonicalSignatureKeys,
                canonicalSignatureKeys.length
            );
            final BitSet[] requests = new BitSet[signatures.length];
            for (int signature = 0; signature < signatures.length; signature++) {
                final BitSet source = requestedBySignature[signature];
                requests[signature] = source == null ? new BitSet() : (BitSet) source.clone();
            }
            // No requested pairs: all sets are returned empty without touching the search state.
            if (requestedPairs == 0L) {
                return translatedSnapshot(anchors.length, signatures.length, new BitSet[signatures.length]);
            }
            if (!containsEverySeed(anchors)) {
                throw new IllegalStateException(
                    "C3_FINE_ROUTE_COMPONENT_AUTHORITY_DRIFT:anchors=" + anchors.length);
            }
            final BitSet requiredAnchors = new BitSet();
            for (final BitSet request : requests) {
                requiredAnchors.or(request);
            }
            // Every anchor named in any request must be a routable seed of the retained search;
            // otherwise it throws a drift error.
            for (int anchor = requiredAnchors.nextSetBit(0);
                anchor >= 0;
                anchor = requiredAnchors.nextSetBit(anchor + 1)
            ) {
                final int seed = seedIndexes.get(anchors[anchor]);
                if (seed < 0 || !routableSeeds[seed]) {
                    throw new IllegalStateException(
                        "C3_FINE_ROUTE_COMPONENT_AUTHORITY_DRIFT:anchor=" + anchor);
                }
            }
            if (!everyRequestedTranslationCertified(anchors, signatures, requests)) {
                while (!exhausted) {
                    advanceOneLayer();
                }
            }
            final BitSet[] results = new BitSet[signatures.length];
            for (int signature = 0; signature < signatures.length; signature++) {
                final BitSet samePositive = new BitSet(anchors.length);
                for (int anchor = requests[signature].nextSetBit(0);
                    anchor >= 0;
                    anchor = requests[signature].nextSetBit(anchor + 1)
                ) {
                    if (samePositiveComponent(anchors[anchor], signatures[signature])) {
                        samePositive.set(anchor);
                    }
                }
                results[signature] = samePositive;
            }
            return translatedSnapshot(anchors.length, signatures.length, results);
        }

        /**
         * Stops at the first requested pair not yet in one component.
         */
        private boolean everyRequestedTranslationCertified(
            final long[] anchors,
            final long[] signatures,
            final BitSet[] requests
        ) {
            for (int signature = 0; signature < signatures.length; signature++) {
                for (int anchor = requests[signature].nextSetBit(0);
                    anchor >= 0;
                    anchor = requests[signature].nextSetBit(anchor + 1)
                ) {
                    if (!samePositiveComponent(anchors[anchor], signatures[signature])) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Both the anchor and its translate must already be visited; the translate need not be a
         * seed, since every visited node carries its owning seed. addExact throws
         * ArithmeticException when the shifted coordinates overflow.
         */
        private boolean samePositiveComponent(final long anchor, final long signature) {
            final long translated = pointKey(
                Math.addExact(keyX(anchor), keyX(signature)),
                Math.addExact(keyZ(anchor), keyZ(signature))
            );
            final long anchorNode = visitedNodes.get(anchor);
            final long translatedNode = visitedNodes.get(translated);
            return anchorNode != 0L
                && translatedNode != 0L
                && find(packedOwner(anchorNode)) == find(packedOwner(translatedNode));
        }

        /**
         * Each result is cloned so later search changes cannot alter the proof; null entries
         * become empty sets.
         */
        private static PrimitiveRoutingComponentAuthority.TranslatedComponentProof translatedSnapshot(
            final int anchorCount,
            final int signatureCount,
            final BitSet[] results
        ) {
            final BitSet[] frozen = new BitSet[signatureCount];
            for (int signature = 0; signature < signatureCount; signature++) {
                frozen[signature] = results[signature] == null
                    ? new BitSet()
                    : (BitSet) results[signature].clone();
            }
            return new PrimitiveRoutingComponentAuthority.TranslatedComponentProof() {
                @Override
                public int anchorCount() {
                    return anchorCount;
                }

                @Override
                public int signatureCount() {
                    return signatureCount;
                }

                @Override
                public boolean samePositiveComponent(final int signatureIndex, final int anchorIndex) {
                    if (signatureIndex < 0 || signatureIndex >= signatureCount
                        || anchorIndex < 0 || anchorIndex >= anchorCount
                    ) {
                        throw new IllegalArgumentException(
                            "translated component proof index is outside its domain");
                    }
                    return frozen[signatureIndex].get(anchorIndex);
                }
            };
        }

        /**
         * Strictly increasing in POINT_KEY_ORDER, so equal neighbours also fail.
         */
        private static void requireCanonicalKeys(final long[] keys, final String label) {
            for (int index = 1; index < keys.length; index++) {
                if (POINT_KEY_ORDER.compare(keys[index - 1], keys[index]) >= 0) {
                    throw new IllegalArgumentException(label + " are not canonical");
                }
            }
        }

        /**
         * Replaces every structure with an empty one and clears exhausted; containsEverySeed then
         * returns false, so the next classify resets.
         */
        synchronized void invalidate() {
            seedKeys = new long[0];
            routableSeeds = new boolean[0];
            parents = new int[0];
            seedIndexes = newSeedIndexMap(0);
            visitedNodes = new Long2LongOpenHashMap();
            frontier = new LongArrayList();
            exhausted = false;
        }

        /**
         * Read-only views of the retained state's size; frontierStorageIdentity returns the
         * frontier list itself, so identity comparisons show whether it was replaced.
         */
        synchronized int retainedRoutingNodeCount() {
            return visitedNodes.size();
        }

        synchronized int retainedRoutingSeedCount() {
            return seedKeys.length;
        }

        synchronized Object frontierStorageIdentity() {
            return frontier;
        }

        private static long[] canonicalCandidateKeys(
            final List<DynamicRegionalPlanner.UsableCell> candidates
        ) {
            final LongArrayList keys = new LongArrayList(candidates.size());
            for (final DynamicRegionalPlanner.UsableCell candidate : candidates) {
                requireNonNull(candidate, "routing component candidate");
                keys.add(pointKey(candidate.point().x(), candidate.point().z()));
            }
            keys.sort(POINT_KEY_ORDER);
            final long[] sorted = keys.toLongArray();
            for (int index = 1; index < sorted.length; index++) {
                if (sorted[index - 1] == sorted[index]) {
                    throw new IllegalArgumentException("duplicate routing component candidate");
                }
            }
            return sorted;
        }

        /**
         * False when no seeds are retained; otherwise true when every key is a current seed, even
         * if the seed set is larger.
         */
        private boolean containsEverySeed(final long[] canonicalKeys) {
            if (seedKeys.length == 0) {
                return false;
            }
            for (final long key : canonicalKeys) {
                if (seedIndexes.get(key) < 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Starts a new search from the keys: each seed is its own union-find root, and seeds
         * inside the domain with a routable surface are marked, visited under their own index and
         * put on the frontier. Seeds that fail stay in the index map but never join a component.
         */
        private void reset(final long[] canonicalKeys) {
            if (canonicalKeys.length > maximumRoutingNodes) {
                throw new IllegalStateException("C3_ROUTING_COMPONENT_NODE_BOUND_EXCEEDED:candidates="
                    + canonicalKeys.length + ";bound=" + maximumRoutingNodes);
            }
            seedKeys = Arrays.copyOf(canonicalKeys, canonicalKeys.length);
            routableSeeds = new boolean[seedKeys.length];
            parents = new int[seedKeys.length];
            seedIndexes = newSeedIndexMap(seedKeys.length);
            // Visited map size starts at the seed count or min(node cap, 16384), whichever is
            // larger, so a large cap does not preallocate a huge table.
            final int estimatedVisitedNodes = Math.max(
                seedKeys.length,
                Math.min(maximumRoutingNodes, 16384)
            );
            visitedNodes = new Long2LongOpenHashMap(estimatedVisitedNodes);
            frontier = new LongArrayList(seedKeys.length);
            exhausted = false;
            for (int index = 0; index < seedKeys.length; index++) {
                final long key = seedKeys[index];
                seedIndexes.put(key, index);
                parents[index] = index;
                final int x = keyX(key);
                final int z = keyZ(key);
                if (!domain.contains(x, z)) {
                    continue;
                }
                final long surfaceY = view.sampleSurfaceY(x, z);
                if (surfaceY != Long.MIN_VALUE) {
                    routableSeeds[index] = true;
                    visitedNodes.put(key, packedNode(index, Math.toIntExact(surfaceY)));
                    frontier.add(key);
                }
            }
            // Canonical order keeps the layer expansion deterministic.
            frontier.sort(POINT_KEY_ORDER);
            if (frontier.isEmpty()) {
                exhausted = true;
            }
        }

        private static Long2IntOpenHashMap newSeedIndexMap(final int expectedSize) {
            final Long2IntOpenHashMap map = new Long2IntOpenHashMap(expectedSize);
            map.defaultReturnValue(-1);
            return map;
        }

        /**
         * Expands every frontier node to its four neighbours. An unvisited neighbour inside the
         * domain joins the next layer under the expanding node's owner when it is routable, within
         * 10 blocks of height and the step is allowed; an already visited neighbour passing the
         * height and step tests merges the two owners. A height of 64 next to 74 links, next to 75
         * does not.
         */
        private void advanceOneLayer() {
            if (exhausted) {
                return;
            }
            final LongArrayList nextFrontier = new LongArrayList();
            for (int frontierIndex = 0; frontierIndex < frontier.size(); frontierIndex++) {
                final long key = frontier.getLong(frontierIndex);
                final long packed = visitedNodes.get(key);
                final int owner = packedOwner(packed);
                final int surfaceY = packedSurfaceY(packed);
                final int x = keyX(key);
                final int z = keyZ(key);
                for (int direction = 0; direction < NEIGHBOUR_X.length; direction++) {
                    // addExact throws instead of wrapping at the int edge.
                    final int neighbourX = Math.addExact(x, NEIGHBOUR_X[direction]);
                    final int neighbourZ = Math.addExact(z, NEIGHBOUR_Z[direction]);
                    if (!domain.contains(neighbourX, neighbourZ)) {
                        continue;
                    }
                    final long neighbourKey = pointKey(neighbourX, neighbourZ);
                    final long existing = visitedNodes.get(neighbourKey);
                    if (existing == 0L) {
                        final long neighbourSurfaceY = view.sampleSurfaceY(neighbourX, neighbourZ);
                        if (neighbourSurfaceY == Long.MIN_VALUE
                            || Math.abs(neighbourSurfaceY - surfaceY) > 10L
                            || !view.allowsStep(x, z, neighbourX, neighbourZ)
                        ) {
                            continue;
                        }
                        final long discovered = packedNode(owner, Math.toIntExact(neighbourSurfaceY));
                        // The cap is checked just before insertion, so the map never exceeds it;
                        // reaching it throws instead of quietly truncating the search.
                        if (visitedNodes.size() >= maximumRoutingNodes) {
                            throw new IllegalStateException(
                                "C3_ROUTING_COMPONENT_NODE_BOUND_EXCEEDED:visited="
                                    + (visitedNodes.size() + 1L) + ";bound=" + maximumRoutingNodes);
                        }
                        visitedNodes.put(neighbourKey, discovered);
                        nextFrontier.add(neighbourKey);
                    } else {
                        if (Math.abs((long) packedSurfaceY(existing) - surfaceY) > 10L
                            || !view.allowsStep(x, z, neighbourX, neighbourZ)
                        ) {
                            continue;
                        }
                    }
                    // For a just-discovered node the owner is the expanding one, so this union
                    // does nothing; it joins components only when the neighbour was visited
                    // earlier from another seed.
                    union(owner, packedOwner(visitedNodes.get(neighbourKey)));
                }
            }
            nextFrontier.sort(POINT_KEY_ORDER);
            frontier = nextFrontier;
            // The search is exhausted once a layer discovers nothing new.
            exhausted = frontier.isEmpty();
        }

        /**
         * Counts routable candidate seeds per root and returns as soon as one root reaches the
         * minimum; with fewer candidates than the minimum it cannot succeed.
         */
        private boolean hasCertifiedGroup(final long[] canonicalKeys, final int minimum) {
            if (canonicalKeys.length < minimum) {
                return false;
            }
            final int[] visitedCounts = new int[seedKeys.length];
            for (final long key : canonicalKeys) {
                final int seed = seedIndexes.get(key);
                if (seed >= 0 && routableSeeds[seed] && ++visitedCounts[find(seed)] >= minimum) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Numbers components 1, 2, ... in the order their first candidate appears in canonical key
         * order, through a per-root table; candidates that are not routable seeds, and any other
         * column, map to 0. The ids and the exhausted flag are fixed here, so later searches do
         * not change the returned view.
         */
        private RegionalGridRoutePlanner.CertifiedSiteComponents snapshot(
            final long[] canonicalKeys
        ) {
            final Long2IntOpenHashMap ids = new Long2IntOpenHashMap(canonicalKeys.length);
            ids.defaultReturnValue(0);
            final int[] groupA = new int[seedKeys.length];
            int nextId = 1;
            for (final long key : canonicalKeys) {
                final int seed = seedIndexes.get(key);
                if (seed < 0 || !routableSeeds[seed]) {
                    continue;
                }
                final int root = find(seed);
                int id = groupA[root];
                if (id == 0) {
                    id = nextId++;
                    groupA[root] = id;
                }
                ids.put(key, id);
            }
            final boolean frozenExhausted = exhausted;
            return new RegionalGridRoutePlanner.CertifiedSiteComponents() {
                @Override
                public int componentId(final int siteX, final int siteZ) {
                    return ids.get(pointKey(siteX, siteZ));
                }

                @Override
                public boolean exhaustive() {
                    return frozenExhausted;
                }
            };
        }

        /**
         * Root lookup with full path compression: the first pass finds the root, the second points
         * every node on the path straight at it.
         */
        private int find(int node) {
            int root = node;
            while (parents[root] != root) {
                root = parents[root];
            }
            while (parents[node] != node) {
                final int next = parents[node];
                parents[node] = root;
                node = next;
            }
            return root;
        }

        /**
         * Attaches the higher-indexed root under the lower one, so every component's root is its
         * lowest seed index, which is the candidate first in POINT_KEY_ORDER.
         */
        private void union(final int left, final int right) {
            final int leftRoot = find(left);
            final int rightRoot = find(right);
            if (leftRoot == rightRoot) {
                return;
            }
            if (leftRoot < rightRoot) {
                parents[rightRoot] = leftRoot;
            } else {
                parents[leftRoot] = rightRoot;
            }
        }

        /**
         * Owner + 1 in the high half, with addExact guarding the increment, and the surface Y's
         * low 32 bits; packedSurfaceY's int cast restores negative heights.
         */
        private static long packedNode(final int owner, final int surfaceY) {
            return ((long) Math.addExact(owner, 1) << 32) | (surfaceY & 0xffff_ffffL);
        }

        /**
         * Inverse of packedNode's high half; the unsigned shift keeps the stored owner + 1
         * positive before the 1 is taken off.
         */
        private static int packedOwner(final long packed) {
            return Math.subtractExact((int) (packed >>> 32), 1);
        }

        private static int packedSurfaceY(final long packed) {
            return (int) packed;
        }

        /**
         * Signed x from the high half of a packed key; keyZ below takes the low half as a signed
         * int.
         */
        private static int keyX(final long key) {
            return (int) (key >> 32);
        }

        private static int keyZ(final long key) {
            return (int) key;
        }
    }

    /** The first route segment whose road corridor touches foreign structure protection. */
    private static final class RouteProtectionConflict {
        private final RegionalSettlementPlan.Point first;
        private final RegionalSettlementPlan.Point second;

        private RouteProtectionConflict(
            final RegionalSettlementPlan.Point first,
            final RegionalSettlementPlan.Point second
        ) {
            this.first = first;
            this.second = second;
        }

        private RegionalSettlementPlan.Point first() {
            return first;
        }

        private RegionalSettlementPlan.Point second() {
            return second;
        }
    }

    /**
     * Finds the first segment whose road corridor, probed at every centerline block and every
     * lateral lane, touches foreign structure protection; null when none does.
     */
    private static RouteProtectionConflict firstProtectedRouteSegment(
        final List<RegionalSettlementPlan.Point> centerLine,
        final ForeignStructureProtectionIndex protection
    ) {
        // Each segment must be axis-aligned with nonzero length, or the call throws. Every block
        // from one end to the other, both ends included, is probed across the ten lanes -5..4, and
        // the first protected probe returns that segment.
        for (int index = 1; index < centerLine.size(); index++) {
            final RegionalSettlementPlan.Point from = centerLine.get(index - 1);
            final RegionalSettlementPlan.Point to = centerLine.get(index);
            final int deltaX = to.x() - from.x();
            final int deltaZ = to.z() - from.z();
            final int length = Math.abs(deltaX) + Math.abs(deltaZ);
            if (length <= 0 || deltaX != 0 && deltaZ != 0) {
                throw new IllegalArgumentException(
                    "foreign-protected route contains a non-cardinal segment"
                );
            }
            final int stepX = Integer.signum(deltaX);
            final int stepZ = Integer.signum(deltaZ);
            for (int step = 0; step <= length; step++) {
                final int centerX = from.x() + stepX * step;
                final int centerZ = from.z() + stepZ * step;
                for (
                    int lane = SEALED_ROUTE_MINIMUM_LATERAL_OFFSET;
                    lane <= SEALED_ROUTE_MAXIMUM_LATERAL_OFFSET;
                    lane++
                ) {
                    // stepZ == 0 means the segment runs along x, so lanes shift z; (0,0)->(16,0)
                    // probes x 0..16 at z -5..4.
                    final int sampleX = centerX + (stepZ == 0 ? 0 : lane);
                    final int sampleZ = centerZ + (stepX == 0 ? 0 : lane);
                    if (protection.blocksPoint(sampleX, sampleZ)) {
                        return new RouteProtectionConflict(from, to);
                    }
                }
            }
        }
        return null;
    }

    /** Dry-route result; a rejection names the two nodes of the failing segment. */
    record RouteWaterCertificate(
        boolean certified,
        RegionalSettlementPlan.Point firstRejectedNode,
        RegionalSettlementPlan.Point secondRejectedNode
    ) {
        /**
         * Shared certified instance; it carries no rejected nodes.
         */
        private static final RouteWaterCertificate CERTIFIED = new RouteWaterCertificate(true, null, null);

        /**
         * A certified result carries no nodes; a rejection carries two distinct non-null nodes.
         */
        RouteWaterCertificate {
            if (certified && (firstRejectedNode != null || secondRejectedNode != null)
                || !certified && (firstRejectedNode == null || secondRejectedNode == null
                    || firstRejectedNode.equals(secondRejectedNode))
            ) {
                throw new IllegalArgumentException("invalid regional route water certificate");
            }
        }

        List<RegionalSettlementPlan.Point> rejectedNodes() {
            return certified ? List.of() : List.of(firstRejectedNode, secondRejectedNode);
        }

        private static RouteWaterCertificate rejected(
            final RegionalSettlementPlan.Point first,
            final RegionalSettlementPlan.Point second
        ) {
            return new RouteWaterCertificate(
                false,
                requireNonNull(first, "first rejected route node"),
                requireNonNull(second, "second rejected route node")
            );
        }
    }

    /** Order-independent key of one 16-block routing grid edge. */
    private record RouteSegmentKey(
        RegionalSettlementPlan.Point first,
        RegionalSettlementPlan.Point second
    ) {
        /**
         * Puts the end with smaller x, then smaller z, first, so (32,0)-(16,0) and (16,0)-(32,0)
         * make equal keys. The ends must then be distinct and exactly 16 apart in Manhattan
         * distance.
         */
        private RouteSegmentKey {
            requireNonNull(first, "first regional route segment node");
            requireNonNull(second, "second regional route segment node");
            if (first.x() > second.x() || first.x() == second.x() && first.z() > second.z()) {
                final RegionalSettlementPlan.Point swapped = first;
                first = second;
                second = swapped;
            }
            if (first.equals(second)
                || Math.abs((long) first.x() - second.x()) + Math.abs((long) first.z() - second.z()) != 16L
            ) {
                throw new IllegalArgumentException("invalid regional route segment");
            }
        }
    }

    private static void requireValidRouteSegment(
        final RegionalSettlementPlan.Point from,
        final RegionalSettlementPlan.Point to
    ) {
        requireNonNull(from, "first regional route segment node");
        requireNonNull(to, "second regional route segment node");
        requireValidRouteSegment(from.x(), from.z(), to.x(), to.z());
    }

    /**
     * Rejects identical ends and any pair not 16 apart in Manhattan distance, so a diagonal
     * (16,16) step also throws; long arithmetic keeps far-apart ints from overflowing.
     */
    private static void requireValidRouteSegment(
        final int fromX,
        final int fromZ,
        final int toX,
        final int toZ
    ) {
        if (fromX == toX && fromZ == toZ
            || Math.abs((long) fromX - toX) + Math.abs((long) fromZ - toZ) != 16L
        ) {
            throw new IllegalArgumentException("invalid regional route segment");
        }
    }

    /** Cached surface hydrology sampling and the water checks for routes and local envelopes. */
    static final class WaterSafetyCache {
        /**
         * Single-column steps used by the wet-component flood fill.
         */
        private static final int[][] CARDINAL_NEIGHBOURS = {
            {-1, 0}, {1, 0}, {0, -1}, {0, 1}
        };

        private final TerrainOracle generatorNativeOracle;
        private final MutableDiagnostics diagnostics;
        /**
         * Packed tile coordinates (column divided by 16, rounded down) to that tile's bit sets.
         */
        private final Map<Long, HydrologyTile> hydrologyTiles;
        /**
         * Packed column to the class of the water component it belongs to; written for every wet
         * column a finished walk dequeued.
         */
        private final Map<Long, WaterComponentClassifier.WaterComponentClass> classifiedWetColumns;
        /** Cached preflight outcomes per envelope instance, keyed by anchor column. */
        private final IdentityHashMap<LocalPlaceEnvelope, Long2ByteOpenHashMap>
            localSurfacePreflights = new IdentityHashMap<>();
        /**
         * Total preflight entries stored across all envelopes; it never decreases, so caching
         * stops for good once it reaches the cap.
         */
        private int localSurfacePreflightCount;

        /**
         * Scratch masks filled by fillSurfaceHydrologyFlags16 and copied into the tile right
         * after, reused by every bulk fill.
         */
        private final long[] tileWater = new long[4];
        private final long[] tileLava = new long[4];
        private final long[] tileOcean = new long[4];

        /**
         * One-entry memo in front of the tile map; it skips the map lookup while consecutive
         * columns fall in the same tile.
         */
        private long lastHydrologyTileKey;
        private HydrologyTile lastHydrologyTile;

        WaterSafetyCache(
            final TerrainOracle generatorNativeOracle,
            final MutableDiagnostics diagnostics
        ) {
            this.generatorNativeOracle = requireNonNull(
                generatorNativeOracle,
                "generator-native water terrain"
            );
            this.diagnostics = requireNonNull(diagnostics, "water diagnostics");
            this.hydrologyTiles = boundedCache(
                MAXIMUM_CACHED_HYDROLOGY_TILES,
                () -> diagnostics.hydrologyTileCacheEvictions += 1L
            );
            this.classifiedWetColumns = boundedCache(
                MAXIMUM_CACHED_COMPONENT_COLUMNS,
                () -> diagnostics.waterComponentCacheEvictions += 1L
            );
        }

        /**
         * Cached surface check of an envelope at an anchor that reports the first lava, disallowed
         * ocean-biome or dry-core water column. It does not replace the full seal below.
         */
        synchronized LocalSurfacePreflight exactLocalEnvelopeSurfacePreflight(
            final LocalPlaceEnvelope envelope,
            final int anchorX,
            final int anchorZ
        ) {
            // The cache is keyed by envelope identity, not equality, then by anchor column; a
            // stored byte is the result's ordinal + 1, so 0 means no entry.
            requireNonNull(envelope, "local-envelope surface-preflight envelope");
            final long columnKey = pointKey(anchorX, anchorZ);
            Long2ByteOpenHashMap sharedColumns = localSurfacePreflights.get(envelope);
            if (sharedColumns != null) {
                final byte encoded = sharedColumns.get(columnKey);
                if (encoded != 0) {
                    return LocalSurfacePreflight.decode(encoded);
                }
            }

            // Rows are scanned in envelope order and the first failing row ends the scan. Ocean
            // biomes are allowed only on pure transition rows; surface water is rejected only on
            // dry-core or abutment rows that are not engineered fill.
            LocalSurfacePreflight result = LocalSurfacePreflight.CLEAR;
            for (final LocalPlaceEnvelope.RowSpan row : envelope.rowSpans()) {
                final boolean oceanBiomesAllowed = isPureTransition(row);
                final boolean naturalWetAllowed = !rejectsSurfaceWater(row);
                final int worldZ = Math.addExact(anchorZ, row.z());
                if (generatorNativeOracle.prefersIncrementalSurfaceHydrologyPreflight()) {
                    // Column-by-column scan that stops at the first failing column.
                    for (int offset = row.minX(); ; offset++) {
                        final byte hydrology = hydrologyFlags(
                            Math.addExact(anchorX, offset),
                            worldZ
                        );
                        if (HydrologyTile.surfaceLava(hydrology)) {
                            result = LocalSurfacePreflight.ENVELOPE_SURFACE_LAVA;
                            break;
                        }
                        if (!oceanBiomesAllowed && HydrologyTile.oceanBiome(hydrology)) {
                            result = LocalSurfacePreflight.ENVELOPE_OCEAN_BIOME;
                            break;
                        }
                        if (!naturalWetAllowed && HydrologyTile.surfaceWater(hydrology)) {
                            result = LocalSurfacePreflight.DRY_CORE_SURFACE_WATER;
                            break;
                        }
                        // The loop ends on reaching maxX inside the body, so a maxX of
                        // Integer.MAX_VALUE cannot make the offset wrap around.
                        if (offset == row.maxX()) {
                            break;
                        }
                    }
                    if (result != LocalSurfacePreflight.CLEAR) {
                        break;
                    }
                    continue;
                }
                // Splits the row into runs that stay inside one 16-column tile row and tests each
                // run with one mask after filling the whole tile. With anchor 0 and a row spanning
                // x 10..40, the runs are 10..15 (six columns to the tile edge), 16..31 and 32..40.
                for (int offset = row.minX(); offset <= row.maxX();) {
                    final int columnX = Math.addExact(anchorX, offset);
                    final HydrologyTile tile = prepareHydrologyTile(columnX, worldZ);
                    final int runLength = Math.toIntExact(Math.min(
                        (long) row.maxX() - offset + 1L,
                        16L - Math.floorMod(columnX, 16)
                    ));
                    // Bit index of the run's first column: x mod 16 plus 16 times z mod 16, so x =
                    // 10, z = -1 gives 10 + 15 * 16 = 250.
                    final int tileRunStart = Math.floorMod(columnX, 16) + Math.floorMod(worldZ, 16) * 16;
                    // Precedence: lava first, then disallowed ocean biome, then disallowed surface water.
                    final int failure = tile.firstSurfaceFailureOffset(
                        tileRunStart,
                        runLength,
                        !oceanBiomesAllowed,
                        !naturalWetAllowed
                    );
                    // Columns up to and including the failure count as tile cache hits.
                    final int examined = failure < 0 ? runLength : failure + 1;
                    diagnostics.hydrologyTileCacheHits += (long) examined;
                    if (failure >= 0) {
                        // The failing column's own flags decide the kind. The mask included ocean
                        // and water bits only where they fail, so a column that is neither lava
                        // nor a disallowed ocean reached the mask through disallowed water.
                        final byte hydrology = tile.flags(tileRunStart + failure);
                        if (HydrologyTile.surfaceLava(hydrology)) {
                            result = LocalSurfacePreflight.ENVELOPE_SURFACE_LAVA;
                        } else if (!oceanBiomesAllowed && HydrologyTile.oceanBiome(hydrology)) {
                            result = LocalSurfacePreflight.ENVELOPE_OCEAN_BIOME;
                        } else {
                            result = LocalSurfacePreflight.DRY_CORE_SURFACE_WATER;
                        }
                        break;
                    }
                    // Long arithmetic keeps offset + runLength from overflowing when maxX is near
                    // Integer.MAX_VALUE.
                    if ((long) offset + runLength > row.maxX()) {
                        break;
                    }
                    offset += runLength;
                }
                if (result != LocalSurfacePreflight.CLEAR) {
                    break;
                }
            }

            // Stores the outcome, CLEAR included, while under the cap; past it the result is
            // returned uncached.
            if (localSurfacePreflightCount < MAXIMUM_CACHED_LOCAL_SURFACE_PREFLIGHTS) {
                if (sharedColumns == null) {
                    sharedColumns = new Long2ByteOpenHashMap();
                    sharedColumns.defaultReturnValue((byte) 0);
                    localSurfacePreflights.put(envelope, sharedColumns);
                }
                sharedColumns.put(columnKey, result.encoded());
                localSurfacePreflightCount++;
            }
            return result;
        }

        /**
         * Full water seal of an envelope at an anchor. The layout must name this envelope's hash
         * and the geometry must be measurable with no bridge-channel columns; then every envelope
         * column is read, added to the evidence digest and tested with the same lava, ocean-biome
         * and surface-water rules as the preflight. Success seals a certificate carrying the
         * geometry counters and the digest.
         */
        LocalEnvelopeSealResult sealLocalEnvelope(
            final LocalLayoutEvidence layout,
            final LocalPlaceEnvelope envelope,
            final RegionalSettlementPlan.Point anchor
        ) {
            requireNonNull(layout, "C3 local-layout evidence");
            requireNonNull(envelope, "C3 local-place envelope");
            requireNonNull(anchor, "C3 local-place anchor");
            if (!layout.envelopeHash().equals(envelope.canonicalHash())) {
                return LocalEnvelopeSealResult.rejected(
                    LocalEnvelopeSealFailure.LAYOUT_ENVELOPE_HASH_MISMATCH
                );
            }
            final LocalEnvelopeCertificate.GeometryCounters geometry;
            try {
                geometry = LocalEnvelopeCertificate.measureGeometry(envelope, 0);
            } catch (final IllegalArgumentException invalidGeometry) {
                // Geometry that cannot be measured is reported as an envelope mismatch.
                return LocalEnvelopeSealResult.rejected(
                    LocalEnvelopeSealFailure.LAYOUT_ENVELOPE_HASH_MISMATCH
                );
            }
            if (geometry.bridgeChannelColumns() != 0L) {
                // Local bridge channels are not supported by this seal.
                return LocalEnvelopeSealResult.rejected(
                    LocalEnvelopeSealFailure.UNSUPPORTED_LOCAL_BRIDGE_CHANNEL
                );
            }

            // The digest starts from the layout and anchor and then takes each column's flags in
            // scan order, so the same placement yields the same digest.
            final EvidenceDigest evidence = new EvidenceDigest(layout, anchor);
            for (final LocalPlaceEnvelope.RowSpan row : envelope.rowSpans()) {
                final boolean oceanBiomesAllowed = isPureTransition(row);
                final boolean naturalWetAllowed = !rejectsSurfaceWater(row);
                final int worldZ = Math.addExact(anchor.z(), row.z());
                for (int offset = row.minX(); offset <= row.maxX(); offset++) {
                    final int worldX = Math.addExact(anchor.x(), offset);
                    final byte hydrology = hydrologyFlags(worldX, worldZ);
                    evidence.addHydrology(worldX, worldZ, hydrology);
                    if (HydrologyTile.surfaceLava(hydrology)) {
                        return LocalEnvelopeSealResult.rejected(
                            LocalEnvelopeSealFailure.DRY_CORE_SURFACE_FLUID
                        );
                    }
                    if (!oceanBiomesAllowed && HydrologyTile.oceanBiome(hydrology)) {
                        return LocalEnvelopeSealResult.rejected(
                            LocalEnvelopeSealFailure.OCEAN_BIOME_IN_ENVELOPE_OR_HALO
                        );
                    }
                    if (!naturalWetAllowed && HydrologyTile.surfaceWater(hydrology)) {
                        // Surface water in a dry core is a fluid failure, not an ocean-biome one.
                        return LocalEnvelopeSealResult.rejected(
                            LocalEnvelopeSealFailure.DRY_CORE_SURFACE_FLUID
                        );
                    }
                }
            }

            final LocalEnvelopeCertificate certificate = LocalEnvelopeCertificate.sealed(
                layout,
                anchor,
                0,
                new LocalEnvelopeCertificate.GeneratorNativeEvidence(
                    geometry.envelopeColumns(),
                    geometry.dryCoreColumns(),
                    geometry.futureReservationDryColumns(),
                    geometry.bridgeChannelColumns(),
                    geometry.haloColumns(),
                    0L,
                    0L,
                    0L,
                    0L,
                    0L,
                    0L,
                    0L,
                    0L,
                    0L,
                    evidence.finish()
                )
            );
            // The sealed certificate must report final success before it is returned.
            certificate.requireFinalSuccess();
            return LocalEnvelopeSealResult.accepted(certificate);
        }

        /**
         * Ocean biomes are tolerated only on rows that are transition and nothing else.
         */
        private static boolean isPureTransition(final LocalPlaceEnvelope.RowSpan row) {
            return row.hasCategory(LocalPlaceEnvelope.Category.TRANSITION)
                && !row.hasCategory(LocalPlaceEnvelope.Category.BUILT_CORE)
                && !row.hasCategory(LocalPlaceEnvelope.Category.DRY_CORE)
                && !row.hasCategory(LocalPlaceEnvelope.Category.FUTURE_RESERVATION)
                && !row.hasCategory(LocalPlaceEnvelope.Category.LOCAL_BRIDGE_CHANNEL)
                && !row.hasCategory(LocalPlaceEnvelope.Category.ABUTMENT);
        }

        /**
         * Decides naturalWetAllowed for both the preflight and the seal.
         */
        private static boolean rejectsSurfaceWater(final LocalPlaceEnvelope.RowSpan row) {
            // Dry cores and abutments reject surface water unless they are engineered built-core fill.
            return (row.hasCategory(LocalPlaceEnvelope.Category.DRY_CORE)
                || row.hasCategory(LocalPlaceEnvelope.Category.ABUTMENT))
                && !LocalEnvelopeCertificate.isEngineeredBuiltCoreFill(row);
        }

        /**
         * Samples the biome grid under the placed envelope dilated by the halo. For each z from
         * bounds.minZ - halo to bounds.maxZ + halo, each dilated interval's columns map to biome
         * cells of biomeSampleStep blocks, and each cell is sampled once at its lower corner.
         * Every sample goes into the evidence digest, and the first ocean hazard returns false.
         */
        private boolean oceanBiomeFreeEnvelope(
            final LocalPlaceEnvelope.PlacedEnvelope placed,
            final int haloBlocks,
            final EvidenceDigest evidence
        ) {
            final int biomeSampleStep = generatorNativeOracle.biomeSampleStep();
            // The step must lie in 1..16, or the call throws IllegalStateException.
            if (biomeSampleStep < 1 || biomeSampleStep > 16) {
                throw new IllegalStateException(
                    "C3 water safety requires a biome sample step within 1..16"
                );
            }
            final LocalPlaceEnvelope.Bounds bounds = placed.bounds();
            final int minimumZ = Math.subtractExact(bounds.minZ(), haloBlocks);
            final int maximumZ = Math.addExact(bounds.maxZ(), haloBlocks);
            final LocalPlaceEnvelope canonical = placed.envelope();
            final int deltaX = placed.translation().deltaX();
            final int deltaZ = placed.translation().deltaZ();
            // Each biome sample cell of a row is sampled once.
            final BiomeRowCellDeduplicator visitedBiomeCells =
                new BiomeRowCellDeduplicator();
            // The loop breaks at maximumZ inside the body, so a maximumZ of Integer.MAX_VALUE
            // cannot wrap. Consecutive z in one biome row share a deduplicator row (with step 4, z
            // 8..11 are all row 2), so a cell seen at an earlier z is not sampled again.
            for (int z = minimumZ; ; z++) {
                final int biomeRow = Math.floorDiv(z, biomeSampleStep);
                visitedBiomeCells.selectRow(biomeRow);
                // Intervals are looked up in canonical coordinates (z minus deltaZ) and shifted by
                // deltaX afterwards.
                for (final LocalPlaceEnvelope.XInterval interval : canonical.dilatedIntervalsAtZ(
                    Math.subtractExact(z, deltaZ),
                    haloBlocks
                )) {
                    final int placedMinimumX = Math.addExact(interval.minX(), deltaX);
                    final int placedMaximumX = Math.addExact(interval.maxX(), deltaX);
                    final int firstBiomeColumn = Math.floorDiv(placedMinimumX, biomeSampleStep);
                    final int lastBiomeColumn = Math.floorDiv(placedMaximumX, biomeSampleStep);
                    for (int biomeColumn = firstBiomeColumn; ; biomeColumn++) {
                        if (visitedBiomeCells.add(biomeColumn)) {
                            // A cell is sampled at its lower corner: biome column 3 with step 4
                            // samples x = 12.
                            final int x = Math.multiplyExact(biomeColumn, biomeSampleStep);
                            final int sampledZ = Math.multiplyExact(biomeRow, biomeSampleStep);
                            final TerrainOracle.BiomeSample biome =
                                generatorNativeOracle.biomeSample(x, sampledZ);
                            evidence.addBiome(x, sampledZ, biome);
                            if (biome.hazard() == TerrainOracle.BiomeHazard.OCEAN) {
                                return false;
                            }
                        }
                        if (biomeColumn == lastBiomeColumn) {
                            break;
                        }
                    }
                }
                if (z == maximumZ) {
                    break;
                }
            }
            return true;
        }

        /**
         * Set of biome column indexes for the current biome row: an open-addressing int table
         * whose slots count as occupied only when their stamp equals the current generation.
         * Selecting a new row bumps the generation, which empties the table without clearing its
         * arrays.
         */
        static final class BiomeRowCellDeduplicator {
            private static final int INITIAL_CAPACITY = 16;
            /**
             * Largest table size, 2^30; grow refuses to double past it.
             */
            private static final int MAXIMUM_CAPACITY = Integer.MIN_VALUE >>> 1;

            private int[] keys = new int[INITIAL_CAPACITY];
            private int[] generations = new int[INITIAL_CAPACITY];
            /**
             * Starts at 0 and the first selectRow makes it 1, so zero-filled stamps never look
             * occupied.
             */
            private int generation;
            private int activeBiomeZ;
            private int size;
            private boolean rowSelected;

            /**
             * Selecting the same row again does nothing, so repeated z values of one biome row
             * keep their entries; a lower row throws. When the generation reaches
             * Integer.MAX_VALUE the stamps are zeroed and it restarts at 1.
             */
            void selectRow(final int biomeZ) {
                if (rowSelected && biomeZ == activeBiomeZ) {
                    return;
                }
                if (rowSelected && biomeZ < activeBiomeZ) {
                    throw new IllegalArgumentException(
                        "biome rows must be selected monotonically"
                    );
                }
                rowSelected = true;
                activeBiomeZ = biomeZ;
                size = 0;
                if (generation == Integer.MAX_VALUE) {
                    Arrays.fill(generations, 0);
                    generation = 1;
                } else {
                    generation++;
                }
            }

            /**
             * Returns true when the column is newly added. Grows before inserting once size
             * reaches three quarters of capacity (12 of 16), then finds the slot again in the
             * larger table.
             */
            boolean add(final int biomeX) {
                if (!rowSelected) {
                    throw new IllegalStateException("a biome row must be selected first");
                }
                int index = findSlot(biomeX);
                if (generations[index] == generation) {
                    return false;
                }
                if (size >= resizeThreshold(keys.length)) {
                    grow();
                    index = findSlot(biomeX);
                }
                keys[index] = biomeX;
                generations[index] = generation;
                size++;
                return true;
            }

            /**
             * Linear probing from the mixed hash; stops at the key or at the first slot not
             * stamped with the current generation, which counts as empty. The load limit keeps at
             * least one such slot.
             */
            private int findSlot(final int biomeX) {
                final int mask = keys.length - 1;
                int index = mix(biomeX) & mask;
                while (generations[index] == generation && keys[index] != biomeX) {
                    index = (index + 1) & mask;
                }
                return index;
            }

            /**
             * Doubles the table and reinserts only current-generation entries; the new arrays are
             * stamped 0, which never equals the current generation. The size comparison checks
             * that the rehash kept every entry.
             */
            private void grow() {
                if (keys.length == MAXIMUM_CAPACITY) {
                    throw new IllegalStateException(
                        "one biome row exceeds the primitive deduplication capacity"
                    );
                }
                final int[] previousKeys = keys;
                final int[] previousGenerations = generations;
                keys = new int[previousKeys.length << 1];
                generations = new int[keys.length];
                final int previousSize = size;
                size = 0;
                for (int index = 0; index < previousKeys.length; index++) {
                    if (previousGenerations[index] == generation) {
                        final int key = previousKeys[index];
                        final int target = findSlot(key);
                        keys[target] = key;
                        generations[target] = generation;
                        size++;
                    }
                }
                if (size != previousSize) {
                    throw new IllegalStateException(
                        "primitive biome-row deduplication lost an entry"
                    );
                }
            }

            /**
             * Capacity minus a quarter: 16 gives 12.
             */
            private static int resizeThreshold(final int capacity) {
                return capacity - (capacity >>> 2);
            }

            /**
             * Xor-shift and multiply rounds applied to the key before findSlot masks the result to
             * the table size.
             */
            private static int mix(final int key) {
                int mixed = key;
                mixed = (mixed ^ (mixed >>> 16)) * 0x7feb_352d;
                mixed = (mixed ^ (mixed >>> 15)) * 0x846c_a68b;
                return mixed ^ (mixed >>> 16);
            }
        }

        /**
         * Checks the halo-dilated envelope for water that is not scenic, walking z with a window
         * of previous, current and next dilated rows. Every probe goes through safeWaterSeed,
         * which records it in the evidence digest and rejects lava, ocean biome and non-scenic
         * water.
         */
        private boolean rejectClassWaterFreeEnvelope(
            final LocalPlaceEnvelope.PlacedEnvelope placed,
            final int haloBlocks,
            final EvidenceDigest evidence
        ) {
            final LocalPlaceEnvelope.Bounds bounds = placed.bounds();
            final int minimumZ = Math.subtractExact(bounds.minZ(), haloBlocks);
            final int maximumZ = Math.addExact(bounds.maxZ(), haloBlocks);
            final LocalPlaceEnvelope canonical = placed.envelope();
            final int deltaX = placed.translation().deltaX();
            final int deltaZ = placed.translation().deltaZ();
            /*
             * Probes both ends of every row interval, every 64-aligned column, every column of
             * 64-aligned rows and the interval columns not covered by the adjacent rows; any probe
             * on lava, ocean biome or non-scenic water rejects the envelope.
             */
            final int canonicalPreviousZ = Math.subtractExact(minimumZ, deltaZ);
            List<LocalPlaceEnvelope.XInterval> previous = List.of();
            List<LocalPlaceEnvelope.XInterval> current = canonical.dilatedIntervalsAtZ(
                canonicalPreviousZ,
                haloBlocks
            );
            // A single-row span has no next row.
            List<LocalPlaceEnvelope.XInterval> next = minimumZ == maximumZ
                ? List.of()
                : canonical.dilatedIntervalsAtZ(
                    Math.addExact(canonicalPreviousZ, 1),
                    haloBlocks
                );
            for (int z = minimumZ; ; z++) {
                // Rows with z a multiple of 64 (for example -64, 0, 64) are probed at every
                // interval column; other rows only at interval ends, 64-aligned columns and
                // columns not covered by the adjacent rows.
                final boolean aligned = Math.floorMod(z, WATER_REJECT_DETECTION_LATTICE_BLOCKS) == 0;
                for (final LocalPlaceEnvelope.XInterval interval : current) {
                    final int minimumX = Math.addExact(interval.minX(), deltaX);
                    final int maximumX = Math.addExact(interval.maxX(), deltaX);
                    if (!safeWaterSeed(minimumX, z, evidence)
                        || !safeWaterSeed(maximumX, z, evidence)
                    ) {
                        return false;
                    }
                    for (
                        int alignedX = alignUp(minimumX, WATER_REJECT_DETECTION_LATTICE_BLOCKS);
                        alignedX <= maximumX;
                        alignedX = Math.addExact(alignedX, WATER_REJECT_DETECTION_LATTICE_BLOCKS)
                    ) {
                        if (!safeWaterSeed(alignedX, z, evidence)) {
                            return false;
                        }
                    }
                    if (aligned) {
                        for (int x = minimumX; x <= maximumX; x++) {
                            if (!safeWaterSeed(x, z, evidence)) {
                                return false;
                            }
                        }
                    }
                    // Columns where the adjacent row does not continue the interval form this
                    // row's exposed edge and are probed column by column.
                    if (!safeBoundaryDifference(interval, previous, deltaX, z, evidence)
                        || !safeBoundaryDifference(interval, next, deltaX, z, evidence)
                    ) {
                        return false;
                    }
                }
                // All rows through maximumZ passed.
                if (z == maximumZ) {
                    return true;
                }
                // Slides the window one row; the next row is fetched in canonical coordinates, and
                // past maximumZ it is empty.
                previous = current;
                current = next;
                next = z + 1 == maximumZ
                    ? List.of()
                    : canonical.dilatedIntervalsAtZ(
                        Math.subtractExact(Math.addExact(z, 2), deltaZ),
                        haloBlocks
                    );
            }
        }

        /**
         * Probes the interval's columns not covered by any interval of the adjacent row; the walk
         * relies on the adjacent intervals being in increasing x order. Interval 0..20 against
         * adjacent 5..10 and 15..30 probes 0..4 and 11..14, then returns because the cursor passes
         * 20. An empty adjacent row probes the whole interval.
         */
        private boolean safeBoundaryDifference(
            final LocalPlaceEnvelope.XInterval interval,
            final List<LocalPlaceEnvelope.XInterval> adjacentRow,
            final int deltaX,
            final int z,
            final EvidenceDigest evidence
        ) {
            int cursor = Math.addExact(interval.minX(), deltaX);
            final int maximumX = Math.addExact(interval.maxX(), deltaX);
            for (final LocalPlaceEnvelope.XInterval adjacent : adjacentRow) {
                final int adjacentMinimum = Math.addExact(adjacent.minX(), deltaX);
                final int adjacentMaximum = Math.addExact(adjacent.maxX(), deltaX);
                if (adjacentMaximum < cursor) {
                    continue;
                }
                if (adjacentMinimum > maximumX) {
                    break;
                }
                for (int x = cursor, end = Math.min(maximumX, Math.subtractExact(adjacentMinimum, 1));
                    x <= end;
                    x++
                ) {
                    if (!safeWaterSeed(x, z, evidence)) {
                        return false;
                    }
                }
                cursor = Math.max(cursor, Math.addExact(adjacentMaximum, 1));
                if (cursor > maximumX) {
                    return true;
                }
            }
            for (int x = cursor; x <= maximumX; x++) {
                if (!safeWaterSeed(x, z, evidence)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Dry columns pass; lava or ocean-biome columns fail; wet columns pass only when their
         * component is classified as scenic water. Flags are recorded for every probe and the
         * water class for wet ones.
         */
        private boolean safeWaterSeed(final int x, final int z, final EvidenceDigest evidence) {
            final byte hydrology = hydrologyFlags(x, z);
            evidence.addHydrology(x, z, hydrology);
            if (HydrologyTile.surfaceLava(hydrology) || HydrologyTile.oceanBiome(hydrology)) {
                return false;
            }
            if (!HydrologyTile.surfaceWater(hydrology)) {
                return true;
            }
            final WaterComponentClassifier.WaterComponentClass waterClass =
                classifyWaterComponent(x, z);
            evidence.addWaterClass(x, z, waterClass);
            return waterClass == WaterComponentClassifier.WaterComponentClass.SCENIC_WATER;
        }

        /**
         * Probes every block of every segment, both ends included, across the ten lateral lanes,
         * rejecting any surface water, lava or ocean biome with no scenic exception; (0,0)->(16,0)
         * alone costs 17 * 10 = 170 requests. A rejection names that segment's two nodes. Fewer
         * than two points, or a segment that is empty or not axis-aligned, throws.
         */
        RouteWaterCertificate certifiesDryRoute(
            final List<RegionalSettlementPlan.Point> centerLine
        ) {
            final List<RegionalSettlementPlan.Point> route =
                centerLine == null ? List.of() : List.copyOf(centerLine);
            if (route.size() < 2) {
                throw new IllegalArgumentException("regional route seal needs a centerline");
            }
            for (int index = 1; index < route.size(); index++) {
                final RegionalSettlementPlan.Point from = route.get(index - 1);
                final RegionalSettlementPlan.Point to = route.get(index);
                final int deltaX = to.x() - from.x();
                final int deltaZ = to.z() - from.z();
                final int length = Math.abs(deltaX) + Math.abs(deltaZ);
                if (length <= 0 || deltaX != 0 && deltaZ != 0) {
                    throw new IllegalArgumentException(
                        "sealed regional route contains a non-cardinal segment"
                    );
                }
                final int stepX = Integer.signum(deltaX);
                final int stepZ = Integer.signum(deltaZ);
                for (int step = 0; step <= length; step++) {
                    final int baseX = from.x() + stepX * step;
                    final int baseZ = from.z() + stepZ * step;
                    for (
                        int lane = SEALED_ROUTE_MINIMUM_LATERAL_OFFSET;
                        lane <= SEALED_ROUTE_MAXIMUM_LATERAL_OFFSET;
                        lane++
                    ) {
                        final int sampleX = baseX + (stepZ == 0 ? 0 : lane);
                        final int sampleZ = baseZ + (stepX == 0 ? 0 : lane);
                        diagnostics.exactRouteHydrologyRequests += 1L;
                        if (!dryNaturalColumn(sampleX, sampleZ)) {
                            return RouteWaterCertificate.rejected(from, to);
                        }
                    }
                }
            }
            return RouteWaterCertificate.CERTIFIED;
        }

        /**
         * Stricter than safeWaterSeed: any surface water fails here, scenic or not.
         */
        private boolean dryNaturalColumn(final int x, final int z) {
            final byte hydrology = hydrologyFlags(x, z);
            return !HydrologyTile.surfaceWater(hydrology)
                && !HydrologyTile.surfaceLava(hydrology)
                && !HydrologyTile.oceanBiome(hydrology);
        }

        /**
         * Flood-fills the four-connected surface-water component around the column, breadth first,
         * classifies it through WaterComponentClassifier and caches the class for the wet columns
         * it dequeued. The walk stops early with ocean evidence at the first ocean-biome water
         * column, or with incomplete evidence past its size limits; otherwise the evidence is
         * complete. A dry starting column yields complete evidence with zero columns.
         */
        private WaterComponentClassifier.WaterComponentClass classifyWaterComponent(
            final int x,
            final int z
        ) {
            final long seedKey = pointKey(x, z);
            final WaterComponentClassifier.WaterComponentClass cached =
                classifiedWetColumns.get(seedKey);
            if (cached != null) {
                diagnostics.waterComponentCacheHits += 1L;
                return cached;
            }
            diagnostics.waterComponentCacheMisses += 1L;
            diagnostics.waterComponentWalks += 1L;

            final ArrayDeque<RegionalSettlementPlan.Point> queue = new ArrayDeque<>();
            final HashSet<Long> visited = new HashSet<>();
            queue.add(new RegionalSettlementPlan.Point(x, z));

            int minX = x;
            int maxX = x;
            int minZ = z;
            int maxZ = z;
            int columnCount = 0;
            WaterComponentClassifier.WaterComponentClass result = null;

            while (!queue.isEmpty()) {
                final RegionalSettlementPlan.Point current = queue.removeFirst();
                if (!visited.add(pointKey(current.x(), current.z()))) {
                    continue;
                }
                final byte hydrology = hydrologyFlags(current.x(), current.z());
                if (!HydrologyTile.surfaceWater(hydrology)) {
                    continue;
                }
                columnCount++;

                // At this point the bounding box does not yet include this ocean column.
                if (HydrologyTile.oceanBiome(hydrology)) {
                    // Ocean-biome water decides the component at once.
                    result = classifyComponentEvidence(new WaterComponentClassifier.ComponentEvidence(
                        columnCount,
                        1,
                        conservativeMaximumCrossWidth(minX, minZ, maxX, maxZ),
                        false,
                        true
                    ));
                    break;
                }

                // Stop with incomplete evidence once the component exceeds 4096 columns or both
                // of its spans exceed 96 blocks.
                minX = Math.min(minX, current.x());
                maxX = Math.max(maxX, current.x());
                minZ = Math.min(minZ, current.z());
                maxZ = Math.max(maxZ, current.z());
                // 64 * 64 is 4096 columns. A 100 by 97 box stops the walk, since min(100, 97) = 97
                // > 96; a 100 by 96 box does not.
                if (columnCount > 64 * 64
                    || Math.min((long) maxX - minX + 1L, (long) maxZ - minZ + 1L) > 96L
                ) {
                    result = classifyComponentEvidence(new WaterComponentClassifier.ComponentEvidence(
                        columnCount,
                        1,
                        conservativeMaximumCrossWidth(minX, minZ, maxX, maxZ),
                        false,
                        false
                    ));
                    break;
                }

                // Only wet, unvisited neighbours are queued; a neighbour queued twice is skipped
                // by the visited check when dequeued.
                for (final int[] offset : CARDINAL_NEIGHBOURS) {
                    final int neighbourX = Math.addExact(current.x(), offset[0]);
                    final int neighbourZ = Math.addExact(current.z(), offset[1]);
                    if (HydrologyTile.surfaceWater(hydrologyFlags(neighbourX, neighbourZ))
                        && !visited.contains(pointKey(neighbourX, neighbourZ))
                    ) {
                        queue.addLast(new RegionalSettlementPlan.Point(neighbourX, neighbourZ));
                    }
                }
            }

            if (result == null) {
                // The walk finished, so the component evidence is complete.
                result = classifyComponentEvidence(new WaterComponentClassifier.ComponentEvidence(
                    columnCount,
                    1,
                    conservativeMaximumCrossWidth(minX, minZ, maxX, maxZ),
                    true,
                    false
                ));
            }

            // Only dequeued columns are cached; after an early stop, the rest of the component
            // gets a fresh walk if it is probed later. The visited set can include a dry starting
            // column, so wetness is checked again.
            for (final long packed : visited) {
                final int cachedX = (int) (packed >> 32);
                final int cachedZ = (int) packed;
                if (HydrologyTile.surfaceWater(hydrologyFlags(cachedX, cachedZ))) {
                    classifiedWetColumns.put(packed, result);
                }
            }
            return result;
        }

        /**
         * Each reject reason the classifier returns raises its own counter; other reasons are
         * ignored.
         */
        private WaterComponentClassifier.WaterComponentClass classifyComponentEvidence(
            final WaterComponentClassifier.ComponentEvidence evidence
        ) {
            final WaterComponentClassifier.ComponentDecision decision =
                WaterComponentClassifier.classifyComponentEvidence(evidence);
            diagnostics.waterComponentDecisions += 1L;
            for (final WaterComponentClassifier.ComponentRejectReason reason : decision.rejectReasons()) {
                switch (reason) {
                    case OCEAN_BIOME_EVIDENCE -> diagnostics.oceanBiomeEvidenceRejects += 1L;
                    case PROVEN_OCEAN_LIKE_SIZE_AND_WIDTH -> diagnostics.provenOceanLikeRejects += 1L;
                    case COMPONENT_EVIDENCE_INCOMPLETE -> diagnostics.incompleteComponentEvidenceRejects += 1L;
                    case SCENIC_COLUMN_LIMIT_EXCEEDED -> diagnostics.scenicColumnLimitRejects += 1L;
                    case SCENIC_CROSS_WIDTH_NOT_PROVEN -> diagnostics.scenicCrossWidthRejects += 1L;
                    default -> {
                    }
                }
            }
            return decision.classification();
        }

        /**
         * Smaller side of the bounding box: x 10..40 and z 5..12 give min(31, 8) = 8.
         */
        private static int conservativeMaximumCrossWidth(
            final int minimumX,
            final int minimumZ,
            final int maximumX,
            final int maximumZ
        ) {
            return Math.toIntExact(Math.min(
                (long) maximumX - minimumX + 1L,
                (long) maximumZ - minimumZ + 1L
            ));
        }

        /**
         * Returns the tile with all 256 columns populated, filled by one oracle call the first
         * time. fillMasks throws if the bulk data contradicts a column sampled singly before, and
         * only newly filled columns count as samples, so 10 earlier singles give 246.
         */
        private HydrologyTile prepareHydrologyTile(final int x, final int z) {
            final int tileX = Math.floorDiv(x, 16);
            final int tileZ = Math.floorDiv(z, 16);
            final HydrologyTile tile = hydrologyTile(tileX, tileZ);
            if (tile.complete()) {
                return tile;
            }

            generatorNativeOracle.fillSurfaceHydrologyFlags16(
                Math.multiplyExact(tileX, 16),
                Math.multiplyExact(tileZ, 16),
                tileWater,
                tileLava,
                tileOcean
            );
            diagnostics.surfaceHydrologySamples += (long) tile.fillMasks(tileWater, tileLava, tileOcean);
            return tile;
        }

        /**
         * Single-column lookup that samples only this column on a miss and stores it in the tile.
         * x = -1, z = 17 falls in tile (-1, 1) at offset 15 + 1 * 16 = 31. A null sample throws
         * NullPointerException naming the column.
         */
        private byte hydrologyFlags(final int x, final int z) {
            final int tileX = Math.floorDiv(x, 16);
            final int tileZ = Math.floorDiv(z, 16);
            final HydrologyTile tile = hydrologyTile(tileX, tileZ);
            final int offset = Math.floorMod(x, 16) + Math.floorMod(z, 16) * 16;
            if (!tile.sampled(offset)) {
                diagnostics.surfaceHydrologySamples += 1L;
                final TerrainOracle.SurfaceHydrologySample sample = requireNonNull(
                    generatorNativeOracle.surfaceHydrologySample(x, z),
                    "surfaceHydrologySample returned null at " + x + "," + z
                );
                tile.put(offset, sample);
            }
            return tile.flags(offset);
        }

        /**
         * A miss inserts an empty tile into the bounded map; both hits and misses update the
         * one-entry memo.
         */
        private HydrologyTile hydrologyTile(final int tileX, final int tileZ) {
            final long key = pointKey(tileX, tileZ);
            HydrologyTile result;
            if (lastHydrologyTile != null && lastHydrologyTileKey == key) {
                result = lastHydrologyTile;
                diagnostics.hydrologyTileCacheHits += 1L;
            } else {
                result = hydrologyTiles.get(key);
                if (result == null) {
                    diagnostics.hydrologyTileCacheMisses += 1L;
                    result = new HydrologyTile();
                    hydrologyTiles.put(key, result);
                } else {
                    diagnostics.hydrologyTileCacheHits += 1L;
                }
                lastHydrologyTileKey = key;
                lastHydrologyTile = result;
            }
            return result;
        }

        /** SHA-256 over the layout, the anchor and every sampled fact a seal relied on. */
        private static final class EvidenceDigest {
            private final MessageDigest digest;
            /**
             * Reused 10-byte record: 'H', big-endian x, big-endian z, then the flag byte.
             */
            private final byte[] hydrologyEntry = new byte[10];
            private boolean finished;

            /**
             * The hash starts with the layout's canonical text followed by '|x,z' of the anchor,
             * UTF-8 encoded.
             */
            private EvidenceDigest(
                final LocalLayoutEvidence layout,
                final RegionalSettlementPlan.Point anchor
            ) {
                try {
                    digest = MessageDigest.getInstance("SHA-256");
                } catch (final NoSuchAlgorithmException unavailable) {
                    throw new IllegalStateException("SHA-256 is unavailable", unavailable);
                }
                final StringBuilder canonical = new StringBuilder(640);
                layout.appendCanonical(canonical);
                canonical.append('|').append(anchor.x()).append(',').append(anchor.z());
                digest.update(canonical.toString().getBytes(StandardCharsets.UTF_8));
            }

            private void addHydrology(final int x, final int z, final byte flags) {
                ensureOpen();
                hydrologyEntry[0] = (byte) 'H';
                putInt(hydrologyEntry, 1, x);
                putInt(hydrologyEntry, 5, z);
                hydrologyEntry[9] = flags;
                digest.update(hydrologyEntry);
            }

            /**
             * Writes 'B', x, z, the hazard ordinal as one byte, then the biome id's UTF-8 byte
             * length and bytes; the length prefix keeps consecutive ids from running together.
             */
            private void addBiome(final int x, final int z, final TerrainOracle.BiomeSample biome) {
                ensureOpen();
                digest.update((byte) 'B');
                updateInt(x);
                updateInt(z);
                digest.update((byte) biome.hazard().ordinal());
                final byte[] biomeId = biome.biomeId().getBytes(StandardCharsets.UTF_8);
                updateInt(biomeId.length);
                digest.update(biomeId);
            }

            /**
             * Writes 'W', x, z and the class ordinal as one byte.
             */
            private void addWaterClass(
                final int x,
                final int z,
                final WaterComponentClassifier.WaterComponentClass waterClass
            ) {
                ensureOpen();
                digest.update((byte) 'W');
                updateInt(x);
                updateInt(z);
                digest.update((byte) waterClass.ordinal());
            }

            /**
             * Big-endian, matching putInt's layout in the hydrology record.
             */
            private void updateInt(final int value) {
                digest.update((byte) (value >>> 24));
                digest.update((byte) (value >>> 16));
                digest.update((byte) (value >>> 8));
                digest.update((byte) value);
            }

            private static void putInt(final byte[] target, final int offset, final int value) {
                target[offset] = (byte) (value >>> 24);
                target[offset + 1] = (byte) (value >>> 16);
                target[offset + 2] = (byte) (value >>> 8);
                target[offset + 3] = (byte) value;
            }

            /**
             * Closes the digest; any later add or finish throws. The output is the lowercase hex
             * of the 32-byte SHA-256.
             */
            private String finish() {
                ensureOpen();
                finished = true;
                return HexFormat.of().formatHex(digest.digest());
            }

            private void ensureOpen() {
                if (finished) {
                    throw new IllegalStateException("local-envelope evidence digest is closed");
                }
            }
        }
    }

    public enum GridFailureCode {
        INSUFFICIENT_USABLE_SITE_CANDIDATES
    }

    /**
     * Stage named in GridBuildException; only the coarse-grid stage exists.
     */
    public enum FailureStage {
        COARSE_GRID("coarse_grid");

        private final String serializedName;

        FailureStage(final String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }
    }

    /**
     * Thrown when a zone's largest connected group of usable cells is below the schedule minimum;
     * the message lists code, zone, usable count, largest group, minimum, stage and planning
     * attempts, each also exposed by an accessor.
     */
    public static final class GridBuildException extends IllegalStateException {
        private final GridFailureCode code;
        private final MacroZone zone;
        private final FailureStage stage;
        private final int usableCellCount;
        private final int largestConnectedComponentCells;
        private final int minimumRequiredCells;
        private final int planningAttempts;

        private GridBuildException(
            final GridFailureCode code,
            final MacroZone zone,
            final FailureStage stage,
            final int usableCellCount,
            final int largestConnectedComponentCells,
            final int minimumRequiredCells,
            final int planningAttempts
        ) {
            super(
                requireNonNull(code, "grid failure code").name()
                    + ": zone=" + requireNonNull(zone, "macro zone").serializedName()
                    + " usableCells=" + usableCellCount
                    + " largestConnectedComponentCells=" + largestConnectedComponentCells
                    + " minimumRequiredCells=" + minimumRequiredCells
                    + " stage=" + requireNonNull(stage, "failure stage").serializedName()
                    + " planningAttempts=" + planningAttempts
            );
            this.code = code;
            this.zone = zone;
            this.stage = stage;
            this.usableCellCount = usableCellCount;
            this.largestConnectedComponentCells = largestConnectedComponentCells;
            this.minimumRequiredCells = minimumRequiredCells;
            this.planningAttempts = planningAttempts;
        }

        public GridFailureCode code() {
            return code;
        }

        public MacroZone zone() {
            return zone;
        }

        public FailureStage stage() {
            return stage;
        }

        public int usableCellCount() {
            return usableCellCount;
        }

        public int largestConnectedComponentCells() {
            return largestConnectedComponentCells;
        }

        public int minimumRequiredCells() {
            return minimumRequiredCells;
        }

        public int planningAttempts() {
            return planningAttempts;
        }
    }

    /**
     * Result of one build: grids and routing views in progression order plus the shared caches for
     * later exact placement work. Diagnostics follow a lifecycle: mutable after the build,
     * beginFleetRouting once, then finishFleetRouting freezes a snapshot, after which exact
     * sampling, preflights, seals and ordinary cache-miss records throw.
     */
    public static final class BuildResult {
        private final List<DynamicRegionalPlanner.ZoneGrid> zoneGrids;
        private final List<RegionalGridRoutePlanner.RoutingGridView> routingGrids;
        private final MutableDiagnostics mutableDiagnostics;
        private final TerrainOracle generatorNativeOracle;
        private final Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> exactSamples;
        private final ZoneTopologyV4 topology;
        private final TopologySampleCache topologySamples;
        private final WaterSafetyCache waterSafety;
        private final ForeignStructureProtectionIndex foreignProtection;
        private final Map<LocalEnvelopeSealKey, LocalEnvelopeSealResult> localEnvelopeSeals;
        /**
         * Null until finishFleetRouting, then the fixed snapshot every later call returns.
         */
        private BuildDiagnostics frozenDiagnostics;
        private boolean fleetRoutingInProgress;

        private BuildResult(
            final List<DynamicRegionalPlanner.ZoneGrid> zoneGrids,
            final List<RegionalGridRoutePlanner.RoutingGridView> routingGrids,
            final MutableDiagnostics mutableDiagnostics,
            final TerrainOracle generatorNativeOracle,
            final Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> exactSamples,
            final ZoneTopologyV4 topology,
            final TopologySampleCache topologySamples,
            final WaterSafetyCache waterSafety,
            final ForeignStructureProtectionIndex foreignProtection,
            final Map<LocalEnvelopeSealKey, LocalEnvelopeSealResult> localEnvelopeSeals
        ) {
            // Null lists become empty and then fail the size check below.
            this.zoneGrids = zoneGrids == null ? List.of() : List.copyOf(zoneGrids);
            this.routingGrids = routingGrids == null ? List.of() : List.copyOf(routingGrids);
            this.mutableDiagnostics = requireNonNull(mutableDiagnostics, "mutable grid build diagnostics");
            this.generatorNativeOracle = requireNonNull(generatorNativeOracle, "diagnostic terrain oracle");
            this.exactSamples = requireNonNull(exactSamples, "generator-native exact-location samples");
            this.topology = requireNonNull(topology, "generator-native local-envelope zone topology");
            this.topologySamples = requireNonNull(topologySamples, "generator-native topology sample cache");
            this.waterSafety = requireNonNull(waterSafety, "generator-native local-envelope seal context");
            this.foreignProtection = requireNonNull(
                foreignProtection,
                "generator-native foreign structure protection"
            );
            this.localEnvelopeSeals = requireNonNull(
                localEnvelopeSeals,
                "shared local-envelope seal cache"
            );
            final List<MacroZone> progression = MacroZone.progressionOrder();
            // Both lists must hold one entry per progression zone.
            if (this.zoneGrids.size() != progression.size() || this.routingGrids.size() != progression.size()) {
                throw new IllegalArgumentException("grid build must contain all five macro zones");
            }
            for (int index = 0; index < progression.size(); index++) {
                // The grid at each index must belong to the zone at the same progression index,
                // and every routing view must use the 16-block step.
                if (this.zoneGrids.get(index).zone() != progression.get(index)) {
                    throw new IllegalArgumentException("grid build order differs from macro-zone progression");
                }
                if (this.routingGrids.get(index).gridStepBlocks() != 16) {
                    throw new IllegalArgumentException(
                        "regional routing grid must use the 16-block production step");
                }
            }
        }

        public List<DynamicRegionalPlanner.ZoneGrid> zoneGrids() {
            return zoneGrids;
        }

        public List<RegionalGridRoutePlanner.RoutingGridView> routingGrids() {
            return routingGrids;
        }

        /** Foreign structure protection used by this build. */
        public ForeignStructureProtectionIndex foreignProtection() {
            return foreignProtection;
        }

        /** Per-zone exact placement cache counters, frozen once fleet routing finishes. */
        public synchronized PhysicalExactAudit physicalExactAudit() {
            return frozenDiagnostics == null
                ? mutableDiagnostics.physicalExactAudit()
                : frozenDiagnostics.physicalExactAudit();
        }

        /**
         * Only allowed before the freeze, so the frozen per-zone audit stays final.
         */
        synchronized void recordOrdinaryExactPlacementCacheMiss(final MacroZone zone) {
            if (frozenDiagnostics != null) {
                throw new IllegalStateException(
                    "ordinary exact placement cannot run after diagnostics freeze"
                );
            }
            mutableDiagnostics.recordOrdinaryExactPlacementCacheMiss(zone);
        }

        /** Exact interior sample at an anchor, shared with the routing views' exact-sample cache. */
        public synchronized TerrainOracle.ColumnSample exactLocationSample(
            final RegionalSettlementPlan.Point point
        ) {
            requireNonNull(point, "exact local-place anchor");
            if (frozenDiagnostics != null) {
                throw new IllegalStateException(
                    "exact local-place anchors cannot be sampled after diagnostics freeze"
                );
            }
            return exactSample(
                exactSamples,
                generatorNativeOracle,
                mutableDiagnostics,
                point.x(),
                point.z()
            );
        }

        /** Surface preflight of an envelope at an anchor; it does not replace {@link #sealLocalEnvelope}. */
        public synchronized LocalSurfacePreflight exactLocalEnvelopeSurfacePreflight(
            final LocalPlaceEnvelope envelope,
            final RegionalSettlementPlan.Point anchor
        ) {
            requireNonNull(envelope, "local-envelope surface-preflight envelope");
            requireNonNull(anchor, "local-envelope surface-preflight anchor");
            if (frozenDiagnostics != null) {
                throw new IllegalStateException(
                    "local-envelope surface preflights cannot run after diagnostics freeze"
                );
            }
            return waterSafety.exactLocalEnvelopeSurfacePreflight(
                envelope,
                anchor.x(),
                anchor.z()
            );
        }

        /** Seals a local envelope at an anchor using the shared seal cache. */
        public synchronized LocalEnvelopeSealResult sealLocalEnvelope(
            final MacroZone zone,
            final LocalLayoutEvidence layout,
            final LocalPlaceEnvelope envelope,
            final RegionalSettlementPlan.Point anchor
        ) {
            requireNonNull(zone, "local-envelope macro zone");
            requireNonNull(layout, "C3 local-layout evidence");
            requireNonNull(envelope, "C3 local-place envelope");
            requireNonNull(anchor, "C3 local-place anchor");
            if (frozenDiagnostics != null) {
                throw new IllegalStateException(
                    "local envelopes cannot be sealed after diagnostics freeze"
                );
            }
            // Same path as the routing views' unary check, so a seal computed here is served from
            // the shared cache there, and the reverse.
            return sealLocalEnvelopeExact(
                zone,
                layout,
                envelope,
                anchor,
                topology,
                waterSafety,
                foreignProtection,
                localEnvelopeSeals,
                mutableDiagnostics
            );
        }

        /**
         * Before the freeze each call takes a new snapshot labelled as in progress or build
         * complete; after it, the frozen snapshot is returned every time.
         */
        public synchronized BuildDiagnostics diagnostics() {
            if (frozenDiagnostics != null) {
                return frozenDiagnostics;
            }
            return mutableDiagnostics.snapshot(
                generatorNativeOracle.hydrologyProbeDiagnostics(),
                fleetRoutingInProgress
                    ? DiagnosticsStage.FLEET_ROUTING_IN_PROGRESS
                    : DiagnosticsStage.GRID_BUILD_COMPLETE
            );
        }

        /**
         * Throws if routing already began or diagnostics are frozen, so routing cannot run again
         * after it has finished.
         */
        synchronized void beginFleetRouting() {
            if (fleetRoutingInProgress || frozenDiagnostics != null) {
                throw new IllegalStateException(
                    "generator-native fleet routing may run exactly once"
                );
            }
            fleetRoutingInProgress = true;
        }

        /**
         * successful selects the COMPLETE or FAILED stage; the frozen snapshot includes the
         * oracle's hydrology probe counters as they are at this moment.
         */
        synchronized void finishFleetRouting(final boolean successful) {
            if (!fleetRoutingInProgress || frozenDiagnostics != null) {
                throw new IllegalStateException(
                    "generator-native fleet routing diagnostics are not active"
                );
            }
            fleetRoutingInProgress = false;
            frozenDiagnostics = mutableDiagnostics.snapshot(
                generatorNativeOracle.hydrologyProbeDiagnostics(),
                successful
                    ? DiagnosticsStage.FLEET_ROUTING_COMPLETE
                    : DiagnosticsStage.FLEET_ROUTING_FAILED
            );
        }

    }

    /**
     * Shared seal path for BuildResult and the routing views. Rejections come in this order: hash
     * mismatch, foreign protection, then an envelope column outside the zone; zone membership
     * reads the topology directly for each column rather than the sample cache. The water seal is
     * looked up or computed while holding the shared cache's monitor, so concurrent callers with
     * one key compute it once.
     */
    private static LocalEnvelopeSealResult sealLocalEnvelopeExact(
        final MacroZone zone,
        final LocalLayoutEvidence layout,
        final LocalPlaceEnvelope envelope,
        final RegionalSettlementPlan.Point anchor,
        final ZoneTopologyV4 topology,
        final WaterSafetyCache waterSafety,
        final ForeignStructureProtectionIndex foreignProtection,
        final Map<LocalEnvelopeSealKey, LocalEnvelopeSealResult> localEnvelopeSeals,
        final MutableDiagnostics diagnostics
    ) {
        requireNonNull(zone, "local-envelope macro zone");
        requireNonNull(layout, "C3 local-layout evidence");
        requireNonNull(envelope, "C3 local-place envelope");
        requireNonNull(anchor, "C3 local-place anchor");
        requireNonNull(topology, "local-envelope topology");
        requireNonNull(waterSafety, "local-envelope water authority");
        requireNonNull(foreignProtection, "local-envelope foreign protection");
        requireNonNull(localEnvelopeSeals, "local-envelope seal cache");
        requireNonNull(diagnostics, "local-envelope diagnostics");
        final String envelopeHash = envelope.canonicalHash();
        if (!layout.envelopeHash().equals(envelopeHash)) {
            return LocalEnvelopeSealResult.rejected(
                LocalEnvelopeSealFailure.LAYOUT_ENVELOPE_HASH_MISMATCH
            );
        }
        if (foreignProtection.blocksEnvelope(envelope, anchor)) {
            return LocalEnvelopeSealResult.rejected(
                LocalEnvelopeSealFailure.FOREIGN_STRUCTURE_PROTECTION
            );
        }
        // Protection and zone checks run on every request; only the water seal is cached.
        for (final LocalPlaceEnvelope.RowSpan row : envelope.rowSpans()) {
            final int worldZ = Math.addExact(anchor.z(), row.z());
            for (int offset = row.minX(); offset <= row.maxX(); offset++) {
                if (topology.sample(Math.addExact(anchor.x(), offset), worldZ) != zone) {
                    return LocalEnvelopeSealResult.rejected(
                        LocalEnvelopeSealFailure.OUTSIDE_REQUIRED_MACRO_ZONE
                    );
                }
            }
        }
        final LocalEnvelopeSealKey key =
            new LocalEnvelopeSealKey(zone, layout, envelopeHash, anchor);
        // The bounded cache has no locking of its own; its monitor guards both lookup and
        // insertion here.
        synchronized (localEnvelopeSeals) {
            final LocalEnvelopeSealResult cached = localEnvelopeSeals.get(key);
            if (cached != null) {
                diagnostics.localEnvelopeSealCacheHits += 1L;
                return cached;
            }
            diagnostics.localEnvelopeSealCacheMisses += 1L;
            final LocalEnvelopeSealResult computed = waterSafety.sealLocalEnvelope(
                layout,
                envelope,
                anchor
            );
            localEnvelopeSeals.put(key, computed);
            return computed;
        }
    }

    private record LocalEnvelopeSealKey(
        MacroZone zone,
        LocalLayoutEvidence layout,
        String envelopeHash,
        RegionalSettlementPlan.Point anchor
    ) {
        /**
         * The hash is normalised by LocalLayoutEvidence.requireHash and must equal the layout's
         * envelope hash, so a key cannot pair a layout with another envelope.
         */
        private LocalEnvelopeSealKey {
            requireNonNull(zone, "local-envelope cache macro zone");
            requireNonNull(layout, "local-envelope cache layout evidence");
            envelopeHash = LocalLayoutEvidence.requireHash(
                envelopeHash,
                "local-envelope cache geometry hash"
            );
            requireNonNull(anchor, "local-envelope cache anchor");
            if (!layout.envelopeHash().equals(envelopeHash)) {
                throw new IllegalArgumentException(
                    "local-envelope cache key has mismatched geometry authority"
                );
            }
        }
    }

    private record ExactLocalPlacementUnaryKey(
        MacroZone zone,
        int templateOrdinal,
        LocalLayoutEvidence layout,
        String envelopeHash,
        LocalPlaceGateway gateway,
        RegionalSettlementPlan.Point anchor
    ) {
        /**
         * Template ordinals must lie in 0..14, and the hash must match the layout's envelope hash,
         * as in the seal key.
         */
        private ExactLocalPlacementUnaryKey {
            requireNonNull(zone, "exact unary cache macro zone");
            if (templateOrdinal < 0 || templateOrdinal >= 15) {
                throw new IllegalArgumentException("invalid exact unary cache ordinal");
            }
            requireNonNull(layout, "exact unary cache layout evidence");
            envelopeHash = LocalLayoutEvidence.requireHash(
                envelopeHash,
                "exact unary cache geometry hash"
            );
            requireNonNull(gateway, "exact unary cache gateway");
            requireNonNull(anchor, "exact unary cache anchor");
            if (!layout.envelopeHash().equals(envelopeHash)) {
                throw new IllegalArgumentException(
                    "exact unary cache key has mismatched geometry authority"
                );
            }
        }
    }

    /**
     * Outcome of one exact unary placement check. Accepted results keep the anchor, gateway and
     * outward-port samples and the seal certificate; rejected results keep a typed failure.
     */
    record ExactLocalPlacementUnaryResult(
        MacroZone zone,
        int ordinal,
        String templateHash,
        RegionalSettlementPlan.Point anchor,
        long routingAuthorityRevision,
        TerrainOracle.ColumnSample anchorSample,
        RegionalSettlementPlan.Point gatewayPoint,
        TerrainOracle.ColumnSample gatewaySample,
        RegionalSettlementPlan.Point outwardPort,
        TerrainOracle.ColumnSample outwardPortSample,
        LocalEnvelopeCertificate certificate,
        DynamicRegionalPlanner.ExactPlacementFailureStage failureStage,
        DynamicRegionalPlanner.ExactPlacementFailureReason failureReason,
        String failure
    ) {
        /**
         * Acceptance is signalled by a non-null anchor sample. Each other accepted-only field is
         * non-null exactly when it is, stage and reason are NONE exactly then, and the failure
         * text is "none" exactly then. An accepted certificate must report final success and match
         * the template hash and anchor.
         */
        ExactLocalPlacementUnaryResult {
            requireNonNull(zone, "exact unary result macro zone");
            if (ordinal < 0 || ordinal >= 15) {
                throw new IllegalArgumentException("invalid exact unary result ordinal");
            }
            templateHash = LocalLayoutEvidence.requireHash(
                templateHash,
                "exact unary result template hash"
            );
            requireNonNull(anchor, "exact unary result anchor");
            if (routingAuthorityRevision < 0L) {
                throw new IllegalArgumentException("negative exact unary routing-authority revision");
            }
            requireNonNull(failureStage, "exact unary failure stage");
            requireNonNull(failureReason, "exact unary failure reason");
            failure = requireNonNull(failure, "exact unary failure");
            final boolean accepted = anchorSample != null;
            if (accepted != (gatewayPoint != null)
                || accepted != (gatewaySample != null)
                || accepted != (outwardPort != null)
                || accepted != (outwardPortSample != null)
                || accepted != (certificate != null)
                || accepted != (failureStage
                    == DynamicRegionalPlanner.ExactPlacementFailureStage.NONE)
                || accepted != (failureReason
                    == DynamicRegionalPlanner.ExactPlacementFailureReason.NONE)
                || accepted != failure.equals("none")
            ) {
                throw new IllegalArgumentException("inconsistent exact unary result");
            }
            if (accepted) {
                certificate.requireFinalSuccess();
                if (!certificate.templateHash().equals(templateHash)
                    || !certificate.anchor().equals(anchor)
                ) {
                    throw new IllegalArgumentException(
                        "exact unary certificate differs from its request");
                }
            }
        }

        boolean accepted() {
            return anchorSample != null;
        }

        /** Whether the current routing grid still allows the gateway's outward step. */
        boolean gatewayStillAuthorized(
            final RegionalGridRoutePlanner.RoutingGridView routingView
        ) {
            // Checks the gateway and port with the view's layout-based guards and step check, not
            // with fresh exact samples.
            requireNonNull(routingView, "exact unary current routing grid");
            return accepted()
                && routingView.sample(gatewayPoint) != null
                && routingView.sample(outwardPort) != null
                && routingView.allowsStep(gatewayPoint, outwardPort);
        }

        /**
         * Revisions only move forward; the same revision returns this instance unchanged.
         */
        ExactLocalPlacementUnaryResult withRoutingAuthorityRevision(final long revision) {
            if (!accepted() || revision < routingAuthorityRevision) {
                throw new IllegalArgumentException(
                    "invalid accepted exact unary routing-authority restamp");
            }
            if (revision == routingAuthorityRevision) {
                return this;
            }
            return accepted(
                zone,
                ordinal,
                templateHash,
                anchor,
                anchorSample,
                gatewayPoint,
                gatewaySample,
                outwardPort,
                outwardPortSample,
                certificate,
                revision
            );
        }

        /**
         * The rejection revision must be strictly later than the acceptance it replaces.
         */
        ExactLocalPlacementUnaryResult gatewayRejectedAtRevision(
            final long revision
        ) {
            if (!accepted() || revision <= routingAuthorityRevision) {
                throw new IllegalArgumentException("invalid exact unary gateway rejection revision");
            }
            return rejected(
                zone,
                ordinal,
                templateHash,
                anchor,
                DynamicRegionalPlanner.ExactPlacementFailureStage.GATEWAY,
                DynamicRegionalPlanner.ExactPlacementFailureReason
                    .GATEWAY_OUTWARD_PORT_NOT_ROUTABLE,
                "C3_GATEWAY_OUTWARD_PORT_NOT_ROUTABLE:ordinal=" + ordinal,
                revision
            );
        }

        /**
         * Compares zone, ordinal, template hash and anchor; the revision and samples are ignored.
         */
        boolean matches(
            final MacroZone requestedZone,
            final int requestedOrdinal,
            final String requestedTemplateHash,
            final RegionalSettlementPlan.Point requestedAnchor
        ) {
            return zone == requestedZone
                && ordinal == requestedOrdinal
                && templateHash.equals(requestedTemplateHash)
                && anchor.equals(requestedAnchor);
        }

        /**
         * Overload stamped with revision 0.
         */
        static ExactLocalPlacementUnaryResult accepted(
            final MacroZone zone,
            final int templateOrdinal,
            final String templateHash,
            final RegionalSettlementPlan.Point anchor,
            final TerrainOracle.ColumnSample anchorSample,
            final RegionalSettlementPlan.Point gateway,
            final TerrainOracle.ColumnSample gatewaySample,
            final RegionalSettlementPlan.Point outwardPort,
            final TerrainOracle.ColumnSample outwardPortSample,
            final LocalEnvelopeCertificate certificate
        ) {
            return accepted(
                zone,
                templateOrdinal,
                templateHash,
                anchor,
                anchorSample,
                gateway,
                gatewaySample,
                outwardPort,
                outwardPortSample,
                certificate,
                0L
            );
        }

        static ExactLocalPlacementUnaryResult accepted(
            final MacroZone zone,
            final int templateOrdinal,
            final String templateHash,
            final RegionalSettlementPlan.Point anchor,
            final TerrainOracle.ColumnSample anchorSample,
            final RegionalSettlementPlan.Point gateway,
            final TerrainOracle.ColumnSample gatewaySample,
            final RegionalSettlementPlan.Point outwardPort,
            final TerrainOracle.ColumnSample outwardPortSample,
            final LocalEnvelopeCertificate certificate,
            final long routingAuthorityRevision
        ) {
            return new ExactLocalPlacementUnaryResult(
                zone,
                templateOrdinal,
                templateHash,
                anchor,
                routingAuthorityRevision,
                requireNonNull(anchorSample, "accepted exact unary anchor sample"),
                requireNonNull(gateway, "accepted exact unary gateway"),
                requireNonNull(gatewaySample, "accepted exact unary gateway sample"),
                requireNonNull(outwardPort, "accepted exact unary outward port"),
                requireNonNull(outwardPortSample, "accepted exact unary outward-port sample"),
                requireNonNull(certificate, "accepted exact unary certificate"),
                DynamicRegionalPlanner.ExactPlacementFailureStage.NONE,
                DynamicRegionalPlanner.ExactPlacementFailureReason.NONE,
                "none"
            );
        }

        /**
         * Overload stamped with revision 0.
         */
        static ExactLocalPlacementUnaryResult rejected(
            final MacroZone zone,
            final int templateOrdinal,
            final String templateHash,
            final RegionalSettlementPlan.Point anchor,
            final DynamicRegionalPlanner.ExactPlacementFailureStage failureStage,
            final DynamicRegionalPlanner.ExactPlacementFailureReason failureReason,
            final String rejectionReason
        ) {
            return rejected(
                zone,
                templateOrdinal,
                templateHash,
                anchor,
                failureStage,
                failureReason,
                rejectionReason,
                0L
            );
        }

        static ExactLocalPlacementUnaryResult rejected(
            final MacroZone zone,
            final int templateOrdinal,
            final String templateHash,
            final RegionalSettlementPlan.Point anchor,
            final DynamicRegionalPlanner.ExactPlacementFailureStage failureStage,
            final DynamicRegionalPlanner.ExactPlacementFailureReason failureReason,
            final String rejectionReason,
            final long routingAuthorityRevision
        ) {
            // A rejection must carry a real stage and reason, never NONE.
            if (failureStage == DynamicRegionalPlanner.ExactPlacementFailureStage.NONE
                || failureReason == DynamicRegionalPlanner.ExactPlacementFailureReason.NONE
            ) {
                throw new IllegalArgumentException(
                    "rejected exact unary result needs a typed failure");
            }
            return new ExactLocalPlacementUnaryResult(
                zone,
                templateOrdinal,
                templateHash,
                anchor,
                routingAuthorityRevision,
                null,
                null,
                null,
                null,
                null,
                null,
                failureStage,
                failureReason,
                rejectionReason
            );
        }
    }

    /**
     * Outcome of the surface preflight. Each constant carries the failure the full seal reports
     * for the same kind of column, so surface lava and dry-core water both map to the
     * surface-fluid failure.
     */
    enum LocalSurfacePreflight {
        // Cached encoding is ordinal+1, so the constant order must stay fixed.
        CLEAR(LocalEnvelopeSealFailure.NONE),
        ENVELOPE_SURFACE_LAVA(LocalEnvelopeSealFailure.DRY_CORE_SURFACE_FLUID),
        ENVELOPE_OCEAN_BIOME(LocalEnvelopeSealFailure.OCEAN_BIOME_IN_ENVELOPE_OR_HALO),
        DRY_CORE_SURFACE_WATER(LocalEnvelopeSealFailure.DRY_CORE_SURFACE_FLUID);

        // Cached copy of values(), which allocates a new array on every call.
        private static final LocalSurfacePreflight[] VALUES = values();

        private final LocalEnvelopeSealFailure sealFailure;

        LocalSurfacePreflight(final LocalEnvelopeSealFailure sealFailure) {
            this.sealFailure = requireNonNull(sealFailure, "local surface-preflight seal failure");
        }

        boolean clear() {
            return this == CLEAR;
        }

        LocalEnvelopeSealFailure sealFailure() {
            return sealFailure;
        }

        /**
         * Never 0, which the preflight cache reserves for a missing entry.
         */
        private byte encoded() {
            return (byte) (ordinal() + 1);
        }

        /**
         * Reverses encoded and throws on a byte outside the constant range.
         */
        private static LocalSurfacePreflight decode(final byte encoded) {
            final int ordinal = Byte.toUnsignedInt(encoded) - 1;
            if (ordinal < 0 || ordinal >= VALUES.length) {
                throw new IllegalStateException("invalid cached local surface-preflight state");
            }
            return VALUES[ordinal];
        }
    }

    /**
     * Seal failure kinds; NONE appears only on certified results.
     */
    public enum LocalEnvelopeSealFailure {
        NONE,
        OUTSIDE_REQUIRED_MACRO_ZONE,
        FOREIGN_STRUCTURE_PROTECTION,
        LAYOUT_ENVELOPE_HASH_MISMATCH,
        DRY_CORE_SURFACE_FLUID,
        OCEAN_BIOME_IN_ENVELOPE_OR_HALO,
        REJECTED_LARGE_WATER_IN_ENVELOPE_OR_HALO,
        UNSUPPORTED_LOCAL_BRIDGE_CHANNEL
    }

    /**
     * Local-envelope seal outcome: {@code certified} with a certificate, or a failure reason
     * without one.
     */
    public record LocalEnvelopeSealResult(
        boolean certified,
        LocalEnvelopeSealFailure failure,
        LocalEnvelopeCertificate certificate
    ) {
        public LocalEnvelopeSealResult {
            failure = requireNonNull(failure, "local-envelope seal failure");
            if (certified != (failure == LocalEnvelopeSealFailure.NONE)
                || certified != (certificate != null)
            ) {
                throw new IllegalArgumentException(
                    "local-envelope seal result is internally inconsistent"
                );
            }
        }

        private static LocalEnvelopeSealResult accepted(
            final LocalEnvelopeCertificate certificate
        ) {
            return new LocalEnvelopeSealResult(
                true,
                LocalEnvelopeSealFailure.NONE,
                requireNonNull(certificate, "accepted local-envelope certificate")
            );
        }

        /**
         * NONE is refused, since a rejection needs a reason.
         */
        private static LocalEnvelopeSealResult rejected(
            final LocalEnvelopeSealFailure failure
        ) {
            if (failure == LocalEnvelopeSealFailure.NONE) {
                throw new IllegalArgumentException("rejected local envelope needs a reason");
            }
            return new LocalEnvelopeSealResult(false, failure, null);
        }
    }

    /**
     * Label on each diagnostics snapshot: build finished, fleet routing running, or the frozen
     * outcome of fleet routing.
     */
    public enum DiagnosticsStage {
        GRID_BUILD_COMPLETE,
        FLEET_ROUTING_IN_PROGRESS,
        FLEET_ROUTING_COMPLETE,
        FLEET_ROUTING_FAILED
    }

    /** Exact placement cache counters of one macro zone. */
    public record ZonePhysicalExactAudit(
        MacroZone zone,
        long ordinaryCacheMisses,
        long primitiveCacheHits,
        long primitiveCacheMisses,
        long primitiveCacheEvictions
    ) {
        /**
         * Every counter must be non-negative.
         */
        public ZonePhysicalExactAudit {
            requireNonNull(zone, "physical exact audit zone");
            if (ordinaryCacheMisses < 0L || primitiveCacheHits < 0L
                || primitiveCacheMisses < 0L || primitiveCacheEvictions < 0L
            ) {
                throw new IllegalArgumentException("negative physical exact audit counter");
            }
        }

        /** Ordinary plus primitive cache misses. */
        public long physicalComputations() {
            return Math.addExact(ordinaryCacheMisses, primitiveCacheMisses);
        }
    }

    /** Exact placement cache counters for all macro zones in progression order. */
    public record PhysicalExactAudit(List<ZonePhysicalExactAudit> zones) {
        /**
         * Requires one entry per macro zone in progression order; null becomes empty and then
         * fails.
         */
        public PhysicalExactAudit {
            final List<ZonePhysicalExactAudit> copied = zones == null
                ? List.of()
                : List.copyOf(zones);
            if (copied.size() != MacroZone.values().length
                || !copied.stream().map(ZonePhysicalExactAudit::zone)
                    .toList().equals(MacroZone.progressionOrder())
            ) {
                throw new IllegalArgumentException(
                    "physical exact audit requires five progression-ordered zones");
            }
            zones = copied;
        }

        /**
         * Totals use addExact and throw on overflow rather than wrap.
         */
        public long ordinaryCacheMisses() {
            long total = 0L;
            for (final ZonePhysicalExactAudit zone : zones) {
                total = Math.addExact(total, zone.ordinaryCacheMisses());
            }
            return total;
        }

        public long primitiveCacheHits() {
            long total = 0L;
            for (final ZonePhysicalExactAudit zone : zones) {
                total = Math.addExact(total, zone.primitiveCacheHits());
            }
            return total;
        }

        public long primitiveCacheMisses() {
            long total = 0L;
            for (final ZonePhysicalExactAudit zone : zones) {
                total = Math.addExact(total, zone.primitiveCacheMisses());
            }
            return total;
        }

        public long primitiveCacheEvictions() {
            long total = 0L;
            for (final ZonePhysicalExactAudit zone : zones) {
                total = Math.addExact(total, zone.primitiveCacheEvictions());
            }
            return total;
        }

        public long physicalComputations() {
            return Math.addExact(ordinaryCacheMisses(), primitiveCacheMisses());
        }
    }

    /** Snapshot of the grid build's sampling and cache counters. */
    public record BuildDiagnostics(
        long layoutProbeSamples,
        long exactInteriorSamples,
        long localEnvelopeSealCacheHits,
        long localEnvelopeSealCacheMisses,
        long localEnvelopeSealCacheEvictions,
        long surfaceHydrologySamples,
        long waterComponentWalks,
        long coarseRoutingSamples,
        long exactRouteSealAttempts,
        long rejectedRouteSeals,
        long exactRouteHydrologyRequests,
        long exactHydrologyDuringCoarseAStar,
        long hydrologyTileCacheHits,
        long hydrologyTileCacheMisses,
        long hydrologyTileCacheEvictions,
        long waterComponentCacheHits,
        long waterComponentCacheMisses,
        long waterComponentCacheEvictions,
        long waterComponentDecisions,
        long oceanBiomeEvidenceRejects,
        long provenOceanLikeRejects,
        long incompleteComponentEvidenceRejects,
        long scenicColumnLimitRejects,
        long scenicCrossWidthRejects,
        long directHydrologyColumnProbes,
        long denseHydrologyTilePromotions,
        long denseHydrologyTileColumnsFilled,
        long generatorHydrologyCoordinateResamples,
        long generatorHydrologyCacheEvictions,
        PhysicalExactAudit physicalExactAudit,
        DiagnosticsStage stage
    ) {
        /**
         * Rejects any negative counter, including those copied from the oracle's hydrology
         * diagnostics.
         */
        public BuildDiagnostics {
            requireNonNull(physicalExactAudit, "physical exact audit");
            requireNonNull(stage, "regional-grid diagnostics stage");
            final long[] values = {
                layoutProbeSamples,
                exactInteriorSamples,
                localEnvelopeSealCacheHits,
                localEnvelopeSealCacheMisses,
                localEnvelopeSealCacheEvictions,
                surfaceHydrologySamples,
                waterComponentWalks,
                coarseRoutingSamples,
                exactRouteSealAttempts,
                rejectedRouteSeals,
                exactRouteHydrologyRequests,
                exactHydrologyDuringCoarseAStar,
                hydrologyTileCacheHits,
                hydrologyTileCacheMisses,
                hydrologyTileCacheEvictions,
                waterComponentCacheHits,
                waterComponentCacheMisses,
                waterComponentCacheEvictions,
                waterComponentDecisions,
                oceanBiomeEvidenceRejects,
                provenOceanLikeRejects,
                incompleteComponentEvidenceRejects,
                scenicColumnLimitRejects,
                scenicCrossWidthRejects,
                directHydrologyColumnProbes,
                denseHydrologyTilePromotions,
                denseHydrologyTileColumnsFilled,
                generatorHydrologyCoordinateResamples,
                generatorHydrologyCacheEvictions
            };
            for (final long value : values) {
                if (value < 0L) {
                    throw new IllegalArgumentException("negative regional-grid diagnostics");
                }
            }
        }

        /**
         * True when no hydrology tile eviction, generator coordinate resample or generator cache
         * eviction was recorded.
         */
        public boolean hydrologyNoResamplingGuaranteed() {
            return hydrologyTileCacheEvictions == 0L
                && generatorHydrologyCoordinateResamples == 0L
                && generatorHydrologyCacheEvictions == 0L;
        }
    }

    /**
     * Counters for one build, shared by all views and caches. Per-zone exact placement counters
     * are arrays indexed by progression index and change only through synchronized methods with
     * incrementExact; the scalar counters are incremented directly by the code that owns each
     * event.
     */
    static final class MutableDiagnostics {
        private final long[] ordinaryExactPlacementCacheMisses =
            new long[MacroZone.values().length];
        private final long[] primitiveExactUnaryCacheHits =
            new long[MacroZone.values().length];
        private final long[] primitiveExactUnaryCacheMisses =
            new long[MacroZone.values().length];
        private final long[] primitiveExactUnaryCacheEvictions =
            new long[MacroZone.values().length];
        private long layoutProbeSamples;
        private long exactInteriorSamples;
        private long localEnvelopeSealCacheHits;
        private long localEnvelopeSealCacheMisses;
        private long localEnvelopeSealCacheEvictions;
        private long surfaceHydrologySamples;
        private long waterComponentWalks;
        private long coarseRoutingSamples;
        private long exactRouteSealAttempts;
        private long rejectedRouteSeals;
        private long exactRouteHydrologyRequests;
        private long exactHydrologyDuringCoarseAStar;
        private long hydrologyTileCacheHits;
        private long hydrologyTileCacheMisses;
        private long hydrologyTileCacheEvictions;
        private long waterComponentCacheHits;
        private long waterComponentCacheMisses;
        private long waterComponentCacheEvictions;
        private long waterComponentDecisions;
        private long oceanBiomeEvidenceRejects;
        private long provenOceanLikeRejects;
        private long incompleteComponentEvidenceRejects;
        private long scenicColumnLimitRejects;
        private long scenicCrossWidthRejects;

        synchronized void recordOrdinaryExactPlacementCacheMiss(final MacroZone zone) {
            final int index = physicalExactIndex(zone);
            ordinaryExactPlacementCacheMisses[index] =
                Math.incrementExact(ordinaryExactPlacementCacheMisses[index]);
        }

        synchronized void recordPrimitiveExactUnaryCacheHit(final MacroZone zone) {
            final int index = physicalExactIndex(zone);
            primitiveExactUnaryCacheHits[index] =
                Math.incrementExact(primitiveExactUnaryCacheHits[index]);
        }

        synchronized void recordPrimitiveExactUnaryCacheMiss(final MacroZone zone) {
            final int index = physicalExactIndex(zone);
            primitiveExactUnaryCacheMisses[index] =
                Math.incrementExact(primitiveExactUnaryCacheMisses[index]);
        }

        synchronized void recordPrimitiveExactUnaryCacheEviction(final MacroZone zone) {
            final int index = physicalExactIndex(zone);
            primitiveExactUnaryCacheEvictions[index] =
                Math.incrementExact(primitiveExactUnaryCacheEvictions[index]);
        }

        synchronized PhysicalExactAudit physicalExactAudit() {
            final ArrayList<ZonePhysicalExactAudit> zones =
                new ArrayList<>(MacroZone.values().length);
            for (final MacroZone zone : MacroZone.progressionOrder()) {
                final int index = physicalExactIndex(zone);
                zones.add(new ZonePhysicalExactAudit(
                    zone,
                    ordinaryExactPlacementCacheMisses[index],
                    primitiveExactUnaryCacheHits[index],
                    primitiveExactUnaryCacheMisses[index],
                    primitiveExactUnaryCacheEvictions[index]
                ));
            }
            return new PhysicalExactAudit(zones);
        }

        /**
         * Progression index doubles as the array index, so the arrays must have one slot per macro
         * zone.
         */
        private static int physicalExactIndex(final MacroZone zone) {
            return requireNonNull(zone, "physical exact audit zone").progressionIndex();
        }

        /**
         * Combines this build's counters with the oracle's hydrology probe counters and a fresh
         * per-zone audit into one immutable record.
         */
        BuildDiagnostics snapshot(
            final TerrainOracle.HydrologyProbeDiagnostics generatorHydrology,
            final DiagnosticsStage stage
        ) {
            requireNonNull(generatorHydrology, "generator hydrology diagnostics");
            return new BuildDiagnostics(
                layoutProbeSamples,
                exactInteriorSamples,
                localEnvelopeSealCacheHits,
                localEnvelopeSealCacheMisses,
                localEnvelopeSealCacheEvictions,
                surfaceHydrologySamples,
                waterComponentWalks,
                coarseRoutingSamples,
                exactRouteSealAttempts,
                rejectedRouteSeals,
                exactRouteHydrologyRequests,
                exactHydrologyDuringCoarseAStar,
                hydrologyTileCacheHits,
                hydrologyTileCacheMisses,
                hydrologyTileCacheEvictions,
                waterComponentCacheHits,
                waterComponentCacheMisses,
                waterComponentCacheEvictions,
                waterComponentDecisions,
                oceanBiomeEvidenceRejects,
                provenOceanLikeRejects,
                incompleteComponentEvidenceRejects,
                scenicColumnLimitRejects,
                scenicCrossWidthRejects,
                generatorHydrology.directColumnProbes(),
                generatorHydrology.denseTilePromotions(),
                generatorHydrology.denseTileColumnsFilled(),
                generatorHydrology.coordinateResamples(),
                generatorHydrology.cacheEvictions(),
                physicalExactAudit(),
                stage
            );
        }

    }

    /**
     * Bit sets for one 16 by 16 column tile. Bit offset = x mod 16 + 16 * (z mod 16), spread
     * across four 64-bit words, with one set per flag plus a set marking which columns have been
     * sampled.
     */
    private static final class HydrologyTile {
        /**
         * Flag bits combined by flags into the byte the checks read.
         */
        private static final byte WATER = 1 << 0;
        private static final byte LAVA = 1 << 1;
        private static final byte OCEAN = 1 << 2;

        private final long[] water = new long[4];
        private final long[] lava = new long[4];
        private final long[] ocean = new long[4];
        private final long[] sampled = new long[4];

        private boolean sampled(final int offset) {
            return (sampled[offset >>> 6] & (1L << (offset & 63))) != 0L;
        }

        /**
         * True only when all 256 columns have been sampled.
         */
        private boolean complete() {
            return sampled[0] == -1L
                && sampled[1] == -1L
                && sampled[2] == -1L
                && sampled[3] == -1L;
        }

        /**
         * Sets or clears each flag bit for the column, so a later put overwrites earlier flags,
         * and marks the column sampled.
         */
        private void put(final int offset, final TerrainOracle.SurfaceHydrologySample sample) {
            final int word = offset >>> 6;
            final long bit = 1L << (offset & 63);
            water[word] = setBit(water[word], bit, sample.surfaceWater());
            lava[word] = setBit(lava[word], bit, sample.surfaceLava());
            ocean[word] = setBit(ocean[word], bit, sample.oceanBiome());
            sampled[word] |= bit;
        }

        /**
         * Throws if any column sampled before disagrees with the bulk masks, then adopts the bulk
         * masks for all 256 columns and marks them sampled. Returns how many columns were
         * unsampled before.
         */
        private int fillMasks(final long[] waterMasks, final long[] lavaMasks, final long[] oceanMasks) {
            int filled = 0;
            for (int word = 0; word < sampled.length; word++) {
                final long sampledWord = sampled[word];
                if ((((water[word] ^ waterMasks[word])
                    | (lava[word] ^ lavaMasks[word])
                    | (ocean[word] ^ oceanMasks[word])) & sampledWord)
                    != 0L
                ) {
                    throw new IllegalStateException(
                        "bulk hydrology tile differs from a cached exact column"
                    );
                }
                filled += Long.bitCount(~sampledWord);
            }
            for (int word = 0; word < sampled.length; word++) {
                water[word] = waterMasks[word];
                lava[word] = lavaMasks[word];
                ocean[word] = oceanMasks[word];
                sampled[word] = -1L;
            }
            return filled;
        }

        private byte flags(final int offset) {
            final int word = offset >>> 6;
            final long bit = 1L << (offset & 63);
            byte result = 0;
            if ((water[word] & bit) != 0L) {
                result |= WATER;
            }
            if ((lava[word] & bit) != 0L) {
                result |= LAVA;
            }
            if ((ocean[word] & bit) != 0L) {
                result |= OCEAN;
            }
            return result;
        }

        /** Offset of the first failing column of a run inside one tile row, or -1. */
        private int firstSurfaceFailureOffset(
            final int rowOffset,
            final int length,
            final boolean includeDryCoreOcean,
            final boolean includeSurfaceWater
        ) {
            // A tile row is 16 bits and 64 is a multiple of 16, so a valid run never crosses a
            // word. Example: rowOffset 35 with length 5 keeps bits 35..39 of word 0, and a lava
            // bit at 37 returns 2.
            if (rowOffset < 0 || rowOffset >= 256 || length < 1 || length > 16
                || Math.floorDiv(rowOffset, 16) != Math.floorDiv(rowOffset + length - 1, 16)
            ) {
                throw new IllegalArgumentException(
                    "surface hydrology run must stay inside one tile row");
            }
            final int word = rowOffset >>> 6;
            final int position = rowOffset & 63;
            long failures = lava[word];
            if (includeDryCoreOcean) {
                failures |= ocean[word];
            }
            if (includeSurfaceWater) {
                failures |= water[word];
            }
            // Mask of length ones shifted to the run start; the ones are built from -1L so a
            // length of up to 16 needs no special case.
            failures &= (-1L >>> (64 - length)) << position;
            return failures == 0L
                ? -1
                : Long.numberOfTrailingZeros(failures) - position;
        }

        /**
         * Sets the bit when enabled and clears it otherwise.
         */
        private static long setBit(final long value, final long bit, final boolean enabled) {
            return enabled ? value | bit : value & ~bit;
        }

        private static boolean surfaceWater(final byte flags) {
            return (flags & WATER) != 0;
        }

        private static boolean surfaceLava(final byte flags) {
            return (flags & LAVA) != 0;
        }

        private static boolean oceanBiome(final byte flags) {
            return (flags & OCEAN) != 0;
        }
    }
}
