/*
 * Lists the city size classes and maps each one to and from a lowercase stored name.
 * fromSerializedName scans every value and throws IllegalArgumentException for an unknown name,
 * null included.
 */
package com.ixnovik.cities.city.model;

import java.util.Locale;

/** Size classes of planned cities. */
public enum CitySizeClass {
    /**
     * Declaration order matters, because the border contract digest hashes the ordinal.
     */
    SMALL,
    MEDIUM,
    LARGE,
    CAPITAL;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The class of a stored name; an unknown name is an error. */
    public static CitySizeClass fromSerializedName(String name) {
        for (CitySizeClass sizeClass : values()) {
            if (sizeClass.serializedName().equals(name)) {
                return sizeClass;
            }
        }
        throw new IllegalArgumentException("Unknown city size class: " + name);
    }
}
