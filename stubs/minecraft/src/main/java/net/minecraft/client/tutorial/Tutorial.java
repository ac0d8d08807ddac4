// Stand-in for net.minecraft.client.tutorial.Tutorial (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.tutorial;

/** Counts the tutorial hints the game reports (only the inventory opening is reported here). */
public class Tutorial {
    private int inventoryOpenings;

    public void onOpenInventory() {
        inventoryOpenings++;
    }

    public void m_120564_() {
        onOpenInventory();
    }

    public int inventoryOpenings() {
        return inventoryOpenings;
    }
}
