// Stand-in for net.minecraft.world.level.block.LeavesBlock (outside code that cannot be had here); members as the pack calls them.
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

/** Leaves: a distance to the nearest log (decay is not simulated here), persistent when placed by hand. */
public class LeavesBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty DISTANCE = BlockStateProperties.DISTANCE;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty PERSISTENT = BlockStateProperties.PERSISTENT;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty f_54418_ = DISTANCE;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty f_54419_ = PERSISTENT;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty f_221367_ = WATERLOGGED;

    public LeavesBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(DISTANCE, 7).setValue(PERSISTENT, false).setValue(WATERLOGGED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DISTANCE, PERSISTENT, WATERLOGGED);
    }

    /**
     * This is true for leaves at distance 7 that are not persistent, as in the real block, where
     * such leaves then decay on a random tick; this stub has no random-tick handler that removes
     * them.
     */
    @Override
    public boolean m_6724_(BlockState state) {
        return state.getValue(DISTANCE) == 7 && !state.getValue(PERSISTENT);
    }
}
