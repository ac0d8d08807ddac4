package com.ixnovik.cities.city.surface.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;

/** The surface plan of one capital: the city it belongs to, its biome role and its ground plane. */
public interface V4CapitalSurfacePlan {
    String cityId();

    DtcBiomeRole biomeRole();

    /** The Y of the city's walking surface. */
    int groundY();
}
