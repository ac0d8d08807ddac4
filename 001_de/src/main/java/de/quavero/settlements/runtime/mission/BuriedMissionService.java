/*
 * Drives the server side of a buried-supplies mission around BuriedMissionRun. It resets the site
 * with soil origins marked, starts a run that picks a target and places a quest satchel under a
 * lease, lets the player collect it, and restores blocks when the mission finishes or is orphaned.
 * Runs persist in TraderMissionSavedData and temporary blocks are keyed by a lease string built
 * from the mission id. Settlement and wilderness sites take separate paths for placement and
 * restoration. Most entry points re-check current() after side effects, so a player who left or
 * switched mission mid-call gets false.
 */
package de.quavero.settlements.runtime.mission;

import b7port.b7_world.B7Alt;

import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class BuriedMissionService {
    /**
     * Places and restores the satchel on settlement sites by lease key.
     */
    private static final TemporaryBlockStateService BLOCKS=new TemporaryBlockStateService();
    private BuriedMissionService(){}
    /**
     * Other mission types go straight to the reset service; a buried mission without a recognised
     * site fails with zero counts.
     */
    public static MissionPropertyResetService.ResetResult reset(ServerPlayer player, TraderMissionSavedData.ActiveMission mission, MissionPropertyResetService service, MissionPropertyResetService.PreparedReset reset){ if(!BuriedMissionRun.TYPE.equals(mission.type())) return service.execute(player.m_284548_(), reset); BuriedSearchSite site=BuriedSearchSite.from(reset.poi()); if(site==null) return new MissionPropertyResetService.ResetResult(false,0,0,false);
        // Soil origins stay marked for the whole reset, and try-with-resources ends the marking on
        // every path. If the marking is no longer current afterwards, a successful reset is
        // reported as failed but keeps its counts.
        try(var marked=BuriedSoilOrigins.begin(player,mission,reset,site)){ var result=service.execute(player.m_284548_(),reset); return result.success()&&!marked.current()?new MissionPropertyResetService.ResetResult(false,result.clearedBlocks(),result.placedParts(),result.missionLootContextStarted()):result; } }
    /**
     * Nothing is written unless the player is current, stands in the POI's dimension and the
     * mission holds the POI's objective lease.
     */
    public static boolean activate(ServerPlayer player, TraderMissionSavedData.ActiveMission mission, PoiRecord poi){ var site=BuriedSearchSite.from(poi); var level=player.m_284548_(); if(site==null || !current(player,mission) || !poi.dimension().equals(level.m_46472_().m_135782_().toString())) return false; if(!SettlementIndexSavedData.get(level.m_7654_()).ownsObjectiveLease(mission.poiUuid(),mission.missionUuid())) return false;
        // A settlement candidate qualifies only if it and the two blocks above it are soil
        // recorded for this mission and player, with the recorded block still in place.
        if(site.wilderness()) return activateWilderness(player,mission,poi,site); var valid=site.targets().stream().filter(pos->{ for(int y=0;y<3;y++){ var at=pos.m_6630_(y); var associated=BuriedSoilOrigins.at(level,at); if(associated==null||!associated.missionId().equals(mission.missionUuid())||!associated.ownerId().equals(player.m_20148_())||!associated.block().equals(BuriedSoilOrigins.block(level.m_8055_(at)))) return false; } return true; }).toList();
        // The target index is deterministic: a name-based UUID over a fixed prefix plus the
        // mission id, whose low 64 bits floorMod reduces to 0..size−1 even when negative. The same
        // mission and candidate list therefore always pick the same target. The run is saved
        // before the satchel is placed and is not removed here if placement fails.
        if(valid.isEmpty()||!current(player,mission)) return false; BlockPos target=valid.get((int)Math.floorMod(UUID.nameUUIDFromBytes(("dtc-buried-target-1:"+mission.missionUuid()).getBytes(StandardCharsets.UTF_8)).getLeastSignificantBits(),valid.size())); var run=new BuriedMissionRun(mission.missionUuid(),player.m_20148_(),poi.poiUuid(),poi.dimension(),cell(site.center()),cell(target),List.of(),List.of()); if(!TraderMissionSavedData.get(level.m_7654_()).beginBuriedSearch(mission,run)) return false; return BLOCKS.place(level,target,RuntimeBlocks.QUEST_SATCHEL.get().m_49966_(),lease(run))&&current(player,mission)&&level.m_8055_(target).m_60713_(RuntimeBlocks.QUEST_SATCHEL.get()); }
    /**
     * Only the run's target cell counts, and only while the lease snapshot records exactly this
     * position and a satchel still stands there. Fetch is marked done only after the lease is
     * restored and while the saved run is still this same instance.
     */
    public static boolean collect(ServerPlayer player, TraderMissionSavedData.ActiveMission mission, BlockPos pos){ if(!current(player,mission)||mission.phase()!=TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE||mission.fetchDone()) return false; var data=TraderMissionSavedData.get(player.m_284548_().m_7654_()); var run=data.buriedSearch(mission.missionUuid()); if(run==null||!cell(pos).equals(run.target())) return false; var index=SettlementIndexSavedData.get(player.m_284548_().m_7654_()); var snapshot=index.blockSnapshot(lease(run)).orElse(null); if(!index.ownsObjectiveLease(mission.poiUuid(),mission.missionUuid())||snapshot==null||!snapshot.position().equals(WorldPoint.of(player.m_284548_(),pos))||!player.m_284548_().m_8055_(pos).m_60713_(RuntimeBlocks.QUEST_SATCHEL.get())) return false; return BLOCKS.restore(player.m_284548_(),lease(run))&&current(player,mission)&&data.buriedSearch(mission.missionUuid())==run&&data.markFetchDone(player.m_20148_(),mission.missionUuid()); }
    /**
     * The run is forgotten only after its blocks were restored, so a failed restore leaves it
     * saved.
     */
    public static boolean finish(ServerLevel level, TraderMissionSavedData.ActiveMission mission){ if(!BuriedMissionRun.TYPE.equals(mission.type())) return true; var data=TraderMissionSavedData.get(level.m_7654_()); var run=data.buriedSearch(mission.missionUuid()); if(run==null) return true; if(!restoreRun(level,run)) return false; data.forgetBuriedSearch(run.missionId()); return true; }
    /**
     * Blocks a start while another mission's run still exists on this POI; the same mission id may
     * start again.
     */
    public static boolean mayStart(MinecraftServer server,UUID poi,UUID mission){ return TraderMissionSavedData.get(server).buriedSearches().stream().noneMatch(run->run.poiId().equals(poi)&&!run.missionId().equals(mission)); }
    /**
     * A run is orphaned when its owner has no active mission, a different one, or a terminal
     * phase. It is spent when its fetch is done on a wilderness site. Each such run is restored in
     * the first level with a matching dimension key and forgotten only on success. Only orphaned
     * runs release the POI lease, and a run with no matching level stays saved.
     */
    public static void retryCleanup(MinecraftServer server,TraderMissionSavedData data){ for(var run:data.buriedSearches()){ var active=data.active(run.ownerId()); boolean orphan=active==null||!active.missionUuid().equals(run.missionId())||active.phase().terminal(); boolean spent=!orphan&&active.fetchDone()&&BuriedSearchSite.wilderness(SettlementIndexSavedData.get(server).poi(run.poiId()).orElse(null)); if(!orphan&&!spent)continue; for(var level:server.m_129785_()) if(run.dimension().equals(level.m_46472_().m_135782_().toString())){ if(restoreRun(level,run)){ if(orphan) SettlementIndexSavedData.get(server).release(run.poiId(),run.missionId()); data.forgetBuriedSearch(run.missionId()); } break; } } }
    /**
     * Floors the current ring center to block coordinates, one above the center cell; a ring
     * center (10.5, −3.5) gives x 10 and z −4.
     */
    public static WorldPoint target(ServerPlayer player,TraderMissionSavedData.ActiveMission mission){ if(!current(player,mission)) return null; var run=TraderMissionSavedData.get(player.m_9236_().m_7654_()).buriedSearch(mission.missionUuid()); if(run==null) return null; BuriedSupplySearch.Ring ring=run.ring(); return new WorldPoint(run.dimension(),(int)Math.floor(ring.centerX()),run.center().y()+1,(int)Math.floor(ring.centerZ())); }
    /**
     * Runs once every 20 player ticks and only within 24 blocks horizontally of the ring center.
     * 24 particles spaced π/12 apart trace the current radius just above the center block.
     */
    public static void showRing(ServerPlayer player,TraderMissionSavedData.ActiveMission mission){ if(player.f_19797_%20!=0||!current(player,mission)||mission.fetchDone()||mission.phase()!=TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE) return; var run=TraderMissionSavedData.get(player.m_284548_().m_7654_()).buriedSearch(mission.missionUuid()); if(run==null) return; BuriedSupplySearch.Ring ring=run.ring(); if(Math.hypot(player.m_20185_()-ring.centerX(),player.m_20189_()-ring.centerZ())>24) return; for(int i=0;i<24;i++){double a=i*Math.PI/12; B7Alt.sendParticles(player.m_284548_(),player,ParticleTypes.f_123810_,false,false,ring.centerX()+Math.cos(a)*ring.radius(),run.center().y()+1.05,ring.centerZ()+Math.sin(a)*ring.radius(),1,0,0,0,0);} }
    /**
     * Stages shown are those closed out of four; the radius is cut to an int.
     */
    static void describe(ServerPlayer player,BuriedMissionRun run){ player.m_5661_(Component.m_237110_("message.b7_settlements.buried_search",(int)run.ring().radius(),run.stageEnds().size(),BuriedMissionRun.STAGES),true); }
    /**
     * Wilderness candidates get no soil check, and the same deterministic roll picks among all
     * site targets. The steps short-circuit in order: save run, claim soil under a site safety
     * check, place satchel, re-check. A later failure does not undo the earlier steps.
     */
    private static boolean activateWilderness(ServerPlayer player,TraderMissionSavedData.ActiveMission mission,PoiRecord poi,BuriedSearchSite site){ var level=player.m_284548_(); long roll=UUID.nameUUIDFromBytes(("dtc-buried-target-1:"+mission.missionUuid()).getBytes(StandardCharsets.UTF_8)).getLeastSignificantBits(); BlockPos target=site.targets().get(Math.floorMod(roll,site.targets().size())); var run=new BuriedMissionRun(mission.missionUuid(),player.m_20148_(),poi.poiUuid(),poi.dimension(),cell(site.center()),cell(target),List.of(),List.of()); return TraderMissionSavedData.get(level.m_7654_()).beginBuriedSearch(mission,run)&&WildernessBuriedSoil.claim(player,mission,site,()->WildernessBuriedSites.safe(level,poi))&&BLOCKS.place(level,target,RuntimeBlocks.QUEST_SATCHEL.get().m_49966_(),lease(run))&&current(player,mission)&&level.m_8055_(target).m_60713_(RuntimeBlocks.QUEST_SATCHEL.get()); }
    /**
     * A missing POI takes the wilderness path, which needs both the satchel restore and the soil
     * release to succeed.
     */
    private static boolean restoreRun(ServerLevel level,BuriedMissionRun run){ var poi=SettlementIndexSavedData.get(level.m_7654_()).poi(run.poiId()).orElse(null); return poi==null||BuriedSearchSite.wilderness(poi)?WildernessTemporaryBlocks.restore(level,lease(run),RuntimeBlocks.QUEST_SATCHEL.get())&&WildernessBuriedSoil.release(level,run):BLOCKS.restore(level,lease(run)); }
    /**
     * current() requires the mission to be the very instance stored as the player's active
     * mission, of buried type, non-legacy and aimed at the player's current dimension.
     */
    private static String lease(BuriedMissionRun run){return "buried:"+run.missionId();} private static BuriedSupplySearch.Cell cell(BlockPos pos){return new BuriedSupplySearch.Cell(pos.m_123341_(),pos.m_123342_(),pos.m_123343_());} private static boolean current(ServerPlayer player,TraderMissionSavedData.ActiveMission mission){ Level level=player.m_9236_(); return level.m_7654_().m_18695_()&&player.m_6084_()&&!player.m_213877_()&&!player.m_9232_()&&!player.m_5833_()&&!player.m_150110_().f_35937_&&level.m_7654_().m_6846_().m_11259_(player.m_20148_())==player&&BuriedMissionRun.TYPE.equals(mission.type())&&!mission.legacyContract()&&mission.targetDimension().equals(level.m_46472_().m_135782_().toString())&&TraderMissionSavedData.get(level.m_7654_()).active(player.m_20148_())==mission; } }
