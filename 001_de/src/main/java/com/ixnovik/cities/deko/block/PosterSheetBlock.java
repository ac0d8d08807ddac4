/*
 * Declares a one-block poster whose state holds a facing, a MOUNT_FLAT mount and a SHEET_VARIANT,
 * and plugs into PosterBlock through the outline and placedState hooks. On placement, placedState
 * gets the mount from mountAt for the facing, with false as the last argument, and gets the
 * variant from hashedVariant on the clicked position. outline then picks the shape through the
 * inherited shape helper from the state and its mount.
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
 * Single-block poster sheet with a flat mount and a variant hashed from its position.
 */
public final class PosterSheetBlock extends PosterBlock {

  private static final MapCodec<PosterSheetBlock> CODEC = Port211.simpleCodec(PosterSheetBlock::new);

  public PosterSheetBlock(BlockBehaviour.Properties properties) {
    super(properties);
    // Default state only; placedState overwrites the mount and the variant when the block is
    // placed.
    m_49959_(f_49792_.m_61090_()
        .m_61124_(f_54117_, Direction.NORTH)
        .m_61124_(PosterProps.MOUNT_FLAT, PosterProps.Mount.WALL)
        .m_61124_(PosterProps.SHEET_VARIANT, 0));
  }

  protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
    return CODEC;
  }

  protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    // All three properties must be registered here, because both the constructor and placedState
    // set them.
    builder.m_61104_(f_54117_, PosterProps.MOUNT_FLAT, PosterProps.SHEET_VARIANT);
  }

  @Override
  protected VoxelShape outline(BlockState state) {
    return shape(state, state.m_61143_(PosterProps.MOUNT_FLAT));
  }

  @Override
  protected BlockState placedState(BlockState state, BlockPlaceContext context) {
    // The last argument is false here, whereas PosterTearoffBlock passes true for the same call.
    PosterProps.Mount mount = mountAt(context, state.m_61143_(f_54117_), false);
    // The variant is applied first, then the mount, both on the state PosterBlock hands in.
    return hashedVariant(state, PosterProps.SHEET_VARIANT, context.m_8083_())
        .m_61124_(PosterProps.MOUNT_FLAT, mount);
  }

  // No override of updateShape — there is no partner to keep.
}
