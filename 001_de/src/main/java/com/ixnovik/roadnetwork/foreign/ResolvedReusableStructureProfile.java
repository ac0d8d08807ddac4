/*
 * A placed structure resolved to a reusable template, with its world box, its entrance in world
 * coordinates and the resolution receipt. The constructor accepts it only when the receipt
 * succeeded, names this template's root, and the entrance lies on an outward face of the world
 * box.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.profile.BlockBox;
import com.ixnovik.roadnetwork.profile.EntryPoint;

import java.util.Objects;

/** A placed structure resolved to its template, with the entrance in world coordinates. */
public record ResolvedReusableStructureProfile(ReusableStructureConnectionTemplate template, BlockBox worldBox,
                                               EntryPoint worldEntry, ReusableProfileResolutionReceipt receipt) {
    public ResolvedReusableStructureProfile {
        Objects.requireNonNull(template, "template");
        Objects.requireNonNull(worldBox, "worldBox");
        Objects.requireNonNull(worldEntry, "worldEntry");
        Objects.requireNonNull(receipt, "receipt");
        // The receipt must say NONE and name this exact template. The translated entrance must
        // still sit on an outward face of the world box, so a wrong transform cannot produce a
        // resolved profile.
        if (receipt.outcome() != ReusableProfileResolutionFailure.NONE
                || !receipt.templateRootSha256().equals(template.rootSha256())
                || !worldEntry.isExactOutwardFaceOf(worldBox)) {
            throw new IllegalArgumentException("INVALID_RESOLVED_REUSABLE_PROFILE");
        }
    }
}
