// Stand-in for net.minecraft.client.renderer.texture.atlas.SpriteSources (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.texture.atlas;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.mojang.serialization.Codec;

import net.minecraft.resources.ResourceLocation;

/** The registered kinds of sprite sources, by id (the private map is read by reflection). */
public class SpriteSources {
    /**
     * This map starts empty; the game's map already holds its own types, such as directory and
     * single.
     */
    private static final BiMap<ResourceLocation, SpriteSourceType> f_260548_ = HashBiMap.create();

    private SpriteSources() {
    }

    public static SpriteSourceType register(ResourceLocation id, Codec<? extends SpriteSource> codec) {
        SpriteSourceType type = new SpriteSourceType(codec);
        SpriteSourceType previous = f_260548_.putIfAbsent(id, type);
        if (previous != null) {
            throw new IllegalStateException("Duplicate registration " + id);
        }
        return type;
    }

    public static SpriteSourceType byId(ResourceLocation id) {
        return f_260548_.get(id);
    }
}
