// Stand-in for net.minecraft.client.renderer.texture.MissingTextureAtlasSprite (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** The sprite shown for textures that are missing. */
public final class MissingTextureAtlasSprite {
    private static final ResourceLocation MISSING_TEXTURE_LOCATION = ResourceLocation.withDefaultNamespace("missingno");

    private MissingTextureAtlasSprite() {
    }

    public static ResourceLocation m_118071_() {
        return MISSING_TEXTURE_LOCATION;
    }
}
