/*
 * A spring-rider block built on the shared RideBlock flow. A click finds the SpringRiderEntity
 * tied to this position, or spawns one at rest, and seats the player in its only seat, 0. The
 * block is marked in use only after a successful mount. Its outline covers the whole figure, while
 * collision uses only the low base. FIGURE is an extra state property, HORSE by default.
 */
package com.ixnovik.cities.leisure.block;

import com.ixnovik.cities.leisure.LeisureEntities;
import com.ixnovik.cities.leisure.ride.RideEntity;
import com.ixnovik.cities.leisure.ride.SpringRiderEntity;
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

public class SpringRiderBlock extends RideBlock {

    public static final MapCodec<SpringRiderBlock> CODEC = Port211.simpleCodec(SpringRiderBlock::new);

    // Outline of the figure.
    private static final double[] SHAPE = {3, 0, 2, 13, 14, 14};

    // Only the low base collides.
    private static final double[] COLLISION = {2, 0, 2, 14, 2, 14};

    public SpringRiderBlock(BlockBehaviour.Properties properties) {
        super(properties, SHAPE, COLLISION);
        // The default state faces NORTH, is not in use and shows the HORSE figure.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(LeisureProperties.IN_USE, false)
                .m_61124_(LeisureProperties.FIGURE, LeisureProperties.RiderFigure.HORSE));
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent's properties, including facing and IN_USE used above, are registered before
        // FIGURE is added.
        super.m_7926_(builder);
        builder.m_61104_(LeisureProperties.FIGURE);
    }

    @Override
    public boolean startRide(ServerLevel level, BlockPos pos, BlockState state,
                             ServerPlayer player, Vec3 hit) {
        SpringRiderEntity rider = RideEntity.find(level, pos, SpringRiderEntity.class);
        if (rider == null) {
            rider = LeisureEntities.SPRING_RIDER.get().m_20615_(level);
            if (rider == null) {
                // If the entity cannot be created, the ride fails without spawning anything or
                // marking the block.
                return false;
            }
            // A new rider is set up at this position with both values at 0.
            rider.setup(pos, 0, 0);
            level.m_7967_(rider);
        }
        // Every player is sent to seat 0, and mount's result alone decides success.
        boolean mounted = rider.mount(player, 0);
        if (mounted) {
            // IN_USE is set only after a successful mount.
            markInUse(level, pos, state);
        }
        return mounted;
    }
}
