/*
 * Chooses loot tiers from 1 to 6 for a player at a block position and writes them onto item
 * stacks. highestUnlockedTier and biomeTier supply the two bounds. progressionRandom turns the
 * level, position, category and both bounds into a repeatable random source. rollWeightedTier then
 * draws from base weights that adjustedWeights reshapes with a team loot step. rollTier returns
 * one tier, while applyFurnitureTiers draws once per eligible stack from a single shared source,
 * so list order decides which stack gets which draw.
 */
package de.quavero.settlements.runtime.api;

import de.ixvenia.dtccore.api.DangerZoneApi;
import de.ixvenia.dtccore.tier.TierDistribution;
import de.ixvenia.dtccore.tier.TieredToolSystem;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.economy.TraderEconomySavedData;
import de.quavero.settlements.runtime.progression.TraderProgressionSavedData;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class LootProgressionApi {
    private static final int MIN_TIER = 1;
    private static final int MAX_TIER = 6;

    private LootProgressionApi() {
    }

    public static int highestUnlockedTier(ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        // With progression active, the tier comes from per-player progression data, otherwise from
        // trader economy data; either is clamped, so 0 becomes 1 and 9 becomes 6.
        if (DtcSettlements.progression().active(player.m_9236_().m_7654_())) {
            return clamp(TraderProgressionSavedData.get(player.m_9236_().m_7654_())
                .player(player.m_20148_()).highestUnlockedTier());
        }
        return clamp(TraderEconomySavedData.get(player.m_9236_().m_7654_()).tier(player.m_20148_()));
    }

    public static int biomeTier(ServerLevel level, BlockPos pos) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(pos, "position");
        // The switch has no default, so it must name every zone; no zone maps to 6.
        return switch (DangerZoneApi.zoneAt(level, pos.m_123341_(), pos.m_123343_())) {
            case START_FOREST -> 1;
            case BURNT_FOREST -> 2;
            case DESERT -> 3;
            case SNOW -> 4;
            case RADIOACTIVE -> 5;
        };
    }

    public static int rollTier(ServerPlayer player, BlockPos pos, int oracleTier, int signalQuality,
                               String categoryTag) {
        TeamLootAccess.Selection access = TeamLootAccess.capture(player);
        // This smaller value sets how many tiers can be rolled, so the result never exceeds it;
        // unlocked 2 and oracle 5 allow only tiers 1 and 2.
        int minimum = Math.min(highestUnlockedTier(player), clamp(oracleTier));
        // The larger value is passed on as the biome tier and affects only the team loot step and
        // the seed, not the range.
        int maximum = Math.max(biomeTier((ServerLevel) player.m_9236_(), pos), clamp(signalQuality));
        // The same level, position, category and bounds always give the same random sequence.
        RandomSource random = progressionRandom((ServerLevel) player.m_9236_(), pos, categoryTag, minimum, maximum);
        int[] weights = TierDistribution.weights();
        TeamLootRead.Quote quote = access.quote();
        return rollWeightedTier(weights, maximum, minimum,
            quote.searchRank(), quote.otherTeamRank(), random);
    }

    /** Normaler Furniture- und Standardkistenpfad, ohne POI-spezifischen Anforderungswert. */
    public static int rollFurnitureTier(ServerPlayer player, BlockPos pos, int oracleTier, String categoryTag) {
        // A signal quality of 1 never exceeds a biome tier, which is at least 1, so the biome tier
        // alone sets the upper bound.
        return rollTier(player, pos, oracleTier, 1, categoryTag);
    }

    /**
     * Würfelt für jedes gestufte Werkzeug und jedes Survival-Lootitem in den Inhalten ein Tier
     * und setzt es. Liefert die Anzahl der veränderten Stacks.
     */
    public static int applyFurnitureTiers(ServerPlayer player, BlockPos pos, int oracleTier,
                                          String categoryTag, List<ItemStack> contents) {
        Objects.requireNonNull(contents, "stacks");
        TeamLootAccess.Selection access = TeamLootAccess.capture(player);
        int minimum = Math.min(highestUnlockedTier(player), clamp(oracleTier));
        // No signal quality is used here, so the biome tier alone shapes the step.
        int maximum = biomeTier((ServerLevel) player.m_9236_(), pos);
        RandomSource random = progressionRandom((ServerLevel) player.m_9236_(), pos, categoryTag, minimum, maximum);
        int[] weights = TierDistribution.weights();
        int modified = 0;
        for (ItemStack stack : contents) {
            boolean universalTool = TieredToolSystem.resolve(stack).isPresent();
            boolean survivalItem = SurvivalLootQualityBridge.supports(stack);
            // Stacks that are neither a tiered tool nor a supported survival item stay untouched
            // and consume no random draw.
            if (!universalTool && !survivalItem) {
                continue;
            }
            TeamLootRead.Quote quote = access.quote();
            int tier = rollWeightedTier(weights, maximum, minimum, quote.searchRank(),
                quote.otherTeamRank(), random);
            // A stack that is both gets the same tier in both systems and is counted once.
            if (universalTool) {
                TieredToolSystem.setTier(stack, tier);
            }
            if (survivalItem) {
                SurvivalLootQualityBridge.apply(stack, tier);
            }
            modified++;
        }
        return modified;
    }

    static int rollWeightedTier(int[] baseWeights, int biomeTier, int oracleTier,
                                RandomSource random) {
        return rollWeightedTier(baseWeights, biomeTier, oracleTier, 0, random);
    }

    static int rollWeightedTier(int[] baseWeights, int biomeTier, int oracleTier, int searchRank,
                                RandomSource random) {
        return rollWeightedTier(baseWeights, biomeTier, oracleTier, searchRank, 0, random);
    }

    static int rollWeightedTier(int[] baseWeights, int biomeTier, int oracleTier, int searchRank,
                                int otherTeamRank, RandomSource random) {
        if (baseWeights == null || baseWeights.length != MAX_TIER) {
            throw new IllegalArgumentException("exactly six base tier weights are required");
        }
        int minimum = clamp(oracleTier);
        long[] weights = adjustedWeights(baseWeights, biomeTier, minimum, searchRank, otherTeamRank);
        long total = 0L;
        for (long weight : weights) {
            // addExact throws ArithmeticException rather than wrapping if the summed weights
            // overflow a long.
            total = Math.addExact(total, weight);
        }
        // floorMod maps any drawn value, negative ones included, into 0..total-1; total is
        // positive because every weight is at least 1.
        long target = Math.floorMod(random.m_188505_(), total);
        // Walks the cumulative weights: with {10000, 3000, 1000}, a target of 12500 drops below
        // zero at index 1 and gives tier 2.
        for (int index = 0; index < weights.length; index++) {
            target -= weights[index];
            if (target < 0L) {
                return index + MIN_TIER;
            }
        }
        return minimum;
    }

    static long[] adjustedWeights(int[] baseWeights, int biomeTier, int oracleTier) {
        return adjustedWeights(baseWeights, biomeTier, oracleTier, 0);
    }

    static long[] adjustedWeights(int[] baseWeights, int biomeTier, int oracleTier,
                                  int searchRank) {
        return adjustedWeights(baseWeights, biomeTier, oracleTier, searchRank, 0);
    }

    /** Weights for the first {@code clamp(oracleTier)} tiers, scaled geometrically by the team loot step. */
    static long[] adjustedWeights(int[] baseWeights, int biomeTier, int oracleTier, int searchRank,
                                  int otherTeamRank) {
        if (searchRank < 0 || searchRank > 5) {
            throw new IllegalArgumentException("invalid search rank");
        }
        if (baseWeights == null || baseWeights.length != MAX_TIER) {
            throw new IllegalArgumentException("exactly six base tier weights are required");
        }
        int minimum = clamp(oracleTier);
        int maximum = clamp(biomeTier);
        // Only the first clamp(oracleTier) base weights are used and checked; higher tiers get no
        // entry and are never rolled.
        long[] weights = new long[minimum];
        double step = TeamLootRules.step(maximum, searchRank, otherTeamRank);
        for (int index = 0; index < minimum; index++) {
            if (baseWeights[index] <= 0) {
                throw new IllegalArgumentException("tier weights must be positive");
            }
            // Index i gets base times step to the power i times 1000, rounded and at least 1. Base
            // weights 10, 6, 4 with step 0.5 give {10000, 3000, 1000}.
            weights[index] = Math.max(1L, Math.round(baseWeights[index] * Math.pow(step, index) * 1_000.0));
        }
        return weights;
    }

    private static RandomSource progressionRandom(ServerLevel level, BlockPos pos, String categoryTag,
                                                  int oracleTier, int biomeTier) {
        // The seed XORs the value of level.m_7328_(), the mixed packed position, the mixed
        // category hash (null counts as empty) and the two tiers shifted to bits 52 and 44. Tiers
        // up to 6 fit in three bits, so those two fields do not overlap, and the combined value is
        // mixed once more.
        long seed = level.m_7328_()
            ^ mix64(pos.m_121878_())
            ^ mix64(Objects.requireNonNullElse(categoryTag, "").hashCode())
            ^ ((long) oracleTier << 52)
            ^ ((long) biomeTier << 44);
        return RandomSource.m_216335_(mix64(seed));
    }

    private static long mix64(long value) {
        value = (value ^ (value >>> 33)) * -49064778989728563L;
        value = (value ^ (value >>> 33)) * -4265267296055464877L;
        return value ^ (value >>> 33);
    }

    /**
     * Forces any int into 1..6, so negative or oversized tiers never size the weight array.
     */
    private static int clamp(int tier) {
        return Math.max(MIN_TIER, Math.min(MAX_TIER, tier));
    }
}
