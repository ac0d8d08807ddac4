// Stand-in for net.minecraft.world.item.component.CustomData (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item.component;

public class CustomData {
}
