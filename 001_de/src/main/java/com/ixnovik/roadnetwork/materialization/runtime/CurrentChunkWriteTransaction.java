/*
 * Applies a list of block patches to one chunk as a unit and reports the outcome as a Result
 * carrying how many writes were attempted and a hash of their addresses in write order.
 * applyWithPostApply validates every patch before touching the chunk and writes only patches that
 * change their cell. A PostApply callback then decides whether the writes stand. Rejections before
 * writing return the empty-history root; failures after writing restore the chunk first and then
 * notify PostApply.rollback.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * All-or-nothing block writes into one current chunk. Every patch is checked first (dimension,
 * chunk column, height, no repeated cell, not protected, live state equal to the expected one);
 * then the patches whose replacement differs from the live state are written in the given order.
 * The post-apply step decides whether the writes stand; if it refuses or throws, or a write
 * fails, everything written is put back in reverse order.
 */
final class CurrentChunkWriteTransaction {
    /** Root of an empty write history. */
    static final String EMPTY_ATTEMPTED_WRITE_ROOT = attemptedWriteRoot(List.of());
    /** Most patches one transaction takes (a chunk column set of a road slice). */
    static final int MAX_PATCHES = 4_096;

    private CurrentChunkWriteTransaction() {
    }

    /** A written cell, as it enters the attempted-write root. */
    record WriteAddress(String dimension, int x, int y, int z, WritePhase phase) {
        WriteAddress {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(phase, "phase");
        }
    }

    /** One intended write: the cell, its phase, the state it must hold now and its replacement. */
    record Patch<S>(String dimension, int x, int y, int z, WritePhase phase, S expected, S replacement) {
        Patch {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(phase, "phase");
            Objects.requireNonNull(expected, "expected");
            Objects.requireNonNull(replacement, "replacement");
        }

        WriteAddress address() {
            return new WriteAddress(dimension, x, y, z, phase);
        }
    }

    /** The chunk a transaction writes into. */
    interface CurrentChunkPort<S> {
        String dimension();

        int chunkX();

        int chunkZ();

        int minimumY();

        int maximumYExclusive();

        /** True when the patch may not be written. */
        boolean protectedCell(Patch<S> patch);

        S read(int x, int y, int z);

        void write(int x, int y, int z, S replacement);
    }

    enum Outcome {
        APPLIED_UNCOMMITTED,
        REJECTED_EMPTY,
        REJECTED_TOO_MANY_PATCHES,
        REJECTED_FOREIGN_ADDRESS,
        REJECTED_DUPLICATE_ADDRESS,
        REJECTED_PROTECTED_CELL,
        REJECTED_EXPECTED_STATE_MISMATCH,
        REJECTED_POST_APPLY,
        ROLLED_BACK_WRITE_FAILURE
    }

    /** Outcome with the writes attempted and the root of their addresses in write order. */
    record Result(Outcome outcome, int writesAttempted, String attemptedWriteRootSha256) {
        Result {
            Objects.requireNonNull(outcome, "outcome");
            // Every result, rejected ones included, must carry a valid root; rejections use the
            // root of an empty address list so they still pass this check.
            if (writesAttempted < 0 || !CanonicalSha256.isSha256(attemptedWriteRootSha256)) {
                throw new IllegalArgumentException("INVALID_WRITE_TRANSACTION_RESULT");
            }
        }

        static Result rejected(Outcome outcome) {
            return new Result(outcome, 0, EMPTY_ATTEMPTED_WRITE_ROOT);
        }
    }

    /** Decides whether applied writes stand; {@code rollback} runs after they were put back. */
    interface PostApply {
        boolean accept(Result accepted);

        void rollback(Result attempted);
    }

