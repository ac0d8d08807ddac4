/*
 * Unchecked failure the snapshot codec throws for unreadable, malformed, oversized or mismatched
 * V4 plan bytes, optionally wrapping the underlying cause.
 */
package com.ixnovik.cities.city.terrain.v4;

/** The persisted V4 plan snapshot could not be read, written or bound to this world. */
public class DtcV4PlanPersistenceException extends RuntimeException {
    public DtcV4PlanPersistenceException(String message) {
        super(message);
    }

    public DtcV4PlanPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
