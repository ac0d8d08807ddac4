// Stand-in for net.minecraft.world.level.block.StairBlock (outside code that cannot be had here); members as the pack calls them.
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

/** Stairs: a half-block step plus a raised half toward the facing side. */
public class StairBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.Half> HALF = BlockStateProperties.HALF;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.StairsShape> SHAPE = BlockStateProperties.STAIRS_SHAPE;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<Direction> f_56841_ = FACING;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.Half> f_56842_ = HALF;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.StairsShape> f_56843_ = SHAPE;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty f_56844_ = WATERLOGGED;

    private final BlockState baseState;

    public StairBlock(BlockState baseState, BlockBehaviour.Properties properties) {
        super(properties);
        this.baseState = baseState;
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH)
                .setValue(HALF, net.minecraft.world.level.block.state.properties.Half.BOTTOM)
                .setValue(SHAPE, net.minecraft.world.level.block.state.properties.StairsShape.STRAIGHT).setValue(WATERLOGGED, false));
    }

    public BlockState baseState() { return baseState; }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF, SHAPE, WATERLOGGED);
    }

    /**
     * This ignores SHAPE and always builds a straight stair from a half slab plus one step, while
     * the real class builds inner and outer corner shapes from that property.
     */
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        boolean top = state.getValue(HALF) == net.minecraft.world.level.block.state.properties.Half.TOP;
        VoxelShape slab = top ? Block.box(0, 8, 0, 16, 16, 16) : Block.box(0, 0, 0, 16, 8, 16);
        double y0 = top ? 0 : 8, y1 = top ? 8 : 16;
        VoxelShape step = switch (state.getValue(FACING)) {
            case NORTH -> Block.box(0, y0, 0, 16, y1, 8);
            case SOUTH -> Block.box(0, y0, 8, 16, y1, 16);
            case WEST -> Block.box(0, y0, 0, 8, y1, 16);
            default -> Block.box(8, y0, 0, 16, y1, 16);
        };
        return Shapes.or(slab, step);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) { return state.setValue(FACING, rotation.rotate(state.getValue(FACING))); }

    /**
     * Only FACING is turned, while the real mirror also swaps left and right corner shapes, so an
     * inner_left stair stays inner_left here after a mirror.
     */
    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) { return state.rotate(mirror.getRotation(state.getValue(FACING))); }
}
