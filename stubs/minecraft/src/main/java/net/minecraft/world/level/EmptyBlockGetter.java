// Stand-in for net.minecraft.world.level.EmptyBlockGetter (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** A getter where every position is air. */
public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE;

    @Override public BlockEntity m_7702_(BlockPos pos) { return null; }
    @Override public BlockState m_8055_(BlockPos pos) { return Blocks.AIR.defaultBlockState(); }
    @Override public FluidState m_6425_(BlockPos pos) { return Fluids.EMPTY.defaultFluidState(); }
    @Override public int m_141937_() { return 0; }
    @Override public int m_141928_() { return 0; }
}
