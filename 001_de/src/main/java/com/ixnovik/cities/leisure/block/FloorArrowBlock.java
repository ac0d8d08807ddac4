/*
 * A half-pixel floor marking that points the way the placer faces, with an ARROW property that
 * placement leaves at 0. m_5940_ returns a thin slab, while m_5939_ returns Shapes.m_83040_.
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Arrow painted on the floor.
 */
public class FloorArrowBlock extends HorizontalDirectionalBlock {
	public static final MapCodec<FloorArrowBlock> CODEC = Port211.simpleCodec(FloorArrowBlock::new);
	
	/**
	 * Covers the whole footprint at 0.5 pixels high, the same for every facing, so no rotation
	 * table is needed.
	 */
	private static final VoxelShape SHAPE = Block.m_49796_(0.0, 0.0, 0.0, 16.0, 0.5, 16.0);
	
	public FloorArrowBlock(Properties properties) {
		super(properties);
		// ARROW defaults to 0, and m_5573_ starts from this default state without changing it.
		m_49959_(f_49792_.m_61090_()
			.m_61124_(f_54117_, Direction.NORTH)
			.m_61124_(LeisureProperties.ARROW, 0));
	}
	
	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return CODEC;
	}
	
	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(f_54117_, LeisureProperties.ARROW);
	}
	
	@Override
	public BlockState m_5573_(BlockPlaceContext context) {
		// Unlike the decals and the column, the placer's horizontal direction is used unreversed.
		return m_49966_()
			.m_61124_(f_54117_, context.m_8125_());
	}
	
	@Override
	public VoxelShape m_5940_(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
		return SHAPE;
	}
	
	@Override
	public VoxelShape m_5939_(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
		// The same shape for every state and facing.
		return Shapes.m_83040_();
	}
	
	/**
	 * Both this predicate and m_7420_ below return true regardless of state.
	 */
	@Override
	public boolean m_7898_(BlockState state, LevelReader reader, BlockPos pos) {
		return true;
	}
	
	@Override
	public boolean m_7420_(BlockState state, BlockGetter getter, BlockPos pos) {
		return true;
	}
}
