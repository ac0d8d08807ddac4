/*
 * Shares the most recently published generation set across threads through an AtomicReference;
 * readers get empty until the first publish, and each later publish swaps in the whole set at
 * once.
 */
package com.ixnovik.cities.catalog;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/** Holds the latest validated generation set; each data reload replaces it whole. */
public final class CatalogPublisher {
    private final AtomicReference<CatalogGenerationSet> generations = new AtomicReference<>();

    public void publish(CatalogGenerationSet set) {
        generations.set(Objects.requireNonNull(set, "generation set"));
    }

    /**
     * Every call reads the reference anew, so two calls in a row may return different sets if a
     * publish happens between them.
     */
    public Optional<CatalogGenerationSet> generations() {
        return Optional.ofNullable(generations.get());
    }

    /** The current snapshot of the latest set, if one was published. */
    public Optional<CatalogSnapshot> current() {
        return generations().map(CatalogGenerationSet::current);
    }
}
