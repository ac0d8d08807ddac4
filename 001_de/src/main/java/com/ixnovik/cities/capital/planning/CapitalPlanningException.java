/*
 * Unchecked, so planner callbacks such as a Supplier can throw it; the second constructor keeps
 * the underlying failure as its cause.
 */
package com.ixnovik.cities.capital.planning;

/** Capital planning found no acceptable site or could not sample the terrain. */
public class CapitalPlanningException extends RuntimeException {
    public CapitalPlanningException(String message) {
        super(message);
    }

    public CapitalPlanningException(String message, Throwable cause) {
        super(message, cause);
    }
}
