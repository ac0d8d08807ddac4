// Stand-in for de.ixvenia.dtccore.blockhp.DamageStage (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.blockhp;

/** Visible damage stage of a block, from the share of its HP that is lost. */
public enum DamageStage {
    INTACT, LIGHT, MEDIUM, HEAVY, DESTROYED;

    /** INTACT at no loss, LIGHT below 40 %, MEDIUM below 60 %, HEAVY below 100 %, then DESTROYED. */
    public static DamageStage of(int currentHp, int maxHp) {
        if (maxHp <= 0 || currentHp >= maxHp) return INTACT;
        if (currentHp <= 0) return DESTROYED;
        double lost = (maxHp - currentHp) / (double) maxHp;
        if (lost < 0.40) return LIGHT;
        if (lost < 0.60) return MEDIUM;
        return HEAVY;
    }
}
