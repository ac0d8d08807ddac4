/*
 * Carries either an accepted early request or a failure reason with detail text; the two factories
 * build these two shapes, and the constructor refuses any mix of them.
 */
package com.ixnovik.roadnetwork.gateway.v4;

import java.util.Objects;
import java.util.Optional;

/**
 * Outcome of consuming the Cities early capital plan: either an accepted request (failure NONE),
 * or no request with the failure and a detail naming what differed.
 */
public record V4EarlyPlanConsumptionResult(
        Optional<V4EarlyRoadPlanRequest> request, Failure failure, String detail) {
    public enum Failure {
        NONE,
        WORLD_SEED_MISMATCH,
        DIMENSION_MISMATCH,
        MACRO_LAYOUT_MISMATCH,
        REVISION_MISMATCH,
        CLEARANCE_MISMATCH,
        INVALID_PLAN
    }

    public V4EarlyPlanConsumptionResult {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(detail, "detail");
        // A request is present exactly when failure is NONE; e.g. rejected(NONE, ...) or a present
        // request with another failure both throw.
        if (request.isPresent() != (failure == Failure.NONE)) {
            throw new IllegalArgumentException("an accepted result has a request and no failure");
        }
    }

    public static V4EarlyPlanConsumptionResult accepted(V4EarlyRoadPlanRequest request) {
        return new V4EarlyPlanConsumptionResult(Optional.of(request), Failure.NONE, "accepted");
    }

    public static V4EarlyPlanConsumptionResult rejected(Failure failure, String detail) {
        return new V4EarlyPlanConsumptionResult(Optional.empty(), failure, detail);
    }
}
