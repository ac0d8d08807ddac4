// Stand-in for net.minecraft.client.gui.screens.inventory.InventoryScreen (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen {
}
