/*
 * Tracks, as immutable values, how far the migration of one descriptor has progressed: which
 * expected chunk slices have been written, the first conflicting world block, and a status. States
 * start from pending or nativeWorldgen, and each transition method returns either a new state or
 * this. The compact constructor enforces per-status invariants, so any instance, including one
 * rebuilt from stored data, is consistent. matches checks a stored state against a freshly built
 * descriptor by key, dimension, fingerprint and slice list.
 */
package de.quavero.settlements.runtime.worldgen.migration;

import de.quavero.settlements.runtime.api.WorldPoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * Purely deterministic migration bookkeeping.
 */
public record LegacyPartMigrationState(
        LegacyPartMigrationKey key,
        String dimension,
        LegacyPartMigrationFingerprint placementFingerprint,
        List<Long> expectedChunkSlices,
        List<Long> completedChunkSlices,
        LegacyPartMigrationStatus status,
        WorldPoint firstConflict) {

    public LegacyPartMigrationState {
        Objects.requireNonNull(key, "key");
        if (dimension == null || dimension.isBlank()) throw new IllegalArgumentException("dimension is required");
        Objects.requireNonNull(placementFingerprint, "placementFingerprint");
        // sortedUnique rejects null lists, null elements and duplicates, and returns an ascending
        // immutable list, the same order the descriptor uses, so list equality in matches holds
        // regardless of input order.
        expectedChunkSlices = sortedUnique(expectedChunkSlices, "expectedChunkSlices");
        completedChunkSlices = sortedUnique(completedChunkSlices, "completedChunkSlices");
        if (expectedChunkSlices.isEmpty()) {
            throw new IllegalArgumentException("expectedChunkSlices must not be empty");
        }
        if (!new HashSet<>(expectedChunkSlices).containsAll(completedChunkSlices)) {
            throw new IllegalArgumentException("completedChunkSlices must be a subset of expectedChunkSlices");
        }
        Objects.requireNonNull(status, "status");
        // Because completed is a duplicate-free subset of expected, equal sizes mean every slice
        // is done.
        boolean complete = completedChunkSlices.size() == expectedChunkSlices.size();
        switch (status) {
            case PENDING -> {
                if (complete || firstConflict != null) {
                    throw new IllegalArgumentException("PENDING requires incomplete slices and no conflict");
                }
            }
            case PENDING_CONFLICT -> {
                if (complete || firstConflict == null || !dimension.equals(firstConflict.dimension())) {
                    throw new IllegalArgumentException("PENDING_CONFLICT requires an in-dimension conflict");
                }
                // A block's chunk is its coordinate floorDiv 16, so block x -1 falls in chunk -1
                // and x 16 in chunk 1. The conflict must sit in an expected slice that is still
                // awaiting its write.
                long chunk = LegacyTraderEnclosureContract.packChunk(
                        Math.floorDiv(firstConflict.x(), 16), Math.floorDiv(firstConflict.z(), 16));
                if (!expectedChunkSlices.contains(chunk) || completedChunkSlices.contains(chunk)) {
                    throw new IllegalArgumentException("conflict must be in an incomplete expected chunk slice");
                }
            }
            case MIGRATED -> {
                if (!complete || firstConflict != null) {
                    throw new IllegalArgumentException("MIGRATED requires every slice and no conflict");
                }
            }
            case NATIVE_WORLDGEN -> {
                if (!completedChunkSlices.isEmpty() || firstConflict != null) {
                    throw new IllegalArgumentException("NATIVE_WORLDGEN must not claim migration writes");
                }
            }
            // ASSET_MISMATCH places no constraint on how many slices were completed before the
            // mismatch was marked.
            case ASSET_MISMATCH -> {
                if (firstConflict != null) throw new IllegalArgumentException("ASSET_MISMATCH is not a world-block conflict");
            }
        }
    }

    public static LegacyPartMigrationState pending(LegacyPartMigrationDescriptor descriptor) {
        return initial(descriptor, LegacyPartMigrationStatus.PENDING);
    }

    public static LegacyPartMigrationState nativeWorldgen(LegacyPartMigrationDescriptor descriptor) {
        return initial(descriptor, LegacyPartMigrationStatus.NATIVE_WORLDGEN);
    }

    /**
     * Both factories start with no completed slices and no conflict. This satisfies
     * NATIVE_WORLDGEN's rule, and it keeps PENDING incomplete because the constructor rejects an
     * empty expected list.
     */
    private static LegacyPartMigrationState initial(
            LegacyPartMigrationDescriptor descriptor,
            LegacyPartMigrationStatus status) {
        Objects.requireNonNull(descriptor, "descriptor");
        return new LegacyPartMigrationState(
                descriptor.key(), descriptor.origin().dimension(), descriptor.fingerprint(),
                descriptor.expectedChunkSlices(), List.of(), status, null);
    }

    public boolean matches(LegacyPartMigrationDescriptor descriptor) {
        return descriptor != null
                && key.equals(descriptor.key())
                && dimension.equals(descriptor.origin().dimension())
                && placementFingerprint.equals(descriptor.fingerprint())
                && expectedChunkSlices.equals(descriptor.expectedChunkSlices());
    }

    /**
     * Already-completed slices and MIGRATED or NATIVE_WORLDGEN states return this unchanged, while
     * an asset-mismatched state throws. Example: with expected [a, b, c], completed [a] and a
     * conflict in b, completing b clears the conflict and yields PENDING with [a, b]. Completing c
     * instead keeps the conflict and yields PENDING_CONFLICT.
     */
    public LegacyPartMigrationState recordSliceComplete(long chunkSlice) {
        // The slice check runs before the status checks, so an unknown slice throws even for a
        // terminal state.
        if (!expectedChunkSlices.contains(chunkSlice)) {
            throw new IllegalArgumentException("chunk is not an expected migration slice");
        }
        if (status == LegacyPartMigrationStatus.MIGRATED
                || status == LegacyPartMigrationStatus.NATIVE_WORLDGEN) return this;
        if (status == LegacyPartMigrationStatus.ASSET_MISMATCH) {
            throw new IllegalStateException("asset-mismatched migration cannot record placement");
        }
        if (completedChunkSlices.contains(chunkSlice)) return this;
        var completed = new ArrayList<>(completedChunkSlices);
        completed.add(chunkSlice);
        completed.sort(Long::compareTo);
        boolean allComplete = completed.size() == expectedChunkSlices.size();
        var retainedConflict = firstConflict;
        if (retainedConflict != null) {
            long conflictChunk = LegacyTraderEnclosureContract.packChunk(
                    Math.floorDiv(retainedConflict.x(), 16), Math.floorDiv(retainedConflict.z(), 16));
            if (conflictChunk == chunkSlice) retainedConflict = null;
        }
        // When the last slice completes, the status becomes MIGRATED and the conflict is dropped,
        // since the constructor forbids a conflict in that status.
        var nextStatus = allComplete
                ? LegacyPartMigrationStatus.MIGRATED
                : retainedConflict == null
                    ? LegacyPartMigrationStatus.PENDING
                    : LegacyPartMigrationStatus.PENDING_CONFLICT;
        return new LegacyPartMigrationState(
                key, dimension, placementFingerprint, expectedChunkSlices,
                completed, nextStatus, allComplete ? null : retainedConflict);
    }

    /**
     * Only the first conflict is kept: once in PENDING_CONFLICT, later conflicts, even in other
     * slices, return this unchanged. The position must lie in the given slice and the state's
     * dimension, and that slice must still be incomplete.
     */
    public LegacyPartMigrationState recordConflict(long chunkSlice, WorldPoint position) {
        if (!expectedChunkSlices.contains(chunkSlice)) {
            throw new IllegalArgumentException("chunk is not an expected migration slice");
        }
        if (completedChunkSlices.contains(chunkSlice)) {
            throw new IllegalStateException("completed migration slice cannot become conflicted");
        }
        if (status.terminal()) throw new IllegalStateException("terminal migration cannot become conflicted");
        Objects.requireNonNull(position, "position");
        if (!dimension.equals(position.dimension())) throw new IllegalArgumentException("conflict dimension differs");
        if (LegacyTraderEnclosureContract.packChunk(
                Math.floorDiv(position.x(), 16), Math.floorDiv(position.z(), 16)) != chunkSlice) {
            throw new IllegalArgumentException("conflict is outside the supplied chunk slice");
        }
        var retainedConflict = firstConflict == null ? position : firstConflict;
        // In PENDING_CONFLICT firstConflict is non-null, so retainedConflict equals it and this
        // branch returns the current state.
        if (status == LegacyPartMigrationStatus.PENDING_CONFLICT && retainedConflict.equals(firstConflict)) return this;
        return new LegacyPartMigrationState(
                key, dimension, placementFingerprint, expectedChunkSlices, completedChunkSlices,
                LegacyPartMigrationStatus.PENDING_CONFLICT, retainedConflict);
    }

    /**
     * Moves only PENDING or PENDING_CONFLICT states to ASSET_MISMATCH, keeping completed slices
     * but discarding any conflict; MIGRATED, NATIVE_WORLDGEN and ASSET_MISMATCH return this.
     */
    public LegacyPartMigrationState markAssetMismatch() {
        if (status == LegacyPartMigrationStatus.MIGRATED
                || status == LegacyPartMigrationStatus.NATIVE_WORLDGEN) return this;
        if (status == LegacyPartMigrationStatus.ASSET_MISMATCH) return this;
        return new LegacyPartMigrationState(
                key, dimension, placementFingerprint, expectedChunkSlices, completedChunkSlices,
                LegacyPartMigrationStatus.ASSET_MISMATCH, null);
    }

    private static List<Long> sortedUnique(List<Long> values, String name) {
        Objects.requireNonNull(values, name);
        if (values.stream().anyMatch(Objects::isNull)) throw new IllegalArgumentException(name + " contains null");
        var unique = new HashSet<>(values);
        if (unique.size() != values.size()) throw new IllegalArgumentException(name + " contains duplicates");
        return unique.stream().sorted().toList();
    }
}
