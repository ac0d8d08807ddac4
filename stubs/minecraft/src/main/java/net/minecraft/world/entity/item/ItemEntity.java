// Stand-in for net.minecraft.world.entity.item.ItemEntity (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity.item;

public class ItemEntity {
}
