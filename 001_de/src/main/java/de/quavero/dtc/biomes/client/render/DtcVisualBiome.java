/*
 * Maps a biome holder or key to a visual variant by testing five `DtcBiomeKeys` in a fixed order,
 * with every other biome falling back to `BASE`. `BASE` alone has no texture directory, so callers
 * should check `hasCustomTextures` before calling `textureDirectory`, which throws for it.
 */
package de.quavero.dtc.biomes.client.render;

import de.quavero.dtc.biomes.DtcBiomeKeys;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

/**
 * Client-side visual variant of a biome; every variant except the base one
 * has its own texture directory.
 */
public enum DtcVisualBiome {
    BASE(null),
    PINE_FOREST("pine_forest"),
    BURNT_FOREST("burnt_forest"),
    DESERT("desert"),
    SNOW("snow"),
    RADIOACTIVE_WASTELAND("radioactive_wasteland");

    private final String textureDirectory;

    DtcVisualBiome(String textureDirectory) {
        this.textureDirectory = textureDirectory;
    }

    public boolean hasCustomTextures() {
        return this != BASE;
    }

    public String textureDirectory() {
        if (textureDirectory == null) {
            throw new IllegalStateException("The base visual has no texture directory");
        }
        return textureDirectory;
    }

    /**
     * Matches the holder through `m_203565_` against each key in turn; unknown biomes get `BASE`
     * rather than an error.
     */
    public static DtcVisualBiome fromPublicHolder(Holder<Biome> holder) {
        if (holder.m_203565_(DtcBiomeKeys.PINE_FOREST)) {
            return PINE_FOREST;
        }
        if (holder.m_203565_(DtcBiomeKeys.BURNT_FOREST)) {
            return BURNT_FOREST;
        }
        if (holder.m_203565_(DtcBiomeKeys.DESERT)) {
            return DESERT;
        }
        if (holder.m_203565_(DtcBiomeKeys.SNOW)) {
            return SNOW;
        }
        if (holder.m_203565_(DtcBiomeKeys.RADIOACTIVE_WASTELAND)) {
            return RADIOACTIVE_WASTELAND;
        }
        return BASE;
    }

    /**
     * Same order and fallback as `fromPublicHolder`, comparing keys with `equals`.
     */
    static DtcVisualBiome fromPublicKey(ResourceKey<Biome> key) {
        if (key.equals(DtcBiomeKeys.PINE_FOREST)) {
            return PINE_FOREST;
        }
        if (key.equals(DtcBiomeKeys.BURNT_FOREST)) {
            return BURNT_FOREST;
        }
        if (key.equals(DtcBiomeKeys.DESERT)) {
            return DESERT;
        }
        if (key.equals(DtcBiomeKeys.SNOW)) {
            return SNOW;
        }
        if (key.equals(DtcBiomeKeys.RADIOACTIVE_WASTELAND)) {
            return RADIOACTIVE_WASTELAND;
        }
        return BASE;
    }
}
