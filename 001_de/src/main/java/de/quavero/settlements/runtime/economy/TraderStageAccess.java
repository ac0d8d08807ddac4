/*
 * Reads a player's character skill-rank snapshot for trader stage decisions, but only while the
 * world still matches a captured Context. capture() records the player, connection, tick, game
 * time, clock, position, menu, trader block position, catalog bundle and instabuild flag. read()
 * passes Context.current() and the progression API to observe(), which checks the context before,
 * between and after two reads and returns the snapshot only if both reads agree. A thread-local
 * marker rejects a read started inside another.
 */
package de.quavero.settlements.runtime.economy;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.Vec3;

final class TraderStageAccess {
    /**
     * Non-null only while observe() runs on this thread; it holds the active read's invalid flag.
     */
    private static final ThreadLocal<Read> READING = new ThreadLocal<>();

    private TraderStageAccess() {
    }

    /**
     * Captures the player, trader and world state that a stage read must find unchanged.
     */
    static Context capture(ServerPlayer player, Villager trader,
            DtcRuntimeCatalogBundle catalog) {
        return new Context(player, trader, player.m_284548_(), player.f_8906_,
                player.f_19797_, player.m_9236_().m_46467_(), player.m_9236_().m_46468_(),
                player.m_20182_(), player.f_36096_,
                trader.m_20183_().m_7949_(), catalog, player.m_150110_().f_35937_);
    }

    record Context(ServerPlayer player, Villager trader, ServerLevel level,
            ServerGamePacketListenerImpl connection, int tick, long gameTime, long clock,
            Vec3 playerPosition, AbstractContainerMenu menu, BlockPos position,
            DtcRuntimeCatalogBundle bundle, boolean instabuild) {

        /**
         * Every captured value must be unchanged: the same objects by reference, the same tick and
         * game time (so a read spanning a tick fails), an equal player position and the identical
         * catalog bundle instance.
         */
        boolean current() {
            MinecraftServer server = level.m_7654_();
            return server.m_18695_() && player.m_9236_() == level
                    && player.f_8906_ == connection
                    && connection != null && connection.f_9743_ == player
                    && !player.m_9232_()
                    && server.m_6846_().m_11259_(player.m_20148_()) == player
                    && player.m_6084_() && !player.m_213877_()
                    && !player.m_5833_() && player.f_19797_ == tick
                    && level.m_46467_() == gameTime
                    && level.m_46468_() == clock
                    && player.m_20182_().equals(playerPosition)
                    && player.f_36096_ == menu
                    && player.m_150110_().f_35937_ == instabuild
                    && trader.m_9236_() == level && trader.m_6084_() && !trader.m_213877_()
                    && level.m_8791_(trader.m_20148_()) == trader
                    && trader.m_20183_().equals(position)
                    && RuntimeCatalogContexts.get().require(level) == bundle;
        }

        Optional<CharacterSkillRanks.Snapshot> read() {
            // With instabuild set, the source yields empty without calling the progression API,
            // but the context checks still run.
            return observe(this::current, () -> instabuild
                    ? Optional.empty()
                    : CharacterProgressionApi.skillRanksSnapshot(
                            level.m_7654_(), player.m_20148_()));
        }
    }

    /**
     * Reads the skill source twice while the context stays current. A failing or
     * inconsistent source yields an empty result; a nested read or a changed
     * context throws.
     */
    static Optional<CharacterSkillRanks.Snapshot> observe(BooleanSupplier current,
            Supplier<Optional<CharacterSkillRanks.Snapshot>> source) {
        Read active = READING.get();
        // A nested read marks the outer read invalid as well, so both fail instead of the outer
        // one returning a snapshot.
        if (active != null) {
            active.invalid = true;
            throw new IllegalStateException("Nested trader stage read");
        }
        Read state = new Read();
        READING.set(state);
        try {
            requireCurrent(current, state);
            Optional<CharacterSkillRanks.Snapshot> first;
            Optional<CharacterSkillRanks.Snapshot> second;
            try {
                // A null from the source throws NullPointerException here; if the context is
                // intact, the read ends as empty.
                first = Objects.requireNonNull(source.get());
                requireCurrent(current, state);
                second = Objects.requireNonNull(source.get());
            } catch (RuntimeException exception) {
                // A changed context still throws here because the read was marked invalid.
                requireCurrent(current, state);
                return Optional.empty();
            }
            requireCurrent(current, state);
            // Two differing reads give empty rather than either one.
            return first.equals(second) ? first : Optional.empty();
        } finally {
            // Cleared in every case, so the next read on this thread is not mistaken for a nested
            // one.
            READING.remove();
        }
    }

    private static void requireCurrent(BooleanSupplier current, Read state) {
        try {
            // The flag is tested both before and after the supplier, because the supplier may
            // itself start a nested read that marks this state invalid.
            if (state.invalid || !current.getAsBoolean() || state.invalid) {
                state.invalid = true;
                throw new IllegalStateException("Trader stage context changed");
            }
        } catch (RuntimeException exception) {
            state.invalid = true;
            throw exception;
        }
    }

    private static final class Read {
        boolean invalid;
    }
}
