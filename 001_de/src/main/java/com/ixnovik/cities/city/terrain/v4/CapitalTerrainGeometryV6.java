/*
 * Maps sector (chunk) indices to the block coordinates of a capital town's plan origin by
 * multiplying by SECTOR_BLOCKS. worldSeed and role are record components, so they take part in
 * equality.
 */
package com.ixnovik.cities.city.terrain.v4;

import java.util.Objects;

/**
 * Geometry of one capital's V6 town on its V4 terrain, for the world seed and the capital's biome
 * role: the town is laid out over sectors of one chunk each, and its plan origin is the first block
 * of the sector its frame starts at.
 */
public record CapitalTerrainGeometryV6(long worldSeed, MandatoryCapitalRegionsV4.BiomeRole role) {
    /** Blocks per sector along each axis: one chunk. */
    public static final int SECTOR_BLOCKS = 16;

    public CapitalTerrainGeometryV6 {
        Objects.requireNonNull(role, "capital biome role");
    }

    public static CapitalTerrainGeometryV6 of(long worldSeed, MandatoryCapitalRegionsV4.BiomeRole role) {
        return new CapitalTerrainGeometryV6(worldSeed, role);
    }

    /** Block X of the plan origin for a frame starting at sector (chunk) X. */
    public int planOriginX(int sector) {
        // Example: sector -3 gives block -48. multiplyExact throws ArithmeticException for sectors
        // outside -134,217,728 to 134,217,727 instead of wrapping.
        return Math.multiplyExact(sector, SECTOR_BLOCKS);
    }

    /** Block Z of the plan origin for a frame starting at sector (chunk) Z. */
    public int planOriginZ(int sector) {
        return Math.multiplyExact(sector, SECTOR_BLOCKS);
    }
}
