/*
 * Judges whether terrain around a candidate center can hold a settlement. `evaluate` reads the
 * generation context once per grid point. For each point it takes the surface height and checks
 * for water or lava just below the surface, then stores the result as a sample. `assess` turns
 * those samples into height range, steepest neighbour step, water fraction and lava count, and it
 * needs no world access. Each broken rule adds a rejection reason, and the site is suitable only
 * when none apply.
 */
package de.quavero.settlements.runtime.worldgen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.Fluids;

/**
 * Rejects a site when its sampled surface is too uneven, too watery, contains
 * lava or touches the world build height limits. The terrain is sampled on a
 * square grid of up to 5x5 points around the center.
 */
public final class SiteSuitabilityChecker {
    /**
     * `halfExtentBlocks` is the distance from the center to the outer sample rows.
     */
    public Result evaluate(Structure.GenerationContext context, BlockPos center,
                           int halfExtentBlocks, RuntimeWorldgenConfiguration.SiteRules rules) {
        if (halfExtentBlocks <= 0) {
            throw new IllegalArgumentException("halfExtentBlocks must be positive");
        }
        // Offsets run evenly from -half to +half and are rounded, with duplicates dropped. Half 8
        // gives -8, -4, 0, 4, 8. Half 1 gives -1, 0, 1, so the grid shrinks to 3x3.
        int[] offsets = sampleOffsets(halfExtentBlocks);
        List<TerrainSample> samples = new ArrayList<>(offsets.length * offsets.length);
        int water = 0, lava = 0;
        for (int xi = 0; xi < offsets.length; xi++) {
            for (int zi = 0; zi < offsets.length; zi++) {
                int x = offsets[xi];
                int z = offsets[zi];
                int worldX = center.m_123341_() + x;
                int worldZ = center.m_123343_() + z;
                // Surface height from the worldgen-time surface heightmap at this column.
                int surfaceY = context.f_226622_().m_223235_(
                        worldX, worldZ, Heightmap.Types.WORLD_SURFACE_WG,
                        context.f_226629_(), context.f_226624_());
                // Inspects the block just below the surface, clamped to the same minimum height
                // that is later passed to `assess` as `minBuildY`.
                BlockState column = context.f_226622_().m_214184_(
                                worldX, worldZ, context.f_226629_(), context.f_226624_())
                        .m_183556_(Math.max(context.f_226629_().m_141937_(), surfaceY - 1));
                boolean waterColumn = column.m_60819_().m_192917_(Fluids.f_76193_);
                boolean lavaColumn = column.m_60819_().m_192917_(Fluids.f_76195_);
                if (waterColumn) {
                    water++;
                }
                if (lavaColumn) {
                    lava++;
                }
                // Samples are added x-major, so sample (xi, zi) sits at index `xi * gridSize +
                // zi`, which `assess` relies on for neighbour lookup.
                samples.add(new TerrainSample(xi, zi, surfaceY, waterColumn, lavaColumn));
            }
        }
        // The upper limit is passed as one below the level's upper value.
        return assess(samples, offsets.length, rules,
                context.f_226629_().m_141937_(),
                context.f_226629_().m_151558_() - 1);
    }

    static Result assess(List<TerrainSample> samples, int gridSize,
                         RuntimeWorldgenConfiguration.SiteRules rules, int minBuildY, int maxBuildY) {
        // A grid needs at least 2x2 samples, and the count must be exactly the square of
        // `gridSize`.
        if (samples == null || samples.isEmpty() || gridSize < 2 || samples.size() != gridSize * gridSize) {
            throw new IllegalArgumentException("terrain samples must form a square grid");
        }
        int min = samples.stream().mapToInt(TerrainSample::surfaceY).min().orElse(minBuildY);
        int max = samples.stream().mapToInt(TerrainSample::surfaceY).max().orElse(maxBuildY);
        int water = (int) samples.stream().filter(TerrainSample::water).count();
        int lava = (int) samples.stream().filter(TerrainSample::lava).count();
        int slope = 0;
        // Slope is the largest height step between a sample and its neighbour at the next x or z
        // index. For example, heights 64 and 69 side by side give 5.
        for (TerrainSample sample : samples) {
            if (sample.xIndex() + 1 < gridSize) {
                TerrainSample right = samples.get((sample.xIndex() + 1) * gridSize + sample.zIndex());
                slope = Math.max(slope, Math.abs(sample.surfaceY() - right.surfaceY()));
            }
            if (sample.zIndex() + 1 < gridSize) {
                TerrainSample forward = samples.get(sample.xIndex() * gridSize + sample.zIndex() + 1);
                slope = Math.max(slope, Math.abs(sample.surfaceY() - forward.surfaceY()));
            }
        }
        // Fraction of sampled columns with water, for example 5 of 25 gives 0.2.
        double waterFraction = (double) water / samples.size();
        List<String> reasons = new ArrayList<>();
        // Both the overall spread and the local step are compared against the same maximum.
        if (max - min > rules.maximumHeightDifference()) {
            reasons.add("height_difference");
        }
        if (slope > rules.maximumHeightDifference()) {
            reasons.add("local_slope");
        }
        // A strict comparison, so a fraction equal to the maximum still passes.
        if (waterFraction > rules.maximumWaterFraction()) {
            reasons.add("water_fraction");
        }
        if (rules.rejectLava() && lava > 0) {
            reasons.add("lava");
        }
        // A surface at either limit counts as touching it.
        if (min <= minBuildY || max >= maxBuildY) {
            reasons.add("world_build_height");
        }
        return new Result(reasons.isEmpty(), min, max, slope, waterFraction, lava,
                samples.size(), reasons);
    }

    /**
     * Five evenly spaced positions across the full width; a `LinkedHashSet` keeps them ascending
     * while dropping duplicates from rounding.
     */
    private static int[] sampleOffsets(int halfExtent) {
        LinkedHashSet<Integer> offsets = new LinkedHashSet<>();
        for (int i = 0; i < 5; i++) {
            offsets.add((int) Math.round(-halfExtent + i * (halfExtent * 2.0 / 4.0)));
        }
        return offsets.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Holds grid indices, not world offsets.
     */
    record TerrainSample(int xIndex, int zIndex, int surfaceY, boolean water, boolean lava) {
    }

    public record Result(boolean suitable, int minimumSurfaceY, int maximumSurfaceY,
                         int maximumAdjacentSlope, double waterFraction, int lavaSamples,
                         int sampleCount, List<String> rejectionReasons) {
        public Result {
            // The reasons list is copied, so the result cannot change later.
            rejectionReasons = List.copyOf(rejectionReasons);
        }

        /**
         * Midpoint of the lowest and highest sample rather than an average of all samples, for
         * example 60 and 65 give 62.
         */
        public int meanSurfaceY() {
            return minimumSurfaceY + (maximumSurfaceY - minimumSurfaceY) / 2;
        }
    }
}
