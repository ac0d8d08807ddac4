// Stand-in for net.minecraft.client.renderer.texture.atlas.SpriteSource (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.texture.atlas;

public interface SpriteSource {
    public static class Output {
    }
    public static class SpriteSupplier {
    }
}
