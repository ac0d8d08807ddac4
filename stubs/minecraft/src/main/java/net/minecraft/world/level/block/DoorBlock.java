// Stand-in for net.minecraft.world.level.block.DoorBlock (outside code that cannot be had here); members as the pack calls them.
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

/** A two-block-high door that opens by hand (if its set allows) and hinges left or right. */
public class DoorBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.DoorHingeSide> HINGE = BlockStateProperties.DOOR_HINGE;
    /**
     * POWERED is only copied between halves here. This class has no neighbour-change handling, so
     * unlike Minecraft a redstone signal never sets it or opens the door.
     */
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<Direction> f_52726_ = FACING;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty f_52727_ = OPEN;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.DoorHingeSide> f_52728_ = HINGE;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty f_52729_ = POWERED;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.DoubleBlockHalf> f_52730_ = HALF;

    private final net.minecraft.world.level.block.state.properties.BlockSetType type;

    public DoorBlock(BlockBehaviour.Properties properties, net.minecraft.world.level.block.state.properties.BlockSetType type) {
        super(properties);
        this.type = type;
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(OPEN, false)
                .setValue(HINGE, net.minecraft.world.level.block.state.properties.DoorHingeSide.LEFT).setValue(POWERED, false)
                .setValue(HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER));
    }

    public DoorBlock(BlockBehaviour.Properties properties) {
        this(properties, net.minecraft.world.level.block.state.properties.BlockSetType.OAK);
    }

    public net.minecraft.world.level.block.state.properties.BlockSetType type() { return type; }
    public net.minecraft.world.level.block.state.properties.BlockSetType m_278711_() { return type; }

    /** Opens or closes the door (both halves share the state, so the lower one is enough to set). */
    public void setOpen(net.minecraft.world.entity.Entity entity, net.minecraft.world.level.Level level, BlockState state, BlockPos pos, boolean open) {
        if (!state.is(this) || state.getValue(OPEN) == open) return;
        // Unlike Minecraft, which writes only the given half, plays the set's open or close sound
        // and lets the other half follow through updateShape, this stub writes both halves itself
        // and plays no sound. A use call therefore opens both halves at once.
        level.setBlock(pos, state.setValue(OPEN, open), Block.UPDATE_CLIENTS | Block.UPDATE_IMMEDIATE);
        BlockPos other = state.getValue(HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        BlockState otherState = level.getBlockState(other);
        if (otherState.is(this)) level.setBlock(other, otherState.setValue(OPEN, open), Block.UPDATE_CLIENTS | Block.UPDATE_IMMEDIATE);
        level.gameEvent(entity, open ? net.minecraft.world.level.gameevent.GameEvent.BLOCK_OPEN : net.minecraft.world.level.gameevent.GameEvent.BLOCK_CLOSE, pos);
    }
    public void m_153165_(net.minecraft.world.entity.Entity entity, net.minecraft.world.level.Level level, BlockState state, BlockPos pos, boolean open) {
        setOpen(entity, level, state, pos, open);
    }

    /** use: a door whose set opens by hand opens or closes (both halves); any other passes. */
    @Override
    public net.minecraft.world.InteractionResult m_6227_(BlockState state, net.minecraft.world.level.Level level, BlockPos pos,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hit) {
        if (!type.canOpenByHand()) return net.minecraft.world.InteractionResult.PASS;
        setOpen(player, level, state, pos, !state.getValue(OPEN));
        return level.m_5776_() ? net.minecraft.world.InteractionResult.SUCCESS : net.minecraft.world.InteractionResult.CONSUME;
    }

    /**
     * updateShape: a half whose other half (above the lower, below the upper) is no longer this door's other half
     * becomes air; otherwise it takes the other half's facing, open, hinge and powered.
     */
    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbour, net.minecraft.world.level.LevelAccessor level,
            BlockPos pos, BlockPos neighbourPos) {
        net.minecraft.world.level.block.state.properties.DoubleBlockHalf half = state.getValue(HALF);
        // Unlike Minecraft, a lower half whose block below can no longer hold it is not turned to
        // air on a DOWN update here. Only the half-pairing check below applies.
        if (dir.getAxis() != Direction.Axis.Y
                || (half == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER) != (dir == Direction.UP)) {
            return super.m_7417_(state, dir, neighbour, level, pos, neighbourPos);
        }
        return neighbour.is(this) && neighbour.getValue(HALF) != half
                ? state.setValue(FACING, neighbour.getValue(FACING)).setValue(OPEN, neighbour.getValue(OPEN))
                        .setValue(HINGE, neighbour.getValue(HINGE)).setValue(POWERED, neighbour.getValue(POWERED))
                : Blocks.AIR.defaultBlockState();
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HALF, FACING, OPEN, HINGE, POWERED);
    }

    public boolean isOpen(BlockState state) { return state.getValue(OPEN); }
    public boolean m_52815_(BlockState state) { return isOpen(state); }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        Direction facing = state.getValue(FACING);
        boolean open = state.getValue(OPEN);
        boolean right = state.getValue(HINGE) == net.minecraft.world.level.block.state.properties.DoorHingeSide.RIGHT;
        Direction side = open ? (right ? facing.getCounterClockWise() : facing.getClockWise()) : facing;
        return switch (side) {
            case NORTH -> Block.box(0, 0, 13, 16, 16, 16);
            case SOUTH -> Block.box(0, 0, 0, 16, 16, 3);
            case WEST -> Block.box(13, 0, 0, 16, 16, 16);
            default -> Block.box(0, 0, 0, 3, 16, 16);
        };
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) { return state.setValue(FACING, rotation.rotate(state.getValue(FACING))); }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return mirror == Mirror.NONE ? state : state.rotate(mirror.getRotation(state.getValue(FACING))).cycle(HINGE);
    }
}
