/*
 * Reports how many boundary axes a swept block sits on, folding the two-axis edge case into the
 * one-axis face case.
 */
package com.ixnovik.cities.compat.collision;

/**
 * Edge handling for Lithium's chunk-aware collision sweeper. The sweeper tells for each block
 * whether it sits on the boundary of the swept box along x, y and z (one flag bit per axis: 1 = x,
 * 2 = y, 4 = z), checks a block on a face only when its shape is large and skips blocks on edges.
 * DTC props overhang their cell, so an edge is checked like a face: two boundary axes count as one.
 */
public final class DtcEdgeCollisions {
    /** Mask of the three axis flags. */
    private static final int AXES = 0b111;

    private DtcEdgeCollisions() {
    }

    /** How many boundary axes the sweeper should count: an edge (2) becomes a face (1). */
    public static int edgeAsFace(int axisFlags) {
        int boundaryAxes = Integer.bitCount(axisFlags & AXES);
        // For example, flags 0b011 give a bit count of 2, which is returned as 1, while a corner
        // (0b111) stays 3. Bits above the three-bit mask are dropped by the AND.
        return boundaryAxes == 2 ? 1 : boundaryAxes;
    }
}
