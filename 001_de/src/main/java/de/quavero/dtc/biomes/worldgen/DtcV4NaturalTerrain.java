package de.quavero.dtc.biomes.worldgen;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Thin authored seam between one city's exact constructive footprint and the
 * ordinary seeded terrain generated outside it.
 */
public interface DtcV4NaturalTerrain {

    /**
     * Identifies whether a natural-terrain implementation may answer
     * planning queries concurrently. Defaults to {@code false}.
     */
    default boolean supportsConcurrentPlanningQueries() {
        // Returning false by default means an implementation opts in to concurrent planning
        // queries explicitly.
        return false;
    }

    /**
     * Query a fresh pre-decoration surface height for the given worldgen
     * heightmap type.
     */
    int baseHeight(int blockX, int blockZ, Heightmap.Types types);

    /**
     * Estimated dry-land ground height: one below the ocean-floor-free height.
     */
    default int estimatedGroundY(int blockX, int blockZ) {
        // The ocean-floor heightmap gives the first free Y above solid ground, so the ground block
        // sits one lower.
        return sampleSurface(blockX, blockZ).oceanFloorFreeY() - 1;
    }

    /**
     * The single density column behind both fresh heightmaps, used for the
     * surface-water scan.
     */
    NoiseColumn baseColumn(int blockX, int blockZ);

    /**
     * Samples one column once: both worldgen heightmaps and the density column.
     *
     * @param blockX absolute block X
     * @param blockZ absolute block Z
     * @return the single immutable column sample
     */
    default ColumnSample sampleColumn(int blockX, int blockZ) {
        int oceanFloorFreeY = baseHeight(blockX, blockZ, Heightmap.Types.OCEAN_FLOOR_WG);
        int worldSurfaceFreeY = baseHeight(blockX, blockZ, Heightmap.Types.WORLD_SURFACE_WG);
        return new ColumnSample(baseColumn(blockX, blockZ), oceanFloorFreeY, worldSurfaceFreeY);
    }

    /**
     * @param blockX absolute block X
     * @param blockZ absolute block Z
     * @return the one-column surface slice
     */
    default SurfaceSample sampleSurface(int blockX, int blockZ) {
        return sampleColumn(blockX, blockZ).surface();
    }

    /**
     * Samples a batch of block columns in one implementation call. The default
     * returns only the requested column.
     *
     * @param blockX absolute block X
     * @param blockZ absolute block Z
     * @return immutable packed-column samples
     */
    default Map<Long, ColumnSample> sampleColumnBatch(int blockX, int blockZ) {
        return Map.of(Long.valueOf(pack(blockX, blockZ)), sampleColumn(blockX, blockZ));
    }

    /**
     * Batch for callers that only need the surface samples.
     *
     * @param blockX absolute block X
     * @param blockZ absolute block Z
     * @return immutable packed-column surface samples
     */
    default Map<Long, SurfaceSample> sampleSurfaceBatch(int blockX, int blockZ) {
        Map<Long, ColumnSample> columns = Objects.requireNonNull(sampleColumnBatch(blockX, blockZ),
                "natural column batch");
        LinkedHashMap<Long, SurfaceSample> surfaces = new LinkedHashMap<>();
        columns.forEach((column, sample) -> surfaces.put(column,
                Objects.requireNonNull(sample, "natural column sample").surface()));
        // The immutable copy drops the LinkedHashMap's insertion order, so callers must look up
        // samples by packed key.
        return Map.copyOf(surfaces);
    }

    /**
     * Assess the footprint and exit corridors at every block.
     */
    default Assessment assess(Bounds bounds, List<Bounds> exitCorridors) {
        return assess(bounds, exitCorridors, 1);
    }

