/*
 * Derives trader stock deterministically from a catalog snapshot. stockEpoch maps a world day to a
 * period index, and generatePeriod builds six tiers through tierOffers. tierOffers filters
 * eligible entries, adds all guaranteed ones, ranks rotating ones by a seeded weighted key and
 * draws quantities. Every random choice comes from hash over the seed, ids, epoch, tier, a purpose
 * tag and the item. No state is kept between calls.
 */
package de.quavero.settlements.runtime.economy;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds a trader's frozen stock for one stock period: for every tier 1..6 the guaranteed entries
 * of that tier plus a weighted, seeded draw of rotating entries. The same world seed, settlement,
 * trader, epoch, specialization and Contract Sense rank always give the same stock.
 */
public final class TraderStockService {
    public static final int TIERS = 6;
    static final int BASE_ROTATING_OFFERS = 8;
    static final int ROTATING_OFFERS_PER_RANK = 2;
    /**
     * Applied after guaranteed and rotating entries are merged, with guaranteed entries first, so
     * rotating picks are the ones dropped at the limit.
     */
    static final int MAXIMUM_OFFERS_PER_TIER = 512;

    /** One stocked item: its category, the lowest tier it belongs to, the quantity and unit price. */
    public record StockOffer(String item, TraderCategory category, int minimumTier, int quantity, int unitBuyPrice,
                             boolean guaranteed) {}

    /** Stock periods last TraderStockCadence.daysPerPeriod() days; day 1 starts epoch 0. */
    public long stockEpoch(long worldDay) {
        if (worldDay < 1L) {
            throw new IllegalArgumentException("worldDay starts at 1");
        }
        // If daysPerPeriod() returned 7, days 1 to 7 would give epoch 0 and day 8 epoch 1.
        return Math.floorDiv(worldDay - 1L, TraderStockCadence.daysPerPeriod());
    }

    /**
     * The six tiers of one period. A specialised trader draws entries of its specialisation
     * with double weight; each Contract Sense rank adds two rotating offers and raises the
     * quantity draw towards the maximum.
     */
    public List<TraderStockPeriods.Tier> generatePeriod(TraderCatalog.Snapshot catalog, long worldSeed,
                                                        String settlementId, String traderId, long epoch,
                                                        String specialization, int contractSenseRank) {
        if (catalog == null) throw new IllegalArgumentException("catalog snapshot is required");
        if (epoch < 0L) throw new IllegalArgumentException("stock epoch must not be negative");
        int rank = Math.max(0, contractSenseRank);
        List<TraderStockPeriods.Tier> tiers = new ArrayList<>(TIERS);
        for (int tier = 1; tier <= TIERS; tier++) {
            // With trading disabled every tier is still present, but empty.
            tiers.add(new TraderStockPeriods.Tier(tier, catalog.tradingEnabled()
                    ? tierOffers(catalog, worldSeed, settlementId, traderId, epoch, specialization, rank, tier)
                    : List.of()));
        }
        return List.copyOf(tiers);
    }

