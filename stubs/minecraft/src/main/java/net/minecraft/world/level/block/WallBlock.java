// Stand-in for net.minecraft.world.level.block.WallBlock (outside code that cannot be had here); members as the pack calls them.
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

/** A wall: a post (up) with low or tall sides. */
public class WallBlock extends Block {
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> EAST_WALL = BlockStateProperties.EAST_WALL;
    public static final EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> NORTH_WALL = BlockStateProperties.NORTH_WALL;
    public static final EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> SOUTH_WALL = BlockStateProperties.SOUTH_WALL;
    public static final EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> WEST_WALL = BlockStateProperties.WEST_WALL;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public static final BooleanProperty f_57949_ = UP;
    public static final EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> f_57950_ = EAST_WALL;
    public static final EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> f_57951_ = NORTH_WALL;
    public static final EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> f_57952_ = SOUTH_WALL;
    public static final EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> f_57953_ = WEST_WALL;
    public static final BooleanProperty f_57954_ = WATERLOGGED;

    public WallBlock(BlockBehaviour.Properties properties) {
        super(properties);
        var none = net.minecraft.world.level.block.state.properties.WallSide.NONE;
        registerDefaultState(defaultBlockState().setValue(UP, true).setValue(NORTH_WALL, none).setValue(EAST_WALL, none)
                .setValue(SOUTH_WALL, none).setValue(WEST_WALL, none).setValue(WATERLOGGED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(UP, NORTH_WALL, EAST_WALL, WEST_WALL, SOUTH_WALL, WATERLOGGED);
    }

    /**
     * The shape is rebuilt from the state on every call here, where Minecraft builds one shape per
     * state once and looks it up; the boxes come out the same.
     */
    private static VoxelShape shape(BlockState state, double postH, double lowH, double tallH) {
        VoxelShape s = state.getValue(UP) ? Block.box(4, 0, 4, 12, postH, 12) : Shapes.empty();
        s = side(s, state.getValue(NORTH_WALL), lowH, tallH, 5, 0, 11, 11);
        s = side(s, state.getValue(SOUTH_WALL), lowH, tallH, 5, 5, 11, 16);
        s = side(s, state.getValue(WEST_WALL), lowH, tallH, 0, 5, 11, 11);
        s = side(s, state.getValue(EAST_WALL), lowH, tallH, 5, 5, 16, 11);
        return s;
    }

    private static VoxelShape side(VoxelShape s, net.minecraft.world.level.block.state.properties.WallSide side, double lowH, double tallH,
            double x0, double z0, double x1, double z1) {
        return switch (side) {
            case LOW -> Shapes.or(s, Block.box(x0, 0, z0, x1, lowH, z1));
            case TALL -> Shapes.or(s, Block.box(x0, 0, z0, x1, tallH, z1));
            default -> s;
        };
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return shape(state, 16, 14, 16); }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return shape(state, 24, 24, 24); }
}
