// Stand-in for net.minecraft.client.renderer.LevelRenderer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer;

public class LevelRenderer {
}
