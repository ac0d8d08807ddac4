/*
 * Defines a two-cell wardrobe block with a facing, a half, an open flag and a content value, plus
 * a block entity on each cell. The lower half is the main cell: clicks and breaks on either half
 * are routed to it. A click either toggles OPEN or, when it lands on a container item inside an
 * open wardrobe, opens the block entity's menu. When the content is LURKER, opening the doors or
 * breaking the wardrobe spawns a zombie, and the zombie only enters the world through a static
 * hook looked up by reflection. Outline and collision shapes come from arrays built once per
 * rotation and chosen from the state.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.fml.ModList;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Each state change is made on the lower cell; the upper cell copies facing, OPEN and CONTENT from
 * it in the neighbour-update method below.
 */
public final class OldWardrobeBlock extends HorizontalDirectionalBlock implements EntityBlock {
	public static final MapCodec<OldWardrobeBlock> CODEC = Port211.simpleCodec(OldWardrobeBlock::new);
	public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;
	public static final BooleanProperty OPEN = BlockStateProperties.f_61446_;
	/**
	 * Content is kept only on the lower half; the upper half's value is a mirror and is never read
	 * for behaviour.
	 */
	public static final EnumProperty<WardrobeContent> CONTENT = EnumProperty.m_61587_("content", WardrobeContent.class);
	/**
	 * Both tags are added to every zombie this block releases, before its spawn is finalized.
	 */
	static final String AMBIENT_TAG = "dtc_ambient_sleeper";
	static final String LURKER_TAG = "dtc_wardrobe_lurker";
	static final String ZOMBIE_MOD = "b7_zombies";
	/**
	 * Loaded with initialize=false; it must declare a public static insert(ServerLevel, Zombie)
	 * whose result counts as success only when it is Boolean.TRUE.
	 */
	static final String INSERT_CLASS = "de.ixvenia.dtczombie.spawning.AmbientSleeperAdmission";

	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Every array length is a multiple of six, so WALLS carries three six-value groups and the
	 * others carry one each; concat joins groups without changing them.
	 */
	static final double[] WALLS = { 1, 0, 1, 2, 16, 16, 14, 0, 1, 15, 16, 16, 2, 0, 15, 14, 16, 16 };
	static final double[] DOORS = { 2, 0, 1, 14, 16, 2 };
	static final double[] ROOF = { 1, 15.5, 1, 15, 16, 16 };
	static final double[] BODY = { 1, 0, 1, 15, 16, 16 };
	/**
	 * Each array is indexed by ShapeUtil.index(facing), so every lookup below uses that same
	 * index.
	 */
	private static final VoxelShape[] LOWER_OPEN = ShapeUtil.rotations(WALLS);
	private static final VoxelShape[] LOWER_CLOSED = ShapeUtil.rotations(concat(WALLS, DOORS));
	private static final VoxelShape[] UPPER_OPEN = ShapeUtil.rotations(concat(WALLS, ROOF));
	private static final VoxelShape[] UPPER_CLOSED = ShapeUtil.rotations(concat(WALLS, ROOF, DOORS));
	private static final VoxelShape[] BODY_SHAPES = ShapeUtil.rotations(BODY);
	private static final VoxelShape[] SUITCASE_SHAPES = ShapeUtil.rotations(WardrobeContent.SUITCASE.box());
	private static final VoxelShape[] BOX_SHAPES = ShapeUtil.rotations(WardrobeContent.BOX.box());
	private static final VoxelShape[] LOWER_OPEN_SUITCASE = ShapeUtil.rotations(concat(WALLS, WardrobeContent.SUITCASE.box()));
	private static final VoxelShape[] LOWER_OPEN_BOX = ShapeUtil.rotations(concat(WALLS, WardrobeContent.BOX.box()));
	/**
	 * 0.03125 is 1/32 of a block. It pads the content hit box and is also how far the lurker spawn
	 * point is shifted back from the centre.
	 */
	static final double HIT_SLACK = 0.03125;

	/**
	 * Written at most once: insertResolved flips to true before the lookup, so a failed lookup is
	 * not retried.
	 */
	@Nullable
	private static Method insert;
	private static boolean insertResolved;

