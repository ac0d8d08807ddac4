/*
 * Lets custom codecs be found like built-in sprite source types by adding entries, keyed by
 * ResourceLocation, to the map that SpriteSources keeps.
 */
package de.quavero.dtc.biomes.client.render.port211;

import com.google.common.collect.BiMap;
import com.mojang.serialization.Codec;

import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.renderer.texture.atlas.SpriteSources;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

// Registers sprite source types in the private SpriteSources BiMap via reflection,
// returning the existing type if the key is already taken.
public final class SpriteSourceTypes201 {
    private SpriteSourceTypes201() {
    }

    /**
     * synchronized makes the get-then-put step atomic between callers of this method; other
     * writers to the map are not covered by it.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static synchronized SpriteSourceType register(final ResourceLocation key, final Codec<? extends SpriteSource> codec) {
        // The field is static, hence the null instance argument.
        final BiMap registry = ObfuscationReflectionHelper.getPrivateValue(SpriteSources.class, null, "f_260548_");
        final SpriteSourceType existing = (SpriteSourceType) registry.get(key);
        // A repeated key returns the first registered type and drops the new codec, so a second
        // call cannot replace a codec.
        if (existing != null) {
            return existing;
        }

        // The raw cast lets a codec of any SpriteSource subtype fit the constructor.
        final SpriteSourceType created = new SpriteSourceType((Codec) codec);
        registry.put(key, created);
        return created;
    }
}
