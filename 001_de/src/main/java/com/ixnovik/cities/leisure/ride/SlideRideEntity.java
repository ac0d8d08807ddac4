/*
 * Drives a server-side ride entity along a chain of chute blocks, tracking the current cell and a
 * progress value t from 0 at the cell's rear edge to 1 at its front edge. start spawns the ride,
 * sets cell, t and speed, and seats the player. Each server tick then changes speed by slope gain
 * or flat braking, advances t, moves to the next cell through nextCell whenever t reaches 1, and
 * calls place to turn cell and t into a world position. finish unseats and flings the rider and
 * removes the entity. On the client the entity only interpolates toward positions received through
 * the lerp fields.
 */
package com.ixnovik.cities.leisure.ride;

import com.ixnovik.cities.leisure.LeisureEntities;
import com.ixnovik.cities.leisure.block.LeisureProperties;
import com.ixnovik.cities.leisure.block.SlideChuteBlock;

import de.calsator.world.port211.Input;
import de.calsator.world.port211.SrvPort;
import de.calsator.world.port211.ValueInput;
import de.calsator.world.port211.ValueOutput;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Carries a player down a slide chute, cell by cell, and throws them off at
 * the end. Nobody steers; the ride follows the chute on its own once started.
 */
public class SlideRideEntity extends Entity {

    /**
     * The cap is applied before the 0.995 drag each tick, so speed on a slope settles just under
     * it, at about 0.617.
     */
    private static final double MAX_SPEED = 0.62;

    /**
     * Client interpolation steps left toward lerpX through lerpXRot; zero means there is no
     * pending target.
     */
    private int lerpSteps;
    private double lerpX, lerpY, lerpZ, lerpYRot, lerpXRot;

    /**
     * Together with t, this cell fully decides the position that place sets; it is saved and
     * loaded together with t and speed.
     */
    private BlockPos cell = BlockPos.f_121853_;
    private double t;
    private double speed;
    /** Passed to RiderInput.guardSneak each tick, so the sneak held when
     *  boarding is not taken as an abort. */
    private boolean armed;

