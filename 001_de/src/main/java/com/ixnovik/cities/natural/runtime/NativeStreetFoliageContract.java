/*
 * Decides from a bound catalog's pin revision whether native street foliage is kept or suppressed,
 * and applies that choice to one chunk decision.
 */
package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.catalog.WorldCatalogPinResolver;

import java.util.Objects;

/**
 * Whether the native generator's street foliage stays on DTC street chunks. Catalog revision 1
 * kept the native foliage; later revisions author their own street greenery, so the native
 * foliage is suppressed on materialized road chunks.
 */
public enum NativeStreetFoliageContract {
    LEGACY_NATIVE,
    SUPPRESS_ON_DTC_ROADS;

    /** The first catalog revision whose streets carry their own greenery. */
    static final int FIRST_AUTHORED_FOLIAGE_REVISION = 2;

    public static NativeStreetFoliageContract fromBoundCatalog(WorldCatalogPinResolver.BoundCatalog catalog) {
        Objects.requireNonNull(catalog, "bound catalog");
        // Revision 1 gives LEGACY_NATIVE; revision 2 or later gives SUPPRESS_ON_DTC_ROADS.
        return catalog.pin().revision() >= FIRST_AUTHORED_FOLIAGE_REVISION ? SUPPRESS_ON_DTC_ROADS : LEGACY_NATIVE;
    }

    /** True when native foliage must not grow on this chunk. */
    public boolean suppresses(NaturalCityChunkDecision decision) {
        Objects.requireNonNull(decision, "decision");
        // All three must hold: the suppressing constant, a materialized chunk and a STREET or
        // FOOTPATH kind; a PLAZA or CITY_CHUNK chunk keeps its foliage.
        return this == SUPPRESS_ON_DTC_ROADS
                && decision.action() == NaturalCityChunkDecision.Action.MATERIALIZE
                && decision.materialization().map(NaturalCityChunkDecision.Materialization::usesRoadPart).orElse(false);
    }
}
