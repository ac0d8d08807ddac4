// Stand-in for net.minecraft.client.gui.screens.Screen (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens;

public class Screen {
}
