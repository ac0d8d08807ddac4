// Stand-in for net.minecraft.client.renderer.texture.TextureAtlas (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A texture made of many sprites; the block atlas is known by its id. */
public class TextureAtlas {
    public static final ResourceLocation f_118259_ = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    private TextureAtlas() {
    }
}
