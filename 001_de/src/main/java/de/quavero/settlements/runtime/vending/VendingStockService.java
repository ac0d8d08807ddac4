/*
 * Builds the drink offer list for a vending node: which catalog drinks it sells in a stock epoch,
 * how many of each per cycle and at what unit price. The stock epoch groups world days into blocks
 * of STOCK_CYCLE_DAYS. Ranking and quantities come from a SHA-256 hash of the world day, node key,
 * epoch and item, so the same inputs give the same offers. generate filters active, in-tier
 * drinks, ranks them by hash and takes up to TARGET_OFFERS, flagging the top-ranked one as
 * basicWater. It then computes quantities and prices and runs validate before returning.
 */
package de.quavero.settlements.runtime.vending;

import de.quavero.settlements.runtime.economy.TraderCatalog;
import de.quavero.settlements.runtime.economy.TraderCatalogEntry;
import de.quavero.settlements.runtime.economy.TraderCategory;
import de.quavero.settlements.runtime.economy.TraderQuoteRules;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class VendingStockService {
    public static final int STOCK_CYCLE_DAYS = 5;
    public static final int MINIMUM_OFFERS = 0;
    public static final int MAXIMUM_OFFERS = 12;
    public static final int MAXIMUM_CYCLE_QUANTITY = 8;
    private static final int TARGET_OFFERS = 8;

    /**
     * Days 1..5 map to epoch 0 and days 6..10 to epoch 1; taking floorDiv of worldDay - 1 makes
     * day 1 the first day of epoch 0.
     */
    public long stockEpoch(final long worldDay) {
        if (worldDay < 1L) {
            throw new IllegalArgumentException("worldDay starts at 1");
        }
        return Math.floorDiv(worldDay - 1L, STOCK_CYCLE_DAYS);
    }

    public List<Offer> generate(
            final long worldDay,
            final String stableNodeKey,
            final long stockEpoch,
            final int tier) {
        // When the catalog snapshot has trading disabled, no offers are produced.
        final TraderCatalog.Snapshot snapshot = TraderCatalog.get().snapshot();
        return snapshot.tradingEnabled()
                ? generate(snapshot, worldDay, stableNodeKey, stockEpoch, tier)
                : List.of();
    }

    public List<Offer> generate(
            final TraderCatalog.Snapshot snapshot,
            final long worldDay,
            final String stableNodeKey,
            final long stockEpoch,
            final int tier) {
        if (snapshot == null) {
            throw new IllegalArgumentException("catalog snapshot is required");
        }
        if (stableNodeKey == null || stableNodeKey.isBlank()) {
            throw new IllegalArgumentException("stable node key is required");
        }
        if (stockEpoch < 0L) {
            throw new IllegalArgumentException("stock epoch must not be negative");
        }
        if (tier < 1 || tier > 6) {
            throw new IllegalArgumentException("tier must be 1..6");
        }
        // Only active DRINK entries whose tier range includes tier qualify, and the currency item
        // is left out.
        final List<TraderCatalogEntry> candidates = snapshot.entriesByCategory()
                .getOrDefault(TraderCategory.DRINK, List.of())
                .stream()
                .filter(TraderCatalogEntry::active)
                .filter(entry -> entry.minTraderTier() <= tier && tier <= entry.maxTraderTier())
                .filter(entry -> !"b7_core:dollars".equals(entry.item()))
                .toList();
        // Deterministic per-node, per-epoch ordering of the candidates.
        final List<TraderCatalogEntry> ranked = candidates.stream()
                .map(entry -> new ScoredEntry(entry, stableHash(worldDay, stableNodeKey, stockEpoch, entry.item())))
                .sorted(Comparator.comparingLong(ScoredEntry::score)
                        .thenComparing(scored -> scored.entry().item()))
                .map(ScoredEntry::entry)
                .toList();
        // TARGET_OFFERS is below MAXIMUM_OFFERS, so at most 8 offers result; with 5 candidates
        // there are 5.
        final int offerCount = Math.min(TARGET_OFFERS, Math.min(MAXIMUM_OFFERS, candidates.size()));
        if (offerCount == 0) {
            return List.of();
        }
        // The lowest-scoring entry becomes the featured basicWater offer. The loop then fills the
        // rest in rank order, skipping any entry with that same item ID.
        final TraderCatalogEntry basicWater = ranked.get(0);
        final List<TraderCatalogEntry> selected = new ArrayList<>(offerCount);
        selected.add(basicWater);
        for (final TraderCatalogEntry entry : ranked) {
            if (selected.size() >= offerCount) {
                break;
            }
            if (!entry.item().equals(basicWater.item())) {
                selected.add(entry);
            }
        }
        // The final sort puts the basicWater offer first, because the reversed boolean order
        // places true ahead of false, and orders the rest by item ID.
        final List<Offer> offers = selected.stream()
                .map(entry -> {
                    // Catalog quantities are clamped into 1..MAXIMUM_CYCLE_QUANTITY, with maximum
                    // kept at least as large as minimum. For a catalog range of 2 to 20 this gives
                    // 2..8, so quantity is 2 plus a hash modulo 7. The extra "quantity" part makes
                    // this hash differ from the ranking score.
                    final int minimum = Math.max(1, Math.min(MAXIMUM_CYCLE_QUANTITY, entry.minQuantity()));
                    final int maximum = Math.max(minimum, Math.min(MAXIMUM_CYCLE_QUANTITY, entry.maxQuantity()));
                    final int quantity = minimum + floorMod(
                            stableHash(worldDay, stableNodeKey, stockEpoch, "quantity", entry.item()),
                            maximum - minimum + 1);
                    final int unitPrice = reviewedUnitPrice(entry);
                    return new Offer(entry.item(), quantity, unitPrice, entry.item().equals(basicWater.item()));
                })
                .sorted(Comparator.comparing(Offer::basicWater).reversed().thenComparing(Offer::itemId))
                .toList();
        validate(offers);
        return offers;
    }

    /**
     * Checks the finished list against the offer-count cap, unique item IDs, the currency
     * exclusion, quantity and price ranges, and the count of featured offers.
     */
    static void validate(final List<Offer> offers) {
        if (offers.size() > MAXIMUM_OFFERS) {
            throw new IllegalStateException("vending offer count exceeds " + MAXIMUM_OFFERS + ": " + offers.size());
        }
        final Set<String> items = new HashSet<>();
        int featured = 0;
        for (final Offer offer : offers) {
            if (!items.add(offer.itemId())) {
                throw new IllegalStateException("duplicate vending offer " + offer.itemId());
            }
            if ("b7_core:dollars".equals(offer.itemId())) {
                throw new IllegalStateException("currency cannot be vending merchandise");
            }
            if (offer.cycleQuantity() <= 0
                    || offer.cycleQuantity() > MAXIMUM_CYCLE_QUANTITY
                    || offer.unitPrice() <= 0) {
                throw new IllegalStateException("invalid vending quantity or price for " + offer.itemId());
            }
            if (offer.basicWater()) {
                featured++;
            }
        }
        // An empty list needs no featured offer; any non-empty list needs exactly one.
        final int expectedFeatured = offers.isEmpty() ? 0 : 1;
        if (featured != expectedFeatured) {
            throw new IllegalStateException("vending stock requires " + expectedFeatured + " featured offer(s)");
        }
    }

    // Non-negative long taken from the first 8 bytes of a SHA-256 over the parts.
    private static long stableHash(final Object... parts) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (int index = 0; index < parts.length; index++) {
                // Writing byte 31 between parts keeps ("ab","c") and ("a","bc") from hashing the
                // same.
                if (index > 0) {
                    digest.update((byte) 31);
                }
                digest.update(String.valueOf(parts[index]).getBytes(StandardCharsets.UTF_8));
            }
            // Masking with Long.MAX_VALUE clears the sign bit, so scores are never negative.
            return ByteBuffer.wrap(digest.digest(), 0, Long.BYTES).getLong() & Long.MAX_VALUE;
        } catch (final NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    /**
     * Narrows Math.floorMod to int. The result lies in 0..divisor-1, so it always fits.
     */
    private static int floorMod(final long value, final int divisor) {
        return (int) Math.floorMod(value, divisor);
    }

    /**
     * Turns a rejected quote into an IllegalStateException that names the item, so a bad catalog
     * entry fails generation instead of reporting a bad argument.
     */
    static int reviewedUnitPrice(final TraderCatalogEntry entry) {
        if (entry == null) {
            throw new IllegalStateException("missing reviewed vending entry");
        }
        try {
            return TraderQuoteRules.vendingUnitPrice(entry.quoteTerms());
        } catch (final IllegalArgumentException exception) {
            throw new IllegalStateException("invalid reviewed vending quote for " + entry.item(), exception);
        }
    }

    public record Offer(String itemId, int cycleQuantity, int unitPrice, boolean basicWater) {
        /**
         * Checks each Offer on construction, so no Offer can hold a malformed ID, the currency
         * item, or a quantity or price out of range, even outside validate.
         */
        public Offer {
            if (itemId == null || !itemId.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
                throw new IllegalArgumentException("invalid vending item ID");
            }
            if ("b7_core:dollars".equals(itemId)) {
                throw new IllegalArgumentException("currency cannot be vending merchandise");
            }
            if (cycleQuantity <= 0 || cycleQuantity > MAXIMUM_CYCLE_QUANTITY || unitPrice <= 0) {
                throw new IllegalArgumentException("invalid vending offer values for " + itemId);
            }
        }
    }

    /**
     * Pairs an entry with its hash so the sort computes each hash only once.
     */
    private record ScoredEntry(TraderCatalogEntry entry, long score) {}
}
