/*
 * Holds the fixed identifiers and numeric settings of the V4 Overworld generation, together with
 * one range check for planned ground heights.
 */
package de.quavero.dtc.biomes.worldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/**
 * Identifiers and constants of the V4 Overworld generation.
 */
public final class DtcV4WorldgenContract {
    public static final int VERSION = 4;

    public static final String BIOME_SOURCE_PATH = "macro_regions_v4";
    public static final String CHUNK_GENERATOR_PATH = "overworld_noise_v4";
    public static final String NOISE_SETTINGS_PATH = "dtc_overworld_v4";
    public static final String WORLD_PRESET_PATH = "dtc_overworld_v4";

    public static final int SEA_LEVEL = 63;
    public static final int DRY_PROTECTION_GROUND_Y = 64;
    public static final int ENVIRONMENT_CONTRACT_REVISION = 2;
    public static final String ENVIRONMENT_PROFILE = "natural_seam_v2";

    public static final int ENVIRONMENT_BLEND_BLOCKS = 64;
    public static final int ENVIRONMENT_CLEARANCE_BLOCKS = 0;
    public static final int GENTLE_TERRAIN_MIN_GROUND_Y = 69;
    public static final int GENTLE_TERRAIN_MAX_GROUND_Y = 87;
    public static final int PINE_CAPITAL_ANCHOR_OFFSET_X = 280;

    /** Inclusive ground Y bounds accepted by {@link #requireDimensionGroundY}. */
    public static final int MIN_PLANNED_GROUND_Y = -63;
    public static final int MAX_PLANNED_GROUND_Y = 318;

    public static final int BIOME_ZOOM_SAFETY_BLOCKS = 16;

    /**
     * Both keys use the namespace "b7_biomes" with the path constants above, so editing
     * NOISE_SETTINGS_PATH or WORLD_PRESET_PATH changes which registry entries these keys name.
     */
    public static final ResourceKey<NoiseGeneratorSettings> NOISE_SETTINGS = ResourceKey.m_135785_(
            Registries.f_256932_,
            ResourceLocation.fromNamespaceAndPath("b7_biomes", NOISE_SETTINGS_PATH));
    public static final ResourceKey<WorldPreset> WORLD_PRESET = ResourceKey.m_135785_(
            Registries.f_256729_,
            ResourceLocation.fromNamespaceAndPath("b7_biomes", WORLD_PRESET_PATH));

    /**
     * Holds only constants and a static check, so it has no instances.
     */
    private DtcV4WorldgenContract() {
    }

    /** Returns the ground Y if it lies within the inclusive planned range, otherwise throws. */
    public static int requireDimensionGroundY(int groundY) {
        // Both bounds are inclusive: -63 and 318 pass, while -64 and 319 throw with the offending
        // value in the message.
        if (groundY < MIN_PLANNED_GROUND_Y || groundY > MAX_PLANNED_GROUND_Y) {
            throw new IllegalArgumentException(
                    "target ground is outside the V4 Overworld build-safe range: " + groundY);
        }
        return groundY;
    }
}
