/*
 * Abstract base for flat wall decals: a 1-pixel plate against one block edge, oriented from the
 * clicked face or the placer the same way as ClimbingNetBlock. m_5939_ returns Shapes.m_83040_
 * instead of the plate. Subclasses supply the codec and the state properties.
 */
package com.ixnovik.cities.leisure.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class DecalBlock extends HorizontalDirectionalBlock {
	/**
	 * Plate 1 pixel thick along one edge; ShapeUtil picks the copy that matches the facing.
	 */
	private static final VoxelShape[] PLATE = ShapeUtil.rotations(
		0.0, 0.0, 15.0,
		16.0, 16.0, 16.0
	);
	
	protected DecalBlock(Properties properties) {
		super(properties);
	}
	
	@Override
	public BlockState m_5573_(BlockPlaceContext context) {
		Direction direction = context.m_43719_();
		// A horizontal clicked face is used directly; a top or bottom face falls back to the
		// reverse of the placer's direction.
		Direction placed = direction.m_122434_().m_122479_() ? direction : context.m_8125_().m_122424_();
		return m_49966_().m_61124_(f_54117_, placed);
	}
	
	@Override
	public VoxelShape m_5940_(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
		return PLATE[ShapeUtil.index(state.m_61143_(f_54117_))];
	}
	
	@Override
	public VoxelShape m_5939_(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
		// Unlike m_5940_, this shape ignores facing and is Shapes.m_83040_ for every state.
		return Shapes.m_83040_();
	}
	
	/**
	 * Returns true for every state and position, as does m_7420_ below.
	 */
	@Override
	public boolean m_7898_(BlockState state, LevelReader reader, BlockPos pos) {
		return true;
	}
	
	@Override
	public boolean m_7420_(BlockState state, BlockGetter getter, BlockPos pos) {
		return true;
	}
	
	// Decals never block pathfinding
	
	@Override
	public boolean m_7357_(BlockState state, BlockGetter getter, BlockPos pos, PathComputationType type) {
		return true;
	}
}
