/*
 * Holds one snapshot of a trader's menu state and converts it to and from a
 * RegistryFriendlyByteBuf, checking its rules on every construction, whether built locally or
 * decoded. The top-level read and write walk one fixed field order and hand each nested view
 * record to its own private read/write pair, so every read must consume fields in exactly the
 * order its write emits them. Compact constructors enforce the bounds: tier sets run densely from
 * T1 to the highest unlocked tier, each tier caps its offers and missions, sell quotes are keyed
 * by their own item ID and stored sorted, and a frozen mission reward may exceed its base only by
 * a limited margin. Optional sections travel behind a presence boolean.
 */
package de.quavero.settlements.runtime.economy;

import de.calsator.world.port201.RegistryFriendlyByteBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** Bounded data sent with the tiered trader menu. */
public record TraderMenuData(
        UUID traderUuid,
        UUID settlementUuid,
        String traderName,
        String specialization,
        long worldDay,
        long stockEpoch,
        int highestUnlockedTier,
        List<TierOfferView> tierOffers,
        Map<String, SellQuoteView> sellQuotes,
        ActiveMissionView activeMission,
        boolean progressionActive,
        int progressionValue,
        int progressionThreshold,
        RouteOfferView routeOffer,
        ActiveRouteView activeRoute,
        boolean finalTierUnlocked
) {
    /**
     * Written first by write; read rejects any other value before touching the rest of the buffer,
     * so both sides must agree on this layout.
     */
    public static final int WIRE_VERSION = 2;

    /**
     * Caps the number of sell quote entries, checked both in the constructor and in read before a
     * map is sized from an untrusted count.
     */
    private static final int MAXIMUM_SELL_QUOTE_PAYLOAD = 4096;

    /**
     * Validates and normalizes every component; decoded data passes through here too, so read
     * relies on these checks for rules it does not test itself.
     */
    public TraderMenuData {
        if (highestUnlockedTier < 1 || highestUnlockedTier > 6) {
            throw new IllegalArgumentException("highest unlocked tier must be 1..6");
        }
        // List.copyOf throws NullPointerException on a null list or element and yields an
        // unmodifiable copy, so the checks below run on the stored list, not the caller's.
        tierOffers = List.copyOf(tierOffers);
        // With highestUnlockedTier 3 exactly three sets are required, and the loop below demands
        // their tiers be 1, 2, 3 in that order, so tier(n) can index position n - 1.
        if (tierOffers.size() != highestUnlockedTier) {
            throw new IllegalArgumentException("one offer set is required for every unlocked tier");
        }
        for (int index = 0; index < tierOffers.size(); index++) {
            if (tierOffers.get(index).tier() != index + 1) {
                throw new IllegalArgumentException("tier offer sets must be ordered T1..highest");
            }
        }
        // Null is rejected here because the loop below iterates the map; an empty map is allowed.
        if (sellQuotes == null || sellQuotes.size() > MAXIMUM_SELL_QUOTE_PAYLOAD) {
            throw new IllegalArgumentException("sell quote payload exceeds bounded menu size");
        }
        // Quotes are kept sorted by item ID.
        var ordered = new TreeMap<String, SellQuoteView>();
        for (var entry : sellQuotes.entrySet()) {
            var quote = entry.getValue();
            // Key and item ID must match, since only the quote itself is written and read rebuilds
            // the key from quote.itemId().
            if (entry.getKey() == null || quote == null || !entry.getKey().equals(quote.itemId())) {
                throw new IllegalArgumentException("sell quote map key must match its item ID");
            }
            ordered.put(entry.getKey(), quote);
        }
        // Copying the TreeMap into a LinkedHashMap keeps the sorted order behind an unmodifiable
        // view, so write emits quotes in item ID order whatever order the caller supplied.
        sellQuotes = Collections.unmodifiableMap(new LinkedHashMap<>(ordered));
        // Progression value may be zero but the threshold must be at least 1.
        if (progressionValue < 0 || progressionThreshold < 1) {
            throw new IllegalArgumentException("invalid progression display values");
        }
    }

    /**
     * One-based lookup; because the list length equals highestUnlockedTier, asking for tier 4 when
     * the highest is 3 throws instead of returning a locked tier.
     */
    public TierOfferView tier(int tier) {
        if (tier < 1 || tier > tierOffers.size()) {
            throw new IllegalArgumentException("tier is not unlocked: " + tier);
        }
        return tierOffers.get(tier - 1);
    }

    /**
     * Offers and mission offers available at one tier; the enclosing constructor fixes its
     * position in the tier list.
     */
    public record TierOfferView(
            int tier,
            List<OfferView> offers,
            List<MissionOfferView> missions
    ) {
        public TierOfferView {
            if (tier < 1 || tier > 6) {
                throw new IllegalArgumentException("tier must be 1..6");
            }
            offers = List.copyOf(offers);
            missions = List.copyOf(missions);
            // Per-tier caps of 45 offers and 5 missions; read enforces the same limits before
            // allocating.
            if (offers.size() > 45 || missions.size() > 5) {
                throw new IllegalArgumentException("tier offer payload exceeds bounded menu size");
            }
            var items = new HashSet<String>();
            for (var offer : offers) {
                // An offer may appear at its own tier or any higher one: at tier 2 an offer with
                // minimumTier 3 is rejected, minimumTier 1 or 2 is accepted, and a repeated item
                // ID fails the set insert.
                if (offer.minimumTier() > tier || !items.add(offer.itemId())) {
                    throw new IllegalArgumentException("tier offers contain a locked or duplicate item");
                }
            }
            var missionIds = new HashSet<UUID>();
            for (var mission : missions) {
                // Every mission must carry this set's tier, which keeps tiers consistent since
                // MissionOfferView checks nothing itself.
                if (mission.tier() != tier || !missionIds.add(mission.missionUuid())) {
                    throw new IllegalArgumentException("mission offers contain a mixed or duplicate tier");
                }
            }
        }

        /**
         * Reads tier, offer count, offers, mission count, missions, mirroring write; each count is
         * range-checked before the list is sized.
         */
        private static TierOfferView read(RegistryFriendlyByteBuf buffer) {
            var tier = buffer.m_130242_();
            int offerCount = buffer.m_130242_();
            if (offerCount < 0 || offerCount > 45) {
                throw new IllegalArgumentException("invalid trader offer count " + offerCount);
            }
            var offers = new ArrayList<OfferView>(offerCount);
            for (int index = 0; index < offerCount; index++) {
                offers.add(OfferView.read(buffer));
            }
            int missionCount = buffer.m_130242_();
            if (missionCount < 0 || missionCount > 5) {
                throw new IllegalArgumentException("invalid mission count " + missionCount);
            }
            var missions = new ArrayList<MissionOfferView>(missionCount);
            for (int index = 0; index < missionCount; index++) {
                missions.add(MissionOfferView.read(buffer));
            }
            return new TierOfferView(tier, offers, missions);
        }

        /**
         * Emits counts before elements so read knows how many nested records follow.
         */
        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.m_130130_(tier);
            buffer.m_130130_(offers.size());
            offers.forEach(offer -> offer.write(buffer));
            buffer.m_130130_(missions.size());
            missions.forEach(mission -> mission.write(buffer));
        }
    }

    /**
     * One purchasable item line within a tier.
     */
    public record OfferView(
            String itemId,
            String category,
            int minimumTier,
            int cycleQuantity,
            int remaining,
            int unitBuyPrice,
            boolean guaranteed,
            String rarity,
            String stats
    ) {
        public OfferView {
            // The result of TraderQuoteRules.buy is discarded, so only an exception it throws can
            // affect construction.
            TraderQuoteRules.buy(unitBuyPrice, 1, 0);
            // Remaining stock stays within the cycle: with cycleQuantity 10, remaining may be 0 to
            // 10 and 11 is rejected.
            if (cycleQuantity < 1 || remaining < 0 || remaining > cycleQuantity) {
                throw new IllegalArgumentException("invalid offer quantity");
            }
        }

        /**
         * Arguments are read in component order, which must match write field for field.
         */
        private static OfferView read(RegistryFriendlyByteBuf buffer) {
            return new OfferView(
                    buffer.m_130136_(256),
                    buffer.m_130136_(32),
                    buffer.m_130242_(),
                    buffer.m_130242_(),
                    buffer.m_130242_(),
                    buffer.m_130242_(),
                    buffer.readBoolean(),
                    buffer.m_130136_(32),
                    buffer.m_130136_(256)
            );
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.m_130072_(itemId, 256);
            buffer.m_130072_(category, 32);
            buffer.m_130130_(minimumTier);
            buffer.m_130130_(cycleQuantity);
            buffer.m_130130_(remaining);
            buffer.m_130130_(unitBuyPrice);
            buffer.writeBoolean(guaranteed);
            buffer.m_130072_(rarity, 32);
            buffer.m_130072_(stats, 256);
        }
    }

    /**
     * Sell-side pricing for one item, keyed by itemId in the parent's sellQuotes.
     */
    public record SellQuoteView(
            String itemId,
            int buyBasePrice,
            int sellBasisPoints,
            int packageSize,
            int packagePrice
    ) {
        public SellQuoteView {
            if (itemId == null || itemId.isBlank()) {
                throw new IllegalArgumentException("invalid item ID");
            }
            // A Terms instance is built and discarded, so whatever its constructor rejects is
            // rejected here as well.
            new TraderQuoteRules.Terms(buyBasePrice, sellBasisPoints, packageSize, packagePrice);
        }

        /**
         * Copies the catalog entry's quote terms, placing legacySellBasisPoints into
         * sellBasisPoints.
         */
        public static SellQuoteView from(TraderCatalogEntry entry) {
            var terms = entry.quoteTerms();
            return new SellQuoteView(
                    entry.item(),
                    terms.buyUnitPrice(),
                    terms.legacySellBasisPoints(),
                    terms.salePackageSize(),
                    terms.salePackagePrice()
            );
        }

        /**
         * Builds a fresh Terms from the stored fields on every call.
         */
        public TraderQuoteRules.Terms terms() {
            return new TraderQuoteRules.Terms(
                    buyBasePrice,
                    sellBasisPoints,
                    packageSize,
                    packagePrice
            );
        }

        /**
         * Field order mirrors write: item ID, then the four pricing integers.
         */
        private static SellQuoteView read(RegistryFriendlyByteBuf buffer) {
            return new SellQuoteView(
                    buffer.m_130136_(256),
                    buffer.m_130242_(),
                    buffer.m_130242_(),
                    buffer.m_130242_(),
                    buffer.m_130242_()
            );
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.m_130072_(itemId, 256);
            buffer.m_130130_(buyBasePrice);
            buffer.m_130130_(sellBasisPoints);
            buffer.m_130130_(packageSize);
            buffer.m_130130_(packagePrice);
        }
    }

    /**
     * Its constructor adds no checks; the owning TierOfferView enforces matching tier and unique
     * missionUuid.
     */
    public record MissionOfferView(
            UUID missionUuid,
            UUID poiUuid,
            String type,
            int tier,
            int distance,
            String poiName,
            int moneyReward,
            String targetDimension,
            int targetX,
            int targetY,
            int targetZ,
            double activationRadius
    ) {
        /**
         * Coordinates use readInt and the radius readDouble, matching writeInt and writeDouble in
         * write.
         */
        private static MissionOfferView read(RegistryFriendlyByteBuf buffer) {
            return new MissionOfferView(
                    buffer.m_130259_(), buffer.m_130259_(), buffer.m_130136_(48), buffer.m_130242_(),
                    buffer.m_130242_(), buffer.m_130136_(256), buffer.m_130242_(),
                    buffer.m_130136_(256), buffer.readInt(), buffer.readInt(), buffer.readInt(),
                    buffer.readDouble()
            );
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.m_130077_(missionUuid);
            buffer.m_130077_(poiUuid);
            buffer.m_130072_(type, 48);
            buffer.m_130130_(tier);
            buffer.m_130130_(distance);
            buffer.m_130072_(poiName, 256);
            buffer.m_130130_(moneyReward);
            buffer.m_130072_(targetDimension, 256);
            buffer.writeInt(targetX);
            buffer.writeInt(targetY);
            buffer.writeInt(targetZ);
            buffer.writeDouble(activationRadius);
        }
    }

    public record ActiveMissionView(
            UUID missionUuid, String type, int tier, String phase, String poiName,
            int moneyReward, List<String> itemChoices,
            int baseMoneyReward, int rewardChoiceCount
    ) {
        /**
         * For a reward with no bonus: base reward equals the shown reward and one reward choice is
         * assumed.
         */
        public ActiveMissionView(
                UUID missionUuid, String type, int tier, String phase, String poiName,
                int moneyReward, List<String> itemChoices
        ) {
            this(missionUuid, type, tier, phase, poiName,
                    moneyReward, itemChoices, moneyReward, 1);
        }

        public ActiveMissionView {
            itemChoices = List.copyOf(itemChoices);
            // Reward must lie between base and 125% of base, compared in long so large ints cannot
            // overflow; with base 100, rewards 100 to 125 pass and 126 fails because 12600 exceeds
            // 12500.
            if (baseMoneyReward < 1 || moneyReward < baseMoneyReward
                    || (long)moneyReward * 100L > (long)baseMoneyReward * 125L
                    || rewardChoiceCount < 1 || rewardChoiceCount > 2) {
                throw new IllegalArgumentException("Invalid frozen reward view");
            }
        }

        /**
         * Item choices are length-prefixed and come before the base reward and choice count,
         * mirroring write.
         */
        private static ActiveMissionView read(RegistryFriendlyByteBuf buffer) {
            var missionUuid = buffer.m_130259_();
            var type = buffer.m_130136_(48);
            int tier = buffer.m_130242_();
            var phase = buffer.m_130136_(48);
            var poiName = buffer.m_130136_(256);
            int reward = buffer.m_130242_();
            int count = buffer.m_130242_();
            // Caps the item choice list at 5 before allocating; the constructor itself does not
            // bound that list.
            if (count < 0 || count > 5) {
                throw new IllegalArgumentException("invalid reward choice count");
            }
            var choices = new ArrayList<String>(count);
            for (int index = 0; index < count; index++) {
                choices.add(buffer.m_130136_(256));
            }
            int baseReward = buffer.m_130242_();
            int choiceCount = buffer.m_130242_();
            return new ActiveMissionView(
                    missionUuid, type, tier, phase, poiName, reward, choices, baseReward, choiceCount);
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.m_130077_(missionUuid);
            buffer.m_130072_(type, 48);
            buffer.m_130130_(tier);
            buffer.m_130072_(phase, 48);
            buffer.m_130072_(poiName, 256);
            buffer.m_130130_(moneyReward);
            buffer.m_130130_(itemChoices.size());
            itemChoices.forEach(choice -> buffer.m_130072_(choice, 256));
            buffer.m_130130_(baseMoneyReward);
            buffer.m_130130_(rewardChoiceCount);
        }
    }

    /**
     * Location and label of a trader, nested inside route views.
     */
    public record TraderMarkerView(
            String targetKey, String name, String symbol, int tier,
            String dimension, int x, int y, int z
    ) {
        private static TraderMarkerView read(RegistryFriendlyByteBuf buffer) {
            return new TraderMarkerView(
                    buffer.m_130136_(128), buffer.m_130136_(256), buffer.m_130136_(48),
                    buffer.m_130242_(), buffer.m_130136_(256), buffer.readInt(),
                    buffer.readInt(), buffer.readInt()
            );
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.m_130072_(targetKey, 128);
            buffer.m_130072_(name, 256);
            buffer.m_130072_(symbol, 48);
            buffer.m_130130_(tier);
            buffer.m_130072_(dimension, 256);
            buffer.writeInt(x);
            buffer.writeInt(y);
            buffer.writeInt(z);
        }
    }

    public record RouteOfferView(
            String claimId, int sourceTier, int unlockedTier,
            int threshold, TraderMarkerView target
    ) {
        /**
         * The target marker is optional and is read only when its presence flag is true.
         */
        private static RouteOfferView read(RegistryFriendlyByteBuf buffer) {
            var claim = buffer.m_130136_(256);
            int source = buffer.m_130242_();
            int unlocked = buffer.m_130242_();
            int threshold = buffer.m_130242_();
            var target = buffer.readBoolean() ? TraderMarkerView.read(buffer) : null;
            return new RouteOfferView(claim, source, unlocked, threshold, target);
        }

        /**
         * The presence boolean must precede the marker so read can tell whether one follows.
         */
        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.m_130072_(claimId, 256);
            buffer.m_130130_(sourceTier);
            buffer.m_130130_(unlockedTier);
            buffer.m_130130_(threshold);
            buffer.writeBoolean(target != null);
            if (target != null) {
                target.write(buffer);
            }
        }
    }

    /**
     * Unlike RouteOfferView, its target has no presence flag: read always decodes a marker, so one
     * is expected on the wire.
     */
    public record ActiveRouteView(
            int sourceTier, int targetTier, TraderMarkerView target
    ) {
        private static ActiveRouteView read(RegistryFriendlyByteBuf buffer) {
            return new ActiveRouteView(
                    buffer.m_130242_(), buffer.m_130242_(), TraderMarkerView.read(buffer)
            );
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.m_130130_(sourceTier);
            buffer.m_130130_(targetTier);
            target.write(buffer);
        }
    }

    /**
     * Decodes the full menu in write's order, then builds it through the constructor, which
     * repeats every structural check.
     */
    public static TraderMenuData read(RegistryFriendlyByteBuf buffer) {
        int version = buffer.m_130242_();
        // Version is checked before anything else, so a mismatched layout fails at once instead of
        // misreading later fields.
        if (version != WIRE_VERSION) {
            throw new IllegalArgumentException("unsupported trader menu quote version");
        }
        var trader = buffer.m_130259_();
        var settlement = buffer.m_130259_();
        var traderName = buffer.m_130136_(128);
        var specialization = buffer.m_130136_(32);
        long worldDay = buffer.m_130258_();
        long stockEpoch = buffer.m_130258_();
        // The highest tier and the tier set count are read separately; the constructor rejects the
        // data unless they are equal.
        int unlockedTier = buffer.m_130242_();
        int tierCount = buffer.m_130242_();
        // Bounds the set count to 1..6 before sizing the list.
        if (tierCount < 1 || tierCount > 6) {
            throw new IllegalArgumentException("invalid trader tier set count " + tierCount);
        }
        var tierOffers = new ArrayList<TierOfferView>(tierCount);
        for (int index = 0; index < tierCount; index++) {
            tierOffers.add(TierOfferView.read(buffer));
        }
        int quoteCount = buffer.m_130242_();
        // Rejects a negative or oversized quote count before creating the map.
        if (quoteCount < 0 || quoteCount > MAXIMUM_SELL_QUOTE_PAYLOAD) {
            throw new IllegalArgumentException("invalid trader sell quote count " + quoteCount);
        }
        var quotes = new LinkedHashMap<String, SellQuoteView>(quoteCount);
        for (int index = 0; index < quoteCount; index++) {
            var quote = SellQuoteView.read(buffer);
            // A repeated item ID is rejected here, since the map would otherwise silently keep
            // only the last quote.
            if (quotes.put(quote.itemId(), quote) != null) {
                throw new IllegalArgumentException("duplicate trader sell quote " + quote.itemId());
            }
        }
        // Optional mission, route offer and active route each follow a presence boolean;
        // progression fields and the final-tier flag are always present.
        var hasMission = buffer.readBoolean();
        var mission = hasMission ? ActiveMissionView.read(buffer) : null;
        var progressionActive = buffer.readBoolean();
        int progressValue = buffer.m_130242_();
        int progressThreshold = buffer.m_130242_();
        var hasRoute = buffer.readBoolean();
        var route = hasRoute ? RouteOfferView.read(buffer) : null;
        var hasActiveRoute = buffer.readBoolean();
        var activeRoute = hasActiveRoute ? ActiveRouteView.read(buffer) : null;
        var finalTierUnlocked = buffer.readBoolean();
        return new TraderMenuData(trader, settlement, traderName, specialization,
                worldDay, stockEpoch, unlockedTier, tierOffers, quotes, mission,
                progressionActive, progressValue, progressThreshold, route,
                activeRoute, finalTierUnlocked);
    }

    /**
     * Emits the version, identity fields, tier sets and quotes, then the flagged optional
     * sections, in exactly the order read consumes them.
     */
    public void write(RegistryFriendlyByteBuf buffer) {
        buffer.m_130130_(WIRE_VERSION);
        buffer.m_130077_(traderUuid);
        buffer.m_130077_(settlementUuid);
        buffer.m_130072_(traderName, 128);
        buffer.m_130072_(specialization, 32);
        buffer.m_130103_(worldDay);
        buffer.m_130103_(stockEpoch);
        buffer.m_130130_(highestUnlockedTier);
        // The set count is written after highestUnlockedTier even though the constructor makes
        // them equal, because read expects both values.
        buffer.m_130130_(tierOffers.size());
        tierOffers.forEach(offer -> offer.write(buffer));
        buffer.m_130130_(sellQuotes.size());
        // Values are written in the sorted order the constructor established; keys are not
        // written, as read derives them from each quote's item ID.
        sellQuotes.values().forEach(quote -> quote.write(buffer));
        buffer.writeBoolean(activeMission != null);
        if (activeMission != null) {
            activeMission.write(buffer);
        }
        buffer.writeBoolean(progressionActive);
        buffer.m_130130_(progressionValue);
        buffer.m_130130_(progressionThreshold);
        buffer.writeBoolean(routeOffer != null);
        if (routeOffer != null) {
            routeOffer.write(buffer);
        }
        buffer.writeBoolean(activeRoute != null);
        if (activeRoute != null) {
            activeRoute.write(buffer);
        }
        buffer.writeBoolean(finalTierUnlocked);
    }
}
