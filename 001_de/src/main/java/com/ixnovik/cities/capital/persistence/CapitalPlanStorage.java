/*
 * Keeps inspecting the path separate from reading it. CapitalPlanResolver calls load only for a
 * regular file and readBack only right after storeAndFlush, and it fails unless the read-back plan
 * equals the stored one.
 */
package com.ixnovik.cities.capital.persistence;

import java.util.Optional;

/** Where a world keeps its capital plan. */
public interface CapitalPlanStorage {
    /** What is at the plan path: nothing, a bounded regular file, or anything else. */
    enum PathState {
        MISSING,
        REGULAR_FILE,
        INVALID
    }

    PathState inspectPath();

    /** The plan, only when the file on disk and the held record agree. */
    Optional<CapitalPlan> load();

    /** First persistence only; the file exists when this returns. */
    void storeAndFlush(CapitalPlan plan);

    Optional<CapitalPlan> readBack();
}
