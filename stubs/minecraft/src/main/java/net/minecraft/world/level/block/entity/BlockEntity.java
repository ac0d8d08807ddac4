// Stand-in for net.minecraft.world.level.block.entity.BlockEntity (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Extra data of one placed block: its type, position, state and level, saved to NBT. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;
    private CompoundTag persistentData;
    protected Level f_58857_;
    protected final BlockPos f_58858_;
    protected boolean f_58859_;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.f_58858_ = worldPosition;
        this.blockState = state;
    }

    /** A block entity made from its saved NBT (the type read from "id"), or null if the type is unknown. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.m_128461_("id"));
        BlockEntityType<?> type = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id);
        if (type == null) return null;
        // A factory or load that throws lets the exception escape here, unlike Minecraft, which
        // logs the failure and returns null.
        BlockEntity be = type.create(pos, state);
        if (be != null) be.load(tag);
        return be;
    }
    public static BlockEntity m_155241_(BlockPos pos, BlockState state, CompoundTag tag) { return loadStatic(pos, state, tag); }

    public Level getLevel() { return level; }
    public Level m_58904_() { return level; }
    public void setLevel(Level level) { this.level = level; this.f_58857_ = level; }
    public void m_142339_(Level level) { setLevel(level); }
    public boolean hasLevel() { return level != null; }
    public boolean m_58898_() { return hasLevel(); }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockPos m_58899_() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public BlockState m_58900_() { return blockState; }
    public void setBlockState(BlockState state) { this.blockState = state; }
    public void m_155250_(BlockState state) { setBlockState(state); }
    public BlockEntityType<?> getType() { return m_58903_(); }
    public BlockEntityType<?> m_58903_() { return type; }
    public boolean isRemoved() { return remove; }
    public boolean m_58901_() { return isRemoved(); }
    public void setRemoved() { this.remove = true; this.f_58859_ = true; }
    public void m_7651_() { setRemoved(); }
    public void clearRemoved() { this.remove = false; this.f_58859_ = false; }
    public void m_6339_() { clearRemoved(); }

    /** Reads the block entity's own data. */
    public void load(CompoundTag tag) { m_142466_(tag); }
    public void m_142466_(CompoundTag tag) {
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData");
    }
    /** Writes the block entity's own data. */
    protected void saveAdditional(CompoundTag tag) { m_183515_(tag); }
    protected void m_183515_(CompoundTag tag) {
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
    }

    public final CompoundTag saveWithFullMetadata() {
        CompoundTag tag = saveWithoutMetadata();
        saveMetadata(tag);
        return tag;
    }
    public final CompoundTag m_187480_() { return saveWithFullMetadata(); }
    public final CompoundTag saveWithId() {
        CompoundTag tag = saveWithoutMetadata();
        saveId(tag);
        return tag;
    }
    public final CompoundTag m_187481_() { return saveWithId(); }
    public final CompoundTag saveWithoutMetadata() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }
    public final CompoundTag m_187482_() { return saveWithoutMetadata(); }
    private void saveId(CompoundTag tag) {
        ResourceLocation id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
        if (id == null) throw new IllegalStateException(getClass() + " is missing a mapping! This is a bug!");
        tag.m_128359_("id", id.toString());
    }
    protected void saveMetadata(CompoundTag tag) {
        saveId(tag);
        tag.m_128405_("x", worldPosition.getX());
        tag.m_128405_("y", worldPosition.getY());
        tag.m_128405_("z", worldPosition.getZ());
    }

    /** Marks the data as changed so the chunk gets saved. */
    public void setChanged() {
        if (level != null) setChanged(level, worldPosition, blockState);
    }
    public void m_6596_() { setChanged(); }
    protected static void setChanged(Level level, BlockPos pos, BlockState state) {
        // This only tells the level that the chunk changed; Minecraft also updates comparator
        // output for neighbours when the state is not air.
        level.blockEntityChanged(pos);
    }
    protected static void m_155232_(Level level, BlockPos pos, BlockState state) { setChanged(level, pos, state); }

    /** The data sent to clients when the chunk is sent (nothing by default). */
    public CompoundTag getUpdateTag() { return m_5995_(); }
    public CompoundTag m_5995_() { return new CompoundTag(); }
    /** The packet that sends this block entity's update tag (none by default). */
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() { return m_58483_(); }
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_58483_() { return null; }
    public boolean triggerEvent(int id, int param) { return m_7531_(id, param); }
    public boolean m_7531_(int id, int param) { return false; }

    /** Forge: extra data mods keep on any block entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
    /** Forge: the box the renderer must see to draw this block entity. */
    public AABB getRenderBoundingBox() { return new AABB(worldPosition.offset(-1, 0, -1), worldPosition.offset(1, 1, 1)); }
    /** Forge: called when the block entity is added to a loaded level. */
    public void onLoad() { }
    /** Called before the block entity is removed with its block. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) { }
}
