/*
 * Holds the values a consumer compares one by one against an incoming early plan; construction
 * rejects a malformed macro root, a revision below 1 and any negative clearance.
 */
package com.ixnovik.roadnetwork.gateway.v4;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * The identity a Road binding expects from the Cities early capital plan: world, dimension, macro
 * layout, plan revision and the three terrain environment clearances the early plan was made with.
 */
public record ExpectedV4EarlyPlanBinding(
        long worldSeed,
        String dimensionId,
        String macroLayoutRootSha256,
        int revision,
        int hydrologyClearanceBlocks,
        int reliefClearanceBlocks,
        int openBreakClearanceBlocks) {
    public ExpectedV4EarlyPlanBinding {
        Objects.requireNonNull(dimensionId, "dimension id");
        Objects.requireNonNull(macroLayoutRootSha256, "macro layout root");
        if (!CanonicalSha256.isSha256(macroLayoutRootSha256)) {
            throw new IllegalArgumentException("macro layout root is not a lower-case SHA-256");
        }
        // Revision 1 is the lowest accepted; 0 or a negative value throws.
        if (revision < 1) {
            throw new IllegalArgumentException("early plan revision must be positive");
        }
        // Zero clearance is allowed; each of the three only has to be non-negative.
        if (hydrologyClearanceBlocks < 0 || reliefClearanceBlocks < 0 || openBreakClearanceBlocks < 0) {
            throw new IllegalArgumentException("negative early plan clearance");
        }
    }
}
