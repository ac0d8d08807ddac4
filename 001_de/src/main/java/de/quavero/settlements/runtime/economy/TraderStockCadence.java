/*
 * missionBoardEpoch turns a 1-based world day into a 0-based epoch (day 1 gives 0, day 4 gives 3),
 * and a stock period spans three days.
 */
package de.quavero.settlements.runtime.economy;

/** Stock period arithmetic based on the world day. */
public final class TraderStockCadence {
    private TraderStockCadence() {
    }

    public static long missionBoardEpoch(long worldDay) {
        if (worldDay < 1L) {
            throw new IllegalArgumentException("worldDay starts at 1");
        }
        return worldDay - 1L;
    }

    public static long daysPerPeriod() {
        return 3L;
    }
}
