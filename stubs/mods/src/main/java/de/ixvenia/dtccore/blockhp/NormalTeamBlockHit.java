// Stand-in for de.ixvenia.dtccore.blockhp.NormalTeamBlockHit (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.blockhp;

import java.util.UUID;

/**
 * A hit by a player on a block that belongs to another team: the owning team and the share of
 * the damage that still lands (0 to 1).
 */
public record NormalTeamBlockHit(UUID ownerTeam, double share) {
    public NormalTeamBlockHit {
        if (!(share >= 0.0 && share <= 1.0)) throw new IllegalArgumentException("Share must be 0 to 1");
    }

    public double apply(double damage) {
        return damage * share;
    }
}
