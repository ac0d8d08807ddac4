/*
 * Bounds on how many pieces of a foreign structure start are read and box-checked, validated at
 * construction. The values are hashed into a root so a capture's receipt records the limits it was
 * taken under.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Bounds on how much of a foreign structure start is read and checked. */
public record ForeignStructureStartLimits(int maxPieces, int maxPieceBoundingBoxChecks) {
    public ForeignStructureStartLimits {
        // Both bounds must be at least 1; zero or negative values throw.
        if (maxPieces < 1 || maxPieceBoundingBoxChecks < 1) {
            throw new IllegalArgumentException("INVALID_FOREIGN_STRUCTURE_LIMITS");
        }
    }

    /** The limits every production capture uses. */
    public static ForeignStructureStartLimits hardLimits() {
        return new ForeignStructureStartLimits(4_096, 4_096);
    }

    /** Identifies these limits, so a capture can only be verified under the limits it was taken with. */
    public String canonicalSha256() {
        // Hashes both bounds in a fixed order under a versioned label, so changing either value
        // changes the root.
        return new CanonicalSha256("dtc-road-network:foreign-structure-limits:v1")
                .put(maxPieces).put(maxPieceBoundingBoxChecks)
                .finish();
    }
}
