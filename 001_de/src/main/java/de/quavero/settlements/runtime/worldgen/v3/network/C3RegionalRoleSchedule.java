/*
 * Maps C3 settlement ordinals to location roles and trader roles for two fixed layouts: a legacy
 * layout of 15 slots, and a plan-5 layout of 14 normal slots plus one primary-trader outpost. The
 * overloads that take a plan version and zone first check the version and a non-null zone. Where a
 * target count is given, they also check that it lies between minimumTarget and 15, then read from
 * the constant role tables and trader ordinal lists. In plan 5, total slot 1 is the outpost, so
 * normal and total ordinals differ by one above 0. The total* methods go through totalPlaceOrdinal
 * and normalOrdinal for that shift. The single-argument overloads read only the legacy tables.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.List;
import java.util.Objects;

/** Fixed C3 location-role and trader schedules for the legacy and plan-5 layouts. */
public final class C3RegionalRoleSchedule {

    /**
     * Fifteen roles for ordinals 0 to 14; ordinal 0 is the capital and ordinals 10 and 14 are the
     * trader towns, the same ordinals that legacyTraderOrdinals lists.
     */
    private static final List<RegionalSettlementPlan.LocationRole> LEGACY_ROLES = List.of(
            RegionalSettlementPlan.LocationRole.CAPITAL,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN,
            RegionalSettlementPlan.LocationRole.VILLAGE,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.VILLAGE,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN,
            RegionalSettlementPlan.LocationRole.TRADER_TOWN,
            RegionalSettlementPlan.LocationRole.VILLAGE,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.TRADER_TOWN);

    /**
     * The legacy table with one of its two leading SMALL_TOWN entries dropped, leaving normal
     * ordinals 0 to 13; the trader towns move to 9 and 13, which totalPlaceOrdinal turns into
     * total ordinals 10 and 14.
     */
    private static final List<RegionalSettlementPlan.LocationRole> PLAN_FIVE_NORMAL_ROLES = List.of(
            RegionalSettlementPlan.LocationRole.CAPITAL,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN,
            RegionalSettlementPlan.LocationRole.VILLAGE,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.VILLAGE,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN,
            RegionalSettlementPlan.LocationRole.TRADER_TOWN,
            RegionalSettlementPlan.LocationRole.VILLAGE,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.TRADER_TOWN);

    /**
     * A trader slot is listed only once the target count makes it exist: ordinal 10 needs at least
     * 11 locations and ordinal 14 needs all 15.
     */
    private static final List<Integer> LEGACY_PRIMARY_ONLY = List.of(0);
    private static final List<Integer> LEGACY_PRIMARY_AND_ONE_REGIONAL = List.of(0, 10);
    private static final List<Integer> LEGACY_PRIMARY_AND_TWO_REGIONAL = List.of(0, 10, 14);
    /**
     * Plan-5 internal traders as normal ordinals; normal 9 exists from target 11 (10 normal slots
     * plus the outpost) and normal 13 only at target 15.
     */
    private static final List<Integer> PLAN_FIVE_NO_INTERNAL_TRADERS = List.of();
    private static final List<Integer> PLAN_FIVE_ONE_INTERNAL_TRADER = List.of(9);
    private static final List<Integer> PLAN_FIVE_TWO_INTERNAL_TRADERS = List.of(9, 13);
    /**
     * The same plan-5 trader sets as total ordinals: the outpost at 1 in every case, plus the
     * internal traders shifted up by one.
     */
    private static final List<Integer> PLAN_FIVE_PRIMARY_ONLY_TOTAL = List.of(1);
    private static final List<Integer> PLAN_FIVE_PRIMARY_AND_ONE_REGIONAL_TOTAL = List.of(1, 10);
    private static final List<Integer> PLAN_FIVE_PRIMARY_AND_TWO_REGIONAL_TOTAL = List.of(1, 10, 14);

