/*
 * Lists the results a world binding can end in; only READY comes with a bound field, and ready()
 * is the shorthand test for it.
 */
package com.ixnovik.cities.natural.runtime;

/** Outcome of binding the additional-city field to a world. */
public enum NaturalCityPlanningStatus {
    READY,
    /** The biome contract or the capitals are not ready, so no field is bound. */
    INACTIVE_PREREQUISITES,
    /** An existing world has no field and none may be made for it. */
    INACTIVE_LEGACY_WORLD,
    /** The world's worldgen no longer matches the pinned field. */
    INACTIVE_WORLDGEN_DRIFT;

    public boolean ready() {
        return this == READY;
    }
}
