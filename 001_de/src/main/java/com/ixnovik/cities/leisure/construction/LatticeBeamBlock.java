/*
 * Adds an AXIS property to the lattice block, chosen from the placer's horizontal facing, while
 * keeping LatticeBlock's other overrides.
 */
package com.ixnovik.cities.leisure.construction;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * A lattice beam laid along the horizontal axis the placer is facing.
 */
public class LatticeBeamBlock extends LatticeBlock {

    public static final MapCodec<LatticeBeamBlock> CODEC = Port211.simpleCodec(LatticeBeamBlock::new);

    public LatticeBeamBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Beams default to the X axis.
        m_49959_(f_49792_.m_61090_().m_61124_(ConstructionProperties.AXIS, Direction.Axis.X));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Only AXIS is registered, since LatticeBlock declares no properties of its own.
        builder.m_61104_(ConstructionProperties.AXIS);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Only the axis of context.m_8125_() is kept, so facing either way along one line gives
        // the same beam state.
        return m_49966_().m_61124_(ConstructionProperties.AXIS, context.m_8125_().m_122434_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Rotation is delegated whole to ConstructionProperties.rotateAxis.
        return ConstructionProperties.rotateAxis(state, rotation);
    }
}
