/*
 * Supplies catalog bytes by id; the loader treats an empty result as a missing resource and wraps
 * any IOException thrown here.
 */
package com.ixnovik.cities.catalog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Opens one catalog resource; empty when the resource is absent. */
@FunctionalInterface
public interface CatalogResourceAccess {
    Optional<InputStream> open(ResourceLocation file) throws IOException;
}
