/*
 * Maps a surface column to its biome role. Only roleAt has to be implemented; by default
 * prefetchRoles starts nothing and returns a stop action that does nothing.
 */
package com.ixnovik.cities.natural.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.Optional;

/** The DTC biome role at a surface column, empty outside the five roles. */
@FunctionalInterface
public interface NaturalBiomeProbe {
    Optional<DtcBiomeRole> roleAt(int x, int z);

    /** Warms roles of the given columns ahead of use; the returned action stops it. */
    default Runnable prefetchRoles(int[] x, int[] z) {
        return () -> {};
    }
}
