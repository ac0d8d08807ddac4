// Stand-in for de.ixvenia.dtccore.tier.TierDistribution (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.tier;

/** Base weights of the quality tiers 1 to 6 for loot rolls (index 0 is tier 1). */
public final class TierDistribution {
    private static final int[] WEIGHTS = {40, 26, 16, 10, 6, 2};

    private TierDistribution() {}

    /** A fresh copy, so callers may modify it. */
    public static int[] weights() {
        return WEIGHTS.clone();
    }
}
