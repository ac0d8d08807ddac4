/*
 * Large pipe whose cross-section is four blocks in a 2×2 square. Each block stores the pipe's AXIS
 * and its QUARTER: 0 top-left, 1 top-right, 2 bottom-left and 3 bottom-right, in slice's order.
 * Placing one block makes it a bottom quarter and checks that the other three positions are free;
 * on the server, the placed-by step then fills them with matching states. Breaking any member goes
 * through MultiBlock.breakTogether, with quarter 2 standing for the pipe. bottomLeft and slice
 * turn any member into the positions of all four, and the outlines come from ring boxes computed
 * per quarter when the class loads.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

// Large concrete pipe as a 2×2 multiblock cross-section along a
// horizontal axis; each block is one quarter of the ring.
public class ConcretePipeBlock extends Block {

  public static final MapCodec<ConcretePipeBlock> CODEC =
      Port211.simpleCodec(ConcretePipeBlock::new);

  /**
   * Radii are in pixels, with the ring's centre on the shared corner of the four blocks. The wall
   * is therefore 16 − 13 = 3 pixels thick, and its outer edge reaches the far faces of the square.
   */
  public static final double OUTER_RADIUS = 16;
  public static final double INNER_RADIUS = 13;
  /**
   * Quarter given to the default state.
   */
  public static final int LOOT_QUARTER = 2;

  // shape per quarter: [0] for axis X, [1] for axis Z
  private static final VoxelShape[][] SHAPES = new VoxelShape[4][];
  static {
    // Only the first two rotations are kept per quarter, one for each axis value the shape lookup
    // distinguishes.
    for (int q = 0; q < 4; q++) {
      VoxelShape[] rots = ShapeUtil.rotations(ringBoxes(q));
      SHAPES[q] = new VoxelShape[] { rots[0], rots[1] };
    }
  }

  // The ring wall of quarter q approximated by boxes in 2-pixel
  // steps. Steps that leave no wall are omitted.
  static double[] ringBoxes(int q) {
    // Quarters 0 and 1 lie above the centre, so their wall rises from the block's bottom face
    // (planeA 0). Quarters 2 and 3 hang from its top face (planeA 16). Even quarters count c from
    // the face at 16 downward, and odd ones from 0 upward.
    boolean horizontal = q < 2;
    boolean negative = q % 2 == 0;
    double planeA = horizontal ? 0 : OUTER_RADIUS;
    double direction = negative ? OUTER_RADIUS : 0;

    List<Double> boxes = new ArrayList<>();
    // Eight steps, c = 0, 2, …, 14, each a 2-pixel slab across the quarter. Heights are taken at
    // c, the slab's edge nearest the centre, where the circle is highest within the slab.
    for (double c = 0; c < OUTER_RADIUS; c += 2) {
      double deepen = c + 2;
      // From the inner radius outward the slab has no hollow, so its wall starts right at the
      // centre plane.
      double innerHeight = c < INNER_RADIUS
          ? Math.sqrt(INNER_RADIUS * INNER_RADIUS - c * c) : 0;
      double outerHeight = Math.sqrt(
          OUTER_RADIUS * OUTER_RADIUS - c * c);
      double perpMin = horizontal
          ? planeA + innerHeight : planeA - outerHeight;
      double perpMax = horizontal
          ? planeA + outerHeight : planeA - innerHeight;
      double along1 = negative ? direction - deepen : direction + c;
      double along2 = negative ? direction - c : direction + deepen;
      // The clamp keeps every box inside the block's 0..16 range.
      perpMin = Math.max(0, perpMin);
      perpMax = Math.min(OUTER_RADIUS, perpMax);
      if (perpMax - perpMin < 0.01) {
        continue; // no wall in this block
      }
      // Example for q = 3: at c = 0 the box spans 0..3 high and 0..2 across; at c = 12 the inner
      // height is 5 and the outer is √112 ≈ 10.58, giving 5.42..11 high across 12..14.
      double[] box = new double[] { 0, perpMin, along1, 16, perpMax, along2 };
      for (double v : box) {
        boxes.add(v);
      }
    }
    // Flattened to six numbers per box, in the order the boxes were produced, for
    // ShapeUtil.rotations.
    double[] result = new double[boxes.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = boxes.get(i);
    }
    return result;
  }

  public ConcretePipeBlock(BlockBehaviour.Properties properties) {
    super(properties);
    m_49959_(this.f_49792_.m_61090_()
        .m_61124_(ConstructionProperties.AXIS, Direction.Axis.X)
        .m_61124_(ConstructionProperties.QUARTER, LOOT_QUARTER));
  }

  protected MapCodec<? extends Block> codec() {
    return CODEC;
  }

  @Override
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    builder.m_61104_(ConstructionProperties.AXIS,
        ConstructionProperties.QUARTER);
  }

  @Override
  public VoxelShape m_5940_(BlockState state, BlockGetter world,
      BlockPos pos, CollisionContext context) {
    return SHAPES[state.m_61143_(ConstructionProperties.QUARTER)][
        state.m_61143_(ConstructionProperties.AXIS) == Direction.Axis.X
            ? 0 : 1];
  }

  // The side direction of a cross-section, perpendicular to the axis;
  // quarters 0 and 2 form the left column.
  public static Direction left(Direction.Axis axis) {
    // For axis X the cross-section spreads north to south, with the left column on the north side;
    // for any other axis it spreads east to west, with the left column on the east.
    return axis == Direction.Axis.X ? Direction.NORTH : Direction.EAST;
  }

  // The bottom-left position of the cross-section, from any of its
  // four member positions and that member's quarter.
  public static BlockPos bottomLeft(BlockPos member, Direction.Axis axis,
      int quarter) {
    // Example, axis X, quarter 1 at (5, 65, 5): the top row steps down to (5, 64, 5), and the odd
    // quarter then steps north to (5, 64, 4), the bottom-left position.
    BlockPos bottom = quarter < 2 ? member.m_7495_() : member;
    return quarter % 2 == 1 ? bottom.m_121945_(left(axis)) : bottom;
  }

  // The four member positions of the cross-section starting at its
  // bottom-left position, indexed by quarter.
  public static List<BlockPos> slice(BlockPos member,
      Direction.Axis axis) {
    // right is the opposite of left, so slice walks back from the bottom-left to the same four
    // positions that bottomLeft started from.
    Direction right = left(axis).m_122424_();
    return List.of(
        member.m_7494_(), // quarter 0
        member.m_7494_().m_121945_(right), // quarter 1
        member, // quarter 2
        member.m_121945_(right)); // quarter 3
  }

  @Override
  public BlockState m_5573_(BlockPlaceContext context) {
    Direction against = context.m_8125_();
    Direction.Axis axis = against.m_122434_();
    // The placed block becomes a bottom quarter, its side chosen by
    // the facing direction.
    int quarter = against.m_122421_() == Direction.AxisDirection.POSITIVE
        ? 2 : 3;
    // The placed position is taken out of the slice so that only the three positions still to be
    // filled are checked; the method returns null when MultiBlock.free rejects them.
    BlockPos base = bottomLeft(context.m_8083_(), axis, quarter);
    List<BlockPos> others = new ArrayList<>(slice(base, axis));
    others.remove(context.m_8083_());
    if (!MultiBlock.free(context, others)) {
      return null;
    }
    return m_49966_()
        .m_61124_(ConstructionProperties.AXIS, axis)
        .m_61124_(ConstructionProperties.QUARTER, quarter);
  }

  @Override
  public void m_6402_(Level world, BlockPos pos, BlockState state,
      LivingEntity placer, ItemStack stack) {
    super.m_6402_(world, pos, state, placer, stack);
    // The other members are set only when world.m_5776_() is false. Each one is the placed state
    // with only QUARTER changed, so all four share the axis.
    if (world.m_5776_()) {
      return;
    }
    Direction.Axis axis = state.m_61143_(ConstructionProperties.AXIS);
    List<BlockPos> members =
        slice(bottomLeft(pos, axis,
            state.m_61143_(ConstructionProperties.QUARTER)), axis);
    // The loop skips pos, the block that was placed.
    for (int q = 0; q < 4; q++) {
      if (!members.get(q).equals(pos)) {
        world.m_7731_(members.get(q),
            state.m_61124_(ConstructionProperties.QUARTER, q), 3);
      }
    }
  }

  @Override
  public void m_5707_(Level world, BlockPos pos, BlockState state,
      Player player) {
    // The predicate accepts a member only when it is this block with the same axis and with the
    // quarter that matches its index in members.
    Direction.Axis axis = state.m_61143_(ConstructionProperties.AXIS);
    List<BlockPos> members =
        slice(bottomLeft(pos, axis,
            state.m_61143_(ConstructionProperties.QUARTER)), axis);
    // The bottom-left member (quarter 2) stands for the whole pipe.
    MultiBlock.breakTogether(world, pos, player, members.get(2), members,
        (q, s) -> s.m_60713_(this)
            && s.m_61143_(ConstructionProperties.AXIS) == axis
            && s.m_61143_(ConstructionProperties.QUARTER) == q);
    super.m_5707_(world, pos, state, player);
  }

  @Override
  public boolean m_7898_(BlockState state, LevelReader world, BlockPos pos) {
    return true; // no support needed
  }

  @Override
  public boolean m_7357_(BlockState state, BlockGetter world, BlockPos pos,
      PathComputationType type) {
    return false; // not pathfindable
  }

  @Override
  public BlockState m_6843_(BlockState state, Rotation rotation) {
    Direction.Axis axis = state.m_61143_(ConstructionProperties.AXIS);
    // swaps is true when the turn reverses the cross-section's left-to-right order: on every half
    // turn, on a clockwise quarter turn of a Z pipe, and on a counterclockwise quarter turn of an
    // X pipe.
    boolean swaps = switch (rotation) {
      case CLOCKWISE_90 -> axis == Direction.Axis.Z;
      case COUNTERCLOCKWISE_90 -> axis == Direction.Axis.X;
      case CLOCKWISE_180 -> true;
      default -> false;
    };
    BlockState result = ConstructionProperties.rotateAxis(state, rotation);
    // XOR with 1 flips only the column bit, so 2 becomes 3 and 0 becomes 1 while the row stays the
    // same.
    if (swaps) {
      // The left and right columns trade places.
      return result.m_61124_(ConstructionProperties.QUARTER,
          state.m_61143_(ConstructionProperties.QUARTER) ^ 1);
    }
    return result;
  }
}
