/*
 * Defines a decorative block whose state holds a horizontal facing and a TEAROFF_VARIANT number,
 * and which answers its two shape queries differently. A static block builds one outline per
 * facing by merging a centred box with one of four plate shapes from DekoShapes.rotations, and
 * m_5940_ then reads that array through DekoShapes.index of the facing. m_5939_ ignores the state
 * and always returns the fixed POLE box. m_5573_ takes the facing from the context and derives the
 * variant from the clicked position, so a given position always gets the same variant.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.PosterProps;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Pole carrying a small poster plate. The outline covers the pole and the plate, the collision
 * only the pole.
 */
public final class PosterPoleBlock extends HorizontalDirectionalBlock {

  private static final MapCodec<PosterPoleBlock> CODEC = Port211.simpleCodec(PosterPoleBlock::new);

  private static final VoxelShape POLE = Block.m_49796_(6, 0, 6, 10, 16, 10);

  /** Outline of the pole together with the plate, per horizontal facing. */
  private static final VoxelShape[] OUTLINE = new VoxelShape[4];

  static {
    // The loop reads shapes[0] to shapes[3], so rotations must return at least four entries. Its
    // order must match DekoShapes.index, because OUTLINE is read back through that index.
    VoxelShape[] shapes = DekoShapes.rotations(3.5, 3.0, 5.5, 12.5, 12.0, 6.0);
    for (int i = 0; i < 4; i++) {
      // The centred box here is half a unit wider on each side than POLE (5.5 to 10.5 against 6 to
      // 10). It is merged with the plate, and m_83296_ is then applied to the merged shape.
      OUTLINE[i] =
          Shapes.m_83110_(Block.m_49796_(5.5, 0, 5.5, 10.5, 16, 10.5), shapes[i])
              .m_83296_();
    }
  }

  public PosterPoleBlock(BlockBehaviour.Properties properties) {
    super(properties);
    // Default state is NORTH with variant 0; m_5573_ replaces both on placement.
    m_49959_(
        f_49792_
            .m_61090_()
            .m_61124_(f_54117_, Direction.NORTH)
            .m_61124_(PosterProps.TEAROFF_VARIANT, 0));
  }

  protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
    return CODEC;
  }

  protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    builder.m_61104_(f_54117_, PosterProps.TEAROFF_VARIANT);
  }

  public BlockState m_5573_(BlockPlaceContext context) {
    // Variant hashed from the clicked position.
    int variant = (int) Math.floorMod(context.m_8083_().m_121878_() * -7046029254386353131L >>> 11, 50L);
    return m_49966_()
        .m_61124_(f_54117_, context.m_8125_().m_122424_())
        .m_61124_(PosterProps.TEAROFF_VARIANT, variant);
  }

  public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
    // Only the facing selects the shape; TEAROFF_VARIANT has no effect on it.
    return OUTLINE[DekoShapes.index(state.m_61143_(f_54117_))];
  }

  @Override
  public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
    // The same box is returned for every state and facing, so the plate that appears in OUTLINE is
    // absent here.
    return POLE;
  }

  public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
    // Answers true for every state and position, so no neighbour check applies.
    return true;
  }

  public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
    // Also unconditional, independent of state and position.
    return true;
  }
}
