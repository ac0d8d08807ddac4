/*
 * Builds the merchant view of a trader catalog snapshot. It keeps the snapshot's entries, adds
 * validated supply entries for items not yet offered, and swaps an unmodified default molotov
 * offer for a fixed resale package. The supply entries are read once from the bundled
 * block7_supplies.json. The result is memoized for the most recent input snapshot by identity, so
 * repeated calls with the same snapshot return the same derived object. Supply loading happens in
 * a lazily initialized holder class, and one invalid entry rejects the whole file.
 */
package de.quavero.settlements.runtime.economy;

import com.mojang.logging.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import org.slf4j.Logger;

/**
 * Adds the bundled Block 7 supplies to the merchant stock of a trader catalog
 * snapshot, skipping items the snapshot already offers.
 */
final class Block7ShopCatalog {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Last input snapshot and its merchant view; both are read and written only inside the
     * synchronized forMerchant.
     */
    private static WeakReference<TraderCatalog.Snapshot> previous = new WeakReference<>(null);
    private static TraderCatalog.Snapshot derived;

    private Block7ShopCatalog() {}


    static synchronized TraderCatalog.Snapshot forMerchant(TraderCatalog.Snapshot snapshot) {
        // Disabled trading returns the input as is and leaves the cache untouched.
        if (!snapshot.tradingEnabled()) return snapshot;
        if (previous.get() == snapshot) return derived;

        LinkedHashMap<String, TraderCatalogEntry> entries = new LinkedHashMap<>(snapshot.entriesById());
        // Items already offered, compared by object identity, so a supply entry is skipped when
        // any existing id resolves to the same Item; ids that resolve to no item add nothing.
        var occupiedItems = java.util.Collections.newSetFromMap(new IdentityHashMap<Item, Boolean>());
        for (String id : snapshot.entriesById().keySet()) {
            ResourceLocation location = ResourceLocation.parse(id);
            BuiltInRegistries.f_257033_.m_6612_(location).ifPresent(occupiedItems::add);
        }
        for (TraderCatalogEntry entry : Supplies.ENTRIES) {
            ResourceLocation itemId = ResourceLocation.parse(entry.item());
            Item item = BuiltInRegistries.f_257033_.m_6612_(itemId).orElse(null);
            // An entry is taken only when its id resolves to an item whose m_7981_ value equals
            // that id again, and occupiedItems.add returning false drops a second supply entry for
            // the same item.
            if (item != null && itemId.equals(BuiltInRegistries.f_257033_.m_7981_(item))
                    && occupiedItems.add(item)) {
                entries.putIfAbsent(entry.item(), entry);
            }
        }

        TraderCatalogEntry molotov = entries.get("b7_gear:molotov");
        // correctedMolotovResale returns its argument unchanged when no correction applies,
        // including null, so the reference comparison tells whether anything was replaced.
        TraderCatalogEntry correctedMolotov = correctedMolotovResale(molotov);
        if (correctedMolotov != molotov) {
            entries.put(molotov.item(), correctedMolotov);
        }

        // Entries only grow, so an unchanged size with no molotov correction means nothing was
        // added and the input snapshot itself is reused.
        derived = entries.size() == snapshot.entriesById().size() && correctedMolotov == molotov
                ? snapshot
                : TraderCatalog.Snapshot.create(entries, snapshot.skippedEntries(),
                        snapshot.currencyId(), snapshot.tradingEnabled(),
                        snapshot.minimumNamespacesPerStock(), snapshot.maximumNamespaceShare(),
                        snapshot.generation());
        previous = new WeakReference<>(snapshot);
        LOGGER.debug("Added {} Block 7 offers to merchant stock for pinned catalog generation {}",
                entries.size() - snapshot.entriesById().size(), snapshot.generation());
        return derived;
    }

    /**
     * Holder class: ENTRIES is read on first access, so a missing or invalid bundled file fails
     * then, as an initialization error, rather than when Block7ShopCatalog loads.
     */
    private static final class Supplies {
        private static final List<TraderCatalogEntry> ENTRIES = read();

