/*
 * Declares a decal sign whose only state is its horizontal facing, with a thin plate shape turned
 * to that facing.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.DecalBlock;
import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A flat keep-out sign, placed as a decal.
 */
public class KeepOutSignBlock extends DecalBlock {

    public static final MapCodec<KeepOutSignBlock> CODEC = Port211.simpleCodec(KeepOutSignBlock::new);

    // A one-pixel-thick plate.
    private static final VoxelShape[] PLATE = ShapeUtil.rotations(
            0.5, 2.0, 15.0, 15.5, 14.0, 16.0);

    public KeepOutSignBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces NORTH.
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Registers f_54117_ alone and does not call the superclass builder method.
        builder.m_61104_(f_54117_);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The plate spans x 0.5 to 15.5 and y 2 to 14 in the last pixel of depth, z 15 to 16. The
        // facing picks its rotated copy from PLATE.
        return PLATE[ShapeUtil.index(state.m_61143_(f_54117_))];
    }
}
