// Stand-in for net.minecraft.world.level.block.entity.BaseContainerBlockEntity (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity with slots and a menu. */
public abstract class BaseContainerBlockEntity extends BlockEntity implements net.minecraft.world.Container, net.minecraft.world.MenuProvider {
    /**
     * The custom name lives only in memory here; Minecraft's class also saves it as CustomName in
     * the block entity's NBT and reads it back on load, along with a lock.
     */
    private Component name;

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setCustomName(Component name) { this.name = name; }
    public void m_58638_(Component name) { setCustomName(name); }
    public Component getCustomName() { return name; }
    public Component m_7770_() { return name; }
    public Component getName() { return name != null ? name : m_6820_(); }
    public Component m_7755_() { return getName(); }
    public Component getDisplayName() { return getName(); }
    @Override public Component m_5446_() { return getDisplayName(); }

    protected abstract Component m_6820_();
    protected abstract AbstractContainerMenu m_6555_(int containerId, Inventory inventory);

    /** The menu for the player, if the player may open it. */
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
        return canOpen(player) ? m_6555_(containerId, inventory) : null;
    }

    /** Whether the container is still there and the player within 8 blocks of its centre. */
    @Override
    public boolean m_6542_(Player player) {
        if (level == null || level.getBlockEntity(worldPosition) != this) return false;
        return player.m_20275_(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64.0;
    }

    /** Whether the player may open it (no lock here). */
    public boolean m_7525_(Player player) { return true; }
    public boolean canOpen(Player player) { return m_7525_(player); }
    public boolean m_271862_(net.minecraft.world.Container target, int slot, ItemStack stack) { return true; }
}
