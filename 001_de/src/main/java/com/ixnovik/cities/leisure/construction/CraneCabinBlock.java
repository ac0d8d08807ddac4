/*
 * Builds a four-cell crane cabin from a single placement and keeps the cells acting as one block.
 * Placement makes the clicked cell the rear-lower cell, and on the server the other three cells
 * are filled from that same state, each with its own part. Breaking any cell first finds the
 * rear-lower anchor, lets the front-lower block entity roll its loot, and then breaks the rest
 * together. Every cell carries the same facing, and OPEN is kept in step across the two rear
 * cells, which switches their door shapes and decides whether a player outside may sit. Only the
 * front cells offer seats, and only the front-lower cell opens the storage box.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.ixnovik.cities.leisure.seat.LeisureSeat;
import com.ixnovik.cities.leisure.seat.SeatSpec;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A crane cabin of four cells, two deep and two high. The front-lower cell holds the seat and the
 * storage box, the rear cells hold the door.
 */
public class CraneCabinBlock extends HorizontalDirectionalBlock implements LeisureSeat, EntityBlock {

    public static final MapCodec<CraneCabinBlock> CODEC = Port211.simpleCodec(CraneCabinBlock::new);

    /*
     * xMin, yMin, zMin, xMax, yMax, zMax of every solid piece, in pixels, six values per box.
     */
    private static final double[] SIDES_LOW = {
        0, 1, 0, 1, 16, 16,
        15, 1, 0, 16, 16, 16
    };

    /** Same planes, one layer up. */
    private static final double[] SIDES_UP = {
        0, 0, 0, 1, 16, 16,
        15, 0, 0, 16, 16, 16
    };

    /**
     * The floor is a one-pixel plate, which is why SIDES_LOW starts at y 1 and the lower walls
     * rest on it instead of overlapping it.
     */
    private static final double[] FLOOR = {0, 0, 0, 16, 1, 16};

    /**
     * The roof fills the top 1.5 pixels of each upper cell, so the upper front and door panels
     * stop at 14.5 to meet it.
     */
    private static final double[] ROOF = {0, 14.5, 0, 16, 16, 16};

    /**
     * Front panels sit between the side walls, x 1 to 15, so the three walls don't overlap at the
     * corners.
     */
    private static final double[] FRONT_LOW = {1, 1, 0, 15, 16, 1};
    private static final double[] FRONT_UP = {1, 0, 0, 15, 14.5, 1};

    /**
     * Four boxes: a low block, a tall plate behind it at z 11.5 to 12.5 reaching y 15, and two low
     * blocks against each side wall.
     */
    private static final double[] SEAT = {
        4.5, 1, 7, 11.5, 7.5, 12.5,
        4.5, 7.5, 11.5, 11.5, 15, 12.5,
        1, 1, 4, 4, 7, 10,
        12, 1, 4, 15, 7, 10
    };

    /**
     * Shut, the door is a plate across the rear face at z 15 to 16; open, it becomes a thin slab
     * at x 1 to 2 along one side wall, leaving the rear face passable.
     */
    private static final double[] DOOR_LOW_SHUT = {1, 1, 15, 15, 16, 16};
    private static final double[] DOOR_UP_SHUT = {1, 0, 15, 15, 14.5, 16};
    private static final double[] DOOR_LOW_OPEN = {1, 1, 1.5, 2, 16, 15};
    private static final double[] DOOR_UP_OPEN = {1, 0, 1.5, 2, 14.5, 15};

    /**
     * Every six values make one box, so FLOOR 6 + SIDES_LOW 12 + FRONT_LOW 6 + SEAT 24 gives 48
     * values, eight boxes, turned by ShapeUtil.rotations into an array read with ShapeUtil.index
     * of the facing.
     */
    private static final VoxelShape[] FRONT_LOWER = ShapeUtil.rotations(concat(FLOOR, SIDES_LOW, FRONT_LOW, SEAT));
    private static final VoxelShape[] FRONT_UPPER = ShapeUtil.rotations(concat(SIDES_UP, FRONT_UP, ROOF));

