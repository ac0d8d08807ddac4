package com.ixnovik.cities.leisure.block;

import com.ixnovik.cities.leisure.LeisureEntities;
import com.ixnovik.cities.leisure.ride.RideEntity;
import com.ixnovik.cities.leisure.ride.SwingEntity;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.Vec3;

/**
 * A swing seat. The {@code PIVOT} property stores the pivot height in whole cells, taken
 * from {@link SwingEntity#pivotHeight} on placement and again when the ride comes to rest.
 */
public class SwingSeatBlock extends RideBlock {

    public static final MapCodec<SwingSeatBlock> CODEC = Port211.simpleCodec(SwingSeatBlock::new);

    // The seat plank and the lower ends of its two chains.
    private static final double[] SHAPE = {
            2, 5.5, 5, 14, 7.5, 11,
            2, 7.5, 7.5, 3, 16, 8.5,
            13, 7.5, 7.5, 14, 16, 8.5
    };

    public SwingSeatBlock(BlockBehaviour.Properties properties) {
        // Unlike the other rides, no collision array is passed.
        super(properties, SHAPE, null);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(LeisureProperties.IN_USE, false)
                .m_61124_(LeisureProperties.PIVOT, 3));
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(LeisureProperties.PIVOT);
    }

    /**
     * The swing's pivot height at {@code pos}, rounded to whole cells. Used both on
     * {@link #m_5573_ placement} and for the {@link #restState rest state}.
     */
    public static int pivotCells(BlockGetter level, BlockPos pos) {
        // Math.round rounds halves up: 2.5 becomes 3 and 2.4 becomes 2. The result must be a value
        // PIVOT allows, or setting it on the state fails.
        return (int) Math.round(SwingEntity.pivotHeight(level, pos));
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The pivot is layered on top of the parent's placement state, measured from the world at
        // the moment of placement.
        return super.m_5573_(context)
                .m_61124_(LeisureProperties.PIVOT, pivotCells(context.m_43725_(), context.m_8083_()));
    }

    @Override
    protected BlockState restState(BlockState base, ServerLevel level, BlockPos pos, RideEntity ride) {
        // The pivot is measured again at rest, so changes around the swing since placement are
        // picked up.
        return base.m_61124_(LeisureProperties.PIVOT, pivotCells(level, pos));
    }

    /**
     * Seats a rider in seat 0 of this block's {@link SwingEntity}, spawning it if there is none yet.
     */
    @Override
    public boolean startRide(ServerLevel level, BlockPos pos, BlockState state,
                             ServerPlayer player, Vec3 hit) {
        SwingEntity swing = RideEntity.find(level, pos, SwingEntity.class);
        if (swing == null) {
            swing = LeisureEntities.SWING.get().m_20615_(level);
            if (swing == null) {
                return false;
            }
            // A new swing always starts from 0 and 0, whatever the block state stores.
            swing.setup(pos, 0, 0);
            level.m_7967_(swing);
        }
        boolean mounted = swing.mount(player, 0);
        if (mounted) {
            // The block is marked in use only when the mount succeeded.
            markInUse(level, pos, state);
        }
        return mounted;
    }
}
