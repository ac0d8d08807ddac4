// Stand-in for net.minecraftforge.client.gui.overlay.IGuiOverlay (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.gui.GuiGraphics;

/** Draws one HUD layer. */
@FunctionalInterface
public interface IGuiOverlay {
    void render(ForgeGui gui, GuiGraphics guiGraphics, float partialTick, int screenWidth, int screenHeight);
}
