/*
 * Drives a four-seat carousel that spins through 360 degrees. Each tick, every rider's input
 * changes its speed, and damping slows it. Once it is empty and slow, it eases to the nearest 30°
 * step from the anchor's facing. Seat positions and yaws follow from the current angle and place
 * the seats 90° apart on a fixed radius.
 */
package com.ixnovik.cities.leisure.ride;

import com.ixnovik.cities.leisure.block.CarouselBlock;

import de.calsator.world.port211.Input;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A merry-go-round: four seats on a radius, able to spin a full 360°.
 * Any occupant throttles it; when empty it settles on a 30° step from its facing.
 */
public class CarouselEntity extends RideEntity {
  public static final double SEAT_RADIUS = 1.55D;
  public static final double SEAT_Y = 0.42D;
  public static final double MAX_SPEED = 11.0D;

  /**
   * Counts fast client ticks to pace the clanking sound.
   */
  private int clank;

  public CarouselEntity(EntityType<?> type, Level level) {
    super(type, level);
  }

  @Override
  protected boolean acceptsAnchor(BlockState state) {
    return state.m_60734_() instanceof CarouselBlock;
  }

  @Override
  public int seatCount() { return 4; }

  @Override
  protected double wrap() { return 360.0D; }

  @Override
  protected double snapDistance() { return 25.0D; }

  @Override
  protected void step(boolean clientSide) {
    boolean pushed = false;
    for (int seat = 0; seat < seatCount(); seat++) {
      if (!occupied(seat)) continue;
      Input input = inputs[seat];
      // Each occupied seat pushes on its own, so two riders holding forward add 0.44 per tick, up
      // to the cap of 11.
      if ((input.forward() || input.jump()) && velocity < MAX_SPEED) {
        velocity = Math.min(MAX_SPEED, velocity + 0.22D);
        pushed = true;
      }
      if (input.backward() && velocity > -MAX_SPEED) {
        velocity = Math.max(-MAX_SPEED, velocity - 0.22D);
        pushed = true;
      }
    }
    // Damping alone never reaches zero, which is why small speeds are cleared below.
    velocity *= 0.988D;

    boolean empty = true;
    for (int seat = 0; seat < seatCount(); seat++) empty &= !occupied(seat);
    if (empty && Math.abs(velocity) < 1.0D) {
      // Settle on the nearest 30° step measured from the anchor's facing.
      double base = facing().m_122435_();
      // Example with facing 0 and angle 44: 44/30 rounds to 1, so the target is 30. The remaining
      // -14 times 0.08 is -1.12, which is clamped to -1 per tick.
      double target = base + Math.round((angle - base) / 30.0D) * 30.0D;
      double remaining = target - angle;
      // Snapping to the exact target and zero speed makes resting() true.
      if (Math.abs(remaining) < 0.05D) {
        angle = target;
        velocity = 0.0D;
      } else {
        velocity = Mth.m_14008_(remaining * 0.08D, -1.0D, 1.0D);
      }
    } else if (!pushed && Math.abs(velocity) < 0.03D) {
      velocity = 0.0D;
    }

    angle += velocity;
    // The sound plays every max(6, 60/|speed|) ticks: every 20 ticks at speed 3, and every 6 ticks
    // near full speed.
    if (clientSide && Math.abs(velocity) > 2.0D && ++clank % Math.max(6, (int)(60.0D / Math.abs(velocity))) == 0) {
      m_9236_().m_6263_(null, m_20185_(), m_20186_() + 0.3D, m_20189_(),
          SoundEvents.f_12068_, SoundSource.BLOCKS, 0.25F, 0.8F + f_19796_.m_188501_() * 0.3F);
    }
  }

  public static double seatAngle(int seat, double angle) {
    // Seats sit at 45, 135, 225 and 315 degrees past the ride's angle.
    return angle + 45.0D + seat * 90.0D;
  }

  @Override
  public Vec3 seatPosition(int seat, double angle) {
    double radians = Math.toRadians(seatAngle(seat, angle));
    return new Vec3(
        m_20185_() + Math.cos(radians) * SEAT_RADIUS,
        m_20186_() + SEAT_Y,
        m_20189_() + Math.sin(radians) * SEAT_RADIUS);
  }

  @Override
  public float seatYaw(int seat, double angle) {
    return (float)seatAngle(seat, angle);
  }

  @Override
  protected boolean resting() {
    // Only an exact zero counts as resting; the clearing in step is what produces it.
    return velocity == 0.0D;
  }
}
