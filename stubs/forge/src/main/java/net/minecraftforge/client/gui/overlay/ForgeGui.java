// Stand-in for net.minecraftforge.client.gui.overlay.ForgeGui (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.client.gui.overlay;

/** The HUD that draws the registered overlays. */
public class ForgeGui {
}
