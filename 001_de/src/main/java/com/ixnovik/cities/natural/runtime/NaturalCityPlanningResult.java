/*
 * Carries the outcome of binding the additional-city field to a world: a status and a reason, plus
 * a field and its chunk decision source. The compact constructor requires the field and decision
 * source to be present exactly when the status is READY. ready and inactive build the only two
 * valid shapes. requireField and requireDecisions unwrap them for callers that need a bound world,
 * and fail with the status and reason otherwise.
 */
package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.natural.persistence.NaturalCityField;

import java.util.Objects;
import java.util.Optional;

/** The additional-city binding of a world: a field and its decision source exactly when READY. */
public record NaturalCityPlanningResult(NaturalCityPlanningStatus status, String reason,
                                        Optional<NaturalCityField> field,
                                        Optional<NaturalCityChunkDecisionSource> decisions) {
    public NaturalCityPlanningResult {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(reason, "reason");
        Objects.requireNonNull(field, "field");
        Objects.requireNonNull(decisions, "decisions");
        boolean ready = status == NaturalCityPlanningStatus.READY;
        // Both optionals must agree with the status, so READY with an empty field, or
        // INACTIVE_LEGACY_WORLD with decisions, is rejected.
        if (ready != field.isPresent() || ready != decisions.isPresent()) {
            throw new IllegalArgumentException("A field and decisions are present exactly when READY");
        }
    }

    public static NaturalCityPlanningResult ready(NaturalCityField field, NaturalCityChunkDecisionSource decisions, String reason) {
        return new NaturalCityPlanningResult(NaturalCityPlanningStatus.READY, reason, Optional.of(field), Optional.of(decisions));
    }

    /**
     * Passing READY here makes the constructor throw, because both optionals are empty.
     */
    public static NaturalCityPlanningResult inactive(NaturalCityPlanningStatus status, String reason) {
        return new NaturalCityPlanningResult(status, reason, Optional.empty(), Optional.empty());
    }

    public NaturalCityField requireField() {
        return field.orElseThrow(() -> new IllegalStateException("Natural-city field is not bound: " + status + ": " + reason));
    }

    public NaturalCityChunkDecisionSource requireDecisions() {
        return decisions.orElseThrow(() -> new IllegalStateException("Natural-city decisions are not bound: " + status + ": " + reason));
    }
}
