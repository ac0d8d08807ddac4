// Stand-in for net.minecraft.world.level.block.ChainBlock (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A chain: a thin pillar, can be waterlogged. */
public class ChainBlock extends RotatedPillarBlock {
    /**
     * WATERLOGGED is stored, but this class reads it in no fluid or placement method, unlike
     * Minecraft's chain, where a waterlogged chain holds a water source.
     */
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    private static final VoxelShape Y_AXIS = Block.box(6.5, 0.0, 6.5, 9.5, 16.0, 9.5);
    private static final VoxelShape Z_AXIS = Block.box(6.5, 6.5, 0.0, 9.5, 9.5, 16.0);
    private static final VoxelShape X_AXIS = Block.box(0.0, 6.5, 6.5, 16.0, 9.5, 9.5);

    public ChainBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(WATERLOGGED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(WATERLOGGED, AXIS);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return switch (state.getValue(AXIS)) {
            case X -> X_AXIS;
            case Z -> Z_AXIS;
            default -> Y_AXIS;
        };
    }
}
