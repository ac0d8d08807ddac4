/*
 * Result record of one planning query. The constructor rejects unsupported revisions and null
 * bounds, and it re-sorts the cities so equal sets of cities always give equal plans.
 */
package com.ixnovik.cities.natural.model;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * The additional cities a planner found for one query area, ordered by anchor (x, then z). The
 * planner revision decides the candidate rules: revision 1 samples biomes only, revisions 2 and 3
 * also need terrain evidence.
 */
public record NaturalCityPlan(int plannerRevision, NaturalBounds bounds, List<NaturalCity> cities) {
    public static final int MINIMUM_PLANNER_REVISION = 1;
    public static final int CURRENT_PLANNER_REVISION = 3;

    public NaturalCityPlan {
        if (!supportsPlannerRevision(plannerRevision)) {
            throw new IllegalArgumentException("Unsupported natural-city planner revision: " + plannerRevision);
        }
        Objects.requireNonNull(bounds, "bounds");
        // Stream.toList yields an unmodifiable sorted copy, and a null list throws here. Cities
        // that share an anchor x are ordered by z.
        cities = cities.stream()
                .sorted(Comparator.comparingInt((NaturalCity city) -> city.anchor().x())
                        .thenComparingInt(city -> city.anchor().z()))
                .toList();
    }

    public static boolean supportsPlannerRevision(int plannerRevision) {
        return plannerRevision >= MINIMUM_PLANNER_REVISION && plannerRevision <= CURRENT_PLANNER_REVISION;
    }

    /**
     * Revision 1 is the only supported revision that needs no terrain. The planner refuses a null
     * terrain probe whenever this returns true.
     */
    public static boolean requiresTerrainProbe(int plannerRevision) {
        return plannerRevision >= 2;
    }
}
