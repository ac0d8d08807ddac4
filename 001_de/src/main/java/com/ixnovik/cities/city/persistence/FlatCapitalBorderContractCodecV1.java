/*
 * Converts a flat capital's border contract to and from one exact NBT layout. encode writes the
 * schema string, the root hash and scalar fields, the shape as sorted packed chunk coordinates,
 * and each exterior chunk as a compound of coordinates, row masks and byte-sized blend widths.
 * decode accepts only tags whose field sets and field types match exactly, then rebuilds the shape
 * and the chunk rows. It then builds the contract and requires that contract's rootSha256 to equal
 * the stored string, so stored content and hash must agree.
 */
package com.ixnovik.cities.city.persistence;

import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.CitySizeClass;
import com.ixnovik.cities.city.model.FlatCapitalBorderContract;

import de.calsator.world.port211.Port211;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Exact NBT form for a flat capital's border contract. */
public final class FlatCapitalBorderContractCodecV1 {
    /**
     * Written into every encoded tag and compared exactly in decode; any other value is rejected.
     */
    public static final String SCHEMA = "dtc-cities-flat-capital-border-contract-v1";
    /**
     * decode requires the root's key set to equal this set, so a missing key or an extra key
     * fails.
     */
    private static final Set<String> FIELDS = Set.of(
            "schema",
            "root_sha256",
            "capital_id",
            "center_chunk_x",
            "center_chunk_z",
            "city_ground_y",
            "max_blend_width_blocks",
            "size_class",
            "width_chunks",
            "depth_chunks",
            "shape",
            "exterior_chunks");
    /**
     * Each exterior-chunk compound must have exactly these keys.
     */
    private static final Set<String> CHUNK_FIELDS = Set.of(
            "chunk_x",
            "chunk_z",
            "row_masks",
            "local_blend_widths");

    private FlatCapitalBorderContractCodecV1() {
    }

    public static CompoundTag encode(FlatCapitalBorderContract contract) {
        FlatCapitalBorderContract checked = Objects.requireNonNull(contract, "flat-capital border contract");
        CompoundTag root = new CompoundTag();
        root.m_128359_("schema", SCHEMA);
        root.m_128359_("root_sha256", checked.rootSha256());
        root.m_128359_("capital_id", checked.capitalId());
        root.m_128405_("center_chunk_x", checked.centerChunkX());
        root.m_128405_("center_chunk_z", checked.centerChunkZ());
        root.m_128405_("city_ground_y", checked.cityGroundY());
        root.m_128405_("max_blend_width_blocks", checked.maxBlendWidthBlocks());
        // Written as the serialized name and read back through CitySizeClass.fromSerializedName.
        root.m_128359_("size_class", checked.cityShape().sizeClass().serializedName());
        root.m_128405_("width_chunks", checked.cityShape().widthChunks());
        root.m_128405_("depth_chunks", checked.cityShape().depthChunks());
        // Chunks are sorted before packing because decodeShape rejects any sequence that is not
        // strictly ascending in CityChunk order.
        root.m_128365_("shape", new LongArrayTag(checked.cityShape().chunks().stream()
                .sorted()
                .mapToLong(FlatCapitalBorderContractCodecV1::pack)
                .toArray()));
        ListTag exteriorChunks = new ListTag();
        for (FlatCapitalBorderContract.ChunkRows chunk : checked.exteriorChunks()) {
            CompoundTag chunkTag = new CompoundTag();
            chunkTag.m_128405_("chunk_x", chunk.chunkX());
            chunkTag.m_128405_("chunk_z", chunk.chunkZ());
            chunkTag.m_128365_("row_masks", new IntArrayTag(chunk.rowMasks().stream()
                    .mapToInt(Integer::intValue)
                    .toArray()));
            // Each width is narrowed to its low 8 bits, and decode reads it back unsigned, so
            // values from 0 to 255 round-trip; for example, 200 is stored as byte -56 and read
            // back as 200.
            byte[] widths = new byte[chunk.localBlendWidths().size()];
            for (int index = 0; index < widths.length; index++) {
                widths[index] = (byte) chunk.localBlendWidths().get(index).intValue();
            }
            chunkTag.m_128365_("local_blend_widths", new ByteArrayTag(widths));
            exteriorChunks.add(chunkTag);
        }
        root.m_128365_("exterior_chunks", exteriorChunks);
        return root;
    }

