// Stand-in for de.ixvenia.dtccore.tier.ToolTier (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.tier;

/** Quality tiers 1 to 6 of tools: durability and swing speed grow with the tier. */
public enum ToolTier {
    ONE(1, 0.6, 0.85), TWO(2, 0.8, 0.93), THREE(3, 1.0, 1.0), FOUR(4, 1.25, 1.08), FIVE(5, 1.5, 1.16), SIX(6, 2.0, 1.25);

    private final int number;
    private final double durabilityMultiplier;
    private final double speedMultiplier;

    ToolTier(int number, double durabilityMultiplier, double speedMultiplier) {
        this.number = number;
        this.durabilityMultiplier = durabilityMultiplier;
        this.speedMultiplier = speedMultiplier;
    }

    public int number() {
        return number;
    }

    public double durabilityMultiplier() {
        return durabilityMultiplier;
    }

    public double speedMultiplier() {
        return speedMultiplier;
    }

    /** The tier with this number; numbers outside 1 to 6 throw. */
    public static ToolTier byNumber(int number) {
        if (number < 1 || number > values().length) throw new IllegalArgumentException("No tool tier " + number);
        return values()[number - 1];
    }
}
