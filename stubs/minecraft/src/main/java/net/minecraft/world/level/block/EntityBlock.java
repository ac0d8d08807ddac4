// Stand-in for net.minecraft.world.level.block.EntityBlock (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A block that carries a block entity. */
public interface EntityBlock {
    BlockEntity m_142194_(BlockPos pos, BlockState state);

    default BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return m_142194_(pos, state); }

    /** The ticker for that block entity type, if the block entity ticks (none by default). */
    default <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        return null;
    }

    default <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return m_142354_(level, state, type);
    }
}
