/*
 * Building roles; in legacy catalog policies only TRADER receives the trader role list.
 */
package de.quavero.settlements.common.model;

/** Role of a building in a settlement; the catalog selects buildings by category. */
public enum BuildingCategory {
    RESIDENTIAL_SMALL,
    RESIDENTIAL_LARGE,
    TRADER,
    WAREHOUSE,
    LANDMARK,
    MEDICAL
}
