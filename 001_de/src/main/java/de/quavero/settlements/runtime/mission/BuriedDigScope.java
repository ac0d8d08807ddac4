/*
 * Tracks one player's block break through a thread-local frame so that a buried-search dig is
 * credited only when the whole destroy sequence checks out. destroy asks capture for a frame when
 * the block is the player's own mission soil, runs the supplied destroy, and calls complete on a
 * true result. While that destroy runs, replaced and harvested update the frame's changed,
 * harvested and invalid flags. complete then re-validates player and mission, reads a skill rank
 * and passes the dug cell to BuriedMissionRun.afterConfirmedDig, saving the next run through
 * TraderMissionSavedData.
 */
package de.quavero.settlements.runtime.mission;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Counts a buried-search dig only when one player breaks the mission soil, it turns to air and is harvested within the same destroy call. */
public final class BuriedDigScope { private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();
    private BuriedDigScope(){}
    // A nested destroy invalidates the outer frame; the outer frame is restored once the inner call returns.
    public static boolean destroy(ServerPlayer player, ServerLevel level, BlockPos pos, BooleanSupplier vanillaDestroy){ Frame frame = ACTIVE.get(); if(frame != null) frame.invalid = true; Frame mission = frame == null ? capture(player, level, pos) : null; if(mission == null) ACTIVE.remove(); else ACTIVE.set(mission); try { boolean result = vanillaDestroy.getAsBoolean(); if(result && mission != null) mission.complete(); return result; } finally { if(frame == null) ACTIVE.remove(); else ACTIVE.set(frame); } }
    /**
     * Returns null, letting the destroy run untracked, as soon as any guard here or on the next
     * two lines fails.
     */
    private static Frame capture(ServerPlayer player, ServerLevel level, BlockPos pos){ if(!level.m_7654_().m_18695_() || player.m_9236_() != level) return null;
        // The player needs an active, non-legacy BURIED_SUPPLIES mission in OBJECTIVE_ACTIVE phase
        // whose fetch is not yet done.
        TraderMissionSavedData data = TraderMissionSavedData.get(level.m_7654_()); TraderMissionSavedData.ActiveMission mission = data.active(player.m_20148_()); if(mission == null || mission.legacyContract() || !BuriedMissionRun.TYPE.equals(mission.type()) || mission.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE || mission.fetchDone()) return null;
        // The soil origin must name this mission and player, the run must live in this dimension,
        // and the recorded block must match what stands there now. The captured state is later
        // compared by reference, and the frame is returned only if current() already holds.
        BuriedMissionRun run = data.buriedSearch(mission.missionUuid()); BuriedSoilChunkData.Origin origin = BuriedSoilOrigins.at(level, pos); if(run == null || origin == null || !origin.missionId().equals(run.missionId()) || !origin.ownerId().equals(player.m_20148_()) || !run.dimension().equals(level.m_46472_().m_135782_().toString()) || !origin.block().equals(BuriedSoilOrigins.block(level.m_8055_(pos)))) return null; Frame frame = new Frame(player, level, pos.m_7949_(), data, mission, run, origin, level.m_8055_(pos)); return frame.current() ? frame : null; }
    // Only a single replacement of the captured state by air counts; anything else at that position invalidates the dig.
    static void replaced(ServerLevel level, BlockPos position, BlockState old, BlockState replacement){ Frame frame = ACTIVE.get(); if(frame == null || frame.level != level || !frame.position.equals(position)){ return; } if(frame.changed || old != frame.state || !replacement.m_60795_()) frame.invalid = true; else frame.changed = true; }
    /**
     * Here the player must match too. A harvest counts only after the change, only once, and only
     * with the captured state; a harvest before the replacement or a second harvest invalidates
     * the frame.
     */
    public static void harvested(Level level, Player player, BlockPos position, BlockState state){ Frame frame = ACTIVE.get(); if(frame == null || frame.level != level || frame.player != player || !frame.position.equals(position)){ return; } if(frame.changed && !frame.harvested && state == frame.state) frame.harvested = true; else frame.invalid = true; }
    /**
     * connection and tick are snapshotted at capture so current() can notice a reconnect or a tick
     * passing before completion. changed, harvested and invalid are only ever set to true within a
     * frame.
     */
    private static final class Frame{ final ServerPlayer player; final ServerLevel level; final BlockPos position; final TraderMissionSavedData data; final TraderMissionSavedData.ActiveMission mission; final BuriedMissionRun run; final BuriedSoilChunkData.Origin origin; final BlockState state; final ServerGamePacketListenerImpl connection; final int tick; boolean changed; boolean harvested; boolean invalid;
        Frame(ServerPlayer player, ServerLevel level, BlockPos position, TraderMissionSavedData data, TraderMissionSavedData.ActiveMission mission, BuriedMissionRun run, BuriedSoilChunkData.Origin origin, BlockState state){ this.player=player; this.level=level; this.position=position; this.data=data; this.mission=mission; this.run=run; this.origin=origin; this.state=state; this.connection=player.f_8906_; this.tick=player.f_19797_; }
        /**
         * The stored mission and run must still be the very instances held by the saved data, so
         * replacing either one makes the frame stale. The mission must also still own the POI's
         * objective lease.
         */
        boolean current(){ return !invalid && level.m_7654_().m_18695_() && player.m_9236_() == level && player.f_8906_ == connection && player.f_19797_ == tick && player.m_6084_() && !player.m_213877_() && !player.m_9232_() && !player.m_5833_() && !player.m_150110_().f_35937_ && level.m_7654_().m_6846_().m_11259_(player.m_20148_()) == player && data.active(player.m_20148_()) == mission && data.buriedSearch(run.missionId()) == run && SettlementIndexSavedData.get(level.m_7654_()).ownsObjectiveLease(mission.poiUuid(), mission.missionUuid()); }
        /**
         * Skill ranks are read twice, with current() re-checked after each read, and the rank is
         * used only if both snapshots are equal. Otherwise, or on any RuntimeException, it stays
         * 0, which digsPerReduction turns into 10 digs per stage.
         */
        void complete(){ if(!current() || !changed || !harvested || !level.m_8055_(position).m_60795_()) return; int rank = 0; try { var before = CharacterProgressionApi.skillRanksSnapshot(level.m_7654_(), player.m_20148_()); if(!current()) return; var after = CharacterProgressionApi.skillRanksSnapshot(level.m_7654_(), player.m_20148_()); if(!current()) return; if(before.equals(after)) rank = before.map(ranks -> ranks.rank(CharacterSkillRanks.Role.BURIED_CLUES)).orElse(0); } catch(RuntimeException ignored){ rank = 0; }
            // afterConfirmedDig returns the same instance for a rejected dig, so the reference
            // test detects acceptance. The player is told and the radar resent only if
            // advanceBuriedSearch also succeeds.
            if(!current() || !level.m_8055_(position).m_60795_()) return; BuriedMissionRun next = run.afterConfirmedDig(new BuriedSupplySearch.Cell(position.m_123341_(), position.m_123342_(), position.m_123343_()), rank); if(next != run && data.advanceBuriedSearch(mission, run, next)){ BuriedMissionService.describe(player, next); DtcSettlements.radar().send(player, false); }
        } } }
