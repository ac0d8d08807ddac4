// Stand-in for net.minecraft.world.entity.player.Player (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/**
 * A player: profile, inventory with its menu, the open menu, abilities, item cooldowns, messages
 * shown to it, and counted stats.
 */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    /** inventoryMenu */
    public final InventoryMenu f_36095_;
    /** containerMenu */
    public AbstractContainerMenu f_36096_;
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final List<Component> shownMessages = new ArrayList<>();
    private final java.util.Map<ResourceLocation, Integer> stats = new java.util.LinkedHashMap<>();

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0.0F);
        this.f_36095_ = new InventoryMenu(inventory, true, this);
        this.f_36096_ = f_36095_;
    }

    /** tick: also counts down the item cooldowns; a living player on the server touches the items around him */
    public void m_8119_() {
        super.m_8119_();
        cooldowns.m_41518_();
        if (!m_9236_().m_5776_() && m_6084_() && !m_5833_()) {
            for (ItemEntity item : m_9236_().m_45976_(ItemEntity.class, m_20191_().m_82377_(1.0, 0.5, 1.0))) {
                item.m_6123_(this);
            }
        }
    }

    /** addAdditionalSaveData: the inventory and the selected hotbar slot */
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
    }

    /** readAdditionalSaveData */
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        inventory.m_36035_(tag.m_128437_("Inventory", net.minecraft.nbt.Tag.TAG_COMPOUND));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return gameProfile;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    @Override
    public String m_6302_() {
        return gameProfile.getName();
    }

    /** getInventory */
    public Inventory m_150109_() {
        return inventory;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** getAbilities */
    public Abilities m_150110_() {
        return abilities;
    }

    /** getCooldowns */
    public ItemCooldowns m_36335_() {
        return cooldowns;
    }

    /** isCreative */
    public abstract boolean m_7500_();

    /** isSpectator */
    @Override
    public abstract boolean m_5833_();

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            case FEET -> inventory.f_35975_.get(0);
            case LEGS -> inventory.f_35975_.get(1);
            case CHEST -> inventory.f_35975_.get(2);
            case HEAD -> inventory.f_35975_.get(3);
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            case FEET -> inventory.f_35975_.set(0, stack);
            case LEGS -> inventory.f_35975_.set(1, stack);
            case CHEST -> inventory.f_35975_.set(2, stack);
            case HEAD -> inventory.f_35975_.set(3, stack);
        }
    }

    /** displayClientMessage: remembered as shown */
    public void m_5661_(Component message, boolean actionBar) {
        shownMessages.add(message);
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
        shownMessages.add(message);
    }

    /** The messages shown to this player so far, oldest first. */
    public List<Component> shownMessages() {
        return shownMessages;
    }

    /** drop(ItemStack, boolean): throws the stack out in front of the player */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) {
            return null;
        }
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        // No throw velocity or thrower is set, unlike Minecraft, which sends the item forward with
        // some randomness.
        item.m_32010_(40);
        m_9236_().m_7967_(item);
        return item;
    }

    /** getEyeY */
    public double m_20188_() {
        return m_20186_() + m_20192_();
    }

    /** openMenu: a plain player opens no menu */
    public OptionalInt m_5893_(MenuProvider provider) {
        return OptionalInt.empty();
    }

    /** closeContainer */
    public void m_6915_() {
        f_36096_ = f_36095_;
    }

    /** awardStat(ResourceLocation) */
    public void m_36220_(ResourceLocation stat) {
        stats.merge(stat, 1, Integer::sum);
    }

    /** The count of a custom stat. */
    public int statCount(ResourceLocation stat) {
        return stats.getOrDefault(stat, 0);
    }

    /** Forge: getBlockReach, 4.5 blocks, 5 in creative */
    public double getBlockReach() {
        // Both reaches are fixed here, unlike Forge, which reads them from reach attributes that
        // modifiers can change.
        return m_7500_() ? 5.0 : 4.5;
    }

    /** Forge: getEntityReach, 3 blocks, 6 in creative */
    public double getEntityReach() {
        return m_7500_() ? 6.0 : 3.0;
    }

    /** getLuck */
    public float m_36336_() {
        // Always 0 in this stub, unlike Minecraft, which returns the player's luck attribute.
        return 0.0F;
    }

    /** mayBuild */
    public boolean m_36326_() {
        return abilities.f_35938_;
    }

    /** isSecondaryUseActive */
    public boolean m_36341_() {
        return m_6144_();
    }

    /** blockActionRestricted: adventure mode may not break or place, spectators may do nothing */
    public boolean m_36187_(Level level, BlockPos pos, GameType gameMode) {
        if (gameMode == GameType.SPECTATOR) {
            return true;
        }
        // Ignores the held item, unlike Minecraft, where an adventure player may break blocks the
        // main-hand item's CanDestroy tag names.
        return gameMode == GameType.ADVENTURE && !m_36326_();
    }

    /** interactOn: the loader's interaction event may take it, else the entity answers */
    public InteractionResult m_36157_(Entity entity, InteractionHand hand) {
        if (m_5833_()) {
            return InteractionResult.PASS;
        }
        InteractionResult taken = net.minecraft.world.level.GameplayHooks.get().interactEntity(this, entity, hand);
        return taken != null ? taken : entity.m_6096_(this, hand);
    }

    /**
     * attack: unless the loader's attack event stops it, the target is hurt by the player's attack damage (1, a
     * fist's: no item is modelled as a weapon).
     */
    public void m_5706_(Entity target) {
        if (net.minecraft.world.level.GameplayHooks.get().attackEntity(this, target)) {
            target.m_6469_(m_269291_().m_269075_(this), 1.0F);
        }
    }

    /** hurt: not while the abilities make the player invulnerable (creative) */
    @Override
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Refuses all damage while invulnerable, unlike Minecraft, which still lets through damage
        // that bypasses invulnerability, such as the void.
        return !abilities.f_35934_ && super.m_6469_(source, amount);
    }

    /** awardKillScore: counts the kill as a stat */
    @Override
    public void m_5993_(Entity killed, net.minecraft.world.damagesource.DamageSource source) {
        m_36220_(new ResourceLocation(killed instanceof Player ? "player_kills" : "mob_kills"));
    }

    /** dropEquipment: unless the world keeps inventories, everything the player carries is thrown out */
    @Override
    protected void m_5907_() {
        if (!m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) {
            // Drops every stack as it is, unlike Minecraft, which first destroys items with the
            // curse of vanishing.
            for (int slot = 0; slot < inventory.m_6643_(); slot++) {
                m_36176_(inventory.m_8016_(slot), true);
            }
        }
    }

    /**
     * Forge: getDigSpeed, the speed at which the player breaks the block (1: no item is modelled as a tool), as the
     * loader's break-speed event leaves it.
     */
    public float getDigSpeed(net.minecraft.world.level.block.state.BlockState state, BlockPos pos) {
        return net.minecraft.world.level.GameplayHooks.get().breakSpeed(this, state, 1.0F, pos);
    }
}
