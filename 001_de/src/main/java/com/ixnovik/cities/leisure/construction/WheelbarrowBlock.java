/*
 * Fills and tips out a wheelbarrow block whose FILL property remembers one of three supply items.
 * useItemOn turns a matching held item into a fill and consumes one of it. useWithoutItem clears
 * the fill and drops that one item above the block. m_6227_ hands both handlers to Port211.use.
 * The state changes, the sound and the game event run only when the level is not client-side. Both
 * sides still return success, so the client's answer agrees with the server's.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.ItemInteractionResult;
import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The wheelbarrow: right-click it with a supply item to fill it, and
 * right-click it with an empty hand to tip the load out as an item.
 * Sneaking players are ignored.
 */
public class WheelbarrowBlock extends HorizontalDirectionalBlock {
  /**
   * Built from the block properties alone, because the constructor takes no other argument.
   */
  public static final MapCodec<WheelbarrowBlock> CODEC = Port211.simpleCodec(WheelbarrowBlock::new);
  /**
   * The shapes are precomputed per horizontal direction from the coordinate list, so a lookup
   * needs no rotation.
   */
  private static final VoxelShape[] SHAPES = ShapeUtil.rotations(3, 0, 0, 13, 10, 13, 3, 3, 13, 13, 8, 16);

  public WheelbarrowBlock(BlockBehaviour.Properties properties) {
    super(properties);
    // The default state faces north and is empty; a placed block keeps EMPTY because placement
    // only changes the facing.
    m_49959_(f_49792_.m_61090_()
        .m_61124_(f_54117_, Direction.NORTH)
        .m_61124_(ConstructionProperties.FILL, ConstructionProperties.BarrowFill.EMPTY));
  }

  protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
    return CODEC;
  }

  @Override
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    // Both properties must be registered here, otherwise setting FILL or the facing on a state
    // would fail.
    builder.m_61104_(f_54117_, ConstructionProperties.FILL);
  }

  @Override
  public BlockState m_5573_(BlockPlaceContext context) {
    // Faces the way the placing player looks horizontally, with every other property from the
    // default state.
    return m_49966_().m_61124_(f_54117_, context.m_8125_());
  }

  @Override
  public VoxelShape m_5940_(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
    // Picks the precomputed shape that matches the current facing, so the outline turns with the
    // block.
    return SHAPES[ShapeUtil.index(state.m_61143_(f_54117_))];
  }

  @Override
  public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
    // Returning true means the block needs no supporting block and is never removed for lack of
    // one.
    return true;
  }

  @Override
  public boolean m_7357_(BlockState state, BlockGetter getter, BlockPos pos,
      PathComputationType type) {
    // Reporting it as never pathfindable keeps mobs from routing through it.
    return false;
  }

  /**
   * Maps a held stack to the fill it would give, and EMPTY means the item cannot fill the barrow.
   */
  private static ConstructionProperties.BarrowFill fillFor(ItemStack stack) {
    if (stack.m_150930_(Items.f_41830_)) return ConstructionProperties.BarrowFill.SAND;
    if (stack.m_150930_(Items.f_41995_)) return ConstructionProperties.BarrowFill.BRICKS;
    if (stack.m_150930_(Items.f_41832_)) return ConstructionProperties.BarrowFill.RUBBLE;
    return ConstructionProperties.BarrowFill.EMPTY;
  }

  /**
   * Reverses fillFor for the three loaded fills, so tipping returns one of the item that was put
   * in; EMPTY gives the empty stack.
   */
  private static ItemStack content(ConstructionProperties.BarrowFill fill) {
    return switch (fill) {
      case SAND -> new ItemStack(Items.f_41830_);
      case BRICKS -> new ItemStack(Items.f_41995_);
      case RUBBLE -> new ItemStack(Items.f_41832_);
      default -> ItemStack.f_41583_;
    };
  }

  /**
   * SAND and RUBBLE each have their own sound, and every other fill, BRICKS included, shares the
   * default one.
   */
  private static SoundEvent sound(ConstructionProperties.BarrowFill fill) {
    return switch (fill) {
      case SAND -> SoundEvents.f_12334_;
      case RUBBLE -> SoundEvents.f_11996_;
      default -> SoundEvents.f_12447_;
    };
  }

  protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
      Player player, InteractionHand hand, BlockHitResult hit) {
    // A sneaking player skips this block's handling completely, whether or not the hand is empty.
    if (player.m_6144_()) return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    var fill = fillFor(stack);
    // An unusable item, or a barrow that is already loaded, falls back to the default interaction,
    // so a full barrow is never topped up or swapped.
    if (fill == ConstructionProperties.BarrowFill.EMPTY
        || state.m_61143_(ConstructionProperties.FILL) != ConstructionProperties.BarrowFill.EMPTY) {
      return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
    if (!level.m_5776_()) {
      // Flag 3 updates neighbours and sends the new state to clients.
      level.m_7731_(pos, state.m_61124_(ConstructionProperties.FILL, fill), 3);
      level.m_5594_(null, pos, sound(fill), SoundSource.BLOCKS, 1.0F, 0.9F);
      level.m_142346_(player, GameEvent.f_157792_, pos);
      // Consumes exactly one item: filling from a stack of five leaves four.
      SrvPort.consume(stack, 1, player);
    }
    return ItemInteractionResult.SUCCESS;
  }

  protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
      BlockHitResult hit) {
    if (player.m_6144_()) return InteractionResult.PASS;
    var fill = state.m_61143_(ConstructionProperties.FILL);
    // An empty barrow has nothing to tip, so the click passes on.
    if (fill == ConstructionProperties.BarrowFill.EMPTY) return InteractionResult.PASS;
    if (!level.m_5776_()) {
      level.m_7731_(pos, state.m_61124_(ConstructionProperties.FILL, ConstructionProperties.BarrowFill.EMPTY), 3);
      // The load is dropped one block above, so the item does not appear inside the barrow's own
      // shape.
      Block.m_49840_(level, pos.m_7494_(), content(fill));
      level.m_5594_(null, pos, sound(fill), SoundSource.BLOCKS, 1.0F, 0.8F);
      level.m_142346_(player, GameEvent.f_157792_, pos);
    }
    return InteractionResult.SUCCESS;
  }

  @Override
  public InteractionResult m_6227_(
      BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
    return Port211.use(state, level, pos, player, hand, hitResult, this::useItemOn, this::useWithoutItem);
  }
}
