/*
 * A plain enum with no fields; ordinals follow declaration order, so OUTPOST is zero.
 */
package de.quavero.settlements.common.model;

/** Size classes of a planned settlement, smallest first. */
public enum SettlementSize {
    OUTPOST,
    TOWN,
    CITY
}
