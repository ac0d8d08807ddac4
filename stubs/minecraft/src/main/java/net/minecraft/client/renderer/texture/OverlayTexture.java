// Stand-in for net.minecraft.client.renderer.texture.OverlayTexture (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}
