/*
 * Builds a validated buried search site from a point of interest's mission markers. from() picks a
 * contract string: the wilderness contract when the building id is the wilderness id, otherwise
 * the farmhouse contract. It takes the single investigation anchor as the centre, collects
 * buried_soil markers into a position-to-block map, and sorts buried_target positions by their
 * m_121878_ value. It then hands them to the compact constructor, whose geometry checks decide the
 * result. Every rejection in from(), including constructor exceptions, becomes null.
 */
package de.quavero.settlements.runtime.mission;

import b7port.b7_world.B7Alt;

import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldMissionMarker;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * The wilderness flag chooses the block rule: wilderness sites accept the WILDERNESS_SOIL set, and
 * all other sites accept only dirt and grass_block.
 */
public record BuriedSearchSite(BlockPos center,List<BlockPos>targets,Map<BlockPos,String>soil,boolean wilderness){
/**
 * WILDERNESS_SOIL is also the approval list that BuriedSoilChunkData.Origin checks, so it bounds
 * which blocks can ever carry provenance.
 */
public static final String CONTRACT="dtc-buried-soil-1";private static final Set<String>WILDERNESS_SOIL=Set.of("minecraft:dirt","minecraft:grass_block","minecraft:coarse_dirt","minecraft:rooted_dirt","minecraft:podzol","minecraft:mycelium","minecraft:sand","minecraft:red_sand","minecraft:gravel","minecraft:clay","minecraft:mud","minecraft:packed_mud","minecraft:snow_block","minecraft:stone","minecraft:sandstone","minecraft:red_sandstone","minecraft:moss_block","minecraft:tuff","minecraft:gray_terracotta","minecraft:brown_terracotta","minecraft:orange_terracotta","minecraft:terracotta","minecraft:basalt","minecraft:blackstone","minecraft:deepslate","minecraft:packed_ice");public static final String WILDERNESS_ID="b7_settlements:wilderness_buried_site";public static final String WILDERNESS_CONTRACT="b7-wilderness-buried-soil-1";
/**
 * Defaults to a non-wilderness site, so every soil entry must be dirt or grass_block.
 */
public BuriedSearchSite(BlockPos center,List<BlockPos>targets,Map<BlockPos,String>soil){this(center,targets,soil,false);}

/**
 * The site must have 1 to 32 targets and 40 to 243 soil entries. Each soil position's m_123342_
 * must lie between the centre's value minus 2 and the centre's value. Math.hypot of its other two
 * coordinate differences must be at most 5. Each target must sit exactly at the centre's m_123342_
 * minus 2, with a hypot between 1 and 3: for example, offsets of 1 and 2 give about 2.24 and pass,
 * while 3 and 1 give about 3.16 and fail. The target and its m_7494_ and m_6630_(2) neighbours
 * must all be soil entries. List.copyOf keeps duplicates, so the HashSet size check is what
 * rejects them. naturalSoilBlock returns false for null.
 */
public BuriedSearchSite{center=center.m_7949_();targets=List.copyOf(targets);soil=Map.copyOf(soil);if(targets.isEmpty()||targets.size()>32||soil.size()<40||soil.size()>243)throw new IllegalArgumentException("incomplete buried site");for(var e:soil.entrySet()){var p=e.getKey();if(p.m_123342_()<center.m_123342_()-2||p.m_123342_()>center.m_123342_())throw new IllegalArgumentException("invalid soil marker");if(Math.hypot((double)p.m_123341_()-center.m_123341_(),(double)p.m_123343_()-center.m_123343_())>5d)throw new IllegalArgumentException("invalid soil marker");if(wilderness?!naturalSoilBlock(e.getValue()):!soilBlock(e.getValue()))throw new IllegalArgumentException("invalid soil marker");}for(var t:targets){var h=Math.hypot((double)t.m_123341_()-center.m_123341_(),(double)t.m_123343_()-center.m_123343_());if(t.m_123342_()!=center.m_123342_()-2||h<1||h>3||!soil.containsKey(t)||!soil.containsKey(t.m_7494_())||!soil.containsKey(t.m_6630_(2)))throw new IllegalArgumentException("unburied target");}if(new HashSet<>(targets).size()!=targets.size())throw new IllegalArgumentException("duplicate buried target");}public static boolean soilBlock(String block){return "minecraft:dirt".equals(block)||"minecraft:grass_block".equals(block);}public static boolean naturalSoilBlock(String block){return block!=null&&WILDERNESS_SOIL.contains(block);}public static boolean wilderness(PoiRecord poi){return poi!=null&&WILDERNESS_ID.equals(poi.buildingId());}

/**
 * Returns null when the point of interest is null, has a trader anchor, is neither wilderness nor
 * countryfarmhouseyard1, lacks the investigation capability, or does not have exactly one rally
 * anchor. A repeated soil position makes putIfAbsent return the earlier value, which also yields
 * null. Targets in another dimension are dropped rather than rejected. A soil marker without a
 * block setting maps to null, which fails the block check and is caught.
 */
public static BuriedSearchSite from(PoiRecord poi){var wilderness=wilderness(poi);var contract=wilderness?WILDERNESS_CONTRACT:CONTRACT;if(poi==null||poi.traderAnchor()!=null||!wilderness&&!"b7_settlements:countryfarmhouseyard1".equals(poi.buildingId())||!poi.supportsCapability("investigation")||poi.rallyAnchors().size()!=1)return null;var anchor=poi.missionMarkers().stream().filter(m->marker(m,"investigation_anchor",contract)).toList();if(anchor.size()!=1||!poi.dimension().equals(B7Alt.getFirst(anchor).position().dimension())||!poi.propertyBounds().contains(B7Alt.getFirst(anchor).position().blockPos()))return null;var soil=new LinkedHashMap<BlockPos,String>();for(var m:poi.missionMarkers())if(marker(m,"buried_soil",contract)){var p=m.position().blockPos();if(!poi.dimension().equals(m.position().dimension())||!poi.propertyBounds().contains(p)||soil.putIfAbsent(p,(String)m.settings().get("block"))!=null)return null;}var targets=poi.missionMarkers().stream().filter(m->marker(m,"buried_target",contract)).filter(m->poi.dimension().equals(m.position().dimension())).map(m->m.position().blockPos()).sorted(Comparator.comparingLong(BlockPos::m_121878_)).toList();try{return new BuriedSearchSite(B7Alt.getFirst(anchor).position().blockPos(),targets,soil,wilderness);}catch(RuntimeException ignored){return null;}}private static boolean marker(WorldMissionMarker m,String type,String contract){return type.equals(m.markerType())&&contract.equals(m.settings().get("contract"));}
}
