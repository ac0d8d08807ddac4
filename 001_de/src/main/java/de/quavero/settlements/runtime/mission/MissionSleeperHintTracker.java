/*
 * Keeps, per UUID, the tick of the last mission progress, and reports a hint as visible once 6000
 * ticks have passed since then. start and recordKill both just reset that clock, and clear forgets
 * one entry or all of them. The map is a plain HashMap with no synchronization.
 */
package de.quavero.settlements.runtime.mission;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Server-side sleeper-hint clock: remembers the last progress tick per tracked UUID. */
final class MissionSleeperHintTracker {
    static final int HINT_DELAY_TICKS = 6000;
    private final Map<UUID, Integer> lastProgressTick = new HashMap<>();

    void start(UUID playerUuid, int nowTick) {
        lastProgressTick.put(playerUuid, nowTick);
    }

    void recordKill(UUID playerUuid, int nowTick) {
        lastProgressTick.put(playerUuid, nowTick);
    }

    boolean visible(UUID playerUuid, int nowTick) {
        // An unknown UUID has its clock started at nowTick on first query, so it reads false until
        // 6000 ticks later.
        int last = lastProgressTick.computeIfAbsent(playerUuid, ignored -> nowTick);
        return nowTick - last >= HINT_DELAY_TICKS;
    }

    void clear(UUID playerUuid) {
        lastProgressTick.remove(playerUuid);
    }

    void clear() {
        lastProgressTick.clear();
    }

    int trackedMissionCount() {
        return lastProgressTick.size();
    }
}
