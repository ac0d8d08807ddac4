/*
 * Lists the outcomes of the five-biome contract check; only READY lets capitals and cities run.
 */
package com.ixnovik.cities.biome;

/** Outcome of the five-biome contract check. Only READY lets capitals and cities run. */
public enum BiomeContractStatus {
    READY,
    /** The optional biome provider mod is not loaded. */
    INACTIVE_PROVIDER_ABSENT,
    /** The provider is loaded but a biome or its tag is missing or wrong. */
    INACTIVE_CONTRACT_INVALID,
    /** The contract holds, but this world's preset does not generate the DTC biomes. */
    INACTIVE_WORLD_WITHOUT_DTC_BIOMES;

    /**
     * Same test as BiomeContractResult.isReady, on the status alone.
     */
    public boolean ready() {
        return this == READY;
    }
}
