/*
 * Holds, for one chunk, the soil positions placed for a mission together with their mission, owner
 * and block id, serialized through CODEC at schema 1. Instances are immutable: with and without
 * return new instances. BuriedSoilOrigins compares the result of without against the current
 * instance to decide whether to write the attachment back.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Buried soil provenance entries for one chunk, at most one per block position. */
public record BuriedSoilChunkData(int schema,List<Origin>origins){public static final MapCodec<BuriedSoilChunkData>CODEC=RecordCodecBuilder.mapCodec(i->i.group(Codec.INT.fieldOf("schema").forGetter(BuriedSoilChunkData::schema),Origin.CODEC.listOf().fieldOf("origins").forGetter(BuriedSoilChunkData::origins)).apply(i,BuriedSoilChunkData::new));
/**
 * Only schema 1 is accepted, with at most 4096 entries (16*16*16) and unique positions. at scans
 * the entries linearly and returns null when nothing matches.
 */
public BuriedSoilChunkData{origins=List.copyOf(origins);if(schema!=1||origins.size()>16*16*16||new HashSet<>(origins.stream().map(Origin::position).toList()).size()!=origins.size())throw new IllegalArgumentException("invalid buried soil provenance");}public static BuriedSoilChunkData empty(){return new BuriedSoilChunkData(1,List.of());}public Origin at(long position){return origins.stream().filter(o->o.position()==position).findFirst().orElse(null);}
/**
 * without returns this exact instance when nothing is stored at the position, so callers can
 * detect a change by reference. with first removes any entry at the same position, so a re-placed
 * block replaces its old origin instead of duplicating it.
 */
public BuriedSoilChunkData without(long position){if(at(position)==null)return this;return new BuriedSoilChunkData(1,origins.stream().filter(o->o.position()!=position).toList());}public BuriedSoilChunkData with(Origin origin){var next=new ArrayList<>(without(origin.position()).origins());next.add(origin);return new BuriedSoilChunkData(1,next);}
/**
 * UUIDs are stored as strings, so a malformed string fails in UUID.fromString. The block id must
 * be in the wilderness soil set, which also contains dirt and grass_block, and a null block is
 * refused.
 */
public record Origin(UUID missionId,UUID ownerId,long position,String block){private static final Codec<UUID>UUID_CODEC=Codec.STRING.xmap(UUID::fromString,UUID::toString);public static final Codec<Origin>CODEC=RecordCodecBuilder.create(i->i.group(UUID_CODEC.fieldOf("mission").forGetter(Origin::missionId),UUID_CODEC.fieldOf("owner").forGetter(Origin::ownerId),Codec.LONG.fieldOf("position").forGetter(Origin::position),Codec.STRING.fieldOf("block").forGetter(Origin::block)).apply(i,Origin::new));public Origin{Objects.requireNonNull(missionId);Objects.requireNonNull(ownerId);if(!BuriedSearchSite.naturalSoilBlock(block))throw new IllegalArgumentException("unapproved buried soil");}}
}
