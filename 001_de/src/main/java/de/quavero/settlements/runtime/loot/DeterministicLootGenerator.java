/*
 * Turns a loaded loot snapshot, a loot class, a tier from 1 to 6, a seed and a mission money
 * reward into a reproducible set of stacks for one container opening. generate derives a value
 * budget, then spends it in a fixed order: an optional money stack, an optional single dedicated
 * weapon, then gated weighted rolls over the affordable non-weapon pool, with a one-stack fallback
 * when nothing was produced. Every random decision comes from one SplittableRandom seeded with the
 * seed, so reordering or adding a draw changes the output for existing seeds. validateResult
 * rechecks every stack against the snapshot and profile and throws IllegalArgumentException rather
 * than return a result that breaks a cap or the value accounting.
 */
package de.quavero.settlements.runtime.loot;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.function.Predicate;

public final class DeterministicLootGenerator {
    /**
     * Throws NullPointerException for a null snapshot or class and IllegalArgumentException for an
     * unloaded snapshot, a tier outside 1..6 or a negative reward, all before any random draw.
     */
    public LootResult generate(LootDataSnapshot snapshot, LootClass lootClass, int effectiveTier,
                               long seed, int equalTierMissionMoneyReward) {
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(lootClass, "lootClass");
        require(snapshot.generation() > 0L, "loot snapshot has not been loaded");
        require(effectiveTier >= 1 && effectiveTier <= 6, "effective tier must be in [1, 6]");
        require(equalTierMissionMoneyReward >= 0, "mission money reward cannot be negative");
        LootDataSnapshot.LootProfile profile = snapshot.profile(lootClass);
        // A shop or disabled profile is accepted only for the vending class in SHOP mode without
        // free loot; anything else throws. The result has budget 0, no stacks and
        // lootGenerationEnabled false.
        if (profile.mode() == LootDataSnapshot.Mode.SHOP || !profile.lootGenerationEnabled()) {
            require(lootClass.vendingShop() && profile.mode() == LootDataSnapshot.Mode.SHOP
                    && !profile.freeLoot(),
                    "only the validated vending profile may disable loot generation");
            return new LootResult(lootClass, effectiveTier, seed, equalTierMissionMoneyReward,
                    0, List.of(), 0, false);
        }
        // A tier the profile does not permit yields an empty result that still reports generation
        // as enabled.
        if (!profile.tierPermitted(effectiveTier)) {
            return new LootResult(lootClass, effectiveTier, seed, equalTierMissionMoneyReward,
                    0, List.of(), 0, true);
        }
        // The pool must be ordered by ascending buyReference, because upperBound treats a prefix
        // of it as the affordable entries.
        List<LootDataSnapshot.LootEntry> pool = snapshot.eligibleEntries(lootClass, effectiveTier);
        int budget = valueBudget(profile, pool, equalTierMissionMoneyReward,
                snapshot.currencyAvailable());
        if (budget == 0) {
            return new LootResult(lootClass, effectiveTier, seed, equalTierMissionMoneyReward,
                    0, List.of(), 0, true);
        }
        // The order and number of draws from this generator below are part of the output for a
        // given seed.
        SplittableRandom random = new SplittableRandom(seed);
        // An empty-chance hit skips money, weapon and regular rolls and yields exactly one
        // fallback stack worth at most the full budget.
        if (random.nextDouble() < profile.emptyChance()) {
            LootStack fallback = guaranteedStack(snapshot, pool, budget, profile, random);
            List<LootStack> stacks = List.of(fallback);
            validateResult(snapshot, profile, effectiveTier, budget, stacks,
                    fallback.referenceValue());
            return new LootResult(lootClass, effectiveTier, seed, equalTierMissionMoneyReward,
                    budget, stacks, fallback.referenceValue(), true);
        }

        List<LootStack> stacks = new ArrayList<>(profile.maxDistinctStacks() + 1);
        int remaining = budget;
        int totalItems = 0;
        boolean moneyBoundToCategoryRolls = false;
        if (snapshot.currencyAvailable() && profile.money().allowed() && remaining > 0
                && random.nextDouble() < profile.money().chance()) {
            // Maximum money is the reward times the profile fraction, rounded stochastically; e.g.
            // 250 × 0.1 = 25.0 gives 25, while 25.4 gives 26 with 40% probability.
            int maximumMoney = stochasticMaximum(
                    equalTierMissionMoneyReward * profile.money().maximumMissionRewardFraction(),
                    random);
            // Money counts one item per unit, so besides the remaining budget it is also bounded
            // by maxTotalItems.
            int moneyCap = Math.min(Math.min(maximumMoney, remaining),
                    profile.selectionRules().maxTotalItems());
            if (moneyCap > 0) {
                int money = random.nextInt(1, moneyCap + 1);
                stacks.add(new LootStack(snapshot.currencyRegistryId(), money, 1, true));
                remaining -= money;
                // Unless money is marked separate, the money stack uses up one roll and one
                // distinct-stack slot below.
                moneyBoundToCategoryRolls = !profile.money().separateFromItemCategoryRolls();
            }
        }

        int rolls = random.nextInt(profile.minimumRolls(), profile.maximumRolls() + 1);
        int distinctCapacity = profile.maxDistinctStacks();
        if (moneyBoundToCategoryRolls) {
            distinctCapacity = Math.max(0, distinctCapacity - 1);
            rolls = Math.max(0, rolls - 1);
        }
        // E.g. 4 rolls with maxDistinctStacks 3 give 3 gear slots; bound money first lowers these
        // to 3 and 2, giving 2.
        int gearCapacity = Math.min(rolls, distinctCapacity);
        Set<String> used = new HashSet<>(gearCapacity);
        // Seeds the item count with the money stack, if any, so later caps include it.
        for (LootStack stack : stacks) {
            totalItems = Math.addExact(totalItems, stack.count());
        }
        // The weapon is drawn, consuming random draws, even when it cannot be added; select never
        // picks weapons, so this is the only way a weapon enters the loot.
        LootDataSnapshot.LootEntry dedicatedWeapon = selectDedicatedWeapon(
                pool, used, remaining, effectiveTier, profile, random);
        if (dedicatedWeapon != null && gearCapacity > 0
                && totalItems < profile.selectionRules().maxTotalItems()) {
            stacks.add(new LootStack(dedicatedWeapon.registryId(), 1,
                    dedicatedWeapon.buyReference(), false));
            used.add(dedicatedWeapon.registryId());
            remaining -= dedicatedWeapon.buyReference();
            totalItems++;
            gearCapacity--;
        }
        // Gates are drawn once per opening, so every roll in the loop sees the same open and
        // closed categories.
        Map<LootCategory, Boolean> categoryGates = categoryGates(profile, random);
        Map<String, Boolean> semanticGates = semanticGates(profile, random);
        for (int rollIndex = 0; rollIndex < gearCapacity && remaining > 0
                && totalItems < profile.selectionRules().maxTotalItems(); rollIndex++) {
            LootDataSnapshot.LootEntry entry = select(pool, used, remaining, profile,
                    categoryGates, semanticGates, random);
            if (entry == null) {
                break;
            }
            // Count cap is the smallest of the entry default, the profile's category cap, the max
            // stack size, the units the remaining budget buys and the items the total cap still
            // allows. E.g. 16, 8, 64, 30/4 = 7 and 20 - 15 = 5 give 5, so count is drawn from
            // 1..5.
            int effectiveCap = Math.min(entry.defaultLootStackCap(),
                    profile.stackCaps().cap(entry.category()));
            effectiveCap = Math.min(effectiveCap, entry.maxStackSize());
            effectiveCap = Math.min(effectiveCap, remaining / entry.buyReference());
            effectiveCap = Math.min(effectiveCap,
                    profile.selectionRules().maxTotalItems() - totalItems);
            // A zero cap ends all rolls instead of retrying another entry.
            if (effectiveCap <= 0) {
                break;
            }
            int count = random.nextInt(1, effectiveCap + 1);
            stacks.add(new LootStack(entry.registryId(), count, entry.buyReference(), false));
            used.add(entry.registryId());
            remaining -= count * entry.buyReference();
            totalItems = Math.addExact(totalItems, count);
        }

        // Reached when no money, weapon or roll produced a stack, so remaining still equals budget
        // here.
        if (stacks.isEmpty()) {
            LootStack fallback = guaranteedStack(snapshot, pool, remaining, profile, random);
            stacks.add(fallback);
            remaining -= fallback.referenceValue();
        }
        List<LootStack> copied = List.copyOf(stacks);
        // Spent value; validateResult checks that it equals the sum of the stack values.
        int generatedReference = budget - remaining;
        validateResult(snapshot, profile, effectiveTier, budget, copied, generatedReference);
        return new LootResult(lootClass, effectiveTier, seed, equalTierMissionMoneyReward,
                budget, copied, generatedReference, true);
    }

