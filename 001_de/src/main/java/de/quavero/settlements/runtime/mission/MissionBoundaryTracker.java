/*
 * Counts, per mission, how long the player has been outside the recorded area and reports when the
 * mission should be abandoned. Area classification is delegated to B7Auftrag.gebiet. update resets
 * the counter on INSIDE and otherwise adds elapsed ticks, capped at ABANDON_TICKS. view reports
 * the same status without touching the counter.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.BlockBox;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Abandonment countdown for leaving the active mission's recorded area. */
public final class MissionBoundaryTracker {
    /** Continuous ticks outside the recorded area before the mission is abandoned. */
    public static final int ABANDON_TICKS = 600;
    public static final int RED_DISTANCE_BLOCKS = 10;

    /**
     * Keyed by mission UUID. An entry is removed when update sees INSIDE or when either clear
     * method runs.
     */
    private final Map<UUID, Integer> outsideTicks = new HashMap<>();

    public Status update(UUID missionUuid, String dimensionId, BlockBox box, String fallbackKey,
                         BlockPos playerPosition, int elapsedTicks) {
        AreaState state = classify(dimensionId, box, fallbackKey, playerPosition);
        if (state == AreaState.INSIDE) {
            outsideTicks.remove(missionUuid);
            return new Status(state, -1, false);
        }
        // Negative elapsed ticks count as zero, and the sum is capped. For example, 590 + 20
        // stores 600, not 610.
        int ticks = Math.min(ABANDON_TICKS,
                outsideTicks.getOrDefault(missionUuid, 0) + Math.max(0, elapsedTicks));
        outsideTicks.put(missionUuid, ticks);
        // Rounds up to whole seconds: 0 ticks gives 619 / 20 = 30, 581 gives 38 / 20 = 1, and 600
        // gives 19 / 20 = 0.
        int seconds = Math.max(0, (ABANDON_TICKS - ticks + 19) / 20);
        return new Status(state, seconds, ticks >= ABANDON_TICKS);
    }

    /** Side-effect-free view; does not advance the countdown. */
    public Status view(UUID missionUuid, String dimensionId, BlockBox box, String fallbackKey,
                       BlockPos playerPosition) {
        AreaState state = classify(dimensionId, box, fallbackKey, playerPosition);
        // Unlike update, an INSIDE result here leaves any stored counter in place.
        if (state == AreaState.INSIDE) return new Status(state, -1, false);
        int ticks = outsideTicks.getOrDefault(missionUuid, 0);
        int seconds = Math.max(0, (ABANDON_TICKS - ticks + 19) / 20);
        return new Status(state, seconds, ticks >= ABANDON_TICKS);
    }

    public void clear(UUID missionUuid) { outsideTicks.remove(missionUuid); }
    void clear() { outsideTicks.clear(); }
    int trackedMissionCount() { return outsideTicks.size(); }

    static AreaState classify(String dimensionId, BlockBox box, String fallbackKey, BlockPos playerPosition) {
        return B7Auftrag.gebiet(dimensionId, box, fallbackKey, playerPosition);
    }

    /**
     * remainingSeconds is -1 whenever no countdown applies, i.e. INSIDE or none().
     */
    public record Status(AreaState state, int remainingSeconds, boolean shouldAbandon) {
        public static Status none() { return new Status(AreaState.NONE, -1, false); }
    }

    public enum AreaState {
        /**
         * Network ids are fixed integers kept separately from ordinal().
         */
        NONE(0), INSIDE(1), NEAR_OUTSIDE(2), FAR_OUTSIDE(3);
        private final int networkId;
        AreaState(int networkId) { this.networkId = networkId; }
        public int networkId() { return networkId; }
    }
}
