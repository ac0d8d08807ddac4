package com.ixnovik.cities.leisure.construction;

import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

// placement and breaking helpers shared by the multi-block machines
final class MultiBlock
{
    private MultiBlock() {}

    /** true when every cell is inside the build height and free to be replaced. */
    static boolean free(BlockPlaceContext context, List<BlockPos> cells)
    {
        // With an empty list the loop never runs and the method returns true.
        Level level = context.m_43725_();
        for (BlockPos cell : cells)
        {
            // A single cell outside build height, or one that cannot be replaced in this placement
            // context, rejects the whole structure.
            if (level.m_151570_(cell) || !level.m_8055_(cell).m_60629_(context))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * breaks every other cell that the predicate accepts. The kept cell drops its loot unless
     * the player is in creative mode; all other cells are removed without drops.
     */
    static void breakTogether(Level level, BlockPos breaking, Player player, BlockPos kept,
                              List<BlockPos> cells, BiPredicate<Integer, BlockState> sibling)
    {
        // All removal happens on the server. The client learns of it through the block updates.
        if (level.m_5776_())
        {
            return;
        }
        // In creative mode keep is false, so even the kept cell is removed without drops.
        boolean keep = !player.m_150110_().f_35937_;
        for (int index = 0; index < cells.size(); index++)
        {
            BlockPos cell = cells.get(index);
            if (cell.equals(breaking))
            {
                continue; // the triggering cell breaks normally
            }
            BlockState state = level.m_8055_(cell);
            if (!sibling.test(index, state))
            {
                continue;
            }
            // Only the kept cell goes through a full destroy. This gives one loot drop per
            // structure rather than one per cell.
            if (keep && cell.equals(kept))
            {
                level.m_46953_(cell, true, player); // loot table + block entity + particles
            }
            else
            {
                // Flag 35 is neighbours (1) plus clients (2) plus suppressed drops (32), so these
                // cells leave no items.
                level.m_7731_(cell, Blocks.f_50016_.m_49966_(), 35);
                // Event 2001 with the old state's id plays that block's break sound and particles
                // at the cell.
                level.m_5898_(player, 2001, cell, Block.m_49956_(state)); // sound and particles only
            }
        }
    }
}