	public OldWardrobeBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// The default state is a closed, empty lower half facing NORTH.
		m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH)
				.m_61124_(HALF, DoubleBlockHalf.LOWER).m_61124_(OPEN, false)
				.m_61124_(CONTENT, WardrobeContent.EMPTY));
	}

	/**
	 * Sums the lengths first, then copies each part in order, so concat(WALLS, ROOF, DOORS) gives
	 * 18 + 6 + 6 = 30 values with ROOF at offsets 18 to 23.
	 */
	static double[] concat(double[]... parts) {
		var count = 0;
		for (var part : parts) {
			count += part.length;
		}
		var result = new double[count];
		var offset = 0;
		for (var part : parts) {
			System.arraycopy(part, 0, result, offset, part.length);
			offset += part.length;
		}
		return result;
	}

	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return CODEC;
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(f_54117_, HALF, OPEN, CONTENT);
	}

	static boolean lower(BlockState state) {
		return state.m_61143_(HALF) == DoubleBlockHalf.LOWER;
	}

	public static boolean isLower(BlockState state) {
		return lower(state);
	}

	/**
	 * Only SUITCASE and BOX add a box to the open lower shape; every other content uses the bare
	 * walls.
	 */
	private static VoxelShape lowerOpen(WardrobeContent content, int index) {
		var shapes = content == WardrobeContent.SUITCASE ? LOWER_OPEN_SUITCASE
				: content == WardrobeContent.BOX ? LOWER_OPEN_BOX
				: LOWER_OPEN;
		return shapes[index];
	}

	/**
	 * For any content other than SUITCASE or BOX this returns Shapes.m_83040_(), so callers should
	 * only use it after content.container() holds.
	 */
	static VoxelShape contentShape(WardrobeContent content, Direction direction) {
		var index = ShapeUtil.index(direction);
		return content == WardrobeContent.SUITCASE ? SUITCASE_SHAPES[index]
				: content == WardrobeContent.BOX ? BOX_SHAPES[index]
				: Shapes.m_83040_();
	}

	/**
	 * A closed wardrobe of either half returns the single BODY box. Only an open wardrobe shows
	 * the hollow walls, and the lower half also gets the stored item.
	 */
	@Override
	public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		var index = ShapeUtil.index(state.m_61143_(f_54117_));
		if (!state.m_61143_(OPEN)) {
			return BODY_SHAPES[index];
		}
		return lower(state) ? lowerOpen(state.m_61143_(CONTENT), index) : UPPER_OPEN[index];
	}

	/**
	 * Unlike the method above, closed halves keep separate door geometry: the lower half gets
	 * walls and doors, the upper half gets walls, roof and doors.
	 */
	@Override
	public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		var index = ShapeUtil.index(state.m_61143_(f_54117_));
		var open = state.m_61143_(OPEN);
		return lower(state)
				? open ? lowerOpen(state.m_61143_(CONTENT), index) : LOWER_CLOSED[index]
				: (open ? UPPER_OPEN : UPPER_CLOSED)[index];
	}

	/**
	 * Returns the same Shapes.m_83040_() for every state.
	 */
	@Override
	public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return Shapes.m_83040_();
	}

	@Nullable
	@Override
	public BlockState m_5573_(BlockPlaceContext context) {
		var pos = context.m_8083_();
		var level = context.m_43725_();
		return pos.m_123342_() < level.m_151558_() - 1
				&& level.m_8055_(pos.m_7494_()).m_60629_(context)
				? m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_())
				: null;
	}

	@Override
	public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity entity, ItemStack stack) {
		// Flag 3 places the matching upper half, so it copies facing, OPEN and CONTENT from the
		// placed lower state.
		level.m_7731_(pos.m_7494_(), state.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
		// Only a Player placer on the non-client side marks both cells' block entities; other
		// placers leave them unmarked.
		if (entity instanceof Player && !level.m_5776_()) {
			for (var target : new BlockPos[] { pos, pos.m_7494_() }) {
				if (level.m_7702_(target) instanceof OldWardrobeBlockEntity wardrobe) {
					wardrobe.markPlayerPlaced();
				}
			}
		}
	}

	@Override
	public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
		// Port211.preRemove runs before the superclass removal while the old state is still in
		// place.
		Port211.preRemove(state, level, pos, replacement);
		super.m_6810_(state, level, pos, replacement, moved);
	}

	@Override
	public BlockEntity m_142194_(BlockPos pos, BlockState state) {
		return new OldWardrobeBlockEntity(pos, state);
	}

	@Override
	public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int value) {
		super.m_8133_(state, level, pos, id, value);
		var entity = level.m_7702_(pos);
		return entity != null && entity.m_7531_(id, value);
	}

	@Override
	public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		if (level.m_7702_(pos) instanceof OldWardrobeBlockEntity wardrobe) {
			wardrobe.recheckOpen();
		}
	}

	@Override
	public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
		level.m_213780_();
		var half = state.m_61143_(HALF);
		if (direction.m_122434_() == Direction.Axis.Y && (half == DoubleBlockHalf.LOWER) == (direction == Direction.UP)) {
			return neighbour.m_60713_(this) && neighbour.m_61143_(HALF) != half
					? neighbour.m_61124_(HALF, half)
					: Blocks.f_50016_.m_49966_();
		}
		return super.m_7417_(state, direction, neighbour, level, pos, neighbourPos);
	}

	@Override
	public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
		// Runs whichever half is broken, but always acts on the lower cell's content. A container
		// content calls m_59640_ on the lower entity, and LURKER content releases a zombie aimed
		// at the breaking player.
		if (level instanceof ServerLevel serverLevel && !player.m_5833_()) {
			var main = lower(state) ? pos : pos.m_7495_();
			var mainState = level.m_8055_(main);
			if (mainState.m_60713_(this) && lower(mainState)) {
				var content = mainState.m_61143_(CONTENT);
				if (content.container() && level.m_7702_(main) instanceof OldWardrobeBlockEntity wardrobe) {
					wardrobe.m_59640_(player);
				}
				if (content == WardrobeContent.LURKER) {
					var zombie = releaseLurker(serverLevel, main, mainState.m_61143_(f_54117_));
					if (zombie != null) {
						zombie.m_6710_(player);
					}
				}
			}
		}
		// When player.m_7500_() holds, the lower half is removed directly instead of through
		// normal breaking.
		if (!level.m_5776_() && player.m_7500_()) {
			preventDropFromBottomPart(level, pos, state, player);
		}
		super.m_5707_(level, pos, state, player);
	}

	/**
	 * Only acts when the upper half is broken over a matching lower half. The lower cell becomes
	 * Blocks.f_49990_ if its fluid is Fluids.f_76193_, else Blocks.f_50016_, with flag 35 and
	 * level event 2001 for that state's id.
	 */
	private void preventDropFromBottomPart(Level level, BlockPos pos, BlockState state, Player player) {
		if (!lower(state)) {
			var below = pos.m_7495_();
			var belowState = level.m_8055_(below);
			if (belowState.m_60713_(this) && lower(belowState)) {
				level.m_7731_(below,
						belowState.m_60819_().m_192917_(Fluids.f_76193_)
								? Blocks.f_49990_.m_49966_()
								: Blocks.f_50016_.m_49966_(),
						35);
				level.m_5898_(player, 2001, below, Block.m_49956_(belowState));
			}
		}
	}

	@Override
	public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
		if (lower(state)) {
			return true;
		}
		var belowState = level.m_8055_(pos.m_7495_());
		return belowState.m_60713_(this) && lower(belowState);
	}

	@Override
	public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType path) {
		return path == PathComputationType.LAND && state.m_61143_(OPEN)
				&& lower(state) && !state.m_61143_(CONTENT).container();
	}

	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		if (player.m_6144_()) {
			return InteractionResult.PASS;
		}
		// The hit point is converted to coordinates relative to the lower cell's corner. A click
		// on the upper half therefore has y above 1 and misses any content box inside the lower
		// cell.
		if (level instanceof ServerLevel serverLevel) {
			var main = lower(state) ? pos : pos.m_7495_();
			var mainState = level.m_8055_(main);
			if (!mainState.m_60713_(this)
					|| !lower(mainState)
					|| !opensContainer(mainState.m_61143_(f_54117_), mainState.m_61143_(CONTENT),
							mainState.m_61143_(OPEN), hit.m_82450_().m_82546_(Vec3.m_82528_(main)))) {
				toggle(serverLevel, main, player);
				return InteractionResult.SUCCESS;
			}
			// The menu and the stat are only given when the lower cell holds a wardrobe block
			// entity; the result is SUCCESS either way.
			if (level.m_7702_(main) instanceof OldWardrobeBlockEntity wardrobe) {
				player.m_5893_(wardrobe);
				player.m_36220_(Stats.f_12968_);
			}
		}
		return InteractionResult.SUCCESS;
	}

	/**
	 * Example: the content's bounding box is grown by 1/32 on every side, so a box spanning x 0.25
	 * to 0.75 accepts hits from 0.21875 to 0.78125. A closed wardrobe or a non-container content
	 * never matches.
	 */
	static boolean opensContainer(Direction direction, WardrobeContent content, boolean open, Vec3 hit) {
		return open && content.container()
				&& contentShape(content, direction).m_83215_().m_82400_(HIT_SLACK).m_82390_(hit);
	}

	/**
	 * Rereads the lower state so a stale or foreign state is ignored. Flag 10 writes only the
	 * lower cell, and the upper cell follows through the neighbour update.
	 */
	private void toggle(ServerLevel level, BlockPos main, Player player) {
		var state = level.m_8055_(main);
		if (!state.m_60713_(this) || !lower(state)) {
			return;
		}
		var opening = !state.m_61143_(OPEN);
		var content = state.m_61143_(CONTENT);
		// Content is cleared to EMPTY only when the lurker is released. Opening from inside, or
		// closing, keeps LURKER stored.
		var releases = releasesLurker(opening, content == WardrobeContent.LURKER, playerInside(player, main));
		level.m_7731_(main, state.m_61124_(OPEN, opening).m_61124_(CONTENT, releases ? WardrobeContent.EMPTY : content), 10);
		// The pitch falls in the range from 0.72 to 0.82.
		var pitch = 0.72F + level.m_213780_().m_188501_() * 0.1F;
		level.m_5594_(null, main, opening ? SoundEvents.f_12627_ : SoundEvents.f_12626_, SoundSource.BLOCKS, 1, pitch);
		level.m_142346_(player, opening ? GameEvent.f_157796_ : GameEvent.f_157793_, main);
		if (releases) {
			level.m_5594_(null, main, SoundEvents.f_12599_, SoundSource.HOSTILE, 0.9F, 0.85F);
			// The lure sound plays even if no zombie is produced; the second sound plays only when
			// a zombie was added.
			var zombie = releaseLurker(level, main, state.m_61143_(f_54117_));
			if (zombie != null) {
				zombie.m_6710_(player);
				level.m_5594_(null, main, SoundEvents.f_12598_, SoundSource.HOSTILE, 1.4F, 0.9F);
			}
		}
	}

	static boolean releasesLurker(boolean opening, boolean lurker, boolean playerInside) {
		return opening && lurker && !playerInside;
	}

	private static boolean playerInside(Player player, BlockPos pos) {
		// The test box starts from the lower cell, is stretched by (0,1,0) and then grown by 0.1,
		// so a player standing in either half counts.
		return player.m_20191_().m_82381_(new AABB(pos).m_82363_(0, 1, 0).m_82406_(0.1));
	}

	/**
	 * Example: at pos (10, 64, 20) with a direction whose x step is 0 and z step is -1, the spot
	 * is (10.5, 64, 20.53125), shifted 1/32 against that direction.
	 */
	static Vec3 lurkerSpot(BlockPos pos, Direction direction) {
		var depth = HIT_SLACK;
		return new Vec3(pos.m_123341_() + 0.5 - direction.m_122429_() * depth,
				pos.m_123342_(),
				pos.m_123343_() + 0.5 - direction.m_122431_() * depth);
	}

	@Nullable
	private static Zombie releaseLurker(ServerLevel level, BlockPos pos, Direction direction) {
		// The zombie is created and set up here but is not added to the world; only insert can add
		// it.
		var zombie = EntityType.f_20501_.m_20615_(level);
		if (zombie == null) {
			return null;
		}
		var spot = lurkerSpot(pos, direction);
		var yaw = direction.m_122435_();
		zombie.m_19890_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0);
		// If the spot is obstructed, nothing is spawned and null is returned, so callers skip
		// targeting.
		if (!level.m_45756_(zombie, zombie.m_20191_())) {
			return null;
		}
		zombie.m_20049_(AMBIENT_TAG);
		zombie.m_20049_(LURKER_TAG);
		ForgeEventFactory.onFinalizeSpawn(zombie, level, level.m_6436_(pos), MobSpawnType.EVENT,
				new Zombie.ZombieGroupData(false, false), null);
		zombie.m_5618_(yaw);
		zombie.m_5616_(yaw);
		// A cancelled spawn, or a zombie for which m_6162_, m_20159_ or m_20160_ holds after
		// finalizing, is discarded.
		if (zombie.isSpawnCancelled() || zombie.m_6162_() || zombie.m_20159_() || zombie.m_20160_()) {
			return null;
		}
		// Success also requires that the zombie is reported as added and is the entity the level
		// returns for its UUID. A hook that returns true without adding it still gives null.
		return insert(level, zombie) && zombie.isAddedToWorld()
				&& level.m_8791_(zombie.m_20148_()) == zombie
				? zombie : null;
	}

	// The insertion hook is looked up once by reflection, only when the zombie mod is loaded.
	private static boolean insert(ServerLevel level, Zombie zombie) {
		// Only the first call does the lookup. When the mod is absent or lookup fails, the warning
		// is logged once and every later call returns false.
		if (!insertResolved) {
			insertResolved = true;
			try {
				if (ModList.get() != null && ModList.get().isLoaded(ZOMBIE_MOD)) {
					insert = Class.forName(INSERT_CLASS, false, OldWardrobeBlock.class.getClassLoader())
							.getMethod("insert", ServerLevel.class, Zombie.class);
				}
			} catch (LinkageError | RuntimeException | ReflectiveOperationException failure) {
				insert = null;
			}
			if (insert == null) {
				LOGGER.warn("DTC old wardrobes stay empty: no zombie-mod insertion frame ({})", INSERT_CLASS);
			}
		}
		if (insert == null) {
			return false;
		}
		try {
			// Any result other than Boolean.TRUE, including null, counts as failure.
			return Boolean.TRUE.equals(insert.invoke(null, level, zombie));
		} catch (LinkageError | RuntimeException | ReflectiveOperationException failure) {
			LOGGER.warn("DTC old wardrobe lurker insertion failed", failure);
			return false;
		}
	}

	@Override
	public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
		// The roll is drawn on every call, even when no hint can play.
		var hint = hint(state.m_61143_(CONTENT) == WardrobeContent.LURKER,
				state.m_61143_(OPEN), lower(state), random.m_188503_(48));
		if (hint == 1) {
			level.m_245747_(pos, SoundEvents.f_12599_, SoundSource.HOSTILE,
					0.10F, 0.50F + random.m_188501_() * 0.10F, false);
		} else if (hint == 2) {
			level.m_245747_(pos, SoundEvents.f_12598_, SoundSource.HOSTILE,
					0.16F, 0.65F + random.m_188501_() * 0.10F, false);
		}
	}

	/**
	 * Gives 0 unless the cell is a closed lower half holding LURKER. Then roll 0 gives 1 and roll
	 * 1 gives 2, so out of 48 rolls each sound has one chance.
	 */
	static int hint(boolean lurker, boolean open, boolean lower, int roll) {
		if (!lurker || open || !lower) {
			return 0;
		}
		return roll == 0 ? 1 : roll == 1 ? 2 : 0;
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		return Port211.use(state, level, pos, player, hand, hit, null, this::useWithoutItem);
	}
}