    private C3RegionalRoleSchedule() {
    }

    /** Legacy view without a plan version; uses the legacy role table. */
    public static RegionalSettlementPlan.LocationRole role(int normalOrdinal) {
        // Throws IllegalArgumentException for ordinals outside 0..14.
        return legacyRoleForOrdinal(normalOrdinal);
    }

    /** Legacy view without a plan version; counts the legacy trader ordinals. */
    public static int traderCount(int targetCount) {
        // Gives 1 for targets up to 10, 2 up to 14 and 3 at 15.
        validateLegacyTargetCount(targetCount);
        return legacyTraderOrdinals(targetCount).size();
    }

    /** Legacy view without a plan version; returns the legacy trader ordinals. */
    public static List<Integer> traderOrdinals(int targetCount) {
        validateLegacyTargetCount(targetCount);
        return legacyTraderOrdinals(targetCount);
    }

    /**
     * Plan 5 needs only the capital and the outpost, so its floor is 2; versions 2 and 4 need 7.
     * This also accepts version 2, so methods that reach the version only through
     * validateTargetCount take the legacy path for it.
     */
    public static int minimumTarget(int planVersion, MacroZone zone) {
        Objects.requireNonNull(zone, "macro zone");
        if (planVersion == 5) return 2;
        if (planVersion == 4 || planVersion == 2) {
            return 7;
        }
        throw unsupportedPlanVersion(planVersion);
    }

    /**
     * The ordinal is a normal ordinal; plan 5 reads the 14-entry table, otherwise the legacy one,
     * and each throws outside its range.
     */
    public static RegionalSettlementPlan.LocationRole role(int planVersion, MacroZone zone, int normalOrdinal) {
        requireScheduledPlanVersion(planVersion);
        Objects.requireNonNull(zone, "macro zone");
        return planVersion == 5
                ? planFiveNormalRole(normalOrdinal)
                : legacyRoleForOrdinal(normalOrdinal);
    }

    public static RegionalSettlementPlan.TraderRole traderRole(int planVersion, MacroZone zone, int normalOrdinal) {
        requireScheduledPlanVersion(planVersion);
        Objects.requireNonNull(zone, "macro zone");
        if (planVersion == 5) {
            // Called only for its range check, so an ordinal outside 0..13 throws instead of
            // returning NONE.
            planFiveNormalRole(normalOrdinal);
            // Normal ordinal 0, the capital, is not the primary trader in plan 5; that role
            // belongs to the outpost at total ordinal 1, which has no normal ordinal.
            if (normalOrdinal == 9 || normalOrdinal == 13) return RegionalSettlementPlan.TraderRole.REGIONAL;
            return RegionalSettlementPlan.TraderRole.NONE;
        }
        legacyRoleForOrdinal(normalOrdinal);
        // In the legacy layout the capital at ordinal 0 is the primary trader.
        if (normalOrdinal == 0) return RegionalSettlementPlan.TraderRole.PRIMARY;
        if (normalOrdinal == 10 || normalOrdinal == 14) return RegionalSettlementPlan.TraderRole.REGIONAL;
        return RegionalSettlementPlan.TraderRole.NONE;
    }

    public static int traderCount(int planVersion, MacroZone zone, int targetCount) {
        validateTargetCount(planVersion, zone, targetCount);
        if (planVersion == 5) {
            // Adds the outpost to the internal traders: target 12 gives 1 + 1 = 2, target 15 gives
            // 1 + 2 = 3.
            return Math.addExact(primaryOutpostCount(planVersion, zone, targetCount),
                    internalTraderCount(planVersion, zone, targetCount));
        }
        return legacyTraderOrdinals(targetCount).size();
    }

