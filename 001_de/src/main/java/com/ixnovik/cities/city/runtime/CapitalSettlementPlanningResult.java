/*
 * Holds the outcome of binding physical capitals to a world and checks at construction that its
 * parts agree: a layout exists exactly when the status is READY, and a structure scan may only
 * come with a layout. The two factories build the only legal shapes. One is ready, with a layout
 * and an optional scan; the other is inactive, with neither. The require accessors turn a missing
 * part into an IllegalStateException that carries the status and reason.
 */
package com.ixnovik.cities.city.runtime;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;

import java.util.Objects;
import java.util.Optional;

/**
 * The physical-capital binding of a world: the capital settlement layout exactly when READY, and
 * with it the structure scan that certified the capitals' chunks free of foreign structure starts
 * (absent when the capitals were bound without a live structure probe).
 */
public record CapitalSettlementPlanningResult(
        CapitalSettlementPlanningStatus status,
        String reason,
        Optional<CapitalSettlementLayout> layout,
        Optional<PotentialStructureConflictProbe.Scan> structureClearance) {
    public CapitalSettlementPlanningResult {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(reason, "reason");
        Objects.requireNonNull(layout, "layout");
        Objects.requireNonNull(structureClearance, "structure clearance");
        // Both directions fail here: a READY status without a layout, and a layout under a
        // non-READY status.
        if (status.ready() != layout.isPresent()) {
            throw new IllegalArgumentException("A capital settlement layout is present exactly when READY");
        }
        // Together with the check above, this means a clearance can only appear on a READY result.
        if (structureClearance.isPresent() && layout.isEmpty()) {
            throw new IllegalArgumentException("A structure clearance needs a capital settlement layout");
        }
    }

    public static CapitalSettlementPlanningResult ready(
            CapitalSettlementLayout layout,
            Optional<PotentialStructureConflictProbe.Scan> structureClearance,
            String reason) {
        // A null layout fails in Optional.of before the constructor runs, so a READY result never
        // carries an empty layout.
        return new CapitalSettlementPlanningResult(CapitalSettlementPlanningStatus.READY, reason,
                Optional.of(layout), structureClearance);
    }

    public static CapitalSettlementPlanningResult inactive(CapitalSettlementPlanningStatus status, String reason) {
        // Rejected here with its own message; the constructor would also refuse it, because the
        // layout is empty.
        if (status.ready()) {
            throw new IllegalArgumentException("An inactive result cannot be READY");
        }
        return new CapitalSettlementPlanningResult(status, reason, Optional.empty(), Optional.empty());
    }

    public CapitalSettlementLayout requireLayout() {
        // Example: inactive(INACTIVE_PREREQUISITES, "x").requireLayout() throws with a message
        // ending in "INACTIVE_PREREQUISITES: x".
        return layout.orElseThrow(() -> new IllegalStateException(
                "Physical capital layout is not bound: " + status + ": " + reason));
    }

    /**
     * A READY result bound without a live probe has no clearance, so this can throw even where
     * requireLayout succeeds.
     */
    public PotentialStructureConflictProbe.Scan requireStructureClearance() {
        return structureClearance.orElseThrow(() -> new IllegalStateException(
                "Physical capitals carry no structure clearance: " + status + ": " + reason));
    }
}
