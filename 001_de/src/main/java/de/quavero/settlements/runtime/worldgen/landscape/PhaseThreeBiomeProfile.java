/*
 * Maps each of ten custom biomes to its macro zone and visual style, and finds a profile from a
 * biome id. Every constant builds its id from its path in one fixed namespace. The static lookup
 * table is filled from all constants once the enum is initialised.
 */
package de.quavero.settlements.runtime.worldgen.landscape;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public enum PhaseThreeBiomeProfile {
    START_OPEN("start_forest/open_lowland", MacroZone.START_FOREST, Style.START_OPEN),
    START_PINE("start_forest/pine_meadow", MacroZone.START_FOREST, Style.START_PINE),
    BURNT_ASH("burnt_forest/ash_lowland", MacroZone.BURNT_FOREST, Style.BURNT_ASH),
    BURNT_CHARRED("burnt_forest/charred_woodland", MacroZone.BURNT_FOREST, Style.BURNT_CHARRED),
    DESERT_PALE("desert/pale_sand_lowland", MacroZone.DESERT, Style.DESERT_PALE),
    DESERT_STONE("desert/sandstone_flats", MacroZone.DESERT, Style.DESERT_STONE),
    SNOW_OPEN("snow/frozen_lowland", MacroZone.SNOW, Style.SNOW_OPEN),
    SNOW_PINE("snow/pine_woodland", MacroZone.SNOW, Style.SNOW_PINE),
    RADIOACTIVE_RUBBLE("radioactive/rubble_lowland", MacroZone.RADIOACTIVE, Style.RADIOACTIVE_RUBBLE),
    RADIOACTIVE_DEAD("radioactive/dead_woodland", MacroZone.RADIOACTIVE, Style.RADIOACTIVE_DEAD);

    /**
     * Initialised after the enum constants exist, so values() inside biomeAliases() sees all of
     * them.
     */
    private static final Map<ResourceLocation, PhaseThreeBiomeProfile> BY_BIOME = biomeAliases();

    private final ResourceLocation biomeId;
    private final MacroZone zone;
    private final Style style;

    PhaseThreeBiomeProfile(String biomePath, MacroZone zone, Style style) {
        this.biomeId = ResourceLocation.fromNamespaceAndPath(
                "b7_settlements",
                biomePath);
        this.zone = zone;
        this.style = style;
    }

    /**
     * Returns null when the id belongs to no profile, so callers must handle biomes outside this
     * set.
     */
    public static PhaseThreeBiomeProfile forBiome(ResourceLocation biomeId) {
        return BY_BIOME.get(biomeId);
    }

    /**
     * Keys are the biome ids; if two constants shared a path, the later one would overwrite the
     * earlier in the map. Map.copyOf makes the finished table unmodifiable.
     */
    private static Map<ResourceLocation, PhaseThreeBiomeProfile> biomeAliases() {
        var profiles = new HashMap<ResourceLocation, PhaseThreeBiomeProfile>();
        for (PhaseThreeBiomeProfile profile : values()) {
            profiles.put(profile.biomeId(), profile);
        }
        return Map.copyOf(profiles);
    }

    public ResourceLocation biomeId() {
        return biomeId;
    }

    public MacroZone zone() {
        return zone;
    }

    public Style style() {
        return style;
    }

    /**
     * One style per profile constant, with matching names.
     */
    public enum Style {
        START_OPEN,
        START_PINE,
        BURNT_ASH,
        BURNT_CHARRED,
        DESERT_PALE,
        DESERT_STONE,
        SNOW_OPEN,
        SNOW_PINE,
        RADIOACTIVE_RUBBLE,
        RADIOACTIVE_DEAD
    }
}