    /**
     * Assess the footprint and exit corridors on a sparse grid with the given
     * sample spacing.
     */
    default Assessment assess(Bounds bounds, List<Bounds> exitCorridors, int sampleSpacing) {
        Objects.requireNonNull(bounds, "footprint");
        Objects.requireNonNull(exitCorridors, "exit corridors");
        if (sampleSpacing < 1) {
            throw new IllegalArgumentException("sample spacing must be positive");
        }

        // The set removes duplicates, so a column shared by the footprint and a corridor, or by
        // two corridors, is sampled and counted once.
        Set<Long> positions = new LinkedHashSet<>();
        addSamples(positions, bounds, sampleSpacing);
        for (Bounds exitCorridor : exitCorridors) {
            addSamples(positions, Objects.requireNonNull(exitCorridor, "exit corridor"), sampleSpacing);
        }

        int wetColumns = 0;
        int minimumGround = Integer.MAX_VALUE;
        int maximumGround = Integer.MIN_VALUE;
        double meanGroundY = 0.0D;
        double m2 = 0.0D;
        int sampleCount = 0;
        Map<Long, Integer> groundByPosition = new HashMap<>(positions.size());
        // Positions are never empty because a non-inverted Bounds always yields its minimum
        // corner. The MAX_VALUE and MIN_VALUE seeds are therefore always replaced.
        for (long position : positions) {
            int blockX = unpackX(position);
            int blockZ = unpackZ(position);
            SurfaceSample surface = sampleSurface(blockX, blockZ);
            int ground = surface.oceanFloorFreeY() - 1;
            if (surface.wet()) {
                wetColumns++;
            }
            minimumGround = Math.min(minimumGround, ground);
            maximumGround = Math.max(maximumGround, ground);
            sampleCount++;
            // Welford's running mean and variance
            double delta = ground - meanGroundY;
            meanGroundY += delta / sampleCount;
            // m2 uses the mean before and after this update. For example, grounds 70 and 74 give
            // mean 72 and m2 = 8.
            m2 += delta * (ground - meanGroundY);
            groundByPosition.put(position, ground);
        }
        int maximumAdjacentSampleStep = 0;
        for (Map.Entry<Long, Integer> entry : groundByPosition.entrySet()) {
            long position = entry.getKey();
            int x = unpackX(position);
            int z = unpackZ(position);
            int current = entry.getValue();
            // Only east and south neighbours are checked, so each adjacent pair is compared once.
            // A neighbour off the grid contributes 0. Corridor grids start at their own minimum
            // corner, so they may not line up with the footprint grid.
            int eastStep = neighborStep(groundByPosition, current, x + sampleSpacing, z);
            int southStep = neighborStep(groundByPosition, current, x, z + sampleSpacing);
            maximumAdjacentSampleStep = Math.max(maximumAdjacentSampleStep,
                    Math.max(eastStep, southStep));
        }
        // Population deviation, dividing by n rather than n - 1. The earlier example gives sqrt(8
        // / 2) = 2.
        double standardDeviation = sampleCount < 2 ? 0.0D : Math.sqrt(m2 / sampleCount);
        return new Assessment(sampleSpacing, sampleCount, wetColumns, minimumGround, maximumGround,
                maximumAdjacentSampleStep, meanGroundY, standardDeviation);
    }

    /**
     * Deterministic constructive ground height of the city environment at a column.
     */
    int constructiveEnvironmentGroundY(int blockX, int blockZ);

    record Bounds(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        public Bounds {
            if (minBlockX > maxBlockX || minBlockZ > maxBlockZ) {
                throw new IllegalArgumentException("natural-terrain bounds are inverted");
            }
        }
    }

    /**
     * Ground, open-surface-water and buried-ice facts derived from one read.
     */
    record ColumnSample(NoiseColumn column, int oceanFloorFreeY, int worldSurfaceFreeY) {
        public ColumnSample {
            Objects.requireNonNull(column, "natural density column");
        }

        public SurfaceSample surface() {
            return new SurfaceSample(oceanFloorFreeY, worldSurfaceFreeY,
                    hasOpenSurfaceWater(column, oceanFloorFreeY, worldSurfaceFreeY));
        }
    }

