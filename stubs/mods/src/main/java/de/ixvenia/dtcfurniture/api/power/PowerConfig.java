// Stand-in for de.ixvenia.dtcfurniture.api.power.PowerConfig (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcfurniture.api.power;

/** Settings of the power network. */
public final class PowerConfig {
    private static volatile double maxLinkLength = 16.0;

    private PowerConfig() {}

    /** Longest cable between two nodes, in blocks. */
    public static double maxLinkLength() {
        return maxLinkLength;
    }

    public static void setMaxLinkLength(double value) {
        if (!(value > 0)) throw new IllegalArgumentException("Link length must be positive");
        maxLinkLength = value;
    }
}
