// Stand-in for net.minecraft.world.item.BlockItem (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The item that places a block. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    /** getBlock */
    public Block m_40614_() {
        return block;
    }

    /** getDescriptionId: the block's */
    @Override
    public String m_5524_() {
        return block.m_7705_();
    }

    /** useOn: places the block */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return m_40576_(new BlockPlaceContext(context));
    }

    /**
     * place: where the context may place, the block's state for the placement, if it survives there and no living
     * entity stands in its way, is set (flags 11); the block is told who placed it; one item is used up outside
     * creative.
     */
    public InteractionResult m_40576_(BlockPlaceContext context) {
        if (!context.m_7058_()) {
            return InteractionResult.FAIL;
        }
        BlockPos pos = context.m_8083_();
        Level level = context.m_43725_();
        BlockState state = block.m_5573_(context);
        if (state == null || !state.m_60710_(level, pos) || obstructed(level, pos, state)
                || !level.m_7731_(pos, state, Block.UPDATE_ALL_IMMEDIATE)) {
            return InteractionResult.FAIL;
        }
        Player player = context.m_43723_();
        ItemStack stack = context.m_43722_();
        BlockState placed = level.m_8055_(pos);
        if (placed.m_60713_(block)) {
            placed.m_60734_().m_6402_(level, pos, placed, player, stack);
        }
        // Unlike the game, no place sound, game event or block-entity data from the stack's tag
        // follows the placement here.
        if (player == null || !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return level.m_5776_() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    /** isUnobstructed: the block's collision shape there meets no living entity */
    private static boolean obstructed(Level level, BlockPos pos, BlockState state) {
        // Only living entities that are not spectators count here. The game asks the level about
        // every entity that blocks building, boats included.
        VoxelShape shape = state.m_60812_(level, pos);
        return !shape.m_83281_() && !level.m_6443_(LivingEntity.class, shape.m_83215_().m_82338_(pos),
                entity -> !entity.m_5833_()).isEmpty();
    }
}
