/*
 * Builds a two-cell fence notice whose halves share f_54117_ and NOTICE and differ only in PART.
 * Placement is refused unless MultiBlock.free reports the m_7494_() cell free, and m_6402_ then
 * writes an UPPER copy there when the placed state is LOWER. m_5940_ and m_5939_ pick a per-facing
 * shape from the lower or upper tables by PART. m_5707_ passes both cells to
 * MultiBlock.breakTogether with a predicate that matches only a proper pair.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A two-block-high site notice on a fence section; placing the lower half
 * adds the upper half, and breaking either removes both.
 */
public class FenceNoticeBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<FenceNoticeBlock> CODEC = Port211.simpleCodec(FenceNoticeBlock::new);

    /**
     * Feet 4 pixels wide at each end, plus a 2-pixel panel over the full 16 x 16 face.
     * LOWER_COLLISION repeats these but runs the panel to y 24, 8 pixels into the upper half's
     * cell.
     */
    private static final VoxelShape[] LOWER = ShapeUtil.rotations(
            0.0, 0.0, 5.0, 4.0, 2.5, 11.0,
            12.0, 0.0, 5.0, 16.0, 2.5, 11.0,
            0.0, 0.0, 7.0, 16.0, 16.0, 9.0);
    // The panel collides one and a half blocks high, like a fence.
    private static final VoxelShape[] LOWER_COLLISION = ShapeUtil.rotations(
            0.0, 0.0, 5.0, 4.0, 2.5, 11.0,
            12.0, 0.0, 5.0, 16.0, 2.5, 11.0,
            0.0, 0.0, 7.0, 16.0, 24.0, 9.0);
    /**
     * The panel stops at y 15, while UPPER_COLLISION's panel runs the full 16. The second box is a
     * thinner plate from z 6.3 to 7.0 on one face of the panel.
     */
    private static final VoxelShape[] UPPER = ShapeUtil.rotations(
            0.0, 0.0, 7.0, 16.0, 15.0, 9.0,
            2.2, 2.0, 6.3, 13.8, 11.3, 7.0);
    private static final VoxelShape[] UPPER_COLLISION = ShapeUtil.rotations(
            0.0, 0.0, 7.0, 16.0, 16.0, 9.0,
            2.2, 2.0, 6.3, 13.8, 11.3, 7.0);

    public FenceNoticeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is a NORTH-facing LOWER half showing KEEP_OUT. Neither m_5573_ nor m_6402_
        // changes NOTICE.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(ConstructionProperties.PART, DoubleBlockHalf.LOWER)
                .m_61124_(KranProperties.NOTICE, KranProperties.NoticeKind.KEEP_OUT));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, ConstructionProperties.PART, KranProperties.NOTICE);
    }

    private static boolean lower(BlockState state) {
        return state.m_61143_(ConstructionProperties.PART) == DoubleBlockHalf.LOWER;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape[] table = lower(state) ? LOWER : UPPER;
        return table[ShapeUtil.index(state.m_61143_(f_54117_))];
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape[] table = lower(state) ? LOWER_COLLISION : UPPER_COLLISION;
        return table[ShapeUtil.index(state.m_61143_(f_54117_))];
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // m_6402_ later writes the upper half into this m_7494_() cell, so it is checked before
        // any state is produced.
        if (!MultiBlock.free(context, List.of(context.m_8083_().m_7494_()))) {
            return null;
        }
        return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Only a LOWER half creates a partner, and only while m_5776_() is false. The copy keeps
        // facing and NOTICE and changes just PART.
        if (!level.m_5776_() && lower(state)) {
            level.m_7731_(pos.m_7494_(), state.m_61124_(ConstructionProperties.PART, DoubleBlockHalf.UPPER), 3);
        }
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // floor is the lower cell whichever half was hit: the hit position for a lower half, its
        // m_7495_() cell for an upper one. In the predicate, index 0 must hold a lower half and
        // index 1 an upper half, both of this block with the same facing. A notice of another
        // facing in the upper cell is therefore not matched.
        BlockPos floor = lower(state) ? pos : pos.m_7495_();
        Direction facing = state.m_61143_(f_54117_);
        MultiBlock.breakTogether(level, pos, player, floor, List.of(floor, floor.m_7494_()),
                (i, other) -> other.m_60713_(this) && other.m_61143_(f_54117_) == facing && lower(other) == (i == 0));
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return false;
    }
}
