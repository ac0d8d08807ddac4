// Stand-in for de.ixvenia.dtccore.api.skill.CharacterSkillRanks (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api.skill;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/** Skill ranks of a character: one rank (0 to {@link #MAX_RANK}) per role. */
public final class CharacterSkillRanks {
    public static final int MAX_RANK = 5;

    public enum Role { SEARCH_METHOD, TEAM_BACKING, FAIR_TERMS, CONTRACT_SENSE, BURIED_CLUES }

    private CharacterSkillRanks() {}

    /** Immutable ranks of one character at one ledger revision. */
    public record Snapshot(long revision, Map<Role, Integer> ranks) {
        public Snapshot {
            if (revision < 0) throw new IllegalArgumentException("Negative revision");
            EnumMap<Role, Integer> copy = new EnumMap<>(Role.class);
            for (Map.Entry<Role, Integer> entry : ranks.entrySet()) {
                int rank = Objects.requireNonNull(entry.getValue());
                if (rank < 0 || rank > MAX_RANK) throw new IllegalArgumentException("Rank out of range");
                if (rank > 0) copy.put(Objects.requireNonNull(entry.getKey()), rank);
            }
            ranks = Map.copyOf(copy);
        }

        /** The revision of the owning character's ledger the ranks were read at (the same as {@link #revision()}). */
        public long ownerRevision() {
            return revision;
        }

        public int rank(Role role) {
            return ranks.getOrDefault(Objects.requireNonNull(role), 0);
        }
    }
}
