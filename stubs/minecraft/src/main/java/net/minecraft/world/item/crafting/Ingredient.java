// Stand-in for net.minecraft.world.item.crafting.Ingredient (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item.crafting;

public class Ingredient {
    public static class TagValue {
    }
}
