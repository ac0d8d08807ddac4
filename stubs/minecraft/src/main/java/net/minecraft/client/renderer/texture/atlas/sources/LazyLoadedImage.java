// Stand-in for net.minecraft.client.renderer.texture.atlas.sources.LazyLoadedImage (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.texture.atlas.sources;

public class LazyLoadedImage {
}
