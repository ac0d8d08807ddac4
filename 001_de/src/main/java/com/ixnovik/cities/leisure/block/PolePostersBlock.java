/*
 * Places a pole hung with posters, showing one of eight POLE_POSTER variants chosen at placement
 * from a hash of the clicked position. Its outline is a 5-wide square column, wider than the
 * 4-wide pole used for collision. Neither shape depends on FACING.
 */
package com.ixnovik.cities.leisure.block;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Posters pasted around a pole. The variant is assigned at placement from the
 * block position.
 */
public class PolePostersBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<PolePostersBlock> CODEC =
        Port211.simpleCodec(PolePostersBlock::new);

    /** Collision shape: the bare pole. */
    private static final VoxelShape POLE = Block.m_49796_(6.0, 0.0, 6.0, 10.0, 16.0, 10.0);
    /** Outline shape, slightly wider than the pole to cover the posters. */
    private static final VoxelShape OUTLINE = Block.m_49796_(5.5, 0.0, 5.5, 10.5, 16.0, 10.5);

    public PolePostersBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(this.f_49792_.m_61090_()
            .m_61124_(f_54117_, Direction.NORTH)
            .m_61124_(LeisureProperties.POLE_POSTER, 0));
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, LeisureProperties.POLE_POSTER);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The unsigned shift by 9 leaves a non-negative value and the modulo keeps it in 0-7; a
        // packed position of 1 gives 2246822519 >>> 9 = 4388325, and 4388325 mod 8 = 5. Facing is
        // the opposite of the placer's look direction.
        int variant = (int) Math.floorMod(context.m_8083_().m_121878_() * 2246822519L >>> 9, 8L);
        return m_49966_()
            .m_61124_(f_54117_, context.m_8125_().m_122424_())
            .m_61124_(LeisureProperties.POLE_POSTER, variant);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter getter, BlockPos pos,
        CollisionContext context) {
        // The same outline for every facing, since the pole is square.
        return OUTLINE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter getter, BlockPos pos,
        CollisionContext context) {
        return POLE;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader reader, BlockPos pos) {
        // Always true, so the block needs no support.
        return true;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter getter, BlockPos pos) {
        // Always true, so skylight passes down through the block.
        return true;
    }
}
