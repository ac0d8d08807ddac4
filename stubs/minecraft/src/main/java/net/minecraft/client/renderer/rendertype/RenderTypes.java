// Stand-in for net.minecraft.client.renderer.rendertype.RenderTypes (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.rendertype;

public class RenderTypes {
}
