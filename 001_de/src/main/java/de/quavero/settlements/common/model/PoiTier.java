/*
 * Six ordered tiers, mapped to levels 1 through 6 by ordinal.
 */
package de.quavero.settlements.common.model;

/** Mission tier of a point of interest, 1 (easiest) to 6. */
public enum PoiTier {
    TIER_1,
    TIER_2,
    TIER_3,
    TIER_4,
    TIER_5,
    TIER_6;

    public int level() {
        return ordinal() + 1;
    }

    public static PoiTier fromLevel(int level) {
        // Levels outside 1..6 throw; fromLevel(3) is TIER_3, whose level() is 3.
        if (level < 1 || level > values().length) {
            throw new IllegalArgumentException("POI tier out of range: " + level);
        }
        return values()[level - 1];
    }
}
