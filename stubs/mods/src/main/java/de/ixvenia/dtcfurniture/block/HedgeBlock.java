// Stand-in for de.ixvenia.dtcfurniture.block.HedgeBlock (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcfurniture.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A hedge: a centre post with arms towards the neighbours it connects to. */
public class HedgeBlock extends Block {
    public HedgeBlock(Block.Properties properties) {
        super(properties);
        m_49959_(m_49965_().m_61090_()
                .m_61124_(BlockStateProperties.NORTH, false).m_61124_(BlockStateProperties.SOUTH, false)
                .m_61124_(BlockStateProperties.WEST, false).m_61124_(BlockStateProperties.EAST, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.NORTH, BlockStateProperties.SOUTH, BlockStateProperties.WEST,
                BlockStateProperties.EAST);
    }

    private static VoxelShape hedge(BlockState state) {
        VoxelShape shape = Shapes.box(0.25, 0.0, 0.25, 0.75, 1.0, 0.75);
        if (state.getValue(BlockStateProperties.NORTH)) shape = Shapes.or(shape, Shapes.box(0.25, 0.0, 0.0, 0.75, 1.0, 0.25));
        if (state.getValue(BlockStateProperties.SOUTH)) shape = Shapes.or(shape, Shapes.box(0.25, 0.0, 0.75, 0.75, 1.0, 1.0));
        if (state.getValue(BlockStateProperties.WEST)) shape = Shapes.or(shape, Shapes.box(0.0, 0.0, 0.25, 0.25, 1.0, 0.75));
        if (state.getValue(BlockStateProperties.EAST)) shape = Shapes.or(shape, Shapes.box(0.75, 0.0, 0.25, 1.0, 1.0, 0.75));
        return shape;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state);
    }

    /** The hedge's shape for the state. */
    public VoxelShape shape(BlockState state) {
        return hedge(state);
    }
}
