// Stand-in for net.minecraft.world.level.block.BedBlock (outside code that cannot be had here); members as the pack calls them.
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

/** A two-block bed: head and foot along its facing. */
public class BedBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final EnumProperty<net.minecraft.world.level.block.state.properties.BedPart> PART = BlockStateProperties.BED_PART;
    public static final BooleanProperty OCCUPIED = BlockStateProperties.OCCUPIED;
    public static final EnumProperty<net.minecraft.world.level.block.state.properties.BedPart> f_49440_ = PART;
    public static final BooleanProperty f_49441_ = OCCUPIED;
    /**
     * This stub uses one slab from 3 to 9 pixels high for every facing. The game's bed shape also
     * has legs below it.
     */
    private static final VoxelShape SHAPE = Block.box(0, 3, 0, 16, 9, 16);

    private final net.minecraft.world.item.DyeColor color;

    /**
     * No shape-update or break handling is overridden in this stub, so removing one half leaves
     * the other. The game removes both halves.
     */
    public BedBlock(net.minecraft.world.item.DyeColor color, BlockBehaviour.Properties properties) {
        super(properties);
        this.color = color;
        registerDefaultState(defaultBlockState().setValue(PART, net.minecraft.world.level.block.state.properties.BedPart.FOOT).setValue(OCCUPIED, false));
    }

    public net.minecraft.world.item.DyeColor getColor() { return color; }
    public net.minecraft.world.item.DyeColor m_49554_() { return color; }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, OCCUPIED);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return SHAPE; }

    /** The direction from this half to the other half. */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(PART) == net.minecraft.world.level.block.state.properties.BedPart.HEAD ? facing.getOpposite() : facing;
    }
    public static Direction m_49557_(BlockState state) { return getConnectedDirection(state); }

    /** setPlacedBy: the placed foot puts the head half on the cell it faces */
    @Override
    public void m_6402_(net.minecraft.world.level.Level level, BlockPos pos, BlockState state,
            net.minecraft.world.entity.LivingEntity placer, net.minecraft.world.item.ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        if (!level.m_5776_()) {
            // This stub only sets the head. The game also reports a block update at the foot and
            // updates the neighbours' shapes after placing it.
            level.m_7731_(pos.m_121945_(state.getValue(FACING)),
                    state.setValue(PART, net.minecraft.world.level.block.state.properties.BedPart.HEAD), 3);
        }
    }

    /**
     * use: the player lies down on the head half; an occupied bed says so. (Time of day, distance, monsters and
     * the dimension's bed rule are not checked here.)
     */
    @Override
    public net.minecraft.world.InteractionResult m_6227_(BlockState state, net.minecraft.world.level.Level level,
            BlockPos pos, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hit) {
        if (level.m_5776_()) {
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        if (state.getValue(PART) != net.minecraft.world.level.block.state.properties.BedPart.HEAD) {
            pos = pos.m_121945_(state.getValue(FACING));
            state = level.m_8055_(pos);
            if (state.m_60734_() != this) {
                return net.minecraft.world.InteractionResult.CONSUME;
            }
        }
        if (state.getValue(OCCUPIED)) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_("block.minecraft.bed.occupied"), true);
        } else {
            player.m_5802_(pos);
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /**
     * This stub always returns null. The game returns a bed block entity that carries the bed's
     * colour.
     */
    @Override
    public net.minecraft.world.level.block.entity.BlockEntity m_142194_(BlockPos pos, BlockState state) { return null; }
}
