// Stand-in for net.minecraft.client.Minecraft (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client;

public class Minecraft {
}
