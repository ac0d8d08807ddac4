/*
 * Turns the DTC active-tick clock into a level or server time and turns a whole number of days
 * into a span of ticks.
 */
package de.quavero.settlements.runtime.loot;

import de.ixvenia.dtccore.api.DtcTimeApi;
import de.quavero.settlements.runtime.mission.B7Auftrag;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Reads the non-negative DTC active-tick clock and converts DTC days into active ticks
 * for loot respawn timing.
 */
final class LootRespawnClock {

    static final long ACTIVE_TICKS_PER_DTC_DAY = 72000L;

    private LootRespawnClock() {
    }

    static long now(ServerLevel level) {
        if (level == null) {
            throw new IllegalArgumentException("level");
        }
        // The level overload passes the level's server to the server overload, so both read the
        // same clock.
        return now(level.m_7654_());
    }

    static long now(MinecraftServer server) {
        if (server == null) {
            throw new IllegalArgumentException("server");
        }
        // Negative readings are clamped to 0, so a respawn check never sees a time before zero.
        return Math.max(0L, DtcTimeApi.activeTicks(server));
    }

    static long durationForDays(int days) {
        if (days < 1) {
            throw new IllegalArgumentException("days must be positive");
        }
        // Uses the per-day tick count from B7Auftrag.tagTakte(); multiplyExact throws
        // ArithmeticException on long overflow instead of wrapping.
        return Math.multiplyExact(B7Auftrag.tagTakte(), days);
    }
}
