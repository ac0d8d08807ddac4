// Stand-in for net.minecraft.world.level.block.VineBlock (outside code that cannot be had here); members as the pack calls them.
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

/** Vines on the side faces and the ceiling of their cell. */
public class VineBlock extends Block {
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty f_57833_ = UP;
    public static final BooleanProperty f_57834_ = NORTH;
    public static final BooleanProperty f_57835_ = EAST;
    public static final BooleanProperty f_57836_ = SOUTH;
    public static final BooleanProperty f_57837_ = WEST;

    public VineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(UP, false).setValue(NORTH, false).setValue(EAST, false)
                .setValue(SOUTH, false).setValue(WEST, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(UP, NORTH, EAST, SOUTH, WEST);
    }

    public static BooleanProperty getPropertyForFace(Direction d) {
        return switch (d) {
            case UP -> UP;
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case EAST -> EAST;
            case WEST -> WEST;
            // Direction.DOWN throws here, unlike Minecraft, whose face map has no DOWN entry, so
            // the lookup there gives null.
            default -> throw new IllegalArgumentException(d + " is not a valid vine face");
        };
    }
    public static BooleanProperty m_57883_(Direction d) { return getPropertyForFace(d); }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        VoxelShape s = Shapes.empty();
        if (state.getValue(UP)) s = Shapes.or(s, Block.box(0, 15, 0, 16, 16, 16));
        if (state.getValue(NORTH)) s = Shapes.or(s, Block.box(0, 0, 0, 16, 16, 1));
        if (state.getValue(SOUTH)) s = Shapes.or(s, Block.box(0, 0, 15, 16, 16, 16));
        if (state.getValue(WEST)) s = Shapes.or(s, Block.box(0, 0, 0, 1, 16, 16));
        if (state.getValue(EAST)) s = Shapes.or(s, Block.box(15, 0, 0, 16, 16, 16));
        return s.isEmpty() ? Shapes.block() : s;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.empty(); }
}
