// Stand-in for de.ixvenia.dtccore.api.TierPaletteApi (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

/** The shared colour of each quality tier (1 to 6), as opaque ARGB. */
public final class TierPaletteApi {
    private static final int[] COLORS = {
            0xFF9D9D9D, // 1 grey
            0xFF4FB34F, // 2 green
            0xFF3F8FE0, // 3 blue
            0xFFA35EE0, // 4 purple
            0xFFE0A030, // 5 orange
            0xFFE04848  // 6 red
    };

    private TierPaletteApi() {}

    /** Tiers below 1 use tier 1's colour, tiers above 6 tier 6's. */
    public static int argbColor(int tier) {
        return COLORS[Math.max(1, Math.min(COLORS.length, tier)) - 1];
    }
}
