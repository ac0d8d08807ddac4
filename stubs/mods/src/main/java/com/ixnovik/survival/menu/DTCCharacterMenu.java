// Stand-in for com.ixnovik.survival.menu.DTCCharacterMenu (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.menu;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The character menu: the player's inventory plus the off-hand slot, which is only usable while
 * no chest armour is worn (a heavy vest blocks the second hand).
 */
public class DTCCharacterMenu extends AbstractContainerMenu {
    public static final int OFFHAND_SLOT = 40;

    private final Player player;

    public DTCCharacterMenu(MenuType<?> type, int containerId, Inventory inventory) {
        super(type, containerId);
        this.player = inventory.f_35978_;
        Container container = inventory;
        m_38897_(new Slot(container, OFFHAND_SLOT, 77, 62) {
            @Override
            public boolean m_6659_() {
                return player.m_6844_(EquipmentSlot.CHEST).m_41619_();
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(container, 9 + row * 9 + column, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(container, column, 8 + column * 18, 142));
        }
    }

    @Override
    public boolean m_6875_(Player who) {
        return who == player;
    }

    /** Shift-click moves nothing between the character slots. */
    @Override
    public ItemStack m_7648_(Player who, int index) {
        return ItemStack.f_41583_;
    }
}
