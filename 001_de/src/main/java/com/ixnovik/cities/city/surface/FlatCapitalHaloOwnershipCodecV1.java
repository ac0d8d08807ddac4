/*
 * Writes a halo selection to an NBT compound and reads it back with strict checks. encode writes
 * the identity, the city ground Y and one compound per capital, then the selection's own root.
 * decode rejects any tag whose key set differs from the expected one or whose schema is unknown,
 * rebuilds each shape from its packed chunk array, and rebuilds the selection. It then recomputes
 * the root and compares it with the stored value. The written fields must stay in step with
 * Selection.rootSha256, or that final comparison fails.
 */
package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.CitySizeClass;

import de.calsator.world.port211.Port211;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;

/**
 * Version 1 of the NBT form of a halo selection: schema, identity, city ground and one compound
 * per capital (id, centre chunk, radius, size class, extent and the shape's chunks packed x high,
 * z low, ascending). Decoding requires exactly these keys and the recomputed root to match the
 * stored one.
 */
public final class FlatCapitalHaloOwnershipCodecV1 {
    /**
     * These are the exact key sets for the top level and for each capital. decode compares them
     * with equals, so both a missing key and an extra key reject the tag.
     */
    private static final Set<String> FIELDS = Set.of("schema", "planner_revision", "world_seed",
            "city_policy_root_sha256", "city_ground_y", "cities", "root_sha256");
    private static final Set<String> CITY_FIELDS = Set.of("id", "center_chunk_x", "center_chunk_z", "radius_blocks",
            "size_class", "width_chunks", "depth_chunks", "shape");

    private FlatCapitalHaloOwnershipCodecV1() {
    }

    public static CompoundTag encode(FlatCapitalHaloOwnership.Selection selection) {
        Objects.requireNonNull(selection, "halo selection");
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("schema", FlatCapitalHaloOwnership.ROOT_SCHEMA);
        tag.m_128405_("planner_revision", selection.identity().plannerRevision());
        tag.m_128356_("world_seed", selection.identity().worldSeed());
        tag.m_128359_("city_policy_root_sha256", selection.identity().cityPolicyRootSha256());
        tag.m_128405_("city_ground_y", selection.cityGroundY());
        ListTag cities = new ListTag();
        for (FlatCapitalHaloOwnership.City city : selection.cities()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("id", city.id());
            entry.m_128405_("center_chunk_x", city.centerChunkX());
            entry.m_128405_("center_chunk_z", city.centerChunkZ());
            entry.m_128405_("radius_blocks", city.radiusBlocks());
            entry.m_128359_("size_class", city.shape().sizeClass().serializedName());
            entry.m_128405_("width_chunks", city.shape().widthChunks());
            entry.m_128405_("depth_chunks", city.shape().depthChunks());
            // Chunks are sorted before packing, so the stored array is strictly ascending as
            // decode requires, whatever the shape's iteration order.
            entry.m_128365_("shape", new LongArrayTag(city.shape().chunks().stream()
                    .sorted().mapToLong(CityChunk::packed).toArray()));
            cities.add(entry);
        }
        tag.m_128365_("cities", cities);
        // The root is computed from the selection itself, so the tag stores exactly what decode
        // will recompute.
        tag.m_128359_("root_sha256", selection.rootSha256());
        return tag;
    }

    public static FlatCapitalHaloOwnership.Selection decode(CompoundTag tag) {
        Objects.requireNonNull(tag, "halo tag");
        if (!tag.m_128431_().equals(FIELDS)) {
            throw new IllegalArgumentException("Capital halo fields differ: " + tag.m_128431_());
        }
        // A missing schema is rejected in the same way as a wrong one.
        if (!FlatCapitalHaloOwnership.ROOT_SCHEMA.equals(Port211.getString(tag, "schema").orElse(""))) {
            throw new IllegalArgumentException("Unsupported capital halo schema");
        }
        if (!(tag.m_128423_("cities") instanceof ListTag list)) {
            throw new IllegalArgumentException("Capital halo cities are not a list");
        }
        List<FlatCapitalHaloOwnership.City> cities = new ArrayList<>(list.size());
        for (int index = 0; index < list.size(); index++) {
            if (!(list.get(index) instanceof CompoundTag entry) || !entry.m_128431_().equals(CITY_FIELDS)) {
                throw new IllegalArgumentException("Capital halo city " + index + " is malformed");
            }
            if (!(entry.m_128423_("shape") instanceof LongArrayTag packed)) {
                throw new IllegalArgumentException("Capital halo shape is not a long array");
            }
            // The TreeSet would silently reorder or merge bad input. The explicit check below
            // therefore rejects unsorted or repeated chunks first.
            Set<CityChunk> chunks = new TreeSet<>();
            long previous = Long.MIN_VALUE;
            boolean first = true;
            for (long value : packed.m_128851_()) {
                // This mirrors the packing: the high 32 bits give x, and the low 32 bits, cast to
                // int, give z.
                CityChunk chunk = new CityChunk((int) (value >> 32), (int) value);
                // Each chunk is compared with the previous one under chunk order. For a repeated
                // chunk the comparison returns 0, and the array is rejected.
                if (!first && new CityChunk((int) (previous >> 32), (int) previous).compareTo(chunk) >= 0) {
                    throw new IllegalArgumentException("Capital halo shape is not strictly ascending");
                }
                chunks.add(chunk);
                previous = value;
                first = false;
            }
            CityShape shape = new CityShape(CitySizeClass.fromSerializedName(string(entry, "size_class")),
                    integer(entry, "width_chunks"), integer(entry, "depth_chunks"), chunks);
            cities.add(new FlatCapitalHaloOwnership.City(string(entry, "id"), shape, integer(entry, "center_chunk_x"),
                    integer(entry, "center_chunk_z"), integer(entry, "radius_blocks")));
        }
        // The Selection constructor rejects an empty capital list, so a tag with an empty cities
        // list fails here.
        FlatCapitalHaloOwnership.Selection selection = new FlatCapitalHaloOwnership.Selection(
                new FlatCapitalHaloOwnership.Identity(integer(tag, "planner_revision"),
                        Port211.getLong(tag, "world_seed").orElseThrow(() ->
                                new IllegalArgumentException("Capital halo world seed is missing")),
                        string(tag, "city_policy_root_sha256")),
                integer(tag, "city_ground_y"), cities);
        // Recomputing the root over the decoded content catches any field that changed after
        // encoding, including the order of the capitals.
        if (!selection.rootSha256().equals(string(tag, "root_sha256"))) {
            throw new IllegalArgumentException("Capital halo root differs from its content");
        }
        return selection;
    }

    /**
     * A value that Port211 does not supply fails with the same exception type as the other checks,
     * naming the key.
     */
    private static String string(CompoundTag tag, String key) {
        return Port211.getString(tag, key).orElseThrow(() -> new IllegalArgumentException("Missing string " + key));
    }

    private static int integer(CompoundTag tag, String key) {
        return Port211.getInt(tag, key).orElseThrow(() -> new IllegalArgumentException("Missing int " + key));
    }
}
