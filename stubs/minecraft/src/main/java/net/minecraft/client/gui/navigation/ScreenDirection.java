// Stand-in for net.minecraft.client.gui.navigation.ScreenDirection (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.navigation;

public enum ScreenDirection {
    UP,
    DOWN,
    LEFT,
    RIGHT
}
