// Stand-in for net.minecraft.client.resources.model.AtlasSet (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.model;

import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/** The atlases of a model bake. */
public class AtlasSet {
    /** The sprites one atlas was stitched from, by sprite id, with the missing sprite for the rest. */
    public static class StitchResult {
        private final Map<ResourceLocation, TextureAtlasSprite> sprites;
        private final TextureAtlasSprite missing;

        public StitchResult(Map<ResourceLocation, TextureAtlasSprite> sprites, TextureAtlasSprite missing) {
            this.sprites = Map.copyOf(sprites);
            this.missing = missing;
        }

        public TextureAtlasSprite m_245551_(ResourceLocation id) {
            return sprites.get(id);
        }

        public TextureAtlasSprite m_247223_() {
            return missing;
        }
    }
}
