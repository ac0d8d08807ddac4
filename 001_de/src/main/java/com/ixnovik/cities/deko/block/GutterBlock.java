/*
 * Models a wall-mounted gutter segment. The three outlet values share one shape with a spout,
 * every other GUTTER_SHAPE value uses the bare trough, and the facing selects the rotation.
 * Because solid is true, the shape also blocks movement and the path check defers to the
 * superclass. Material does not affect the shape.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A wall-mounted rain gutter; outlet shapes add a spout below the trough. */
public final class GutterBlock extends DekoBlock {
	private static final MapCodec<GutterBlock> CODEC = Port211.simpleCodec(GutterBlock::new);

	/**
	 * A full-width trough in the top 5.5 sixteenths, 6.25 deep against the wall. Facing east
	 * (index 1), it becomes x 0 to 6.25 across the whole z span.
	 */
	private static final VoxelShape[] TROUGH = DekoShapes.rotations(
		0, 10.5, 9.75, 16, 16, 16);
	/**
	 * Adds a 4 by 4 spout from the floor up to y 11, overlapping the bottom of the trough.
	 */
	private static final VoxelShape[] OUTLET = DekoShapes.rotations(
		0, 10.5, 9.75, 16, 16, 16,
		6, 0, 11.5, 10, 11, 15.5);

	public GutterBlock(BlockBehaviour.Properties properties) {
		super(properties);
		this.m_49959_(this.f_49792_.m_61090_()
			.m_61124_(f_54117_, Direction.NORTH)
			.m_61124_(DekoProps.GUTTER_SHAPE, DekoProps.GutterShape.STRAIGHT)
			.m_61124_(DekoProps.MATERIAL, DekoProps.PipeMaterial.ZINC));
	}

	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return CODEC;
	}

	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(f_54117_, DekoProps.GUTTER_SHAPE, DekoProps.MATERIAL);
	}

	@Override
	protected Mount mount(BlockState state) {
		return Mount.WALL;
	}

	@Override
	protected boolean solid() {
		return true;
	}

	@Override
	protected VoxelShape outline(BlockState state) {
		DekoProps.GutterShape shape = state.m_61143_(DekoProps.GUTTER_SHAPE);
		// OUTLET_LEFT and OUTLET_RIGHT get the same outline as OUTLET here.
		boolean outlet = shape == DekoProps.GutterShape.OUTLET
			|| shape == DekoProps.GutterShape.OUTLET_LEFT
			|| shape == DekoProps.GutterShape.OUTLET_RIGHT;

		return (outlet ? OUTLET : TROUGH)[DekoShapes.index(state.m_61143_(f_54117_))];
	}
}
