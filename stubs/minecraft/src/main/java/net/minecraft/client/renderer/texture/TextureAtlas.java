// Stand-in for net.minecraft.client.renderer.texture.TextureAtlas (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
}
