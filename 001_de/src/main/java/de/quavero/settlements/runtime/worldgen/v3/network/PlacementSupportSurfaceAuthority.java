package de.quavero.settlements.runtime.worldgen.v3.network;

/**
 * Optional routing-view authority for the placement support surface.
 */
interface PlacementSupportSurfaceAuthority {
    /** Returns the support surface height for the given world column. */
    long placementSupportSurfaceY(int worldX, int worldZ);

    /** Support probe; defaults to the support surface height. */
    default long placementSupportProbe(int worldX, int worldZ) {
        // Without an override, the probe returns the support surface height itself.
        return placementSupportSurfaceY(worldX, worldZ);
    }
}
