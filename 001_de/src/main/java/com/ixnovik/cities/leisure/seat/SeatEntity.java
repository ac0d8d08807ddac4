package com.ixnovik.cities.leisure.seat;

import com.ixnovik.cities.leisure.LeisureEntities;
import com.ixnovik.cities.leisure.ride.RiderInput;

import de.calsator.world.port211.Input;
import de.calsator.world.port211.SrvPort;
import de.calsator.world.port211.ValueInput;
import de.calsator.world.port211.ValueOutput;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

/**
 * Invisible seat entity parked on a seat spot; the player rides it and the block stays untouched.
 * It discards itself once the rider is gone or the seat block is no longer sittable.
 */
public class SeatEntity extends Entity {
    /**
     * The seat's yaw is kept in synced entity data rather than a plain field, so seatYaw() reads
     * the same value on both sides. It starts at 0 until sit() or loading sets it.
     */
    private static final EntityDataAccessor<Float> DATA_YAW =
            SynchedEntityData.m_135353_(SeatEntity.class, EntityDataSerializers.f_135029_);

    /** The seat block this spot belongs to; the entity discards itself once it is gone. */
    private BlockPos seatBlock = BlockPos.f_121853_;

    /** False when Shift was already held on mounting, so that press does not dismount the rider. */
    private boolean armed;

    public SeatEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /** Put a player onto a seat spot (server). Returns false when the entity cannot be made or mounted. */
    public static boolean sit(ServerLevel level, ServerPlayer player, Sittables.Seat seat) {
        // The factory can return null; sit() then reports false and nothing has been added to the
        // level.
        SeatEntity entity = LeisureEntities.SEAT.get().m_20615_(level);
        if (entity == null) {
            return false;
        }
        entity.seatBlock = seat.block();
        entity.m_146884_(seat.position());
        entity.f_19804_.m_135381_(DATA_YAW, seat.yaw());
        entity.m_146922_(seat.yaw());
        // The entity is added to the level before mounting. If mounting fails it is discarded at
        // once, so no empty seat is left standing.
        level.m_7967_(entity);
        if (!Input.startRiding(player, entity)) {
            entity.m_146870_();
            return false;
        }
        // A Shift press still held while mounting must not count as a dismount request.
        entity.armed = !Input.lastClientInput(player).shift();
        // The player is turned to the seat yaw, so clampRider starts from an offset of zero.
        player.m_146922_(seat.yaw());
        player.m_5616_(seat.yaw());
        player.m_5618_(seat.yaw());
        return true;
    }

    public float seatYaw() {
        return this.f_19804_.m_135370_(DATA_YAW);
    }

    @Override
    public void m_8119_() {
        if (this.m_9236_().m_5776_()) {
            return;
        }
        Entity rider = this.m_146895_();
        if (rider == null) {
            // No rider: drop the seat after a short grace period.
            if (this.f_19797_ > 2) {
                this.m_146870_();
            }
            return;
        }
        // The armed flag carries across calls; guardSneak returns the value to keep.
        this.armed = RiderInput.guardSneak(rider, this.armed);
        // The seat block is checked only when the counter is a multiple of 10 (0, 10, 20, ...),
        // not on every pass.
        if (this.f_19797_ % 10 == 0 && !Sittables.stillSittable(this.m_9236_(), this.seatBlock)) {
            this.m_20153_();
            this.m_146870_();
        }
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return this.m_20182_();
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction moveFunction) {
        SrvPort.positionRider(this, passenger, moveFunction, getPassengerRidingPosition(passenger));
        clampRider(passenger);
    }

    @Override
    public void m_7340_(Entity passenger) {
        clampRider(passenger);
    }

    /** Keep the rider's yaw within 110 degrees of the seat's facing, so the camera cannot spin through the chair. */
    private void clampRider(Entity passenger) {
        float forward = this.seatYaw();
        passenger.m_5618_(forward);
        // Example: seat yaw 90 and rider yaw -100 give offset -190, which wraps to 170 and clamps
        // to 110. The correction is -60, so the yaw becomes -160, the same heading as 90 + 110.
        float offset = Mth.m_14177_(passenger.m_146908_() - forward);
        float clamped = Mth.m_14036_(offset, -110.0F, 110.0F);
        // The stored previous value is shifted by the same correction as the yaw.
        passenger.f_19859_ += clamped - offset;
        passenger.m_146922_(passenger.m_146908_() + clamped - offset);
        passenger.m_5616_(passenger.m_146908_());
    }

    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        // In front of the seat first, then beside, behind and above it.
        Direction forward = Direction.m_122364_(seatYaw());
        BlockPos spot = BlockPos.m_274561_(this.m_20185_(), this.m_20186_(), this.m_20189_());
        // Candidates are tried in this order and the first open spot wins.
        for (BlockPos at : new BlockPos[]{
                spot.m_121945_(forward),
                spot.m_121945_(forward).m_121945_(forward.m_122427_()),
                spot.m_121945_(forward).m_121945_(forward.m_122428_()),
                spot.m_121945_(forward.m_122427_()),
                spot.m_121945_(forward.m_122428_()),
                spot.m_121945_(forward.m_122424_()),
                spot.m_7494_()
        }) {
            Vec3 open = DismountHelper.m_38441_(passenger.m_6095_(), this.m_9236_(), at, true);
            if (open != null) {
                return open;
            }
        }
        // When every candidate is blocked, the rider goes one block above the seat block at the
        // entity's x and z.
        return new Vec3(this.m_20185_(), this.seatBlock.m_123342_() + 1.0, this.m_20189_());
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        // Only one passenger at a time.
        return this.m_20197_().isEmpty();
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_YAW, 0.0F);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        ValueInput input = ValueInput.of(tag, this.m_9236_().m_9598_());
        // A tag without "seat_block" falls back to the entity's own block. A tag without
        // "seat_yaw" falls back to the entity's yaw.
        this.seatBlock = BlockPos.m_122022_(input.getLongOr("seat_block",
                BlockPos.m_274561_(this.m_20185_(), this.m_20186_(), this.m_20189_()).m_121878_()));
        this.f_19804_.m_135381_(DATA_YAW, input.getFloatOr("seat_yaw", this.m_146908_()));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        ValueOutput output = ValueOutput.of(tag, this.m_9236_().m_9598_());
        output.putLong("seat_block", this.seatBlock.m_121878_());
        output.putFloat("seat_yaw", this.seatYaw());
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_9236_() instanceof ServerLevel) {
            return false;
        }
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_271807_() {
        return false;
    }

    @Override
    public PushReaction m_7752_() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean m_6090_() {
        return true;
    }
}
