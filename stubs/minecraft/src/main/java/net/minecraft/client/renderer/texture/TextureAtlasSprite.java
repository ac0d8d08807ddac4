// Stand-in for net.minecraft.client.renderer.texture.TextureAtlasSprite (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
