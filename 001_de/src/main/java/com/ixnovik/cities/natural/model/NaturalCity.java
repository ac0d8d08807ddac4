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

    /** The stable id of a city anchored at a cell: b7_cities:natural/&lt;x&gt;_&lt;z&gt;. */
    public static String idFor(NaturalPoint anchor) {
        return "b7_cities:natural/" + anchor.x() + "_" + anchor.z();
    }

    public boolean contains(int x, int z) {
        return anchor.distanceSquared(new NaturalPoint(x, z)) <= (long) radiusBlocks * radiusBlocks;
    }
}
