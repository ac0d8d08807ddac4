/*
 * Checks the parsed loot catalog and profile documents against fixed rules and assembles a
 * LootDataSnapshot. validate first checks schema and currency, then converts each catalog entry
 * through entry and each profile through profile. It then precomputes, for every profile and every
 * tier from 1 to 6, the eligible entries sorted by buy price, using the public eligible filter.
 * The small helpers turn nullable string lists and maps into enum sets and maps, treating null as
 * empty. Any violation throws, either IllegalArgumentException or NullPointerException from
 * requireNonNull, and no snapshot is returned.
 */
package de.quavero.settlements.runtime.loot;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Turns the verified loot catalog and profile documents into a {@link LootDataSnapshot}. Header
 * problems (schema, currency, duplicate ids or profiles, malformed values) throw and keep the
 * previous snapshot; catalog entries whose item is not registered are left out.
 */
public final class LootDataValidator {
    /**
     * Both documents must carry exactly this version.
     */
    public static final int SCHEMA_VERSION = 1;
    /**
     * Entry tiers must lie within MINIMUM_TIER..MAXIMUM_TIER, and eligibility lists are built for
     * every tier in that range.
     */
    public static final int MINIMUM_TIER = 1;
    public static final int MAXIMUM_TIER = 6;

    private LootDataValidator() {}

    /** Whether an item id is registered in the running game. */
    @FunctionalInterface
    public interface RegistryView {
        boolean registered(String registryId);
    }

    /**
     * Order matters: entries are filtered before profiles are built, and eligibility lists are
     * built last from the surviving entries only. generation is passed to the snapshot unchanged.
     */
    public static LootDataSnapshot validate(LootDataParser.Documents documents, RegistryView registry, long generation) {
        Objects.requireNonNull(documents, "documents");
        Objects.requireNonNull(registry, "registry");
        LootCatalogDocument catalog = Objects.requireNonNull(documents.catalog(), "loot catalog");
        LootProfilesDocument profiles = Objects.requireNonNull(documents.profiles(), "loot profiles");
        if (catalog.schemaVersion() != SCHEMA_VERSION || profiles.schemaVersion() != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported loot data schema");
        }
        String currency = LootDataSnapshot.REQUIRED_CURRENCY;
        // The catalog currency must be the required id, exclusive, worth exactly 1 and without
        // fallback. The profiles document only has to repeat the id and also have no fallback.
        if (catalog.currency() == null || !currency.equals(catalog.currency().registryId())
                || !catalog.currency().exclusive() || catalog.currency().nominalValue() != 1
                || catalog.currency().fallback() != null
                || profiles.currency() == null || !currency.equals(profiles.currency().registryId())
                || profiles.currency().fallback() != null) {
            throw new IllegalArgumentException("loot data must use the exclusive currency " + currency);
        }
        // Missing policies count as requiring registry membership, so the stricter filtering is
        // the default.
        boolean membershipRequired = catalog.policies() == null || catalog.policies().runtimeRegistryMembershipRequired();

        Map<String, LootDataSnapshot.LootEntry> entries = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        for (LootCatalogDocument.Entry raw : safe(catalog.entries())) {
            // Duplicates are detected on the raw id before the registry filter, so a repeated id
            // throws even when its item would have been dropped as unregistered.
            if (raw == null || raw.registryId() == null || !seen.add(raw.registryId())) {
                throw new IllegalArgumentException("loot catalog entry ids must be present and unique");
            }
            LootDataSnapshot.LootEntry entry = entry(raw);
            // Unregistered items are skipped silently, and only when membership is required;
            // otherwise they are kept.
            if (membershipRequired && !registry.registered(entry.registryId())) continue;
            entries.put(entry.registryId(), entry);
        }

        LootProfilesDocument.GlobalSelectionRules global = profiles.globalSelectionRules();
        // The global rarity weights and high-grade rarities are handed to every profile; a null
        // value means none.
        Map<String, Double> rarityWeights = global == null || global.rarityWeights() == null ? Map.of() : global.rarityWeights();
        Set<String> highGrade = global == null || global.highGradeWeaponRarities() == null
                ? Set.of() : new LinkedHashSet<>(global.highGradeWeaponRarities());
        Map<LootClass, LootDataSnapshot.LootProfile> byClass = new EnumMap<>(LootClass.class);
        for (LootProfilesDocument.Profile raw : safe(profiles.profiles())) {
            LootDataSnapshot.LootProfile profile = profile(raw, rarityWeights, highGrade);
            // putIfAbsent keeps the first profile, and the check then throws, so two profiles that
            // parse to the same LootClass reject the whole load.
            if (byClass.putIfAbsent(profile.lootClass(), profile) != null) {
                throw new IllegalArgumentException("duplicate loot profile " + profile.lootClass());
            }
        }

        Map<LootClass, Map<Integer, List<LootDataSnapshot.LootEntry>>> eligible = new EnumMap<>(LootClass.class);
        byClass.forEach((lootClass, profile) -> {
            Map<Integer, List<LootDataSnapshot.LootEntry>> byTier = new LinkedHashMap<>();
            // Every class gets a list for each tier from 1 to 6, possibly empty, so the map always
            // has all six tier keys.
            for (int tier = MINIMUM_TIER; tier <= MAXIMUM_TIER; tier++) {
                final int current = tier;
                // Cheapest first: the generator finds the affordable entries as a prefix of this list.
                byTier.put(tier, entries.values().stream().filter(entry -> eligible(entry, profile, current))
                        .sorted(Comparator.comparingInt(LootDataSnapshot.LootEntry::buyReference)
                                .thenComparing(LootDataSnapshot.LootEntry::registryId))
                        .toList());
            }
            eligible.put(lootClass, byTier);
        });

        LootProfilesDocument.GenerationRules rules = profiles.generationRules();
        // Respawn is enabled only when the rules exist and ask for it; the day count is copied
        // only in that case and is 0 otherwise.
        LootDataSnapshot.RespawnPolicy respawn = rules != null && rules.respawnDefault()
                ? new LootDataSnapshot.RespawnPolicy(true, rules.respawnAfterDtcDays())
                : new LootDataSnapshot.RespawnPolicy(false, 0);
        // The snapshot also records whether the currency item itself is registered; this check
        // runs even when membership is not required.
        return new LootDataSnapshot(entries, byClass, eligible, currency, registry.registered(currency), respawn,
                generation);
    }

