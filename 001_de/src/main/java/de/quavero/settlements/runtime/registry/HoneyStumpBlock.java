/*
 * Decor block that runs the normal m_6240_ handling and then, with a one-in-four chance when
 * m_5776_() is false, gives the player one Items.f_42787_ stack. If m_36054_ does not take the
 * stack, it is dropped at the block's position instead.
 */
package de.quavero.settlements.runtime.registry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public final class HoneyStumpBlock extends StaticDecorBlock {
    public HoneyStumpBlock(BlockBehaviour.Properties properties, VoxelShape shape) {
        super(properties, shape, true);
    }

    @Override
    public void m_6240_(
            Level level,
            Player player,
            BlockPos position,
            BlockState state,
            @Nullable BlockEntity blockEntity,
            ItemStack tool) {
        super.m_6240_(level, player, position, state, blockEntity, tool);
        // m_188503_(4) yields a value from 0 to 3, and only 0 passes grantsHoney; a roll of 2, for
        // example, grants nothing.
        if (!level.m_5776_()
                && grantsHoney(level.m_213780_().m_188503_(4))) {
            ItemStack honey = new ItemStack(Items.f_42787_);
            // When m_36054_ returns false, the stack goes to Block.m_49840_ at the stump's
            // position instead.
            if (!player.m_150109_().m_36054_(honey)) {
                Block.m_49840_(level, position, honey);
            }
        }
    }

    /**
     * Only a roll of 0 grants; the caller supplies rolls from m_188503_(4).
     */
    static boolean grantsHoney(int roll) {
        return roll == 0;
    }
}
