// Stand-in for net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the built-in multi-noise parameter lists. */
public final class MultiNoiseBiomeSourceParameterLists {
    public static final ResourceKey<MultiNoiseBiomeSourceParameterList> f_273830_ = key("nether");
    public static final ResourceKey<MultiNoiseBiomeSourceParameterList> f_273878_ = key("overworld");

    private MultiNoiseBiomeSourceParameterLists() {
    }

    private static ResourceKey<MultiNoiseBiomeSourceParameterList> key(String name) {
        return ResourceKey.m_135785_(Registries.f_273919_, ResourceLocation.withDefaultNamespace(name));
    }
}
