/*
 * Holds the city id and forced native level for a materialized chunk, rejecting a null id and any
 * level below -1 when the record is built.
 */
package com.ixnovik.cities.natural.runtime;

import java.util.Objects;

/**
 * The city a materialized chunk belongs to, as handed to the native city generator: its id and the
 * native city level to force (-1 leaves the generator's own choice).
 */
public record MaterializedCityIdentity(String id, int nativeCityLevel) {
    public MaterializedCityIdentity {
        Objects.requireNonNull(id, "id");
        if (nativeCityLevel < -1) {
            throw new IllegalArgumentException("Native city level must be -1 or above");
        }
    }
}
