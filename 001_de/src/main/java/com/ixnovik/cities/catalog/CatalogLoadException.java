/*
 * Unchecked exception through which every catalog read and validation failure in this package is
 * reported, optionally wrapping the underlying IO, parse or NBT cause.
 */
package com.ixnovik.cities.catalog;

/** A catalog generation, index or asset failed validation. */
public class CatalogLoadException extends RuntimeException {
    public CatalogLoadException(String message) {
        super(message);
    }

    public CatalogLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
