/*
 * Process-wide counters for the chunks, columns, vegetation attempts and placements handled by the
 * surface and vegetation passes, plus their time in nanoseconds. The package-level recorders add
 * one chunk's figures, and snapshot() reads the totals for reporting.
 */
package de.quavero.settlements.runtime.worldgen.landscape;

import java.util.concurrent.atomic.LongAdder;

public final class PhaseThreeWorldgenMetrics {
    /**
     * LongAdder keeps increments cheap when many threads record at once; nothing here resets the
     * counters.
     */
    private static final LongAdder SURFACE_CHUNKS = new LongAdder();
    private static final LongAdder SURFACE_COLUMNS = new LongAdder();
    private static final LongAdder SURFACE_NANOS = new LongAdder();
    private static final LongAdder VEGETATION_CHUNKS = new LongAdder();
    private static final LongAdder VEGETATION_ATTEMPTS = new LongAdder();
    private static final LongAdder VEGETATION_PLACED = new LongAdder();
    private static final LongAdder VEGETATION_NANOS = new LongAdder();

    private PhaseThreeWorldgenMetrics() {
    }

    /**
     * Each call counts one chunk and adds its columns and time to running totals, so an average
     * per chunk is a total divided by the chunk count.
     */
    static void surface(int columns, long nanos) {
        SURFACE_CHUNKS.increment();
        SURFACE_COLUMNS.add(columns);
        SURFACE_NANOS.add(nanos);
    }

    static void vegetation(int attempts, int placed, long nanos) {
        VEGETATION_CHUNKS.increment();
        VEGETATION_ATTEMPTS.add(attempts);
        VEGETATION_PLACED.add(placed);
        VEGETATION_NANOS.add(nanos);
    }

    /**
     * Each sum is read separately, so under concurrent recording the seven values may come from
     * slightly different moments and need not match each other exactly.
     */
    public static Snapshot snapshot() {
        return new Snapshot(
                SURFACE_CHUNKS.sum(),
                SURFACE_COLUMNS.sum(),
                SURFACE_NANOS.sum(),
                VEGETATION_CHUNKS.sum(),
                VEGETATION_ATTEMPTS.sum(),
                VEGETATION_PLACED.sum(),
                VEGETATION_NANOS.sum());
    }

    public record Snapshot(
            long surfaceChunks,
            long surfaceColumns,
            long surfaceNanos,
            long vegetationChunks,
            long vegetationAttempts,
            long vegetationPlaced,
            long vegetationNanos) {
    }
}
