package com.ixnovik.cities.city.surface.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.model.CityChunk;

import java.util.List;
import java.util.Set;

/** The surface plan of one capital: the city it belongs to, its biome role and its ground plane. */
public interface V4CapitalSurfacePlan {
    String cityId();

    DtcBiomeRole biomeRole();

    /** The Y of the city's walking surface. */
    int groundY();

    /** The surface writes into one chunk; none for a plan that writes no surface blocks itself. */
    default List<V4PineCitySurfacePlan.SurfaceWrite> writesForChunk(int chunkX, int chunkZ) {
        return List.of();
    }

    /** Every chunk the plan writes surface blocks into. */
    default Set<CityChunk> indexedChunks() {
        return Set.of();
    }

    /** World columns of one chunk (x high, z low 32 bits) that get no litter. */
    default Set<Long> litterFreeColumns(int chunkX, int chunkZ) {
        return Set.of();
    }
}
