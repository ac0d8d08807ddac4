// Stand-in for net.minecraft.client.gui.GuiGraphics (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui;

public class GuiGraphics {
}
