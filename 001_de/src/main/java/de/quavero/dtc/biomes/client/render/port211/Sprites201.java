/*
 * Turns a fraction of a sprite's extent into an atlas coordinate by linear interpolation; u and v
 * apply the same formula to different bound pairs.
 */
package de.quavero.dtc.biomes.client.render.port211;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

// Maps a 0..1 fraction into the sprite's atlas UV range.
public final class Sprites201 {
    private Sprites201() {
    }

    public static float u(final TextureAtlasSprite sprite, final float fraction) {
        // Bounds 0.25 and 0.5 with fraction 0.5 give 0.375; fractions outside 0..1 extrapolate
        // past the sprite.
        final float width = sprite.m_118410_() - sprite.m_118409_();
        return sprite.m_118409_() + width * fraction;
    }

    public static float v(final TextureAtlasSprite sprite, final float fraction) {
        final float height = sprite.m_118412_() - sprite.m_118411_();
        return sprite.m_118411_() + height * fraction;
    }
}
