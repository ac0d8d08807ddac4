/*
 * Describes one catalog entry as read from JSON. TraderCatalog validates it, and
 * TraderStockService turns it into stock offers. parsedCategory and quoteTerms derive the category
 * and prices from the raw fields on every call. Both throw IllegalArgumentException for bad input,
 * which validation reports as a skip reason.
 */
package de.quavero.settlements.runtime.economy;

import java.util.List;
import java.util.Map;

/**
 * One item of the trader catalog: where it comes from, its category and tiers, how often and in
 * which quantities it is stocked, its buy price and how it sells back (a multiplier of the buy
 * price, or a fixed package of sellPackageSize items for sellPackagePrice), plus the reviewed
 * analysis values shown in the trader screen.
 */
public record TraderCatalogEntry(
        String item,
        String modId,
        String displayName,
        String category,
        int minTraderTier,
        int maxTraderTier,
        int weight,
        int buyBasePrice,
        double sellMultiplier,
        int minQuantity,
        int maxQuantity,
        boolean guaranteed,
        boolean rotating,
        String rarity,
        List<String> specializations,
        Map<String, Object> componentRules,
        boolean active,
        Map<String, Object> analysis,
        Integer sellPackageSize,
        Integer sellPackagePrice) {
    public TraderCatalogEntry {
        // Null collections from missing JSON fields become empty immutable ones, so callers can
        // iterate and call contains without null checks. Non-null ones are kept as given.
        specializations = specializations == null ? List.of() : specializations;
        componentRules = componentRules == null ? Map.of() : componentRules;
        analysis = analysis == null ? Map.of() : analysis;
    }

    /** An entry that sells back by multiplier only (no sale package). */
    public TraderCatalogEntry(String item, String modId, String displayName, String category, int minTraderTier,
                              int maxTraderTier, int weight, int buyBasePrice, double sellMultiplier, int minQuantity,
                              int maxQuantity, boolean guaranteed, boolean rotating, String rarity,
                              List<String> specializations, Map<String, Object> componentRules, boolean active,
                              Map<String, Object> analysis) {
        // Delegates with both sale package fields null.
        this(item, modId, displayName, category, minTraderTier, maxTraderTier, weight, buyBasePrice, sellMultiplier,
                minQuantity, maxQuantity, guaranteed, rotating, rarity, specializations, componentRules, active,
                analysis, null, null);
    }

    /** Throws IllegalArgumentException for a missing or unknown category. */
    public TraderCategory parsedCategory() {
        return TraderCategory.parse(category);
    }

    /** Buy and sale terms; throws IllegalArgumentException when the pricing fields are inconsistent. */
    public TraderQuoteRules.Terms quoteTerms() {
        // All four pricing fields go to TraderQuoteRules.terms, so its rules decide whether the
        // entry passes validation; TraderStockService takes the buy unit price from the result.
        return TraderQuoteRules.terms(buyBasePrice, sellMultiplier, sellPackageSize, sellPackagePrice);
    }
}
