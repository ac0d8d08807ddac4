/*
 * Places a facing-aware sheet that mounts in an opening and can be torn, starting untorn in the
 * default state. Its outline is one thin panel rotated to the block's facing and picked through
 * DekoShapes.index; torn changes the state but not the outline.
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
 * Plastic sheeting hung across an opening, optionally torn.
 */
public final class PlasticSheetingBlock extends DekoBlock {

    private static final MapCodec<PlasticSheetingBlock> CODEC = Port211.simpleCodec(PlasticSheetingBlock::new);

    /**
     * A full-width, full-height panel one unit thick, with one rotation per facing.
     */
    private static final VoxelShape[] SHAPE = DekoShapes.rotations(0.0, 0.0, 0.5, 16.0, 16.0, 1.5);

    public PlasticSheetingBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(DekoProps.TORN, false));
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, DekoProps.TORN);
    }

    @Override
    protected DekoBlock.Mount mount(BlockState state) {
        return DekoBlock.Mount.OPENING;
    }

    @Override
    protected VoxelShape outline(BlockState state) {
        // The torn property is ignored here, so torn and whole sheets share the same outline.
        return SHAPE[DekoShapes.index(state.m_61143_(f_54117_))];
    }
}
