// Stand-in for net.minecraft.world.level.block.CrossCollisionBlock (outside code that cannot be had here); members as the pack calls them.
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

/** A post with arms toward its four horizontal neighbours (fences, bars, panes). */
public class CrossCollisionBlock extends Block {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public static final BooleanProperty f_52309_ = NORTH;
    public static final BooleanProperty f_52310_ = EAST;
    public static final BooleanProperty f_52311_ = SOUTH;
    public static final BooleanProperty f_52312_ = WEST;
    public static final BooleanProperty f_52313_ = WATERLOGGED;

    private final float postHalf;
    private final float armHalf;
    private final float height;
    private final float collisionHeight;

    /**
     * Both widths come in as full widths and are halved here, and the fifth number is ignored.
     * Minecraft's constructor takes half-widths and reads all five numbers (post height, arm
     * heights, collision height), so the subclasses in this stub pass a different order. A fence
     * still ends up with the same 4-pixel post.
     */
    protected CrossCollisionBlock(float postWidth, float armWidth, float height, float collisionHeight, float unused, BlockBehaviour.Properties properties) {
        super(properties);
        this.postHalf = postWidth / 2.0F;
        this.armHalf = armWidth / 2.0F;
        this.height = height;
        this.collisionHeight = collisionHeight;
        registerDefaultState(defaultBlockState().setValue(NORTH, false).setValue(EAST, false).setValue(SOUTH, false)
                .setValue(WEST, false).setValue(WATERLOGGED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, WEST, SOUTH, WATERLOGGED);
    }

    /**
     * Post and arms share the one height h here, while Minecraft builds the arms to heights of
     * their own.
     */
    protected VoxelShape shape(BlockState state, double h) {
        double p0 = 8 - postHalf, p1 = 8 + postHalf, a0 = 8 - armHalf, a1 = 8 + armHalf;
        VoxelShape s = Block.box(p0, 0, p0, p1, h, p1);
        if (state.getValue(NORTH)) s = Shapes.or(s, Block.box(a0, 0, 0, a1, h, a1));
        if (state.getValue(SOUTH)) s = Shapes.or(s, Block.box(a0, 0, a0, a1, h, 16));
        if (state.getValue(WEST)) s = Shapes.or(s, Block.box(0, 0, a0, a1, h, a1));
        if (state.getValue(EAST)) s = Shapes.or(s, Block.box(a0, 0, a0, 16, h, a1));
        return s;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return shape(state, height); }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return shape(state, collisionHeight); }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        if (rotation == Rotation.NONE) return state;
        BlockState s = state;
        for (Direction d : Direction.Plane.HORIZONTAL) s = s.setValue(prop(rotation.rotate(d)), state.getValue(prop(d)));
        return s;
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return switch (mirror) {
            case LEFT_RIGHT -> state.setValue(NORTH, state.getValue(SOUTH)).setValue(SOUTH, state.getValue(NORTH));
            case FRONT_BACK -> state.setValue(EAST, state.getValue(WEST)).setValue(WEST, state.getValue(EAST));
            default -> state;
        };
    }

    private static BooleanProperty prop(Direction d) {
        return switch (d) {
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            default -> EAST;
        };
    }
}
