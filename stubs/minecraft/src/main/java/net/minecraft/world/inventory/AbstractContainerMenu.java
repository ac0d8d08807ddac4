// Stand-in for net.minecraft.world.inventory.AbstractContainerMenu (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
}