    private static List<StockOffer> tierOffers(TraderCatalog.Snapshot catalog, long worldSeed, String settlementId,
                                               String traderId, long epoch, String specialization, int rank,
                                               int tier) {
        // Repeats the validation checks for the currency and blocked items, and adds the active
        // and tier range tests.
        List<TraderCatalogEntry> eligible = catalog.entriesById().values().stream()
                .filter(TraderCatalogEntry::active)
                .filter(entry -> entry.minTraderTier() <= tier && tier <= entry.maxTraderTier())
                .filter(entry -> !entry.item().equals(catalog.currencyId()))
                .filter(entry -> !SurvivalInstinctContentPolicy.isTradeBlocked(entry.item()))
                .toList();
        List<TraderCatalogEntry> chosen = new ArrayList<>();
        eligible.stream().filter(TraderCatalogEntry::guaranteed)
                .sorted(Comparator.comparing(TraderCatalogEntry::item)).forEach(chosen::add);
        // Weighted sampling without replacement: the smallest -ln(u) / weight wins.
        record Ranked(TraderCatalogEntry entry, double key) {}
        List<Ranked> rotating = eligible.stream().filter(TraderCatalogEntry::rotating)
                .map(entry -> {
                    double weight = entry.weight() * (specialised(entry, specialization) ? 2.0D : 1.0D);
                    // The shift and scale turn the hash into a fraction. Clamping it away from
                    // zero keeps the logarithm finite.
                    double unit = (hash(worldSeed, settlementId, traderId, epoch, tier, "rotate", entry.item()) >>> 11)
                            * 0x1.0p-53;
                    // Doubling the weight halves the key. With u = 0.25, -ln(u) is about 1.386, so
                    // the key is 1.386 at weight 1 and 0.693 at weight 2; specialised entries
                    // therefore tend to rank earlier. Equal keys fall back to item order.
                    return new Ranked(entry, -Math.log(Math.max(unit, 0x1.0p-53)) / weight);
                })
                .sorted(Comparator.comparingDouble(Ranked::key).thenComparing(ranked -> ranked.entry().item()))
                .toList();
        // Rank 2 gives 8 + 2 * 2 = 12 slots, or fewer when fewer rotating entries are eligible.
        int slots = Math.min(BASE_ROTATING_OFFERS + ROTATING_OFFERS_PER_RANK * rank, rotating.size());
        // With share 0.5 and 12 slots each namespace may fill 6; the cap is at least 1, and share
        // 1.0 imposes no limit.
        int namespaceCap = Math.max(1, (int) Math.floor(catalog.maximumNamespaceShare() * Math.max(1, slots)));
        Map<String, Integer> perNamespace = new HashMap<>();
        List<TraderCatalogEntry> picks = new ArrayList<>();
        // First make sure the stock spans the required number of namespaces (as far as available),
        // then fill by rank while no namespace exceeds its share.
        Set<String> namespaces = new LinkedHashSet<>();
        for (Ranked ranked : rotating) {
            // Takes the best-ranked entry of each new namespace until the minimum count is reached
            // or the slots run out. Because the cap is at least 1, this pass never exceeds it.
            if (picks.size() >= slots || namespaces.size() >= catalog.minimumNamespacesPerStock()) break;
            if (namespaces.add(namespace(ranked.entry()))) {
                picks.add(ranked.entry());
                perNamespace.merge(namespace(ranked.entry()), 1, Integer::sum);
            }
        }
        for (Ranked ranked : rotating) {
            if (picks.size() >= slots) break;
            if (picks.contains(ranked.entry())) continue;
            String namespace = namespace(ranked.entry());
            // Slots can stay unfilled when all remaining entries belong to namespaces already at
            // their cap.
            if (perNamespace.getOrDefault(namespace, 0) >= namespaceCap) continue;
            picks.add(ranked.entry());
            perNamespace.merge(namespace, 1, Integer::sum);
        }
        // Output order is independent of rank: guaranteed entries by item id, then rotating picks
        // by item id.
        picks.sort(Comparator.comparing(TraderCatalogEntry::item));
        chosen.addAll(picks);
        List<StockOffer> offers = new ArrayList<>();
        for (TraderCatalogEntry entry : chosen) {
            if (offers.size() >= MAXIMUM_OFFERS_PER_TIER) break;
            int span = entry.maxQuantity() - entry.minQuantity();
            int draw = (int) Math.floorMod(hash(worldSeed, settlementId, traderId, epoch, tier, "quantity",
                    entry.item()), span + 1);
            // The draw lies in 0..span, and the rank bonus adds span * min(rank, 4) / 8, at most
            // half the span. Quantities 4..12 with draw 5 and rank 2 give 4 + 5 + 2 = 11; rank 4
            // with draw 7 gives 15, clamped to 12.
            int quantity = Math.min(entry.maxQuantity(), entry.minQuantity() + draw + (span * Math.min(rank, 4)) / 8);
            // Eligibility ensures minTraderTier <= tier, so minimumTier is the entry's own minimum
            // tier.
            offers.add(new StockOffer(entry.item(), entry.parsedCategory(), Math.min(entry.minTraderTier(), tier),
                    Math.max(1, quantity), entry.quoteTerms().buyUnitPrice(), entry.guaranteed()));
        }
        return List.copyOf(offers);
    }

    private static boolean specialised(TraderCatalogEntry entry, String specialization) {
        return specialization != null && !specialization.isBlank() && entry.specializations().contains(specialization);
    }

    private static String namespace(TraderCatalogEntry entry) {
        // Relies on the colon that catalog validation requires in every item id.
        return entry.item().substring(0, entry.item().indexOf(':'));
    }

    /** Non-negative long from the first eight bytes of SHA-256 over the parts, separated by 0x1F. */
    private static long hash(Object... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (int index = 0; index < parts.length; index++) {
                // The separator byte sits between parts, so parts "ab","c" and "a","bc" feed
                // different bytes; null parts hash as the text "null".
                if (index > 0) digest.update((byte) 31);
                digest.update(String.valueOf(parts[index]).getBytes(StandardCharsets.UTF_8));
            }
            return ByteBuffer.wrap(digest.digest(), 0, Long.BYTES).getLong() & Long.MAX_VALUE;
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }
}
