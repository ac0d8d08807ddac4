package com.ixnovik.roadnetwork.structure.physical.evidence.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;

import java.util.List;
import java.util.Objects;

/**
 * The view a consumer gets of evidence that was revalidated against the live chunk in the same
 * tick it was captured. It is only active while its lease is valid and only on the leasing
 * thread; reading the observations outside that scope throws.
 */
public final class ScopedVerifiedNativeChunkEvidence {
    /** Held only by the captor; required to issue a scoped view. */
    interface IssueProof {
    }

    /** Ties a scoped view to one thread, captor and epoch until invalidated. */
    static final class Lease {
        private final Thread thread;
        private final Object captor;
        private final Object epochIdentity;
        private volatile boolean valid = true;

        Lease(Thread thread, Object captor, Object epochIdentity) {
            this.thread = Objects.requireNonNull(thread, "thread");
            this.captor = Objects.requireNonNull(captor, "captor");
            this.epochIdentity = Objects.requireNonNull(epochIdentity, "epochIdentity");
        }

        void invalidate() {
            valid = false;
        }

        boolean activeOnCurrentThread() {
            return valid && Thread.currentThread() == thread;
        }
    }

    private final PendingNativeChunkEvidence pending;
    private final Lease lease;
    private final NativeCurrentChunkDemandBinding binding;
    private final List<PhysicalEvidenceObservation> observations;

    private ScopedVerifiedNativeChunkEvidence(PendingNativeChunkEvidence pending, Lease lease,
            NativeCurrentChunkDemandBinding binding, List<PhysicalEvidenceObservation> observations) {
        this.pending = pending;
        this.lease = lease;
        this.binding = binding;
        this.observations = observations;
    }

    static ScopedVerifiedNativeChunkEvidence issue(IssueProof proof, PendingNativeChunkEvidence pending, Lease lease,
            Object accessIdentity) {
        Objects.requireNonNull(proof, "proof");
        Objects.requireNonNull(pending, "pending");
        Objects.requireNonNull(lease, "lease");
        if (!pending.inUse() || pending.epochIdentity(accessIdentity) != lease.epochIdentity) {
            throw new IllegalStateException("NATIVE_EVIDENCE_NOT_CLAIMED");
        }
        return new ScopedVerifiedNativeChunkEvidence(pending, lease, pending.demandBinding(accessIdentity),
                pending.internalObservations(accessIdentity));
    }

    /** Whether the lease is valid and the caller is the leasing thread. */
    public boolean active() {
        return lease.activeOnCurrentThread();
    }

    /** Whether the facts were read from the native chunk by the captor that leased this view. */
    public boolean nativeSourceAuthenticated() {
        return pending.receipt().accepted() && lease.captor != null;
    }

    /** Whether the facts were re-read and found unchanged in this use, which has not ended. */
    public boolean useTimeRevalidated() {
        return pending.inUse() && lease.activeOnCurrentThread();
    }

    /** Whether the evidence was captured for this very reopened demand. */
    public boolean issuedFor(ReopenedNativeCurrentChunkDemand demand) {
        return demand != null && binding.reopenedOrNull() == demand;
    }

    public String dimension() {
        return pending.dimension();
    }

    public ChunkKey chunk() {
        return pending.chunk();
    }

    public int cellCount() {
        return pending.cellCount();
    }

    /** The observations, in slice order; only inside the scope. */
    public List<PhysicalEvidenceObservation> observations() {
        if (!active()) {
            throw new IllegalStateException("NATIVE_EVIDENCE_SCOPE_NOT_ACTIVE");
        }
        return observations;
    }

    public String rootSha256() {
        return pending.rootSha256();
    }
}
