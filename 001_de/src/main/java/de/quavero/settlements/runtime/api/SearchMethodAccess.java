/*
 * Gives a player's Search Method rank only when a snapshot taken at capture time still matches the
 * live player, and two skill-rank reads in a row agree. capture stores the player with its level,
 * connection and tick counter in a Selection. Later, rank passes read a validity check built from
 * those stored values and a snapshot supplier. A thread-local marker makes a nested read on the
 * same thread return 0, and it also makes the outer read return 0.
 */
package de.quavero.settlements.runtime.api;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** Reads DTC Core's Search Method ranks only after proving that they still describe the acting player. */
final class SearchMethodAccess {

    /**
     * Holds the read in progress on this thread; it is non-null only between set and remove inside
     * read.
     */
    private static final ThreadLocal<Read> READING = new ThreadLocal<>();

    private SearchMethodAccess() {
    }

    static Selection capture(ServerPlayer player) {
        return new Selection(player, player.m_284548_(), player.f_8906_, player.f_19797_);
    }

    record Selection(ServerPlayer player, ServerLevel level, ServerGamePacketListenerImpl connection,
                     int tick) {

        /**
         * The validity lambda compares the player's current level, connection and tick with the
         * captured ones. It also requires the server's lookup by this UUID to return this same
         * player object, and it runs the further player-state tests listed. Any false makes read
         * return 0.
         */
        int rank() {
            MinecraftServer server = level.m_7654_();
            return read(
                    () -> server.m_18695_()
                            && player.m_9236_() == level
                            && player.f_8906_ == connection
                            && player.f_19797_ == tick
                            && server.m_6846_().m_11259_(player.m_20148_()) == player
                            && player.m_6084_()
                            && !player.m_213877_()
                            && !player.m_9232_()
                            && !player.m_5833_()
                            && !player.m_150110_().f_35937_,
                    () -> CharacterProgressionApi.skillRanksSnapshot(server, player.m_20148_()));
        }
    }

    /**
     * Returns 0 unless all of these hold: validity is true before the first snapshot, between the
     * two snapshots and after the second; no nested read happened; and both snapshots are equal.
     * An empty snapshot yields 0 through orElse, and any RuntimeException from the suppliers also
     * yields 0.
     */
    static int read(BooleanSupplier validity,
                    Supplier<Optional<CharacterSkillRanks.Snapshot>> snapshots) {
        Read active = READING.get();
        // A read entered again on the same thread marks the outer read invalid instead of nesting.
        if (active != null) {
            active.invalid = true;
            return 0;
        }
        Read reading = new Read();
        READING.set(reading);
        try {
            if (!validity.getAsBoolean()) {
                return 0;
            }
            Optional<CharacterSkillRanks.Snapshot> before = snapshots.get();
            if (reading.invalid || !validity.getAsBoolean()) {
                return 0;
            }
            Optional<CharacterSkillRanks.Snapshot> after = snapshots.get();
            if (reading.invalid || !validity.getAsBoolean() || !before.equals(after)) {
                return 0;
            }
            return before
                    .map(snapshot -> snapshot.rank(CharacterSkillRanks.Role.SEARCH_METHOD))
                    .orElse(0);
        } catch (RuntimeException ignored) {
            return 0;
        } finally {
            // Removed in finally, so a later read on the same thread does not find a stale marker
            // and return 0.
            READING.remove();
        }
    }

    private static final class Read {
        boolean invalid;
    }
}
