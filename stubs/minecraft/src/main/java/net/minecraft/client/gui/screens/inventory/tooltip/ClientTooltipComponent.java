// Stand-in for net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens.inventory.tooltip;

public class ClientTooltipComponent {
}
