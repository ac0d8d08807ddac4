package com.ixnovik.cities.city.terrain.v2;

/** The generation stage exact terrain is captured at. */
public enum NaturalStage {
    /** Fresh natural terrain: noise, surface and carvers, no structures, no blending. */
    FRESH_STRUCTURE_FREE_CARVERS_NO_BLEND
}
