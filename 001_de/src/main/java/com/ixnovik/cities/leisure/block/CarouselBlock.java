/*
 * A rotating ride block that stores its resting orientation as its facing plus TURN steps of 30
 * degrees. startRide finds or spawns a CarouselEntity at the block, picks one of four seats from
 * where the player stands, and marks the block in use when the mount succeeds. restState turns the
 * entity's angle back into a TURN value, so restAngle and restState form a round trip.
 */
package com.ixnovik.cities.leisure.block;

import com.ixnovik.cities.leisure.LeisureEntities;
import com.ixnovik.cities.leisure.ride.CarouselEntity;
import com.ixnovik.cities.leisure.ride.RideEntity;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.Vec3;

/**
 * Carousel ride.
 */
public class CarouselBlock extends RideBlock {
    public static final MapCodec<CarouselBlock> CODEC = Port211.simpleCodec(CarouselBlock::new);

    // Base plate and centre pole.
    private static final double[] SHAPE = {0.0, 0.0, 0.0, 16.0, 4.0, 16.0, 6.5, 4.0, 6.5, 9.5, 18.0, 9.5};

    /**
     * Degrees per TURN step; 12 steps make a full turn, matching the modulo 12 in restState.
     */
    public static final double STEP = 30.0;

    public CarouselBlock(Properties properties) {
        // The same box array is passed for both shape arguments of RideBlock.
        super(properties, SHAPE, SHAPE);
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(LeisureProperties.IN_USE, false)
                .m_61124_(LeisureProperties.TURN, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(LeisureProperties.TURN);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    public static double restAngle(BlockState state) {
        // Example: a facing whose m_122435_ is 90 with TURN 2 gives 90 + 2 * 30 = 150 degrees.
        return state.m_61143_(f_54117_).m_122435_() + state.m_61143_(LeisureProperties.TURN) * STEP;
    }

    @Override
    protected BlockState restState(BlockState state, ServerLevel level, BlockPos pos, RideEntity entity) {
        // Rounds to the nearest step relative to the facing, then wraps modulo 12. Example: entity
        // angle 400 with facing angle 0 gives 13.33, rounded to 13 and wrapped to 1, so the next
        // rest angle is 30.
        int i = (int) Math.round((entity.value() - state.m_61143_(f_54117_).m_122435_()) / STEP);
        return state.m_61124_(LeisureProperties.TURN, Mth.m_14100_(i, 12));
    }

    @Override
    public boolean startRide(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player, Vec3 vec) {
        // An existing entity at this block is reused rather than a second one spawned; only a
        // newly created one is set up at the block's rest angle.
        CarouselEntity entity = RideEntity.find(level, pos, CarouselEntity.class);
        if (entity == null) {
            entity = LeisureEntities.CAROUSEL.get().m_20615_(level);
            if (entity == null)
                return false;
            entity.setup(pos, restAngle(state), 0.0);
            level.m_7967_(entity);
        }

        // Seat index from the player's direction to the centre.
        double angle = Math.toDegrees(Math.atan2(
                player.m_20189_() - (pos.m_123343_() + 0.5),
                player.m_20185_() - (pos.m_123341_() + 0.5))) - entity.value() - 45.0;
        // The angle is taken from the block centre to the player, minus the carousel's current
        // rotation and a 45 degree offset, then rounded to quarter turns. Example: a player on the
        // +z side of a carousel at angle 0 gives 90 - 45 = 45, and 0.5 rounds to 1, so seat 1.
        int i = Mth.m_14100_((int) Math.round(angle / 90.0), 4);
        boolean mount = entity.mount(player, i);
        if (mount)
            markInUse(level, pos, state);
        return mount;
    }
}
