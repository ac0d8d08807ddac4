/*
 * Only BEACH and DRY, without fluid, count as dry land in CapitalTerrainSample.
 */
package com.ixnovik.cities.capital.planning;

/** What water a sampled column belongs to. */
public enum CapitalHydrology {
    RIVER,
    OCEAN,
    LAKE,
    BEACH,
    DRY
}
