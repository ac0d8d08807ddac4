/*
 * Lays out boarded windows as a grid of planks. Each state stores a facing, a slot in its
 * horizontal row (PART), a slot in its vertical column (LEVEL), a wood and a bloody flag. On
 * placement the board copies wood and blood from the first joining neighbour. Then shaped()
 * derives PART and LEVEL from the four neighbours in the board's plane. Every neighbour update
 * reruns shaped(), so a wall of boards reshapes itself as boards are added or removed.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** Nailed planks of a boarded window. A placed board takes wood and blood from a joining neighbour. */
public final class WindowBoardsBlock extends DekoBlock {
	private static final MapCodec<WindowBoardsBlock> CODEC =
			Port211.simpleCodec(WindowBoardsBlock::new);

	public enum Part implements DekoProps.Named {
		SINGLE, LEFT, MIDDLE, RIGHT
	}

	public enum Course implements DekoProps.Named {
		SINGLE, BOTTOM, MIDDLE, TOP
	}

	public enum Wood implements DekoProps.Named {
		OAK, SPRUCE, BIRCH, DARK_OAK
	}

	public static final EnumProperty<Part> PART = EnumProperty.m_61587_("part", Part.class);
	public static final EnumProperty<Course> LEVEL = EnumProperty.m_61587_("level", Course.class);
	public static final EnumProperty<Wood> WOOD = EnumProperty.m_61587_("wood", Wood.class);
	public static final BooleanProperty BLOODY = BooleanProperty.m_61465_("bloody");

	private static final VoxelShape[] SHAPE = DekoShapes.rotations(0.0, 0.0, 12.25,
			16.0, 16.0, 16.0);

	/** Defaults to a single clean oak board facing north. */
	public WindowBoardsBlock(BlockBehaviour.Properties properties) {
		super(properties);
		m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH)
				.m_61124_(PART, Part.SINGLE).m_61124_(LEVEL, Course.SINGLE)
				.m_61124_(WOOD, Wood.OAK).m_61124_(BLOODY, false));
	}

	/**
	 * The switch covers all four woods, so each wood keeps its own map colour.
	 */
	public static MapColor mapColor(BlockState state) {
		return switch (state.m_61143_(WOOD)) {
		case OAK -> MapColor.f_283825_;
		case SPRUCE -> MapColor.f_283819_;
		case BIRCH -> MapColor.f_283761_;
		case DARK_OAK -> MapColor.f_283748_;
		};
	}

	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return CODEC;
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		// All five properties must be registered here, or setting them in the constructor's
		// default state would throw.
		builder.m_61104_(f_54117_, PART, LEVEL, WOOD, BLOODY);
	}

	@Override
	protected Mount mount(BlockState state) {
		return Mount.OPENING;
	}

	@Override
	protected boolean solid() {
		return true;
	}

	@Override
	protected VoxelShape outline(BlockState state) {
		return SHAPE[DekoShapes.index(state.m_61143_(f_54117_))];
	}

	@Override
	public boolean m_7357_(BlockState state, BlockGetter world, BlockPos pos,
			PathComputationType pathType) {
		// Returning false for every path type keeps mobs from planning routes through boarded
		// windows.
		return false;
	}

	private static boolean like(BlockState state, BlockState other) {
		// Wood and blood are ignored, so a clean oak board and a bloody spruce board with the same
		// facing still join.
		return other.m_60734_() == state.m_60734_() && other.m_61143_(f_54117_) == state.m_61143_(f_54117_);
	}

	/** Where this window extends sideways and up and down, recomputed from its four neighbours in plane. */
	public static BlockState shaped(BlockState state, BlockGetter world, BlockPos pos) {
		// across is the facing turned counter-clockwise, and a match that way counts as right. For
		// a north-facing board, across is west, so one neighbour to the west alone gives
		// Part.RIGHT.
		Direction across = state.m_61143_(f_54117_).m_122428_();
		boolean right = like(state, world.m_8055_(pos.m_121945_(across)));
		boolean left = like(state, world.m_8055_(pos.m_121945_(across.m_122424_())));
		boolean below = like(state, world.m_8055_(pos.m_7495_()));
		boolean above = like(state, world.m_8055_(pos.m_7494_()));
		Part part = left && right ? Part.MIDDLE : left ? Part.LEFT : right ? Part.RIGHT : Part.SINGLE;
		// Names describe this board's place in the column: with a board only above it, this one is
		// the BOTTOM. A column of three reads BOTTOM, MIDDLE, TOP from the ground up.
		Course course =
				above && below ? Course.MIDDLE : above ? Course.BOTTOM : below ? Course.TOP : Course.SINGLE;
		return state.m_61124_(PART, part).m_61124_(LEVEL, course);
	}

	@Override
	@Nullable
	public BlockState m_5573_(BlockPlaceContext context) {
		BlockPos pos = context.m_8083_();
		LevelReader world = context.m_43725_();
		// The board faces back toward the placer, opposite to the direction they look.
		BlockState state = m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
		Direction across = state.m_61143_(f_54117_).m_122428_();
		// The first joining neighbour wins, in the order side, other side, below, above. A side
		// neighbour's wood therefore beats a different wood below.
		for (Direction direction : new Direction[] {across, across.m_122424_(),
				Direction.DOWN, Direction.UP}) {
			BlockState neighbour = world.m_8055_(pos.m_121945_(direction));
			if (like(state, neighbour)) {
				state = state.m_61124_(WOOD, neighbour.m_61143_(WOOD))
						.m_61124_(BLOODY, neighbour.m_61143_(BLOODY));
				break;
			}
		}
		// Shaping runs after wood and blood are copied, so the placed state already carries its
		// final PART and LEVEL.
		return shaped(state, world, pos);
	}

	@Override
	public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour,
			LevelAccessor world, BlockPos pos, BlockPos neighbourPos) {
		// Changes from any direction recompute both properties. Breaking the middle of a row of
		// three turns each end from RIGHT or LEFT back into SINGLE.
		return shaped(state, world, pos);
	}

	@Override
	public BlockState m_6943_(BlockState state, Mirror mirror) {
		BlockState mirrored = super.m_6943_(state, mirror);
		if (mirror == Mirror.NONE) {
			return mirrored;
		}
		Part part = mirrored.m_61143_(PART);
		// A mirror reverses which neighbour lies in the across direction, so LEFT and RIGHT swap.
		// MIDDLE, SINGLE and LEVEL stay unchanged.
		return mirrored.m_61124_(PART,
				part == Part.LEFT ? Part.RIGHT : part == Part.RIGHT ? Part.LEFT : part);
	}
}