    public static List<Integer> traderOrdinals(int planVersion, MacroZone zone, int targetCount) {
        requireScheduledPlanVersion(planVersion);
        Objects.requireNonNull(zone, "macro zone");
        validateTargetCount(planVersion, zone, targetCount);
        // Plan 5 returns normal ordinals of internal traders only, leaving out the outpost;
        // totalTraderOrdinals includes it.
        if (planVersion == 5) {
            if (targetCount <= 10) return PLAN_FIVE_NO_INTERNAL_TRADERS;
            if (targetCount <= 14) return PLAN_FIVE_ONE_INTERNAL_TRADER;
            return PLAN_FIVE_TWO_INTERNAL_TRADERS;
        }
        return legacyTraderOrdinals(targetCount);
    }

    /** Maps a normal ordinal to its total-place ordinal. Ordinal 0 always stays 0. */
    public static int totalPlaceOrdinal(int planVersion, MacroZone zone, int normalOrdinal) {
        requireScheduledPlanVersion(planVersion);
        Objects.requireNonNull(zone, "macro zone");
        if (planVersion != 5) {
            legacyRoleForOrdinal(normalOrdinal);
            return normalOrdinal;
        }
        planFiveNormalRole(normalOrdinal);
        // Skips total slot 1, which is the outpost: normal 9 becomes total 10 and normal 13
        // becomes 14. The range check above keeps incrementExact from overflowing.
        return normalOrdinal == 0 ? 0 : Math.incrementExact(normalOrdinal);
    }

    public static int normalOrdinal(int planVersion, MacroZone zone, int totalOrdinal) {
        requireScheduledPlanVersion(planVersion);
        Objects.requireNonNull(zone, "macro zone");
        if (planVersion != 5) {
            legacyRoleForOrdinal(totalOrdinal);
            return totalOrdinal;
        }
        if (totalOrdinal == 1) {
            throw new IllegalArgumentException("Plan-5 TOTAL1 is the primary-trader outpost, not a normal location");
        }
        // Inverse of totalPlaceOrdinal; the shifted value is range-checked afterwards, so total 15
        // (normal 14) and negative totals throw.
        int normal = totalOrdinal == 0 ? 0 : Math.decrementExact(totalOrdinal);
        planFiveNormalRole(normal);
        return normal;
    }

    public static boolean isPrimaryOutpostTotalOrdinal(int planVersion, MacroZone zone, int totalOrdinal) {
        requireScheduledPlanVersion(planVersion);
        Objects.requireNonNull(zone, "macro zone");
        return planVersion == 5
                && totalOrdinal == 1;
    }

    public static RegionalSettlementPlan.LocationRole totalRole(int planVersion, MacroZone zone, int totalOrdinal) {
        requireScheduledPlanVersion(planVersion);
        Objects.requireNonNull(zone, "macro zone");
        // The outpost has no normal ordinal and is a HAMLET; any other total ordinal is mapped
        // back and looked up, e.g. plan-5 total 10 gives normal 9 and TRADER_TOWN.
        if (isPrimaryOutpostTotalOrdinal(planVersion, zone, totalOrdinal)) {
            return RegionalSettlementPlan.LocationRole.HAMLET;
        }
        return role(planVersion, zone, normalOrdinal(planVersion, zone, totalOrdinal));
    }

    public static RegionalSettlementPlan.TraderRole totalTraderRole(int planVersion, MacroZone zone, int totalOrdinal) {
        requireScheduledPlanVersion(planVersion);
        Objects.requireNonNull(zone, "macro zone");
        // Plan-5 total 10 maps to normal 9 and yields REGIONAL; total 0 maps to the capital and
        // yields NONE.
        if (isPrimaryOutpostTotalOrdinal(planVersion, zone, totalOrdinal)) {
            return RegionalSettlementPlan.TraderRole.PRIMARY;
        }
        return traderRole(planVersion, zone, normalOrdinal(planVersion, zone, totalOrdinal));
    }

