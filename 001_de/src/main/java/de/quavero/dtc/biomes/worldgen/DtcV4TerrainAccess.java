/*
 * Forwards one call unchanged to DtcV4GentleTerrain.exteriorGroundY, giving code outside the
 * package a public way to reach it.
 */
package de.quavero.dtc.biomes.worldgen;

/**
 * Public access to the gentle V4 terrain for other mods. The terrain itself stays package-private.
 */
public final class DtcV4TerrainAccess {

    private DtcV4TerrainAccess() {
    }

    /**
     * Ground Y of the gentle terrain outside a city, with the detail noise faded in over the
     * first 48 blocks of the given distance.
     */
    public static int exteriorGroundY(long worldSeed, int blockX, int blockZ, double distance) {
        return DtcV4GentleTerrain.exteriorGroundY(worldSeed, blockX, blockZ, distance);
    }
}
