/*
 * Bus advertising panel that passes kind BUS and width 1 to SignBlock, with a part index of 0..1,
 * a motif of 0..5 and WEAR in its block state.
 */
package com.ixnovik.cities.signs;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class BusAdPanelBlock extends SignBlock {

    /**
     * PART takes the two values 0 and 1, while the width given to SignBlock is 1.
     */
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 1);
    /**
     * This MOTIF is a separate property from BillboardBlock.MOTIF, so its 0..5 range can change
     * without touching billboards.
     */
    public static final IntegerProperty MOTIF = IntegerProperty.m_61631_("motif", 0, 5);

    private static final MapCodec<BusAdPanelBlock> CODEC =
        Port211.simpleCodec(BusAdPanelBlock::new);

    public BusAdPanelBlock(BlockBehaviour.Properties properties) {
        super(properties, SignKind.BUS, 1);
    }

    @Override
    public IntegerProperty partProperty() {
        return PART;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // WEAR comes from outside this class and is passed after the parent's builder call,
        // together with PART and MOTIF.
        builder.m_61104_(PART, MOTIF, WEAR);
    }

    @Override
    protected MapCodec<BusAdPanelBlock> codec() {
        return CODEC;
    }
}
