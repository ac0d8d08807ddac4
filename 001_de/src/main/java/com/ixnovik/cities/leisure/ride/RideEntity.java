package com.ixnovik.cities.leisure.ride;

import com.ixnovik.cities.leisure.block.LeisureProperties;
import com.ixnovik.cities.leisure.block.RideBlock;

import de.calsator.world.port211.Input;
import de.calsator.world.port211.SrvPort;
import de.calsator.world.port211.ValueInput;
import de.calsator.world.port211.ValueOutput;

import java.util.Arrays;
import java.util.List;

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
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A rideable contraption anchored to a block: one entity that carries a single value (an angle or position along the
 * ride), its velocity, and up to {@link #MAX_SEATS} seats.
 *
 * <p>The simulation runs on the server and is predicted on the client, which eases its value toward the synced one.
 * The entity is removed when its anchor block no longer accepts it, or once it is empty and has come to rest.
 */
public abstract class RideEntity extends Entity {

    /**
     * Fixed size of every per-seat array and of DATA_SLOTS; seatCount() must never exceed it, or
     * DATA_SLOTS.get throws in freeSlot.
     */
    public static final int MAX_SEATS = 4;

    private static final EntityDataAccessor<BlockPos> DATA_ANCHOR =
            SynchedEntityData.m_135353_(RideEntity.class, EntityDataSerializers.f_135038_);
    private static final EntityDataAccessor<Float> DATA_ANGLE =
            SynchedEntityData.m_135353_(RideEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_VELOCITY =
            SynchedEntityData.m_135353_(RideEntity.class, EntityDataSerializers.f_135029_);
    /**
     * One synced entity id per seat, with -1 for an empty slot; the four entries must stay in step
     * with MAX_SEATS.
     */
    private static final List<EntityDataAccessor<Integer>> DATA_SLOTS = List.of(
            SynchedEntityData.m_135353_(RideEntity.class, EntityDataSerializers.f_135028_),
            SynchedEntityData.m_135353_(RideEntity.class, EntityDataSerializers.f_135028_),
            SynchedEntityData.m_135353_(RideEntity.class, EntityDataSerializers.f_135028_),
            SynchedEntityData.m_135353_(RideEntity.class, EntityDataSerializers.f_135028_));

    /**
     * Kept as double locally but synced and saved as float, so the server value loses precision on
     * each sync.
     */
    protected double angle;
    protected double velocity;
    /** The angle the previous tick ended on; the renderer interpolates between this and {@link #angle}. */
    protected double previousAngle;
    /** How far the ride turned this tick; riders are turned by the same amount. */
    protected float seatTurn;

    protected final Input[] inputs = new Input[MAX_SEATS];
    /**
     * The edge flags are true only on the tick a key goes from released to held.
     */
    protected final boolean[] jumpEdge = new boolean[MAX_SEATS];
    protected final boolean[] forwardEdge = new boolean[MAX_SEATS];
    protected final boolean[] backwardEdge = new boolean[MAX_SEATS];
    private final boolean[] jumpBefore = new boolean[MAX_SEATS];
    private final boolean[] forwardBefore = new boolean[MAX_SEATS];
    private final boolean[] backwardBefore = new boolean[MAX_SEATS];
    /**
     * A rider stays unarmed until they have released sneak since being seated; see
     * RiderInput.guardSneak.
     */
    private final boolean[] armed = new boolean[MAX_SEATS];
    private boolean clientStarted;
    /**
     * Consecutive ticks the ride has been both empty and resting; any rider resets it.
     */
    private int restTicks;

    protected RideEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
        // Filled so subclasses never read a null input before the first tick.
        Arrays.fill(inputs, Input.EMPTY);
    }

    // --- the subclass contract --------------------------------------------------------------------------------------

    /** Whether the block at the anchor still carries this ride; returning {@code false} removes it. */
    protected abstract boolean acceptsAnchor(BlockState state);

    /**
     * Must be at most MAX_SEATS; slots at or past it read as empty and are cleared on the server.
     */
    public abstract int seatCount();

    /** Advances the ride by one tick; {@code authoritative} is true on the server. */
    protected abstract void step(boolean authoritative);

    public abstract Vec3 seatPosition(int slot, double value);

    public abstract float seatYaw(int slot, double value);

    /** Whether the ride has settled enough to be removed once it is empty. */
    protected abstract boolean resting();

    /** The period the value wraps around at, or zero when it does not wrap. */
    protected double wrap() {
        return 0.0;
    }

    /** Client-server difference above which the client snaps to the server value instead of easing toward it. */
    protected double snapDistance() {
        return 0.5;
    }

    // --- anchoring --------------------------------------------------------------------------------------------------

    /** Anchors the ride to a block and sets its starting value and velocity. */
    public void setup(BlockPos anchor, double startAngle, double startVelocity) {
        this.f_19804_.m_135381_(DATA_ANCHOR, anchor.m_7949_());
        // Centres the entity on the anchor block in x and z; anchor (10, 64, -3) gives (10.5, 64,
        // -2.5).
        this.m_6034_(anchor.m_123341_() + 0.5, anchor.m_123342_(), anchor.m_123343_() + 0.5);
        this.angle = startAngle;
        this.previousAngle = startAngle;
        this.velocity = startVelocity;
        // Synced as well, so a client that starts now takes the same value on its first tick.
        this.f_19804_.m_135381_(DATA_ANGLE, (float) startAngle);
        this.f_19804_.m_135381_(DATA_VELOCITY, (float) startVelocity);
    }

    public BlockPos anchor() {
        return this.f_19804_.m_135370_(DATA_ANCHOR);
    }

    public Direction facing() {
        BlockState state = this.m_9236_().m_8055_(anchor());
        // Falls back to NORTH when the anchor block has no horizontal facing, for example once it
        // has been replaced.
        return state.m_61138_(HorizontalDirectionalBlock.f_54117_) ? state.m_61143_(HorizontalDirectionalBlock.f_54117_) : Direction.NORTH;
    }

    /** The value interpolated for rendering at a partial tick. */
    public double renderValue(float partial) {
        // previousAngle 1.0, angle 1.2 and partial 0.5 give 1.1.
        return previousAngle + (angle - previousAngle) * partial;
    }

    public double value() {
        return angle;
    }

    // --- seats ------------------------------------------------------------------------------------------------------

    @Nullable
    public Entity rider(int slot) {
        if (slot < 0 || slot >= MAX_SEATS) {
            return null;
        }
        // A recorded slot only counts while that entity still rides this one.
        int id = this.f_19804_.m_135370_(DATA_SLOTS.get(slot));
        if (id < 0) {
            return null;
        }
        Entity entity = this.m_9236_().m_6815_(id);
        return entity != null && entity.m_20202_() == this ? entity : null;
    }

    public boolean occupied(int slot) {
        return rider(slot) != null;
    }

    public int slotOf(Entity entity) {
        for (int i = 0; i < MAX_SEATS; i++) {
            // Matches the recorded id even if that entity has since left; tidySlots clears such
            // records on the server.
            if (this.f_19804_.m_135370_(DATA_SLOTS.get(i)) == entity.m_19879_()) {
                return i;
            }
        }
        return -1;
    }

    public int freeSlot(int preferred) {
        // Tests the recorded id rather than occupancy, so a stale record still counts as taken.
        // Returns -1 when no slot below seatCount() is free.
        if (preferred >= 0 && preferred < seatCount() && this.f_19804_.m_135370_(DATA_SLOTS.get(preferred)) < 0) {
            return preferred;
        }
        for (int i = 0; i < seatCount(); i++) {
            if (this.f_19804_.m_135370_(DATA_SLOTS.get(i)) < 0) {
                return i;
            }
        }
        return -1;
    }

    /** Seats a player, preferring the given slot, and turns them to face along the seat. */
    public boolean mount(ServerPlayer player, int wanted) {
        if (player.m_20159_()) {
            return false;
        }
        if (this.m_20197_().size() >= seatCount()) {
            return false;
        }
        int slot = freeSlot(wanted);
        if (slot < 0) {
            return false;
        }
        // The slot is recorded only after riding has started, so a refused start leaves no record.
        if (!Input.startRiding(player, this)) {
            return false;
        }
        this.f_19804_.m_135381_(DATA_SLOTS.get(slot), player.m_19879_());
        Input held = Input.lastClientInput(player);
        // A rider who boards while holding sneak starts unarmed; keys already held do not count as fresh presses.
        armed[slot] = !held.shift();
        jumpBefore[slot] = held.jump();
        forwardBefore[slot] = held.forward();
        backwardBefore[slot] = held.backward();
        // A new rider keeps a ride that was about to be removed from being removed.
        restTicks = 0;
        float yaw = seatYaw(slot, angle);
        player.m_146922_(yaw);
        player.m_5616_(yaw);
        player.m_5618_(yaw);
        return true;
    }

    // --- the tick ---------------------------------------------------------------------------------------------------

    @Override
    public void m_8119_() {
        // Saved before anything moves, so renderValue interpolates across exactly this tick's
        // change.
        previousAngle = angle;
        seatTurn = 0.0F;
        collectInputs();
        if (this.m_9236_().m_5776_()) {
            // The first client tick adopts the synced values outright; otherwise it would start at
            // zero and ease across the whole distance.
            if (!clientStarted) {
                angle = this.f_19804_.m_135370_(DATA_ANGLE);
                velocity = this.f_19804_.m_135370_(DATA_VELOCITY);
                previousAngle = angle;
                clientStarted = true;
            }
            // Predict locally, then ease toward the synced server value.
            double beforeClient = angle;
            step(false);
            pullTowardsServer();
            keepNumbersSmall();
            seatTurn = turnOf(beforeClient, angle);
            return;
        }
        BlockState state = this.m_9236_().m_8055_(anchor());
        if (!acceptsAnchor(state)) {
            this.m_20153_();
            this.m_146870_();
            return;
        }
        // Writes only when the property exists and is still false, so the block is not set again
        // every tick.
        if (state.m_61138_(LeisureProperties.IN_USE) && !state.m_61143_(LeisureProperties.IN_USE)) {
            this.m_9236_().m_7731_(anchor(), state.m_61124_(LeisureProperties.IN_USE, true), 2);
        }
        // Runs before step, so occupied() inside step sees this tick's riders.
        tidySlots();
        double before = angle;
        step(true);
        // Only the server value is wrapped; the client shifts by whole periods in keepNumbersSmall
        // instead.
        if (wrap() > 0.0) {
            angle = Mth.m_14109_(angle, wrap());
        }
        seatTurn = turnOf(before, angle);
        // Synced after wrapping, so clients receive a value within one period.
        this.f_19804_.m_135381_(DATA_ANGLE, (float) angle);
        this.f_19804_.m_135381_(DATA_VELOCITY, (float) velocity);
        if (this.m_20197_().isEmpty()) {
            // Removal needs more than 10 consecutive resting ticks, i.e. the 11th, or f_19797_
            // past 12,000. Both apply only while nobody rides.
            restTicks = resting() ? restTicks + 1 : 0;
            if (restTicks > 10 || this.f_19797_ > 12_000) {
                // endRide runs only when the anchor block is a RideBlock on a ServerLevel; the
                // entity is removed either way.
                if (state.m_60734_() instanceof RideBlock ride && this.m_9236_() instanceof ServerLevel server) {
                    ride.endRide(server, anchor(), this);
                }
                this.m_146870_();
            }
        } else {
            restTicks = 0;
        }
    }

    /**
     * How far the value turned between two ticks, the short way round; zero for rides whose value does not wrap.
     */
    private float turnOf(double from, double to) {
        if (wrap() <= 0.0) {
            return 0.0F;
        }
        return (float) Mth.m_14175_(to - from);
    }

    /**
     * Runs on both sides before anything else. The previous-key flags update every tick, so each
     * edge lasts exactly one tick.
     */
    private void collectInputs() {
        for (int s = 0; s < MAX_SEATS; s++) {
            Entity rider = s < seatCount() ? rider(s) : null;
            Input in = rider == null ? Input.EMPTY : RiderInput.of(rider);
            inputs[s] = in;
            jumpEdge[s] = in.jump() && !jumpBefore[s];
            forwardEdge[s] = in.forward() && !forwardBefore[s];
            backwardEdge[s] = in.backward() && !backwardBefore[s];
            jumpBefore[s] = in.jump();
            forwardBefore[s] = in.forward();
            backwardBefore[s] = in.backward();
        }
    }

    /** Drops records of riders who left or sit past the seat count, and gives unrecorded passengers a slot. */
    private void tidySlots() {
        // The first pass clears stale records, so the second pass can reuse their slots for
        // unrecorded passengers.
        for (int i = 0; i < MAX_SEATS; i++) {
            int id = this.f_19804_.m_135370_(DATA_SLOTS.get(i));
            if (id >= 0) {
                Entity entity = this.m_9236_().m_6815_(id);
                if (entity == null || entity.m_20202_() != this || i >= seatCount()) {
                    this.f_19804_.m_135381_(DATA_SLOTS.get(i), -1);
                    armed[i] = false;
                }
            }
        }
        for (Entity passenger : this.m_20197_()) {
            int slot = slotOf(passenger);
            if (slot < 0) {
                // Passengers beyond the free slots are taken off.
                slot = freeSlot(0);
                if (slot < 0) {
                    passenger.m_8127_();
                    continue;
                }
                this.f_19804_.m_135381_(DATA_SLOTS.get(slot), passenger.m_19879_());
                // A newly recorded passenger starts unarmed; the next line arms them at once
                // unless they are sneaking.
                armed[slot] = false;
            }
            armed[slot] = RiderInput.guardSneak(passenger, armed[slot]);
        }
    }

    /** Eases the client's prediction toward the synced server value, snapping when it is too far off. */
    private void pullTowardsServer() {
        // With snapDistance 0.5, a difference of 0.2 moves angle by 0.06 this tick; a difference
        // of 0.8 jumps the full distance.
        double pull = this.f_19804_.m_135370_(DATA_ANGLE) - angle;
        if (wrap() > 0.0) {
            pull = Mth.m_14175_(pull);
        }
        if (Math.abs(pull) > snapDistance()) {
            angle += pull;
            // previousAngle moves with a snap, so the renderer does not sweep across the jump.
            previousAngle += pull;
        } else {
            angle += pull * 0.3;
        }
        // Velocity is always eased and never snapped.
        velocity += (this.f_19804_.m_135370_(DATA_VELOCITY) - velocity) * 0.3;
    }

    /** Keeps a wrapping value near zero on the client, shifting the previous value along so nothing jumps. */
    private void keepNumbersSmall() {
        // With wrap 360 and angle 1500, the shift is 4 × 360 = 1440, leaving 60. With angle -1500,
        // floor gives -5 and angle becomes 300.
        if (wrap() > 0.0 && Math.abs(angle) > wrap() * 4.0) {
            double shift = Math.floor(angle / wrap()) * wrap();
            angle -= shift;
            previousAngle -= shift;
        }
    }

    // --- riding -----------------------------------------------------------------------------------------------------

    @Override
    protected boolean m_7310_(Entity passenger) {
        // Capacity is counted by passengers, not by recorded slots.
        return this.m_20197_().size() < seatCount();
    }

    @Override
    protected void m_20351_(Entity passenger) {
        super.m_20351_(passenger);
        // Slot records are written only on the server; clients see the change through the synced
        // slot.
        if (!this.m_9236_().m_5776_()) {
            int slot = slotOf(passenger);
            if (slot >= 0) {
                this.f_19804_.m_135381_(DATA_SLOTS.get(slot), -1);
                armed[slot] = false;
            }
        }
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        int slot = slotOf(passenger);
        // A passenger without a recorded slot is placed at seat 0.
        return seatPosition(slot < 0 ? 0 : slot, angle);
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction callback) {
        SrvPort.positionRider(this, passenger, callback, getPassengerRidingPosition(passenger));
        // Carry the rider round by the ride's own turn this tick.
        if (seatTurn != 0.0F) {
            passenger.m_146922_(passenger.m_146908_() + seatTurn);
            passenger.m_5616_(passenger.m_6080_() + seatTurn);
        }
        // Clamped after the turn, so the turn cannot carry the view past the limit.
        clampRider(passenger);
    }

    @Override
    public void m_7340_(Entity passenger) {
        clampRider(passenger);
    }

    /**
     * Turns the rider's body along the seat and keeps their view within 110 degrees of it. The previous yaw moves by
     * the same amount, so the clamp does not show as a jump.
     */
    private void clampRider(Entity passenger) {
        int slot = slotOf(passenger);
        float track = seatYaw(slot < 0 ? 0 : slot, angle);
        passenger.m_5618_(track);
        double limit = 110.0;
        // With track 0 and yaw 150, off is 150 and clamped is 110, so yaw and the previous yaw
        // both move by -40.
        float off = Mth.m_14177_(passenger.m_146908_() - track);
        float clamped = Mth.m_14036_(off, (float) -limit, (float) limit);
        passenger.f_19859_ += clamped - off;
        passenger.m_146922_(passenger.m_146908_() + clamped - off);
        passenger.m_5616_(passenger.m_146908_());
    }

    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        // An unrecorded passenger dismounts as if from seat 0.
        int slot = Math.max(0, slotOf(passenger));
        Vec3 seat = seatPosition(slot, angle);
        Direction out = Direction.m_122364_(seatYaw(slot, angle));
        BlockPos spot = BlockPos.m_274561_(seat.f_82479_, seat.f_82480_, seat.f_82481_);
        // In front of the seat first, then to either side, behind, and finally the seat block itself.
        for (BlockPos candidate : new BlockPos[]{
                spot.m_121945_(out), spot.m_121945_(out.m_122427_()), spot.m_121945_(out.m_122428_()),
                spot.m_121945_(out.m_122424_()), spot}) {
            // The first candidate with usable ground wins; if none has any, the rider is placed
            // 0.2 above the seat.
            Vec3 ground = DismountHelper.m_38441_(passenger.m_6095_(), this.m_9236_(), candidate, true);
            if (ground != null) {
                return ground;
            }
        }
        return new Vec3(seat.f_82479_, seat.f_82480_ + 0.2, seat.f_82481_);
    }

    /** Takes the rider off the seat where they are and throws them with the given velocity. */
    protected void launch(Entity rider, Vec3 velocity) {
        // Taken before leaving the seat so the rider is put back where they sat and not at a
        // dismount spot.
        Vec3 seat = rider.m_20182_();
        rider.m_8127_();
        rider.m_6021_(seat.f_82479_, seat.f_82480_, seat.f_82481_);
        rider.m_20256_(velocity);
        rider.f_19864_ = true;
        rider.m_183634_();
    }

    // --- structure, save data and networking ------------------------------------------------------------------------

    @Override
    protected void m_8097_() {
        // Every slot starts at -1, meaning empty.
        this.f_19804_.m_135372_(DATA_ANCHOR, BlockPos.f_121853_);
        this.f_19804_.m_135372_(DATA_ANGLE, 0.0F);
        this.f_19804_.m_135372_(DATA_VELOCITY, 0.0F);
        for (EntityDataAccessor<Integer> slot : DATA_SLOTS) {
            this.f_19804_.m_135372_(slot, -1);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        ValueInput input = ValueInput.of(tag, this.m_9236_().m_9598_());
        // A missing anchor falls back to the block at the entity's position; missing values read
        // as zero. Seat records are never saved.
        setup(BlockPos.m_122022_(input.getLongOr("anchor",
                        BlockPos.m_274561_(this.m_20185_(), this.m_20186_(), this.m_20189_()).m_121878_())),
                input.getFloatOr("a", 0.0F), input.getFloatOr("v", 0.0F));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        ValueOutput output = ValueOutput.of(tag, this.m_9236_().m_9598_());
        // The value is saved as float, like the synced copy.
        output.putLong("anchor", anchor().m_121878_());
        output.putFloat("a", (float) angle);
        output.putFloat("v", (float) velocity);
    }

    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        // The position stays at the anchor; server position updates are ignored.
    }

    // --- no damage, no pushing --------------------------------------------------------------------------------------

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_9236_() instanceof ServerLevel server) {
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

    @Override
    public boolean m_6783_(double distance) {
        // 9216 is 96 squared, so 96 blocks when the argument is a squared distance.
        return distance < 9216.0;
    }

    public AABB deviceBounds() {
        BlockPos anchor = anchor();
        return new AABB(anchor).m_82377_(3.0, 0.0, 3.0).m_82363_(0.0, 4.5, 0.0);
    }

    // --- shared lookups ---------------------------------------------------------------------------------------------

    @Nullable
    public static <T extends RideEntity> T find(Level level, BlockPos anchor, Class<T> type) {
        List<T> found = level.m_6443_(type, new AABB(anchor).m_82400_(0.5),
                entity -> entity.m_6084_() && entity.anchor().equals(anchor));
        // Returns the first match if several rides share the anchor; null when there is none.
        return found.isEmpty() ? null : found.get(0);
    }
}
