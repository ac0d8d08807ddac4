// Stand-in for net.minecraft.world.level.block.BushBlock (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A plant without collision that needs dirt-like ground below. */
public class BushBlock extends Block {
    public BushBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Whether the plant may stand on that block (dirt, grass, farmland, moss ...). */
    protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) {
        Block b = state.getBlock();
        // The game checks the dirt block tag plus farmland here; this stub uses a fixed list of
        // blocks, so a block added to that tag is not accepted.
        return b == Blocks.GRASS_BLOCK || b == Blocks.DIRT || b == Blocks.COARSE_DIRT || b == Blocks.PODZOL
                || b == Blocks.FARMLAND || b == Blocks.MOSS_BLOCK || b == Blocks.ROOTED_DIRT || b == Blocks.MUD;
    }
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) { return m_6266_(state, level, pos); }

    @Override
    public boolean m_7898_(BlockState state, net.minecraft.world.level.LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        return m_6266_(level.getBlockState(below), level, below);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.empty(); }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Block.box(2.0, 0.0, 2.0, 14.0, 13.0, 14.0);
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return state.getFluidState().isEmpty(); }
}