        private static List<TraderCatalogEntry> read() {
            // The resource name is relative to this class's package.
            var source = java.util.Objects.requireNonNull(
                    Block7ShopCatalog.class.getResourceAsStream("block7_supplies.json"),
                    "Missing bundled Block 7 shop catalog");
            try (source; var reader = new java.io.InputStreamReader(source,
                    java.nio.charset.StandardCharsets.UTF_8)) {
                TraderCatalogDocument document = TraderCatalogJson.read(reader);
                if (document.schemaVersion() != 1 || !document.currencyExclusive()
                        || !"b7_core:dollars".equals(document.currency())
                        || document.currencyFallback() != null) {
                    throw new IllegalArgumentException("Invalid bundled Block 7 shop catalog");
                }
                var seen = new HashSet<String>();
                var entries = new ArrayList<TraderCatalogEntry>();
                for (TraderCatalogEntry raw : document.entries()) {
                    ResourceLocation id = ResourceLocation.parse(raw.item());
                    raw.parsedCategory();
                    // Any invalid entry rejects the whole file rather than being skipped. For
                    // example, an entry for b7_gear:molotov must have modId b7_gear, tiers within
                    // 1 to 6 with min not above max, quantities within 1 to 64, and weight at
                    // least 1. Exactly one of guaranteed and rotating must be set.
                    boolean valid = seen.add(raw.item()) && raw.active()
                            && raw.modId().equals(id.m_135827_())
                            && !SurvivalInstinctContentPolicy.isTradeBlocked(raw.item())
                            && !"b7_core:dollars".equals(raw.item())
                            && raw.minTraderTier() >= 1
                            && raw.minTraderTier() <= raw.maxTraderTier()
                            && raw.maxTraderTier() <= 6
                            && raw.guaranteed() != raw.rotating()
                            && raw.weight() >= 1
                            && raw.minQuantity() >= 1
                            && raw.minQuantity() <= raw.maxQuantity()
                            && raw.maxQuantity() <= 64;
                    if (!valid) {
                        throw new IllegalArgumentException(
                                "Invalid bundled Block 7 shop entry " + raw.item());
                    }
                    // List values in the component rules are copied to immutable lists before the
                    // map itself is copied.
                    var componentRules = new LinkedHashMap<String, Object>(raw.componentRules());
                    componentRules.replaceAll((key, value) ->
                            value instanceof List<?> list ? List.copyOf(list) : value);
                    entries.add(new TraderCatalogEntry(raw.item(), raw.modId(), raw.displayName(),
                            raw.category(), raw.minTraderTier(), raw.maxTraderTier(), raw.weight(),
                            raw.buyBasePrice(), raw.sellMultiplier(), raw.minQuantity(),
                            raw.maxQuantity(), raw.guaranteed(), raw.rotating(), raw.rarity(),
                            List.copyOf(raw.specializations()), Map.copyOf(componentRules),
                            raw.active(), Map.copyOf(raw.analysis()), raw.sellPackageSize(),
                            raw.sellPackagePrice()));
                }
                return List.copyOf(entries);
            } catch (java.io.IOException exception) {
                throw new java.io.UncheckedIOException(
                        "Cannot read bundled Block 7 shop catalog", exception);
            }
        }
    }

    /**
     * With buy price 240, sell multiplier 0.2 and no package fields set, the copy gets sell
     * multiplier 0 and a sell package of size 1 for 5; any other entry is returned as the same
     * reference.
     */
    private static TraderCatalogEntry correctedMolotovResale(TraderCatalogEntry entry) {
        // Only an unmodified default molotov offer is switched to a fixed resale package.
        if (entry == null || !entry.active() || entry.buyBasePrice() != 240
                || entry.sellMultiplier() != 0.2D
                || entry.sellPackageSize() != null || entry.sellPackagePrice() != null) {
            return entry;
        }
        return new TraderCatalogEntry(entry.item(), entry.modId(), entry.displayName(),
                entry.category(), entry.minTraderTier(), entry.maxTraderTier(), entry.weight(),
                entry.buyBasePrice(), 0.0D, entry.minQuantity(), entry.maxQuantity(),
                entry.guaranteed(), entry.rotating(), entry.rarity(), entry.specializations(),
                entry.componentRules(), entry.active(), entry.analysis(), 1, 5);
    }
}
