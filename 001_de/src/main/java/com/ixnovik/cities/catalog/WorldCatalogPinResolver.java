package com.ixnovik.cities.catalog;

import java.util.Objects;
import java.util.Optional;

/**
 * Chooses the catalog generation of a world. A fresh world pins the current generation; an
 * existing world without a pin predates pinning and was generated with the first published
 * generation, so it is pinned to that one. A new pin is persisted and read back before anything
 * uses it. An existing pin must name a published generation exactly.
 */
public final class WorldCatalogPinResolver {
    /** The pin, the generation descriptor it names and that generation's snapshot. */
    public record BoundCatalog(WorldCatalogPin pin, CatalogGenerationDescriptor descriptor, CatalogSnapshot snapshot) {
        public BoundCatalog {
            Objects.requireNonNull(pin, "pin");
            Objects.requireNonNull(descriptor, "descriptor");
            Objects.requireNonNull(snapshot, "snapshot");
            if (!pin.exactlyMatches(descriptor) || !descriptor.rootSha256().equals(snapshot.signature())) {
                throw new WorldCatalogBindingException("Catalog pin, descriptor and snapshot do not share one root");
            }
        }
    }

    public BoundCatalog bind(CatalogGenerationSet generations, WorldCatalogPinStorage storage, boolean freshWorld) {
        Objects.requireNonNull(generations, "generations");
        Objects.requireNonNull(storage, "storage");
        WorldCatalogPinStorage.PathState state = storage.inspectPath();
        switch (state) {
            case INVALID -> throw new WorldCatalogBindingException("World catalog pin path is not a bounded regular file");
            case MISSING -> {
                CatalogGenerationDescriptor chosen = freshWorld
                        ? generations.currentDescriptor()
                        : generations.descriptors().get(0);
                WorldCatalogPin pin = WorldCatalogPin.from(chosen);
                storage.storeAndFlush(pin);
                Optional<WorldCatalogPin> readBack = storage.readBack();
                if (readBack.isEmpty() || !readBack.get().equals(pin)) {
                    throw new WorldCatalogBindingException("World catalog pin did not read back after persistence");
                }
                return new BoundCatalog(pin, chosen, generations.require(chosen.rootSha256()));
            }
            case REGULAR_FILE -> {
                WorldCatalogPin pin = storage.load().orElseThrow(() ->
                        new WorldCatalogBindingException("World catalog pin is unreadable or differs from the held record"));
                CatalogGenerationDescriptor descriptor = generations.descriptors().stream()
                        .filter(pin::exactlyMatches)
                        .findFirst()
                        .orElseThrow(() -> new WorldCatalogBindingException(
                                "World catalog pin names no published generation: " + pin));
                return new BoundCatalog(pin, descriptor, generations.require(descriptor.rootSha256()));
            }
            default -> throw new WorldCatalogBindingException("Unknown pin path state: " + state);
        }
    }
}
