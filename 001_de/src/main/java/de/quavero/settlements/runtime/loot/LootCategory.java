/*
 * Semantic loot categories with case-insensitive parsing and a lowercase JSON name.
 */
package de.quavero.settlements.runtime.loot;

import java.util.Locale;

/** Closed set of semantic loot categories; unknown names are rejected by {@link #parse(String)}. */
public enum LootCategory {
    FOOD,
    ROTTEN_FOOD,
    DRINK,
    MEDICINE,
    TOOL,
    WEAPON,
    AMMUNITION,
    ARMOR,
    MATERIAL,
    SCRAP,
    JUNK,
    PAPER,
    PERSONAL,
    CLOTHING,
    SEED,
    EMPTY_CONTAINER,
    FUEL,
    BATTERY,
    CURRENCY,
    FURNITURE;

    /**
     * Upper-cases with Locale.ROOT, so "rotten_food" parses to ROTTEN_FOOD. A null or unknown name
     * throws IllegalArgumentException, and an unknown name keeps the original exception as the
     * cause.
     */
    public static LootCategory parse(String value) {
        if (value == null) throw new IllegalArgumentException("loot category is missing");
        try {
            return LootCategory.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("unknown loot category " + value, exception);
        }
    }
    /**
     * Inverse of parse: ROTTEN_FOOD gives "rotten_food".
     */
    public String jsonName() { return name().toLowerCase(Locale.ROOT); }
}
