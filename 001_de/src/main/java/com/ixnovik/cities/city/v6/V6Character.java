/*
 * Maps a biome role to a town character, one constant per role, and reads a null role as PINE; the
 * switch names every role and has no default.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.biome.DtcBiomeRole;

/** The character of a town, after the biome it stands in. */
public enum V6Character {
    PINE,
    BURNT,
    DESERT,
    SNOW,
    WASTE;

    public static V6Character of(DtcBiomeRole role) {
        if (role == null) return PINE;
        return switch (role) {
            case PINE_FOREST -> PINE;
            case BURNT_FOREST -> BURNT;
            case DESERT -> DESERT;
            case SNOW -> SNOW;
            case RADIOACTIVE_WASTELAND -> WASTE;
        };
    }
}
