/*
 * A see-saw block that uses the shared RideBlock flow. A click finds the SeesawEntity already tied
 * to this position, or spawns one, and seats the player at the end they stand nearest. When the
 * ride stops, restState stores in TIPPED whether the deck ended on the positive side. restTilt
 * turns that flag back into a starting tilt for the next entity spawned here, so the deck
 * reappears the way it was left.
 */
package com.ixnovik.cities.leisure.block;

import com.ixnovik.cities.leisure.LeisureEntities;
import com.ixnovik.cities.leisure.ride.RideEntity;
import com.ixnovik.cities.leisure.ride.SeesawEntity;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.Vec3;

/**
 * A see-saw ride. The {@code TIPPED} property remembers which end the deck rested on
 * when its ride entity last stopped.
 */
public class SeesawBlock extends RideBlock {

    public static final MapCodec<SeesawBlock> CODEC = Port211.simpleCodec(SeesawBlock::new);

    /**
     * One six-value box, passed to the parent as both of its shape arguments, so the outline and
     * the collision shape are the same.
     */
    private static final double[] SHAPE = {3, 0, 4,  13, 11, 12};

    public SeesawBlock(BlockBehaviour.Properties properties) {
        super(properties, SHAPE, SHAPE);
        // The default state faces NORTH, is not in use and is not tipped, so restTilt of a fresh
        // block gives -MAX_TILT.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(LeisureProperties.IN_USE, false)
                .m_61124_(LeisureProperties.TIPPED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent registers facing and IN_USE, which the constructor's default state sets; this
        // override only adds TIPPED on top of them.
        super.m_7926_(builder);
        builder.m_61104_(LeisureProperties.TIPPED);
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    /** The resting tilt for the stored state: {@link SeesawEntity#MAX_TILT} if {@code TIPPED},
     *  otherwise its negative. */
    public static double restTilt(BlockState state) {
        return state.m_61143_(LeisureProperties.TIPPED) ? SeesawEntity.MAX_TILT : -SeesawEntity.MAX_TILT;
    }

    @Override
    protected BlockState restState(BlockState base, ServerLevel level, BlockPos pos, RideEntity ride) {
        // A tilt of exactly 0 counts as not tipped, so a deck that stopped level comes back at
        // -MAX_TILT.
        return base.m_61124_(LeisureProperties.TIPPED, ride.value() > 0);
    }

    @Override
    public boolean startRide(ServerLevel level, BlockPos pos, BlockState state,
                             ServerPlayer player, Vec3 hit) {
        // An existing entity at this position is reused, so both seats belong to one see-saw.
        SeesawEntity seesaw = RideEntity.find(level, pos, SeesawEntity.class);
        if (seesaw == null) {
            seesaw = LeisureEntities.SEESAW.get().m_20615_(level);
            if (seesaw == null) {
                // If no entity could be created, nothing is spawned or marked and the start fails.
                return false;
            }
            // A newly spawned see-saw starts at the tilt remembered in the block state.
            seesaw.setup(pos, restTilt(state), 0);
            level.m_7967_(seesaw);
        }
        // The seat is chosen by which side of the block, along its facing, the player stands on.
        Direction faced = state.m_61143_(f_54117_);
        // The player's horizontal offset from the block centre is weighted by the facing's two
        // horizontal step values. For example, with steps (0, -1), a player 0.3 toward lower z
        // gives side = 0.3.
        double side = (player.m_20185_() - (pos.m_123341_() + 0.5)) * faced.m_122429_()
                + (player.m_20189_() - (pos.m_123343_() + 0.5)) * faced.m_122431_();
        // A non-negative side, including a player exactly on the centre line, takes seat 0; a
        // negative side takes seat 1.
        boolean mounted = seesaw.mount(player, side >= 0 ? 0 : 1);
        if (mounted) {
            // IN_USE is set only after a mount succeeds, so a refused mount leaves the block
            // unchanged.
            markInUse(level, pos, state);
        }
        return mounted;
    }
}
