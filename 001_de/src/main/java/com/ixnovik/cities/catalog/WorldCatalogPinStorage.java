package com.ixnovik.cities.catalog;

import java.util.Optional;

/** Where a world keeps its catalog pin. */
public interface WorldCatalogPinStorage {
    /** What is at the pin path: nothing, a bounded regular file, or anything else. */
    enum PathState {
        MISSING,
        REGULAR_FILE,
        INVALID
    }

    PathState inspectPath();

    /** The pin, only when the file on disk and the held record agree. */
    Optional<WorldCatalogPin> load();

    /** First persistence only; the file exists when this returns. */
    void storeAndFlush(WorldCatalogPin pin);

    /** The pin as read back from disk. */
    Optional<WorldCatalogPin> readBack();
}
