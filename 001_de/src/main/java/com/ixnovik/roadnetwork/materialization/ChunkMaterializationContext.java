/*
 * Captures the world and committed plan a chunk slice is written for, and hashes them into one
 * root. of builds it from a verified bundle and a slice, and rejects a slice from another
 * dimension. matches rebuilds the context and compares, so any differing field, including the
 * seed, means no match.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import java.util.Objects;

/**
 * The world and plan a chunk is materialized for: world seed, dimension, world identity, the
 * committed plan root and manifest root, and the chunk with the root of its slice.
 */
public record ChunkMaterializationContext(long worldSeed, String dimension, String worldIdentityRootSha256,
        String planRootSha256, String manifestRootSha256, ChunkKey chunk, String sliceRootSha256) {
    public ChunkMaterializationContext {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        // All four roots must pass CanonicalSha256.isSha256, or the record cannot be built.
        for (String root : new String[]{worldIdentityRootSha256, planRootSha256, manifestRootSha256,
                sliceRootSha256}) {
            if (!CanonicalSha256.isSha256(root)) {
                throw new IllegalArgumentException("INVALID_MATERIALIZATION_CONTEXT_ROOT");
            }
        }
    }

    /** The context of one slice of a verified bundle. */
    public static ChunkMaterializationContext of(VerifiedRoadPlanBundle bundle, PreparedChunkSlice slice) {
        VerifiedRoadPlanBundle.Manifest manifest = bundle.manifest();
        if (!manifest.dimension().equals(slice.dimension())) {
            throw new IllegalArgumentException("SLICE_DIMENSION_MISMATCH");
        }
        // The plan root is taken from the bundle's chunk archive; the slice's own plan root is not
        // read here.
        return new ChunkMaterializationContext(manifest.worldSeed(), manifest.dimension(),
                manifest.worldIdentityRootSha256(), bundle.chunkArchive().planRootSha256(),
                manifest.rootSha256(), slice.chunk(), slice.rootSha256());
    }

    /** Whether this is exactly the context of the slice in the bundle. */
    public boolean matches(VerifiedRoadPlanBundle bundle, PreparedChunkSlice slice) {
        if (bundle == null || slice == null) return false;
        try {
            // Record equals compares every component. A dimension mismatch or invalid root thrown
            // while rebuilding becomes false instead of escaping.
            return equals(of(bundle, slice));
        } catch (RuntimeException e) {
            return false;
        }
    }

    public String rootSha256() {
        // Fields are fed in a fixed order under a versioned domain label, so the same context
        // always hashes to the same root, and reordering the fields would change every root.
        return new CanonicalSha256("dtc-road-network:chunk-materialization-context:v1")
                .put(worldSeed).put(dimension).put(worldIdentityRootSha256).put(planRootSha256)
                .put(manifestRootSha256).put(chunk.x()).put(chunk.z()).put(sliceRootSha256)
                .finish();
    }
}
