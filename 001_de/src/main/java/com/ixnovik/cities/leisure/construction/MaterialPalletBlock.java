/*
 * Declares a pallet whose state is a horizontal facing and a LOAD. SHAPES maps each load to a
 * table of rotated box pairs, filled once in the static block. m_5940_ looks up the load, then
 * indexes that table with ShapeUtil.index of the facing. Placement sets only the facing, so LOAD
 * stays as m_49966_() has it.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A pallet carrying one of several loads, turned to face the placer.
 */
public class MaterialPalletBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<MaterialPalletBlock> CODEC = Port211.simpleCodec(MaterialPalletBlock::new);

    /**
     * m_5940_ indexes the get result with no null check, so each load that LOAD can take needs an
     * entry in the static block.
     */
    private static final Map<ConstructionProperties.PalletLoad, VoxelShape[]> SHAPES =
            new EnumMap<>(ConstructionProperties.PalletLoad.class);

    static {
        // Each load: the pallet base followed by the load on top of it.
        SHAPES.put(ConstructionProperties.PalletLoad.BRICKS, ShapeUtil.rotations(
                0.0, 0.0, 2.0, 16.0, 2.5, 14.0,
                1.0, 2.5, 2.5, 15.0, 13.0, 13.5));
        // CEMENT's load is wider and deeper than BRICKS but lower, topping out at y 12 instead of
        // 13.
        SHAPES.put(ConstructionProperties.PalletLoad.CEMENT, ShapeUtil.rotations(
                0.0, 0.0, 2.0, 16.0, 2.5, 14.0,
                0.5, 2.5, 1.5, 15.5, 12.0, 14.5));
        // BLOCKS reuses exactly the BRICKS boxes, so the two loads differ in state but not in
        // shape.
        SHAPES.put(ConstructionProperties.PalletLoad.BLOCKS, ShapeUtil.rotations(
                0.0, 0.0, 2.0, 16.0, 2.5, 14.0,
                1.0, 2.5, 2.5, 15.0, 13.0, 13.5));
        // PIPES span the full 16-pixel width and stop at y 11.
        SHAPES.put(ConstructionProperties.PalletLoad.PIPES, ShapeUtil.rotations(
                0.0, 0.0, 2.0, 16.0, 2.5, 14.0,
                0.0, 2.5, 2.5, 16.0, 11.0, 13.5));
        // WRAPPED is the tallest load, reaching y 14.
        SHAPES.put(ConstructionProperties.PalletLoad.WRAPPED, ShapeUtil.rotations(
                0.0, 0.0, 2.0, 16.0, 2.5, 14.0,
                0.5, 2.5, 2.0, 15.5, 14.0, 14.0));
    }

    public MaterialPalletBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is NORTH with BRICKS.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(ConstructionProperties.LOAD, ConstructionProperties.PalletLoad.BRICKS));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, ConstructionProperties.LOAD);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Only f_54117_ is set, from m_122424_() of context.m_8125_(), the same expression
        // FenceNoticeBlock uses.
        return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Two lookups, load first and then facing. For example, a PIPES pallet reads
        // SHAPES.get(PIPES) and takes the entry that ShapeUtil.index gives for its facing.
        return SHAPES.get(state.m_61143_(ConstructionProperties.LOAD))[ShapeUtil.index(state.m_61143_(f_54117_))];
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return false;
    }
}
