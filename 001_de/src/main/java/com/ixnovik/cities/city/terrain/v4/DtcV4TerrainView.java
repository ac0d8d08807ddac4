/*
 * Defines the read side that road and city code query for the bound V4 plan: the regional and
 * per-capital detail plans, per-column planned ground and surface, engineering facts at a road
 * base height, and planned block columns. Routing cells are prepared off-thread.
 * requestPreparedRoutingCell starts or joins that work and returns a handle, while
 * peekPreparedRoutingCell and the handle's poll never block. supportsBoundedPreparedAwait reports
 * whether awaitUpTo may really wait. The nested records check their own invariants on
 * construction, so any instance that exists is internally consistent.
 */
package com.ixnovik.cities.city.terrain.v4;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Read-only view of the bound V4 city terrain plan: the capital plans and the planned terrain
 * that the V4 generator produces for any column, plus routing cells prepared off-thread.
 */
public interface DtcV4TerrainView {
    /** The bound regional plan of the five mandatory capitals. */
    MandatoryCapitalRegionsV4 regionalPlan();

    /** The Pine Forest capital detail plan, the same instance as the role map's entry. */
    CapitalTerrainPlanV4 pinePlan();

    /** Every bound capital detail plan, in role order. */
    Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlansByRole();

    /** Which capitals the detail-plan set covers. */
    DtcV4PlanSnapshotCodec.DetailPlanSetKind detailPlanSetKind();

    /** Planned ground block Y (the first free ocean-floor Y minus one). */
    int plannedGroundY(int blockX, int blockZ);

    /** Planned ground and its surface kind. */
    PlannedSurface plannedSurface(int blockX, int blockZ);

    /** The prepared routing cell if already finished, otherwise a pending cell. Never blocks. */
    PreparedRoutingCell peekPreparedRoutingCell(int blockX, int blockZ);

    /** Starts or joins the off-thread preparation of one routing cell. */
    PreparedRoutingRequest requestPreparedRoutingCell(int blockX, int blockZ);

    /** Whether {@link PreparedRoutingRequest#awaitUpTo(long)} may actually wait. */
    default boolean supportsBoundedPreparedAwait() {
        // Defaults to false, matching the default awaitUpTo, which only polls; an implementation
        // that overrides awaitUpTo to wait should return true here.
        return false;
    }

    /** Engineering facts for a road or tunnel at baseY, empty outside the usable height range. */
    Optional<PlannedEngineeringColumn> plannedEngineeringColumn(int blockX, int blockZ, int baseY);

    /** Planned blocks from minY to maxYExclusive (1 to 256 blocks), empty outside the range. */
    Optional<PlannedVerticalColumn> plannedVerticalColumn(
            int blockX, int blockZ, int minY, int maxYExclusive);

    /** Kind of the planned top surface of a column. */
    enum SurfaceKind {
        DRY_PASSABLE,
        UNSUPPORTED_SURFACE,
        SURFACE_WATER,
        SURFACE_LAVA,
        OTHER_FLUID
    }

    /** Fluid of one planned block. */
    enum PlannedFluid {
        NONE,
        WATER,
        LAVA,
        OTHER
    }

    /** How one planned block bears a load. */
    enum PlannedSubstrate {
        AIR,
        SOLID,
        BEARING,
        FALLING,
        UNSUITABLE
    }

    /** Collision of one planned block. */
    enum PlannedCollision {
        NONE,
        FULL_CUBE,
        PARTIAL,
        DYNAMIC
    }

    /** State of a routing cell. */
    enum PreparedRoutingStatus {
        PENDING,
        READY
    }

    /** Whether a prepared cell lies inside a city reservation. */
    enum CityReservation {
        UNKNOWN,
        CLEAR,
        RESERVED
    }

    /** Planned ground block Y and the kind of surface above it. */
    record PlannedSurface(int groundY, SurfaceKind kind) {
        public PlannedSurface {
            Objects.requireNonNull(kind, "surface kind");
        }
    }

