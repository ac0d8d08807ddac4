/*
 * Turns a loot quality, the actor's Search Method rank and a team rank into a stage value.
 * teamStageBonus maps team rank 5 to 0.30, rank 4 to 0.10 and lower ranks to 0. step computes 1 +
 * (quality × (1 + 0.05 × actorRank + bonus) − 1) × 0.25. Example: quality 4, actor rank 2 and team
 * rank 5 give 1 + (4 × 1.4 − 1) × 0.25 = 2.15. Quality 4 with no ranks gives 1.75.
 */
package de.quavero.settlements.runtime.api;

/** Pure Search Method loot-stage arithmetic. */
final class TeamLootRules {

    private TeamLootRules() {
    }

    static double teamStageBonus(int teamRank) {
        if (teamRank < 0 || teamRank > 5) {
            throw new IllegalArgumentException("invalid team rank");
        }
        return teamRank == 5 ? 0.30 : teamRank == 4 ? 0.10 : 0.0;
    }

    static double step(int quality, int actorRank, int teamRank) {
        if (quality < 1 || quality > 6 || actorRank < 0 || actorRank > 5) {
            throw new IllegalArgumentException("invalid loot-stage input");
        }
        double bonus = teamStageBonus(teamRank);
        if (bonus == 0.0) {
            return actorRank == 0
                    ? 1.0 + (quality - 1) * 0.25
                    : 1.0 + (quality * (1.0 + actorRank * 0.05) - 1.0) * 0.25;
        }
        return 1.0 + (quality * (1.0 + actorRank * 0.05 + bonus) - 1.0) * 0.25;
    }
}
