/*
 * Models a poster two blocks high as two states of the same block, told apart by HALF and sharing
 * facing and TALL_VARIANT. Placement runs in order. First, m_5573_ keeps PosterBlock's proposed
 * state only if the position above is usable. Next, placedState marks the clicked block LOWER with
 * a hashed variant. Then m_6402_ writes a copy marked UPPER one block up. Afterwards, m_7417_
 * watches the neighbour in the partner direction and replaces this half when that neighbour stops
 * being a matching half.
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
 * Poster two blocks high: a {@link PosterProps#HALF LOWER} half with an {@link PosterProps#HALF UPPER}
 * half placed directly above it. Both halves share facing and variant; if one goes, so does the other.
 */
public final class PosterTallBlock extends PosterBlock {

  private static final MapCodec<PosterTallBlock> CODEC = Port211.simpleCodec(PosterTallBlock::new);

  /** Outline of the {@link PosterProps#HALF LOWER} half, per horizontal facing. */
  private static final VoxelShape[] LOWER = DekoShapes.rotations(0.5, 0.5, 15.5, 15.5, 16, 16);

  /** Outline of the {@link PosterProps#HALF UPPER} half, per horizontal facing. */
  private static final VoxelShape[] UPPER = DekoShapes.rotations(0.5, 0, 15.5, 15.5, 15.5, 16);

  public PosterTallBlock(BlockBehaviour.Properties properties) {
    super(properties);
    m_49959_(f_49792_.m_61090_()
        .m_61124_(f_54117_, Direction.NORTH)
        .m_61124_(PosterProps.HALF, PosterProps.Half.LOWER)
        .m_61124_(PosterProps.TALL_VARIANT, 0));
  }

  protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
    return CODEC;
  }

  protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    builder.m_61104_(f_54117_, PosterProps.HALF, PosterProps.TALL_VARIANT);
  }

  @Override
  protected VoxelShape outline(BlockState state) {
    int index = DekoShapes.index(state.m_61143_(f_54117_));
    // Example: an UPPER state returns UPPER at its facing's index; only HALF and facing choose the
    // shape, never the variant.
    return state.m_61143_(PosterProps.HALF) == PosterProps.Half.LOWER ? LOWER[index] : UPPER[index];
  }

  /** Direction from this half to its partner half. */
  private static Direction toPartner(BlockState state) {
    // LOWER looks up and UPPER looks down, so each half points at the other; m_7417_ compares this
    // with the direction of every neighbour change.
    return state.m_61143_(PosterProps.HALF) == PosterProps.Half.LOWER ? Direction.UP : Direction.DOWN;
  }

  @Override
  public @Nullable BlockState m_5573_(BlockPlaceContext context) {
    // PosterBlock's proposal may be null, and the check below passes that null straight through.
    BlockState state = super.m_5573_(context);
    // The upper half needs a replaceable block above the clicked position.
    BlockPos above = context.m_8083_().m_7494_();
    // The y of the position above must be less than m_151558_() minus one, and the block there
    // must answer m_60629_ true for this context; otherwise placement is refused with null.
    return state != null
        && above.m_123342_() < context.m_43725_().m_151558_() - 1
        && context.m_43725_().m_8055_(above).m_60629_(context)
        ? state
        : null;
  }

  @Override
  protected BlockState placedState(BlockState state, BlockPlaceContext context) {
    // HALF is forced to LOWER because the clicked block is always the bottom half; the top half is
    // only created afterwards in m_6402_.
    return hashedVariant(state, PosterProps.TALL_VARIANT, context.m_8083_()).m_61124_(PosterProps.HALF, PosterProps.Half.LOWER);
  }

  @Override
  public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    // The copy keeps facing and TALL_VARIANT from the placed state, which is what m_7417_ on both
    // halves requires of a partner.
    level.m_7731_(pos.m_7494_(), state.m_61124_(PosterProps.HALF, PosterProps.Half.UPPER), 3);
  }

  @Override
  public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
      LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
    level.m_213780_();
    // The parent's answer is computed first, so that it is kept unchanged when the partner still
    // matches.
    BlockState breaking = super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    // If the parent's answer already satisfies m_60795_, or the change came from a direction other
    // than the partner's, nothing else is checked.
    if (breaking.m_60795_() || direction != toPartner(state)) {
      return breaking;
    }
    // The partner must be the other half of the same poster: same facing and variant.
    boolean matchesPartner = neighborState.m_60713_(this)
        && neighborState.m_61143_(f_54117_) == state.m_61143_(f_54117_)
        && neighborState.m_61143_(PosterProps.HALF) != state.m_61143_(PosterProps.HALF)
        && neighborState.m_61143_(PosterProps.TALL_VARIANT).equals(state.m_61143_(PosterProps.TALL_VARIANT));
    // A missing or mismatched partner replaces this half with the default state of
    // Blocks.f_50016_.
    return matchesPartner ? breaking : Blocks.f_50016_.m_49966_();
  }
}