    /**
     * Mission-reward fraction, raised to the cheapest non-weapon entry (or one unit of money);
     * zero when neither can fill the opening.
     */
    private static int valueBudget(LootDataSnapshot.LootProfile profile,
                                   List<LootDataSnapshot.LootEntry> pool,
                                   int equalTierMissionMoneyReward,
                                   boolean currencyAvailable) {
        // E.g. reward 300 with fraction 0.05 floors to 15; if the cheapest non-weapon entry costs
        // 20 the budget becomes 20. With only weapons in the pool, allowed money and available
        // currency set the minimum to 1, giving max(1, 15) = 15.
        long fractionBudget = (long) Math.floor(equalTierMissionMoneyReward
                * profile.valueBudget().missionRewardFraction());
        int nonWeaponMinimum = pool.stream()
                .filter(entry -> entry.category() != LootCategory.WEAPON)
                .mapToInt(LootDataSnapshot.LootEntry::buyReference)
                .min().orElseGet(() -> currencyAvailable && profile.money().allowed() ? 1 : -1);
        if (nonWeaponMinimum < 1) {
            return 0;
        }
        // Long arithmetic and the clamp keep a large fraction from overflowing the int budget.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(nonWeaponMinimum, fractionBudget));
    }

    private static LootStack guaranteedStack(LootDataSnapshot snapshot,
                                             List<LootDataSnapshot.LootEntry> pool,
                                             int remainingBudget,
                                             LootDataSnapshot.LootProfile profile,
                                             SplittableRandom random) {
        // An item is tried only when some non-weapon entry fits the budget; otherwise one unit of
        // money is used if allowed, else this throws.
        if (pool.stream().anyMatch(entry -> entry.category() != LootCategory.WEAPON
                && entry.buyReference() <= remainingBudget)) {
            // Each attempt redraws the category and semantic gates, since one draw may close every
            // affordable category; after 256 failures it throws. The chosen entry is a single unit
            // and ignores the used set.
            for (int attempt = 0; attempt < 256; attempt++) {
                LootDataSnapshot.LootEntry selected = select(pool, Set.of(), remainingBudget,
                        profile, categoryGates(profile, random), semanticGates(profile, random),
                        random);
                if (selected != null) {
                    return new LootStack(selected.registryId(), 1, selected.buyReference(), false);
                }
            }
            throw new IllegalArgumentException("validated fallback selection could not satisfy its gates");
        }
        if (snapshot.currencyAvailable() && profile.money().allowed() && remainingBudget >= 1) {
            return new LootStack(snapshot.currencyRegistryId(), 1, 1, true);
        }
        throw new IllegalArgumentException("enabled free-loot opening has no affordable fallback entry");
    }

