// Stand-in for net.minecraft.client.gui.screens.Overlay (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens;

/** Something drawn over everything else, such as the loading overlay, while it is up. */
public abstract class Overlay {
}
