/*
 * Answers the validator's biome questions from the server's registry. contains checks a single
 * key, and tagMembers turns a tag's holders into an unmodifiable set of their registry keys.
 */
package com.ixnovik.cities.biome;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

public final class MinecraftServerBiomeRegistryView implements BiomeRegistryView {
    private final MinecraftServer server;

    public MinecraftServerBiomeRegistryView(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
    }

    @Override
    public boolean contains(ResourceKey<Biome> key) {
        return biomes().m_142003_(Objects.requireNonNull(key, "biomeKey"));
    }

    @Override
    public Optional<Set<ResourceKey<Biome>>> tagMembers(TagKey<Biome> key) {
        Objects.requireNonNull(key, "tagKey");
        // An empty result from m_203431_ stays an empty Optional, which the validator reports as a
        // missing tag.
        return biomes().m_203431_(key).map(named -> named.m_203614_()
                .map(MinecraftServerBiomeRegistryView::registeredKey)
                .collect(Collectors.toUnmodifiableSet()));
    }

    /**
     * The registry is fetched again on every call rather than held in a field.
     */
    private Registry<Biome> biomes() {
        return server.m_206579_().m_175515_(Registries.f_256952_);
    }

    private static ResourceKey<Biome> registeredKey(Holder<Biome> biome) {
        // A holder without a registry key throws here. The validator catches that and turns it
        // into an invalid contract result.
        return biome.m_203543_().orElseThrow(() -> new IllegalStateException(
                "Biome tag contains an unregistered direct holder"));
    }
}