    /**
     * An entry may be generated in a container of that profile at that tier: it is ordinary
     * loot (not currency, not excluded), the tier lies in both ranges, its category and
     * semantics pass the profile's allow and forbid lists, and the container is allowed for it.
     */
    public static boolean eligible(LootDataSnapshot.LootEntry entry, LootDataSnapshot.LootProfile profile, int tier) {
        // Null arguments yield false rather than throwing.
        if (entry == null || profile == null) return false;
        if (!entry.lootAllowed() || entry.currency() || entry.exclusionReason() != null) return false;
        if (tier < entry.minTier() || tier > entry.maxTier() || !profile.tierPermitted(tier)) return false;
        // An empty allow list means every category is allowed, while the forbid list is applied in
        // either case.
        if (!profile.allowedCategories().isEmpty() && !profile.allowedCategories().contains(entry.category())) return false;
        if (profile.forbiddenCategories().contains(entry.category())) return false;
        // The entry must share at least one semantic category with the required set. For example,
        // required {a, b} passes an entry with {b, c} and fails one with {c}; an empty requirement
        // passes every entry.
        if (!profile.requiredSemanticCategoriesAny().isEmpty()
                && entry.semanticCategories().stream().noneMatch(profile.requiredSemanticCategoriesAny()::contains)) {
            return false;
        }
        if (entry.semanticCategories().stream().anyMatch(profile.forbiddenSemanticCategories()::contains)) return false;
        // Container lists follow the same rule: an empty allowed list means any class, and the
        // forbidden list always wins.
        if (!entry.allowedContainers().isEmpty() && !entry.allowedContainers().contains(profile.lootClass())) return false;
        return !entry.forbiddenContainers().contains(profile.lootClass());
    }

