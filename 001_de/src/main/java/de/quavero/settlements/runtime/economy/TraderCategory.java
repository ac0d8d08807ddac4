/*
 * Lists the fixed categories a catalog entry may name and converts between the constants and their
 * text form.
 */
package de.quavero.settlements.runtime.economy;

import java.util.Locale;

/** Merchandise categories of the trader catalog; the serialized name is the lower-case constant name. */
public enum TraderCategory {
    FOOD,
    DRINK,
    MEDICINE,
    TOOL,
    WEAPON,
    ARMOR,
    FURNITURE;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Case-insensitive; null and unknown names throw IllegalArgumentException. */
    public static TraderCategory parse(String value) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException("trader category is missing");
        try {
            // Trimming and upper-casing make " Food " parse as FOOD; an unknown name is rethrown
            // with the original text in its message.
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("unknown trader category " + value, exception);
        }
    }
}
