// Stand-in for de.ixvenia.dtccore.api.mission.MissionPreEnrollment (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api.mission;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Values of a mission that was already running when the player enrolled with the reward owner:
 * the mission, its source binding, the digest of what was observed, and the offer if one was
 * frozen. {@code complete} turns true once the owner confirmed the reservation against the same
 * observation digest.
 */
public record MissionPreEnrollment(UUID mission, MissionRewardReceipt.Binding binding,
                                   MissionRewardLimits.Bytes observationDigest,
                                   Optional<MissionRewardReceipt.Offer> offer, boolean complete) {
    public MissionPreEnrollment {
        Objects.requireNonNull(mission, "mission");
        Objects.requireNonNull(binding, "binding");
        MissionRewardLimits.digest(observationDigest);
        Objects.requireNonNull(offer, "offer");
        offer.ifPresent(value -> {
            if (value.tierIntent().tier() != binding.tier()) throw new IllegalArgumentException("Tier intent mismatch");
        });
    }

    /** The same values, confirmed. */
    public MissionPreEnrollment confirmed() {
        return complete ? this : new MissionPreEnrollment(mission, binding, observationDigest, offer, true);
    }

    /**
     * Checks that the book's first slot is the reservation of exactly these values: same mission,
     * same binding, and the frozen offer (if any) equal to this one. Throws otherwise.
     */
    public void validate(PlayerMissionRewardBook book) {
        Objects.requireNonNull(book, "book");
        if (book.slots().isEmpty()) throw new IllegalStateException("No reserved pre-enrollment receipt");
        MissionRewardReceipt reservation = book.slots().get(0);
        if (!reservation.key().mission().equals(mission) || !reservation.binding().equals(binding)
                || !reservation.offer().equals(offer) || reservation.payload().isPresent()) {
            throw new IllegalStateException("Reserved receipt differs from the pre-enrollment values");
        }
    }
}
