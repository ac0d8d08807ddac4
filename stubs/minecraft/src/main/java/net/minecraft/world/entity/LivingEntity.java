// Stand-in for net.minecraft.world.entity.LivingEntity (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A living entity: health, equipment by slot, the item in use, movement input and a kill credit. */
public abstract class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health = 20.0F;
    /**
     * Max health is a fixed 20 for every kind here, where Minecraft reads it from the entity's
     * max-health attribute.
     */
    private float maxHealth = 20.0F;
    private float yHeadRot;
    /** yBodyRot */
    public float f_20883_;
    /** hurtTime: ticks left of the hurt flash */
    public int f_20916_;
    /** jumping */
    public boolean f_20899_;
    /** xxa: sideways input */
    public float f_20900_;
    /** zza: forward input */
    public float f_20902_;
    private ItemStack useItem = ItemStack.f_41583_;
    private int useItemRemaining;
    private LivingEntity lastHurtByMob;
    private net.minecraft.world.entity.player.Player lastHurtByPlayer;
    /** dead */
    protected boolean f_20890_;
    /** deathTime: ticks since death */
    public int f_20919_;
    private net.minecraft.core.BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    /** isPickable: a living entity can be aimed at while it is in the world. */
    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    protected void m_8097_() {
    }

    /**
     * Loads nothing, so an entity made from a tag keeps its default health and equipment;
     * Minecraft reads back health, timers and items.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }


    /** getHealth */
    public float m_21223_() {
        return health;
    }

    /** setHealth */
    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, maxHealth));
    }


    /** getMaxHealth */
    public float m_21233_() {
        return maxHealth;
    }

    /** isDeadOrDying */
    public boolean m_21224_() {
        return health <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    /**
     * hurt: unless the loader's attack event stops it, lowers health; a kill credit goes to a living attacker (a
     * player's first). At no health left the entity dies.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (!net.minecraft.world.level.GameplayHooks.get().livingAttack(this, source, amount)) {
            return false;
        }
        if (m_20147_() || m_21224_() || amount <= 0.0F) {
            return false;
        }
        if (source != null && source.m_7639_() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            if (attacker instanceof net.minecraft.world.entity.player.Player player) {
                lastHurtByPlayer = player;
            }
        }
        // The full amount comes off at once, with no armor or absorption reduction and no short
        // invulnerability after a hit, both of which Minecraft applies.
        m_21153_(health - amount);
        f_20916_ = 10;
        if (m_21224_()) {
            m_6667_(source);
        }
        return true;
    }

    /** kill: hurt by more than any health */
    @Override
    public void m_6074_() {
        m_6469_(m_269291_().m_269264_(), Float.MAX_VALUE);
    }

    /** getKillCredit: the player who hurt it last, else the mob */
    public LivingEntity m_21232_() {
        return lastHurtByPlayer != null ? lastHurtByPlayer : lastHurtByMob;
    }

    /**
     * die: unless the loader's death event calls it off, the killer is credited and, on a server, the entity drops
     * its loot (its loot table, where mob loot is on) and its equipment.
     */
    public void m_6667_(DamageSource source) {
        if (net.minecraft.world.level.GameplayHooks.get().livingDeathCancelled(this, source) || m_213877_() || f_20890_) {
            return;
        }
        LivingEntity killer = m_21232_();
        if (killer != null) {
            killer.m_5993_(this, source);
        }
        if (m_5803_()) {
            m_5796_();
        }
        f_20890_ = true;
        // No experience or custom death loot is dropped, unlike Minecraft.
        if (m_9236_() instanceof net.minecraft.server.level.ServerLevel level) {
            if (level.m_46469_().m_46207_(net.minecraft.world.level.GameRules.RULE_DOMOBLOOT)) {
                dropFromLootTable(level, source);
            }
            m_5907_();
        }
    }

    /** awardKillScore: the killer is told of the kill */
    public void m_5993_(Entity killed, DamageSource source) {
    }

    /** dropEquipment: nothing for a plain living entity */
    protected void m_5907_() {
    }

    /** dropFromLootTable: the type's entities/ loot table, rolled with the killer and the player who hurt it last */
    protected void dropFromLootTable(net.minecraft.server.level.ServerLevel level, DamageSource source) {
        // Unlike Minecraft, the loot context gets no damage source, and the last player who hurt
        // it counts however long ago the hit was.
        net.minecraft.world.level.storage.loot.LootParams.Builder builder = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, this)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, m_20182_())
                .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.KILLER_ENTITY,
                        source == null ? null : source.m_7639_())
                .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.LAST_DAMAGE_PLAYER,
                        lastHurtByPlayer);
        net.minecraft.world.level.storage.loot.LootParams params =
                builder.create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.ENTITY);
        level.m_7654_().m_278653_().m_278676_(m_6095_().m_20677_()).getRandomItems(params).forEach(this::m_19983_);
    }


    @Override
    public float m_6080_() {
        return yHeadRot;
    }

    @Override
    public void m_5616_(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void m_5618_(float yBodyRot) {
        this.f_20883_ = yBodyRot;
    }

    /** getItemBySlot */
    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }


    /** setItemInHand */
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** getMainHandItem */
    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack getMainHandItem() {
        return m_21205_();
    }

    /** getOffhandItem */
    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public ItemStack getOffhandItem() {
        return m_21206_();
    }

    /** broadcastBreakEvent: nothing to show without a client */
    public void m_21166_(EquipmentSlot slot) {
    }

    /** swing */
    public void m_21011_(InteractionHand hand, boolean updateSelf) {
    }

    /** startUsingItem */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (!stack.m_41619_() && !m_6117_()) {
            useItem = stack;
            useItemRemaining = stack.m_41779_();
        }
    }

    /** stopUsingItem */
    public void m_5810_() {
        useItem = ItemStack.f_41583_;
        useItemRemaining = 0;
    }

    /** isUsingItem */
    public boolean m_6117_() {
        return !useItem.m_41619_() && useItemRemaining > 0;
    }

    /** getUseItem */
    public ItemStack m_21211_() {
        return useItem;
    }

    /** getUseItemRemainingTicks */
    public int m_21212_() {
        return useItemRemaining;
    }

    /** setJumping */
    public void m_6862_(boolean jumping) {
        this.f_20899_ = jumping;
    }

    /** onClimbable: climbing is not modelled */
    public boolean m_6147_() {
        return false;
    }

    /** isBaby */
    public boolean m_6162_() {
        return false;
    }

    /** isSleeping: while a sleeping position is set */
    public boolean m_5803_() {
        return sleepingPos != null;
    }

    /** getSleepingPos */
    public java.util.Optional<net.minecraft.core.BlockPos> m_21257_() {
        return java.util.Optional.ofNullable(sleepingPos);
    }

    /** startSleeping: off any vehicle, the bed there marked occupied, lying on it without motion */
    public void m_5802_(net.minecraft.core.BlockPos pos) {
        if (m_20159_()) {
            m_8127_();
        }
        net.minecraft.world.level.block.state.BlockState bed = m_9236_().m_8055_(pos);
        if (bed.m_60734_() instanceof net.minecraft.world.level.block.BedBlock) {
            m_9236_().m_7731_(pos, bed.m_61124_(net.minecraft.world.level.block.BedBlock.f_49441_, true), 3);
        }
        m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.6875, pos.m_123343_() + 0.5);
        sleepingPos = pos.m_7949_();
        m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
    }

    /** stopSleeping: the bed is free again */
    public void m_5796_() {
        if (sleepingPos != null) {
            net.minecraft.world.level.block.state.BlockState bed = m_9236_().m_8055_(sleepingPos);
            if (bed.m_60734_() instanceof net.minecraft.world.level.block.BedBlock) {
                m_9236_().m_7731_(sleepingPos, bed.m_61124_(net.minecraft.world.level.block.BedBlock.f_49441_, false), 3);
            }
        }
        // The entity stays where it lay; Minecraft also moves it to a stand-up spot by the bed.
        sleepingPos = null;
    }

    /** causeFallDamage: every block beyond the first three, times the multiplier, rounded up, is one point */
    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        // Example: a 5.5-block fall at multiplier 1 gives ceil(2.5) = 3 damage. Jump boost does
        // not raise the safe height here, as it does in Minecraft.
        int damage = (int) Math.ceil((fallDistance - 3.0F) * multiplier);
        if (damage <= 0) {
            return false;
        }
        m_6469_(source, damage);
        return true;
    }

    /** tick: a dead entity is removed 20 ticks after its death (a player waits for its respawn) */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_21224_() && ++f_20919_ >= 20 && !m_9236_().m_5776_() && !m_213877_()
                && !(this instanceof net.minecraft.world.entity.player.Player)) {
            m_142687_(RemovalReason.KILLED);
        }
        if (f_20916_ > 0) {
            f_20916_--;
        }
        if (m_6117_()) {
            useItemRemaining--;
            // Running out only clears the use, so eating or drinking never completes, whereas
            // Minecraft finishes the use at zero.
            if (useItemRemaining <= 0) {
                m_5810_();
            }
        }
    }
}
