/*
 * The three size classes, each mapped to and from its lowercase name, for example MEDIUM and
 * "medium".
 */
package com.ixnovik.cities.natural.model;

import java.util.Locale;
import java.util.Optional;

/** Size classes of additional cities; the radius of each comes from the pinned policy. */
public enum NaturalCitySize {
    SMALL,
    MEDIUM,
    LARGE;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Unknown names, names in another case, and null all yield empty instead of throwing.
     */
    public static Optional<NaturalCitySize> fromSerializedName(String name) {
        for (NaturalCitySize size : values()) {
            if (size.serializedName().equals(name)) {
                return Optional.of(size);
            }
        }
        return Optional.empty();
    }
}
