/*
 * Holds the fixed set of native biome keys that DtcMacroBiomeSource keeps unchanged and that its
 * seed binding must find in the native Overworld source. The keys are split into a surface group
 * and a cave group, and their union is used for lookups.
 */
package de.quavero.dtc.biomes.worldgen;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/** Native biomes that the exterior macro source never replaces. */
final class DtcNativeDelegation {
    private static final Set<ResourceKey<Biome>> SURFACE_HYDROLOGY;
    private static final Set<ResourceKey<Biome>> CAVE_BIOMES;
    private static final Set<ResourceKey<Biome>> BIOMES;

    static {
        // Set.of throws on a repeated key, so each group's entries are distinct: fourteen here and
        // two below.
        SURFACE_HYDROLOGY = Set.of(
                Biomes.f_48174_, Biomes.f_48225_, Biomes.f_48166_, Biomes.f_48167_,
                Biomes.f_48170_, Biomes.f_48168_, Biomes.f_48171_, Biomes.f_48211_,
                Biomes.f_48172_, Biomes.f_48208_, Biomes.f_48212_, Biomes.f_48217_,
                Biomes.f_48148_, Biomes.f_186760_);
        CAVE_BIOMES = Set.of(Biomes.f_151785_, Biomes.f_220594_);
        // Immutable union; biomes() hands out this set itself, and callers cannot modify it.
        BIOMES = Stream.concat(SURFACE_HYDROLOGY.stream(), CAVE_BIOMES.stream()).collect(Collectors.toUnmodifiableSet());
    }

    private DtcNativeDelegation() {}

    static boolean preserves(final ResourceKey<Biome> key) {
        return BIOMES.contains(key);
    }

    static Set<ResourceKey<Biome>> biomes() {
        return BIOMES;
    }

    static boolean isSurfaceHydrology(final ResourceKey<Biome> key) {
        return SURFACE_HYDROLOGY.contains(key);
    }
}
