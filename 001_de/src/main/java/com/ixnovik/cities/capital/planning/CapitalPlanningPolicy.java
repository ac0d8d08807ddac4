/*
 * Holds the numeric settings of one planner revision and rejects inconsistent combinations at
 * construction, so any instance the planner receives already satisfies them. forRevision fills in
 * fixed values and varies only the minimum capital distance by revision. current() is forRevision
 * with the newest revision.
 */
package com.ixnovik.cities.capital.planning;

import com.ixnovik.cities.capital.model.CapitalLayout;

/**
 * Tuning of the capital planner. The revision selects the planner behaviour and is stored in the
 * layout; the other values size the candidate grid and the terrain survey (all in blocks).
 */
public record CapitalPlanningPolicy(
        int revision,
        int candidateGridRadius,
        int candidateSpacing,
        int candidatePhaseCount,
        int terrainSampleStep,
        int cityStencilRadius,
        int outerCoreRingRadius,
        int maxTotalRelief,
        int maxLocalSlope,
        int minimumCapitalDistance) {

    public CapitalPlanningPolicy {
        // forRevision does not check the revision itself, so an unsupported one is rejected here.
        if (revision < CapitalLayout.MINIMUM_SUPPORTED_PLANNER_REVISION || revision > CapitalLayout.CURRENT_PLANNER_REVISION) {
            throw new IllegalArgumentException("Unsupported capital planner revision: " + revision);
        }
        if (candidateGridRadius < 1 || candidatePhaseCount < 1) {
            throw new IllegalArgumentException("The candidate grid needs a radius and a phase");
        }
        // The fixed values pass, since 512 % 32 is 0 and 512 / 32 is 16; a spacing of 48 with a
        // step of 32 would fail.
        if (terrainSampleStep < 1 || candidateSpacing % terrainSampleStep != 0 || candidateSpacing / terrainSampleStep < 2) {
            throw new IllegalArgumentException("Candidate spacing must be at least two whole sample steps");
        }
        // The fixed values give a ring of 256 around a stencil of 128; equal radii are allowed.
        if (cityStencilRadius < 1 || outerCoreRingRadius < cityStencilRadius) {
            throw new IllegalArgumentException("The outer ring must enclose the city stencil");
        }
        if (maxTotalRelief < 0 || maxLocalSlope < 0 || minimumCapitalDistance < 1) {
            throw new IllegalArgumentException("Terrain limits must not be negative");
        }
    }

    /** The policy new worlds plan with. */
    public static CapitalPlanningPolicy current() {
        return forRevision(CapitalLayout.CURRENT_PLANNER_REVISION);
    }

    /**
     * The policy of one planner revision. Revision 1 kept capitals farther apart; later revisions
     * use the layout's minimum separation.
     */
    public static CapitalPlanningPolicy forRevision(int revision) {
        int distance = revision == 1
                ? CapitalLayout.LEGACY_PLANNER_MINIMUM_HORIZONTAL_SEPARATION
                : CapitalLayout.MINIMUM_HORIZONTAL_SEPARATION;
        return new CapitalPlanningPolicy(revision, 8, 512, 4, 32, 128, 256, 48, 12, distance);
    }

    /** Number of grid cells per role and phase: a square of side 2 * radius + 1. */
    public int candidateCountPerRole() {
        // With radius 8 and 4 phases, the diameter is 17, giving 17 * 17 = 289 cells, times 4 =
        // 1156.
        int diameter = 2 * candidateGridRadius + 1;
        return diameter * diameter * candidatePhaseCount;
    }
}
