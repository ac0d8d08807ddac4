/*
 * Unchecked exception raised by plan construction and binding checks, such as
 * CapitalTerrainPlanV4's array and footprint validation.
 */
package com.ixnovik.cities.city.terrain.v4;

/** A capital terrain plan is malformed, or disagrees with the plans it is combined with. */
public class CapitalTerrainPlanFormatException extends RuntimeException {
    public CapitalTerrainPlanFormatException(String message) {
        super(message);
    }

    public CapitalTerrainPlanFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
