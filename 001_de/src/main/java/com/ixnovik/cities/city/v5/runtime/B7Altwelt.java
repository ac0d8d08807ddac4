/*
 * Keeps the catalog a world is bound to in one volatile static field. bound() sets it, current()
 * and isOlderThan() read it, and clear() drops it so a later bind starts fresh.
 */
package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.catalog.WorldCatalogPinResolver;

import java.util.Objects;
import java.util.Optional;

/**
 * Remembers the catalog a world was bound to at server start, so the town runtime can tell a world
 * pinned to an older catalog generation from one pinned to the generation it plans with.
 */
public final class B7Altwelt {
    /**
     * Volatile, so a value set on one thread is seen by others.
     */
    private static volatile WorldCatalogPinResolver.BoundCatalog bound;

    private B7Altwelt() {
    }

    /** Records the world's bound catalog and hands it on unchanged. */
    public static WorldCatalogPinResolver.BoundCatalog bound(WorldCatalogPinResolver.BoundCatalog catalog) {
        bound = Objects.requireNonNull(catalog, "bound catalog");
        return catalog;
    }

    public static Optional<WorldCatalogPinResolver.BoundCatalog> current() {
        return Optional.ofNullable(bound);
    }

    /** True when the world is pinned to a different root than the given (current) one. */
    public static boolean isOlderThan(String currentRootSha256) {
        // Reads the field once, so the null check and the comparison see the same catalog; with
        // nothing bound the answer is false, and any root that differs counts as older.
        WorldCatalogPinResolver.BoundCatalog catalog = bound;
        return catalog != null && !catalog.pin().rootSha256().equals(currentRootSha256);
    }

    public static void clear() {
        bound = null;
    }
}
