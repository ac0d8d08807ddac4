// Stand-in for net.minecraft.world.level.ItemLike (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

public class ItemLike {
}
