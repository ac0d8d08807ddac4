// Stand-in for net.minecraft.world.SimpleContainer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world;

public class SimpleContainer {
}
