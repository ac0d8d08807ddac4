/*
 * Single-block sign that passes kind NOSE and width 1 to SignBlock; its state holds WEAR and no
 * part index.
 */
package com.ixnovik.cities.signs;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import org.jspecify.annotations.Nullable;

/** Single-block sign; it has no part property. */
public final class NoseSignBlock extends SignBlock {

    /**
     * Only properties reach the constructor, so decoded blocks are always NOSE with width 1.
     */
    private static final MapCodec<NoseSignBlock> CODEC = Port211.simpleCodec(NoseSignBlock::new);

    public NoseSignBlock(BlockBehaviour.Properties properties) {
        super(properties, SignKind.NOSE, 1);
    }

    /**
     * This null reaches any caller of partProperty() on a SignBlock, which therefore has to handle
     * a sign without parts.
     */
    @Override
    public @Nullable IntegerProperty partProperty() {
        return null;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // WEAR is the only property this class passes after the parent's builder call.
        builder.m_61104_(WEAR);
    }

    @Override
    protected MapCodec<NoseSignBlock> codec() {
        return CODEC;
    }
}
