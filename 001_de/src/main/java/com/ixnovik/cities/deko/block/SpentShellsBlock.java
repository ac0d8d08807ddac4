/*
 * Declares a floor decoration with a facing and a VARIANT from 0 to 2, built on DekoBlock's hooks.
 * The mount hook answers FLOOR for every state, and the outline hook always returns the same
 * Shapes.m_83040_ shape. Placement fills VARIANT through hashedVariant on the clicked position, so
 * a given position gets the same variant each time it is placed.
 */
package com.ixnovik.cities.deko.block;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Spent shells lying on the floor, in three variants hashed from the position. Has no outline.
 */
public final class SpentShellsBlock extends DekoBlock {

  private static final MapCodec<SpentShellsBlock> CODEC = Port211.simpleCodec(SpentShellsBlock::new);

  /**
   * The range 0 to 2 is inclusive, giving three values, and hashedVariant is handed this property
   * to keep its result inside.
   */
  public static final IntegerProperty VARIANT = IntegerProperty.m_61631_("variant", 0, 2);

  public SpentShellsBlock(BlockBehaviour.Properties properties) {
    super(properties);
    // Default state is NORTH with variant 0; placement replaces the variant.
    m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH).m_61124_(VARIANT, 0));
  }

  protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
    return CODEC;
  }

  protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    // Both properties must be registered here, since the constructor sets both of them.
    builder.m_61104_(f_54117_, VARIANT);
  }

  @Override
  protected DekoBlock.Mount mount(BlockState state) {
    // Ignores the state, so every copy reports FLOOR whatever its facing or variant.
    return DekoBlock.Mount.FLOOR;
  }

  @Override
  protected VoxelShape outline(BlockState state) {
    // The same shape is returned for every state, with no per-facing lookup.
    return Shapes.m_83040_();
  }

  @Override
  protected BlockState placedState(BlockState state, BlockPlaceContext context) {
    // Only VARIANT is set here; the facing stays as DekoBlock proposed it.
    return hashedVariant(state, VARIANT, context.m_8083_());
  }
}
