/*
 * A thin vertical net panel that faces the clicked side when that side is horizontal, and
 * otherwise the reverse of the placer's horizontal direction; its outline is picked by facing from
 * precomputed rotations.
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
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Climbing net.
 */
public class ClimbingNetBlock extends HorizontalDirectionalBlock {
	public static final MapCodec<ClimbingNetBlock> CODEC = Port211.simpleCodec(ClimbingNetBlock::new);
	
	/**
	 * A panel 2.5 pixels thick along one edge of the block; ShapeUtil.rotations derives one shape
	 * per facing and ShapeUtil.index selects it.
	 */
	private static final VoxelShape[] SHAPES = ShapeUtil.rotations(
		0.0, 0.0, 13.5,
		16.0, 16.0, 16.0
	);
	
	public ClimbingNetBlock(Properties properties) {
		super(properties);
		m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
	}
	
	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return CODEC;
	}
	
	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(f_54117_);
	}
	
	@Override
	public BlockState m_5573_(BlockPlaceContext context) {
		Direction direction = context.m_43719_();
		// A top or bottom clicked face has a vertical axis, so the placer's direction is reversed
		// instead.
		Direction placed = direction.m_122434_().m_122479_() ? direction : context.m_8125_().m_122424_();
		return m_49966_().m_61124_(f_54117_, placed);
	}
	
	@Override
	public VoxelShape m_5940_(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
		return SHAPES[ShapeUtil.index(state.m_61143_(f_54117_))];
	}
	
	/**
	 * Returns true for every state and position.
	 */
	@Override
	public boolean m_7898_(BlockState state, LevelReader reader, BlockPos pos) {
		return true;
	}
	
	/**
	 * Returns true for every state, regardless of the getter or position.
	 */
	@Override
	public boolean m_7420_(BlockState state, BlockGetter getter, BlockPos pos) {
		return true;
	}
}
