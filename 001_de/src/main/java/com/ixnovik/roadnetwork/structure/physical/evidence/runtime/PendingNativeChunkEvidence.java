package com.ixnovik.roadnetwork.structure.physical.evidence.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.runtime.CurrentChunkOwnershipEvidenceGate;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceChunk;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PreparedPhysicalEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

/**
 * Evidence captured from a current chunk and not yet used: the observations and their facts root,
 * the demand and limits, the receipt, and the identities of the captor, epoch, server, level,
 * chunk and world authority it was captured under. It can be claimed for use once, by the captor
 * that issued it, in the same epoch; internals are only handed to the holder of the access
 * identity the captor issued it with.
 */
public final class PendingNativeChunkEvidence {
    /** Held only by the captor; required to issue pending evidence. */
    interface IssueProof {
    }

    private enum State { ISSUED, IN_USE, USED }

    private final Object accessIdentity;
    private final Object captor;
    private final Object epochIdentity;
    private final long epochOrdinal;
    private final Object serverIdentity;
    private final Object levelIdentity;
    private final Object chunkIdentity;
    private final Object worldAuthorityIdentity;
    private final int captureTick;
    private final NativeCurrentChunkDemandBinding demandBinding;
    private final NativeCurrentChunkEvidenceLimits limits;
    private final List<PhysicalEvidenceObservation> observations;
    private final String factsRootSha256;
    private final NativeCurrentChunkEvidenceReceipt receipt;
    private final CurrentChunkOwnershipEvidenceGate.CapturedSafetyEvidence safetyEvidence;
    private final String rootSha256;
    private State state = State.ISSUED;

    private PendingNativeChunkEvidence(Object accessIdentity, Object captor, Object epochIdentity, long epochOrdinal,
            Object serverIdentity, Object levelIdentity, Object chunkIdentity, Object worldAuthorityIdentity,
            int captureTick, NativeCurrentChunkDemandBinding demandBinding, NativeCurrentChunkEvidenceLimits limits,
            List<PhysicalEvidenceObservation> observations, String factsRootSha256,
            NativeCurrentChunkEvidenceReceipt receipt,
            CurrentChunkOwnershipEvidenceGate.CapturedSafetyEvidence safetyEvidence) {
        this.accessIdentity = Objects.requireNonNull(accessIdentity, "accessIdentity");
        this.captor = Objects.requireNonNull(captor, "captor");
        this.epochIdentity = Objects.requireNonNull(epochIdentity, "epochIdentity");
        this.epochOrdinal = epochOrdinal;
        this.serverIdentity = Objects.requireNonNull(serverIdentity, "serverIdentity");
        this.levelIdentity = Objects.requireNonNull(levelIdentity, "levelIdentity");
        this.chunkIdentity = Objects.requireNonNull(chunkIdentity, "chunkIdentity");
        this.worldAuthorityIdentity = Objects.requireNonNull(worldAuthorityIdentity, "worldAuthorityIdentity");
        if (captureTick < 0) {
            throw new IllegalArgumentException("NEGATIVE_CAPTURE_TICK");
        }
        this.captureTick = captureTick;
        this.demandBinding = demandBinding;
        this.limits = Objects.requireNonNull(limits, "limits");
        this.observations = List.copyOf(observations);
        this.factsRootSha256 = Objects.requireNonNull(factsRootSha256, "factsRootSha256");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        this.safetyEvidence = safetyEvidence;
        if (!factsRoot(this.observations).equals(factsRootSha256)
                || this.observations.size() != demandBinding.slice().uniqueCells()
                || !receipt.accepted()) {
            throw new IllegalArgumentException("INCONSISTENT_PENDING_NATIVE_EVIDENCE");
        }
        this.rootSha256 = new CanonicalSha256("dtc-road-network:pending-native-chunk-evidence:v1")
                .put(epochOrdinal).put(captureTick).put(demandBinding.rootSha256())
                .put(demandBinding.slice().rootSha256()).put(factsRootSha256).put(limits.rootSha256())
                .put(receipt.rootSha256())
                .finish();
    }

    static PendingNativeChunkEvidence issue(IssueProof proof, Object accessIdentity, Object captor,
            Object epochIdentity, long epochOrdinal, Object serverIdentity, Object levelIdentity,
            Object chunkIdentity, Object worldAuthorityIdentity, int captureTick,
            PreparedPhysicalEvidenceDemand demand, PhysicalEvidenceChunk slice, NativeCurrentChunkEvidenceLimits limits,
            List<PhysicalEvidenceObservation> observations, String factsRootSha256,
            NativeCurrentChunkEvidenceReceipt receipt,
            CurrentChunkOwnershipEvidenceGate.CapturedSafetyEvidence safetyEvidence) {
        Objects.requireNonNull(proof, "proof");
        return new PendingNativeChunkEvidence(accessIdentity, captor, epochIdentity, epochOrdinal, serverIdentity,
                levelIdentity, chunkIdentity, worldAuthorityIdentity, captureTick,
                NativeCurrentChunkDemandBinding.prepared(demand, slice), limits, observations, factsRootSha256,
                receipt, safetyEvidence);
    }

