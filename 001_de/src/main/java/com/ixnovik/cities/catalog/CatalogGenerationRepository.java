/*
 * Reads the generation registry JSON, builds a descriptor for each listed generation, checks that
 * revisions are unique, then loads every generation through CatalogLoader and confirms that its
 * computed root equals the one the registry lists. The result is a CatalogGenerationSet holding
 * the registry's own digest, the highest-revision descriptor as current, all descriptors in
 * ascending revision order, and per-root maps of snapshots, index digests and building definition
 * digests. Any failure throws CatalogLoadException, so a partly loaded set is never returned.
 */
package com.ixnovik.cities.catalog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Reads the generation registry, which lists every catalog generation a world may be pinned to,
 * and loads each listed generation through the catalog loader. The highest revision is current.
 */
public final class CatalogGenerationRepository {
    public static final ResourceLocation REGISTRY_ID = ResourceLocation.fromNamespaceAndPath("b7_cities", "catalog/generations.json");
    public static final String SCHEMA = "dtc-cities-catalog-generations-v1";

    private final CatalogLoader loader;

    /**
     * Uses a fresh CatalogLoader; the package-private constructor below lets another loader be
     * supplied.
     */
    public CatalogGenerationRepository() {
        this(new CatalogLoader());
    }

    CatalogGenerationRepository(CatalogLoader loader) {
        this.loader = Objects.requireNonNull(loader, "loader");
    }

    public CatalogGenerationSet load(CatalogResourceAccess resources, CatalogReference.Check references) {
        Objects.requireNonNull(resources, "resources");
        Objects.requireNonNull(references, "references");
        // The registry is read first: it pins the source pack for every later read.
        byte[] registryBytes = CatalogLoader.read(resources, REGISTRY_ID);
        JsonObject registry = CatalogLoader.parseObject(registryBytes, REGISTRY_ID);
        JsonElement schema = CatalogLoader.member(registry, "schema", REGISTRY_ID);
        if (!schema.isJsonPrimitive() || !SCHEMA.equals(schema.getAsString())) {
            throw new CatalogLoadException("Unsupported catalog generation registry schema: " + schema);
        }
        List<CatalogGenerationDescriptor> descriptors = new ArrayList<>();
        for (JsonElement element : CatalogLoader.array(registry, "generations", REGISTRY_ID)) {
            if (!element.isJsonObject()) {
                throw new CatalogLoadException("Catalog generation entry is not an object");
            }
            JsonObject generation = element.getAsJsonObject();
            // A null result means the index string is not a valid id; it is rejected before any
            // descriptor is built.
            ResourceLocation index = ResourceLocation.m_135820_(
                    CatalogLoader.member(generation, "index", REGISTRY_ID).getAsString());
            if (index == null) {
                throw new CatalogLoadException("Catalog generation names an invalid index id");
            }
            // The descriptor's constructor checks catalog id, revision and root format, so a bad
            // entry fails here, before any generation is loaded.
            descriptors.add(new CatalogGenerationDescriptor(
                    CatalogLoader.member(generation, "catalog_id", REGISTRY_ID).getAsString(),
                    CatalogLoader.member(generation, "revision", REGISTRY_ID).getAsInt(),
                    CatalogLoader.member(generation, "root_sha256", REGISTRY_ID).getAsString(),
                    index));
        }
        if (descriptors.isEmpty()) {
            throw new CatalogLoadException("Catalog generation registry lists no generation");
        }
        // Ascending order makes the last element the highest revision, which becomes current;
        // registry revisions 3, 1, 2 sort to 1, 2, 3 and revision 3 is current.
        descriptors.sort(Comparator.comparingInt(CatalogGenerationDescriptor::revision));
        Set<Integer> revisions = new LinkedHashSet<>();
        for (CatalogGenerationDescriptor descriptor : descriptors) {
            // Two entries with the same revision are rejected even when their roots differ.
            if (!revisions.add(descriptor.revision())) {
                throw new CatalogLoadException("Catalog generation revision is listed twice: " + descriptor.revision());
            }
        }
        Map<String, CatalogSnapshot> snapshots = new LinkedHashMap<>();
        Map<String, String> indexDigests = new LinkedHashMap<>();
        Map<String, Map<ResourceLocation, String>> buildingDigests = new LinkedHashMap<>();
        // Generations are loaded in revision order, and the first one that fails aborts the whole
        // set.
        for (CatalogGenerationDescriptor descriptor : descriptors) {
            CatalogLoader.Loaded loaded = loader.load(resources, descriptor.index(), references);
            // The registry's root must equal the signature the loader derives from the index,
            // which ties the registry to the exact index content.
            if (!loaded.snapshot().signature().equals(descriptor.rootSha256())) {
                throw new CatalogLoadException("Catalog generation " + descriptor.revision() + " has root "
                        + loaded.snapshot().signature() + ", registry says " + descriptor.rootSha256());
            }
            // Snapshots and both digest maps are keyed by root, so two generations with the same
            // root would collide and are rejected.
            if (snapshots.putIfAbsent(descriptor.rootSha256(), loaded.snapshot()) != null) {
                throw new CatalogLoadException("Catalog generation root is listed twice: " + descriptor.rootSha256());
            }
            indexDigests.put(descriptor.rootSha256(), loaded.indexSha256());
            buildingDigests.put(descriptor.rootSha256(), loaded.buildingDefinitionSha256());
        }
        // The registry digest covers the raw bytes as read, so even whitespace edits in the
        // registry change it.
        return new CatalogGenerationSet(CatalogSignatures.sha256(registryBytes),
                descriptors.get(descriptors.size() - 1), descriptors, snapshots, indexDigests, buildingDigests);
    }
}