    public static List<Integer> totalTraderOrdinals(int planVersion, MacroZone zone, int targetCount) {
        requireScheduledPlanVersion(planVersion);
        Objects.requireNonNull(zone, "macro zone");
        validateTargetCount(planVersion, zone, targetCount);
        // Legacy total and normal ordinals are equal, so the legacy list serves for both.
        if (planVersion != 5) {
            return legacyTraderOrdinals(targetCount);
        }
        if (targetCount <= 10) return PLAN_FIVE_PRIMARY_ONLY_TOTAL;
        if (targetCount <= 14) return PLAN_FIVE_PRIMARY_AND_ONE_REGIONAL_TOTAL;
        return PLAN_FIVE_PRIMARY_AND_TWO_REGIONAL_TOTAL;
    }

    static int primaryOutpostCount(int planVersion, MacroZone zone, int targetCount) {
        validateTargetCount(planVersion, zone, targetCount);
        return planVersion == 5 ? 1 : 0;
    }

    static int normalLocationCount(int planVersion, MacroZone zone, int targetCount) {
        validateTargetCount(planVersion, zone, targetCount);
        // Plan 5 spends one target slot on the outpost: a target of 2 leaves only the capital as a
        // normal location.
        return planVersion == 5
                ? Math.decrementExact(targetCount)
                : targetCount;
    }

    static int internalTraderCount(int planVersion, MacroZone zone, int targetCount) {
        validateTargetCount(planVersion, zone, targetCount);
        if (planVersion != 5) {
            // Drops the primary trader at ordinal 0, leaving the regional traders; the legacy
            // lists hold 1 to 3 entries, so this gives 0 to 2.
            return Math.max(0, legacyTraderOrdinals(targetCount).size() - 1);
        }
        return traderOrdinals(planVersion, zone, targetCount).size();
    }

    private static RegionalSettlementPlan.LocationRole legacyRoleForOrdinal(int index) {
        if (index >= 0 && index < LEGACY_ROLES.size()) return LEGACY_ROLES.get(index);
        throw new IllegalArgumentException("C3 location ordinal must be in [0,14]");
    }

    private static RegionalSettlementPlan.LocationRole planFiveNormalRole(int normalOrdinal) {
        if (normalOrdinal >= 0 && normalOrdinal < PLAN_FIVE_NORMAL_ROLES.size()) {
            return PLAN_FIVE_NORMAL_ROLES.get(normalOrdinal);
        }
        throw new IllegalArgumentException("Plan-5 normal location ordinal must be in [0,13]");
    }

    /**
     * Performs no range check; callers validate the target count first.
     */
    private static List<Integer> legacyTraderOrdinals(int targetCount) {
        if (targetCount <= 10) return LEGACY_PRIMARY_ONLY;
        if (targetCount <= 14) return LEGACY_PRIMARY_AND_ONE_REGIONAL;
        return LEGACY_PRIMARY_AND_TWO_REGIONAL;
    }

    private static void validateLegacyTargetCount(int targetCount) {
        if (targetCount < 7
                || targetCount > 15) {
            throw new IllegalArgumentException("C3 target count must be in [7,15]");
        }
    }

    private static void validateTargetCount(int planVersion, MacroZone zone, int targetCount) {
        // minimumTarget also rejects a null zone and unsupported versions before the bounds are
        // compared.
        int minimum = minimumTarget(planVersion, zone);
        if (targetCount < minimum || targetCount > 15) {
            throw new IllegalArgumentException("C3 target count must be in [" + minimum + ",15]");
        }
    }

    private static void requireScheduledPlanVersion(int planVersion) {
        // Accepts only versions 4 and 5, so version 2, which minimumTarget allows, is refused by
        // every method that calls this.
        if (planVersion != 4
                && planVersion != 5) {
            throw unsupportedPlanVersion(planVersion);
        }
    }

    private static IllegalArgumentException unsupportedPlanVersion(int planVersion) {
        return new IllegalArgumentException("regional role schedule does not support plan version " + planVersion);
    }
}
