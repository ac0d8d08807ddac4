// Stand-in for net.minecraft.world.item.DyeItem (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item;

public class DyeItem {
}
