// Stand-in for de.ixvenia.dtccore.blockhp.HeldBlockSkill (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.blockhp;

/**
 * The skill of the tool a player hits a block with: a damage multiplier (1 for bare hands) and
 * whether the tool is the right one for the block's material.
 */
public record HeldBlockSkill(double multiplier, boolean suited) {
    public static final HeldBlockSkill BARE_HANDS = new HeldBlockSkill(1.0, false);

    public HeldBlockSkill {
        if (!(multiplier >= 0.0) || Double.isInfinite(multiplier)) throw new IllegalArgumentException("Invalid tool multiplier");
    }

    /** Damage after the tool: suited tools add half again. */
    public double apply(double damage) {
        return damage * multiplier * (suited ? 1.5 : 1.0);
    }
}