    /** Root of the addresses in the order given. */
    static String attemptedWriteRoot(List<WriteAddress> addresses) {
        // The count is hashed first and each phase by its enum name; order matters, so the same
        // addresses in another order give another root.
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:current-chunk-attempted-writes:v1")
                .put(addresses.size());
        for (WriteAddress address : addresses) {
            hash.put(address.dimension()).put(address.x()).put(address.y()).put(address.z())
                    .put(address.phase().name());
        }
        return hash.finish();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static <S> Result applyWithPostApply(CurrentChunkPort<S> port, List<? extends Patch> patches,
                                         PostApply postApply) {
        Objects.requireNonNull(port, "port");
        Objects.requireNonNull(patches, "patches");
        Objects.requireNonNull(postApply, "postApply");
        if (patches.isEmpty()) {
            return Result.rejected(Outcome.REJECTED_EMPTY);
        }
        if (patches.size() > MAX_PATCHES) {
            return Result.rejected(Outcome.REJECTED_TOO_MANY_PATCHES);
        }
        String dimension = port.dimension();
        // Chunk origin in block coordinates; for example chunkX -2 gives minX -32, accepting x
        // from -32 to -17.
        int minX = port.chunkX() * 16;
        int minZ = port.chunkZ() * 16;
        Set<Long> cells = new HashSet<>();
        List<Patch<S>> productive = new ArrayList<>(patches.size());
        for (Patch raw : patches) {
            // The list is raw, so each element is cast unchecked; a null element throws
            // NullPointerException before anything is written.
            Patch<S> patch = (Patch<S>) Objects.requireNonNull(raw, "patch");
            if (!dimension.equals(patch.dimension())
                    || patch.x() < minX || patch.x() > minX + 15 || patch.z() < minZ || patch.z() > minZ + 15
                    || patch.y() < port.minimumY() || patch.y() >= port.maximumYExclusive()) {
                return Result.rejected(Outcome.REJECTED_FOREIGN_ADDRESS);
            }
            // After the bounds check local x and z lie in 0 to 15, so their fields at bits 40 and
            // 32 never overlap the 32-bit y and XOR acts as OR.
            long key = ((long) (patch.x() - minX) << 40) ^ ((long) (patch.z() - minZ) << 32) ^ (patch.y() & 0xFFFFFFFFL);
            if (!cells.add(key)) {
                return Result.rejected(Outcome.REJECTED_DUPLICATE_ADDRESS);
            }
            // Per patch the checks run in this order, and the first failure returns before any
            // write, so a rejection leaves the chunk untouched.
            if (port.protectedCell(patch)) {
                return Result.rejected(Outcome.REJECTED_PROTECTED_CELL);
            }
            S live = port.read(patch.x(), patch.y(), patch.z());
            if (!patch.expected().equals(live)) {
                return Result.rejected(Outcome.REJECTED_EXPECTED_STATE_MISMATCH);
            }
            // A cell already holding its replacement is left alone and is not an attempted write.
            if (!patch.replacement().equals(live)) {
                productive.add(patch);
            }
        }
        // addresses gets each address before its write and written only after the write returns,
        // so a failing cell counts as attempted but is not restored. Example: three productive
        // patches with the second write throwing give writesAttempted 2, and only the first is put
        // back.
        List<WriteAddress> addresses = new ArrayList<>(productive.size());
        List<Patch<S>> written = new ArrayList<>(productive.size());
        try {
            for (Patch<S> patch : productive) {
                addresses.add(patch.address());
                port.write(patch.x(), patch.y(), patch.z(), patch.replacement());
                written.add(patch);
            }
        } catch (RuntimeException failure) {
            Result attempted = new Result(Outcome.ROLLED_BACK_WRITE_FAILURE, addresses.size(),
                    attemptedWriteRoot(addresses));
            // Cells are restored before rollback is called, as PostApply requires.
            restore(port, written);
            postApply.rollback(attempted);
            return attempted;
        }
        Result applied = new Result(Outcome.APPLIED_UNCOMMITTED, addresses.size(), attemptedWriteRoot(addresses));
        boolean accepted;
        try {
            // An exception from accept counts as a refusal.
            accepted = postApply.accept(applied);
        } catch (RuntimeException failure) {
            accepted = false;
        }
        if (accepted) {
            return applied;
        }
        // The refusal keeps the applied count and root, while rollback receives the
        // APPLIED_UNCOMMITTED result rather than this one.
        Result refused = new Result(Outcome.REJECTED_POST_APPLY, applied.writesAttempted(),
                applied.attemptedWriteRootSha256());
        restore(port, written);
        postApply.rollback(applied);
        return refused;
    }

    /** Puts the expected states back, last write first. */
    private static <S> void restore(CurrentChunkPort<S> port, List<Patch<S>> written) {
        // Writes each patch's expected state, which validation proved was the live state before
        // any write.
        for (int index = written.size() - 1; index >= 0; index--) {
            Patch<S> patch = written.get(index);
            port.write(patch.x(), patch.y(), patch.z(), patch.expected());
        }
    }
}
