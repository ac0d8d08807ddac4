/*
 * Identifies the world a capture belongs to: the world seed and the SHA-256 root of the plan it
 * was taken for. It hashes both into one root.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** The world a capture belongs to: its seed and the root of the plan it was taken for. */
public record ForeignStructureWorldScope(long worldSeed, String sourcePlanRootSha256) {
    public ForeignStructureWorldScope {
        // The plan root must be a well-formed SHA-256 string; any other value throws.
        if (!CanonicalSha256.isSha256(sourcePlanRootSha256)) {
            throw new IllegalArgumentException("INVALID_FOREIGN_STRUCTURE_SCOPE_ROOT");
        }
    }

    public String rootSha256() {
        // Hashes the seed, then the plan root, under a versioned label.
        return new CanonicalSha256("dtc-road-network:foreign-structure-world-scope:v1")
                .put(worldSeed).put(sourcePlanRootSha256)
                .finish();
    }
}
