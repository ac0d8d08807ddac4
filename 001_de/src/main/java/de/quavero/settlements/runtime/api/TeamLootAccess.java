/*
 * Builds a team loot quote for the player who dropped an item. capture freezes the owner into a
 * Frame and also captures a personal Search Method selection. Later, quote gathers the owner and
 * each other player in the same level whose team is the owner's captured team object and whose
 * fresh Frame is current. It then hands their UUIDs, a revalidation check and a batch snapshot
 * supplier to TeamLootRead.read, with the personal rank as the fallback.
 */
package de.quavero.settlements.runtime.api;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Captures the item-drop actor and, when one exists, that actor's current
 * Minecraft team. If the team reading cannot be proven, the actor's personal
 * Search Method rank is used instead.
 */
final class TeamLootAccess {

    private TeamLootAccess() {
    }

    static Selection capture(ServerPlayer player) {
        return new Selection(
                new Frame(player, player.m_284548_()),
                SearchMethodAccess.capture(player));
    }

    record Selection(Frame owner, SearchMethodAccess.Selection personal) {

        TeamLootRead.Quote quote() {
            List<Frame> frames = new ArrayList<>();
            frames.add(owner);
            // Members are gathered only when the owner is still current and has a team; otherwise
            // the quote carries the owner alone.
            if (owner.current() && owner.team != null) {
                for (ServerPlayer candidate
                        : List.copyOf(owner.level.m_7654_().m_6846_().m_11314_())) {
                    if (candidate == owner.player
                            || candidate.m_9236_() != owner.level
                            // Only players on the owner's captured team object count.
                            || candidate.m_5647_() != owner.team) {
                        continue;
                    }
                    // A candidate whose new Frame is not current is dropped, rather than failing
                    // the whole quote.
                    Frame member = new Frame(candidate, owner.level);
                    if (member.current()) {
                        frames.add(member);
                    }
                }
            }
            List<UUID> uuids = frames.stream()
                    .map(frame -> frame.player.m_20148_())
                    .toList();
            // The stillCurrent check retests every frame, the owner's included, and requires each
            // team to still be the owner's captured team. TeamLootRead calls it around both
            // snapshot fetches, so any movement, tick or team change in a member makes read use
            // the personal rank instead.
            return TeamLootRead.read(
                    owner.player.m_20148_(),
                    uuids,
                    () -> frames.stream().allMatch(frame -> frame.current()
                            && frame.team == owner.team),
                    () -> CharacterProgressionApi.skillRanksBatchSnapshot(
                            owner.level.m_7654_(), uuids),
                    personal::rank);
        }
    }

    private static final class Frame {
        final ServerPlayer player;
        final ServerLevel level;
        final ServerGamePacketListenerImpl connection;
        final PlayerTeam team;
        final long tick;
        final int playerTick;
        final Vec3 position;

        Frame(ServerPlayer player, ServerLevel level) {
            this.player = player;
            this.level = level;
            this.connection = player.f_8906_;
            // A team that is not a PlayerTeam is stored as null, which quote treats as having no
            // team.
            this.team = player.m_5647_() instanceof PlayerTeam typedTeam ? typedTeam : null;
            this.tick = level.m_46467_();
            this.playerTick = player.f_19797_;
            this.position = player.m_20182_();
        }

        /**
         * Requires the position and both tick values to equal the captured ones, so a Frame stays
         * current only within the same tick and without movement. A null connection also fails.
         */
        boolean current() {
            return level.m_7654_().m_18695_()
                    && player.m_9236_() == level
                    && player.f_8906_ == connection
                    && connection != null
                    && !player.m_9232_()
                    && player.f_19797_ == playerTick
                    && level.m_46467_() == tick
                    && player.m_20182_().equals(position)
                    && player.m_5647_() == team
                    && level.m_7654_().m_6846_().m_11259_(player.m_20148_()) == player
                    && player.m_6084_()
                    && !player.m_213877_()
                    && !player.m_5833_()
                    && !player.m_150110_().f_35937_;
        }
    }
}
