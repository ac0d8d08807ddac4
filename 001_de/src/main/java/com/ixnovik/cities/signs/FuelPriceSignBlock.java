/*
 * Fuel price sign that passes kind FUEL and width 2 to SignBlock, with a part index of 0..5 and
 * WEAR but no motif.
 */
package com.ixnovik.cities.signs;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class FuelPriceSignBlock extends SignBlock {

    /**
     * Six part values, with a width of 2 given to SignBlock.
     */
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 5);

    /**
     * Only properties reach the constructor, so decoded blocks always have kind FUEL and width 2.
     */
    private static final MapCodec<FuelPriceSignBlock> CODEC =
        Port211.simpleCodec(FuelPriceSignBlock::new);

    public FuelPriceSignBlock(BlockBehaviour.Properties properties) {
        super(properties, SignKind.FUEL, 2);
    }

    @Override
    public IntegerProperty partProperty() {
        return PART;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // Only PART and WEAR are passed; this block has no MOTIF property.
        builder.m_61104_(PART, WEAR);
    }

    @Override
    protected MapCodec<FuelPriceSignBlock> codec() {
        return CODEC;
    }
}