    private static LootDataSnapshot.LootEntry entry(LootCatalogDocument.Entry raw) {
        String id = raw.registryId();
        int colon = id.indexOf(':');
        // The id needs a non-empty namespace before its first colon, and that namespace must equal
        // modId. For example, "foo:bar" with modId "foo" passes, while ":bar" or an id with no
        // colon throws.
        if (colon <= 0 || raw.modId() == null || !raw.modId().equals(id.substring(0, colon))) {
            throw new IllegalArgumentException("loot entry " + id + " must name its mod namespace");
        }
        // For example, tiers 2..5 pass, while a minimum of 0, a maximum of 7, or 4..3 throw.
        if (raw.minTier() < MINIMUM_TIER || raw.maxTier() > MAXIMUM_TIER || raw.minTier() > raw.maxTier()) {
            throw new IllegalArgumentException("loot entry " + id + " has tiers outside 1..6");
        }
        // Stack sizes must be at least 1 and prices must not be negative; a price of 0 is
        // accepted.
        if (raw.maxStackSize() < 1 || raw.defaultLootStackCap() < 1 || raw.buyReference() < 0 || raw.sellReference() < 0) {
            throw new IllegalArgumentException("loot entry " + id + " has invalid stack or price values");
        }
        // runtimeRarity takes precedence over rarity, and a missing value becomes "common" before
        // lowercasing. defaultLootStackCap is clamped to maxStackSize, so a cap of 64 with a
        // maximum of 16 stores 16. A missing display name falls back to the id, and a missing
        // source to "catalog".
        String rarity = raw.runtimeRarity() != null ? raw.runtimeRarity() : raw.rarity();
        return new LootDataSnapshot.LootEntry(id, raw.modId(), raw.displayName() == null ? id : raw.displayName(),
                LootCategory.parse(raw.primaryCategory()), semantics(raw.semanticCategories()), raw.minTier(), raw.maxTier(),
                raw.maxStackSize(), Math.min(raw.defaultLootStackCap(), raw.maxStackSize()), raw.buyReference(),
                raw.sellReference(), rarity == null ? "common" : rarity.toLowerCase(Locale.ROOT),
                classes(raw.allowedContainers()), classes(raw.forbiddenContainers()), raw.lootAllowed(),
                raw.tradeAllowed(), raw.sellable(), raw.exclusionReason(), raw.source() == null ? "catalog" : raw.source());
    }

