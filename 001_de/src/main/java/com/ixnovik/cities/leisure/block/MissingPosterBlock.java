/*
 * Hangs a wall poster showing one of 16 POSTER variants. Placement keeps the parent's placement
 * state and adds a variant taken from a hash of the clicked position.
 */
package com.ixnovik.cities.leisure.block;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * A poster hung on the wall, one of several variants. The variant is assigned
 * at placement from the block position.
 */
public class MissingPosterBlock extends DecalBlock {

    public static final MapCodec<MissingPosterBlock> CODEC =
        Port211.simpleCodec(MissingPosterBlock::new);

    public MissingPosterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(this.f_49792_.m_61090_()
            .m_61124_(f_54117_, Direction.NORTH)
            .m_61124_(LeisureProperties.POSTER, 0));
    }

    protected com.mojang.serialization.MapCodec<? extends HorizontalDirectionalBlock>
    codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // This does not call the parent, so the state holds just FACING and POSTER.
        builder.m_61104_(f_54117_, LeisureProperties.POSTER);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockState placed = super.m_5573_(context);
        // Spread the variants by hashing the position.
        int variant = (int) Math.floorMod(context.m_8083_().m_121878_() * 2654435761L >>> 7, 16L);
        return placed.m_61124_(LeisureProperties.POSTER, variant);
    }
}