    public SlideRideEntity(EntityType<?> type, Level level) {
        super(type, level);
        // No physics and no gravity, so the entity moves only when place sets its position.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /** Seats the player on a new ride at the chute cell and starts it
     *  rolling; returns false if the ride cannot start. */
    public static boolean start(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player) {
        // Refuses a player who is already riding something, or a block that is not a chute.
        if (player.m_20159_() || !(state.m_60734_() instanceof SlideChuteBlock)) return false;

        Direction facing = state.m_61143_(HorizontalDirectionalBlock.f_54117_);
        // cellCenter is the bottom centre of pos moved half a block against facing, which is the
        // cell's rear edge; along is the player's offset projected onto facing.
        Vec3 cellCenter = Vec3.m_82539_(pos).m_82492_(facing.m_122429_() * 0.5, 0, facing.m_122431_() * 0.5);
        Vec3 offset = player.m_20182_().m_82546_(cellCenter);
        double along = offset.f_82479_ * facing.m_122429_() + offset.f_82481_ * facing.m_122431_();

        SlideRideEntity ride = LeisureEntities.SLIDE_RIDE.get().m_20615_(level);
        if (ride == null) return false;
        ride.cell = pos.m_7949_();
        // The ride starts where the player stands: 0.3 blocks past the rear edge gives t = 0.3,
        // standing behind it gives 0, and anything past 0.85 is held at 0.85.
        ride.t = Math.max(0.0, Math.min(0.85, along));
        ride.speed = 0.08;
        ride.place(state);
        level.m_7967_(ride);
        // If seating fails, the new entity is discarded so no empty ride remains.
        if (!Input.startRiding(player, ride)) {
            ride.m_146870_();
            return false;
        }
        // armed is true only if the player was not holding sneak when boarding.
        ride.armed = !Input.lastClientInput(player).shift();
        player.m_146922_(facing.m_122435_());
        level.m_6263_(null, ride.m_20185_(), ride.m_20186_(), ride.m_20189_(),
                SoundEvents.f_12317_, SoundSource.PLAYERS, 0.4f, 0.6f);
        return true;
    }

    @Override
    public void m_8119_() {
        // The client does no ride logic; it only steps toward the last target received in m_6453_.
        if (m_9236_().m_5776_()) {
            if (lerpSteps > 0) {
                SrvPort.lerpPositionAndRotationStep(this, lerpSteps, lerpX, lerpY, lerpZ, lerpYRot, lerpXRot);
                lerpSteps--;
            }
            return;
        }

        Entity rider = m_146895_();
        if (rider == null) {
            // Safety net: a ride without a passenger should not exist; give
            // the riding link a few ticks to establish, then clean up.
            if (this.f_19797_ > 2) m_146870_();
            return;
        }
        // The sneak that started the run must not double as an abort.
        armed = RiderInput.guardSneak(rider, armed);
        // The chute block may be gone mid-run; the rider is then thrown along the entity's own
        // yaw, because there is no block facing to read.
        BlockState state = m_9236_().m_8055_(cell);
        if (!(state.m_60734_() instanceof SlideChuteBlock)) {
            finish(rider, Direction.m_122364_(m_146908_()));
            return;
        }
        LeisureProperties.SlidePart part = state.m_61143_(LeisureProperties.SLIDE_PART);
        Direction facing = state.m_61143_(HorizontalDirectionalBlock.f_54117_);

        if (part.sloped()) {
            // From the starting 0.08, one sloped tick gives min(0.62, 0.11) * 0.995, about 0.109.
            speed = Math.min(MAX_SPEED, speed + 0.03);
            speed *= 0.995;
        } else {
            // Flat cells brake: 0.08 becomes 0.056, then 0.035, then 0.014, which ends the ride on
            // the third flat tick.
            speed = speed * 0.93 - 0.018;
            if (speed <= 0.02) {
                finish(rider, facing);
                return;
            }
        }
        // A slope cell is a diagonal one block across and one block down, so only sqrt(0.5) of the
        // travel counts as progress; speed 0.4 moves t by about 0.283.
        t += part.sloped() ? speed * Math.sqrt(0.5) : speed;

        // Loops so a high speed can cross more than one cell in a tick, carrying the leftover t
        // into the new cell.
        while (t >= 1.0) {
            BlockPos next = nextCell(cell, part, facing);
            if (next == null) {
                // With no cell to continue to, the ride is pinned to the front edge before the
                // rider is thrown off there.
                t = 1.0;
                place(state);
                finish(rider, facing);
                return;
            }
            t -= 1.0;
            cell = next;
            // state, part and facing are read again for the new cell, so the next loop check and
            // the final place use that cell.
            state = m_9236_().m_8055_(cell);
            part = state.m_61143_(LeisureProperties.SLIDE_PART);
            facing = state.m_61143_(HorizontalDirectionalBlock.f_54117_);
        }
        place(state);
    }

    /** Where the ride continues: downhill onto the next slope, otherwise on
     *  to a flat end cap. */
    private @Nullable BlockPos nextCell(BlockPos cell, LeisureProperties.SlidePart part, Direction facing) {
        // Only a sloped cell can step down, and only onto a sloped chute; any cell may also
        // continue onto an END chute directly ahead on the same level, and null ends the run.
        BlockPos ahead = cell.m_121945_(facing);
        if (part.sloped()) {
            BlockState below = m_9236_().m_8055_(ahead.m_7495_());
            if (below.m_60734_() instanceof SlideChuteBlock
                    && below.m_61143_(LeisureProperties.SLIDE_PART).sloped()) {
                return ahead.m_7495_();
            }
        }
        BlockState level = m_9236_().m_8055_(ahead);
        if (level.m_60734_() instanceof SlideChuteBlock
                && level.m_61143_(LeisureProperties.SLIDE_PART) == LeisureProperties.SlidePart.END) {
            return ahead;
        }
        return null;
    }

    /** Puts the entity at progress t along the current cell and faces it
     *  down the chute. */
    private void place(BlockState state) {
        Direction facing = state.m_61143_(HorizontalDirectionalBlock.f_54117_);
        LeisureProperties.SlidePart part = state.m_61143_(LeisureProperties.SLIDE_PART);
        // t = 0 is the rear edge and t = 1 the front edge: facing east, t = 0.25 gives x = cellX +
        // 0.25.
        double x = cell.m_123341_() + 0.5 + facing.m_122429_() * (t - 0.5);
        double z = cell.m_123343_() + 0.5 + facing.m_122431_() * (t - 0.5);
        // On a slope the height falls one block across the cell, from y + 1 at t = 0 to y at t =
        // 1; flat cells sit 0.125 above the floor, and 0.02 more is added on top.
        double cellY = part.sloped() ? cell.m_123342_() + 1.0 - t : cell.m_123342_() + 0.125;
        m_6034_(x, cellY + 0.02, z);
        m_146922_(facing.m_122435_());
    }

    /** Throws the rider off in the facing direction, then discards this
     *  entity. */
    private void finish(Entity rider, Direction facing) {
        Vec3 exit = m_20182_().m_82520_(facing.m_122429_() * 0.45, 0.12, facing.m_122431_() * 0.45);
        rider.m_8127_();
        rider.m_6021_(exit.f_82479_, exit.f_82480_, exit.f_82481_);
        // The fling never drops below 0.162 (0.18 * 0.9); leaving at speed 0.6 gives 0.54 blocks
        // per tick forward.
        double flingSpeed = Math.max(speed, 0.18) * 0.9;
        rider.m_20334_(facing.m_122429_() * flingSpeed, 0.08, facing.m_122431_() * flingSpeed);
        // The rider is marked so the new velocity reaches its client, and its fall distance is
        // cleared so the landing does not count the slide as a fall.
        rider.f_19864_ = true;
        rider.m_183634_();
        m_146870_();
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return m_20182_().m_82520_(0.0, 0.06, 0.0);
    }

    @Override
    protected void m_19956_(Entity passenger, MoveFunction function) {
        SrvPort.positionRider(this, passenger, function, getPassengerRidingPosition(passenger));
        // Keep the passenger's body on the entity's yaw and its look within
        // 100 degrees of it.
        float entityYaw = m_146908_();
        passenger.m_5618_(entityYaw);
        // Example: a rider looking 150 degrees right of the ride is clamped to 100, so 50 degrees
        // come off both the current and previous yaw, and the turn is not interpolated.
        float riderYaw = Mth.m_14177_(passenger.m_146908_() - entityYaw);
        float clamped = Mth.m_14036_(riderYaw, -100f, 100f);
        passenger.f_19859_ += clamped - riderYaw;
        passenger.m_146922_(passenger.m_146908_() + clamped - riderYaw);
        passenger.m_5616_(passenger.m_146908_());
    }

    @Override
    public Vec3 m_7688_(LivingEntity rider) {
        return m_20182_().m_82520_(0.0, 0.35, 0.0);
    }

    @Override
    protected boolean m_7310_(Entity entity) {
        // A single rider: adding a passenger is refused while anyone is seated.
        return this.m_20197_().isEmpty();
    }

    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYRot = yRot;
        lerpXRot = xRot;
        lerpSteps = 2;
    }

