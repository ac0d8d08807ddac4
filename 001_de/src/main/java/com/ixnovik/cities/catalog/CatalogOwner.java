/*
 * Wraps the owning mod's id, rejecting null at construction; the id is written into each entry's
 * line of the root digest.
 */
package com.ixnovik.cities.catalog;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** The mod that owns one catalog asset. */
public record CatalogOwner(ResourceLocation id) {
    public CatalogOwner {
        Objects.requireNonNull(id, "owner id");
    }
}
