/*
 * Computes mission rewards from mission type and tier 1 to 6. Money, experience and character
 * progression points come from fixed tables or simple formulas. Item choices are passed on to
 * B7Auftrag together with a catalog snapshot. Every numeric method validates the tier first, and
 * CLEAR_AND_FETCH also rejects tier 1 through requiredTier. Apart from the snapshot read by the
 * shorter itemChoices overload, results depend only on the arguments.
 */
package de.quavero.settlements.runtime.economy;

import de.quavero.settlements.runtime.mission.B7Auftrag;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Objects;

/** Pure mission-reward policy. */
public final class MissionRewardService {

    public enum MissionType {
        FETCH_SUPPLIES,
        FETCH_MEDICAL,
        FETCH_TOOLS,
        CLEAR,
        CLEAR_AND_FETCH,
        GENERATOR_AND_CLEAR,
        OPEN_TRADE_ROUTE,
        BURIED_SUPPLIES,
    }

    /**
     * Multipliers in tenths, indexed by tier minus one: tier 4 uses 45, that is 4.5 times the
     * base.
     */
    static final int[] TIER_MULTIPLIER_TENTHS = { 10, 20, 30, 45, 60, 80 };

    /**
     * Tables are indexed by tier minus one after checkTier, so tier 1 reads the first value.
     * OPEN_TRADE_ROUTE grows linearly: tier 3 pays 20 + 30 = 50.
     */
    public int moneyReward(MissionType type, int tier) {
        checkTier(tier);
        return switch (type) {
            case CLEAR -> new int[] { 40, 60, 90, 140, 240, 400 }[tier - 1];
            case FETCH_SUPPLIES, FETCH_MEDICAL, FETCH_TOOLS, BURIED_SUPPLIES ->
                    new int[] { 10, 20, 35, 60, 120, 300 }[tier - 1];
            case GENERATOR_AND_CLEAR -> new int[] { 60, 80, 150, 220, 320, 450 }[tier - 1];
            // The leading 0 is never returned, because requiredTier throws for tier 1.
            case CLEAR_AND_FETCH -> requiredTier(type, tier,
                    new int[] { 0, 70, 110, 170, 280, 500 });
            case OPEN_TRADE_ROUTE -> 20 + 10 * tier;
        };
    }

    public int experienceReward(MissionType type, int tier) {
        checkTier(tier);
        int base = switch (type) {
            case FETCH_SUPPLIES, FETCH_MEDICAL, FETCH_TOOLS, BURIED_SUPPLIES -> 60;
            case CLEAR -> 80;
            case CLEAR_AND_FETCH, GENERATOR_AND_CLEAR -> 100;
            case OPEN_TRADE_ROUTE -> 0;
        };
        // Trade routes pay a flat amount regardless of tier.
        if (type == MissionType.OPEN_TRADE_ROUTE) {
            return 50;
        }
        if (type == MissionType.CLEAR_AND_FETCH) {
            // Called only for its tier-1 rejection; the returned zero is discarded.
            requiredTier(type, tier, new int[6]);
        }
        // Integer division truncates: CLEAR at tier 4 gives 80 * 45 / 10 = 360, and a fetch type
        // at tier 6 gives 60 * 80 / 10 = 480.
        return base * TIER_MULTIPLIER_TENTHS[tier - 1] / 10;
    }

    /** Fixed character progression points per mission type and tier. */
    public int characterExperienceReward(MissionType type, int tier) {
        // A null type throws here, with a message, before the switch is reached.
        Objects.requireNonNull(type, "mission type");
        checkTier(tier);
        return switch (type) {
            case CLEAR -> new int[] { 3000, 4500, 6000, 7500, 15000, 24000 }[tier - 1];
            case FETCH_SUPPLIES, FETCH_MEDICAL, FETCH_TOOLS, BURIED_SUPPLIES ->
                    new int[] { 2500, 3750, 5000, 6250, 12500, 20000 }[tier - 1];
            case GENERATOR_AND_CLEAR -> new int[] {
                    3000, 5060, 6750, 8400, 16900, 27000 }[tier - 1];
            // As in moneyReward, the leading 0 cannot be returned because tier 1 throws first.
            case CLEAR_AND_FETCH -> requiredTier(type, tier,
                    new int[] { 0, 5060, 6750, 8400, 16900, 27000 });
            case OPEN_TRADE_ROUTE -> 500;
        };
    }

    public String currencyItem() {
        return "b7_core:dollars";
    }

    /** Reward item choices drawn from the current catalog snapshot. */
    public List<TraderCatalogEntry> itemChoices(
            long worldSeed, String accountName, MissionType type, int traderTier) {
        return itemChoices(TraderCatalog.get().snapshot(),
                worldSeed, accountName, type, traderTier);
    }

    /** Reward item choices drawn from the given catalog snapshot. */
    public List<TraderCatalogEntry> itemChoices(
            TraderCatalog.Snapshot catalog, long worldSeed, String accountName,
            MissionType type, int traderTier) {
        // Which choices are returned is decided entirely by B7Auftrag.belohnungen; this method
        // only passes its arguments on.
        return B7Auftrag.belohnungen(catalog, worldSeed, accountName, type, traderTier);
    }

    private static boolean categoryAllowed(MissionType type, TraderCategory category) {
        return B7Auftrag.kategorie(type, category);
    }

    private static void checkTier(int tier) {
        if (tier < 1 || tier > 6) {
            throw new IllegalArgumentException("mission tier must be 1..6");
        }
    }

    /**
     * Rejects tier 1 for types not offered there; otherwise returns the table entry for the tier.
     */
    private static int requiredTier(MissionType type, int tier, int[] values) {
        if (tier == 1) {
            throw new IllegalArgumentException(type + " is not offered at tier 1");
        }
        return values[tier - 1];
    }

    /**
     * Hashes the string form of each part with SHA-256, putting a byte 31 between parts so
     * adjacent parts cannot run together. It reads the first eight digest bytes as a big-endian
     * long and clears the sign bit, which gives a non-negative value that is the same on every
     * run.
     */
    private static long stableHash(Object... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    digest.update((byte) 31);
                }
                // String.valueOf renders a null part as the text null instead of throwing.
                digest.update(String.valueOf(parts[i]).getBytes(StandardCharsets.UTF_8));
            }
            return ByteBuffer.wrap(digest.digest(), 0, Long.BYTES).getLong() & Long.MAX_VALUE;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String scoredItem(ScoredEntry scored) {
        return scored.entry().item();
    }

    private static ScoredEntry score(long worldSeed, String accountName, MissionType type, int traderTier,
            TraderCatalogEntry entry) {
        // The score changes when any of world seed, account name, type name, trader tier or item
        // id changes.
        return new ScoredEntry(entry, stableHash(worldSeed, accountName, type.name(), traderTier, entry.item()));
    }

    private static boolean categoryFits(MissionType type, TraderCatalogEntry entry) {
        return categoryAllowed(type, entry.parsedCategory());
    }

    private static boolean notGuaranteed(TraderCatalogEntry entry) {
        return !entry.guaranteed();
    }

    private static boolean tierFits(int traderTier, TraderCatalogEntry entry) {
        // Both tier bounds are inclusive.
        return entry.minTraderTier() <= traderTier && traderTier <= entry.maxTraderTier();
    }

    private record ScoredEntry(TraderCatalogEntry entry, long score) { }
}
