/*
 * Places a flat floor decal that has neither an outline nor a collision box. Mount FLOOR makes the
 * block below its support, so an update from below can remove it as DekoBlock's neighbour check
 * decides, unless that block is another DekoBlock. Its variant comes from the placement position.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Flat decal lying on the floor; it breaks when the block below is removed. */
public final class FloorDecalBlock extends DekoBlock {
	private static final MapCodec<FloorDecalBlock> CODEC = Port211.simpleCodec(FloorDecalBlock::new);

	public FloorDecalBlock(BlockBehaviour.Properties properties) {
		super(properties);
		this.m_49959_(this.f_49792_.m_61090_()
			.m_61124_(f_54117_, Direction.NORTH)
			.m_61124_(DekoProps.FLOOR_DECAL_VARIANT, 0));
	}

	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return CODEC;
	}

	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(f_54117_, DekoProps.FLOOR_DECAL_VARIANT);
	}

	@Override
	protected Mount mount(BlockState state) {
		return Mount.FLOOR;
	}

	@Override
	protected VoxelShape outline(BlockState state) {
		// An empty outline also leaves collision empty, since solid stays false.
		return Shapes.m_83040_();
	}

	@Override
	protected BlockState placedState(BlockState state, BlockPlaceContext context) {
		// hashedVariant offsets from the property's lowest value, so the variant lands inside the
		// property's range wherever the decal is placed.
		return hashedVariant(state, DekoProps.FLOOR_DECAL_VARIANT, context.m_8083_());
	}
}
