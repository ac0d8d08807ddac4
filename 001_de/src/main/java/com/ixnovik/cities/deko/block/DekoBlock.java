package com.ixnovik.cities.deko.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Shared base for the simple decorative blocks: wall-mounted details and floor pieces
 * that pop off when their support goes away, with an optional variant derived from
 * the block position.
 */
public abstract class DekoBlock extends HorizontalDirectionalBlock {
	/** How a block is anchored: to the wall behind it, the floor, the ceiling or an opening. */
	public enum Mount {
		/**
		 * OPENING is the only mount with no support side, so blocks using it never pop off.
		 */
		WALL, FLOOR, CEILING, OPENING
	}

	protected DekoBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	/** The mount point of a placed state; wall directions are read from the facing property. */
	protected abstract Mount mount(BlockState state);

	/** The visual shape of a placed state, rotated towards its facing. */
	protected abstract VoxelShape outline(BlockState state);

	/** Whether the block collides; otherwise it has an empty collision shape. */
	protected boolean solid() {
		return false;
	}

	/**
	 * Returns the outline whatever the context, so the shape never changes with who is asking.
	 */
	public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return this.outline(state);
	}

	@Override
	public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Solid blocks reuse the outline here, so the collision box matches the visible shape
		// exactly.
		return this.solid() ? this.outline(state) : Shapes.m_83040_();
	}

	public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
		return true;
	}

	public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
		return true;
	}

	@Override
	public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
		// Non-solid blocks return true for every computation type; solid ones defer to the parent
		// check.
		return !this.solid() || super.m_7357_(state, level, pos, type);
	}

	@Override
	public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
							 BlockPos pos, BlockPos neighborPos) {
		Direction support = this.supportDirection(state);

		// Only a change on the support side can pop the block off, and a DekoBlock neighbor never
		// does, so one deko piece can rest on another.
		if (support != null && direction == support && (neighborState.m_60795_() || neighborState.m_247087_())
			&& !(neighborState.m_60734_() instanceof DekoBlock)) {
			return Blocks.f_50016_.m_49966_();
		}

		// Changes on any other side leave the state untouched.
		return state;
	}

	/** The neighbor direction this block rests on or hangs from, or null if it should never pop off. */
	public @Nullable Direction supportDirection(BlockState state) {
		// A null result turns the pop-off check off entirely.
		return switch (this.mount(state)) {
			// Wall mounts take their support side from the facing, so it follows the rotation
			// chosen at placement.
			case WALL -> state.m_61143_(f_54117_).m_122424_();
			case FLOOR -> Direction.DOWN;
			case CEILING -> Direction.UP;
			case OPENING -> null;
		};
	}

	public @Nullable BlockState m_5573_(BlockPlaceContext context) {
		Direction direction = context.m_43719_();
		Direction facing = direction.m_122434_().m_122479_() ? direction : context.m_8125_().m_122424_();

		// placedState runs after facing is set, so subclass hooks see the final facing.
		return this.placedState(this.m_49966_().m_61124_(f_54117_, facing), context);
	}

	protected BlockState placedState(BlockState state, BlockPlaceContext context) {
		return state;
	}

	/**
	 * Derives the variant from the block position via a cheap spatial hash. The result only
	 * depends on position, so the same position always gets the same variant.
	 */
	protected static BlockState hashedVariant(BlockState state, IntegerProperty property, BlockPos pos) {
		// Values need not start at 0: a property of 1..4 gives first 1 and values 4, so results
		// land in 1..4.
		int first = property.m_6908_().stream().mapToInt(Integer::intValue).min().orElse(0);
		int values = property.m_6908_().size();
		long hash = pos.m_121878_() * 0x9E3779B97F4A7C15L;

		// floorMod keeps the offset in 0..values-1 even when the mixed hash is negative. Adding it
		// to first assumes the property's values form one unbroken range.
		return state.m_61124_(property, first + (int) Math.floorMod(hash ^ hash >>> 29, (long) values));
	}

	protected static InteractionResult caption(Level level, Player player, Component component) {
		if (!level.m_5776_()) {
			player.m_5661_(component, true);
		}

		// SUCCESS comes back whichever branch ran, so the use counts as handled even where no
		// message is sent.
		return InteractionResult.SUCCESS;
	}
}
