/*
 * Fixes the five biomes the provider must supply. Each constant parses its identifier once and
 * builds a biome registry key and a tag key on the same location, which lets the validator demand
 * that each tag contain exactly its own biome.
 */
package com.ixnovik.cities.biome;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/**
 * Biome roles expected from the biome provider, each with its registry key and same-named tag.
 */
public enum DtcBiomeRole {
    PINE_FOREST("b7_biomes:pine_forest"),
    BURNT_FOREST("b7_biomes:burnt_forest"),
    DESERT("b7_biomes:desert"),
    SNOW("b7_biomes:snow"),
    RADIOACTIVE_WASTELAND("b7_biomes:radioactive_wasteland");

    /**
     * Declaration order is the canonical order. The validator reports failures in it, and
     * CapitalLayout requires its anchors in it, so reordering constants changes both. The list is
     * built once because values() returns a new array on every call.
     */
    private static final List<DtcBiomeRole> ORDERED = List.of(values());

    private final ResourceLocation identifier;
    private final ResourceKey<Biome> registryKey;
    private final TagKey<Biome> tagKey;

    DtcBiomeRole(String identifier) {
        this.identifier = ResourceLocation.parse(identifier);
        this.registryKey = ResourceKey.m_135785_(Registries.f_256952_, this.identifier);
        this.tagKey = TagKey.m_203882_(Registries.f_256952_, this.identifier);
    }

    public ResourceLocation identifier() {
        return identifier;
    }

    public ResourceKey<Biome> registryKey() {
        return registryKey;
    }

    public TagKey<Biome> tagKey() {
        return tagKey;
    }

    public static List<DtcBiomeRole> ordered() {
        return ORDERED;
    }
}
