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
public abstract class BaseContainerBlockEntity extends BlockEntity {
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
    public Component m_5446_() { return getDisplayName(); }

    protected abstract Component m_6820_();
    protected abstract AbstractContainerMenu m_6555_(int containerId, Inventory inventory);
    public abstract int m_6643_();

    /** Whether the player may open it (no lock here). */
    public boolean m_7525_(Player player) { return true; }
    public boolean canOpen(Player player) { return m_7525_(player); }
    public boolean m_7013_(int slot, ItemStack stack) { return true; }
    public boolean m_271862_(Object target, int slot, ItemStack stack) { return true; }
    public void m_5856_(Player player) { }
    public void m_5785_(Player player) { }
    public int getContainerSize() { return m_6643_(); }
}
