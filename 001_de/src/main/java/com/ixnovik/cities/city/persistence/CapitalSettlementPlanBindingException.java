/*
 * Unchecked exception thrown when a capital settlement plan's path, contents or read-back do not
 * match this world; the resolver throws it and does not catch it.
 */
package com.ixnovik.cities.city.persistence;

/** The persisted capital settlement plan does not bind to this world or its roots. */
public class CapitalSettlementPlanBindingException extends RuntimeException {
    public CapitalSettlementPlanBindingException(String message) {
        super(message);
    }

    public CapitalSettlementPlanBindingException(String message, Throwable cause) {
        super(message, cause);
    }
}
