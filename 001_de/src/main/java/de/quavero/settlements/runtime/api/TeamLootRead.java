/*
 * Produces a Quote of the holder's Search Method rank and the highest Team Backing rank among the
 * other listed members. The team path needs the holder in a list with no duplicates, and
 * stillCurrent true before and after each of two batch fetches. Both fetches must cover exactly
 * those UUIDs and be equal. If this yields no quote, personalRank is used, and only 0..5 is
 * accepted. A thread-local marker makes a nested read return NONE and forces the outer read to
 * NONE as well.
 */
package de.quavero.settlements.runtime.api;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Reads the Search Method rank of the item holder and the best Team Backing
 * rank of the other members of an already proven team. If the team snapshot
 * cannot be confirmed, the single-player reading is used.
 */
final class TeamLootRead {

    /**
     * NONE means neither the team path nor the personal path gave a rank.
     */
    record Quote(int searchRank, int otherTeamRank) {
        static final Quote NONE = new Quote(0, 0);
    }

    private static final ThreadLocal<Reading> ACTIVE = new ThreadLocal<>();

    private static final class Reading {
        boolean invalid;
    }

    private TeamLootRead() {
    }

    static Quote read(UUID playerUuid,
                      List<UUID> uuids,
                      BooleanSupplier stillCurrent,
                      Supplier<Optional<Map<UUID, Optional<CharacterSkillRanks.Snapshot>>>> snapshots,
                      IntSupplier personalRank) {
        // A read entered again on the same thread marks the outer reading invalid and returns at
        // once.
        Reading active = ACTIVE.get();
        if (active != null) {
            active.invalid = true;
            return Quote.NONE;
        }
        Reading reading = new Reading();
        ACTIVE.set(reading);
        try {
            Quote teamQuote = null;
            try {
                // The list is copied once, so the caller cannot change it between checks; a null
                // entry makes List.copyOf throw, which the catch below absorbs.
                List<UUID> members = List.copyOf(uuids);
                if (members.contains(playerUuid)
                        && new HashSet<>(members).size() == members.size()
                        && stillCurrent.getAsBoolean()
                        && !reading.invalid) {
                    Map<UUID, Optional<CharacterSkillRanks.Snapshot>> before =
                            freeze(snapshots.get(), members);
                    // Two equal fetches with stillCurrent true around both are required; a change
                    // in any member between them discards the team reading.
                    if (before != null && stillCurrent.getAsBoolean()
                            && !reading.invalid
                            && before.equals(freeze(snapshots.get(), members))
                            && stillCurrent.getAsBoolean() && !reading.invalid) {
                        // A team quote needs the holder's own snapshot; without it, teamQuote
                        // stays null and the personal path runs.
                        CharacterSkillRanks.Snapshot own = before.get(playerUuid).orElse(null);
                        if (own != null) {
                            // Example: holder A, B with Team Backing 3 and C with 5 gives
                            // Quote(A's Search Method rank, 5). Members with empty snapshots are
                            // skipped, and a holder alone gets 0.
                            int best = 0;
                            for (UUID uuidInTeam : members) {
                                CharacterSkillRanks.Snapshot snapshot = before.get(uuidInTeam).orElse(null);
                                if (!uuidInTeam.equals(playerUuid) && snapshot != null) {
                                    best = Math.max(best, snapshot.rank(CharacterSkillRanks.Role.TEAM_BACKING));
                                }
                            }
                            teamQuote = new Quote(
                                    own.rank(CharacterSkillRanks.Role.SEARCH_METHOD),
                                    best);
                        }
                    }
                }
            } catch (RuntimeException ignored) {
            }
            // A nested read during any supplier marks this reading invalid, and that outcome takes
            // priority over a computed team quote.
            if (reading.invalid) {
                return Quote.NONE;
            }
            if (teamQuote != null) {
                return teamQuote;
            }
            // Reached only when the team path produced nothing; a personal rank outside 0..5
            // becomes NONE.
            int ownRank = personalRank.getAsInt();
            return !reading.invalid && ownRank >= 0 && ownRank <= 5
                    ? new Quote(ownRank, 0) : Quote.NONE;
        } catch (RuntimeException ignored) {
            return Quote.NONE;
        } finally {
            ACTIVE.remove();
        }
    }

    private static Map<UUID, Optional<CharacterSkillRanks.Snapshot>> freeze(
            Optional<Map<UUID, Optional<CharacterSkillRanks.Snapshot>>> snapshots,
            List<UUID> uuids) {
        // A null or empty batch result, or a map whose keys differ from the requested UUIDs,
        // returns null and ends the team path.
        if (snapshots == null || snapshots.isEmpty()) {
            return null;
        }
        Map<UUID, Optional<CharacterSkillRanks.Snapshot>> map = Map.copyOf(snapshots.orElseThrow());
        return map.keySet().equals(new HashSet<>(uuids)) ? map : null;
    }

}
