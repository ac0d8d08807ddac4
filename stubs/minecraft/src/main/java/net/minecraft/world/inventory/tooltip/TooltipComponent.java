// Stand-in for net.minecraft.world.inventory.tooltip.TooltipComponent (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.inventory.tooltip;

/** Extra content a tooltip can show. */
public interface TooltipComponent {
}
