/*
 * Places a three-block column from a single item. Placement is accepted only when the two
 * positions above pass the context's m_60629_ check. m_6402_ then writes MIDDLE and TOP states
 * copied from the bottom state, and m_5707_ removes the sibling parts when any one is broken. All
 * three parts share the facing and the COLUMN_VARIANT chosen at placement, because the upper
 * states are derived from the bottom one. COLUMN_PART picks the outline for each part.
 */
package com.ixnovik.cities.leisure.block;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Advertising column, three blocks tall.
 */
public class AdvertisingColumnBlock extends HorizontalDirectionalBlock {
	public static final MapCodec<AdvertisingColumnBlock> CODEC = Port211.simpleCodec(AdvertisingColumnBlock::new);
	
	/**
	 * Outline of the middle part, inset 1 pixel on each horizontal side at full height. BASE is a
	 * full cube and TOP stops 2 pixels short of the block top.
	 */
	private static final VoxelShape BODY = Block.m_49796_(1.0, 0.0, 1.0, 15.0, 16.0, 15.0);
	private static final VoxelShape BASE = Block.m_49796_(0.0, 0.0, 0.0, 16.0, 16.0, 16.0);
	private static final VoxelShape TOP  = Block.m_49796_(0.0, 0.0, 0.0, 16.0, 14.0, 16.0);
	
	public AdvertisingColumnBlock(Properties properties) {
		super(properties);
		// Default state is NORTH, BOTTOM and variant 0; only m_5573_ sets a different variant.
		m_49959_(f_49792_.m_61090_()
			.m_61124_(f_54117_, Direction.NORTH)
			.m_61124_(LeisureProperties.COLUMN_PART, LeisureProperties.ColumnPart.BOTTOM)
			.m_61124_(LeisureProperties.COLUMN_VARIANT, 0));
	}
	
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return CODEC;
	}
	
	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(f_54117_, LeisureProperties.COLUMN_PART, LeisureProperties.COLUMN_VARIANT);
	}
	
	@Override
	public BlockState m_5573_(BlockPlaceContext context) {
		BlockPos pos = context.m_8083_();
		Level level = context.m_43725_();
		
		// Both the block directly above and the one two above must pass the check; otherwise null
		// is returned and nothing is placed.
		if (level.m_8055_(pos.m_7494_()).m_60629_(context) && level.m_8055_(pos.m_6630_(2)).m_60629_(context)) {
			// position-based hash picks one of eight variants
			int i = (int) Math.floorMod(pos.m_121878_() * 2654435761L >>> 7, 8);
			// The >>> 7 shift clears the sign bit, so floorMod 8 yields 0 to 7, and placing again
			// at the same position always gives the same variant. Facing is the reverse of the
			// context's horizontal direction m_8125_.
			return m_49966_()
				.m_61124_(f_54117_, context.m_8125_().m_122424_())
				.m_61124_(LeisureProperties.COLUMN_VARIANT, i);
		} else {
			return null;
		}
	}
	
	@Override
	public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity entity, ItemStack stack) {
		super.m_6402_(level, pos, state, entity, stack);
		
		// Only the server acts, and only for a BOTTOM state, so the MIDDLE and TOP states written
		// below never spawn further parts.
		if (!level.m_5776_() && state.m_61143_(LeisureProperties.COLUMN_PART) == LeisureProperties.ColumnPart.BOTTOM) {
			level.m_7731_(pos.m_7494_(), state.m_61124_(LeisureProperties.COLUMN_PART, LeisureProperties.ColumnPart.MIDDLE), 3);
			level.m_7731_(pos.m_6630_(2), state.m_61124_(LeisureProperties.COLUMN_PART, LeisureProperties.ColumnPart.TOP), 3);
		}
	}
	
	@Override
	public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
		if (!level.m_5776_()) {
			// Relies on the ordinal equalling the part's height in the column (0 bottom, 1 middle,
			// 2 top). Example: breaking the middle gives ordinal 1, so offsets i - 1 visit -1 and
			// +1.
			int ordinal = state.m_61143_(LeisureProperties.COLUMN_PART).ordinal();
			// Remove the other parts of this column without drops.
			for (int i=0; i<3; ++i) {
				if (i != ordinal) {
					BlockPos pos1 = pos.m_6630_(i - ordinal);
					// Only blocks of this same block are removed, so whatever now occupies a
					// sibling position is left alone.
					if (level.m_8055_(pos1).m_60734_() == this) {
						level.m_7471_(pos1, false);
					}
				}
			}
		}
		
		// The base behaviour runs on both sides, after the siblings are cleared.
		super.m_5707_(level, pos, state, player);
	}
	
	@Override
	public VoxelShape m_5940_(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
		return switch (state.m_61143_(LeisureProperties.COLUMN_PART)) {
			case BOTTOM -> BASE;
			case TOP -> TOP;
			default -> BODY;
		};
	}
	
	/**
	 * Returns true for every state and position.
	 */
	@Override
	public boolean m_7898_(BlockState state, LevelReader reader, BlockPos pos) {
		return true;
	}
}
