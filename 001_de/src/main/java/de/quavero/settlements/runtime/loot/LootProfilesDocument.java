/*
 * Immutable record tree that mirrors the loot profile JSON: top-level currency, tier, value,
 * selection, money and generation rules, plus a list of per-profile settings. None of the records
 * has a compact constructor, so they store whatever the deserializer supplies, and every range,
 * fraction and cross-field rule must be checked by the code that reads them.
 */
package de.quavero.settlements.runtime.loot;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * schemaVersion is a plain int, so nothing here rejects an unexpected version.
 */
public record LootProfilesDocument(
        int schemaVersion,
        String generatedFor,
        String reviewStatus,
        Currency currency,
        EffectiveLootTier effectiveLootTier,
        GlobalValueRules globalValueRules,
        GlobalSelectionRules globalSelectionRules,
        GlobalMoneyRules globalMoneyRules,
        GenerationRules generationRules,
        List<Profile> profiles
) {
    /**
     * nominalValue is an integer amount and fallback is free text; neither is checked against
     * registryId.
     */
    public record Currency(
            String registryId,
            boolean exclusive,
            int nominalValue,
            String fallback
    ) {}

    /**
     * tierRange is a List rather than an IntRange, so its length and order are not enforced here;
     * formula is kept as unparsed text.
     */
    public record EffectiveLootTier(
            String formula,
            boolean parallelProgressionSystem,
            List<Integer> tierRange
    ) {}

    /**
     * The value fields are strings held as given; only the two flags are typed.
     */
    public record GlobalValueRules(
            String itemValue,
            String immediateLiquidValue,
            String moneyValue,
            boolean moneyIncludedInTotalValueBudget,
            boolean unpricedItemsAllowed
    ) {}

    /**
     * Keys of rarityWeights are free strings, and the weights are not required to be positive or
     * to sum to any total.
     */
    public record GlobalSelectionRules(
            Map<String, Double> rarityWeights,
            List<String> highGradeWeaponRarities
    ) {}

    /**
     * The fractions are doubles with no range check, so values above 1 or below 0 pass through
     * unchanged.
     */
    public record GlobalMoneyRules(
            double ordinaryNodeMaximumMissionRewardFraction,
            double safeOrCashRegisterMaximumMissionRewardFraction,
            double normalPoiExpectedMaximumMissionRewardFraction,
            double normalPoiP95MaximumMissionRewardFraction,
            double normalPoiP99MaximumMissionRewardFraction,
            String integerCurrencyRounding,
            List<String> forbiddenClasses
    ) {}

    /**
     * All switches are plain booleans, except respawnAfterDtcDays, an int with no lower bound
     * here, and respawnClock, a string.
     */
    public record GenerationRules(
        boolean serverSideOnly,
        boolean generateOnlyOnFirstSuccessfulOpen,
        boolean respawnDefault,
        int respawnAfterDtcDays,
        String respawnClock,
        boolean respawnRequiresCompletelyEmpty,
        boolean sleepAdvancesRespawn,
        boolean playerPlacedObjectsGenerateLoot,
        boolean unopenedNodesStoreItemStacks,
        boolean perTickWork
    ) {}

    /**
     * emptyChance and acceptedEmptyChanceRange are separate values, and nothing here checks that
     * one lies inside the other, nor that minLootTier is at most maxLootTier.
     */
    public record Profile(
            String id,
            String mode,
            boolean lootGenerationEnabled,
            boolean freeLoot,
            double emptyChance,
            List<Double> acceptedEmptyChanceRange,
            IntRange rollsWhenNotEmpty,
            int maxDistinctStacks,
            int minLootTier,
            int maxLootTier,
            List<String> allowedCategories,
            List<String> forbiddenCategories,
            List<String> requiredSemanticCategoriesAny,
            List<String> forbiddenSemanticCategories,
            StackCaps maxPerStack,
            ValueBudget valueBudget,
            Money money,
            ShopRules shopRules,
            SelectionRules selectionRules,
            List<String> specialRules
    ) {}

    /**
     * maxTotalItems is a boxed Integer, so unlike the other ints it can be null and callers must
     * handle its absence.
     */
    public record SelectionRules(
            Map<String, Double> categoryWeights,
            Map<String, Double> semanticWeights,
            Map<String, Double> categoryOpeningChanceCaps,
            Map<String, Double> semanticOpeningChanceCaps,
            double simpleWeaponOpeningChance,
            double highGradeWeaponOpeningChance,
            int highGradeWeaponMinimumTier,
            Integer maxTotalItems
    ) {}

    /**
     * No check that min is at most max.
     */
    public record IntRange(int min, int max) {}

    /**
     * The JSON key is "default", which is a Java keyword, so the component gets another name and
     * is mapped back through SerializedName.
     */
    public record StackCaps(
            @SerializedName("default") int defaultValue,
            Map<String, Integer> categoryOverrides
    ) {}

    /**
     * missionRewardFraction is a plain double; formula and referenceField are unparsed strings.
     */
    public record ValueBudget(
            String referenceField,
            double missionRewardFraction,
            String formula,
            boolean moneyIncludedAtNominalValue,
            boolean allowSingleItemOverBudget
    ) {}

    /**
     * currency is a string and is not tied to the top-level Currency record.
     */
    public record Money(
            boolean allowed,
            String currency,
            double chance,
            double maximumMissionRewardFraction,
            String integerRounding,
            boolean separateFromItemCategoryRolls
    ) {}

    /**
     * offerCount reuses IntRange; the other settings are strings or flags.
     */
    public record ShopRules(
            String currency,
            IntRange offerCount,
            String guaranteedOffer,
            String stockRefreshEpoch,
            String priceFormula,
            boolean sellToMachine,
            boolean dropInventoryOrPaidMoneyWhenBroken
    ) {}
}
