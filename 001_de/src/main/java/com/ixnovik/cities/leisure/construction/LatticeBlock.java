/*
 * Declares a property-less block whose shape and per-state overrides return fixed values, the same
 * for every state and position.
 */
package com.ixnovik.cities.leisure.construction;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A see-through lattice block: a full outline with an empty visual shape,
 * no shading, and skylight passing through.
 */
public class LatticeBlock extends Block {

    public static final MapCodec<LatticeBlock> CODEC = Port211.simpleCodec(LatticeBlock::new);

    public LatticeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // m_5909_ and m_5940_ return different fixed shapes, so these two queries never agree on
        // this block.
        return Shapes.m_83040_();
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83144_();
    }

    @Override
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        // A fixed 1.0F for every state. LatticeBeamBlock inherits this and m_7420_ unchanged.
        return 1.0F;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }
}
