// Stand-in for net.minecraft.world.level.block.entity.BarrelBlockEntity (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A barrel's 27 slots, saved with the block entity; opens as a three-row chest menu. */
public class BarrelBlockEntity extends RandomizableContainerBlockEntity {
    private NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.f_41583_);

    /**
     * Unlike the game's barrel, this stub does not count the players viewing it and has no
     * start-open or stop-open handling. Nothing here plays the open and close sounds or switches
     * the barrel block's open state.
     */
    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BARREL, pos, state);
    }

    @Override public int m_6643_() { return 27; }
    @Override protected NonNullList<ItemStack> m_7086_() { return items; }
    @Override protected void m_6520_(NonNullList<ItemStack> items) { this.items = items; }
    @Override protected Component m_6820_() { return Component.m_237115_("container.barrel"); }
    @Override protected AbstractContainerMenu m_6555_(int containerId, Inventory inventory) {
        return new ChestMenu(net.minecraft.world.inventory.MenuType.f_39959_, containerId, inventory, this, 3);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        items = NonNullList.withSize(m_6643_(), ItemStack.f_41583_);
        if (!tryLoadLootTable(tag)) ContainerHelper.m_18980_(tag, items);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (!trySaveLootTable(tag)) ContainerHelper.m_18973_(tag, items);
    }
}
