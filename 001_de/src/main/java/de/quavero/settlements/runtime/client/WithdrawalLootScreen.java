/*
 * Shows a WithdrawalChestMenu as a plain dark panel with outlined slots and two text labels, with
 * no texture. Its key handler swallows Tab and one other key mapping, so those keys never reach
 * the parent class.
 */
package de.quavero.settlements.runtime.client;

import de.calsator.world.port211.client.KeyEvent;
import de.quavero.settlements.runtime.loot.WithdrawalChestMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import org.lwjgl.glfw.GLFW;

public final class WithdrawalLootScreen extends AbstractContainerScreen<WithdrawalChestMenu> {
    public WithdrawalLootScreen(
            WithdrawalChestMenu menu,
            Inventory inventory,
            Component title) {
        super(menu, inventory, title);
        f_97726_ = 176;
        f_97727_ = 132;
        // Sets the label offset to 132 - 94 = 38, the value f_97731_ holds when m_280003_ draws
        // the second label.
        f_97731_ = f_97727_ - 94;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Tab returns true before any other check, so the Tab handling in WorldInventoryControls
        // never acts here. A non-Escape key bound to f_92092_ is also consumed; every other key
        // falls through to the parent.
        KeyEvent keyEvent = new KeyEvent(keyCode, scanCode, modifiers);
        if (keyEvent.key() == GLFW.GLFW_KEY_TAB) {
            return true;
        }
        if (!keyEvent.isEscape() && f_96541_.f_91066_.f_92092_.m_90832_(keyEvent.key(), keyEvent.scancode())) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The outer fill reaches 2 pixels past the panel on each side and acts as a border under
        // the inner fill.
        graphics.m_280509_(
                f_97735_ - 2,
                f_97736_ - 2,
                f_97735_ + f_97726_ + 2,
                f_97736_ + f_97727_ + 2,
                0xff423f3a);
        graphics.m_280509_(
                f_97735_,
                f_97736_,
                f_97735_ + f_97726_,
                f_97736_ + f_97727_,
                0xff161513);
        for (Slot slot : f_97732_.f_38839_) {
            int x = f_97735_ + slot.f_40220_;
            int y = f_97736_ + slot.f_40221_;
            // Each slot gets an 18 by 18 frame with a 16 by 16 fill inset one pixel.
            graphics.m_280509_(x - 1, y - 1, x + 17, y + 17, 0xff34322e);
            graphics.m_280509_(x, y, x + 16, y + 16, 0xff0d0c0b);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, 0xffe8e2d6, false);
        graphics.m_280614_(
                f_96547_,
                f_169604_,
                f_97730_,
                f_97731_,
                0xffa49e93,
                false);
    }
}
