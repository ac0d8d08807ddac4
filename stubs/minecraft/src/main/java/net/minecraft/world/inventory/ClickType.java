// Stand-in for net.minecraft.world.inventory.ClickType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    CLONE,
    THROW,
    QUICK_CRAFT,
    PICKUP_ALL
}
