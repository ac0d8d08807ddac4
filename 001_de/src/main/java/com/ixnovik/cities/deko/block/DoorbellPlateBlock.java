/*
 * Defines a thin wall plate whose height depends on a variant property. Each variant picks one row
 * of four rotated outlines, built once at class load. The variant is chosen from the placement
 * position through hashedVariant. Using the block with an empty hand goes through caption with a
 * message key built from that variant. Like the other wall mounts, it can drop off when the block
 * behind it changes, and it has no collision.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Thin wall-mounted doorbell plate with several variants; using it shows the variant's caption. */
public final class DoorbellPlateBlock extends DekoBlock {
	private static final MapCodec<DoorbellPlateBlock> CODEC = Port211.simpleCodec(DoorbellPlateBlock::new);

	// plate height per variant, centered vertically
	private static final double[] HEIGHT = {4.5, 6.0, 7.5, 9.0, 9.0, 15, 12, 9};
	/**
	 * Rows follow HEIGHT and columns follow DekoShapes.index of the facing. The variant value is
	 * used directly as a row index, so it has to stay within 0 to 7.
	 */
	private static final VoxelShape[][] SHAPES = new VoxelShape[8][];

	static {
		for (int i = 0; i < 8; i++) {
			// Each plate is 5 wide and 0.75 deep against the z 16 edge. Variant 5, with height 15,
			// spans y 0.5 to 15.5, and variant 0 spans 5.75 to 10.25.
			SHAPES[i] = DekoShapes.rotations(5.5, 8 - HEIGHT[i] / 2, 15.25, 10.5, 8 + HEIGHT[i] / 2, 16);
		}
	}

	public DoorbellPlateBlock(BlockBehaviour.Properties properties) {
		super(properties);
		this.m_49959_(this.f_49792_.m_61090_()
			.m_61124_(f_54117_, Direction.NORTH)
			.m_61124_(DekoProps.DOORBELL_VARIANT, 0));
	}

	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return CODEC;
	}

	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(f_54117_, DekoProps.DOORBELL_VARIANT);
	}

	@Override
	protected Mount mount(BlockState state) {
		return Mount.WALL;
	}

	@Override
	protected VoxelShape outline(BlockState state) {
		return SHAPES[state.m_61143_(DekoProps.DOORBELL_VARIANT)][DekoShapes.index(state.m_61143_(f_54117_))];
	}

	@Override
	protected BlockState placedState(BlockState state, BlockPlaceContext context) {
		// Runs after the base placement has set the facing, so the same position always gets the
		// same plate.
		return hashedVariant(state, DekoProps.DOORBELL_VARIANT, context.m_8083_());
	}

	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
			BlockHitResult hitResult) {
		// The key ends with the variant number, so variant 3 reads
		// message.b7_cities.doorbell_plate.3.
		return caption(level, player,
			Component.m_237115_("message.b7_cities.doorbell_plate." + state.m_61143_(DekoProps.DOORBELL_VARIANT)));
	}

	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
		return Port211.use(state, level, pos, player, hand, hitResult, null, this::useWithoutItem);
	}
}
