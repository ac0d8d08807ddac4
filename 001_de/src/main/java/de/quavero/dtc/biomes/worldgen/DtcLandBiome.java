/*
 * Pairs each of the five land roles that the irregular sampler picks with its biome resource key,
 * which key() returns.
 */
package de.quavero.dtc.biomes.worldgen;

import de.quavero.dtc.biomes.DtcBiomeKeys;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

/** One of the five land roles the irregular sampler assigns. */
public enum DtcLandBiome {
    /**
     * Order matters here: the sampler indexes values() at 1 through 4 for the non-pine roles, so
     * PINE_FOREST must stay first and the count must stay five.
     */
    PINE_FOREST(DtcBiomeKeys.PINE_FOREST),
    BURNT_FOREST(DtcBiomeKeys.BURNT_FOREST),
    DESERT(DtcBiomeKeys.DESERT),
    SNOW(DtcBiomeKeys.SNOW),
    RADIOACTIVE_WASTELAND(DtcBiomeKeys.RADIOACTIVE_WASTELAND);

    private final ResourceKey<Biome> key;

    DtcLandBiome(ResourceKey<Biome> key) {
        this.key = key;
    }

    public ResourceKey<Biome> key() {
        return key;
    }
}
