/*
 * Maps each visual biome to an ordered list of ground material slot names and builds texture and
 * connected-corner sprite ids under the b7_biomes namespace. DtcGroundOverlays turns list position
 * n into material index n-1, so the slot order fixes the indices that appear in generated sprite
 * ids.
 */
package de.quavero.dtc.biomes.client.render;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** Material slot order per biome; slot 0 is always empty. */
final class DtcGroundPalette {

    /**
     * Ten slots give nine materials, the largest count bake accepts.
     */
    private static final List<String> PINE = List.of("", "grass_top", "litter", "moss",
            "soil", "coarse_soil", "gravel", "rock", "sand", "snow");
    private static final List<String> BURNT = List.of("", "coarse_soil", "litter",
            "grass_top", "soil", "gravel", "rock", "sand", "snow");
    private static final List<String> WASTE = List.of("", "coarse_soil", "soil", "gravel",
            "rock", "clay", "litter", "sand", "snow", "grass_top");
    /**
     * Seven slots, six materials.
     */
    private static final List<String> DESERT = List.of("", "sand", "gravel", "clay",
            "red_sand", "snow", "grass_top");
    private static final List<String> SNOW = List.of("", "snow", "soil", "coarse_soil",
            "gravel", "rock", "moss", "litter", "grass_top", "sand");
    /**
     * One slot gives zero materials, so bake returns null for any biome that falls through to this
     * list.
     */
    private static final List<String> NONE = List.of("");

    private DtcGroundPalette() {}

    static List<String> slots(DtcVisualBiome biome) {
        return switch (biome) {
            case PINE_FOREST -> PINE;
            case BURNT_FOREST -> BURNT;
            case RADIOACTIVE_WASTELAND -> WASTE;
            case DESERT -> DESERT;
            case SNOW -> SNOW;
            default -> NONE;
        };
    }

    /**
     * slot is a name from these lists; for example, grass_top gives
     * block/biome/<directory>/grass_top.
     */
    static ResourceLocation texture(DtcVisualBiome biome, String slot) {
        return ResourceLocation.fromNamespaceAndPath("b7_biomes",
                "block/biome/" + biome.textureDirectory() + "/" + slot);
    }

    static ResourceLocation cornerSprite(DtcVisualBiome biome, int corner) {
        return ResourceLocation.fromNamespaceAndPath("b7_biomes",
                "block/connected/" + biome.textureDirectory() + "/corner_" + corner);
    }

}
