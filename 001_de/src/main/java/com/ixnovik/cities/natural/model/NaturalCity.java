/*
 * Immutable record of one planned city. The constructor rejects null parts and a radius below one,
 * and contains treats the city as a disc around its anchor.
 */
package com.ixnovik.cities.natural.model;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.Objects;

/** One planned additional city: its id, anchor, size class, footprint radius and biome role. */
public record NaturalCity(String id, NaturalPoint anchor, NaturalCitySize size, int radiusBlocks, DtcBiomeRole biomeRole) {
    public NaturalCity {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(anchor, "anchor");
        Objects.requireNonNull(size, "size");
        Objects.requireNonNull(biomeRole, "biomeRole");
        if (radiusBlocks < 1) {
            throw new IllegalArgumentException("Natural city radius must be positive");
        }
    }

    /** The stable id of the city of one planner cell: b7_cities:natural/v1/cell_&lt;x&gt;_&lt;z&gt;. */
    public static String idFor(long cellX, long cellZ) {
        // The id depends only on the planner cell, so every query that finds this cell's city
        // gives it the same id. Example: cell (-2, 3) yields "cell_-2_3".
        return "b7_cities:natural/v1/cell_" + cellX + "_" + cellZ;
    }

    public boolean contains(int x, int z) {
        // The boundary is inclusive: a column exactly radiusBlocks from the anchor counts as
        // inside.
        return anchor.distanceSquared(new NaturalPoint(x, z)) <= (long) radiusBlocks * radiusBlocks;
    }
}