    private static LootDataSnapshot.LootProfile profile(LootProfilesDocument.Profile raw, Map<String, Double> rarityWeights,
                                                        Set<String> highGrade) {
        if (raw == null) throw new IllegalArgumentException("loot profile is missing");
        LootClass lootClass = LootClass.parse(raw.id());
        // The mode must be present and match an enum constant after upper-casing; an unknown mode
        // throws from valueOf.
        LootDataSnapshot.Mode mode = LootDataSnapshot.Mode.valueOf(
                Objects.requireNonNull(raw.mode(), "profile mode").toUpperCase(Locale.ROOT));
        List<Double> range = raw.acceptedEmptyChanceRange();
        // A range that is absent or does not hold exactly two values defaults to 0..1. emptyChance
        // must lie inside the range, and the range inside 0..1; for example, a range of [0.2, 0.5]
        // with a chance of 0.6 throws.
        double minimumEmpty = range == null || range.size() != 2 ? 0.0D : range.get(0);
        double maximumEmpty = range == null || range.size() != 2 ? 1.0D : range.get(1);
        if (raw.emptyChance() < minimumEmpty || raw.emptyChance() > maximumEmpty || minimumEmpty < 0.0D || maximumEmpty > 1.0D) {
            throw new IllegalArgumentException("loot profile " + raw.id() + " has an empty chance outside its range");
        }
        // Missing rolls mean 0 to 0.
        int minimumRolls = raw.rollsWhenNotEmpty() == null ? 0 : raw.rollsWhenNotEmpty().min();
        int maximumRolls = raw.rollsWhenNotEmpty() == null ? 0 : raw.rollsWhenNotEmpty().max();
        // Profile tiers differ from entry tiers: the minimum may be 0, the maximum may be at most
        // 6, and the minimum may not exceed the maximum.
        if (minimumRolls < 0 || maximumRolls < minimumRolls || raw.maxDistinctStacks() < 0
                || raw.minLootTier() < 0 || raw.maxLootTier() > MAXIMUM_TIER || raw.minLootTier() > raw.maxLootTier()) {
            throw new IllegalArgumentException("loot profile " + raw.id() + " has invalid rolls or tiers");
        }
        // Optional sections stay null when absent. Missing money rules default to money not
        // allowed, with zero chance and zero fraction.
        LootDataSnapshot.StackCaps caps = raw.maxPerStack() == null ? null : new LootDataSnapshot.StackCaps(
                raw.maxPerStack().defaultValue(), categoryMap(raw.maxPerStack().categoryOverrides()));
        LootDataSnapshot.ValueBudget budget = raw.valueBudget() == null ? null : new LootDataSnapshot.ValueBudget(
                raw.valueBudget().missionRewardFraction(), raw.valueBudget().moneyIncludedAtNominalValue());
        LootProfilesDocument.Money money = raw.money();
        LootDataSnapshot.MoneyRule moneyRule = money == null
                ? new LootDataSnapshot.MoneyRule(false, 0.0D, 0.0D, true)
                : new LootDataSnapshot.MoneyRule(money.allowed(), money.chance(), money.maximumMissionRewardFraction(),
                money.separateFromItemCategoryRolls());
        LootProfilesDocument.ShopRules shop = raw.shopRules();
        LootDataSnapshot.ShopRules shopRules = shop == null ? null : new LootDataSnapshot.ShopRules(
                shop.offerCount() == null ? 0 : shop.offerCount().min(), shop.offerCount() == null ? 0 : shop.offerCount().max(),
                shop.guaranteedOffer(), shop.stockRefreshEpoch(), shop.priceFormula(), shop.sellToMachine(),
                shop.dropInventoryOrPaidMoneyWhenBroken());
        LootProfilesDocument.SelectionRules selection = raw.selectionRules();
        // Selection rules are always built. Missing values mean no weights or caps, zero weapon
        // chances, a high-grade minimum tier of 6 and no item limit (Integer.MAX_VALUE).
        LootDataSnapshot.SelectionRules selectionRules = new LootDataSnapshot.SelectionRules(
                selection == null ? Map.of() : categoryMap(selection.categoryWeights()),
                selection == null || selection.semanticWeights() == null ? Map.of() : selection.semanticWeights(),
                selection == null ? Map.of() : categoryMap(selection.categoryOpeningChanceCaps()),
                selection == null || selection.semanticOpeningChanceCaps() == null ? Map.of() : selection.semanticOpeningChanceCaps(),
                rarityWeights, highGrade,
                selection == null ? 0.0D : selection.simpleWeaponOpeningChance(),
                selection == null ? 0.0D : selection.highGradeWeaponOpeningChance(),
                selection == null ? MAXIMUM_TIER : selection.highGradeWeaponMinimumTier(),
                selection == null || selection.maxTotalItems() == null ? Integer.MAX_VALUE : selection.maxTotalItems());
        return new LootDataSnapshot.LootProfile(lootClass, mode, raw.lootGenerationEnabled(), raw.freeLoot(),
                raw.emptyChance(), minimumEmpty, maximumEmpty, minimumRolls, maximumRolls, raw.maxDistinctStacks(),
                raw.minLootTier(), raw.maxLootTier(), categories(raw.allowedCategories()),
                categories(raw.forbiddenCategories()), semantics(raw.requiredSemanticCategoriesAny()),
                semantics(raw.forbiddenSemanticCategories()), caps, budget, moneyRule, shopRules, selectionRules,
                safe(raw.specialRules()));
    }

    /**
     * Each key is parsed to a LootCategory; when two keys parse to the same category, the value
     * visited last is kept.
     */
    private static <V> Map<LootCategory, V> categoryMap(Map<String, V> values) {
        Map<LootCategory, V> result = new EnumMap<>(LootCategory.class);
        if (values != null) values.forEach((key, value) -> result.put(LootCategory.parse(key), value));
        return result;
    }

    /**
     * Duplicate values collapse, and the first occurrence keeps its place in insertion order.
     */
    private static Set<LootCategory> categories(List<String> values) {
        Set<LootCategory> result = new LinkedHashSet<>();
        safe(values).forEach(value -> result.add(LootCategory.parse(value)));
        return result;
    }

    private static Set<LootClass> classes(List<String> values) {
        Set<LootClass> result = new LinkedHashSet<>();
        safe(values).forEach(value -> result.add(LootClass.parse(value)));
        return result;
    }

    private static Set<String> semantics(List<String> values) {
        Set<String> result = new LinkedHashSet<>();
        // A null semantic value throws instead of being skipped.
        safe(values).forEach(value -> result.add(Objects.requireNonNull(value, "semantic category")));
        return result;
    }

    /**
     * Null becomes an empty immutable list; a non-null list is returned as it is, not copied.
     */
    private static <T> List<T> safe(List<T> values) {
        return values == null ? List.of() : values;
    }
}
