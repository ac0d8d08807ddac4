/*
 * Models a poster two blocks wide as a LEFT and a RIGHT half of the same block, sharing facing,
 * MOUNT_FLAT and WIDE_VARIANT. toPartner derives the partner position from the facing and SIDE, so
 * each half points at the other. Placement runs in order. First, m_5573_ checks the partner
 * position. Next, placedState fixes the clicked block as LEFT with a mount and a hashed variant.
 * Then m_6402_ writes the RIGHT copy beside it. Afterwards, m_7417_ replaces a half whose
 * neighbour in the partner direction is no longer a matching half.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.PosterProps;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Poster two blocks wide: a {@link PosterProps#SIDE LEFT} half and a {@link PosterProps#SIDE RIGHT}
 * half placed beside it. Both halves share facing and variant; if one goes, so does the other.
 */
public final class PosterWideBlock extends PosterBlock {

  private static final MapCodec<PosterWideBlock> CODEC = Port211.simpleCodec(PosterWideBlock::new);

  public PosterWideBlock(BlockBehaviour.Properties properties) {
    super(properties);
    // Default state only; placedState sets the mount, the variant and LEFT on placement.
    m_49959_(f_49792_.m_61090_()
        .m_61124_(f_54117_, Direction.NORTH)
        .m_61124_(PosterProps.MOUNT_FLAT, PosterProps.Mount.WALL)
        .m_61124_(PosterProps.SIDE, PosterProps.Side.LEFT)
        .m_61124_(PosterProps.WIDE_VARIANT, 0));
  }

  protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
    return CODEC;
  }

  protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    // SIDE must be registered alongside the others, because toPartner and m_7417_ read it on every
    // state.
    builder.m_61104_(f_54117_, PosterProps.MOUNT_FLAT, PosterProps.SIDE, PosterProps.WIDE_VARIANT);
  }

  @Override
  protected VoxelShape outline(BlockState state) {
    int index = DekoShapes.index(state.m_61143_(f_54117_));
    // Only FENCE selects the FENCE array; every other mount value falls back to WALL. The FENCE
    // boxes lie further out along the third coordinate (22.5 to 23) than WALL (15.5 to 16).
    return state.m_61143_(PosterProps.MOUNT_FLAT) == PosterProps.Mount.FENCE ? FENCE[index] : WALL[index];
  }

  /** Direction from this half to its partner half. */
  private static Direction toPartner(BlockState state) {
    Direction facing = state.m_61143_(f_54117_);
    // LEFT uses m_122428_ and RIGHT uses m_122427_ of the same facing. These must be inverse
    // turns, so that the RIGHT half's partner direction leads back to the LEFT half.
    return state.m_61143_(PosterProps.SIDE) == PosterProps.Side.LEFT
        ? facing.m_122428_()
        : facing.m_122427_();
  }

  @Override
  public @Nullable BlockState m_5573_(BlockPlaceContext context) {
    BlockState state = super.m_5573_(context);
    // PosterBlock may refuse placement; that refusal is passed on unchanged.
    if (state == null) {
      return null;
    }
    // The position is found through toPartner, just as in m_6402_, so the spot checked here is the
    // one later filled.
    BlockPos partner = context.m_8083_().m_121945_(toPartner(state));
    BlockState blocking = context.m_43725_().m_8055_(partner);
    // Placement is refused unless the block at the partner position answers m_60629_ true for this
    // context.
    return !blocking.m_60629_(context) ? null : state;
  }

  @Override
  protected BlockState placedState(BlockState state, BlockPlaceContext context) {
    PosterProps.Mount mount = mountAt(context, state.m_61143_(f_54117_), false);
    // SIDE is forced to LEFT because the clicked block is always the left half; the right half
    // comes from m_6402_.
    return hashedVariant(state, PosterProps.WIDE_VARIANT, context.m_8083_())
        .m_61124_(PosterProps.MOUNT_FLAT, mount)
        .m_61124_(PosterProps.SIDE, PosterProps.Side.LEFT);
  }

  @Override
  public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    // The RIGHT copy keeps facing, mount and variant, all of which m_7417_ compares on both
    // halves.
    level.m_7731_(pos.m_121945_(toPartner(state)), state.m_61124_(PosterProps.SIDE, PosterProps.Side.RIGHT), 3);
  }

  @Override
  public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
      LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
    level.m_213780_();
    BlockState breaking = super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    // Changes from any direction other than the partner's leave the parent's answer untouched.
    if (breaking.m_60795_() || direction != toPartner(state)) {
      return breaking;
    }
    // Partner: same facing, other SIDE, same variant.
    boolean matchesPartner = neighborState.m_60713_(this)
        && neighborState.m_61143_(f_54117_) == state.m_61143_(f_54117_)
        && neighborState.m_61143_(PosterProps.SIDE) != state.m_61143_(PosterProps.SIDE)
        && neighborState.m_61143_(PosterProps.WIDE_VARIANT).equals(state.m_61143_(PosterProps.WIDE_VARIANT));
    // A mismatched neighbour, such as another wide poster with a different variant, replaces this
    // half with Blocks.f_50016_'s default state.
    return matchesPartner ? breaking : Blocks.f_50016_.m_49966_();
  }

  // ==========================================================================
  //  SHAPES
  // ==========================================================================

  private static final VoxelShape[] WALL = DekoShapes.rotations(0, 0.5, 15.5, 16, 14.5, 16);
  /**
   * These arrays are declared after the methods but are only read from outline, which runs on
   * instances after class initialisation.
   */
  private static final VoxelShape[] FENCE = DekoShapes.rotations(0, 0.5, 22.5, 16, 14.5, 23);
}
