/*
 * Kinds of structure the road network tells apart, one constant per role.
 */
package com.ixnovik.roadnetwork.profile;

/** What a structure is to the road network. */
public enum StructureRole {
    CAPITAL,
    CITY,
    SETTLEMENT,
    TRADER_HUB,
    LARGE_COMPLEX,
    MEDIUM_POI,
    SMALL_POI,
    PEDESTRIAN_SITE
}
