// Stand-in for net.minecraft.world.item.TooltipFlag (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item;

public class TooltipFlag {
}
