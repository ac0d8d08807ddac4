package com.ixnovik.cities.leisure.ride;

import com.ixnovik.cities.leisure.block.SpringRiderBlock;

import de.calsator.world.port211.Input;

import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A spring rider: the seat rocks forward and back on a spring.
 * <p>
 * {@link #a} is the lean angle (0 = upright) and {@link #v} its change per
 * tick. W/S push the lean, and a jump kicks it further in its current
 * direction.
 */
public class SpringRiderEntity extends RideEntity {

    /**
     * Spring pivot height above the entity's position.
     */
    public static final double PIVOT_Y = 0.28;
    public static final double SEAT_ARM = 0.58;

    private int creak;

    public SpringRiderEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected boolean acceptsAnchor(BlockState state) {
        return state.m_60734_() instanceof SpringRiderBlock;
    }

    @Override
    public int seatCount() {
        return 1;
    }

    @Override
    protected void step(boolean playSounds) {
        Input in = inputs[0];
        boolean occupied = occupied(0);
        double prevV = velocity;

        if (occupied) {
            // W/S push the lean forward or back
            if (in.forward()) velocity += 0.011;
            if (in.backward()) velocity -= 0.011;
            // a jump kicks the lean further in its current direction
            if (jumpEdge[0]) velocity += angle >= 0 ? 0.05 : -0.05;
        }
        // spring: pulls the lean back toward upright
        velocity -= 0.07 * angle;
        velocity *= 0.90;
        angle += velocity;
        // The lean stops at ±0.5 and bounces back at 30% of its rate, reversed. For example, v =
        // 0.1 becomes −0.03.
        if (Math.abs(angle) > 0.5) {
            angle = Math.copySign(0.5, angle);
            velocity *= -0.3;
        }

        if (playSounds) {
            // Sounds on a reversal of rate away from upright, and only on every second one.
            if (Math.signum(prevV) != Math.signum(velocity) && Math.abs(angle) > 0.12) {
                if (++creak % 2 == 0) {
                    m_9236_().m_6263_(null, m_20185_(), m_20186_() + 0.3, m_20189_(), SoundEvents.f_11744_,
                            SoundSource.BLOCKS, 0.3f, 1.3f + f_19796_.m_188501_() * 0.3f);
                }
            }
        }
    }

    @Override
    public Vec3 seatPosition(int seat, double angle) {
        Direction facing = facing();
        // the seat sits on an arm above the pivot and tilts with the lean
        double exX = SEAT_ARM * Math.sin(angle);
        double exY = SEAT_ARM * Math.cos(angle);
        return new Vec3(
                m_20185_() + facing.m_122429_() * exX,
                m_20186_() + PIVOT_Y + exY,
                m_20189_() + facing.m_122431_() * exX
        );
    }

    @Override
    public float seatYaw(int seat, double angle) {
        return facing().m_122435_();
    }

    @Override
    protected boolean resting() {
        return Math.abs(angle) < 0.01 && Math.abs(velocity) < 0.002;
    }

    @Override
    protected double snapDistance() {
        return 0.25;
    }
}
