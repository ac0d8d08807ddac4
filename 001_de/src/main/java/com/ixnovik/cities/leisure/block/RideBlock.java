package com.ixnovik.cities.leisure.block;

import com.ixnovik.cities.leisure.LeisureActions;
import com.ixnovik.cities.leisure.ride.RideEntity;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Behaviour shared by the ride blocks. While a {@link RideEntity} is on the
 * block, {@link LeisureProperties#IN_USE} is set; a scheduled tick clears it
 * once no ride entity is found any more.
 */
public abstract class RideBlock extends HorizontalDirectionalBlock {

    /** Delay between checks whether the ride is still occupied. */
    private static final int WATCH_TICKS = 40;

    /**
     * One shape per horizontal facing, indexed by ShapeUtil.index.
     */
    private final VoxelShape[] shapes;
    /**
     * Null when no collision boxes were given; the collision method then returns an empty shape.
     */
    private final VoxelShape[] collisions;

    protected RideBlock(BlockBehaviour.Properties properties, double[] shapeBoxes, double[] collisionBoxes) {
        super(properties);
        m_49959_(this.f_49792_.m_61090_()
            .m_61124_(f_54117_, Direction.NORTH)
            .m_61124_(LeisureProperties.IN_USE, false));
        this.shapes = ShapeUtil.rotations(shapeBoxes);
        // Passing null collision boxes is allowed and means the ride has no collision.
        this.collisions = collisionBoxes == null ? null : ShapeUtil.rotations(collisionBoxes);
    }

    /** Starts a ride for the player on this block. */
    public abstract boolean startRide(ServerLevel level, BlockPos pos, BlockState state,
        ServerPlayer player, Vec3 clicked);

    /**
     * The state to settle back to when the ride ends. Subclasses may override
     * this to reset their pose.
     */
    protected BlockState restState(BlockState state, ServerLevel level, BlockPos pos,
        RideEntity ride) {
        return state;
    }

    /** Set {@link LeisureProperties#IN_USE} and keep it set for the watch window. */
    protected static void markInUse(ServerLevel level, BlockPos pos, BlockState state) {
        // The flag is written only when it changes, which avoids a redundant update while the ride
        // stays busy.
        if (!state.m_61143_(LeisureProperties.IN_USE)) {
            level.m_7731_(pos, state.m_61124_(LeisureProperties.IN_USE, true), 2);
        }
        // A check is scheduled on every call, so the watch window restarts each time the block is
        // marked.
        level.m_186460_(pos, state.m_60734_(), WATCH_TICKS);
    }

    /** Resets the block to its rest state and clears {@link LeisureProperties#IN_USE}. */
    public void endRide(ServerLevel level, BlockPos pos, RideEntity ride) {
        // The state is read again because the block may have changed since the ride started.
        BlockState state = level.m_8055_(pos);
        // If the block was replaced, nothing is written.
        if (state.m_60734_() == this) {
            level.m_7731_(pos,
                restState(state, level, pos, ride).m_61124_(LeisureProperties.IN_USE, false), 2);
        }
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Once the flag is clear, for example after endRide, the tick ends without rescheduling,
        // which stops the polling.
        if (!state.m_61143_(LeisureProperties.IN_USE)) {
            return;
        }
        // Any RideEntity found at the position counts as still occupying the block.
        if (RideEntity.find(level, pos, RideEntity.class) == null) {
            // No ride entity left: clear the flag.
            level.m_7731_(pos, state.m_61124_(LeisureProperties.IN_USE, false), 2);
        } else {
            // While a ride remains, the check repeats every WATCH_TICKS, 40 ticks.
            level.m_186460_(pos, this, WATCH_TICKS);
        }
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, LeisureProperties.IN_USE);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    // ---- interaction ---------------------------------------------------

    /**
     * A sneak-click passes; any other click activates the block for a server
     * player.
     */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
        Player player, BlockHitResult hit) {
        // Sneaking passes the click on. Any other click activates the block only for a server
        // player, but reports SUCCESS on both sides.
        if (!player.m_6144_()) {
            if (player instanceof ServerPlayer serverPlayer) {
                LeisureActions.activate(serverPlayer, pos, hit.m_82450_());
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    // ---- shape ---------------------------------------------------------

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter getter, BlockPos pos,
        CollisionContext context) {
        return shapes[ShapeUtil.index(state.m_61143_(f_54117_))];
    }

    /** Empty collision when no collision boxes were given. */
    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter getter, BlockPos pos,
        CollisionContext context) {
        // An empty shape means entities pass through the ride when no collision boxes were given.
        return collisions == null
            ? Shapes.m_83040_()
            : collisions[ShapeUtil.index(state.m_61143_(f_54117_))];
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader reader, BlockPos pos) {
        return true;
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter getter, BlockPos pos,
        PathComputationType pathType) {
        // Returns false for every path type.
        return false;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter getter, BlockPos pos) {
        // Returns true for every state.
        return true;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
        Player player, InteractionHand hand, BlockHitResult hit) {
        return Port211.use(state, level, pos, player, hand, hit, null, this::useWithoutItem);
    }
}
