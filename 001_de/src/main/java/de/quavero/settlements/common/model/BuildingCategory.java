package de.quavero.settlements.common.model;

public enum BuildingCategory {
    RESIDENTIAL_SMALL,
    RESIDENTIAL_LARGE,
    TRADER,
    WAREHOUSE,
    LANDMARK,
    MEDICAL
}
