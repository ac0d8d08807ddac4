// Stand-in for net.minecraft.world.item.alchemy.Potion (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item.alchemy;

/** A potion kind, known by its name. */
public class Potion {
    private final String name;

    /**
     * Holds only a name and no effects, unlike the game's potion.
     */
    public Potion(String name) {
        this.name = name;
    }

    /** getName(prefix) */
    public String m_43492_(String prefix) {
        return prefix + name;
    }
}
