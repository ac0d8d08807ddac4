// Stand-in for net.minecraft.client.gui.screens.worldselection.WorldOpenFlows (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens.worldselection;

public class WorldOpenFlows {
}
