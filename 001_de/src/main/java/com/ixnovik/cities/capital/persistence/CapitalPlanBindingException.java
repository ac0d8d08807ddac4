/*
 * Unchecked, so it passes through callers without declared throws.
 */
package com.ixnovik.cities.capital.persistence;

/** The persisted capital plan does not bind to this world, catalog or planner. */
public class CapitalPlanBindingException extends RuntimeException {
    /**
     * Carries only a message naming the mismatch.
     */
    public CapitalPlanBindingException(String message) {
        super(message);
    }

    public CapitalPlanBindingException(String message, Throwable cause) {
        super(message, cause);
    }
}
