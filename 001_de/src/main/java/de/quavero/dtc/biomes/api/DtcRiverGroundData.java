/*
 * Immutable record of which block states at which positions of one chunk were placed as ground for
 * a biome family, with a persistent codec, a compact network codec and a builder. Each entry lies
 * within the chunk's 16 by 16 columns, and its family must accept its state. The constructor
 * allows at most one distinct entry per column and at most MAX_ENTRIES entries, and it merges
 * exact duplicates while keeping first-seen order. Builder collects entries until freeze; resolve
 * later answers which family placed exactly a given state at a world position.
 */
package de.quavero.dtc.biomes.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.calsator.world.port201.RegistryFriendlyByteBuf;
import de.calsator.world.port201.StreamCodec;
import de.calsator.world.port211.Port211;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** Vollstaendiger, direkter und sparsamer Ground-Zweig fuer genau einen Chunk. */
public final class DtcRiverGroundData {
    /**
     * Equals the number of columns in a chunk; since each column holds at most one distinct entry,
     * valid data never exceeds it.
     */
    public static final int MAX_ENTRIES = 256;

    /**
     * Written as the first byte of every network encoding; decode rejects any other value.
     */
    private static final int NETWORK_VERSION = 1;

    /** Serialisiert eine Familie ueber die ID ihres Biom-Schluessels. */
    private static final Codec<DtcNaturalGroundMaterials.Family> FAMILY_CODEC = Codec.STRING.comapFlatMap(id -> {
        // Each lookup scans every family, comparing strings from m_135782_; an id matching none
        // becomes a DataResult error, which the attachment reader turns into an exception.
        for (DtcNaturalGroundMaterials.Family family : DtcNaturalGroundMaterials.Family.values()) {
            if (family.biomeKey().m_135782_().toString().equals(id)) {
                return DataResult.success(family);
            }
        }
        return DataResult.error(() -> "Unknown DTC ground family: " + id);
    }, family -> family.biomeKey().m_135782_().toString());

    public record Entry(int localX, int y, int localZ,
                        DtcNaturalGroundMaterials.Family family,
                        BlockState state) {
        public Entry(int localX, int y, int localZ,
                     DtcNaturalGroundMaterials.Family family,
                     BlockState state) {
            // Only x and z are range-checked; y is unrestricted and may be negative.
            if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15) {
                throw new IllegalArgumentException("Ground entry is outside its chunk");
            }
            this.localX = localX;
            this.y = y;
            this.localZ = localZ;
            this.family = Objects.requireNonNull(family, "family");
            this.state = Objects.requireNonNull(state, "state");
            // Every path that makes an entry (builder, NBT parse, network decode) runs this check,
            // so no entry pairs a family with a block outside its set.
            if (!family.accepts(state)) {
                throw new IllegalArgumentException("State is outside the ground family");
            }
        }