    static PendingNativeChunkEvidence issueReopened(IssueProof proof, Object accessIdentity, Object captor,
            Object epochIdentity, long epochOrdinal, Object serverIdentity, Object levelIdentity,
            Object chunkIdentity, Object worldAuthorityIdentity, int captureTick,
            ReopenedNativeCurrentChunkDemand demand, NativeCurrentChunkEvidenceLimits limits,
            List<PhysicalEvidenceObservation> observations, String factsRootSha256,
            NativeCurrentChunkEvidenceReceipt receipt,
            CurrentChunkOwnershipEvidenceGate.CapturedSafetyEvidence safetyEvidence) {
        Objects.requireNonNull(proof, "proof");
        return new PendingNativeChunkEvidence(accessIdentity, captor, epochIdentity, epochOrdinal, serverIdentity,
                levelIdentity, chunkIdentity, worldAuthorityIdentity, captureTick,
                NativeCurrentChunkDemandBinding.reopened(demand), limits, observations, factsRootSha256,
                receipt, safetyEvidence);
    }

    /** Root over the observations in list order; the same list always gives the same root. */
    static String factsRoot(List<PhysicalEvidenceObservation> observations) {
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:native-current-chunk-facts:v1")
                .put(observations.size());
        for (PhysicalEvidenceObservation observation : observations) {
            root.put(observation.rootSha256());
        }
        return root.finish();
    }

    private void requireAccess(Object access) {
        if (access != accessIdentity) {
            throw new IllegalStateException("PENDING_NATIVE_EVIDENCE_ACCESS_DENIED");
        }
    }

    /**
     * Claims the evidence for one use. Only the issuing captor in the same epoch may claim it, and
     * only once.
     */
    synchronized NativeCurrentChunkEvidenceFailure claimForUse(Object access, Object claimingCaptor,
            Object claimingEpoch) {
        if (access != accessIdentity || claimingCaptor != captor) {
            return NativeCurrentChunkEvidenceFailure.NATIVE_SOURCE_UNAUTHENTICATED;
        }
        if (claimingEpoch != epochIdentity) {
            return NativeCurrentChunkEvidenceFailure.EPOCH_CHANGED;
        }
        if (state != State.ISSUED) {
            return NativeCurrentChunkEvidenceFailure.CAPTURE_EXPIRED;
        }
        state = State.IN_USE;
        return NativeCurrentChunkEvidenceFailure.NONE;
    }

    /** Ends the use; the evidence can never be claimed again. */
    synchronized void finishUse(Object access) {
        requireAccess(access);
        state = State.USED;
    }

    /** Whether the evidence is claimed and the use has not ended. */
    synchronized boolean inUse() {
        return state == State.IN_USE;
    }

    Object epochIdentity(Object access) {
        requireAccess(access);
        return epochIdentity;
    }

    NativeCurrentChunkDemandBinding demandBinding(Object access) {
        requireAccess(access);
        return demandBinding;
    }

    NativeCurrentChunkEvidenceLimits limits(Object access) {
        requireAccess(access);
        return limits;
    }

    PhysicalEvidenceChunk slice(Object access) {
        requireAccess(access);
        return demandBinding.slice();
    }

    List<PhysicalEvidenceObservation> internalObservations(Object access) {
        requireAccess(access);
        return observations;
    }

    CurrentChunkOwnershipEvidenceGate.CapturedSafetyEvidence safetyEvidence(Object access) {
        requireAccess(access);
        return safetyEvidence;
    }

    Object serverIdentityOrNull(Object access) {
        return access == accessIdentity ? serverIdentity : null;
    }

    Object levelIdentityOrNull(Object access) {
        return access == accessIdentity ? levelIdentity : null;
    }

    Object chunkIdentityOrNull(Object access) {
        return access == accessIdentity ? chunkIdentity : null;
    }

    Object worldAuthorityIdentityOrNull(Object access) {
        return access == accessIdentity ? worldAuthorityIdentity : null;
    }

    public long epochOrdinal() {
        return epochOrdinal;
    }

    public int captureTick() {
        return captureTick;
    }

    public String dimension() {
        return demandBinding.slice().dimension();
    }

    public ChunkKey chunk() {
        return demandBinding.slice().chunk();
    }

    public int cellCount() {
        return observations.size();
    }

    public String demandRootSha256() {
        return demandBinding.rootSha256();
    }

    public String sliceRootSha256() {
        return demandBinding.slice().rootSha256();
    }

    public String factsRootSha256() {
        return factsRootSha256;
    }

    public NativeCurrentChunkEvidenceReceipt receipt() {
        return receipt;
    }

    public String rootSha256() {
        return rootSha256;
    }
}
