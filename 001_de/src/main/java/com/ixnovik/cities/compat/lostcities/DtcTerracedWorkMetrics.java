/*
 * Keeps thread-safe work counters for terraced chunk production: elapsed nanoseconds and run
 * counts for each phase, plus totals of heightmap cell reads, block writes and NBT writes. Timing
 * goes through Scope objects returned by time; each Scope adds its elapsed time and one run when
 * it is closed. toString sums every counter into one log line. Sums read while updates are still
 * running may miss additions that are in flight.
 */
package com.ixnovik.cities.compat.lostcities;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.LongAdder;

/**
 * Work counters of the terraced production: wall time per phase (summed over all threads) and the
 * number of heightmap cells read, blocks and NBT records written. Cheap enough to keep on every
 * chunk; the lifecycle logs {@link #toString()} when it finishes.
 */
final class DtcTerracedWorkMetrics {
    /** The timed phases. */
    enum Phase {
        /** Writing one prepared chunk: parts, flush, post-todos, heightmaps. */
        CHUNK_MATERIALIZATION
    }

    /**
     * Both maps are filled for every Phase in the constructor and never changed afterwards, so get
     * never returns null for a phase.
     */
    private final Map<Phase, LongAdder> nanos = new EnumMap<>(Phase.class);
    private final Map<Phase, LongAdder> runs = new EnumMap<>(Phase.class);
    private final LongAdder heightmapCellReads = new LongAdder();
    private final LongAdder blockWrites = new LongAdder();
    private final LongAdder nbtWrites = new LongAdder();

    DtcTerracedWorkMetrics() {
        for (Phase phase : Phase.values()) {
            nanos.put(phase, new LongAdder());
            runs.put(phase, new LongAdder());
        }
    }

    /** Starts timing one run of the phase; closing the scope adds the elapsed time once. */
    Scope time(Phase phase) {
        return new Scope(Objects.requireNonNull(phase, "phase"), System.nanoTime());
    }

    void recordHeightmapCellReads(long cells) {
        heightmapCellReads.add(requireCount(cells, "heightmap cell reads"));
    }

    void recordBlockWrites(long writes) {
        blockWrites.add(requireCount(writes, "block writes"));
    }

    void recordNbtWrites(long writes) {
        nbtWrites.add(requireCount(writes, "NBT writes"));
    }

    /**
     * Zero is accepted and adds nothing; a negative count throws, so the totals only grow.
     */
    private static long requireCount(long count, String what) {
        if (count < 0) {
            throw new IllegalArgumentException("Negative " + what + ": " + count);
        }
        return count;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("DTC_TERRACED_WORK");
        for (Phase phase : Phase.values()) {
            out.append(' ').append(phase.name().toLowerCase(java.util.Locale.ROOT)).append("_ms=")
                    .append(nanos.get(phase).sum() / 1_000_000L)
                    .append(' ').append(phase.name().toLowerCase(java.util.Locale.ROOT)).append("_runs=")
                    .append(runs.get(phase).sum());
        }
        return out.append(" heightmap_cell_reads=").append(heightmapCellReads.sum())
                .append(" block_writes=").append(blockWrites.sum())
                .append(" nbt_writes=").append(nbtWrites.sum()).toString();
    }

    /** One timed run. */
    final class Scope implements AutoCloseable {
        private final Phase phase;
        private final long started;
        /**
         * A plain field, so the guarantee of adding only once holds for closes made from one
         * thread.
         */
        private boolean closed;

        private Scope(Phase phase, long started) {
            this.phase = phase;
            this.started = started;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            // Clamps a negative difference to zero, so a run never subtracts time from the total.
            nanos.get(phase).add(Math.max(0L, System.nanoTime() - started));
            runs.get(phase).increment();
        }
    }
}
