// Stand-in for net.minecraftforge.common.MinecraftForge (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.common;

public class MinecraftForge {
}
