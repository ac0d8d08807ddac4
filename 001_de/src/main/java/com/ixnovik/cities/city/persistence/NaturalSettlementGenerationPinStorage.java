/*
 * Abstracts the file holding a world's additional-city generation pin, offering the same path
 * check, load, flushed first write and read-back as the capital plan storage.
 */
package com.ixnovik.cities.city.persistence;

import java.util.Optional;

/** Where a world keeps the identity its additional-city plans were generated under. */
public interface NaturalSettlementGenerationPinStorage {
    enum PathState {
        MISSING,
        REGULAR_FILE,
        INVALID
    }

    PathState inspectPath();

    Optional<NaturalSettlementGenerationPin> load();

    void storeAndFlush(NaturalSettlementGenerationPin pin);

    Optional<NaturalSettlementGenerationPin> readBack();
}
