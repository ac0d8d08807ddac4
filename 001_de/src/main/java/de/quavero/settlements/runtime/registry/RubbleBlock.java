/*
 * Defines a low, irregular block. Its two shape overrides return one shared four-part shape, a
 * third override returns the constant from Shapes.m_83040_(), and the path check always answers
 * false. The shape is built once in a static field, so every instance at every position reuses the
 * same VoxelShape object.
 */
package de.quavero.settlements.runtime.registry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class RubbleBlock extends Block {
    /**
     * Four coordinate sets joined into one shape; no coordinate leaves the 0 to 16 range.
     */
    private static final VoxelShape SHAPE = Shapes.m_83124_(
            Block.m_49796_(0.5D, 0.0D, 2.0D, 10.5D, 4.0D, 11.5D),
            Block.m_49796_(6.0D, 0.0D, 1.0D, 15.5D, 6.5D, 12.5D),
            Block.m_49796_(8.0D, 0.0D, 8.0D, 16.0D, 3.5D, 16.0D),
            Block.m_49796_(1.0D, 0.0D, 10.0D, 8.5D, 2.5D, 16.0D)
    );

    public RubbleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * This override and the one below return the same SHAPE object, so the two queries can never
     * disagree.
     */
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.m_83040_();
    }

    /**
     * Returns false for every PathComputationType, whatever the state or position.
     */
    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return false;
    }
}
