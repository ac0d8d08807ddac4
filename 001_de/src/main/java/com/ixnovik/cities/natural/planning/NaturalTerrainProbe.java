/*
 * Supplies terrain samples per column. Only sampleAt has to be implemented; sampleSparseAt
 * delegates to it and prefetchSparse does nothing by default, so a simple probe serves every
 * revision.
 */
package com.ixnovik.cities.natural.planning;

import java.util.Optional;

/** Terrain evidence of a surface column for planner revisions that need it. */
public interface NaturalTerrainProbe {
    /**
     * The first free Y above the surface, whether water covers the column, and the Y of the
     * supporting ground under any water (Integer.MIN_VALUE when unknown).
     */
    record Sample(int firstFreeY, boolean wet, int supportGroundY) {
    }

    Optional<Sample> sampleAt(int x, int z);

    /** A sample for widely spaced columns; by default the same as sampleAt. */
    default Optional<Sample> sampleSparseAt(int x, int z) {
        return sampleAt(x, z);
    }

    /**
     * Returns an action that stops the prefetch; the default starts nothing, so its stop action
     * does nothing.
     */
    default Runnable prefetchSparse(int[] x, int[] z) {
        return () -> {};
    }
}