    /**
     * Both door states are built in advance, so the shape lookup only has to switch on OPEN.
     */
    private static final VoxelShape[] REAR_LOWER_SHUT = ShapeUtil.rotations(concat(FLOOR, SIDES_LOW, DOOR_LOW_SHUT));
    private static final VoxelShape[] REAR_LOWER_OPEN = ShapeUtil.rotations(concat(FLOOR, SIDES_LOW, DOOR_LOW_OPEN));
    private static final VoxelShape[] REAR_UPPER_SHUT = ShapeUtil.rotations(concat(SIDES_UP, ROOF, DOOR_UP_SHUT));
    private static final VoxelShape[] REAR_UPPER_OPEN = ShapeUtil.rotations(concat(SIDES_UP, ROOF, DOOR_UP_OPEN));

    /**
     * The two specs differ only in the first value, by 16 pixels, which is exactly one cell and
     * matches the upper front cell sitting one block above the lower one.
     */
    private static final SeatSpec SEAT_LOWER = SeatSpec.single(7.5, 8, 9.5, 0);
    private static final SeatSpec SEAT_UPPER = SeatSpec.single(-8.5, 8, 9.5, 0);

    public CraneCabinBlock(final BlockBehaviour.Properties properties) {
        super(properties);

        // The default state is a front-lower cell facing north with the door shut; placement
        // replaces the part and facing, while OPEN stays false on every new cell.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(KranProperties.CABIN_PART, KranProperties.CabinPart.FRONT_LOWER)
                .m_61124_(ConstructionProperties.OPEN, false));
    }

    /**
     * Sums all lengths first, then copies each array in argument order into one result. Called
     * with no arrays, it returns an empty array.
     */
    private static double[] concat(final double[]... parts) {
        int length = 0;

        for (final double[] part : parts) {
            length += part.length;
        }

        final double[] result = new double[length];
        int offset = 0;

        for (final double[] part : parts) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }

        return result;
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    protected void m_7926_(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, KranProperties.CABIN_PART, ConstructionProperties.OPEN);
    }

    private static KranProperties.CabinPart part(final BlockState state) {
        return state.m_61143_(KranProperties.CABIN_PART);
    }

    /**
     * Maps any cell to the rear-lower anchor: front cells step back against the facing, and upper
     * cells step down. Example: facing north, the front-upper cell at (0,65,-1) goes to (0,65,0),
     * then to (0,64,0).
     */
    private static BlockPos rearLower(final BlockPos pos, final BlockState state) {
        final KranProperties.CabinPart part = part(state);
        final BlockPos rear = part.front()
                ? pos.m_121945_(state.m_61143_(f_54117_).m_122424_())
                : pos;

        return part.lower() ? rear : rear.m_7495_();
    }

    /*
     * front-lower, front-upper, rear-lower, rear-upper — the four cells this cabin occupies, under
     * that facing, anchored from the rear-lower.
     */
    private static List<BlockPos> cells(final BlockPos rear, final Direction facing) {
        // The front lies one step along the facing from the rear. The list order matches ORDER, so
        // cells.get(i) is where part ORDER[i] belongs.
        final BlockPos front = rear.m_121945_(facing);

        return List.of(front, front.m_7494_(), rear, rear.m_7494_());
    }

    /**
     * Read with the same index as the list from cells(), both when filling cells on placement and
     * when checking them on break.
     */
    private static final KranProperties.CabinPart[] ORDER = {
        KranProperties.CabinPart.FRONT_LOWER, KranProperties.CabinPart.FRONT_UPPER, KranProperties.CabinPart.REAR_LOWER, KranProperties.CabinPart.REAR_UPPER
    };

    /**
     * Collision reuses the outline shape, so an open door's slab lets players walk through the
     * rear face.
     */
    public VoxelShape m_5940_(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return m_5939_(state, level, pos, context);
    }

    @Override
    public VoxelShape m_5939_(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        final int rotation = ShapeUtil.index(state.m_61143_(f_54117_));
        final boolean open = state.m_61143_(ConstructionProperties.OPEN);
        final KranProperties.CabinPart part = part(state);

        return switch (part) {
            case FRONT_LOWER -> FRONT_LOWER[rotation];
            case FRONT_UPPER -> FRONT_UPPER[rotation];
            case REAR_LOWER -> (open ? REAR_LOWER_OPEN : REAR_LOWER_SHUT)[rotation];
            case REAR_UPPER -> (open ? REAR_UPPER_OPEN : REAR_UPPER_SHUT)[rotation];
        };
    }

    public VoxelShape m_5909_(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return Shapes.m_83040_();
    }

    public boolean m_7420_(final BlockState state, final BlockGetter level, final BlockPos pos) {
        return true;
    }

    public float m_7749_(final BlockState state, final BlockGetter level, final BlockPos pos) {
        return 1;
    }

    @Nullable
    public BlockState m_5573_(final BlockPlaceContext context) {
        // The player's horizontal facing becomes the cabin facing and the clicked position becomes
        // the rear-lower cell, so the front cells extend away from the player.
        final Direction direction = context.m_8125_();
        final List<BlockPos> cells = cells(context.m_8083_(), direction);

        // The other three cells have to be free too.
        if (!MultiBlock.free(context, List.of(cells.get(0), cells.get(1), cells.get(3)))) {
            // Returning null cancels the placement when any of the three cells is blocked.
            return null;
        }

        // Only the rear-lower state is placed here; the other cells are written after placement.
        return m_49966_()
                .m_61124_(f_54117_, direction)
                .m_61124_(KranProperties.CABIN_PART, KranProperties.CabinPart.REAR_LOWER);
    }

    @Override
    public void m_6402_(final Level level, final BlockPos pos, final BlockState state, @Nullable final LivingEntity placer, final ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);

        // Filling happens only on the server and only for a rear-lower state, the one part this
        // block's placement produces.
        if (level.m_5776_() || part(state) != KranProperties.CabinPart.REAR_LOWER) {
            return;
        }

        final List<BlockPos> cells = cells(pos, state.m_61143_(f_54117_));

        for (int index = 0; index < ORDER.length; index++) {
            if (ORDER[index] != KranProperties.CabinPart.REAR_LOWER) {
                // Copies the placed state so facing and OPEN match, changing only the part; flag 3
                // updates neighbours and clients.
                level.m_7731_(cells.get(index), state.m_61124_(KranProperties.CABIN_PART, ORDER[index]), 3);
            }
        }

        // Every cell gets a block entity, but marking the front-lower one is what keeps this
        // player-built box from being treated as natural.
        if (level.m_7702_(cells.get(0)) instanceof CraneCabinBlockEntity cabin) {
            cabin.markPlayerPlaced();
        }
    }

    @Override
    public void m_5707_(final Level level, final BlockPos pos, final BlockState state, final Player player) {
        final Direction direction = state.m_61143_(f_54117_);
        // Any cell may be the one broken, so the anchor is rebuilt from that cell's own part and
        // facing.
        final List<BlockPos> cells = cells(rearLower(pos, state), direction);

        // Roll the box's loot before the cells are broken.
        if (!level.m_5776_() && level.m_7702_(cells.get(0)) instanceof final CraneCabinBlockEntity cabin && cabin.m_58900_().m_60713_(this)
                && cabin.m_58900_().m_61143_(f_54117_) == direction) {
            // Requires the front-lower cell to still be this block with the same facing, so a
            // block entity belonging to something else is not unpacked; the player is passed on to
            // the loot decision.
            cabin.m_59640_(player);
        }

        // The predicate only accepts a neighbour that is this block, has the same facing and has
        // the part ORDER gives for its index, so an adjacent separate cabin is left standing.
        MultiBlock.breakTogether(
                level,
                pos,
                player,
                cells.get(0),
                cells,
                (index, neighbour) -> neighbour.m_60713_(this) && neighbour.m_61143_(f_54117_) == direction && part(neighbour) == ORDER[index]
        );

        super.m_5707_(level, pos, state, player);
    }

    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos, final Player player, final BlockHitResult hit) {
        // Sneaking passes the click on instead of opening the box or toggling the door.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }

        final KranProperties.CabinPart part = part(state);

        // The front-upper cell has no interaction of its own.
        if (part == KranProperties.CabinPart.FRONT_UPPER) {
            return InteractionResult.PASS;
        }

        if (part == KranProperties.CabinPart.FRONT_LOWER) {
            // The menu opens and the stat counts only on the server, yet both sides return SUCCESS
            // so the client plays the hand swing.
            if (level instanceof ServerLevel && level.m_7702_(pos) instanceof final CraneCabinBlockEntity cabin) {
                player.m_5893_(cabin);
                player.m_36220_(Stats.f_12968_);
            }

            return InteractionResult.SUCCESS;
        }

        // The new value is the inverse of the clicked cell, and both rear cells receive it, so
        // they come back into step even if they differed.
        final boolean open = !state.m_61143_(ConstructionProperties.OPEN);

        if (!level.m_5776_()) {
            final BlockPos rearLower = rearLower(pos, state);

            for (final BlockPos door : List.of(rearLower, rearLower.m_7494_())) {
                final BlockState doorState = level.m_8055_(door);

                if (doorState.m_60713_(this) && !part(doorState).front()) {
                    // Flag 10 sends the change to clients without notifying neighbours; the front
                    // cells are skipped by the part check.
                    level.m_7731_(door, doorState.m_61124_(ConstructionProperties.OPEN, open), 10);
                }
            }

            // The pitch comes out between 0.9 and 1.0.
            level.m_5594_(
                    null,
                    pos,
                    open ? SoundEvents.f_12056_ : SoundEvents.f_12055_,
                    SoundSource.BLOCKS,
                    1,
                    level.m_213780_().m_188501_() * 0.1f + 0.9f
            );

            level.m_142346_(player, open ? GameEvent.f_157796_ : GameEvent.f_157793_, pos);
        }

        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_6810_(final BlockState state, final Level level, final BlockPos pos, final BlockState newState, final boolean movedByPiston) {
        Port211.preRemove(state, level, pos, newState);
        super.m_6810_(state, level, pos, newState, movedByPiston);

        // Neighbours are notified only when the block itself changes, so a door toggle, which
        // keeps the block, triggers no neighbour update.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel) {
            affectNeighborsAfterRemoval(state, (ServerLevel) level, pos, movedByPiston);
        }
    }

    protected void affectNeighborsAfterRemoval(final BlockState state, final ServerLevel level, final BlockPos pos, final boolean movedByPiston) {
        level.m_46717_(pos, state.m_60734_());
    }

    @Nullable
    public BlockEntity m_142194_(final BlockPos pos, final BlockState state) {
        // Created for every cell; the entity itself checks whether it sits in the front-lower cell
        // before acting as the box.
        return new CraneCabinBlockEntity(pos, state);
    }

    @Override
    public @Nullable SeatSpec seatSpec(final BlockState state) {
        // The rear cells return null, so they offer no seat.
        return switch (part(state)) {
            case FRONT_LOWER -> SEAT_LOWER;
            case FRONT_UPPER -> SEAT_UPPER;
            default -> null;
        };
    }

    @Override
    public boolean canSitDown(final BlockState state, final BlockPos pos, final Player player) {
        final BlockPos rearLower = rearLower(pos, state);
        final BlockState rearState = player.m_9236_().m_8055_(rearLower);

        // With the door open, anyone may sit.
        if (rearState.m_60713_(this) && rearState.m_61143_(ConstructionProperties.OPEN)) {
            return true;
        }

        // With the door shut, only a player already inside the cabin may sit down.
        final AABB area = new AABB(rearLower)
                .m_82367_(new AABB(rearLower.m_121945_(state.m_61143_(f_54117_))))
                .m_82363_(0, 1, 0)
                .m_82406_(0.05);

        // The area covers both lower cells, is stretched up one block and is padded by 0.05.
        // Example: rear-lower (0,64,0) facing north gives x -0.05 to 1.05, y 63.95 to 66.05, z
        // -1.05 to 1.05.
        return player.m_20191_().m_82381_(area);
    }

    /**
     * The cabin needs no support, so it survives anywhere.
     */
    public boolean m_7898_(final BlockState state, final LevelReader level, final BlockPos pos) {
        return true;
    }

    @Override
    public boolean m_7357_(final BlockState state, final BlockGetter level, final BlockPos pos, final PathComputationType type) {
        // Mobs never path through any cell, even with the door open.
        return false;
    }

    public InteractionResult m_6227_(final BlockState state, final Level level, final BlockPos pos, final Player player, final InteractionHand hand,
            final BlockHitResult hit) {
        // Hands the click to Port211.use, with useWithoutItem as the handler for a click without
        // an item.
        return Port211.use(state, level, pos, player, hand, hit, null, this::useWithoutItem);
    }
}
