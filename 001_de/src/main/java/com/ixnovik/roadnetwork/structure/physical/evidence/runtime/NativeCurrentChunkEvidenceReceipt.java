package com.ixnovik.roadnetwork.structure.physical.evidence.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * What one capture or revalidation attempt did, accepted or not: ticks, demanded and observed
 * counts, budgets used, whether the consumer ran, the failure code, and the roots it was bound to.
 * Roots an attempt never reached are {@link #UNAVAILABLE_ROOT}.
 */
public record NativeCurrentChunkEvidenceReceipt(
        Phase phase,
        long epochOrdinal,
        int captureTick,
        int useTick,
        int columnsDemanded,
        int intervalsDemanded,
        int cellsDemanded,
        int cellsObserved,
        int uniqueBlockStates,
        int uniqueFluidStates,
        long stateCharacters,
        long workUnits,
        boolean callbackEntered,
        boolean callbackCompleted,
        NativeCurrentChunkEvidenceFailure failure,
        String dimension,
        ChunkKey chunk,
        String worldAuthorityRootSha256,
        String demandRootSha256,
        String sliceRootSha256,
        String captureFactsRootSha256,
        String observedFactsRootSha256,
        String pendingRootSha256,
        String limitsRootSha256) {

    /** Stands for a root the attempt never reached; no real root hashes to it. */
    public static final String UNAVAILABLE_ROOT =
            new CanonicalSha256("dtc-road-network:native-current-chunk-evidence-unavailable-root:v1").finish();

    public enum Phase { CAPTURE, REVALIDATION }

    public NativeCurrentChunkEvidenceReceipt {
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        worldAuthorityRootSha256 = rootOrUnavailable(worldAuthorityRootSha256);
        demandRootSha256 = rootOrUnavailable(demandRootSha256);
        sliceRootSha256 = rootOrUnavailable(sliceRootSha256);
        captureFactsRootSha256 = rootOrUnavailable(captureFactsRootSha256);
        observedFactsRootSha256 = rootOrUnavailable(observedFactsRootSha256);
        pendingRootSha256 = rootOrUnavailable(pendingRootSha256);
        limitsRootSha256 = rootOrUnavailable(limitsRootSha256);
    }

    public static NativeCurrentChunkEvidenceReceipt create(
            Phase phase, long epochOrdinal, int captureTick, int useTick,
            int columnsDemanded, int intervalsDemanded, int cellsDemanded, int cellsObserved,
            int uniqueBlockStates, int uniqueFluidStates, long stateCharacters, long workUnits,
            boolean callbackEntered, boolean callbackCompleted, NativeCurrentChunkEvidenceFailure failure,
            String dimension, ChunkKey chunk, String worldAuthorityRootSha256, String demandRootSha256,
            String sliceRootSha256, String captureFactsRootSha256, String observedFactsRootSha256,
            String pendingRootSha256, String limitsRootSha256) {
        return new NativeCurrentChunkEvidenceReceipt(phase, epochOrdinal, captureTick, useTick,
                columnsDemanded, intervalsDemanded, cellsDemanded, cellsObserved,
                uniqueBlockStates, uniqueFluidStates, stateCharacters, workUnits,
                callbackEntered, callbackCompleted, failure, dimension, chunk,
                worldAuthorityRootSha256, demandRootSha256, sliceRootSha256,
                captureFactsRootSha256, observedFactsRootSha256, pendingRootSha256, limitsRootSha256);
    }

    private static String rootOrUnavailable(String root) {
        return root != null && CanonicalSha256.isSha256(root) ? root : UNAVAILABLE_ROOT;
    }

    public boolean accepted() {
        return failure == NativeCurrentChunkEvidenceFailure.NONE;
    }

    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:native-current-chunk-evidence-receipt:v1")
                .put(phase).put(epochOrdinal).put(captureTick).put(useTick)
                .put(columnsDemanded).put(intervalsDemanded).put(cellsDemanded).put(cellsObserved)
                .put(uniqueBlockStates).put(uniqueFluidStates).put(stateCharacters).put(workUnits)
                .put(callbackEntered).put(callbackCompleted).put(failure)
                .put(dimension).put(chunk.x()).put(chunk.z())
                .put(worldAuthorityRootSha256).put(demandRootSha256).put(sliceRootSha256)
                .put(captureFactsRootSha256).put(observedFactsRootSha256).put(pendingRootSha256)
                .put(limitsRootSha256)
                .finish();
    }
}
