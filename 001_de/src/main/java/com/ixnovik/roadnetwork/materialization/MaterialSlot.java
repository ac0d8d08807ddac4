/*
 * Keys a palette entry by role and shape, both required; slots sort by role declaration order,
 * then by variant.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.Objects;

/** A palette slot: which role a material plays and in which shape; the palette resolves it to a block. */
public record MaterialSlot(MaterialRole role, MaterialVariant variant) implements Comparable<MaterialSlot> {
    public MaterialSlot {
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(variant, "variant");
    }

    @Override
    public int compareTo(MaterialSlot other) {
        // When roles tie, the variant decides, so FULL_BLOCK sorts before BOTTOM_SLAB for the same
        // role.
        int byRole = role.compareTo(other.role);
        return byRole != 0 ? byRole : variant.compareTo(other.variant);
    }
}
