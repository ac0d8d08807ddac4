/*
 * Fence two blocks tall. Placement puts the lower half at the placed position once the block above
 * is free. On the server, the upper half is then written above as a copy of the lower state with
 * PART set to UPPER. Breaking either half goes through MultiBlock.breakTogether, with the lower
 * half as representative. Item use sets or clears COVER on whichever of the two positions still
 * hold this block. Outline and collision shapes are separate arrays, chosen by half and by axis
 * and built from boxes for axis X.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port201.PortStacks;
import de.calsator.world.port211.ItemInteractionResult;
import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

// Two-block-tall construction fence with a lower and an upper half;
// a cover can be added to and removed from both halves with items.
public class ConstructionFenceBlock extends Block {

  public static final MapCodec<ConstructionFenceBlock> CODEC =
      Port211.simpleCodec(ConstructionFenceBlock::new);

  /**
   * Two feet of 4 by 2.5 pixels at the ends, plus a 2-pixel-thick panel of full block height.
   */
  private static final VoxelShape[] LOWER = ShapeUtil.rotations(
      0, 0, 5, 4, 2.5, 11,
      12, 0, 5, 16, 2.5, 11,
      0, 0, 7, 16, 16, 9);
  // The panel's collision reaches 1.5 blocks high.
  private static final VoxelShape[] LOWER_COLLISION = ShapeUtil.rotations(
      0, 0, 5, 4, 2.5, 11,
      12, 0, 5, 16, 2.5, 11,
      0, 0, 7, 16, 24, 9);
  /**
   * The upper outline stops one pixel below the top, while UPPER_COLLISION fills the full 16.
   */
  private static final VoxelShape[] UPPER = ShapeUtil.rotations(
      0, 0, 7, 16, 15, 9);
  private static final VoxelShape[] UPPER_COLLISION = ShapeUtil.rotations(
      0, 0, 7, 16, 16, 9);

  public ConstructionFenceBlock(BlockBehaviour.Properties properties) {
    super(properties);
    m_49959_(this.f_49792_.m_61090_()
        .m_61124_(ConstructionProperties.AXIS, Direction.Axis.X)
        .m_61124_(ConstructionProperties.PART, DoubleBlockHalf.LOWER)
        .m_61124_(ConstructionProperties.COVER,
            ConstructionProperties.FenceCover.NONE));
  }

  protected MapCodec<? extends Block> codec() {
    return CODEC;
  }

  @Override
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    builder.m_61104_(ConstructionProperties.AXIS,
        ConstructionProperties.PART, ConstructionProperties.COVER);
  }

  /**
   * Returns 0 for axis X and 1 for any other axis, matching the order of the shape arrays.
   */
  private static int index(BlockState state) {
    return state.m_61143_(ConstructionProperties.AXIS) == Direction.Axis.X
        ? 0 : 1;
  }

  private static boolean lower(BlockState state) {
    return state.m_61143_(ConstructionProperties.PART)
        == DoubleBlockHalf.LOWER;
  }

  @Override
  public VoxelShape m_5940_(BlockState state, BlockGetter world,
      BlockPos pos, CollisionContext context) {
    return (lower(state) ? LOWER : UPPER)[index(state)];
  }

  @Override
  public VoxelShape m_5939_(BlockState state, BlockGetter world,
      BlockPos pos, CollisionContext context) {
    return (lower(state) ? LOWER_COLLISION : UPPER_COLLISION)[index(state)];
  }

  @Override
  public BlockState m_5573_(BlockPlaceContext context) {
    // The block above must be free for the upper half.
    if (!MultiBlock.free(context, List.of(context.m_8083_().m_7494_()))) {
      return null;
    }
    // The stored axis is that of the context direction after m_122427_, not the direction's own
    // axis.
    Direction.Axis axis = context.m_8125_().m_122427_().m_122434_();
    return m_49966_().m_61124_(ConstructionProperties.AXIS, axis);
  }

  @Override
  public void m_6402_(Level world, BlockPos pos, BlockState state,
      LivingEntity placer, ItemStack stack) {
    super.m_6402_(world, pos, state, placer, stack);
    // Only a lower half, and only when world.m_5776_() is false, adds the upper half. The copied
    // state keeps the axis and cover of the lower one.
    if (world.m_5776_() || !lower(state)) {
      return;
    }
    world.m_7731_(pos.m_7494_(),
        state.m_61124_(ConstructionProperties.PART,
            DoubleBlockHalf.UPPER), 3);
  }

  @Override
  public void m_5707_(Level world, BlockPos pos, BlockState state,
      Player player) {
    // Both halves break together, the lower half standing for the fence.
    BlockPos lowerPos = lower(state) ? pos : pos.m_7495_();
    // The predicate accepts index 0 only as a lower half and index 1 only as an upper half, each
    // of this block with the same axis as the broken one.
    MultiBlock.breakTogether(world, pos, player, lowerPos,
        List.of(lowerPos, lowerPos.m_7494_()),
        (p, s) -> s.m_60713_(this)
            && s.m_61143_(ConstructionProperties.AXIS)
                == state.m_61143_(ConstructionProperties.AXIS)
            && lower(s) == (p == 0));
    super.m_5707_(world, pos, state, player);
  }

  // Shears remove an existing cover; either cover item adds one when
  // there is none. The change applies to both halves. Any other item
  // passes to the default interaction.
  protected ItemInteractionResult useItemOn(ItemStack stack,
      BlockState state, Level world, BlockPos pos, Player player,
      InteractionHand hand, BlockHitResult hit) {
    if (player.m_6144_()) {
      // Sneaking skips the block interaction.
      return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }
    // Removing needs an existing cover, and adding needs none. An item that fits neither case,
    // such as a cover item on an already covered fence, passes to the default interaction. Adding
    // always yields GREEN, whichever cover item was used.
    var current = state.m_61143_(ConstructionProperties.COVER);
    ConstructionProperties.FenceCover next;
    if (stack.m_150930_(Items.f_42574_)
        && current != ConstructionProperties.FenceCover.NONE) {
      next = ConstructionProperties.FenceCover.NONE;
    } else if ((stack.m_150930_(Items.f_41936_)
        || stack.m_150930_(Items.f_42143_))
        && current == ConstructionProperties.FenceCover.NONE) {
      next = ConstructionProperties.FenceCover.GREEN;
    } else {
      return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
    // The state changes only when world.m_5776_() is false; otherwise the method just reports
    // SUCCESS.
    if (!world.m_5776_()) {
      BlockPos lowerPos = lower(state) ? pos : pos.m_7495_();
      for (BlockPos part : List.of(lowerPos, lowerPos.m_7494_())) {
        BlockState s = world.m_8055_(part);
        // A position that no longer holds this block is skipped, so the cover is written only
        // where the fence still stands.
        if (s.m_60713_(this)) {
          world.m_7731_(part,
              s.m_61124_(ConstructionProperties.COVER, next), 2);
        }
      }
      // Removing costs the held tool one point of damage, while adding uses up one item of the
      // stack.
      if (next == ConstructionProperties.FenceCover.NONE) {
        world.m_5594_(null, pos, SoundEvents.f_12344_,
            SoundSource.BLOCKS, 1, 1);
        PortStacks.hurtAndBreak(stack, 1, player,
            PortStacks.slotForHand(hand));
      } else {
        world.m_5594_(null, pos, SoundEvents.f_12642_,
            SoundSource.BLOCKS, 1, 1);
        SrvPort.consume(stack, 1, player);
      }
      world.m_142346_(player, GameEvent.f_157792_, pos);
    }
    return ItemInteractionResult.SUCCESS;
  }

  @Override
  public boolean m_7898_(BlockState state, LevelReader world, BlockPos pos) {
    return true; // no support needed
  }

  @Override
  public boolean m_7420_(BlockState state, BlockGetter world, BlockPos pos) {
    return true; // lets skylight through
  }

  @Override
  public boolean m_7357_(BlockState state, BlockGetter world, BlockPos pos,
      PathComputationType type) {
    return false; // not pathfindable
  }

  @Override
  public BlockState m_6843_(BlockState state, Rotation rotation) {
    return ConstructionProperties.rotateAxis(state, rotation);
  }

  // Routes the use call through the item interaction above.
  @Override
  public InteractionResult m_6227_(BlockState state, Level world,
      BlockPos pos, Player player, InteractionHand hand,
      BlockHitResult hit) {
    return Port211.use(state, world, pos, player, hand, hit,
        this::useItemOn, null);
  }
}
