/*
 * Enumerates what a city chunk can be used for, gives each use a lowercase stored name, and groups
 * them into roads (street, footpath) and open space (parking, plaza, park).
 */
package com.ixnovik.cities.city.model;

import java.util.Locale;

/** What a city chunk is used for. */
public enum CityLandUse {
    EMPTY,
    BUILDING,
    STREET,
    FOOTPATH,
    PARKING,
    PLAZA,
    PARK;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean isRoad() {
        return this == STREET || this == FOOTPATH;
    }

    public boolean isOpenSpace() {
        return this == PARKING || this == PLAZA || this == PARK;
    }
}
