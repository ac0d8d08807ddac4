// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

/**
 * A saved piece of the world: its size, one or more palettes of blocks (position, state, block
 * entity data) and entities. Loads from and saves to the structure NBT format and places its
 * blocks through a level, passing each through the settings' processors.
 */
public class StructureTemplate {
    private static final int TAG_INT = 3;
    private static final int TAG_DOUBLE = 6;
    private static final int TAG_LIST = 9;
    private static final int TAG_COMPOUND = 10;

    private final List<Palette> palettes = new ArrayList<>();
    private final List<StructureEntityInfo> entityInfoList = new ArrayList<>();
    private Vec3i size = Vec3i.f_123288_;
    private String author = "?";

    /** A block of a template: position (relative or placed), state and block entity data. */
    public record StructureBlockInfo(BlockPos f_74675_, BlockState f_74676_, CompoundTag f_74677_) {
        public BlockPos pos() {
            return f_74675_;
        }

        public BlockState state() {
            return f_74676_;
        }

        public CompoundTag nbt() {
            return f_74677_;
        }
    }

    /** An entity of a template: exact position, block position and saved data. */
    public static class StructureEntityInfo {
        public final Vec3 f_74683_;
        public final BlockPos f_74684_;
        public final CompoundTag f_74685_;

        public StructureEntityInfo(Vec3 pos, BlockPos blockPos, CompoundTag nbt) {
            this.f_74683_ = pos;
            this.f_74684_ = blockPos;
            this.f_74685_ = nbt;
        }
    }

    /** One set of blocks of the template, with the blocks of each kind looked up once. */
    public static final class Palette {
        private final List<StructureBlockInfo> blocks;
        private final Map<Block, List<StructureBlockInfo>> f_74646_ = new HashMap<>();

        public Palette(List<StructureBlockInfo> blocks) {
            this.blocks = List.copyOf(blocks);
        }

        /** blocks. */
        public List<StructureBlockInfo> m_74652_() {
            return blocks;
        }

        /** blocks(block). */
        public List<StructureBlockInfo> m_74653_(Block block) {
            synchronized (f_74646_) {
                return f_74646_.computeIfAbsent(block, kind -> {
                    List<StructureBlockInfo> matching = new ArrayList<>();
                    for (StructureBlockInfo info : blocks) {
                        if (info.f_74676_().m_60713_(kind)) {
                            matching.add(info);
                        }
                    }
                    return List.copyOf(matching);
                });
            }
        }
    }

    /** getSize. */
    public Vec3i m_163801_() {
        return size;
    }

    // ---- transforms ----