    /**
     * Returns the whole part plus one with probability equal to the fractional part; non-positive
     * or NaN maxima give 0, and values at or above Integer.MAX_VALUE saturate. Only a non-zero
     * fraction consumes a draw.
     */
    private static int stochasticMaximum(double maximum, SplittableRandom random) {
        if (!(maximum > 0.0D)) {
            return 0;
        }
        if (maximum >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        int whole = (int) Math.floor(maximum);
        double fraction = maximum - whole;
        return whole + (fraction > 0.0D && random.nextDouble() < fraction ? 1 : 0);
    }

    /**
     * Returns null when the profile does not allow weapons. A high-grade weapon is tried first
     * when its chance is positive and the tier reaches the minimum; if that roll fails or finds no
     * affordable unused weapon, a simple-weapon roll follows. Draws happen only for positive
     * chances.
     */
    private static LootDataSnapshot.LootEntry selectDedicatedWeapon(
            List<LootDataSnapshot.LootEntry> pool, Set<String> used, int budget,
            int tier, LootDataSnapshot.LootProfile profile, SplittableRandom random) {
        LootDataSnapshot.SelectionRules rules = profile.selectionRules();
        if (!profile.allowedCategories().contains(LootCategory.WEAPON)) {
            return null;
        }
        if (rules.highGradeWeaponOpeningChance() > 0.0D
                && tier >= rules.highGradeWeaponMinimumTier()
                && random.nextDouble() < rules.highGradeWeaponOpeningChance()) {
            LootDataSnapshot.LootEntry weapon = selectWeightedEntries(pool, used, budget,
                    profile, random, entry -> entry.category() == LootCategory.WEAPON
                            && rules.highGradeWeapon(entry)
                            && tier >= rules.highGradeWeaponMinimumTier());
            if (weapon != null) {
                return weapon;
            }
        }
        if (rules.simpleWeaponOpeningChance() > 0.0D
                && random.nextDouble() < rules.simpleWeaponOpeningChance()) {
            return selectWeightedEntries(pool, used, budget, profile, random,
                    entry -> entry.category() == LootCategory.WEAPON
                            && !rules.highGradeWeapon(entry));
        }
        return null;
    }

    /**
     * Only categories with a configured cap get a gate, and select treats a missing gate as open.
     * Enum order keeps the draw sequence stable.
     */
    private static Map<LootCategory, Boolean> categoryGates(
            LootDataSnapshot.LootProfile profile, SplittableRandom random) {
        Map<LootCategory, Boolean> gates = new EnumMap<>(LootCategory.class);
        for (LootCategory category : LootCategory.values()) {
            Double chance = profile.selectionRules().categoryOpeningChanceCaps().get(category);
            if (chance != null) {
                gates.put(category, random.nextDouble() < chance);
            }
        }
        return gates;
    }

    private static Map<String, Boolean> semanticGates(
            LootDataSnapshot.LootProfile profile, SplittableRandom random) {
        Map<String, Boolean> gates = new LinkedHashMap<>();
        // Sorting the keys fixes the order of draws however the caps map iterates.
        profile.selectionRules().semanticOpeningChanceCaps().keySet().stream().sorted()
                .forEach(semantic -> gates.put(semantic,
                        random.nextDouble() < profile.selectionRules()
                                .semanticOpeningChanceCaps().get(semantic)));
        return gates;
    }

    /**
     * Picks among unused, affordable, non-weapon entries whose category gate and all semantic
     * gates are open, choosing a category by weight and then an entry within it by weight; returns
     * null when nothing qualifies or all weights are non-positive.
     */
    private static LootDataSnapshot.LootEntry select(
            List<LootDataSnapshot.LootEntry> pool, Set<String> used, int budget,
            LootDataSnapshot.LootProfile profile,
            Map<LootCategory, Boolean> categoryGates,
            Map<String, Boolean> semanticGates,
            SplittableRandom random) {
        // Only the first priced entries of the sorted pool are affordable.
        int priced = upperBound(pool, budget);
        if (priced == 0) {
            return null;
        }
        Map<LootCategory, List<LootDataSnapshot.LootEntry>> gated =
                new EnumMap<>(LootCategory.class);
        for (int index = 0; index < priced; index++) {
            LootDataSnapshot.LootEntry candidate = pool.get(index);
            if (used.contains(candidate.registryId())
                    || candidate.category() == LootCategory.WEAPON
                    || !categoryGates.getOrDefault(candidate.category(), true)) {
                continue;
            }
            boolean semanticOpen = true;
            // One closed semantic gate excludes the entry even if its other semantics are open.
            for (String semantic : candidate.semanticCategories()) {
                if (!semanticGates.getOrDefault(semantic, true)) {
                    semanticOpen = false;
                    break;
                }
            }
            if (!semanticOpen) {
                continue;
            }
            gated.computeIfAbsent(candidate.category(), ignored -> new ArrayList<>())
                    .add(candidate);
        }
        LootCategory category = selectWeightedCategory(gated, profile, random);
        return category == null ? null : selectWeightedEntries(
                gated.get(category), used, budget, profile, random, ignored -> true);
    }

    private static LootCategory selectWeightedCategory(
            Map<LootCategory, List<LootDataSnapshot.LootEntry>> gated,
            LootDataSnapshot.LootProfile profile, SplittableRandom random) {
        double total = 0.0D;
        for (LootCategory category : LootCategory.values()) {
            if (gated.containsKey(category)) {
                total += profile.selectionRules().categoryWeight(category);
            }
        }
        if (!(total > 0.0D)) {
            return null;
        }
        // E.g. weights A=1 and B=3 give total 4; cursor 2.5 becomes 1.5 after A and -1.5 after B,
        // so B is chosen.
        double cursor = random.nextDouble(total);
        LootCategory last = null;
        for (LootCategory category : LootCategory.values()) {
            if (!gated.containsKey(category)) {
                continue;
            }
            last = category;
            cursor -= profile.selectionRules().categoryWeight(category);
            if (cursor < 0.0D) {
                return category;
            }
        }
        // Covers rounding that leaves the cursor at or above zero after the last category.
        return last;
    }

    /**
     * Two passes use the same filter: the first sums positive weights, the second walks the cursor
     * down. Entries with non-positive weight are never chosen, and last covers rounding at the
     * end.
     */
    private static LootDataSnapshot.LootEntry selectWeightedEntries(
            List<LootDataSnapshot.LootEntry> entries, Set<String> used, int budget,
            LootDataSnapshot.LootProfile profile, SplittableRandom random,
            Predicate<LootDataSnapshot.LootEntry> eligible) {
        double total = 0.0D;
        LootDataSnapshot.LootEntry last = null;
        for (LootDataSnapshot.LootEntry entry : entries) {
            if (entry.buyReference() > budget || used.contains(entry.registryId())
                    || !eligible.test(entry)) {
                continue;
            }
            double weight = entryWeight(entry, profile);
            if (weight > 0.0D) {
                total += weight;
                last = entry;
            }
        }
        if (!(total > 0.0D)) {
            return null;
        }
        double cursor = random.nextDouble(total);
        for (LootDataSnapshot.LootEntry entry : entries) {
            if (entry.buyReference() > budget || used.contains(entry.registryId())
                    || !eligible.test(entry)) {
                continue;
            }
            double weight = entryWeight(entry, profile);
            if (weight <= 0.0D) {
                continue;
            }
            cursor -= weight;
            if (cursor < 0.0D) {
                return entry;
            }
        }
        return last;
    }

    private static double entryWeight(LootDataSnapshot.LootEntry entry,
                                      LootDataSnapshot.LootProfile profile) {
        // If either factor is zero, the entry drops out of selection.
        return profile.selectionRules().rarityWeight(entry.rarity())
                * profile.selectionRules().semanticWeight(entry.semanticCategories());
    }

    /**
     * Binary search for the number of leading entries with buyReference at most budget, correct
     * only for a list sorted ascending by buyReference. E.g. prices 2, 5, 5, 9 with budget 5 give
     * 3.
     */
    private static int upperBound(List<LootDataSnapshot.LootEntry> entries, int budget) {
        int low = 0;
        int high = entries.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (entries.get(middle).buyReference() <= budget) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    /**
     * Rechecks the finished stacks regardless of how they were built and throws
     * IllegalArgumentException at the first violation.
     */
    private static void validateResult(LootDataSnapshot snapshot,
                                       LootDataSnapshot.LootProfile profile,
                                       int effectiveTier, int budget,
                                       List<LootStack> stacks, int generatedReference) {
        require(generatedReference >= 0 && generatedReference <= budget,
                "generated loot exceeds its value budget");
        require(!stacks.isEmpty(), "enabled free-loot opening must contain at least one stack");
        Set<String> seen = new HashSet<>();
        int distinct = 0;
        int totalItems = 0;
        int weapons = 0;
        int accountedReference = 0;
        for (LootStack stack : stacks) {
            require(stack.count() > 0 && stack.unitReferenceValue() > 0,
                    "invalid generated stack");
            totalItems = Math.addExact(totalItems, stack.count());
            require(seen.add(stack.registryId()),
                    "duplicate generated stack " + stack.registryId());
            // Money skips the distinct-stack and eligibility checks but must be the single allowed
            // currency with unit value one; its count adds directly to the accounted value.
            if (stack.currency()) {
                require(profile.money().allowed(), "money generated for a forbidden loot class");
                require("b7_core:dollars".equals(stack.registryId()),
                        "alternate generated currency is forbidden");
                require(stack.unitReferenceValue() == 1,
                        "money must have nominal value one");
                accountedReference = Math.addExact(accountedReference, stack.count());
                continue;
            }
            distinct++;
            LootDataSnapshot.LootEntry entry = snapshot.entriesById().get(stack.registryId());
            require(entry != null && LootDataValidator.eligible(entry, profile, effectiveTier),
                    "generated entry violates tier/category/container/semantic policy: "
                            + stack.registryId());
            // This hard cap leaves out the budget and total-item terms, which the totals checked
            // below cover.
            int cap = Math.min(entry.defaultLootStackCap(),
                    profile.stackCaps().cap(entry.category()));
            cap = Math.min(cap, entry.maxStackSize());
            require(stack.count() <= cap,
                    "generated stack exceeds hard cap: " + stack.registryId());
            require(stack.unitReferenceValue() == entry.buyReference(),
                    "generated stack has wrong reference value: " + stack.registryId());
            if (entry.category() == LootCategory.WEAPON) {
                weapons++;
                require(profile.allowedCategories().contains(LootCategory.WEAPON)
                        && !profile.forbiddenCategories().contains(LootCategory.WEAPON),
                        "weapon generated for a forbidden profile");
            }
            accountedReference = Math.addExact(accountedReference,
                    Math.multiplyExact(stack.count(), stack.unitReferenceValue()));
        }
        // Distinct counts only non-money stacks.
        require(distinct <= profile.maxDistinctStacks(),
                "too many distinct generated item stacks");
        require(totalItems <= profile.selectionRules().maxTotalItems(),
                "generated item count exceeds hard cap");
        require(weapons <= 1, "more than one complete weapon generated in one opening");
        require(accountedReference == generatedReference,
                "generated value accounting mismatch");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public record LootStack(String registryId, int count, int unitReferenceValue,
                            boolean currency) {
        public LootStack {
            Objects.requireNonNull(registryId, "registryId");
        }

        /**
         * Throws ArithmeticException on int overflow instead of wrapping.
         */
        public int referenceValue() {
            return Math.multiplyExact(count, unitReferenceValue);
        }
    }

    /**
     * lootGenerationEnabled is false only on the shop or disabled path of generate; empty() is
     * true on that path and for refused tiers or zero budgets.
     */
    public record LootResult(LootClass lootClass, int effectiveTier, long seed,
                             int equalTierMissionMoneyReward, int valueBudget,
                             List<LootStack> stacks, int totalReferenceValue,
                             boolean lootGenerationEnabled) {
        public LootResult {
            Objects.requireNonNull(lootClass, "lootClass");
            // Copying into an unmodifiable list keeps later changes to the caller's list out of
            // the result.
            stacks = List.copyOf(stacks);
        }

        public boolean empty() {
            return stacks.isEmpty();
        }
    }
}
