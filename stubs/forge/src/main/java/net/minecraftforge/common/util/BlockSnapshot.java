// Stand-in for net.minecraftforge.common.util.BlockSnapshot (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The block (and block-entity data) at a position at the time it was taken, to compare or restore later. */
public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState block;
    private final int flags;
    private final CompoundTag nbt;

    public BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, BlockState state, CompoundTag nbt,
            int flags) {
        this.dim = dim;
        this.level = level;
        this.pos = pos.m_7949_();
        this.block = state;
        this.flags = flags;
        this.nbt = nbt;
    }

    /** Takes the block at the position, with update flags 3. */
    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        return create(dim, level, pos, 3);
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, int flags) {
        BlockEntity blockEntity = level.m_7702_(pos);
        CompoundTag tag = blockEntity == null ? null : blockEntity.m_187482_();
        return new BlockSnapshot(dim, level, pos, level.m_8055_(pos), tag, flags);
    }

    public ResourceKey<Level> getDimension() {
        return dim;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The block-entity data taken, or null when there was no block entity. */
    public CompoundTag getTag() {
        return nbt;
    }

    /** The block as it was when taken. */
    public BlockState getReplacedBlock() {
        return block;
    }

    /** The block at the position now. */
    public BlockState getCurrentBlock() {
        return level.m_8055_(pos);
    }

    /** Puts the taken block back (and its block-entity data); false when the level refused the change. */
    public boolean restore() {
        return restoreToLocation(level, pos, flags);
    }

    public boolean restoreToLocation(LevelAccessor target, BlockPos at, int updateFlags) {
        if (!target.m_7731_(at, block, updateFlags)) {
            return false;
        }
        if (nbt != null) {
            BlockEntity blockEntity = target.m_7702_(at);
            if (blockEntity != null) {
                blockEntity.m_142466_(nbt);
                blockEntity.m_6596_();
            }
        }
        return true;
    }
}