    /** transform: mirror, then rotate around the pivot, in the horizontal plane. */
    public static BlockPos m_74593_(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.m_123341_();
        int y = pos.m_123342_();
        int z = pos.m_123343_();
        boolean mirrored = true;
        if (mirror == Mirror.LEFT_RIGHT) {
            z = -z;
        } else if (mirror == Mirror.FRONT_BACK) {
            x = -x;
        } else {
            mirrored = false;
        }
        int px = pivot.m_123341_();
        int pz = pivot.m_123343_();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> mirrored ? new BlockPos(x, y, z) : pos;
        };
    }

    /** calculateRelativePosition: a template position as placed by the settings (before the offset). */
    public static BlockPos m_74563_(StructurePlaceSettings settings, BlockPos pos) {
        return m_74593_(pos, settings.m_74401_(), settings.m_74404_(), settings.m_74407_());
    }

    /** getBoundingBox: the box the template covers when placed at pos with the settings. */
    public BoundingBox m_74633_(StructurePlaceSettings settings, BlockPos pos) {
        BlockPos far = new BlockPos(Math.max(0, size.m_123341_() - 1), Math.max(0, size.m_123342_() - 1),
                Math.max(0, size.m_123343_() - 1));
        BlockPos a = m_74563_(settings, BlockPos.f_121853_).m_121955_(pos);
        BlockPos b = m_74563_(settings, far).m_121955_(pos);
        return BoundingBox.m_162375_(a, b);
    }

    // ---- queries ----

    /** filterBlocks: the blocks of a kind, placed at pos with the settings. */
    public List<StructureBlockInfo> m_74603_(BlockPos pos, StructurePlaceSettings settings, Block block) {
        return m_230335_(pos, settings, block, true);
    }

    /** filterBlocks with the choice of placed (relative) or template positions. */
    public List<StructureBlockInfo> m_230335_(BlockPos pos, StructurePlaceSettings settings, Block block,
            boolean relativePosition) {
        if (palettes.isEmpty()) {
            return Collections.emptyList();
        }
        List<StructureBlockInfo> result = new ArrayList<>();
        for (StructureBlockInfo info : settings.m_74387_(palettes, pos).m_74653_(block)) {
            BlockPos placed = relativePosition ? m_74563_(settings, info.f_74675_()).m_121955_(pos) : info.f_74675_();
            result.add(new StructureBlockInfo(placed, info.f_74676_(), info.f_74677_()));
        }
        return result;
    }

    // ---- placing ----

    /**
     * placeInWorld: the blocks of one palette, through the processors, clipped to the settings'
     * box, each written with the flags and given its block entity data (a block with such data replaces
     * a barrier written first); then, unless the settings
     * ignore entities, the template's entities (see {@link #placeEntities}).
     */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        if (palettes.isEmpty()) {
            return false;
        }
        List<StructureBlockInfo> blocks = settings.m_74387_(palettes, offset).m_74652_();
        if (blocks.isEmpty() || size.m_123341_() < 1 || size.m_123342_() < 1 || size.m_123343_() < 1) {
            return false;
        }
        BoundingBox clip = settings.m_74409_();
        for (StructureBlockInfo info : m_74517_(level, offset, pivot, settings, blocks, this)) {
            BlockPos pos = info.f_74675_();
            if (clip != null && !clip.m_71051_(pos)) {
                continue;
            }
            // This stub only mirrors and rotates the state; Minecraft also keeps or adds fluids
            // when the settings keep liquids, and after the loop it updates the shapes of the
            // placed blocks and their neighbours.
            BlockState state = info.f_74676_().m_60715_(settings.m_74401_()).m_60717_(settings.m_74404_());
            if (info.f_74677_() != null) {
                // A block with block entity data first empties what is there and writes a barrier (flags 20), so the
                // block entity is made fresh for the placed state.
                net.minecraft.world.Clearable.m_18908_(level.m_7702_(pos));
                level.m_7731_(pos, Blocks.BARRIER.defaultBlockState(), 20);
            }
            if (level.m_7731_(pos, state, flags) && info.f_74677_() != null) {
                BlockEntity blockEntity = level.m_7702_(pos);
                if (blockEntity != null) {
                    // random goes unused in this stub; Minecraft first puts a LootTableSeed drawn
                    // from random into the data of a container block entity, then loads it.
                    CompoundTag tag = info.f_74677_().m_6426_();
                    tag.m_128405_("x", pos.m_123341_());
                    tag.m_128405_("y", pos.m_123342_());
                    tag.m_128405_("z", pos.m_123343_());
                    blockEntity.m_142466_(tag);
                }
            }
        }
        if (!settings.m_74408_()) {
            placeEntities(level, offset, pivot, settings);
        }
        return true;
    }

    /**
     * The template's entities, each moved to its placed position and passed through the processors in
     * order (a null drops it), then created from its saved data with a fresh id, turned as the
     * settings turn the template and added to the level. Entities outside the settings' box are left out.
     */
    private void placeEntities(ServerLevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings) {
        BoundingBox clip = settings.m_74409_();
        for (StructureEntityInfo original : entityInfoList) {
            if (original.f_74685_ == null) {
                continue;
            }
            Vec3 pos = m_74578_(original.f_74683_, settings.m_74401_(), settings.m_74404_(), settings.m_74407_())
                    .m_82520_(offset.m_123341_(), offset.m_123342_(), offset.m_123343_());
            BlockPos blockPos = m_74563_(settings, original.f_74684_).m_121955_(offset);
            StructureEntityInfo placed = new StructureEntityInfo(pos, blockPos, original.f_74685_);
            for (StructureProcessor processor : settings.m_74411_()) {
                placed = processor.processEntity(level, offset, original, placed, settings, this);
                if (placed == null) {
                    break;
                }
            }
            if (placed == null || clip != null && !clip.m_71051_(placed.f_74684_)) {
                continue;
            }
            CompoundTag tag = placed.f_74685_.m_6426_();
            ListTag at = new ListTag();
            at.add(DoubleTag.m_128500_(placed.f_74683_.f_82479_));
            at.add(DoubleTag.m_128500_(placed.f_74683_.f_82480_));
            at.add(DoubleTag.m_128500_(placed.f_74683_.f_82481_));
            tag.m_128365_("Pos", at);
            tag.m_128473_("UUID");
            StructureEntityInfo target = placed;
            // This stub only creates the entity and adds it alone; Minecraft also finalizes a
            // mob's spawn when the settings ask for it, and adds the entity together with its
            // passengers.
            EntityType.m_20642_(tag, level.m_6018_()).ifPresent(entity -> {
                // One yaw formula serves every entity in this stub; Minecraft asks the entity
                // itself to mirror and rotate, which some kinds of entity override.
                float yRot = turnedYRot(entity.m_146908_(), settings.m_74401_(), settings.m_74404_());
                entity.m_7678_(target.f_74683_.f_82479_, target.f_74683_.f_82480_, target.f_74683_.f_82481_, yRot,
                        entity.m_146909_());
                level.m_7967_(entity);
            });
        }
    }

    /** A yaw after mirroring (z flipped: 180 - yaw; x flipped: -yaw), then turning by quarter turns clockwise. */
    private static float turnedYRot(float yRot, Mirror mirror, Rotation rotation) {
        float mirrored = switch (mirror) {
            case LEFT_RIGHT -> 180.0F - yRot;
            case FRONT_BACK -> -yRot;
            default -> yRot;
        };
        float turned = switch (rotation) {
            case CLOCKWISE_90 -> mirrored + 90.0F;
            case CLOCKWISE_180 -> mirrored + 180.0F;
            case COUNTERCLOCKWISE_90 -> mirrored + 270.0F;
            default -> mirrored;
        };
        return ((turned % 360.0F) + 360.0F) % 360.0F;
    }

    /**
     * transform for an exact position: mirror, then rotate around the pivot, in the horizontal
     * plane; a point inside a block lands inside that block's placed position.
     */
    public static Vec3 m_74578_(Vec3 pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        double x = pos.f_82479_;
        double y = pos.f_82480_;
        double z = pos.f_82481_;
        boolean mirrored = true;
        if (mirror == Mirror.LEFT_RIGHT) {
            z = 1.0 - z;
        } else if (mirror == Mirror.FRONT_BACK) {
            x = 1.0 - x;
        } else {
            mirrored = false;
        }
        int px = pivot.m_123341_();
        int pz = pivot.m_123343_();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new Vec3(px - pz + z, y, px + pz + 1 - x);
            case CLOCKWISE_90 -> new Vec3(px + pz + 1 - z, y, pz - px + x);
            case CLOCKWISE_180 -> new Vec3(px + px + 1 - x, y, pz + pz + 1 - z);
            default -> mirrored ? new Vec3(x, y, z) : pos;
        };
    }

    /**
     * processBlockInfos: each block moved to its placed position and passed through the
     * processors in order (a null drops it), then every processor's final pass over the list.
     */
    public static List<StructureBlockInfo> m_74517_(ServerLevelAccessor level, BlockPos offset, BlockPos pivot,
            StructurePlaceSettings settings, List<StructureBlockInfo> blocks, StructureTemplate template) {
        List<StructureBlockInfo> originals = new ArrayList<>();
        List<StructureBlockInfo> processed = new ArrayList<>();
        for (StructureBlockInfo original : blocks) {
            BlockPos pos = m_74563_(settings, original.f_74675_()).m_121955_(offset);
            StructureBlockInfo placed = new StructureBlockInfo(pos, original.f_74676_(),
                    original.f_74677_() == null ? null : original.f_74677_().m_6426_());
            for (StructureProcessor processor : settings.m_74411_()) {
                placed = processor.process(level, offset, pivot, original, placed, settings, template);
                if (placed == null) {
                    break;
                }
            }
            if (placed != null) {
                originals.add(original);
                processed.add(placed);
            }
        }
        for (StructureProcessor processor : settings.m_74411_()) {
            processed = processor.m_276976_(level, offset, pivot, originals, processed, settings);
        }
        return processed;
    }

    // ---- capturing ----

    /**
     * fillFromWorld: the blocks of the box at origin with the given size, except the ignored kind,
     * with their block entity data. Entities are not captured.
     */
    public void m_163802_(Level level, BlockPos origin, Vec3i size, boolean withEntities, Block toIgnore) {
        if (size.m_123341_() < 1 || size.m_123342_() < 1 || size.m_123343_() < 1) {
            return;
        }
        List<StructureBlockInfo> blocks = new ArrayList<>();
        for (int x = 0; x < size.m_123341_(); ++x) {
            for (int y = 0; y < size.m_123342_(); ++y) {
                for (int z = 0; z < size.m_123343_(); ++z) {
                    BlockPos pos = new BlockPos(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z);
                    BlockState state = level.m_8055_(pos);
                    if (toIgnore != null && state.m_60713_(toIgnore)) {
                        continue;
                    }
                    BlockEntity blockEntity = level.m_7702_(pos);
                    CompoundTag tag = null;
                    if (blockEntity != null) {
                        tag = blockEntity.m_187480_();
                        tag.m_128473_("x");
                        tag.m_128473_("y");
                        tag.m_128473_("z");
                    }
                    blocks.add(new StructureBlockInfo(new BlockPos(x, y, z), state, tag));
                }
            }
        }
        palettes.clear();
        // Blocks keep their x, y, z scan order in this stub; Minecraft sorts a palette into full
        // blocks, then other blocks, then blocks with data, each group by height, so supporting
        // blocks are placed first.
        palettes.add(new Palette(blocks));
        // withEntities is ignored and the entity list is always emptied in this stub; Minecraft
        // captures the entities inside the box when withEntities is true.
        entityInfoList.clear();
        this.size = size;
    }

    // ---- NBT ----

    /** save. */
    public CompoundTag m_74618_(CompoundTag tag) {
        if (palettes.isEmpty()) {
            tag.m_128365_("blocks", new ListTag());
            tag.m_128365_("palette", new ListTag());
        } else {
            List<BlockState> stateIds = new ArrayList<>();
            Map<BlockState, Integer> ids = new HashMap<>();
            ListTag blocks = new ListTag();
            for (StructureBlockInfo info : palettes.get(0).m_74652_()) {
                blocks.add(blockTag(info, idOf(info.f_74676_(), stateIds, ids)));
            }
            tag.m_128365_("blocks", blocks);
            if (palettes.size() == 1) {
                tag.m_128365_("palette", statesTag(stateIds));
            } else {
                ListTag all = new ListTag();
                all.add(statesTag(stateIds));
                for (int i = 1; i < palettes.size(); ++i) {
                    List<BlockState> states = new ArrayList<>(stateIds);
                    List<StructureBlockInfo> first = palettes.get(0).m_74652_();
                    List<StructureBlockInfo> other = palettes.get(i).m_74652_();
                    for (int b = 0; b < other.size() && b < first.size(); ++b) {
                        int id = ids.get(first.get(b).f_74676_());
                        states.set(id, other.get(b).f_74676_());
                    }
                    all.add(statesTag(states));
                }
                tag.m_128365_("palettes", all);
            }
        }
        ListTag entities = new ListTag();
        for (StructureEntityInfo info : entityInfoList) {
            CompoundTag entity = new CompoundTag();
            ListTag pos = new ListTag();
            pos.add(DoubleTag.m_128500_(info.f_74683_.f_82479_));
            pos.add(DoubleTag.m_128500_(info.f_74683_.f_82480_));
            pos.add(DoubleTag.m_128500_(info.f_74683_.f_82481_));
            entity.m_128365_("pos", pos);
            entity.m_128365_("blockPos", intList(info.f_74684_.m_123341_(), info.f_74684_.m_123342_(),
                    info.f_74684_.m_123343_()));
            if (info.f_74685_ != null) {
                entity.m_128365_("nbt", info.f_74685_);
            }
            entities.add(entity);
        }
        tag.m_128365_("entities", entities);
        tag.m_128365_("size", intList(size.m_123341_(), size.m_123342_(), size.m_123343_()));
        // No DataVersion is written in this stub; Minecraft stamps the saved tag with the current
        // data version.
        return tag;
    }

    private static int idOf(BlockState state, List<BlockState> stateIds, Map<BlockState, Integer> ids) {
        return ids.computeIfAbsent(state, s -> {
            stateIds.add(s);
            return stateIds.size() - 1;
        });
    }

    private static CompoundTag blockTag(StructureBlockInfo info, int state) {
        CompoundTag block = new CompoundTag();
        block.m_128365_("pos", intList(info.f_74675_().m_123341_(), info.f_74675_().m_123342_(),
                info.f_74675_().m_123343_()));
        block.m_128405_("state", state);
        if (info.f_74677_() != null) {
            block.m_128365_("nbt", info.f_74677_());
        }
        return block;
    }

    private static ListTag statesTag(List<BlockState> states) {
        ListTag list = new ListTag();
        for (BlockState state : states) {
            list.add(stateTag(state));
        }
        return list;
    }

    /** A block state as {Name, Properties}, the form the palette is read back from. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static CompoundTag stateTag(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
        if (!state.m_61148_().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            state.m_61148_().forEach((property, value) ->
                    properties.m_128359_(property.m_61708_(), ((Property) property).m_6940_((Comparable) value)));
            tag.m_128365_("Properties", properties);
        }
        return tag;
    }

    private static ListTag intList(int... values) {
        ListTag list = new ListTag();
        for (int value : values) {
            list.add(IntTag.m_128679_(value));
        }
        return list;
    }

    /** load: size, palettes, blocks and entities from a structure tag. */
    public void m_246595_(HolderGetter<Block> blockLookup, CompoundTag tag) {
        palettes.clear();
        entityInfoList.clear();
        ListTag sizeTag = tag.m_128437_("size", TAG_INT);
        size = sizeTag.size() == 3 ? new Vec3i(sizeTag.m_128763_(0), sizeTag.m_128763_(1), sizeTag.m_128763_(2))
                : Vec3i.f_123288_;
        ListTag blocks = tag.m_128437_("blocks", TAG_COMPOUND);
        if (tag.m_128425_("palettes", TAG_LIST)) {
            ListTag all = tag.m_128437_("palettes", TAG_LIST);
            for (int i = 0; i < all.size(); ++i) {
                loadPalette(blockLookup, all.m_128744_(i), blocks);
            }
        } else {
            loadPalette(blockLookup, tag.m_128437_("palette", TAG_COMPOUND), blocks);
        }
        ListTag entities = tag.m_128437_("entities", TAG_COMPOUND);
        for (int i = 0; i < entities.size(); ++i) {
            CompoundTag entity = entities.m_128728_(i);
            ListTag pos = entity.m_128437_("pos", TAG_DOUBLE);
            ListTag blockPos = entity.m_128437_("blockPos", TAG_INT);
            if (entity.m_128441_("nbt")) {
                entityInfoList.add(new StructureEntityInfo(
                        new Vec3(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2)),
                        new BlockPos(blockPos.m_128763_(0), blockPos.m_128763_(1), blockPos.m_128763_(2)),
                        entity.m_128469_("nbt")));
            }
        }
    }

    /** A palette entry {Name, Properties}: the block's default state with the listed properties; air if unknown. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState readState(HolderGetter<Block> blockLookup, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
        Block block = id == null ? null : blockLookup.m_254902_(ResourceKey.m_135785_(Registries.f_256747_, id))
                .map(holder -> holder.m_203334_()).orElse(null);
        if (block == null) {
            return Blocks.f_50016_.m_49966_();
        }
        BlockState state = block.m_49966_();
        if (tag.m_128425_("Properties", TAG_COMPOUND)) {
            CompoundTag properties = tag.m_128469_("Properties");
            for (String name : properties.m_128431_()) {
                Property property = block.m_49965_().m_61081_(name);
                if (property != null) {
                    Optional<Comparable> value = property.m_6215_(properties.m_128461_(name));
                    if (value.isPresent()) {
                        state = (BlockState) state.m_61124_(property, value.get());
                    }
                }
            }
        }
        return state;
    }

    private void loadPalette(HolderGetter<Block> blockLookup, ListTag paletteTag, ListTag blocksTag) {
        List<BlockState> states = new ArrayList<>(paletteTag.size());
        for (int i = 0; i < paletteTag.size(); ++i) {
            states.add(readState(blockLookup, paletteTag.m_128728_(i)));
        }
        List<StructureBlockInfo> blocks = new ArrayList<>(blocksTag.size());
        for (int i = 0; i < blocksTag.size(); ++i) {
            CompoundTag block = blocksTag.m_128728_(i);
            ListTag pos = block.m_128437_("pos", TAG_INT);
            int state = block.m_128451_("state");
            if (state < 0 || state >= states.size()) {
                continue;
            }
            CompoundTag nbt = block.m_128441_("nbt") ? block.m_128469_("nbt") : null;
            blocks.add(new StructureBlockInfo(new BlockPos(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)),
                    states.get(state), nbt));
        }
        // As in m_163802_, the blocks keep their file order in this stub, where Minecraft sorts
        // them.
        palettes.add(new Palette(blocks));
    }
}
