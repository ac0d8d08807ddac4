/*
 * Defines how the v1 planner reads terrain. A single-method sampler returns one validated column
 * per world x/z, and a default method walks an inclusive rectangle at a fixed step, pushing each
 * column into a sink instead of collecting them. All span checks run before the first sample call,
 * so a bad rectangle fails without any sampling.
 */
package de.quavero.settlements.runtime.worldgen.cityfirstv1.planner;

import java.util.Objects;

/** Terrain sampler consumed by the v1 planner. */
@FunctionalInterface
public interface CityFirstTerrainSamplerV1 {

    ColumnV1 sample(int worldX, int worldZ);

    /**
     * Pull one complete rectangular grid (bounds inclusive) through a streaming sink. Samples are
     * emitted exactly once, in x-major order.
     */
    default void sampleRectangle(int minX, int minZ, int maxX, int maxZ, int step, ColumnSinkV1 sink) {
        Objects.requireNonNull(sink, "terrain column sink");
        // Spans are computed in long so the subtraction cannot overflow int: minX -2147483648 and
        // maxX 2147483647 give an exact span of 4294967295.
        long xSpan = (long) maxX - minX;
        long zSpan = (long) maxZ - minZ;
        // Both spans must be exact multiples of step so the walk lands on maxX and maxZ. For
        // example, minX 0, maxX 10 and step 4 are rejected, because the walk 0, 4, 8, 12 would
        // skip 10.
        if (xSpan < 0L || zSpan < 0L || step <= 0 || xSpan % step != 0 || zSpan % step != 0) {
            throw new IllegalArgumentException("terrain rectangle is not exactly divisible");
        }
        // The loops have no condition and stop on equality only after the sink call. This makes
        // the max edge inclusive, gives a zero span exactly one sample, and relies on the
        // divisibility check to terminate.
        for (int x = minX; ; x = Math.addExact(x, step)) {
            for (int z = minZ; ; z = Math.addExact(z, step)) {
                ColumnV1 column = Objects.requireNonNull(sample(x, z), "terrain sample");
                sink.accept(x, z, column);
                if (z == maxZ) break;
            }
            if (x == maxX) break;
        }
    }

    @FunctionalInterface
    interface ColumnSinkV1 {
        void accept(int worldX, int worldZ, ColumnV1 column);
    }

    public record ColumnV1(
            int surfaceY, int minBuildY, int maxBuildYExclusive,
            HydrologyV1 hydrology, boolean stableSurface, boolean protectedColumn, int supportDepth) {

        /** Constructor with a support depth of 0. */
        public ColumnV1(
                int surfaceY, int minBuildY, int maxBuildYExclusive,
                HydrologyV1 hydrology, boolean stableSurface, boolean protectedColumn) {
            this(surfaceY, minBuildY, maxBuildYExclusive, hydrology, stableSurface, protectedColumn, 0);
        }

        public ColumnV1 {
            if (minBuildY >= maxBuildYExclusive || surfaceY < minBuildY || surfaceY >= maxBuildYExclusive) {
                throw new IllegalArgumentException("terrain column lies outside build height");
            }
            Objects.requireNonNull(hydrology, "hydrology");
            // Depth can reach the full build height, for example 0..384 for minBuildY -64 and
            // maxBuildYExclusive 320.
            if (supportDepth < 0 || supportDepth > maxBuildYExclusive - minBuildY) {
                throw new IllegalArgumentException("terrain support depth outside build height");
            }
        }

        public boolean dryAndWritable() {
            return hydrology == HydrologyV1.DRY && stableSurface && !protectedColumn;
        }
    }

    enum HydrologyV1 { DRY, SHALLOW_WATER, RIVER, OCEAN, LAVA, UNKNOWN }
}
