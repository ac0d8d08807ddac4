/*
 * Unchecked exception for an additional-city plan or generation pin that does not match this
 * world, with an optional underlying cause.
 */
package com.ixnovik.cities.city.persistence;

/** A persisted additional-city plan or generation pin does not bind to this world or its roots. */
public class NaturalSettlementPlanBindingException extends RuntimeException {
    public NaturalSettlementPlanBindingException(String message) {
        super(message);
    }

    public NaturalSettlementPlanBindingException(String message, Throwable cause) {
        super(message, cause);
    }
}