        private long key() {
            // y goes in the upper bits and the column in the low eight: y=64, z=10, x=3 gives
            // 64*256 + 10*16 + 3 = 16547. Because the shift is done on a long, a negative y leaves
            // the low byte clear.
            return (long) y << 8 | localZ << 4 | localX;
        }
    }

    private static final Codec<Entry> ENTRY_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(0, 15).fieldOf("x").forGetter(Entry::localX),
            Codec.INT.fieldOf("y").forGetter(Entry::y),
            Codec.intRange(0, 15).fieldOf("z").forGetter(Entry::localZ),
            FAMILY_CODEC.fieldOf("family").forGetter(Entry::family),
            BlockState.f_61039_.fieldOf("state").forGetter(Entry::state)
    ).apply(instance, Entry::new));

    public static final MapCodec<DtcRiverGroundData> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.INT.fieldOf("chunk_x").forGetter(DtcRiverGroundData::chunkX),
            Codec.INT.fieldOf("chunk_z").forGetter(DtcRiverGroundData::chunkZ),
            Port211.listOf(ENTRY_CODEC, 0, MAX_ENTRIES).fieldOf("entries")
                    .forGetter(DtcRiverGroundData::entries)
    ).apply(instance, DtcRiverGroundData::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, DtcRiverGroundData> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public DtcRiverGroundData decode(RegistryFriendlyByteBuf buf) {
                    int version = buf.readUnsignedByte();
                    if (version != NETWORK_VERSION) {
                        throw new DecoderException("Unknown river ground protocol");
                    }
                    int x = buf.m_130242_();
                    int z = buf.m_130242_();
                    int count = buf.m_130242_();
                    // The count is checked before the list is allocated, so a corrupt count cannot
                    // size a huge array.
                    if (count < 0 || count > MAX_ENTRIES) {
                        throw new DecoderException(
                                "Invalid ground entry count: " + count);
                    }
                    List<Entry> entries = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        // Low nibble is the local x, high nibble the local z.
                        int column = buf.readUnsignedByte();
                        int y = buf.m_130242_();
                        DtcNaturalGroundMaterials.Family family;
                        // Family ids are fixed numbers that match encode, not enum ordinals, so a
                        // new family needs both switches extended.
                        switch (buf.readUnsignedByte()) {
                            case 0 -> family = DtcNaturalGroundMaterials.Family.PINE_FOREST;
                            case 1 -> family = DtcNaturalGroundMaterials.Family.BURNT_FOREST;
                            case 2 -> family = DtcNaturalGroundMaterials.Family.DESERT;
                            case 3 -> family = DtcNaturalGroundMaterials.Family.SNOW;
                            case 4 -> family = DtcNaturalGroundMaterials.Family.RADIOACTIVE_WASTELAND;
                            default -> throw new DecoderException(
                                    "Unknown river ground family");
                        }
                        int id = buf.m_130242_();
                        BlockState state = Block.f_49791_.m_7942_(id);
                        // An id for which m_7942_ returns null fails decoding instead of producing
                        // an entry.
                        if (state == null) {
                            throw new DecoderException(
                                    "Unknown ground block-state ID: " + id);
                        }
                        // Column byte 163 splits into x = 163 & 15 = 3 and z = 163 >> 4 = 10; the
                        // Entry constructor then re-checks the range and family.
                        entries.add(new Entry(column & 15, y, column >> 4, family, state));
                    }
                    // The private constructor runs here too, so received data must pass the same
                    // column, duplicate and count checks as local data.
                    return new DtcRiverGroundData(x, z, entries);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, DtcRiverGroundData data) {
                    buf.writeByte(NETWORK_VERSION);
                    buf.m_130130_(data.chunkX());
                    buf.m_130130_(data.chunkZ());
                    buf.m_130130_(data.entries().size());
                    for (Entry entry : data.entries()) {
                        buf.writeByte(entry.localZ() << 4 | entry.localX());
                        buf.m_130130_(entry.y());
                        int familyId;
                        switch (entry.family()) {
                            case PINE_FOREST -> familyId = 0;
                            case BURNT_FOREST -> familyId = 1;
                            case DESERT -> familyId = 2;
                            case SNOW -> familyId = 3;
                            case RADIOACTIVE_WASTELAND -> familyId = 4;
                            default -> throw new IncompatibleClassChangeError();
                        }
                        buf.writeByte(familyId);
                        int stateId = Block.f_49791_.m_7447_(entry.state());
                        // A negative id from m_7447_ aborts encoding instead of being written.
                        if (stateId < 0) {
                            throw new EncoderException(
                                    "Unregistered ground block state");
                        }
                        buf.m_130130_(stateId);
                    }
                }
            };

    private final int chunkX;
    private final int chunkZ;
    private final List<Entry> entries;
    private final Long2ObjectMap<Entry> byPosition;

    private DtcRiverGroundData(int chunkX, int chunkZ, List<Entry> entries) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        if (entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Too many ground entries");
        }
        LinkedHashMap<Long, Entry> unique = new LinkedHashMap<>();
        // One slot per column, indexed z*16 + x; a different entry in an occupied column throws
        // even at another y, so each column keeps a single top cell.
        Entry[] topCells = new Entry[256];
        for (Entry entry : entries) {
            int column = entry.localZ() << 4 | entry.localX();
            if (topCells[column] != null && !topCells[column].equals(entry)) {
                throw new IllegalArgumentException("Conflicting top-cell provenance at " + entry);
            }
            topCells[column] = entry;
            // putIfAbsent keeps the first of equal entries, so exact duplicates are dropped and
            // entries keeps first-seen order.
            Entry existing = unique.putIfAbsent(entry.key(), entry);
            if (existing != null && !existing.equals(entry)) {
                throw new IllegalArgumentException("Conflicting ground provenance at " + entry);
            }
        }
        this.entries = List.copyOf(unique.values());
        Long2ObjectOpenHashMap<Entry> index = new Long2ObjectOpenHashMap<>(unique.size());
        for (Entry entry : this.entries) {
            index.put(entry.key(), entry);
        }
        // The list and the index are both unmodifiable, so the instance never changes after
        // construction.
        this.byPosition = Long2ObjectMaps.unmodifiable(index);
    }

    public static DtcRiverGroundData empty(int chunkX, int chunkZ) {
        return new DtcRiverGroundData(chunkX, chunkZ, List.of());
    }

    public int chunkX() {
        return this.chunkX;
    }

    public int chunkZ() {
        return this.chunkZ;
    }

    public List<Entry> entries() {
        return this.entries;
    }

    public boolean isEmpty() {
        return this.entries.isEmpty();
    }

    public boolean matchesChunk(int chunkX, int chunkZ) {
        return this.chunkX == chunkX && this.chunkZ == chunkZ;
    }

    public DtcNaturalGroundMaterials.@Nullable Family resolve(BlockPos pos, BlockState state) {
        if (pos == null || state == null) {
            return null;
        }
        // A position in another chunk gives null; >> 4 floors negative values, so x = -1 lies in
        // chunk -1.
        if (!matchesChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
            return null;
        }
        // Same packing as Entry.key; & binds tighter than |, so the low bits are (z & 15) << 4 and
        // x & 15, and x = -13 gives local x 3.
        long key = (long) pos.m_123342_() << 8
                | (pos.m_123343_() & 15) << 4
                | pos.m_123341_() & 15;
        Entry entry = this.byPosition.get(key);
        // A family is returned only when the given state equals the recorded one exactly; any
        // other state at that position gives null.
        return entry != null && entry.state().equals(state) ? entry.family() : null;
    }

    /** Nimmt Eintraege nur in seiner Entstehungsphase auf und freezed erst danach. */
    public static final class Builder {
        private final int chunkX;
        private final int chunkZ;
        private final Map<Long, Entry> entries = new LinkedHashMap<>();
        private final Entry[] topCells = new Entry[256];
        /**
         * Set after freeze or after any failed record; from then on every record and freeze
         * throws, so a partly failed builder never yields data.
         */
        private boolean closed;

        public Builder(int chunkX, int chunkZ) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        public void record(BlockPos pos, BlockState state,
                           DtcNaturalGroundMaterials.Family family) {
            if (pos == null) {
                // A null position also closes the builder before throwing, the same as a failure
                // in the coordinate overload.
                this.closed = true;
                throw new NullPointerException("position");
            }
            record(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), state, family);
        }

        public void record(int x, int y, int z, BlockState state,
                           DtcNaturalGroundMaterials.Family family) {
            if (this.closed) {
                throw new IllegalStateException("Ground provenance builder is closed");
            }
            try {
                // World coordinates must fall in this builder's chunk; with chunk 1, x = 31 passes
                // and x = 32 throws.
                if (x >> 4 != this.chunkX || z >> 4 != this.chunkZ) {
                    throw new IllegalArgumentException("Ground write belongs to another chunk");
                }
                Entry entry = new Entry(x & 15, y, z & 15, family, state);
                int column = entry.localZ() << 4 | entry.localX();
                // Recording the identical entry again is allowed; a different state, family or y
                // in the same column throws.
                if (this.topCells[column] != null && !this.topCells[column].equals(entry)) {
                    throw new IllegalStateException("Multiple ground top cells at " + x + "," + z);
                }
                this.topCells[column] = entry;
                Entry previous = this.entries.putIfAbsent(entry.key(), entry);
                if (previous != null && !previous.equals(entry)) {
                    throw new IllegalStateException("Conflicting ground write at " + x + "," + y + "," + z);
                }
            } catch (RuntimeException exception) {
                // Any failure, including a family rejecting the state in the Entry constructor,
                // closes the builder before rethrowing.
                this.closed = true;
                throw exception;
            }
        }

        public DtcRiverGroundData freeze() {
            if (this.closed) {
                throw new IllegalStateException("Ground provenance builder is closed");
            }
            // Closing here makes the builder single-use; the constructor then re-checks the copied
            // entries.
            this.closed = true;
            return new DtcRiverGroundData(this.chunkX, this.chunkZ, List.copyOf(this.entries.values()));
        }
    }
}
