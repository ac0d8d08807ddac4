// Stand-in for net.minecraftforge.client.gui.overlay.NamedGuiOverlay (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/** A HUD layer with its id. */
public record NamedGuiOverlay(ResourceLocation id, IGuiOverlay overlay) {
}
