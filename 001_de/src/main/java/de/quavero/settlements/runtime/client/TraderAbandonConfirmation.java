/*
 * Holds one trader abandon confirmation for a single mission. Once send marks it pending, open and
 * keep are ignored. answer clears it only for a revision different from the one sent that either
 * confirmed or reports a failed request.
 */
package de.quavero.settlements.runtime.client;

import java.util.UUID;

final class TraderAbandonConfirmation {
    private UUID mission;
    private boolean pending;
    private int sentRevision;

    boolean visible() {
        return mission != null;
    }

    boolean pending() {
        return pending;
    }

    void open(UUID requestedMission) {
        if (!pending) {
            mission = requestedMission;
        }
    }

    void keep() {
        if (!pending) {
            mission = null;
        }
    }

    boolean send(UUID network, int revision) {
        if (pending || mission == null || !mission.equals(network)) {
            return false;
        }
        pending = true;
        sentRevision = revision;
        return true;
    }

    boolean answer(int revision, boolean confirmed, boolean failedRequest) {
        if (!pending || revision == sentRevision || (!confirmed && !failedRequest)) {
            return false;
        }
        pending = false;
        mission = null;
        return true;
    }
}
