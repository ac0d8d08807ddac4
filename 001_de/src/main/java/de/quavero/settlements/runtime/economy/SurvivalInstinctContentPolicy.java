/*
 * Decides whether an item id is refused for trading: ids in the superseded namespace, and missing
 * or blank ids.
 */
package de.quavero.settlements.runtime.economy;

import java.util.Locale;

/**
 * Content of the former Survival Instinct mod that the pack's own mods have replaced. Such items
 * are superseded: they are no longer handed out as rewards or deliveries, and no trader buys or
 * sells them.
 */
public final class SurvivalInstinctContentPolicy {
    public static final String SUPERSEDED_NAMESPACE = "survival_instinct";

    private SurvivalInstinctContentPolicy() {}

    /** True for an item id of the superseded namespace (case-insensitive, surrounding blanks ignored). */
    public static boolean isSuperseded(String itemId) {
        if (itemId == null) return false;
        String normalized = itemId.trim().toLowerCase(Locale.ROOT);
        int colon = normalized.indexOf(':');
        // colon > 0 excludes ids without a namespace. " Survival_Instinct:foo " trims and
        // lowercases to a match, while ":foo" or "foo" never match.
        return colon > 0 && normalized.substring(0, colon).equals(SUPERSEDED_NAMESPACE);
    }

    /** Trading refuses superseded items and ids that are missing or blank. */
    public static boolean isTradeBlocked(String itemId) {
        // Used both by catalog validation and by stock building, so a blocked id is neither
        // accepted nor stocked.
        return itemId == null || itemId.isBlank() || isSuperseded(itemId);
    }
}
