package com.ixnovik.cities.city.surface.v4;

/** The road surface roles of V4 city streets. */
public final class V4CityRoadPalette {
    private V4CityRoadPalette() {
    }

    /** Which part of a street cross-section a surface write belongs to. */
    public enum SurfaceRole {
        /** The carriageway. */
        ASPHALT,
        /** The painted centre line of the carriageway. */
        CENTER_MARKING,
        /** The raised walkway along the carriageway. */
        SIDEWALK
    }
}
