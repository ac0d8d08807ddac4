/*
 * Groups value types shared by the planner. ZoneGrid holds one zone's usable cells, validated at
 * construction, and LazyPreparation checks its seed against it. FineCspWorkCharger counts work
 * against a fixed budget and throws BudgetExhaustedException when a reservation would exceed it.
 * The two failure enums record where and why an exact placement stopped, and fromSealFailure turns
 * a seal failure from GeneratorNativeRegionalGridFactory into a reason.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.List;
import java.util.Objects;

/**
 * Shared types of the dynamic regional planner: the coarse usable-cell grid of one zone, its
 * cells, the work budget of the fine constraint search and the typed failures of exact place
 * placement.
 */
public final class DynamicRegionalPlanner {
    private DynamicRegionalPlanner() {
    }

    /**
     * One coarse grid cell a settlement may use: its point, surface height, the clearance it was
     * admitted with and its suitability score (higher is better).
     */
    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int clearanceBlocks, int score) {
        public UsableCell {
            Objects.requireNonNull(point, "usable cell point");
            // surfaceY may be any int, including negative heights; only clearance and score are
            // bounded.
            if (clearanceBlocks < 0 || score < 0) {
                throw new IllegalArgumentException("usable cell clearance and score must not be negative");
            }
        }
    }

    /** The usable cells of one macro zone on a lattice of {@code gridStepBlocks}, around the zone's city. */
    public record ZoneGrid(
            long worldSeed,
            MacroZone zone,
            int gridStepBlocks,
            List<UsableCell> cells,
            RegionalSettlementPlan.Point center) {
        public ZoneGrid {
            Objects.requireNonNull(zone, "zone grid macro zone");
            Objects.requireNonNull(center, "zone grid center");
            if (gridStepBlocks < 1) {
                throw new IllegalArgumentException("zone grid step must be positive");
            }
            // The copy is unmodifiable and rejects a null list or null cells; an empty grid is
            // allowed.
            cells = List.copyOf(cells);
        }
    }

    /**
     * Work budget of one fine constraint search. Every unit of work is reserved before it is done;
     * a reservation past the budget throws, naming the phase that ran out.
     */
    public static final class FineCspWorkCharger {
        private final long budget;
        /**
         * Running total of reserved units, which never exceeds the budget.
         */
        private long used;

        public FineCspWorkCharger(long budget) {
            if (budget < 0L) {
                throw new IllegalArgumentException("fine CSP work budget must not be negative");
            }
            this.budget = budget;
        }

        public void reserve(long units, String phase) {
            if (units < 0L) {
                throw new IllegalArgumentException("negative fine CSP work reservation");
            }
            // addExact throws ArithmeticException on long overflow instead of wrapping to a value
            // that would pass the budget check.
            long next = Math.addExact(used, units);
            // The check runs before used changes, so a refused reservation charges nothing. With a
            // budget of 100 and 90 used, reserving 10 succeeds, then reserving 1 throws and used
            // stays 100. A budget of 0 admits only zero-unit reservations.
            if (next > budget) {
                throw new BudgetExhaustedException(phase, budget);
            }
            used = next;
        }
    }

    /** Thrown when a fine search exhausts its work budget. */
    public static final class BudgetExhaustedException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * Package-private, so only code in this package can raise this exception.
         */
        BudgetExhaustedException(String phase, long budget) {
            super("fine CSP work budget of " + budget + " exhausted in " + phase);
        }
    }

    /** Where an exact local placement stopped. */
    public enum ExactPlacementFailureStage {
        NONE,
        EXACT_LOCATION,
        SURFACE_PREFLIGHT,
        GATEWAY,
        FINAL_ENVELOPE,
        WORLD_COORDINATE
    }

    /** Why an exact local placement was rejected. */
    public enum ExactPlacementFailureReason {
        NONE,
        EXACT_LOCATION_UNSUITABLE,
        OUTSIDE_REQUIRED_MACRO_ZONE,
        FOREIGN_STRUCTURE_PROTECTION,
        LAYOUT_ENVELOPE_HASH_MISMATCH,
        DRY_CORE_SURFACE_FLUID,
        OCEAN_BIOME_IN_ENVELOPE_OR_HALO,
        REJECTED_LARGE_WATER_IN_ENVELOPE_OR_HALO,
        UNSUPPORTED_LOCAL_BRIDGE_CHANNEL,
        GATEWAY_OUTWARD_PORT_NOT_ROUTABLE,
        WORLD_COORDINATE_OVERFLOW;

        /** The reason for a local-envelope seal failure; NONE stays NONE. */
        public static ExactPlacementFailureReason fromSealFailure(
                GeneratorNativeRegionalGridFactory.LocalEnvelopeSealFailure failure) {
            Objects.requireNonNull(failure, "local-envelope seal failure");
            // A switch expression over an enum must cover every constant, so a new seal failure
            // stops compilation until it is mapped. Reasons with no seal counterpart, such as
            // EXACT_LOCATION_UNSUITABLE, GATEWAY_OUTWARD_PORT_NOT_ROUTABLE and
            // WORLD_COORDINATE_OVERFLOW, are never returned here.
            return switch (failure) {
                case NONE -> NONE;
                case OUTSIDE_REQUIRED_MACRO_ZONE -> OUTSIDE_REQUIRED_MACRO_ZONE;
                case FOREIGN_STRUCTURE_PROTECTION -> FOREIGN_STRUCTURE_PROTECTION;
                case LAYOUT_ENVELOPE_HASH_MISMATCH -> LAYOUT_ENVELOPE_HASH_MISMATCH;
                case DRY_CORE_SURFACE_FLUID -> DRY_CORE_SURFACE_FLUID;
                case OCEAN_BIOME_IN_ENVELOPE_OR_HALO -> OCEAN_BIOME_IN_ENVELOPE_OR_HALO;
                case REJECTED_LARGE_WATER_IN_ENVELOPE_OR_HALO -> REJECTED_LARGE_WATER_IN_ENVELOPE_OR_HALO;
                case UNSUPPORTED_LOCAL_BRIDGE_CHANNEL -> UNSUPPORTED_LOCAL_BRIDGE_CHANNEL;
            };
        }
    }
}
