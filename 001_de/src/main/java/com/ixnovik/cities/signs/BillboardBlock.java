/*
 * Billboard sign block that passes kind BILLBOARD and width 6 to SignBlock and stores a part index
 * of 0..17, a motif of 0..12 and WEAR in its block state.
 */
package com.ixnovik.cities.signs;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class BillboardBlock extends SignBlock {

    /**
     * MOTIF is shared with BillboardWallBlock, so changing its range changes both blocks.
     */
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 17);
    public static final IntegerProperty MOTIF = IntegerProperty.m_61631_("motif", 0, 12);

    /**
     * The codec builds a block from properties alone through the constructor, so decoded blocks
     * are always BILLBOARD with width 6.
     */
    private static final MapCodec<BillboardBlock> CODEC =
        Port211.simpleCodec(BillboardBlock::new);

    public BillboardBlock(BlockBehaviour.Properties properties) {
        super(properties, SignKind.BILLBOARD, 6);
    }

    @Override
    public IntegerProperty partProperty() {
        return PART;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // WEAR is not declared in this class; it is passed alongside PART and MOTIF after the
        // parent's own builder call.
        builder.m_61104_(PART, MOTIF, WEAR);
    }

    @Override
    protected MapCodec<BillboardBlock> codec() {
        return CODEC;
    }
}
