// Stand-in for de.ixvenia.pathweaver.progression.kill.CharacterKillXpAttempt (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.pathweaver.progression.kill;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.util.Objects;
import java.util.UUID;

/**
 * One attempt to award kill XP for a confirmed death: the owner (the killing player's character)
 * and its ledger revision are read first; {@link #complete} then awards against that revision.
 */
public final class CharacterKillXpAttempt {
    /** The character that gets the XP and the ledger revision it was read at. */
    public record Owner(UUID player, long revision) {
        public Owner {
            Objects.requireNonNull(player, "player");
        }
    }

    private final UUID victim;

    public CharacterKillXpAttempt(UUID victim) {
        this.victim = Objects.requireNonNull(victim, "victim");
    }

    public UUID victim() {
        return victim;
    }

    /** The owner for a player, read from the character ledger; null without a character. */
    public static Owner owner(UUID player) {
        return CharacterProgressionApi.snapshot(player)
                .map(snapshot -> new Owner(player, snapshot.revision())).orElse(null);
    }

    /** Awards {@code xp} to the owner under the kill token; the token lands at most once. */
    public CharacterProgressionApi.AwardResult complete(Owner owner, UUID token, int xp) {
        Objects.requireNonNull(owner, "owner");
        return CharacterProgressionApi.award(owner.player(), new CharacterProgressionApi.AwardRequest(
                CharacterProgressionApi.AwardSource.KILL_CONFIRMED, Objects.requireNonNull(token, "token"), xp,
                owner.revision()));
    }
}