    /** One routing cell: pending, or ready with its surface and city reservation. */
    record PreparedRoutingCell(
            PreparedRoutingStatus status,
            Optional<PlannedSurface> surface,
            CityReservation cityReservation) {
        /**
         * One shared pending cell serves every pending() call, since a pending cell carries no
         * column data.
         */
        private static final PreparedRoutingCell PENDING = new PreparedRoutingCell(
                PreparedRoutingStatus.PENDING, Optional.empty(), CityReservation.UNKNOWN);

        public PreparedRoutingCell {
            Objects.requireNonNull(status, "routing status");
            Objects.requireNonNull(surface, "surface");
            Objects.requireNonNull(cityReservation, "city reservation");
            // A ready cell always carries its surface and a known reservation; a pending one
            // carries neither.
            boolean ready = status == PreparedRoutingStatus.READY;
            // Ready must equal surface presence and must differ from an UNKNOWN reservation. So
            // READY with an empty surface fails, and so does PENDING with CLEAR.
            if (ready != surface.isPresent()
                    || ready == (cityReservation == CityReservation.UNKNOWN)) {
                throw new IllegalArgumentException("Inconsistent prepared routing cell");
            }
        }

        public static PreparedRoutingCell pending() {
            return PENDING;
        }

        /**
         * The boolean maps to RESERVED or CLEAR, never UNKNOWN, so a ready cell built here always
         * passes the constructor's consistency check.
         */
        public static PreparedRoutingCell ready(PlannedSurface surface, boolean cityReserved) {
            return new PreparedRoutingCell(
                    PreparedRoutingStatus.READY,
                    Optional.of(Objects.requireNonNull(surface, "surface")),
                    cityReserved ? CityReservation.RESERVED : CityReservation.CLEAR);
        }
    }

    /** A handle on one routing cell being prepared. */
    interface PreparedRoutingRequest {
        /** Current state, never blocking. */
        PreparedRoutingCell poll();

        /** Waits at most timeoutNanos for the cell, then returns its state. */
        default PreparedRoutingCell awaitUpTo(long timeoutNanos) {
            // Without an override the timeout is ignored and the call returns at once with the
            // current state.
            return poll();
        }
    }

    /** Engineering facts of one column for a road base at baseY. */
    record PlannedEngineeringColumn(
            int baseY,
            int floorY,
            int surfaceTopY,
            SurfaceKind surfaceKind,
            boolean supportedFloor,
            boolean clearAboveFloor,
            int coverAboveTunnelBlocks,
            boolean tunnelEnvelopeCovered,
            boolean tunnelWater,
            boolean tunnelLava) {
        public PlannedEngineeringColumn {
            Objects.requireNonNull(surfaceKind, "surface kind");
            // Rejects a surface top below the floor and negative cover; a surface top equal to the
            // floor is allowed.
            if (surfaceTopY < floorY || coverAboveTunnelBlocks < 0) {
                throw new IllegalArgumentException("Invalid planned engineering column");
            }
        }
    }

    /** One planned block of a vertical column. */
    record PlannedVerticalCell(
            int y,
            String blockState,
            String fluidState,
            PlannedSubstrate substrate,
            PlannedFluid fluid,
            PlannedCollision collision,
            boolean blockEntity) {
        public PlannedVerticalCell {
            Objects.requireNonNull(blockState, "block state");
            Objects.requireNonNull(fluidState, "fluid state");
            Objects.requireNonNull(substrate, "substrate");
            Objects.requireNonNull(fluid, "fluid");
            Objects.requireNonNull(collision, "collision");
        }
    }

    /** Planned blocks of one column from minY (inclusive) to maxYExclusive, bottom up. */
    record PlannedVerticalColumn(int minY, int maxYExclusive, List<PlannedVerticalCell> cells) {
        public PlannedVerticalColumn {
            // List.copyOf makes the cells immutable and rejects a null list or null cell with
            // NullPointerException before the range checks run.
            cells = List.copyOf(cells);
            // The range must be non-empty and hold exactly one cell per Y; for minY 60 and
            // maxYExclusive 64 that is four cells.
            if (maxYExclusive <= minY || cells.size() != maxYExclusive - minY) {
                throw new IllegalArgumentException("Planned vertical column does not cover its range");
            }
            for (int i = 0; i < cells.size(); i++) {
                // Cells must be contiguous and ascending, so in the same example their Y values
                // are 60, 61, 62 and 63 in that order.
                if (cells.get(i).y() != minY + i) {
                    throw new IllegalArgumentException("Planned vertical cells out of order");
                }
            }
        }
    }
}
