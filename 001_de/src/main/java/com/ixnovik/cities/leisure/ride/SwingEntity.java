package com.ixnovik.cities.leisure.ride;

import com.ixnovik.cities.leisure.block.SwingSeatBlock;

import de.calsator.world.port211.Input;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * One seat on a chain swing: W/S pump the swing, and a jump while swinging
 * fast launches the rider off the seat.
 */
public class SwingEntity extends RideEntity {

    /** Height of the seat above the anchor block. */
    public static final double SEAT_HEIGHT = 0.45;

    private static final double GRAVITY = 0.04;

    public SwingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected boolean acceptsAnchor(BlockState state) {
        return state.m_60734_() instanceof SwingSeatBlock;
    }

    @Override
    public int seatCount() {
        return 1;
    }

    /** Height of the first block with a collision shape two to four blocks
     *  above the anchor, or 3 if there is none. */
    public static double pivotHeight(BlockGetter level, BlockPos anchor) {
        // Counts up from two blocks above the anchor. The first block with a non-empty collision
        // shape sets the pivot height.
        for (int i = 2; i <= 4; i++) {
            BlockPos above = anchor.m_6630_(i);
            if (!level.m_8055_(above).m_60812_(level, above).m_83281_()) {
                return i;
            }
        }
        return 3;
    }

    /** Chains reach from the pivot to the seat. */
    public static double chainLength(double pivot) {
        // Pivot 3 gives 2.55. Short chains are held at 0.6 so the gravity term (divided by L)
        // stays bounded.
        return Math.max(0.6, pivot - SEAT_HEIGHT);
    }

    public double pivot() {
        return pivotHeight(m_9236_(), anchor());
    }

    @Override
    protected void step(boolean playSounds) {
        double pivot = pivot();
        double L = chainLength(pivot);
        Entity rider = rider(0);
        Input in = inputs[0];
        double prevV = velocity;

        if (rider != null) {
            // pumping only helps in the direction the seat is already moving
            if (in.forward() && this.velocity > 0.0015) this.velocity += 0.0008;
            if (in.backward() && this.velocity < -0.0015) this.velocity -= 0.0008;
            // at rest near the bottom a push starts the swing
            if (Math.abs(this.velocity) <= 0.0015 && Math.abs(angle) < 0.08) {
                if (in.forward()) this.velocity += 0.004;
                if (in.backward()) this.velocity -= 0.004;
            }
        }

        // pendulum: gravity pulls the seat back toward the bottom; damping is
        // lighter with a rider, and high swings lose speed on the way up
        this.velocity -= (GRAVITY / L) * Math.sin(angle);
        // Per-tick loss is 0.3% with a rider and 1.5% without.
        this.velocity *= rider != null ? 0.997 : 0.985;
        // Past 1.15 and still moving outward, 20% of the speed is lost each tick.
        if (Math.abs(angle) > 1.15 && angle * this.velocity > 0) this.velocity *= 0.8;
        angle += this.velocity;
        // Hard stop at 1.4: the seat halts there and falls back.
        if (Math.abs(angle) > 1.4) {
            angle = Math.copySign(1.4, angle);
            this.velocity = 0;
        }

        if (playSounds) {
            if (Math.signum(prevV) != Math.signum(this.velocity) && Math.abs(angle) > 0.22) {
                m_9236_().m_6263_(null, m_20185_(), m_20186_() + pivot, m_20189_(), SoundEvents.f_11746_,
                        SoundSource.BLOCKS, 0.35f + (float) Math.abs(angle) * 0.2f, 0.55f + f_19796_.m_188501_() * 0.2f);
            }
            // the bail: a jump while swinging fast throws the rider in the
            // current direction of travel
            if (rider != null && jumpEdge[0] && Math.abs(this.velocity) > 0.012) {
                Direction facing = facing();
                // Seat speed along the arc is chain length times angular rate, boosted 10%. L =
                // 2.55 with v = 0.05 gives about 0.14. Direction follows the arc's tangent, plus
                // 0.2 of lift.
                double speed = L * this.velocity * 1.1;
                Vec3 launch = new Vec3(facing.m_122429_() * speed * Math.cos(angle), speed * Math.sin(angle) + 0.2,
                        facing.m_122431_() * speed * Math.cos(angle));
                // Launch speed never exceeds 1.6.
                if (launch.m_82553_() > 1.6) launch = launch.m_82541_().m_82490_(1.6);
                launch(rider, launch);
            }
        }
    }

    @Override
    public Vec3 seatPosition(int seat, double angle) {
        double pivot = pivot();
        double L = chainLength(pivot);
        Direction facing = facing();
        // Angle 0 hangs the seat L straight below the pivot.
        double exX = L * Math.sin(angle);
        double exY = -L * Math.cos(angle);
        return new Vec3(
                m_20185_() + facing.m_122429_() * exX,
                m_20186_() + pivot + exY,
                m_20189_() + facing.m_122431_() * exX
        );
    }

    @Override
    public float seatYaw(int seat, double angle) {
        return facing().m_122435_();
    }

    @Override
    protected boolean resting() {
        return Math.abs(angle) < 0.02 && Math.abs(velocity) < 0.002;
    }

    @Override
    protected double snapDistance() {
        return 0.35;
    }

    /** Away from the bottom of the arc, the rider dismounts just below the
     *  seat's current position. */
    @Override
    public Vec3 m_7688_(LivingEntity rider) {
        // Near the bottom of the arc the normal dismount position is used.
        if (Math.abs(angle) < 0.15) return super.m_7688_(rider);
        Vec3 seat = seatPosition(0, angle);
        return new Vec3(seat.f_82479_, seat.f_82480_ - 0.1, seat.f_82481_);
    }

}
