/*
 * Places a board over two neighbouring cells and keeps both halves in step. Placement is refused
 * unless the cell one step counter-clockwise of the facing can be replaced; on the server the
 * placed left half then writes the right half there. Breaking either half also removes its partner
 * if that cell still holds this block. The outline comes from BOARD_PART and the facing, and a
 * server-side click sends one of NOTES translated messages to the player.
 */
package com.ixnovik.cities.leisure.block;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A two-block-wide notice board: clicking it shows a note that depends on the
 * position and the game time.
 */
public class NoticeBoardBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<NoticeBoardBlock> CODEC =
        Port211.simpleCodec(NoticeBoardBlock::new);

    /** How many notes rotate. */
    public static final int NOTES = 12;

    /**
     * Each half is a post 2 wide standing on the ground plus a panel 1 thick from height 4 to the
     * top, and the right half's boxes mirror the left's about the middle of the x axis.
     */
    private static final VoxelShape[] LEFT = ShapeUtil.rotations(
        13.0, 0.0, 7.0,    15.0, 16.0, 9.0,
        0.0, 4.0, 7.5,     15.0, 16.0, 8.5);

    private static final VoxelShape[] RIGHT = ShapeUtil.rotations(
        1.0, 0.0, 7.0,     3.0, 16.0, 9.0,
        1.0, 4.0, 7.5,     16.0, 16.0, 8.5);

    public NoticeBoardBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(this.f_49792_.m_61090_()
            .m_61124_(f_54117_, Direction.NORTH)
            .m_61124_(LeisureProperties.BOARD_PART, LeisureProperties.BoardPart.LEFT));
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, LeisureProperties.BOARD_PART);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        Direction facing = context.m_8125_().m_122424_();
        // One step counter-clockwise from the facing, for example west when the board faces north.
        BlockPos right = context.m_8083_().m_121945_(facing.m_122428_());
        if (!context.m_43725_().m_8055_(right).m_60629_(context)) {
            // Returning null cancels the placement, so the board is not placed without room for
            // its right half.
            return null;
        }
        // BOARD_PART keeps its default LEFT, which is what makes the placed-by hook add the right
        // half.
        return m_49966_().m_61124_(f_54117_, facing);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer,
        ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Runs on the server only and only for a left half.
        if (!level.m_5776_() && state.m_61143_(LeisureProperties.BOARD_PART)
            == LeisureProperties.BoardPart.LEFT) {
            Direction facing = state.m_61143_(f_54117_);
            // Flag 3 notifies neighbours and sends the change to clients.
            level.m_7731_(pos.m_121945_(facing.m_122428_()),
                state.m_61124_(LeisureProperties.BOARD_PART, LeisureProperties.BoardPart.RIGHT),
                3);
        }
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.m_5776_()) {
            // side points from the left half to the right half, so a right half finds its partner
            // along the opposite direction.
            Direction side = state.m_61143_(f_54117_).m_122428_();
            boolean left = state.m_61143_(LeisureProperties.BOARD_PART)
                == LeisureProperties.BoardPart.LEFT;
            BlockPos other = left ? pos.m_121945_(side)
                : pos.m_121945_(side.m_122424_());
            // Only a block of this same type is removed, so a different block now standing in the
            // partner's cell is kept.
            if (level.m_8055_(other).m_60734_() == this) {
                level.m_7471_(other, false);
            }
        }
        super.m_5707_(level, pos, state, player);
    }

    // ---- interaction ---------------------------------------------------

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
        Player player, BlockHitResult hit) {
        if (!level.m_5776_()) {
            // Position picks the note, time turns the page: deterministic for a
            // given click without being the same on every board.
            int note = (int) Math.floorMod(pos.m_121878_() + level.m_46467_() / 10L, (long) NOTES);
            // The note changes every 10 game ticks, and floorMod keeps it in 0-11 even for a
            // negative packed position; a packed position of 5 at game time 125 gives 5 + 12 = 17,
            // which is note 5. The true argument shows the message in the action bar.
            player.m_5661_(Component.m_237115_("message.b7_cities.notice_board." + note), true);
        }
        return InteractionResult.SUCCESS;
    }

    // ---- shape ---------------------------------------------------------

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter getter, BlockPos pos,
        CollisionContext context) {
        int i = ShapeUtil.index(state.m_61143_(f_54117_));
        // Both arrays share the facing index; only the half decides which array is used.
        return state.m_61143_(LeisureProperties.BOARD_PART) == LeisureProperties.BoardPart.LEFT
            ? LEFT[i] : RIGHT[i];
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader reader, BlockPos pos) {
        return true;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
        Player player, InteractionHand hand, BlockHitResult hit) {
        return Port211.use(state, level, pos, player, hand, hit, null, this::useWithoutItem);
    }
}
