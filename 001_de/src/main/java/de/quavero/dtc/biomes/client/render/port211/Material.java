/*
 * Holds a record pairing a sprite with a forceTranslucent flag.
 */
package de.quavero.dtc.biomes.client.render.port211;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public final class Material {
    private Material() {
    }

    public record Baked(TextureAtlasSprite sprite, boolean forceTranslucent) {
    }
}
