/*
 * Validates trader catalog documents into immutable snapshots and hands them out. replace merges
 * the documents in order and checks each entry through problem. It records rejected items with
 * their reason and stores the result as the analysis snapshot with the next generation. Live
 * trading reads snapshot(), which follows the live analysis epoch, so a successful replace alone
 * does not change what the runtime trades; analysisSnapshot() returns the last replace result.
 */
package de.quavero.settlements.runtime.economy;

import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Holder of the trader item catalog. Reloads publish a validated analysis snapshot with the next
 * generation; the runtime reads the snapshot pinned in the live analysis epoch.
 */
public final class TraderCatalog {
    public static final String DEFAULT_CURRENCY = "b7_core:dollars";
    public static final int DEFAULT_MINIMUM_NAMESPACES_PER_STOCK = 1;
    public static final double DEFAULT_MAXIMUM_NAMESPACE_SHARE = 1.0D;
    /**
     * Generation 0, with no entries and trading disabled. It is returned while no live epoch
     * exists, and the first successful replace counts up from it to generation 1.
     */
    private static final Snapshot BOOTSTRAP = Snapshot.create(Map.of(), Map.of(), DEFAULT_CURRENCY, false,
            DEFAULT_MINIMUM_NAMESPACES_PER_STOCK, DEFAULT_MAXIMUM_NAMESPACE_SHARE, 0L);
    private static final TraderCatalog INSTANCE = new TraderCatalog();

    /**
     * volatile so readers on other threads see the latest assignment from replace without taking
     * the lock.
     */
    private volatile Snapshot analysis = BOOTSTRAP;

    private TraderCatalog() {}

    public static TraderCatalog get() {
        return INSTANCE;
    }

    /** The snapshot of the live analysis epoch, or the empty (trading disabled) bootstrap snapshot. */
    public Snapshot snapshot() {
        DtcAnalysisEpoch epoch = DtcAnalysisEpochStore.get().state().liveCandidate();
        return epoch == null ? BOOTSTRAP : epoch.bundle().traderCatalog();
    }

    /** The most recently validated reload result. */
    public Snapshot analysisSnapshot() {
        return analysis;
    }

    /**
     * Validates the documents (in the given order; a later file may not repeat an item) and
     * publishes them as the next generation. Invalid entries are skipped with a reason; an
     * invalid document header throws and keeps the previous snapshot.
     */
    public synchronized Snapshot replace(List<TraderCatalogDocument> documents) {
        Objects.requireNonNull(documents, "documents");
        Map<String, TraderCatalogEntry> entries = new LinkedHashMap<>();
        Map<String, String> skipped = new TreeMap<>();
        String currency = DEFAULT_CURRENCY;
        // Trading starts enabled only when at least one document exists; an empty list yields a
        // disabled catalog with the default currency and limits.
        boolean enabled = !documents.isEmpty();
        int minimumNamespaces = DEFAULT_MINIMUM_NAMESPACES_PER_STOCK;
        double maximumShare = DEFAULT_MAXIMUM_NAMESPACE_SHARE;
        for (TraderCatalogDocument document : documents) {
            // Header checks throw before the analysis field is assigned, so a bad header in any
            // document leaves the previous snapshot and generation in place.
            if (document.schemaVersion() != 1) {
                throw new IllegalArgumentException("unsupported trader catalog schema " + document.schemaVersion());
            }
            if (document.currency() == null || !document.currency().matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
                throw new IllegalArgumentException("trader catalog currency is invalid: " + document.currency());
            }
            // The last document's currency wins, and each document's entries are checked against
            // the currency in force while that document is read.
            currency = document.currency();
            // One document with tradingEnabled false disables the whole catalog; null or true
            // leave the current value.
            if (Boolean.FALSE.equals(document.tradingEnabled())) enabled = false;
            // For both limits the last non-null value wins; out-of-range values throw like a bad
            // header.
            if (document.minimumNamespacesPerStock() != null) {
                if (document.minimumNamespacesPerStock() < 1) {
                    throw new IllegalArgumentException("minimumNamespacesPerStock must be positive");
                }
                minimumNamespaces = document.minimumNamespacesPerStock();
            }
            if (document.maximumNamespaceShare() != null) {
                double share = document.maximumNamespaceShare();
                if (!(share > 0.0D && share <= 1.0D)) {
                    throw new IllegalArgumentException("maximumNamespaceShare must lie in (0, 1]");
                }
                maximumShare = share;
            }
            for (TraderCatalogEntry entry : document.entries()) {
                String reason = problem(entry, currency);
                // Duplicates are detected only after the entry passed its own checks. The first
                // accepted occurrence is kept and any later one is skipped, whether it is in the
                // same document or a later one.
                if (reason == null && entries.containsKey(entry.item())) reason = "duplicate item";
                if (reason != null) {
                    // Keyed by item id, so several rejected entries with the same id, or several
                    // without an id, keep only the last reason.
                    skipped.put(entry == null || entry.item() == null ? "<missing item>" : entry.item(), reason);
                    continue;
                }
                entries.put(entry.item(), entry);
            }
        }
        Snapshot replacement = Snapshot.create(entries, skipped, currency, enabled, minimumNamespaces, maximumShare,
                analysis.generation() + 1L);
        analysis = replacement;
        return replacement;
    }

