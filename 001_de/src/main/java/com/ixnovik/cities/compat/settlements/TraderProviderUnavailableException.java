/*
 * Unchecked exception signalling that the trader provider cannot serve the current world; because
 * it extends RuntimeException, callers need not declare it.
 */
package com.ixnovik.cities.compat.settlements;

/**
 * Thrown when the cities' trader provider cannot serve this world, e.g. because the persisted
 * provider/catalog/anchor contract changed. A first plain bind that fails this way disables the
 * provider instead of failing the world load.
 */
public final class TraderProviderUnavailableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TraderProviderUnavailableException(String message) {
        super(message);
    }
}
