// Stand-in for net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The creative inventory. */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    private final Player player;

    public CreativeModeInventoryScreen(Player player) {
        // The player's own inventory menu is shown, unlike the game, which builds a creative item
        // picker menu with its tabs.
        super(player.f_36095_, player.m_150109_(), Component.empty());
        this.player = player;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xFFC6C6C6);
    }
}
