// Stand-in for net.minecraft.client.renderer.texture.atlas.SpriteSourceType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.texture.atlas;

import com.mojang.serialization.Codec;

/** A kind of sprite source, by the codec that reads it from an atlas file. */
public record SpriteSourceType(Codec<? extends SpriteSource> codec) {
}
