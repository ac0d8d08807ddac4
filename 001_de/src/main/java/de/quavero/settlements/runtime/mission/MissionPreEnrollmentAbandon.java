/*
 * Decides whether an unfinished contract-version 3 mission in a travel or objective phase may be
 * abandoned, and guards the abandon with a per-thread attempt. incomplete looks at the mission
 * record alone, and eligible adds the match against the player and the progress record. open
 * pushes an Attempt onto a thread-local chain. complete runs the caller's policy, core and save
 * steps at most once, stopping as soon as the attempt is no longer the sole live one on its
 * thread, and close pops the attempt.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.MissionPhase;
import de.quavero.settlements.runtime.api.MissionProgress;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Decides whether an incomplete contract-version 3 mission may be abandoned before enrollment. */
final class MissionPreEnrollmentAbandon {
    private static final ThreadLocal<Attempt> ACTIVE = new ThreadLocal<>();

    private MissionPreEnrollmentAbandon() {}

    static boolean incomplete(TraderMissionSavedData.ActiveMission mission) {
        // Because && binds tighter than ||, the last clause rejects only phases that are neither
        // TRAVEL_TO_RALLY nor OBJECTIVE_ACTIVE; a revision of Long.MAX_VALUE or any existing item
        // choice also makes the mission not incomplete.
        if (mission == null || mission.contractVersion() != 3
                || mission.revision() == Long.MAX_VALUE || !mission.itemChoices().isEmpty()
                || mission.phase() != TraderMissionSavedData.Phase.TRAVEL_TO_RALLY
                        && mission.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE) {
            return false;
        }
        // At least one required step must still be open: for example, CLEAR_AND_FETCH with
        // clearDone true and fetchDone false gives true, and an unlisted type gives false.
        return switch (mission.type()) {
            case "FETCH_SUPPLIES", "FETCH_MEDICAL", "FETCH_TOOLS", "BURIED_SUPPLIES" -> !mission.fetchDone();
            case "CLEAR" -> !mission.clearDone();
            case "CLEAR_AND_FETCH" -> !mission.clearDone() || !mission.fetchDone();
            case "GENERATOR_AND_CLEAR" -> !mission.clearDone() || !mission.generatorDone();
            default -> false;
        };
    }

    static boolean eligible(UUID player, TraderMissionSavedData.ActiveMission mission,
                            MissionProgress progress) {
        if (!incomplete(mission) || !mission.playerUuid().equals(player) || progress == null
                || !mission.missionUuid().equals(progress.questUuid())
                || !mission.poiUuid().equals(progress.poiUuid())
                || !TraderMissionBoardService.capability(mission.type()).equals(progress.capability())
                || progress.revision() == Long.MAX_VALUE) {
            return false;
        }
        // Progress already ABANDONED or FAILED is accepted in either mission phase; otherwise
        // TRAVEL_TO_RALLY must pair with STARTED, and OBJECTIVE_ACTIVE with OBJECTIVE_ACTIVE.
        if (progress.phase() == MissionPhase.ABANDONED || progress.phase() == MissionPhase.FAILED) {
            return true;
        }
        return mission.phase() == TraderMissionSavedData.Phase.TRAVEL_TO_RALLY
                ? progress.phase() == MissionPhase.STARTED
                : progress.phase() == MissionPhase.OBJECTIVE_ACTIVE;
    }

    /**
     * Opening while another attempt is live invalidates both the outer attempt and the new one, so
     * only an attempt opened with none active can succeed.
     */
    static Attempt open() {
        Attempt current = ACTIVE.get();
        if (current != null) {
            current.invalidated = true;
        }
        Attempt attempt = new Attempt(current);
        ACTIVE.set(attempt);
        return attempt;
    }

    static final class Attempt implements AutoCloseable {
        private final Attempt previous;
        private boolean invalidated;
        private boolean claimed;
        private boolean closed;

        private Attempt(Attempt previous) {
            this.previous = previous;
            this.invalidated = previous != null;
        }

        boolean current() {
            return !closed && !invalidated && ACTIVE.get() == this;
        }

        boolean complete(BooleanSupplier policy, BooleanSupplier core, BooleanSupplier saved) {
            if (!current() || claimed) {
                return false;
            }
            // Claiming before any supplier runs makes a second or re-entrant call return false;
            // the current() checks between steps stop the chain if a step opened or closed an
            // attempt.
            claimed = true;
            // policy is checked again after core has run
            return policy.getAsBoolean() && current()
                    && core.getAsBoolean() && current()
                    && policy.getAsBoolean() && current()
                    && saved.getAsBoolean();
        }

        @Override
        public void close() {
            if (closed) { return; }
            closed = true;
            // An out-of-order close leaves the thread-local untouched and invalidates this attempt
            // and its predecessor.
            if (ACTIVE.get() != this) {
                invalidated = true;
                if (previous != null) { previous.invalidated = true; }
                return;
            }
            if (previous == null) { ACTIVE.remove(); } else { ACTIVE.set(previous); }
        }
    }
}
