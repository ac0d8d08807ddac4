/*
 * Abstracts per-city plan files keyed by city id: inspect the path, load an existing plan, write a
 * new one atomically, and read it back after writing.
 */
package com.ixnovik.cities.city.persistence;

import java.util.Optional;

/** One persisted plan file per additional city, keyed by city id. */
public interface NaturalSettlementPlanStorage {
    enum PathState {
        MISSING,
        REGULAR_FILE,
        INVALID
    }

    PathState inspectPath(String cityId);

    Optional<NaturalSettlementPlan> load(String cityId);

    /** Writes the plan so that a reader sees either nothing or the whole file. */
    void storeAtomically(String cityId, NaturalSettlementPlan plan);

    Optional<NaturalSettlementPlan> readBack(String cityId);
}
