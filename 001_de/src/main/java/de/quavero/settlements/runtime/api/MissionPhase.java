/*
 * Mission lifecycle phases form a fixed forward chain from OFFERED to COMPLETED. FAILED and
 * ABANDONED can be reached from any unfinished phase, and nothing can be reached from a finished
 * one.
 */
package de.quavero.settlements.runtime.api;

public enum MissionPhase {
    OFFERED,
    STARTED,
    RALLY_ACTIVE,
    OBJECTIVE_ACTIVE,
    RETURN_REQUIRED,
    COMPLETED,
    FAILED,
    ABANDONED;

    public boolean terminal() {
        return this == COMPLETED || this == FAILED || this == ABANDONED;
    }

    public boolean canTransitionTo(MissionPhase next) {
        if (next == null || terminal()) {
            return false;
        }
        // Staying in the same phase is rejected; STARTED to STARTED returns false.
        if (next == FAILED || next == ABANDONED) {
            return true;
        }
        return switch (this) {
            case OFFERED -> next == STARTED;
            case STARTED -> next == RALLY_ACTIVE;
            case RALLY_ACTIVE -> next == OBJECTIVE_ACTIVE;
            case OBJECTIVE_ACTIVE -> next == RETURN_REQUIRED;
            case RETURN_REQUIRED -> next == COMPLETED;
            default -> false;
        };
    }
}
