/*
 * Carries the outcome of CapitalSettlementPlanResolver.resolve: a status, a readable reason and
 * the layout. The constructor enforces that the layout is present exactly when the status is
 * READY. The ready and missing factories build the two allowed combinations, and requireLayout
 * unwraps the layout or throws IllegalStateException naming the status and reason.
 */
package com.ixnovik.cities.city.persistence;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;

import java.util.Objects;
import java.util.Optional;

/** What resolving a world's capital settlement plan gave: its layout exactly when READY. */
public record CapitalSettlementPlanResolution(Status status, String reason, Optional<CapitalSettlementLayout> layout) {
    public enum Status {
        /** A persisted plan bound, or a fresh world's plan was persisted and read back. */
        READY,
        /** An existing world has no capital settlement plan; none is made for it afterwards. */
        MISSING_EXISTING_WORLD
    }

    public CapitalSettlementPlanResolution {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(reason, "reason");
        Objects.requireNonNull(layout, "layout");
        if ((status == Status.READY) != layout.isPresent()) {
            throw new IllegalArgumentException("A capital settlement layout is present exactly when READY");
        }
    }

    public static CapitalSettlementPlanResolution ready(CapitalSettlementLayout layout, String reason) {
        return new CapitalSettlementPlanResolution(Status.READY, reason, Optional.of(layout));
    }

    public static CapitalSettlementPlanResolution missing(String reason) {
        return new CapitalSettlementPlanResolution(Status.MISSING_EXISTING_WORLD, reason, Optional.empty());
    }

    /**
     * On MISSING_EXISTING_WORLD this throws, so a caller that accepts a world without capitals
     * should check the status first.
     */
    public CapitalSettlementLayout requireLayout() {
        return layout.orElseThrow(() -> new IllegalStateException(
                "Capital settlement plan is not resolved: " + status + ": " + reason));
    }
}