    public static FlatCapitalBorderContract decode(CompoundTag root) {
        // Key set and types are checked before any value is read, so each cast below is to a
        // confirmed tag type.
        requireFields(root, FIELDS, "flat-capital border contract");
        requireType(root, "schema", StringTag.class);
        requireType(root, "root_sha256", StringTag.class);
        requireType(root, "capital_id", StringTag.class);
        for (String field : Set.of(
                "center_chunk_x",
                "center_chunk_z",
                "city_ground_y",
                "max_blend_width_blocks",
                "width_chunks",
                "depth_chunks")) {
            requireType(root, field, IntTag.class);
        }
        requireType(root, "size_class", StringTag.class);
        requireType(root, "shape", LongArrayTag.class);
        requireType(root, "exterior_chunks", ListTag.class);
        // The schema string is compared only after its type is known to be a string.
        if (!SCHEMA.equals(string(root, "schema"))) {
            throw new IllegalArgumentException("Unsupported flat-capital border schema");
        }
        CityShape shape = new CityShape(
                CitySizeClass.fromSerializedName(string(root, "size_class")),
                integer(root, "width_chunks"),
                integer(root, "depth_chunks"),
                decodeShape((LongArrayTag) root.m_128423_("shape")));
        ListTag chunksTag = (ListTag) root.m_128423_("exterior_chunks");
        // Accepts 1 to 4096 chunks; an empty or longer list fails before any element is parsed.
        if (chunksTag.isEmpty() || chunksTag.size() > 4096) {
            throw new IllegalArgumentException("Border-contract exterior chunk count is invalid");
        }
        List<FlatCapitalBorderContract.ChunkRows> chunks = new ArrayList<>(chunksTag.size());
        for (Tag element : chunksTag) {
            // Every list element must be a compound; a list of any other tag type fails on its
            // first element.
            if (!(element instanceof CompoundTag chunkTag)) {
                throw new IllegalArgumentException("Border-contract chunk is not a compound");
            }
            requireFields(chunkTag, CHUNK_FIELDS, "border-contract chunk");
            requireType(chunkTag, "chunk_x", IntTag.class);
            requireType(chunkTag, "chunk_z", IntTag.class);
            requireType(chunkTag, "row_masks", IntArrayTag.class);
            requireType(chunkTag, "local_blend_widths", ByteArrayTag.class);
            int[] rowMasks = ((IntArrayTag) chunkTag.m_128423_("row_masks")).m_128648_();
            List<Integer> masks = new ArrayList<>(rowMasks.length);
            for (int mask : rowMasks) {
                masks.add(mask);
            }
            byte[] widths = ((ByteArrayTag) chunkTag.m_128423_("local_blend_widths")).m_128227_();
            List<Integer> unsignedWidths = new ArrayList<>(widths.length);
            for (byte width : widths) {
                // Read unsigned to undo the byte narrowing in encode.
                unsignedWidths.add(Byte.toUnsignedInt(width));
            }
            chunks.add(new FlatCapitalBorderContract.ChunkRows(
                    integer(chunkTag, "chunk_x"),
                    integer(chunkTag, "chunk_z"),
                    masks,
                    unsignedWidths));
        }
        FlatCapitalBorderContract contract = new FlatCapitalBorderContract(
                string(root, "capital_id"),
                integer(root, "center_chunk_x"),
                integer(root, "center_chunk_z"),
                integer(root, "city_ground_y"),
                integer(root, "max_blend_width_blocks"),
                shape,
                chunks);
        // The stored hash must equal the rootSha256 of the contract rebuilt from the decoded
        // fields; a mismatch rejects the whole tag.
        if (!contract.rootSha256().equals(string(root, "root_sha256"))) {
            throw new IllegalArgumentException("Flat-capital border root differs from exact NBT content");
        }
        return contract;
    }

    /**
     * Unpacks each long as x from the high 32 bits and z from the low 32 bits. It requires 1 to
     * 4096 entries in strictly ascending CityChunk order, which also rules out duplicates.
     */
    private static Set<CityChunk> decodeShape(LongArrayTag tag) {
        long[] packed = tag.m_128851_();
        if (packed.length == 0 || packed.length > 4096) {
            throw new IllegalArgumentException("Border-contract shape has invalid cardinality");
        }
        LinkedHashSet<CityChunk> chunks = new LinkedHashSet<>();
        CityChunk previous = null;
        for (long value : packed) {
            CityChunk chunk = new CityChunk((int) (value >> 32), (int) value);
            if (previous != null && previous.compareTo(chunk) >= 0) {
                throw new IllegalArgumentException("Border-contract shape is not canonical");
            }
            chunks.add(chunk);
            previous = chunk;
        }
        // Returns an unmodifiable copy.
        return Set.copyOf(chunks);
    }

    private static long pack(CityChunk chunk) {
        // z is masked so that a negative z does not sign-extend over x. For example, x=1 and z=-1
        // pack to 0x00000001FFFFFFFF, which decodeShape splits back into 1 and -1.
        return (((long) chunk.x()) << 32) | (((long) chunk.z()) & 0xffff_ffffL);
    }

    private static void requireFields(CompoundTag tag, Set<String> expected, String label) {
        if (!tag.m_128431_().equals(expected)) {
            throw new IllegalArgumentException(label + " fields differ; expected=" + expected
                    + ", actual=" + tag.m_128431_());
        }
    }

    /**
     * A missing field gives null, which isInstance rejects, so this check also catches absent
     * fields.
     */
    private static void requireType(CompoundTag tag, String field, Class<? extends Tag> expected) {
        if (!expected.isInstance(tag.m_128423_(field))) {
            throw new IllegalArgumentException(field + " uses an incorrect NBT type");
        }
    }

    private static String string(CompoundTag tag, String field) {
        return Port211.getString(tag, field).orElseThrow();
    }

    private static int integer(CompoundTag tag, String field) {
        return Port211.getInt(tag, field).orElseThrow();
    }
}
