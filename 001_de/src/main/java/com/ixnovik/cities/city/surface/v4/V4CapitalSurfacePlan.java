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

    /** The surface writes into one chunk. */
    List<V4PineCitySurfacePlan.SurfaceWrite> writesForChunk(int chunkX, int chunkZ);

    /** Every chunk the plan writes into. */
    Set<CityChunk> indexedChunks();

    /** World columns of one chunk (x high, z low 32 bits) that get no litter. */
    Set<Long> litterFreeColumns(int chunkX, int chunkZ);
}
