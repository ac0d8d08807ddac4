// Stand-in for net.minecraft.world.item.alchemy.Potions (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item.alchemy;

public class Potions {
}
