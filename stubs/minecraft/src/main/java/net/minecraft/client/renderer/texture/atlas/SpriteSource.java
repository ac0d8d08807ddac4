// Stand-in for net.minecraft.client.renderer.texture.atlas.SpriteSource (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.texture.atlas;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** Adds sprites to an atlas being built: each run offers sprite ids with loaders for their contents. */
public interface SpriteSource {
    FileToIdConverter f_266012_ = new FileToIdConverter("textures", ".png");

    void m_260891_(ResourceManager resourceManager, Output output);

    SpriteSourceType m_260850_();

    /** Loads the contents of one sprite when asked; discard releases what it holds if it is never asked. */
    interface SpriteSupplier extends Supplier<SpriteContents> {
        default void m_260986_() {
        }
    }

    /** Where a source puts its sprites. */
    interface Output {
        void m_260840_(ResourceLocation id, SpriteSupplier supplier);

        void m_261187_(Predicate<ResourceLocation> predicate);
    }
}
