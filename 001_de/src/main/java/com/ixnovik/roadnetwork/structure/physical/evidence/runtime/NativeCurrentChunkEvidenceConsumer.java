package com.ixnovik.roadnetwork.structure.physical.evidence.runtime;

/**
 * Receives revalidated evidence of a current chunk. The view is only valid during the call, on the
 * calling thread; a thrown exception rejects the use.
 */
@FunctionalInterface
public interface NativeCurrentChunkEvidenceConsumer {
    void accept(ScopedVerifiedNativeChunkEvidence evidence);
}
