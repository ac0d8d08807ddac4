// Stand-in for net.minecraft.client.renderer.Sheets (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer;

public class Sheets {
}
