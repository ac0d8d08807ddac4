package com.ixnovik.roadnetwork.structure.physical.evidence.runtime;

import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceChunk;
import com.ixnovik.roadnetwork.structure.physical.evidence.PreparedPhysicalEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;

import java.util.Objects;

/**
 * The demand a capture is made for, in one of two forms: a prepared demand together with one of
 * its own slice objects, or a reopened current-chunk demand with its slice. Exactly one form is
 * set; the slice is always the demand's own object.
 */
final class NativeCurrentChunkDemandBinding {
    private final PreparedPhysicalEvidenceDemand prepared;
    private final ReopenedNativeCurrentChunkDemand reopened;
    private final PhysicalEvidenceChunk slice;

    private NativeCurrentChunkDemandBinding(PreparedPhysicalEvidenceDemand prepared,
            ReopenedNativeCurrentChunkDemand reopened, PhysicalEvidenceChunk slice) {
        this.prepared = prepared;
        this.reopened = reopened;
        this.slice = slice;
    }

    /** Throws IllegalArgumentException when the demand does not own this slice object. */
    static NativeCurrentChunkDemandBinding prepared(PreparedPhysicalEvidenceDemand demand, PhysicalEvidenceChunk slice) {
        Objects.requireNonNull(demand, "demand");
        Objects.requireNonNull(slice, "slice");
        if (!demand.owns(slice)) {
            throw new IllegalArgumentException("DEMAND_DOES_NOT_OWN_SLICE");
        }
        return new NativeCurrentChunkDemandBinding(demand, null, slice);
    }

    static NativeCurrentChunkDemandBinding reopened(ReopenedNativeCurrentChunkDemand demand) {
        Objects.requireNonNull(demand, "demand");
        return new NativeCurrentChunkDemandBinding(null, demand, demand.physicalSlice());
    }

    PhysicalEvidenceChunk slice() {
        return slice;
    }

    PreparedPhysicalEvidenceDemand preparedOrNull() {
        return prepared;
    }

    ReopenedNativeCurrentChunkDemand reopenedOrNull() {
        return reopened;
    }

    /** Whether the slice is this binding's own slice object. */
    boolean owns(PhysicalEvidenceChunk candidate) {
        return candidate == slice;
    }

    /** Root of the bound demand. */
    String rootSha256() {
        return prepared != null ? prepared.rootSha256() : reopened.rootSha256();
    }
}
