/*
 * Describes one cell's claim by a physical structure and gives it a content hash; the constructor
 * refuses a malformed manifest root, a negative station or a missing role, so rootSha256 only ever
 * hashes checked fields.
 */
package com.ixnovik.roadnetwork.structure.physical;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * A physical road structure's claim on a cell: which structure manifest, which station of it, and
 * which part of the structure (tunnel interior, box foundation, portal ring) the cell belongs to.
 */
public record PhysicalStructureClaim(String manifestRootSha256, int structureStation, PhysicalStructureRole role) {
    public PhysicalStructureClaim {
        if (!CanonicalSha256.isSha256(manifestRootSha256)) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_MANIFEST_ROOT");
        }
        if (structureStation < 0) {
            throw new IllegalArgumentException("NEGATIVE_STRUCTURE_STATION");
        }
        Objects.requireNonNull(role, "role");
    }

    /**
     * Hashes the three fields in fixed order under the claim's own domain tag, so equal claims
     * always give equal roots.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:physical-structure-claim:v1")
                .put(manifestRootSha256).put(structureStation).put(role)
                .finish();
    }
}
