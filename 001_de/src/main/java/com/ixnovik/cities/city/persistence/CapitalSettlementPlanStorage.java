/*
 * Abstracts where a world keeps its capital plan; CapitalSettlementPlanResolver calls inspectPath
 * first, then load for an existing file, or storeAndFlush and readBack for a missing one.
 */
package com.ixnovik.cities.city.persistence;

import java.util.Optional;

/** Where a world keeps its capital settlement plan. */
public interface CapitalSettlementPlanStorage {
    /** What is at the plan path: nothing, a bounded regular file, or anything else. */
    enum PathState {
        MISSING,
        REGULAR_FILE,
        INVALID
    }

    PathState inspectPath();

    Optional<CapitalSettlementPlan> load();

    /** First persistence only; the file exists when this returns. */
    void storeAndFlush(CapitalSettlementPlan plan);

    Optional<CapitalSettlementPlan> readBack();
}
