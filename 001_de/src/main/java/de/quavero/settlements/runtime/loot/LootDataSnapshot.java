/*
 * Holds one immutable view of the loot catalog: entries by registry id, one profile per loot
 * class, eligible entry lists per class and tier, the currency id with an availability flag, the
 * respawn policy and a generation number. The package-private constructor copies every map and
 * list it receives and keeps their iteration order, so later changes to the caller's collections
 * do not show through. Readers get a class's LootProfile from profile; its nested records carry
 * the stack, value, money, shop and selection rules. They get the candidate entries for a class
 * and tier from eligibleEntries.
 */
package de.quavero.settlements.runtime.loot;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class LootDataSnapshot {
    public static final String REQUIRED_CURRENCY = "b7_core:dollars";

    private final Map<String, LootEntry> entriesById;
    private final Map<LootClass, LootProfile> profilesByClass;
    private final Map<LootClass, Map<Integer, List<LootEntry>>> eligibleByClassAndTier;
    private final String currencyRegistryId;
    /**
     * Kept apart from currencyRegistryId: the empty snapshot still names REQUIRED_CURRENCY but
     * marks it unavailable.
     */
    private final boolean currencyAvailable;
    private final RespawnPolicy respawnPolicy;
    private final long generation;

    LootDataSnapshot(Map<String, LootEntry> entriesById,
                     Map<LootClass, LootProfile> profilesByClass,
                     Map<LootClass, Map<Integer, List<LootEntry>>> eligibleByClassAndTier,
                     String currencyRegistryId,
                     boolean currencyAvailable,
                     RespawnPolicy respawnPolicy,
                     long generation) {
        this.entriesById = immutableMap(entriesById);
        this.profilesByClass = immutableMap(profilesByClass);
        // The nested map is rebuilt level by level, because a shallow copy would leave the
        // caller's inner maps and lists reachable. List.copyOf throws NullPointerException on a
        // null entry, and a null outer map fails in forEach.
        LinkedHashMap<LootClass, Map<Integer, List<LootEntry>>> eligible = new LinkedHashMap<>();
        eligibleByClassAndTier.forEach((lootClass, byTier) -> {
            LinkedHashMap<Integer, List<LootEntry>> tiers = new LinkedHashMap<>();
            byTier.forEach((tier, entries) -> tiers.put(tier, List.copyOf(entries)));
            eligible.put(lootClass, Collections.unmodifiableMap(tiers));
        });
        this.eligibleByClassAndTier = Collections.unmodifiableMap(eligible);
        this.currencyRegistryId = Objects.requireNonNull(currencyRegistryId, "currencyRegistryId");
        this.currencyAvailable = currencyAvailable;
        this.respawnPolicy = Objects.requireNonNull(respawnPolicy, "respawnPolicy");
        this.generation = generation;
    }

    public static LootDataSnapshot empty() {
        // Respawn must be built as (false, 0), since RespawnPolicy rejects a disabled policy with
        // any other day count.
        return new LootDataSnapshot(Map.of(), Map.of(), Map.of(), REQUIRED_CURRENCY, false, new RespawnPolicy(false, 0), 0L);
    }

    public Map<String, LootEntry> entriesById() { return entriesById; }
    public Map<LootClass, LootProfile> profilesByClass() { return profilesByClass; }
    public LootProfile profile(LootClass lootClass) {
        // Fails loudly instead of returning null: a null class throws NullPointerException, and a
        // class with no profile throws IllegalStateException.
        LootProfile value = profilesByClass.get(Objects.requireNonNull(lootClass, "lootClass"));
        if (value == null) throw new IllegalStateException("missing loot profile " + lootClass);
        return value;
    }
    /**
     * Never returns null. An unknown class or tier gives an empty list. The entries come cheapest
     * first (by buy reference, then id).
     */
    public List<LootEntry> eligibleEntries(LootClass lootClass, int tier) {
        // Two lookups, class then tier, each falling back to an immutable empty list. The order of
        // the returned list is the order the builder supplied, kept by List.copyOf.
        Map<Integer, List<LootEntry>> byTier = eligibleByClassAndTier.get(lootClass);
        return byTier == null ? List.of() : byTier.getOrDefault(tier, List.of());
    }
    public String currencyRegistryId() { return currencyRegistryId; }
    public boolean currencyAvailable() { return currencyAvailable; }
    public RespawnPolicy respawnPolicy() { return respawnPolicy; }
    public long generation() { return generation; }

    private static <K, V> Map<K, V> immutableMap(Map<K, V> source) {
        // Copying into a LinkedHashMap before wrapping keeps the source's iteration order and
        // detaches the result from the source map.
        return Collections.unmodifiableMap(new LinkedHashMap<>(source));
    }

    public enum Mode { LOOT, SHOP }

    public record LootEntry(String registryId, String modId, String displayName, LootCategory category,
                            Set<String> semanticCategories, int minTier, int maxTier, int maxStackSize,
                            int defaultLootStackCap, int buyReference, int sellReference, String rarity,
                            Set<LootClass> allowedContainers, Set<LootClass> forbiddenContainers,
                            boolean lootAllowed, boolean tradeAllowed, boolean sellable, String exclusionReason,
                            String source) {
        public LootEntry {
            // All text fields except exclusionReason must be non-null. Set.copyOf makes the three
            // sets immutable and throws on a null set or a null element.
            Objects.requireNonNull(registryId, "registryId"); Objects.requireNonNull(modId, "modId"); Objects.requireNonNull(displayName, "displayName");
            Objects.requireNonNull(category, "category"); semanticCategories = Set.copyOf(semanticCategories);
            Objects.requireNonNull(rarity, "rarity"); allowedContainers = Set.copyOf(allowedContainers);
            forbiddenContainers = Set.copyOf(forbiddenContainers); Objects.requireNonNull(source, "source");
        }
        /**
         * An entry counts as currency only through its category; registryId is not compared with
         * the currency id.
         */
        public boolean currency() { return this.category == LootCategory.CURRENCY; }
    }

    public record StackCaps(int defaultCap, Map<LootCategory, Integer> categoryOverrides) {
        public StackCaps { categoryOverrides = Map.copyOf(categoryOverrides); }
        /**
         * An override replaces the default for one category. With default 16 and WEAPON mapped to
         * 1, cap(WEAPON) gives 1 and any other category gives 16.
         */
        public int cap(LootCategory category) { return categoryOverrides.getOrDefault(category, defaultCap); }
    }

    public record ValueBudget(double missionRewardFraction, boolean moneyIncludedAtNominalValue) {
    }

    public record MoneyRule(boolean allowed, double chance, double maximumMissionRewardFraction,
                            boolean separateFromItemCategoryRolls) {
    }

    public record ShopRules(int minimumOffers, int maximumOffers, String guaranteedOffer,
                            String stockRefreshEpoch, String priceFormula, boolean sellToMachine,
                            boolean dropInventoryOrPaidMoneyWhenBroken) {
    }

    public record SelectionRules(Map<LootCategory, Double> categoryWeights, Map<String, Double> semanticWeights,
                                 Map<LootCategory, Double> categoryOpeningChanceCaps,
                                 Map<String, Double> semanticOpeningChanceCaps, Map<String, Double> rarityWeights,
                                 Set<String> highGradeWeaponRarities, double simpleWeaponOpeningChance,
                                 double highGradeWeaponOpeningChance, int highGradeWeaponMinimumTier, int maxTotalItems) {
        public SelectionRules {
            categoryWeights = Map.copyOf(categoryWeights);
            semanticWeights = Map.copyOf(semanticWeights);
            categoryOpeningChanceCaps = Map.copyOf(categoryOpeningChanceCaps);
            semanticOpeningChanceCaps = Map.copyOf(semanticOpeningChanceCaps);
            rarityWeights = Map.copyOf(rarityWeights);
            highGradeWeaponRarities = Set.copyOf(highGradeWeaponRarities);
        }

        /**
         * An unlisted category gets the neutral weight 1.0.
         */
        public double categoryWeight(LootCategory category) { return categoryWeights.getOrDefault(category, 1.0D); }
        /**
         * Unlike the other weights, an unlisted rarity weighs 0.0.
         */
        public double rarityWeight(String rarity) { return rarityWeights.getOrDefault(rarity, 0.0D); }
        public double semanticWeight(Set<String> semantics) {
            double weight = 1.0D;
            // The weights of all tags are multiplied, and unlisted tags count as 1.0. For tags {a,
            // b} with a mapped to 2.0 and b unlisted, the result is 2.0 × 1.0 = 2.0. An empty set
            // gives 1.0.
            for (String semantic : semantics) weight *= semanticWeights.getOrDefault(semantic, 1.0D);
            return weight;
        }

        public boolean highGradeWeapon(LootEntry entry) {
            // Only weapons qualify, either by tier or by rarity. With a minimum tier of 4, a
            // weapon with minTier 4 qualifies, a minTier-2 weapon whose rarity is in the set also
            // qualifies, and no non-weapon does.
            return entry.category() == LootCategory.WEAPON
                    && (entry.minTier() >= highGradeWeaponMinimumTier
                    || highGradeWeaponRarities.contains(entry.rarity()));
        }
    }

    public record LootProfile(LootClass lootClass, Mode mode, boolean lootGenerationEnabled, boolean freeLoot,
                              double emptyChance, double acceptedEmptyChanceMinimum,
                              double acceptedEmptyChanceMaximum, int minimumRolls, int maximumRolls,
                              int maxDistinctStacks, int minLootTier, int maxLootTier,
                              Set<LootCategory> allowedCategories, Set<LootCategory> forbiddenCategories,
                              Set<String> requiredSemanticCategoriesAny, Set<String> forbiddenSemanticCategories,
                              StackCaps stackCaps, ValueBudget valueBudget, MoneyRule money, ShopRules shopRules,
                              SelectionRules selectionRules, List<String> specialRules) {
        public LootProfile {
            // Only lootClass, mode, money and selectionRules are null-checked. Set.copyOf and
            // List.copyOf also reject null collections, but the other record components are stored
            // as given.
            Objects.requireNonNull(lootClass, "lootClass"); Objects.requireNonNull(mode, "mode");
            allowedCategories = Set.copyOf(allowedCategories); forbiddenCategories = Set.copyOf(forbiddenCategories);
            requiredSemanticCategoriesAny = Set.copyOf(requiredSemanticCategoriesAny);
            forbiddenSemanticCategories = Set.copyOf(forbiddenSemanticCategories);
            Objects.requireNonNull(money, "money"); Objects.requireNonNull(selectionRules, "selectionRules");
            specialRules = List.copyOf(specialRules);
        }
        /**
         * Both bounds are inclusive. With min 2 and max 4, tiers 2 and 4 pass and 5 fails. If min
         * is above max, no tier passes.
         */
        public boolean tierPermitted(int tier) { return tier >= minLootTier && tier <= maxLootTier; }
    }

    public record RespawnPolicy(boolean enabled, int dtcDays) {
        public RespawnPolicy {
            // Enabled and day count must agree. (true, 0) and (false, 3) both throw, while (true,
            // 1) and (false, 0) are accepted.
            if (enabled && dtcDays < 1) throw new IllegalArgumentException("enabled respawn requires a positive DTC day count");
            if (!enabled && dtcDays != 0) throw new IllegalArgumentException("disabled respawn must have a zero day count");
        }
    }
}
