// Stand-in for net.minecraft.world.level.block.RotatedPillarBlock (outside code that cannot be had here); members as the pack calls them.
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

/** A pillar (log) lying along one axis. */
public class RotatedPillarBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<Direction.Axis> f_55923_ = AXIS;

    /**
     * Unlike Minecraft's RotatedPillarBlock, this stub has no getStateForPlacement override, so it
     * never sets AXIS from the clicked face's axis the way the real block does when placed.
     */
    public RotatedPillarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(AXIS, Direction.Axis.Y));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) { return rotatePillar(state, rotation); }

    public static BlockState rotatePillar(BlockState state, Rotation rotation) {
        if (rotation != Rotation.CLOCKWISE_90 && rotation != Rotation.COUNTERCLOCKWISE_90) return state;
        return switch (state.getValue(AXIS)) {
            case X -> state.setValue(AXIS, Direction.Axis.Z);
            case Z -> state.setValue(AXIS, Direction.Axis.X);
            default -> state;
        };
    }
    public static BlockState m_154376_(BlockState state, Rotation rotation) { return rotatePillar(state, rotation); }
}
