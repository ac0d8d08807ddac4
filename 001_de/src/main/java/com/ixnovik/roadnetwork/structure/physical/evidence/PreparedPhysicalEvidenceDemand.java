/*
 * Gathers the per-chunk slices of a demand built during planning, sorted by chunk and hashed from
 * each slice's chunk position and root. The constructor refuses a slice from another dimension or
 * a second slice for the same chunk. slice looks up by chunk key, whereas owns compares
 * references.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * An evidence demand prepared while planning: one evidence slice per chunk, in chunk order. A
 * capture names the demand together with one of its own slice objects; a slice built elsewhere,
 * even with equal content, is not owned.
 */
public final class PreparedPhysicalEvidenceDemand {
    private final String dimension;
    private final List<PhysicalEvidenceChunk> slices;
    private final String rootSha256;

    public PreparedPhysicalEvidenceDemand(String dimension, List<PhysicalEvidenceChunk> slices) {
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        List<PhysicalEvidenceChunk> ordered = new ArrayList<>(Objects.requireNonNull(slices, "slices"));
        // Relies on ChunkKey's natural order; after sorting, a repeated chunk sits next to its
        // twin, so comparing with the previous key catches it.
        ordered.sort(Comparator.comparing(PhysicalEvidenceChunk::chunk));
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:prepared-physical-evidence-demand:v1")
                .put(dimension).put(ordered.size());
        ChunkKey previous = null;
        for (PhysicalEvidenceChunk slice : ordered) {
            // previous is null for the first slice and equals(null) is false, so the first slice
            // only has to match the dimension.
            if (!slice.dimension().equals(dimension) || slice.chunk().equals(previous)) {
                throw new IllegalArgumentException("INVALID_PREPARED_EVIDENCE_SLICE");
            }
            previous = slice.chunk();
            // Hashes only the chunk position and the slice's root, not its columns again; the
            // slice root already covers them.
            root.put(slice.chunk().x()).put(slice.chunk().z()).put(slice.rootSha256());
        }
        this.slices = List.copyOf(ordered);
        this.rootSha256 = root.finish();
    }

    public String dimension() {
        return dimension;
    }

    public List<PhysicalEvidenceChunk> slices() {
        return slices;
    }

    public Optional<PhysicalEvidenceChunk> slice(ChunkKey chunk) {
        // Linear scan; chunk keys are unique here, so at most one slice matches.
        return slices.stream().filter(slice -> slice.chunk().equals(chunk)).findFirst();
    }

    /** Whether this very slice object is one of the demand's. */
    public boolean owns(PhysicalEvidenceChunk slice) {
        for (PhysicalEvidenceChunk own : slices) {
            if (own == slice) {
                return true;
            }
        }
        return false;
    }

    public String rootSha256() {
        return rootSha256;
    }
}
