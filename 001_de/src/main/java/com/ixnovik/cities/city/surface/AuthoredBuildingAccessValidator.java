/*
 * Maps an authored building cell to its effect on the world: writing its own state, forcing hard
 * air, or keeping the terrain. Supplemental writes and retained terrain are checked against these
 * operations.
 */
package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.city.terrace.execution.TerracedNativePayloadPlan;

import java.util.Objects;

/**
 * Access rules for authored (native) building parts: what one authored cell does to the world, so
 * that supplemental writes and retained terrain can be checked against the cells a building
 * claims.
 */
public final class AuthoredBuildingAccessValidator {
    private AuthoredBuildingAccessValidator() {
    }

    /** What an authored cell does to the world cell it covers. */
    public enum NativeCellOperation {
        /** The part writes its own block state here. */
        STATE,
        /** The part forces the cell empty (hard air), clearing whatever terrain was there. */
        HARD_AIR,
        /** The part leaves the cell as the terrain made it. */
        KEEP
    }

    /**
     * The operation of an authored cell: a cell with a palette state writes it; an empty cell
     * inside the part is hard air unless the part's hard-air mode is VOID, which leaves the terrain
     * in place; any other cell keeps the terrain.
     */
    public static NativeCellOperation operationFor(
            boolean writesState, boolean hardAir, TerracedNativePayloadPlan.HardAirMode mode) {
        Objects.requireNonNull(mode, "native hard-air mode");
        // writesState wins over hardAir: a cell with both flags set is STATE, whatever the mode.
        if (writesState) {
            return NativeCellOperation.STATE;
        }
        // Under VOID, an empty authored cell leaves the terrain in place; under any other mode it
        // clears it.
        if (hardAir && mode != TerracedNativePayloadPlan.HardAirMode.VOID) {
            return NativeCellOperation.HARD_AIR;
        }
        return NativeCellOperation.KEEP;
    }
}
