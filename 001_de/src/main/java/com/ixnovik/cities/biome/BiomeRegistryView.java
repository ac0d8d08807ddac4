/*
 * A read-only view of the biome registry, so the contract check can run against a stand-alone
 * implementation as well as a live server.
 */
package com.ixnovik.cities.biome;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/** The server's biome registry, as far as the contract check reads it. */
public interface BiomeRegistryView {
    /**
     * True when the biome key is registered.
     */
    boolean contains(ResourceKey<Biome> key);

    /** Empty when the tag is not bound; otherwise its members. */
    Optional<Set<ResourceKey<Biome>>> tagMembers(TagKey<Biome> key);
}