    /**
     * Each lerpTarget getter returns the pending interpolation target while steps remain,
     * otherwise the current position or rotation.
     */
    public double lerpTargetX() {
        return lerpSteps > 0 ? lerpX : m_20185_();
    }

    public double lerpTargetY() {
        return lerpSteps > 0 ? lerpY : m_20186_();
    }

    public double lerpTargetZ() {
        return lerpSteps > 0 ? lerpZ : m_20189_();
    }

    public float lerpTargetXRot() {
        return lerpSteps > 0 ? (float) lerpXRot : m_146909_();
    }

    public float lerpTargetYRot() {
        return lerpSteps > 0 ? (float) lerpYRot : m_146908_();
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Without a saved cell, the ride uses the block that contains its current position; speed
        // defaults to 0.1 and t to 0.
        ValueInput input = ValueInput.of(tag, m_9236_().m_9598_());
        cell = BlockPos.m_122022_(input.getLongOr("cell",
                BlockPos.m_274561_(m_20185_(), m_20186_(), m_20189_()).m_121878_()));
        t = input.getDoubleOr("t", 0.0);
        speed = input.getDoubleOr("speed", 0.1);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        ValueOutput output = ValueOutput.of(tag, m_9236_().m_9598_());
        output.putLong("cell", cell.m_121878_());
        output.putDouble("t", t);
        output.putDouble("speed", speed);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Both branches return false, so the ride never reports taking damage.
        if (m_9236_() instanceof ServerLevel level) {
            return false;
        }
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public PushReaction m_7752_() {
        // Pistons ignore the ride.
        return PushReaction.IGNORE;
    }

    public boolean m_6090_() {
        return true;
    }
}
