package com.ixnovik.roadnetwork.structure.physical.evidence.runtime;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Bounds on one native current-chunk capture: how many columns, intervals and cells a demand may
 * ask for, how long and how varied the state texts may be, and how much work the capture may do.
 */
public record NativeCurrentChunkEvidenceLimits(
        int maxColumns,
        int maxIntervals,
        int maxCells,
        int maxStateCharacters,
        int maxUniqueBlockStates,
        int maxUniqueFluidStates,
        int maxPropertiesPerState,
        long maxAggregateStateCharacters,
        long maxWorkUnits) {

    /** One chunk's 256 columns, each up to the full 384-block build height. */
    private static final NativeCurrentChunkEvidenceLimits DEFAULTS = new NativeCurrentChunkEvidenceLimits(
            256, 4_096, 256 * 384, 1_024, 4_096, 64, 16, 16L * 1_024L * 1_024L, 8L * 1_024L * 1_024L);

    public NativeCurrentChunkEvidenceLimits {
        if (maxColumns <= 0 || maxIntervals <= 0 || maxCells <= 0 || maxStateCharacters <= 0
                || maxUniqueBlockStates <= 0 || maxUniqueFluidStates <= 0 || maxPropertiesPerState <= 0
                || maxAggregateStateCharacters <= 0L || maxWorkUnits <= 0L) {
            throw new IllegalArgumentException("INVALID_NATIVE_EVIDENCE_LIMITS");
        }
    }

    public static NativeCurrentChunkEvidenceLimits defaults() {
        return DEFAULTS;
    }

    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:native-current-chunk-evidence-limits:v1")
                .put(maxColumns).put(maxIntervals).put(maxCells).put(maxStateCharacters)
                .put(maxUniqueBlockStates).put(maxUniqueFluidStates).put(maxPropertiesPerState)
                .put(maxAggregateStateCharacters).put(maxWorkUnits)
                .finish();
    }
}
