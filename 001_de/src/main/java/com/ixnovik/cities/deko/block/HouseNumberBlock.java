/*
 * Places a wall-mounted number plate with one fixed outline rotated by facing. The HOUSE_NUMBER
 * property changes the state but never the shape. Since placedState is not overridden, placement
 * keeps the number from the base state. Without a solid override it has no collision, and
 * DekoBlock's path check returns true.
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

/** Wall-mounted house number plate. */
public final class HouseNumberBlock extends DekoBlock {
	private static final MapCodec<HouseNumberBlock> CODEC = Port211.simpleCodec(HouseNumberBlock::new);

	/**
	 * A 7 by 5 plate, half a sixteenth thick, lying against the wall side from x 4.5 to 11.5 and y
	 * 5.5 to 10.5.
	 */
	private static final VoxelShape[] SHAPE = DekoShapes.rotations(4.5, 5.5, 15.5, 11.5, 10.5, 16);

	public HouseNumberBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// Number 1 is the value every freshly placed plate starts with.
		this.m_49959_(this.f_49792_.m_61090_()
			.m_61124_(f_54117_, Direction.NORTH)
			.m_61124_(DekoProps.HOUSE_NUMBER, 1));
	}

	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return CODEC;
	}

	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(f_54117_, DekoProps.HOUSE_NUMBER);
	}

	@Override
	protected Mount mount(BlockState state) {
		return Mount.WALL;
	}

	@Override
	protected VoxelShape outline(BlockState state) {
		return SHAPE[DekoShapes.index(state.m_61143_(f_54117_))];
	}
}
