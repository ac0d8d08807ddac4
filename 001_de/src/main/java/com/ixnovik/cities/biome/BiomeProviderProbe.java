/*
 * Lets the contract check ask about the optional biome provider without depending on the mod
 * loader.
 */
package com.ixnovik.cities.biome;

/** What the mod loader says about the optional biome provider. */
public interface BiomeProviderProbe {
    /**
     * Takes the provider mod id.
     */
    boolean isLoaded(String modId);

    /** The loaded version, or null when no such mod is loaded. */
    String version(String modId);

    /** Lowercase SHA-256 of the provider's mod artifact. */
    String artifactSha256(String modId);
}
