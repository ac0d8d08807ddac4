// Stand-in for net.minecraft.world.level.biome.Biomes (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of built-in biomes. */
public final class Biomes {
    /**
     * Only these sixteen keys are declared here, far fewer than the game's full list of built-in
     * biomes.
     */
    public static final ResourceKey<Biome> f_48174_ = key("ocean");
    public static final ResourceKey<Biome> f_48225_ = key("deep_ocean");
    public static final ResourceKey<Biome> f_48166_ = key("cold_ocean");
    public static final ResourceKey<Biome> f_48167_ = key("deep_cold_ocean");
    public static final ResourceKey<Biome> f_48170_ = key("lukewarm_ocean");
    public static final ResourceKey<Biome> f_48168_ = key("warm_ocean");
    public static final ResourceKey<Biome> f_48171_ = key("deep_lukewarm_ocean");
    public static final ResourceKey<Biome> f_48211_ = key("deep_frozen_ocean");
    public static final ResourceKey<Biome> f_48172_ = key("frozen_ocean");
    public static final ResourceKey<Biome> f_48208_ = key("river");
    public static final ResourceKey<Biome> f_48212_ = key("frozen_river");
    public static final ResourceKey<Biome> f_48217_ = key("snowy_beach");
    public static final ResourceKey<Biome> f_48148_ = key("beach");
    public static final ResourceKey<Biome> f_186760_ = key("stony_shore");
    public static final ResourceKey<Biome> f_151785_ = key("dripstone_caves");
    public static final ResourceKey<Biome> f_220594_ = key("deep_dark");

    private Biomes() {
    }

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256952_, ResourceLocation.withDefaultNamespace(name));
    }
}
