/*
 * Holds a catalog building as an immutable value. The two lists are copied, so later changes to
 * the caller's lists do not reach it.
 */
package com.ixnovik.cities.catalog;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * One validated catalog building: its id, the JSON text it was read from (hashed by the generation
 * receipts), the mods it needs and its template parts in index order.
 */
public record BuildingDefinition(ResourceLocation id,
                                 ResourceLocation resource,
                                 CatalogOwner owner,
                                 String sourceJson,
                                 List<String> dependencyMods,
                                 List<StructurePartDescriptor> structureParts) {
    public BuildingDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(resource, "resource");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(sourceJson, "sourceJson");
        // List.copyOf keeps element order, so part indices stay as given, and it throws
        // NullPointerException on a null list or element.
        dependencyMods = List.copyOf(dependencyMods);
        structureParts = List.copyOf(structureParts);
    }
}
