// Stand-in for net.minecraft.client.gui.screens.inventory.MenuAccess (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

/** A screen that shows a menu. */
public interface MenuAccess<T extends AbstractContainerMenu> {
    T m_6262_();
}
