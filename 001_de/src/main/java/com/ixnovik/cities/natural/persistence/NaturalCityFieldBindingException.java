/*
 * Unchecked failure for natural-city data that does not match the world it is loaded into, carried
 * with or without an underlying cause.
 */
package com.ixnovik.cities.natural.persistence;

/** The natural-city field does not bind to this world, its capitals, catalog or worldgen. */
public class NaturalCityFieldBindingException extends RuntimeException {
    public NaturalCityFieldBindingException(String message) {
        super(message);
    }

    public NaturalCityFieldBindingException(String message, Throwable cause) {
        super(message, cause);
    }
}
