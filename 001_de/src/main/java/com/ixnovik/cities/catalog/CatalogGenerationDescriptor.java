/*
 * Records one entry of the generation registry and rejects it at construction unless it names the
 * single supported catalog id, a revision of at least 1 and a lowercase SHA-256 root, throwing
 * CatalogLoadException for each failure.
 */
package com.ixnovik.cities.catalog;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** One catalog generation as listed in the generation registry. */
public record CatalogGenerationDescriptor(String catalogId, int revision, String rootSha256, ResourceLocation index) {
    public static final String CATALOG_ID = "b7_cities:catalog";

    public CatalogGenerationDescriptor {
        Objects.requireNonNull(catalogId, "catalogId");
        Objects.requireNonNull(rootSha256, "rootSha256");
        Objects.requireNonNull(index, "index");
        if (!CATALOG_ID.equals(catalogId)) {
            throw new CatalogLoadException("Unsupported catalog ID: " + catalogId);
        }
        if (revision < 1) {
            throw new CatalogLoadException("Catalog revision must be positive: " + revision);
        }
        // Only the digest's format is checked here; the repository later compares it against the
        // root the loader computes from the index.
        if (!CatalogSignatures.isSha256(rootSha256)) {
            throw new CatalogLoadException("Catalog root must be a lowercase SHA-256 digest: " + rootSha256);
        }
    }
}
