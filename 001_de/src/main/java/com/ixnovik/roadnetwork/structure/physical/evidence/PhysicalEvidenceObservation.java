/*
 * Records one cell read from a live chunk, with its exact state and facts. It hashes the position
 * first and then the roots of those two records.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** One cell as observed in a live chunk: where it is, its exact state and its classified facts. */
public record PhysicalEvidenceObservation(
        String dimension,
        int x,
        int y,
        int z,
        PhysicalEvidenceExactState exactState,
        PhysicalEvidenceCellFacts facts) {

    public PhysicalEvidenceObservation {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(exactState, "exactState");
        Objects.requireNonNull(facts, "facts");
    }

    /**
     * Derives the chunk from x and z alone; y does not affect it.
     */
    public ChunkKey chunk() {
        return ChunkKey.containing(x, z);
    }

    public String rootSha256() {
        // Hashing the two sub-records' roots rather than their fields ties this root to their own
        // hash definitions.
        return new CanonicalSha256("dtc-road-network:physical-evidence-observation:v1")
                .put(dimension).put(x).put(y).put(z)
                .put(exactState.rootSha256()).put(facts.rootSha256())
                .finish();
    }
}
