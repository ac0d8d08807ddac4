/*
 * Records provenance for soil blocks that a mission reset writes through structure templates.
 * Thread-local scopes are nested: begin opens a Reset, placePart marks an entry for one of the
 * reset's templates, templateEntry promotes that entry to placing, templateWrite arms a Write for
 * a block that matches a site soil entry, and replaced consumes that Write to attach an Origin to
 * the chunk. Re-entering any level while it is already active invalidates the reset, so nested
 * placements record nothing. Every block change on the server also strips existing provenance at
 * that position and is forwarded to BuriedDigScope.
 */
package de.quavero.settlements.runtime.mission;

import de.calsator.world.port201.AttachmentType;
import de.calsator.world.port201.Attachments;
import de.quavero.settlements.runtime.registry.RuntimeAttachments;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** Converts ordinary structure writes into buried-soil provenance only within one server-authorized template placement. */
public final class BuriedSoilOrigins{
/**
 * ENTRY marks a template announced by placePart. PLACING marks the template whose entry was
 * accepted.
 */
private static final ThreadLocal<Reset>RESET=new ThreadLocal<>();private static final ThreadLocal<Write>WRITE=new ThreadLocal<>();private static final ThreadLocal<StructureTemplate>ENTRY=new ThreadLocal<>(),PLACING=new ThreadLocal<>();private BuriedSoilOrigins(){}
/**
 * A nested begin invalidates both the outer reset and the new one. Callers must close the returned
 * Reset to restore the previous scope.
 */
public static Reset begin(ServerPlayer player,TraderMissionSavedData.ActiveMission mission,MissionPropertyResetService.PreparedReset reset,BuriedSearchSite site){Reset previous=RESET.get();if(previous!=null)previous.invalid=true;Reset created=new Reset(player,mission,reset,site,previous);created.invalid=previous!=null;RESET.set(created);return created;}
/**
 * ENTRY is set only for an innermost, current reset whose part templates include t, matched by
 * identity. Otherwise it is cleared, so an outer entry cannot leak into an unrelated placement.
 * The finally block restores the prior value.
 */
public static boolean placePart(StructureTemplate t,BooleanSupplier placement){StructureTemplate previous=ENTRY.get();Reset reset=RESET.get();if((previous!=null||PLACING.get()!=null)&&reset!=null)reset.invalid=true;if(reset!=null&&reset.current()&&previous==null&&PLACING.get()==null&&reset.templates.contains(t))ENTRY.set(t);else ENTRY.remove();try{return placement.getAsBoolean();}finally{if(previous==null)ENTRY.remove();else ENTRY.set(previous);}}
/**
 * ENTRY is consumed here, so only the first templateEntry call for the same template instance
 * after placePart is promoted to PLACING.
 */
public static boolean templateEntry(StructureTemplate t,BooleanSupplier order){StructureTemplate previous=ENTRY.get();ENTRY.remove();StructureTemplate placing=PLACING.get();Reset reset=RESET.get();if(placing!=null&&reset!=null)reset.invalid=true;if(previous==t&&placing==null&&reset!=null&&reset.current())PLACING.set(t);else PLACING.remove();try{return order.getAsBoolean();}finally{if(placing==null)PLACING.remove();else PLACING.set(placing);}}
/**
 * A Write is armed only when the accessor is the reset's own level instance, PLACING is t, and the
 * block id equals the site's soil entry at pos. It stores m_7949_ of pos. A write issued during
 * another write invalidates the outer write and the reset.
 */
public static boolean templateWrite(StructureTemplate t,ServerLevelAccessor accessor,BlockPos pos,BlockState state,BooleanSupplier place){Reset reset=RESET.get();Write previousWrite=WRITE.get();if(previousWrite!=null){previousWrite.invalid=true;if(reset!=null)reset.invalid=true;}Write write=reset==null||previousWrite!=null||!reset.current()||accessor!=reset.level||PLACING.get()!=t||!reset.templates.contains(t)||!block(state).equals(reset.site.soil().get(pos))?null:new Write(reset,pos.m_7949_(),state);if(write==null)WRITE.remove();else WRITE.set(write);try{return place.getAsBoolean();}finally{if(previousWrite==null)WRITE.remove();else WRITE.set(previousWrite);}}
/**
 * Runs only for a ServerLevel whose server's m_18695_() is true, and skips changes where the old
 * and new state are the same instance. Provenance already stored at the position is removed first.
 * A pending Write is consumed only by a matching position and exact state instance. used is set
 * before current() is checked, so a stale reset still spends its write without recording an
 * origin.
 */
public static void replaced(LevelChunk chunk,BlockPos pos,BlockState oldState,BlockState newState){if(!(chunk.m_62953_()instanceof ServerLevel level)||!level.m_7654_().m_18695_())return;if(oldState==newState)return;AttachmentType type=RuntimeAttachments.BURIED_SOIL.get();if(Attachments.hasData(chunk,type)){BuriedSoilChunkData current=(BuriedSoilChunkData)Attachments.getData(chunk,type);BuriedSoilChunkData stripped=current.without(pos.m_121878_());if(stripped!=current){Attachments.setData(chunk,type,stripped);chunk.m_8092_(true);}}BuriedDigScope.replaced(level,pos,oldState,newState);Write write=WRITE.get();if(write==null||write.used||write.invalid||write.reset.invalid||write.reset.level!=level||!write.position.equals(pos)||write.state!=newState)return;write.used=true;if(!write.reset.current())return;BuriedSoilChunkData.Origin origin=new BuriedSoilChunkData.Origin(write.reset.mission.missionUuid(),write.reset.player.m_20148_(),pos.m_121878_(),block(newState));Attachments.setData(chunk,type,((BuriedSoilChunkData)Attachments.getData(chunk,type)).with(origin));chunk.m_8092_(true);}
/**
 * The position is shifted right by 4 to get chunk coordinates. The result is null when the chunk
 * lookup gives null or the chunk has no attachment. block returns the registry key string compared
 * against the site map and stored in origins.
 */
public static BuriedSoilChunkData.Origin at(ServerLevel level,BlockPos pos){LevelChunk chunk=level.m_7726_().m_7131_(pos.m_123341_()>>4,pos.m_123343_()>>4);AttachmentType type=RuntimeAttachments.BURIED_SOIL.get();return chunk==null||!Attachments.hasData(chunk,type)?null:((BuriedSoilChunkData)Attachments.getData(chunk,type)).at(pos.m_121878_());}static String block(BlockState state){return BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString();}
/**
 * Snapshot of the player at begin. templates uses identity, so only the exact template objects of
 * the prepared parts match.
 */
public static final class Reset implements AutoCloseable{final ServerPlayer player;final ServerLevel level;final ServerGamePacketListenerImpl connection;final TraderMissionSavedData.ActiveMission mission;final BuriedSearchSite site;final Reset previous;final int tick;boolean invalid;final Set<StructureTemplate>templates=Collections.newSetFromMap(new IdentityHashMap<>());
Reset(ServerPlayer player,TraderMissionSavedData.ActiveMission mission,MissionPropertyResetService.PreparedReset reset,BuriedSearchSite site,Reset previous){this.player=player;level=player.m_284548_();connection=player.f_8906_;this.mission=mission;this.site=site;this.previous=previous;tick=player.f_19797_;for(MissionPropertyResetService.PreparedPart part:reset.parts())templates.add(part.template());}
/**
 * current requires that the reset is innermost and not invalidated. The player must still have the
 * same level, connection and f_19797_ tick as at creation, which limits recording to the tick the
 * reset began. The saved data must still hold this same active mission instance.
 */
public boolean current(){return!invalid&&RESET.get()==this&&level.m_7654_().m_18695_()&&player.m_9236_()==level&&player.f_8906_==connection&&player.f_19797_==tick&&!player.m_9232_()&&player.m_6084_()&&!player.m_213877_()&&!player.m_5833_()&&!player.m_150110_().f_35937_&&level.m_7654_().m_6846_().m_11259_(player.m_20148_())==player&&TraderMissionSavedData.get(level.m_7654_()).active(player.m_20148_())==mission;}@Override public void close(){if(previous==null)RESET.remove();else RESET.set(previous);}
}
/**
 * A single-shot pending write: used stops a second replaced call from recording it again, and
 * invalid is set when a nested write occurs.
 */
private static final class Write{final Reset reset;final BlockPos position;final BlockState state;boolean used,invalid;Write(Reset reset,BlockPos position,BlockState state){this.reset=reset;this.position=position;this.state=state;}}
}
