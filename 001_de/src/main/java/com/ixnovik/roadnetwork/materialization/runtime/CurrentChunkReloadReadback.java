/*
 * Confirms after a reload that every written cell holds its exact target state, reading through a
 * CellReader that describes one chunk column of one dimension. verify rejects an empty or
 * oversized list, then checks every target's address and uniqueness, and only then reads cells,
 * returning the first failure it meets as an Outcome.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Reads the exact target states of applied writes back from a current (reloaded) chunk. Every
 * target must lie in the reader's dimension, chunk column and height range, once; the readback is
 * exact only when every cell holds its target state. Exceptions thrown by the reader are not
 * caught here: a reader refuses a cell by throwing.
 */
final class CurrentChunkReloadReadback {
    /** Most targets one readback takes (one chunk slice). */
    static final int MAX_TARGETS = 4_096;

    private CurrentChunkReloadReadback() {
    }

    enum Outcome {
        REJECTED_EMPTY,
        REJECTED_TOO_MANY_TARGETS,
        REJECTED_FOREIGN_TARGET,
        REJECTED_DUPLICATE_TARGET,
        NATIVE_TARGET_MISMATCH,
        EXACT_NATIVE_TARGETS
    }

    /** The chunk being read back. */
    interface CellReader<S> {
        String dimension();

        int chunkX();

        int chunkZ();

        int minimumY();

        int maximumYExclusive();

        S read(int x, int y, int z);
    }

    /** One cell and the exact state it must hold. */
    record Target<S>(String dimension, int x, int y, int z, S state) {
        Target {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(state, "state");
        }
    }

    /**
     * All targets are checked for their address before any cell is read, so a misbound target list
     * reads nothing. Reading stops at the first mismatch.
     */
    static <S> Outcome verify(CellReader<S> reader, List<Target<S>> targets) {
        Objects.requireNonNull(reader, "reader");
        if (targets == null || targets.isEmpty()) {
            return Outcome.REJECTED_EMPTY;
        }
        if (targets.size() > MAX_TARGETS) {
            return Outcome.REJECTED_TOO_MANY_TARGETS;
        }
        // The reader's bounds are fetched once and used for every target.
        String dimension = reader.dimension();
        int chunkX = reader.chunkX();
        int chunkZ = reader.chunkZ();
        int minimumY = reader.minimumY();
        int maximumYExclusive = reader.maximumYExclusive();
        Set<Long> cells = new HashSet<>();
        for (Target<S> target : targets) {
            // floorDiv keeps negative coordinates in the right chunk: x=-1 gives chunk -1, where
            // plain division would give 0. A null target is reported as foreign.
            if (target == null || !target.dimension().equals(dimension)
                    || Math.floorDiv(target.x(), 16) != chunkX || Math.floorDiv(target.z(), 16) != chunkZ
                    || target.y() < minimumY || target.y() >= maximumYExclusive) {
                return Outcome.REJECTED_FOREIGN_TARGET;
            }
            // The key is unique only within one column, which the check above guarantees: local x
            // and z take 4 bits each above the full 32-bit y. Example: x=17, z=-1, y=-64 gives
            // local x 1, local z 15 and y bits 0xFFFFFFC0.
            long key = ((long) (target.x() & 15) << 36) | ((long) (target.z() & 15) << 32)
                    | (target.y() & 0xFFFFFFFFL);
            if (!cells.add(key)) {
                return Outcome.REJECTED_DUPLICATE_TARGET;
            }
        }
        // The first mismatch ends reading, so targets after it are never read; the target state's
        // equals is compared against the read value.
        for (Target<S> target : targets) {
            if (!target.state().equals(reader.read(target.x(), target.y(), target.z()))) {
                return Outcome.NATIVE_TARGET_MISMATCH;
            }
        }
        return Outcome.EXACT_NATIVE_TARGETS;
    }
}
