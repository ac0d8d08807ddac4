/*
 * Turns the provider check into a BiomeContractResult instead of an exception. evaluate asks the
 * probe whether the provider mod is loaded, then uses the registry view to confirm every
 * DtcBiomeRole's biome key, then confirms that each role's tag holds exactly that key; the first
 * failing check decides the result.
 */
package com.ixnovik.cities.biome;

import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

/**
 * Checks that the optional biome provider exposes every expected biome and a matching single-member tag.
 */
public final class BiomeContractValidator {
    public static final String PROVIDER_MOD_ID = "b7_biomes";
    public static final String PROVIDER_CONTRACT_SCHEMA = "dtc-cities-dtc-biomes-contract-v1";
    public static final String PROVIDER_CONTRACT_VERSION = "0.1.0-split";
    public static final int PROVIDER_WORLDGEN_REVISION = 1;

    public BiomeContractResult evaluate(BiomeProviderProbe provider, BiomeRegistryView biomes) {
        // These checks sit outside the try block, so null arguments throw NullPointerException
        // instead of becoming an invalid result.
        Objects.requireNonNull(provider, "provider");
        Objects.requireNonNull(biomes, "registry");
        try {
            if (!provider.isLoaded(PROVIDER_MOD_ID)) {
                return BiomeContractResult.inactive(
                        BiomeContractStatus.INACTIVE_PROVIDER_ABSENT,
                        "Optional provider " + PROVIDER_MOD_ID + " is not loaded");
            }
            // All keys are checked before any tag, so a missing biome is reported ahead of a
            // missing tag, and failures surface in role order.
            for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
                if (!biomes.contains(role.registryKey())) {
                    return invalid("Missing biome registry key " + role.identifier());
                }
            }
            for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
                var tagMembers = biomes.tagMembers(role.tagKey());
                if (tagMembers.isEmpty()) {
                    return invalid("Missing biome tag #" + role.identifier());
                }
                Set<ResourceKey<Biome>> members = Set.copyOf(Objects.requireNonNull(tagMembers.orElseThrow(), "tag members"));
                // Equality with a one-element set also rejects extra members: a tag holding the
                // right biome plus one other fails. Member names are sorted so the message does
                // not depend on set order.
                if (!members.equals(Set.of(role.registryKey()))) {
                    return invalid("Biome tag #" + role.identifier()
                        + " must contain exactly " + role.identifier()
                        + " but contains " + members.stream().map(key -> key.m_135782_().toString()).sorted().toList());
                }
            }
            return BiomeContractResult.ready();
        } catch (RuntimeException e) {
            return invalid("Biome provider contract inspection failed: " + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage()));
        }
    }

    private static BiomeContractResult invalid(String message) {
        return BiomeContractResult.inactive(BiomeContractStatus.INACTIVE_CONTRACT_INVALID, message);
    }
}
