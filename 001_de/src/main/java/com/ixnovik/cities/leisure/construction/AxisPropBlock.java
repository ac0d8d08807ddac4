/*
 * Block holding one AXIS value in its state, which placement sets from the axis of the placement
 * context's direction. The outline is picked from two shapes that ShapeUtil.rotations builds once
 * from boxes given for axis X. The codec rebuilds the block from the same boxes, and rotation is
 * left to ConstructionProperties.rotateAxis.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

// Building-site prop oriented along a horizontal axis taken from the
// placement; the shape is given for axis X and rotated for axis Z.
public class AxisPropBlock extends Block {

  /**
   * Index 0 is the shape for axis X and index 1 is the rotated one; the array is filled once in
   * the constructor and shared by all states.
   */
  private final VoxelShape[] shapes;
  private final MapCodec<AxisPropBlock> codec;

  public AxisPropBlock(BlockBehaviour.Properties properties,
      double... baseBoxes) {
    super(properties);
    this.shapes = ShapeUtil.rotations(baseBoxes);
    // The lambda captures baseBoxes, so a block rebuilt through the codec gets the same shapes as
    // this one.
    this.codec =
        Port211.simpleCodec(props -> new AxisPropBlock(props, baseBoxes));
    m_49959_(this.f_49792_.m_61090_()
        .m_61124_(ConstructionProperties.AXIS, Direction.Axis.X));
  }

  protected MapCodec<? extends Block> codec() {
    return this.codec;
  }

  @Override
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    builder.m_61104_(ConstructionProperties.AXIS);
  }

  @Override
  public BlockState m_5573_(BlockPlaceContext context) {
    // Opposite directions give the same axis, so placing toward north or toward south both store
    // Z.
    return m_49966_().m_61124_(ConstructionProperties.AXIS,
        context.m_8125_().m_122434_());
  }

  @Override
  public VoxelShape m_5940_(BlockState state, BlockGetter world,
      BlockPos pos, CollisionContext context) {
    // Any axis other than X takes the second shape.
    return this.shapes[
        state.m_61143_(ConstructionProperties.AXIS) == Direction.Axis.X ? 0 : 1];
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
    return ConstructionProperties.rotateAxis(state, rotation);
  }
}
