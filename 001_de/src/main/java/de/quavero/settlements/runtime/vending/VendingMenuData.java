/*
 * Snapshot of one vending node taken when a vending menu opens: its key, dimension and position,
 * its stock epoch and tier, up to twelve buy offers and up to 4096 sell quotes. The canonical
 * constructor validates every field and freezes both collections, and read builds its result
 * through it, so a decoded buffer passes the same checks. write and read must keep the same field
 * order, because the buffer carries the values with no field tags.
 */
package de.quavero.settlements.runtime.vending;

import de.calsator.world.port201.RegistryFriendlyByteBuf;
import de.quavero.settlements.runtime.economy.TraderMenuData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Immutable opening snapshot of a vending menu. */
public record VendingMenuData(String stableNodeKey, String dimension, int interactionX, int interactionY,
                              int interactionZ, long stockEpoch, int effectiveTier, List<OfferView> offers,
                              Map<String, TraderMenuData.SellQuoteView> sellQuotes) {
    /**
     * Upper bound on sell quotes, enforced on construction and again before the decode loop in
     * read.
     */
    public static final int MAXIMUM_SELL_QUOTES = 4096;

    public VendingMenuData(String stableNodeKey, String dimension, int interactionX, int interactionY,
                           int interactionZ, long stockEpoch, int effectiveTier, List<OfferView> offers) {
        // Convenience form with no sell quotes, passing an empty map.
        this(stableNodeKey, dimension, interactionX, interactionY, interactionZ,
                stockEpoch, effectiveTier, offers, Map.of());
    }

    public VendingMenuData(String stableNodeKey, String dimension, int interactionX, int interactionY,
                           int interactionZ, long stockEpoch, int effectiveTier, List<OfferView> offers,
                           Map<String, TraderMenuData.SellQuoteView> sellQuotes) {
        if (sellQuotes == null || sellQuotes.size() > MAXIMUM_SELL_QUOTES)
            throw new IllegalArgumentException("invalid vending sell quote count");
        // Copying through a TreeMap sorts quotes by item id and the LinkedHashMap keeps that
        // order, so write emits them sorted whatever map the caller passed; b:x then a:y becomes
        // a:y, b:x.
        var orderedQuotes = new TreeMap<String, TraderMenuData.SellQuoteView>();
        for (var entry : sellQuotes.entrySet()) {
            var quote = entry.getValue();
            // Each key must equal its quote's item id, match the namespace:path pattern, not be
            // b7_core:dollars and have sale enabled; a null key or value is rejected.
            if (quote == null || entry.getKey() == null || !entry.getKey().equals(quote.itemId())
                    || !quote.itemId().matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
                    || "b7_core:dollars".equals(quote.itemId()) || !quote.terms().saleEnabled())
                throw new IllegalArgumentException("invalid vending sell quote");
            orderedQuotes.put(entry.getKey(), quote);
        }
        var immutableSellQuotes = Collections.unmodifiableMap(new LinkedHashMap<>(orderedQuotes));
        if (stableNodeKey == null || stableNodeKey.isBlank() || stableNodeKey.length() > 256)
            throw new IllegalArgumentException("invalid stable vending node key");
        if (dimension == null || dimension.isBlank() || dimension.length() > 256)
            throw new IllegalArgumentException("invalid vending dimension");
        // The tier must be 1..6 and the epoch non-negative.
        if (stockEpoch < 0L || effectiveTier < 1 || effectiveTier > 6)
            throw new IllegalArgumentException("invalid vending epoch or tier");
        // List.copyOf freezes the offers and throws on a null list or a null element.
        offers = List.copyOf(offers);
        if (offers.size() > 12)
            throw new IllegalArgumentException("vending offer count must be 0..12");
        int basicWaterOffers = 0;
        var seenOfferItems = new HashSet<String>();
        for (var offer : offers) {
            if (!seenOfferItems.add(offer.itemId()))
                throw new IllegalArgumentException("duplicate vending offer " + offer.itemId());
            if (offer.basicWater()) basicWaterOffers++;
        }
        // A non-empty menu needs exactly one basicWater offer and an empty one needs none; two
        // flagged offers, or offers with none flagged, throw.
        int expectedBasicWaterOffers = offers.isEmpty() ? 0 : 1;
        if (basicWaterOffers != expectedBasicWaterOffers)
            throw new IllegalArgumentException("vending menu requires " + expectedBasicWaterOffers
                    + " featured offer(s)");
        this.stableNodeKey = stableNodeKey;
        this.dimension = dimension;
        this.interactionX = interactionX;
        this.interactionY = interactionY;
        this.interactionZ = interactionZ;
        this.stockEpoch = stockEpoch;
        this.effectiveTier = effectiveTier;
        this.offers = offers;
        this.sellQuotes = immutableSellQuotes;
    }

    public static VendingMenuData read(RegistryFriendlyByteBuf buf) {
        String stableNodeKey = buf.m_130136_(256);
        String dimension = buf.m_130136_(256);
        // Fields are read in exactly the order write emits them.
        int x = buf.readInt(), y = buf.readInt(), z = buf.readInt();
        long epoch = buf.m_130258_();
        int tier = buf.m_130242_(), count = buf.m_130242_();
        // The count is bounded before it sizes the ArrayList, so a bad count cannot request a huge
        // allocation.
        if (count < 0 || count > 12)
            throw new IllegalArgumentException("invalid vending offer count " + count);
        var offers = new ArrayList<OfferView>(count);
        for (int i = 0; i < count; i++)
            offers.add(new OfferView(buf.m_130136_(256), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean()));
        int sellQuoteCount = buf.m_130242_();
        if (sellQuoteCount < 0 || sellQuoteCount > MAXIMUM_SELL_QUOTES)
            throw new IllegalArgumentException("invalid vending sell quote count");
        var sellQuotes = new LinkedHashMap<String, TraderMenuData.SellQuoteView>();
        for (int index = 0; index < sellQuoteCount; index++) {
            var quote = new TraderMenuData.SellQuoteView(buf.m_130136_(256), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
            // A repeated item id throws instead of one quote silently replacing another.
            if (sellQuotes.put(quote.itemId(), quote) != null)
                throw new IllegalArgumentException("duplicate vending sell quote");
        }
        // Final validation runs in the canonical constructor, which also re-sorts the quotes by
        // item id.
        return new VendingMenuData(stableNodeKey, dimension, x, y, z, epoch, tier, offers, sellQuotes);
    }

    public void write(RegistryFriendlyByteBuf buf) {
        buf.m_130072_(stableNodeKey, 256);
        buf.m_130072_(dimension, 256);
        buf.writeInt(interactionX);
        buf.writeInt(interactionY);
        buf.writeInt(interactionZ);
        buf.m_130103_(stockEpoch);
        buf.m_130130_(effectiveTier);
        // Each list is preceded by its size so read can bound its loop before decoding.
        buf.m_130130_(offers.size());
        for (var offer : offers) {
            buf.m_130072_(offer.itemId(), 256);
            buf.m_130130_(offer.cycleQuantity());
            buf.m_130130_(offer.remaining());
            buf.m_130130_(offer.unitPrice());
            buf.writeBoolean(offer.basicWater());
        }
        buf.m_130130_(sellQuotes.size());
        // Iterates the key-sorted map, so equal snapshots produce the same byte layout.
        for (var quote : sellQuotes.values()) {
            buf.m_130072_(quote.itemId(), 256);
            buf.m_130130_(quote.buyBasePrice());
            buf.m_130130_(quote.sellBasisPoints());
            buf.m_130130_(quote.packageSize());
            buf.m_130130_(quote.packagePrice());
        }
    }

    public record OfferView(String itemId, int cycleQuantity, int remaining, int unitPrice, boolean basicWater) {
        public OfferView(String itemId, int cycleQuantity, int remaining, int unitPrice, boolean basicWater) {
            // Item ids are limited to 256 characters, the same string limit read and write use.
            if (itemId == null || itemId.length() > 256 || !itemId.matches("[a-z0-9_.-]+:[a-z0-9/._-]+"))
                throw new IllegalArgumentException("invalid vending item ID");
            if ("b7_core:dollars".equals(itemId))
                throw new IllegalArgumentException("currency cannot be vending merchandise");
            // cycleQuantity must be 1..8, remaining 0..cycleQuantity and unitPrice positive;
            // cycleQuantity 4 with remaining 5 throws.
            if (cycleQuantity <= 0 || cycleQuantity > 8
                    || remaining < 0 || remaining > cycleQuantity || unitPrice <= 0)
                throw new IllegalArgumentException("invalid vending offer values for " + itemId);
            this.itemId = itemId;
            this.cycleQuantity = cycleQuantity;
            this.remaining = remaining;
            this.unitPrice = unitPrice;
            this.basicWater = basicWater;
        }
    }
}
