/*
 * A thin decorative tape with a horizontal facing and TAPE_KIND and TAPE_SHAPE properties,
 * starting as NORTH, POLICE and CROSS. It always reports Mount.OPENING to the DekoBlock base, and
 * its outline is one facing-indexed entry from a single precomputed shape array.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Cienka tasma odgradzajaca, mocowana w otworze.
 */
public final class BarrierTapeBlock extends DekoBlock {
    private static final MapCodec<BarrierTapeBlock> CODEC = Port211.simpleCodec(BarrierTapeBlock::new);

    /**
     * One shape per facing, built from a single group of six numbers in which only the third and
     * sixth values, 7.5 and 8.7, are not 0 or 16.
     */
    private static final VoxelShape[] SHAPE = DekoShapes.rotations(0, 0, 7.5, 16, 16, 8.7);

    public BarrierTapeBlock(BlockBehaviour.Properties props) {
        super(props);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(DekoProps.TAPE_KIND, DekoProps.TapeKind.POLICE)
                .m_61124_(DekoProps.TAPE_SHAPE, DekoProps.TapeShape.CROSS));
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(f_54117_, DekoProps.TAPE_KIND, DekoProps.TAPE_SHAPE);
    }
    @Override protected Mount mount(BlockState s) { return Mount.OPENING; }
    /**
     * Kind and shape have no effect on the outline; only the facing selects the array entry.
     */
    @Override protected VoxelShape outline(BlockState s) { return SHAPE[DekoShapes.index(s.m_61143_(f_54117_))]; }
}
