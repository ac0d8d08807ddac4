package com.ixnovik.cities.leisure.ride;

import com.ixnovik.cities.leisure.block.SeesawBlock;

import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A two-seat seesaw tilting about its pivot; riders push off by jumping or pressing forward.
 */
public class SeesawEntity extends RideEntity {

    /** Height of the pivot above the anchor. */
    public static final double PIVOT_Y = 0.62;
    /** Half the plank, so the seats sit two blocks either way. */
    public static final double ARM = 2.0;
    /** The seat is a touch proud of the board. */
    public static final double SEAT_UP = 0.13;
    /**
     * About 0.2527 radians. With ARM 2.0 the seat end rises or falls by 2 × 0.25 = 0.5 blocks.
     */
    public static final double MAX_TILT = Math.asin(0.25);

    public SeesawEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected boolean acceptsAnchor(BlockState state) {
        return state.m_60734_() instanceof SeesawBlock;
    }

    @Override
    public int seatCount() {
        return 2;
    }

    @Override
    protected void step(boolean authoritative) {
        // Each rider's weight lowers their own side: slot 0 sits at +ARM and pulls the value down,
        // slot 1 pulls it up, and two riders cancel.
        boolean high = occupied(0);
        boolean low = occupied(1);
        if (high) {
            velocity -= 0.0035;
        }
        if (low) {
            velocity += 0.0035;
        }
        // An empty board falls toward whichever side it leans to.
        if (!high && !low) {
            // At exactly zero the board moves toward negative, so an empty board always ends
            // against a stop.
            velocity += angle > 0.0 ? 0.0025 : -0.0025;
        }
        boolean pushedHigh = high && (jumpEdge[0] || forwardEdge[0]);
        boolean pushedLow = low && (jumpEdge[1] || forwardEdge[1]);
        // A push counts only while the pusher's side is near level or lower. It is stronger when
        // the other seat is empty.
        if (pushedHigh && angle < MAX_TILT * 0.2) {
            velocity += low ? 0.045 : 0.06;
        }
        if (pushedLow && angle > -MAX_TILT * 0.2) {
            velocity -= high ? 0.045 : 0.06;
        }
        // Hitting the stop bounces back weakly and knocks if the board came in fast.
        velocity *= 0.985;
        // Damping of 1.5% per tick is applied before the move.
        angle = angle + velocity;
        if (Math.abs(angle) > MAX_TILT) {
            double impact = Math.abs(velocity);
            angle = Math.copySign(MAX_TILT, angle);
            // The bounce keeps a quarter of the speed in reverse; an impact of 0.012 leaves 0.003,
            // which is zeroed.
            velocity = -velocity * 0.25;
            if (Math.abs(velocity) < 0.004) {
                velocity = 0.0;
            }
            // Only the server plays the knock, at the end that hit. Volume is 0.4 + impact × 8,
            // capped at 1; an impact of 0.05 gives 0.8.
            if (authoritative && impact > 0.012) {
                Direction toward = facing();
                double side = Math.signum(-angle) * ARM;
                this.m_9236_().m_6263_(null, this.m_20185_() + toward.m_122429_() * side,
                        this.m_20186_(), this.m_20189_() + toward.m_122431_() * side,
                        SoundEvents.f_12634_, SoundSource.BLOCKS,
                        (float) Math.min(1.0, 0.4 + impact * 8.0), 0.7F + this.f_19796_.m_188501_() * 0.2F);
            }
        }
    }

    @Override
    public Vec3 seatPosition(int slot, double value) {
        Direction toward = facing();
        double offset = slot == 0 ? ARM : -ARM;
        // Rotates the seat offset (±ARM, SEAT_UP) by the value in radians; at zero, seats sit 2
        // blocks out and 0.13 up.
        double along = offset * Math.cos(value) - SEAT_UP * Math.sin(value);
        double up = offset * Math.sin(value) + SEAT_UP * Math.cos(value);
        return new Vec3(this.m_20185_() + toward.m_122429_() * along, this.m_20186_() + PIVOT_Y + up,
                this.m_20189_() + toward.m_122431_() * along);
    }

    @Override
    public float seatYaw(int slot, double value) {
        // Each seat faces the pivot.
        Direction out = slot == 0 ? facing().m_122424_() : facing();
        return out.m_122435_();
    }

    @Override
    protected boolean resting() {
        // Resting needs the board nearly still and against a stop; a board held level never
        // counts.
        return Math.abs(velocity) < 0.0008 && Math.abs(angle) > MAX_TILT - 0.002;
    }

    @Override
    protected double snapDistance() {
        // Smaller than the default because the value spans only about ±0.25 radians.
        return 0.15;
    }
}
