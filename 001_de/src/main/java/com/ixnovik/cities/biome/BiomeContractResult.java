/*
 * Holds the outcome of the five-biome check: a status, a reason and the roles made available. The
 * compact constructor enforces that a READY result carries every DtcBiomeRole in ordered() order
 * and that any other status carries none. ready, inactive and worldWithoutDtcBiomes build the
 * allowed shapes.
 */
package com.ixnovik.cities.biome;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

/** The contract status, why, and the biome roles it makes available (all five, or none). */
public record BiomeContractResult(BiomeContractStatus status, String reason, List<DtcBiomeRole> roles) {
    public BiomeContractResult {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(reason, "reason");
        // List.copyOf makes the roles immutable and throws on a null list or a null element.
        roles = List.copyOf(roles);
        // A READY result with roles in any other order or with any missing is rejected.
        if (status == BiomeContractStatus.READY && !roles.equals(DtcBiomeRole.ordered())) {
            throw new IllegalArgumentException("A ready biome contract supplies every role in order");
        }
        if (status != BiomeContractStatus.READY && !roles.isEmpty()) {
            throw new IllegalArgumentException("An inactive biome contract supplies no role");
        }
    }

    public static BiomeContractResult ready() {
        return new BiomeContractResult(BiomeContractStatus.READY,
                "All five biomes and their exact tags are present", DtcBiomeRole.ordered());
    }

    /**
     * Guards against READY here, because READY with an empty role list would otherwise fail later
     * with a less specific message.
     */
    public static BiomeContractResult inactive(BiomeContractStatus status, String reason) {
        if (status == BiomeContractStatus.READY) {
            throw new IllegalArgumentException("READY is not an inactive status");
        }
        return new BiomeContractResult(status, reason, List.of());
    }

    /** The contract holds, but the world generates none of the listed biomes. */
    public static BiomeContractResult worldWithoutDtcBiomes(List<ResourceKey<Biome>> absentFromWorld) {
        // The reason lists each absent biome key by its m_135782_() value.
        return inactive(BiomeContractStatus.INACTIVE_WORLD_WITHOUT_DTC_BIOMES,
                "The world's biome source does not generate " + absentFromWorld.stream()
                        .map(key -> key.m_135782_().toString()).toList());
    }

    public boolean isReady() {
        return status == BiomeContractStatus.READY;
    }
}
