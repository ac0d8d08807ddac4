/*
 * Loads catalog generations during a resource reload and publishes the result. The preparation
 * method wraps the resource manager in an access that only serves resources from the one expected
 * catalog pack, pins the pack of the first registry read, and hands that access plus a
 * registry-existence check to CatalogGenerationRepository. The set it returns is passed by the
 * reload framework to m_5787_, which gives it to the publisher. A failed check throws
 * CatalogLoadException, so no set reaches the publisher.
 */
package com.ixnovik.cities.catalog;

import de.calsator.world.port211.KnownPack;
import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public final class CatalogReloadListener
        extends SimplePreparableReloadListener<CatalogGenerationSet> {
    /**
     * Both constants must match the resource's known-pack info before any catalog resource is
     * served.
     */
    private static final String CATALOG_PACK_NAMESPACE = "neoforge";
    static final String CATALOG_PACK_ID =
            "mod/b7_cities,b7_settlements,b7_roads,b7_biomes";
    private final CatalogGenerationRepository generations;
    private final CatalogPublisher publisher;

    /**
     * Uses a default repository; the package-private constructors let a loader or repository be
     * supplied instead.
     */
    public CatalogReloadListener(CatalogPublisher publisher) {
        this(new CatalogGenerationRepository(), publisher);
    }

    CatalogReloadListener(CatalogLoader loader, CatalogPublisher publisher) {
        this(new CatalogGenerationRepository(loader), publisher);
    }

    CatalogReloadListener(
            CatalogGenerationRepository generations, CatalogPublisher publisher) {
        this.generations = Objects.requireNonNull(generations, "generations");
        this.publisher = Objects.requireNonNull(publisher, "publisher");
    }

    /**
     * A fresh source-bound access is made on each reload, so the pack pinned in one reload never
     * carries into the next.
     */
    @Override
    protected CatalogGenerationSet m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        final HolderLookup.Provider registries = Port211.reloadRegistryLookup();
        final CatalogResourceAccess resources = sourceBoundGenerationResources(manager::m_213713_);
        // Answers whether an id referenced by the catalog exists in the registry for its reference
        // type; loot tables use Port211's key instead of one from Registries.
        return generations.load(resources, (type, id) -> switch (type) {
            case BLOCK -> SrvPort.get(registries, ResourceKey.m_135785_(
                    Registries.f_256747_, id)).isPresent();
            case ITEM -> SrvPort.get(registries, ResourceKey.m_135785_(
                    Registries.f_256913_, id)).isPresent();
            case BLOCK_ENTITY -> SrvPort.get(registries, ResourceKey.m_135785_(
                    Registries.f_256922_, id)).isPresent();
            case ENTITY -> SrvPort.get(registries, ResourceKey.m_135785_(
                    Registries.f_256939_, id)).isPresent();
            case LOOT_TABLE -> SrvPort.get(registries, ResourceKey.m_135785_(
                    Port211.LOOT_TABLE, id)).isPresent();
        });
    }

    /**
     * Receives the set this listener's preparation method returned and passes it on unchanged.
     */
    @Override
    protected void m_5787_(CatalogGenerationSet generationSet, ResourceManager manager,
                           ProfilerFiller profiler) {
        publisher.publish(generationSet);
    }

    // The registry resource pins the source pack; every later resource must come from that same pack.
    static CatalogResourceAccess sourceBoundGenerationResources(
            Function<ResourceLocation, Optional<Resource>> lookup) {
        Objects.requireNonNull(lookup, "lookup");
        // Empty until the registry resource is first served; each accessor built here has its own
        // reference.
        final AtomicReference<PackResources> indexSource = new AtomicReference<>();
        return file -> {
            final Optional<Resource> optionalResource = lookup.apply(file);
            // A missing resource is returned as empty before any pack check and does not pin a
            // pack.
            if (optionalResource.isEmpty()) {
                return Optional.empty();
            }
            final Resource resource = optionalResource.orElseThrow();
            // Every found resource, including the registry itself, must come from the expected
            // pack before its source is compared.
            requireCatalogPack(file, resource);
            final PackResources source = resource.m_247173_();
            if (CatalogGenerationRepository.REGISTRY_ID.equals(file)) {
                final PackResources expected = indexSource.get();
                // The first registry read pins its pack; a repeated read must resolve to the same
                // PackResources instance.
                if (expected == null) {
                    indexSource.set(source);
                } else if (expected != source) {
                    throw mixedPackFailure(file, expected, source);
                }
            } else {
                final PackResources expected = indexSource.get();
                // Any other file asked for before the registry has been read fails, so the
                // registry read must come first.
                if (expected == null) {
                    throw new CatalogLoadException(
                            "Catalog generation resource was requested before the source-bound registry: "
                                    + file);
                }
                // Packs are compared by identity: a registry from pack P and a template from pack
                // Q fails even if both pass the pack-id check.
                if (expected != source) {
                    throw mixedPackFailure(file, expected, source);
                }
            }
            return Optional.of(resource.m_215507_());
        };
    }

    // The index resource pins the source pack; every later payload must come from that same pack.
    static CatalogResourceAccess sourceBoundResources(
            Function<ResourceLocation, Optional<Resource>> lookup) {
        Objects.requireNonNull(lookup, "lookup");
        // Same pinning scheme as the generation accessor, but keyed on CatalogLoader.INDEX_ID
        // instead of the registry id.
        final AtomicReference<PackResources> indexSource = new AtomicReference<>();
        return file -> {
            final Optional<Resource> optionalResource = lookup.apply(file);
            if (optionalResource.isEmpty()) {
                return Optional.empty();
            }
            final Resource resource = optionalResource.orElseThrow();
            requireCatalogPack(file, resource);
            final PackResources source = resource.m_247173_();
            // The first index read pins the pack, and every payload after it must resolve to that
            // same PackResources instance.
            if (CatalogLoader.INDEX_ID.equals(file)) {
                final PackResources expected = indexSource.get();
                if (expected == null) {
                    indexSource.set(source);
                } else if (expected != source) {
                    throw mixedPackFailure(file, expected, source);
                }
            } else {
                final PackResources expected = indexSource.get();
                if (expected == null) {
                    // A payload read before the index fails, so the index must be requested first.
                    throw new CatalogLoadException(
                            "Catalog payload was requested before the source-bound index: " + file);
                }
                if (expected != source) {
                    throw mixedPackFailure(file, expected, source);
                }
            }
            return Optional.of(resource.m_215507_());
        };
    }

    private static void requireCatalogPack(ResourceLocation file, Resource resource) {
        final Optional<KnownPack> knownPack = Port211.knownPackInfo(resource, file);
        // Passes only when known-pack info is present and both its namespace and id match; no info
        // at all counts as a mismatch.
        final boolean exactKnownPack = knownPack
                .filter(pack -> CATALOG_PACK_NAMESPACE.equals(pack.namespace()))
                .filter(pack -> CATALOG_PACK_ID.equals(pack.id()))
                .isPresent();
        // Both the source pack id and the known-pack info must match, so a resource whose pack id
        // matches but that has no known-pack info is still rejected, and the message then reports
        // actualKnownPack=none.
        if (!CATALOG_PACK_ID.equals(Port211.sourcePackId(resource, file)) || !exactKnownPack) {
            throw new CatalogLoadException("Untrusted catalog pack for " + file
                    + "; expectedPack=" + CATALOG_PACK_ID
                    + ", expectedKnownPack=" + CATALOG_PACK_NAMESPACE + ":" + CATALOG_PACK_ID
                    + ", actualPack=" + Port211.sourcePackId(resource, file)
                    + ", actualKnownPack=" + knownPack.map(KnownPack::toString)
                    .orElse("none"));
        }
    }

    /**
     * Builds the exception for callers to throw, naming each pack by its m_5542_ value.
     */
    private static CatalogLoadException mixedPackFailure(
            ResourceLocation file, PackResources indexSource, PackResources payloadSource) {
        return new CatalogLoadException("Catalog index/payload pack mixing rejected for " + file
                + "; indexPack=" + indexSource.m_5542_()
                + ", payloadPack=" + payloadSource.m_5542_());
    }
}
