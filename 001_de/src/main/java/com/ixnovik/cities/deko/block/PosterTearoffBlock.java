/*
 * Declares a one-block tear-off poster whose state holds a facing, a MOUNT and a TEAROFF_VARIANT,
 * implemented through PosterBlock's outline and placedState hooks. On placement, placedState gets
 * the mount from mountAt with true as the last argument and hashes the variant from the clicked
 * position. outline resolves the shape from the state and its mount through the inherited shape
 * helper. Unlike PosterSheetBlock it stores MOUNT rather than MOUNT_FLAT.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.PosterProps;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Single-block tear-off poster with a mount and a variant hashed from its position.
 */
public final class PosterTearoffBlock extends PosterBlock {

  private static final MapCodec<PosterTearoffBlock> CODEC = Port211.simpleCodec(PosterTearoffBlock::new);

  public PosterTearoffBlock(BlockBehaviour.Properties properties) {
    super(properties);
    // Default state only; placedState replaces the mount and the variant when the block is placed.
    m_49959_(f_49792_.m_61090_()
        .m_61124_(f_54117_, Direction.NORTH)
        .m_61124_(PosterProps.MOUNT, PosterProps.Mount.WALL)
        .m_61124_(PosterProps.TEAROFF_VARIANT, 0));
  }

  protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
    return CODEC;
  }

  protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    // TEAROFF_VARIANT is the same property PosterPoleBlock uses, so both blocks share one value
    // range.
    builder.m_61104_(f_54117_, PosterProps.MOUNT, PosterProps.TEAROFF_VARIANT);
  }

  @Override
  protected VoxelShape outline(BlockState state) {
    return shape(state, state.m_61143_(PosterProps.MOUNT));
  }

  @Override
  protected BlockState placedState(BlockState state, BlockPlaceContext context) {
    // Passes true where PosterSheetBlock and PosterWideBlock pass false, so the chosen mount can
    // differ for the same context.
    PosterProps.Mount mount = mountAt(context, state.m_61143_(f_54117_), true);
    // The variant comes from the clicked position alone, so re-placing at the same spot gives the
    // same variant.
    return hashedVariant(state, PosterProps.TEAROFF_VARIANT, context.m_8083_()).m_61124_(PosterProps.MOUNT, mount);
  }

  // No override of updateShape — there is no partner to keep.
}
