/*
 * Models one segment of a wall-mounted downpipe. The part property picks one of four precomputed
 * outline sets and the facing picks the rotation, while the material property never changes the
 * shape. Because solid is true, the outline also serves as the collision shape.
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

/** A wall-mounted rain downpipe with top, middle, bottom and shoe parts in several materials. */
public final class DownpipeBlock extends DekoBlock {
	private static final MapCodec<DownpipeBlock> CODEC = Port211.simpleCodec(DownpipeBlock::new);

	/**
	 * A 3 by 3 pipe set 1 away from the wall, with a wider 4 by 4 collar over its top 2.5.
	 */
	private static final VoxelShape[] TOP = DekoShapes.rotations(
		6.5, 0, 12, 9.5, 16, 15,
		6, 13.5, 11.5, 10, 16, 15.5);
	private static final VoxelShape[] MIDDLE = DekoShapes.rotations(6.5, 0, 12, 9.5, 16, 15);
	/**
	 * Above y 4 the pipe continues straight, and below that a foot reaches out from the wall to z
	 * 8.5.
	 */
	private static final VoxelShape[] BOTTOM = DekoShapes.rotations(
		6.5, 4, 12, 9.5, 16, 15,
		6.5, 0.5, 8.5, 9.5, 4, 15);
	/**
	 * A wider base up to y 13, with the plain pipe above it.
	 */
	private static final VoxelShape[] SHOE = DekoShapes.rotations(
		5.75, 0, 11.25, 10.25, 13, 15.75,
		6.5, 13, 12, 9.5, 16, 15);

	public DownpipeBlock(BlockBehaviour.Properties properties) {
		super(properties);
		this.m_49959_(this.f_49792_.m_61090_()
			.m_61124_(f_54117_, Direction.NORTH)
			.m_61124_(DekoProps.PIPE_PART, DekoProps.PipePart.MIDDLE)
			.m_61124_(DekoProps.MATERIAL, DekoProps.PipeMaterial.ZINC));
	}

	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return CODEC;
	}

	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(f_54117_, DekoProps.PIPE_PART, DekoProps.MATERIAL);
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
		// MIDDLE is also the fallback for any part value not listed.
		VoxelShape[] shapes = switch (state.m_61143_(DekoProps.PIPE_PART)) {
			case TOP -> TOP;
			case BOTTOM -> BOTTOM;
			case SHOE -> SHOE;
			default -> MIDDLE;
		};

		return shapes[DekoShapes.index(state.m_61143_(f_54117_))];
	}
}
