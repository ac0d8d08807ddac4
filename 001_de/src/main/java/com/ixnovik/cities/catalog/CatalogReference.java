/*
 * Carries one referenced id, the registry kinds a template's references fall into, and the
 * callback the loader uses to ask whether an id exists in a given registry.
 */
package com.ixnovik.cities.catalog;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** One registry entry an asset depends on, as listed in the catalog index. */
public record CatalogReference(ResourceLocation id) {
    public CatalogReference {
        Objects.requireNonNull(id, "reference id");
    }

    /** The registry a reference is resolved against. */
    public enum Kind {
        /**
         * Constant order sets the loader's EnumMap iteration order, and so which missing reference
         * is reported first.
         */
        BLOCK,
        ITEM,
        BLOCK_ENTITY,
        ENTITY,
        LOOT_TABLE
    }

    /** Answers whether a referenced id exists in the registry of its kind. */
    @FunctionalInterface
    public interface Check {
        boolean exists(Kind kind, ResourceLocation id);
    }
}
