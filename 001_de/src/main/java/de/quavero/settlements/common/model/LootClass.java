/*
 * Loot container classes used by loot nodes, with a lenient parser for authored names.
 */
package de.quavero.settlements.common.model;

import java.util.Locale;

/** Closed set of loot container classes as authored in asset definitions; unknown names are rejected by {@link #parse(String)}. */
public enum LootClass {
    FRIDGE,
    FREEZER,
    KITCHEN_CABINET,
    PANTRY,
    MEDICINE_CABINET,
    WARDROBE,
    LOCKER,
    DESK,
    BAG,
    BACKPACK,
    DUFFEL_BAG,
    TRASH_BAG,
    TRASH_BIN,
    DUMPSTER,
    TOILET,
    SINK,
    CAN_PROP,
    BOTTLE_PROP,
    DRINK_COOLER,
    DRINK_DISPENSER,
    DRINK_VENDING_MACHINE_SHOP,
    WOODEN_CRATE,
    TOOL_CRATE,
    FOOD_CRATE,
    MEDICAL_CRATE,
    MILITARY_CRATE,
    VEHICLE,
    SAFE,
    CASH_REGISTER;

    /**
     * Case-insensitive like LootCategory.parse; null and unknown names both throw
     * IllegalArgumentException.
     */
    public static LootClass parse(String value) {
        // Null fails with the same exception type as an unknown name, not with a
        // NullPointerException.
        if (value == null) throw new IllegalArgumentException("loot class is missing");
        try {
            // Locale.ROOT keeps the uppercasing independent of the default locale, so "fridge"
            // always maps to FRIDGE.
            return LootClass.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            // The enum's own error is kept as the cause, and the message carries the name as it
            // was given.
            throw new IllegalArgumentException("unknown loot class " + value, exception);
        }
    }

    /**
     * Only this constant marks a vending shop.
     */
    public boolean vendingShop() { return this == DRINK_VENDING_MACHINE_SHOP; }
}
