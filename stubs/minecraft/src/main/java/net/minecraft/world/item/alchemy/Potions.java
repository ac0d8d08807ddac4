// Stand-in for net.minecraft.world.item.alchemy.Potions (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item.alchemy;

public final class Potions {
    /** WATER */
    public static final Potion f_43599_ = new Potion("water");

    private Potions() {
    }
}
