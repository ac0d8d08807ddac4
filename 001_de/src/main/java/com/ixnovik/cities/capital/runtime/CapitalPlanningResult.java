/*
 * Pairs a status with a reason and enforces that a layout exists exactly for READY, so code
 * holding a READY result can call requireLayout without another check.
 */
package com.ixnovik.cities.capital.runtime;

import com.ixnovik.cities.capital.model.CapitalLayout;

import java.util.Objects;
import java.util.Optional;

/** The capital binding of a world: a layout exactly when the status is READY. */
public record CapitalPlanningResult(CapitalPlanningStatus status, String reason, Optional<CapitalLayout> layout) {
    public CapitalPlanningResult {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(reason, "reason");
        Objects.requireNonNull(layout, "layout");
        // For example, READY with an empty layout and INACTIVE_LEGACY_WORLD with a layout both
        // throw.
        if ((status == CapitalPlanningStatus.READY) != layout.isPresent()) {
            throw new IllegalArgumentException("A capital layout is present exactly when planning is READY");
        }
    }

    public static CapitalPlanningResult ready(CapitalLayout layout, String reason) {
        return new CapitalPlanningResult(CapitalPlanningStatus.READY, reason, Optional.of(layout));
    }

    public static CapitalPlanningResult inactive(CapitalPlanningStatus status, String reason) {
        return new CapitalPlanningResult(status, reason, Optional.empty());
    }

    public CapitalLayout requireLayout() {
        // An inactive result throws with its status and reason, for example
        // INACTIVE_BIOME_CONTRACT with the contract message.
        return layout.orElseThrow(() -> new IllegalStateException(
                "Capital layout is not bound: " + status + ": " + reason));
    }
}
