/*
 * Immutable snapshot of a mission's phase for one quest and POI. advance checks the move with
 * canTransitionTo and returns a copy whose revision is one higher.
 */
package de.quavero.settlements.runtime.api;

import java.util.Objects;
import java.util.UUID;

public record MissionProgress(UUID questUuid, UUID poiUuid, String capability, MissionPhase phase,
                              long revision) {
    public MissionProgress {
        Objects.requireNonNull(questUuid, "questUuid");
        Objects.requireNonNull(poiUuid, "poiUuid");
        if (capability == null || capability.isBlank()) {
            throw new IllegalArgumentException("capability is required");
        }
        Objects.requireNonNull(phase, "phase");
        if (revision < 1L) {
            throw new IllegalArgumentException("mission revision must be positive");
        }
    }

    public MissionProgress advance(MissionPhase next) {
        if (!phase.canTransitionTo(next)) {
            throw new IllegalStateException("invalid mission transition " + phase + " -> " + next);
        }
        // The receiver is unchanged; a revision of Long.MAX_VALUE would wrap negative here and be
        // rejected by the constructor.
        return new MissionProgress(questUuid, poiUuid, capability, next, revision + 1L);
    }
}
