/*
 * Wall-mounted billboard that passes kind BILLBOARD_WALL and width 6 to SignBlock, with a part
 * index of 0..11, WEAR, and the motif property taken from BillboardBlock.
 */
package com.ixnovik.cities.signs;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class BillboardWallBlock extends SignBlock {

    /**
     * Twelve part values here, against eighteen on BillboardBlock at the same width of 6.
     */
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 11);

    /**
     * Only properties reach the constructor, so decoded blocks always have kind BILLBOARD_WALL and
     * width 6.
     */
    private static final MapCodec<BillboardWallBlock> CODEC =
        Port211.simpleCodec(BillboardWallBlock::new);

    public BillboardWallBlock(BlockBehaviour.Properties properties) {
        super(properties, SignKind.BILLBOARD_WALL, 6);
    }

    @Override
    public IntegerProperty partProperty() {
        return PART;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // Reusing BillboardBlock.MOTIF gives both blocks the same property object, with the same
        // 0..12 range and name.
        builder.m_61104_(PART, BillboardBlock.MOTIF, WEAR);
    }

    @Override
    protected MapCodec<BillboardWallBlock> codec() {
        return CODEC;
    }
}
