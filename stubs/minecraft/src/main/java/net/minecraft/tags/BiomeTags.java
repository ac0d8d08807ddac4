// Stand-in for net.minecraft.tags.BiomeTags (outside code that cannot be had here): the biome tags of the game, by id.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    public static final TagKey<Biome> f_207602_ = create("is_deep_ocean");
    public static final TagKey<Biome> f_207603_ = create("is_ocean");
    public static final TagKey<Biome> f_207604_ = create("is_beach");
    public static final TagKey<Biome> f_207605_ = create("is_river");

    private BiomeTags() {
    }

    private static TagKey<Biome> create(String name) {
        return TagKey.m_203882_(Registries.f_256952_, new ResourceLocation(name));
    }
}