    /**
     * Surface water which is actually on top, not merely deep beneath local
     * ground. Water between the ocean-floor-free and world-surface-free heights
     * is wet; so is water under an icy surface within four further blocks of
     * ice. Five or more ice blocks seal it.
     */
    record SurfaceSample(int oceanFloorFreeY, int worldSurfaceFreeY, boolean wet) {
    }

    record Assessment(
            int sampleSpacing,
            int sampleCount,
            int wetSurfaceColumns,
            int minimumGroundY,
            int maximumGroundY,
            int maximumAdjacentSampleStep,
            double meanGroundY,
            double groundHeightStandardDeviation
    ) {
        public double surfaceWaterRatio() {
            // The zero-count guards cover Assessments built directly, because assess itself always
            // has at least one sample.
            return sampleCount == 0 ? 0.0D : (double) wetSurfaceColumns / sampleCount;
        }

        public int reliefSpan() {
            return sampleCount == 0 ? 0 : maximumGroundY - minimumGroundY;
        }

        public boolean surfaceWaterFree() {
            return wetSurfaceColumns == 0;
        }
    }

    private static void addSamples(Set<Long> positions, Bounds bounds, int spacing) {
        // The long counters keep a step past a max near Integer.MAX_VALUE from wrapping round and
        // looping forever. The int cast is exact because values never exceed the max.
        for (long z = bounds.minBlockZ(); z <= bounds.maxBlockZ(); z += spacing) {
            for (long x = bounds.minBlockX(); x <= bounds.maxBlockX(); x += spacing) {
                positions.add(pack((int) x, (int) z));
            }
        }
    }

    private static boolean hasOpenSurfaceWater(NoiseColumn column, int oceanFloorFreeY, int worldSurfaceFreeY) {
        // Water between the two heights has nothing solid over it. The ocean-floor heightmap stops
        // below it, while the world-surface heightmap counts it.
        for (int y = oceanFloorFreeY; y < worldSurfaceFreeY; y++) {
            if (isWater(column.m_183556_(y).m_60819_())) {
                return true;
            }
        }
        int surfaceY = worldSurfaceFreeY - 1;
        // Only an ice-topped column can hide water within the ice-depth rule below.
        if (!isIce(column.m_183556_(surfaceY))) {
            return false;
        }
        // For example, ice at surfaceY with three more ice blocks under it and water at surfaceY -
        // 4 counts as wet. If surfaceY - 4 is also ice, the loop ends and returns false. Any other
        // block stops the scan as dry.
        for (int lower = 1; lower <= 4; lower++) {
            BlockState state = column.m_183556_(surfaceY - lower);
            if (isWater(state.m_60819_())) {
                return true;
            }
            if (!isIce(state)) {
                return false;
            }
        }
        return false;
    }

    private static boolean isIce(BlockState state) {
        return state.m_60713_(Blocks.f_50126_)
                || state.m_60713_(Blocks.f_50354_)
                || state.m_60713_(Blocks.f_50568_)
                || state.m_60713_(Blocks.f_50449_);
    }

    private static boolean isWater(FluidState fluid) {
        return fluid.m_76152_().m_6212_(Fluids.f_76193_)
                || fluid.m_76152_().m_6212_(Fluids.f_76192_);
    }

    private static int neighborStep(Map<Long, Integer> groundByPosition,
            int currentGroundY, int neighborX, int neighborZ) {
        Integer neighborGroundY = groundByPosition.get(pack(neighborX, neighborZ));
        return neighborGroundY == null ? 0 : Math.abs(currentGroundY - neighborGroundY);
    }

    private static long pack(int blockX, int blockZ) {
        return ((long) blockX << 32) ^ (blockZ & 0xFFFF_FFFFL);
    }

    private static int unpackX(long packed) {
        // The arithmetic shift restores a negative X. The low 32 bits never reach the high half
        // because pack's Z is masked.
        return (int) (packed >> 32);
    }

    private static int unpackZ(long packed) {
        // Truncating to int restores Z's sign from its low 32 bits.
        return (int) packed;
    }
}
