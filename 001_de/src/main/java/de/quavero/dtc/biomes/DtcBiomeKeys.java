/*
 * Holds the resource keys and tag keys for this mod's biomes, each built from DtcBiomes.MOD_ID and
 * a path. Each of the five biomes has a registry key and a tag with the same path. DTC_LAND is a
 * tag with no matching key.
 */
package de.quavero.dtc.biomes;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

public final class DtcBiomeKeys {
    public static final ResourceKey<Biome> PINE_FOREST = biome("pine_forest");
    public static final ResourceKey<Biome> BURNT_FOREST = biome("burnt_forest");
    public static final ResourceKey<Biome> DESERT = biome("desert");
    public static final ResourceKey<Biome> SNOW = biome("snow");
    public static final ResourceKey<Biome> RADIOACTIVE_WASTELAND = biome("radioactive_wasteland");

    public static final TagKey<Biome> PINE_FOREST_TAG = tag("pine_forest");
    public static final TagKey<Biome> BURNT_FOREST_TAG = tag("burnt_forest");
    public static final TagKey<Biome> DESERT_TAG = tag("desert");
    public static final TagKey<Biome> SNOW_TAG = tag("snow");
    public static final TagKey<Biome> RADIOACTIVE_WASTELAND_TAG = tag("radioactive_wasteland");
    public static final TagKey<Biome> DTC_LAND = tag("dtc_land");

    /**
     * An immutable list of the five biome keys, in the order they are declared above.
     */
    public static final List<ResourceKey<Biome>> CANONICAL_BIOMES = List.of(
            PINE_FOREST,
            BURNT_FOREST,
            DESERT,
            SNOW,
            RADIOACTIVE_WASTELAND
    );

    private DtcBiomeKeys() {
    }

    /**
     * Builds a key in the registry given by Registries.f_256952_, using the namespaced identifier
     * from id.
     */
    private static ResourceKey<Biome> biome(String path) {
        return ResourceKey.m_135785_(Registries.f_256952_, id(path));
    }

    /**
     * Builds a tag in that same registry, so that biome("desert") and tag("desert") share one
     * identifier.
     */
    private static TagKey<Biome> tag(String path) {
        return TagKey.m_203882_(Registries.f_256952_, id(path));
    }

    /**
     * Both factories go through this method, so every key and tag uses the mod's namespace and
     * differs only by path.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(DtcBiomes.MOD_ID, path);
    }
}