    /**
     * Returns the reason of the first failing check, or null. For example, "minecraft:bread" with
     * modId "minecraft", category "food", tiers 1..3, guaranteed only, weight 5, price 10 and
     * quantities 1..16 passes. With modId "farm" it stops at the namespace check, and with
     * maxTraderTier 7 it stops at the tier check.
     */
    private static String problem(TraderCatalogEntry entry, String currency) {
        if (entry == null || entry.item() == null || !entry.item().matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
            return "invalid item id";
        }
        if (entry.item().equals(currency)) return "currency item";
        if (SurvivalInstinctContentPolicy.isTradeBlocked(entry.item())) return "trade blocked";
        if (entry.modId() == null || !entry.item().startsWith(entry.modId() + ":")) return "mod id differs from namespace";
        // Both calls are made only for their exceptions; the exception message becomes the skip
        // reason.
        try {
            entry.parsedCategory();
            entry.quoteTerms();
        } catch (IllegalArgumentException exception) {
            return exception.getMessage();
        }
        if (entry.minTraderTier() < 1 || entry.maxTraderTier() > 6 || entry.minTraderTier() > entry.maxTraderTier()) {
            return "tiers outside 1..6";
        }
        // An entry is either guaranteed or rotating, never both or neither; the stock builder
        // selects each kind on its own path.
        if (entry.guaranteed() == entry.rotating()) return "exactly one of guaranteed and rotating";
        if (entry.weight() < 1 || entry.buyBasePrice() < 1) return "weight and price must be positive";
        if (entry.minQuantity() < 1 || entry.minQuantity() > entry.maxQuantity() || entry.maxQuantity() > 64) {
            return "quantities outside 1..64";
        }
        return null;
    }

    /**
     * Immutable catalog state: entries by item id (in catalog order) and by category, the entries
     * that were skipped with their reason, the currency, whether trading is enabled, the namespace
     * diversity limits of a stock and the generation.
     */
    public record Snapshot(
            Map<String, TraderCatalogEntry> entriesById,
            Map<TraderCategory, List<TraderCatalogEntry>> entriesByCategory,
            Map<String, String> skippedEntries,
            String currencyId,
            boolean tradingEnabled,
            int minimumNamespacesPerStock,
            double maximumNamespaceShare,
            long generation) {
        public static Snapshot create(Map<String, TraderCatalogEntry> entries, Map<String, String> skippedEntries,
                                      String currencyId, boolean tradingEnabled, int minimumNamespacesPerStock,
                                      double maximumNamespaceShare, long generation) {
            // The copy keeps catalog order and detaches the snapshot from the caller's map.
            Map<String, TraderCatalogEntry> byId = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
            EnumMap<TraderCategory, List<TraderCatalogEntry>> grouped = new EnumMap<>(TraderCategory.class);
            for (TraderCatalogEntry entry : byId.values()) {
                // Entries that passed problem already parsed their category, so this does not
                // throw for them; BOOTSTRAP has no entries.
                grouped.computeIfAbsent(entry.parsedCategory(), ignored -> new ArrayList<>()).add(entry);
            }
            // Each list becomes immutable, and only categories that have entries get a key.
            grouped.replaceAll((category, list) -> List.copyOf(list));
            return new Snapshot(byId, Collections.unmodifiableMap(grouped),
                    Collections.unmodifiableMap(new TreeMap<>(skippedEntries)), currencyId, tradingEnabled,
                    minimumNamespacesPerStock, maximumNamespaceShare, generation);
        }

        /** The entry for the item id, or null. */
        public TraderCatalogEntry entry(String itemId) {
            return itemId == null ? null : entriesById.get(itemId);
        }
    }
}
