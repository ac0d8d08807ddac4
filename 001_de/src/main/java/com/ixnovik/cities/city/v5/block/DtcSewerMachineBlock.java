/*
 * Defines a horizontally facing sewer machine block whose box is given in pixel units for a north
 * facing. The constructor turns that box into four cached shapes, and getShape picks one by the
 * FACING property. On each neighbour update, a part whose footprint table spans several cells asks
 * DtcSewerMachineFootprint whether its whole footprint is still present, and it becomes air if
 * not. Single-cell parts are returned unchanged.
 */
package com.ixnovik.cities.city.v5.block;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A sewer machine part with a horizontal facing. Its shape is given for a
 * north facing and rotated for the other facings; a multi-cell part turns
 * into air when its footprint is not complete.
 */
public final class DtcSewerMachineBlock extends HorizontalDirectionalBlock {
    /**
     * A block decoded through this codec gets a full 0..16 cube rather than any part's own box.
     */
    private static final MapCodec<DtcSewerMachineBlock> CODEC =
            Port211.simpleCodec(properties -> new DtcSewerMachineBlock(
                    properties,
                    0,
                    0,
                    0,
                    16,
                    16,
                    16
            ));

    /**
     * Indexed 0 north, 1 east, 2 south and 3 west, matching the switch in getShape.
     */
    private final VoxelShape[] shapes = new VoxelShape[4];

    public DtcSewerMachineBlock(
            BlockBehaviour.Properties properties,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        super(properties);
        // North is the default facing, so a freshly placed default state uses shapes[0].
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
        this.shapes[0] = Block.m_49796_(minX, minY, minZ, maxX, maxY, maxZ);
        // Each rotation swaps or mirrors x and z about the 16-pixel cell, and the height stays the
        // same. Example: the wall pipe box x 0..16, z 10..16 becomes x 0..6 for east, z 0..6 for
        // south and x 10..16 for west.
        this.shapes[1] = Block.m_49796_(
                16.0D - maxZ,
                minY,
                minX,
                16.0D - minZ,
                maxY,
                maxX
        );
        this.shapes[2] = Block.m_49796_(
                16.0D - maxX,
                minY,
                16.0D - maxZ,
                16.0D - minX,
                maxY,
                16.0D - minZ
        );
        this.shapes[3] = Block.m_49796_(
                minZ,
                minY,
                16.0D - maxX,
                maxZ,
                maxY,
                16.0D - minX
        );
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_);
    }

    @Override
    public BlockState m_7417_(
            BlockState state,
            Direction direction,
            BlockState neighbor,
            LevelAccessor level,
            BlockPos pos,
            BlockPos neighborPos
    ) {
        // The part name is derived from the registry path, so the footprint lookup depends on the
        // name the block was registered under.
        String part = DtcSewerMachineFootprint.part(this);
        if (!DtcSewerMachineFootprint.multiCell(part)) {
            return state;
        }
        // Multi-cell parts only stay while their whole footprint is present.
        return DtcSewerMachineFootprint.complete(
                level,
                pos,
                state
        ) ? state : Blocks.f_50016_.m_49966_();
    }

    @Override
    public VoxelShape m_5940_(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
    ) {
        // Any facing not listed here, which for a horizontal facing means NORTH, uses the north
        // box.
        return switch (state.m_61143_(f_54117_)) {
            case EAST -> shapes[1];
            case SOUTH -> shapes[2];
            case WEST -> shapes[3];
            default -> shapes[0];
        };
    }
}
