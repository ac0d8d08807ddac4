// Stand-in for net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens.inventory;

public class CreativeModeInventoryScreen {
}
