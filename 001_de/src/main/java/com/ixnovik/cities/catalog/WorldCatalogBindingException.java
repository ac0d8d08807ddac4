package com.ixnovik.cities.catalog;

/** The world's catalog pin could not be read, chosen or persisted. */
public class WorldCatalogBindingException extends RuntimeException {
    public WorldCatalogBindingException(String message) {
        super(message);
    }

    public WorldCatalogBindingException(String message, Throwable cause) {
        super(message, cause);
    }
}
