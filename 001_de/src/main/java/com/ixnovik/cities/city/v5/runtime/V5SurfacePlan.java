package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.surface.v4.V4CapitalSurfacePlan;
import com.ixnovik.cities.city.v5.V5TownPlan;

import com.ixnovik.cities.city.model.CityChunk;

import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * The surface of a V5 town: its town plan placed in the world with its local (0, 0) at
 * (originX, originZ) and its walking surface at groundY.
 */
public record V5SurfacePlan(String cityId, DtcBiomeRole biomeRole, int groundY, int originX, int originZ,
                            V5TownPlan plan) implements V4CapitalSurfacePlan {
    public V5SurfacePlan {
        Objects.requireNonNull(cityId, "cityId");
        Objects.requireNonNull(biomeRole, "biomeRole");
        Objects.requireNonNull(plan, "plan");
        if (!cityId.equals(plan.cityId())) {
            throw new IllegalArgumentException("V5 surface and town plan name different cities");
        }
    }

    public int minX() {
        return originX;
    }

    public int minZ() {
        return originZ;
    }

    /** Inclusive world maximum x of the town plan. */
    public int maxX() {
        return Math.addExact(originX, plan.width() - 1);
    }

    public int maxZ() {
        return Math.addExact(originZ, plan.height() - 1);
    }

    /** Every chunk the town frame covers (world chunk coordinates): the town paints its whole frame. */
    @Override
    public Set<CityChunk> indexedChunks() {
        Set<CityChunk> chunks = new TreeSet<>();
        for (int chunkX = Math.floorDiv(minX(), 16); chunkX <= Math.floorDiv(maxX(), 16); chunkX++) {
            for (int chunkZ = Math.floorDiv(minZ(), 16); chunkZ <= Math.floorDiv(maxZ(), 16); chunkZ++) {
                chunks.add(new CityChunk(chunkX, chunkZ));
            }
        }
        return chunks;
    }
}
