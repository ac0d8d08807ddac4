// Stand-in for net.minecraft.client.renderer.texture.atlas.SpriteSourceType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.texture.atlas;

public class SpriteSourceType {
}
