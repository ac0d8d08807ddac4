// Stand-in for net.minecraft.world.item.CreativeModeTab (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item;

public class CreativeModeTab {
    public static class Output {
    }
    public static class TabVisibility {
    }
}
