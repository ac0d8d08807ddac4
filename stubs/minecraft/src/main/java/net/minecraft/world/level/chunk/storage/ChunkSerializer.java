// Stand-in for net.minecraft.world.level.chunk.storage.ChunkSerializer (outside code that cannot be had here): a chunk to and from the NBT the host keeps per chunk (not the game's region format).
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;

/**
 * A chunk as NBT: its position, status, inhabited time, light flag, per section the block states and the biomes (each
 * a palette and the palette index of every cell, in the container's y, z, x order), the post-processing marks of a
 * chunk in generation and its block entities. Heightmaps are worked out again from the blocks when first asked;
 * structure starts and entities are not kept.
 */
public final class ChunkSerializer {
    private ChunkSerializer() {
    }

    /** write */
    public static CompoundTag write(ServerLevel level, ChunkAccess chunk) {
        Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);
        // No DataVersion, light arrays, heightmaps, ticks, entities or structure data are written,
        // while the game's write includes all of these.
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("xPos", chunk.m_7697_().f_45578_);
        tag.m_128405_("zPos", chunk.m_7697_().f_45579_);
        tag.m_128359_("Status", chunk.m_6415_().m_62467_());
        tag.m_128356_("InhabitedTime", chunk.m_6319_());
        tag.m_128379_("isLightOn", chunk.m_6332_());
        ListTag sections = new ListTag();
        for (int index = 0; index < chunk.m_151559_(); index++) {
            LevelChunkSection section = chunk.m_183278_(index);
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("Y", chunk.m_151568_(index));
            entry.m_128365_("block_states", palette(16, section::m_62982_, NbtUtils::m_129202_));
            entry.m_128365_("biomes", palette(4, section::m_204433_,
                    biome -> StringTag.m_129297_(biome.unwrapKey().map(ResourceKey::location)
                            .orElseGet(() -> biomes.getKey(biome.value())).toString())));
            sections.add(entry);
        }
        tag.m_128365_("sections", sections);
        if (chunk instanceof ProtoChunk proto) {
            ListTag marks = new ListTag();
            for (List<Short> section : proto.postProcessing()) {
                marks.add(new IntArrayTag(section.stream().mapToInt(Short::intValue).toArray()));
            }
            tag.m_128365_("PostProcessing", marks);
        }
        ListTag blockEntities = new ListTag();
        for (BlockPos pos : chunk.m_5928_()) {
            BlockEntity blockEntity = chunk.m_7702_(pos);
            if (blockEntity != null) {
                blockEntities.add(blockEntity.saveWithFullMetadata());
            }
        }
        tag.m_128365_("block_entities", blockEntities);
        return tag;
    }

    /** read: a level chunk for a chunk saved complete, else a chunk in generation at its saved status. */
    public static ChunkAccess read(ServerLevel level, ChunkPos pos, CompoundTag tag) {
        Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);
        ChunkStatus status = (ChunkStatus) ChunkStatus.byName(tag.m_128461_("Status"));
        ListTag sectionTags = tag.m_128437_("sections", Tag.TAG_COMPOUND);
        LevelChunkSection[] sections = new LevelChunkSection[level.m_151559_()];
        for (int i = 0; i < sectionTags.size(); i++) {
            CompoundTag entry = sectionTags.m_128728_(i);
            int index = level.m_151566_(entry.m_128451_("Y"));
            if (index < 0 || index >= sections.length) {
                continue;
            }
            PalettedContainer<BlockState> states = new PalettedContainer<>(16, Blocks.f_50016_.m_49966_());
            unpalette(entry.m_128469_("block_states"), states,
                    state -> NbtUtils.m_247651_(BuiltInRegistries.BLOCK.asLookup(), (CompoundTag) state));
            PalettedContainer<Holder<Biome>> cells = new PalettedContainer<>(4, null);
            unpalette(entry.m_128469_("biomes"), cells, biome -> biomes.getHolder(ResourceKey.create(Registries.f_256952_,
                    ResourceLocation.parse(biome.m_7916_()))).<Holder<Biome>>map(holder -> holder)
                    .orElseGet(() -> biomes.holders().findFirst().orElse(null)));
            sections[index] = new LevelChunkSection(states, cells);
        }
        ChunkAccess chunk;
        // A complete chunk comes back as a LevelChunk itself, whereas the game's read also takes a
        // PoiManager and wraps a full chunk in an ImposterProtoChunk.
        if (status == ChunkStatus.f_62326_) {
            chunk = new LevelChunk(level, pos, biomes, sections);
        } else {
            ProtoChunk proto = new ProtoChunk(pos, UpgradeData.f_63320_, sections, level, biomes, null);
            proto.m_7150_(status);
            ListTag marks = tag.m_128437_("PostProcessing", Tag.TAG_INT_ARRAY);
            for (int index = 0; index < marks.size(); index++) {
                for (int packed : marks.m_128767_(index)) {
                    proto.postProcessing().get(index).add((short) packed);
                }
            }
            chunk = proto;
        }
        chunk.m_8094_(tag.m_128471_("isLightOn"));
        ListTag blockEntities = tag.m_128437_("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag entry = blockEntities.m_128728_(i);
            BlockPos at = new BlockPos(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
            BlockEntity blockEntity = BlockEntity.loadStatic(at, chunk.m_8055_(at), entry);
            if (blockEntity != null) {
                if (chunk instanceof LevelChunk) {
                    blockEntity.setLevel(level);
                }
                chunk.m_142169_(blockEntity);
            }
        }
        chunk.m_8092_(false);
        return chunk;
    }

    /** A cube of values as a palette and, per cell, the value's index in it. */
    private static <T> CompoundTag palette(int edge, Cell<T> cells, java.util.function.Function<T, Tag> write) {
        Map<T, Integer> indices = new HashMap<>();
        ListTag palette = new ListTag();
        int[] data = new int[edge * edge * edge];
        int i = 0;
        for (int y = 0; y < edge; y++) {
            for (int z = 0; z < edge; z++) {
                for (int x = 0; x < edge; x++) {
                    T value = cells.get(x, y, z);
                    Integer index = indices.get(value);
                    if (index == null) {
                        index = indices.size();
                        indices.put(value, index);
                        palette.add(write.apply(value));
                    }
                    data[i++] = index;
                }
            }
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("palette", palette);
        // One int per cell, whereas the game's codec packs the indices into a long array using as
        // few bits as the palette needs, and leaves out the data when the palette has a single
        // entry.
        tag.m_128385_("data", data);
        return tag;
    }

    /** Fills the container from what {@link #palette} wrote. */
    private static <T> void unpalette(CompoundTag tag, PalettedContainer<T> container,
            java.util.function.Function<Tag, T> read) {
        ListTag paletteTag = (ListTag) tag.m_128423_("palette");
        if (paletteTag == null) {
            return;
        }
        List<T> palette = new ArrayList<>();
        for (Tag entry : paletteTag) {
            palette.add(read.apply(entry));
        }
        int edge = container.edge();
        int[] data = tag.m_128465_("data");
        int i = 0;
        for (int y = 0; y < edge; y++) {
            for (int z = 0; z < edge; z++) {
                for (int x = 0; x < edge; x++) {
                    container.set(x, y, z, palette.get(data[i++]));
                }
            }
        }
    }

    private interface Cell<T> {
        T get(int x, int y, int z);
    }
}
