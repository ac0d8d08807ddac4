// Stand-in for net.minecraft.world.entity.Entity (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An entity: type, level, UUID, position (with the previous tick's position), rotation, motion,
 * passengers and vehicle, tags and a removed flag. Ticking only moves by the current motion.
 */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    /** xo, yo, zo: position at the start of the tick */
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    /** xOld, yOld, zOld */
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    private float yRot;
    private float xRot;
    /** yRotO */
    public float f_19859_;
    /** xRotO */
    public float f_19860_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    /** noPhysics */
    public boolean f_19794_;
    /** noCulling */
    public boolean f_19811_;
    /** random */
    protected final net.minecraft.util.RandomSource f_19796_ = net.minecraft.util.RandomSource.m_216327_();
    /** hasImpulse */
    public boolean f_19864_;
    /** tickCount */
    public int f_19797_;
    private boolean invulnerable;
    private boolean noGravity;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private final Set<String> tags = new HashSet<>();
    private Component customName;
    private CompoundTag persistentData;
    private boolean addedToWorld;
    /** fallDistance */
    public float f_19789_;
    /** entityData */
    protected final SynchedEntityData f_19804_;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
    }

    /** defineSynchedData */
    protected abstract void m_8097_();

    /** readAdditionalSaveData */
    protected abstract void m_7378_(CompoundTag tag);

    /** addAdditionalSaveData */
    protected abstract void m_7380_(CompoundTag tag);

    /** getType */
    public EntityType<?> m_6095_() {
        return type;
    }

    public EntityType<?> getType() {
        return m_6095_();
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    public Level level() {
        return level;
    }


    /** getId */
    public int m_19879_() {
        return id;
    }

    /** setId */
    public void m_20234_(int id) {
        this.id = id;
    }

    /** Entities are equal by id, as in the game: a respawned player, which takes the old one's id, equals it. */
    @Override
    public boolean equals(Object other) {
        return other instanceof Entity entity && entity.id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }


    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    /** setUUID */
    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    /** getStringUUID */
    public String m_20149_() {
        return uuid.toString();
    }

    // ---- position and rotation ----

    /** getX */
    public double m_20185_() {
        return x;
    }

    /** getY */
    public double m_20186_() {
        return y;
    }

    /** getZ */
    public double m_20189_() {
        return z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** position */
    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public Vec3 position() {
        return m_20182_();
    }

    /** blockPosition */
    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    public BlockPos blockPosition() {
        return m_20183_();
    }

    /** setPosRaw */
    public final void m_20343_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        m_20343_(x, y, z);
    }

    /** setPos(Vec3) */
    public void m_146884_(Vec3 pos) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /** absMoveTo */
    public void m_19890_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        m_20219_();
    }

    /** moveTo */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_19890_(x, y, z, yRot, xRot);
    }

    /** teleportTo */
    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    /** setOldPosAndRot */
    public void m_20219_() {
        f_19854_ = f_19790_ = x;
        f_19855_ = f_19791_ = y;
        f_19856_ = f_19792_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    /** getYRot */
    public float m_146908_() {
        return yRot;
    }

    /** setYRot */
    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    /** getXRot */
    public float m_146909_() {
        return xRot;
    }

    /** setXRot */
    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    /** getYHeadRot */
    public float m_6080_() {
        return 0.0F;
    }

    /** setYHeadRot */
    public void m_5616_(float yHeadRot) {
    }

    /** setYBodyRot */
    public void m_5618_(float yBodyRot) {
    }

    /** getEyeHeight */
    public float m_20192_() {
        return type == null ? 0.0F : type.m_20680_() * 0.85F;
    }

    /** getEyePosition */
    public Vec3 m_146892_() {
        return new Vec3(x, y + m_20192_(), z);
    }

    public Vec3 getEyePosition() {
        return m_146892_();
    }

    /** calculateViewVector */
    protected final Vec3 m_20171_(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        float cosYaw = (float) Math.cos(yaw);
        float sinYaw = (float) Math.sin(yaw);
        float cosPitch = (float) Math.cos(pitch);
        float sinPitch = (float) Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    /** getViewVector */
    public Vec3 m_20252_(float partialTick) {
        // partialTick is ignored here, so the current rotation is always used; the game
        // interpolates between the previous and the current rotation when partialTick is not 1.
        return m_20171_(xRot, yRot);
    }

    public Vec3 getViewVector(float partialTick) {
        return m_20252_(partialTick);
    }

    /** getLookAngle */
    public Vec3 m_20154_() {
        return m_20252_(1.0F);
    }

    /** pick: the block the entity looks at within the distance */
    public net.minecraft.world.phys.HitResult m_19907_(double distance, float partialTick, boolean hitFluids) {
        Vec3 eye = m_146892_();
        Vec3 view = m_20252_(partialTick);
        Vec3 end = new Vec3(eye.f_82479_ + view.f_82479_ * distance, eye.f_82480_ + view.f_82480_ * distance,
                eye.f_82481_ + view.f_82481_ * distance);
        return level.m_45547_(new net.minecraft.world.level.ClipContext(eye, end,
                net.minecraft.world.level.ClipContext.Block.OUTLINE,
                hitFluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE,
                this));
    }

    /** distanceToSqr(Entity) */
    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    /** distanceToSqr(double, double, double) */
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** getBbWidth */
    public float m_20205_() {
        return type == null ? 0.0F : type.m_20678_();
    }

    /** getBbHeight */
    public float m_20206_() {
        return type == null ? 0.0F : type.m_20680_();
    }

    /** getBoundingBox: the type's size around the feet position */
    public AABB m_20191_() {
        double half = m_20205_() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + m_20206_(), z + half);
    }

    // ---- motion ----

    /** getDeltaMovement */
    public Vec3 m_20184_() {
        return deltaMovement;
    }

    /** setDeltaMovement(Vec3) */
    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    /** setDeltaMovement(double, double, double) */
    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    /**
     * move: moves by the given offset; no collision is modelled. On a server, as the game's move, the block the
     * entity then stands on (its collision top at the feet) is stepped on, and every block the bounding box is in
     * gets entityInside.
     */
    public void m_6478_(MoverType type, Vec3 offset) {
        m_6034_(x + offset.f_82479_, y + offset.f_82480_, z + offset.f_82481_);
        if (level == null || level.m_5776_()) {
            return;
        }
        BlockPos on = BlockPos.m_274561_(x, y - 0.2, z);
        net.minecraft.world.level.block.state.BlockState below = level.m_8055_(on);
        net.minecraft.world.phys.shapes.VoxelShape top = below.m_60812_(level, on);
        if (!top.m_83281_() && Math.abs(on.m_123342_() + top.m_83297_(net.minecraft.core.Direction.Axis.Y) - y) < 1.0E-4) {
            below.m_60734_().m_141947_(level, on, below, this);
        }
        AABB box = m_20191_().m_82406_(1.0E-7);
        for (BlockPos inside : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) {
            level.m_8055_(inside).m_60682_(level, inside.m_7949_(), this);
        }
    }





    /** tick: remembers the old position and applies the motion */
    public void m_8119_() {
        m_6075_();
    }

    /** baseTick */
    public void m_6075_() {
        // Only stores the old position and rotation and counts the tick; the game's baseTick also
        // handles fire, fluids, portals and falling out of the world.
        f_19854_ = f_19790_ = x;
        f_19855_ = f_19791_ = y;
        f_19856_ = f_19792_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19797_++;
    }

    /** lerpTo */
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
    }

    // ---- state flags ----

    /** setNoGravity: kept for the entity; no gravity is simulated */
    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }


    /** isShiftKeyDown */
    public boolean m_6144_() {
        return shiftKeyDown;
    }

    /** setShiftKeyDown */
    public void m_20260_(boolean down) {
        this.shiftKeyDown = down;
    }

    /** isSprinting */
    public boolean m_20142_() {
        return sprinting;
    }


    /** isSpectator */
    public boolean m_5833_() {
        return false;
    }

    public boolean isSpectator() {
        return m_5833_();
    }

    /** isAlive */
    public boolean m_6084_() {
        return !m_213877_();
    }

    public boolean isAlive() {
        return m_6084_();
    }

    /** isInvulnerable */
    public boolean m_20147_() {
        return invulnerable;
    }

    /** setInvulnerable */
    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** isPickable */
    public boolean m_6087_() {
        return false;
    }

    /** getPickRadius */
    public float m_6143_() {
        return 0.0F;
    }

    /** isPushable */
    public boolean m_6094_() {
        return false;
    }


    /** canBeHitByProjectile */
    public boolean m_271807_() {
        return m_6084_() && m_6087_();
    }

    /** getPistonPushReaction */
    public PushReaction m_7752_() {
        return PushReaction.NORMAL;
    }

    /** isIgnoringBlockTriggers */
    public boolean m_6090_() {
        return false;
    }

    /** shouldRender: near enough to the camera */
    public boolean m_6000_(double cameraX, double cameraY, double cameraZ) {
        return m_6783_(m_20275_(cameraX, cameraY, cameraZ));
    }

    /** shouldRenderAtSqrDistance */
    public boolean m_6783_(double distance) {
        // Unlike the game, there is no fallback to 1 when the box size is NaN and no scale for the
        // view distance, so an entity of null type, whose box is zero, never renders.
        double size = m_20191_().m_82309_() * 64.0;
        return distance < size * size;
    }

    // ---- removal ----

    /** isRemoved */
    public boolean m_213877_() {
        return removalReason != null;
    }

    public boolean isRemoved() {
        return m_213877_();
    }

    /** getRemovalReason */
    public RemovalReason m_146911_() {
        return removalReason;
    }

    /** remove */
    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        // Only the passengers are ejected; the game, when the reason destroys the entity, also
        // stops this entity's own riding and tells the level's callback of the removal.
        m_20153_();
        passengers.clear();
    }

    /** discard */
    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    /** kill: an entity that does not live is removed as killed */
    public void m_6074_() {
        m_142687_(RemovalReason.KILLED);
    }


    // ---- damage ----

    /** damageSources: the level's when it is a server level */
    public DamageSources m_269291_() {
        return level instanceof net.minecraft.server.level.ServerLevel server ? server.m_269111_() : new DamageSources();
    }

    /** hurt: plain entities take no damage */
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    /** causeFallDamage */
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    /** makeStuckInBlock */
    public void m_7601_(net.minecraft.world.level.block.state.BlockState state, Vec3 motionMultiplier) {
        // Multiplies the motion right away and keeps the fall distance, whereas the game stores
        // the multiplier for the next move and resets the fall distance.
        m_20256_(new Vec3(deltaMovement.f_82479_ * motionMultiplier.f_82479_,
                deltaMovement.f_82480_ * motionMultiplier.f_82480_,
                deltaMovement.f_82481_ * motionMultiplier.f_82481_));
    }

    // ---- riding ----

    /** getPassengers */
    public List<Entity> m_20197_() {
        return List.copyOf(passengers);
    }

    /** getFirstPassenger */
    public Entity m_146895_() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    /** hasPassenger */
    public boolean m_20363_(Entity passenger) {
        return passengers.contains(passenger);
    }

    /** isVehicle */
    public boolean m_20160_() {
        return !passengers.isEmpty();
    }

    /** isPassenger */
    public boolean m_20159_() {
        return vehicle != null;
    }

    /** getVehicle */
    public Entity m_20202_() {
        return vehicle;
    }

    /** getRootVehicle */
    public Entity m_20201_() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    /** getControllingPassenger */
    public LivingEntity m_6688_() {
        return null;
    }

    /** canAddPassenger */
    protected boolean m_7310_(Entity passenger) {
        return passengers.isEmpty();
    }

    /** addPassenger */
    protected void m_20348_(Entity passenger) {
        passengers.add(passenger);
    }

    /** removePassenger */
    protected void m_20351_(Entity passenger) {
        passengers.remove(passenger);
    }

    /** startRiding(Entity, boolean) */
    public boolean m_7998_(Entity vehicle, boolean force) {
        // There is no check that the vehicle is already riding this entity, somewhere up its
        // chain, and no canRide check; the game refuses both cases.
        if (vehicle == this || vehicle == this.vehicle) {
            return false;
        }
        if (!force && !vehicle.m_7310_(this)) {
            return false;
        }
        if (m_20159_()) {
            m_8127_();
        }
        this.vehicle = vehicle;
        vehicle.m_20348_(this);
        vehicle.m_19956_(this, Entity::m_6034_);
        return true;
    }


    /** stopRiding */
    public void m_8127_() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.m_20351_(this);
            // Every entity is moved to the dismount location here; in the game the plain Entity
            // only leaves the vehicle, and living entities pick the dismount spot.
            Vec3 exit = old.m_7688_(this instanceof LivingEntity living ? living : null);
            if (exit != null) {
                m_6021_(exit.f_82479_, exit.f_82480_, exit.f_82481_);
            }
        }
    }

    /** ejectPassengers */
    public void m_20153_() {
        for (Entity passenger : List.copyOf(passengers)) {
            passenger.m_8127_();
        }
    }

    /** positionRider(Entity, MoveFunction) */
    protected void m_19956_(Entity passenger, MoveFunction moveFunction) {
        if (m_20363_(passenger)) {
            // The passenger's own riding offset is not added to the y, as the game does.
            moveFunction.m_20372_(passenger, x, y + m_6048_(), z);
        }
    }


    /** getPassengersRidingOffset */
    public double m_6048_() {
        return m_20206_() * 0.75;
    }

    /** onPassengerTurned */
    public void m_7340_(Entity passenger) {
    }

    /** getDismountLocationForPassenger */
    public Vec3 m_7688_(LivingEntity passenger) {
        return new Vec3(x, m_20191_().f_82292_, z);
    }

    // ---- interaction ----

    /** interact */
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** interactAt */
    public InteractionResult m_7111_(Player player, Vec3 hitVector, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** spawnAtLocation(ItemStack): drops the stack as an item entity at this entity */
    public ItemEntity m_19983_(ItemStack stack) {
        if (stack.m_41619_() || level == null) {
            return null;
        }
        // No default pickup delay is set on the item, unlike the game, which sets one and also
        // returns null on a client level.
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        level.m_7967_(item);
        return item;
    }

    // ---- names and tags ----

    /** getTags */
    public Set<String> m_19880_() {
        return tags;
    }

    /** addTag */
    public boolean m_20049_(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    /** removeTag */
    public boolean m_20137_(String tag) {
        return tags.remove(tag);
    }

    /** getName */
    public Component m_7755_() {
        return customName != null ? customName : m_6095_() == null ? Component.m_237113_("entity")
                : m_6095_().m_20676_();
    }

    /** getDisplayName */
    public Component m_5446_() {
        return m_7755_();
    }

    /** getCustomName */
    public Component m_7770_() {
        return customName;
    }


    /** setCustomName */
    public void m_6593_(Component name) {
        this.customName = name;
    }

    /** getScoreboardName */
    public String m_6302_() {
        return m_20149_();
    }

    /** getTeam: teams are not modelled */
    public net.minecraft.world.scores.Team m_5647_() {
        return null;
    }

    /** saveWithoutId: position, motion, rotation, UUID, name, tags, the loader's data and the subclass's own */
    public CompoundTag m_20240_(CompoundTag tag) {
        // Writes only these fields; the game also saves fall distance, fire, air, the
        // invulnerable, no-gravity and on-ground flags, and the passengers, so they do not survive
        // a save and load here.
        tag.m_128365_("Pos", doubles(x, y, z));
        tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.m_128566_(yRot));
        rotation.add(FloatTag.m_128566_(xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128362_("UUID", uuid);
        if (customName != null) {
            tag.m_128359_("CustomName", Component.Serializer.m_130703_(customName));
        }
        if (!tags.isEmpty()) {
            ListTag names = new ListTag();
            for (String name : tags) {
                names.add(StringTag.m_129297_(name));
            }
            tag.m_128365_("Tags", names);
        }
        if (persistentData != null) {
            tag.m_128365_("ForgeData", persistentData.m_6426_());
        }
        m_7380_(tag);
        return tag;
    }

    /** load: the counterpart of {@link #m_20240_} */
    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", Tag.TAG_DOUBLE);
        if (pos.size() == 3) {
            m_6034_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
            m_20219_();
        }
        ListTag motion = tag.m_128437_("Motion", Tag.TAG_DOUBLE);
        if (motion.size() == 3) {
            m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        }
        ListTag rotation = tag.m_128437_("Rotation", Tag.TAG_FLOAT);
        if (rotation.size() == 2) {
            m_146922_(rotation.m_128775_(0));
            m_146926_(rotation.m_128775_(1));
        }
        if (tag.m_128403_("UUID")) {
            uuid = tag.m_128342_("UUID");
        }
        if (tag.m_128441_("CustomName")) {
            customName = Component.Serializer.m_130701_(tag.m_128461_("CustomName"));
        }
        ListTag names = tag.m_128437_("Tags", Tag.TAG_STRING);
        tags.clear();
        for (int i = 0; i < names.size(); i++) {
            tags.add(names.m_128778_(i));
        }
        if (tag.m_128441_("ForgeData")) {
            persistentData = tag.m_128469_("ForgeData").m_6426_();
        }
        m_7378_(tag);
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double value : values) {
            list.add(DoubleTag.m_128500_(value));
        }
        return list;
    }

    /** resetFallDistance */
    public void m_183634_() {
        f_19789_ = 0.0F;
    }


    /** Forge: isAddedToWorld */
    public final boolean isAddedToWorld() {
        return addedToWorld;
    }

    /** Forge: onAddedToWorld */
    public void onAddedToWorld() {
        addedToWorld = true;
    }

    /** Forge: onRemovedFromWorld */
    public void onRemovedFromWorld() {
        addedToWorld = false;
    }

    /** Forge: canRiderInteract */
    public boolean canRiderInteract() {
        return false;
    }

    /** Forge: getPersistentData */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public interface MoveFunction {
        /** accept */
        void m_20372_(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_TO_CHUNK(false),
        UNLOADED_WITH_PLAYER(false),
        CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        /** shouldDestroy */
        public boolean m_146965_() {
            return destroy;
        }
    }
}

